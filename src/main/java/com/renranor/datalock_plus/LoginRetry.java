/*
 * Retry callback for the check-user request: onRetry reruns loginWithToken on the stored activity
 * with the username and token the error listener kept.
 */
package com.renranor.datalock_plus;

import com.renranor.datalock_resources.ErrorCallback;

class LoginRetry implements ErrorCallback {

    final LoginErrorListener errorListener;

    LoginRetry(final LoginErrorListener errorListener) {
        super();
        this.errorListener = errorListener;
    }

    @Override
    public void onRetry() {
        errorListener.activity.loginWithToken(errorListener.username, errorListener.token);
    }
}
