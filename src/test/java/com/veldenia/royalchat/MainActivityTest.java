/*
 * Tests MainActivity, the WebView shell around the app's site, by calling its WebView clients, its
 * JavaScript bridge and its activity callbacks directly rather than through a page. The static
 * helpers here are shared with the other test classes. They launch the activity through setup,
 * find the WebView as the first child of the content view, and reach the recording shadow and the
 * bridge through it. waitFor pumps the main looper while background work finishes. The nested
 * types are small fakes of the WebView's permission request, file callback and chooser parameters,
 * which record what the app does with them.
 */
package com.veldenia.royalchat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.AudioDeviceInfoBuilder;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptRecordingWebView.class)
public class MainActivityTest {

    static MainActivity launch(Intent intent) {
        // setup runs create, start, postCreate, resume and visible, so the WebView exists and its
        // first load has been issued when this returns.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static MainActivity launch() {
        // The intent has no data, so the app takes its plain launch path and loads its home page.
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** Launches the app and lets its home page finish loading. */
    static MainActivity launchToLoadedPage() {
        MainActivity activity = launch();
        WebView webView = webViewOf(activity);
        // Robolectric's WebView never finishes a load itself, so the page-finished callback is
        // called by hand with the home URL to reach the app's post-load work.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://webapp.example/");
        return activity;
    }

    static WebView webViewOf(Activity activity) {
        // Relies on the WebView being the first child of the content view. Any view placed before
        // it would make this cast fail.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static ScriptRecordingWebView scriptsOf(Activity activity) {
        // Shadow.extract yields a ScriptRecordingWebView only in test classes whose Config lists
        // that shadow, as this class and GoogleLoginTest do.
        return Shadow.extract(webViewOf(activity));
    }

    static MainActivity.NativeBridge bridgeOf(Activity activity) {
        // The name must match the one the app registers. Otherwise getJavascriptInterface gives
        // null, the cast passes the null through, and the test fails on first use.
        return (MainActivity.NativeBridge) shadowOf(webViewOf(activity)).getJavascriptInterface("RoyalChatAndroid");
    }

    /** Lets background work (network answers, the player's loads) post to the main thread until done holds. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Runs at most 500 rounds. Each round sleeps 20 ms of real time for background threads,
        // then advances the looper by 100 ms of fake time. That gives up after about 10 s real and
        // 50 s simulated.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // The condition is checked again after the loop, so a timeout fails here rather than in
        // the caller's later assertions.
        assertTrue(done.getAsBoolean());
    }

    private static AudioManager audio() {
        return (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
    }

    /** A page's permission request, as the WebView hands it over. */
    static class PageRequest extends PermissionRequest {
        final String[] resources;
        String[] granted;
        boolean denied;

        PageRequest(String... resources) {
            this.resources = resources;
        }

        @Override public Uri getOrigin() { return Uri.parse("https://webapp.example/"); }
        @Override public String[] getResources() { return resources; }
        /**
         * grant keeps the exact array the app hands over, so a test can see which of the requested
         * resources were let through. deny only sets a flag.
         */
        @Override public void grant(String[] resources) { granted = resources; }
        @Override public void deny() { denied = true; }
    }

    /** Collects what the page's file chooser callback receives. */
    static class Chooser implements ValueCallback<Uri[]> {
        /**
         * The list gets one entry per callback, null included. A cancel therefore shows as a null
         * entry, and no answer shows as no entry at all.
         */
        final List<Uri[]> values = new ArrayList<>();

        @Override public void onReceiveValue(Uri[] value) { values.add(value); }
    }

    /**
     * Parameters for a multiple-file, any-type chooser. createIntent returns the GET_CONTENT
     * picker that the file chooser test expects the app to start.
     */
    static final WebChromeClient.FileChooserParams PICK_ANY = new WebChromeClient.FileChooserParams() {
        @Override public int getMode() { return MODE_OPEN_MULTIPLE; }
        @Override public String[] getAcceptTypes() { return new String[]{"*/*"}; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
    };

    @Test
    public void launchOpensTheAppWithItsUserAgentAndBridge() {
        WebView webView = webViewOf(launch());

        assertEquals("https://webapp.example/", shadowOf(webView).getLastLoadedUrl());
        // Only the suffix is checked, so whatever the WebView puts before it is outside this test.
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" RoyalChatAndroidApp/1.0"));
        assertNotNull(shadowOf(webView).getJavascriptInterface("RoyalChatAndroid"));
    }

