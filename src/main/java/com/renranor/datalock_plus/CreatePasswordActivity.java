/*
 * Sets the first password of one drive over Bluetooth. `onCreate` only binds the scan service;
 * when it connects, the screen records `instance`, builds its views and registers
 * `statusReceiver`, so nothing is usable before binding. Create validates the fields, increments
 * the drive's counter and asks the service to write the password. The service's UI-update
 * broadcast then shows or hides progress and finally reports the drive's status bytes. On success
 * the trimmed password is stored in `DeviceLockManager`; otherwise a failure alert appears.
 * Close-other-apps broadcasts, and a disconnect of this drive, finish the screen.
 */
package com.renranor.datalock_plus;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputLayout;
import com.renranor.datalock_resources.device.DeviceData;
import com.renranor.datalock_resources.services.BluetoothScanQueueService;
import com.renranor.datalock_resources.utils.DeviceLockManager;
import com.renranor.datalock_resources.utils.Logger;
import com.renranor.datalock_resources.utils.SecurityUtils;
import com.securedatalock_plus.R;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Sets the first password of a blank drive (extra "Mac"). Once the drive has stored it,
 * DeviceScanActivity reads confirmPasswordField, closes this screen and unlocks the drive with it.
 */
public class CreatePasswordActivity extends AppCompatActivity {
    /**
     * Non-null only between service connection and `onDestroy`.
     */
    private static CreatePasswordActivity instance;
    private static final String TAG = CreatePasswordActivity.class.getName();

