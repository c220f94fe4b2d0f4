/*
 * Robolectric tests of reopening the app with a saved session. Before each test, an account server
 * starts on port 8089, and a browser sign-in yields a redirect link that carries both tokens. The
 * test then stores the user name and the tokens, encrypted with SecurityUtils.aesEncryptString,
 * where the app reads them. Each test launches through SignIn and waits for a one-drive list
 * before it checks token use, refresh, log-out or a double back press.
 */
package com.renranor.datalock_plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Paths;
import java.util.ArrayList;

import standin.AccountServer;
import standin.Browser;
import standin.Host;
import standin.SignIn;

/** A user who signed in earlier opens the app again: the drive list and its account session. */
@RunWith(RobolectricTestRunner.class)
public class AccountSessionTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private AccountServer server;
    private String accessToken;

    @Before
    public void signedInEarlier() throws Exception {
        Host.install();
        server = new AccountServer(Paths.get("stubs/host/standin/accounts.txt"), 8089);
        server.start();
        // The schema parameter is the encoded intent URI that the server redirects to. The data of
        // the resulting intent is that link, whose query holds dl.access.token and
        // dl.refresh.token.
        Uri link = Browser.signIn(Uri.parse(server.baseUrl() + "Account/Login?schema=" + Uri.encode("intent://signin/#Intent;scheme=datalockplus;end")),
                "alice@example.com", "Alice#2026").getData();
        accessToken = link.getQueryParameter("dl.access.token");
        PreferenceStore.putString(context, "STR_USERNAME", "alice@example.com");
        PreferenceStore.putString(context, "ACCESS_TOKEN", SecurityUtils.aesEncryptString(accessToken));
        PreferenceStore.putString(context, "REFRESH_TOKEN", SecurityUtils.aesEncryptString(link.getQueryParameter("dl.refresh.token")));
    }

    @After
    public void stop() {
        // Stops the server so that the next test's setup can start a fresh one on the same port.
        server.stop();
    }

    /** The launcher start; the drive list once CheckUser has filled it. */
    private Activity driveList() {
        Activity drives = SignIn.launch();
        assertEquals(DeviceScanActivity.class, drives.getClass());
        RecyclerView list = drives.findViewById(R.id.rv_deviceList);
        // Polls until the adapter exists and holds exactly one drive, and fails if Host.waitFor's
        // limit of 10 passes first.
        assertTrue(Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1, 10));
        return drives;
    }

    @Test
    public void aStoredTokenOpensTheDriveListFromCheckUser() {
        driveList();
        // Equality shows that the stored token was decrypted unchanged and handed to
        // LoginActivity, with no refresh.
        assertEquals(accessToken, LoginActivity.accessToken);
    }

    @Test
    public void anExpiredTokenIsRefreshedAndCheckUserAsksAgain() throws Exception {
        // Moves the server clock 3601 ahead so that the stored access token has expired when
        // CheckUser first sends it.
        server.advanceClock(3601);
        driveList();
        // ACCESS_TOKEN must now hold a new encrypted token that differs from the signed-in one and
        // is the one LoginActivity uses.
        String refreshed = SecurityUtils.decrypt(PreferenceStore.getString(context, "ACCESS_TOKEN"));
        assertNotEquals(accessToken, refreshed);
        assertEquals(refreshed, LoginActivity.accessToken);
    }

    @Test
    public void logOutClearsTheTokensAndOpensLogin() {
        Activity drives = driveList();
        Toolbar toolbar = drives.findViewById(R.id.toolbar);
        ArrayList<View> logout = new ArrayList<>();
        // Finds the navigation button by its content description, which is how the toolbar exposes
        // it.
        toolbar.findViewsWithText(logout, toolbar.getNavigationContentDescription(), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        logout.get(0).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main-looper work that the confirmation posted, before the store and the started
        // activity are checked.
        shadowOf(Looper.getMainLooper()).idle();
        // PreferenceStore reads a missing key as empty, so empty means the token was removed or
        // cleared.
        assertEquals("", PreferenceStore.getString(context, "ACCESS_TOKEN"));
        assertEquals("", PreferenceStore.getString(context, "REFRESH_TOKEN"));
        Intent next = shadowOf(drives).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(drives.isFinishing());
    }

    @Test
    public void backPressedTwiceExits() {
        Activity drives = driveList();
        // The first press only shows the toast, and the activity must still be running.
        drives.onBackPressed();
        assertEquals("Please click BACK again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(drives.isFinishing());
        drives.onBackPressed();
        assertTrue(drives.isFinishing());
    }
}
