package ai.evroza.videochat;

/**
 * Adds nothing to BaseMainFragment beyond passing the page name through.
 */
public abstract class BaseSimpleFragment extends BaseMainFragment {

    public BaseSimpleFragment(String pageName) {
        super(pageName);
    }

}
