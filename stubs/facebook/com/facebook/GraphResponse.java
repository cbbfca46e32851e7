/*
 * Stand-in for the Facebook sign-in SDK (a sign-in service, not rebuilt): see CallbackManager.
 */
package com.facebook;

public class GraphResponse {

    private final FacebookException error;

    GraphResponse(FacebookException error) {
        this.error = error;
    }

    public FacebookException getError() {
        return error;
    }
}
