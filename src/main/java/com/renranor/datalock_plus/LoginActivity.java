/*
 * Runs the sign-in screen: once the email field passes validation, startLogin either opens a
 * single sign-on page in a custom tab or, when neither server flag is set, first calls checkDomain
 * to learn the server address. A WebView path reads access and refresh tokens from page cookies,
 * stores them encrypted and calls loginWithToken, whose check-user answer fills deviceList and
 * opens the password-change or device-scan screen. Both requests share progressDialog and the
 * login tag, and their error listeners rebuild the same call through retry objects. onDestroy
 * clears web state and ends the process unless a check-user answer was handled.
 */
package com.renranor.datalock_plus;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.renranor.datalock_plus.location.LocationHelper;
import com.renranor.datalock_resources.AnswerListener;
import com.renranor.datalock_resources.CheckDomainRequest;
import com.renranor.datalock_resources.device.DeviceData;
import com.renranor.datalock_resources.endpoints.ServerConfig;
import com.renranor.datalock_resources.endpoints.XmlParser;
import com.renranor.datalock_resources.utils.DeviceLockManager;
import com.renranor.datalock_resources.utils.DeviceStorage;
import com.renranor.datalock_resources.utils.PreferenceStore;
import com.renranor.datalock_resources.utils.Logger;
import com.renranor.datalock_resources.utils.SecurityUtils;
import com.securedatalock_plus.R;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LoginActivity extends AppCompatActivity {

    /**
     * Static so other screens can read it without an instance; it is set only on the success
     * branch of handleLoginResponse, to the bearer token that loginWithToken was given.
     */
    public static String accessToken;
    /**
     * Registered in onCreate with the filter from createCloseAppsFilter and unregistered in
     * onDestroy; either close-other-apps broadcast finishes this screen.
     */
    private final BroadcastReceiver closeAppsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Any other action is ignored, although the filter only delivers these two.
            if ("com.renranor.datalock_admin.ACTION_CLOSEOTHERAPPS".equals(action)
                    || "com.renranor.datalock_bt.ACTION_CLOSEOTHERAPPS".equals(action)) {
                LoginActivity.this.finish();
            }
        }
    };
    TextView forgotPasswordTextView;
    Context context;
    /**
     * Shared by both network requests and the WebView page callbacks; initViews creates it before
     * any listener is attached, so callbacks can assume it exists.
     */
    ProgressDialog progressDialog;
    /**
     * Kept as a field so the positive-button listener, attached after show(), can dismiss the
     * dialog itself.
     */
    AlertDialog serverUrlDialog;
    /**
     * Stays null until handleLoginResponse runs; onDestroy uses that null to decide whether to end
     * the whole process.
     */
    CopyOnWriteArrayList<DeviceData> deviceList = null;
    private Toolbar toolbar;
    private TextView tvTitle;
    private EditText etUsername;
    private Button btnLogin;
    private WebView webView;
    private ScrollView loginView;
    private TextView tvAppVersion;

    /**
     * Sends the check-user request with the token as a bearer header. On an answer,
     * handleLoginResponse parses it; on failure, LoginErrorListener keeps both arguments so
     * LoginRetry can call this method again with the same values.
     */
    final void loginWithToken(final String username, final String token) {

        final String tag_string_req = ServerConfig.loginTag;
        final String USERNAME_KEY = "login";
        final String CLIENT_APP_CODE_KEY = "clientAppCode";
        final String SECURITY_KEY = "security";

        String url = Uri.parse(ServerConfig.checkUserUrl)
                .buildUpon()
                .appendQueryParameter(USERNAME_KEY, username)
                .appendQueryParameter(CLIENT_APP_CODE_KEY, ServerConfig.clientAppCode)
                .appendQueryParameter(SECURITY_KEY, ServerConfig.securityVersion)
                .toString();
        Logger.logInfo("test", url);

        progressDialog.setMessage(getResources().getString(R.string.Loading));
        // Not cancelable, so the user cannot interact with the form until the answer or the error
        // listener dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.show();

        // Request a string response from the provided URL.
        CheckDomainRequest stringRequest = new CheckDomainRequest(0, url,
                new AnswerListener() {
                    @Override
                    public void onResponse(String response) {
                        // Resets the shared retry counter in SecurityUtils, so a later failure
                        // starts counting from zero.
                        SecurityUtils.retryCount = 0;
                        // Parsing runs before the dialog is dismissed; on success it starts the
                        // next screen and finishes this one first.
                        handleLoginResponse(username, token, response);
                        if (progressDialog.isShowing())
                            progressDialog.dismiss();
                    }
                }, new LoginErrorListener(LoginActivity.this, username, token)) {

            // Adds the bearer token to the request headers
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                // Returns a new map holding only the Authorization header, e.g. "Bearer abc" for
                // token abc.
                params.put("Authorization", "Bearer " + token);
                return params;
            }
        };

        // Add the request to the RequestQueue.
        AppController.getInstance().addToRequestQueueWithTag(stringRequest, tag_string_req);
    }

    /**
     * Lists exactly the two actions that closeAppsReceiver checks for.
     */
    private static IntentFilter createCloseAppsFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.renranor.datalock_admin.ACTION_CLOSEOTHERAPPS");
        intentFilter.addAction("com.renranor.datalock_bt.ACTION_CLOSEOTHERAPPS");
        return intentFilter;
    }

    /**
     * Reads every CheckUserAnswer node, so with several nodes the last one's Message, Ok and
     * IsTemporaryPassword win. Drives are collected from all nodes. For example, Ok=true,
     * IsTemporaryPassword=false and two CheckUserDriveInfo entries give a two-item list and open
     * DeviceScanActivity.
     */
    private void handleLoginResponse(String username, String token, String response) {
        Logger.logDebug("RELATED TO API", response);
        XmlParser xmlparser = new XmlParser();
        Document doc = xmlparser.parseXml(response);
        NodeList nl = doc.getElementsByTagName("CheckUserAnswer");

        // looping through all CheckUserAnswer nodes
        deviceList = new CopyOnWriteArrayList<DeviceData>();

        String strMessage = "";
        boolean bStatus = false;
        boolean bIsTempPassword = false;
        for (int i = 0; i < nl.getLength(); i++) {
            strMessage = xmlparser.getChildText((Element) nl.item(i), "Message");
            // Compared with equalsIgnoreCase, so "True" or "TRUE" count as success and any other
            // text counts as failure.
            bStatus = xmlparser.getChildText((Element) nl.item(i), "Ok").equalsIgnoreCase("true");
            bIsTempPassword = xmlparser.getChildText((Element) nl.item(i), "IsTemporaryPassword").equalsIgnoreCase("true");
            NodeList answerChildren = nl.item(i).getChildNodes();
            for (int j = 0; j < answerChildren.getLength(); j++) {
                Node child = answerChildren.item(j);
                // Only direct children named EnabledDrives are searched; whitespace text nodes and
                // other children are skipped by the name check.
                if (child.getNodeName().equals("EnabledDrives")) {
                    NodeList driveNodes = child.getChildNodes();

                    for (int h = 0; h < driveNodes.getLength(); h++) {
                        // getChildNodes also returns text nodes, so the name check comes before
                        // the cast to Element.
                        if (driveNodes.item(h).getNodeName().equals("CheckUserDriveInfo")) {
                            DeviceData drive = new DeviceData();

                            Element driveElement = (Element) driveNodes.item(h);
                            drive.setDeviceId(xmlparser.getChildText(driveElement, "DeviceID"));
                            drive.setDeviceName(xmlparser.getChildText(driveElement, "DeviceName"));
                            drive.setUuid(xmlparser.getChildText(driveElement, "DeviceUUID"));
                            drive.setSerialNumber(xmlparser.getChildText(driveElement, "DriveSerialNumber"));
                            deviceList.add(drive);


                        }
                    }

                }
            }
        }

        Logger.logInfo("RELATED TO API", "MESSAGE: " + strMessage);
        Logger.logInfo("RELATED TO API", "STATUS: " + bStatus);
        // On success, the drive list is saved under "DeviceList", the username goes into both the
        // lock manager and preferences, and the token goes into the static field before the next
        // screen opens. On failure, the server's Message is shown in an alert and the user stays
        // here.
        if (bStatus) {
            DeviceStorage.saveList(this.getApplicationContext(), "DeviceList", deviceList);
            DeviceLockManager.getInstance(this, null).setUserName(username);
            PreferenceStore.putString(this.context, "STR_USERNAME", username);
            accessToken = token;

            Intent i;
            // A temporary password leads to the password-change screen with the reset flag;
            // otherwise the device scan opens and is told the caller is Login.
            if (bIsTempPassword) {
                i = new Intent(this, ChangeUserPasswordActivity.class);
                i.putExtra("is_password_reset_going_on", true);
            } else {
                i = new Intent(this.context, DeviceScanActivity.class);
                i.putExtra("isFrom", "Login");
            }

            startActivity(i);
            // Finishing removes this screen from the back stack; because deviceList is now
            // non-null, onDestroy keeps the process alive.
            finish();
        } else
            SecurityUtils.showAlert("", strMessage, getResources().getString(R.string.Alert_Ok), false, this.context);
    }

    /**
     * When Android says a rationale should be shown, this only logs and does not request the
     * permission. Otherwise it requests fine location with code 0, the value
     * onRequestPermissionsResult matches.
     */
    private void requestLocationPermission() {
        // Permission has not been granted and must be requested.
        Logger.logWarning("test", "Location permission has NOT been granted. Requesting permission.");

        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            Logger.logWarning("test",
                    "Displaying location permission rationale to provide additional context.");
        } else {
            // Location permission has not been granted yet. Request it directly.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
        }
    }

    /**
     * While the WebView is showing, back returns to the form instead of leaving the screen.
     */
    @Override
    public void onBackPressed() {

        if (this.webView.getVisibility() == View.VISIBLE) {
            this.webView.setVisibility(View.GONE);
            this.loginView.setVisibility(View.VISIBLE);
            // The blank page replaces the current content, and the cache and history are cleared
            // so the old page is not shown or reachable the next time the WebView opens.
            this.webView.loadUrl("about:blank");
            this.webView.clearCache(true);
            this.webView.clearHistory();
        } else {
            super.onBackPressed();
        }

    }

    private boolean validateEmail() {
        if (this.etUsername.getText().toString().trim().length() > 0) {

            if (Patterns.EMAIL_ADDRESS.matcher(this.etUsername.getText().toString().trim()).matches()) {
                this.etUsername.setError(null);
                return true;
            } else {
                this.etUsername.setError(getResources().getString(R.string.Alert_Valid_MailId_Message));
                return false;
            }

        } else {
            this.etUsername.setError(getResources().getString(R.string.Alert_Enter_MailId_Message));
            return false;
        }

    }

    /**
     * Must run before any request or web callback, because both read context and progressDialog.
     */
    private void initViews() {
        this.context = this;
        this.progressDialog = new ProgressDialog(this.context);
    }

    /**
     * Views are bound first, then initViews runs, then the field is prefilled. The order matters
     * because later listeners read these fields.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        this.toolbar = findViewById(R.id.toolbar);
        this.tvTitle = this.toolbar.findViewById(R.id.tv_title);
        this.etUsername = findViewById(R.id.et_Username);
        this.tvAppVersion = findViewById(R.id.tv_app_version);
        this.btnLogin = findViewById(R.id.btn_Login);
        this.webView = findViewById(R.id.webView_login);
        this.loginView = findViewById(R.id.loginView);
        initViews();
        // Prefills the field with the username stored by the last successful check-user answer.
        this.etUsername.setText(DeviceLockManager.getInstance(this, null).getUserName());

        this.toolbar.inflateMenu(R.menu.menu);
        this.toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Only the help item opens the server dialog, but returning true marks every menu
                // click as handled.
                if (menuItem.getItemId() == R.id.menu_help) {
                    showServerUrlDialog(LoginActivity.this);
                }
                return true;
            }
        });
        this.tvTitle.setText(R.string.Login_User_Title);

        this.tvAppVersion.setText(String.format("%s%s", getString(R.string.Title_AppVersion) + ": ", "3.1"));
        this.forgotPasswordTextView = findViewById(R.id.forgot_password_text_view_login_activity);
        // The link starts hidden; its click handler opens the forgot-password screen.
        this.forgotPasswordTextView.setVisibility(View.GONE);
        this.forgotPasswordTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, ForgotPasswordActivity.class));
            }
        });

        WebSettings webSettings = this.webView.getSettings();
        webSettings.setLoadsImagesAutomatically(true);
        // JavaScript is enabled for the sign-in page, while saving form data and passwords is
        // turned off below.
        webSettings.setJavaScriptEnabled(true);
        this.webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        this.webView.setWebChromeClient(new WebChromeClient());
        this.webView.getSettings().setSaveFormData(false);
        this.webView.getSettings().setSavePassword(false);
        this.webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                String cookie = CookieManager.getInstance().getCookie(url);
                if (cookie != null) {

                    if (cookie.contains("dl.access.token")) {
                        // Each value is the text after its name up to the next ";". For example,
                        // "x=1; dl.access.token=abc; dl.refresh.token=def; dl.message=hi" gives
                        // token abc, refresh token def and message hi.
                        String token = cookie.split("dl.access.token=")[1].split(";")[0];
                        String refreshToken = cookie.split("dl.refresh.token=")[1].split(";")[0];
                        String message = "";

                        // The message is optional: with no "dl.message=" the split gives one part
                        // and message stays "".
                        if (cookie.split("dl.message=").length>1) {
                            if ( cookie.split("dl.message=")[1].length()>0) {
                                message = cookie.split("dl.message=")[1].split(";")[0];
                            }
                        }

                        Logger.logInfo("test", "onPageFinished: MESSAGE :: " + message);

                        PreferenceStore.putString(context,
                                "ACCESS_TOKEN", SecurityUtils.aesEncryptString(token));
                        PreferenceStore.putString(context,
                                "REFRESH_TOKEN", SecurityUtils.aesEncryptString(refreshToken));
                        // The username comes from the email field, not from the cookie.
                        loginWithToken(etUsername.getText().toString().trim(),token);
                    }
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Logger.logInfo("test", "onPageStarted: " + url);

                // Shows the dialog only when it is not already up, so a chain of redirects does
                // not stack it; onPageFinished dismisses it.
                if (progressDialog != null && !progressDialog.isShowing()) {
                    progressDialog.setMessage(getString(R.string.Alert_Please_Wait));
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

                // Loads the requested URL in this same WebView, so navigation stays inside the
                // screen.
                view.loadUrl(request.getUrl().toString());
                return super.shouldOverrideUrlLoading(view, request);
            }
        });

        this.btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startLogin();
            }
        });

        // The location check runs at startup; the receiver is registered afterwards, once for the
        // life of the screen.
        checkLocationPermission();
        // Registered once, until the screen is destroyed.
        this.registerReceiver(this.closeAppsReceiver, createCloseAppsFilter());
    }

    /**
     * With the permission granted, asks LocationHelper for a fix and saves it; without it,
     * requestLocationPermission takes over.
     */
    private void checkLocationPermission() {
        // Check if the Location permission has been granted
        Logger.logWarning("test", "Checking Location permission.");
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Permission is already available, fetch the location
            Logger.logWarning("test", "Location permission has already been granted.");
            LocationHelper.findLocation(context, new LocationHelper.LocationCallback() {
                @Override
                public void onLocationReceived(Location location) {
                    Logger.logInfo("location.toString()", location.getLongitude() + "," + location.getLatitude());
                    // saveLocation takes latitude then longitude, while the log line prints
                    // longitude first.
                    PreferenceStore.saveLocation(context, location.getLatitude(), location.getLongitude());
                }
            });
        } else {
            // Permission is missing and must be requested.
            requestLocationPermission();
        }
    }

    /**
     * After validation there are three routes. FROM_REMOTE_CONFIG opens the sign-on tab with the
     * current ServerConfig. FROM_CUSTOM_URL first reloads the saved custom URLs, then opens the
     * tab. With neither flag set, checkDomain asks the server first. The remote flag is checked
     * first, and showServerUrlDialog always saves the two flags with opposite values.
     */
    private void startLogin() {

        if (validateEmail()) {

            if (PreferenceStore.getBoolean(context, "FROM_REMOTE_CONFIG")) {
                // Chrome Tab intent code
                String url = ServerConfig.ssoLoginUrl +
                        "?device=native" +
                        "&clientAppCode=" + ServerConfig.clientAppCode +
                        "&securityversion=" + ServerConfig.securityVersion +
                        "&email=" + Uri.encode(etUsername.getText().toString().trim()) +
                        "&schema=intent://" + getString(R.string.app_host_plus) + "/%23Intent;scheme=" + getString(R.string.app_scheme_plus) + ";package=" + getApplicationContext().getPackageName() + ";end";

                Logger.logInfo("test", url);
                // The username is stored before the app leaves for the tab, so it is available
                // when sign-in comes back.
                PreferenceStore.putString(context, "STR_USERNAME", etUsername.getText().toString().trim());
                openCustomTab(url);
            } else if (PreferenceStore.getBoolean(context, "FROM_CUSTOM_URL")) {
                // The ServerConfig URLs are static, so they are set again from the saved custom
                // values before the sign-on URL is built.
                ServerConfig.setBaseUrls(PreferenceStore.getString(context, "CUSTOM_BASE_DOMAIN_URL"),
                        PreferenceStore.getString(context, "CUSTOM_BASE_DOMAIN_URL_SSO"));
                String url = "" + ServerConfig.ssoLoginUrl +
                        "?device=native" +
                        "&clientAppCode=" + ServerConfig.clientAppCode +
                        "&securityversion=" + ServerConfig.securityVersion +
                        "&email=" + Uri.encode(etUsername.getText().toString().trim()) +
                        "&schema=intent://" + getString(R.string.app_host_plus) + "/%23Intent;scheme=" + getString(R.string.app_scheme_plus) + ";package=" + getApplicationContext().getPackageName() + ";end";

                Logger.logInfo("test", url);
                PreferenceStore.putString(context, "STR_USERNAME", etUsername.getText().toString().trim());
                openCustomTab(url);
            } else {
                checkDomain(etUsername.getText().toString().trim());
            }
        }
    }

    public void showServerUrlDialog(Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams") View dialoglayout = inflater.inflate(R.layout.alert_enter_server_url, null);
        final EditText urlEditText = dialoglayout.findViewById(R.id.et_server_url);
        if (!PreferenceStore.getString(context, "CUSTOM_BASE_DOMAIN_URL_SSO").equals(""))
            urlEditText.setText(PreferenceStore.getString(context, "CUSTOM_BASE_DOMAIN_URL_SSO").split("/Account")[0]);
        urlEditText.setTypeface(Typeface.DEFAULT);
        builder.setView(dialoglayout);
        builder.setCancelable(false);
        builder.setPositiveButton("SAVE", null);
        builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        serverUrlDialog = builder.create();
        // Opens the soft keyboard together with the dialog.
        serverUrlDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        serverUrlDialog.show();
        serverUrlDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field resets ServerConfig to its defaults, switches back to the
                // remote-config route and clears both saved custom URLs.
                if (urlEditText.getText().length() == 0) {
                    ServerConfig.setBaseUrls(null, null);

                    PreferenceStore.putBoolean(context, "FROM_CUSTOM_URL", false);
                    PreferenceStore.putBoolean(context, "FROM_REMOTE_CONFIG", true);

                    PreferenceStore.putString(context, "CUSTOM_BASE_DOMAIN_URL_SSO", "");
                    PreferenceStore.putString(context, "CUSTOM_BASE_DOMAIN_URL", "");
                } else {
                    if (urlEditText.getText().toString().startsWith("http://") ||
                            urlEditText.getText().toString().startsWith("https://")) {
                        ServerConfig.setBaseUrls(urlEditText.getText().toString() + "/" + "UACService.svc/webHttp/v2/",
                                urlEditText.getText().toString() + "/" + "Account/Login");
                        PreferenceStore.putString(context, "CUSTOM_BASE_DOMAIN_URL", urlEditText.getText().toString() + "/" + "UACService.svc/webHttp/v2/");
                        PreferenceStore.putString(context, "CUSTOM_BASE_DOMAIN_URL_SSO", urlEditText.getText().toString() + "/" + "Account/Login");
                        PreferenceStore.putBoolean(context, "FROM_CUSTOM_URL", true);
                        PreferenceStore.putBoolean(context, "FROM_REMOTE_CONFIG", false);
                    } else {
                        urlEditText.setError("Enter Valid URL");
                        // Returning early skips the dismiss, so the user can correct the URL.
                        return;
                    }
                }
                serverUrlDialog.dismiss();
            }
        });
    }

    /**
     * Builds the lookup URL from the BASE_URL resource with every "v2/" removed, so a base ending
     * ".../v2/" gives ".../CheckDomain?email=a%40b.com". CheckDomainErrorListener keeps the email
     * so the lookup can be retried.
     */
    void checkDomain(final String strEmail) {

        final String tag_string_req = ServerConfig.loginTag;
        final String EMAIL_KEY = "email";

        String url = Uri.parse(getString(R.string.BASE_URL).replace("v2/", "") + "CheckDomain?")
                .buildUpon()
                .appendQueryParameter(EMAIL_KEY, strEmail)
                .toString();
        Logger.logInfo("test", url);

        progressDialog.setMessage(getResources().getString(R.string.Loading));
        progressDialog.setCancelable(false);
        progressDialog.show();

        // Request a string response from the provided URL.
        CheckDomainRequest stringRequest = new CheckDomainRequest(0, url, new AnswerListener() {
            @Override
            public void onResponse(String response) {
                SecurityUtils.retryCount = 0;
                // Unlike loginWithToken, the dialog is dismissed before handling, because handling
                // opens a custom tab and this screen stays alive.
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
                handleCheckDomainResponse(response);
            }
        }, new CheckDomainErrorListener(this, strEmail));

        // Add the request to the RequestQueue.
        AppController.getInstance().addToRequestQueueWithTag(stringRequest, tag_string_req);

    }

    /**
     * Styles the tab with the primary colour, a title and slide animations, and marks a sign-in as
     * pending just before launching.
     */
    void openCustomTab(String url) {
        CustomTabColorSchemeParams.Builder builder = new CustomTabColorSchemeParams.Builder();
        // set toolbar colors
        builder.setToolbarColor(getColor(R.color.colorPrimary_plus));
        CustomTabsIntent.Builder intentBuilder = new CustomTabsIntent.Builder();
        intentBuilder.setDefaultColorSchemeParams(builder.build());
        intentBuilder.setShowTitle(true);
        // set enter and exit animations
        intentBuilder.setStartAnimations(this, R.anim.slide_in_right, R.anim.slide_out_left);
        intentBuilder.setExitAnimations(this, R.anim.slide_in_left, R.anim.slide_out_right);

        CustomTabsIntent intent = intentBuilder.build();
        // The tab's activity is not kept in the history stack once the user leaves it.
        intent.intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

        // launch the link; Splash takes the tokens that its answer hands back
        PreferenceStore.putBoolean(this, "SIGN_IN_PENDING", true);
        intent.launchUrl(this, Uri.parse(url));
    }

    /**
     * Only the first CheckDomainAnswer node is read. A missing or empty ServerAddress falls back
     * to the defaults; otherwise the service paths are appended to it. It then builds the same
     * sign-on URL as startLogin.
     */
    void handleCheckDomainResponse(String response) {
        Logger.logDebug("RELATED TO API", response);
        XmlParser xmlparser = new XmlParser();
        Document doc = xmlparser.parseXml(response);
        NodeList nl = doc.getElementsByTagName("CheckDomainAnswer");

        String serverAddress = xmlparser.getChildText((Element) nl.item(0), "ServerAddress");

        if (serverAddress == null || serverAddress.equals("")) {
            ServerConfig.setBaseUrls(null, null);
            // Saves whatever values setBaseUrls(null, null) leaves in ServerConfig.
            PreferenceStore.putString(context, "BASE_DOMAIN_URL", ServerConfig.baseDomainUrl);
            PreferenceStore.putString(context, "BASE_DOMAIN_URL_SSO", ServerConfig.ssoLoginUrl);
        } else {
            ServerConfig.setBaseUrls(serverAddress + "UACService.svc/webHttp/v2/", serverAddress + "Account/Login");
            PreferenceStore.putString(context, "BASE_DOMAIN_URL", serverAddress + "UACService.svc/webHttp/v2/");
            PreferenceStore.putString(context, "BASE_DOMAIN_URL_SSO", serverAddress + "Account/Login");
        }

        String url = ServerConfig.ssoLoginUrl +
                "?device=native" +
                "&clientAppCode=" + ServerConfig.clientAppCode +
                "&securityversion=" + ServerConfig.securityVersion +
                "&email=" + Uri.encode(etUsername.getText().toString().trim()) +
                "&schema=intent://" + getString(R.string.app_host_plus) + "/%23Intent;scheme=" + getString(R.string.app_scheme_plus) + ";package=" + getApplicationContext().getPackageName() + ";end";

        Logger.logInfo("test", url);
        PreferenceStore.putString(context, "STR_USERNAME", etUsername.getText().toString().trim());
        openCustomTab(url);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing the dialog here keeps Android from reporting a leaked window for a dialog
        // still showing as the activity goes.
        if (progressDialog.isShowing())
            progressDialog.dismiss();
        // Unregistering a receiver that is not registered throws IllegalArgumentException, so the
        // call is wrapped and the exception is only printed.
        try {
            unregisterReceiver(closeAppsReceiver);
        } catch (Exception ex) { ex.printStackTrace(); }

        this.webView.clearCache(true);
        this.webView.clearHistory();
        // Removes all cookies and flushes them, so the token cookies do not outlast this screen.
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();
        // If no check-user answer was handled, for example when the user backs out without signing
        // in, the whole process ends. After a successful login, finish() leads here with a
        // non-null list, which is only cleared.
        if (this.deviceList == null)
            Process.killProcess(Process.myPid());
        else
            this.deviceList = null;

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {

        // 0 is the location permission request code
        if (requestCode == 0) {
            // Code 0 is the value requestLocationPermission uses.
            Logger.logWarning("test", "Received response for Location permission request.");

            // Check if the only required permission has been granted
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Location permission has been granted, fetch the location
                Logger.logWarning("test", "LOCATION permission has now been granted..");
                // Exactly one granted result triggers the same location fetch as
                // checkLocationPermission; a denial is only logged.
                LocationHelper.findLocation(context, new LocationHelper.LocationCallback() {
                    @Override
                    public void onLocationReceived(Location location) {
                        Logger.logInfo("location.toString()", location.getLongitude() + "," + location.getLatitude());
                        PreferenceStore.saveLocation(context, location.getLatitude(), location.getLongitude());
                    }
                });
            } else {
                Logger.logWarning("test", "LOCATION permission was NOT granted.");

            }

        } else {
            // Other request codes go to the default handling.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

}
