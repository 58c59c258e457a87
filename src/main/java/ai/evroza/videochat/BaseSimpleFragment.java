package ai.evroza.videochat;

/**
 * Adds nothing to BaseMainFragment beyond passing the page name through.
 */
public abstract class BaseSimpleFragment extends BaseMainFragment {

    public BaseSimpleFragment(String pageName) {
        super(pageName);
    }

    /** Tabs that let the user pick items override this; the others never select. */
    public boolean isSelectionMode() {
        return false;
    }

}
