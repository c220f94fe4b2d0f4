/*
 * Checks that managed configuration sets the server endpoints. With no restrictions the shipped
 * defaults stand; an endPointURL restriction rewrites every derived URL in ServerConfig and in
 * PreferenceStore and sets FROM_REMOTE_CONFIG; an empty set of restrictions brings the defaults
 * back. Restrictions reach the app through Robolectric's shadow RestrictionsManager and the
 * restrictions-changed broadcast.
 */
package com.renranor.datalock_plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.os.Bundle;

import com.renranor.datalock_resources.endpoints.ServerConfig;
import com.renranor.datalock_resources.utils.PreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AppControllerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Restrictions are set before the broadcast goes out, since the receiver reads them when it
     * runs. Idling the main looper then delivers the broadcast, so the app has reacted before the
     * caller asserts.
     */
    private void manage(Bundle restrictions) {
        RestrictionsManager manager = (RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE);
        shadowOf(manager).setApplicationRestrictions(restrictions);
        context.sendBroadcast(new Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void managedEndPointUrlIsAppliedAndChangesAreAppliedAgain() {
        // Without managed configuration: the shipped defaults.
        assertEquals("http://127.0.0.1:8089/UACService.svc/webHttp/v2/", ServerConfig.baseDomainUrl);
        assertEquals("http://127.0.0.1:8089/Account/Login", ServerConfig.ssoLoginUrl);
        assertFalse(PreferenceStore.getBoolean(context, "FROM_REMOTE_CONFIG"));

        Bundle restrictions = new Bundle();
        restrictions.putString("endPointURL", "http://127.0.0.1:9090/");
        manage(restrictions);
        assertEquals("http://127.0.0.1:9090/UACService.svc/webHttp/v2/", ServerConfig.baseDomainUrl);
        assertEquals("http://127.0.0.1:9090/UACService.svc/webHttp/v2/CheckUser", ServerConfig.checkUserUrl);
        assertEquals("http://127.0.0.1:9090/Account/Login", ServerConfig.ssoLoginUrl);
        assertEquals("http://127.0.0.1:9090/UACService.svc/webHttp/v2/", PreferenceStore.getString(context, "BASE_DOMAIN_URL"));
        assertEquals("http://127.0.0.1:9090/Account/Login", PreferenceStore.getString(context, "BASE_DOMAIN_URL_SSO"));
        assertTrue(PreferenceStore.getBoolean(context, "FROM_REMOTE_CONFIG"));

        // An empty bundle has no endPointURL, so the port 8089 defaults return and the flag
        // clears.
        manage(new Bundle());
        assertEquals("http://127.0.0.1:8089/UACService.svc/webHttp/v2/CheckUser", ServerConfig.checkUserUrl);
        assertEquals("http://127.0.0.1:8089/Account/Login", PreferenceStore.getString(context, "BASE_DOMAIN_URL_SSO"));
        assertFalse(PreferenceStore.getBoolean(context, "FROM_REMOTE_CONFIG"));
    }
}
