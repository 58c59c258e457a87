// Stand-in for Facebook AccountKit's access token (sign-in service, not rebuilt).
package com.facebook.accountkit;

import java.io.Serializable;

public final class AccessToken implements Serializable {

    private final String mToken;

    public AccessToken(String token) {
        mToken = token;
    }

    /** The token string. */
    public String getToken() {
        return mToken;
    }
}
