/*
 * Runs the forgot-password screen: it checks the typed e-mail, then sends a reset request through
 * the app-wide request queue and reads the XML answer. A success stores the address and closes the
 * screen; any other answer stays on the screen. Network errors go to ResetErrorListener, which can
 * resend the same address by calling requestPasswordReset again through RetryAction.
 * progressDialog is shared with that listener, which dismisses it on failure.
 */
package com.renranor.datalock_plus;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.renranor.datalock_resources.AnswerListener;
import com.renranor.datalock_resources.CheckDomainRequest;
import com.renranor.datalock_resources.endpoints.ServerConfig;
import com.renranor.datalock_resources.endpoints.XmlParser;
import com.renranor.datalock_resources.utils.Logger;
import com.renranor.datalock_resources.utils.PreferenceStore;
import com.renranor.datalock_resources.utils.SecurityUtils;
import com.securedatalock_plus.R;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ForgotPasswordActivity extends AppCompatActivity implements View.OnClickListener {

    Toolbar toolbar;
    Button submitButton;
    EditText emailEdit;
    ProgressDialog progressDialog;

    /**
     * Package-visible so RetryAction can call it again with the stored e-mail; each call builds
     * and queues a fresh request.
     */
    final void requestPasswordReset(String email) {
        String finalUrl = ServerConfig.resetUrl + "login=" + Uri.encode(email)
                + "&clientAppCode=" + ServerConfig.clientAppCode +
                "&security=" + ServerConfig.securityVersion;
        Logger.logInfo("FORGOT :: ", finalUrl);
        // The null check covers a call before initViews has created the dialog, and the isShowing
        // check keeps a retry from showing it twice.
        if (progressDialog != null) {
            if (!progressDialog.isShowing()) {
                progressDialog.setMessage(getResources().getString(R.string.Loading));
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }
        CheckDomainRequest checkDomainRequest = new CheckDomainRequest(0,
                finalUrl,
                new AnswerListener() {
                    @Override
                    public void onResponse(String response) {
                        handleResponse(response);
                        // A successful answer of either kind resets the shared retry counter in
                        // SecurityUtils.
                        SecurityUtils.retryCount = 0;
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                }, new ResetErrorListener(this, email)) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + LoginActivity.accessToken);
                return headers;
            }
        };
        AppController.getInstance().addToRequestQueueWithTag(checkDomainRequest, "Reset Password");
    }

    /**
     * Shows the server's Message text as a toast on success or in an alert otherwise, so the user
     * sees the server's own wording.
     */
    private void handleResponse(String response) {
        Logger.logDebug("API Response", response);
        XmlParser parser = new XmlParser();
        Document doc = parser.parseXml(response);
        NodeList nodeList = doc.getChildNodes();

        String info = "";
        boolean status = false;
        // Each child node overwrites info and status, so the values of the last child are the ones
        // used.
        for (int i = 0; i < nodeList.getLength(); i++) {
            Element e = (Element) nodeList.item(i);
            info = parser.getChildText(e, "Message");
            status = parser.getChildText(e, "Ok").equalsIgnoreCase("true");
        }
        // On a false status the server's message is shown and the screen stays open.
        if (status) {
            PreferenceStore.putString(ForgotPasswordActivity.this, "STR_USERNAME", emailEdit.getText().toString().trim());
            Toast.makeText(ForgotPasswordActivity.this, info, Toast.LENGTH_LONG).show();
            finish();
        } else
            SecurityUtils.showAlert("", info, getResources().getString(R.string.Alert_Ok), false, this);
    }

    private void initViews() {
        toolbar = findViewById(R.id.toolbar);
        TextView tv_title = toolbar.findViewById(R.id.tv_title);
        tv_title.setText(getString(R.string.Forgot_Password_title));
        emailEdit = findViewById(R.id.email_address_edit_text_forgot_password_activity);
        submitButton = findViewById(R.id.submit_button_forgot_password_activity);
        submitButton.setOnClickListener(this);
        progressDialog = new ProgressDialog(this);
    }

    private void validateAndSubmit() {
        boolean isValid = true;
        String strEmail = emailEdit.getText().toString().trim();
        if (strEmail.length() > 0) {
            if (Patterns.EMAIL_ADDRESS.matcher(emailEdit.getText().toString().trim()).matches()) {
                emailEdit.setError(null);
            } else {
                isValid = false;
                emailEdit.setError(getResources().getString(R.string.Alert_Valid_MailId_Message));
            }
        } else {
            isValid = false;
            emailEdit.setError(getResources().getString(R.string.Alert_Enter_MailId_Message));
        }

        if (isValid) {
            requestPasswordReset(strEmail);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.submit_button_forgot_password_activity) {
            validateAndSubmit();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        initViews();
    }

}
