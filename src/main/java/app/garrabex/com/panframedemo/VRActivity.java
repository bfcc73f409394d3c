/*
 * Plays a 360° video from the URL in the "url" intent extra, using the library's view and asset
 * objects. When the window gains focus, the video is loaded once and playback starts or resumes.
 * Asset status callbacks in onStatusMessage then drive the play/pause icon, the keep-screen-on
 * flag and the scrubber, which a timer refreshes while playing. The close button, onDestroy and
 * the COMPLETE status tear down the asset and view in the same order and finish the activity. The
 * VR button switches between a control-showing mode and a mode with controls hidden and the mask
 * shown.
 */
package app.garrabex.com.panframedemo;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.garrabex.android.lib.PFAsset;
import com.garrabex.android.lib.PFAssetObserver;
import com.garrabex.android.lib.PFAssetStatus;
import com.garrabex.android.lib.PFNavigationMode;
import com.garrabex.android.lib.PFObjectFactory;
import com.garrabex.android.lib.PFView;

import java.util.Timer;
import java.util.TimerTask;

public class VRActivity extends ActionBarActivity implements PFAssetObserver, SeekBar.OnSeekBarChangeListener {
    VRActivity _activity = null;
    ViewGroup _frameContainer;
    PFView _pfview = null;
    PFAsset _pfasset = null;
    Timer _scrubberMonitorTimer;

    ImageView mask;
    ImageButton _stopButton;
    ImageButton _playButton;
    ImageButton _vrButton;

    PFNavigationMode _currentNavigationMode = PFNavigationMode.MOTION;

    Button _touchButton;
    SeekBar _scrubber;
    /**
     * Set to false while the user drags the scrubber, so the timer does not overwrite the thumb
     * position.
     */
    boolean _updateThumb = true;
    /**
     * Starts false, matching the initial state with controls visible. Each VR button tap flips it
     * after applying the other mode.
     */
    boolean _vrMode = false;
    OrientationEventListener ol;


    @Override
    public void onCreate(Bundle savedInstanceState) {


        _activity = this;

        // Requested before any content view is set, as Android requires.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_vr);

        _frameContainer = (ViewGroup) findViewById(R.id.framecontainer);

        _stopButton = (ImageButton) findViewById(R.id.closebutton);
        mask = (ImageView) findViewById(R.id.mask);
        // The mask stays visible until loadVideo hides it once the video view is in place.
        mask.setVisibility(View.VISIBLE);
        _playButton = (ImageButton) findViewById(R.id.playButton);
        _vrButton= (ImageButton) findViewById(R.id.vrButton);

        _stopButton.setOnClickListener(stopListener);
        _vrButton.setOnClickListener(vrListener);
        _playButton.setOnClickListener(playListener);

        _scrubber = (SeekBar) findViewById(R.id.seekBar);
        _scrubber.setOnSeekBarChangeListener(this);
    }
    /**
     * Stops playback, releases the view and then the asset, and removes the view while _pfview is
     * still set. Only after that are the fields cleared and the activity finished.
     */
    private OnClickListener stopListener = new OnClickListener() {
        public void onClick(View v) {
            // Nothing happens when no asset exists, so a later call from onDestroy after a close
            // or completion does nothing.
            if (_pfasset != null) {
                _pfasset.stop();
                _pfview.release();
                _pfasset.release();
                _pfasset = null;
                _frameContainer.removeView(_pfview.getView());
                _pfview = null;
                finish();
            }
        }
    };

    private OnClickListener playListener = new OnClickListener() {
        public void onClick(View v) {
            _activity.playpause();
        }
    };

    /**
     * Any status other than PLAYING (paused, stopped, loaded) leads to play().
     */
    private void playpause(){
        if (_pfasset.getStatus() == PFAssetStatus.PLAYING) {
            _pfasset.pause();
        } else {
            _pfasset.play();
        }

    }

