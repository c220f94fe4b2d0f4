package com.renranor.datalock_resources.services;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.renranor.datalock_resources.ViewIds;
import com.renranor.datalock_resources.IntegerResources;
import com.renranor.datalock_resources.LayoutIds;
import com.renranor.datalock_resources.StringResourceIds;
import com.renranor.datalock_resources.device.DeviceData;
import com.renranor.datalock_resources.utils.DeviceLockManager;
import com.renranor.datalock_resources.utils.DeviceStorage;
import com.renranor.datalock_resources.utils.Logger;
import com.renranor.datalock_resources.utils.PreferenceStore;
import com.renranor.datalock_resources.utils.ScanResultCallback;
import com.renranor.datalock_resources.utils.SecurityUtils;
import com.renranor.datalock_resources.utils.UuidConstants;
import com.renranor.datalock_resources.utils.UuidStrings;
import com.google.android.gms.common.util.Hex;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * All state is held in fields shared by the GATT callback, the timer threads and the inner
 * AsyncTask classes; only the two device lists use a concurrent collection type.
 */
public class BluetoothScanQueueService extends Service
{

	private static String logTag = "BluetoothScanService";
	/**
	 * Every assignment in this class sets it to true, so once any start thread or stop has
	 * finished it stays true for the life of the service.
	 */
	boolean scanComplete;
	/**
	 * The service itself serves as the context passed to DeviceLockManager.getInstance in
	 * secureCreatePassword.
	 */
	public Context appContext = this;

	/**
	 * Created on the first start or stop and then reused, because a stopScan or
	 * flushPendingScanResults call has to get the same callback instance that startScan was given.
	 */
	public ScanResultCallback scanCallback = null;
	public Runnable stopScanTask;
	public boolean scanning = false;
	/**
	 * Null until initAdapter has run; connect dereferences it without a check, so initAdapter must
	 * come first.
	 */
	public BluetoothAdapter bluetoothAdapter;
	/**
	 * Created in onBind on the main looper; onDestroy dereferences it, so it assumes the service
	 * was bound at least once.
	 */
	public Handler mainHandler = null;
	/**
	 * Per-address timers from startTimeOutTimer, which fire 5 seconds after the last restart and
	 * then disconnect the device.
	 */
	public Map<String, Timer> timeOutTimers             = new HashMap<>();
	/**
	 * Per-address timers from startCommandTimer, firing after 8 or 14 seconds depending on the
	 * command name.
	 */
	public Map<String, Timer> commandTimers             = new HashMap<>();
	/**
	 * Per-address 5-second timers from startEncryptionTimer, used by the role, serial-number,
	 * query and get-app-data requests.
	 */
	public Map<String, Timer> encryptionTimers          = new HashMap<>();
	/**
	 * Per-address responses keyed by command byte; the inner map is created on a successful
	 * connect, and each send method removes the entry for its own leading command byte (0x35 for
	 * setDekPurgeDelay, whose message starts with 35), so a send for an address that never
	 * connected throws on get(address).
	 */
	public Map<String, Map<Integer, String>> commandResponses = new HashMap<>();


	/**
	 * Fetches the system BluetoothManager and keeps its adapter; a false result means the device
	 * has no Bluetooth adapter and scanning or connecting must not be attempted.
	 */
	public boolean initAdapter()
	{
		BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
		bluetoothAdapter = bluetoothManager.getAdapter();
		return bluetoothAdapter != null;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// The handler is created only once, on the application's main looper, however many clients
		// bind.
		if (mainHandler == null)
		{
			mainHandler = new Handler(getApplication().getMainLooper());
		}
		// The same LocalBinder is returned to every client, so all bound clients share this one
		// service instance.
		return binder;
	}

	/**
	 * Hook with an empty body, called from writeCommand and from every task's onPostExecute; every
	 * call in this class passes false, and a subclass can override it to react to a finished
	 * write.
	 */
	public void onCommandComplete(String address, boolean status) {}

	/**
	 * True only once a successful STATE_CONNECTED callback has stored the GATT; a link that is
	 * still connecting reports false.
	 */
	public boolean isConnected(String address)
	{
		return connectedGatts.get(address) != null;
	}

	public BluetoothGatt getGatt(String address)
	{
		return connectedGatts.get(address);
	}

	/**
	 * Returns null when no GATT is stored for the address, so callers must check before iterating
	 * the services.
	 */
	public List<BluetoothGattService> getSupportedGattServices(String address)
	{
		BluetoothGatt gatt = getGatt(address);
		if (gatt == null)
		{
			return null;
		}
		return gatt.getServices();
	}

	@Override
	public void onDestroy()
	{
		// Removing the stop task and dropping the handler keeps later work from being posted to a
		// service that is going away.
		mainHandler.removeCallbacks(stopScanTask);
		mainHandler = null;

		if (connectedGatts != null)
		{
			// Each stored link is disconnected and closed while the keys are only read; the map
			// itself is emptied after the loop because removing entries during keySet iteration
			// would throw ConcurrentModificationException.
			for (String address : connectedGatts.keySet())
			{
				Logger.logInfo(logTag, "onDestroy Service :: " + address);
				descriptorWriteFlags.remove(address);
				notifyFlags.remove(address);
				if (connectedGatts.get(address) != null)
				{
					connectedGatts.get(address).disconnect();
					connectedGatts.get(address).close();
				}
				connectingAddresses.remove(address);
			}
		}
		// Cancels any posted callback-creation runnable; an already created gattCallback is kept.
		initGattCallback(false);
		connectedGatts.clear();
		super.onDestroy();
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true asks Android to call onRebind, not onBind, when a client binds again
		// later.
		super.onUnbind(intent);
		return true;
	}

	private final IBinder binder = new LocalBinder();

	/**
	 * Local-binder pattern: a client in the same process casts the IBinder from onServiceConnected
	 * to this class and calls getService to reach the running instance directly.
	 */
	public class LocalBinder extends Binder
	{
		public BluetoothScanQueueService getService()
		{
			return BluetoothScanQueueService.this;
		}
	}

	/**
	 * GATT per address, filled only on a successful connect and removed by disconnectGatt,
	 * closeGatt and the failed-connect branch.
	 */
	public HashMap<String, BluetoothGatt> connectedGatts    = new HashMap<>();
	/**
	 * Read by the disconnect branch of the callback: an address with no entry here gets full
	 * cleanup including all three timer cancels.
	 */
	public Map<String, String>  connectionStates            = new HashMap<>();
	/**
	 * Holds the text "false" per address after a successful connect; cleared with
	 * descriptorWriteFlags on disconnect.
	 */
	public Map<String, String>  notifyFlags                 = new HashMap<>();
	/**
	 * Per-address step marker for the two descriptor writes of the notification setup: false after
	 * connect, true between the first and second successful write.
	 */
	public Map<String, Boolean> descriptorWriteFlags        = new HashMap<>();
	/**
	 * Address mapped to itself while a connect is in flight or connected; connect and
	 * connectDevice skip any address already present, so connectGatt is not issued twice for one
	 * device.
	 */
	public Map<String, String>  connectingAddresses         = new HashMap<>();
	/**
	 * Built once, lazily, by the runnable posted in initGattCallback(true); connect passes it
	 * straight to connectGatt, so it must exist before the first connect.
	 */
	public BluetoothGattCallback gattCallback;


	/**
	 * Handler on the looper of the thread that called initGattCallback(true); disabling clears its
	 * pending messages.
	 */
	Handler callbackHandler                                 = null;
	/**
	 * Rebuilt on each scanForDevices call; non-null only while a saved-devices scan is being set
	 * up.
	 */
	List<ScanFilter> scanFilters                            = null;
	ScanSettings scanSettings                               = null;
	/**
	 * CopyOnWriteArrayList lets the timer threads and AsyncTask threads iterate it while other
	 * threads add entries, each iteration seeing a snapshot.
	 */
	private CopyOnWriteArrayList<DeviceData> devices        = new CopyOnWriteArrayList<>();
	/**
	 * Second list searched when an address is not in devices, by the descriptor-write fallback and
	 * by the device-id, no-operation, package-description and firmware tasks.
	 */
	private CopyOnWriteArrayList<DeviceData> backupDevices  = new CopyOnWriteArrayList<>();


	/**
	 * Returns the live list, so changes made by a caller are seen by every lookup in the service.
	 */
	public CopyOnWriteArrayList<DeviceData> getDevices()
	{
		return devices;
	}

	/**
	 * Linear search that returns the position of the first entry whose address matches ignoring
	 * case or whose name equals deviceName, and -1 when nothing matches.
	 */
	public int indexOfDevice(String deviceAddress, String deviceName)
	{
		if (devices != null)
		{
			for (DeviceData data : devices)
			{
				// Every caller in this class passes a null name, and String.equals(null) is false,
				// so in practice only the address comparison can match.
				if (data.getDeviceAddress().equalsIgnoreCase(deviceAddress) || data.getDeviceName().equals(deviceName))
				{
					return devices.indexOf(data);
				}
			}
		}
		return -1;
	}

	/**
	 * Compares addresses case-sensitively, unlike indexOfDevice; an address that differs only in
	 * letter case returns -1.
	 */
	public int indexOfBackupDevice(String deviceAddress)
	{
		for (DeviceData data : backupDevices)
		{
			if (data.getDeviceAddress().equals(deviceAddress))
			{
				return backupDevices.indexOf(data);
			}
		}
		return -1;
	}

