package com.renranor.datalock_plus;

import c.a.a.o;
import c.a.a.t;

import com.renranor.datalock_resources.utils.SecurityUtils;

class LoginErrorListener implements o.a_2 {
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
    public void a(final t volleyError) {
        if (activity.progressDialog.isShowing())
            activity.progressDialog.dismiss();
        SecurityUtils.handleConnectionError(activity, volleyError, new LoginRetry(this));
    }
}
