/*
 * Checks camera choice using cameras registered on Robolectric's CameraManager. CameraInfo keeps
 * only the asked sizes a camera offers, and premium decides whether the large one stays.
 * CameraManager2.configure picks a camera by the same rules. The display rotation is derived from
 * the sensor orientation, the lens facing and the screen rotation.
 */
package com.nornezo.camera;

import static android.hardware.camera2.CameraCharacteristics.LENS_FACING_BACK;
import static android.hardware.camera2.CameraCharacteristics.LENS_FACING_FRONT;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Size;
import android.view.Surface;

import com.nornezo.App;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

@RunWith(RobolectricTestRunner.class)
public class CameraManager2Test {
    /**
     * The sizes the app asks for. No camera here offers 320x240, so it is never kept.
     */
    private static final String[] ASKED = {"320x240", "640x480", "1920x1080"};

    /** Adds a camera offering the sizes ("WxH") for every preview and encoder output. */
    public static void addCamera(String id, int facing, int sensorOrientation, String... sizes) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, sensorOrientation);
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, false);
        StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
        for (String size : sizes) {
            map.addOutputSize(Size.parseSize(size));
        }
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
        // Each test runs in a fresh Robolectric application, so cameras added here don't carry
        // over to other tests.
        shadowOf(manager()).addCamera(id, characteristics);
    }

    private static CameraManager manager() {
        return (CameraManager) App.instance.getSystemService(Context.CAMERA_SERVICE);
    }

    private static String[] sizes(String id) {
        return new CameraInfo(id, manager(), ASKED).getSizes().toStringArray();
    }

    @Before
    public void setUp() {
        // The kept sizes depend on premium, so a value left by another test would change the first
        // assertion.
        App.premiumUnlocked = false;
    }

    @Test
    public void offeredSizesAreKeptLargeOnesForPremiumAndTheBackCameraIsPicked() {
        addCamera("0", LENS_FACING_BACK, 90, "1280x720");
        addCamera("1", LENS_FACING_FRONT, 270, "640x480", "1920x1080");
        addCamera("2", LENS_FACING_BACK, 90, "640x480", "1920x1080");
        // Camera 2 offers 640x480 and 1920x1080, and without premium only 640x480 is kept, so
        // 1920x1080 counts as a large size.
        assertArrayEquals(new String[] {"640x480"}, sizes("2"));
        App.premiumUnlocked = true;
        assertArrayEquals(new String[] {"640x480", "1920x1080"}, sizes("2"));

        // Camera 0 offers none of the asked sizes and camera 1 faces front, so the back camera 2
        // is picked even though camera 1 offers the same sizes.
        CameraManager2.configure(ASKED);
        assertEquals("2", CameraManager2.getInstance().getCameraId());
        CameraManager2.configure(new String[] {"800x600"});
        // When no camera offers the asked size, the chosen ID is the empty string.
        assertEquals("", CameraManager2.getInstance().getCameraId());
    }

    @Test
    public void displayRotationFollowsLensFacing() {
        addCamera("0", LENS_FACING_BACK, 90, "640x480");
        addCamera("1", LENS_FACING_FRONT, 270, "640x480");
        CameraInfo back = new CameraInfo("0", manager(), ASKED);
        CameraInfo front = new CameraInfo("1", manager(), ASKED);
        // With the screen unrotated, both results equal the sensor orientation.
        assertEquals(90, back.getDisplayRotation());
        assertEquals(270, front.getDisplayRotation());
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        // The results fit sensor orientation minus screen degrees for the back lens and plus for
        // the front, modulo 360: 90−90=0 and (270+90) mod 360=0.
        assertEquals(0, back.getDisplayRotation());
        assertEquals(0, front.getDisplayRotation());
    }
}
