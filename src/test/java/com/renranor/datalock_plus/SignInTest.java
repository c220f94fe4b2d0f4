/*
 * Covers the sign-in hand-off. Login opens a browser on the local AccountServer, and the browser
 * returns a datalockplus link that carries the tokens. Opening that link stores the access token
 * encrypted and shows the drive list with alice's one drive. The second test opens links that no
 * sign-in asked for, or that lack the refresh token. These leave the user on Login with an empty
 * access token.
 */
package com.renranor.datalock_plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renranor.datalock_resources.utils.PreferenceStore;
import com.renranor.datalock_resources.utils.SecurityUtils;
import com.securedatalock_plus.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Paths;

import standin.AccountServer;
import standin.Host;
import standin.SignIn;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private AccountServer server;

    @Before
    public void start() throws Exception {
        Host.install();
        server = new AccountServer(Paths.get("stubs/host/standin/accounts.txt"), 8089);
        server.start();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void signInHandsTheTokensOverThroughTheBrowserAndListsTheDrives() throws Exception {
        LoginActivity login = (LoginActivity) SignIn.launch();
        // A location is already stored once the app has started, before any sign-in; the test
        // expects these coordinates.
        assertEquals(52.52, PreferenceStore.getLocation(context).latitude, 1e-9);
        assertEquals(13.405, PreferenceStore.getLocation(context).longitude, 1e-9);

        Intent link = SignIn.throughBrowser(login, "alice@example.com", "Alice#2026");
        // The domain check picked the default local sign-in URL and stored it.
        assertEquals("http://127.0.0.1:8089/Account/Login", PreferenceStore.getString(context, "BASE_DOMAIN_URL_SSO"));
        String token = link.getData().getQueryParameter("dl.access.token");
        Activity drives = SignIn.open(link);

        assertEquals(DeviceScanActivity.class, drives.getClass());
        String stored = PreferenceStore.getString(context, "ACCESS_TOKEN");
        // The stored value differs from the token but decrypts back to it, so the preference holds
        // the token in encrypted form.
        assertNotEquals(token, stored);
        assertEquals(token, SecurityUtils.decrypt(stored));
        RecyclerView list = drives.findViewById(R.id.rv_deviceList);
        // Waits until the adapter holds exactly one row, the single drive alice has in the account
        // data.
        assertTrue(Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1, 10));
        // Measuring and laying out the RecyclerView gives it a size, so it creates its child rows;
        // without this, getChildAt(0) would have no row to return.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        assertEquals("DataLock-01", ((TextView) list.getChildAt(0).findViewById(R.id.tv_DeviceName)).getText().toString());
    }

    @Test
    public void aLinkThatNoSignInAskedForOrThatLacksATokenSignsNobodyIn() throws Exception {
        // This link carries both tokens, but no sign-in came before it, so Login opens and the
        // access token stays empty.
        Activity opened = SignIn.open(new Intent(Intent.ACTION_VIEW, Uri.parse("datalockplus://signin/?dl.access.token=a&dl.refresh.token=b")));
        assertEquals(LoginActivity.class, opened.getClass());
        assertEquals("", PreferenceStore.getString(context, "ACCESS_TOKEN"));
        // Once the user's sign-in has opened the browser, a link without its refresh token is not
        // taken either.
        ((EditText) opened.findViewById(R.id.et_Username)).setText("alice@example.com");
        opened.findViewById(R.id.btn_Login).performClick();
        // Waits until Login has started the browser, which puts a sign-in in progress.
        assertTrue(Host.waitFor(() -> shadowOf(opened).peekNextStartedActivity() != null, 10));
        assertEquals(LoginActivity.class, SignIn.open(new Intent(Intent.ACTION_VIEW, Uri.parse("datalockplus://signin/?dl.access.token=a"))).getClass());
        assertEquals("", PreferenceStore.getString(context, "ACCESS_TOKEN"));
    }
}
