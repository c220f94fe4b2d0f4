/*
 * Exercises the checks Login makes before a sign-in reaches the network: email validation, the
 * server-address dialog opened from the toolbar menu, and a domain answer whose check-sum fails.
 * The dialog test follows ServerConfig's static URLs and the stored CUSTOM_* preferences as a URL
 * is saved, then refused, then cleared. The check-sum test serves a fixed XML answer from its own
 * HttpServer on port 8089. It then confirms that no screen is started and the sign-in address is
 * unchanged.
 */
package com.renranor.datalock_plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.sun.net.httpserver.HttpServer;

import com.renranor.datalock_resources.endpoints.ServerConfig;
import com.renranor.datalock_resources.utils.PreferenceStore;
import com.securedatalock_plus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import standin.Host;
import standin.SignIn;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void anEmptyOrInvalidEmailIsRefusedBeforeTheDomainCheck() {
        // No server or Host is set up here, because both inputs must be refused before any request
        // is made. The final null-dialog check confirms that no dialog appeared.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText email = login.findViewById(R.id.et_Username);

        email.setText("");
        login.findViewById(R.id.btn_Login).performClick();
        assertEquals(login.getString(R.string.Alert_Enter_MailId_Message), email.getError().toString());

        // Without an "@" the field gets the validity message rather than the empty-field one.
        email.setText("alice.example.com");
        login.findViewById(R.id.btn_Login).performClick();
        assertEquals(login.getString(R.string.Alert_Valid_MailId_Message), email.getError().toString());
        assertNull(ShadowDialog.getLatestDialog());
    }

    /** Types the URL into the dialog that Login's menu opens and presses SAVE; the dialog. */
    private static AlertDialog saveServerUrl(LoginActivity login, String url) {
        ((Toolbar) login.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_help, 0);
        // The menu action has just shown the dialog, so it is taken as the latest one.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_server_url)).setText(url);
        // SAVE is the positive button. Whether the dialog then stays open tells the caller whether
        // the URL was accepted.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    @Test
    public void theMenuDialogSetsRejectsOrClearsACustomServer() {
        Host.install();
        Context context = RuntimeEnvironment.getApplication();
        // SignIn.launch starts the app as the launcher does. With no stored token it lands on
        // Login.
        LoginActivity login = (LoginActivity) SignIn.launch();

        assertFalse(saveServerUrl(login, "https://accounts.example.org").isShowing());
        assertEquals("https://accounts.example.org/Account/Login", ServerConfig.ssoLoginUrl);
        assertEquals("https://accounts.example.org/UACService.svc/webHttp/v2/CheckUser", ServerConfig.checkUserUrl);
        assertEquals("https://accounts.example.org/UACService.svc/webHttp/v2/", PreferenceStore.getString(context, "CUSTOM_BASE_DOMAIN_URL"));
        assertEquals("https://accounts.example.org/Account/Login", PreferenceStore.getString(context, "CUSTOM_BASE_DOMAIN_URL_SSO"));
        assertTrue(PreferenceStore.getBoolean(context, "FROM_CUSTOM_URL"));
        ((EditText) login.findViewById(R.id.et_Username)).setText("alice@example.com");
        // With the custom server saved, logging in opens that server's sign-in page, with query
        // parameters after the "?".
        login.findViewById(R.id.btn_Login).performClick();
        assertTrue(shadowOf(login).getNextStartedActivity().getDataString().startsWith("https://accounts.example.org/Account/Login?"));

        // Without a scheme the URL is refused: the dialog stays open and the field shows an error.
        AlertDialog invalid = saveServerUrl(login, "accounts.example.org");
        assertTrue(invalid.isShowing());
        assertEquals("Enter Valid URL", ((EditText) invalid.findViewById(R.id.et_server_url)).getError().toString());
        // Cancelling the refused entry leaves the custom address saved earlier in place.
        invalid.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("https://accounts.example.org/Account/Login", ServerConfig.ssoLoginUrl);

        assertFalse(saveServerUrl(login, "").isShowing());
        assertEquals("http://127.0.0.1:8089/Account/Login", ServerConfig.ssoLoginUrl);
        assertEquals("", PreferenceStore.getString(context, "CUSTOM_BASE_DOMAIN_URL"));
        assertEquals("", PreferenceStore.getString(context, "CUSTOM_BASE_DOMAIN_URL_SSO"));
        assertFalse(PreferenceStore.getBoolean(context, "FROM_CUSTOM_URL"));
    }

    @Test
    public void aDomainAnswerWhoseCheckSumDoesNotMatchIsNotUsed() throws Exception {
        // A fixed answer that names a different server address; if the app used it, ssoLoginUrl
        // would move away from the default checked below.
        byte[] forged = "<CheckDomainAnswer><ServerAddress>http://127.0.0.1:9/</ServerAddress></CheckDomainAnswer>"
                .getBytes(StandardCharsets.UTF_8);
        // Binds the default port 8089 itself, so the app's domain check is answered by this
        // handler.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 8089), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            // A 64-character check-sum that does not match the body.
            exchange.getResponseHeaders().set("check-sum", "0".repeat(64));
            exchange.sendResponseHeaders(200, forged.length);
            exchange.getResponseBody().write(forged);
            exchange.close();
        });
        server.start();
        try {
            Host.install();
            LoginActivity login = (LoginActivity) SignIn.launch();
            boolean[] answered = {false};
            // Added after launch; it flags when the queue finishes any request, so the test can
            // wait for the domain check's answer instead of sleeping.
            AppController.getInstance().getRequestQueue().addRequestFinishedListener(request -> answered[0] = true);
            ((EditText) login.findViewById(R.id.et_Username)).setText("alice@example.com");
            login.findViewById(R.id.btn_Login).performClick();

            assertTrue(Host.waitFor(() -> answered[0], 10));
            // No browser or other screen was started, and the sign-in URL is still the default.
            assertNull(shadowOf(login).getNextStartedActivity());
            assertEquals("http://127.0.0.1:8089/Account/Login", ServerConfig.ssoLoginUrl);
        } finally {
            // stop(0) releases the port at once, even when an assertion fails, so later tests can
            // bind 8089.
            server.stop(0);
        }
    }
}
