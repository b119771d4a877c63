/*
 * Records every script passed to evaluateJavascript, then hands it on to Robolectric's own WebView
 * shadow, so tests can later ask whether any script contained a given text.
 */
package com.veldenia.royalchat;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/** Robolectric's WebView, keeping every script the app evaluates rather than only the last. */
@Implements(WebView.class)
public class ScriptRecordingWebView extends ShadowWebView {

    final List<String> scripts = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        super.evaluateJavascript(script, callback);
    }

    boolean evaluated(String part) {
        // A substring test over all recorded scripts; it cannot tell whether a script ran once or
        // many times.
        return scripts.stream().anyMatch(s -> s.contains(part));
    }
}
