/*
 * Hosts the web chat app in a full-screen WebView and adds native services: a JavaScript bridge
 * for voice audio routing and Google sign-in, microphone permission forwarding, and file picking
 * through ChromeClient. Google sign-in yields an ID token that a background thread posts to the
 * backend. The returned session is saved to preferences and written into the page's localStorage
 * by a script. That script runs at once on an app page, or waits in pendingScript until
 * onPageFinished sees an app host; saved sessions are restored at launch the same way. Voice flags
 * are shared by the bridge, permission handling and lifecycle callbacks.
 */
package com.veldenia.royalchat;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.Task;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MainActivity extends Activity {

    private static final String APP_URL = "https://webapp.example/";
    private static final String GOOGLE_WEB_CLIENT_ID = "YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com";

    /**
     * Request codes route results in onActivityResult and onRequestPermissionsResult; ChromeClient
     * uses REQ_FILE_CHOOSER so its result reaches the chooser branch.
     */
    static final int REQ_FILE_CHOOSER = 200;
    private static final int REQ_AUDIO_PERMISSION = 100;
    private static final int REQ_GOOGLE_SIGN_IN = 300;

    /**
     * Preference file and keys for the session written by saveAuthPrefs and read back by
     * restoreSavedSession.
     */
    private static final String PREF_NAME = "royalchat_native_auth";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_REFRESH_TOKEN = "refreshToken";
    private static final String KEY_USER_JSON = "userJson";
    private static final String KEY_PROFILE_COMPLETED = "profileCompleted";

    private WebView webView;

    private AudioManager audioManager;
    /**
     * voiceActive and speakerOn remember the audio session so onResume can reapply it and
     * setSpeakerOn can tell whether a session must be started first.
     */
    private boolean voiceActive = false;
    private boolean speakerOn = false;

    private GoogleSignInClient signInClient;
    /**
     * Guard for launchGoogleSignIn; cleared on every sign-in failure path and in the finally block
     * of the backend exchange thread.
     */
    private boolean signInInProgress = false;
    private long lastSignInAttemptMs = 0L;

    private SharedPreferences prefs;
    // Script that writes the session into localStorage once an app page has loaded
    private String pendingScript = null;

    /**
     * Set by ChromeClient when a chooser opens and answered once, then cleared, by
     * onActivityResult.
     */
    ValueCallback<Uri[]> fileChooserCallback;
    /**
     * Holds the WebView microphone request while the runtime permission dialog is showing.
     */
    private PermissionRequest pendingPermission;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);

        signInClient = GoogleSignIn.getClient(
                this,
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestIdToken(GOOGLE_WEB_CLIENT_ID)
                        .requestEmail()
                        .build()
        );

        getWindow().setStatusBarColor(0xFF020617);
        getWindow().setNavigationBarColor(Color.BLACK);

        // The WebView and its clients must exist before loading; restoreSavedSession only fills
        // pendingScript and runs before loadUrl, so the first onPageFinished on an app host
        // applies it.
        setupWebView();

        String startUrl = APP_URL;

        Intent intent = getIntent();
        // A launch URI replaces the start page only when its host passes isAppHost; any other
        // launch URI is ignored and the home URL loads.
        if (intent != null && intent.getData() != null) {
            Uri data = intent.getData();
            if (isAppHost(data)) {
                startUrl = data.toString();
            }
        }

        restoreSavedSession();
        webView.loadUrl(startUrl);
    }

    private void setupWebView() {
        webView = new WebView(this);
        webView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        webView.setScrollbarFadingEnabled(false);
        webView.setNestedScrollingEnabled(true);

        setContentView(webView);

        WebSettings settings = webView.getSettings();

        String originalUserAgent = settings.getUserAgentString();
        if (originalUserAgent == null) {
            originalUserAgent = "";
        }

        // The marker is appended only when absent, so it is never repeated; a null agent string
        // becomes an empty base.
        if (!originalUserAgent.contains("RoyalChatAndroidApp")) {
            settings.setUserAgentString(originalUserAgent + " RoyalChatAndroidApp/1.0");
        }

        // Fixed at 100 so the system font scale does not resize page text.
        settings.setTextZoom(100);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);

        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);

        // The bridge, layout fix and session script all run as JavaScript, and the session lives
        // in localStorage, so both of these settings are required.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        // Lets voice audio start without a user tap.
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportMultipleWindows(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        CookieManager.getInstance().setAcceptCookie(true);

        // Exposed to pages as window.RoyalChatAndroid; injectNativeBridge wraps it in
        // window.RoyalChatNative.
        webView.addJavascriptInterface(new NativeBridge(), "RoyalChatAndroid");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Both overloads defer to handleUrlLoading; returning false lets the WebView load
                // the URL itself.
                if (request == null) return false;
                return handleUrlLoading(request.getUrl());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url == null) return false;
                return handleUrlLoading(Uri.parse(url));
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Run at both page start and page finish because each new document drops the
                // earlier globals. The layout script reuses an existing style element, so running
                // it twice adds no duplicate.
                injectNativeBridge();
                injectLayoutFix();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                injectNativeBridge();
                injectLayoutFix();

                // Runs only on an app host and is cleared before evaluation so it fires once; the
                // layout fix is reapplied after it.
                if (pendingScript != null && isAppHost(Uri.parse(url))) {
                    String script = pendingScript;
                    pendingScript = null;
                    webView.evaluateJavascript(script, null);
                    injectLayoutFix();
                }
            }
        });

        webView.setWebChromeClient(new ChromeClient(this));
    }

    /**
     * Page JavaScript calls these methods on a WebView background thread. Each posts to the UI
     * thread and acts only while the WebView shows an app-host page.
     */
    public class NativeBridge {
        @JavascriptInterface
        public String getPlatform() {
            return "android";
        }

        /**
         * Returned as text, so pages receive the string rather than a boolean.
         */
        @JavascriptInterface
        public String isNativeApp() {
            return "true";
        }

        @JavascriptInterface
        public void startVoiceMode() {
            MainActivity.this.runOnUiThread(() -> {
                if (isAppPageLoaded()) startVoiceSession(false);
            });
        }

        @JavascriptInterface
        public void stopVoiceMode() {
            MainActivity.this.runOnUiThread(() -> {
                if (isAppPageLoaded()) stopVoiceSession();
            });
        }

        @JavascriptInterface
        public void setSpeakerEnabled(boolean enabled) {
            MainActivity.this.runOnUiThread(() -> {
                if (isAppPageLoaded()) setSpeakerOn(enabled);
            });
        }

        @JavascriptInterface
        public void googleLogin() {
            MainActivity.this.runOnUiThread(() -> {
                if (isAppPageLoaded()) launchGoogleSignIn();
            });
        }
    }

    /**
     * Uses the WebView's current URL, so a bridge call made while another host is shown is
     * ignored; a null WebView or null URL counts as not loaded.
     */
    private boolean isAppPageLoaded() {
        if (webView == null) return false;
        String url = webView.getUrl();
        return url != null && isAppHost(Uri.parse(url));
    }

    /**
     * Plain browsable VIEW intent; clearing the component and selector leaves Android to resolve
     * the target from the URI alone.
     */
    private Intent externalViewIntent(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(null);
        intent.setSelector(null);
        return intent;
    }

    /**
     * Returns true when the app takes over the URI. Google sign-in URLs start native sign-in.
     * Non-http(s) schemes go to another app, and the load is still blocked if no app is found.
     * App-host pages stay in the WebView. Other web URLs open externally, falling back to
     * in-WebView loading when no app can take them. Example: a tel: URI returns true even with no
     * dialer installed.
     */
    private boolean handleUrlLoading(Uri uri) {
        if (uri == null) return false;

        if (isGoogleSignInUrl(uri)) {
            launchGoogleSignIn();
            return true;
        }

        String scheme = uri.getScheme();
        // A URI without a scheme is left to the WebView.
        if (scheme == null) return false;

        if (!"https".equalsIgnoreCase(scheme) && !"http".equalsIgnoreCase(scheme)) {
            try {
                startActivity(externalViewIntent(uri));
            } catch (Exception ignored) {
            }
            return true;
        }

        if (isAppHost(uri)) {
            return false;
        }

        try {
            startActivity(externalViewIntent(uri));
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    private boolean isGoogleSignInUrl(Uri uri) {
        if (uri == null) return false;

        String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase();
        String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase();
        String full = uri.toString().toLowerCase();

        // On Google hosts the whole lowercased URI must contain oauth, signin or identifier; on
        // app hosts any occurrence of google matches and starts native sign-in instead of loading.
        if (host.equals("accounts.google.com") || host.endsWith(".google.com")) {
            return full.contains("oauth") || full.contains("signin") || full.contains("identifier");
        }

        if (isAppHost(uri)) {
            return path.contains("/api/auth/google") ||
                    full.contains("auth/google") ||
                    full.contains("google");
        }

        return false;
    }

    /**
     * Case-insensitive exact match on the host or its www form; any other subdomain returns false,
     * and the port plays no part since getHost omits it.
     */
    private boolean isAppHost(Uri uri) {
        if (uri == null || uri.getHost() == null) return false;

        String host = uri.getHost().toLowerCase();
        return host.equals("webapp.example") || host.equals("www.webapp.example");
    }

    /**
     * Only place the sign-in activity is launched; the flag set here is cleared by
     * handleSignInResult on failure or by the exchange thread when it ends.
     */
    private void launchGoogleSignIn() {
        if (signInClient == null) return;

        long now = System.currentTimeMillis();

        // Ignore repeated taps while a sign-in is running or within 1.5 s of the last one
        if (signInInProgress || now - lastSignInAttemptMs < 1500) {
            return;
        }

        // Both are set before launching, so a second call arriving during the launch is dropped;
        // calls at 0 ms and 800 ms start one sign-in.
        signInInProgress = true;
        lastSignInAttemptMs = now;

        try {
            Intent intent = signInClient.getSignInIntent();
            startActivityForResult(intent, REQ_GOOGLE_SIGN_IN);
        } catch (Exception e) {
            // Reset so a retry is possible, but lastSignInAttemptMs is kept, so a retry still
            // waits out the 1.5 s window.
            signInInProgress = false;
            showToast("تعذر فتح تسجيل Google");
        }
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Result callback is null, so return values and script errors are discarded.
     */
    private void runJs(String script) {
        if (webView == null) return;
        webView.evaluateJavascript(script, null);
    }

    /**
     * Defines window.RoyalChatNative as wrappers around the RoyalChatAndroid interface, each
     * catching its own exception, then fires royalchat-native-ready so page code can wait for the
     * bridge.
     */
    private void injectNativeBridge() {
        if (webView == null) return;

        runJs(
                "(function(){" +
                        "window.__ROYALCHAT_ANDROID_APP__=true;" +
                        "window.RoyalChatNative={" +
                        "startVoice:function(){try{window.RoyalChatAndroid.startVoiceMode();}catch(e){}}," +
                        "stopVoice:function(){try{window.RoyalChatAndroid.stopVoiceMode();}catch(e){}}," +
                        "speaker:function(v){try{window.RoyalChatAndroid.setSpeakerEnabled(!!v);}catch(e){}}," +
                        "google:function(){try{window.RoyalChatAndroid.googleLogin();}catch(e){}}," +
                        "isNative:function(){return true;}" +
                        "};" +
                        "window.dispatchEvent(new Event('royalchat-native-ready'));" +
                        "})();"
        );
    }

    /**
     * Rewrites the viewport meta tag on every run, creating it if absent. The override stylesheet
     * is added only once, keyed by its element id. Inline 100vh heights become minimum heights so
     * content can grow and scroll vertically.
     */
    private void injectLayoutFix() {
        if (webView == null) return;

        String script =
                "(function(){try{" +
                        "var meta=document.querySelector('meta[name=viewport]');" +
                        "if(!meta){meta=document.createElement('meta');meta.name='viewport';document.head.appendChild(meta);}" +
                        "meta.setAttribute('content','width=device-width, initial-scale=1, maximum-scale=1, user-scalable=no, viewport-fit=cover');" +

                        "var style=document.getElementById('royalchat-android-layout-fix');" +
                        "if(!style){" +
                        "style=document.createElement('style');" +
                        "style.id='royalchat-android-layout-fix';" +
                        "style.innerHTML=" +
                        "'html,body{width:100%!important;max-width:100%!important;min-height:100%!important;height:auto!important;overflow-x:hidden!important;overflow-y:auto!important;-webkit-text-size-adjust:100%!important;text-size-adjust:100%!important;touch-action:pan-y!important;}'+" +
                        "'body{position:relative!important;}'+" +
                        "'#__next,main{width:100%!important;max-width:100vw!important;min-height:100%!important;height:auto!important;overflow-x:hidden!important;overflow-y:auto!important;}'+" +
                        "'button,input,select,textarea{font-size:16px!important;}'+" +
                        "'svg{max-width:1.25em!important;max-height:1.25em!important;}'+" +
                        "'img{max-width:100%!important;}'+" +
                        "'*{-webkit-tap-highlight-color:transparent;}'+" +
                        "'[style*=\\\"height: 100vh\\\"],[style*=\\\"height:100vh\\\"]{min-height:100vh!important;height:auto!important;}';" +
                        "document.head.appendChild(style);" +
                        "}" +
                        "}catch(e){}})();";

        runJs(script);
    }

    /**
     * Only microphone capture is ever granted; a request without it is denied outright. Below API
     * 23 no runtime check is made and the grant happens at once. Otherwise a missing RECORD_AUDIO
     * permission parks the request until onRequestPermissionsResult.
     */
    final void handlePermissionRequest(PermissionRequest request) {
        if (request == null) return;

        boolean needAudio = false;

        for (String resource : request.getResources()) {
            if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) {
                needAudio = true;
                break;
            }
        }

        if (!needAudio) {
            request.deny();
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                // Stored so onRequestPermissionsResult can answer it after the user responds.
                pendingPermission = request;
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQ_AUDIO_PERMISSION);
                return;
            }
        }

        grantAudioPermission(request);
    }

    /**
     * Grants only the audio-capture entries, so a request for camera and microphone receives
     * microphone alone. Granting also starts a voice session routed away from the speaker.
     */
    private void grantAudioPermission(PermissionRequest request) {
        if (request == null) return;

        List<String> allowed = new ArrayList<>();

        for (String resource : request.getResources()) {
            if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) {
                allowed.add(resource);
            }
        }

        if (allowed.isEmpty()) {
            request.deny();
        } else {
            request.grant(allowed.toArray(new String[0]));
            startVoiceSession(false);
        }
    }

    /**
     * Returns at once and does the network work on a new thread. The ID token is posted as JSON to
     * the backend's Google auth endpoint. A 2xx response must carry a non-blank token and a user
     * object; otherwise the exception message is shown as a toast on the UI thread.
     * signInInProgress is cleared in finally whether the call succeeds or fails.
     */
    private void exchangeTokenWithBackend(String idToken) {
        new Thread(() -> {
            HttpURLConnection connection = null;

            try {
                JSONObject body = new JSONObject();
                body.put("idToken", idToken);

                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);

                URL url = new URL(APP_URL + "api/auth/google");
                connection = (HttpURLConnection) url.openConnection();

                connection.setRequestMethod("POST");
                // 20 s limit each for connecting and for reading.
                connection.setConnectTimeout(20000);
                connection.setReadTimeout(20000);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setRequestProperty("Accept", "application/json");

                OutputStream os = connection.getOutputStream();
                os.write(bytes);
                os.flush();
                os.close();

                int code = connection.getResponseCode();

                // Non-2xx bodies are read from the error stream so they can be included in the
                // exception message.
                InputStream stream = code >= 200 && code < 300
                        ? connection.getInputStream()
                        : connection.getErrorStream();

                String responseText = readStream(stream);

                if (code < 200 || code >= 300) {
                    throw new Exception("Backend auth failed: " + code + " " + responseText);
                }

                JSONObject response = new JSONObject(responseText);

                // Only token and user are required; a missing refreshToken becomes an empty string
                // and a missing profileCompleted becomes false.
                String token = response.optString("token", "");
                String refreshToken = response.optString("refreshToken", "");
                JSONObject user = response.optJSONObject("user");
                boolean profileCompleted = response.optBoolean("profileCompleted", false);

                if (token.trim().isEmpty() || user == null) {
                    throw new Exception("Invalid auth response");
                }

                // Posted to the UI thread because completeNativeLogin works with the WebView.
                runOnUiThread(() -> completeNativeLogin(token, refreshToken, user, profileCompleted));

            } catch (Exception e) {
                runOnUiThread(() -> showToast("Login error: " + e.getMessage()));
            } finally {
                signInInProgress = false;
                if (connection != null) connection.disconnect();
            }
        }).start();
    }

    /**
     * Concatenates lines without separators, so multi-line text loses its newlines; a null stream
     * reads as empty.
     */
    private String readStream(InputStream stream) throws IOException {
        if (stream == null) return "";

        BufferedReader br = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        String line;

        while ((line = br.readLine()) != null) {
            sb.append(line);
        }

        br.close();
        return sb.toString();
    }

    /**
     * Saves the session first, then builds a script. The script stores the token under several
     * localStorage keys, along with the refresh token and user JSON, fires a storage event and
     * replaces the location with the target page. JSONObject.quote turns each value into a valid
     * JavaScript string literal. Example: profileCompleted false sends the page to the
     * registration completion path.
     */
    private void completeNativeLogin(String token, String refreshToken, JSONObject user, boolean profileCompleted) {
        String targetPage = profileCompleted ? "/rooms" : "/register?complete=1";

        String userJson = user.toString();

        saveAuthPrefs(token, refreshToken, userJson, profileCompleted);

        pendingScript =
                "(function(){try{" +
                        "localStorage.setItem('rc_token'," + JSONObject.quote(token) + ");" +
                        "localStorage.setItem('token'," + JSONObject.quote(token) + ");" +
                        "localStorage.setItem('auth_token'," + JSONObject.quote(token) + ");" +
                        "localStorage.setItem('jwt'," + JSONObject.quote(token) + ");" +
                        "localStorage.setItem('accessToken'," + JSONObject.quote(token) + ");" +
                        "localStorage.setItem('access_token'," + JSONObject.quote(token) + ");" +
                        "localStorage.setItem('royalchat_token'," + JSONObject.quote(token) + ");" +
                        "localStorage.setItem('rc_refresh_token'," + JSONObject.quote(refreshToken) + ");" +
                        "localStorage.setItem('rc_profile'," + JSONObject.quote(userJson) + ");" +
                        "localStorage.setItem('rc_auth_source','android_native_google');" +
                        "window.dispatchEvent(new StorageEvent('storage',{key:'rc_profile'}));" +
                        "window.location.replace(" + JSONObject.quote(targetPage) + ");" +
                        "}catch(e){window.location.href=" + JSONObject.quote(targetPage) + ";}})();";

        // On an app page the script runs immediately; otherwise loading the home URL lets
        // onPageFinished run it.
        String currentUrl = webView != null ? webView.getUrl() : null;

        if (currentUrl != null && isAppHost(Uri.parse(currentUrl))) {
            webView.evaluateJavascript(pendingScript, null);
            pendingScript = null;
            injectLayoutFix();
        } else if (webView != null) {
            // The pending script runs in onPageFinished once the app page has loaded
            webView.loadUrl(APP_URL);
        }
    }

    /**
     * Nulls are stored as empty strings, which restoreSavedSession reads as no session; apply
     * commits the edit asynchronously.
     */
    private void saveAuthPrefs(String token, String refreshToken, String userJson, boolean profileCompleted) {
        if (prefs == null) return;

        try {
            prefs.edit()
                    .putString(KEY_TOKEN, token == null ? "" : token)
                    .putString(KEY_REFRESH_TOKEN, refreshToken == null ? "" : refreshToken)
                    .putString(KEY_USER_JSON, userJson == null ? "" : userJson)
                    .putBoolean(KEY_PROFILE_COMPLETED, profileCompleted)
                    .apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * Only prepares pendingScript, which runs once an app-host page finishes loading; a blank
     * token or user JSON means no session, and pendingScript stays null.
     */
    private void restoreSavedSession() {
        if (prefs == null) return;

        try {
            String token = prefs.getString(KEY_TOKEN, "");
            String refreshToken = prefs.getString(KEY_REFRESH_TOKEN, "");
            String userJson = prefs.getString(KEY_USER_JSON, "");
            boolean profileCompleted = prefs.getBoolean(KEY_PROFILE_COMPLETED, false);

            if (token == null || token.trim().isEmpty() || userJson == null || userJson.trim().isEmpty()) {
                return;
            }

            // Unlike completeNativeLogin, an incomplete profile goes to plain /register. The
            // script redirects only from the root, /register or /member, so a deep link opened at
            // launch keeps its page.
            String targetPage = profileCompleted ? "/rooms" : "/register";

            pendingScript =
                    "(function(){try{" +
                            "localStorage.setItem('rc_token'," + JSONObject.quote(token) + ");" +
                            "localStorage.setItem('token'," + JSONObject.quote(token) + ");" +
                            "localStorage.setItem('auth_token'," + JSONObject.quote(token) + ");" +
                            "localStorage.setItem('jwt'," + JSONObject.quote(token) + ");" +
                            "localStorage.setItem('accessToken'," + JSONObject.quote(token) + ");" +
                            "localStorage.setItem('access_token'," + JSONObject.quote(token) + ");" +
                            "localStorage.setItem('royalchat_token'," + JSONObject.quote(token) + ");" +
                            "localStorage.setItem('rc_refresh_token'," + JSONObject.quote(refreshToken == null ? "" : refreshToken) + ");" +
                            "localStorage.setItem('rc_profile'," + JSONObject.quote(userJson) + ");" +
                            "localStorage.setItem('rc_auth_source','android_native_restore');" +
                            "window.dispatchEvent(new StorageEvent('storage',{key:'rc_profile'}));" +
                            "if(location.pathname==='/'||location.pathname==='/register'||location.pathname==='/member'){window.location.replace(" + JSONObject.quote(targetPage) + ");}" +
                            "}catch(e){}})();";
        } catch (Exception ignored) {
        }
    }

    /**
     * With no active voice session, this starts one on the requested route instead of only
     * switching the speaker. Otherwise only speakerphone changes, plus the communication device on
     * API 31+.
     */
    public void setSpeakerOn(boolean enabled) {
        speakerOn = enabled;

        if (!voiceActive) {
            startVoiceSession(enabled);
            return;
        }

        if (audioManager == null) return;

        try {
            audioManager.setSpeakerphoneOn(enabled);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                applyCommunicationDevice(enabled);
            }

        } catch (Exception ignored) {
        }
    }

    /**
     * Flags are set before the null check, so the session state is recorded even without an
     * AudioManager. The call then enters communication mode, applies the route and requests
     * transient voice-call focus. onResume calls it again to reapply the mode.
     */
    public void startVoiceSession(boolean speaker) {
        speakerOn = speaker;
        voiceActive = true;

        if (audioManager == null) return;

        try {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audioManager.setSpeakerphoneOn(speakerOn);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                applyCommunicationDevice(speakerOn);
            }

            audioManager.requestAudioFocus(
                    null,
                    AudioManager.STREAM_VOICE_CALL,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
            );

        } catch (Exception ignored) {
        }
    }

    /**
     * Clears the communication device first on API 31+, then returns to normal mode and releases
     * focus; onDestroy runs it even when no session was started.
     */
    public void stopVoiceSession() {
        voiceActive = false;
        speakerOn = false;

        if (audioManager == null) return;

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                audioManager.clearCommunicationDevice();
            }

            audioManager.setSpeakerphoneOn(false);
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.abandonAudioFocus(null);

        } catch (Exception ignored) {
        }
    }

    /**
     * Sets the first available device that matches the preference list; if none matches, nothing
     * changes. Example: with speaker off, a wired headset and earpiece yield the headset, and
     * Bluetooth SCO plus earpiece yield SCO.
     */
    private void applyCommunicationDevice(boolean enabled) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || audioManager == null) return;

        try {
            List<AudioDeviceInfo> devices = audioManager.getAvailableCommunicationDevices();
            if (devices == null || devices.isEmpty()) return;

            // Device types in order of preference
            int[] preferredTypes;

            if (enabled) {
                preferredTypes = new int[]{
                        AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
                };
            } else {
                preferredTypes = new int[]{
                        AudioDeviceInfo.TYPE_WIRED_HEADSET,
                        AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
                        AudioDeviceInfo.TYPE_BLE_HEADSET,
                        AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
                };
            }

            for (int type : preferredTypes) {
                for (AudioDeviceInfo device : devices) {
                    if (device.getType() == type) {
                        audioManager.setCommunicationDevice(device);
                        return;
                    }
                }
            }

        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Sign-in results go to handleSignInResult whatever the result code.
        if (requestCode == REQ_GOOGLE_SIGN_IN) {
            handleSignInResult(data);
            return;
        }

        if (requestCode == REQ_FILE_CHOOSER) {
            // A chooser result with no waiting callback is passed to the superclass.
            if (fileChooserCallback == null) {
                super.onActivityResult(requestCode, resultCode, data);
                return;
            }

            Uri[] results = null;

            // A cancelled pick or empty data delivers null to the page. Multi-select results
            // arrive as ClipData, so three picked files give a 3-element array, while a single
            // pick uses getData.
            if (resultCode == RESULT_OK && data != null) {
                if (data.getClipData() != null) {
                    int count = data.getClipData().getItemCount();
                    results = new Uri[count];
                    for (int i = 0; i < count; i++) {
                        results[i] = data.getClipData().getItemAt(i).getUri();
                    }
                } else if (data.getData() != null) {
                    results = new Uri[]{data.getData()};
                }
            }

            // Answered then cleared, so the next chooser starts with no callback pending.
            fileChooserCallback.onReceiveValue(results);
            fileChooserCallback = null;
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * getResult throws ApiException when sign-in fails. Every failure path clears
     * signInInProgress, while success leaves it set until the backend exchange thread finishes.
     */
    private void handleSignInResult(Intent data) {
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);

        try {
            GoogleSignInAccount account = task.getResult(ApiException.class);
            String idToken = account != null ? account.getIdToken() : null;

            if (idToken == null || idToken.trim().isEmpty()) {
                signInInProgress = false;
                showToast("Google idToken missing");
                return;
            }

            showToast("جار تسجيل الدخول...");
            exchangeTokenWithBackend(idToken);

        } catch (ApiException e) {
            signInInProgress = false;

            int code = e.getStatusCode();

            // Each status code shown here gets its own user message; any other code is displayed
            // as a number.
            if (code == CommonStatusCodes.CANCELED || code == 12501) {
                showToast("تم إلغاء تسجيل الدخول");
            } else if (code == 12502) {
                showToast("كان تسجيل Google مفتوحًا بالفعل. أعد الضغط بعد ثانية.");
            } else {
                showToast("Google login failed: " + code);
            }

        } catch (Exception e) {
            signInInProgress = false;
            showToast("Google login failed");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQ_AUDIO_PERMISSION) {
            // Taken and cleared first so the parked request is answered once. A refusal denies it,
            // and a grant with no parked request does nothing because grantAudioPermission ignores
            // null.
            PermissionRequest request = pendingPermission;
            pendingPermission = null;

            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                grantAudioPermission(request);
            } else if (request != null) {
                request.deny();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back steps through WebView history first and closes the activity only when there is
        // none.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Restores the saved audio mode and route on return to the foreground, then injects the
        // bridge and layout fix again into the current page.
        if (voiceActive) {
            startVoiceSession(speakerOn);
        }

        injectNativeBridge();
        injectLayoutFix();
    }

    @Override
    protected void onDestroy() {
        // Audio is reset before the WebView is destroyed and nulled; runJs and isAppPageLoaded
        // check for a null WebView.
        stopVoiceSession();

        if (webView != null) {
            webView.destroy();
            webView = null;
        }

        super.onDestroy();
    }
}
