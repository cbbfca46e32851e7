/*
 * Stand-in for the Facebook sign-in SDK (a sign-in service, not rebuilt): see CallbackManager.
 */
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
