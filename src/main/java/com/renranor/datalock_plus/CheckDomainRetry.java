/*
 * Retry callback given to the connection-error handler: onRetry calls checkDomain again on the
 * listener's activity with the email it stored.
 */
package com.renranor.datalock_plus;

import com.renranor.datalock_resources.ErrorCallback;

class CheckDomainRetry implements ErrorCallback {

    final CheckDomainErrorListener errorListener;

    CheckDomainRetry(final CheckDomainErrorListener errorListener) {
        super();
        this.errorListener = errorListener;
    }

    @Override
    public void onRetry() {
        errorListener.activity.checkDomain(errorListener.email);
    }
}
