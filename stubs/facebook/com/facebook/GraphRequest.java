/*
 * Stand-in for the Facebook sign-in SDK (a sign-in service, not rebuilt): see CallbackManager.
 * The "me" request answers from the signed-in profile, with the asked fields only.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

/**
 * Answers on the main thread from the token's profile, with no network call to the Graph API as in
 * the SDK; asked fields the profile lacks are left out.
 */
public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken token;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken token, GraphJSONObjectCallback callback) {
        this.token = token;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken token, GraphJSONObjectCallback callback) {
        return new GraphRequest(token, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (token == null || token.getProfile() == null) {
                    callback.onCompleted(null, new GraphResponse(new FacebookException("not signed in")));
                    return;
                }
                JSONObject result = new JSONObject();
                try {
                    for (String field : parameters.getString("fields", "id").split(",")) {
                        if (token.getProfile().has(field.trim())) {
                            result.put(field.trim(), token.getProfile().get(field.trim()));
                        }
                    }
                } catch (Exception ex) {
                    callback.onCompleted(null, new GraphResponse(new FacebookException(ex.getMessage())));
                    return;
                }
                callback.onCompleted(result, new GraphResponse(null));
            }
        });
    }
}
