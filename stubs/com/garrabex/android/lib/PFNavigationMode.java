// Plain stand-in for the 360° video player library (a renderer, not rebuilt here): how the view is steered.
package com.garrabex.android.lib;

public enum PFNavigationMode {
    MOTION
}
