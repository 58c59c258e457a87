package ai.evroza.videochat;

/**
 * A TaskQueue under the name most pages use.
 */
public class TaskRunner extends TaskQueue {

    public TaskRunner() {
        super();
    }

    public TaskRunner(Object owner) {
        super(owner);
    }
}
