package com.renranor.datalock_plus;

import c.a.a.o;
import c.a.a.t;

import com.renranor.datalock_resources.utils.SecurityUtils;

class CheckDomainErrorListener implements o.a_2 {

    final LoginActivity activity;
    final String email;

    CheckDomainErrorListener(final LoginActivity activity, final String email) {
        super();
        this.activity = activity;
        this.email = email;
    }

    @Override
    public void a(final t volleyError) {
        if (activity.progressDialog.isShowing())
            activity.progressDialog.dismiss();
        SecurityUtils.handleConnectionError(activity, volleyError, new CheckDomainRetry(this));
    }
}
