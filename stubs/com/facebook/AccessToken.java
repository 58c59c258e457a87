// Stand-in for the Facebook SDK core's access token (sign-in service, not rebuilt): nobody is signed in.
package com.facebook;

public final class AccessToken {

    private AccessToken() {
    }

    /** The current access token: none, as no Facebook sign-in is possible here. */
    public static AccessToken getCurrentAccessToken() {
        return null;
    }
}
