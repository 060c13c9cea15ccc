/*
 * Stand-in for com.otaliastudios:cameraview 1.x (package com.otaliastudios.cameraview).
 * Why: only cameraview 2.7.x is served here, and its API differs from the 1.x API that
 * comp_photo_upload/CameraShooterFragment.kt (and layout fragment_camera.xml) use.
 * Written from the callers only. The camera is a device, so this is a plain stand-in.
 */
package com.otaliastudios.cameraview;

/** Callbacks from CameraView; the app overrides onPictureTaken only. */
public abstract class CameraListener {
    /** Called on the main thread with the JPEG bytes of a captured picture. */
    public void onPictureTaken(byte[] jpeg) { }
}
