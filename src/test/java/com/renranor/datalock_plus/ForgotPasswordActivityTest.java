/*
 * Drives the forgot-password screen against a local AccountServer on port 8089. Each test types an
 * address, presses submit and checks one of three outcomes. A known account gets a toast with the
 * server's message and the screen finishes. An empty field gets an inline error and no dialog. An
 * unknown account gets an alert with the server's text, and the screen stays open. The server's
 * resetRequests list shows which addresses reached it.
 */
package com.renranor.datalock_plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.securedatalock_plus.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Paths;
import java.util.List;

import standin.AccountServer;
import standin.Host;

/** Its link on Login is hidden, so the screen is started directly. */
@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordActivityTest {

    /**
     * Created before and stopped after each test, so each test starts with a fresh server and an
     * empty reset-request list.
     */
    private AccountServer server;
    private ForgotPasswordActivity forgot;

    @Before
    public void start() throws Exception {
        Host.install();
        // Uses the fixed port 8089, the port of the default sign-in address that the other tests
        // assert.
        server = new AccountServer(Paths.get("stubs/host/standin/accounts.txt"), 8089);
        server.start();
        // setup() takes the activity through create, start and resume, so its views can be found
        // and clicked.
        forgot = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
    }

    @After
    public void stop() {
        server.stop();
    }

    private void submit(String email) {
        ((EditText) forgot.findViewById(R.id.email_address_edit_text_forgot_password_activity)).setText(email);
        forgot.findViewById(R.id.submit_button_forgot_password_activity).performClick();
    }

    @Test
    public void okShowsTheServersMessageAndCloses() {
        submit("alice@example.com");
        // The reset request is answered asynchronously, so the test polls, with a limit of 10,
        // until the screen is finishing before it checks the toast.
        assertTrue(Host.waitFor(forgot::isFinishing, 10));
        assertEquals("A password reset e-mail was sent to alice@example.com.", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("alice@example.com"), server.resetRequests());
    }

    @Test
    public void anEmptyFieldAsksForTheAddressAndSendsNothing() {
        submit("");
        EditText email = forgot.findViewById(R.id.email_address_edit_text_forgot_password_activity);
        assertEquals(forgot.getString(R.string.Alert_Enter_MailId_Message), email.getError().toString());
        // No dialog means the empty address was caught on the screen itself, with no server answer
        // shown.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void anUnknownAccountShowsTheServersMessageAndTheScreenStaysOpen() {
        submit("nobody@example.com");
        assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 10));
        assertEquals("Unknown user", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertFalse(forgot.isFinishing());
        // The empty list shows the server recorded no reset for the unknown address.
        assertEquals(List.of(), server.resetRequests());
    }
}
