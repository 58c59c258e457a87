package ai.evroza.videochat;

import android.app.Activity;

import java.util.ArrayList;

/**
 * Builds the preferences and plugin list of an in-app web page.
 */
public class ConfigBuilder {
    private Activity activity;
    private final ArrayList<Plugin> plugins = new ArrayList<>();

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public AppConfig build() {
        AppConfig config = new AppConfig();
        config.set("KeepRunning", "true");
        config.set("DefaultVolumeStream", "media");
        plugins.clear();
        plugins.add(new Plugin("YCJSBridge", "com.dalveno.webview.cordova.YCJSBridge"));
        return config;
    }

    public ArrayList<Plugin> getPlugins() {
        return plugins;
    }
}
