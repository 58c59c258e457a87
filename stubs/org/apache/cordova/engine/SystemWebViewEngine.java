// Stand-in for Cordova's SystemWebViewEngine (its members are not reachable from the app's package): the web view and its prompt bridge.
package org.apache.cordova.engine;

import android.content.Context;
import android.webkit.WebView;

import org.apache.cordova.CordovaBridge;

public class SystemWebViewEngine {

    public final CordovaBridge bridge = new CordovaBridge();
    protected final WebView webView;

    public SystemWebViewEngine(WebView webView) {
        this.webView = webView;
    }

    public SystemWebViewEngine(Context context) {
        this(new WebView(context));
    }

    public WebView getView() {
        return webView;
    }
}