    @Test
    public void deepLinkOpensAppHostsOnly() {
        String link = "https://www.webapp.example/rooms/42";
        // A link to the app's www host is loaded unchanged.
        assertEquals(link, shadowOf(webViewOf(launch(new Intent(Intent.ACTION_VIEW, Uri.parse(link))))).getLastLoadedUrl());

        Intent foreign = new Intent(Intent.ACTION_VIEW, Uri.parse("https://elsewhere.example/rooms/42"));
        // A foreign host is not loaded; the app falls back to its home page.
        assertEquals("https://webapp.example/", shadowOf(webViewOf(launch(foreign))).getLastLoadedUrl());
    }

    @Test
    public void linksStayOrOpenOutsideOrStartSignIn() {
        MainActivity activity = launch();
        WebView webView = webViewOf(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // Returning false lets the WebView load app-host links itself, and nothing is started
        // outside.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://webapp.example/rooms"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Another host and a non-http scheme both leave the WebView as a browsable VIEW intent for
        // the system to route.
        for (String link : new String[]{"https://news.example/story", "tel:+12025550100"}) {
            assertTrue(client.shouldOverrideUrlLoading(webView, link));
            Intent outside = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, outside.getAction());
            assertTrue(outside.hasCategory(Intent.CATEGORY_BROWSABLE));
            assertEquals(Uri.parse(link), outside.getData());
        }

        // Two seconds of looper time pass before the Google link, as GoogleLoginTest does before
        // each sign-in.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // An OAuth page on accounts.google.com is not loaded in the WebView or a browser; the app
        // starts its native sign-in for result instead.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://accounts.google.com/o/oauth2/v2/auth?client_id=x"));
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN",
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void pageFinishedInjectsBridgeAndLayoutFix() {
        MainActivity activity = launchToLoadedPage();

        // Each check is a substring of some script the app evaluated after the page finished.
        assertTrue(scriptsOf(activity).evaluated("window.RoyalChatNative="));
        assertTrue(scriptsOf(activity).evaluated("royalchat-native-ready"));
        assertTrue(scriptsOf(activity).evaluated("royalchat-android-layout-fix"));
    }

    @Test
    public void bridgeAnswersAndActsOnAppPagesOnly() {
        MainActivity activity = launch();
        MainActivity.NativeBridge bridge = bridgeOf(activity);
        assertEquals("android", bridge.getPlatform());
        assertEquals("true", bridge.isNativeApp());

        // The shadow records this as the current URL, which is what makes the bridge treat the
        // page as foreign and do nothing.
        webViewOf(activity).loadUrl("https://elsewhere.example/");
        bridge.startVoiceMode();
        assertEquals(AudioManager.MODE_NORMAL, audio().getMode());

        webViewOf(activity).loadUrl("https://webapp.example/rooms");
        bridge.startVoiceMode();
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio().getMode());
    }

    @Test
    public void voiceModeRoutesAudioAndStopRestoresIt() {
        // Three devices are offered, in this order: earpiece, wired headset, speaker.
        AudioDeviceInfo earpiece = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build();
        AudioDeviceInfo headset = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build();
        AudioDeviceInfo speaker = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build();
        shadowOf(audio()).setAvailableCommunicationDevices(Arrays.asList(earpiece, headset, speaker));
        MainActivity activity = launch();

        activity.startVoiceSession(true);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio().getMode());
        assertTrue(audio().isSpeakerphoneOn());
        assertEquals(speaker, audio().getCommunicationDevice());
        assertNotNull(shadowOf(audio()).getLastAudioFocusRequest());

        activity.setSpeakerOn(false);
        assertFalse(audio().isSpeakerphoneOn());
        // With the speaker off, the headset is chosen over the earpiece even though the earpiece
        // is listed first.
        assertEquals(headset, audio().getCommunicationDevice());

        activity.stopVoiceSession();
        assertEquals(AudioManager.MODE_NORMAL, audio().getMode());
        // Stopping the session clears the communication device as well as restoring the normal
        // mode.
        assertNull(audio().getCommunicationDevice());

