/*
 * Shows a full-screen menu of videos listed in an XML feed. On the first window-focus change a
 * background thread downloads and parses the feed into nodeList, then posts to the UI thread to
 * build tiles. Items with featured 0 become tiles in the main horizontal strip: a frame image, a
 * thumbnail, a status label and a start-time label. Items with featured 1 become rounded
 * thumbnails in the featured strip. Each tile is topped by a transparent button whose tag holds
 * the item's url, and tapping it opens VRActivity with that url as the "url" extra.
 */
package app.garrabex.com.panframedemo;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.ActionBarActivity;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.image.SmartImageView;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class MenuActivity extends ActionBarActivity {
    /**
     * Holds this activity so the anonymous click listeners can pass it to the Intent constructor
     * as the context.
     */
    MenuActivity activity;
    /**
     * Written by the download thread and read in the UI-thread block it posts afterwards. It stays
     * null if the fetch or parse fails, and then no tiles are built.
     */
    NodeList nodeList;
    MainItemAdapter adapter;
    /**
     * Makes the feed load and tile build run once per activity instance. Later focus changes, such
     * as returning from VRActivity, would otherwise add a second copy of every tile.
     */
    boolean first = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this runs ahead of
        // setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        activity = this;

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_menu);


    }

    /**
     * Compares year and day-of-year with now and with now plus one day. For example, a time
     * tomorrow at 15:00 gives "Tomorrow 3 PM", and a time today at 09:00 gives "Today 9 AM". Any
     * other day falls through to a full "yyyy/MM/dd h aa" string, and both remaining branches give
     * the same format.
     */
    public String getFormattedDate(long timeInMillis) {
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(timeInMillis);

        Calendar now = Calendar.getInstance();
        Calendar tomorrow = (Calendar) now.clone();
        // Adding a day through Calendar rolls over month and year. On Dec 31 this yields Jan 1 of
        // the next year, which is why the year is compared as well as the day.
        tomorrow.add(Calendar.DATE, 1);

        // "h" is the 12-hour clock hour and "aa" is the AM/PM marker.
        final String timeFormatString = "h aa";

        if (now.get(Calendar.YEAR) == time.get(Calendar.YEAR) && now.get(Calendar.DAY_OF_YEAR) == time.get(Calendar.DAY_OF_YEAR)) {
            return "Today " + DateFormat.format(timeFormatString, time);
        } else if (tomorrow.get(Calendar.YEAR) == time.get(Calendar.YEAR) && tomorrow.get(Calendar.DAY_OF_YEAR) == time.get(Calendar.DAY_OF_YEAR)){
            return "Tomorrow " + DateFormat.format(timeFormatString, time);
        } else if (now.get(Calendar.YEAR) == time.get(Calendar.YEAR)) {
            return DateFormat.format("yyyy/MM/dd " + timeFormatString, time).toString();
        } else {
            return DateFormat.format("yyyy/MM/dd " + timeFormatString, time).toString();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (first) {
            first = false;
            // Network access runs off the UI thread, and every view change is posted back through
            // runOnUiThread below.
            new Thread(() -> {
            try{
                // StrictMode thread policy is per thread, so permitAll here affects only this
                // worker thread.
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);

                URL url = new URL("http://feeds.example/channelfeed/YOUR_CHANNEL_ID");
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                // Refuse DOCTYPE declarations where the parser supports it
                try {
                    dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                } catch (ParserConfigurationException ignored) {
                }
                // If setting the feature threw, the builder is created without it and parsing
                // still goes ahead.
                DocumentBuilder db = dbf.newDocumentBuilder();
                // Try-with-resources closes the HTTP stream even when parse throws.
                try (InputStream in = url.openStream()) {
                    Document doc = db.parse(new InputSource(in));
                    doc.getDocumentElement().normalize();
                    // Collects every "item" element anywhere in the document, in document order.
                    nodeList = doc.getElementsByTagName("item");
                }
            } catch (Exception e) {
                // Any failure (network, XML or malformed URL) is only logged. The UI block still
                // runs and returns early once nodeList is found null.
                e.printStackTrace();
            }

            runOnUiThread(() -> {
            final HorizontalScrollView mainscrollview = (HorizontalScrollView) findViewById( R.id.mainScroll);
            final LinearLayout mainContent = (LinearLayout) findViewById(R.id.mainContent);

            final HorizontalScrollView featuredscrollview = (HorizontalScrollView) findViewById( R.id.featuredScroll);
            final LinearLayout featuredContent = (LinearLayout) findViewById(R.id.featuredContent);

            mainscrollview.setVerticalScrollBarEnabled(false);
            mainscrollview.setHorizontalScrollBarEnabled(false);
            featuredscrollview.setVerticalScrollBarEnabled(false);
            featuredscrollview.setHorizontalScrollBarEnabled(false);
            // One tenth of the main strip's height sets every margin and offset below. For
            // example, height 400 gives padding 40. The height is read after the window has focus,
            // when layout has already sized the view.
            final int padding = mainscrollview.getHeight()/10;
            // The scroll bars are still hidden when there is no feed. Only the tiles are skipped.
            if (nodeList == null) return;

            // First pass: only items whose featured value is 0 are built into the main strip.
            for (int position = 0; position < nodeList.getLength(); position++) {
                Node item = nodeList.item(position);
                NodeList children = item.getChildNodes();
                String strStartTime = "", strEndTime = "";
                String thumb = "";
                int featured = 0;
                String url = "";
                // Both default to the current instant. If an item has no endtime, its endTime is
                // earlier than the later `now`, so the check at the end of this pass leaves it
                // out.
                Date startTime = new Date();
                Date endTime = new Date();

                for (int i = 0; i < children.getLength(); i++) {
                    Node n = children.item(i);
                    if (n.getNodeName().equals("thumb")) {
                        // Takes the text of the element's first child node, which is the element's
                        // text content.
                        thumb = n.getFirstChild().getNodeValue();
                    }
                    if (n.getNodeName().equals("featured")) {
                        // Only 0 (main strip) and 1 (featured strip) produce tiles. Any other
                        // number shows the item in neither strip.
                        featured = Integer.parseInt(n.getFirstChild().getNodeValue());
                    }
                    if (n.getNodeName().equals("starttime")) {
                        strStartTime = n.getFirstChild().getNodeValue();
                        // The feed gives seconds, possibly fractional, which are scaled to
                        // milliseconds. For example, "1500000000.5" becomes 1500000000500 ms.
                        startTime = new Date((long) (Double.parseDouble(strStartTime) * 1000));
                    }
                    if (n.getNodeName().equals("endtime")) {
                        strEndTime = n.getFirstChild().getNodeValue();
                        endTime = new Date((long) (Double.parseDouble(strEndTime) * 1000));
                    }
                    if (n.getNodeName().equals("url")) {
                        url = n.getFirstChild().getNodeValue();
                    }
                }
                if (featured == 0) {
                    FrameLayout container = new FrameLayout(this);
                    // The tile is height plus twice the padding wide and one height tall, with a
                    // padding margin on each side. For example, height 400 and padding 40 give
                    // 480×400 with 40-pixel margins.
                    FrameLayout.LayoutParams alp = new FrameLayout.LayoutParams(mainscrollview.getHeight() + (padding * 2), mainscrollview.getHeight());
                    alp.setMargins(padding, 0, padding, 0);
                    container.setLayoutParams(alp);

                    RoundedImageView round = new RoundedImageView(this);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(mainscrollview.getHeight(), mainscrollview.getHeight());
                    lp.setMargins(0, 0, 0, 0);
                    round.setLayoutParams(lp);
                    round.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    round.setX(padding);
                    round.setY(0);
                    // Every main tile uses the same frame image. The item's own thumbnail goes in
                    // the separate view below.
                    round.setImageUrl("http://images.example/downloads/container.png");
                    round.setCornerRadius(padding);
                    // With padding 40, the border is 40 / 6.0 ≈ 6.67 px. The border color is white
                    // at alpha 100 of 255.
                    round.setBorderWidth(padding / 6.0f);
                    round.setBorderColor(Color.argb(100, 255, 255, 255));

                    SmartImageView imageView = new SmartImageView(this);
                    // The thumbnail is height minus padding/3 wide and half the height tall. It is
                    // shifted right by padding/6 + padding (integer division: 6 + 40 = 46) and
                    // down a quarter height (100), which centers it vertically in the frame.
                    LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(mainscrollview.getHeight() - (padding / 3), mainscrollview.getHeight() / 2);
                    lp1.setMargins(0, 0, 0, 0);
                    imageView.setLayoutParams(lp1);
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imageView.setX((padding / 6) + padding);
                    imageView.setY(mainscrollview.getHeight() / 4);
                    imageView.setImageUrl(thumb);

                    LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(mainscrollview.getHeight() - (padding / 3), mainscrollview.getHeight() / 4);
                    lp2.setMargins(0, 0, 0, 0);

                    TextView label = new TextView(this);
                    label.setLayoutParams(lp2);
                    Date now = new Date();
                    // LIVE applies when the start has passed and the end has not. UPCOMING applies
                    // when the start is still ahead. An item that has already ended gets no text,
                    // but it is also never added at the end of this pass.
                    if (startTime.before(now) && endTime.after(now)) label.setText("LIVE!");
                    if (startTime.after(now) ) label.setText("UPCOMING");

                    label.setX((padding / 6) + padding);
                    label.setY(0);
                    label.setGravity(Gravity.CENTER);
                    label.setTextColor(Color.WHITE);

                    TextView label2 = new TextView(this);
                    // Shares lp2 with the top label but sits at three quarters of the height, in
                    // the bottom quarter of the tile.
                    label2.setLayoutParams(lp2);
                    if (startTime.before(now) && endTime.after(now)) {
                        label2.setText("NOW");
                    }
                    else label2.setText(getFormattedDate((long) (Double.parseDouble(strStartTime) * 1000)));


                    label2.setX((padding / 6) + padding);
                    label2.setY(mainscrollview.getHeight() * 3 / 4);
                    label2.setGravity(Gravity.CENTER);
                    label2.setTextColor(Color.WHITE);

                    Button b = new Button(this);
                    LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(mainscrollview.getHeight(), mainscrollview.getHeight());
                    lp3.setMargins(0, 0, 0, 0);
                    b.setLayoutParams(lp3);
                    b.setX(padding);
                    // The url travels on the view's tag, so onClick reads it from whichever button
                    // was tapped.
                    b.setTag(url);
                    b.setBackgroundColor(Color.TRANSPARENT);

                    b.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            Intent intent = new Intent(activity, VRActivity.class);
                            intent.putExtra("url", v.getTag().toString());
                            startActivity(intent);
                        }
                    });

                    // FrameLayout draws children in the order they are added. The button, added
                    // last, lies on top of the whole tile and receives the taps.
                    container.addView(label);
                    container.addView(round);
                    container.addView(imageView);
                    container.addView(label2);
                    container.addView(b);

                    // Only items whose end time is still in the future are shown.
                    if (endTime.after(now))
                    mainContent.addView(container);
                }
            }

            // Featured
            for (int position = 0; position < nodeList.getLength(); position++) {
                // Second pass over the same nodes. Only thumb, featured and url are read, so
                // featured tiles ignore start and end times.
                Node item = nodeList.item(position);
                NodeList children = item.getChildNodes();
                String thumb = "";
                String url = "";
                int featured = 0;

                for (int i = 0; i < children.getLength(); i++) {
                    Node n = children.item(i);
                    if (n.getNodeName().equals("thumb")) {
                        thumb = n.getFirstChild().getNodeValue();
                    }
                    if (n.getNodeName().equals("featured")) {
                        featured = Integer.parseInt(n.getFirstChild().getNodeValue());
                    }
                    if (n.getNodeName().equals("url")) {
                        url = n.getFirstChild().getNodeValue();
                    }
                }
                    // Featured tiles use the item's thumbnail as the rounded image itself. Their
                    // width comes from the main strip's height and their height from the featured
                    // strip's height.
                    if (featured == 1) {
                        FrameLayout container = new FrameLayout(this);
                        FrameLayout.LayoutParams alp = new FrameLayout.LayoutParams(mainscrollview.getHeight() + (padding * 2), mainscrollview.getHeight());
                        alp.setMargins(padding, 0, padding, 0);
                        container.setLayoutParams(alp);

                        RoundedImageView round = new RoundedImageView(this);
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(mainscrollview.getHeight(), featuredscrollview.getHeight());
                        lp.setMargins(0, 0, 0, 0);
                        round.setLayoutParams(lp);
                        round.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        round.setX(padding);
                        round.setY(0);
                        round.setImageUrl(thumb);
                        round.setCornerRadius(padding);
                        round.setBorderWidth(padding / 6.0f);
                        round.setBorderColor(Color.argb(100, 255, 255, 255));


                        Button b = new Button(this);
                        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(mainscrollview.getHeight(), featuredscrollview.getHeight());
                        lp1.setMargins(0, 0, 0, 0);
                        b.setLayoutParams(lp1);
                        b.setX(padding);
                        b.setTag(url);
                        b.setBackgroundColor(Color.TRANSPARENT);

                        b.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                Intent intent = new Intent(activity, VRActivity.class);
                                intent.putExtra("url", v.getTag().toString());
                                startActivity(intent);
                            }
                        });
                        container.addView(round);
                        container.addView(b);

                        // Added with no time check, unlike main tiles.
                        featuredContent.addView(container);
            }
        }
            });
            }).start();
    }


    }
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed here and does nothing else.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
