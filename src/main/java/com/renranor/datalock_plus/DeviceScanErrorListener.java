/*
 * Volley error handler for the device-list request of `DeviceScanActivity`. It dismisses the
 * activity's progress dialog if shown, then passes the error to
 * `SecurityUtils.handleConnectionError`. The retry calls `fetchDeviceList` again with the email
 * and token captured when the listener was made.
 */
package com.renranor.datalock_plus;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.renranor.datalock_resources.ErrorCallback;
import com.renranor.datalock_resources.utils.SecurityUtils;

class DeviceScanErrorListener implements Response.ErrorListener {
    /**
     * Fixed at construction, so every retry repeats the original request's email and token.
     */
    final DeviceScanActivity activity;
    final String userEmail;
    final String token;

    DeviceScanErrorListener(final DeviceScanActivity activity, final String userEmail, final String token) {
        super();
        this.activity = activity;
        this.userEmail = userEmail;
        this.token = token;
    }

    @Override
    public void onErrorResponse(final VolleyError volleyError) {
        if (activity.progressDialog.isShowing())
            activity.progressDialog.dismiss();
        SecurityUtils.handleConnectionError(activity, volleyError, new ErrorCallback() {
            @Override
            public void onRetry() {
                activity.fetchDeviceList(userEmail, token);
            }
        });
    }
}
