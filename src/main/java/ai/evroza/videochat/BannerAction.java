package ai.evroza.videochat;

import android.app.Activity;

/**
 * The action of a coin-page banner: an in-app action URL ("evbenex://ui/...") parsed by UiAction.
 */
public class BannerAction {
    private final UiAction action;

    private BannerAction(UiAction action) {
        this.action = action;
    }

    /** Null when the URL is not an in-app action with a registered handler. */
    public static BannerAction parse(String url) {
        UiAction action = UiAction.parse(url);
        return action == null ? null : new BannerAction(action);
    }

    public void perform(Activity activity) {
        action.dispatch(activity);
    }
}
