/*
 * Exposes the device configuration as JSON, reading the current DeviceConfig singleton and
 * replacing the saved one from a JSON string.
 */
package ai.evroza.videochat;

import com.dalveno.library.configurations.DeviceConfig;
import com.dalveno.svc.DalvenoService;

public class DeviceConfigStub extends ConfigServiceStub {
    DalvenoService service = null;

    public DeviceConfigStub(DalvenoService service) {
        this.service = service;
    }

    @Override
    public String getConfig() {
        DeviceConfig config = DeviceConfig.getInstance();
        if (config != null) {
            return config.toJsonString();
        } else {
            return null;
        }
    }

    @Override
    public boolean updateConfig(String jsonString) {
        DeviceConfig config;
        config = DeviceConfig.fromJson(jsonString);
        FileLogger.info("UPDATE DEVICE CONFIG:" + config.toJsonString());
        DeviceConfig.saveConfig(config);
        return true;
    }
}
