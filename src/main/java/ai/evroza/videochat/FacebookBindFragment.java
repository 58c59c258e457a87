package ai.evroza.videochat;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The Facebook binding page (action authFacebook): the app's Facebook sign-in (LoginFlow, as the
 * profile editor binds Facebook), then the account bound with its token; the page says how it
 * ended. The same page as AlipayAuthFragment's.
 */
public class FacebookBindFragment extends BaseContainerFragment {
    private LoginFlow loginFlow;
    private String facebookToken;
    private TextView message;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = AlipayAuthFragment.pageView(this, R.string.routing_facebook_linking);
        message = (TextView) ((ViewGroup) root).getChildAt(0);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loginFlow = new LoginFlow(this);
        loginFlow.setIntroduction(getString(R.string.ar2));
        loginFlow.setCallback(new LoginFlow.Callback() {
            @Override
            public void onAccountResult(AccountKitResult result) {
                if (result != null && result.getAccessToken() != null) {
                    facebookToken = result.getAccessToken().getToken();
                }
            }

            @Override
            public void onError(SdkLoginException error) {
                message.setText(R.string.it);
            }

            @Override
            public void onFailure() {
                message.setText(R.string.it);
            }

            @Override
            public void onSuccess() {
                ThreadHelper.execute(new Runnable() {
                    @Override
                    public void run() {
                        boolean bound = false;
                        try {
                            bound = FacebookLogin.bindFacebook(ServiceLocator.getAccountManager().getLoginEntry(), facebookToken, false);
                        } catch (ApiException exception) {
                            Logger.info("bind facebook error = " + exception.toString());
                        }
                        final int text = bound ? R.string.c : R.string.b;
                        ThreadHelper.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                message.setText(text);
                            }
                        });
                    }
                });
            }

            @Override
            public void onCancel() {
                presentDefault();
            }

            @Override
            public boolean isBindMode() {
                return true;
            }
        });
        loginFlow.start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (loginFlow != null) {
            loginFlow.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public String getPageName() {
        return "facebookBind";
    }
}
