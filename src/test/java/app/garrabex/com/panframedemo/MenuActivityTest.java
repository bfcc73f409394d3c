/*
 * Robolectric tests of the menu screen, fed from a temporary folder that FileHost serves as an
 * HTTP proxy. Before each test a channel feed of five items is written, with each item's times set
 * in seconds around the moment the test starts. The images come from a link to
 * stubs/channel/images.example. openMenu builds the activity, gives it window focus and waits for
 * the rows to fill. The tests then read the cards' children by index. The hanging-feed test
 * instead points the proxy port at a socket that never answers.
 */
package app.garrabex.com.panframedemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import host.FileHost;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {
    /**
     * Seconds in an hour, because the feed's start and end times are Unix seconds;
     * getFormattedDate takes milliseconds, so the test multiplies by 1000 before calling it.
     */
    static final long HOUR = 3600;
    FileHost host;
    /**
     * Read once per test instance, so the feed written in serveFeed and the dates the tests expect
     * come from the same instant.
     */
    long now = System.currentTimeMillis() / 1000;

    /**
     * Builds one feed item. The thumb URL names the images.example host, so FileHost answers it
     * from the linked image folder. A featured value of 1 marks the item for the featured row.
     */
    static String item(String thumb, int featured, long start, long end, String url) {
        return "<item><thumb>http://images.example/thumbs/" + thumb + "</thumb><featured>" + featured
                + "</featured><starttime>" + start + "</starttime><endtime>" + end
                + "</endtime><url>" + url + "</url></item>\n";
    }

    @Before
    public void serveFeed() throws Exception {
        File folder = Files.createTempDirectory("channel").toFile();
        // FileHost serves folder/<host>/<path>, so this file answers a request to host
        // feeds.example for the path /channelfeed/YOUR_CHANNEL_ID.
        File feed = new File(folder, "feeds.example/channelfeed/YOUR_CHANNEL_ID");
        feed.getParentFile().mkdirs();
        // Example: live runs from now-3600 to now+3600, over ended at now-7200, and upcoming
        // starts at now+180000. featured1 ended half an hour ago and featured2 starts in an hour.
        // The tests expect live and upcoming in the main row and both featured items in the
        // featured row.
        Files.write(feed.toPath(), ("<channel>\n"
                + item("live.png", 0, now - HOUR, now + HOUR, "http://videos.example/live.mp4")
                + item("over.png", 0, now - 3 * HOUR, now - 2 * HOUR, "http://videos.example/over.mp4")
                + item("upcoming.png", 0, now + 50 * HOUR, now + 51 * HOUR, "http://videos.example/upcoming.mp4")
                + item("featured1.png", 1, now - HOUR, now - HOUR / 2, "http://videos.example/featured1.mp4")
                + item("featured2.png", 1, now + HOUR, now + 2 * HOUR, "http://videos.example/featured2.mp4")
                + "</channel>").getBytes("UTF-8"));
        // The relative path is resolved against the working directory, so the tests must run from
        // the folder that holds stubs.
        Files.createSymbolicLink(new File(folder, "images.example").toPath(),
                new File("stubs/channel/images.example").getAbsoluteFile().toPath());
        host = new FileHost(folder);
        // Sets JVM-wide properties, so every HTTP request the app makes during the test goes to
        // this host.
        host.pointProxyHere();
    }

    @After
    public void stopHost() {
        host.stop();
    }

    static MenuActivity openMenu() throws InterruptedException {
        ActivityController<MenuActivity> controller = Robolectric.buildActivity(MenuActivity.class).setup();
        // The hanging-feed test times this focus change, which is the step after which the feed is
        // fetched.
        controller.windowFocusChanged(true);
        return awaitFeed(controller.get());
    }

    // The feed is read on its own thread, then the rows are filled on the UI thread, which turns off their scroll bars
    static MenuActivity awaitFeed(MenuActivity menu) throws InterruptedException {
        HorizontalScrollView main = (HorizontalScrollView) menu.findViewById(R.id.mainScroll);
        // Waits at most 100 rounds of 50 ms, about 5 s. Each round idles the main looper so work
        // posted to the UI thread runs. On timeout it returns anyway and the later assertions
        // fail.
        for (int tries = 0; tries < 100 && main.isHorizontalScrollBarEnabled(); tries++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return menu;
    }

    static LinearLayout row(MenuActivity menu, int id) {
        return (LinearLayout) menu.findViewById(id);
    }

    /**
     * In a main-row card, child 0 is the status label, 1 the frame image, 2 the thumb, 3 the time
     * text and 4 the view that takes clicks.
     */
    static String text(FrameLayout card, int index) {
        return ((TextView) card.getChildAt(index)).getText().toString();
    }

    /**
     * Gives up silently after about 5 s, so an image that never arrives shows up as a null
     * drawable in the caller's assertion.
     */
    static void awaitImages(ImageView... views) throws InterruptedException {
        for (int tries = 0; tries < 100; tries++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean all = true;
            // all stays true only if every view already has a drawable.
            for (ImageView view : views) all &= view.getDrawable() != null;
            if (all) return;
            Thread.sleep(50);
        }
    }

    @Test
    public void opensFullScreenWithTwoRowsAndNoActionBar() throws Exception {
        MenuActivity menu = openMenu();
        assertTrue((menu.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertFalse(menu.getSupportActionBar().isShowing());
        HorizontalScrollView main = (HorizontalScrollView) menu.findViewById(R.id.mainScroll);
        HorizontalScrollView featured = (HorizontalScrollView) menu.findViewById(R.id.featuredScroll);
        assertSame(main, row(menu, R.id.mainContent).getParent());
        assertSame(featured, row(menu, R.id.featuredContent).getParent());
        // A positive height shows that layout has run after setup.
        assertTrue(main.getHeight() > 0);
        // Both scroll bars are turned off once the rows are filled, which is also what awaitFeed
        // waits for.
        assertFalse(main.isHorizontalScrollBarEnabled());
        assertFalse(featured.isHorizontalScrollBarEnabled());
    }

    @Test
    public void mainRowShowsLiveAndUpcomingItemsWithTheirImagesAndLeavesOutOnesThatAreOver() throws Exception {
        MenuActivity menu = openMenu();
        LinearLayout main = row(menu, R.id.mainContent);
        // Two cards, because the item that ended two hours ago is left out.
        assertEquals(2, main.getChildCount());

        FrameLayout live = (FrameLayout) main.getChildAt(0);
        assertEquals("LIVE!", text(live, 0));
        assertEquals("NOW", text(live, 3));
        FrameLayout upcoming = (FrameLayout) main.getChildAt(1);
        assertEquals("UPCOMING", text(upcoming, 0));
        // The upcoming card's time text is its start time in milliseconds, (now + 180000) * 1000,
        // formatted by the activity itself.
        assertEquals(menu.getFormattedDate((now + 50 * HOUR) * 1000), text(upcoming, 3));

        ImageView frame = (ImageView) live.getChildAt(1);
        ImageView thumb = (ImageView) live.getChildAt(2);
        awaitImages(frame, thumb);
        // The frame and thumb are told apart by their intrinsic heights, 64 and 32.
        assertEquals(64, frame.getDrawable().getIntrinsicHeight());
        assertEquals(32, thumb.getDrawable().getIntrinsicHeight());
    }

    @Test
    public void featuredRowShowsFeaturedItemsWithTheirThumbs() throws Exception {
        MenuActivity menu = openMenu();
        LinearLayout featured = row(menu, R.id.featuredContent);
        assertEquals(2, featured.getChildCount());
        // In a featured card, child 0 is the thumb and child 1 the view that takes clicks.
        ImageView first = (ImageView) ((FrameLayout) featured.getChildAt(0)).getChildAt(0);
        awaitImages(first);
        assertEquals(64, first.getDrawable().getIntrinsicWidth());
    }

    @Test
    public void tappingACardInEitherRowOpensThePlayerWithItsUrl() throws Exception {
        MenuActivity menu = openMenu();
        ((FrameLayout) row(menu, R.id.mainContent).getChildAt(1)).getChildAt(4).performClick();
        Intent intent = shadowOf(menu).getNextStartedActivity();
        assertEquals(VRActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("http://videos.example/upcoming.mp4", intent.getStringExtra("url"));

        ((FrameLayout) row(menu, R.id.featuredContent).getChildAt(1)).getChildAt(1).performClick();
        // getNextStartedActivity consumes each intent it returns, so this call sees only the
        // second launch.
        assertEquals("http://videos.example/featured2.mp4", shadowOf(menu).getNextStartedActivity().getStringExtra("url"));
    }

    @Test
    public void optionsMenuHoldsSettingsWhichIsTaken() throws Exception {
        MenuActivity menu = openMenu();
        // A standalone menu object. onCreateOptionsMenu must return true for the menu to be shown.
        Menu options = new RoboMenu(menu);
        assertTrue(menu.onCreateOptionsMenu(options));
        assertNotNull(options.findItem(R.id.action_settings));
        // clickMenuItem returns true only when the activity reports the item as handled.
        assertTrue(shadowOf(menu).clickMenuItem(R.id.action_settings));
    }

    @Test
    public void aFeedThatHangsThenFailsLeavesTheScreenResponsiveAndTheRowsEmpty() throws Exception {
        // Accepts connections but never replies, so the feed request hangs until the thread below
        // closes the socket after 2 s, and the request then fails.
        ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // Only the port is replaced. The proxy host set in serveFeed still names the loopback
        // address.
        System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
        ActivityController<MenuActivity> controller = Robolectric.buildActivity(MenuActivity.class).setup();
        new Thread(() -> {
            try {
                Thread.sleep(2000);
                silent.close();
            } catch (Exception e) {
            }
        }).start();
        long start = System.currentTimeMillis();
        controller.windowFocusChanged(true);
        // The focus change must return within 1 s although the feed hangs for 2 s, so the fetch
        // must not block the calling thread.
        assertTrue(System.currentTimeMillis() - start < 1000);
        // awaitFeed can wait up to 5 s, which is past the 2 s hang, and the main row must still be
        // empty afterwards.
        assertEquals(0, row(awaitFeed(controller.get()), R.id.mainContent).getChildCount());
    }

    @Test
    public void formattedDateSaysTodayTomorrowOrTheDate() throws Exception {
        MenuActivity menu = openMenu();
        Calendar day = Calendar.getInstance();
        // A time on the current day reads "Today" followed by the hour and an am/pm marker.
        assertEquals("Today " + DateFormat.format("h aa", day), menu.getFormattedDate(day.getTimeInMillis()));
        day.add(Calendar.DATE, 1);
        assertEquals("Tomorrow " + DateFormat.format("h aa", day), menu.getFormattedDate(day.getTimeInMillis()));
        day.add(Calendar.DATE, 1);
        // Two days ahead is already past "Tomorrow", so the full date is used.
        assertEquals(DateFormat.format("yyyy/MM/dd h aa", day), menu.getFormattedDate(day.getTimeInMillis()));
        day = Calendar.getInstance();
        day.add(Calendar.MONTH, 1);
        assertEquals(DateFormat.format("yyyy/MM/dd h aa", day), menu.getFormattedDate(day.getTimeInMillis()));
        // This moves to a month before now, since the previous line added one month. Dates a month
        // away in either direction get the full date as well.
        day.add(Calendar.MONTH, -2);
        assertEquals(DateFormat.format("yyyy/MM/dd h aa", day), menu.getFormattedDate(day.getTimeInMillis()));
    }
}
