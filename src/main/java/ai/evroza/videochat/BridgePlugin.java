package ai.evroza.videochat;

import android.content.res.Configuration;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A native service that web pages call through the bridge by its name; execute answers one
 * action.
 */
public abstract class BridgePlugin {
    protected WebEngine webView;
    protected BridgeHandler bridge;
    protected String serviceName;

    void attach(String serviceName, WebEngine webView, BridgeHandler bridge) {
        this.serviceName = serviceName;
        this.webView = webView;
        this.bridge = bridge;
    }

    /** Returns false when the action is unknown. */
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        return false;
    }

    /** null lets the other plugins decide. */
    public Boolean allowsRemoteUrl(String url) {
        return null;
    }

    public Boolean allowsLocalUrl(String fileUrl) {
        return null;
    }

    public Boolean isPluginEnabled(String pluginName) {
        return null;
    }

    public Boolean shouldOverrideUrl(String url) {
        return null;
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    /** Called when the page goes away; the plugin lets go of what it holds. */
    protected void release() {
        webView = null;
        bridge = null;
    }
}
