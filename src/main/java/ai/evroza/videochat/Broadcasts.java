package ai.evroza.videochat;

/**
 * BroadcastHelper under the name some callers use.
 */
public class Broadcasts extends BroadcastHelper {

    public interface BroadcastListener extends BroadcastHelper.BroadcastListener {
    }
}
