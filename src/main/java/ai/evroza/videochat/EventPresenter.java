package ai.evroza.videochat;

/**
 * Ties the debug page's event callbacks to the page while it exists; release lets go of it.
 */
public class EventPresenter {
    private DebugGate page;

    public EventPresenter(DebugGate page) {
        this.page = page;
    }

    public DebugGate getPage() {
        return page;
    }

    public void release() {
        page = null;
    }
}
