package ai.evroza.videochat;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A see-through page that opens an evbenex://ui link handed over by a web page (argument
 * "open.evbenex.ui.link") from an activity of the app, then closes itself.
 */
public class LinkPageFragment extends BaseFragment {

    public static final String EXTRA_LINK = "open.evbenex.ui.link";

    private boolean opened;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (opened || savedInstanceState != null) {
            finishHost();
            return;
        }
        opened = true;
        Bundle args = getArguments();
        String link = args == null ? null : args.getString(EXTRA_LINK);
        Activity activity = getActivity();
        if (!TextUtils.isEmpty(link) && activity != null) {
            UiAction action = UiAction.parse(link);
            if (action != null) {
                action.dispatch(activity);
            } else {
                FileLogger.info("LinkPageFragment: unknown link " + link);
            }
        }
        finishHost();
    }

    private void finishHost() {
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
    }

    @Override
    public String getPageName() {
        return "LinkPageFragment";
    }
}
