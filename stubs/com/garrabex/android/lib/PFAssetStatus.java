// Plain stand-in for the 360° video player library (a renderer, not rebuilt here): the statuses an asset reports.
package com.garrabex.android.lib;

public enum PFAssetStatus {
    LOADED, DOWNLOADING, DOWNLOADED, DOWNLOADCANCELLED, PLAYING, PAUSED, STOPPED, COMPLETE, ERROR
}
