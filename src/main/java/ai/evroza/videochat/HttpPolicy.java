package ai.evroza.videochat;

/** The download manager's network policy: the app's NetworkConfig, DeviceId, under the name its users give. */
public class HttpPolicy extends DeviceId {
}
