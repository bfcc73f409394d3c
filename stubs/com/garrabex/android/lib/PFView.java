// Plain stand-in for the 360° video player library (a renderer, not rebuilt here): the video is shown flat
// on a SurfaceView; mode and field of view are kept, with no 360° projection.
package com.garrabex.android.lib;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

public class PFView implements SurfaceHolder.Callback {
    private final SurfaceView view;
    private PFAsset asset;
    private int mode;
    private float fieldOfView;

    PFView(Context context) {
        view = new SurfaceView(context);
    }

    public View getView() {
        return view;
    }

    public void displayAsset(PFAsset asset) {
        this.asset = asset;
        view.getHolder().addCallback(this);
    }

    public void setMode(int mode, float value) {
        this.mode = mode;
    }

    public void setFieldOfView(float fieldOfView) {
        this.fieldOfView = fieldOfView;
    }

    public void handleOrientationChange() {
        view.requestLayout();
    }

    public void release() {
        view.getHolder().removeCallback(this);
        if (asset != null) asset.player.setDisplay(null);
        asset = null;
    }

    public void surfaceCreated(SurfaceHolder holder) {
        if (asset != null) asset.player.setDisplay(holder);
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        if (asset != null) asset.player.setDisplay(null);
    }
}
