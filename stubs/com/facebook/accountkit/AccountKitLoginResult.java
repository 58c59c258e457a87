// Stand-in for Facebook AccountKit's login result (sign-in service, not rebuilt).
package com.facebook.accountkit;

import java.io.Serializable;

public final class AccountKitLoginResult implements Serializable {

    /** The intent extra under which the login activity returns its result. */
    public static final String RESULT_KEY = "account_kit_log_in_result";

    private final AccessToken mAccessToken;
    private final AccountKitError mError;
    private final boolean mCancelled;

    public AccountKitLoginResult(AccessToken accessToken, AccountKitError error, boolean cancelled) {
        mAccessToken = accessToken;
        mError = error;
        mCancelled = cancelled;
    }

    /** The access token, when signed in. */
    public AccessToken getAccessToken() {
        return mAccessToken;
    }

    /** The error, when the login failed. */
    public AccountKitError getError() {
        return mError;
    }

    /** Whether the login was cancelled. */
    public boolean wasCancelled() {
        return mCancelled;
    }
}
