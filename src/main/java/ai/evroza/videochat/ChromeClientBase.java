package ai.evroza.videochat;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import org.apache.cordova.engine.SystemWebViewEngine;

/**
 * Base WebChromeClient of the in-app web pages; the engine's bridge answers the page's prompt()
 * messages.
 */
public class ChromeClientBase extends WebChromeClient {
    protected final SystemWebViewEngine parentEngine;

    public ChromeClientBase(SystemWebViewEngine parentEngine) {
        this.parentEngine = parentEngine;
    }

    /** The file input of old WebViews (before Lollipop): no chooser here, the input gets nothing. */
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        if (uploadMsg != null) {
            uploadMsg.onReceiveValue(null);
        }
    }
}
