package ai.evroza.videochat;

/**
 * Something with a lifecycle (an activity or a clip) that listeners can observe through
 * getLifecycle().
 */
public interface ActionContext {
    ActionPlayer getLifecycle();
}
