/*
 * Runs as a JUnit test so that MenuActivity has a Robolectric environment. It reuses
 * MenuActivityTest's helpers to open the menu and read the cards, waits for each card's images,
 * then prints one line per card. Nothing is asserted.
 */
package app.garrabex.com.panframedemo;

import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.FileHost;

// The app's start on this machine (README): MenuActivity under Robolectric, the app's host here, with the sample
// channel in stubs/channel served as the feed and image hosts; prints what the two rows show.
@RunWith(RobolectricTestRunner.class)
public class MenuStart {
    /**
     * Prints the image size as width x height, or "no image" while the drawable is still null.
     */
    static String image(ImageView view) {
        return view.getDrawable() == null ? "no image"
                : "image " + view.getDrawable().getIntrinsicWidth() + "x" + view.getDrawable().getIntrinsicHeight();
    }

    @Test
    public void start() throws Exception {
        // Serves the stubs/channel folder as it is, so the cards printed depend on the feed kept
        // there rather than on a generated one. The path is relative to the working directory.
        FileHost host = new FileHost(new File("stubs/channel"));
        host.pointProxyHere();
        MenuActivity menu = MenuActivityTest.openMenu();
        LinearLayout main = MenuActivityTest.row(menu, R.id.mainContent);
        LinearLayout featured = MenuActivityTest.row(menu, R.id.featuredContent);
        for (int i = 0; i < main.getChildCount(); i++) {
            FrameLayout card = (FrameLayout) main.getChildAt(i);
            // awaitImages stops waiting after about 5 s, so a slow image is printed as "no image"
            // instead of stopping the run.
            MenuActivityTest.awaitImages((ImageView) card.getChildAt(1), (ImageView) card.getChildAt(2));
            System.out.println("main row card " + (i + 1) + ": " + MenuActivityTest.text(card, 0) + " | "
                    + MenuActivityTest.text(card, 3) + " | frame " + image((ImageView) card.getChildAt(1))
                    + ", thumb " + image((ImageView) card.getChildAt(2)) + " | opens " + card.getChildAt(4).getTag());
        }
        for (int i = 0; i < featured.getChildCount(); i++) {
            FrameLayout card = (FrameLayout) featured.getChildAt(i);
            MenuActivityTest.awaitImages((ImageView) card.getChildAt(0));
            System.out.println("featured row card " + (i + 1) + ": thumb " + image((ImageView) card.getChildAt(0))
                    + " | opens " + card.getChildAt(1).getTag());
        }
        host.stop();
    }
}
