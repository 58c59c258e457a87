package ai.evroza.videochat;

/**
 * A contact-change listener (registered with ContactStore.registerListener): onResult(event,
 * reason, accounts).
 */
public interface ContactEventListener extends ResultCallback {
}
