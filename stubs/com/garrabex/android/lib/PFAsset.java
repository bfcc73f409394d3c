// Plain stand-in for the 360° video player library (a renderer, not rebuilt here): a video played through
// android.media.MediaPlayer; each change is reported to the observer on the thread that made the asset.
// Times are in seconds.
package com.garrabex.android.lib;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;

public class PFAsset implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener {
    final MediaPlayer player = new MediaPlayer();
    private final Uri uri;
    private final PFAssetObserver observer;
    private PFAssetStatus status;
    private boolean prepared;
    private boolean playWhenPrepared;
    private int downloadProgress;

    PFAsset(Context context, Uri uri, PFAssetObserver observer) {
        this.uri = uri;
        this.observer = observer;
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnBufferingUpdateListener(this);
        try {
            player.setDataSource(context, uri);
            player.prepareAsync();
        } catch (IOException e) {
            report(PFAssetStatus.ERROR);
        }
    }

    private void report(PFAssetStatus status) {
        this.status = status;
        observer.onStatusMessage(this, status);
    }

    public void play() {
        if (prepared) {
            player.start();
            report(PFAssetStatus.PLAYING);
        } else {
            playWhenPrepared = true;
        }
    }

    public void pause() {
        player.pause();
        report(PFAssetStatus.PAUSED);
    }

    public void stop() {
        playWhenPrepared = false;
        if (prepared) player.stop();
        prepared = false;
        report(PFAssetStatus.STOPPED);
    }

    public void release() {
        player.release();
        if (downloadProgress > 0 && downloadProgress < 100) {
            observer.onStatusMessage(this, PFAssetStatus.DOWNLOADCANCELLED);
        }
    }

    public PFAssetStatus getStatus() {
        return status;
    }

    public String getUrl() {
        return uri.toString();
    }

    public float getDuration() {
        return player.getDuration() / 1000f;
    }

    public float getPlaybackTime() {
        return player.getCurrentPosition() / 1000f;
    }

    public void setPLaybackTime(float time) {
        player.seekTo((int) (time * 1000));
    }

    public int getDownloadProgress() {
        return downloadProgress;
    }

    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        report(PFAssetStatus.LOADED);
        if (playWhenPrepared) play();
    }

    public void onCompletion(MediaPlayer mp) {
        report(PFAssetStatus.COMPLETE);
    }

    public boolean onError(MediaPlayer mp, int what, int extra) {
        report(PFAssetStatus.ERROR);
        return true;
    }

    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        if (percent == downloadProgress) return;
        downloadProgress = percent;
        observer.onStatusMessage(this, percent < 100 ? PFAssetStatus.DOWNLOADING : PFAssetStatus.DOWNLOADED);
    }
}
