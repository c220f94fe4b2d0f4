/*
 * Lets the user choose the inactivity auto-lock time for one device, given by the "Mac" extra,
 * from a list built from two parallel resource arrays. The device's current value is checked when
 * BluetoothScanQueueService connects. A tap sends the new timeout through the service, and the
 * check mark moves only when the service broadcasts a status update for that device. Progress
 * broadcasts show or hide a dialog, and hiding it closes the screen. So do a disconnect, a locked
 * status or a close broadcast. The static instance is the Context that the adapter, dialog and
 * help intent use.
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
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.renranor.datalock_plus.adapters.TimingAdapter;
import com.renranor.datalock_resources.device.DeviceData;
import com.renranor.datalock_resources.device.ListItem;
import com.renranor.datalock_resources.services.BluetoothScanQueueService;
import com.renranor.datalock_resources.utils.Logger;
import com.renranor.datalock_resources.utils.SecurityUtils;
import com.securedatalock_plus.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class InactivityAutoLockActivity extends AppCompatActivity {

    private static final String TAG = InactivityAutoLockActivity.class.getName();
    private ListView listView;
    private BluetoothScanQueueService bluetoothService;
    private CopyOnWriteArrayList<DeviceData> deviceList;
    private TimingAdapter adapter;
    private String macAddress;
    private Toolbar toolbar;
    private TextView titleView, deviceNameView;
    ProgressDialog progressDialog;
    /**
     * The current timeout reported by the device. It stays 0 when the device's response data does
     * not parse as an integer.
     */
    int autoLockValue;
    /**
     * selectedIndex is the row shown as checked, and pendingIndex is the last row tapped. A status
     * update copies pendingIndex into selectedIndex.
     */
    private int pendingIndex, selectedIndex;
    ArrayList<ListItem> timingItems = new ArrayList<>();
    /**
     * Static reference set once the service connects; cleared in onDestroy.
     */
    private static InactivityAutoLockActivity instance;

    /**
     * Returns null before the service connects and after onDestroy.
     */
    public static InactivityAutoLockActivity getInstance() {
        return instance;
    }

    private static IntentFilter createIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.renranor.datalock_bt.ACTION_UPDATE_UI_AUTOLOCK_SCREEN");
        intentFilter.addAction("com.renranor.datalock_bt.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.renranor.datalock_bt.ACTION_STATUS_UPDATED");
        return intentFilter;
    }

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
            bluetoothService = ((BluetoothScanQueueService.LocalBinder) iBinder).getService();
            // Must be set before initViews and initTimingList, which pass instance to
            // ProgressDialog and TimingAdapter as their Context.
            instance = InactivityAutoLockActivity.this;
            deviceList = bluetoothService.getDevices();

            try {
                // The device's response data holds the timeout as text. A parse failure or a
                // failed lookup leaves autoLockValue unchanged.
                autoLockValue = Integer.parseInt(deviceList.get(bluetoothService.indexOfDevice(macAddress, null)).getResponseData());
            } catch (Exception e) {
                e.printStackTrace();
            }
            Logger.logInfo("TAG", "onCreate: .....autolockvalue..." + autoLockValue);
            initViews();
            setListeners();
            initTimingList();
            // Registered once, when the views exist, until the screen is destroyed.
            ContextCompat.registerReceiver(InactivityAutoLockActivity.this, receiver, createIntentFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);
            ContextCompat.registerReceiver(InactivityAutoLockActivity.this, receiver, createCloseIntentFilter(), ContextCompat.RECEIVER_EXPORTED);
        }

        @Override
        public void onServiceDisconnected(final ComponentName componentName) {
            Logger.logWarning(TAG, "onServiceDisconnected: ");
        }
    };

    /**
     * The label and value arrays are read by the same index, so they must be in the same order,
     * and the int array needs at least as many entries as the labels. For example, if the device
     * reports "30" and the third value is 30, that row is checked and selectedIndex becomes 2. If
     * no value matches, nothing is checked and selectedIndex keeps its old value, which is 0 the
     * first time.
     */
    private void initTimingList() {
        timingItems.clear();
        List<String> strings = Arrays.asList(getResources().getStringArray(R.array.AutoLockTimings));
        int[] timing = getResources().getIntArray(R.array.AutoLockTimings_Int);
        for (int i = 0; i < strings.size(); i++) {
            ListItem item = new ListItem();
            item.setLabel(strings.get(i));
            item.setCount(timing[i]);
            Logger.logInfo("TAG", "initList: " + timing[i] + "....." + autoLockValue);
            item.setSelected(timing[i] == autoLockValue);
            Logger.logInfo("TAG", "initList: " + item.isSelected());
            if (item.isSelected()) {
                selectedIndex = i;
            }
            timingItems.add(item);
        }
        // Until an entry is tapped, a status update keeps the selection where it is.
        pendingIndex = selectedIndex;
        adapter = new TimingAdapter(instance, R.layout.row_timing, timingItems);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.renranor.datalock_bt.ACTION_UPDATE_UI_AUTOLOCK_SCREEN".equals(action)) {
                try {
                    // A true flag shows the dialog with the sent message. A false flag dismisses
                    // it and closes the screen. Any exception here, such as the dialog not yet
                    // existing, is ignored.
                    boolean isProgressShowing = intent.getBooleanExtra("com.renranor.datalock_bt.EXTRA_UI_COMPONENT_PROGRESS_DIALOG", false);
                    String message = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_UI_COMPONENT_PROGRESS_DIALOG_MESSAGE");
                    if (isProgressShowing) {
                        progressDialog.setMessage(message);
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                    } else {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        finish();
                    }
                } catch (Exception e) {
                    // don do anything
                }
            } else if ("com.renranor.datalock_bt.ACTION_GATT_DISCONNECTED".equals(action)) {
                try {
                    // A missing address extra throws, and the catch closes the screen as for a
                    // matching disconnect.
                    if (intent.getStringExtra("com.renranor.datalock_bt.EXTRA_ADDRESS").equals(macAddress)) {
                        finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.logInfo("catch", "onReceive: ...." + e.getMessage());
                    finish();
                }
            } else if ("com.renranor.datalock_admin.ACTION_CLOSEOTHERAPPS".equals(action)
                    || "com.renranor.datalock_plus.ACTION_CLOSEOTHERAPPS".equals(action)) {
                finish();
            } else if ("com.renranor.datalock_bt.ACTION_STATUS_UPDATED".equals(action)) {
                try {
                    Logger.logInfo("ACTION_STATUS_UPDATED", "");
                    if (intent.getStringExtra("com.renranor.datalock_bt.EXTRA_ADDRESS").equals(macAddress)) {
                        // Moves the check from the old row to the last tapped row, for example
                        // from row 1 to row 3 after a tap on row 3, and then closes the screen if
                        // the device now reports itself locked.
                        timingItems.get(selectedIndex).setSelected(false);
                        selectedIndex = pendingIndex;
                        timingItems.get(pendingIndex).setSelected(true);
                        adapter.notifyDataSetChanged();
                        final int index = bluetoothService.indexOfDevice(macAddress, null);
                        if (deviceList.get(index).isLocked()) {
                            finish();
                        }
                    }
                } catch (Exception e) {
                    Logger.logInfo("Exception Raised", e.toString());
                }
            }
        }
    };

    private void initViews() {
        toolbar = findViewById(R.id.toolbar);
        titleView = toolbar.findViewById(R.id.tv_title);
        deviceNameView = findViewById(R.id.tv_DeviceName);
        listView = findViewById(R.id.lvc_timing);
        // Built here, so progress broadcasts can only use it after the service has connected.
        progressDialog = new ProgressDialog(instance);
        populateViews();
    }

    private void populateViews() {
        titleView.setText(R.string.Autolock_Title);
        toolbar.inflateMenu(R.menu.menu);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        // The device name goes through displayName before display.
        deviceNameView.setText(SecurityUtils.displayName(deviceList.get(bluetoothService.indexOfDevice(macAddress, null)).getDeviceName()));
    }

    private void setListeners() {
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.menu_help) {
                    // The help screen gets the same address, so its own disconnect and lock checks
                    // refer to the same device.
                    Intent HelpIntent = new Intent(instance, HelpActivity.class);
                    HelpIntent.putExtra("Mac", macAddress);
                    startActivity(HelpIntent);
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
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only pendingIndex changes here. The check mark waits for the status broadcast.
                // The device counter is incremented and stored before its value is sent as text,
                // together with the chosen timeout and the hardware version, to
                // setInActivityTimeout.
                pendingIndex = position;
                Logger.logInfo("TAG", "onItemClick: " + timingItems.get(position).getCount());
                int counter = deviceList.get(bluetoothService.indexOfDevice(macAddress, null)).incrementCounter(instance, instance.getResources().getString(R.string.app_name_bt));
                deviceList.get(bluetoothService.indexOfDevice(macAddress, null)).setCounter(counter, instance, instance.getResources().getString(R.string.app_name_bt));
                bluetoothService.setInActivityTimeout(macAddress, timingItems.get(position).getCount(), deviceList.get(bluetoothService.indexOfDevice(macAddress, null)).getHardwareVersion(), "" + deviceList.get(bluetoothService.indexOfDevice(macAddress, null)).getCounter(instance, instance.getResources().getString(R.string.app_name_bt)), false);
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
        setContentView(R.layout.activity_inactivity_auto_lock);
        bindService(new Intent(this, BluetoothScanQueueService.class), serviceConnection, BIND_AUTO_CREATE);
        // Read after bindService, but the connection callback comes on the main thread after
        // onCreate returns, so macAddress is already set when it is used.
        macAddress = getIntent().getStringExtra("Mac");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared first, so getInstance returns null while the screen is being torn down.
        // Unbinding and unregistering share one try, and their exceptions are ignored.
        instance = null;
        try {
            unbindService(serviceConnection);
            unregisterReceiver(receiver);
        } catch (Exception e) {
        }
    }
}