	/**
	 * First step of a reset: a non-cancellable confirmation dialog whose positive button opens the
	 * serial-number dialog with the same arguments, and whose cancel only closes the dialog.
	 */
	private void showResetConfirmDialog(
			String deviceName,
			Context context,
			String address,
			String payload,
			String extra,
			boolean skipLastStatus)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(StringResourceIds.Reset_Title);
		builder.setMessage(StringResourceIds.Alert_Reset_Message);
		builder.setCancelable(false);
		builder.setPositiveButton(StringResourceIds.Reset_Title, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int which)
			{
				dialogInterface.dismiss();
				showSerialNumberDialog(deviceName, context, address, payload, extra, skipLastStatus);
			}
		});
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int which)
			{
				dialogInterface.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * Second step of a reset: asks for the device serial number, then reads the device's counter
	 * and sends the encrypted reset command with it.
	 */
	private void showSerialNumberDialog(
			String deviceName,
			Context context,
			String address,
			String payload,
			String extra,
			boolean skipLastStatus)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// The context must be an Activity; any other context makes this cast throw before the
		// dialog is built.
		Activity activity = (Activity) context;
		View view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(LayoutIds.alert_with_edittext, null);
		EditText serialInput = view.findViewById(ViewIds.et_general);
		serialInput.setHint(getString(StringResourceIds.Enter_serialNumber));
		// Input length is capped by the DeviceSerialNumberLimit integer resource, and the password
		// transformation masks the typed characters.
		serialInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(getResources()
				.getInteger(IntegerResources.DeviceSerialNumberLimit))});
		serialInput.setTypeface(Typeface.DEFAULT);
		serialInput.setTransformationMethod(new PasswordTransformationMethod());
		builder.setView(view);
		builder.setMessage(StringResourceIds.unPlug_Alert);
		builder.setCancelable(false);
		builder.setPositiveButton(StringResourceIds.Alert_Ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int which)
			{
				dialogInterface.dismiss();
				// The dialog is already dismissed at this point, so an empty entry ends the reset
				// and the user has to start it again.
				if (TextUtils.isEmpty(serialInput.getText().toString()))
				{
					Toast.makeText(getApplicationContext(), "Please enter valid Device Id", Toast.LENGTH_LONG).show();
					return;
				}
				// Looking up with a null name matches by address only; an address missing from
				// devices gives -1, and the get on the next line then throws.
				int index = indexOfDevice(address, null);
				int counter = devices.get(index).getCounter(context, context.getResources().getString(StringResourceIds.app_name_bt));
				// The counter just read is written straight back to the device entry before being
				// used as the key number for the reset message.
				devices.get(index).setCounter(counter, context, context.getResources().getString(StringResourceIds.app_name_bt));
				secureResetDevice(address, serialInput.getText().toString(), payload, counter, skipLastStatus);
			}
		});
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int which)
			{
				dialogInterface.dismiss();
				// Cancelling here also closes the hosting activity, unlike cancelling the
				// confirmation dialog.
				activity.finish();
			}
		});
		Dialog dialog = builder.create();
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		dialog.show();
	}

	/**
	 * skipConfirmation true goes straight to the serial-number prompt; false shows the reset
	 * confirmation first, which then opens the same prompt.
	 */
	public void resetDevice(
			String address,
			String deviceName,
			Context context,
			String payload,
			String extra,
			boolean skipLastStatus,
			boolean skipConfirmation)
	{
		if (skipConfirmation)
		{
			showSerialNumberDialog(deviceName, context, address, payload, extra, skipLastStatus);
		}
		else
		{
			showResetConfirmDialog(deviceName, context, address, payload, extra, skipLastStatus);
		}
	}

	public void initGattCallback(boolean enable)
	{
		if (enable)
		{
			// new Handler() binds to the calling thread's looper, so this must run on a thread
			// that has one, normally the main thread.
			callbackHandler = new Handler();
			// Creation is posted rather than done inline, so gattCallback is still null until the
			// looper runs this runnable; connects issued before that pass a null callback.
			callbackHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Guard that keeps a second enable from replacing the callback already given
					// to open connections.
					if (gattCallback != null) return;

					gattCallback = new BluetoothGattCallback()
					{
						@SuppressLint("CheckResult")
						@Override
						public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
						{
							super.onConnectionStateChange(gatt, status, newState);
							String address = gatt.getDevice().getAddress();

							Logger.logInfo("TAG", "onGATT: " + status + "  " + gatt.getDevice().getName());

							// A connected state with a non-success status is treated as a failed
							// connect and handled in the else branch below.
							if (newState == BluetoothProfile.STATE_CONNECTED)
							{
								BluetoothGatt existingGatt = connectedGatts.get(address);

								if (status == BluetoothGatt.GATT_SUCCESS)
								{
									// An already stored GATT for the address is kept, so a
									// repeated connected callback does not replace it.
									if (existingGatt == null)
									{
										connectedGatts.put(address, gatt);
									}

									// Both branches only create the response map when it is
									// missing, so responses already stored for the address survive
									// a reconnect; putIfAbsent is only used on API 24 and above.
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
									{
										commandResponses.putIfAbsent(address, new HashMap<>());
									}
									else
									{
										if (!commandResponses.containsKey(address))
										{
											commandResponses.put(address, new HashMap<>());
										}
									}

									// Broadcast happens before service discovery, so listeners
									// learn of the link before any characteristic is available.
									broadcastGattAction(ACTION_GATT_CONNECTED, address);
									// Resetting both flags here makes the next successful
									// descriptor write count as the first of the two setup writes.
									descriptorWriteFlags.put(gatt.getDevice().getAddress(), false);
									notifyFlags.put(gatt.getDevice().getAddress(), String.valueOf(false));
									// Starts the 5-second watchdog; if discovery and the
									// descriptor writes do not keep restarting it, the link is
									// torn down.
									startTimeOutTimer(gatt.getDevice().getAddress(), "STATE_CONNECTED");
									gatt.discoverServices();
								}
								else
								{
									// Cleanup runs only when a GATT is already stored for the
									// address; it disconnects and closes the gatt passed to this
									// callback and then drops the stored entry.
									if (existingGatt != null)
									{
										descriptorWriteFlags.remove(gatt.getDevice().getAddress());
										notifyFlags.remove(gatt.getDevice().getAddress());
										gatt.disconnect();
										gatt.close();
										connectedGatts.remove(address);
									}
								}
							}

							if (newState == BluetoothProfile.STATE_DISCONNECTED)
							{
								Logger.logInfo(logTag, "STATE_DISCONNECTED: " + newState + "  " + status);

								// The device index is taken before any cleanup so the entry can be
								// marked disconnected even if the link is later closed.
								int index = indexOfDevice(address, null);
								// Freeing the address here lets a later connect or connectDevice
								// call for it go through.
								connectingAddresses.remove(address);

								if (index != -1)
								{
									// The state is stored as the string resource id
									// Status_Disconnected, not as resolved text.
									devices.get(index).setLockState(StringResourceIds.Status_Disconnected);
								}

								// Status 133, 62 or 40 closes the link without cancelling the
								// timers; other statuses clean up only when the status is 22 or
								// connectionStates has no entry for the address.
								if (status == 133 || status == 62 || status == 40)
								{
									disconnectGatt(gatt);
								}
								else
								{
									if (status == 22 || connectionStates.get(address) == null)
									{
										disconnectGatt(gatt);
										cancelEncryptionTimer(address);
										cancelCommandTimeout(address);
										cancelTimeOutTimer(address);
									}
								}
								// Every disconnect callback starts a new unfiltered scan, whatever
								// the status was.
								scanForDevices(true, false);
							}
						}

						@Override
						public void onServicesDiscovered(BluetoothGatt gatt, int status)
						{
							super.onServicesDiscovered(gatt, status);
							// A failed discovery is ignored here, so the watchdog started on
							// connect is left to fire and disconnect.
							if (status == BluetoothGatt.GATT_SUCCESS)
							{
								Logger.logInfo(logTag, "onServicesDiscovered: " + gatt.getServices().size());
								broadcastGattAction(ACTION_GATT_SERVICES_DISCOVERED, gatt.getDevice().getAddress());
								// Restarting the watchdog gives the next step, the notification
								// descriptor writes, another 5 seconds.
								startTimeOutTimer(gatt.getDevice().getAddress(), "onServicesDiscovered");
							}
						}

						@Override
						public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
						{
							super.onCharacteristicRead(gatt, characteristic, status);
						}

						@Override
						public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
						{
							super.onCharacteristicWrite(gatt, characteristic, status);

							// A failed write is marked on the device entry. The lookup throws if
							// the address is not in the device list.
							if (status == BluetoothGatt.GATT_FAILURE)
							{
								devices.get(indexOfDevice(gatt.getDevice().getAddress(), null)).setWriteSucceeded(false);
								Logger.logInfo(logTag, "onCharacteristicWrite Error: " + gatt.getDevice().getName() + " : " + status);
							}
							else
							{
								Logger.logInfo(logTag, "onCharacteristicWrite :: " + gatt.getDevice().getAddress() + " => " + status);
							}
						}

						@Override
						public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
						{
							super.onCharacteristicChanged(gatt, characteristic);

							Logger.logInfo(logTag, "ACTION_DATA_CHANGED: " + gatt.getDevice().getAddress() + "  " + characteristic.getUuid());
							// Every notification is forwarded as ACTION_DATA_AVAILABLE carrying
							// the address, and the value when it is not empty.
							broadcastCharacteristic(ACTION_DATA_AVAILABLE, characteristic, gatt.getDevice().getAddress());
						}

						@Override
						public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status)
						{

						}

						@Override
						public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
						{
							super.onDescriptorWrite(gatt, descriptor, status);
							Logger.logInfo(logTag, "ACTION_DATA_DESCRIPTOR_WRITE: " + gatt.getDevice().getName());

							// Any descriptor write result, success or failure, restarts the
							// 5-second watchdog for the address.
							startTimeOutTimer(gatt.getDevice().getAddress(), "onDescriptorWrite");

							if (status == BluetoothGatt.GATT_SUCCESS)
							{
								// Objects.equals matches only a stored Boolean false; an address
								// with no entry falls to the else branch and is treated as the
								// second write.
								if (Objects.equals(false, descriptorWriteFlags.get(gatt.getDevice().getAddress())))
								{
									// First successful write: the flag is set before enabling the
									// notifyPath characteristic, whose own descriptor write
									// arrives here again and takes the else branch.
									descriptorWriteFlags.put(gatt.getDevice().getAddress(), true);

									try
									{
										// The notifyPath index pair picks a service list and a
										// characteristic from the device entry; a missing address
										// or index throws and moves to the backupDevices search
										// below.
										BluetoothGattCharacteristic characteristic = devices.get(indexOfDevice(gatt.getDevice().getAddress(), null))
												.getGattServices().get(UuidStrings.notifyPath[0]).get(UuidStrings.notifyPath[1]);
										enableNotification(characteristic, true, gatt.getDevice().getAddress());
									}
									catch (Exception ex)
									{
										// Fallback for devices known only from backupDevices;
										// every backup entry whose Bluetooth device address
										// matches gets the notification enabled.
										for (int index = 0; index < backupDevices.size(); index++)
										{
											if (gatt.getDevice().getAddress().equals(backupDevices.get(index).getBluetoothDevice().getAddress()))
											{
												BluetoothGattCharacteristic characteristic = backupDevices.get(index).getGattServices().get(UuidStrings.notifyPath[0])
														.get(UuidStrings.notifyPath[1]);
												enableNotification(characteristic, true, gatt.getDevice().getAddress());
											}
										}
									}
								}
								else
								{
									// Second successful write: the watchdog is cancelled, but
									// requestPackageDescription starts a new one, sends the 0x32
									// request, and the flag is reset for a future reconnect.
									cancelTimeOutTimer(gatt.getDevice().getAddress());
									requestPackageDescription(gatt.getDevice().getAddress());
									descriptorWriteFlags.put(gatt.getDevice().getAddress(), false);
								}
							}
							else if (status == BluetoothGatt.GATT_FAILURE)
							{
								// A failed descriptor write closes a stored link through
								// closeGatt, which also broadcasts ACTION_GATT_DISCONNECTED; an
								// address without a stored GATT is left alone.
								if (connectedGatts.get(gatt.getDevice().getAddress()) != null)
								{
									closeGatt(gatt.getDevice().getAddress(), false);
								}
							}
						}
					};
				}
			});
		}
		else
		{
			// Disabling only clears posted work on the handler; gattCallback and any open
			// connections stay as they are.
			if (callbackHandler != null)
			{
				callbackHandler.removeCallbacksAndMessages(null);
			}
		}
	}

	/**
	 * start=true starts a scan on a background thread. savedDrivesOnly=true limits that scan to saved
	 * device addresses plus one service UUID. start=false stops any running scan at once.
	 * The return value is scanComplete, which the background thread may not have set yet.
	 */
	public boolean scanForDevices(boolean start, boolean savedDrivesOnly)
	{
		Logger.logInfo(logTag, "scanForDevices: " + start);
		// Filters are reset on every call, so a scan without savedDrivesOnly is always unfiltered.
		scanFilters = null;
		// Both filter fields are cleared before the start thread runs, so the unfiltered startScan
		// branch is taken unless the thread rebuilds them.
		scanSettings = null;

		// A stop while scanning builds stopScanTask, but the actual stop below runs inline on the
		// calling thread either way.
		if (!start && scanning)
		{
			stopScanTask = new Runnable()
			{
				@Override
				public void run()
				{
					Logger.logInfo(logTag, "BLE Scan: STOP");
					if (scanCallback == null)
					{
						scanCallback = new ScanResultCallback(BluetoothScanQueueService.this);
					}
					if (bluetoothAdapter != null && bluetoothAdapter.getBluetoothLeScanner() != null)
					{
						scanning = false;
						bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
						bluetoothAdapter.getBluetoothLeScanner().flushPendingScanResults(scanCallback);
					}
					scanComplete = true;
				}
			};
		}
		else if (start)
		{
			// The start work runs on a new thread, so the call returns before the scan has begun
			// and scanning may still read false.
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					if (savedDrivesOnly)
					{
						scanFilters = new ArrayList<>();
						// Saved devices are read from storage twice, once for the size check and
						// once for the loop; each read goes through DeviceStorage.loadList with
						// the same key and mode.
						if(DeviceStorage.loadList(getApplicationContext(),"DeviceList",2).size()!=0){
							for (DeviceData data: DeviceStorage.loadList(getApplicationContext(),"DeviceList",2))
							{
								// Entries with an empty address are skipped because
								// ScanFilter.Builder.setDeviceAddress only accepts a valid
								// Bluetooth address.
								if(!data.getDeviceAddress().equals(""))
								{
									ScanFilter filter = new ScanFilter.Builder()
											.setDeviceAddress(data.getDeviceAddress())
											.build();
									scanFilters.add(filter);
								}
							}
						}
						// Default scan settings are used; a saved-devices scan differs from a full
						// scan only in its filter list.
						scanSettings = new ScanSettings.Builder().build();
						ParcelUuid parc = ParcelUuid.fromString("92d71000-693e-58e1-b125-65669d28098c");
						ScanFilter scanFilter = new ScanFilter.Builder()
								.setServiceUuid(parc)
								.build();
						// The service-UUID filter is always added last, so even with no saved
						// devices the scan is limited to advertisers of that service; Android
						// reports a result that matches any one filter in the list.
						scanFilters.add(scanFilter);
					}
					if (scanCallback == null)
					{
						scanCallback = new ScanResultCallback(BluetoothScanQueueService.this);
					}
					if (bluetoothAdapter != null && bluetoothAdapter.getBluetoothLeScanner() != null)
					{
						Logger.logInfo(logTag, "BLE Scan: START");
						// Both fields are non-null only when the saved-devices branch above ran in
						// this thread, so every other start is unfiltered.
						if (scanFilters != null && scanSettings != null)
						{
							bluetoothAdapter.getBluetoothLeScanner().startScan(scanFilters, scanSettings, scanCallback);
						}
						else
						{
							bluetoothAdapter.getBluetoothLeScanner().startScan(scanCallback);
						}

						// scanning is set only after startScan was called, and stays false when
						// the LE scanner is unavailable.
						scanning = true;
					}
					else
					{
						Logger.logInfo(logTag, "BluetoothLeScan not supported");
					}
					scanComplete = true;
				}
			}).start();
		}

		// Runs on the calling thread right after the start thread is launched. When start is
		// false, it stops the scan and flushes pending results.
		if (!start)
		{
			Logger.logInfo(logTag, "BLE Scan: STOP");
			if (scanCallback == null)
			{
				scanCallback = new ScanResultCallback(BluetoothScanQueueService.this);
			}
			if (bluetoothAdapter != null && bluetoothAdapter.getBluetoothLeScanner() != null)
			{
				scanning = false;
				bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
				bluetoothAdapter.getBluetoothLeScanner().flushPendingScanResults(scanCallback);
			}
			scanComplete = true;
		}
		return scanComplete;
	}

	/**
	 * For a known device, this disconnects, refreshes the cache, closes, clears all per-address
	 * state and broadcasts the disconnect. For an unknown device, it falls back to closeGatt when
	 * a GATT is registered, and else closes the given one. A null gatt is ignored.
	 */
	public void disconnectGatt(BluetoothGatt gatt)
	{

		// A null gatt is common here because the timer tasks pass getGatt(address), which is null
		// once the link was already removed.
		if (gatt == null)
			return;
		String address = gatt.getDevice().getAddress();

		// Looking up with a null name matches by address only, so the full cleanup path runs only
		// for addresses present in devices.
		if (indexOfDevice(address, null) != -1)
		{
			descriptorWriteFlags.remove(address);
			notifyFlags.remove(address);
			gatt.disconnect();

			// The cache refresh has to come between disconnect and close, because a closed
			// BluetoothGatt can no longer be used.
			refreshDeviceCache(gatt);

			gatt.close();
			connectedGatts.remove(address);
			connectingAddresses.remove(address);
			// Listeners get ACTION_GATT_DISCONNECTED only on this path or through closeGatt; the
			// last branch below closes an unregistered gatt without broadcasting.
			broadcastGattAction(ACTION_GATT_DISCONNECTED, address);
		}
		else
		{
			if (connectedGatts.get(address) != null)
			{
				closeGatt(address, false);
			}
			else
			{
				gatt.close();
			}
		}
	}

	/**
	 * Safe to call for an address with no GATT. It still broadcasts ACTION_GATT_DISCONNECTED and
	 * frees the address for a new connect. A registered GATT's cache is refreshed before it is
	 * closed.
	 */
	public void closeGatt(String address, boolean removeDevice)
	{
		// The stored GATT, not a caller's object, is closed, so a closeGatt call after
		// disconnectGatt finds nothing and only repeats the broadcast and the address release.
		BluetoothGatt gatt = connectedGatts.get(address);
		if (gatt != null)
		{
			gatt.disconnect();
			refreshDeviceCache(gatt);
			gatt.close();
		}

		if (connectedGatts.get(address) != null)
		{
			connectedGatts.remove(address);
		}
		broadcastGattAction(ACTION_GATT_DISCONNECTED, address);
		connectingAddresses.remove(address);
	}

	/**
	 * Invokes the refresh method of BluetoothGatt by reflection so the next connection to the
	 * device discovers its services afresh; any reflection failure is only logged and the caller
	 * goes on to close.
	 */
	private void refreshDeviceCache(BluetoothGatt gatt)
	{
		try
		{
			Method refreshMethod = gatt.getClass().getMethod("refresh");
			if (refreshMethod != null)
			{
				refreshMethod.invoke(gatt);
			}
		}
		catch (Exception exe)
		{
			Logger.logInfo(logTag, "refreshDeviceCache: exe = " + exe.getMessage());
		}
	}

	/**
	 * Connects with autoConnect false and LE transport; a second call for an address already in
	 * connectingAddresses is ignored until a disconnect or close removes it.
	 */
	public void connect(String address)
	{
		Logger.logInfo(logTag, "CONNECT :: " + address);

		if (connectingAddresses.get(address) == null)
		{
			connectingAddresses.put(address, address);
			// getRemoteDevice needs a valid Bluetooth address string; the GATT is not stored here
			// but in the connected callback, so isConnected stays false until then.
			bluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
		}
	}

    /**
     * Same duplicate guard as connect, for callers that already hold a BluetoothDevice, for
     * example from a scan result.
     */
    public void connectDevice(BluetoothDevice device)
	{
		Logger.logInfo(logTag, "CONNECT BY DEVICE :: " + device.getAddress());
		if (connectingAddresses.get(device.getAddress()) == null)
		{
			connectingAddresses.put(device.getAddress(), device.getAddress());
			device.connectGatt(this, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
		}
	}

    /**
     * Only starts a disconnect; closing and removing the GATT are left to the STATE_DISCONNECTED
     * callback.
     */
    public void disconnect(String address)
	{
		if (isConnected(address))
		{
			connectedGatts.get(address).disconnect();
		}
	}

	/**
	 * Actions for the connection broadcasts sent by broadcastGattAction and
	 * broadcastCharacteristic; each intent carries the device address in EXTRA_ADDRESS.
	 */
	public static final String ACTION_GATT_CONNECTED                = "com.renranor.datalock_bt.ACTION_GATT_CONNECTED";
	public static final String ACTION_GATT_DISCONNECTED             = "com.renranor.datalock_bt.ACTION_GATT_DISCONNECTED";
	public static final String ACTION_GATT_SERVICES_DISCOVERED      = "com.renranor.datalock_bt.ACTION_GATT_SERVICES_DISCOVERED";
	public static final String ACTION_DATA_AVAILABLE                = "com.renranor.datalock_bt.ACTION_DATA_AVAILABLE";


	/**
	 * Extras of ACTION_DATA_AVAILABLE: EXTRA_DATA holds uppercase hex text, EXTRA_DATA_BYTES the
	 * raw value, EXTRA_UUID the characteristic UUID.
	 */
	public final static String EXTRA_DATA                                       = "com.renranor.datalock_bt.EXTRA_DATA";
	public final static String EXTRA_DATA_BYTES                                 = "com.renranor.datalock_bt.EXTRA_DATA_BYTES";
	public final static String EXTRA_UUID                                       = "com.renranor.datalock_bt.EXTRA_UUID";
	public final static String EXTRA_ADDRESS                                    = "com.renranor.datalock_bt.EXTRA_ADDRESS";
	/**
	 * Actions used by broadcastProgress, each paired with a boolean show flag and a message text
	 * in the two EXTRA_UI_COMPONENT_PROGRESS_DIALOG extras.
	 */
	public static final String ACTION_UPDATE_UI_CREATE_PWD_SCREEN               = "com.renranor.datalock_bt.ACTION_UPDATE_UI_CREATE_PWD_SCREEN";
	public static final String ACTION_UPDATE_UI_CHANGE_PWD_SCREEN               = "com.renranor.datalock_bt.ACTION_UPDATE_UI_CHANGE_PWD_SCREEN";
	public static final String ACTION_UPDATE_UI_CHANGE_NAME_SCREEN              = "com.renranor.datalock_bt.ACTION_UPDATE_UI_CHANGE_NAME_SCREEN";
	public static final String ACTION_UPDATE_UI_UNLOCK_PWD_SCREEN               = "com.renranor.datalock_bt.ACTION_UPDATE_UI_UNLOCK_PWD_SCREEN";
    public static final String ACTION_UPDATE_UI_RM_MGMT                         = "com.renranor.datalock_bt.ACTION_UPDATE_UI_RM_MGMT";
	public static final String ACTION_UPDATE_UI_AUTOLOCK_SCREEN                 = "com.renranor.datalock_bt.ACTION_UPDATE_UI_AUTOLOCK_SCREEN";
	public static final String ACTION_UPDATE_UI_AUTHENTICATE_SCREEN             = "com.renranor.datalock_bt.ACTION_UPDATE_UI_AUTHENTICATE_SCREEN";
	public static final String ACTION_UPDATE_UI_CONFIRM_OTP_SCREEN              = "com.renranor.datalock_bt.ACTION_UPDATE_UI_CONFIRM_OTP_SCREEN";
	public static final String ACTION_UPDATE_UI_SETTINGS_SCREEN                 = "com.renranor.datalock_bt.ACTION_UPDATE_UI_SETTINGS_SCREEN";
	public static final String SET_APP_DATA                                     = "com.renranor.datalock_bt.SET_APP_DATA";
	public static final String EXTRA_UI_COMPONENT_PROGRESS_DIALOG               = "com.renranor.datalock_bt.EXTRA_UI_COMPONENT_PROGRESS_DIALOG";
	public static final String EXTRA_UI_COMPONENT_PROGRESS_DIALOG_MESSAGE       = "com.renranor.datalock_bt.EXTRA_UI_COMPONENT_PROGRESS_DIALOG_MESSAGE";
	public static final String ACTION_UPDATE_UI__LOCK_OVERRIDE                  = "com.renranor.datalock_bt.ACTION_UPDATE_UI__LOCK_OVERRIDE";
	public static final String ACTION_UPDATE_UI_DEVICE_SCAN_SCREEN              = "com.renranor.datalock_bt.ACTION_UPDATE_UI_DEVICE_SCAN_SCREEN";


	/**
	 * Builds one ACTION_DATA_AVAILABLE-style intent per notification and sends it with
	 * sendBroadcast, so every registered receiver for the action gets it.
	 */
	private void broadcastCharacteristic(String action, BluetoothGattCharacteristic characteristic, String address)
	{
		Intent intent = new Intent(action);
		intent.putExtra(EXTRA_ADDRESS, address);

		if (UuidConstants.UUID_HEART_RATE_MEASUREMENT.equals(characteristic.getUuid()))
		{
			Logger.logInfo(logTag, "UUID_HEART_RATE_MEASUREMENT: ");
			// For this one UUID, bit 0 of the characteristic's property mask selects a 16-bit or
			// 8-bit unsigned read at offset 1 of the value.
			int format = (characteristic.getProperties() & 0x01) != 0
					? BluetoothGattCharacteristic.FORMAT_UINT16
					: BluetoothGattCharacteristic.FORMAT_UINT8;
			intent.putExtra(EXTRA_DATA, String.valueOf(characteristic.getIntValue(format, 1).intValue()));
		}
		else
		{
			byte[] data = characteristic.getValue();
			// An empty or null value sends the intent with only the address, so receivers must
			// allow EXTRA_DATA to be absent.
			if (data != null && data.length > 0)
			{
				intent.putExtra(EXTRA_ADDRESS, address);
				intent.putExtra(EXTRA_UUID, characteristic.getUuid().toString());
				// The same value goes out twice, as uppercase hex text with no separators and as
				// the raw byte array.
				intent.putExtra(EXTRA_DATA, Hex.bytesToStringUppercase(data, false));
				intent.putExtra(EXTRA_DATA_BYTES, data);
			}
		}
		sendBroadcast(intent);
	}

	public void broadcastGattAction(String action, String address)
	{
		Intent intent = new Intent(action);
		intent.putExtra(EXTRA_ADDRESS, address);
		sendBroadcast(intent);
	}

	/**
	 * The UI screen behind the action decides how to show the progress flag and message; the
	 * service only broadcasts them.
	 */
	public void broadcastProgress(String action, boolean showProgress, String message)
	{
		Intent intent = new Intent(action);
		intent.putExtra(EXTRA_UI_COMPONENT_PROGRESS_DIALOG, showProgress);
		intent.putExtra(EXTRA_UI_COMPONENT_PROGRESS_DIALOG_MESSAGE, message);
		sendBroadcast(intent);
	}

    /**
     * One-shot 5-second watchdog per address: a call replaces any running timer for the address,
     * so each call restarts the countdown.
     */
    public void startTimeOutTimer(final String address, final String command)
	{

		try
		{
			// The old timer is cancelled and purged before a new Timer is stored, because a
			// cancelled Timer cannot accept new tasks.
			if (timeOutTimers.get(address) != null)
			{
				Timer timer = timeOutTimers.get(address);
				if (timer != null)
				{               //Terminate the timer thread
					timer.cancel();
					timer.purge();
				}
				timeOutTimers.remove(address);
				timeOutTimers.put(address, new Timer());
			}
			else
			{
				timeOutTimers.put(address, new Timer());
			}

			if (timeOutTimers.get(address) != null)
			{
				// Although scheduled at a fixed rate, the task cancels its own timer on the first
				// run, so it fires once, 5 seconds after the call.
				timeOutTimers.get(address).scheduleAtFixedRate(new TimerTask()
				{
					@Override
					public void run()
					{
						Logger.logInfo(logTag, "Time Out Timer: " + address + "  " + command);
						// Marks the device inactive when it is in devices; an address found only
						// in backupDevices just gets disconnected.
						if (devices.size() > 0)
						{
							if (indexOfDevice(address, null) != -1)
							{
								devices.get(indexOfDevice(address, null)).setActive(false);
							}
						}
						if (timeOutTimers.get(address) != null)
						{
							Timer timer = timeOutTimers.get(address);
							if (timer != null)
							{               //Terminate the timer thread
								timer.cancel();
								timer.purge();
							}
							timeOutTimers.remove(address);
						}

						// Runs on the timer thread; getGatt returns null when the link is already
						// gone, and disconnectGatt then does nothing.
						disconnectGatt(getGatt(address));
					}
				}, 5000, 5000);
			}
		}
		catch (IllegalStateException ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Same restart-and-fire-once pattern as startTimeOutTimer with a 5-second delay, but on
	 * timeout the device entry is flagged as timed out rather than inactive.
	 */
	public void startEncryptionTimer(final String address, final String command)
	{
		if (encryptionTimers.get(address) != null)
		{
			Timer timer = encryptionTimers.get(address);
			if (timer != null)
			{               //Terminate the timer thread
				timer.cancel();
				timer.purge();
			}
			encryptionTimers.remove(address);
			encryptionTimers.put(address, new Timer());
		}
		else
		{
			encryptionTimers.put(address, new Timer());
		}

		if (encryptionTimers.get(address) != null)
		{
			encryptionTimers.get(address).scheduleAtFixedRate(new TimerTask()
			{
				@Override
				public void run()
				{
					Logger.logInfo(logTag, "timeOutTimerEncryption: " + address + "  " + command);
					// An address missing from devices makes get(-1) throw on the timer thread
					// before the timer is removed or the link closed.
					int index = indexOfDevice(address, null);
					devices.get(index).setTimedOut(true);
					if (encryptionTimers.get(address) != null)
					{
						Timer timer = encryptionTimers.get(address);
						if (timer != null)
						{               //Terminate the timer thread
							timer.cancel();
							timer.purge();
						}
						encryptionTimers.remove(address);
						Logger.logInfo(logTag, "timeOutTimerEncryption: Close");
					}
					disconnectGatt(getGatt(address));
				}
			}, 5000, 5000);
		}
	}

	/**
	 * A null address is ignored; an address without a running timer is a no-op.
	 */
	public void cancelEncryptionTimer(String address)
	{
		if (address != null)
		{
			if (encryptionTimers.get(address) != null)
			{
				Timer timer = encryptionTimers.get(address);
				if (timer != null)
				{               //Terminate the timer thread
					timer.cancel();
					timer.purge();
				}
				encryptionTimers.remove(address);
			}
		}
	}

	/**
	 * Same cancel pattern as cancelEncryptionTimer; requestPackageDescription and other senders
	 * start a fresh timer right after such a cancel.
	 */
	public void cancelTimeOutTimer(String address)
	{
		if (address != null)
		{
			if (timeOutTimers.get(address) != null)
			{
				Timer timer = timeOutTimers.get(address);
				if (timer != null)
				{               //Terminate the timer thread
					timer.cancel();
					timer.purge();
				}
				timeOutTimers.remove(address);
			}
		}
	}

	/**
	 * Per-address command watchdog whose delay depends on the command name; it replaces any
	 * running command timer for the address and, on firing, flags the device as timed out and
	 * disconnects.
	 */
	public void startCommandTimer(final String address, final String command, String payload)
	{
		// 8000 ms applies to every command not matched below; the names secureCreatePasswordAdmin,
		// secureCreatePassword, secureChangeName and secureChangePassword get 14000 ms, and
		// secureAdminDeleteAll stays at 8000.
		int retryTime = 8000;

		if (command.equals("secureAdminDeleteAll"))
		{
			retryTime = 8000;
		}
		else if (command.equals("secureCreatePasswordAdmin"))
		{
			retryTime = 14000;
		}
		else if (command.equals("secureCreatePassword"))
		{
			retryTime = 14000;
		}
		else if (command.equals("secureChangeName"))
		{
			retryTime = 14000;
		}
		else if (command.equals("secureChangePassword"))
		{
			retryTime = 14000;
		}

		// Copied to a final local so the anonymous TimerTask and the schedule call can use it, for
		// example 14000 ms as both first delay and period for secureChangeName.
		final int finalTime = retryTime;

		if (commandTimers.get(address) != null)
		{

			commandTimers.get(address).cancel();
			commandTimers.get(address).purge();
			commandTimers.remove(address);
			commandTimers.put(address, new Timer());
		}
		else
		{
			commandTimers.put(address, new Timer());
		}

		if (commandTimers.get(address) != null)
		{
			// The task cancels its own timer on the first run, so, like the other watchdogs, it
			// fires once.
			commandTimers.get(address).scheduleAtFixedRate(new TimerTask()
			{
				@Override
				public void run()
				{
					Logger.logInfo(logTag, "timeOutTimerWithCommand: " + address + "  " + command);
					int index = indexOfDevice(address, null);
					devices.get(index).setTimedOut(true);
					if (commandTimers.get(address) != null)
					{
						commandTimers.get(address).cancel();
						commandTimers.get(address).purge();
						commandTimers.remove(address);
						Logger.logInfo(logTag, "timeOutTimerWithCommand: Close");
					}
					disconnectGatt(getGatt(address));
				}
			}, finalTime, finalTime);
		}

	}

	/**
	 * Called by the disconnect callback; senders of replies elsewhere are expected to call it when
	 * a command's answer arrives.
	 */
	public void cancelCommandTimeout(String address)
	{
		if (address != null)
		{
			if (commandTimers.get(address) != null)
			{
				Timer timer = commandTimers.get(address);
				if (timer != null)
				{               //Terminate the timer thread
					timer.cancel();
					timer.purge();
				}
				commandTimers.remove(address);
			}
		}
	}

	/**
	 * Starts the 8-second command timer, drops any stored 0x35 response and queues
	 * SetDekPurgeDelayTask; AsyncTask.execute runs queued tasks one after another on a single
	 * background thread.
	 */
	public void setDekPurgeDelay(String address, boolean enabled, String payload, String counter, boolean modeFlag)
	{
		startCommandTimer(address, "setDEKPurgeDelay", String.valueOf(enabled));
		commandResponses.get(address).remove(Integer.valueOf(0x35));
		// Arguments travel to the task as strings, so booleans are passed as "true" or "false" and
		// parsed again there.
		new SetDekPurgeDelayTask().execute(address, String.valueOf(enabled), payload, counter, String.valueOf(modeFlag));
	}

	/**
	 * Starts the 8-second command timer, drops any stored 0x34 response and queues
	 * SetUnlockKeypadCounterTask with the counter value as decimal text.
	 */
	public void setUnlockKeypadCounter(String address, int counterValue, String payload, String counter, boolean modeFlag)
	{
		startCommandTimer(address, "setUnlockKeypadCounter", String.valueOf(counterValue));
		commandResponses.get(address).remove(Integer.valueOf(0x34));
		new SetUnlockKeypadCounterTask().execute(address, "" + counterValue, payload, counter, String.valueOf(modeFlag));
	}

	/**
	 * Uses the command timer with the name secureLockDev, so it gets the 8-second default, and
	 * drops any stored 0x18 response first.
	 */
	public void secureLockDevice(String address, String payload, String counter)
	{
		startCommandTimer(address, "secureLockDev", null);
		commandResponses.get(address).remove(Integer.valueOf(0x18));
		new LockDeviceTask().execute(address, payload, counter);
	}

	/**
	 * hardwareKey is passed through to SetReadOnlyTask and used there as the encryption key
	 * argument instead of the device's hardware version.
	 */
	public void setReadOnly(
			String address,
			boolean enable,
			String hardwareKey,
			String counter,
			boolean isGlobal)
	{
		startCommandTimer(address, "secureSetReadOnly", String.valueOf(isGlobal));
		commandResponses.get(address).remove(Integer.valueOf(0x1f));
		new SetReadOnlyTask().execute(
				address,
				"" + enable,
				hardwareKey,
				counter,
				String.valueOf(isGlobal));
	}

	/**
	 * Names of 15 or more characters are chunked and sent one chunk per call through
	 * requestSecureAppendArgument; shorter names go out in a single encrypted 0x1b command.
	 */
	public void secureChangeName(String address, String newName, String payload, String counter, boolean modeFlag)
	{
		// The test counts characters while the chunking below counts bytes from getBytes, so the
		// two can differ for characters that encode to more than one byte.
		if (newName.length() >= 15)
		{
			broadcastProgress(ACTION_UPDATE_UI_CHANGE_NAME_SCREEN, true, getString(StringResourceIds.changing_name));

			// The tail after the last full multiple of 10 bytes is kept apart; for a 17-byte name
			// it is bytes 10 to 16, seven bytes, and it is sent without the 0x11 header.
			byte[] buffer = Arrays.copyOfRange(
					newName.getBytes(),
					((newName.getBytes().length / 10) * 10),
					newName.getBytes().length);

			// Always a multiple of 10, so the loop fills whole chunks only; for the 17-byte name,
			// length is 10.
			int length = newName.getBytes().length - buffer.length;
			int indexer = 0;
			int bufferer = 0;
			// Each name chunk is 11 bytes: the 0x11 header in byte 0 and 10 name bytes, stored at
			// bufferer + 1.
			int size = 11;

			ArrayList<byte[]> arrayList = new ArrayList<>();
			byte[] tempBytes = new byte[size];
			tempBytes[0] = 0x11;
			try
			{
				// Tracing the 17-byte name: bytes 0 to 9 fill the first chunk, bufferer + 1
				// reaches 11, the chunk is added and a fresh one started, and the loop ends at
				// indexer 10.
				while (indexer < length)
				{
					tempBytes[bufferer + 1] = newName.getBytes()[indexer];
					bufferer++;
					if (bufferer + 1 == tempBytes.length)
					{
						arrayList.add(tempBytes);
						tempBytes = new byte[size];
						tempBytes[0] = 0x11;
						bufferer = 0;
					}
					indexer++;
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			// The raw tail is appended last, so the list for the 17-byte name is one 11-byte chunk
			// followed by the 7-byte tail; SecureFinishTask later sends that last entry after
			// 0x2a.
			arrayList.add(buffer);

			// Every lookup below goes by address only and throws if the address is not in devices.
			devices.get(indexOfDevice(address, null)).setDataChunks(arrayList);
			devices.get(indexOfDevice(address, null)).setChangingName(true);
			// The device's retry count doubles as the chunk index, so a count of 0 sends chunk 0;
			// it is then advanced by one for the next send.
			int retryCount = devices.get(indexOfDevice(address, null)).getRetryCount();
			// counter must be decimal text, since Integer.parseInt throws on anything else before
			// any chunk is sent.
			requestSecureAppendArgument(address, null, retryCount, Integer.parseInt(counter));
			devices.get(indexOfDevice(address, null)).setRetryCount(retryCount + 1);
		}
		else
		{
			// Short names use the 14-second command timer, the longest delay startCommandTimer
			// assigns.
			startCommandTimer(address, "secureChangeName", newName);
			commandResponses.get(address).remove(Integer.valueOf(0x1B));
			new SecureChangeNameTask().execute(address, newName, payload, counter, String.valueOf(modeFlag));
		}
	}

	/**
	 * Sends the 0x21 command with newRemoteEnforced appended as hex text; the 8-second command
	 * timer covers it.
	 */
	public void setRemoteEnforced(
			String address,
			String payload,
			String counter,
			String newRemoteEnforced)
	{
		startCommandTimer(address, "setRemoteEnforced", newRemoteEnforced);
		commandResponses.get(address).remove(Integer.valueOf(0x21));
		new SetRemoteEnforcedTask().execute(
				address,
				payload,
				counter,
				newRemoteEnforced);
	}

	/**
	 * Passwords of 15 or more characters are chunked like names, but each first chunk carries a
	 * mode byte; shorter ones go through SecureChangePasswordTask with modeFlag and keyFlag.
	 */
	public void secureChangePassword(
			String address,
			String password,
			String payload,
			String counter,
			boolean modeFlag,
			boolean keyFlag)
	{
		if (password.length() >= 15)
		{
			broadcastProgress(ACTION_UPDATE_UI_CHANGE_PWD_SCREEN, true, getString(StringResourceIds.changing_password));

			// The tail is taken from the last multiple of 10 bytes, for a 23-byte password bytes
			// 20 to 22, and is sent raw as the final chunk.
			byte[] buffer = Arrays.copyOfRange(
					password.getBytes(),
					((password.getBytes().length / 10) * 10),
					password.getBytes().length);

			int length = password.getBytes().length - buffer.length;
			int indexer = 0;
			// Writing starts at byte 2 because byte 0 holds the 0x11 header and byte 1 the mode
			// byte.
			int bufferer = 2;
			int size = 12;

			ArrayList<byte[]> arrayList = new ArrayList<>();
			byte[] tempBytes = new byte[size];
			tempBytes[0] = 0x11;

			// modeFlag true puts 0x30 and false puts 0x31 in byte 1 of the first chunk only.
			if (modeFlag)
			{
				tempBytes[1] = 0x30;
			}
			else
			{
				tempBytes[1] = 0x31;
			}

			try
			{
				// Tracing 23 bytes, length 20: bytes 0 to 9 fill indexes 2 to 11 of the 12-byte
				// first chunk, then bytes 10 to 19 fill indexes 1 to 10 of an 11-byte chunk, and
				// the loop stops at 20.
				while (indexer < length)
				{
					tempBytes[bufferer] = password.getBytes()[indexer];
					bufferer++;
					if (bufferer == tempBytes.length)
					{
						arrayList.add(tempBytes);
						// Chunks after the first have no mode byte, so they are one byte shorter
						// and are filled from index 1.
						tempBytes = new byte[size - 1];
						tempBytes[0] = 0x11;
						bufferer = 1;
					}
					indexer++;
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			// For the 23-byte password the list is a 12-byte chunk, an 11-byte chunk and the
			// 3-byte raw tail; an exact multiple of 10 leaves an empty tail array.
			arrayList.add(buffer);

			devices.get(indexOfDevice(address, null)).setDataChunks(arrayList);
			// The session-open flag on the device entry marks that a chunked password change is
			// under way.
			devices.get(indexOfDevice(address, null)).setSessionOpen(true);
			int retryCount = devices.get(indexOfDevice(address, null)).getRetryCount();
			requestSecureAppendArgument(address, null, retryCount, Integer.parseInt(counter));
			devices.get(indexOfDevice(address, null)).setRetryCount(retryCount + 1);
		}
		else
		{
			// Short passwords use the 14-second command timer and drop any stored 0x1A response
			// first.
			startCommandTimer(address, "secureChangePassword", password);
			commandResponses.get(address).remove(Integer.valueOf(0x1A));
			new SecureChangePasswordTask().execute(address, password, payload, counter, String.valueOf(modeFlag), String.valueOf(keyFlag));
		}
	}

	/**
	 * Long passwords are chunked as in secureChangePassword, with the mode byte from modeFlag;
	 * short ones are sent in one 0x16 command built by SecureAuthenticateTask.
	 */
	public void secureAuthenticate(
			String address,
			String hardwareKey,
			String counter,
			String password,
			boolean modeFlag,
			boolean keyFlag)
	{
		if (password.length() >= 15)
		{
			// Both the unlock and the authenticate screens are told to show progress, since either
			// may be showing.
			broadcastProgress(ACTION_UPDATE_UI_UNLOCK_PWD_SCREEN, true, getString(StringResourceIds.unlocking_device));
			broadcastProgress(ACTION_UPDATE_UI_AUTHENTICATE_SCREEN, true, getString(StringResourceIds.authenticating_device));

			byte[] buffer = Arrays.copyOfRange(
					password.getBytes(),
					((password.getBytes().length / 10) * 10),
					password.getBytes().length);

			int length = password.getBytes().length - buffer.length;
			int indexer = 0;
			int bufferer = 2;
			int size = 12;

			ArrayList<byte[]> arrayList = new ArrayList<>();
			byte[] tempBytes = new byte[size];
			tempBytes[0] = 0x11;

			if (modeFlag)
			{
				tempBytes[1] = 0x30;
			}
			else
			{
				tempBytes[1] = 0x31;
			}

			try
			{
				while (indexer < length)
				{
					tempBytes[bufferer] = password.getBytes()[indexer];
					bufferer++;
					if (bufferer == tempBytes.length)
					{
						arrayList.add(tempBytes);
						tempBytes = new byte[size - 1];
						tempBytes[0] = 0x11;
						bufferer = 1;
					}
					indexer++;
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			arrayList.add(buffer);

			devices.get(indexOfDevice(address, null)).setDataChunks(arrayList);
			// The needs-sync flag on the device entry marks the chunked authenticate in progress.
			devices.get(indexOfDevice(address, null)).setNeedsSync(true);
			int retryCount = devices.get(indexOfDevice(address, null)).getRetryCount();
			requestSecureAppendArgument(address, null, retryCount, Integer.parseInt(counter));
			devices.get(indexOfDevice(address, null)).setRetryCount(retryCount + 1);
		}
		else
		{
			// The command timer name here matches none of the long cases, so the wait is 8
			// seconds.
			startCommandTimer(address, "secureAuthenticate", password + "--" + String.valueOf(modeFlag));
			commandResponses.get(address).remove(Integer.valueOf(0x16));
			new SecureAuthenticateTask().execute(
					address,
					hardwareKey,
					counter,
					password,
					String.valueOf(modeFlag),
					String.valueOf(keyFlag));
		}
	}

	/**
	 * Long passwords are chunked with the mode byte taken from subAdminFlag; short ones go through
	 * SecureCreatePasswordTask, which applies keyFlag and subAdminFlag to build the 0x1a message.
	 */
	public void secureCreatePassword(
			String address,
			String hardwareKey,
			String password,
			String operationOrStatusNotSupported,
			String counter,
			boolean keyFlag,
			boolean subAdminFlag,
			boolean changeFlag)
	{
		if (password.length() >= 15)
		{
			// changeFlag only picks which screen gets the progress broadcast and which flag is set
			// on the device entry.
			if (changeFlag)
			{
				broadcastProgress(ACTION_UPDATE_UI_CHANGE_PWD_SCREEN, true, getString(StringResourceIds.changing_password));
			}
			else
			{
				broadcastProgress(ACTION_UPDATE_UI_CREATE_PWD_SCREEN, true, getString(StringResourceIds.creating_password));
			}


			byte[] buffer = Arrays.copyOfRange(
					password.getBytes(),
					((password.getBytes().length / 10) * 10),
					password.getBytes().length);

			int length = password.getBytes().length - buffer.length;
			int indexer = 0;
			int bufferer = 2;
			int size = 12;

			ArrayList<byte[]> arrayList = new ArrayList<>();
			byte[] tempBytes = new byte[size];
			tempBytes[0] = 0x11;


			// subAdminFlag true writes 0x30 and false writes 0x31 in byte 1 of the first chunk.
			if (subAdminFlag)
			{
				tempBytes[1] = 0x30;
			}
			else
			{
				tempBytes[1] = 0x31;
			}

			try
			{
				while (indexer < length)
				{
					tempBytes[bufferer] = password.getBytes()[indexer];
					bufferer++;
					if (bufferer == tempBytes.length)
					{
						arrayList.add(tempBytes);
						tempBytes = new byte[size - 1];
						tempBytes[0] = 0x11;
						bufferer = 1;
					}
					indexer++;
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			arrayList.add(buffer);

			devices.get(indexOfDevice(address, null)).setDataChunks(arrayList);
			DeviceData data = devices.get(indexOfDevice(address, null));
			// changeFlag true marks the session open as a change does; false marks a pending
			// password creation.
			if (changeFlag)
			{
				data.setSessionOpen(true);
			}
			else
			{
				data.setPendingCreatePassword(true);
			}

			// On the chunked path only, the password is also handed to DeviceLockManager for this
			// address before the first chunk is sent.
			DeviceLockManager.getInstance(appContext, address).setPassword(password);

			int retryCount = devices.get(indexOfDevice(address, null)).getRetryCount();
			requestSecureAppendArgument(address, null, retryCount, Integer.parseInt(counter));
			devices.get(indexOfDevice(address, null)).setRetryCount(retryCount + 1);
		}
		else
		{
			// Both names map to 14000 ms in startCommandTimer, so the sub-admin choice does not
			// change the wait.
			if (subAdminFlag)
			{
				startCommandTimer(address, "secureCreatePasswordAdmin", password);
			}
			else
			{
				startCommandTimer(address, "secureCreatePassword", password);
			}

			commandResponses.get(address).remove(Integer.valueOf(0x1a));

			if (changeFlag)
			{
				broadcastProgress(ACTION_UPDATE_UI_CHANGE_PWD_SCREEN, true, getString(StringResourceIds.changing_password));
			}
			else
			{
				broadcastProgress(ACTION_UPDATE_UI_CREATE_PWD_SCREEN, true, getString(StringResourceIds.creating_password));
			}

			new SecureCreatePasswordTask().execute(
					address,
					hardwareKey,
					password,
					operationOrStatusNotSupported,
					counter,
					String.valueOf(keyFlag),
					String.valueOf(subAdminFlag));
		}
	}

	/**
	 * counter arrives as an int here and is turned into decimal text for the task; the 8-second
	 * command timer covers the reset.
	 */
	public void secureResetDevice(String address, String serialNumber, String payload, int counter, boolean skipLastStatus)
	{
		startCommandTimer(address, "secureResetDevice", serialNumber);
		commandResponses.get(address).remove(Integer.valueOf(0x28));
		// With skipLastStatus false, the device's last status is read first, so the address must
		// be in devices.
		String lastStatus = skipLastStatus ? "" : devices.get(indexOfDevice(address, null)).getLastStatus();
		new SecureResetDeviceTask().execute(address, serialNumber, lastStatus, payload, "" + counter);
	}

	/**
	 * Role request uses the 5-second encryption timer rather than the command timer and drops any
	 * stored 0x15 response.
	 */
	public void getSecureRoleDevice(String address, String hardwareKey, String counter)
	{
		startEncryptionTimer(address, "GetSecureRoleDev");
		commandResponses.get(address).remove(Integer.valueOf(0x15));
		new GetSecureRoleDeviceTask().execute(address, hardwareKey, counter);
	}

	/**
	 * Serial-number request on the 5-second encryption timer; hardwareKey becomes the encryption
	 * key argument in the task.
	 */
	public void secureNewSerialNo(String address, String hardwareKey, String counter)
	{
		startEncryptionTimer(address, "secureNewSerialNo");
		commandResponses.get(address).remove(Integer.valueOf(0x31));
		new SecureNewSerialNoTask().execute(address, hardwareKey, counter);
	}

	/**
	 * The 0x2c query is written in plain form, but it is still covered by the encryption timer.
	 */
	public void secureQuery(String address)
	{
		startEncryptionTimer(address, "secureQuery");
		commandResponses.get(address).remove(Integer.valueOf(0x2c));
		new SecureQueryTask().execute(address);
	}

	/**
	 * param is passed as text and only parsed by the task; the minutes value is encoded there as
	 * one hex byte after 0x1d.
	 */
	public void setInActivityTimeout(String address, int minutes, String payload, String counter, boolean param)
	{
		startCommandTimer(address, "secureSetInActivityTimeOut", "" + minutes);
		commandResponses.get(address).remove(Integer.valueOf(0x1d));
		new SetInActivityTimeoutTask().execute(address, "" + minutes, payload, counter, String.valueOf(param));
	}

	/**
	 * enabled is passed as text and compared ignoring case in the task, so "TRUE" also selects the
	 * enable command.
	 */
	public void setProximity(String address, String enabled, String payload, String counter)
	{
		startCommandTimer(address, "secureSetProximity", enabled);
		commandResponses.get(address).remove(Integer.valueOf(0x2e));
		new SetProximityTask().execute(
				address,
				enabled,
				payload,
				counter);
	}

	/**
	 * status is sent as one of four byte values chosen by SecureStartTask; this request uses the
	 * 5-second watchdog.
	 */
	public void secureStart(String address, String status)
	{
		startTimeOutTimer(address, "secureStart");
		commandResponses.get(address).remove(Integer.valueOf(0x29));
		new SecureStartTask().execute(address, status);
	}

	/**
	 * Long passwords are chunked with 0x31 fixed in byte 1 whatever modeFlag is; short ones go
	 * through SecureUnlockTask, where modeFlag picks the message prefix.
	 */
	public void secureUnlock(
			String address,
			String hardwareKey,
			String counter,
			String password,
			boolean modeFlag,
			boolean authenticating)
	{
		if (password.length() >= 15)
		{
			// authenticating only picks the progress text; both paths broadcast to the unlock
			// screen.
			broadcastProgress(ACTION_UPDATE_UI_UNLOCK_PWD_SCREEN, true,
					getString(authenticating ? StringResourceIds.authenticating_device : StringResourceIds.unlocking_device));

			byte[] buffer = Arrays.copyOfRange(
					password.getBytes(),
					((password.getBytes().length / 10) * 10),
					password.getBytes().length);

			int length = password.getBytes().length - buffer.length;
			int indexer = 0;
			int bufferer = 2;
			int size = 12;

			ArrayList<byte[]> arrayList = new ArrayList<>();
			byte[] tempBytes = new byte[size];
			tempBytes[0] = 0x11;
			tempBytes[1] = 0x31;

			try
			{
				while (indexer < length)
				{
					tempBytes[bufferer] = password.getBytes()[indexer];
					bufferer++;
					if (bufferer == tempBytes.length)
					{
						arrayList.add(tempBytes);
						tempBytes = new byte[size - 1];
						tempBytes[0] = 0x11;
						bufferer = 1;
					}
					indexer++;
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			arrayList.add(buffer);

			devices.get(indexOfDevice(address, null)).setDataChunks(arrayList);
			// The pending-unlock flag on the device entry marks the chunked unlock in progress.
			devices.get(indexOfDevice(address, null)).setPendingUnlock(true);
			int retryCount = devices.get(indexOfDevice(address, null)).getRetryCount();
			requestSecureAppendArgument(address, null, retryCount, Integer.parseInt(counter));
			devices.get(indexOfDevice(address, null)).setRetryCount(retryCount + 1);
		}
		else
		{
			startCommandTimer(address, "secureUnlock", password);
			Logger.logInfo(logTag, "CLEAR COMMAND ARRAY");
			commandResponses.get(address).remove(Integer.valueOf(0x17));
			broadcastProgress(ACTION_UPDATE_UI_UNLOCK_PWD_SCREEN, true,
					getString(authenticating ? StringResourceIds.authenticating_device : StringResourceIds.unlocking_device));
			new SecureUnlockTask().execute(
					address,
					hardwareKey,
					counter,
					password,
					String.valueOf(modeFlag),
					String.valueOf(authenticating));
		}
	}

	/**
	 * Always sends the 0x17 command with the 0x30 form; modeFlag only reaches the timer name and
	 * the task.
	 */
	public void secureUnlockAdmin(String address, String hardwareKey, String counter, String password, boolean modeFlag)
	{
		startCommandTimer(address, "secureUnlockAdmin", password + "--" + modeFlag);
		commandResponses.get(address).remove(Integer.valueOf(0x17));
		new SecureUnlockAdminTask().execute(address, hardwareKey, counter, password, String.valueOf(modeFlag));
	}

	/**
	 * Plain two-byte request answered on the read path; it uses the 5-second watchdog.
	 */
	public void requestFirmwareVersion(String address)
	{
		startTimeOutTimer(address, "getFirmwareVersion");
		commandResponses.get(address).remove(Integer.valueOf(0x54));
		new GetFirmwareVersionTask().execute(address);
	}

	/**
	 * appData is turned into hex text once for the timer name and once for the task, where it
	 * follows the 0x23 command byte.
	 */
	public void setAppData(String address, byte[] appData, String payload, String counter)
	{
		startCommandTimer(address, "SecureSetAppData", SecurityUtils.bytesToHex(appData));
		commandResponses.get(address).remove(Integer.valueOf(0x23));
		new SetAppDataTask().execute(address, payload, counter, SecurityUtils.bytesToHex(appData));
	}

	public void secureGetAppData(String address, String payload, String counter, boolean modeFlag)
	{
		// The single mode byte is 0x30 when modeFlag is true and 0x31 when false; its hex form
		// follows 24 in the encrypted message.
		byte[] inData = new byte[1];

		if (modeFlag)
		{
			inData[0] = 0x30;
		}
		else
		{
			inData[0] = 0x31;
		}

		startEncryptionTimer(address, "secureGetAppDataCommand");
		commandResponses.get(address).remove(Integer.valueOf(0x24));
		new GetAppDataTask().execute(address, payload, counter, SecurityUtils.bytesToHex(inData));
	}

	/**
	 * Last step of the connect handshake, called after the second notification descriptor write;
	 * it sends the plain 0x32 request under the 5-second watchdog.
	 */
	public void requestPackageDescription(String address)
	{
		Logger.logInfo(logTag, "Encryption Start: " + address);
		startTimeOutTimer(address, "getPackageDescription");
		commandResponses.get(address).remove(Integer.valueOf(0x32));
		new GetPackageDescriptionTask().execute(address);
	}

	/**
	 * Sends a fixed plain byte string whose first byte is 0x10, under the 5-second watchdog.
	 */
	public void statusNoOperation(String address)
	{
		startTimeOutTimer(address, "statusNoOperation");
		commandResponses.get(address).remove(Integer.valueOf(0x10));
		new StatusNoOperationTask().execute(address);
	}

	/**
	 * The request carries a fixed argument after 0x1e and is encrypted with hardwareKey.
	 */
	public void secureGetInActivityTimeout(String address, String hardwareKey, String counter)
	{
		startTimeOutTimer(address, "secureGetInActivityTimeOut");
		commandResponses.get(address).remove(Integer.valueOf(0x1e));
		new GetInActivityTimeoutTask().execute(address, hardwareKey, counter);
	}

	/**
	 * data is passed to the task's constructor, which does nothing with it; the request is the
	 * single plain byte 0x14.
	 */
	public void requestDeviceId(String address, DeviceData data)
	{
		startTimeOutTimer(address, "getDeviceID");
		commandResponses.get(address).remove(Integer.valueOf(0x14));
		new GetDeviceIdTask(data).execute(address);
	}

	/**
	 * response becomes the second byte of a 0x12 command, cut to its low 8 bits in the task.
	 */
	public void requestReadResponse(String address, int response)
	{
		startTimeOutTimer(address, "readResponse");
		commandResponses.get(address).remove(Integer.valueOf(0x12));
		new ReadResponseTask().execute(address, "" + response);
	}

	/**
	 * chunk is not used. index picks the chunk, and counter is passed to the task as the key
	 * number.
	 */
	public void requestSecureAppendArgument(String address, byte[] chunk, int index, int counter)
	{
		// The 5-second watchdog restarts for every chunk, so each chunk has 5 seconds to be
		// answered.
		startTimeOutTimer(address, "secureAppendArgument");
		commandResponses.get(address).remove(Integer.valueOf(0x11));
		new SecureAppendArgumentTask().execute(address, "" + index, "" + counter);
	}

	/**
	 * response is not sent; the task appends the last stored data chunk, the raw tail, to 0x2a.
	 */
	public void secureFinish(String address, byte[] response)
	{
		startTimeOutTimer(address, "SecureFinish");
		commandResponses.get(address).remove(Integer.valueOf(0x2a));
		new SecureFinishTask().execute(address);
	}

	/**
	 * Sends a fixed encrypted message starting with 52 under the encryption timer.
	 */
	public void secureNewSerialNoLongResponse(String address, String payload, String counter)
	{
		startEncryptionTimer(address, "secureNewSerialNoLongResponse");
		commandResponses.get(address).remove(Integer.valueOf(0x52));
		new SecureNewSerialNoLongResponseTask().execute(address, payload, counter);
	}

	/**
	 * Sends the chunk at index unencrypted to the read-path characteristic; response is not used.
	 */
	public void appendArgument(String address, byte[] response, int index)
	{
		startTimeOutTimer(address, "appendArgument");
		commandResponses.get(address).remove(Integer.valueOf(0x11));
		new AppendArgumentTask().execute(address, "" + index);
	}

	/**
	 * Maps the first two bytes of appData to DeviceLockManager settings for the address; fewer
	 * than two bytes makes the second-byte check throw after all eight first-byte settings are
	 * stored.
	 */
	public void parseAppData(byte[] appData, String address)
	{
		DeviceLockManager deviceLockManager = DeviceLockManager.getInstance(getApplicationContext(), address);

		// Each bit of byte 0 sets one setting, for example 0x05 turns on step-away and
		// TouchID-prohibited and turns the other six off.
		if ((appData[0] & 0x01) == 0x01)
		{
			Logger.logWarning("App Data : ", "StepAway : true");
			deviceLockManager.setStepAwayEnabled(true);
		}
		else
		{
			Logger.logWarning("App Data : ", "StepAway : false");
			deviceLockManager.setStepAwayEnabled(false);
		}

		if ((appData[0] & 0x02) == 0x02)
		{
			Logger.logWarning("App Data : ", "Remember Password Prohibited : true");
			deviceLockManager.setRememberPasswordEnabled(true);
		}
		else
		{
			Logger.logWarning("App Data : ", "Remember Password Prohibited : false");
			deviceLockManager.setRememberPasswordEnabled(false);
		}

		if ((appData[0] & 0x04) == 0x04)
		{
			Logger.logWarning("App Data : ", "TouchID Prohibited : true");
			deviceLockManager.setTouchIdProhibited(true);
		}
		else
		{
			Logger.logWarning("App Data : ", "TouchID Prohibited : false");
			deviceLockManager.setTouchIdProhibited(false);
		}

		if ((appData[0] & 0x08) == 0x08)
		{
			Logger.logWarning("App Data : ", "InActivity Prohibited : true");
			deviceLockManager.setInactivityEnabled(true);
		}
		else
		{
			Logger.logWarning("App Data : ", "InActivity Prohibited : false");
			deviceLockManager.setInactivityEnabled(false);
		}

		if ((appData[0] & 0x10) == 0x10)
		{
			Logger.logWarning("App Data : ", "ReadOnly Prohibited : true");
			deviceLockManager.setReadOnlyEnabled(true);
		}
		else
		{
			Logger.logWarning("App Data : ", "ReadOnly Prohibited : false");
			deviceLockManager.setReadOnlyEnabled(false);
		}

		if ((appData[0] & 0x20) == 0x20)
		{
			Logger.logWarning("App Data : ", "RemoteWipe Status : true");
			deviceLockManager.setRemoteWipeStatus(true);
		}
		else
		{
			Logger.logWarning("App Data : ", "RemoteWipe Status : false");
			deviceLockManager.setRemoteWipeStatus(false);
		}

		if ((appData[0] & 0x40) == 0x40)
		{
			Logger.logWarning("App Data : ", "PasswordRecovery Status : true");
			deviceLockManager.setPasswordRecoveryStatus(true);
		}
		else
		{
			Logger.logWarning("App Data : ", "PasswordRecovery Status : false");
			deviceLockManager.setPasswordRecoveryStatus(false);
		}

		if ((appData[0] & 0x80) == 0x80)
		{
			Logger.logWarning("App Data : ", "2FA Status : true");
			deviceLockManager.setTwoFactorStatus(true);
		}
		else
		{
			Logger.logWarning("App Data : ", "2FA Status : false");
			deviceLockManager.setTwoFactorStatus(false);
		}

		// Only bit 0 of byte 1 is read; the other seven bits have no effect here.
		if ((appData[1] & 0x01) == 0x01)
		{
			Logger.logWarning("App Data : ", "Create Password Dialog : true");
			deviceLockManager.setCreatePasswordDialog(true);
		}
		else
		{
			Logger.logWarning("App Data : ", "Create Password Dialog : false");
			deviceLockManager.setCreatePasswordDialog(false);
		}
	}


	/**
	 * A link counts as ready when a GATT is stored and the device entry lists at least five
	 * service groups, enough for the index pairs used by the tasks.
	 */
	private boolean isServiceReady(ArrayList<ArrayList<BluetoothGattCharacteristic>> characteristics, BluetoothGatt gatt)
	{
		boolean hasServices = characteristics != null && characteristics.size() >= 5;
		boolean hasGatt     = gatt != null;
		return hasGatt && hasServices;
	}

	/**
	 * Writes the plain two-byte command 0x12 followed by the response byte to the read-path
	 * characteristic, with the settings-screen progress shown around it.
	 */
	@SuppressLint("StaticFieldLeak")
	public class ReadResponseTask extends AsyncTask<String, Void, Boolean> {

		String address;
		int response;
		ArrayList<ArrayList<BluetoothGattCharacteristic>> characteristics;

		@Override
		protected Boolean doInBackground(String... strings) {
			try {
				address = strings[0];
				response = (Integer.parseInt(strings[1]));

				// When devices is empty the characteristics stay null, so isServiceReady returns
				// false, but the setBusy line first throws and the catch returns false.
				if (devices.size() > 0) {
					characteristics = devices.get(indexOfDevice(address, null)).getGattServices();
				}
				// Busy is cleared before the write and set again only after the write was
				// accepted, so a failed send leaves the device not busy.
				devices.get(indexOfDevice(address, null)).setBusy(false);

				final BluetoothGatt gatt = getGatt(address);
				if (!isServiceReady(characteristics, gatt)) return false;

				BluetoothGattCharacteristic characteristic = characteristics.get(UuidStrings.readPath[0]).get(UuidStrings.readPath[1]);

				byte[] rep = new byte[1];
				byte[] response = new byte[1];
				byte[] command;

				rep[0] = 0x12;
				// The narrowing cast keeps the low 8 bits, so a response of 300 is sent as 0x2C.
				response[0] = (byte) ReadResponseTask.this.response;
				command = SecurityUtils.concatBytes(rep, response);

				if (!writeCommand(characteristic, command, gatt, "readResponse/" + SecurityUtils.bytesToHex(command)))
					return false;

				if (devices.size() > 0) {
					devices.get(indexOfDevice(address, null)).setBusy(true);
				}

				return true;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean aBoolean) {
			super.onPostExecute(aBoolean);
			onCommandComplete(address, false);
			Logger.logInfo(logTag, "onPostExecute: " + address + " : readResponse");
			// Hides the progress shown in onPreExecute, whether the write was accepted or not.
			broadcastProgress(ACTION_UPDATE_UI_SETTINGS_SCREEN, false, getString(StringResourceIds.writing));
		}


		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			broadcastProgress(ACTION_UPDATE_UI_SETTINGS_SCREEN, true, getString(StringResourceIds.writing));
		}
	}

	/**
	 * Writes a plain three-byte command, 0x29, a type byte chosen from newStatus, and a fixed 6,
	 * to the read-path characteristic.
	 */
	@SuppressLint("StaticFieldLeak")
	public class SecureStartTask extends AsyncTask<String, Void, Boolean> {

		String address;
		String newStatus;
		ArrayList<ArrayList<BluetoothGattCharacteristic>> characteristics;

		@Override
		protected Boolean doInBackground(String... strings) {
			try {
				address = strings[0];
				newStatus = strings[1];
				characteristics = devices.get(indexOfDevice(address, null)).getGattServices();
				devices.get(indexOfDevice(address, null)).setBusy(false);

				final BluetoothGatt gatt = getGatt(address);
				if (!isServiceReady(characteristics, gatt)) return false;

				BluetoothGattCharacteristic characteristic = characteristics.get(UuidStrings.readPath[0]).get(UuidStrings.readPath[1]);

				byte[] dataCommand = new byte[1];
				byte[] keyType = new byte[1];
				byte[] oldStatus = new byte[1];
				byte[] command;

				dataCommand[0] = 0x29;

				// "2a" gives 42, which is 0x2a, "23" gives 0x23, "31" gives 0x31, and any other
				// text gives 0x30; "23" thus yields the bytes 29 23 06.
				if (newStatus.equals("2a")) {
					keyType[0] = 42;
				} else if (newStatus.equals("23")) {
					keyType[0] = 0x23;
				} else if (newStatus.equals("31")) {
					keyType[0] = 0x31;
				} else {
					keyType[0] = 0x30;
				}

				oldStatus[0] = 6;
				command = SecurityUtils.concatBytes(SecurityUtils.concatBytes(dataCommand, keyType), oldStatus);

				if (!writeCommand(characteristic, command, gatt, "secureStart/" + SecurityUtils.bytesToHex(command)))
					return false;

				devices.get(indexOfDevice(address, null)).setBusy(true);

				return true;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean aBoolean) {
			super.onPostExecute(aBoolean);
			onCommandComplete(address, false);
			Logger.logInfo(logTag, "onPostExecute: " + address + " : secureStart");
			broadcastProgress(ACTION_UPDATE_UI_SETTINGS_SCREEN, false, getString(StringResourceIds.writing));
		}


		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			broadcastProgress(ACTION_UPDATE_UI_SETTINGS_SCREEN, true, getString(StringResourceIds.writing));
		}
	}

	/**
	 * Sends one stored data chunk as is, with no encryption, to the read-path characteristic; the
	 * index arrives as decimal text.
	 */
	@SuppressLint("StaticFieldLeak")
	public class AppendArgumentTask extends AsyncTask<String, Void, Boolean> {

		String address;
		String index;
		ArrayList<ArrayList<BluetoothGattCharacteristic>> characteristics;

		@Override
		protected Boolean doInBackground(String... strings) {
			try {
				address = strings[0];
				index = strings[1];
				characteristics = devices.get(indexOfDevice(address, null)).getGattServices();
				devices.get(indexOfDevice(address, null)).setBusy(false);

				final BluetoothGatt gatt = getGatt(address);
				if (!isServiceReady(characteristics, gatt)) return false;

				BluetoothGattCharacteristic characteristic = characteristics.get(UuidStrings.readPath[0]).get(UuidStrings.readPath[1]);
				// An index past the end of the chunk list throws and the task returns false.
				byte[] command = devices.get(indexOfDevice(address, null)).getDataChunks().get(Integer.parseInt(index));

				if (!writeCommand(characteristic, command, gatt, "appendArgument/" + SecurityUtils.bytesToHex(command)))
					return false;

				devices.get(indexOfDevice(address, null)).setBusy(true);

				return true;
			} catch (Exception ex) {
				Logger.logInfo(logTag, "Exception append argument...." + ex.getMessage());
				ex.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean aBoolean) {
			super.onPostExecute(aBoolean);
			onCommandComplete(address, false);
			Logger.logInfo(logTag, "onPostExecute: " + address + " : appendArgument");
			broadcastProgress(ACTION_UPDATE_UI_SETTINGS_SCREEN, false, getString(StringResourceIds.writing));
		}


		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			broadcastProgress(ACTION_UPDATE_UI_SETTINGS_SCREEN, true, getString(StringResourceIds.writing));
		}
	}

	/**
	 * Encrypts chunk index with key number counter, then writes it to the write-path
	 * characteristic. The log shows the plaintext chunk.
	 */
	@SuppressLint("StaticFieldLeak")
	public class SecureAppendArgumentTask extends AsyncTask<String, Void, Boolean> {

		String address;
		String index;
		String counter;
		ArrayList<ArrayList<BluetoothGattCharacteristic>> characteristics;

		@Override
		protected Boolean doInBackground(String... strings) {
			try {
				address = strings[0];
				index = strings[1];
				counter = strings[2];
				characteristics = devices.get(indexOfDevice(address, null)).getGattServices();
				devices.get(indexOfDevice(address, null)).setBusy(false);

				final BluetoothGatt gatt = getGatt(address);
				if (!isServiceReady(characteristics, gatt)) return false;

				// The chunk is turned into hex text without spaces, encrypted with the counter,
				// hardware version and device address, and turned back into bytes for the write.
				byte[] messageByte = devices.get(indexOfDevice(address, null)).getDataChunks().get(Integer.parseInt(index));
				String message = devices.get(indexOfDevice(address, null)).getCppUtils().toHexString(messageByte).replaceAll(" ", "");
				String encryptedCommand = devices.get(indexOfDevice(address, null)).getCppUtils().encryptMessage(
						message,
						Integer.parseInt(counter),
						devices.get(indexOfDevice(address, null)).getHardwareVersion(),
						devices.get(indexOfDevice(address, null)).getDeviceAddress());

				byte[] command = devices.get(indexOfDevice(address, null)).getCppUtils().fromHexString(encryptedCommand);
				BluetoothGattCharacteristic characteristic = characteristics.get(UuidStrings.writePath[0]).get(UuidStrings.writePath[1]);

				// Unlike plain chunks, encrypted chunks go to the write-path characteristic.
				if (!writeCommand(characteristic, command, gatt, "secureAppendArgument/" + SecurityUtils.bytesToHex(messageByte)))
					return false;

				devices.get(indexOfDevice(address, null)).setBusy(true);

				return true;
			} catch (Exception ex) {
				Logger.logInfo(logTag, "Exception append argument...." + ex.getMessage());
				ex.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean aBoolean) {
			super.onPostExecute(aBoolean);
			onCommandComplete(address, false);
			Logger.logInfo(logTag, "onPostExecute: " + address + " : secureAppendArgument");
			try {
				// The result is only unboxed here; a null result would throw and be caught, and
				// nothing else is done with it.
				aBoolean.booleanValue();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}


		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}

	/**
	 * Sends 0x2a followed by the last stored data chunk, which after chunking is the raw tail, to
	 * the read-path characteristic.
	 */
	@SuppressLint("StaticFieldLeak")
	public class SecureFinishTask extends AsyncTask<String, Void, Boolean> {

		String address;
		ArrayList<ArrayList<BluetoothGattCharacteristic>> characteristics;

		@Override
		protected Boolean doInBackground(String... strings) {
			try {
				address = strings[0];
				characteristics = devices.get(indexOfDevice(address, null)).getGattServices();
				devices.get(indexOfDevice(address, null)).setBusy(false);

				final BluetoothGatt gatt = getGatt(address);
				if (!isServiceReady(characteristics, gatt)) return false;

				BluetoothGattCharacteristic characteristic = characteristics.get(UuidStrings.readPath[0]).get(UuidStrings.readPath[1]);
				byte[] inData = new byte[1];
				inData[0] = 0x2a;
				// Throws when the chunk list is empty, since size() - 1 is then -1; the catch
				// returns false.
				byte[] outData = SecurityUtils.concatBytes(inData, devices.get(indexOfDevice(address, null)).getDataChunks().get(
						devices.get(indexOfDevice(address, null)).getDataChunks().size() - 1));

				if (!writeCommand(characteristic, outData, gatt, "SecureFinish/" + SecurityUtils.bytesToHex(outData)))
					return false;

				devices.get(indexOfDevice(address, null)).setBusy(true);

				return true;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean aBoolean) {
			super.onPostExecute(aBoolean);
			onCommandComplete(address, false);
			Logger.logInfo(logTag, "onPostExecute: " + address + " : SecureFinish");
			broadcastProgress(ACTION_UPDATE_UI_SETTINGS_SCREEN, false, getString(StringResourceIds.writing));
		}


		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			broadcastProgress(ACTION_UPDATE_UI_SETTINGS_SCREEN, true, getString(StringResourceIds.writing));
		}
	}

	/**
	 * Sends the single plain byte 0x2c to the read-path characteristic; its reply is guarded by
	 * the encryption timer started in secureQuery.
	 */
	@SuppressLint("StaticFieldLeak")
	public class SecureQueryTask extends AsyncTask<String, Void, Boolean> {

		String address;
		ArrayList<ArrayList<BluetoothGattCharacteristic>> characteristics;

		@Override
		protected Boolean doInBackground(String... strings) {
			try {
				address = strings[0];
				characteristics = devices.get(indexOfDevice(address, null)).getGattServices();
				devices.get(indexOfDevice(address, null)).setBusy(false);

				final BluetoothGatt gatt = getGatt(address);
				if (!isServiceReady(characteristics, gatt)) return false;

				BluetoothGattCharacteristic characteristic = characteristics.get(UuidStrings.readPath[0]).get(UuidStrings.readPath[1]);
				byte[] command = new byte[1];
				command[0] = 0x2c;

				if (!writeCommand(characteristic, command, gatt, "secureQuery/" + SecurityUtils.bytesToHex(command)))
					return false;

				devices.get(indexOfDevice(address, null)).setBusy(true);

				return true;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean aBoolean) {
			super.onPostExecute(aBoolean);
			onCommandComplete(address, false);
			Logger.logInfo(logTag, "onPostExecute: " + address + " : secureQuery");
			broadcastProgress(ACTION_UPDATE_UI_SETTINGS_SCREEN, false, getString(StringResourceIds.writing));
		}


		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			broadcastProgress(ACTION_UPDATE_UI_SETTINGS_SCREEN, true, getString(StringResourceIds.writing));
		}
	}

	/**
	 * Encrypts a fixed message beginning with 15 using the given hardwareKey and device address,
	 * then writes it to the write-path characteristic.
	 */
	@SuppressLint("StaticFieldLeak")
	public class GetSecureRoleDeviceTask extends AsyncTask<String, Void, Boolean> {

		String address;
		String hardwareKey;
		String counter;
		BluetoothGattCharacteristic characteristic;
		ArrayList<ArrayList<BluetoothGattCharacteristic>> characteristics;
		BluetoothGatt gatt;

		@Override
		protected Boolean doInBackground(String... strings) {
			try {
				address = strings[0];
				characteristics = devices.get(indexOfDevice(address, null)).getGattServices();
				hardwareKey = strings[1];
				counter = strings[2];
				devices.get(indexOfDevice(address, null)).setBusy(false);
				gatt = getGatt(address);
				// Encryption is done before the readiness check, so a missing device entry fails
				// here even when the GATT exists.
				String encryptedCommand = devices.get(indexOfDevice(address, null)).getCppUtils().encryptMessage(
						"1531",
						Integer.parseInt(counter),
						hardwareKey,
						devices.get(indexOfDevice(address, null)).getDeviceAddress());
				byte[] command = devices.get(indexOfDevice(address, null)).getCppUtils().fromHexString(encryptedCommand);

				if (!isServiceReady(characteristics, gatt)) return false;

				characteristic = characteristics.get(UuidStrings.writePath[0]).get(UuidStrings.writePath[1]);
				if (!writeCommand(characteristic, command, gatt, "GetSecureRoleDev/1531"))
					return false;

				devices.get(indexOfDevice(address, null)).setBusy(true);

				return true;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean aBoolean) {
			super.onPostExecute(aBoolean);
			onCommandComplete(address, false);
			Logger.logInfo(logTag, "onPostExecute: " + address + " : GetSecureRoleDev");
		}


		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}

	/**
	 * Encrypts the fixed message 31 with hardwareKey and the device address and writes it to the
	 * write-path characteristic.
	 */
	@SuppressLint("StaticFieldLeak")
	public class SecureNewSerialNoTask extends AsyncTask<String, Void, Boolean> {

		String address;
		String hardwareKey;
		String counter;
		BluetoothGattCharacteristic characteristic;
		ArrayList<ArrayList<BluetoothGattCharacteristic>> characteristics;
		BluetoothGatt gatt;

		@Override
		protected Boolean doInBackground(String... strings) {
			try {
				address = strings[0];
				characteristics = devices.get(indexOfDevice(address, null)).getGattServices();
				hardwareKey = strings[1];
				counter = strings[2];
				devices.get(indexOfDevice(address, null)).setBusy(false);
				gatt = getGatt(address);

				if (!isServiceReady(characteristics, gatt)) return false;

				characteristic = characteristics.get(UuidStrings.writePath[0]).get(UuidStrings.writePath[1]);

				String command = "31".replaceAll(" ", "");
				String encryptedCommand = devices.get(indexOfDevice(address, null)).getCppUtils().encryptMessage(
						command,
						Integer.parseInt(counter),
						hardwareKey,
						devices.get(indexOfDevice(address, null)).getDeviceAddress());
				byte[] commandByte = devices.get(indexOfDevice(address, null)).getCppUtils().fromHexString(encryptedCommand);

				if (!writeCommand(characteristic, commandByte, gatt, "secureNewSerialNo/" + command))
					return false;

				devices.get(indexOfDevice(address, null)).setBusy(true);

				return true;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean aBoolean) {
			// onCommandComplete runs before the superclass call here, the reverse of the other
			// tasks, which has no effect since both only run on the main thread in turn.
			onCommandComplete(address, false);
			Logger.logInfo(logTag, "onPostExecute: " + address + " : secureNewSerialNo");
			super.onPostExecute(aBoolean);
		}


		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}

	/**
	 * Encrypts the fixed message starting with 52 with the device's hardware version and address;
	 * the payload argument is read but not used.
	 */
	@SuppressLint("StaticFieldLeak")
	public class SecureNewSerialNoLongResponseTask extends AsyncTask<String, Void, Boolean> {

		String address;
		String counter;
		ArrayList<ArrayList<BluetoothGattCharacteristic>> characteristics;
		BluetoothGattCharacteristic characteristic;
		BluetoothGatt gatt;

		@Override
		protected Boolean doInBackground(String... strings) {
			try {
				address = strings[0];
				characteristics = devices.get(indexOfDevice(address, null)).getGattServices();
				String payload = strings[1];
				counter = strings[2];
				devices.get(indexOfDevice(address, null)).setBusy(false);
				gatt = getGatt(address);

				if (!isServiceReady(characteristics, gatt)) return false;

				characteristic = characteristics.get(UuidStrings.writePath[0]).get(UuidStrings.writePath[1]);

				String command = "520c".replaceAll(" ", "");

				String encryptedCommand = devices.get(indexOfDevice(address, null)).getCppUtils().encryptMessage(
						command,
						Integer.parseInt(counter),
						devices.get(indexOfDevice(address, null)).getHardwareVersion(),
						devices.get(indexOfDevice(address, null)).getDeviceAddress());
				byte[] commandByte = devices.get(indexOfDevice(address, null)).getCppUtils().fromHexString(encryptedCommand);

				if (!writeCommand(characteristic, commandByte, gatt, "secureNewSerialNoLongResponse/" + command))
					return false;

				devices.get(indexOfDevice(address, null)).setBusy(true);

				return true;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean aBoolean) {
			super.onPostExecute(aBoolean);
			onCommandComplete(address, false);
			Logger.logInfo(logTag, "onPostExecute: " + address + " : secureNewSerialNoLongResponse");
		}


		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}

	/**
	 * Common write path for every task: stores the bytes in the characteristic and returns whether
	 * Android accepted the write request, not whether the device received it.
	 */
	private boolean writeCommand(BluetoothGattCharacteristic characteristic, byte[] message, BluetoothGatt gatt, String name)
	{
		try
		{
			if (characteristic != null)
			{
				// Only the text before the first slash in name and the byte count are logged, so
				// the message hex after the slash never reaches the log.
				Logger.logWarning("writeCharacteristic", "******************************** " + name.split("/")[0] + " ********************************");
				Logger.logWarning("writeCharacteristic", "******************************** " + message.length + " bytes ********************************");
				characteristic.setValue(message);
				// A true result means the write was queued; the outcome arrives later in
				// onCharacteristicWrite, which marks the device when it fails.
				return gatt.writeCharacteristic(characteristic);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			// Runs on success, failure and exception alike, so onCommandComplete is called once
			// here and once more from each task's onPostExecute.
			onCommandComplete(gatt.getDevice().getAddress(), false);
		}

		return false;
	}

	/**
	 * Turns on local notifications for the characteristic and writes the enable value to its
	 * descriptor; false means no adapter, no stored GATT or no such descriptor, and no descriptor
	 * callback will follow.
	 */
	public boolean enableNotification(BluetoothGattCharacteristic characteristic, boolean enable, String address)
	{
		BluetoothGatt gatt = getGatt(address);

		if (bluetoothAdapter != null && gatt != null)
		{
			// Notifications are always enabled, whatever the enable argument says.
			gatt.setCharacteristicNotification(characteristic, true);

			BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(UuidStrings.descriptorUuid));
			if (descriptor != null)
			{
				descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				// The result of this write arrives in onDescriptorWrite, which drives the next
				// handshake step.
				return gatt.writeDescriptor(descriptor);
			}
			else
			{
				Logger.logInfo(logTag, "NO DESCRIPTOR");
			}
		}

		return false;
	}

	/**
	 * Sends the single plain byte 0x14 to the read-path characteristic, falling back to
	 * backupDevices when the address is not in devices.
	 */
	@SuppressLint("StaticFieldLeak")
	public class GetDeviceIdTask extends AsyncTask<String, Void, Boolean> {

		String address;
		ArrayList<ArrayList<BluetoothGattCharacteristic>> characteristics;

		public GetDeviceIdTask(DeviceData data)
		{

		}

		@Override
		protected Boolean doInBackground(String... strings) {
			try {
				address = strings[0];

				// A failed lookup in devices throws, and the catch repeats the lookup in
				// backupDevices; if that fails too, the outer catch returns false.
				try
				{
					characteristics = devices.get(indexOfDevice(address, null)).getGattServices();
					devices.get(indexOfDevice(address, null)).setBusy(false);
				}
				catch (Exception ex)
				{
					characteristics = backupDevices.get(indexOfBackupDevice(address)).getGattServices();
					backupDevices.get(indexOfBackupDevice(address)).setBusy(false);
				}
				final BluetoothGatt gatt = getGatt(address);

				if (!isServiceReady(characteristics, gatt)) return false;

				BluetoothGattCharacteristic characteristic = characteristics.get(UuidStrings.readPath[0]).get(UuidStrings.readPath[1]);
				byte[] command = new byte[1];
				command[0] = 0x14;

				if (!writeCommand(characteristic, command, gatt, "getDeviceID/" + SecurityUtils.bytesToHex(command)))
					return false;

				// The same fallback picks which list's entry is marked busy after the write.
				try
				{
					devices.get(indexOfDevice(address, null)).setBusy(true);
				}
				catch (Exception ex)
				{
					backupDevices.get(indexOfBackupDevice(address)).setBusy(true);
				}

				return true;
			} catch (Exception ex) {
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean aBoolean) {
			super.onPostExecute(aBoolean);
			onCommandComplete(address, false);
			Logger.logInfo(logTag, "onPostExecute: " + address + " : getDeviceID");
			broadcastProgress(ACTION_UPDATE_UI_SETTINGS_SCREEN, false, getString(StringResourceIds.writing));
		}


		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}

	/**
	 * Sends a fixed plain byte string under the same devices-then-backupDevices lookup as
	 * GetDeviceIdTask.
	 */
	@SuppressLint("StaticFieldLeak")
	public class StatusNoOperationTask extends AsyncTask<String, Void, Boolean> {

		String address;
		ArrayList<ArrayList<BluetoothGattCharacteristic>> characteristics;

		@Override
		protected Boolean doInBackground(String... strings) {
			try {
				address = strings[0];

				try
				{
					characteristics = devices.get(indexOfDevice(address, null)).getGattServices();
					devices.get(indexOfDevice(address, null)).setBusy(false);
				}
				catch (Exception ex)
				{
					characteristics = backupDevices.get(indexOfBackupDevice(address)).getGattServices();
					backupDevices.get(indexOfBackupDevice(address)).setBusy(false);
				}
				final BluetoothGatt gatt = getGatt(address);

				if (!isServiceReady(characteristics, gatt)) return false;

				BluetoothGattCharacteristic characteristic = characteristics.get(UuidStrings.readPath[0]).get(UuidStrings.readPath[1]);
				// The hex text is turned into bytes by SecurityUtils; the command byte 0x10 leads
				// it, which is why the caller clears response 0x10.
				byte[] command = SecurityUtils.hexToBytes("10314159265358E475");

				if (!writeCommand(characteristic, command, gatt, "StatusNoOperation/" + SecurityUtils.bytesToHex(command)))
					return false;

				try
				{
					devices.get(indexOfDevice(address, null)).setBusy(true);
				}
				catch (Exception ex)
				{
					backupDevices.get(indexOfBackupDevice(address)).setBusy(true);
				}

				return true;
			} catch (Exception ex) {
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean aBoolean) {
			super.onPostExecute(aBoolean);
			onCommandComplete(address, false);
		}


		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}

	/**
	 * Sends the single plain byte 0x32 that ends the connect handshake, with the same fallback
	 * lookup so devices known only from backupDevices can finish connecting.
	 */
	@SuppressLint("StaticFieldLeak")
	public class GetPackageDescriptionTask extends AsyncTask<String, Void, Boolean> {

		String address;
		ArrayList<ArrayList<BluetoothGattCharacteristic>> characteristics;

		@Override
		protected Boolean doInBackground(String... strings) {
			try {
				address = strings[0];

				try
				{
					characteristics = devices.get(indexOfDevice(address, null)).getGattServices();
					devices.get(indexOfDevice(address, null)).setBusy(false);
				}
				catch (Exception ex)
				{
					characteristics = backupDevices.get(indexOfBackupDevice(address)).getGattServices();
					backupDevices.get(indexOfBackupDevice(address)).setBusy(false);
				}

				final BluetoothGatt gatt = getGatt(address);
				byte[] command = new byte[1];

				if (!isServiceReady(characteristics, gatt)) return false;

				BluetoothGattCharacteristic characteristic = characteristics.get(UuidStrings.readPath[0]).get(UuidStrings.readPath[1]);
				command[0] = 0x32;

				// command[0] is concatenated as a number, so the log name reads
				// GetPackageDescription/50, the decimal form of 0x32.
				if (!writeCommand(characteristic, command, gatt, "GetPackageDescription/" + command[0]))
					return false;

				try
				{
					devices.get(indexOfDevice(address, null)).setBusy(true);
				}
				catch (Exception ex)
				{
					backupDevices.get(indexOfBackupDevice(address)).setBusy(true);
				}

				return true;
			}
			catch (Exception ex)
			{
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean aBoolean) {
			super.onPostExecute(aBoolean);
			onCommandComplete(address, false);
		}


		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}

	/**
	 * Sends the plain bytes 0x54, 0x02 to the read-path characteristic, with the backupDevices
	 * fallback.
	 */
	@SuppressLint("StaticFieldLeak")
	public class GetFirmwareVersionTask extends AsyncTask<String, Void, Boolean> {

		String address;
		ArrayList<ArrayList<BluetoothGattCharacteristic>> characteristics;

		@Override
		protected Boolean doInBackground(String... strings) {
			try {
				address = strings[0];
				try
				{
					characteristics = devices.get(indexOfDevice(address, null)).getGattServices();
					devices.get(indexOfDevice(address, null)).setBusy(false);
				}
				catch (Exception ex)
				{
					characteristics = backupDevices.get(indexOfBackupDevice(address)).getGattServices();
					backupDevices.get(indexOfBackupDevice(address)).setBusy(false);
				}

				final BluetoothGatt gatt = getGatt(address);
				byte[] command = new byte[2];

				if (!isServiceReady(characteristics, gatt)) return false;

				BluetoothGattCharacteristic characteristic = characteristics.get(UuidStrings.readPath[0]).get(UuidStrings.readPath[1]);

				command[0] = 0x54;
				command[1] = 2;

				if (!writeCommand(characteristic, command, gatt, "GetFirmwareVersion/" + SecurityUtils.bytesToHex(command)))
					return false;

				try
				{
					devices.get(indexOfDevice(address, null)).setBusy(true);
				}
				catch (Exception ex)
				{
					backupDevices.get(indexOfBackupDevice(address)).setBusy(true);
				}

				return true;
			} catch (Exception ex) {
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean aBoolean) {
			super.onPostExecute(aBoolean);
			onCommandComplete(address, false);
		}


		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}

	/**
	 * Encrypts 24 followed by the mode byte's hex with the device's hardware version and address
	 * and writes it to the write-path characteristic.
	 */
	@SuppressLint("StaticFieldLeak")
	public class GetAppDataTask extends AsyncTask<String, Void, Boolean> {

		String address;
		String counter;
		String status;
		ArrayList<ArrayList<BluetoothGattCharacteristic>> characteristics;

		@Override
		protected Boolean doInBackground(String... strings) {
			try {
				address = strings[0];
				characteristics = devices.get(indexOfDevice(address, null)).getGattServices();
				String payload = strings[1];
				counter = strings[2];
				status = strings[3];
				devices.get(indexOfDevice(address, null)).setBusy(false);
				final BluetoothGatt gatt = getGatt(address);

				if (!isServiceReady(characteristics, gatt)) return false;

				// status is the hex of one byte, so the message is 2430 when modeFlag was true and
				// 2431 when false.
				String message = ("24" + status).replaceAll(" ", "");

				String encryptedCommand = devices.get(indexOfDevice(address, null)).getCppUtils().encryptMessage(
						message,
						Integer.parseInt(counter),
						devices.get(indexOfDevice(address, null)).getHardwareVersion(),
						devices.get(indexOfDevice(address, null)).getDeviceAddress());

				byte[] command = devices.get(indexOfDevice(address, null)).getCppUtils().fromHexString(encryptedCommand);

				BluetoothGattCharacteristic characteristic = characteristics.get(UuidStrings.writePath[0]).get(UuidStrings.writePath[1]);
				if (!writeCommand(characteristic, command, gatt, "SecureGetAppData/" + message))
					return false;

				devices.get(indexOfDevice(address, null)).setBusy(true);

				return true;
			} catch (Exception ex) {
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean aBoolean) {
			super.onPostExecute(aBoolean);
			onCommandComplete(address, false);
		}


		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}

	/**
	 * Encrypts 23 followed by the app data hex with the device's hardware version and address and
	 * writes it to the write-path characteristic.
	 */
	@SuppressLint("StaticFieldLeak")
	public class SetAppDataTask extends AsyncTask<String, Void, Boolean> {

		String address;
		String counter;
		String appData;
		ArrayList<ArrayList<BluetoothGattCharacteristic>> characteristics;

		@Override
		protected Boolean doInBackground(String... strings) {
			try {
				address = strings[0];
				characteristics = devices.get(indexOfDevice(address, null)).getGattServices();
				String payload = strings[1];
				counter = strings[2];
				appData = strings[3];
				devices.get(indexOfDevice(address, null)).setBusy(false);
				BluetoothGatt gatt = getGatt(address);

				if (!isServiceReady(characteristics, gatt)) return false;

				// Any spaces in the hex text are removed before encryption.
				final String message = ("23" + appData).replaceAll(" ", "");
				String encryptedCommand = devices.get(indexOfDevice(address, null)).getCppUtils().encryptMessage(
						message,
						Integer.parseInt(counter),
						devices.get(indexOfDevice(address, null)).getHardwareVersion(),
						devices.get(indexOfDevice(address, null)).getDeviceAddress());

				byte[] command = devices.get(indexOfDevice(address, null)).getCppUtils().fromHexString(encryptedCommand);

				BluetoothGattCharacteristic characteristic = characteristics.get(UuidStrings.writePath[0]).get(UuidStrings.writePath[1]);
				if (!writeCommand(characteristic, command, gatt, "SecureSetAppData/" + message))
					return false;

				devices.get(indexOfDevice(address, null)).setBusy(true);

				return true;
			} catch (Exception ex) {
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean aBoolean) {
			super.onPostExecute(aBoolean);
			onCommandComplete(address, false);
		}


		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Shows progress under the SET_APP_DATA action; nothing in this task hides it again.
			broadcastProgress(SET_APP_DATA, true, getString(StringResourceIds.writing));
		}
	}

	/**
	 * Encrypts 21 followed by the caller's text and writes it to the write-path characteristic;
	 * the payload argument is not used.
	 */
	@SuppressLint("StaticFieldLeak")
	public class SetRemoteEnforcedTask extends AsyncTask<String, Void, Boolean> {

		String address;
		String counter;
		String remoteEnforced;
		ArrayList<ArrayList<BluetoothGattCharacteristic>> characteristics;

		@Override
		protected Boolean doInBackground(String... strings) {
			try {
				address = strings[0];
				characteristics = devices.get(indexOfDevice(address, null)).getGattServices();
				String payload = strings[1];
				counter = strings[2];
				remoteEnforced = strings[3];
				devices.get(indexOfDevice(address, null)).setBusy(false);
				final BluetoothGatt gatt = getGatt(address);

				if (!isServiceReady(characteristics, gatt)) return false;
				// newRemoteEnforced is inserted as given, so it must already be hex text for the
				// message to stay valid.
				final String message = ("21" + remoteEnforced).replaceAll(" ", "");
				Logger.logInfo(logTag, "V_RM_ENFORCED.." + message);
				String encryptedCommand = devices.get(indexOfDevice(address, null)).getCppUtils().encryptMessage(
						message,
						Integer.parseInt(counter),
						devices.get(indexOfDevice(address, null)).getHardwareVersion(),
						devices.get(indexOfDevice(address, null)).getDeviceAddress());

				byte[] command = devices.get(indexOfDevice(address, null)).getCppUtils().fromHexString(encryptedCommand);

				BluetoothGattCharacteristic characteristic = characteristics.get(UuidStrings.writePath[0]).get(UuidStrings.writePath[1]);
				if (!writeCommand(characteristic, command, gatt, "SecureSetRemoteEnforced/" + message))
					return false;

				devices.get(indexOfDevice(address, null)).setBusy(true);

				return true;
			} catch (Exception ex) {
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean aBoolean) {
			super.onPostExecute(aBoolean);
			onCommandComplete(address, false);
		}


		@Override
		protected void onPreExecute() {
			// Progress shows on the remote-management screen with the reading text, even though
			// this task writes.
			broadcastProgress(ACTION_UPDATE_UI_RM_MGMT, true, getString(StringResourceIds.Title_Reading));
			super.onPreExecute();
		}
	}

	/**
	 * Encrypts a fixed message beginning with 1e using the caller's hardwareKey and writes it to
	 * the write-path characteristic.
	 */
	@SuppressLint("StaticFieldLeak")
	public class GetInActivityTimeoutTask extends AsyncTask<String, Void, Boolean> {

		String address;
		String hardwareKey;
		String counter;
		ArrayList<ArrayList<BluetoothGattCharacteristic>> characteristics;

		@Override
		protected Boolean doInBackground(String... strings) {
			try {
				address = strings[0];
				hardwareKey = strings[1];
				counter = strings[2];
				characteristics = devices.get(indexOfDevice(address, null)).getGattServices();
				devices.get(indexOfDevice(address, null)).setBusy(false);

				final BluetoothGatt gatt = getGatt(address);
				final String message = ("1e31").replaceAll(" ", "");

				String encryptedCommand = devices.get(indexOfDevice(address, null)).getCppUtils().encryptMessage(
						message,
						Integer.parseInt(counter),
						hardwareKey,
						"");

				BluetoothGattCharacteristic characteristic;

				if (!isServiceReady(characteristics, gatt)) return false;

				characteristic = characteristics.get(UuidStrings.writePath[0]).get(UuidStrings.writePath[1]);
				byte[] command = devices.get(indexOfDevice(address, null)).getCppUtils().fromHexString(encryptedCommand);

				if (!writeCommand(characteristic, command, gatt, "secureGetInActivityTimeOut/" + message))
					return false;

				devices.get(indexOfDevice(address, null)).setBusy(true);

				return true;
			} catch (Exception ex) {
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean aBoolean) {
			super.onPostExecute(aBoolean);
			onCommandComplete(address, false);
		}


		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}

	/**
	 * Encodes the minutes as one hex byte after 1d, encrypts the message and writes it; on success
	 * the device entry records the value.
	 */
	@SuppressLint("StaticFieldLeak")
	public class SetInActivityTimeoutTask extends AsyncTask<String, Void, Boolean> {

		String address;
		int minutes;
		String counter;
		ArrayList<ArrayList<BluetoothGattCharacteristic>> characteristics;
		String minutesHex = "";

		@Override
		protected Boolean doInBackground(String... strings) {
			try {
				address = strings[0];
				minutes = Integer.parseInt(strings[1]);
				String payload = strings[2];
				counter = strings[3];
				Boolean.parseBoolean(strings[4]);
				characteristics = devices.get(indexOfDevice(address, null)).getGattServices();
				devices.get(indexOfDevice(address, null)).setBusy(false);

				final BluetoothGatt gatt = getGatt(address);

				if (!isServiceReady(characteristics, gatt)) return false;

				// Up to 9 the decimal digit equals the hex digit, so 5 becomes 05; larger values
				// go through hex, so 10 becomes a and 60 becomes 3c.
				if (minutes <= 9) {
					minutesHex = "0" + minutes;
				} else {
					minutesHex = Integer.toHexString(minutes);
				}

				// A single hex digit such as a is padded to 0a; values of 256 or more give three
				// digits, 300 becomes 12c, and are not cut.
				if (minutesHex.length() < 2) {
					minutesHex = "0" + minutesHex;
				}
				final String message = ("1d" + minutesHex);

				String encryptedCommand = devices.get(indexOfDevice(address, null)).getCppUtils().encryptMessage(
						message,
						Integer.parseInt(counter),
						devices.get(indexOfDevice(address, null)).getHardwareVersion(),
						devices.get(indexOfDevice(address, null)).getDeviceAddress());

				BluetoothGattCharacteristic characteristic = characteristics.get(UuidStrings.writePath[0]).get(UuidStrings.writePath[1]);
				byte[] command = devices.get(indexOfDevice(address, null)).getCppUtils().fromHexString(encryptedCommand);

				if (!writeCommand(characteristic, command, gatt, "secureSetInActivityTimeOut/" + message))
					return false;

				devices.get(indexOfDevice(address, null)).setBusy(true);

				return true;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean aBoolean) {
			super.onPostExecute(aBoolean);
			onCommandComplete(address, false);
			try {
				// On success, 0 minutes also turns auto-lock off on the device entry, and the
				// minutes are stored as decimal text in the response data.
				if (aBoolean) {
					int index = indexOfDevice(address, null);
					if (minutes == 0) {
						devices.get(index).setAutoLock(false);
					}

					devices.get(index).setResponseData("" + minutes);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			broadcastProgress(ACTION_UPDATE_UI_AUTOLOCK_SCREEN, true, getString(StringResourceIds.writing));
		}
	}

	/**
	 * Encrypts 28 followed by the serial number's hex with the device's hardware version and
	 * address and writes it; progress shows on the unlock and OTP screens.
	 */
	@SuppressLint("StaticFieldLeak")
	public class SecureResetDeviceTask extends AsyncTask<String, Void, Boolean> {

		String address;
		ArrayList<ArrayList<BluetoothGattCharacteristic>> characteristics;
		String serialNumber;
		String counter;

		@Override
		protected Boolean doInBackground(String... strings) {
			try {
				address = strings[0];
				characteristics = devices.get(indexOfDevice(address, null)).getGattServices();
				serialNumber = strings[1];
				String lastStatus = "1" + strings[2];
				String payload = strings[3];
				counter = strings[4];
				devices.get(indexOfDevice(address, null)).setBusy(false);
				final BluetoothGatt gatt = getGatt(address);
				if (!isServiceReady(characteristics, gatt)) return false;


				// The serial number's bytes, as typed, become hex text with the spaces removed.
				String presentSerial = devices.get(indexOfDevice(address, null)).getCppUtils().toHexString(serialNumber.getBytes()).replaceAll(" ", "");
				String encryptedCommand = devices.get(indexOfDevice(address, null)).getCppUtils().encryptMessage(
						"28" + presentSerial,
						Integer.parseInt(counter),
						devices.get(indexOfDevice(address, null)).getHardwareVersion(),
						devices.get(indexOfDevice(address, null)).getDeviceAddress());

				BluetoothGattCharacteristic characteristic = characteristics.get(UuidStrings.writePath[0]).get(UuidStrings.writePath[1]);
				byte[] command = devices.get(indexOfDevice(address, null)).getCppUtils().fromHexString(encryptedCommand);

				if (!writeCommand(characteristic, command, gatt, "SecureResetDev/28" + presentSerial))
					return false;

				devices.get(indexOfDevice(address, null)).setBusy(true);

				return true;
			} catch (Exception ex) {
				Logger.logInfo("Disconnecting", "V_Exception.." + ex.getMessage());
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean aBoolean) {
			super.onPostExecute(aBoolean);
			onCommandComplete(address, false);
			broadcastProgress(ACTION_UPDATE_UI_UNLOCK_PWD_SCREEN, false, getString(StringResourceIds.Resetting_Device));
			broadcastProgress(ACTION_UPDATE_UI_CONFIRM_OTP_SCREEN, false, getString(StringResourceIds.Resetting_Device));

			try
			{
				if (aBoolean)
				{
					// On success the response data is set to 00; an address no longer in devices
					// is caught and ignored.
					devices.get(indexOfDevice(address, null)).setResponseData("00");
				}
			}
			catch (Exception ex)
			{

			}
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			broadcastProgress(ACTION_UPDATE_UI_UNLOCK_PWD_SCREEN, true, getString(StringResourceIds.Resetting_Device));
			broadcastProgress(ACTION_UPDATE_UI_CONFIRM_OTP_SCREEN, true, getString(StringResourceIds.Resetting_Device));
		}
	}

	/**
	 * Builds 1a followed by the password's hex, encrypts it and writes it to the write-path
	 * characteristic; the prefix rule depends on the keyFlag and subAdmin flags passed in.
	 */
	@SuppressLint("StaticFieldLeak")
	public class SecureCreatePasswordTask extends AsyncTask<String, Void, Boolean> {

		String address;
		String password;
		String counter;
		boolean isSubAdmin;
		boolean useRaw;
		ArrayList<ArrayList<BluetoothGattCharacteristic>> characteristics;

		@Override
		protected Boolean doInBackground(String... strings) {
			try {
				address = strings[0];
				characteristics = devices.get(indexOfDevice(address, null)).getGattServices();
				String hardwareKey = strings[1];
				String operationOrStatusNotSupported = strings[3];
				counter = strings[4];
				useRaw = Boolean.parseBoolean(strings[5]);
				isSubAdmin = Boolean.parseBoolean(strings[6]);

				// useRaw comes from the caller's keyFlag: when it is false, a 1 is put before the
				// password for a normal user and a 0 for a sub-admin, so pw becomes 1pw; when true
				// the password is sent as is.
				if (!useRaw) {
					if (!isSubAdmin) {
						password = "1" + strings[2];
					} else {
						password = "0" + strings[2];
					}
				} else {
					password = strings[2];
				}

				devices.get(indexOfDevice(address, null)).setBusy(false);
				final BluetoothGatt gatt = getGatt(address);

				if (!isServiceReady(characteristics, gatt)) return false;

				BluetoothGattCharacteristic characteristic = characteristics.get(UuidStrings.writePath[0]).get(UuidStrings.writePath[1]);

				String message = "1a" + devices.get(indexOfDevice(address, null)).getCppUtils().toHexString(password.getBytes());
				message = message.replaceAll(" ", "");

				String encryptedCommand = devices.get(indexOfDevice(address, null)).getCppUtils().encryptMessage(
						message,
						Integer.parseInt(counter),
						devices.get(indexOfDevice(address, null)).getHardwareVersion(),
						devices.get(indexOfDevice(address, null)).getDeviceAddress());

				byte[] command = devices.get(indexOfDevice(address, null)).getCppUtils().fromHexString(encryptedCommand);

				if (!isSubAdmin) {
					if (!writeCommand(characteristic, command, gatt, "secureCreatePassword/" + message))
						return false;
				} else {
					if (!writeCommand(characteristic, command, gatt, "secureCreatePassword/" + message)) {
						Logger.logInfo(logTag, "command_Characteristics write Failed");
						return false;
					}
				}

				devices.get(indexOfDevice(address, null)).setBusy(true);
				return true;
			} catch (Exception ex) {
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean aBoolean) {
			super.onPostExecute(aBoolean);
			onCommandComplete(address, false);
			try {
				// Progress is hidden on both screens only on failure; on success it stays for
				// whatever handles the device's reply.
				if (!aBoolean) {
					broadcastProgress(ACTION_UPDATE_UI_CREATE_PWD_SCREEN, false, getString(StringResourceIds.creating_password));
					broadcastProgress(ACTION_UPDATE_UI_CHANGE_PWD_SCREEN, false, getString(StringResourceIds.changing_password));
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}

	/**
	 * Builds 16 followed by the password's hex, encrypts it and writes it; progress is shown on
	 * both unlock and authenticate screens.
	 */
	@SuppressLint("StaticFieldLeak")
	public class SecureAuthenticateTask extends AsyncTask<String, Void, Boolean> {

		String address;
		String counter;
		String password;
		ArrayList<ArrayList<BluetoothGattCharacteristic>> characteristics;
		boolean modeFlag;
		boolean keyFlag;

		@Override
		protected Boolean doInBackground(String... strings) {
			try {
				address = strings[0];
				String hardwareKey = strings[1];
				counter = strings[2];
				password = strings[3];
				modeFlag = Boolean.parseBoolean(strings[4]);
				keyFlag = Boolean.parseBoolean(strings[5]);
				characteristics = devices.get(indexOfDevice(address, null)).getGattServices();

				String message;
				// With keyFlag false a mode byte follows 16, 31 when modeFlag is false and 30 when
				// true; with keyFlag true the password follows 16 directly.
				if (!keyFlag) {
					if (!modeFlag) {
						message = "1631" + devices.get(indexOfDevice(address, null)).getCppUtils().toHexString(password.getBytes());
					} else {
						message = "1630" + devices.get(indexOfDevice(address, null)).getCppUtils().toHexString(password.getBytes());
					}
				} else {
					message = "16" + devices.get(indexOfDevice(address, null)).getCppUtils().toHexString(password.getBytes());
				}

				message = message.replaceAll(" ", "");

				String encryptedCommand = devices.get(indexOfDevice(address, null)).getCppUtils().encryptMessage(
						message,
						Integer.parseInt(counter),
						devices.get(indexOfDevice(address, null)).getHardwareVersion(),
						devices.get(indexOfDevice(address, null)).getDeviceAddress());

				// Busy is cleared only after the encryption, so a throw during encryption leaves
				// the busy flag unchanged.
				devices.get(indexOfDevice(address, null)).setBusy(false);

				final BluetoothGatt gatt = getGatt(address);

				if (!isServiceReady(characteristics, gatt)) return false;

				BluetoothGattCharacteristic characteristic = characteristics.get(UuidStrings.writePath[0]).get(UuidStrings.writePath[1]);
				byte[] command = devices.get(indexOfDevice(address, null)).getCppUtils().fromHexString(encryptedCommand);

				Logger.logInfo(logTag, "SecureAuthenticate: " + modeFlag + "  " + address);

				if (!modeFlag) {
					if (!writeCommand(characteristic, command, gatt, "SecureAuthenticate/" + message))
						return false;
				} else {
					if (!writeCommand(characteristic, command, gatt, "SecureAuthenticate/" + message))
						return false;
				}

				devices.get(indexOfDevice(address, null)).setBusy(true);

				return true;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean aBoolean) {
			super.onPostExecute(aBoolean);
			onCommandComplete(address, false);
		}


		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			broadcastProgress(ACTION_UPDATE_UI_UNLOCK_PWD_SCREEN, true, getString(StringResourceIds.unlocking_device));
			broadcastProgress(ACTION_UPDATE_UI_AUTHENTICATE_SCREEN, true, getString(StringResourceIds.authenticating_device));

		}
	}

	/**
	 * Builds 1b followed by the new name's hex, encrypts it and writes it; the write is the same
	 * whatever modeFlag is.
	 */
	@SuppressLint("StaticFieldLeak")
	public class SecureChangeNameTask extends AsyncTask<String, Void, Boolean> {

		String address;
		String newName;
		String counter;
		ArrayList<ArrayList<BluetoothGattCharacteristic>> characteristics;
		boolean modeFlag;

		@Override
		protected Boolean doInBackground(String... strings) {
			try {
				address = strings[0];
				characteristics = devices.get(indexOfDevice(address, null)).getGattServices();
				newName = strings[1];
				String payload = strings[2];
				counter = strings[3];
				modeFlag = Boolean.parseBoolean(strings[4]);

				devices.get(indexOfDevice(address, null)).setBusy(false);

				final BluetoothGatt gatt = getGatt(address);

				if (!isServiceReady(characteristics, gatt)) return false;

				String message = "1b" + devices.get(indexOfDevice(address, null)).getCppUtils().toHexString(newName.getBytes());
				message = message.replaceAll(" ", "");

				String encryptedCommand = devices.get(indexOfDevice(address, null)).getCppUtils().encryptMessage(
						message,
						Integer.parseInt(counter),
						devices.get(indexOfDevice(address, null)).getHardwareVersion(),
						devices.get(indexOfDevice(address, null)).getDeviceAddress());

				byte[] command = devices.get(indexOfDevice(address, null)).getCppUtils().fromHexString(encryptedCommand);

				BluetoothGattCharacteristic characteristic = characteristics.get(UuidStrings.writePath[0]).get(UuidStrings.writePath[1]);

				if (!modeFlag) {
					if (!writeCommand(characteristic, command, gatt, "SecureChangeName/" + message))
						return false;
				} else {
					if (!writeCommand(characteristic, command, gatt, "SecureChangeName/" + message))
						return false;
				}

				devices.get(indexOfDevice(address, null)).setBusy(true);

				return true;
			} catch (Exception ex) {
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean aBoolean) {
			super.onPostExecute(aBoolean);
			onCommandComplete(address, false);
			try {
				// Progress on the change-name screen is hidden only on failure; on success it is
				// left on.
				if (!aBoolean) {
					broadcastProgress(ACTION_UPDATE_UI_CHANGE_NAME_SCREEN, false, getString(StringResourceIds.changing_name));
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}


		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			broadcastProgress(ACTION_UPDATE_UI_CHANGE_NAME_SCREEN, true, getString(StringResourceIds.changing_name));
		}

	}

	/**
	 * Builds 1a followed by the new password's hex, encrypts it and writes it; the same command
	 * byte is used by SecureCreatePasswordTask.
	 */
	@SuppressLint("StaticFieldLeak")
	public class SecureChangePasswordTask extends AsyncTask<String, Void, Boolean> {

		String address;
		String newPassword;
		String counter;
		ArrayList<ArrayList<BluetoothGattCharacteristic>> characteristics;
		boolean useRaw;
		boolean isSubAdmin;

		@Override
		protected Boolean doInBackground(String... strings) {
			try {
				address = strings[0];
				characteristics = devices.get(indexOfDevice(address, null)).getGattServices();
				String payload = strings[2];
				counter = strings[3];
				// The caller passes modeFlag in position 4 and keyFlag in position 5, so here
				// modeFlag decides the sub-admin prefix and keyFlag decides raw sending.
				isSubAdmin = Boolean.parseBoolean(strings[4]);
				useRaw = Boolean.parseBoolean(strings[5]);

				// Same prefix rule as SecureCreatePasswordTask: without raw sending, 1 goes before
				// a normal password and 0 before a sub-admin one.
				if (!useRaw) {
					if (!isSubAdmin) {
						newPassword = "1" + strings[1];
					} else {
						newPassword = "0" + strings[1];
					}
				} else {
					newPassword = strings[1];
				}

				devices.get(indexOfDevice(address, null)).setBusy(false);

				final BluetoothGatt gatt = getGatt(address);
				if (!isServiceReady(characteristics, gatt)) return false;

				BluetoothGattCharacteristic characteristic = characteristics.get(UuidStrings.writePath[0]).get(UuidStrings.writePath[1]);

				String message = "1a" + devices.get(indexOfDevice(address, null)).getCppUtils().toHexString(newPassword.getBytes());
				message = message.replaceAll(" ", "");
				String encryptedCommand = devices.get(indexOfDevice(address, null)).getCppUtils().encryptMessage(
						message,
						Integer.parseInt(counter),
						devices.get(indexOfDevice(address, null)).getHardwareVersion(),
						devices.get(indexOfDevice(address, null)).getDeviceAddress());
				byte[] command = devices.get(indexOfDevice(address, null)).getCppUtils().fromHexString(encryptedCommand);

				if (!isSubAdmin) {
					if (!writeCommand(characteristic, command, gatt, "secureChangePassword/" + message))
						return false;
				} else {
					if (!writeCommand(characteristic, command, gatt, "secureChangePassword/" + message))
						return false;
				}

				devices.get(indexOfDevice(address, null)).setBusy(true);

				return true;
			} catch (Exception ex) {
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean aBoolean) {
			super.onPostExecute(aBoolean);
			onCommandComplete(address, false);
			try {
				if (!aBoolean) {
					broadcastProgress(ACTION_UPDATE_UI_CHANGE_PWD_SCREEN, false, getString(StringResourceIds.changing_password));
				}
			} catch (Exception ex) {
			}
		}


		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			broadcastProgress(ACTION_UPDATE_UI_CHANGE_PWD_SCREEN, true, getString(StringResourceIds.changing_password));
		}

	}

	/**
	 * Builds the unlock message from the password, encrypts it with the device's hardware version
	 * and address and writes it; progress was already shown by secureUnlock.
	 */
	@SuppressLint("StaticFieldLeak")
	public class SecureUnlockTask extends AsyncTask<String, Void, Boolean> {

		String address;
		String message;
		String payload;
		String counter;
		ArrayList<ArrayList<BluetoothGattCharacteristic>> characteristics;
		boolean modeFlag;

		@Override
		protected Boolean doInBackground(String... strings) {
			try {
				address = strings[0];
				// Position 1 holds the caller's hardwareKey; it is kept in payload and not used in
				// the message.
				payload = strings[1];
				counter = strings[2];
				message = strings[3];
				modeFlag = Boolean.parseBoolean(strings[4]);
				characteristics = devices.get(indexOfDevice(address, null)).getGattServices();

				// modeFlag true sends the password straight after 0x17, and false adds 0x31 first.
				if (modeFlag) {
					message = "17" + devices.get(indexOfDevice(address, null)).getCppUtils().toHexString(message.getBytes());
				} else {
					message = "1731" + devices.get(indexOfDevice(address, null)).getCppUtils().toHexString(message.getBytes());
				}

				message = message.replaceAll(" ", "");
				String encryptedCommand = devices.get(indexOfDevice(address, null)).getCppUtils().encryptMessage(
						message,
						Integer.parseInt(counter),
						devices.get(indexOfDevice(address, null)).getHardwareVersion(),
						devices.get(indexOfDevice(address, null)).getDeviceAddress());

				devices.get(indexOfDevice(address, null)).setBusy(false);

				final BluetoothGatt gatt = getGatt(address);

				if (!isServiceReady(characteristics, gatt)) return false;

				BluetoothGattCharacteristic characteristic = characteristics.get(UuidStrings.writePath[0]).get(UuidStrings.writePath[1]);
				byte[] command = devices.get(indexOfDevice(address, null)).getCppUtils().fromHexString(encryptedCommand);

				if (!writeCommand(characteristic, command, gatt, "secureUnlock/" + message))
					return false;

				Logger.logInfo(logTag, "doInBackground: Secure Unlock");
				devices.get(indexOfDevice(address, null)).setBusy(true);

				return true;
			} catch (Exception ex) {
				Logger.logInfo(logTag, "V_Exception...." + ex.getMessage());
				ex.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean aBoolean) {
			super.onPostExecute(aBoolean);
			onCommandComplete(address, false);
			try {
				// Progress on the unlock screen is hidden only when the write failed; a successful
				// write leaves it for the reply to clear.
				if (!aBoolean) {
					broadcastProgress(ACTION_UPDATE_UI_UNLOCK_PWD_SCREEN, false, getString(StringResourceIds.unlocking_device));
				}
			} catch (Exception ex) {
			}
		}


		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}

	/**
	 * Always builds 1730 followed by the password's hex, encrypts and writes it; modeFlag selects
	 * between two identical writes.
	 */
	@SuppressLint("StaticFieldLeak")
	public class SecureUnlockAdminTask extends AsyncTask<String, Void, Boolean> {

		String address;
		String message;
		String payload;
		String counter;
		ArrayList<ArrayList<BluetoothGattCharacteristic>> characteristics;
		boolean modeFlag;

		@Override
		protected Boolean doInBackground(String... strings) {
			try {
				address = strings[0];
				payload = strings[1];
				counter = strings[2];
				message = strings[3];
				modeFlag = Boolean.parseBoolean(strings[4]);
				characteristics = devices.get(indexOfDevice(address, null)).getGattServices();

				message = "1730" + devices.get(indexOfDevice(address, null)).getCppUtils().toHexString(message.getBytes());
				message = message.replaceAll(" ", "");

				String encryptedCommand = devices.get(indexOfDevice(address, null)).getCppUtils().encryptMessage(
						message,
						Integer.parseInt(counter),
						devices.get(indexOfDevice(address, null)).getHardwareVersion(),
						devices.get(indexOfDevice(address, null)).getDeviceAddress());

				devices.get(indexOfDevice(address, null)).setBusy(false);

				final BluetoothGatt gatt = getGatt(address);

				if (!isServiceReady(characteristics, gatt)) return false;
				BluetoothGattCharacteristic characteristic = characteristics.get(UuidStrings.writePath[0]).get(UuidStrings.writePath[1]);
				byte[] command = devices.get(indexOfDevice(address, null)).getCppUtils().fromHexString(encryptedCommand);

				if (!modeFlag) {
					if (!writeCommand(characteristic, command, gatt, "SecureUnlockAdmin/" + message))
						return false;
				} else {
					if (!writeCommand(characteristic, command, gatt, "SecureUnlockAdmin/" + message))
						return false;
				}

				devices.get(indexOfDevice(address, null)).setBusy(true);

				return true;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean aBoolean) {
			super.onPostExecute(aBoolean);
			onCommandComplete(address, false);
		}


		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			broadcastProgress(ACTION_UPDATE_UI_UNLOCK_PWD_SCREEN, true, getString(StringResourceIds.unlocking_device));
		}
	}

	/**
	 * Encrypts the fixed message 18 and writes it to the write-path characteristic; progress shows
	 * on the device-scan screen.
	 */
	@SuppressLint("StaticFieldLeak")
	public class LockDeviceTask extends AsyncTask<String, Void, Boolean> {

		String address;
		String counter;
		ArrayList<ArrayList<BluetoothGattCharacteristic>> characteristics;

		@Override
		protected Boolean doInBackground(String... strings) {
			// There is no try block here, so an unknown address or a non-numeric counter throws
			// out of doInBackground instead of returning false.
			address = strings[0];
			String payload = strings[1];
			counter = strings[2];
			characteristics = devices.get(indexOfDevice(address, null)).getGattServices();
			devices.get(indexOfDevice(address, null)).setBusy(false);

			final BluetoothGatt gatt = getGatt(address);
			String encryptedCommand = devices.get(indexOfDevice(address, null)).getCppUtils().encryptMessage("18", Integer.parseInt(counter), devices.get(indexOfDevice(address, null)).getHardwareVersion(), devices.get(indexOfDevice(address, null)).getDeviceAddress());

			if (!isServiceReady(characteristics, gatt)) return false;

			BluetoothGattCharacteristic characteristic = characteristics.get(UuidStrings.writePath[0]).get(UuidStrings.writePath[1]);

			byte[] command = devices.get(indexOfDevice(address, null)).getCppUtils().fromHexString(encryptedCommand);

			if (!writeCommand(characteristic, command, gatt, "secureLockDev/18"))
				return false;

			devices.get(indexOfDevice(address, null)).setBusy(true);

			return true;
		}


		@Override
		protected void onPostExecute(Boolean aBoolean) {
			super.onPostExecute(aBoolean);
			onCommandComplete(address, false);
		}


		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			broadcastProgress(ACTION_UPDATE_UI_DEVICE_SCAN_SCREEN, true, getString(StringResourceIds.Locking_Device));

		}
	}

	/**
	 * Encrypts 1f01 to enable or 1f00 to disable read-only using the caller's hardwareKey, then
	 * writes it to the write-path characteristic.
	 */
	@SuppressLint("StaticFieldLeak")
	public class SetReadOnlyTask extends AsyncTask<String, Void, Boolean> {

		String address;
		boolean enable;
		String hardwareKey;
		String counter;
		boolean isGlobal;
		ArrayList<ArrayList<BluetoothGattCharacteristic>> characteristics;

		@Override
		protected Boolean doInBackground(String... strings) {
			try {
				address = strings[0];
				characteristics = devices.get(indexOfDevice(address, null)).getGattServices();
				// Only the exact text true enables; any other text, including TRUE, sends 1f00.
				enable = strings[1].equals("true");
				hardwareKey = strings[2];
				counter = strings[3];
				isGlobal = Boolean.parseBoolean(strings[4]);
				devices.get(indexOfDevice(address, null)).setBusy(false);
				final BluetoothGatt gatt = getGatt(address);

				String encryptedCommand;
				BluetoothGattCharacteristic characteristic;

				if (!isServiceReady(characteristics, gatt)) return false;

				if (enable) {
					encryptedCommand = devices.get(indexOfDevice(address, null)).getCppUtils().encryptMessage("1f01", Integer.parseInt(counter), hardwareKey, devices.get(indexOfDevice(address, null)).getDeviceAddress());

					characteristic = characteristics.get(UuidStrings.writePath[0]).get(UuidStrings.writePath[1]);
					byte[] command = devices.get(indexOfDevice(address, null)).getCppUtils().fromHexString(encryptedCommand);

					if (!isGlobal) {
						if (!writeCommand(characteristic, command, gatt, "secureSetReadOnly/1f01"))
							return false;
					} else {
						if (!writeCommand(characteristic, command, gatt, "secureSetReadOnly/1f01"))
							return false;
					}
				} else {
					encryptedCommand = devices.get(indexOfDevice(address, null)).getCppUtils().encryptMessage("1f00", Integer.parseInt(counter), hardwareKey, devices.get(indexOfDevice(address, null)).getDeviceAddress());

					characteristic = characteristics.get(UuidStrings.writePath[0]).get(UuidStrings.writePath[1]);
					byte[] command = devices.get(indexOfDevice(address, null)).getCppUtils().fromHexString(encryptedCommand);

					if (!isGlobal) {
						if (!writeCommand(characteristic, command, gatt, "secureSetReadOnly/1f00"))
							return false;
					} else {
						if (!writeCommand(characteristic, command, gatt, "secureSetReadOnly/1f00"))
							return false;
					}
				}
				devices.get(indexOfDevice(address, null)).setBusy(true);

				return true;
			} catch (Exception ex) {
				Logger.logInfo(logTag, "V_Exception REad Only.." + ex.getMessage());
				ex.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean aBoolean) {
			super.onPostExecute(aBoolean);
			onCommandComplete(address, false);
			try {
				if (!aBoolean) {
					broadcastProgress(ACTION_UPDATE_UI_SETTINGS_SCREEN, false, getString(StringResourceIds.writing));
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}


		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			broadcastProgress(ACTION_UPDATE_UI_SETTINGS_SCREEN, true, getString(StringResourceIds.writing));
		}
	}

	/**
	 * Encodes the counter value as two bytes, high then low, after 34, encrypts the message and
	 * writes it to the write-path characteristic.
	 */
	@SuppressLint("StaticFieldLeak")
	public class SetUnlockKeypadCounterTask extends AsyncTask<String, Void, Boolean> {

		String address;
		String counter;
		int counterValue;
		String message;
		ArrayList<ArrayList<BluetoothGattCharacteristic>> characteristics;

		@Override
		protected Boolean doInBackground(String... strings) {
			try {
				address = strings[0];
				counterValue = Integer.parseInt(strings[1]);
				String payload = strings[2];
				counter = strings[3];
				Boolean.parseBoolean(strings[4]);
				characteristics = devices.get(indexOfDevice(address, null)).getGattServices();
				devices.get(indexOfDevice(address, null)).setBusy(false);

				final BluetoothGatt gatt = getGatt(address);

				if (!isServiceReady(characteristics, gatt)) return false;

				// For 300, the high byte is 1 and the low byte 0x2C, giving the message 34012C;
				// values above 65535 keep only their low 16 bits.
				int highByte = (counterValue >> 8) & 0xff;
				int lowByte = counterValue & 0xff;
				message = String.format("%02X", highByte) + String.format("%02X", lowByte);

				String encryptedCommand = devices.get(indexOfDevice(address, null)).getCppUtils().encryptMessage("34" + message, Integer.parseInt(counter), devices.get(indexOfDevice(address, null)).getHardwareVersion(), devices.get(indexOfDevice(address, null)).getDeviceAddress());

				BluetoothGattCharacteristic characteristic = characteristics.get(UuidStrings.writePath[0]).get(UuidStrings.writePath[1]);

				byte[] command = devices.get(indexOfDevice(address, null)).getCppUtils().fromHexString(encryptedCommand);

				if (!writeCommand(characteristic, command, gatt, "SetUnlockByKeypadCounter/34" + message))
					return false;

				devices.get(indexOfDevice(address, null)).setBusy(true);
				return true;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean aBoolean) {
			super.onPostExecute(aBoolean);
			onCommandComplete(address, false);
		}


		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}

	/**
	 * Sends 35 followed by a two-byte delay chosen by the enable flag, encrypted, to the
	 * write-path characteristic.
	 */
	@SuppressLint("StaticFieldLeak")
	public class SetDekPurgeDelayTask extends AsyncTask<String, Void, Boolean> {

		String address;
		String counter;
		boolean enable;
		String seconds;
		ArrayList<ArrayList<BluetoothGattCharacteristic>> characteristics;

		@Override
		protected Boolean doInBackground(String... strings) {
			try {
				address = strings[0];
				enable = Boolean.parseBoolean(strings[1]);
				String payload = strings[2];
				counter = strings[3];
				Boolean.parseBoolean(strings[4]);
				characteristics = devices.get(indexOfDevice(address, null)).getGattServices();
				devices.get(indexOfDevice(address, null)).setBusy(false);

				final BluetoothGatt gatt = getGatt(address);

				if (!isServiceReady(characteristics, gatt)) return false;

				// Enabled sends FFFF; disabled sends 00 followed by the hex of 60, which is 3c, so
				// the message is 35003c.
				seconds = enable ? "FFFF" : "00" + Integer.toHexString(60);

				String encryptedCommand = devices.get(indexOfDevice(address, null)).getCppUtils().encryptMessage("35" + seconds, Integer.parseInt(counter), devices.get(indexOfDevice(address, null)).getHardwareVersion(), devices.get(indexOfDevice(address, null)).getDeviceAddress());

				BluetoothGattCharacteristic characteristic = characteristics.get(UuidStrings.writePath[0]).get(UuidStrings.writePath[1]);
				byte[] command = devices.get(indexOfDevice(address, null)).getCppUtils().fromHexString(encryptedCommand);

				if (!writeCommand(characteristic, command, gatt, "SetDEKPurgeDelay/35" + seconds))
					return false;

				devices.get(indexOfDevice(address, null)).setBusy(true);

				return true;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean aBoolean) {
			super.onPostExecute(aBoolean);
			onCommandComplete(address, false);
		}


		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			broadcastProgress(ACTION_UPDATE_UI__LOCK_OVERRIDE, true, getString(StringResourceIds.Alert_Please_Wait));
		}
	}

	/**
	 * Encrypts one of two fixed messages starting with 2e and writes it; on success the choice is
	 * also saved in preferences for the address.
	 */
	@SuppressLint("StaticFieldLeak")
	public class SetProximityTask extends AsyncTask<String, Void, Boolean> {

		String address;
		String counter;
		boolean enabled;
		ArrayList<ArrayList<BluetoothGattCharacteristic>> characteristics;

		@Override
		protected Boolean doInBackground(String... strings) {
			try {
				address = strings[0];
				// Compared ignoring case, so TRUE and true both enable.
				enabled = strings[1].equalsIgnoreCase("true");
				String payload = strings[2];
				counter = strings[3];

				characteristics = devices.get(indexOfDevice(address, null)).getGattServices();
				devices.get(indexOfDevice(address, null)).setBusy(false);

				final BluetoothGatt gatt = getGatt(address);

				if (!isServiceReady(characteristics, gatt)) return false;
				String encryptedCommand;
				BluetoothGattCharacteristic characteristic = characteristics.get(UuidStrings.writePath[0]).get(UuidStrings.writePath[1]);

				if (enabled) {
					encryptedCommand = devices.get(indexOfDevice(address, null)).getCppUtils().encryptMessage("2e0060", Integer.parseInt(counter), devices.get(indexOfDevice(address, null)).getHardwareVersion(), devices.get(indexOfDevice(address, null)).getDeviceAddress());
					byte[] command = devices.get(indexOfDevice(address, null)).getCppUtils().fromHexString(encryptedCommand);
					if (!writeCommand(characteristic, command, gatt, "secureSetProximity/2e0060"))
						return false;
				} else {
					encryptedCommand = devices.get(indexOfDevice(address, null)).getCppUtils().encryptMessage("2e0000", Integer.parseInt(counter), devices.get(indexOfDevice(address, null)).getHardwareVersion(), devices.get(indexOfDevice(address, null)).getDeviceAddress());
					byte[] command = devices.get(indexOfDevice(address, null)).getCppUtils().fromHexString(encryptedCommand);
					if (!writeCommand(characteristic, command, gatt, "secureSetProximity/2e0000"))
						return false;
				}

				// The preference key holds the address with its colons removed; it is written only
				// after the write was accepted.
				PreferenceStore.putBoolean(getApplicationContext(), "BOOL_PROXIMITY_AUTOLOCK_" + SecurityUtils.stripColons(address), enabled);
				devices.get(indexOfDevice(address, null)).setBusy(true);

				return true;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean aBoolean) {
			super.onPostExecute(aBoolean);
			onCommandComplete(address, false);
			broadcastProgress(ACTION_UPDATE_UI_SETTINGS_SCREEN, false, getString(StringResourceIds.writing));
		}


		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			broadcastProgress(ACTION_UPDATE_UI_SETTINGS_SCREEN, true, getString(StringResourceIds.writing));
		}
	}
}
