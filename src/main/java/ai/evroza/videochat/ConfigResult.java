package ai.evroza.videochat;

/**
 * An SmsTask for configuration and place lookups; its completion listeners get it as a
 * ConfigResult.
 */
public class ConfigResult<T> extends SmsTask<T> {
}
