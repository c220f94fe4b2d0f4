/*
 * Lets the user rename one device, picked by the "Mac" intent extra, through the bound Bluetooth
 * scan service. onCreate only binds the service. View binding, listeners and both receivers wait
 * for the connection, because the screen fills in from the service's device list. Saving bumps the
 * device's counter and asks the service to send the new name. A status broadcast later either
 * shows a progress dialog or, once the service reports it is done, stores the name locally, saves
 * the list and closes the screen. The screen also closes on a close-apps broadcast, when its
 * device reports locked, or when its device disconnects.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.renranor.datalock_resources.device.DeviceData;
import com.renranor.datalock_resources.services.BluetoothScanQueueService;
import com.renranor.datalock_resources.utils.DeviceStorage;
import com.renranor.datalock_resources.utils.Logger;
import com.securedatalock_plus.R;

import java.util.concurrent.CopyOnWriteArrayList;

public class ChangeNameActivity extends AppCompatActivity {
	/**
	 * Set when the service connects and cleared in onDestroy. It serves as the Context for the
	 * dialog, the help intent and the counter calls, so those calls need a live connection.
	 */
	private static ChangeNameActivity instance;
	private static final String TAG = ChangeNameActivity.class.getName();

	private CopyOnWriteArrayList<DeviceData> devices;
	private BluetoothScanQueueService scanService;
	private String deviceAddress;
	private Toolbar toolbar;
	private TextView titleView;
	private EditText nameEdit;
	private Button saveButton;

	private final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			Logger.logWarning(TAG, "onServiceConnected: .......................");
			instance = ChangeNameActivity.this;
			BluetoothScanQueueService.LocalBinder localBinder = (BluetoothScanQueueService.LocalBinder) iBinder;
			scanService = localBinder.getService();
			// Holds the service's own list object, so the name set in statusReceiver is the one
			// the service saves.
			devices = scanService.getDevices();
			bindViews();
			setListeners();
			// Registered once, when the views exist, until the screen is destroyed. Status
			// broadcasts come from inside the app, so this receiver is not exported; the close-apps
			// receiver is exported so the admin app's broadcast can reach it.
			ContextCompat.registerReceiver(ChangeNameActivity.this, statusReceiver, buildStatusFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);
			ContextCompat.registerReceiver(ChangeNameActivity.this, closeAppsReceiver, buildCloseAppsFilter(), ContextCompat.RECEIVER_EXPORTED);
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			Logger.logWarning(TAG, "onServiceDisconnected: ");
		}
	};

	private boolean validateName() {
		boolean valid = true;
		// Whitespace-only input fails, since "   " trims to length 0.
		if (nameEdit.getText().toString().trim().length() == 0) {
			valid = false;
			nameEdit.setError(getString(R.string.Alert_Character_Length_Message));
		} else {
			nameEdit.setError(null);
		}
		return valid;
	}
	public static ChangeNameActivity getInstance() {
		return instance;
	}

	ProgressDialog progressDialog;

	private static IntentFilter buildStatusFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.renranor.datalock_bt.ACTION_UPDATE_UI_CHANGE_NAME_SCREEN");
		filter.addAction("com.renranor.datalock_bt.ACTION_GATT_DISCONNECTED");
		filter.addAction("com.renranor.datalock_bt.ACTION_STATUS_UPDATED");
		return filter;
	}

	private static IntentFilter buildCloseAppsFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.renranor.datalock_admin.ACTION_CLOSEOTHERAPPS");
		filter.addAction("com.renranor.datalock_plus.ACTION_CLOSEOTHERAPPS");
		return filter;
	}

	/**
	 * UI binding
	 */
	private void bindViews() {
		toolbar = findViewById(R.id.toolbar);
		titleView = toolbar.findViewById(R.id.tv_title);
		nameEdit = findViewById(R.id.et_ChangeName);
		saveButton = findViewById(R.id.btn_changeName);
		// Needs instance, which onServiceConnected sets just before calling bindViews.
		progressDialog = new ProgressDialog(instance);
		populateViews();
	}

	private void populateViews() {
		toolbar.inflateMenu(R.menu.menu);
		toolbar.setNavigationIcon(R.drawable.ic_back);
		titleView.setText(R.string.Change_Name_Title);
		// The device for deviceAddress must be in the list, because the index goes straight into
		// devices.get.
		int i = scanService.indexOfDevice(deviceAddress, null);
		nameEdit.setText(devices.get(i).getDeviceName());
		// Places the cursor after the last character of the current name.
		nameEdit.setSelection(devices.get(i).getDeviceName().length());
	}

	private void setListeners() {
		toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				if (item.getItemId() == R.id.menu_help) {
					Intent intent = new Intent(instance, HelpActivity.class);
					intent.putExtra("Mac", deviceAddress);
					startActivity(intent);
				}
				// Returns true for every item, so every menu click counts as handled.
				return true;
			}
		});

		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				saveName();
			}
		});
	}

	private void saveName() {
		if (validateName()) {
			int i = scanService.indexOfDevice(deviceAddress, null);
			// The incremented counter is written back and then read again through getCounter. That
			// stored value, turned into a string, is what goes out with the new name.
			int counter = devices.get(i).incrementCounter(instance, getResources().getString(R.string.app_name_bt));
			devices.get(i).setCounter(counter, instance, getResources().getString(R.string.app_name_bt));
			scanService.secureChangeName(deviceAddress, nameEdit.getText().toString().trim(),
					devices.get(i).getHardwareVersion(), devices.get(i).getCounter(instance, getResources().getString(R.string.app_name_bt)) + "", false);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_name);
		// The same "Mac" key is passed on to HelpActivity.
		deviceAddress = getIntent().getStringExtra("Mac");
		Intent serviceIntent = new Intent(this, BluetoothScanQueueService.class);
		bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		instance = null;
		try {
			// Unbinding can throw if the bind never took hold, and the catch keeps the receiver
			// cleanup below running.
			unbindService(serviceConnection);
		} catch (Exception ex) {
		}
		try {
			// The catches hide the error when the service never connected, so no receiver was
			// registered.
			unregisterReceiver(statusReceiver);
		} catch (Exception ex) {
		}
		try {
			unregisterReceiver(closeAppsReceiver);
		} catch (Exception ex) {
		}
	}

	private final BroadcastReceiver closeAppsReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Checks the action again even though the filter admits only these two, so any other
			// intent is ignored.
			if ("com.renranor.datalock_admin.ACTION_CLOSEOTHERAPPS".equals(action) ||
					"com.renranor.datalock_plus.ACTION_CLOSEOTHERAPPS".equals(action)) {
				finish();
			}
		}
	};

	private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.renranor.datalock_bt.ACTION_UPDATE_UI_CHANGE_NAME_SCREEN".equals(action)) {
				// True means the service is still working: the message is shown in a dialog the
				// user cannot cancel. False means the rename step finished, so the dialog is
				// closed, the name is stored and the screen exits.
				boolean isProgressDialog = intent.getBooleanExtra("com.renranor.datalock_bt.EXTRA_UI_COMPONENT_PROGRESS_DIALOG", false);
				String message = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_UI_COMPONENT_PROGRESS_DIALOG_MESSAGE");
				if (isProgressDialog) {
					progressDialog.setMessage(message);
					progressDialog.setCancelable(false);
					progressDialog.show();
				} else {
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					int i = scanService.indexOfDevice(deviceAddress, null);
					// Stores the trimmed name, as the device was sent it.
					devices.get(i).setDeviceName(nameEdit.getText().toString().trim());
					// Saves the whole device list under "DeviceList", not just this device.
					DeviceStorage.saveList(getApplicationContext(), "DeviceList", scanService.getDevices());
					finish();
				}
			} else if ("com.renranor.datalock_bt.ACTION_STATUS_UPDATED".equals(action)) {
				try {
					String address = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_ADDRESS");
					// A missing address throws here; the catch only logs it and the screen stays
					// open.
					if (address.equals(deviceAddress)) {
						int i = scanService.indexOfDevice(deviceAddress, null);
						// The screen closes only when its own device now reports locked.
						if (devices.get(i).isLocked())
							finish();
					}
				} catch (Exception e) {
					Logger.logInfo("Exception Raised", e.toString());
				}
			} else if ("com.renranor.datalock_bt.ACTION_GATT_DISCONNECTED".equals(action)) {
				try {
					String address = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_ADDRESS");
					if (address.equals(deviceAddress)) {
						finish();
					}
				} catch (Exception ex) {
					// Unlike the status branch, a missing or unreadable address still closes the
					// screen.
					finish();
				}
			}
		}
	};
}
