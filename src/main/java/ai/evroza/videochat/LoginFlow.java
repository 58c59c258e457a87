package ai.evroza.videochat;

import android.content.Intent;
import android.support.v4.app.Fragment;
import com.facebook.FacebookCallback;

import com.facebook.CallbackManager;

/**
 * Runs a Facebook sign-in from a fragment and reports its outcome to a Callback. The fragment
 * hands its activity results on through onActivityResult.
 */
public class LoginFlow {

    public interface Callback {
        void onAccountResult(AccountKitResult result);

        void onError(SdkLoginException error);

        void onFailure();

        void onSuccess();

        void onCancel();

        boolean isBindMode();
    }

    private final Fragment fragment;
    private final CallbackManager loginCallback = CallbackManager.Factory.create();
    private String introduction;
    private Callback callback;

    public LoginFlow(Fragment fragment) {
        this.fragment = fragment;
    }

    public void setIntroduction(String introduction) {
        this.introduction = introduction;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void start() {
        if (fragment.getActivity() == null) {
            return;
        }
        FileLogger.info("facebook login: " + introduction + ", bind=" + (callback != null && callback.isBindMode()));
        FacebookHelper.loginWithFacebook(fragment, loginCallback, new FacebookCallback<AccountKitResult>() {
            @Override
            public void onSuccess(AccountKitResult result) {
                Callback cb = callback;
                if (cb == null) {
                    return;
                }
                cb.onAccountResult(result);
                if (result == null || result.getAccessToken() == null) {
                    cb.onFailure();
                } else {
                    cb.onSuccess();
                }
            }

            @Override
            public void onCancel() {
                if (callback != null) {
                    callback.onCancel();
                }
            }

            @Override
            public void onError(SdkLoginException error) {
                if (callback != null) {
                    callback.onError(error);
                }
            }
        });
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        loginCallback.onActivityResult(requestCode, resultCode, data);
    }
}
