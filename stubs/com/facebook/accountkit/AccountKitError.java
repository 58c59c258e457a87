// Stand-in for Facebook AccountKit's error (sign-in service, not rebuilt).
package com.facebook.accountkit;

import java.io.Serializable;

public final class AccountKitError implements Serializable {

    private final String mMessage;

    public AccountKitError(String message) {
        mMessage = message;
    }

    public String getUserFacingMessage() {
        return mMessage;
    }

    @Override
    public String toString() {
        return "AccountKitError: " + mMessage;
    }
}
