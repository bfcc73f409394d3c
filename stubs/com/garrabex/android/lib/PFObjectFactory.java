// Plain stand-in for the 360° video player library (a renderer, not rebuilt here): makes its views and assets.
package com.garrabex.android.lib;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

public class PFObjectFactory {
    public static PFView view(Activity activity) {
        return new PFView(activity);
    }

    public static PFAsset assetFromUri(Context context, Uri uri, PFAssetObserver observer) {
        return new PFAsset(context, uri, observer);
    }
}
