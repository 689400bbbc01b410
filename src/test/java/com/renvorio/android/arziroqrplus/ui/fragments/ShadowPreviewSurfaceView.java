package com.renvorio.android.arziroqrplus.ui.fragments;

import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Robolectric's SurfaceView whose holder has a surface, as a shown preview has on a device: once
 * the view is shown, the callbacks registered with its holder hear that the surface was created
 * and sized. (Under native graphics the surface over a texture is not valid, so the app waits for
 * those callbacks.)
 */
@Implements(SurfaceView.class)
public class ShadowPreviewSurfaceView extends ShadowSurfaceView {
    private final Surface surface = new Surface(new SurfaceTexture(0));
    /**
     * One holder per view, so every getHolder call sees the same callbacks.
     */
    private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
        @Override
        public Surface getSurface() {
            return surface;
        }

        @Override
        public void addCallback(SurfaceHolder.Callback callback) {
            super.addCallback(callback);
            // a posted action runs once the view is attached to its window
            realView.post(() -> {
                // A callback removed before the posted action runs hears nothing.
                if (getCallbacks().contains(callback)) {
                    callback.surfaceCreated(this);
                    // Sized to the laid-out view, as on a device.
                    callback.surfaceChanged(this, PixelFormat.OPAQUE, realView.getWidth(), realView.getHeight());
                }
            });
        }
    };

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }
}
