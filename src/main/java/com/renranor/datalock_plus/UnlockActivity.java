/*
 * Runs a password screen that unlocks or re-authenticates one Bluetooth drive, chosen by the "Mac"
 * intent extra, through a bound scanning service whose shared device list every step reads by
 * index. When the service connects, the views are wired up, and a remembered password or a
 * biometric prompt may start the flow. validateAndProceed shows a progress dialog and calls
 * loadDeviceInfo, which fetches country code and IP and then runs DriveInfoRequest to get the
 * drive's server policy, store it and, if unlocking is allowed, tell the service to unlock. The
 * device's replies come back as broadcasts to statusReceiver, which closes the screen or shows
 * alerts and sends an operation log. The Handler, the flags isUnlock and firstUnlockAttempt, and
 * the static activeInstance link the background steps to the UI.
 */
package com.renranor.datalock_plus;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.biometric.BiometricPrompt;

import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import com.renranor.datalock_plus.util.NetworkUtils;
import com.renranor.datalock_resources.AnswerListener;
import com.renranor.datalock_resources.CheckDomainRequest;
import com.renranor.datalock_resources.ErrorCallback;
import com.renranor.datalock_resources.device.DeviceData;
import com.renranor.datalock_resources.endpoints.ServerConfig;
import com.renranor.datalock_resources.endpoints.XmlParser;
import com.renranor.datalock_resources.services.BluetoothScanQueueService;
import com.renranor.datalock_resources.utils.DeviceLockManager;
import com.renranor.datalock_resources.utils.Logger;
import com.renranor.datalock_resources.utils.PreferenceStore;
import com.renranor.datalock_resources.utils.SecurityUtils;
import com.google.android.gms.maps.model.LatLng;
import com.securedatalock_plus.R;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class UnlockActivity extends AppCompatActivity {

    /**
     * Per-address settings object obtained in onCreate; a successful login writes the trimmed
     * password here, and onLoginCallback reads it back after a biometric match.
     */
    DeviceLockManager deviceSettings;
    /**
     * Static reference set in onCreate to the newest screen; inner classes and helper calls use it
     * as their Context, and getInstance returns it.
     */
    private static UnlockActivity activeInstance;
    private static final String TAG = UnlockActivity.class.getName();
    /**
     * Address from the "Mac" extra; every device lookup goes through indexOfDevice(macAddress,
     * null), and broadcasts carrying another address are ignored.
     */
    private String macAddress;
    private BluetoothScanQueueService bluetoothService;
    /**
     * The service's device list, taken when the service connects; as a copy-on-write list, reads
     * here do not clash with changes made on other threads.
     */
    private CopyOnWriteArrayList<DeviceData> myBluetoothDevices;
    private Toolbar toolbar;
    private TextView label, txtDeviceName, txtFWVersion, txtResetDevice;
    private EditText txtPassword;
    /**
     * Starts from the "isUnlock" extra and picks the unlock or re-authenticate layout in setupUi;
     * it is passed inverted as the last argument of secureUnlock, set true by progress and
     * end-of-progress broadcasts, and cleared after a failed attempt.
     */
    public boolean isUnlock;
    private Button btnReconnect;
    private ImageButton btnUnlock;
    private TextView txtForgotPassword;
    /**
     * Created in onCreate and created again in findViews, so after the service connects every show
     * and dismiss acts on the second dialog.
     */
    ProgressDialog pDialog;
    BiometricPrompt.PromptInfo biometricInfo;
    /**
     * Runs each command on the UI thread; BiometricPrompt delivers its callbacks through it, and
     * those callbacks post their follow-up runnables through it as well.
     */
    final Executor executor = new Executor() {
        @Override
        public void execute(Runnable command) {
            runOnUiThread(command);
        }
    };

    final Runnable onError = new Runnable() {
        @Override
        public void run() {
            // do nothing
        }
    };

    final Runnable onFailed = new Runnable() {
        @Override
        public void run() {
            // do nothing
        }
    };

    /**
     * Built with the no-argument constructor while the activity is constructed, so it uses that
     * thread's Looper; background code sends it 1 to show the unauthorized-unlock alert, 2 to show
     * a non-cancelable loading dialog, and 3 to dismiss the dialog if it is showing; other codes
     * are passed on unchanged.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    SecurityUtils.showAlert(getResources().getString(R.string.Alert_Sorry_Title), getResources().getString(R.string.Alert_Unauthorized_Unlock_Message), getResources().getString(R.string.Alert_Ok), false, activeInstance);
                    break;
                case 2:
                    pDialog.setMessage(getResources().getString(R.string.Loading));
                    pDialog.setCancelable(false);
                    pDialog.show();
                    break;
                case 3:
                    if (pDialog.isShowing())
                        pDialog.dismiss();
                    break;
            }
            super.handleMessage(msg);
        }
    };
    /**
     * Set true by each button press; the failed-login branch in statusReceiver needs it true and
     * clears it, so repeated status broadcasts raise one alert per attempt.
     */
    boolean firstUnlockAttempt = true;
    /**
     * Not changed in this class; while it is true, sendOperationLog returns at once when no
     * network is available.
     */
    private boolean retryEnabled = true;

    /**
     * Runs after a biometric match: fills the field with the stored password, puts the cursor at
     * its end, and starts validation only when the device's role is owner.
     */
    final Runnable onLoginCallback = new Runnable() {
        @Override
        public void run() {
            txtPassword.setText(deviceSettings.getPassword());
            txtPassword.setSelection(deviceSettings.getPassword().length());
            int deviceIndex = bluetoothService.indexOfDevice(macAddress, null);
            if (myBluetoothDevices.get(deviceIndex).isRoleOwner()) {
                validateAndProceed();
            }
        }
    };
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The service is bound in onCreate with BIND_AUTO_CREATE; the binder is cast to the
            // service's LocalBinder to reach the instance and its device list.
            bluetoothService = ((BluetoothScanQueueService.LocalBinder) iBinder).getService();
            myBluetoothDevices = bluetoothService.getDevices();
            // findViews and setupUi read the device list, so these calls must follow the two
            // assignments above.
            findViews();
            setupListeners();
            onServiceReady();
            // Registered once, when what it uses exists, until the screen is destroyed.
            registerReceiver(statusReceiver, createStatusIntentFilter());
            // The remembered password is stored under "STR_REMEMBER_" plus the address with colons
            // stripped; when one exists it fills the field and, for an owner, marks the entry
            // updating rather than syncing before validating.
            String pswd = PreferenceStore.getString(activeInstance, "STR_REMEMBER_" + SecurityUtils.stripColons(macAddress));
            if (pswd.length() > 0) {
                txtPassword.setText(pswd);
                txtPassword.setSelection(pswd.length());
                int deviceIndex = bluetoothService.indexOfDevice(macAddress, null);
                if (myBluetoothDevices.get(deviceIndex).isRoleOwner()) {
                    myBluetoothDevices.get(deviceIndex).setUpdating(true);
                    myBluetoothDevices.get(deviceIndex).setSyncing(false);
                    validateAndProceed();
                }
            }
            // Biometric login is offered when it is enabled for this address and the device can
            // use it; it is checked separately, so the prompt can appear even after the
            // remembered-password path has already started.
            if (PreferenceStore.getBoolean(activeInstance, "STR_TOUCH_ID_" + SecurityUtils.stripColons(macAddress))) {
                if (SecurityUtils.canUseBiometrics(UnlockActivity.this))
                    biometricPrompt.authenticate(biometricInfo);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    };
    BiometricPrompt biometricPrompt;
    public boolean driveNotInstalled;

    /**
     * Lists the five actions statusReceiver branches on: progress updates, status updates,
     * disconnects, and the two close requests.
     */
    private static IntentFilter createStatusIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.renranor.datalock_bt.ACTION_UPDATE_UI_UNLOCK_PWD_SCREEN");
        intentFilter.addAction("com.renranor.datalock_bt.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.renranor.datalock_bt.ACTION_STATUS_UPDATED");
        intentFilter.addAction("com.renranor.datalock_admin.ACTION_CLOSEOTHERAPPS");
        intentFilter.addAction("com.renranor.datalock_plus.ACTION_CLOSEOTHERAPPS");
        return intentFilter;
    }

    /**
     * Returns the screen most recently created, or null before any onCreate has run.
     */
    public static UnlockActivity getInstance() {
        return activeInstance;
    }

    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.renranor.datalock_bt.ACTION_UPDATE_UI_UNLOCK_PWD_SCREEN".equals(action)) {
                try {
                    // With showProgress true, a message equal to the unlocking string shows
                    // "authenticating" and sets isUnlock the first time, then "unlocking" on the
                    // next such broadcast; any other message is shown as is; a null message throws
                    // and is printed by the catch below.
                    boolean showProgress = intent.getBooleanExtra("com.renranor.datalock_bt.EXTRA_UI_COMPONENT_PROGRESS_DIALOG", false);
                    String progressDialogMessage = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_UI_COMPONENT_PROGRESS_DIALOG_MESSAGE");
                    if (showProgress) {
                        if (progressDialogMessage.equals(getString(R.string.unlocking_device))) {
                            if (isUnlock)
                                pDialog.setMessage(getString(R.string.unlocking_device));
                            else {
                                isUnlock = true;
                                pDialog.setMessage(getString(R.string.authenticating_device));
                            }
                        } else
                            pDialog.setMessage(progressDialogMessage);

                        pDialog.setCancelable(false);
                        pDialog.show();

                    } else {

                        // When the progress ends, a device under tamper alert is disconnected;
                        // otherwise isUnlock is set and driveNotInstalled is armed for the status
                        // branch.
                        if (pDialog.isShowing())
                            pDialog.dismiss();
                        int position = bluetoothService.indexOfDevice(macAddress, null);
                        if (myBluetoothDevices.get(position).isTamperAlert())
                            bluetoothService.disconnect(macAddress);
                        else {
                            isUnlock = true;
                            driveNotInstalled = true;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if ("com.renranor.datalock_bt.ACTION_STATUS_UPDATED".equals(action)) {
                try {
                    // Opcode and result are the first two status bytes read from the device entry,
                    // not from the intent; the index is found before the address check, and any
                    // exception, such as a null address extra, is logged by the catch below.
                    int deviceIndex = bluetoothService.indexOfDevice(macAddress, null);

                    int opcode = myBluetoothDevices.get(deviceIndex).getStatusBytes()[0];
                    int result = myBluetoothDevices.get(deviceIndex).getStatusBytes()[1];
                    Logger.logInfo("TAG", "onReceive: .." + opcode + "...." + result);
                    final String address = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_ADDRESS");
                    if (address.equals(macAddress)) {
                        // Result byte 0 with the device logged in counts as success; the trimmed
                        // password is saved on the device entry and in deviceSettings before the
                        // screen closes.
                        if (myBluetoothDevices.get(deviceIndex).getStatusBytes()[1] == 0 &&
                                myBluetoothDevices.get(deviceIndex).isLoggedIn()) {

                            /* Login Successful */
                            if (pDialog.isShowing())
                                pDialog.dismiss();
                            // finish() does not return from this method, so the checks after this
                            // chain still run for the same broadcast.
                            myBluetoothDevices.get(deviceIndex).setPassword(txtPassword.getText().toString().trim());
                            deviceSettings.setPassword(txtPassword.getText().toString().trim());
                            Logger.logInfo(TAG, "PASSWORD :: ****");
                            finish();
                        } else if (myBluetoothDevices.get(deviceIndex).getStatusBytes()[0] == 23
                                && myBluetoothDevices.get(deviceIndex).getStatusBytes()[1] == 4
                                && myBluetoothDevices.get(deviceIndex).getExpectedCount() > 0
                                && isUnlock && firstUnlockAttempt) {
                            // Both flags are cleared so later broadcasts with the same bytes raise
                            // no second alert; the next button press resets firstUnlockAttempt,
                            // and the next progress broadcast with the unlocking message shows
                            // "authenticating" again.
                            isUnlock = false;
                            firstUnlockAttempt = false;
                            if (pDialog.isShowing())
                                pDialog.dismiss();

                            /* Login Failed Alert */
                            if (myBluetoothDevices.get(deviceIndex).getExpectedCount() == 10) {
                                // The serial number is read from the entry for the broadcast's
                                // address, which equals macAddress here, so it is the entry at
                                // deviceIndex.
                                OperationLogTask userTask = new OperationLogTask(PreferenceStore.getString(activeInstance, "STR_USERNAME"), bluetoothService.getDevices().get(bluetoothService.indexOfDevice(address, null)).getSerialNumber(), address, getString(R.string.Drive_Need_Provision), ServerConfig.operationUnlock);
                                // The log is sent from a new thread, and start() returns at once,
                                // so the alert below does not wait for it.
                                Thread thread = new Thread(new Runnable() {
                                    @Override
                                    public void run() {

                                        userTask.sendOperationLog();
                                    }
                                });
                                thread.start();

                                SecurityUtils.showAlert(getString(R.string.incorrect_password_title), getString(R.string.Drive_Need_Provision), null, false, activeInstance);
                            } else {

                                // The status text here is built the same way as the alert text
                                // below, so the server log and the alert match.
                                OperationLogTask userTask = new OperationLogTask(PreferenceStore.getString(activeInstance, "STR_USERNAME"), bluetoothService.getDevices().get(bluetoothService.indexOfDevice(address, null)).getSerialNumber(), address, String.format(getString(R.string.Remaining_Attempts), myBluetoothDevices.get(bluetoothService.indexOfDevice(address, null)).getExpectedCount()), ServerConfig.operationUnlock);
                                Thread thread = new Thread(new Runnable() {
                                    @Override
                                    public void run() {

                                        userTask.sendOperationLog();
                                    }
                                });
                                thread.start();
                                SecurityUtils.showAlert(getString(R.string.incorrect_password_title), String.format(getString(R.string.Remaining_Attempts), myBluetoothDevices.get(deviceIndex).getExpectedCount()), null, false, activeInstance);
                            }
                        } else if (myBluetoothDevices.get(deviceIndex).getExpectedCount() == 0 && driveNotInstalled) {
                            SecurityUtils.showAlert("", getString(R.string.drive_not_installed), null, false, activeInstance);
                            driveNotInstalled = false;
                            if (pDialog.isShowing())
                                pDialog.dismiss();
                        }

                        // Independent of the chain above, so opcode 40 with result 2 shows the
                        // reset-failed alert whichever branch ran before.
                        if (myBluetoothDevices.get(deviceIndex).getStatusBytes()[0] == 40
                                && myBluetoothDevices.get(deviceIndex).getStatusBytes()[1] == 2) {
                            Logger.logInfo("TAG", "onReceive: ...insdie");
                            if (pDialog.isShowing())
                                pDialog.dismiss();

                            SecurityUtils.showAlert("", getString(R.string.Message_Reset_Failed_Verify_SN), null, false, activeInstance);
                        }
                        // The empty statement keeps the screen open while the result byte is 4 or
                        // the device is under tamper alert, locked or verified; in any other case,
                        // for example result 0 with none of those flags, the dialog is dismissed
                        // and the screen closes.
                        if (myBluetoothDevices.get(deviceIndex).getStatusBytes()[1] == 4 ||
                                myBluetoothDevices.get(deviceIndex).isTamperAlert() ||
                                myBluetoothDevices.get(deviceIndex).isLocked() ||
                                myBluetoothDevices.get(deviceIndex).isVerifiedFlag())
                            ;
                        else {
                            if (pDialog.isShowing())
                                pDialog.dismiss();
                            finish();
                        }
                    }
                } catch (Exception e) {
                    Logger.logInfo("Exception Raised", e.toString());
                }
            } else if ("com.renranor.datalock_bt.ACTION_GATT_DISCONNECTED".equals(action)) {
                // Disconnects are ignored while the device entry is not enabled; for this address
                // the service reconnects and the screen closes, and any exception closes the
                // screen too.
                if (!myBluetoothDevices.get(bluetoothService.indexOfDevice(macAddress, null)).isEnabled())
                    return;
                try {
                    final String address = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_ADDRESS");
                    if (address.equals(macAddress)) {
                        bluetoothService.connect(macAddress);
                        finish();
                    }
                    return;
                } catch (Exception e) {
                    finish();
                }
            } else if ("com.renranor.datalock_admin.ACTION_CLOSEOTHERAPPS".equals(action) || "com.renranor.datalock_plus.ACTION_CLOSEOTHERAPPS".equals(action))
                finish();

        }
    };

    private void onServiceReady() {
    }

    /**
     * Trims before measuring, so a field of spaces counts as empty: it gets the Label_Password
     * string as its error and false is returned; otherwise the error is cleared and true is
     * returned.
     */
    private boolean isPasswordValid() {
        boolean cancel = false;
        final int passLength = txtPassword.getText().toString().trim().length();
        if (passLength == 0) {
            txtPassword.setError(getString(R.string.Label_Password));
            cancel = true;
        }
        if (cancel) {
            return false;
        } else {
            txtPassword.setError(null);
            return true;
        }
    }

    /**
     * The toolbar's navigation icon routes here, so both back paths close the screen the same way.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.securedatalock_plus.R.layout.activity_unlock);
        // The prompt needs the activity attached, so it is made here rather than with the fields.
        biometricPrompt = new BiometricPrompt(UnlockActivity.this, executor,
            new BiometricPrompt.AuthenticationCallback() {
                @Override
                public void onAuthenticationError(int errorCode, CharSequence errString) {
                    super.onAuthenticationError(errorCode, errString);
                    // Pressing the negative button, labelled with the password string, also
                    // arrives as an error; the prompt is cancelled so the typed-password path can
                    // be used.
                    biometricPrompt.cancelAuthentication();
                    executor.execute(onError);
                }

                @Override
                public void onAuthenticationFailed() {
                    super.onAuthenticationFailed();
                    // A failed match leaves the prompt open for another try; the posted runnable
                    // does nothing.
                    executor.execute(onFailed);
                }

                @Override
                public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                    super.onAuthenticationSucceeded(result);
                    // Marks the entry syncing rather than updating before onLoginCallback runs on
                    // the UI thread through the executor.
                    myBluetoothDevices.get(bluetoothService.indexOfDevice(macAddress, null)).setSyncing(true);
                    myBluetoothDevices.get(bluetoothService.indexOfDevice(macAddress, null)).setUpdating(false);
                    executor.execute(onLoginCallback);
                }
            });
        // Set before the ProgressDialog below, which uses it as its Context.
        activeInstance = this;
        macAddress = getIntent().getStringExtra("Mac");
        // Defaults to false, which gives the re-authenticate layout.
        isUnlock = getIntent().getBooleanExtra("isUnlock", false);
        pDialog = new ProgressDialog(activeInstance);
        deviceSettings = DeviceLockManager.getInstance(this, macAddress);
        BiometricPrompt.PromptInfo.Builder builder = new BiometricPrompt.PromptInfo.Builder();
        builder.setDescription(getString(com.securedatalock_plus.R.string.Alert_Biometric_Device_Owner));
        builder.setNegativeButtonText(getString(com.securedatalock_plus.R.string.Label_Password));
        builder.setTitle(getString(com.securedatalock_plus.R.string.TouchId_Title));
        builder.setSubtitle(getString(com.securedatalock_plus.R.string.Alert_Biomatric_Desc));
        // Built before binding, because the connection callback may call authenticate with this
        // info.
        biometricInfo = builder.build();
        // Binding comes last because onServiceConnected uses the address, settings, dialog and
        // prompt info set above.
        bindService(new Intent(this, BluetoothScanQueueService.class), serviceConnection, BIND_AUTO_CREATE);
    }

    /**
     * Holds the values for one drive-status query; requestDriveInfo sends it, and
     * parseDriveSettings acts on the XML reply.
     */
    private class DriveInfoRequest {
        String username;

        String passwordHash;

        String driveKey;

        String macAddress;
        String latitude;
        String countryCode;
        String ipAddress;

        public DriveInfoRequest(String username, String passwordHash, String driveKey, String macAddress, String latitude, String longitude, String countryCode, String ipAddress) {
            this.username = username;
            this.passwordHash = passwordHash;
            this.driveKey = driveKey;
            this.macAddress = macAddress;
            this.latitude = latitude;
            this.longitude = longitude;
            this.countryCode = countryCode;
            this.ipAddress = ipAddress;
        }

        String longitude;


        public void requestDriveInfo() {
            String tag_string_req = ServerConfig.checkDriveStatusTag;

            try {
                // Username and password hash are URI-encoded, the drive key is sent as the SHA-1
                // hex of a fixed prefix plus the key, and latitude, longitude, country code and IP
                // are appended as given.
                String url = ServerConfig.checkDriveStatusUrl +
                        "login=" + Uri.encode(username) + "&passwordHash=" + Uri.encode(passwordHash)
                        + "&driveHash=" + SecurityUtils.sha1Hex("UAC_DI_1_0|" + driveKey)
                        + "&lat=" + latitude + "&long=" + longitude + "&countryCode=" + countryCode
                        + "&ipaddress=" + ipAddress + "&clientAppCode=" + ServerConfig.clientAppCode
                        + "&security=" + ServerConfig.securityVersion;

                // method 0 is GET
                CheckDomainRequest strReq = new CheckDomainRequest(0,
                        url, new AnswerListener() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // Resets the shared retry count before parsing; an exception while
                            // parsing is printed and the reply is dropped.
                            SecurityUtils.retryCount = 0;
                            parseDriveSettings(response, macAddress);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Dismisses the dialog and lets handleConnectionError decide; its retry
                        // callback repeats the whole request with the same values.
                        pDialog.dismiss();
                        SecurityUtils.handleConnectionError(UnlockActivity.this, error, new ErrorCallback() {
                            @Override
                            public void onRetry() {
                                requestDriveInfo();
                            }
                        });
                    }
                }) {

                    @Override
                    public Map<String, String> getHeaders() {

                        HashMap<String, String> headers = new HashMap<String, String>();

                        // Volley asks for headers when the request is sent, so the bearer token is
                        // read at that moment, not when the request is built.
                        headers.put("Authorization", "Bearer " + LoginActivity.accessToken);

                        return headers;
                    }

                };

                // Adding request to request queue
                AppController.getInstance().addToRequestQueueWithTag(strReq,
                        tag_string_req);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        private void parseDriveSettings(String response, String macAddress) {
            Logger.logDebug("RELATED TO API", "Drive status received");
            // Records that the server was called for this address before parsing, so the flag is
            // set even if parsing later throws.
            PreferenceStore.putBoolean(activeInstance, "BOOL_IS_SERVER_CALLED_ON_DISCOVERED_" + macAddress, true);

            XmlParser parser = new XmlParser();
            Document xml = parser.parseXml(response);

            // Each top-level child overwrites all six values, so the last child's values are kept;
            // with no children the flags stay false and both passwords stay empty.
            NodeList nodeList = xml.getChildNodes();
            boolean isAdminUnlockRequired = false, isAllowUnlock = false,
                    isDriveResetRequired = false, isOfflineMode = false;
            String driveAdminPassword = "", driveUserPassword = "";

            for (int i = 0; i < nodeList.getLength(); i++) {
                isAdminUnlockRequired = parser.getChildText((Element) nodeList.item(i), "AdminUnlockRequired").equalsIgnoreCase("true");
                isAllowUnlock = parser.getChildText((Element) nodeList.item(i), "AllowUnlock").equalsIgnoreCase("true");
                isDriveResetRequired = parser.getChildText((Element) nodeList.item(i), "DriveResetRequired").equalsIgnoreCase("true");
                isOfflineMode = parser.getChildText((Element) nodeList.item(i), "OfflineMode").equalsIgnoreCase("true");
                driveAdminPassword = parser.getChildText((Element) nodeList.item(i), "DriveAdminPassword");
                driveUserPassword = parser.getChildText((Element) nodeList.item(i), "DriveUserPassword");
            }

            Logger.logInfo("RELATED TO API", "AdminUnlockRequired: " + isAdminUnlockRequired);
            Logger.logInfo("RELATED TO API", "AllowUnlock: " + isAllowUnlock);
            Logger.logInfo("RELATED TO API", "DriveResetRequired: " + isDriveResetRequired);
            Logger.logInfo("RELATED TO API", "OfflineMode: " + isOfflineMode);
            // Passwords are logged as stars when present and as an empty string when null or
            // empty.
            Logger.logInfo("RELATED TO API", "DriveAdminPassword: " + (driveAdminPassword == null || driveAdminPassword.isEmpty() ? "" : "****"));
            Logger.logInfo("RELATED TO API", "DriveUserPassword: " + (driveUserPassword == null || driveUserPassword.isEmpty() ? "" : "****"));

            // The settings are stored for this address before any unlock decision is made.
            PreferenceStore.saveDriveSettings(activeInstance, macAddress,
                    isAdminUnlockRequired, isAllowUnlock, isDriveResetRequired,
                    isOfflineMode, driveAdminPassword, driveUserPassword);
            int deviceIndex = bluetoothService.indexOfDevice(macAddress, null);

            // Offline mode makes sure the pin flag is "p"; online mode turns an existing "p" into
            // "P"; flags that already match are left alone.
            String keyCheckChar = SecurityUtils.getKeyCheckChar(myBluetoothDevices.get(deviceIndex).getDeviceName());
            boolean pinStatusUpdatedAlready = keyCheckChar.equals("p");

            if (isOfflineMode) {
                if (!pinStatusUpdatedAlready)
                    myBluetoothDevices.get(deviceIndex).setPinFlag("p");
            } else {
                if (pinStatusUpdatedAlready)
                    myBluetoothDevices.get(deviceIndex).setPinFlag("P");
            }

            // Message 3 dismisses the loading dialog through the handler before the unlock
            // decision.
            Message msg = handler.obtainMessage();
            msg.what = 3;
            handler.sendMessage(msg);

            // Unlocking goes ahead when no reset is required or the admin password is empty; for
            // example, reset true with an empty admin password proceeds, while reset true with a
            // non-empty one stops here with the dialog already dismissed.
            if (!isDriveResetRequired || driveAdminPassword.length() <= 0) {
                if (isAllowUnlock) {
                    // The incremented counter is passed as text to secureUnlock together with the
                    // trimmed password, and !isUnlock selects the re-authenticate mode.
                    int counter = myBluetoothDevices.get(deviceIndex).incrementCounter(activeInstance, activeInstance.getResources().getString(R.string.app_name_plus));
                    Logger.logInfo("TAG", "onClick: ...." + myBluetoothDevices.get(deviceIndex).getCounter(activeInstance, activeInstance.getResources().getString(R.string.app_name_plus)));
                    bluetoothService.secureUnlock(macAddress, myBluetoothDevices.get(deviceIndex).getHardwareVersion(), "" + counter, txtPassword.getText().toString().trim(), false, !isUnlock);

                } else {
                    // When the server refuses the unlock, message 1 shows the unauthorized-unlock
                    // alert.
                    Message message = handler.obtainMessage();
                    message.what = 1;
                    handler.sendMessage(message);
                }
            }
        }
    }

    /**
     * Holds one operation log entry; the address passed to the constructor is not kept.
     */
    public class OperationLogTask {
        String username;

        String serialNumber;

        String status;
        String operationName;

        public OperationLogTask(String username, String serialNumber, String macAddress, String status, String operationName) {
            this.username = username;
            this.serialNumber = serialNumber;
            this.status = status;
            this.operationName = operationName;
        }

        public void sendOperationLog() {
            // With retryEnabled true, no network means nothing is sent and no retry is queued.
            if (!NetworkUtils.isNetworkAvailable(getApplicationContext()) && retryEnabled) {
                return;
            }
            String tag_string_req = ServerConfig.checkDriveStatusTag;

            // The URL carries the stored location, the hashed serial number and the status with
            // spaces replaced by %20; its client code comes from AppController.appGuid, while
            // DriveInfoRequest uses ServerConfig.clientAppCode.
            LatLng latLng = PreferenceStore.getLocation(activeInstance);
            try {
                String url = ServerConfig.operationLogUrl +
                        "login=" + Uri.encode(username) + "&driveHash=" + SecurityUtils.sha1Hex("UAC_DI_1_0|" + serialNumber)
                        + "&operationName=" + operationName + "&lat=" + latLng.latitude + "&long=" + latLng.longitude
                        + "&operationStatus=" + status.replace(" ", "%20")
                        + "&clientAppCode=" + AppController.appGuid
                        + "&security=" + ServerConfig.securityVersion;

                // method 0 is GET
                CheckDomainRequest strReq = new CheckDomainRequest(0,
                        url, new AnswerListener() {
                    @Override
                    public void onResponse(String response) {
                        // The reply body is not used; a reply only resets the shared retry count.
                        SecurityUtils.retryCount = 0;
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // An error also dismisses the loading dialog, and the retry callback
                        // resends the same log entry.
                        pDialog.dismiss();
                        SecurityUtils.handleConnectionError(UnlockActivity.this, error, new ErrorCallback() {
                            @Override
                            public void onRetry() {
                                sendOperationLog();
                            }
                        });
                    }
                }) {

                    @Override
                    public Map<String, String> getHeaders() {

                        HashMap<String, String> headers = new HashMap<String, String>();

                        headers.put("Authorization", "Bearer " + LoginActivity.accessToken);

                        return headers;
                    }

                };

                // Adding request to request queue
                AppController.getInstance().addToRequestQueueWithTag(strReq,
                        tag_string_req);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Looks up the views, gives devices whose pin is "8" or "9" a numeric password field capped at
     * 64 characters, hides the reset text, replaces the dialog from onCreate, and then calls
     * setupUi.
     */
    private void findViews() {
        toolbar = findViewById(com.securedatalock_plus.R.id.toolbar);
        label = toolbar.findViewById(com.securedatalock_plus.R.id.tv_title);
        txtDeviceName = findViewById(com.securedatalock_plus.R.id.tv_DeviceName);
        txtFWVersion = findViewById(com.securedatalock_plus.R.id.tv_FirmwareVersion);
        txtResetDevice = findViewById(com.securedatalock_plus.R.id.tv_reset_device);
        txtPassword = findViewById(com.securedatalock_plus.R.id.et_Password);

        int deviceIndex = bluetoothService.indexOfDevice(macAddress, null);
        if (myBluetoothDevices.get(deviceIndex).getPin().equals("8") || myBluetoothDevices.get(deviceIndex).getPin().equals("9")) {
            txtPassword.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            InputFilter[] filterArray = new InputFilter[1];
            filterArray[0] = new InputFilter.LengthFilter(64);
            txtPassword.setFilters(filterArray);
        }

        btnReconnect = findViewById(com.securedatalock_plus.R.id.btn_reconnect);
        btnUnlock = findViewById(com.securedatalock_plus.R.id.ib_Unlock);
        txtForgotPassword = findViewById(com.securedatalock_plus.R.id.tv_forgot_password);
        txtResetDevice.setVisibility(View.GONE);
        pDialog = new ProgressDialog(activeInstance);
        setupUi();
    }

    private void setupUi() {
        // The default typeface is set with the password transformation so masked text keeps the
        // normal font.
        txtPassword.setTypeface(Typeface.DEFAULT);
        txtPassword.setTransformationMethod(new PasswordTransformationMethod());
        // Unlock mode hides the reconnect button, and re-authenticate mode hides the unlock
        // button, so one action button is visible.
        if (isUnlock) {
            label.setText(com.securedatalock_plus.R.string.Title_Unlock);
            btnReconnect.setVisibility(View.GONE);
        } else {
            label.setText(com.securedatalock_plus.R.string.title_Re_Authenticate);
            btnUnlock.setVisibility(View.GONE);
        }

        toolbar.inflateMenu(com.securedatalock_plus.R.menu.menu);
        toolbar.setNavigationIcon(com.securedatalock_plus.R.drawable.ic_back);
        txtDeviceName.setText(SecurityUtils.displayName(myBluetoothDevices.get(bluetoothService.indexOfDevice(macAddress, null)).getDeviceName()).trim());
        txtFWVersion.setText(myBluetoothDevices.get(bluetoothService.indexOfDevice(macAddress, null)).getFirmwareVersion());
        txtForgotPassword.setVisibility(View.GONE);
    }

    /**
     * The unlock and reconnect buttons behave the same: each resets firstUnlockAttempt, clears
     * both entry flags and validates for owners; for other roles a press does nothing.
     */
    private void setupListeners() {
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == com.securedatalock_plus.R.id.menu_help) {
                    Intent intent = new Intent(activeInstance, HelpActivity.class);
                    intent.putExtra("Mac", macAddress);
                    startActivity(intent);
                }
                return true;
            }
        });
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        btnUnlock.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                firstUnlockAttempt = true;
                myBluetoothDevices.get(bluetoothService.indexOfDevice(macAddress, null)).setSyncing(false);
                myBluetoothDevices.get(bluetoothService.indexOfDevice(macAddress, null)).setUpdating(false);
                int deviceIndex = bluetoothService.indexOfDevice(macAddress, null);
                if (myBluetoothDevices.get(deviceIndex).isRoleOwner()) {
                    validateAndProceed();
                }
            }
        });
        btnReconnect.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                firstUnlockAttempt = true;
                myBluetoothDevices.get(bluetoothService.indexOfDevice(macAddress, null)).setSyncing(false);
                myBluetoothDevices.get(bluetoothService.indexOfDevice(macAddress, null)).setUpdating(false);
                int deviceIndex = bluetoothService.indexOfDevice(macAddress, null);
                if (myBluetoothDevices.get(deviceIndex).isRoleOwner()) {
                    validateAndProceed();
                }
            }
        });

        txtResetDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Increments and stores the counter, then sends the reset with the stored value as
                // text.
                int deviceIndex = bluetoothService.indexOfDevice(macAddress, null);
                int counter = myBluetoothDevices.get(deviceIndex).incrementCounter(activeInstance, activeInstance.getResources().getString(R.string.app_name_plus));
                myBluetoothDevices.get(deviceIndex).setCounter(counter, activeInstance, activeInstance.getResources().getString(R.string.app_name_plus));
                bluetoothService.resetDevice(macAddress, myBluetoothDevices.get(deviceIndex).getDeviceId(), activeInstance, myBluetoothDevices.get(deviceIndex).getHardwareVersion(), myBluetoothDevices.get(deviceIndex).getCounter(activeInstance, activeInstance.getResources().getString(R.string.app_name_plus)) + "", true, false);
            }
        });
    }

    /**
     * Logs the expected count, then requires a non-empty password; a ready device gets the loading
     * dialog through message 2 and the server lookup, while a device that is not ready gets the
     * provisioning alert.
     */
    private void validateAndProceed() {
        int deviceIndex = bluetoothService.indexOfDevice(macAddress, null);
        Logger.logInfo(TAG, "validateAndProceed: " + myBluetoothDevices.get(deviceIndex).getExpectedCount());
        if (isPasswordValid()) {
            if (myBluetoothDevices.get(deviceIndex).isReady()) {
                Message msg = handler.obtainMessage();
                msg.what = 2;
                handler.sendMessage(msg);
                loadDeviceInfo(myBluetoothDevices.get(deviceIndex).getDeviceId());
            } else {
                SecurityUtils.showAlert(getString(R.string.incorrect_password_title) , getString(R.string.Drive_Need_Provision), null, false, activeInstance);
            }
        }
    }

    /**
     * The GET reply is split on newlines: line one is stored as the country code and line two as
     * the IP; a reply with no newline makes parts[1] throw inside the listener.
     */
    private void loadDeviceInfo(final String drivekey) {
        String tag_string_req = ServerConfig.loginTag;
        String URL = ServerConfig.requestIpUrl;
        Logger.logDebug("RELATED TO API", URL);
        // method 0 is GET
        StringRequest strReq = new StringRequest(0,
                URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                String[] parts = response.split("\n");
                PreferenceStore.putString(activeInstance, "STR_COUNTRYCOCDE", parts[0].trim());
                PreferenceStore.putString(activeInstance, "STR_STATIC_IP", parts[1].trim());
                Logger.logInfo("STATIC_IP:COUNTRY_CODE", "STATIC_IP:COUNTRY_CODE " + PreferenceStore.getString(activeInstance, "STR_STATIC_IP") + " $$ " + PreferenceStore.getString(activeInstance, "STR_COUNTRYCOCDE"));
                LatLng latLng = PreferenceStore.getLocation(activeInstance);
                Thread thread;
                // A trimmed drive key longer than 4 characters is replaced by the device's serial
                // number; for example "ABCDE" sends the serial and "AB12" sends itself; either
                // request runs on its own thread.
                if (drivekey.trim().length() > 4) {
                    final DriveInfoRequest request = new DriveInfoRequest(PreferenceStore.getString(activeInstance, "STR_USERNAME"), PreferenceStore.getString(activeInstance, "STR_PASSWORD"), myBluetoothDevices.get(bluetoothService.indexOfDevice(macAddress, null)).getSerialNumber(), macAddress, latLng.latitude + "", latLng.longitude + "", PreferenceStore.getString(activeInstance, "STR_COUNTRYCOCDE"), PreferenceStore.getString(activeInstance, "STR_STATIC_IP"));
                    thread = new Thread(new Runnable() {
                        @Override
                        public void run() {

                            request.requestDriveInfo();
                        }
                    });
                } else {
                    final DriveInfoRequest request = new DriveInfoRequest(PreferenceStore.getString(activeInstance, "STR_USERNAME"), PreferenceStore.getString(activeInstance, "STR_PASSWORD"), drivekey, macAddress, latLng.latitude + "", latLng.longitude + "", PreferenceStore.getString(activeInstance, "STR_COUNTRYCOCDE"), PreferenceStore.getString(activeInstance, "STR_STATIC_IP"));
                    thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            request.requestDriveInfo();
                        }
                    });
                }
                thread.start();
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.logDebug("RELATED TO API", "Error: " + error.getMessage());
                // With no connection, the dialog is dismissed through message 3 and a toast is
                // shown; other errors dismiss it directly and offer a retry that repeats
                // loadDeviceInfo with the same key.
                if (error instanceof NoConnectionError) {
                    Message msg = handler.obtainMessage();
                    msg.what = 3;
                    handler.sendMessage(msg);
                    Toast.makeText(activeInstance, getResources().getString(R.string.check_internet), Toast.LENGTH_LONG).show();
                } else {
                    pDialog.dismiss();
                    SecurityUtils.handleConnectionError(UnlockActivity.this, error, new ErrorCallback() {
                        @Override
                        public void onRetry() {
                            loadDeviceInfo(drivekey);
                        }
                    });
                }
            }
        });
        // Adding request to request queue
        AppController.getInstance().addToRequestQueueWithTag(strReq,
                tag_string_req);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here avoids leaving a dialog attached to a destroyed window.
        if (pDialog.isShowing())
            pDialog.dismiss();
        // Both calls share one try, so if unbinding throws, the receiver is not unregistered; if
        // the service never connected, the receiver was never registered and unregistering throws,
        // which is printed.
        try {
            unbindService(serviceConnection);
            unregisterReceiver(statusReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
