/*
 * Stand-in for the Facebook sign-in SDK (a sign-in service, not rebuilt): see CallbackManager.
 */
package com.facebook;

import org.json.JSONObject;

public class AccessToken {

    private final JSONObject profile;

    public AccessToken(JSONObject profile) {
        this.profile = profile;
    }

    public String getUserId() {
        return profile.optString("id");
    }

    JSONObject getProfile() {
        return profile;
    }
}
