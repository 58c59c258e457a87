package ai.evroza.videochat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;

/**
 * The host side of a web page's bridge: the page's host activity, the plugins' config handler and
 * the activity request a plugin is waiting for. Hosts override onCall to take the engine's
 * messages ("onReceivedError", "exit").
 */
public class BridgeHandler {
    private static final String KEY_PENDING_REQUEST = "bridge.pending_request";

    protected final Activity activity;
    private ConfigHandler configHandler;
    private int pendingRequestCode = -1;

    public BridgeHandler(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public Object onCall(String method, Object args) {
        return null;
    }

    public void setConfigHandler(ConfigHandler configHandler) {
        this.configHandler = configHandler;
    }

    public ConfigHandler getConfigHandler() {
        return configHandler;
    }

    public void onRequest(int requestCode) {
        pendingRequestCode = requestCode;
    }

    /** Returns whether the result answered the request a plugin was waiting for. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (pendingRequestCode == -1 || pendingRequestCode != requestCode) {
            return false;
        }
        pendingRequestCode = -1;
        return true;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        if (requestCode == pendingRequestCode) {
            pendingRequestCode = -1;
        }
    }

    public void saveState(Bundle outState) {
        if (pendingRequestCode != -1) {
            outState.putInt(KEY_PENDING_REQUEST, pendingRequestCode);
        }
    }

    public void restoreState(Bundle savedInstanceState) {
        pendingRequestCode = savedInstanceState.getInt(KEY_PENDING_REQUEST, -1);
    }
}
