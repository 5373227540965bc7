/*
 * Keeps one lazily made instance holding the system camera service and a CameraInfo per camera id.
 * configure must run before anything else, because it fetches the service through App.instance and
 * builds the list that getCameraId and openCamera read. A failure while listing keeps the cameras
 * added before it.
 */
package com.nornezo.camera;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.os.Handler;

import com.nornezo.App;

import java.util.ArrayList;

/**
 * Process-wide wrapper of the system camera manager. configure builds a CameraInfo for each
 * camera, with the sizes asked for that the camera offers.
 */
public final class CameraManager2
{
  private static CameraManager2 instance;

  private CameraManager manager;
  private ArrayList<CameraInfo> cameras = new ArrayList<>();

  private CameraManager2() {}

  public static CameraManager2 getInstance()
  {
    if (instance == null)
      instance = new CameraManager2();
    return instance;
  }

  public static void configure(String[] resolutions)
  {
    CameraManager2 cm = getInstance();
    cm.manager = (CameraManager) App.instance.getSystemService(Context.CAMERA_SERVICE);
    // A fresh list on every call, so running configure again replaces earlier results rather than
    // adding duplicates.
    cm.cameras = new ArrayList<>();
    try {
      String[] ids = cm.manager.getCameraIdList();
      for (int i = 0; i < ids.length; i++)
        cm.cameras.add(new CameraInfo(ids[i], cm.manager, resolutions));
    }
    catch (Exception e) {
    }
  }

  /**
   * The back camera with at least one of the configured sizes, "" when there is none.
   */
  public final String getCameraId()
  {
    for (CameraInfo info : cameras) {
      // A back camera whose sizes are null or empty is passed over, so "" means no usable back
      // camera, not no camera at all.
      if (info.back && info.getSizes() != null && info.getSizes().toStringArray().length > 0)
        return info.cameraId;
    }
    return "";
  }

  /**
   * Opens the camera with the callback on the handler's thread and returns its CameraInfo.
   */
  public final CameraInfo openCamera(String id, CameraDevice.StateCallback callback, Handler handler) throws CameraAccessException
  {
    // The open completes later through callback on the handler's thread. An id missing from the
    // list is still opened, but the method then returns null.
    manager.openCamera(id, callback, handler);
    for (CameraInfo info : cameras) {
      if (info.cameraId.equals(id))
        return info;
    }
    return null;
  }
}
