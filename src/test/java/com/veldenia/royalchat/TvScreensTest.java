/*
 * Tests the two TV screens against files that PlaceholderServer serves from the temporary folder.
 * Each test writes a playlist or a message text, opens a screen, and waits while the background
 * check and the player post to the main looper. TVPlayerActivity is opened by a VIEW link and
 * chooses between playing a stream and showing a status text with a tap-to-retry suffix.
 * TvPlayerActivity is opened by its createIntent, always plays, and shows a retry control. The
 * helpers find views by position: the root's first child is the PlayerView and its second the
 * overlay, so reordering that layout breaks every test.
 */
package com.veldenia.royalchat;

import static com.veldenia.royalchat.MainActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.PlaceholderServer;

@RunWith(RobolectricTestRunner.class)
// Instrumented, the app's clock is Robolectric's, so each new stream URL differs from the last
@Config(instrumentedPackages = "com.veldenia.royalchat")
public class TvScreensTest {

    /**
     * A live playlist with one segment. The no-segment test uses the same header without the
     * EXTINF entry.
     */
    private static final String LIVE = "#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXTINF:4.0,\nseg0.ts\n";
    /**
     * The suffix the overlay appends to a status message. Tests wait for it as the sign that the
     * check has ended.
     */
    private static final String TAP = "\n\nاضغط هنا لإعادة الفحص";
    private static final String DEFAULT_MESSAGE = "البث يعمل أثناء المباراة فقط";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private PlaceholderServer server;

    @Before
    public void setUp() throws Exception {
        server = new PlaceholderServer(folder.getRoot().toPath());
    }

    @After
    public void tearDown() {
        server.close();
    }

    private void serve(String path, String text) throws Exception {
        Path file = folder.getRoot().toPath().resolve(path);
        Files.createDirectories(file.getParent());
        // Whatever is written here is answered for the same path under the service host. Writing a
        // file mid-test changes the result of the next check, as the tap tests rely on.
        Files.writeString(file, text);
    }

    private static ActivityController<TVPlayerActivity> openLink(String link) {
        return Robolectric.buildActivity(TVPlayerActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
    }

    private static ViewGroup rootOf(Activity activity) {
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static Player playerOf(Activity activity) {
        // Returns null while the screen holds no player, which the offline tests assert.
        return ((PlayerView) rootOf(activity).getChildAt(0)).getPlayer();
    }

    /** The status overlay of TVPlayerActivity, or the retry button of TvPlayerActivity. */
    private static TextView overlayOf(Activity activity) {
        return (TextView) rootOf(activity).getChildAt(1);
    }

    private static String streamOf(Activity activity) {
        // The URI the player was given, including the query the app appends.
        return playerOf(activity).getCurrentMediaItem().localConfiguration.uri.toString();
    }

    /** Every text that the view shows from now on. */
    private static List<String> textsShownBy(TextView view) {
        List<String> shown = new ArrayList<>();
        view.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            // afterTextChanged fires on every text change, so the list keeps each overlay text in
            // order even after later ones replace it.
            @Override public void afterTextChanged(Editable s) { shown.add(s.toString()); }
        });
        return shown;
    }

    @Test
    public void onlineStatusPlaysTheLiveStream() throws Exception {
        serve("live/current/index.m3u8", LIVE);
        TVPlayerActivity activity = openLink("https://tv-service.example/tv").get();
        List<String> shown = textsShownBy(overlayOf(activity));

        // Waits for the loading text. The first recorded text is then checked to be the playing
        // text set before it.
        waitFor(() -> shown.contains("جاري تحميل البث..."));

        assertTrue(streamOf(activity).startsWith("https://tv-service.example/live/current/index.m3u8?app=android&ts="));
        assertTrue(playerOf(activity).getPlayWhenReady());
        assertEquals("جاري تشغيل البث...", shown.get(0));
    }

    @Test
    public void linkedStreamPlaysOnlyUnderTheService() throws Exception {
        serve("live/current/index.m3u8", LIVE);

        // A url parameter pointing under the service host is played. One pointing to another host
        // is ignored, and the current live playlist plays instead.
        TVPlayerActivity linked = openLink("https://tv-service.example/tv?url=https://tv-service.example/live/alt.m3u8").get();
        waitFor(() -> playerOf(linked) != null);
        assertTrue(streamOf(linked).startsWith("https://tv-service.example/live/alt.m3u8?app=android&ts="));

        TVPlayerActivity foreign = openLink("https://tv-service.example/tv?url=https://elsewhere.example/live.m3u8").get();
        waitFor(() -> playerOf(foreign) != null);
        assertTrue(streamOf(foreign).startsWith("https://tv-service.example/live/current/index.m3u8?app=android&ts="));
    }

