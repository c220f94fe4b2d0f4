/*
 * Lets the signed-in user change their account password. `validateInput` checks the three fields.
 * `changePassword` sends the trimmed old and new passwords, with the stored username, as query
 * parameters to the change-password endpoint under a bearer token. `handleResponse` reads the
 * server's XML reply. A connection error goes to `SecurityUtils.handleConnectionError`, whose
 * retry runs `changePassword` again with the same two passwords, so a retry rebuilds and re-queues
 * the whole request.
 */
package com.renranor.datalock_plus;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.material.textfield.TextInputLayout;
import com.renranor.datalock_resources.AnswerListener;
import com.renranor.datalock_resources.CheckDomainRequest;
import com.renranor.datalock_resources.ErrorCallback;
import com.renranor.datalock_resources.endpoints.ServerConfig;
import com.renranor.datalock_resources.endpoints.XmlParser;
import com.renranor.datalock_resources.utils.PreferenceStore;
import com.renranor.datalock_resources.utils.SecurityUtils;
import com.securedatalock_plus.R;

import org.w3c.dom.Element;

import java.util.HashMap;
import java.util.Map;

/**
 * Changes the account password at the server. After a forced change (extra
 * "is_password_reset_going_on") it goes on to the drive list, the one open beneath when there is one.
 */
public class ChangeUserPasswordActivity extends AppCompatActivity {

    private EditText oldPasswordField;
    private EditText newPasswordField;
    private EditText confirmPasswordField;
    private TextInputLayout oldPasswordLayout;
    private TextInputLayout newPasswordLayout;
    private TextInputLayout confirmPasswordLayout;
    private boolean isPasswordResetGoingOn;
    ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_user_password);
        // Read once at creation and false when the extra is absent, so an ordinary change only
        // finishes after success.
        isPasswordResetGoingOn = getIntent().getBooleanExtra("is_password_reset_going_on", false);
        Toolbar toolbar = findViewById(R.id.toolbar);
        ((TextView) toolbar.findViewById(R.id.tv_title)).setText(R.string.Change_Login_Password_Title);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        oldPasswordField = findViewById(R.id.et_oldPassword);
        newPasswordField = findViewById(R.id.et_NewPassword);
        confirmPasswordField = findViewById(R.id.et_confirmNewPassword);
        oldPasswordLayout = findViewById(R.id.til_oldPassword);
        newPasswordLayout = findViewById(R.id.til_NewPassword);
        confirmPasswordLayout = findViewById(R.id.til_confirmNewPassword);
        progressDialog = new ProgressDialog(this);
        findViewById(R.id.btn_ChangePassword).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validateInput()) {
                    // Both values are trimmed, as in `validateInput`, so " abc1234 " is checked
                    // and sent as "abc1234".
                    changePassword(oldPasswordField.getText().toString().trim(), newPasswordField.getText().toString().trim());
                }
            }
        });
    }

    /**
     * Clears all three errors first, then stops at the first failing rule in field order: current
     * password present, new password pattern, confirmation. At most one field shows an error after
     * each press.
     */
    private boolean validateInput() {
        String password = newPasswordField.getText().toString().trim();
        oldPasswordLayout.setError(null);
        newPasswordLayout.setError(null);
        confirmPasswordLayout.setError(null);
        if (oldPasswordField.getText().toString().trim().isEmpty()) {
            oldPasswordLayout.setError(getString(R.string.Alert_Current_Password_Blank_Message));
            return false;
        }
        // The length test runs before the strength test, so a 6-character password fails here
        // whatever `isStrongPassword` would say. A 7-character one still has to pass
        // `isStrongPassword`.
        if (password.length() < 7 || !SecurityUtils.isStrongPassword(password)) {
            newPasswordLayout.setError(getString(R.string.Alert_Password_Pattern_Message));
            return false;
        }
        // Compared after trimming and case-sensitively, so "Abc1234!" and "abc1234!" do not match.
        if (!confirmPasswordField.getText().toString().trim().equals(password)) {
            confirmPasswordLayout.setError(getString(R.string.Alert_Password_DidNot_Match_Message));
            return false;
        }
        return true;
    }

    /**
     * Builds the request URL, shows a blocking progress dialog and queues the request under
     * `changePasswordTag`. Either the response or the error listener dismisses the dialog.
     */
    final void changePassword(final String oldPassword, final String newPassword) {
        // Each value goes through `Uri.encode`, so a password holding "&" or "=" stays one
        // parameter instead of splitting the query.
        String url = ServerConfig.changePasswordUrl + "login=" + Uri.encode(PreferenceStore.getString(this, "STR_USERNAME"))
                + "&oldPassword=" + Uri.encode(oldPassword) + "&newPassword=" + Uri.encode(newPassword)
                + "&clientAppCode=" + ServerConfig.clientAppCode + "&security=" + ServerConfig.securityVersion;
        progressDialog.setMessage(getString(R.string.Loading));
        // Not cancelable, so the screen stays blocked until a response or an error dismisses the
        // dialog.
        progressDialog.setCancelable(false);
        progressDialog.show();
        CheckDomainRequest request = new CheckDomainRequest(0, url, new AnswerListener() {
            @Override
            public void onResponse(String response) {
                // Any reply, successful or not, resets the shared static `retryCount` to 0.
                SecurityUtils.retryCount = 0;
                progressDialog.dismiss();
                handleResponse(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                SecurityUtils.handleConnectionError(ChangeUserPasswordActivity.this, error, new ErrorCallback() {
                    @Override
                    public void onRetry() {
                        // Runs a fresh request with the passwords captured at the first attempt,
                        // not whatever the fields hold now.
                        changePassword(oldPassword, newPassword);
                    }
                });
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                // Reads the static `LoginActivity.accessToken` when Volley asks for headers, so
                // the token current at send time is used.
                headers.put("Authorization", "Bearer " + LoginActivity.accessToken);
                return headers;
            }
        };
        AppController.getInstance().addToRequestQueueWithTag(request, ServerConfig.changePasswordTag);
    }

    private void handleResponse(String response) {
        XmlParser parser = new XmlParser();
        Element answer = parser.parseXml(response).getDocumentElement();
        // A reply that is not XML parses to an empty document whose root is null, and
        // `getChildText` returns "" for it. Such a reply fails this test and shows an alert with
        // an empty message. "Ok" is compared ignoring case, so "True" also counts.
        if (!parser.getChildText(answer, "Ok").equalsIgnoreCase("true")) {
            SecurityUtils.showAlert(getString(R.string.Alert_title), parser.getChildText(answer, "Message"), null, false, this);
            return;
        }
        Toast.makeText(this, R.string.Message_User_Password_Changed, Toast.LENGTH_LONG).show();
        // Only a forced reset continues to the drive list; an ordinary change just returns to the
        // previous screen.
        if (isPasswordResetGoingOn) {
            Intent intent = new Intent(this, DeviceScanActivity.class);
            intent.putExtra("isFrom", "ChangePassword");
            // A drive list already open beneath comes back; only without one is a list opened.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
        // Reached only on success, in both cases, so the change screen never stays on the stack
        // after a change.
        finish();
    }
}
