package ai.evroza.videochat;

/**
 * A bridge plugin as the page's configuration lists it: its service name and its class, made
 * when first called.
 */
public class Plugin {
    public final String service;
    public final String pluginClass;

    public Plugin(String service, String pluginClass) {
        this.service = service;
        this.pluginClass = pluginClass;
    }
}
