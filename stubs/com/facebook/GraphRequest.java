// Stand-in for the Facebook SDK core's Graph request (sign-in service, not rebuilt): answers with no user.
package com.facebook;

import android.os.Bundle;

import org.json.JSONObject;

import ai.evroza.videochat.FbResponse;

public class GraphRequest {

    /** Receives the user's JSON (null when there is none) and the response. */
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject user, FbResponse response);
    }

    private final AccessToken mToken;
    private final GraphJSONObjectCallback mCallback;
    private Bundle mParameters = new Bundle();

    private GraphRequest(AccessToken token, GraphJSONObjectCallback callback) {
        mToken = token;
        mCallback = callback;
    }

    /** A request for the token owner's own profile. */
    public static GraphRequest newMeRequest(AccessToken token, GraphJSONObjectCallback callback) {
        return new GraphRequest(token, callback);
    }

    /** Sets the request parameters (e.g. "fields"). */
    public void setParameters(Bundle parameters) {
        mParameters = parameters != null ? parameters : new Bundle();
    }

    public Bundle getParameters() {
        return mParameters;
    }

    /** Runs the request: the Graph service is not reachable here, so the callback gets no user. */
    public static void b(GraphRequest request) {
        if (request != null && request.mCallback != null) {
            request.mCallback.onCompleted(null, null);
        }
    }
}
