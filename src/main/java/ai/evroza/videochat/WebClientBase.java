package ai.evroza.videochat;

import android.webkit.WebViewClient;

import org.apache.cordova.engine.SystemWebViewEngine;

/**
 * Base WebViewClient of the in-app web pages, bound to the engine it serves.
 */
public class WebClientBase extends WebViewClient {
    protected final SystemWebViewEngine parentEngine;

    public WebClientBase(SystemWebViewEngine parentEngine) {
        this.parentEngine = parentEngine;
    }
}
