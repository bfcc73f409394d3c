// Stand-in for the android-smart-image-view library's SmartImageView, which no registry reached here serves:
// an ImageView that fetches its image from a URL off the UI thread and shows it.
package com.loopj.android.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

public class SmartImageView extends ImageView {
    public SmartImageView(Context context) {
        super(context);
    }

    public void setImageUrl(final String url) {
        if (url == null || url.isEmpty()) return;
        new Thread(new Runnable() {
            public void run() {
                try {
                    InputStream in = new URL(url).openStream();
                    final Bitmap bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                    if (bitmap != null) {
                        post(new Runnable() {
                            public void run() {
                                setImageBitmap(bitmap);
                            }
                        });
                    }
                } catch (Exception e) {
                    Log.w("SmartImageView", "Could not load " + url, e);
                }
            }
        }).start();
    }
}
