/*
 * Shows a splash screen for three seconds, then opens either the login screen or the device scan
 * screen. onCreate decides the route: checkNeedsLogin sets needsLogin from the stored access
 * token. A launch URI carrying both tokens while a sign-in is pending stores them and clears
 * needsLogin, and all of this happens before splashTimer fires and reads the flag. onCreate also
 * broadcasts this app's close action, applies custom server URLs when flagged, and registers a
 * receiver that finishes the screen on close actions from two other apps. onStart saves the device
 * location and records an analytics event; onDestroy flushes analytics, unregisters the receiver
 * and cancels the timer.
 */
package com.renranor.datalock_plus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.os.CountDownTimer;

import androidx.appcompat.app.AppCompatActivity;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import com.renranor.datalock_plus.location.LocationHelper;
import com.renranor.datalock_resources.endpoints.ServerConfig;
import com.renranor.datalock_resources.utils.Logger;
import com.renranor.datalock_resources.utils.PreferenceStore;
import com.renranor.datalock_resources.utils.SecurityUtils;
import com.securedatalock_plus.R;

public class SplashActivity extends AppCompatActivity {

    /**
     * Set to the activity itself in the constructor so the timer and the location callback can use
     * it as a Context.
     */
    Context activityContext;
    /**
     * The Needs login.
     */
    private boolean needsLogin = true;


