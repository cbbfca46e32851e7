/*
 * Stand-in for the Facebook sign-in SDK (a sign-in service, not rebuilt): only the members the
 * app calls. It signs in the profile given to LoginManager on this machine, with no network.
 */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
