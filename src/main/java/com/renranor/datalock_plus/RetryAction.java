/*
 * Wraps a ResetErrorListener so that a retry resends the reset request for that listener's screen
 * and e-mail.
 */
package com.renranor.datalock_plus;

import com.renranor.datalock_resources.ErrorCallback;

class RetryAction implements ErrorCallback {
    final ResetErrorListener listener;

    RetryAction(ResetErrorListener resetErrorListener) {
        listener = resetErrorListener;
    }

    @Override
    public void onRetry() {
        listener.activity.requestPasswordReset(listener.email);
    }
}