    /**
     * Finishes this screen when either of the two actions in buildCloseAppsFilter arrives; both
     * branches do the same thing, and any other action is ignored.
     */
    private final BroadcastReceiver closeAppsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.renranor.datalock_admin.ACTION_CLOSEOTHERAPPS".equals(action)) {
                finish();
            } else if ("com.renranor.datalock_bt.ACTION_CLOSEOTHERAPPS".equals(action)) {
                finish();
            }
        }
    };

    /**
     * The Analytics tracker.
     */
    MixpanelAPI analyticsTracker;

    /**
     * A single 3000 ms interval with a 3000 ms tick, so onFinish runs once after three seconds and
     * reads needsLogin only then, seeing any change onCreate made after starting the timer.
     */
    CountDownTimer splashTimer = new CountDownTimer(3000, 3000) {
        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            Intent intent;
            if (needsLogin) {
                needsLogin = false;
                // Clears every stored preference before login, so no earlier token or setting
                // carries into the new session.
                PreferenceStore.clearAll(activityContext);
                intent = new Intent(activityContext, LoginActivity.class);
            } else {
                intent = new Intent(activityContext, DeviceScanActivity.class);
                // Passes isFrom set to Splash for the scan screen to read.
                intent.putExtra("isFrom", "Splash");
            }
            startActivity(intent);
            // Finishing removes the splash from the back stack, so Back from the next screen does
            // not return here.
            finish();
        }
    };

    public SplashActivity() {
        activityContext = this;
    }

    /**
     * Must list the same actions that closeAppsReceiver checks; an action missing here never
     * reaches the receiver.
     */
    private static IntentFilter buildCloseAppsFilter()
    {
        final IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("com.renranor.datalock_admin.ACTION_CLOSEOTHERAPPS");
        intentFilter.addAction("com.renranor.datalock_bt.ACTION_CLOSEOTHERAPPS");

        return intentFilter;
    }

    /**
     * Sends this app's own close action; closeAppsReceiver does not listen for it, so this screen
     * stays open.
     */
    private void sendCloseOtherAppsBroadcast()
    {
        sendBroadcast(new Intent("com.renranor.datalock_plus.ACTION_CLOSEOTHERAPPS"));
    }

    private void checkNeedsLogin()
    {
        String accessToken = PreferenceStore.getString(this.activityContext, "ACCESS_TOKEN");
        // A stored token equal to the empty string means login is needed.
        needsLogin = accessToken.equals("");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If launched again while a task already exists, finish this instance.
        if(!isTaskRoot()
                && getIntent().hasCategory(android.content.Intent.CATEGORY_LAUNCHER)
                && getIntent().getAction() != null
                && getIntent().getAction().equals(android.content.Intent.ACTION_MAIN))
        {
            finish();

            // Returning here skips registerReceiver, so onDestroy's try block has to absorb the
            // failed unregister for this instance.
            return;
        }

        setContentView(R.layout.activity_splash_plus);
        // The stored STR_PASSWORD entry is dropped on every launch that gets past the duplicate
        // check.
        PreferenceStore.remove(SplashActivity.this, "STR_PASSWORD");

        checkNeedsLogin();

        // Started after checkNeedsLogin; the token branch below runs in this same onCreate call,
        // well inside the three seconds, so its change to needsLogin still decides the route.
        splashTimer.start();

        sendCloseOtherAppsBroadcast();

        if (PreferenceStore.getBoolean(activityContext, "FROM_CUSTOM_URL")) {
            ServerConfig.setBaseUrls(PreferenceStore.getString(activityContext, "CUSTOM_BASE_DOMAIN_URL"),
                    PreferenceStore.getString(activityContext, "CUSTOM_BASE_DOMAIN_URL_SSO"));
        }

        // Tokens handed over through the launch URI, in answer to the sign-in that Login opened, are
        // stored encrypted and skip the login screen; a link that no sign-in asked for, or that
        // lacks a token, is not taken.
        if (getIntent() != null && getIntent().getData() != null && getIntent().getData().getQuery() != null
                && PreferenceStore.getBoolean(activityContext, "SIGN_IN_PENDING")
                && getIntent().getData().getQueryParameter("dl.access.token") != null
                && getIntent().getData().getQueryParameter("dl.refresh.token") != null) {
            // Clearing the pending flag means a later link with tokens is refused until the flag
            // is set again.
            PreferenceStore.remove(activityContext, "SIGN_IN_PENDING");
            Logger.logInfo("ACCESS TOKEN", "received");
            Logger.logInfo("REFRESH TOKEN", "received");
            Logger.logInfo("MESSAGE", getIntent().getData().getQueryParameter("dl.message"));
            PreferenceStore.putBoolean(activityContext, "FROM_LOGIN", true);
            // Both tokens are stored after aesEncryptString, so anything reading ACCESS_TOKEN or
            // REFRESH_TOKEN gets the encrypted form.
            PreferenceStore.putString(activityContext, "ACCESS_TOKEN", SecurityUtils.aesEncryptString(getIntent().getData().getQueryParameter("dl.access.token")) );
            PreferenceStore.putString(activityContext, "REFRESH_TOKEN", SecurityUtils.aesEncryptString(getIntent().getData().getQueryParameter("dl.refresh.token")));
            // Overrides checkNeedsLogin's result, so the timer opens the device scan screen
            // instead of login.
            needsLogin = false;
        }
        // Registered once, until the screen is destroyed.
        registerReceiver(closeAppsReceiver, buildCloseAppsFilter());
    }

    /**
     * Activity method
     */
    @Override
    protected void onDestroy() {
        // Flushed only if onStart created it.
        if (analyticsTracker != null)
            analyticsTracker.flush();

        super.onDestroy();

        // unregisterReceiver throws when the receiver was never registered, as after the early
        // return in onCreate; the empty catch swallows that.
        try {
            unregisterReceiver(closeAppsReceiver);
        } catch (Exception ignored) {
        }

        // Cancelling keeps onFinish from starting another screen after this one is destroyed.
        splashTimer.cancel();
    }

    /**
     * Activity method
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The location arrives through the callback, and its latitude and longitude are saved to
        // preferences.
        LocationHelper.findLocation(activityContext, new LocationHelper.LocationCallback() {
            @Override
            public void onLocationReceived(Location location) {
                Logger.logInfo("location.toString()", location.getLongitude() + "," + location.getLatitude() );
                PreferenceStore.saveLocation(activityContext, location.getLatitude(), location.getLongitude());
            }
        });

        // Fetched and tracked on every start, so returning to this screen records Open App again.
        analyticsTracker = MixpanelAPI.getInstance(getApplicationContext(), getResources().getString(R.string.mixpanel_app_id_plus), false);
        analyticsTracker.track("Open App");
    }
}