    @Test
    public void offlineShowsTheServerMessageAndATapChecksAgain() throws Exception {
        serve("message.txt", "Next match at 20:00");
        TVPlayerActivity activity = openLink("https://tv-service.example/tv").get();
        // Offline, the overlay shows the served message.txt text followed by the tap suffix, and
        // no player exists.
        waitFor(() -> overlayOf(activity).getText().toString().endsWith(TAP));
        assertEquals("Next match at 20:00" + TAP, overlayOf(activity).getText().toString());
        assertNull(playerOf(activity));

        serve("live/current/index.m3u8", LIVE);
        // A tap on the overlay runs the check again, which now finds the playlist.
        overlayOf(activity).performClick();
        waitFor(() -> playerOf(activity) != null);
    }

    @Test
    public void onlineWithoutSegmentsShowsTheDefaultMessage() throws Exception {
        // The playlist exists but lists no segment, so the screen shows its built-in message
        // rather than the served message.txt.
        serve("live/current/index.m3u8", "#EXTM3U\n#EXT-X-TARGETDURATION:4\n");
        serve("message.txt", "On air");
        TVPlayerActivity activity = openLink("https://tv-service.example/tv").get();

        waitFor(() -> overlayOf(activity).getText().toString().endsWith(TAP));
        assertEquals(DEFAULT_MESSAGE + TAP, overlayOf(activity).getText().toString());
    }

    @Test
    public void playerErrorShowsTheDefaultMessageAndStopReleases() throws Exception {
        serve("live/current/index.m3u8", LIVE);
        serve("message.txt", "On air");
        // gone.m3u8 is never served, so playback starts and then fails. The failure shows the
        // built-in message, not the served one.
        ActivityController<TVPlayerActivity> screen = openLink("https://tv-service.example/tv?url=https://tv-service.example/live/gone.m3u8");
        TVPlayerActivity activity = screen.get();
        List<String> shown = textsShownBy(overlayOf(activity));

        waitFor(() -> overlayOf(activity).getText().toString().endsWith(TAP));
        assertEquals("جاري تشغيل البث...", shown.get(0));
        assertEquals(DEFAULT_MESSAGE + TAP, overlayOf(activity).getText().toString());

        overlayOf(activity).performClick();
        waitFor(() -> playerOf(activity) != null);
        // Pausing and stopping the activity releases the player, leaving none on the view.
        screen.pause().stop();
        assertNull(playerOf(activity));
    }

    @Test
    public void createIntentOpensTheFullScreenPlayer() {
        Intent intent = TvPlayerActivity.createIntent(RuntimeEnvironment.getApplication());

        assertEquals("com.veldenia.royalchat.TV", intent.getAction());
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP;
        // Masking with the three flags checks that all of them are set while allowing any others.
        assertEquals(flags, intent.getFlags() & flags);
        assertEquals(TvPlayerActivity.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void fullScreenPlayerShowsRetryAtLaunchAndOnTouch() throws Exception {
        serve("live/current/index.m3u8", LIVE);
        TvPlayerActivity activity = Robolectric.buildActivity(TvPlayerActivity.class,
                TvPlayerActivity.createIntent(RuntimeEnvironment.getApplication())).setup().get();

        // Unlike TVPlayerActivity, this screen plays at once without a prior check, using a t
        // query on the current playlist.
        assertTrue(streamOf(activity).startsWith("https://tv-service.example/live/current/index.m3u8?t="));
        assertTrue(playerOf(activity).getPlayWhenReady());
        assertEquals(View.VISIBLE, overlayOf(activity).getVisibility());
        // The retry shown at launch is hidden once 3.5 s of looper time has passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals(View.GONE, overlayOf(activity).getVisibility());

        long now = SystemClock.uptimeMillis();
        // An ACTION_UP touch on the player view shows the retry again.
        rootOf(activity).getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        assertEquals(View.VISIBLE, overlayOf(activity).getVisibility());
    }

    @Test
    public void retryReloadsAFreshUrlAndAnErrorShowsRetry() throws Exception {
        TvPlayerActivity activity = Robolectric.buildActivity(TvPlayerActivity.class,
                TvPlayerActivity.createIntent(RuntimeEnvironment.getApplication())).setup().get();
        String first = streamOf(activity);
        // 10 ms pass, so the reload's URL is built at a later clock reading than the first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));

        overlayOf(activity).performClick();
        // A retry hides the control and loads a new URL on the same playlist path.
        assertEquals(View.GONE, overlayOf(activity).getVisibility());
        assertNotEquals(first, streamOf(activity));
        assertTrue(streamOf(activity).startsWith("https://tv-service.example/live/current/index.m3u8?t="));

        // Nothing is served: the playlist's 404 is a player error
        waitFor(() -> playerOf(activity).getPlayerError() != null);
        assertNotNull(playerOf(activity).getPlayerError());
        assertEquals(View.VISIBLE, overlayOf(activity).getVisibility());
    }
}