    public EditText confirmPasswordField;
    private EditText newPasswordField;
    private TextInputLayout newPasswordLayout;
    private TextInputLayout confirmPasswordLayout;
    /**
     * The service's own list, not a copy made here; `device()` finds this drive in it by address.
     */
    private CopyOnWriteArrayList<DeviceData> devices;
    private BluetoothScanQueueService bluetoothService;
    private String deviceAddress;
    ProgressDialog progressDialog;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            bluetoothService = ((BluetoothScanQueueService.LocalBinder) iBinder).getService();
            devices = bluetoothService.getDevices();
            // Set only once the service is bound, so `getInstance` returns null while binding is
            // still pending.
            instance = CreatePasswordActivity.this;
            initViews();
            // Registered once, when what it uses exists, until the screen is destroyed.
            IntentFilter statusFilter = new IntentFilter("com.renranor.datalock_bt.ACTION_UPDATE_UI_CREATE_PWD_SCREEN");
            statusFilter.addAction("com.renranor.datalock_bt.ACTION_GATT_DISCONNECTED");
            IntentFilter closeFilter = new IntentFilter("com.renranor.datalock_admin.ACTION_CLOSEOTHERAPPS");
            closeFilter.addAction("com.renranor.datalock_plus.ACTION_CLOSEOTHERAPPS");
            // The status actions are registered non-exported, so only this app can deliver them.
            // The close actions are exported so other apps can close this screen.
            ContextCompat.registerReceiver(CreatePasswordActivity.this, statusReceiver, statusFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
            ContextCompat.registerReceiver(CreatePasswordActivity.this, statusReceiver, closeFilter, ContextCompat.RECEIVER_EXPORTED);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Logger.logWarning(TAG, "onServiceDisconnected: ");
        }
    };

    public static CreatePasswordActivity getInstance() {
        return instance;
    }

    private DeviceData device() {
        // Looks the drive up on every call instead of caching an index, so it follows the list as
        // it stands at that moment.
        return devices.get(bluetoothService.indexOfDevice(deviceAddress, null));
    }

    private void initViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        ((TextView) toolbar.findViewById(R.id.tv_title)).setText(R.string.Create_Password_Title);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        ((TextView) findViewById(R.id.tv_DeviceName)).setText(SecurityUtils.displayName(device().getDeviceName()));
        newPasswordField = findViewById(R.id.et_NewPassword);
        confirmPasswordField = findViewById(R.id.et_confirmNewPassword);
        newPasswordLayout = findViewById(R.id.til_NewPassword);
        confirmPasswordLayout = findViewById(R.id.til_confirmNewPassword);
        // Created here, not in `onCreate`, so it stays null if the service never connects;
        // `onDestroy` checks for that.
        progressDialog = new ProgressDialog(this);
        findViewById(R.id.btn_CreatePassword).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createPassword();
            }
        });
    }

    /**
     * The rules of ChangePasswordActivity: at least 7 characters, not weak, confirmed.
     */
    private boolean validateInput() {
        String password = newPasswordField.getText().toString().trim();
        newPasswordLayout.setError(null);
        confirmPasswordLayout.setError(null);
        if (password.length() < 7 || !SecurityUtils.isStrongPassword(password)) {
            // When the drive's pin is "8", "9" or "0", every "15" in the pattern message is
            // replaced by "64". The check itself is identical for all drives.
            String pin = device().getPin();
            boolean longPin = "8".equals(pin) || "9".equals(pin) || "0".equals(pin);
            newPasswordLayout.setError(longPin ? getString(R.string.Alert_Password_Pattern_Message).replace("15", "64")
                    : getString(R.string.Alert_Password_Pattern_Message));
            return false;
        }
        if (!confirmPasswordField.getText().toString().trim().equals(password)) {
            confirmPasswordLayout.setError(getString(R.string.Alert_Password_DidNot_Match_Message));
            return false;
        }
        return true;
    }

    private void createPassword() {
        if (validateInput()) {
            // A fresh counter is taken for every validated press and sent as its decimal string,
            // so two presses never share a value.
            int counter = device().incrementCounter(this, getString(R.string.app_name_bt));
            bluetoothService.secureCreatePassword(deviceAddress, device().getHardwareVersion(), newPasswordField.getText().toString().trim(),
                    "", counter + "", false, false, false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_password);
        deviceAddress = getIntent().getStringExtra("Mac");
        // `BIND_AUTO_CREATE` starts the service if needed. Views are built only when it connects,
        // so until then the screen shows the bare layout.
        bindService(new Intent(this, BluetoothScanQueueService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // DeviceScanActivity treats a null instance as "no create screen open".
        instance = null;
        // Guards the case where the service never connected and the dialog was never created.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Unbinding comes first, so it still happens if unregistering throws. Unregistering a
        // receiver that was never registered (the service never connected) throws
        // `IllegalArgumentException`, which is caught and logged here. One `unregisterReceiver`
        // call removes both registrations made with `statusReceiver`.
        try {
            unbindService(serviceConnection);
            unregisterReceiver(statusReceiver);
        } catch (Exception e) {
            Logger.logInfo(TAG, e.toString());
        }
    }

    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.renranor.datalock_bt.ACTION_UPDATE_UI_CREATE_PWD_SCREEN".equals(action)) {
                // With the progress extra the broadcast only updates the dialog and returns.
                // Without it the broadcast is the final result of the create request.
                if (intent.getBooleanExtra("com.renranor.datalock_bt.EXTRA_UI_COMPONENT_PROGRESS_DIALOG", false)) {
                    progressDialog.setMessage(intent.getStringExtra("com.renranor.datalock_bt.EXTRA_UI_COMPONENT_PROGRESS_DIALOG_MESSAGE"));
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                    return;
                }
                progressDialog.dismiss();
                byte[] status = device().getStatusBytes();
                // Only status bytes whose first two values are 0x1a and 0x00 count as success;
                // null or any other pair shows the failure alert.
                if (status != null && status[0] == 0x1a && status[1] == 0x00) {
                    // Stores the trimmed new password for this drive's address in its
                    // `DeviceLockManager`.
                    DeviceLockManager.getInstance(context, deviceAddress).setPassword(newPasswordField.getText().toString().trim());
                } else {
                    SecurityUtils.showAlert(getString(R.string.Alert_title), getString(R.string.Failed_create_Password), null, true, context);
                }
            } else if (!"com.renranor.datalock_bt.ACTION_GATT_DISCONNECTED".equals(action)
                    || deviceAddress.equals(intent.getStringExtra("com.renranor.datalock_bt.EXTRA_ADDRESS"))) {
                // Any close-other-apps action finishes the screen; a disconnect finishes it only
                // when its address extra equals this drive's address.
                finish();
            }
        }
    };
}
