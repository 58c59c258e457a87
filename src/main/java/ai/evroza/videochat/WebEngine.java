package ai.evroza.videochat;

import android.content.Intent;
import android.view.View;

import java.util.List;
import java.util.Map;

/**
 * The web view of an in-app page together with its bridge to the native plugins.
 */
public interface WebEngine {

    View getView();

    /** The engine object the view's clients are built on (a SystemWebViewEngine). */
    Object getEngine();

    boolean isInitialized();

    void init(BridgeHandler bridgeHandler, List<Plugin> plugins, AppConfig config);

    ConfigHandler getConfigHandler();

    void loadUrl(String url, boolean recreatePlugins);

    void loadUrl(String url, boolean recreatePlugins, Map<String, String> headers);

    String getUrl();

    boolean canGoBack();

    void onNewIntent(Intent intent);

    void setKeepRunning(boolean keepRunning);

    void start();

    void stop();

    void destroy();

    /** Hands a plugin's answer to the page's callback of that id. */
    void sendResult(String callbackId, boolean ok, String jsonValue);
}
