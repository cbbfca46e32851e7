/*
 * Stand-in for the Facebook sign-in SDK (a sign-in service, not rebuilt): see CallbackManager.
 * A sign-in ends with the profile given in signedInProfile (its "id", "name", "email",
 * "gender", "birthday"), or is cancelled when none is given.
 */
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import org.json.JSONObject;

import java.util.Collection;

public class LoginManager {

    public static JSONObject signedInProfile;

    private static final LoginManager instance = new LoginManager();

    private FacebookCallback<LoginResult> callback;
    private AccessToken currentToken;

    public static LoginManager getInstance() {
        return instance;
    }

    public void logOut() {
        currentToken = null;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback == null) {
                    return;
                }
                if (signedInProfile == null) {
                    callback.onCancel();
                } else {
                    currentToken = new AccessToken(signedInProfile);
                    callback.onSuccess(new LoginResult(currentToken));
                }
            }
        });
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }
}
