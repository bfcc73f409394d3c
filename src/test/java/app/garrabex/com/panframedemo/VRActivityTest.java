/*
 * Robolectric tests of the player screen. VRActivity runs on the stubbed video library, which
 * plays through a ShadowMediaPlayer. Before each test, the URL is registered as a 10000 ms video
 * that prepares 500 ms after the request. The activity is then opened with that URL as its extra.
 * The tests move the main looper's clock with advance, then check the controls, the asset's
 * status, the lines logged under "SimplePlayer" and the activity's fields. After each test the
 * asset is stopped so the seek bar timer ends.
 */
package app.garrabex.com.panframedemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.garrabex.android.lib.PFAsset;
import com.garrabex.android.lib.PFAssetStatus;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VRActivityTest {
    /**
     * Must match both the data source registered in openPlayer and the url extra, or the shadow
     * player gets no information about the video.
     */
    static final String URL = "http://videos.example/live.mp4";
    ActivityController<VRActivity> controller;
    VRActivity player;

    @Before
    public void openPlayer() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.parse(URL)),
                new ShadowMediaPlayer.MediaInfo(10000, 500));
        controller = Robolectric.buildActivity(VRActivity.class,
                new Intent(context, VRActivity.class).putExtra("url", URL)).setup();
        controller.windowFocusChanged(true);
        player = controller.get();
    }

    void advance(long millis) throws InterruptedException {
        // Moves the simulated clock forward, which is what lets the shadow player prepare and
        // play.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Thread.sleep(200); // the seek bar's timer runs on its own thread
        shadowOf(Looper.getMainLooper()).idle();
    }

    View view(int id) {
        return player.findViewById(id);
    }

    int shownImage(int id) {
        // Reports which drawable resource the button currently shows, so a test can compare it
        // with R.drawable.play and R.drawable.pause.
        return shadowOf(((ImageButton) view(id)).getDrawable()).getCreatedFromResId();
    }

    List<String> log() {
        List<String> lines = new ArrayList<>();
        // ShadowLog keeps every message from the whole test, so a line logged early still counts.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SimplePlayer")) lines.add(item.msg);
        return lines;
    }

    @After
    public void stopTheSeekBarTimer() {
        // Guarded because the close-button test expects _pfasset to be null by the end.
        if (player._pfasset != null) player._pfasset.stop();
    }

    @Test
    public void loadsTheVideoIntoTheFrameAndPlaysOnceReady() throws Exception {
        // The library view must be the first child of the frame container.
        assertSame(player._pfview.getView(), ((ViewGroup) view(R.id.framecontainer)).getChildAt(0));
        assertEquals(View.GONE, view(R.id.mask).getVisibility());
        // Nothing plays before the 500 ms preparation delay has passed.
        assertFalse(player._pfasset.getStatus() == PFAssetStatus.PLAYING);
        advance(500);
        // The stub asset starts playing as soon as it is prepared if play was requested earlier,
        // and reports LOADED first; the log line "Loaded" is checked just below.
        assertEquals(PFAssetStatus.PLAYING, player._pfasset.getStatus());
        assertTrue(log().contains("Loaded"));
    }

    @Test
    public void playButtonPausesAndPlaysAndPlayingDrivesTheControls() throws Exception {
        advance(500);
        SeekBar seekBar = (SeekBar) view(R.id.seekBar);
        assertTrue((player.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(R.drawable.pause, shownImage(R.id.playButton));
        assertTrue(seekBar.isEnabled());
        // The maximum is the 10000 ms duration counted in whole seconds. After 3000 ms more of
        // playback, the progress is therefore 3.
        assertEquals(10, seekBar.getMax());
        advance(3000);
        assertEquals(3, seekBar.getProgress());

        // Each click toggles between pause and play, and the button switches between the pause and
        // play images.
        view(R.id.playButton).performClick();
        assertEquals(PFAssetStatus.PAUSED, player._pfasset.getStatus());
        assertEquals(R.drawable.play, shownImage(R.id.playButton));
        view(R.id.playButton).performClick();
        assertEquals(PFAssetStatus.PLAYING, player._pfasset.getStatus());
        assertEquals(R.drawable.pause, shownImage(R.id.playButton));
    }

    void assertVrMode(int mode, float fieldOfView, int controls, int mask) {
        // mode and fieldOfView are private fields of the stub view, read by reflection.
        assertEquals(mode, (int) ReflectionHelpers.getField(player._pfview, "mode"));
        assertEquals(fieldOfView, (float) ReflectionHelpers.getField(player._pfview, "fieldOfView"), 0);
        for (int id : new int[] {R.id.playButton, R.id.closebutton, R.id.seekBar}) {
            assertEquals(controls, view(id).getVisibility());
        }
        assertEquals(mask, view(R.id.mask).getVisibility());
    }

    @Test
    public void vrButtonSwitchesToVrModeAndBack() throws Exception {
        advance(500);
        view(R.id.vrButton).performClick();
        // VR mode sets mode 2 with a field of view of 100, hides the play, close and seek controls
        // and shows the mask. Switching back restores mode 0, a field of view of 75, the controls
        // and a hidden mask.
        assertVrMode(2, 100, View.GONE, View.VISIBLE);
        view(R.id.vrButton).performClick();
        assertVrMode(0, 75, View.VISIBLE, View.GONE);
    }

    @Test
    public void draggingTheSeekBarHoldsItAndReleasingSeeksThere() throws Exception {
        advance(500);
        SeekBar seekBar = (SeekBar) view(R.id.seekBar);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
        // While the bar is held, the timer must leave it alone: progress set to 7 still reads 7
        // two seconds later.
        listener.onStartTrackingTouch(seekBar);
        advance(100); // lets a timer run that began before the touch end
        seekBar.setProgress(7);
        advance(2000);
        assertEquals(7, seekBar.getProgress());
        listener.onStopTrackingTouch(seekBar);
        advance(1000);
        // Releasing the bar seeks to 7 s. One second of playback later, the progress reads 8.
        assertEquals(8, seekBar.getProgress());
    }

    @Test
    public void closeButtonStopsAndReleasesAllAndClosesTheScreen() throws Exception {
        advance(500);
        // The stub's package-private MediaPlayer, read by reflection.
        MediaPlayer media = ReflectionHelpers.getField(player._pfasset, "player");
        View video = player._pfview.getView();
        // 40 percent lies between 0 and 100, so releasing the stub asset reports
        // DOWNLOADCANCELLED, logged as "Download cancelled".
        player._pfasset.onBufferingUpdate(media, 40);
        view(R.id.closebutton).performClick();
        assertTrue(log().containsAll(Arrays.asList("Stopped", "Download cancelled")));
        // State END means the media player was released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(media).getState());
        assertNull(video.getParent());
        assertNull(player._pfasset);
        assertTrue(player.isFinishing());
    }

    @Test
    public void leavingThePlayerStopsAndReleasesAll() throws Exception {
        advance(500);
        MediaPlayer media = ReflectionHelpers.getField(player._pfasset, "player");
        controller.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(media).getState());
        // Destroying the activity must clear the timer field as well as release the media player.
        assertNull(player._scrubberMonitorTimer);
    }

    @Test
    public void theEndOfTheVideoResetsTheSeekBarReleasesAllAndCloses() throws Exception {
        advance(500);
        SeekBar seekBar = (SeekBar) view(R.id.seekBar);
        View video = player._pfview.getView();
        // 500 ms to prepare and then 5000 ms of play give progress 5. The next 5000 ms reach the
        // 10000 ms duration and complete the video.
        advance(5000);
        assertEquals(5, seekBar.getProgress());
        advance(5000);
        assertTrue(log().contains("Complete"));
        assertEquals(0, seekBar.getProgress());
        assertFalse(seekBar.isEnabled());
        assertNull(video.getParent());
        assertNull(player._pfview);
        assertTrue(player.isFinishing());
    }

    @Test
    public void leavingTheScreenPausesAndStoppingResetsTheSeekBar() throws Exception {
        // 500 ms go to preparation and 2000 ms to playback, so the seek bar reads 2.
        advance(2500);
        controller.pause();
        assertEquals(PFAssetStatus.PAUSED, player._pfasset.getStatus());
        SeekBar seekBar = (SeekBar) view(R.id.seekBar);
        assertEquals(2, seekBar.getProgress());
        // Stopping the asset directly, without closing the screen, still resets the seek bar to 0
        // and disables it.
        player._pfasset.stop();
        assertEquals(0, seekBar.getProgress());
        assertFalse(seekBar.isEnabled());
    }

    @Test
    public void downloadProgressAndErrorsReachTheLog() throws Exception {
        advance(500);
        MediaPlayer media = ReflectionHelpers.getField(player._pfasset, "player");
        player._pfasset.onBufferingUpdate(media, 40);
        // The stub reports DOWNLOADING below 100 percent and DOWNLOADED at 100. The error listener
        // then reports ERROR.
        player._pfasset.onBufferingUpdate(media, 100);
        shadowOf(media).invokeErrorListener(1, 0);
        assertTrue(log().containsAll(Arrays.asList("Downloading 360\ufffd movie: 40 percent complete",
                "Downloaded to " + URL, "Error")));
    }

    @Test
    public void rotationReachesTheVideoView() throws Exception {
        advance(500);
        View video = player._pfview.getView();
        // No layout is pending before the change, so the pending layout checked afterwards must
        // come from the rotation.
        assertFalse(video.isLayoutRequested());
        Configuration config = new Configuration(player.getResources().getConfiguration());
        config.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(config);
        // The video view must survive the configuration change as the same object.
        assertSame(video, player._pfview.getView());
        assertTrue(video.isLayoutRequested());
    }

    @Test
    public void optionsMenuInflatesMenuVr() {
        // Needs no advance, because the menu does not depend on the video.
        Menu options = new RoboMenu(player);
        assertTrue(player.onCreateOptionsMenu(options));
        assertNotNull(options.findItem(R.id.action_settings));
    }
}
