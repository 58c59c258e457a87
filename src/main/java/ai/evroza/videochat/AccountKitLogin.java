package ai.evroza.videochat;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.dalveno.library.entry.LoginEntry;
import com.facebook.FacebookCallback;

import com.facebook.CallbackManager;

/**
 * Binds the user's Facebook account from a page: Facebook sign-in, then the returned token is
 * bound to the logged-in account on the server off the UI thread. The callback hears the sign-in
 * result, then onSuccess or onFailed for the binding, or onCancel / onError for the sign-in.
 */
public class AccountKitLogin {

    public interface Callback {
        void onLoginResult(AccountKitResult result);

        void onError(SdkLoginException error);

        void onCancel();

        void onSuccess();

        void onFailed();

        boolean isCancelable();
    }

    private final Fragment fragment;
    private final CallbackManager loginCallback = CallbackManager.Factory.create();
    private Callback callback;
    private String message;

    public AccountKitLogin(Fragment fragment) {
        this.fragment = fragment;
    }

    /**
     * The invite text shown with the login; kept for the flow that shares it afterwards.
     */
    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void start() {
        FacebookHelper.loginWithFacebook(fragment, loginCallback, new FacebookCallback<AccountKitResult>() {
            @Override
            public void onSuccess(final AccountKitResult result) {
                final Callback cb = callback;
                if (cb == null) {
                    return;
                }
                cb.onLoginResult(result);
                final String token = result == null || result.getAccessToken() == null ? null : result.getAccessToken().getToken();
                ThreadDispatcher.execute(new Runnable() {
                    @Override
                    public void run() {
                        boolean bound = false;
                        try {
                            LoginEntry login = UserDataManager.getAccountManager().getLoginEntry();
                            bound = FacebookLogin.bindFacebook(login, token, false);
                        } catch (ApiException e) {
                            FileLogger.info("bind facebook failed: " + e.statusNo);
                        }
                        final boolean success = bound;
                        ThreadDispatcher.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                if (success) {
                                    cb.onSuccess();
                                } else {
                                    cb.onFailed();
                                }
                            }
                        });
                    }
                });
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

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        loginCallback.onActivityResult(requestCode, resultCode, data);
    }
}
