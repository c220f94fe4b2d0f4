/*
 * Tests the account password change against an AccountServer started on port 8089 from an accounts
 * file, opened fresh for each test and stopped after it. One test reaches the change screen from
 * the Help menu, is refused with a wrong current password, and then succeeds. The other signs in
 * with a temporary password, which sends the user straight to the change screen before the drive
 * list can be used. Success is judged both by the screen finishing and by the password the server
 * now holds.
 */
package com.renranor.datalock_plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.securedatalock_plus.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Paths;

import standin.AccountServer;
import standin.Host;
import standin.SignIn;

@RunWith(RobolectricTestRunner.class)
public class ChangeUserPasswordActivityTest {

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

    /** Signs in through the browser; the drive list once CheckUser has answered. */
    private static Activity signIn(String email, String password) throws Exception {
        Activity drives = SignIn.open(SignIn.throughBrowser((LoginActivity) SignIn.launch(), email, password));
        RecyclerView list = drives.findViewById(R.id.rv_deviceList);
        // Waiting for the adapter keeps later steps from acting on a list that has not loaded yet.
        assertTrue(Host.waitFor(() -> list.getAdapter() != null, 10));
        return drives;
    }

    /**
     * The new and confirm fields always get the same value, so a mismatch between them is never
     * what refuses the change.
     */
    private static void change(Activity screen, String current, String password) {
        ((EditText) screen.findViewById(R.id.et_oldPassword)).setText(current);
        ((EditText) screen.findViewById(R.id.et_NewPassword)).setText(password);
        ((EditText) screen.findViewById(R.id.et_confirmNewPassword)).setText(password);
        screen.findViewById(R.id.btn_ChangePassword).performClick();
    }

    @Test
    public void changedAtTheServerFromOptionsAndAWrongCurrentPasswordIsRefused() throws Exception {
        Activity drives = signIn("alice@example.com", "Alice#2026");
        ((Toolbar) drives.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_help, 0);
        Activity help = SignIn.next(drives);
        // The Help screen's pending main-thread work runs before its change-password entry is
        // clicked.
        shadowOf(Looper.getMainLooper()).idle();
        help.findViewById(R.id.ll_changePassword).performClick();
        Activity screen = SignIn.next(help);

        change(screen, "Wrong#2026", "Alice#2027");
        assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 10));
        Dialog refused = ShadowDialog.getLatestDialog();
        assertEquals("The current password is not correct.", ((TextView) refused.findViewById(android.R.id.message)).getText().toString());
        // The server still holds the old password and the screen stays open, so the refusal
        // changed nothing and the user can try again.
        assertEquals("Alice#2026", server.password("alice@example.com"));
        assertFalse(screen.isFinishing());

        change(screen, "Alice#2026", "Alice#2027");
        assertTrue(Host.waitFor(screen::isFinishing, 10));
        assertEquals("Alice#2027", server.password("alice@example.com"));
        // Finishing opens no other screen.
        assertEquals(null, shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void aTemporaryPasswordMustBeChangedAndThenTheDriveListOpens() throws Exception {
        Activity drives = signIn("bob@example.com", "Temp#1234");
        // peekNextStartedActivity leaves the intent queued, unlike getNextStartedActivity, so it
        // is still there for the following step.
        Intent forced = shadowOf(drives).peekNextStartedActivity();
        assertEquals(ChangeUserPasswordActivity.class.getName(), forced.getComponent().getClassName());
        assertTrue(forced.getBooleanExtra("is_password_reset_going_on", false));
        Activity screen = SignIn.next(drives);

        change(screen, "Temp#1234", "Bob#20260");
        assertTrue(Host.waitFor(screen::isFinishing, 10));
        assertEquals("Bob#20260", server.password("bob@example.com"));
        // The list open beneath comes back, and bob's one drive shows once.
        Activity list = SignIn.next(screen);
        assertSame(drives, list);
        RecyclerView drivesView = list.findViewById(R.id.rv_deviceList);
        assertEquals(1, drivesView.getAdapter().getItemCount());
        // No further screen is started once the list is back.
        assertEquals(null, shadowOf(list).getNextStartedActivity());
    }
}
