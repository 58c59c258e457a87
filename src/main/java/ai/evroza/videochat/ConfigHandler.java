package ai.evroza.videochat;

import android.content.res.Configuration;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the bridge plugins of one web page, makes each on first use and runs the page's calls.
 */
public class ConfigHandler {
    private final Map<String, Plugin> entries = new LinkedHashMap<>();
    private final Map<String, BridgePlugin> plugins = new HashMap<>();
    private final WebEngine engine;
    private final BridgeHandler bridge;

    public ConfigHandler(WebEngine engine, BridgeHandler bridge, List<Plugin> pluginList) {
        this.engine = engine;
        this.bridge = bridge;
        if (pluginList != null) {
            for (Plugin p : pluginList) {
                entries.put(p.service, p);
            }
        }
    }

    public synchronized BridgePlugin getPlugin(String service) {
        BridgePlugin plugin = plugins.get(service);
        if (plugin != null) {
            return plugin;
        }
        Plugin entry = entries.get(service);
        if (entry == null) {
            return null;
        }
        try {
            plugin = (BridgePlugin) Class.forName(entry.pluginClass).newInstance();
        } catch (Throwable t) {
            FileLogger.errorWithThrowable("cannot create plugin " + entry.pluginClass, t);
            return null;
        }
        plugin.attach(service, engine, bridge);
        plugins.put(service, plugin);
        return plugin;
    }

    /** Runs one call of the page; an unknown service or action answers with an error. */
    public void exec(String service, String action, String callbackId, String rawArgs) {
        CallbackContext callback = new CallbackContext(callbackId, engine);
        BridgePlugin plugin = getPlugin(service);
        if (plugin == null) {
            callback.error("Class not found");
            return;
        }
        try {
            JSONArray args = new JSONArray(rawArgs == null || rawArgs.isEmpty() ? "[]" : rawArgs);
            if (!plugin.execute(action, args, callback) && !callback.isFinished()) {
                callback.error("Invalid action");
            }
        } catch (JSONException e) {
            callback.error("JSON error");
        }
    }

    public synchronized void onConfigurationChanged(Configuration newConfig) {
        for (BridgePlugin plugin : plugins.values()) {
            plugin.onConfigurationChanged(newConfig);
        }
    }

    synchronized void release() {
        for (BridgePlugin plugin : plugins.values()) {
            plugin.release();
        }
        plugins.clear();
    }
}
