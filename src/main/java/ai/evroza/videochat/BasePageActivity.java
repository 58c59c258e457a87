package ai.evroza.videochat;

/**
 * A full-screen page of its own task stack (the call page): a BaseCallActivity that can opt out
 * of swipe-back and hears changes of the unread message count.
 */
public abstract class BasePageActivity extends BaseCallActivity {

    public BasePageActivity(String tag) {
        super(tag);
    }

    public boolean isSwipeBackEnabled() {
        return true;
    }

    /**
     * Unread messages of all conversations changed; pages showing a badge override this.
     */
    public void onMessageCountChanged(int count) {
    }
}