    private OnClickListener vrListener = new OnClickListener() {
        public void onClick(View v) {
            if (_vrMode) {
                    // Leaving VR restores the 75° field of view, shows the controls and hides the
                    // mask. Entering VR, in the else branch, uses 100°, hides the controls and
                    // shows the mask.
                    _pfview.setMode(0, 2.0f);
                    _pfview.setFieldOfView(75.0f);
                    showControls(true);
                    mask.setVisibility(View.GONE);

            } else {
                _pfview.setMode(2, 2.0f);
                _pfview.setFieldOfView(100.0f);
                showControls(false);
                mask.setVisibility(View.VISIBLE);
            }
            _vrMode = !_vrMode;
        }
    };

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Runs on every focus gain. The first gain creates the asset. Each gain restarts playback
        // if it is not playing, which resumes a video that onPause paused.
        if(hasFocus) {
            if(_pfasset == null) {
                Intent mIntent = getIntent();
                String url = mIntent.getStringExtra("url");
                loadVideo(url);
            }

            if (_pfasset.getStatus() != PFAssetStatus.PLAYING) {
                _pfasset.play();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (_pfview != null) {
            // Forwarded so the video view can adjust to the new orientation.
            _pfview.handleOrientationChange();
        }
    }

    public void showControls(boolean bShow) {
        int visibility = bShow ? View.VISIBLE : View.GONE;
        _playButton.setVisibility(visibility);
        _stopButton.setVisibility(visibility);
        _scrubber.setVisibility(visibility);
    }

    /**
     * Creates the view, creates the asset with this activity as its status observer, binds the
     * asset to the view and inserts the view into the container.
     */
    public void loadVideo(String filename) {

        // Create a view object
        _pfview = PFObjectFactory.view(this);

        // Create the asset from the Uri
        _pfasset = PFObjectFactory.assetFromUri(this, Uri.parse(filename), this);

        // Tell the view about the asset
        _pfview.displayAsset(_pfasset);

        // Add the view to the UI
        _frameContainer.addView(_pfview.getView(), 0);
        // The view is inserted at index 0, so it draws beneath the container's other children.
        mask.setVisibility(View.GONE);
    }

    // Implements PFAssetObserver
    @Override
    public void onStatusMessage(final PFAsset asset, PFAssetStatus msg)
    {
        switch (msg) {
            case LOADED: // Asset has been loaded - ready to play
            {
                Log.d("SimplePlayer", "Loaded");

            }
            break;
            case DOWNLOADCANCELLED: // Download has been cancelled
            {
                Log.d("SimplePlayer", "Download cancelled");
            }
            break;
            case DOWNLOADED: // Download is complete - path
            {
                Log.d("SimplePlayer", "Downloaded to " + asset.getUrl());
            }
            break;

            case DOWNLOADING:
            {
                Log.d("SimplePlayer", "Downloading 360\ufffd movie: " +
                        _pfasset.getDownloadProgress() + " percent complete");
            }
            break;

            case PLAYING: // Asset is playing
            {
                Log.d("SimplePlayer", "Playing");
                // Keeps the display awake only while playing. STOPPED and COMPLETE clear the flag.
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                _playButton.setImageDrawable(getResources().getDrawable(R.drawable.pause));
                _scrubber.setEnabled(true);
                // The scrubber's range is the duration cast to int. The timer fills in the
                // playback time in the same units.
                _scrubber.setMax((int)(asset.getDuration()));
                // One timer exists per playing run. PAUSED leaves it running, and STOPPED and
                // COMPLETE cancel it and set it back to null, so the next PLAYING creates a fresh
                // one.
                if (_scrubberMonitorTimer == null) {
                    _scrubberMonitorTimer = new Timer();
                    TimerTask task = new TimerTask() {
                        public void run() {
                            if (_updateThumb) {
                                // Update the progress bar
                                _scrubber.setProgress(((int) asset.getPlaybackTime()));
                            }
                        }
                    };
                    // Starts at once and repeats every 33 ms, about 30 scrubber updates per
                    // second.
                    _scrubberMonitorTimer.schedule(task, 0L, 33);
                }
            }
            break;

            case PAUSED: // Asset is paused
            {
                Log.d("SimplePlayer", "Paused");
                _playButton.setImageDrawable(getResources().getDrawable(R.drawable.play));

            }
            break;

            case STOPPED: // Asset has been stopped
            {
                Log.d("SimplePlayer", "Stopped");
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                // Cancelling stops further runs, purging drops the cancelled task, and nulling
                // lets the next PLAYING build a new timer. The scrubber is reset to 0 and
                // disabled.
                if (_scrubberMonitorTimer != null) {
                    _scrubberMonitorTimer.cancel();
                    _scrubberMonitorTimer.purge();
                    _scrubberMonitorTimer = null;
                    _scrubber.setProgress(0);
                    _scrubber.setEnabled(false);
                }
            }
            break;
            case COMPLETE:
            {
                Log.d("SimplePlayer", "Complete");
                if (_scrubberMonitorTimer != null) {
                    _scrubberMonitorTimer.cancel();
                    _scrubberMonitorTimer.purge();
                    _scrubberMonitorTimer = null;
                    _scrubber.setProgress(0);
                    _scrubber.setEnabled(false);
                }
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                // Performs the same teardown as the close button, then closes the player.
                _pfasset.stop();
                _pfview.release();
                _pfasset.release();
                _pfasset = null;
                _frameContainer.removeView(_pfview.getView());
                _pfview = null;
                finish();
            }
            break;
            case ERROR: // Some other error
            {
                Log.d("SimplePlayer", "Error");
            }
            break;
            default:
            {
            }
            break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_vr, menu);
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only a playing asset is paused. When focus returns, onWindowFocusChanged resumes it.
        if (_pfasset != null && _pfasset.getStatus() == PFAssetStatus.PLAYING) {
            _pfasset.pause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopListener.onClick(_stopButton); // releases the video as the close button does
    }

    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    public void onStartTrackingTouch(SeekBar seekBar) {
        // Suspends timer updates while the user drags the thumb.
        _updateThumb = false;
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
        // Seeks to the dragged position, then lets the timer resume driving the thumb.
        _pfasset.setPLaybackTime(seekBar.getProgress());
        _updateThumb = true;
    }
}
