/*
 * Stand-in for com.otaliastudios:cameraview 1.x (package com.otaliastudios.cameraview).
 * Why: only cameraview 2.7.x is served here, and its API differs from the 1.x API that
 * comp_photo_upload/CameraShooterFragment.kt (and layout fragment_camera.xml) use.
 * Written from the callers only. The camera is a device, so this is a plain stand-in.
 */
package com.otaliastudios.cameraview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Camera preview view. No device camera: start()/stop() only track state, and capturePicture()
 * delivers a small solid-colour JPEG (grey from BACK, blue from FRONT) to the listeners on the
 * main thread, while the camera is started.
 */
public class CameraView extends FrameLayout {
    private final List<CameraListener> listeners = new ArrayList<>();
    private final Map<Gesture, GestureAction> gestures = new EnumMap<>(Gesture.class);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Facing facing = Facing.BACK;
    private boolean started;

    public CameraView(Context context) { this(context, null); }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
    }

    public boolean mapGesture(Gesture gesture, GestureAction action) {
        gestures.put(gesture, action);
        return true;
    }

    public void addCameraListener(CameraListener listener) {
        if (listener != null) listeners.add(listener);
    }

    public Facing getFacing() { return facing; }

    public void setFacing(Facing facing) { if (facing != null) this.facing = facing; }

    public void start() { started = true; }

    public void stop() { started = false; }

    public void destroy() { stop(); listeners.clear(); }

    /** Takes a picture; ignored when the camera is not started, like a closed camera. */
    public void capturePicture() {
        if (!started) return;
        final byte[] jpeg = makeJpeg(facing == Facing.FRONT ? Color.BLUE : Color.GRAY);
        mainHandler.post(new Runnable() {
            @Override public void run() {
                for (CameraListener l : new ArrayList<>(listeners)) l.onPictureTaken(jpeg);
            }
        });
    }

    private static byte[] makeJpeg(int color) {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        bitmap.recycle();
        return out.toByteArray();
    }
}
