/*
 * Drives the app's Google sign-in without Google. A test calls the bridge's googleLogin, takes the
 * intent the activity started for result, and answers it with data carrying an idToken or a
 * statusCode. The outcome is then read from the royalchat_native_auth preferences, from the
 * scripts the WebView evaluated, or from the latest toast. Every test gets a fresh activity, a
 * fresh server and two seconds of passed looper time, so no earlier sign-in's guard blocks its
 * first signIn.
 */
package com.veldenia.royalchat;

import static com.veldenia.royalchat.MainActivityTest.bridgeOf;
import static com.veldenia.royalchat.MainActivityTest.launch;
import static com.veldenia.royalchat.MainActivityTest.scriptsOf;
import static com.veldenia.royalchat.MainActivityTest.waitFor;
import static com.veldenia.royalchat.MainActivityTest.webViewOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;

import standin.PlaceholderServer;

@RunWith(RobolectricTestRunner.class)
// Instrumented, the app's clock is Robolectric's, which the tests move past the 1.5 s guard
@Config(shadows = ScriptRecordingWebView.class, instrumentedPackages = "com.veldenia.royalchat")
public class GoogleLoginTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private PlaceholderServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // The server answers the app's network calls while the test runs, and tearDown closes it
        // so the next test can start its own.
        server = new PlaceholderServer(folder.getRoot().toPath());
        activity = launch();
        pass(Duration.ofSeconds(2));
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** An id token as Google issues them: header, claims and signature, each base64url. */
    static String idToken(String sub, String email, String name) throws Exception {
        // Uses the URL-safe alphabet without padding, as JWT segments do. The signature segment
        // appended below is a fixed constant, not computed from the header or the claims.
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        String claims = new JSONObject().put("sub", sub).put("email", email).put("name", name).toString();
        return base64.encodeToString("{\"alg\":\"RS256\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + base64.encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".c2lnbmF0dXJl";
    }

    static void pass(Duration time) {
        // idleFor advances Robolectric's clock and runs every main-looper task due within that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    private Intent signIn() {
        // Calling googleLogin takes the bridge path a page would take. The assertion in this
        // helper fails the test if no sign-in intent was started.
        bridgeOf(activity).googleLogin();
        Intent chooser = nextSignIn();
        assertNotNull("a sign-in starts", chooser);
        return chooser;
    }

    private Intent nextSignIn() {
        // Returns null when nothing was started for result since the last read. Each read removes
        // the intent, so a later read only sees newer starts.
        ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        return next == null ? null : next.intent;
    }

    private SharedPreferences auth() {
        // This is the preference file the app keeps its native session in. The tests read the
        // token, refreshToken, userJson and profileCompleted from it.
        return activity.getSharedPreferences("royalchat_native_auth", Context.MODE_PRIVATE);
    }

    @Test
    public void registeredUserIsSignedInAndSentToRooms() throws Exception {
        Intent chooser = signIn();
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().putExtra("idToken", idToken("1001", "member@webapp.example", "Member")));
        // waitFor polls while the backend answer is posted back, and fails after its 500 rounds if
        // profileCompleted never turns true.
        waitFor(() -> auth().getBoolean("profileCompleted", false));

        String token = auth().getString("token", "");
        assertFalse(token.isEmpty());
        assertFalse(auth().getString("refreshToken", "").isEmpty());
        JSONObject user = new JSONObject(auth().getString("userJson", ""));
        assertEquals("1001", user.getString("id"));
        assertEquals("member@webapp.example", user.getString("email"));
        // Scripts are matched by substring, so JSONObject.quote rebuilds the exact quoting the app
        // uses for the token and the path.
        assertTrue(scriptsOf(activity).evaluated("localStorage.setItem('rc_token'," + JSONObject.quote(token) + ")"));
        assertTrue(scriptsOf(activity).evaluated("window.location.replace(" + JSONObject.quote("/rooms") + ")"));
    }

    @Test
    public void newUserIsSentToCompleteRegistrationOnceTheAppPageLoads() throws Exception {
        Intent chooser = signIn();
        WebView webView = webViewOf(activity);
        // Moving the WebView off the app's host means the app must reload its home page before it
        // can redirect. The last-loaded URL check below shows that it does.
        webView.loadUrl("https://elsewhere.example/");
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().putExtra("idToken", idToken("2002", "new@webapp.example", "New")));
        waitFor(() -> !auth().getString("token", "").isEmpty());

        assertFalse(auth().getBoolean("profileCompleted", true));
        assertEquals("https://webapp.example/", shadowOf(webView).getLastLoadedUrl());
        String target = "window.location.replace(" + JSONObject.quote("/register?complete=1") + ")";
        // The redirect is held back until the page load completes.
        assertFalse(scriptsOf(activity).evaluated(target));

        // Robolectric never finishes a load on its own, so calling onPageFinished by hand is what
        // releases the pending redirect.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://webapp.example/");
        assertTrue(scriptsOf(activity).evaluated(target));
    }

    @Test
    public void repeatedLoginsStartOneSignIn() {
        Intent chooser = signIn();
        bridgeOf(activity).googleLogin();
        // A second googleLogin while the first sign-in is still open starts nothing.
        assertNull("while one runs", nextSignIn());

        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        bridgeOf(activity).googleLogin();
        // After a cancel, a new call within the guard window is also ignored.
        assertNull("within 1.5 s", nextSignIn());

        // Two seconds clears the guard, and signIn asserts that a new sign-in starts.
        pass(Duration.ofSeconds(2));
        signIn();
    }

    @Test
    public void failedSignInsShowTheirToastAndAllowAnother() throws Exception {
        // Each row pairs the result data with the start of the expected toast. Null data and data
        // without an idToken are separate cases. A token that is not three segments is expected to
        // reach the backend and fail there with 401.
        Object[][] cases = {
                {null, "تم إلغاء تسجيل الدخول"},
                {new Intent().putExtra("statusCode", 16), "تم إلغاء تسجيل الدخول"},
                {new Intent().putExtra("statusCode", 12502), "كان تسجيل Google مفتوحًا بالفعل. أعد الضغط بعد ثانية."},
                {new Intent().putExtra("statusCode", 7), "Google login failed: 7"},
                {new Intent(), "Google idToken missing"},
                {new Intent().putExtra("idToken", "not-a-jwt"), "Login error: Backend auth failed: 401"},
        };
        for (Object[] c : cases) {
                Intent chooser = signIn();
            shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, (Intent) c[0]);
            // Matching with startsWith lets failure toasts carry extra detail after the expected
            // text.
            waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith((String) c[1]));
            // Each failure is followed by two seconds of passed time, so the next row's signIn is
            // not blocked by the guard.
            pass(Duration.ofSeconds(2));
        }
        // After all six failures, no token has been stored.
        assertTrue(auth().getString("token", "").isEmpty());
    }
}
