/*
 * Error handler for the check-user request: it dismisses the activity's progress dialog if it is
 * showing. It then hands the error to SecurityUtils.handleConnectionError with a LoginRetry, which
 * keeps this listener so a retry can reuse its username and token.
 */
package com.renranor.datalock_plus;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.renranor.datalock_resources.utils.SecurityUtils;

class LoginErrorListener implements Response.ErrorListener {
    final LoginActivity activity;
    final String username;
    final String token;

    LoginErrorListener(final LoginActivity activity, final String username, final String token) {
        super();
        this.activity = activity;
        this.username = username;
        this.token = token;
    }

    @Override
    public void onErrorResponse(final VolleyError volleyError) {
        if (activity.progressDialog.isShowing())
            activity.progressDialog.dismiss();
        SecurityUtils.handleConnectionError(activity, volleyError, new LoginRetry(this));
    }
}