        // Turning the speaker on through the bridge after a stop starts the voice session again.
        bridgeOf(activity).setSpeakerEnabled(true);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio().getMode());
        assertTrue(audio().isSpeakerphoneOn());
    }

    @Test
    public void microphoneRequestsAreGrantedForAudioOnlyOnceAllowed() {
        MainActivity activity = launch();
        WebChromeClient chrome = shadowOf(webViewOf(activity)).getWebChromeClient();

        PageRequest video = new PageRequest(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        chrome.onPermissionRequest(video);
        // A request for video alone is denied.
        assertTrue(video.denied);

        PageRequest call = new PageRequest(PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        chrome.onPermissionRequest(call);
        // Only RECORD_AUDIO is asked of Android, even though the page also wants video.
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // The grant is made in the shadow application before the result is delivered, so any
        // permission check the app makes also sees it.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        answerPermission(activity, PackageManager.PERMISSION_GRANTED);
        // Only audio capture is granted back and the video resource is dropped. The grant also
        // puts audio into communication mode.
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE}, call.granted);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio().getMode());
    }

    @Test
    public void refusedMicrophoneDeniesThePage() {
        MainActivity activity = launch();
        PageRequest refused = new PageRequest(PermissionRequest.RESOURCE_AUDIO_CAPTURE);

        shadowOf(webViewOf(activity)).getWebChromeClient().onPermissionRequest(refused);
        answerPermission(activity, PackageManager.PERMISSION_DENIED);

        assertTrue(refused.denied);
        assertEquals(AudioManager.MODE_NORMAL, audio().getMode());
    }

    private static void answerPermission(MainActivity activity, int result) {
        // Reusing the request code of the last permission request lets the app match this answer
        // to the pending page request. The arrays hold a single RECORD_AUDIO entry.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{result});
    }

    @Test
    public void fileChooserHandsPickedFilesOrCancelToThePage() {
        MainActivity activity = launch();
        WebView webView = webViewOf(activity);
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        Uri photo = Uri.parse("content://media/photo/1");
        Uri clip = Uri.parse("content://media/video/2");

        Chooser one = new Chooser();
        assertTrue(chrome.onShowFileChooser(webView, one, PICK_ANY));
        // This picker intent is also used to deliver the results for the later choosers in this
        // test.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // A single pick arrives as the intent's data and reaches the page as a one-element array.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(photo));
        assertArrayEquals(new Uri[]{photo}, one.values.get(0));

        Chooser two = new Chooser();
        chrome.onShowFileChooser(webView, two, PICK_ANY);
        ClipData clips = ClipData.newRawUri("files", photo);
        clips.addItem(new ClipData.Item(clip));
        Intent several = new Intent();
        several.setClipData(clips);
        // Several picks arrive as ClipData and reach the page in the clip's order.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, several);
        assertArrayEquals(new Uri[]{photo, clip}, two.values.get(0));

        Chooser waiting = new Chooser();
        Chooser cancelled = new Chooser();
        chrome.onShowFileChooser(webView, waiting, PICK_ANY);
        // Opening a second chooser while one is pending answers the older callback with null, so
        // the page is not left waiting.
        chrome.onShowFileChooser(webView, cancelled, PICK_ANY);
        assertEquals(1, waiting.values.size());
        assertNull(waiting.values.get(0));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertEquals(1, cancelled.values.size());
        assertNull(cancelled.values.get(0));

        // checkActivities(true) makes startActivity fail when no activity resolves the intent. The
        // app then reports false to the WebView.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertFalse(chrome.onShowFileChooser(webView, new Chooser(), PICK_ANY));
    }

    @Test
    public void savedSessionIsWrittenOnceAnAppPageHasLoaded() {
        // With no saved session, the app does not touch localStorage after the page loads.
        assertFalse(scriptsOf(launchToLoadedPage()).evaluated("localStorage"));

        for (boolean completed : new boolean[]{true, false}) {
            // commit writes synchronously, so the launch on the next lines already reads this
            // session.
            RuntimeEnvironment.getApplication().getSharedPreferences("royalchat_native_auth", Context.MODE_PRIVATE).edit()
                    .putString("token", "saved-token")
                    .putString("userJson", "{\"id\":\"7\"}")
                    .putBoolean("profileCompleted", completed)
                    .commit();
            MainActivity activity = launchToLoadedPage();

            // The saved token goes into localStorage. The redirect goes to /rooms or to /register
            // depending on profileCompleted.
            assertTrue(scriptsOf(activity).evaluated("localStorage.setItem('rc_token',\"saved-token\")"));
            assertTrue(scriptsOf(activity).evaluated(
                    "window.location.replace(" + JSONObject.quote(completed ? "/rooms" : "/register") + ")"));
        }
    }

    @Test
    public void backGoesBackInHistoryElseLeaves() {
        MainActivity activity = launch();
        WebView webView = webViewOf(activity);
        // Two history entries mean the WebView can go back once.
        shadowOf(webView).pushEntryToHistory("https://webapp.example/");
        shadowOf(webView).pushEntryToHistory("https://webapp.example/rooms");

        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // After one step back only the first entry remains, so the second press finishes the
        // activity instead of calling goBack.
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }
}
