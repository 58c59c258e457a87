package com.dalveno.webview.jsinterface;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import ai.evroza.videochat.WebHwGameFragment;

/**
 * The object the game web page reaches as window.local_obj: it reports the page's events.
 */
public class InJavaScriptLocalObj {
    private final Activity activity;
    private final WebHwGameFragment fragment;

    public InJavaScriptLocalObj(Activity activity, WebHwGameFragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
    }

    @JavascriptInterface
    public void reportEvent(String eventType) {
        if (eventType != null && !eventType.isEmpty()) {
            WebHwGameFragment.reportEvent(eventType);
        }
    }
}
