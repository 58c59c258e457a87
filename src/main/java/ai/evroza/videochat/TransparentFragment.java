/*
 * A page with no visible content that performs one action from its arguments and then exits
 * through presentDefault. Action 0 opens the coin invite share and exits when sharing finishes.
 * Any other value, including a missing one read as -1, dispatches a parsed UI link and exits two
 * seconds later. Missing arguments, position, link or activity make it exit at once, and onDestroy
 * calls presentDefault as well.
 */
package ai.evroza.videochat;


import android.support.v4.app.FragmentActivity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

public class TransparentFragment extends BaseContainerFragment {

    private Bundle arguments;

    public TransparentFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FileLogger.info("TransparentFragment onCreate");

        this.arguments = getArgs();
        if (arguments != null) {
            int action = arguments.getInt("extra_action", -1);
            if (action == 0) {
                handleCoinInvite();
            } else {
                handleOpenLink();
            }
        } else {
            FileLogger.info("mArguments is null");
            presentDefault();
        }
    }

    private void handleCoinInvite() {
        if (arguments == null) {
            presentDefault();
            return;
        }
        final String position = arguments.getString("extra.coin.invite.position");
        if(TextUtils.isEmpty(position)){
            presentDefault();
            return;
        }
        // The share starts on a later main-thread pass and is skipped if the activity is no longer
        // alive; the content view is passed to the share helper.
        ThreadDispatcher.postToMain(new Runnable() {
            @Override
            public void run() {
                if (!ActivityState.isActivityAlive(activity)) {
                    return;
                }
                View decor = activity.findViewById(android.R.id.content);
                ShareHelper2.shareYeeCoinToFriend(activity, position, new ShareHelper2.ShareCallback() {
                    @Override
                    public void onShareFinished(String media, boolean isSuccess) {
                        presentDefault();
                    }
                }, decor);
            }
        });
    }

    private void handleOpenLink() {
        if (arguments == null) {
            return;
        }
        String link = arguments.getString("open.evbenex.ui.link");
        FragmentActivity activity = getHostActivity();
        if (!TextUtils.isEmpty(link) && activity != null) {

            // Any Throwable from parsing or dispatching is logged, and the page still closes after
            // the delay.
            try {
                UiAction action = UiAction.parse(link);
                FileLogger.info("evbenex UI transparent action responder : " + action + " ,link : " + link);
                if (action != null) {
                    action.dispatch(activity);
                }
            } catch (Throwable e) {
                FileLogger.infoWithThrowable("open evbenex ui error", e);
            }

            ThreadDispatcher.postToMainDelayed(new Runnable() {
                @Override
                public void run() {
                    presentDefault();
                }
            }, 2000);
        } else {
            FileLogger.info("link or activity is null");
            presentDefault();
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        presentDefault();
    }

    @Override
    public String getPageName() {
        return null;
    }
}
