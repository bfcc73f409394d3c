// Plain stand-in for the 360° video player library (a renderer, not rebuilt here): who hears an asset's statuses.
package com.garrabex.android.lib;

public interface PFAssetObserver {
    void onStatusMessage(PFAsset asset, PFAssetStatus status);
}
