package ai.evroza.videochat;

import android.app.Activity;

import java.util.HashMap;

/**
 * An in-app link ("evbenex://ui/<action>?...") ready to run: UiAction does the parsing and the
 * dispatch.
 */
public class DeepLinkRouter {

    private final UiAction uiAction;
    public final String action;
    public HashMap<String, String> params;

    private DeepLinkRouter(UiAction uiAction) {
        this.uiAction = uiAction;
        this.action = uiAction.action;
        this.params = uiAction.params;
    }

    /** Null when the text is not an in-app link. */
    public static DeepLinkRouter parse(String url) {
        UiAction parsed = UiAction.parse(url);
        return parsed == null ? null : new DeepLinkRouter(parsed);
    }

    public void dispatch(Activity activity) {
        uiAction.params = params;
        uiAction.dispatch(activity);
    }

    public void dispatch(Activity activity, HashMap<String, String> extraParams) {
        uiAction.params = params;
        uiAction.dispatch(activity, extraParams);
        params = uiAction.params;
    }

    public void open(Activity activity) {
        dispatch(activity);
    }

    @Override
    public String toString() {
        return uiAction.toString();
    }
}
