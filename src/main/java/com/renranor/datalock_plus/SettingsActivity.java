/*
 * Settings of one drive, named by the "Mac" extra. `onCreate` only binds the scan service. On
 * connection the screen records `instance`, builds its views, registers `statusReceiver` and sends
 * the drive a counter-stamped request for its inactivity timeout. `onResume` turns the reply
 * stored on the drive's entry into a label. The `open` helper starts each sub-screen with the same
 * "Mac" extra, and the two checkboxes write per-drive preference keys built from the address.
 */
package com.renranor.datalock_plus;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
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
import com.securedatalock_plus.R;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The settings of a paired, unlocked drive: its entries open the rename, change-password and
 * inactivity auto-lock screens for the drive in the "Mac" extra, and switch the remembered
 * password and the biometric prompt that Unlock offers for it.
 */
public class SettingsActivity extends AppCompatActivity {
    /**
     * Non-null only between service connection and `onDestroy`.
     */
    private static SettingsActivity instance;
    private static final String TAG = SettingsActivity.class.getName();

    private CopyOnWriteArrayList<DeviceData> devices;
    private BluetoothScanQueueService scanService;
    private String deviceAddress;
    /**
     * Stays null until `bindViews` runs; `onResume` treats null as "views not built yet".
     */
    private TextView autoLockView;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            scanService = ((BluetoothScanQueueService.LocalBinder) iBinder).getService();
            devices = scanService.getDevices();
            instance = SettingsActivity.this;
            bindViews();
            // Registered once, when what it uses exists, until the screen is destroyed.
            IntentFilter statusFilter = new IntentFilter("com.renranor.datalock_bt.ACTION_GATT_DISCONNECTED");
            statusFilter.addAction("com.renranor.datalock_bt.ACTION_STATUS_UPDATED");
            IntentFilter closeFilter = new IntentFilter("com.renranor.datalock_admin.ACTION_CLOSEOTHERAPPS");
            closeFilter.addAction("com.renranor.datalock_plus.ACTION_CLOSEOTHERAPPS");
            ContextCompat.registerReceiver(SettingsActivity.this, statusReceiver, statusFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
            ContextCompat.registerReceiver(SettingsActivity.this, statusReceiver, closeFilter, ContextCompat.RECEIVER_EXPORTED);
            // The drive's auto-lock value arrives as the inactivity reply, which calls onResume.
            int i = scanService.indexOfDevice(deviceAddress, null);
            // The counter is incremented before the request and sent as its decimal string.
            // `instance` here is this activity, set a few lines above.
            int counter = devices.get(i).incrementCounter(instance, getString(R.string.app_name_bt));
            scanService.secureGetInActivityTimeout(deviceAddress, devices.get(i).getHardwareVersion(), counter + "");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Logger.logWarning(TAG, "onServiceDisconnected: ");
        }
    };

    public static SettingsActivity getInstance() {
        return instance;
    }

    private void bindViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        ((TextView) toolbar.findViewById(R.id.tv_title)).setText(R.string.Device_Setting_Title);
        toolbar.inflateMenu(R.menu.menu);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.menu_help) {
                    open(HelpActivity.class);
                }
                // Returns true for every item, so the toolbar treats even items other than help as
                // handled.
                return true;
            }
        });
        TextView deviceNameView = findViewById(R.id.tv_DeviceName);
        deviceNameView.setText(SecurityUtils.displayName(devices.get(scanService.indexOfDevice(deviceAddress, null)).getDeviceName()));
        autoLockView = findViewById(R.id.tv_AutoLockValue);
        findViewById(R.id.ll_ChangeName).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                open(ChangeNameActivity.class);
            }
        });
        findViewById(R.id.ll_ChangePassword).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                open(ChangePasswordActivity.class);
            }
        });
        findViewById(R.id.ll_AutoLock).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                open(InactivityAutoLockActivity.class);
            }
        });
        // Unlock types a remembered password in, and offers the biometric prompt, for this drive;
        // the server's policy can prohibit either.
        final String key = SecurityUtils.stripColons(deviceAddress);
        final DeviceLockManager lockManager = DeviceLockManager.getInstance(this, deviceAddress);
        CheckBox rememberPassword = findViewById(R.id.cb_RememberPassword);
        // Checked when a non-empty string is stored under this drive's key. Unchecking stores "",
        // which this test reads as unchecked on the next visit.
        rememberPassword.setChecked(PreferenceStore.getString(this, "STR_REMEMBER_" + key).length() > 0);
        // Locked in its stored state whenever `isRememberPassword` on this drive's lock manager
        // returns true.
        rememberPassword.setEnabled(!lockManager.isRememberPassword());
        rememberPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                // Checking saves the password the lock manager holds for this drive at that
                // moment; it does not follow later changes.
                PreferenceStore.putString(SettingsActivity.this, "STR_REMEMBER_" + key, checked ? lockManager.getPassword() : "");
            }
        });
        CheckBox touchId = findViewById(R.id.cb_TouchId);
        touchId.setChecked(PreferenceStore.getBoolean(this, "STR_TOUCH_ID_" + key));
        // Locked in its stored state whenever `isTouchId` returns true.
        touchId.setEnabled(!lockManager.isTouchId());
        touchId.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                PreferenceStore.putBoolean(SettingsActivity.this, "STR_TOUCH_ID_" + key, checked);
            }
        });
    }

    /**
     * Every sub-screen receives the same "Mac" extra, so each acts on this drive.
     */
    private void open(Class<?> screen) {
        Intent intent = new Intent(this, screen);
        intent.putExtra("Mac", deviceAddress);
        startActivity(intent);
    }

    /**
     * Shows the drive's auto-lock timeout by its label; nothing until the drive has told it.
     */
    @Override
    public void onResume() {
        super.onResume();
        // On the first resume the service is usually not connected yet. This return avoids
        // touching the null device list; the timeout is shown on a later call.
        if (autoLockView == null) {
            return;
        }
        // The drive's last reply, compared as text with each value, so a reply of "5" matches an
        // array entry of 5.
        String minutes = devices.get(scanService.indexOfDevice(deviceAddress, null)).getResponseData();
        int[] values = getResources().getIntArray(R.array.AutoLockTimings_Int);
        String[] labels = getResources().getStringArray(R.array.AutoLockTimings);
        // Sets the label at the index of a matching value, so the two arrays must be in the same
        // order and `labels` at least as long as `values`. No match leaves the text unchanged. If
        // values repeat, the last match wins.
        for (int i = 0; i < values.length; i++) {
            if (String.valueOf(values[i]).equals(minutes)) {
                autoLockView.setText(labels[i]);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        deviceAddress = getIntent().getStringExtra("Mac");
        bindService(new Intent(this, BluetoothScanQueueService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing it lets other code see that no settings screen is open.
        instance = null;
        // As in `CreatePasswordActivity`, unregistering a receiver never registered throws; the
        // exception is caught and logged so destruction still completes.
        try {
            unbindService(serviceConnection);
            unregisterReceiver(statusReceiver);
        } catch (Exception e) {
            Logger.logInfo(TAG, e.toString());
        }
    }

    /**
     * Closes on a disconnect of this drive, when it reports locked, and on close-other-apps.
     */
    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String address = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_ADDRESS");
            // A status update for another drive, or for this drive while it is still unlocked,
            // leaves the screen open.
            if ("com.renranor.datalock_bt.ACTION_STATUS_UPDATED".equals(intent.getAction())) {
                if (deviceAddress.equals(address) && devices.get(scanService.indexOfDevice(deviceAddress, null)).isLocked()) {
                    finish();
                }
            } else if (!"com.renranor.datalock_bt.ACTION_GATT_DISCONNECTED".equals(intent.getAction()) || deviceAddress.equals(address)) {
                // Reached for any close-other-apps action, and for a disconnect only when its
                // address is this drive's.
                finish();
            }
        }
    };
}
