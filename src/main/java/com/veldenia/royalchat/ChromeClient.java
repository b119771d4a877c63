/*
 * Hands a web page's device-resource and file-picking requests to the owning activity. Permission
 * requests are forwarded on the UI thread. File chooser calls store the page's callback on the
 * activity, so the activity's result handler can deliver the picked URIs.
 */
package com.veldenia.royalchat;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

class ChromeClient extends WebChromeClient {

    final MainActivity activity;

    ChromeClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        // Moved onto the UI thread so the activity's permission handling and runtime permission
        // dialog run there.
        activity.runOnUiThread(() -> activity.handlePermissionRequest(request));
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // Cancel a chooser that is still waiting for a result
        if (activity.fileChooserCallback != null) {
            activity.fileChooserCallback.onReceiveValue(null);
        }

        activity.fileChooserCallback = filePathCallback;

        Intent intent = fileChooserParams.createIntent();

        try {
            activity.startActivityForResult(intent, MainActivity.REQ_FILE_CHOOSER);
            return true;
        } catch (ActivityNotFoundException e) {
            // Cleared so a later chooser or activity result finds no stale callback; returning
            // false tells the WebView that no chooser was shown.
            activity.fileChooserCallback = null;
            return false;
        }
    }
}
