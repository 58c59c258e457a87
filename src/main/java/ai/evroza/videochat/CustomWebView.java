package ai.evroza.videochat;

import android.content.Context;
import android.webkit.WebView;

/**
 * The WebView of the in-app web pages.
 */
public class CustomWebView extends WebView {
    public CustomWebView(Context context) {
        super(context);
    }
}
