package com.renranor.datalock_plus;

import c.a.a.o;
import c.a.a.t;

import com.renranor.datalock_resources.utils.SecurityUtils;

/**
 * Volley-style error listener for the reset request; it keeps the activity and email so the same
 * request can be retried.
 */
class ResetErrorListener implements o.a_2 {
    final ForgotPasswordActivity activity;
    final String email;

    ResetErrorListener(ForgotPasswordActivity forgotPasswordActivity, String email) {
        activity = forgotPasswordActivity;
        this.email = email;
    }

    @Override
    public void a(t volleyError) {
        // Dismisses the dialog before the shared error handler, which may show its own UI and may
        // trigger a retry.
        if (activity.progressDialog.isShowing()) {
            activity.progressDialog.dismiss();
        }
        SecurityUtils.handleConnectionError(activity, volleyError, new RetryAction(this));
    }
}
