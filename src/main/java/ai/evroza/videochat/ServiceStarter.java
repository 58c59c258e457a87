package ai.evroza.videochat;

/**
 * ServiceUtils under the name most callers use.
 */
public class ServiceStarter extends ServiceUtils {
}
