/*
 * Handles a failed reset request: it hides the screen's progress dialog and hands the error to
 * SecurityUtils together with a retry action for the same e-mail.
 */
package com.renranor.datalock_plus;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.renranor.datalock_resources.utils.SecurityUtils;

class ResetErrorListener implements Response.ErrorListener {
    final ForgotPasswordActivity activity;
    final String email;

    ResetErrorListener(ForgotPasswordActivity forgotPasswordActivity, String email) {
        activity = forgotPasswordActivity;
        this.email = email;
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        // Only the dialog's showing state is checked before it is dismissed.
        if (activity.progressDialog.isShowing()) {
            activity.progressDialog.dismiss();
        }
        SecurityUtils.handleConnectionError(activity, volleyError, new RetryAction(this));
    }
}
