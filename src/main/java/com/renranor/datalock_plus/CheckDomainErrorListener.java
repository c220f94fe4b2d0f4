/*
 * Handles a failed domain-lookup request by closing the activity's progress dialog if it is
 * showing. It then passes the error to SecurityUtils.handleConnectionError with a CheckDomainRetry
 * that can repeat the lookup for the same email.
 */
package com.renranor.datalock_plus;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.renranor.datalock_resources.utils.SecurityUtils;

class CheckDomainErrorListener implements Response.ErrorListener {

    final LoginActivity activity;
    final String email;

    CheckDomainErrorListener(final LoginActivity activity, final String email) {
        super();
        this.activity = activity;
        this.email = email;
    }

    @Override
    public void onErrorResponse(final VolleyError volleyError) {
        if (activity.progressDialog.isShowing())
            activity.progressDialog.dismiss();
        SecurityUtils.handleConnectionError(activity, volleyError, new CheckDomainRetry(this));
    }
}
