package com.veldenia.royalchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static MainActivity launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static MainActivity launch() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    static WebView webViewOf(Activity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void launchOpensTheAppWithItsUserAgentAndBridge() {
        WebView webView = webViewOf(launch());

        assertEquals("https://webapp.example/", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" RoyalChatAndroidApp/1.0"));
        assertNotNull(shadowOf(webView).getJavascriptInterface("RoyalChatAndroid"));
    }

    @Test
    public void deepLinkOpensAppHostsOnly() {
        String link = "https://www.webapp.example/rooms/42";
        assertEquals(link, shadowOf(webViewOf(launch(new Intent(Intent.ACTION_VIEW, Uri.parse(link))))).getLastLoadedUrl());

        Intent foreign = new Intent(Intent.ACTION_VIEW, Uri.parse("https://elsewhere.example/rooms/42"));
        assertEquals("https://webapp.example/", shadowOf(webViewOf(launch(foreign))).getLastLoadedUrl());
    }

    @Test
    public void backGoesBackInHistoryElseLeaves() {
        MainActivity activity = launch();
        WebView webView = webViewOf(activity);
        shadowOf(webView).pushEntryToHistory("https://webapp.example/");
        shadowOf(webView).pushEntryToHistory("https://webapp.example/rooms");

        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }
}
