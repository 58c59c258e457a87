package ai.evroza.videochat;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import org.apache.cordova.CordovaBridge;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;

/**
 * The WebEngine of the in-app web pages, on a CustomWebView. A page calls a plugin with
 * prompt(argsJson, "gap:" + JSON [service, action, callbackId]); the answer comes back through
 * cordova.callbackFromNative(callbackId, ok, status, [value], false).
 */
public class EngineFactory implements WebEngine {
    private final SystemWebViewEngine engine;
    private final WebView webView;
    private ConfigHandler configHandler;
    private BridgeHandler bridgeHandler;
    private boolean keepRunning = true;

    public EngineFactory(SystemWebViewEngine engine) {
        this.engine = engine;
        this.webView = engine.getView();
    }

    public static SystemWebViewEngine createWebView(Activity activity, AppConfig config) {
        return new SystemWebViewEngine(new CustomWebView(activity));
    }

    @Override
    public View getView() {
        return webView;
    }

    @Override
    public Object getEngine() {
        return engine;
    }

    @Override
    public boolean isInitialized() {
        return configHandler != null;
    }

    @Override
    public void init(BridgeHandler bridgeHandler, List<Plugin> plugins, AppConfig config) {
        if (configHandler != null) {
            throw new IllegalStateException("already initialized");
        }
        this.bridgeHandler = bridgeHandler;
        this.keepRunning = config == null || config.getBoolean("KeepRunning", true);
        configHandler = new ConfigHandler(this, bridgeHandler, plugins);
        engine.bridge.setPromptHandler(new CordovaBridge.PromptHandler() {
            @Override
            public String handlePrompt(String origin, String message, String defaultValue) {
                return handleBridgePrompt(message, defaultValue);
            }
        });
    }

    private String handleBridgePrompt(String message, String defaultValue) {
        if (defaultValue == null || !defaultValue.startsWith("gap:")) {
            return null;
        }
        try {
            JSONArray call = new JSONArray(defaultValue.substring(4));
            configHandler.exec(call.getString(0), call.getString(1), call.getString(2), message);
            return "";
        } catch (JSONException e) {
            FileLogger.info("bad bridge call: " + defaultValue);
            return "";
        }
    }

    @Override
    public ConfigHandler getConfigHandler() {
        return configHandler;
    }

    @Override
    public void loadUrl(String url, boolean recreatePlugins) {
        webView.loadUrl(url);
    }

    @Override
    public void loadUrl(String url, boolean recreatePlugins, Map<String, String> headers) {
        if (headers == null) {
            webView.loadUrl(url);
        } else {
            webView.loadUrl(url, headers);
        }
    }

    @Override
    public String getUrl() {
        return webView.getUrl();
    }

    @Override
    public boolean canGoBack() {
        return webView.canGoBack();
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (bridgeHandler != null && intent != null) {
            bridgeHandler.getActivity().setIntent(intent);
        }
    }

    @Override
    public void setKeepRunning(boolean keepRunning) {
        this.keepRunning = keepRunning;
        webView.resumeTimers();
    }

    @Override
    public void start() {
        webView.resumeTimers();
    }

    @Override
    public void stop() {
        if (!keepRunning) {
            webView.pauseTimers();
        }
    }

    @Override
    public void destroy() {
        engine.bridge.setPromptHandler(null);
        if (configHandler != null) {
            configHandler.release();
        }
    }

    @Override
    public void sendResult(String callbackId, boolean ok, String jsonValue) {
        final String js = "window.cordova && cordova.callbackFromNative(" + JSONObject.quote(callbackId) + ","
                + ok + "," + (ok ? 1 : 9) + ",[" + jsonValue + "],false);";
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript(js, null);
            }
        });
    }
}
