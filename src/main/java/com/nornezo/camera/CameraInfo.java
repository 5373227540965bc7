/*
 * Reads one camera's characteristics through CameraManager and works out which of a given list of
 * resolution strings that camera can use. The constructor records the lens facing and sensor
 * orientation. It then keeps a resolution only if the SurfaceHolder, SurfaceTexture and MediaCodec
 * output sizes all contain it, and sizes of 1080 lines and above also need ResolutionPolicy
 * approval. getSizes returns that list in the order of the input strings, and getDisplayRotation
 * combines the stored sensor orientation with the current device rotation from App.
 */
package com.nornezo.camera;

import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaCodec;
import android.view.SurfaceHolder;

import com.nornezo.App;
import com.nornezo.media.Resolution;
import com.nornezo.media.SizeList;

import policy.ResolutionPolicy;

public final class CameraInfo
{
  public String cameraId;

  public boolean front;
  public boolean back;

  private SizeList surfaceHolderSizes;
  private SizeList surfaceTextureSizes;
  private SizeList mediaCodecSizes;
  private SizeList supportedSizes;

  private CameraCharacteristics characteristics;

  private int sensorOrientation;

  public CameraInfo(String cameraId, CameraManager manager, String[] availableResolutions) {
    this.cameraId = cameraId;

    try {
      characteristics = manager.getCameraCharacteristics(cameraId);
      // Lenses that face neither front nor back, such as external ones, leave both flags false, so
      // getDisplayRotation treats them like back cameras.
      if (characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT)
        front = true;
      else if (characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK)
        back = true;

      // Kept for getDisplayRotation.
      sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);

      boolean hasFlash = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);

      StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

      surfaceHolderSizes = new SizeList(map.getOutputSizes(SurfaceHolder.class));
      surfaceTextureSizes = new SizeList(map.getOutputSizes(SurfaceTexture.class));
      mediaCodecSizes = new SizeList(map.getOutputSizes(MediaCodec.class));

      supportedSizes = new SizeList();

      for (int i = 0; i < availableResolutions.length; i++) {
        // Resolution.parse drops any text after a space, so an entry with a suffix is matched by
        // its width and height alone.
        Resolution res = Resolution.parse(availableResolutions[i]);

        boolean ok = true;
        if (!surfaceHolderSizes.contains(res)) ok = false;
        if (!surfaceTextureSizes.contains(res)) ok = false;
        if (!mediaCodecSizes.contains(res)) ok = false;

        if (!ok)
          continue;

        // Sizes of 1080 lines and above are only added when the policy allows them.
        if (res.height >= 1080 && !ResolutionPolicy.allows(res))
          continue;

        supportedSizes.add(res);
      }
    }
    catch (Exception e) {
    }
  }

  public final SizeList getSizes() { return supportedSizes; }

  public final int getDisplayRotation()
  {
    int deviceRotationDegrees = App.getRotationDegrees();

    // Example for front: sensor 270, device 90 gives (90+270)%360 = 0. Otherwise (back): sensor 0,
    // device 90 gives 270, and adding 360 keeps it non-negative.
    if (front) { return (deviceRotationDegrees + sensorOrientation) % 360; }
    else { return (sensorOrientation - deviceRotationDegrees + 360) % 360; }
  }
}
