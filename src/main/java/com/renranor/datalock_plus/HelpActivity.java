/*
 * Shows the options and help screen for one device: the version, a support link, a privacy link
 * and a change-password entry. Views are built only after BluetoothScanQueueService connects,
 * because the receiver reads the service and its device list. The device address comes from the
 * "Mac" extra. The screen closes when that device disconnects, when a status update reports it
 * locked, or when either close-other-apps broadcast arrives. The service is unbound and the
 * receiver unregistered in onDestroy.
 */
package com.renranor.datalock_plus;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.renranor.datalock_resources.device.DeviceData;
import com.renranor.datalock_resources.services.BluetoothScanQueueService;
import com.renranor.datalock_resources.utils.Logger;
import com.securedatalock_plus.R;

import java.util.concurrent.CopyOnWriteArrayList;

public class HelpActivity extends AppCompatActivity {

    private static final String TAG = HelpActivity.class.getName();
    private Toolbar toolbar;
    private TextView titleView, versionView;
    TextView privacyPoliciesUrlView;
    LinearLayout websiteLayout, changePasswordLayout, privacyPoliciesLayout;
    private BluetoothScanQueueService bluetoothService;
    private CopyOnWriteArrayList<DeviceData> deviceList;
    private String macAddress;
    /**
     * Set when the activity is constructed; the click listeners use it for toasts and for starting
     * the change-password screen.
     */
    Context context = this;

    /**
     * Bluetooth status actions; the receiver for these is registered as not exported in onServiceConnected.
     */
    private static IntentFilter createIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.renranor.datalock_bt.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.renranor.datalock_bt.ACTION_STATUS_UPDATED");
        return intentFilter;
    }

    /**
     * These close actions can come from another app, which is why this filter is registered as
     * exported.
     */
    private static IntentFilter createCloseIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.renranor.datalock_admin.ACTION_CLOSEOTHERAPPS");
        intentFilter.addAction("com.renranor.datalock_plus.ACTION_CLOSEOTHERAPPS");
        return intentFilter;
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName componentName, final IBinder iBinder) {
            Logger.logWarning(TAG, "onServiceConnected: .......................");
            // Binding and the device list come from the local binder, so the service must run in
            // this process.
            bluetoothService = ((BluetoothScanQueueService.LocalBinder) iBinder).getService();
            deviceList = bluetoothService.getDevices();
            try {
                // A missing extra gives null rather than an exception, so macAddress can be null.
                // In that case a disconnect that names an address never matches.
                macAddress = getIntent().getStringExtra("Mac");
            } catch (Exception e) {
                macAddress = "";
            }
            initViews();
            setClickListeners();
            // The same receiver is registered twice with different export flags, once, when what
            // it uses exists, until the screen is destroyed.
            ContextCompat.registerReceiver(HelpActivity.this, receiver, createIntentFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);
            ContextCompat.registerReceiver(HelpActivity.this, receiver, createCloseIntentFilter(), ContextCompat.RECEIVER_EXPORTED);
        }

        @Override
        public void onServiceDisconnected(final ComponentName componentName) {
            Logger.logWarning(TAG, "onServiceDisconnected: ");
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // A disconnect for another address is ignored. One with no address extra throws on
            // equals, and the catch closes the screen.
            if ("com.renranor.datalock_bt.ACTION_GATT_DISCONNECTED".equals(action)) {
                try {
                    if (intent.getStringExtra("com.renranor.datalock_bt.EXTRA_ADDRESS").equals(macAddress)) {
                        finish();
                    }
                } catch (Exception e) {
                    finish();
                }
            } else if ("com.renranor.datalock_bt.ACTION_STATUS_UPDATED".equals(action)) {
                // Only this device's updates count. The device is looked up again in the service's
                // list, and the screen closes if it is now locked. Any exception from the lookup
                // is only logged and the screen stays open.
                try {
                    if (intent.getStringExtra("com.renranor.datalock_bt.EXTRA_ADDRESS").equals(macAddress)) {
                        final int index = bluetoothService.indexOfDevice(macAddress, null);
                        if (deviceList.get(index).isLocked()) {
                            finish();
                        }
                    }
                } catch (Exception e) {
                    Logger.logInfo("Exception Raised", e.toString());
                }
            } else if ("com.renranor.datalock_admin.ACTION_CLOSEOTHERAPPS".equals(action)
                    || "com.renranor.datalock_plus.ACTION_CLOSEOTHERAPPS".equals(action)) {
                // Either close action ends the screen whatever extras it carries.
                finish();
            }
        }
    };

    private void initViews() {

        toolbar = findViewById(R.id.toolbar);
        titleView = toolbar.findViewById(R.id.tv_title);
        versionView = findViewById(R.id.tv_versionValue);
        websiteLayout = findViewById(R.id.ll_Website);
        changePasswordLayout = findViewById(R.id.ll_changePassword);
        privacyPoliciesLayout = findViewById(R.id.ll_privacy_policies);
        privacyPoliciesUrlView = findViewById(R.id.tv_privacy_policies_url);
        populateViews();
    }

    /**
     * The version text is a fixed literal, not read from the package.
     */
    private void populateViews() {
        titleView.setText(R.string.Options_title);
        toolbar.inflateMenu(R.menu.menu_help);
        versionView.setText("3.1");
        privacyPoliciesUrlView.setText(getString(R.string.privacy_policies_url_plus));
    }

    private void setClickListeners() {

        websiteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.support_url)));
                if (browserIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(browserIntent);
                } else {
                    Toast.makeText(context, R.string.browser_not_present, Toast.LENGTH_LONG).show();
                }
            }
        });

        privacyPoliciesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The link opens whatever text the privacy view shows, trimmed, so changing the
                // string resource changes the target.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(privacyPoliciesUrlView.getText().toString().trim()));
                // Without an app that can open the URL, a toast is shown instead of crashing on
                // startActivity.
                if (browserIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(browserIntent);
                } else {
                    Toast.makeText(context, R.string.browser_not_present, Toast.LENGTH_LONG).show();
                }
            }
        });

        changePasswordLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The false extra opens the change-password screen in its normal mode, and finish
                // keeps this screen from staying beneath it.
                Intent intent = new Intent(context, ChangeUserPasswordActivity.class);
                intent.putExtra("is_password_reset_going_on", false);
                startActivity(intent);
                finish();
            }
        });

        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // The close item behaves like the back key. Every menu click is reported as
                // handled.
                if (menuItem.getItemId() == R.id.menu_close) {
                    onBackPressed();
                }
                return true;
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.dialog_help);
        // Views and receivers are set up in onServiceConnected, which only runs once this bind
        // succeeds.
        bindService(new Intent(this, BluetoothScanQueueService.class), serviceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both calls share one try; unbinding comes first, as unregistering throws when the
        // service never connected.
        try {
            unbindService(serviceConnection);
            unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
