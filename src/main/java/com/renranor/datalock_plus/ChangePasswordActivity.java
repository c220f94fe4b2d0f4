/*
 * Screen that changes the password of one lock device, identified by the "Mac" intent extra.
 * onCreate only binds BluetoothScanQueueService. Once the service connects, the views, listeners
 * and broadcast receivers are set up, because all of them read the service's device list. Pressing
 * the button checks the three fields locally, then sends a secure unlock with the old password.
 * The service's UI-update broadcasts drive the rest: the new password is sent when the unlock
 * answer arrives and saved when the device confirms it. The saved password goes into the device
 * entry, into DeviceLockManager and, when one already exists, into the remembered-password
 * preference.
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
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.renranor.datalock_resources.device.DeviceData;
import com.renranor.datalock_resources.services.BluetoothScanQueueService;
import com.renranor.datalock_resources.utils.DeviceLockManager;
import com.renranor.datalock_resources.utils.Logger;
import com.renranor.datalock_resources.utils.PreferenceStore;
import com.renranor.datalock_resources.utils.SecurityUtils;
import com.google.android.material.textfield.TextInputLayout;
import com.securedatalock_plus.R;

import java.util.concurrent.CopyOnWriteArrayList;

public class ChangePasswordActivity extends AppCompatActivity implements TextWatcher {
    /**
     * Set when the service connects and cleared in onDestroy, so it is null both before binding
     * completes and after the screen is gone. getInstance returns it.
     */
    public static ChangePasswordActivity instance;
    Context context = this;
    ProgressDialog progressDialog;
    /**
     * The service's device list, taken in onServiceConnected. Every lookup finds its entry through
     * bluetoothService.indexOfDevice with deviceAddress, so both fields are null until the service
     * connects.
     */
    private CopyOnWriteArrayList<DeviceData> devices;
    private Toolbar toolbar;
    private TextView deviceNameView;
    private TextView titleView;
    private EditText oldPasswordField;
    private EditText newPasswordField;
    private EditText confirmPasswordField;
    private TextInputLayout oldPasswordLayout;
    private TextInputLayout newPasswordLayout;
    private TextInputLayout confirmPasswordLayout;
    private Button changeButton;
    /**
     * Read from the "Mac" extra in onCreate. It is the key for the device lookup, for
     * DeviceLockManager and for the STR_REMEMBER_ preference.
     */
    private String deviceAddress;
    private BluetoothScanQueueService bluetoothService;

    /**
     * Drives the change after the button is pressed. Paths that end in return leave the screen
     * open. Paths that break, or that fall out of the UI-update case, reach finish() at the end.
     */
    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            int deviceIndex;

            // Intents without an action are ignored.
            final String action = intent.getAction();

            if (action == null) {
                return;
            }
            switch (action) {
                case "com.renranor.datalock_bt.ACTION_STATUS_UPDATED":
                    try {
                        String address = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_ADDRESS");
                        deviceIndex = bluetoothService.indexOfDevice(deviceAddress, null);
                        // Success here is status bytes 0x1a then 0x00 for this address; 0x1a is
                        // the 26 in the log line below. Any exception, such as one from a missing
                        // address extra, is printed and the screen stays open.
                        if (address.equals(deviceAddress) && devices.get(deviceIndex).getStatusBytes()[0] == 0x1a && devices.get(deviceIndex).getStatusBytes()[1] == 0x00) {
                            devices.get(deviceIndex).setPassword(newPasswordField.getText().toString().trim());
                            DeviceLockManager.getInstance(context, deviceAddress).setPassword(newPasswordField.getText().toString().trim());
                            // The remembered password is overwritten only when a non-empty one is
                            // already stored under the colon-less address, so no new entry is
                            // created here.
                            if (PreferenceStore.getString(ChangePasswordActivity.this.context, "STR_REMEMBER_" + SecurityUtils.stripColons(deviceAddress)).length() > 0) {
                                PreferenceStore.putString(ChangePasswordActivity.this.context, "STR_REMEMBER_" + SecurityUtils.stripColons(deviceAddress), newPasswordField.getText().toString().trim());
                            }
                            Logger.logInfo("Response", "SUCCESS : Change/Set Password, Code : 26");

                            // On this path only a device reported as locked closes the screen.
                            // Otherwise the screen stays open after the new password is saved.
                            if (devices.get(deviceIndex).isLocked()) {
                                finish();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                case "com.renranor.datalock_bt.ACTION_GATT_DISCONNECTED": {
                    deviceIndex = bluetoothService.indexOfDevice(deviceAddress, null);
                    // A disabled device is ignored, so its disconnect neither reconnects nor
                    // closes the screen.
                    if (!devices.get(deviceIndex).isEnabled()) {
                        return;
                    }
                    try {
                        String address = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_ADDRESS");

                        if (address.equals(deviceAddress)) {
                            // A disconnect of this device asks the service to reconnect and then
                            // closes the screen. Disconnects of other addresses are ignored and
                            // the screen stays open.
                            bluetoothService.connect(deviceAddress);
                            finish();
                        }
                        return;
                    } catch (Exception e) {
                        // on failure the screen is closed below
                    }
                    break;
                }
                case "com.renranor.datalock_bt.ACTION_UPDATE_UI_CHANGE_PWD_SCREEN":
                case "com.renranor.datalock_bt.ACTION_UPDATE_UI_UNLOCK_PWD_SCREEN":
                case "com.renranor.datalock_bt.ACTION_UPDATE_UI_CREATE_PWD_SCREEN":
                    boolean progress = intent.getBooleanExtra("com.renranor.datalock_bt.EXTRA_UI_COMPONENT_PROGRESS_DIALOG", false);
                    String message = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_UI_COMPONENT_PROGRESS_DIALOG_MESSAGE");
                    // With the progress flag set, the dialog shows the sent message and the user
                    // cannot cancel it. A false or missing flag takes the else branch.
                    if (progress) {
                        progressDialog.setMessage(message);
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                        return;
                    } else {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        // Only secure devices are handled past this point. For any other device
                        // the dialog is just dismissed and the screen stays open.
                        if (!devices.get(bluetoothService.indexOfDevice(deviceAddress, null)).isSecure()) {
                            return;
                        }
                        int deviceIndex1 = bluetoothService.indexOfDevice(deviceAddress, null);
                        // A first status byte of 0x1a is the answer to the create-password
                        // request. A second byte of 0x02 shows the requirement alert and keeps the
                        // screen open, and 0x00 saves the new password. Any other second byte
                        // saves nothing. In both of those last cases there is no return, so
                        // control falls through the close cases to finish().
                        if (devices.get(deviceIndex1).getStatusBytes()[0] == 0x1a) {
                            if (devices.get(deviceIndex1).getStatusBytes()[1] == 0x02) {
                                SecurityUtils.showAlert(getString(R.string.Alert_title), getString(R.string.Password_Requirement_Not_Met), getString(R.string.Alert_Ok), true, ChangePasswordActivity.this.context);
                                return;
                            } else if (devices.get(deviceIndex1).getStatusBytes()[1] == 0x00) {
                                if (progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                                // This is the same save as in the status-updated path, but here
                                // the screen always closes afterwards, whether or not the device
                                // is locked.
                                devices.get(deviceIndex1).setPassword(newPasswordField.getText().toString().trim());
                                DeviceLockManager.getInstance(context, deviceAddress).setPassword(newPasswordField.getText().toString().trim());
                                // The remembered password is rewritten only when one is already
                                // stored under the colon-less address, so this never creates a new
                                // entry.
                                if (PreferenceStore.getString(ChangePasswordActivity.this.context, "STR_REMEMBER_" + SecurityUtils.stripColons(deviceAddress)).length() > 0) {
                                    PreferenceStore.putString(ChangePasswordActivity.this.context, "STR_REMEMBER_" + SecurityUtils.stripColons(deviceAddress), newPasswordField.getText().toString().trim());
                                }
                                Logger.logInfo("Response", "SUCCESS : Change/Set Password, Code : 26");
                            }
                        } else {
                            // Second step of the change. When the step just finished was an unlock
                            // or an authentication and the status bytes are 0x17 then 0x00, a new
                            // counter value is taken and the confirm field is sent as the new
                            // password. validateInput has already required that field, trimmed, to
                            // equal the new one.
                            if ((message.equals(getString(R.string.unlocking_device)) || message.equals(getString(R.string.authenticating_device))) && deviceIndex1 != -1 && devices.get(deviceIndex1).getStatusBytes()[0] == 0x17) {
                                if (devices.get(deviceIndex1).getStatusBytes()[1] == 0x00) {
                                    // Each request uses a fresh value from incrementCounter, which
                                    // is passed on as a decimal string; for example 12 is sent as
                                    // "12".
                                    int count = devices.get(deviceIndex1).incrementCounter(ChangePasswordActivity.this.context, ChangePasswordActivity.this.context.getResources().getString(R.string.app_name_bt));
                                    bluetoothService.secureCreatePassword(deviceAddress, devices.get(deviceIndex1).getSerialNumber(), confirmPasswordField.getText().toString().trim(), devices.get(deviceIndex1).getHardwareVersion(), count + "", false, false, true);
                                }
                            }
                            return;
                        }
                    }
                // statusReceiver's filter does not list these actions. They are reached here only
                // by fall-through from the UI-update case, and they end at finish().
                case "com.renranor.datalock_admin.ACTION_CLOSEOTHERAPPS":
                case "com.renranor.datalock_plus.ACTION_CLOSEOTHERAPPS":
                    break;
                default:
                    return;
            }
            finish();
        }
    };

    /**
     * Any of the two close-other-apps actions it is registered for closes this screen.
     */
    private final BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    /**
     * Everything that needs the service is done here rather than in onCreate, because initViews
     * and setupControls read the device list through the service.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            Logger.logWarning("Response","onServiceConnected: .......................");
            BluetoothScanQueueService.LocalBinder binder = (BluetoothScanQueueService.LocalBinder) service;
            bluetoothService = binder.getService();
            devices = bluetoothService.getDevices();
            instance = ChangePasswordActivity.this;
            initViews();
            setupListeners();
            // The receivers are registered once, when what they use exists, and stay until the
            // screen is destroyed. Status updates are registered as not exported, so only this app
            // can send them. The close receiver is exported, so the close-other-apps broadcasts
            // from other apps can close this screen.
            ContextCompat.registerReceiver(ChangePasswordActivity.this, statusReceiver, buildIntentFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);
            ContextCompat.registerReceiver(ChangePasswordActivity.this, closeReceiver, buildCloseIntentFilter(), ContextCompat.RECEIVER_EXPORTED);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Logger.logWarning("Response","onServiceDisconnected: ");
        }

    };

    public static ChangePasswordActivity getInstance() {
        return instance;
    }

    /**
     * Lists the actions handled by statusReceiver, which is registered as not exported.
     */
    private static IntentFilter buildIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.renranor.datalock_bt.ACTION_UPDATE_UI_CHANGE_PWD_SCREEN");
        intentFilter.addAction("com.renranor.datalock_bt.ACTION_UPDATE_UI_UNLOCK_PWD_SCREEN");
        intentFilter.addAction("com.renranor.datalock_bt.ACTION_UPDATE_UI_CREATE_PWD_SCREEN");
        intentFilter.addAction("com.renranor.datalock_bt.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.renranor.datalock_bt.ACTION_STATUS_UPDATED");
        return intentFilter;
    }

    private static IntentFilter buildCloseIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.renranor.datalock_admin.ACTION_CLOSEOTHERAPPS");
        intentFilter.addAction("com.renranor.datalock_plus.ACTION_CLOSEOTHERAPPS");
        return intentFilter;
    }

    private void initViews() {
        toolbar = findViewById(R.id.toolbar);
        titleView = toolbar.findViewById(R.id.tv_title);

        deviceNameView = findViewById(R.id.tv_DeviceName);
        oldPasswordField = findViewById(R.id.et_oldPassword);
        newPasswordField = findViewById(R.id.et_NewPassword);
        confirmPasswordField = findViewById(R.id.et_confirmNewPassword);
        changeButton = findViewById(R.id.btn_ChangePassword);
        progressDialog = new ProgressDialog(context);
        oldPasswordLayout = findViewById(R.id.til_oldPassword);
        newPasswordLayout = findViewById(R.id.til_NewPassword);
        confirmPasswordLayout = findViewById(R.id.til_confirmNewPassword);
        // Devices whose pin is "8" or "9" get numeric password fields capped at 64 characters. All
        // other devices keep the input type and filters set in the layout.
        if (devices.get(bluetoothService.indexOfDevice(deviceAddress, null)).getPin().equals("8") || devices.get(bluetoothService.indexOfDevice(deviceAddress, null)).getPin().equals("9")) {
            oldPasswordField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            newPasswordField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            confirmPasswordField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            newPasswordField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(64)});
            oldPasswordField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(64)});
            confirmPasswordField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(64)});
        }
        setupControls();
    }

    private void setupControls() {
        toolbar.inflateMenu(R.menu.menu);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        titleView.setText(R.string.Change_Password_Title);

        newPasswordField.setTypeface(Typeface.DEFAULT);
        newPasswordField.setTransformationMethod(new PasswordTransformationMethod());

        oldPasswordField.setTypeface(Typeface.DEFAULT);
        oldPasswordField.setTransformationMethod(new PasswordTransformationMethod());

        confirmPasswordField.setTypeface(Typeface.DEFAULT);
        confirmPasswordField.setTransformationMethod(new PasswordTransformationMethod());

        // One watcher serves all three fields, so editing any one of them clears every error.
        oldPasswordField.addTextChangedListener(this);
        newPasswordField.addTextChangedListener(this);
        confirmPasswordField.addTextChangedListener(this);
        Logger.logInfo("TAG", "setControls: ." + devices.get(bluetoothService.indexOfDevice(deviceAddress, null)).getLastStatus());

        // The name is passed through SecurityUtils.displayName before it is displayed.
        deviceNameView.setText(SecurityUtils.displayName(devices.get(bluetoothService.indexOfDevice(deviceAddress, null)).getDeviceName()));

    }

    private void setupListeners() {
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Help opens HelpActivity with the same "Mac" extra. Every menu click is reported
                // as handled, even for items other than help.
                if (menuItem.getItemId() == R.id.menu_help) {
                    Intent intent = new Intent(context, HelpActivity.class);
                    intent.putExtra("Mac", deviceAddress);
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

        changeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                changePassword();
            }
        });
    }

    /**
     * Nothing is sent when validation fails, and the errors stay on the fields until the next
     * edit.
     */
    private void changePassword() {
        if (validateInput()) {
            int deviceIndex = bluetoothService.indexOfDevice(deviceAddress, null);
            // The counter is advanced before each request, and its new value is sent with the
            // unlock.
            int currentCount = devices.get(deviceIndex).incrementCounter(context, context.getResources().getString(R.string.app_name_bt));
            // Only the unlock with the old password is sent here. The new password is sent later,
            // from the broadcast receiver, once the device answers. The old password is sent as
            // validation compared it, trimmed.
            bluetoothService.secureUnlock(deviceAddress, devices.get(deviceIndex).getHardwareVersion(), currentCount + "", oldPasswordField.getText().toString().trim(), false, true);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The watcher does not know which field changed, so all three errors are cleared on every
        // edit.
        oldPasswordLayout.setError(null);
        newPasswordLayout.setError(null);
        confirmPasswordLayout.setError(null);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {


    }

    /**
     * Checks run in order: the old password against the one stored in DeviceLockManager, then the
     * strength of the new password, then the confirmation. A wrong old password only clears the
     * flag, so its error can show together with a later one. Example: a wrong old password and a
     * new password of "abc" return false with errors on the old and new fields, and the confirm
     * field is not checked.
     */
    private boolean validateInput() {
        boolean valid = true;
        if (!oldPasswordField.getText().toString().trim().equals(DeviceLockManager.getInstance(context, deviceAddress).getPassword())) {
            oldPasswordLayout.setError(getString(R.string.Alert_Old_Password_Not_Match_Message));
            oldPasswordField.requestFocus();
            valid = false;
        } else {
            oldPasswordLayout.setError(null);
        }
        // The new password fails when it is shorter than 7 characters or when
        // SecurityUtils.isStrongPassword returns false. This check returns at once, so no mismatch
        // error is shown for the confirm field in that case.
        if (newPasswordField.getText().toString().trim().length() < 7 || !SecurityUtils.isStrongPassword(newPasswordField.getText().toString().trim())) {
            if (devices.get(bluetoothService.indexOfDevice(deviceAddress, null)).getPin().equals("8") || devices.get(bluetoothService.indexOfDevice(deviceAddress, null)).getPin().equals("9") || devices.get(bluetoothService.indexOfDevice(deviceAddress, null)).getPin().equals("0")) {
                // For pins "8", "9" and "0", the pattern message is shown with every "15" in it
                // replaced by "64".
                newPasswordLayout.setError(getString(R.string.Alert_Password_Pattern_Message).replace("15", "64"));
            } else {
                newPasswordLayout.setError(getString(R.string.Alert_Password_Pattern_Message));
            }
            return false;
        }

        // Both sides are trimmed, so "pass123 " and "pass123" count as equal.
        if (!confirmPasswordField.getText().toString().trim().equals(newPasswordField.getText().toString().trim())) {
            confirmPasswordLayout.setError(getString(R.string.Alert_Password_DidNot_Match_Message));
            confirmPasswordField.requestFocus();
            valid = false;
        }
        return valid;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        Intent intent = getIntent();
        // If the extra is missing the address is null, and every later lookup uses it as it is.
        deviceAddress = intent.getStringExtra("Mac");
        Intent gattServiceIntent = new Intent(this, BluetoothScanQueueService.class);
        // No views are wired here; they are set up once the service connects. BIND_AUTO_CREATE
        // starts the service if it is not already running.
        bindService(gattServiceIntent, serviceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // DeviceScanActivity reads a null instance as "no change-password screen open".
        instance = null;
        // All three calls share one try block, so an exception from any of them skips the calls
        // after it; the receivers are missing when the service never connected.
        try {
            unbindService(serviceConnection);
            unregisterReceiver(statusReceiver);
            unregisterReceiver(closeReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
