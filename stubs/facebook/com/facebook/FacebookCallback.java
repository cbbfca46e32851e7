/*
 * Stand-in for the Facebook sign-in SDK (a sign-in service, not rebuilt): see CallbackManager.
 */
package com.facebook;

public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
