package ai.evroza.videochat;

/**
 * A broadcast listener for BroadcastHelper.register.
 */
public interface BroadcastListener extends BroadcastHelper.IntentListener {
}
