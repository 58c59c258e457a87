package ai.evroza.videochat;

import android.os.Binder;

/**
 * The service side of the "dalveno.debug" binder: reads and replaces the device config as JSON.
 */
public abstract class ConfigServiceStub extends Binder {

    public abstract String getConfig();

    public abstract boolean updateConfig(String jsonString);
}
