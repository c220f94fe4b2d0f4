/*
 * Lists the user's managed drives, connects to the ones a BLE scan finds, and takes each drive
 * through a secure handshake, identity reads and server-set policies. A successful user check from
 * the server saves the drive list and binds BluetoothScanQueueService, whose device list is shared
 * here as devices. onStart makes this activity the command handler of BluetoothActionReceiver, and
 * each handle* override reacts to one drive reply, usually by sending the next command. Server
 * policies wait in pendingCommands and are applied one per map change; processDrivePasswords then
 * decides the final step for the drive.
 */
package com.renranor.datalock_plus;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.ObservableArrayMap;
import androidx.databinding.ObservableMap;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import com.renranor.datalock_plus.adapters.DeviceListAdapter;
import com.renranor.datalock_plus.util.NetworkUtils;
import com.renranor.datalock_resources.CheckDomainRequest;
import com.renranor.datalock_resources.AnswerListener;
import com.renranor.datalock_resources.ErrorCallback;
import com.renranor.datalock_resources.ble.BleActivity;
import com.renranor.datalock_resources.database.OfflineDeviceDatabase;
import com.renranor.datalock_resources.device.DeviceData;
import com.renranor.datalock_resources.endpoints.ServerConfig;
import com.renranor.datalock_resources.endpoints.XmlParser;
import com.renranor.datalock_resources.receiver.BluetoothActionReceiver;
import com.renranor.datalock_resources.services.BluetoothScanQueueService;
import com.renranor.datalock_resources.utils.DeviceLockManager;
import com.renranor.datalock_resources.utils.DeviceStorage;
import com.renranor.datalock_resources.utils.GattConstants;
import com.renranor.datalock_resources.utils.Logger;
import com.renranor.datalock_resources.utils.PreferenceStore;
import com.renranor.datalock_resources.utils.SecurityUtils;
import com.google.android.gms.maps.model.LatLng;
import com.securedatalock_plus.R;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.IllegalBlockSizeException;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DeviceScanActivity extends BleActivity implements androidx.core.app.ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * The service's own drive list, taken in onServiceConnected and also handed to
     * BluetoothActionReceiver, so a change made in either place is seen by both. It stays null
     * until the service connects. Positions in this list are the adapter positions used by
     * refreshDeviceItem and the swipe callbacks.
     */
    private CopyOnWriteArrayList<DeviceData> devices;
    /**
     * Set in onServiceConnected and set back to null in onServiceDisconnected. The handlers and
     * dialogs below dereference it without a null check, so they rely on the service being bound.
     */
    private BluetoothScanQueueService scanQueueService;
    /**
     * Created fresh as an empty list in setupDeviceList.
     */
    private CopyOnWriteArrayList<BluetoothDevice> connectedDevices;
    private ImageView plusIcon;
    private Toolbar toolbar;
    private TextView titleText;
    private RecyclerView deviceList;
    /**
     * Shared progress indicator for server calls and drive commands. onCreate creates it before
     * uiUpdateReceiver is registered, because that receiver calls show on it without a null check.
     */
    ProgressDialog progressDialog;
    private DeviceListAdapter deviceAdapter;
    private BluetoothActionReceiver deviceStatusReceiver;
    /**
     * Rebuilt each time handleDecryptedData removes a drive that has no stored admin password.
     */
    AlertDialog.Builder alertBuilder;
    public Context context = this;
    /**
     * Index of the next secure-finish chunk to send. handleReadResponse and handleAppendArgument
     * load it from the drive's retry count and write it back, so the position carries over from
     * one drive acknowledgement to the next.
     */
    int argumentIndex = 0;
    /**
     * Server policies still to apply, keyed by drive address. Each inner map is keyed
     * "Type/address", for example "InactivityAutolock/" plus the address, and holds the server's
     * value as text. Removing an inner key fires mapChangedCallback, which starts the next policy.
     */
    ObservableArrayMap<String, ObservableArrayMap<String, String>> pendingCommands = new ObservableArrayMap<>();
    /**
     * Per drive, the first policy key that parseDriveSettings queued, in its order of checks. It
     * decides whether the policy run starts with authentication, and it names the key that
     * handleUnlock applies. processDrivePasswords sets it back to null.
     */
    HashMap<String, String> pendingKeys = new HashMap<>();
    /**
     * A single callback shared by every drive's inner map. setupMapListener creates it the first
     * time a drive has policies, and it stays null until then.
     */
    ObservableMap.OnMapChangedCallback mapChangedCallback = null;
    /**
     * Read by ServerLogTask.sendLog: while this is true, a report is skipped when no network is
     * available.
     */
    private boolean isActive = true;
    /**
     * True for two seconds after a first back press. A second press inside that window closes the
     * GATT connections and leaves the screen.
     */
    private boolean backPressedOnce = false;

    /**
     * Shows or hides progressDialog when another component asks. A show request sets the message
     * carried by the broadcast. A hide request dismisses the dialog only if it exists and is
     * showing.
     */
    BroadcastReceiver uiUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.renranor.datalock_bt.ACTION_UPDATE_UI_DEVICE_SCAN_SCREEN")) {
                boolean showProgress = intent.getBooleanExtra("com.renranor.datalock_bt.EXTRA_UI_COMPONENT_PROGRESS_DIALOG", false);
                String message = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_UI_COMPONENT_PROGRESS_DIALOG_MESSAGE");
                if (showProgress) {
                    progressDialog.setMessage(message);
                    progressDialog.show();
                } else if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }
    };

    // Code to manage Service lifecycle.
    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The binder is cast to the service's LocalBinder, so this connection works only for
            // an in-process bind of BluetoothScanQueueService.
            scanQueueService = ((BluetoothScanQueueService.LocalBinder) service).getService();
            devices = scanQueueService.getDevices();
            // The receiver gets the same list and service, so drive state it changes is what the
            // adapter shows.
            deviceStatusReceiver = new BluetoothActionReceiver(devices, scanQueueService);
            try {
                // The global registration covers the GATT, scan, adapter and close actions from
                // createGattIntentFilter. The current-command action goes through
                // LocalBroadcastManager, so it arrives only from local broadcasts inside the app.
                // A failure in either registration is printed and setup continues.
                registerReceiver(deviceStatusReceiver, createGattIntentFilter());
                LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
                IntentFilter filter = new IntentFilter("com.renranor.datalock_bt.EXTRA_UI_CURRENT_COMMAND");
                broadcastManager.registerReceiver(deviceStatusReceiver, filter);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // If the adapter cannot be set up the screen closes; otherwise the GATT callback is
            // switched on here, and onDestroy switches it off with false.
            if (!scanQueueService.initAdapter()) {
                Logger.logInfo("Response", "Unable to initialize Bluetooth");
                finish();
            } else {
                scanQueueService.initGattCallback(true);
            }

            // Without BLE only a toast appears. With BLE, the requirement check runs;
            // onBleSatisfied, overridden below, is where the list is built and scanning starts.
            if (!hasBluetoothLe()) {
                Toast.makeText(getApplicationContext(), "Device not Supported", Toast.LENGTH_LONG).show();
            } else {
                Logger.logInfo("Response", "NEW checkBleRequirement......");
                checkBleRequirement();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Logger.logWarning("Response", "onServiceDisconnected: ");
            scanQueueService = null;
        }
    };

    /**
     * Actions that deviceStatusReceiver is registered for. When handleScanScreenUpdate sees either
     * close-other-apps action, it finishes this screen.
     */
    private static IntentFilter createGattIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.renranor.datalock_bt.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.renranor.datalock_bt.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.renranor.datalock_bt.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.renranor.datalock_bt.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("com.renranor.datalock_admin.ACTION_CLOSEOTHERAPPS");
        intentFilter.addAction("com.renranor.datalock_plus.ACTION_CLOSEOTHERAPPS");
        intentFilter.addAction("com.renranor.datalock_bt.DEVICE_SCAN_RESULT");
        intentFilter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
        intentFilter.addAction("START_SERVICE");
        return intentFilter;
    }

    /**
     * The drive passwords from the server decide the next step, checked in order: admin unlock,
     * then drive reset, then user password. When none applies, the drive is marked ready and its
     * pending commands are dropped.
     */
    private void processDrivePasswords(final String address) {
        // Clears the recorded first policy key, so the next drive-status parse for this drive
        // records its own.
        pendingKeys.put(address, null);
        // The admin unlock flag is set so that handleUnlock can tell an admin unlock from a user
        // unlock when it reports the result. Every branch that needs the admin password also
        // requires it to be non-empty.
        if (PreferenceStore.getBoolean(context, "BOOL_ADMIN_UNLOCK_REQUIRED_" + address) && PreferenceStore.getString(context, "STR_DRIVE_ADMIN_PASSWORD_" + address).length() > 0) {

            devices.get(findDeviceIndexByAddress(address)).setAdminUnlockPending(true);
            devices.get(findDeviceIndexByAddress(address)).setReady(false);
            // Each secure command takes a fresh value from incrementCounter, passed as a decimal
            // string; a counter of 7 goes out as "7".
            int counter = devices.get(scanQueueService.indexOfDevice(address, null)).incrementCounter(context, context.getResources().getString(R.string.app_name_bt));
            // Blocks the calling thread for one second before the secure command is sent.
            sleepQuietly(1000L);
            scanQueueService.secureUnlockAdmin(address, devices.get(scanQueueService.indexOfDevice(address, null)).getHardwareVersion(), "" + counter, PreferenceStore.getString(context, "STR_DRIVE_ADMIN_PASSWORD_" + address), false);

        } else if (PreferenceStore.getBoolean(context, "BOOL_DRIVE_RESET_REQUIRED_" + address) && PreferenceStore.getString(context, "STR_DRIVE_ADMIN_PASSWORD_" + address).length() > 0) {
            devices.get(findDeviceIndexByAddress(address)).setReady(false);
            int counter = devices.get(scanQueueService.indexOfDevice(address, null)).incrementCounter(context, context.getResources().getString(R.string.app_name_bt));
            sleepQuietly(1000L);
            Logger.logInfo("Response", "DriveResetRequired: ***");
            // Pin "8" or "9" is the value stored by handlePackageDescription. For those drives, a
            // provisioned drive is first authenticated as admin, and handleAuthenticate then sends
            // the reset because the reset flag is still set. An unprovisioned drive is reset at
            // once.
            if (devices.get(findDeviceIndexByAddress(address)).getPin().equals("8") || devices.get(findDeviceIndexByAddress(address)).getPin().equals("9")) {
                if (devices.get(scanQueueService.indexOfDevice(address, null)).isProvisioned()) {
                    scanQueueService.secureAuthenticate(address, devices.get(scanQueueService.indexOfDevice(address, null)).getHardwareVersion(), "" + counter, PreferenceStore.getString(context, "STR_DRIVE_ADMIN_PASSWORD_" + address), true, false);
                } else {
                    scanQueueService.secureResetDevice(address, devices.get(scanQueueService.indexOfDevice(address, null)).getDeviceId(), devices.get(scanQueueService.indexOfDevice(address, null)).getHardwareVersion(), counter, false);
                }
            } else {
                scanQueueService.secureAuthenticate(address, devices.get(scanQueueService.indexOfDevice(address, null)).getHardwareVersion(), "" + counter, PreferenceStore.getString(context, "STR_DRIVE_ADMIN_PASSWORD_" + address), true, false);
            }

        } else if (PreferenceStore.getString(context, "STR_DRIVE_USER_PASSWORD_" + address).length() > 0 && PreferenceStore.getString(context, "STR_DRIVE_ADMIN_PASSWORD_" + address).length() > 0) {
            devices.get(findDeviceIndexByAddress(address)).setReady(false);
            devices.get(findDeviceIndexByAddress(address)).setAdminSession(true);
            int counter = devices.get(scanQueueService.indexOfDevice(address, null)).incrementCounter(context, context.getResources().getString(R.string.app_name_bt));
            sleepQuietly(1000L);
            // For pin 8 or 9, a provisioned drive receives the new user password directly.
            // Otherwise the drive is authenticated first, and handleAuthenticate then sends the
            // change using the stored user password.
            if (devices.get(findDeviceIndexByAddress(address)).getPin().equals("8") || devices.get(findDeviceIndexByAddress(address)).getPin().equals("9")) {
                if (devices.get(scanQueueService.indexOfDevice(address, null)).isProvisioned()) {
                    scanQueueService.secureChangePassword(address, PreferenceStore.getString(context, "STR_DRIVE_USER_PASSWORD_" + address), devices.get(scanQueueService.indexOfDevice(address, null)).getHardwareVersion(), "" + counter, false, false);
                } else {
                    scanQueueService.secureAuthenticate(address, devices.get(scanQueueService.indexOfDevice(address, null)).getHardwareVersion(), "" + counter, PreferenceStore.getString(context, "STR_DRIVE_ADMIN_PASSWORD_" + address), true, false);
                }
            } else {
                scanQueueService.secureAuthenticate(address, devices.get(scanQueueService.indexOfDevice(address, null)).getHardwareVersion(), "" + counter, PreferenceStore.getString(context, "STR_DRIVE_ADMIN_PASSWORD_" + address), true, false);
            }

        } else {
            // No server step remains, so the drive is shown as ready and idle.
            devices.get(findDeviceIndexByAddress(address)).setReady(true);
            devices.get(scanQueueService.indexOfDevice(address, null)).setInProgress(false);
            refreshDeviceItem(scanQueueService.indexOfDevice(address, null));
            // The drive's own map is cleared, then only this drive's entry leaves the outer map;
            // other drives keep their pending commands.
            if (pendingCommands != null && pendingCommands.get(address) != null) {
                pendingCommands.get(address).clear();
            }
            pendingCommands.remove(address);
        }
    }

    // Applies one server-side setting; the command has the form "Type/address"
    private void applyPendingCommand(String command) {
        // Splitting on "/" gives the policy type and the drive address; "IsReadOnly/" plus an
        // address yields "IsReadOnly" and that address. A command with no slash throws on
        // parts[1].
        String[] parts = command.split("/");
        String commandType = parts[0];
        String address = parts[1];
        // A 300 ms pause on the calling thread before each policy is applied.
        sleepQuietly(300L);
        // Settings kept only in the app break out of the switch and lose their key at the end,
        // which fires the map callback for the next policy. Settings sent to the drive return
        // instead, and the handler of the drive's reply drops the key. Types not listed here, such
        // as LockOverrideMode, leave their key in place.
        switch (commandType) {
            case "InactivityAutolock":
                // A positive value turns the inactivity timer on with that timeout; "15" gives a
                // timeout of 15. Zero or a negative value keeps inactivity enabled but turns the
                // timer off, with a timeout of 0. Text that is not a number throws
                // NumberFormatException.
                if (Integer.parseInt(pendingCommands.get(address).get(command)) > 0) {
                    DeviceLockManager.getInstance(context, address).setInactivityEnabled(true);
                    DeviceLockManager.getInstance(context, address).setInactivityTimerEnabled(true);
                    DeviceLockManager.getInstance(context, address).setInactivityTimeout(Integer.parseInt(pendingCommands.get(address).get(command)));
                } else {
                    DeviceLockManager.getInstance(context, address).setInactivityEnabled(true);
                    DeviceLockManager.getInstance(context, address).setInactivityTimerEnabled(false);
                    DeviceLockManager.getInstance(context, address).setInactivityTimeout(0);
                }
                break;
            case "IsReadOnly": {
                // Only "1", in any case, means read-only. The drive's reply goes to
                // handleReadOnlySet, which removes the key when the drive has pending policies.
                int deviceIndex = scanQueueService.indexOfDevice(address, null);
                int counterValue = devices.get(deviceIndex).incrementCounter(context, context.getResources().getString(R.string.app_name_plus));
                if (pendingCommands.get(address).get(command).equalsIgnoreCase("1")) {
                    scanQueueService.setReadOnly(address, true, devices.get(deviceIndex).getHardwareVersion(), "" + counterValue, false);
                    DeviceLockManager.getInstance(context, address).setReadOnlyEnabled(true);
                    DeviceLockManager.getInstance(context, address).setReadOnlyFlag(true);
                } else {
                    scanQueueService.setReadOnly(address, false, devices.get(deviceIndex).getHardwareVersion(), "" + counterValue, false);
                    DeviceLockManager.getInstance(context, address).setReadOnlyEnabled(false);
                    DeviceLockManager.getInstance(context, address).setReadOnlyFlag(false);
                }
                return;
            }
            case "AllowedOfflineUnlocksNumber": {
                int deviceIndex = scanQueueService.indexOfDevice(address, null);
                // Only drives with pin 8 or 9 get the keypad counter, sent by
                // setUnlockKeypadCounter; handleUnlockKeypadCounter removes the key on success.
                // With no value, or another pin, the key is dropped at once, which moves the chain
                // on.
                if (pendingCommands.get(address).get(command) != null && (devices.get(deviceIndex).getPin().equals("8") || devices.get(deviceIndex).getPin().equals("9"))) {
                    int counter = devices.get(deviceIndex).incrementCounter(context, context.getResources().getString(R.string.app_name_plus));
                    scanQueueService.setUnlockKeypadCounter(address, Integer.parseInt(pendingCommands.get(address).get(command)), devices.get(scanQueueService.indexOfDevice(address, null)).getHardwareVersion(), "" + counter, true);
                } else {
                    pendingCommands.get(address).remove(command);
                }
                return;
            }
            case "ProhibitRememberPassword":
                // "1" sets both the enabled and the locked flag for remembered passwords; any
                // other value clears both. Nothing is sent to the drive, so the key is removed
                // after the switch.
                if (pendingCommands.get(address).get(command).equalsIgnoreCase("1")) {
                    DeviceLockManager.getInstance(context, address).setRememberPasswordEnabled(true);
                    DeviceLockManager.getInstance(context, address).setRememberPasswordLocked(true);
                } else {
                    DeviceLockManager.getInstance(context, address).setRememberPasswordEnabled(false);
                    DeviceLockManager.getInstance(context, address).setRememberPasswordLocked(false);
                }
                break;
            case "ProhibitTouchFaceID":
                // Stored only in the lock manager: "1" prohibits biometric unlock and any other
                // value allows it.
                if (pendingCommands.get(address).get(command).equalsIgnoreCase("1")) {
                    DeviceLockManager.getInstance(context, address).setTouchIdProhibited(true);
                } else {
                    DeviceLockManager.getInstance(context, address).setTouchIdProhibited(false);
                }
                break;
            case "RmEnforced": {
                // The drive receives "01" for a value of "1" and "00" otherwise.
                // handleSetRemoteEnforced removes the key when the drive reports success.
                int deviceIndex = findDeviceIndexByAddress(address);
                int counter = devices.get(deviceIndex).incrementCounter(context, context.getResources().getString(R.string.app_name_admin));
                if (pendingCommands.get(address).get(command).equalsIgnoreCase("1")) {
                    scanQueueService.setRemoteEnforced(address, devices.get(deviceIndex).getHardwareVersion(), "" + counter, "01");
                } else {
                    scanQueueService.setRemoteEnforced(address, devices.get(deviceIndex).getHardwareVersion(), "" + counter, "00");
                }
                return;
            }
            case "StepAwayAutolock": {
                // The lock-manager flags are set before setProximity goes out. The drive's reply
                // reaches handleStepAway, which removes this key when the drive has pending
                // policies and needs no re-authentication.
                int deviceIndex = scanQueueService.indexOfDevice(address, null);
                int counter = devices.get(deviceIndex).incrementCounter(context, context.getResources().getString(R.string.app_name_bt));
                if (pendingCommands.get(address).get(command).equalsIgnoreCase("1")) {
                    DeviceLockManager.getInstance(context, address).setStepAwayEnabled(true);
                    DeviceLockManager.getInstance(context, address).setStepAwayTimerEnabled(true);
                    scanQueueService.setProximity(address, "true", devices.get(scanQueueService.indexOfDevice(address, null)).getHardwareVersion(), "" + counter);
                } else {
                    DeviceLockManager.getInstance(context, address).setStepAwayEnabled(false);
                    DeviceLockManager.getInstance(context, address).setStepAwayTimerEnabled(false);
                    scanQueueService.setProximity(address, "false", devices.get(scanQueueService.indexOfDevice(address, null)).getHardwareVersion(), "" + counter);
                }
                return;
            }
            // Unknown types return without removing their key, so the chain waits for some other
            // handler to remove it.
            default:
                return;
        }
        // Reached only by the settings kept in the app. The removal fires mapChangedCallback,
        // which applies the next key or, once the map is empty, writes the app data.
        pendingCommands.get(address).remove(command);
    }

    // Response from CHECK USER REST API
    private void handleCheckUserResponse(String userEmail, String token, String response) {
        // Parses every CheckUserAnswer element. Message, ok and temporary-password come from the
        // last element, while the drives from all elements collect in managedDevices.
        Logger.logDebug("RELATED TO API", response);
        XmlParser xmlParser = new XmlParser();
        NodeList nl = xmlParser.parseXml(response).getElementsByTagName("CheckUserAnswer");
        final CopyOnWriteArrayList<DeviceData> managedDevices = new CopyOnWriteArrayList<>();
        String message = "";
        boolean ok = false;
        boolean isTemporaryPassword = false;

        for (int i = 0; i < nl.getLength(); i++) {
            message = xmlParser.getChildText((Element) nl.item(i), "Message");
            ok = xmlParser.getChildText((Element) nl.item(i), "Ok").equalsIgnoreCase("true");
            isTemporaryPassword = xmlParser.getChildText((Element) nl.item(i), "IsTemporaryPassword").equalsIgnoreCase("true");

            // The drive entries are nested two levels down, under EnabledDrives, so the direct
            // children are scanned for that node first.
            NodeList innerNl = nl.item(i).getChildNodes();

            // Set the list of managed devices
            for (int innerCounter = 0; innerCounter < innerNl.getLength(); innerCounter++) {
                Node node = innerNl.item(innerCounter);

                if (node.getNodeName().equals("EnabledDrives")) {
                    NodeList childNodes = node.getChildNodes();
                    for (int k = 0; k < childNodes.getLength(); k++) {
                        // Only CheckUserDriveInfo children become drives. Each one carries its ID,
                        // name, UUID and serial number; every other field keeps DeviceData's
                        // default.
                        if (childNodes.item(k).getNodeName().equals("CheckUserDriveInfo")) {
                            DeviceData device = new DeviceData();
                            Element element = (Element) childNodes.item(k);
                            device.setDeviceId(xmlParser.getChildText(element, "DeviceID"));
                            device.setDeviceName(xmlParser.getChildText(element, "DeviceName"));
                            device.setUuid(xmlParser.getChildText(element, "DeviceUUID"));
                            device.setSerialNumber(xmlParser.getChildText(element, "DriveSerialNumber"));
                            managedDevices.add(device);
                        }
                    }
                }
            }
        }

        Logger.logInfo("RELATED TO API", "MESSAGE: " + message);
        Logger.logInfo("RELATED TO API", "STATUS: " + ok);

        // On success the stored drive list is replaced with the server's drives before the service
        // is bound, so setupDeviceList later loads this list.
        if (ok) {
            DeviceStorage.saveList(context, "DeviceList", managedDevices);

            // The null address selects the lock-manager instance that holds the user name, not the
            // settings of any one drive.
            DeviceLockManager.getInstance(context, null).setUserName(userEmail);
            PreferenceStore.putString(context, "STR_USERNAME", userEmail);
            // Kept in a static field; ServerLogTask and DriveInfoRequest read it for their bearer
            // header.
            LoginActivity.accessToken = token;

            // Bind the scan service
            bindService(new Intent(this, BluetoothScanQueueService.class), serviceConnection, BIND_AUTO_CREATE);

            // A temporary password reached from the login screen opens the change-password screen.
            // Reached any other way, it clears both tokens and goes back to login.
            if (isTemporaryPassword) {
                if (PreferenceStore.getBoolean(context, "FROM_LOGIN")) {
                    Intent intent = new Intent(context, ChangeUserPasswordActivity.class);
                    intent.putExtra("is_password_reset_going_on", true);
                    context.startActivity(intent);
                } else {
                    PreferenceStore.putString(context, "ACCESS_TOKEN", "");
                    PreferenceStore.putString(context, "REFRESH_TOKEN", "");
                    startActivity(new Intent(this, LoginActivity.class));
                    finish();
                }
            } else {
                // A permanent password clears the flag, so a later temporary password not reached
                // from login returns the user to the login screen.
                PreferenceStore.putBoolean(context, "FROM_LOGIN", false);
            }

        } else if (response.contains("<Message>AccessTokenExpired</Message>")) {
            refreshAccessToken();
        } else {
            showErrorDialog(message);
        }
    }

    /**
     * Detaches the shared callback from one drive's inner map only; the other drives keep it.
     * Nothing happens if the callback was never created or the drive has no map.
     */
    private void removeMapListener(String address) {
        if (mapChangedCallback != null) {
            if (pendingCommands != null && pendingCommands.get(address) != null) {
                pendingCommands.get(address).removeOnMapChangedCallback(mapChangedCallback);
            }
        }
    }

    /**
     * Builds a list of characteristic lists in the order getSupportedGattServices returns the
     * services, so ServiceDiscoveryTask can pick the notify characteristic by two positions. Null
     * services leave the drive unchanged, and so does an address that is not in the list.
     */
    private void storeServiceCharacteristics(List<BluetoothGattService> gattServices, String address) {
        if (gattServices == null) {
            return;
        }
        ArrayList<ArrayList<BluetoothGattCharacteristic>> gattServiceCharacteristics = new ArrayList<>();
        for (BluetoothGattService gattService : gattServices) {
            List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
            ArrayList<BluetoothGattCharacteristic> serviceCharacteristics = new ArrayList<>();
            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                serviceCharacteristics.add(gattCharacteristic);
            }
            gattServiceCharacteristics.add(serviceCharacteristics);
        }
        if (scanQueueService.indexOfDevice(address, null) != -1 && devices.get(scanQueueService.indexOfDevice(address, null)) != null) {
            devices.get(scanQueueService.indexOfDevice(address, null)).setGattServices(gattServiceCharacteristics);
        }
    }

    /**
     * Views are looked up here only for a start from Splash. onCreate already looked them up for
     * ChangePassword, Splash and Login.
     */
    private void initToolbarViews() {
        // Code Related to Toolbar Initialization
        if (getIntent() != null && getIntent().getStringExtra("isFrom") != null && getIntent().getStringExtra("isFrom").equals("Splash")) {
            toolbar = findViewById(R.id.toolbar);
            titleText = toolbar.findViewById(R.id.tv_title);
            plusIcon = toolbar.findViewById(R.id.iv_plus);
            deviceList = findViewById(R.id.rv_deviceList);
        }
        setupDeviceList();
    }

    // Code Related to Device List
    private void setupDeviceList() {
        // Requires the "isFrom" extra to be present, since equals is called on it directly. Title
        // and menu are set only for the three known start screens.
        if (getIntent() != null) {
            String from = getIntent().getStringExtra("isFrom");
            if (from.equals("ChangePassword") || from.equals("Splash") || from.equals("Login")) {
                titleText.setText(getResources().getString(R.string.Search_ManagedDevice_Title));
                toolbar.inflateMenu(R.menu.menu);
            }
        }

        ((TextView) findViewById(R.id.text)).setText(getResources().getString(R.string.info_Managed_Device));
        toolbar.setNavigationIcon(R.drawable.ic_logout);
        toolbar.setNavigationContentDescription(R.string.Logout_Title);
        // This empty listener is replaced by setupToolbarListeners, which onBleSatisfied calls
        // right after this method.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // The add button is hidden and its click does nothing.
        plusIcon.setVisibility(View.GONE);
        plusIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        connectedDevices = new CopyOnWriteArrayList<>();
        deviceList.setLayoutManager(new LinearLayoutManager(this));
        // devices is the service's list here, so the stored drives are added to whatever entries
        // the service already holds. The meaning of the third argument, 2, is not shown in this
        // class.
        devices.addAll(DeviceStorage.loadList(getApplicationContext(), "DeviceList", 2));

        if (devices != null) {
            // Every stored drive starts as disconnected, locked and not secure. The list is saved
            // after each change, then cleared and reloaded, so it ends up holding the saved
            // copies.
            for (int i = 0; i < devices.size(); i++) {
                devices.get(i).setLockState(R.string.Status_Disconnected);
                devices.get(i).setLocked(true);
                devices.get(i).setSecure(false);
                DeviceStorage.saveList(getApplicationContext(), "DeviceList", devices);
            }
            devices.clear();
            devices.addAll(DeviceStorage.loadList(getApplicationContext(), "DeviceList", 2));

            // Swipe actions: delete asks for confirmation before removing the drive, and lock
            // closes open rows and sends a secure lock with a fresh counter.
            deviceAdapter = new DeviceListAdapter(this, devices) {
                @Override
                protected void onDeleteDevice(int deviceIndex, DeviceListAdapter.DeviceViewHolder holder) {
                    showLogoutDeviceDialog(DeviceScanActivity.this, deviceIndex, holder);
                }

                @Override
                protected void onLockDevice(int deviceIndex) {
                    deviceAdapter.closeAllItems();
                    int counter = devices.get(deviceIndex).incrementCounter(context, context.getResources().getString(R.string.app_name_bt));
                    scanQueueService.secureLockDevice(devices.get(deviceIndex).getDeviceAddress(), devices.get(deviceIndex).getHardwareVersion(), "" + counter);
                }
            };
            // Single mode lets only one row stay swiped open at a time.
            deviceAdapter.setMode(com.daimajia.swipe.util.Attributes.Mode.Single);
            deviceList.setAdapter(deviceAdapter);
        }
    }

    // Add Toolbar Click Listeners
    private void setupToolbarListeners() {
        // Only the help item does anything, but every menu click is reported as handled.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.menu_help) {
                    Intent i = new Intent(context, HelpActivity.class);
                    startActivity(i);
                }
                return true;
            }
        });

        // Replaces the empty navigation listener set in setupDeviceList.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Show an alert to log out user after clicking on Log Out button
                showLogoutConfirmDialog();
            }
        });
    }

    // Show Logout Device Dialog
    private void showLogoutDeviceDialog(final Context context, final int index, final DeviceListAdapter.DeviceViewHolder holder) {
        // Confirming disconnects the drive, printing any error, and then removes it at the
        // position captured when the dialog opened. The shortened list is saved, and the range
        // update makes the rows that moved up rebind. If the list is empty, confirming only closes
        // the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.Logout_Title);
        builder.setMessage(R.string.Alert_Logout_Message);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.Alert_Confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                if (devices.size() > 0) {
                    try {
                        scanQueueService.disconnect(devices.get(index).getDeviceAddress());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    holder.encryptionText.setVisibility(View.GONE);
                    holder.connectButton.setText("");
                    devices.remove(index);
                    DeviceStorage.saveList(context, "DeviceList", devices);
                    deviceAdapter.notifyItemRemoved(index);
                    deviceAdapter.notifyItemRangeChanged(index, deviceAdapter.getItemCount());
                }
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    // Show Logout Confirmation dialog.
    private void showLogoutConfirmDialog() {
        // Logging out clears the user name, both tokens and both saved domain URLs, then opens the
        // login screen and closes this one.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.Logout_From_App_Title);
        builder.setTitle(R.string.Alert_title);
        builder.setMessage(R.string.Alert_Logout_Message);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.Alert_Yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                PreferenceStore.putString(context, "STR_USERNAME", "");
                PreferenceStore.putString(context, "ACCESS_TOKEN", "");
                PreferenceStore.putString(context, "REFRESH_TOKEN", "");
                PreferenceStore.putString(context, "BASE_DOMAIN_URL", "");
                PreferenceStore.putString(context, "BASE_DOMAIN_URL_SSO", "");

                Intent intent = new Intent(context, LoginActivity.class);
                startActivity(intent);
                finish();
            }
        });
        builder.setNegativeButton(R.string.Alert_No, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Any error shown here ends the session: the dialog cannot be cancelled, and OK clears the
     * user name and tokens and returns to login.
     */
    private void showErrorDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(getResources().getString(R.string.Alert_Ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                PreferenceStore.putString(context, "STR_USERNAME", "");
                PreferenceStore.putString(context, "ACCESS_TOKEN", "");
                PreferenceStore.putString(context, "REFRESH_TOKEN", "");
                Intent intent = new Intent(context, LoginActivity.class);
                startActivity(intent);
                finish();
            }
        });
        builder.create().show();
    }

    /**
     * Null counts as short, so a handler returns before it indexes the data. With minLength 2, a
     * one-byte reply is rejected before data[1] is read.
     */
    private static boolean isShort(byte[] data, int minLength) {
        return data == null || data.length < minLength;
    }

    /**
     * Blocks the calling thread. An interrupt is printed and only ends the sleep early.
     */
    private void sleepQuietly(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Tells other screens that a drive's status changed, with the drive's address as the extra.
     */
    private void broadcastStatusUpdated(String address) {
        Intent intent = new Intent("com.renranor.datalock_bt.ACTION_STATUS_UPDATED");
        intent.putExtra("com.renranor.datalock_bt.EXTRA_ADDRESS", address);
        sendBroadcast(intent);
    }

    // Request the list of managed devices for the user
    final void fetchDeviceList(final String userEmail, final String token) {
        String tagStringReq = ServerConfig.loginTag;

        progressDialog.setMessage(getResources().getString(R.string.Loading));
        progressDialog.setCancelable(false);
        progressDialog.show();

        // Uri.Builder encodes each query value, so an email with special characters reaches the
        // server intact.
        String url = Uri.parse(ServerConfig.checkUserUrl).buildUpon()
                .appendQueryParameter("login", userEmail)
                .appendQueryParameter("clientAppCode", ServerConfig.clientAppCode)
                .appendQueryParameter("security", ServerConfig.securityVersion).toString();
        Logger.logInfo("Response", url);

        CheckDomainRequest strReq = new CheckDomainRequest(0, url, new AnswerListener() {
            @Override
            public void onResponse(String response) {
                handleCheckUserResponse(userEmail, token, response);
                // Reset the Retry Count
                SecurityUtils.retryCount = 0;
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }, new DeviceScanErrorListener(this, userEmail, token)) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + token);
                return headers;
            }
        };

        AppController.getInstance().addToRequestQueueWithTag(strReq, tagStringReq);
    }

    // Method to refresh the access Token
    private void refreshAccessToken() {
        progressDialog.setMessage(getResources().getString(R.string.Loading));
        progressDialog.setCancelable(false);
        progressDialog.show();
        String url;

        try {
            // Tokens that fail to decrypt end the session, as an expired refresh does.
            url = Uri.parse(ServerConfig.refreshTokenUrl).buildUpon()
                    .appendQueryParameter("accessToken", SecurityUtils.decrypt(PreferenceStore.getString(context, "ACCESS_TOKEN")))
                    .appendQueryParameter("refreshToken", SecurityUtils.decrypt(PreferenceStore.getString(context, "REFRESH_TOKEN"))).toString();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
            progressDialog.dismiss();
            showErrorDialog("Access Token Expired");
            return;
        }

        CheckDomainRequest strReq = new CheckDomainRequest(0, url, new AnswerListener() {
            @Override
            public void onResponse(String response) {
                // Each TokenResult is read and the last one's values win. New tokens are encrypted
                // before they are saved, then read back decrypted to repeat the user check.
                SecurityUtils.retryCount = 0;

                XmlParser xmlParser = new XmlParser();
                NodeList nl = xmlParser.parseXml(response).getElementsByTagName("TokenResult");

                String accessToken = "";
                String refreshToken = "";
                boolean ok = false;

                for (int i = 0; i < nl.getLength(); i++) {
                    accessToken = xmlParser.getChildText((Element) nl.item(i), "AccessToken");
                    refreshToken = xmlParser.getChildText((Element) nl.item(i), "RefreshToken");
                    ok = xmlParser.getChildText((Element) nl.item(i), "Ok").equalsIgnoreCase("true");
                }

                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                if (ok) {
                    PreferenceStore.putString(context, "ACCESS_TOKEN", SecurityUtils.aesEncryptString(accessToken));
                    PreferenceStore.putString(context, "REFRESH_TOKEN", SecurityUtils.aesEncryptString(refreshToken));

                    try {
                        fetchDeviceList(PreferenceStore.getString(context, "STR_USERNAME"), SecurityUtils.decrypt(PreferenceStore.getString(context, "ACCESS_TOKEN")));
                    } catch (IllegalBlockSizeException e) {
                        e.printStackTrace();
                    }
                } else {
                    // A failed refresh ends the session through the error dialog.
                    showErrorDialog("Access Token Expired");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // After the dialog closes, handleConnectionError may offer a retry, which calls
                // this method again.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                SecurityUtils.handleConnectionError(DeviceScanActivity.this, error, new ErrorCallback() {
                    @Override
                    public void onRetry() {
                        refreshAccessToken();
                    }
                });
            }
        });

        AppController.getInstance().addToRequestQueue(strReq);
    }

    // Fetches the country code and the static IP of the phone
    private void fetchStaticIpInfo() {
        String tagStringReq = ServerConfig.loginTag;
        String url = ServerConfig.requestIpUrl;
        Logger.logDebug("RELATED TO API", url);

        StringRequest strReq = new StringRequest(0, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                String[] lines = response.split("\n");
                // The preference key is spelled "STR_COUNTRYCOCDE", and DriveInfoRequest callers
                // read it under the same spelling.
                PreferenceStore.putString(context, "STR_COUNTRYCOCDE", lines[0].trim());
                PreferenceStore.putString(context, "STR_STATIC_IP", lines[1].trim());
                Logger.logWarning("STATIC_IP:COUNTRY_CODE", "STATIC_IP:COUNTRY_CODE " + PreferenceStore.getString(context, "STR_STATIC_IP") + " $$ " + PreferenceStore.getString(context, "STR_COUNTRYCOCDE"));
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.logDebug("RELATED TO API", "Error: " + error.getMessage());
                // An error without a message offers a retry, as many times as the connection error
                // allows.
                if (("" + error.getMessage()).equals("null")) {
                    // String concatenation turns a null message into the text "null", which is
                    // what this test matches.
                    SecurityUtils.handleConnectionError(DeviceScanActivity.this, error, new ErrorCallback() {
                        @Override
                        public void onRetry() {
                            fetchStaticIpInfo();
                        }
                    });
                } else if (!(error instanceof TimeoutError) && !(error instanceof NoConnectionError) && !(error instanceof AuthFailureError) && !(error instanceof ServerError)
                        && !(error instanceof NetworkError)) {
                    boolean isServerError = error instanceof VolleyError;
                }
            }
        });

        AppController.getInstance().addToRequestQueueWithTag(strReq, tagStringReq);
    }

    /**
     * Resets each list entry with this address to a fresh disconnected state and closes any open
     * drive screen, so the next connection starts the handshake from scratch. Setting the retry
     * count to 0 makes the next chunked send start at chunk zero. Any exception closes this
     * screen.
     */
    private void handleDeviceDisconnected(String address) {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        try {
            if (devices.size() > 0) {
                for (DeviceData deviceData : devices) {
                    if (address.equals(deviceData.getDeviceAddress())) {
                        // Any swiped-open rows close before the state changes.
                        deviceAdapter.mItemManger.closeAllItems();
                        int deviceIndex = scanQueueService.indexOfDevice(address, null);

                        if (deviceIndex != -1 && devices.get(deviceIndex) != null) {
                            devices.get(deviceIndex).setLockState(R.string.Status_Disconnected);
                            devices.get(deviceIndex).setResponseData(null);
                            devices.get(deviceIndex).setLastStatus(getString(R.string.init_Encryption));
                            devices.get(deviceIndex).setInProgress(false);
                            devices.get(deviceIndex).setSerialLoaded(false);
                            devices.get(deviceIndex).setRetryCount(0);
                            devices.get(deviceIndex).setSecure(false);
                            devices.get(deviceIndex).setConfigured(false);
                            devices.get(deviceIndex).setReady(false);
                            // Encryption-checked is set to true on disconnect, and
                            // handleGattConnected sets it back to false on the next connection.
                            devices.get(deviceIndex).setEncryptionChecked(true);
                            devices.get(deviceIndex).setPendingUnlock(false);
                            devices.get(deviceIndex).setPendingUserUnlock(false);
                            devices.get(deviceIndex).setPendingCreatePassword(false);
                            devices.get(deviceIndex).setNeedsSync(false);
                            // Clearing this flag lets the next successful unlock be reported
                            // again.
                            devices.get(deviceIndex).setUnlockTracked(false);
                            refreshDeviceItem(deviceIndex);

                            // Only one of the two password screens closes, the change screen
                            // taking precedence. The other screens close independently of each
                            // other.
                            if (ChangePasswordActivity.getInstance() != null) {
                                ChangePasswordActivity.getInstance().finish();
                            } else if (CreatePasswordActivity.getInstance() != null) {
                                CreatePasswordActivity.getInstance().finish();
                            }
                            if (ChangeNameActivity.getInstance() != null) {
                                ChangeNameActivity.getInstance().finish();
                            }
                            if (InactivityAutoLockActivity.getInstance() != null) {
                                InactivityAutoLockActivity.getInstance().finish();
                            }
                            if (UnlockActivity.getInstance() != null) {
                                UnlockActivity.getInstance().finish();
                            }
                            if (SettingsActivity.getInstance() != null) {
                                SettingsActivity.getInstance().finish();
                            }
                        }
                    }
                }
            } else {
                int deviceIndex = scanQueueService.indexOfDevice(address, null);

                if (deviceIndex != -1 && devices.get(deviceIndex) != null) {
                    devices.get(deviceIndex).setLockState(R.string.Status_Disconnected);
                    devices.get(deviceIndex).setResponseData(null);
                    devices.get(deviceIndex).setLastStatus(getString(R.string.init_Encryption));
                    devices.get(deviceIndex).setInProgress(false);
                    devices.get(deviceIndex).setSerialLoaded(false);
                    devices.get(deviceIndex).setSecure(false);
                    devices.get(deviceIndex).setPendingUnlock(false);
                    devices.get(deviceIndex).setPendingUserUnlock(false);
                    devices.get(deviceIndex).setPendingCreatePassword(false);
                    devices.get(deviceIndex).setNeedsSync(false);
                    refreshDeviceItem(deviceIndex);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }

    /**
     * Linear search by address; returns -1 when the address is absent. Callers that index devices
     * with the result directly need the address to be present.
     */
    private int findDeviceIndexByAddress(String address) {
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).getDeviceAddress().equals(address)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Exact, case-sensitive name match; the first match wins, so two drives with the same name
     * resolve to the earlier one.
     */
    private int findDeviceIndexByName(String name) {
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).getDeviceName().equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * True only when the drive has a map holding that exact key. parseDriveSettings uses it so a
     * repeated drive-status reply does not queue the same policy twice.
     */
    private boolean hasPendingKey(String address, String key) {
        return pendingCommands != null && pendingCommands.size() > 0 && pendingCommands.get(address) != null && pendingCommands.get(address).containsKey(key);
    }

    /**
     * True when the child tag exists with non-empty text; the text is fetched twice.
     */
    private boolean hasNodeValue(XmlParser xmlParser, NodeList nodeList, int nodeIndex, String tagName) {
        return xmlParser.getChildText((Element) nodeList.item(nodeIndex), tagName) != null && !xmlParser.getChildText((Element) nodeList.item(nodeIndex), tagName).equalsIgnoreCase("");
    }

    /**
     * Every key queued for a drive ends with that drive's address, so this is true when the drive
     * has any pending policy. keyAt(0) is the first entry in the map's internal order, not
     * necessarily the first one added. The handlers use this to treat a reply as part of the
     * policy run.
     */
    private boolean firstKeyMatchesDrive(ObservableArrayMap<String, String> commands, String address) {
        if (commands != null && commands.size() > 0) {
            return commands.keyAt(0).split("/")[1].equals(address);
        }
        return false;
    }

    // Applies the next pending command each time one is removed from the drive's map
    private void setupMapListener(final String address) {
        // One callback object is shared by all drives; each change acts on the drive that its
        // key ("Type/address") names.
        if (mapChangedCallback == null) {
            mapChangedCallback = new ObservableMap.OnMapChangedCallback<ObservableMap<String, String>, String, String>() {
                @Override
                public void onMapChanged(ObservableMap<String, String> sender, String key) {
                    // The address is taken from the changed key, so one callback can serve every
                    // drive.
                    final String address = key.split("/")[1];
                    // While keys remain, a drive that needs re-authentication is authenticated
                    // first, and handleAuthenticate then applies keyAt(0). Otherwise the first key
                    // by iterator is applied directly.
                    if (sender.size() > 0) {
                        Logger.logInfo("Response", "onMapChanged Removed: " + key);
                        Logger.logInfo("Response", "onMapChanged Next Key: " + sender.keySet().iterator().next());
                        Logger.logInfo("Response", "onMapChanged Next: " + sender.get(sender.keySet().iterator().next()));
                        if (devices.get(scanQueueService.indexOfDevice(address, null)).requiresReauthentication()) {
                            int counter = devices.get(scanQueueService.indexOfDevice(address, null)).incrementCounter(context, context.getResources().getString(R.string.app_name_plus));
                            scanQueueService.secureAuthenticate(address, devices.get(scanQueueService.indexOfDevice(address, null)).getHardwareVersion(), "" + counter, PreferenceStore.getString(context, "STR_DRIVE_ADMIN_PASSWORD_" + address), true, false);
                        } else {
                            applyPendingCommand(sender.keySet().iterator().next());
                        }
                    } else {
                        // An empty map means every policy is done. App data is written with
                        // isNewPassword false, and handleSetAppData then runs
                        // processDrivePasswords.
                        int counter = devices.get(scanQueueService.indexOfDevice(address, null)).incrementCounter(DeviceScanActivity.this, DeviceScanActivity.this.getResources().getString(R.string.app_name_plus));
                        scanQueueService.setAppData(address, buildSetAppDataCommand(address, false), devices.get(scanQueueService.indexOfDevice(address, null)).getHardwareVersion(), "" + counter);
                    }
                }
            };
        }
        // Requires the drive's inner map to exist; parseDriveSettings creates it before calling
        // this.
        pendingCommands.get(address).addOnMapChangedCallback(mapChangedCallback);
    }

    /**
     * Posts to the UI thread so it can be called from any thread. It does nothing before
     * setupDeviceList creates the adapter.
     */
    public void refreshDeviceAdapter() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (deviceAdapter != null) {
                    deviceAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public boolean handleSetRemoteEnforced(String address, byte[] data) {
        if (isShort(data, 2)) {
            return false;
        }
        if (data[1] == 0) {
            pendingCommands.get(address).remove("RmEnforced/" + address);
        }
        return false;
    }

    /**
     * Redraws one row on the UI thread; does nothing before the adapter exists.
     */
    public void refreshDeviceItem(final int index) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (deviceAdapter != null) {
                    deviceAdapter.notifyItemChanged(index);
                }
            }
        });
    }

    @Override
    public boolean handleSecureFinish(String address, byte[] data, String response) {
        if (isShort(data, 2)) {
            return false;
        }
        if (scanQueueService.indexOfDevice(address, null) != -1 && data[1] == 0) {
            Logger.logWarning("Response", "SUCCESS");
            if (devices.get(scanQueueService.indexOfDevice(address, null)).isSecureHandshake()) {
                String finishData = response.replace(" ", "");
                if (finishData.length() < 8) {
                    return false;
                }
                // The first 8 hex characters of the package data are a header; the rest starts the
                // finish data that handleReadResponse appends to.
                finishData = finishData.substring(8, finishData.length());
                // The receiving-finish flag sends the next read reply to the finish branch of
                // handleReadResponse instead of the start branch.
                devices.get(scanQueueService.indexOfDevice(address, null)).setReceivingFinish(true);
                devices.get(scanQueueService.indexOfDevice(address, null)).setFinishData(finishData);
                scanQueueService.requestReadResponse(address, devices.get(scanQueueService.indexOfDevice(address, null)).getReadOffset());
                devices.get(scanQueueService.indexOfDevice(address, null)).setCounter(1, context, context.getResources().getString(R.string.app_name_bt));
                devices.get(scanQueueService.indexOfDevice(address, null)).setProtocolVersion(1);
            }
        } else {
            Logger.logInfo("Response", "ERROR : Unknown, Code : " + data[1]);
            if (data[1] == 3) {
                devices.get(scanQueueService.indexOfDevice(address, null)).setSessionActive(false);
                scanQueueService.disconnect(address);
            }
        }
        return false;
    }

    @Override
    public boolean handleChangePassword(final String address, byte[] data) {
        if (isShort(data, 2)) {
            return false;
        }
        if (scanQueueService.indexOfDevice(address, null) != -1 && data[1] == 0) {
            Logger.logWarning("Response", "SUCCESS");
            devices.get(scanQueueService.indexOfDevice(address, null)).setStatusBytes(data);
            devices.get(scanQueueService.indexOfDevice(address, null)).setKeyStored(true);
            refreshDeviceAdapter();
            if (CreatePasswordActivity.getInstance() != null) {
                scanQueueService.broadcastProgress("com.renranor.datalock_bt.ACTION_UPDATE_UI_CREATE_PWD_SCREEN", false, getString(R.string.creating_password));
            } else {
                scanQueueService.broadcastProgress("com.renranor.datalock_bt.ACTION_UPDATE_UI_CHANGE_PWD_SCREEN", false, getString(R.string.changing_password));
            }
            broadcastStatusUpdated(address);
            // An admin-driven change of the user password is logged, then the drive is locked and
            // the admin flags cleared. The remembered password and biometric setting saved for
            // this drive are also wiped; their keys use the address with the colons removed.
            if (devices.get(scanQueueService.indexOfDevice(address, null)).isAdminSession() && devices.get(scanQueueService.indexOfDevice(address, null)).isChangingUserPassword()) {
                final ServerLogTask task = new ServerLogTask(PreferenceStore.getString(context, "STR_USERNAME"), scanQueueService.getDevices().get(scanQueueService.indexOfDevice(address, null)).getSerialNumber(), address, getString(R.string.Drive_Password_Changed_Admin), ServerConfig.operationUnlockAdmin);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        task.sendLog();
                    }
                }).start();
                int counter = devices.get(scanQueueService.indexOfDevice(address, null)).incrementCounter(context, context.getResources().getString(R.string.app_name_bt));
                scanQueueService.secureLockDevice(address, devices.get(scanQueueService.indexOfDevice(address, null)).getHardwareVersion(), "" + counter);
                devices.get(scanQueueService.indexOfDevice(address, null)).setAdminSession(false);
                devices.get(scanQueueService.indexOfDevice(address, null)).setChangingUserPassword(false);
                PreferenceStore.putString(context, "STR_REMEMBER_" + SecurityUtils.stripColons(address), "");
                DeviceLockManager.getInstance(context, address).setRememberPasswordEnabled(false);
                PreferenceStore.putBoolean(context, "STR_TOUCH_ID_" + SecurityUtils.stripColons(address), false);
                SecurityUtils.showAlert(getResources().getString(R.string.Alert_Adminstrator_Title), getString(R.string.Message_Drive_Password_Changed), null, false, context);
            }
            // Unlock the drive after the password was created
            if (CreatePasswordActivity.getInstance() != null) {
                progressDialog.setMessage(getString(R.string.unlocking_device));
                progressDialog.setCancelable(false);
                progressDialog.show();
                int counter = devices.get(scanQueueService.indexOfDevice(address, null)).incrementCounter(context, context.getResources().getString(R.string.app_name_bt));
                // isNewPassword true makes the second byte 0. handleSetAppData, finding the create
                // screen still open, then unlocks the drive with the confirmed password.
                scanQueueService.setAppData(address, buildSetAppDataCommand(address, true), devices.get(scanQueueService.indexOfDevice(address, null)).getHardwareVersion(), "" + counter);
            }

            // Whatever path was taken, a successful change leaves the drive idle and ready.
            devices.get(scanQueueService.indexOfDevice(address, null)).setInProgress(false);
            refreshDeviceItem(scanQueueService.indexOfDevice(address, null));
            devices.get(scanQueueService.indexOfDevice(address, null)).setReady(true);
        } else {
            // Status 2 is a failed change. In an admin session it is logged and the admin flags
            // are cleared, and both password screens hide their progress.
            if (scanQueueService.indexOfDevice(address, null) != -1 && data[1] == 2) {
                Logger.logInfo("Response", "ERROR : Failed, Code : " + data[1]);
                devices.get(scanQueueService.indexOfDevice(address, null)).setStatusBytes(data);
                broadcastStatusUpdated(address);
                if (devices.get(scanQueueService.indexOfDevice(address, null)).isAdminSession()) {
                    final ServerLogTask task = new ServerLogTask(PreferenceStore.getString(context, "STR_USERNAME"), scanQueueService.getDevices().get(scanQueueService.indexOfDevice(address, null)).getSerialNumber(), address, getResources().getString(R.string.change_password_failed), ServerConfig.operationUnlockAdmin);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            task.sendLog();
                        }
                    }).start();
                    devices.get(scanQueueService.indexOfDevice(address, null)).setAdminSession(false);
                    devices.get(scanQueueService.indexOfDevice(address, null)).setChangingUserPassword(false);
                }
                scanQueueService.broadcastProgress("com.renranor.datalock_bt.ACTION_UPDATE_UI_CREATE_PWD_SCREEN", false, getString(R.string.creating_password));
                scanQueueService.broadcastProgress("com.renranor.datalock_bt.ACTION_UPDATE_UI_CHANGE_PWD_SCREEN", false, getString(R.string.changing_password));
            } else {
                Logger.logInfo("Response", "ERROR : Unknown, Code : " + data[0]);
            }
            refreshDeviceAdapter();
        }
        return false;
    }

    @Override
    public boolean handleReadOnlySet(final String address, byte[] data) {
        if (isShort(data, 2)) {
            return false;
        }
        if (!firstKeyMatchesDrive(pendingCommands.get(address), address)) {
            if (scanQueueService.indexOfDevice(address, null) != -1 && data[1] == 0) {
                Logger.logWarning("Response", "SUCCESS");
                devices.get(scanQueueService.indexOfDevice(address, null)).setStatusBytes(data);
                int counter = devices.get(scanQueueService.indexOfDevice(address, null)).incrementCounter(this, context.getResources().getString(R.string.app_name_bt));
                scanQueueService.secureLockDevice(address, devices.get(scanQueueService.indexOfDevice(address, null)).getHardwareVersion(), "" + counter);
            } else {
                Logger.logInfo("Response", "ERROR : Unknown, Code : " + data[0]);
            }
        } else if (scanQueueService.indexOfDevice(address, null) != -1 && data[1] == 0 && pendingCommands.get(address).containsKey("IsReadOnly/" + address)) {
            pendingCommands.get(address).remove("IsReadOnly/" + address);
        }
        return false;
    }

    @Override
    public boolean handleCurrentCommand(Context context, final Intent intent) {
        // Only looks up the drive's index on the UI thread; nothing else is done with the reply.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                scanQueueService.indexOfDevice(intent.getExtras().getString("address"), null);
            }
        });
        return false;
    }

    @Override
    public boolean handleSetAppData(final String address, byte[] data) {
        if (isShort(data, 2)) {
            return false;
        }
        if (data[1] == 0) {
            // After a password was created the drive is unlocked with the password from the
            // confirmation field; otherwise the session completes and the stored drive passwords
            // are processed.
            if (CreatePasswordActivity.getInstance() == null) {
                scanQueueService.onCommandComplete(address, false);
                scanQueueService.onCommandComplete(address, false);
                devices.get(scanQueueService.indexOfDevice(address, null)).setSessionActive(true);
                devices.get(scanQueueService.indexOfDevice(address, null)).setUnlockComplete(true);
                devices.get(scanQueueService.indexOfDevice(address, null)).setProcessComplete(true);
                processDrivePasswords(address);
            } else {
                // The confirmation text is read before the screen is finished.
                String confirmPassword = CreatePasswordActivity.getInstance().confirmPasswordField.getText().toString();
                CreatePasswordActivity.getInstance().finish();
                int counter = devices.get(scanQueueService.indexOfDevice(address, null)).incrementCounter(context, context.getResources().getString(R.string.app_name_bt));
                scanQueueService.secureUnlock(address, devices.get(scanQueueService.indexOfDevice(address, null)).getHardwareVersion(), "" + counter, confirmPassword, false, false);
            }
        }
        return false;
    }

    @Override
    public void onBleSatisfied() {
        super.onBleSatisfied();
        initToolbarViews();
        setupToolbarListeners();
        // Constructed only for its side effects; the instance is not kept.
        new OfflineDeviceDatabase(getApplicationContext());
        scanQueueService.scanForDevices(true, false);
    }

    // Sends the next chunk of a multi-part command, or the final command once all chunks are sent
    @Override
    public boolean handleAppendArgument(String address, byte[] data) {
        if (isShort(data, 2)) {
            return false;
        }
        if (data[1] == 0) {
            int deviceIndex = scanQueueService.indexOfDevice(address, null);
            DeviceData device = devices.get(deviceIndex);
            Logger.logWarning("Response", "commandAppendArgument SUCCESS   " + device.getDataChunks().size());
            // The drive's retry count holds the next chunk index. With five chunks,
            // handleReadResponse sends chunk 0 and stores 1; the next three acknowledgements send
            // chunks 1 to 3. The acknowledgement after chunk 3 finds index 4, the last one, which
            // goes out in the final command instead, and the index resets to 0.
            if ((argumentIndex = device.getRetryCount()) < device.getDataChunks().size() - 1) {
                // During the handshake, chunks go as plain appends. Once a secure action is
                // pending, they go as secure appends with a counter.
                if (!device.isPendingUnlock() && !device.isPendingCreatePassword() && !device.isSessionOpen() && !device.isPendingUserUnlock() && !device.isNeedsSync()) {
                    scanQueueService.appendArgument(address, device.getDataChunks().get(argumentIndex), argumentIndex);
                } else {
                    int counter = device.incrementCounter(context, getString(R.string.app_name_plus));
                    scanQueueService.requestSecureAppendArgument(address, device.getDataChunks().get(argumentIndex), argumentIndex, counter);
                }
                argumentIndex++;
            } else {
                // The final chunk chooses its command by pending flag, in this order: none sends
                // secureFinish, an open session changes the password, a pending unlock unlocks, a
                // pending create creates the password, a user unlock unlocks, and a needed sync
                // authenticates. Each flag is cleared before its command, and for those commands
                // the chunk bytes are turned back into text and used as the password.
                if (!device.isPendingUserUnlock() && !device.isSessionOpen() && !device.isPendingUnlock() && !device.isPendingCreatePassword() && !device.isNeedsSync()) {
                    scanQueueService.secureFinish(address, device.getDataChunks().get(argumentIndex));
                } else if (device.isSessionOpen()) {
                    device.setSessionOpen(false);
                    int counter = device.incrementCounter(context, getString(R.string.app_name_bt));
                    scanQueueService.secureChangePassword(address, SecurityUtils.hexToString(SecurityUtils.bytesToHex(device.getDataChunks().get(argumentIndex))), device.getHardwareVersion(), String.valueOf(counter), false, true);
                } else if (device.isPendingUnlock()) {
                    device.setPendingUnlock(false);
                    int counter = device.incrementCounter(context, getString(R.string.app_name_bt));
                    scanQueueService.secureUnlock(address, device.getHardwareVersion(), String.valueOf(counter), SecurityUtils.hexToString(SecurityUtils.bytesToHex(device.getDataChunks().get(argumentIndex))), true, false);
                } else if (device.isPendingCreatePassword()) {
                    device.setPendingCreatePassword(false);
                    int counter = device.incrementCounter(context, getString(R.string.app_name_bt));
                    scanQueueService.secureCreatePassword(address, device.getHardwareVersion(),
                            SecurityUtils.hexToString(SecurityUtils.bytesToHex(device.getDataChunks().get(argumentIndex))), "", String.valueOf(counter), true, false,
                            ChangePasswordActivity.getInstance() != null
                                    || UnlockActivity.getInstance() != null && UnlockActivity.getInstance().isUnlock);
                } else if (device.isPendingUserUnlock()) {
                    device.setPendingUserUnlock(false);
                    int counter = device.incrementCounter(context, getString(R.string.app_name_bt));
                    scanQueueService.secureUnlock(address, device.getHardwareVersion(), String.valueOf(counter), SecurityUtils.hexToString(SecurityUtils.bytesToHex(device.getDataChunks().get(argumentIndex))), true, false);
                } else if (device.isNeedsSync()) {
                    device.setNeedsSync(false);
                    int counter = device.incrementCounter(context, getString(R.string.app_name_bt));
                    scanQueueService.secureAuthenticate(address, device.getHardwareVersion(), String.valueOf(counter), SecurityUtils.hexToString(SecurityUtils.bytesToHex(device.getDataChunks().get(argumentIndex))), true, true);
                } else {
                    return false;
                }
                argumentIndex = 0;
            }
            // Saves the next index, or 0 after the final command, for the next acknowledgement.
            devices.get(deviceIndex).setRetryCount(argumentIndex);
        } else {
            Logger.logInfo("Response", "ERROR : Unknown, Code : " + data[1]);
        }
        return false;
    }

    // Rename reply: the change-name screen closes once the drive has taken the new name
    @Override
    public boolean handleSetNickname(String address, byte[] data) {
        if (isShort(data, 2)) {
            return false;
        }
        // Only success hides the change-name screen's progress.
        if (data[1] == 0) {
            scanQueueService.broadcastProgress("com.renranor.datalock_bt.ACTION_UPDATE_UI_CHANGE_NAME_SCREEN", false, getString(R.string.changing_name));
        }
        return false;
    }

    @Override
    public boolean handleNoOperation(String address, byte[] data) {
        if (isShort(data, 2)) {
            return false;
        }
        if (data[1] == 0) {
            scanQueueService.requestFirmwareVersion(address);
        }
        return false;
    }

    @Override
    public boolean handleFactoryReset(final String address, byte[] data) {
        if (isShort(data, 2)) {
            return false;
        }
        if (data[1] == 4) {
            SecurityUtils.showAlert(getString(R.string.Alert_Adminstrator_Title), getString(R.string.Message_DeleteAll_Failed), null, false, context);
            devices.get(scanQueueService.indexOfDevice(address, null)).setStatusBytes(data);
            broadcastStatusUpdated(address);
            refreshDeviceAdapter();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    new ServerLogTask(PreferenceStore.getString(context, "STR_USERNAME"), scanQueueService.getDevices().get(scanQueueService.indexOfDevice(address, null)).getSerialNumber(), address, getResources().getString(R.string.Message_Reset_Failed_To_Drive), ServerConfig.operationUnlockAdmin).sendLog();
                }
            }).start();
        } else if (data[1] == 0) {
            devices.get(scanQueueService.indexOfDevice(address, null)).setReady(true);
            devices.get(scanQueueService.indexOfDevice(address, null)).setInProgress(false);
            refreshDeviceItem(scanQueueService.indexOfDevice(address, null));
            Logger.logWarning("Response", "SUCCESS");
            devices.get(scanQueueService.indexOfDevice(address, null)).setReady(true);
            devices.get(scanQueueService.indexOfDevice(address, null)).setStatusBytes(data);
            devices.get(scanQueueService.indexOfDevice(address, null)).setNeedsRefresh(true);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    new ServerLogTask(PreferenceStore.getString(context, "STR_USERNAME"), scanQueueService.getDevices().get(scanQueueService.indexOfDevice(address, null)).getSerialNumber(), address, getString(R.string.Drive_Wiped_Out), ServerConfig.operationUnlockAdmin).sendLog();
                }
            }).start();
            refreshDeviceAdapter();
            SecurityUtils.showAlert(getResources().getString(R.string.Alert_Adminstrator_Title), getString(R.string.Drive_Need_Provision), null, false, context);
        } else {
            Logger.logInfo("Response", "ERROR : Unknown, Code : " + data[0]);
        }
        return false;
    }

    @Override
    public boolean handleGetRole(final String address, byte[] data) {
        if (isShort(data, 2)) {
            return false;
        }
        if (scanQueueService.indexOfDevice(address, null) != -1 && data[1] == 0) {
            Logger.logWarning("Response", "SUCCESS");
            devices.get(scanQueueService.indexOfDevice(address, null)).setInProgress(true);
            refreshDeviceItem(scanQueueService.indexOfDevice(address, null));
            devices.get(scanQueueService.indexOfDevice(address, null)).setStatusBytes(data);
            int counter = devices.get(scanQueueService.indexOfDevice(address, null)).incrementCounter(context, context.getResources().getString(R.string.app_name_bt));
            devices.get(scanQueueService.indexOfDevice(address, null)).setSerialNumber("");
            refreshDeviceAdapter();
            scanQueueService.secureNewSerialNo(address, devices.get(scanQueueService.indexOfDevice(address, null)).getHardwareVersion(), "" + counter);
        } else {
            Logger.logInfo("Response", "ERROR : Unknown, Code : " + data[0]);
        }
        return false;
    }

    @Override
    public boolean handleGattDisconnected(Context context, Intent intent) {
        String deviceAddress = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_ADDRESS");
        Logger.logInfo("Response", "Disconnected : " + deviceAddress);
        int deviceIndex = scanQueueService.indexOfDevice(deviceAddress, null);
        removeMapListener(deviceAddress);
        if (deviceIndex != -1) {
            devices.get(scanQueueService.indexOfDevice(deviceAddress, null)).setConnected(false);
            handleDeviceDisconnected(deviceAddress);
        }
        return false;
    }

    @Override
    public boolean handleGattConnected(Context context, Intent intent) {
        try {
            String deviceAddress = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_ADDRESS");
            Logger.logInfo("Response", "Connection Established : " + deviceAddress);
            for (int i = 0; i < devices.size(); i++) {
                if (deviceAddress.equals(devices.get(i).getDeviceAddress())) {
                    devices.get(i).setLockState(R.string.status_connected);
                    devices.get(i).setSessionActive(true);
                    devices.get(i).setEncryptionChecked(false);
                    devices.get(i).setSecure(false);
                    devices.get(i).setScanning(false);
                    devices.get(i).setConnected(true);
                    devices.get(i).setConfigured(false);
                    devices.get(i).setLastStatus(getString(R.string.init_Encryption));
                    devices.get(i).setInProgress(false);
                    devices.get(i).setSerialLoaded(false);
                    refreshDeviceItem(i);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean handleStepAway(String address, byte[] data) {
        if (isShort(data, 2)) {
            return false;
        }
        if (data[1] == 0) {
            if (firstKeyMatchesDrive(pendingCommands.get(address), address) && !devices.get(scanQueueService.indexOfDevice(address, null)).requiresReauthentication()) {
                Logger.logInfo("Response", "commandStepAway: ");
                scanQueueService.onCommandComplete(address, false);
                devices.get(scanQueueService.indexOfDevice(address, null)).setSessionActive(true);
                devices.get(scanQueueService.indexOfDevice(address, null)).setUnlockComplete(true);
                devices.get(scanQueueService.indexOfDevice(address, null)).setProcessComplete(true);
                if (pendingCommands.get(address).containsKey("StepAwayAutolock/" + address)) {
                    pendingCommands.get(address).remove("StepAwayAutolock/" + address);
                }
                return false;
            }
            if (devices.get(scanQueueService.indexOfDevice(address, null)).isManaged() && !devices.get(scanQueueService.indexOfDevice(address, null)).isServerChecked()) {
                // The request carries the last saved location, country code and IP.
                // DriveInfoRequest's constructor does not keep the stored password it is given.
                LatLng location = PreferenceStore.getLocation(context);
                String serialNumber = devices.get(scanQueueService.indexOfDevice(address, null)).getSerialNumber();
                final DriveInfoRequest request = new DriveInfoRequest(PreferenceStore.getString(context, "STR_USERNAME"), PreferenceStore.getString(context, "STR_PASSWORD"), serialNumber, address, "" + location.latitude, "" + location.longitude,
                        PreferenceStore.getString(context, "STR_COUNTRYCOCDE"), PreferenceStore.getString(context, "STR_STATIC_IP"));
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        request.requestDriveInfo();
                    }
                }).start();
            }
            scanQueueService.onCommandComplete(address, false);
        } else if (data[1] != 2) {
            return false;
        }
        devices.get(scanQueueService.indexOfDevice(address, null)).setSessionActive(true);
        devices.get(scanQueueService.indexOfDevice(address, null)).setUnlockComplete(true);
        devices.get(scanQueueService.indexOfDevice(address, null)).setProcessComplete(true);
        return false;
    }

    @Override
    public boolean updatePurgeDelay(String address, byte[] data) {
        if (isShort(data, 2)) {
            return false;
        }
        if (data[1] == 0 && pendingCommands.get(address) != null && pendingCommands.get(address).containsKey("LockOverrideMode/" + address)) {
            pendingCommands.get(address).remove("LockOverrideMode/" + address);
        }
        return false;
    }

    @Override
    public boolean handleInactivityTimeoutGet(String address, String encryptedResponse, String decryptedResponse, byte[] data) {
        if (isShort(data, 2)) {
            return false;
        }
        if (scanQueueService.indexOfDevice(address, null) != -1 && data[1] == 0) {
            Logger.logWarning("Response", "SUCCESS");
            if (encryptedResponse.length() > 14) {
                // The last two characters of the decrypted response are read as a hex byte; for example
                // "0A" is stored as "10".
                String value = decryptedResponse.substring(decryptedResponse.length() - 2).trim();
                devices.get(scanQueueService.indexOfDevice(address, null)).setResponseData("" + Integer.parseInt(value, 16));
                devices.get(scanQueueService.indexOfDevice(address, null)).setConfigured(true);
                if (SettingsActivity.getInstance() != null) {
                    SettingsActivity.getInstance().onResume();
                }
            } else {
                Logger.logInfo("Response", "ERROR : Unknown, Code : " + data[0]);
            }
        }
        return false;
    }

    @Override
    public boolean handleLock(Context context, String address, byte[] data) {
        if (isShort(data, 2)) {
            return false;
        }
        if (scanQueueService.indexOfDevice(address, null) != -1 && data[1] == 0) {
            Logger.logWarning("Response", "SUCCESS");
            scanQueueService.broadcastProgress("com.renranor.datalock_bt.ACTION_UPDATE_UI_DEVICE_SCAN_SCREEN", false, getString(R.string.Locking_Device));
            MixpanelAPI mixpanel = MixpanelAPI.getInstance(context, getResources().getString(R.string.mixpanel_app_id_plus), false);
            JSONObject props = new JSONObject();
            try {
                props.put("DeviceID", devices.get(scanQueueService.indexOfDevice(address, null)).getDeviceId());
                props.put("Serial Number", devices.get(scanQueueService.indexOfDevice(address, null)).getSerialNumber());
                props.put("Role", "User");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mixpanel.track("Lock Drive", props);
            devices.get(scanQueueService.indexOfDevice(address, null)).setNeedsRefresh(true);
        } else {
            Logger.logInfo("Response", "ERROR : Unknown, Code : " + data[0]);
        }
        return false;
    }

    @Override
    @SuppressLint("MissingPermission")
    public boolean handleReadResponse(String address, byte[] data, String response) {
        if (isShort(data, 2)) {
            return false;
        }
        if (data[1] == 0) {
            Logger.logWarning("Response", "SUCCESS");
            String compactResponse = response.replace(" ", "");
            if (compactResponse.length() < 8) {
                return false;
            }
            String payload = compactResponse.substring(8, compactResponse.length());
            if (scanQueueService.indexOfDevice(address, null) != -1 && devices.get(scanQueueService.indexOfDevice(address, null)).isReceivingFinish()) {
                // The offset goes back to 16 for the next read sequence.
                devices.get(scanQueueService.indexOfDevice(address, null)).setReadOffset(16);
                devices.get(scanQueueService.indexOfDevice(address, null)).setReceivingFinish(false);
                String finishData = devices.get(scanQueueService.indexOfDevice(address, null)).getFinishData() + payload;
                devices.get(scanQueueService.indexOfDevice(address, null)).setFinishData(finishData);
                Logger.logDebug("Response", "DBTE : M2 : " + finishData);
                int deviceIndex = scanQueueService.indexOfDevice(address, null);
                devices.get(deviceIndex).getCppUtils().printSecureState(devices.get(scanQueueService.indexOfDevice(address, null)).getDeviceAddress());
                Logger.logWarning("Response", "DBTE : ReceiveSecureFinish Response"
                        + devices.get(deviceIndex).getCppUtils().receiveSecureFinish(finishData, devices.get(scanQueueService.indexOfDevice(address, null)).getDeviceAddress()));
                devices.get(deviceIndex).getCppUtils().printSecureState(devices.get(scanQueueService.indexOfDevice(address, null)).getDeviceAddress());
                // The secure query's reply goes to handleSecureQuery, which derives the session
                // values.
                scanQueueService.secureQuery(address);
            } else if (scanQueueService.indexOfDevice(address, null) != -1 && data.length < 16) {
                devices.get(scanQueueService.indexOfDevice(address, null)).setReadOffset(16);
                Logger.logWarning("Response", "DBTE : Read Response : " + payload);
                String startData = devices.get(scanQueueService.indexOfDevice(address, null)).getStartData() + payload;
                devices.get(scanQueueService.indexOfDevice(address, null)).setStartData(startData);
                // The start data must reach 18 hex characters. Characters 2 to 18 are the
                // 16-character server random, and everything after them is the server key, so 50
                // characters of start data give a 32-character key.
                if (startData.length() < 18) {
                    return false;
                }
                String serverRandom = startData.substring(2, 18);
                devices.get(scanQueueService.indexOfDevice(address, null)).setServerRandom(serverRandom);
                String serverKey = startData.substring(18, startData.length());
                devices.get(scanQueueService.indexOfDevice(address, null)).setServerKey(serverKey);
                Logger.logWarning("Response", "DBTE : Final Response : " + startData);
                int deviceIndex = scanQueueService.indexOfDevice(address, null);
                devices.get(deviceIndex).getCppUtils().printSecureState(devices.get(scanQueueService.indexOfDevice(address, null)).getDeviceAddress());
                // The native steps run in this order on the secure state kept per drive address:
                // receive start, set identity and serial number, generate the key, compute the
                // master secret, compose the finish. If composing fails with any exception or
                // error, the GATT is closed.
                devices.get(deviceIndex).getCppUtils().receiveSecureStart(startData, devices.get(scanQueueService.indexOfDevice(address, null)).getDeviceAddress());
                devices.get(deviceIndex).getCppUtils().printSecureState(devices.get(scanQueueService.indexOfDevice(address, null)).getDeviceAddress());
                devices.get(deviceIndex).getCppUtils().setIdentitySerialNo("*", devices.get(scanQueueService.indexOfDevice(address, null)).getDeviceId(), devices.get(scanQueueService.indexOfDevice(address, null)).getDeviceAddress());
                devices.get(deviceIndex).getCppUtils().printSecureState(devices.get(scanQueueService.indexOfDevice(address, null)).getDeviceAddress());
                devices.get(deviceIndex).getCppUtils().generateKey(devices.get(scanQueueService.indexOfDevice(address, null)).getDeviceAddress());
                devices.get(deviceIndex).getCppUtils().printSecureState(devices.get(scanQueueService.indexOfDevice(address, null)).getDeviceAddress());
                devices.get(deviceIndex).getCppUtils().computeMastersecret(devices.get(scanQueueService.indexOfDevice(address, null)).getDeviceAddress());
                devices.get(deviceIndex).getCppUtils().printSecureState(devices.get(scanQueueService.indexOfDevice(address, null)).getDeviceAddress());
                String secureFinish;
                try {
                    secureFinish = devices.get(deviceIndex).getCppUtils().composeSecureFinish(devices.get(scanQueueService.indexOfDevice(address, null)).getDeviceAddress());
                } catch (Error | Exception e) {
                    scanQueueService.getGatt(address).close();
                    return false;
                }
                Logger.logWarning("Response", "DBTE : ComposeSecureFinish Response : " + secureFinish);
                devices.get(deviceIndex).getCppUtils().printSecureState(devices.get(scanQueueService.indexOfDevice(address, null)).getDeviceAddress());
                devices.get(scanQueueService.indexOfDevice(address, null)).setSecureFinish(secureFinish);

                // Split the hex message into 10 byte packets, each starting with 0x11
                int hexLength = secureFinish.length() - 8;
                ArrayList<byte[]> packets = new ArrayList<>();
                byte[] packet = new byte[10];
                packet[0] = 17;
                int position = 1;
                int nextOffset;
                // Each 2-character hex pair fills one byte after the 0x11 lead byte, and a packet
                // is added once its tenth byte is filled. For example, 80 characters give a
                // hexLength of 72, which is 36 bytes, which is four full packets of nine.
                for (int offset = 0; offset < hexLength; offset = nextOffset) {
                    nextOffset = offset + 2;
                    packet[position] = (byte) Integer.parseInt(secureFinish.substring(offset, nextOffset), 16);
                    if (++position == 10) {
                        packets.add(packet);
                        packet = new byte[10];
                        packet[0] = 17;
                        position = 1;
                    }
                }
                // The last 16 hex characters become one more chunk through toPacket, so the
                // 80-character case gives five chunks. Finish data of 15 characters or fewer
                // stores no chunks and sends nothing.
                if (secureFinish.length() > 15) {
                    String tail = secureFinish.substring(secureFinish.length() - 16, secureFinish.length());
                    packets.add(devices.get(deviceIndex).getCppUtils().toPacket(tail));
                    devices.get(scanQueueService.indexOfDevice(address, null)).setDataChunks(packets);
                    argumentIndex = devices.get(scanQueueService.indexOfDevice(address, null)).getRetryCount();
                    // Only the first packet is sent here. handleAppendArgument sends each
                    // following one as the drive acknowledges the previous.
                    scanQueueService.appendArgument(address, devices.get(scanQueueService.indexOfDevice(address, null)).getDataChunks().get(argumentIndex), argumentIndex);
                    argumentIndex++;
                    devices.get(scanQueueService.indexOfDevice(address, null)).setRetryCount(argumentIndex);
                }
            } else {
                Logger.logInfo("Response", "DBTE : Read Response : " + payload);
                if (scanQueueService.indexOfDevice(address, null) != -1) {
                    String startData = devices.get(scanQueueService.indexOfDevice(address, null)).getStartData() + payload;
                    devices.get(scanQueueService.indexOfDevice(address, null)).setStartData(startData);
                    int readOffset = devices.get(scanQueueService.indexOfDevice(address, null)).getReadOffset();
                    scanQueueService.requestReadResponse(address, readOffset);
                    devices.get(scanQueueService.indexOfDevice(address, null)).setReadOffset(readOffset + 16);
                }
            }
        } else {
            Logger.logInfo("Response", "ERROR : Unknown, Code : " + data[1]);
        }
        return false;
    }

    @Override
    public boolean handleDecryptedData(Context context, Intent intent, byte[] data) {
        if (isShort(data, 4)) {
            return false;
        }
        String deviceAddress = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_ADDRESS");
        int deviceIndex = scanQueueService.indexOfDevice(deviceAddress, null);
        if (deviceIndex != -1 && scanQueueService.connectedGatts.get(devices.get(deviceIndex)) == null) {
            if ((data[3] & 1) == 0) {
                devices.get(deviceIndex).setLocked(true);
            } else {
                devices.get(deviceIndex).setLocked(false);
            }
            // A drive with a status listener stores status 0, or disconnects on status 6 and stops
            // there. A drive without one and without a stored admin password is removed from the
            // list and disconnected, and an alert is shown.
            if (devices.get(deviceIndex).hasStatusListener()) {
                if (data[1] == 0) {
                    devices.get(scanQueueService.indexOfDevice(deviceAddress, null)).setStatusBytes(data);
                } else if (data[1] == 6) {
                    scanQueueService.disconnect(devices.get(deviceIndex).getDeviceAddress());
                    return false;
                }
                broadcastStatusUpdated(deviceAddress);
            } else if (PreferenceStore.getString(this.context, "STR_DRIVE_ADMIN_PASSWORD_" + deviceAddress) == null) {
                devices.remove(devices.get(deviceIndex));
                scanQueueService.disconnect(deviceAddress);
                alertBuilder = new AlertDialog.Builder(context);
                alertBuilder.setTitle(getResources().getString(R.string.Alert_title));
                alertBuilder.setMessage(getResources().getString(R.string.Alert_DataLock_Plus_Message));
                alertBuilder.setCancelable(false);
                alertBuilder.setPositiveButton(R.string.Alert_Ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertBuilder.create().show();
            }
            refreshDeviceAdapter();
        }
        return false;
    }

    @Override
    public boolean handleDeviceId(final String address, byte[] data, String response, boolean isDecrypted) {
        if (isShort(data, 2)) {
            return false;
        }
        if (!isDecrypted) {
            if (data.length >= 11) {
                if (data[1] == 0) {
                    Logger.logWarning("Response", "SUCCESS");
                    if (scanQueueService.indexOfDevice(address, null) != -1) {
                        String deviceId = devices.get(scanQueueService.indexOfDevice(address, null)).getDeviceId();
                        int DEVICE_ID_LENGTH = 8;
                        // A stored ID shorter than 8 characters is replaced by the reply's last 8
                        // characters, decoded with the platform's default charset.
                        if (deviceId.length() < DEVICE_ID_LENGTH) {
                            String responseText = new String(data);
                            deviceId = responseText.substring(responseText.length() - DEVICE_ID_LENGTH, responseText.length());
                            Logger.logWarning("Device ID : ", deviceId);
                        }

                        int index = scanQueueService.indexOfDevice(address, null);
                        devices.get(index).setDeviceId(deviceId);
                        devices.get(index).setStatusBytes(data);
                        devices.get(index).setUuid(address);
                        devices.get(index).getCppUtils().setIdentity("*", devices.get(scanQueueService.indexOfDevice(address, null)).getDeviceAddress());
                        Logger.logWarning("Response", "DBTE : ComposeSecureStart Response"
                                + devices.get(index).getCppUtils().composeSecureStart(devices.get(scanQueueService.indexOfDevice(address, null)).getDeviceAddress()));
                        devices.get(index).getCppUtils().printSecureState(devices.get(scanQueueService.indexOfDevice(address, null)).getDeviceAddress());
                        devices.get(scanQueueService.indexOfDevice(address, null)).setLastStatus(getString(R.string.init_Encryption));
                        devices.get(scanQueueService.indexOfDevice(address, null)).setInProgress(true);
                        refreshDeviceItem(scanQueueService.indexOfDevice(address, null));
                        // Secure start is sent with "2a", and its reply arrives in
                        // handleSecureStart.
                        scanQueueService.secureStart(address, "2a");
                    }
                    return false;
                }
                Logger.logInfo("Response", "ERROR : Unknown, Code : " + data[1]);
            } else {
                Logger.logInfo("Response", "ERROR : Unknown, Code : " + data[1]);
            }
        } else {
            if (data[1] == 0) {
                Logger.logWarning("Response", "SUCCESS");
                devices.get(scanQueueService.indexOfDevice(address, null)).setStatusBytes(data);
                String responseData = new String(data);
                // The decrypted reply needs at least 8 characters for the ID and 20 for the
                // version.
                if (responseData.length() < 8 || response.length() < 20) {
                    return false;
                }
                String deviceId = responseData.substring(responseData.length() - 8, responseData.length());
                devices.get(scanQueueService.indexOfDevice(address, null)).setDeviceId(deviceId);
                // Characters 8 to 20 of the response text, with spaces removed, become the
                // firmware version.
                String result = response.substring(8, 20).trim().replaceAll(" ", "");
                devices.get(scanQueueService.indexOfDevice(address, null)).setFirmwareVersion(result);
                refreshDeviceAdapter();
                int counter = devices.get(scanQueueService.indexOfDevice(address, null)).incrementCounter(context, context.getResources().getString(R.string.app_name_bt));
                scanQueueService.getSecureRoleDevice(address, devices.get(scanQueueService.indexOfDevice(address, null)).getHardwareVersion(), "" + counter);
                return false;
            }
            Logger.logInfo("Response", "ERROR : Unknown, Code : " + data[0]);
        }
        return false;
    }

    @Override
    public boolean handlePackageDescription(String address, byte[] data) {
        if (isShort(data, 2)) {
            return false;
        }
        if (scanQueueService.indexOfDevice(address, null) != -1 && data[1] == 0) {
            Logger.logWarning("Response", "SUCCESS");
            String packageRawResponse = SecurityUtils.bytesToHex(data);
            if (packageRawResponse.length() < 8) {
                return false;
            }
            Logger.logWarning("Response", "Package Description Raw Response : " + packageRawResponse);
            String readableResponse = SecurityUtils.hexToString(packageRawResponse.substring(8).trim());
            Logger.logWarning("Response", "Package Description Readable Response : " + readableResponse);
            String packageDescription = readableResponse.split(",")[0];
            Logger.logWarning("Response", "Package Description : " + packageDescription);
            packageDescription = packageDescription.replaceAll(" ", "");
            devices.get(scanQueueService.indexOfDevice(address, null)).setPin(packageDescription);
            devices.get(scanQueueService.indexOfDevice(address, null)).setFirmwareVersion(packageDescription);
            if (!readableResponse.equalsIgnoreCase("0") && !readableResponse.equalsIgnoreCase("11")) {
                scanQueueService.requestPackageDescription(address);
            } else {
                scanQueueService.statusNoOperation(address);
            }
        } else {
            Logger.logInfo("Response", "ERROR : Unknown, Code : " + data[1]);
        }
        return false;
    }

    @Override
    public boolean handleSecureStart(String address, byte[] data, String response) {
        if (isShort(data, 2)) {
            return false;
        }
        int deviceIndex = scanQueueService.indexOfDevice(address, null);
        if (data[1] == 12) {
            Logger.logInfo("Response", "ERROR : Known Error but Unknown");
            int discoveryIndex = scanQueueService.indexOfDevice(address, null);
            // The discovery task enables notifications again. The unknown-status log below also
            // runs for status 12, since only 4 and 0 have their own branches.
            new ServiceDiscoveryTask().execute(new String[]{address, "" + discoveryIndex});
        }
        if (data[1] == 4) {
            Logger.logInfo("Response", "ERROR : Invalid Credentials, Code : 4");
            scanQueueService.disconnect(devices.get(deviceIndex).getDeviceAddress());
        } else if (data[1] == 0) {
            Logger.logWarning("Response", "SUCCESS");
            if (scanQueueService.indexOfDevice(address, null) != -1 && devices.get(scanQueueService.indexOfDevice(address, null)).isSecureHandshake()) {
                String compactResponse = response.replace(" ", "");
                if (compactResponse.length() < 8) {
                    return false;
                }
                Logger.logWarning("DBTE : Secure String : ", compactResponse.substring(8, compactResponse.length()));
                devices.get(scanQueueService.indexOfDevice(address, null)).setStartData(compactResponse.substring(8, compactResponse.length()));
                int readOffset = devices.get(scanQueueService.indexOfDevice(address, null)).getReadOffset();
                scanQueueService.requestReadResponse(address, readOffset);
                devices.get(scanQueueService.indexOfDevice(address, null)).setReadOffset(readOffset + 16);
                devices.get(scanQueueService.indexOfDevice(address, null)).setInProgress(true);
                refreshDeviceItem(scanQueueService.indexOfDevice(address, null));
            }
        } else {
            Logger.logInfo("Response", "ERROR : Unknown, Code : " + data[1]);
        }
        return false;
    }

    @Override
    public boolean handleSerialNumber(String address, byte[] data) {
        if (isShort(data, 3)) {
            return false;
        }
        if (scanQueueService.indexOfDevice(address, null) != -1 && data[1] == 0) {
            Logger.logWarning("Response", "SUCCESS");
            if (SecurityUtils.byteToBinary(data[2]).charAt(7) == '1') {
                String serialNumberResponse = new String(data);
                // The serial number is built by appending each response after its first four
                // characters, so it must be cleared before a new read; handleGetRole does this.
                String serialNumber = devices.get(scanQueueService.indexOfDevice(address, null)).getSerialNumber() + serialNumberResponse.substring(Math.min(4, serialNumberResponse.length()));
                devices.get(scanQueueService.indexOfDevice(address, null)).setSerialNumber(serialNumber);
                int counter = devices.get(scanQueueService.indexOfDevice(address, null)).incrementCounter(context, context.getResources().getString(R.string.app_name_bt));
                scanQueueService.secureNewSerialNoLongResponse(address, devices.get(scanQueueService.indexOfDevice(address, null)).getHardwareVersion(), "" + counter);
            } else if (scanQueueService.indexOfDevice(address, null) != -1) {
                String serialNumberResponse = new String(data);
                String serialNumber = devices.get(scanQueueService.indexOfDevice(address, null)).getSerialNumber() + serialNumberResponse.substring(Math.min(4, serialNumberResponse.length()));
                devices.get(scanQueueService.indexOfDevice(address, null)).setSerialNumber(serialNumber);
                devices.get(scanQueueService.indexOfDevice(address, null)).setSerialLoaded(true);
                int deviceIndex = scanQueueService.indexOfDevice(address, null);
                int counter = devices.get(deviceIndex).incrementCounter(context, context.getResources().getString(R.string.app_name_bt));
                DeviceLockManager deviceStore = DeviceLockManager.getInstance(getApplicationContext(), devices.get(deviceIndex).getDeviceAddress());
                deviceStore.setDeviceId(devices.get(deviceIndex).getDeviceId());
                deviceStore.setSerialNumber(devices.get(deviceIndex).getSerialNumber());
                scanQueueService.secureGetAppData(address, devices.get(deviceIndex).getHardwareVersion(), "" + counter, true);
            }
        }
        return super.handleSerialNumber(address, data);
    }

    @Override
    public boolean handleFirmwareVersion(String address, byte[] data) {
        if (isShort(data, 2)) {
            return false;
        }
        if (data[1] == 0) {
            Logger.logWarning("Response", "SUCCESS");
            String firmwareVersion = SecurityUtils.bytesToHex(data);
            if (firmwareVersion.length() < 8) {
                return false;
            }
            Logger.logWarning("Response", "Firmware Version Raw Response : " + firmwareVersion);
            firmwareVersion = SecurityUtils.hexToString(firmwareVersion.substring(8).trim());
            Logger.logWarning("Response", "Firmware Version Readable Response : " + firmwareVersion);
            firmwareVersion = firmwareVersion.split(",")[0];
            Logger.logWarning("Response", "Firmware Version : " + firmwareVersion);
            firmwareVersion = firmwareVersion.replaceAll(" ", "");
            if (scanQueueService.indexOfDevice(address, null) != -1) {
                devices.get(scanQueueService.indexOfDevice(address, null)).setFirmwareVersion(firmwareVersion);
                scanQueueService.requestDeviceId(address, devices.get(scanQueueService.indexOfDevice(address, null)));
            }
        } else {
            Logger.logInfo("Response", "ERROR : Unknown, Code : " + data[1]);
        }
        return false;
    }

    @Override
    public boolean handleServicesDiscovered(Context context, Intent intent) {
        try {
            String deviceAddress = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_ADDRESS");
            int deviceIndex = scanQueueService.indexOfDevice(deviceAddress, null);
            Logger.logWarning("Response", "Services Discovered : " + deviceAddress);
            new ServiceDiscoveryTask().execute(new String[]{deviceAddress, "" + deviceIndex});
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean handleSerialNumberLong(String address, byte[] data) {
        if (isShort(data, 2)) {
            return false;
        }
        if (scanQueueService.indexOfDevice(address, null) != -1 && data[1] == 0) {
            Logger.logWarning("Response", "SUCCESS");
            String serialNumberResponse = new String(data);
            String serialNumber = devices.get(scanQueueService.indexOfDevice(address, null)).getSerialNumber() + serialNumberResponse.substring(Math.min(4, serialNumberResponse.length()));
            devices.get(scanQueueService.indexOfDevice(address, null)).setSerialNumber(serialNumber);
            devices.get(scanQueueService.indexOfDevice(address, null)).setSerialLoaded(true);
            devices.get(scanQueueService.indexOfDevice(address, null)).setConfigured(true);
            devices.get(scanQueueService.indexOfDevice(address, null)).setNeedsRefresh(true);
            refreshDeviceItem(scanQueueService.indexOfDevice(address, null));
            int deviceIndex = scanQueueService.indexOfDevice(address, null);
            int counter = devices.get(deviceIndex).incrementCounter(context, context.getResources().getString(R.string.app_name_bt));
            // Save the drive identity to the device store
            DeviceLockManager deviceStore = DeviceLockManager.getInstance(getApplicationContext(), devices.get(deviceIndex).getDeviceAddress());
            deviceStore.setDeviceId(devices.get(deviceIndex).getDeviceId());
            deviceStore.setSerialNumber(devices.get(deviceIndex).getSerialNumber());
            scanQueueService.secureGetAppData(address, devices.get(deviceIndex).getHardwareVersion(), "" + counter, true);
        } else {
            Logger.logInfo("Response", "ERROR : Unknown, Code : " + data[0]);
        }
        return false;
    }

    @Override
    public boolean handleGetAppData(String address, byte[] data) {
        if (isShort(data, 2)) {
            return false;
        }
        if (data[1] == 0) {
            Logger.logWarning("Response", "SUCCESS");
            if (data.length < 5) {
                return false;
            }
            scanQueueService.parseAppData(Arrays.copyOfRange(data, 5, 7), address);
            sleepQuietly(500L);
            DeviceLockManager deviceStore = DeviceLockManager.getInstance(getApplicationContext(), devices.get(scanQueueService.indexOfDevice(address, null)).getDeviceAddress());
            int deviceIndex = scanQueueService.indexOfDevice(address, null);
            int counter = devices.get(deviceIndex).incrementCounter(context, context.getResources().getString(R.string.app_name_bt));
            if (!deviceStore.isProximityEnabled() && !PreferenceStore.getBoolean(getApplicationContext(), "BOOL_PROXIMITY_AUTOLOCK_" + SecurityUtils.stripColons(address))) {
                scanQueueService.setProximity(address, "false", devices.get(scanQueueService.indexOfDevice(address, null)).getHardwareVersion(), "" + counter);
            } else {
                scanQueueService.setProximity(address, "true", devices.get(scanQueueService.indexOfDevice(address, null)).getHardwareVersion(), "" + counter);
            }
        } else {
            // On failure, a managed drive requests its server settings unless the status is 1. In
            // every failure case the session is then marked complete.
            if (devices.get(scanQueueService.indexOfDevice(address, null)).isManaged() && data[1] != 1) {
                LatLng location = PreferenceStore.getLocation(context);
                String serialNumber = devices.get(scanQueueService.indexOfDevice(address, null)).getSerialNumber();
                final DriveInfoRequest request = new DriveInfoRequest(PreferenceStore.getString(context, "STR_USERNAME"), PreferenceStore.getString(context, "STR_PASSWORD"), serialNumber, address, "" + location.latitude, "" + location.longitude,
                        PreferenceStore.getString(context, "STR_COUNTRYCOCDE"), PreferenceStore.getString(context, "STR_STATIC_IP"));
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        request.requestDriveInfo();
                    }
                }).start();
            }
            scanQueueService.onCommandComplete(address, false);
            devices.get(scanQueueService.indexOfDevice(address, null)).setSessionActive(true);
            devices.get(scanQueueService.indexOfDevice(address, null)).setUnlockComplete(true);
            devices.get(scanQueueService.indexOfDevice(address, null)).setProcessComplete(true);
            Logger.logInfo("Response", "ERROR : Unknown, Code : " + data[0]);
        }
        return false;
    }

    @Override
    public boolean handleScanResult(Context context, Intent intent) {
        String deviceName = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_NAME");
        String deviceAddress = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_ADDRESS");
        BluetoothDevice device = intent.getParcelableExtra("com.renranor.datalock_bt.EXTRA_DEVICE");
        Logger.logInfo("Response", "deviceScanResult: " + deviceName);
        int deviceIndex = findDeviceIndexByName(deviceName);
        if (scanQueueService.bluetoothAdapter.isEnabled() && deviceIndex != -1 && devices.get(deviceIndex).getDeviceName().equalsIgnoreCase(deviceName)
                && !getString(devices.get(deviceIndex).getLockState()).equals(getString(R.string.Connecting)) && scanQueueService.connectedGatts.get(deviceAddress) == null) {
            scanQueueService.connectDevice(device);
            devices.get(deviceIndex).setLockState(R.string.Connecting);
            devices.get(deviceIndex).setReady(false);
            devices.get(deviceIndex).setDeviceAddress(deviceAddress);
            refreshDeviceItem(deviceIndex);
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 1 && resultCode == 0) {
            finish();
            return;
        }
        // The secure state is reset and the handshake restarts for the returned address.
        if (requestCode == 101 && resultCode == RESULT_OK) {
            String address = intent.getExtras().getString("Address");
            devices.get(scanQueueService.indexOfDevice(address, null)).setUuid(address);
            devices.get(scanQueueService.indexOfDevice(address, null)).getCppUtils().initSecurestate(devices.get(scanQueueService.indexOfDevice(address, null)).getDeviceAddress());
            devices.get(scanQueueService.indexOfDevice(address, null)).getCppUtils().setIdentity("*", devices.get(scanQueueService.indexOfDevice(address, null)).getDeviceAddress());
            Logger.logWarning("dbte composeSecureStart",
                    devices.get(scanQueueService.indexOfDevice(address, null)).getCppUtils().composeSecureStart(devices.get(scanQueueService.indexOfDevice(address, null)).getDeviceAddress()));
            devices.get(scanQueueService.indexOfDevice(address, null)).getCppUtils().printSecureState(devices.get(scanQueueService.indexOfDevice(address, null)).getDeviceAddress());
            scanQueueService.secureStart(address, "2a");
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    @SuppressLint("MissingPermission")
    public void onBackPressed() {
        if (backPressedOnce) {
            while (scanQueueService.connectedGatts.keySet().iterator().hasNext()) {
                HashMap<String, BluetoothGatt> gattMap = scanQueueService.connectedGatts;
                BluetoothGatt gatt = gattMap.get(gattMap.keySet().iterator().next());
                if (gatt != null) {
                    gatt.close();
                    gattMap.remove(gattMap.keySet().iterator().next());
                }
            }
            scanQueueService.connectedGatts.clear();
            scanQueueService.scanForDevices(false, false);
            super.onBackPressed();
            return;
        }
        backPressedOnce = true;
        Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                backPressedOnce = false;
            }
        }, 2000L);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);

        // Devices without BLE close the screen.
        if (!getPackageManager().hasSystemFeature("android.hardware.bluetooth_le")) {
            Toast.makeText(getApplicationContext(), R.string.Alert_Not_Supported_Message, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Created before the receiver is registered, because the receiver may show it straight
        // away.
        progressDialog = new ProgressDialog(context);
        registerReceiver(uiUpdateReceiver, new IntentFilter("com.renranor.datalock_bt.ACTION_UPDATE_UI_DEVICE_SCAN_SCREEN"));

        if (getIntent() != null) {
            if (getIntent().getStringExtra("isFrom") != null) {
                String from = getIntent().getStringExtra("isFrom");
                if (from.equals("ChangePassword") || from.equals("Splash") || from.equals("Login")) {
                    toolbar = findViewById(R.id.toolbar);
                    titleText = toolbar.findViewById(R.id.tv_title);
                    plusIcon = toolbar.findViewById(R.id.iv_plus);
                    deviceList = findViewById(R.id.rv_deviceList);
                    titleText.setText(getResources().getString(R.string.Search_ManagedDevice_Title));

                    progressDialog = new ProgressDialog(context);

                    if (PreferenceStore.getString(context, "ACCESS_TOKEN") != null && !PreferenceStore.getString(context, "ACCESS_TOKEN").equals("")) {
                        try {
                            fetchDeviceList(PreferenceStore.getString(context, "STR_USERNAME"), SecurityUtils.decrypt(PreferenceStore.getString(context, "ACCESS_TOKEN")));
                            Logger.logInfo("Response", "TOKEN :: ***");
                        } catch (IllegalBlockSizeException e) {
                            // A stored token that cannot be read is as good as none.
                            e.printStackTrace();
                            startActivity(new Intent(this, LoginActivity.class));
                            finish();
                        }
                    } else {
                        startActivity(new Intent(this, LoginActivity.class));
                        finish();
                    }
                }
            }
        } else {
            // A direct bind happens only when the activity has no intent.
            bindService(new Intent(this, BluetoothScanQueueService.class), serviceConnection, BIND_AUTO_CREATE);
        }

        Logger.logInfo("Response", "PWDValid REPEAT: " + false);
    }

    @Override
    protected void onDestroy() {
        try {
            if (scanQueueService != null) {
                if (PreferenceStore.getString(context, "ACCESS_TOKEN").equalsIgnoreCase("")) {
                    scanQueueService.scanForDevices(false, false);
                    scanQueueService.commandResponses.clear();
                } else {
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
                scanQueueService.initGattCallback(false);
                unbindService(serviceConnection);
            }
            // Unregistering throws if the receiver was never registered; the surrounding catch
            // absorbs this so that super.onDestroy still runs. The UI receiver, registered in
            // onCreate, goes first.
            unregisterReceiver(uiUpdateReceiver);
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(deviceStatusReceiver);
            unregisterReceiver(deviceStatusReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (devices != null) {
            devices.size();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (deviceAdapter != null) {
            refreshDeviceAdapter();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        BluetoothActionReceiver.setCommandHandler(this);
        fetchStaticIpInfo();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public boolean handleSecureQuery(String address, byte[] data, String response) {
        if (isShort(data, 2)) {
            return false;
        }
        String status;
        if (scanQueueService.indexOfDevice(address, null) != -1 && !devices.get(scanQueueService.indexOfDevice(address, null)).isSecureQueryPerformed()) {
            if (data[1] == 0) {
                Logger.logWarning("Response", "SUCCESS");
                Logger.logWarning("Response", "Current Parameter information Below :");
                devices.get(scanQueueService.indexOfDevice(address, null)).setEncryptionChecked(true);
                String readableResponse = response.replace(" ", "");
                Logger.logDebug("Response", "DBTE : Status Byte length : " + readableResponse.length());
                if (readableResponse.length() < 18) {
                    return false;
                }

                String keyIndexHex = readableResponse.substring(10, 12);
                Logger.logDebug("Response", "DBTE : Current Key Response : " + keyIndexHex);

                String statusMessageCounter = readableResponse.substring(14, 16);
                Logger.logDebug("Response", "DBTE : Status Message Counter : " + statusMessageCounter);

                String commandMessageCounter = readableResponse.substring(16, 18);
                Logger.logDebug("Response", "DBTE : Command Message Counter : " + commandMessageCounter);

                Logger.logDebug("Response", "DBTE : Session ID : " + readableResponse.substring(18, readableResponse.length()));

                // These two-character fields are hex.
                int keyIndex = Integer.parseInt(keyIndexHex, 16);
                // The result of computeSessionKeyIVCMD is stored through setHardwareVersion, and
                // later secure commands pass getHardwareVersion() as that argument.
                String sessionKeyCmd = devices.get(scanQueueService.indexOfDevice(address, null)).getCppUtils().computeSessionKeyIVCMD(keyIndex, devices.get(scanQueueService.indexOfDevice(address, null)).getDeviceAddress());
                devices.get(scanQueueService.indexOfDevice(address, null)).setHardwareVersion(sessionKeyCmd);

                int commandCounter = Integer.parseInt(commandMessageCounter, 16);
                devices.get(scanQueueService.indexOfDevice(address, null)).setCounter(commandCounter, context, context.getResources().getString(R.string.app_name_bt));
                Logger.logDebug("Response", "DBTE : Encryption Counter (" + address + ") : " + commandCounter);

                devices.get(scanQueueService.indexOfDevice(address, null)).setProtocolVersion(Integer.parseInt(statusMessageCounter, 16));
                Logger.logDebug("Response", "DBTE : Compute Session Key CMD : ***");

                String sessionKeyRsp = devices.get(scanQueueService.indexOfDevice(address, null)).getCppUtils().computeSessionKeyIVRSP(keyIndex, devices.get(scanQueueService.indexOfDevice(address, null)).getDeviceAddress());
                devices.get(scanQueueService.indexOfDevice(address, null)).setLastRawStatus(sessionKeyRsp);
                Logger.logDebug("Response", "DBTE : Compute Session Key RSP : ***");

                devices.get(scanQueueService.indexOfDevice(address, null)).setSecure(true);
                // Managed drives continue with a role request; unmanaged drives are configured,
                // ready and unlocked at this point.
                if (devices.get(scanQueueService.indexOfDevice(address, null)).isManaged()) {
                    int counter = devices.get(scanQueueService.indexOfDevice(address, null)).incrementCounter(context, context.getResources().getString(R.string.app_name_bt));
                    scanQueueService.getSecureRoleDevice(address, devices.get(scanQueueService.indexOfDevice(address, null)).getHardwareVersion(), "" + counter);
                } else {
                    devices.get(scanQueueService.indexOfDevice(address, null)).setConfigured(true);
                    devices.get(scanQueueService.indexOfDevice(address, null)).setReady(true);
                    devices.get(scanQueueService.indexOfDevice(address, null)).setUnlockComplete(true);
                }
                Logger.logWarning("Response", "SUCCESS : Secure Query Performed Successfuly.");
                return false;
            }
            status = "ERROR : Unknown, Code : " + data[1];
        } else {
            status = "OTHER : Secure Query Already Performed ";
        }
        Logger.logInfo("Response", status);
        return false;
    }

    @Override
    @SuppressLint("MissingPermission")
    public boolean handleAdapterStateChanged(Context context, Intent intent, int state) {
        // Scanning stops and GATTs are disconnected when the adapter turns off, and scanning
        // resumes when it turns on.
        if (state == BluetoothAdapter.STATE_OFF) {
            try {
                scanQueueService.scanForDevices(false, false);
                // An exception from the key iterator is caught and printed.
                while (scanQueueService.connectedGatts.keySet().iterator().hasNext()) {
                    BluetoothGatt gatt = scanQueueService.connectedGatts.get(scanQueueService.connectedGatts.keySet().iterator().next());
                    if (gatt != null) {
                        scanQueueService.disconnectGatt(gatt);
                    }
                }
            } catch (NoSuchElementException e) {
                e.printStackTrace();
            }
        } else if (state == BluetoothAdapter.STATE_ON) {
            scanQueueService.scanForDevices(true, false);
        }
        return false;
    }

    @Override
    public boolean handleUnlock(final String address, byte[] data) {
        if (isShort(data, 2)) {
            return false;
        }
        if (!firstKeyMatchesDrive(pendingCommands.get(address), address)) {
            if (scanQueueService.indexOfDevice(address, null) != -1 && data[1] == 4) {
                Logger.logInfo("Response", "ERROR : Invalid Credentials" + data[1]);
                devices.get(scanQueueService.indexOfDevice(address, null)).setReady(true);
                devices.get(scanQueueService.indexOfDevice(address, null)).setInProgress(false);
                refreshDeviceItem(scanQueueService.indexOfDevice(address, null));
                devices.get(scanQueueService.indexOfDevice(address, null)).setStatusBytes(data);
                if (devices.get(scanQueueService.indexOfDevice(address, null)).isAdminUnlockPending()) {
                    devices.get(scanQueueService.indexOfDevice(address, null)).setAdminUnlockPending(false);
                    final ServerLogTask task = new ServerLogTask(PreferenceStore.getString(context, "STR_USERNAME"), scanQueueService.getDevices().get(scanQueueService.indexOfDevice(address, null)).getSerialNumber(), address,
                            String.format(getString(R.string.Remaining_Attempts), Integer.valueOf(devices.get(scanQueueService.indexOfDevice(address, null)).getExpectedCount())), ServerConfig.operationUnlock);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            task.sendLog();
                        }
                    }).start();
                } else {
                    devices.get(scanQueueService.indexOfDevice(address, null)).setAdminUnlockPending(false);
                }
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                refreshDeviceAdapter();
                // The progress message depends on the pending flags: authenticating while a user
                // or admin unlock is pending, unlocking otherwise.
                scanQueueService.broadcastProgress("com.renranor.datalock_bt.ACTION_UPDATE_UI_UNLOCK_PWD_SCREEN", false, (!devices.get(findDeviceIndexByAddress(address)).isPendingUserUnlock() && !devices.get(findDeviceIndexByAddress(address)).isPendingUnlock()) ? getString(R.string.unlocking_device) : getString(R.string.authenticating_device));
                broadcastStatusUpdated(address);
            } else if (scanQueueService.indexOfDevice(address, null) != -1 && data[1] == 0) {
                devices.get(scanQueueService.indexOfDevice(address, null)).setReady(true);
                devices.get(scanQueueService.indexOfDevice(address, null)).setInProgress(false);
                devices.get(scanQueueService.indexOfDevice(address, null)).setStatusBytes(data);
                refreshDeviceItem(scanQueueService.indexOfDevice(address, null));
                broadcastStatusUpdated(address);
                scanQueueService.broadcastProgress("com.renranor.datalock_bt.ACTION_UPDATE_UI_UNLOCK_PWD_SCREEN", false, (!devices.get(findDeviceIndexByAddress(address)).isPendingUserUnlock() && !devices.get(findDeviceIndexByAddress(address)).isPendingUnlock()) ? getString(R.string.unlocking_device) : getString(R.string.authenticating_device));
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // unlockTracked is cleared in handleDeviceDisconnected, so the report is sent once
                // per connection.
                if (!devices.get(scanQueueService.indexOfDevice(address, null)).isUnlockTracked()) {
                    MixpanelAPI mixpanel = MixpanelAPI.getInstance(getApplicationContext(), getResources().getString(R.string.mixpanel_app_id_plus), false);
                    JSONObject props = new JSONObject();
                    try {
                        props.put("DeviceID", devices.get(scanQueueService.indexOfDevice(address, null)).getDeviceId());
                        props.put("Serial Number", devices.get(scanQueueService.indexOfDevice(address, null)).getSerialNumber());

                        if (devices.get(scanQueueService.indexOfDevice(address, null)).isAdminUnlockPending()) {
                            props.put("Role", "Admin");
                            props.put("Biometric Unlock", devices.get(scanQueueService.indexOfDevice(address, null)).isSyncing());
                            props.put("Remember Password Unlock", devices.get(scanQueueService.indexOfDevice(address, null)).isUpdating());
                            final ServerLogTask task1 = new ServerLogTask(PreferenceStore.getString(context, "STR_USERNAME"), scanQueueService.getDevices().get(scanQueueService.indexOfDevice(address, null)).getSerialNumber(), address, getString(R.string.Remote_Unlock_Success), ServerConfig.operationUnlockAdmin);
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    task1.sendLog();
                                }
                            }).start();
                        } else {
                            props.put("Role", "User");
                            props.put("Biometric Unlock", devices.get(scanQueueService.indexOfDevice(address, null)).isSyncing());
                            props.put("Remember Password Unlock", devices.get(scanQueueService.indexOfDevice(address, null)).isUpdating());
                            final ServerLogTask task1 = new ServerLogTask(PreferenceStore.getString(context, "STR_USERNAME"), scanQueueService.getDevices().get(scanQueueService.indexOfDevice(address, null)).getSerialNumber(), address, "", ServerConfig.operationUnlock);
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    task1.sendLog();
                                }
                            }).start();
                        }
                        devices.get(scanQueueService.indexOfDevice(address, null)).setAdminUnlockPending(false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    mixpanel.track("Unlock Drive", props);
                    devices.get(scanQueueService.indexOfDevice(address, null)).setUnlockTracked(true);
                    return false;
                }
            } else {
                Logger.logInfo("Response", "ERROR : Unknown, Code : " + data[0]);
            }
        } else if (scanQueueService.indexOfDevice(address, null) != -1 && data[1] == 0) {
            applyPendingCommand(pendingKeys.get(address));
        }
        return false;
    }

    // First byte holds one bit per app setting, second byte is 0 when sent after creating a password
    public byte[] buildSetAppDataCommand(String address, boolean isNewPassword) {
        DeviceLockManager deviceStore = DeviceLockManager.getInstance(context, address);
        // Bits: 1 step away, 2 remember password, 4 touch ID, 8 inactivity, 16 read-only. Each
        // mask in the else branches clears only its own bit within five bits; 0x1d is 11101. Step
        // away, touch ID and read-only on give 1|4|16 = 0x15.
        int value;
        if (deviceStore.isStepAway()) {
            Logger.logInfo("Response", "Set App Data Step Away: " + deviceStore.isStepAway());
            value = 1;
        } else {
            if (!deviceStore.isStepAway()) {
                Logger.logInfo("Response", "Set App Data Step Away: " + deviceStore.isStepAway());
            }
            value = 0;
        }
        if (deviceStore.isRememberPassword()) {
            Logger.logInfo("Response", "Set App Data Remember Password: " + deviceStore.isRememberPassword());
            value |= 2;
        } else if (!deviceStore.isRememberPassword()) {
            Logger.logInfo("Response", "Set App Data Remember Password: " + deviceStore.isRememberPassword());
            value &= 0x1d;
        }
        if (deviceStore.isTouchId()) {
            Logger.logInfo("Response", "Set App Data Touch ID: " + deviceStore.isTouchId());
            value |= 4;
        } else if (!deviceStore.isTouchId()) {
            Logger.logInfo("Response", "Set App Data Touch ID: " + deviceStore.isTouchId());
            value &= 0x1b;
        }
        if (deviceStore.isInactivityEnabled()) {
            Logger.logInfo("Response", "Set App Data Inactivity Timeout: " + deviceStore.isInactivityEnabled());
            value |= 8;
        } else if (!deviceStore.isInactivityEnabled()) {
            Logger.logInfo("Response", "Set App Data Inactivity Timeout: " + deviceStore.isInactivityEnabled());
            value &= 0x17;
        }
        if (deviceStore.isReadOnly()) {
            Logger.logInfo("Response", "Set App Data Read Only: " + deviceStore.isReadOnly());
            value |= 0x10;
        } else if (!deviceStore.isReadOnly()) {
            Logger.logInfo("Response", "Set App Data Read Only: " + deviceStore.isReadOnly());
            value &= 0xf;
        }

        // The second byte is 1 normally and 0 after creating a password, so the example above is
        // sent as {0x15, 0x01}.
        byte[] sendBytes = {(byte) value, (byte) (!isNewPassword ? 1 : 0)};
        Logger.logInfo("Response", "generateSetAppDataCommandValue : " + SecurityUtils.bytesToHex(sendBytes));
        return sendBytes;
    }

    @Override
    public boolean handleDeleteAll(final String address, byte[] data) {
        if (isShort(data, 2)) {
            return false;
        }
        Logger.logInfo("Response", "commandDeleteAll: " + data[1]);
        if (data[1] == 4) {
            SecurityUtils.showAlert(getString(R.string.Alert_Adminstrator_Title), getString(R.string.Message_DeleteAll_Failed), null, false, context);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    new ServerLogTask(PreferenceStore.getString(context, "STR_USERNAME"), scanQueueService.getDevices().get(scanQueueService.indexOfDevice(address, null)).getSerialNumber(), address, getResources().getString(R.string.Message_Reset_Failed_To_Drive), ServerConfig.operationUnlockAdmin).sendLog();
                }
            }).start();
        } else if (data[1] == 0) {
            devices.get(scanQueueService.indexOfDevice(address, null)).setReady(true);
            devices.get(scanQueueService.indexOfDevice(address, null)).setInProgress(false);
            refreshDeviceItem(scanQueueService.indexOfDevice(address, null));
            Logger.logWarning("Response", "SUCCESS");
            devices.get(scanQueueService.indexOfDevice(address, null)).setReady(true);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    new ServerLogTask(PreferenceStore.getString(context, "STR_USERNAME"), scanQueueService.getDevices().get(scanQueueService.indexOfDevice(address, null)).getSerialNumber(), address, getString(R.string.Drive_Wiped_Out), ServerConfig.operationUnlockAdmin).sendLog();
                }
            }).start();
            SecurityUtils.showAlert(getResources().getString(R.string.Alert_Adminstrator_Title), getString(R.string.Drive_Need_Provision), null, false, context);
        } else {
            Logger.logInfo("Response", "ERROR : Unknown, Code : " + data[0]);
        }
        return false;
    }

    @Override
    public boolean handleAuthenticate(String address, byte[] data) {
        if (isShort(data, 2)) {
            return false;
        }
        if (!firstKeyMatchesDrive(pendingCommands.get(address), address)) {
            if (data[1] == 4) {
                devices.get(scanQueueService.indexOfDevice(address, null)).setReady(true);
                devices.get(scanQueueService.indexOfDevice(address, null)).setInProgress(false);
                refreshDeviceItem(scanQueueService.indexOfDevice(address, null));
                devices.get(scanQueueService.indexOfDevice(address, null)).setStatusBytes(data);
                refreshDeviceAdapter();
                scanQueueService.broadcastProgress("com.renranor.datalock_bt.ACTION_UPDATE_UI_UNLOCK_PWD_SCREEN", false, getString(R.string.unlocking_device));
                scanQueueService.broadcastProgress("com.renranor.datalock_bt.ACTION_UPDATE_UI_AUTHENTICATE_SCREEN", false, getString(R.string.authenticating_device));
                SecurityUtils.showAlert(getResources().getString(R.string.Title_Authenticate), getString(R.string.Message_Failed_Authenticate_Drive), null, false, context);

                final ServerLogTask task = new ServerLogTask(PreferenceStore.getString(context, "STR_USERNAME"), scanQueueService.getDevices().get(scanQueueService.indexOfDevice(address, null)).getSerialNumber(), address, getString(R.string.Message_Failed_Authenticate_Drive), ServerConfig.operationAuthenticate);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        task.sendLog();
                    }
                }).start();
            } else if (scanQueueService.indexOfDevice(address, null) != -1 && data[1] == 0) {
                Logger.logWarning("Response", "SUCCESS");
                // A required reset wins over a password change. Both need a stored, non-empty
                // admin password.
                if (PreferenceStore.getBoolean(context, "BOOL_DRIVE_RESET_REQUIRED_" + address)) {
                    if (PreferenceStore.getString(context, "STR_DRIVE_ADMIN_PASSWORD_" + address) != null
                            && PreferenceStore.getString(context, "STR_DRIVE_ADMIN_PASSWORD_" + address).length() > 0) {
                        int counter = devices.get(scanQueueService.indexOfDevice(address, null)).incrementCounter(context, context.getResources().getString(R.string.app_name_bt));
                        scanQueueService.secureResetDevice(address, devices.get(scanQueueService.indexOfDevice(address, null)).getDeviceId(), devices.get(scanQueueService.indexOfDevice(address, null)).getHardwareVersion(), counter, false);
                        devices.get(scanQueueService.indexOfDevice(address, null)).setAdminSession(true);
                    }
                } else if (CreatePasswordActivity.getInstance() == null && ChangePasswordActivity.getInstance() == null
                        && PreferenceStore.getString(context, "STR_DRIVE_ADMIN_PASSWORD_" + address) != null
                        && PreferenceStore.getString(context, "STR_DRIVE_ADMIN_PASSWORD_" + address).length() > 0) {
                    devices.get(scanQueueService.indexOfDevice(address, null)).setAdminSession(true);
                    // changingUserPassword stops the change from being sent twice;
                    // handleChangePassword clears it.
                    if (devices.get(scanQueueService.indexOfDevice(address, null)).isAdminSession() && !devices.get(scanQueueService.indexOfDevice(address, null)).isChangingUserPassword()) {
                        int counter = devices.get(scanQueueService.indexOfDevice(address, null)).incrementCounter(context, context.getResources().getString(R.string.app_name_bt));
                        scanQueueService.secureChangePassword(address, PreferenceStore.getString(context, "STR_DRIVE_USER_PASSWORD_" + address), devices.get(scanQueueService.indexOfDevice(address, null)).getHardwareVersion(), "" + counter, false, false);
                        devices.get(scanQueueService.indexOfDevice(address, null)).setChangingUserPassword(true);
                    }
                }
                devices.get(scanQueueService.indexOfDevice(address, null)).setStatusBytes(data);
                refreshDeviceAdapter();
                scanQueueService.broadcastProgress("com.renranor.datalock_bt.ACTION_UPDATE_UI_AUTHENTICATE_SCREEN", false, getString(R.string.authenticating_device));
                scanQueueService.broadcastProgress("com.renranor.datalock_bt.ACTION_UPDATE_UI_UNLOCK_PWD_SCREEN", false, getString(R.string.unlocking_device));
            } else {
                Logger.logInfo("Response", "ERROR : Unknown, Code : " + data[0]);
            }
        } else if (scanQueueService.indexOfDevice(address, null) != -1 && data[1] == 0) {
            devices.get(scanQueueService.indexOfDevice(address, null)).setConnected(true);
            // The first key by map order is applied; its reply handler removes it and the map
            // callback carries on.
            if (pendingCommands.size() > 0 && pendingCommands.get(address) != null && pendingCommands.get(address).size() > 0) {
                Logger.logInfo("Response", "commandAuthenticate: " + pendingCommands.get(address).keyAt(0));
                devices.get(scanQueueService.indexOfDevice(address, null)).setStatusBytes(data);
                refreshDeviceAdapter();
                applyPendingCommand(pendingCommands.get(address).keyAt(0));
            }
        } else if (scanQueueService.indexOfDevice(address, null) != -1 && data[1] == 4) {
            scanQueueService.onCommandComplete(address, false);
            devices.get(scanQueueService.indexOfDevice(address, null)).setSessionActive(true);
            devices.get(scanQueueService.indexOfDevice(address, null)).setUnlockComplete(true);
            devices.get(scanQueueService.indexOfDevice(address, null)).setProcessComplete(true);
            SecurityUtils.showAlert("Drive Provisioning Failed", "Authentication failed.", "OK", false, this);
        }
        return false;
    }

    @Override
    public boolean handleInactivityTimeoutSet(final String address, byte[] data) {
        if (isShort(data, 2)) {
            return false;
        }
        if (data[1] == 0) {
            DeviceLockManager.getInstance(context, address).setInactivityEnabled(false);
            if (SettingsActivity.getInstance() != null) {
                SettingsActivity.getInstance().onResume();
            }
            scanQueueService.broadcastProgress("com.renranor.datalock_bt.ACTION_UPDATE_UI_AUTOLOCK_SCREEN", false, getString(R.string.writing));
            broadcastStatusUpdated(address);
        }
        return false;
    }

    @Override
    public boolean handleUnlockKeypadCounter(final String address, byte[] data) {
        if (isShort(data, 2)) {
            return false;
        }
        if (data[1] == 0 && pendingCommands.get(address) != null && pendingCommands.get(address).containsKey("AllowedOfflineUnlocksNumber/" + address)) {
            final String keypadUnlockCount = pendingCommands.get(address).get("AllowedOfflineUnlocksNumber/" + address);
            if (keypadUnlockCount != null && keypadUnlockCount.equals("0")) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        new ServerLogTask(PreferenceStore.getString(context, "STR_USERNAME"), scanQueueService.getDevices().get(scanQueueService.indexOfDevice(address, null)).getSerialNumber(), address, getString(R.string.Message_Keypad_Unlock_Disable), ServerConfig.operationUnlockAdmin).sendLog();
                    }
                }).start();
                SecurityUtils.showAlert(getResources().getString(R.string.Alert_Adminstrator_Title), getString(R.string.Message_Keypad_Unlock_Disable), null, false, context);
            } else if (keypadUnlockCount == null || !keypadUnlockCount.equals("-1")) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        new ServerLogTask(PreferenceStore.getString(context, "STR_USERNAME"), scanQueueService.getDevices().get(scanQueueService.indexOfDevice(address, null)).getSerialNumber(), address, String.format(getString(R.string.Message_Keypad_Unlock_Counter), keypadUnlockCount), ServerConfig.operationUnlockAdmin).sendLog();
                    }
                }).start();
                SecurityUtils.showAlert(getResources().getString(R.string.Alert_Adminstrator_Title), String.format(getString(R.string.Message_Keypad_Unlock_Counter), keypadUnlockCount), null, false, context);
            } else {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        new ServerLogTask(PreferenceStore.getString(context, "STR_USERNAME"), scanQueueService.getDevices().get(scanQueueService.indexOfDevice(address, null)).getSerialNumber(), address, getString(R.string.Message_Keypad_Unlock_Enable), ServerConfig.operationUnlockAdmin).sendLog();
                    }
                }).start();
                SecurityUtils.showAlert(getResources().getString(R.string.Alert_Adminstrator_Title), getString(R.string.Message_Keypad_Unlock_Enable), null, false, context);
            }
            pendingCommands.get(address).remove("AllowedOfflineUnlocksNumber/" + address);
        }
        return false;
    }

    public boolean hasBluetoothLe() {
        return getPackageManager().hasSystemFeature("android.hardware.bluetooth_le");
    }

    @Override
    public boolean handleScanScreenUpdate(Context context, Intent intent) {
        boolean showProgress = intent.getBooleanExtra("com.renranor.datalock_bt.EXTRA_UI_COMPONENT_PROGRESS_DIALOG", false);
        String message = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_UI_COMPONENT_PROGRESS_DIALOG_MESSAGE");
        if (showProgress) {
            progressDialog.setMessage(message);
            progressDialog.setCancelable(false);
            progressDialog.show();
        } else {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            deviceAdapter.mItemManger.closeAllItems();
        }
        if ("com.renranor.datalock_admin.ACTION_CLOSEOTHERAPPS".equals(intent.getAction())
                || "com.renranor.datalock_plus.ACTION_CLOSEOTHERAPPS".equals(intent.getAction())) {
            finish();
        }
        return false;
    }

    // Reports a drive operation to the server
    public class ServerLogTask {

        String userName;
        String serialNumber;
        String driveAddress;
        String logMessage;
        String operationName;

        public ServerLogTask(String userName, String serialNumber, String driveAddress, String logMessage, String operationName) {
            this.userName = userName;
            this.serialNumber = serialNumber;
            this.driveAddress = driveAddress;
            this.logMessage = logMessage;
            this.operationName = operationName;
        }

        public void sendLog() {
            if (!NetworkUtils.isNetworkAvailable(getApplicationContext()) && isActive) {
                return;
            }
            String tagStringReq = ServerConfig.checkDriveStatusTag;

            // Get location details
            LatLng location = PreferenceStore.getLocation(context);

            try {
                // Only spaces in the status text are escaped, as %20, while the login is fully
                // URI-encoded.
                String url = ServerConfig.operationLogUrl +
                        "login=" + Uri.encode(userName) +
                        "&driveHash=" + SecurityUtils.sha1Hex("UAC_DI_1_0|" + serialNumber) +
                        "&operationName=" + operationName +
                        "&lat=" + location.latitude +
                        "&long=" + location.longitude +
                        "&operationStatus=" + logMessage.replace(" ", "%20") +
                        "&clientAppCode=" + ServerConfig.clientAppCode +
                        "&security=" + ServerConfig.securityVersion;
                Logger.logInfo("Response", url);
                CheckDomainRequest strReq = new CheckDomainRequest(0, url, new AnswerListener() {
                    @Override
                    public void onResponse(String response) {
                        SecurityUtils.retryCount = 0;
                        // A successful reset report marks the drive ready and idle again.
                        if (operationName.equals(ServerConfig.operationReset)) {
                            devices.get(findDeviceIndexByAddress(driveAddress)).setReady(true);
                            devices.get(findDeviceIndexByAddress(driveAddress)).setInProgress(false);
                            refreshDeviceItem(findDeviceIndexByAddress(driveAddress));
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // handleConnectionError may offer a retry that sends the same report
                        // again.
                        SecurityUtils.handleConnectionError(DeviceScanActivity.this, error, new ErrorCallback() {
                            @Override
                            public void onRetry() {
                                sendLog();
                            }
                        });
                    }
                }) {
                    @Override
                    public Map<String, String> getHeaders() {
                        Map<String, String> headers = new HashMap<>();
                        headers.put("Authorization", "Bearer " + LoginActivity.accessToken);
                        return headers;
                    }
                };

                AppController.getInstance().addToRequestQueueWithTag(strReq, tagStringReq);
            } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    // Requests the drive's server-side settings
    private class DriveInfoRequest {

        String login;
        String serialNumber;
        String driveAddress;
        String latitude;
        String longitude;
        String countryCode;
        String ipAddress;

        public DriveInfoRequest(String username, String password, String serialNumber, String driveAddress, String lat, String lng, String countryCode, String ipAddress) {
            this.login = username;
            this.serialNumber = serialNumber;
            this.driveAddress = driveAddress;
            this.latitude = lat;
            this.longitude = lng;
            this.countryCode = countryCode;
            this.ipAddress = ipAddress;
        }

        /**
         * Marks the drive as checked with the server, then reads each top-level node's flags and
         * passwords. Policies are queued only when no admin unlock is required and no user
         * password came back. The flags are then saved, and either the policy chain starts or
         * processDrivePasswords runs.
         */
        private void parseDriveSettings(String response, String deviceAddress, String serialNumber) {
            Logger.logDebug("RELATED TO API", "Drive status received");

            // Recorded before parsing, so the flag is set even if parsing throws.
            PreferenceStore.putBoolean(context, "BOOL_IS_SERVER_CALLED_ON_DISCOVERED_" + deviceAddress, true);
            XmlParser xmlParser = new XmlParser();
            NodeList nl = xmlParser.parseXml(response).getChildNodes();

            boolean isAdminUnlockRequired = false;
            boolean isAllowUnlock = false;
            boolean isDriveResetRequired = false;
            boolean isOfflineMode = false;
            int remainingKeypadUnlock = 0;
            String DriveAdminPassword = "";
            String DriveUserPassword = "";

            for (int i = 0; i < nl.getLength(); i++) {
                isAdminUnlockRequired = xmlParser.getChildText((Element) nl.item(i), "AdminUnlockRequired").equalsIgnoreCase("true");
                isAllowUnlock = xmlParser.getChildText((Element) nl.item(i), "AllowUnlock").equalsIgnoreCase("true");
                isDriveResetRequired = xmlParser.getChildText((Element) nl.item(i), "DriveResetRequired").equalsIgnoreCase("true");
                isOfflineMode = xmlParser.getChildText((Element) nl.item(i), "OfflineMode").equalsIgnoreCase("true");
                DriveAdminPassword = xmlParser.getChildText((Element) nl.item(i), "DriveAdminPassword");
                DriveUserPassword = xmlParser.getChildText((Element) nl.item(i), "DriveUserPassword");

                // If several top-level nodes exist, the last node's flags and passwords are the
                // ones saved below.
                if (!isAdminUnlockRequired && (DriveUserPassword == null || DriveUserPassword.length() == 0)) {
                    if (pendingCommands.get(deviceAddress) == null) {
                        pendingCommands.put(deviceAddress, new ObservableArrayMap<String, String>());
                    }

                    // Each policy is queued only when it is present, non-empty and not already
                    // queued. pendingKeys keeps the first one queued, in this order of checks.
                    if (xmlParser.getChildText((Element) nl.item(i), "AllowedOfflineUnlocksNumber") != null && hasNodeValue(xmlParser, nl, i, "AllowedOfflineUnlocksNumber") && !hasPendingKey(deviceAddress, "AllowedOfflineUnlocksNumber/" + deviceAddress)) {
                        int deviceIndex = scanQueueService.indexOfDevice(deviceAddress, null);
                        if (isOfflineMode && devices.get(deviceIndex).getPin().equals("8") || devices.get(deviceIndex).getPin().equals("9")) {
                            remainingKeypadUnlock = Integer.parseInt(xmlParser.getChildText((Element) nl.item(i), "AllowedOfflineUnlocksNumber"));
                            pendingCommands.get(deviceAddress).put("AllowedOfflineUnlocksNumber/" + deviceAddress, xmlParser.getChildText((Element) nl.item(i), "AllowedOfflineUnlocksNumber"));
                            if (pendingKeys.get(deviceAddress) == null) {
                                pendingKeys.put(deviceAddress, "AllowedOfflineUnlocksNumber/" + deviceAddress);
                            }
                        }
                    }

                    if (xmlParser.getChildText((Element) nl.item(i), "InactivityAutolock") != null && hasNodeValue(xmlParser, nl, i, "InactivityAutolock") && !hasPendingKey(deviceAddress, "InactivityAutolock/" + deviceAddress)) {
                        pendingCommands.get(deviceAddress).put("InactivityAutolock/" + deviceAddress, xmlParser.getChildText((Element) nl.item(i), "InactivityAutolock"));
                        if (pendingKeys.get(deviceAddress) == null) {
                            pendingKeys.put(deviceAddress, "InactivityAutolock/" + deviceAddress);
                        }
                    }

                    if (xmlParser.getChildText((Element) nl.item(i), "IsReadOnly") != null && hasNodeValue(xmlParser, nl, i, "IsReadOnly") && !hasPendingKey(deviceAddress, "IsReadOnly/" + deviceAddress)) {
                        pendingCommands.get(deviceAddress).put("IsReadOnly/" + deviceAddress, xmlParser.getChildText((Element) nl.item(i), "IsReadOnly"));
                        if (pendingKeys.get(deviceAddress) == null) {
                            pendingKeys.put(deviceAddress, "IsReadOnly/" + deviceAddress);
                        }
                    }

                    if (xmlParser.getChildText((Element) nl.item(i), "LockOverrideMode") != null && hasNodeValue(xmlParser, nl, i, "LockOverrideMode") && !hasPendingKey(deviceAddress, "LockOverrideMode/" + deviceAddress)) {
                        int deviceIndex = scanQueueService.indexOfDevice(deviceAddress, null);
                        if (devices.get(deviceIndex).getPin().equals("8") || devices.get(deviceIndex).getPin().equals("9")) {
                            pendingCommands.get(deviceAddress).put("LockOverrideMode/" + deviceAddress, xmlParser.getChildText((Element) nl.item(i), "LockOverrideMode"));
                            if (pendingKeys.get(deviceAddress) == null) {
                                pendingKeys.put(deviceAddress, "LockOverrideMode/" + deviceAddress);
                            }
                        }
                    }

                    if (xmlParser.getChildText((Element) nl.item(i), "ProhibitRememberPassword") != null && hasNodeValue(xmlParser, nl, i, "ProhibitRememberPassword") && !hasPendingKey(deviceAddress, "ProhibitRememberPassword/" + deviceAddress)) {
                        pendingCommands.get(deviceAddress).put("ProhibitRememberPassword/" + deviceAddress, xmlParser.getChildText((Element) nl.item(i), "ProhibitRememberPassword"));
                        if (pendingKeys.get(deviceAddress) == null) {
                            pendingKeys.put(deviceAddress, "ProhibitRememberPassword/" + deviceAddress);
                        }
                    }

                    if (xmlParser.getChildText((Element) nl.item(i), "ProhibitTouchFaceID") != null && hasNodeValue(xmlParser, nl, i, "ProhibitTouchFaceID") && !hasPendingKey(deviceAddress, "ProhibitTouchFaceID/" + deviceAddress)) {
                        pendingCommands.get(deviceAddress).put("ProhibitTouchFaceID/" + deviceAddress, xmlParser.getChildText((Element) nl.item(i), "ProhibitTouchFaceID"));
                        if (pendingKeys.get(deviceAddress) == null) {
                            pendingKeys.put(deviceAddress, "ProhibitTouchFaceID/" + deviceAddress);
                        }
                    }

                    if (xmlParser.getChildText((Element) nl.item(i), "RmEnforced") != null && hasNodeValue(xmlParser, nl, i, "RmEnforced") && !hasPendingKey(deviceAddress, "RmEnforced/" + deviceAddress)) {
                        pendingCommands.get(deviceAddress).put("RmEnforced/" + deviceAddress, xmlParser.getChildText((Element) nl.item(i), "RmEnforced"));
                        if (pendingKeys.get(deviceAddress) == null) {
                            pendingKeys.put(deviceAddress, "RmEnforced/" + deviceAddress);
                        }
                    }

                    if (xmlParser.getChildText((Element) nl.item(i), "StepAwayAutolock") != null && hasNodeValue(xmlParser, nl, i, "StepAwayAutolock") && !hasPendingKey(deviceAddress, "StepAwayAutolock/" + deviceAddress)) {
                        pendingCommands.get(deviceAddress).put("StepAwayAutolock/" + deviceAddress, xmlParser.getChildText((Element) nl.item(i), "StepAwayAutolock"));
                        if (pendingKeys.get(deviceAddress) == null) {
                            pendingKeys.put(deviceAddress, "StepAwayAutolock/" + deviceAddress);
                        }
                    }
                }
            }
            Logger.logInfo("From API", "AdminUnlockRequired : " + isAdminUnlockRequired);
            Logger.logInfo("From API", "AllowUnlock : " + isAllowUnlock);
            Logger.logInfo("From API", "DriveResetRequired : " + isDriveResetRequired);
            Logger.logInfo("From API", "OfflineMode : " + isOfflineMode);
            Logger.logInfo("From API", "DriveAdminPassword : ***");
            Logger.logInfo("From API", "DriveUserPassword : ***");
            PreferenceStore.saveDriveSettings(context, deviceAddress, isAdminUnlockRequired, isAllowUnlock, isDriveResetRequired, isOfflineMode, DriveAdminPassword, DriveUserPassword);
            // Set the last known number of keypad unlocks
            if (PreferenceStore.getBoolean(context, "BOOL_OFFLINE_MODE_")) {
                // The saved counter is the keypad value parsed above, or 0 when none was queued.
                PreferenceStore.putInt(context, "OFFLINE_UNLOCK_COUNTER" + deviceAddress, remainingKeypadUnlock);
            }
            // When InactivityAutolock is not the first key, the drive is authenticated and
            // handleAuthenticate applies keyAt(0). When it is first, that in-app setting is
            // applied directly, and removing its key starts the rest.
            if (pendingCommands.get(deviceAddress) != null && pendingCommands.get(deviceAddress).size() > 0) {
                setupMapListener(deviceAddress);
                devices.get(scanQueueService.indexOfDevice(deviceAddress, null)).setLastStatus(getResources().getString(R.string.Admin_ScanDevice_Title).replace("Drives", "Drive") + "...");
                refreshDeviceItem(scanQueueService.indexOfDevice(deviceAddress, null));
                int counter = devices.get(scanQueueService.indexOfDevice(deviceAddress, null)).incrementCounter(context, context.getResources().getString(R.string.app_name_bt));
                if (!pendingKeys.get(deviceAddress).equals("InactivityAutolock/" + deviceAddress)) {
                    scanQueueService.secureAuthenticate(deviceAddress, devices.get(scanQueueService.indexOfDevice(deviceAddress, null)).getHardwareVersion(), "" + counter, PreferenceStore.getString(context, "STR_DRIVE_ADMIN_PASSWORD_" + deviceAddress), true, false);
                } else {
                    applyPendingCommand(pendingKeys.get(deviceAddress));
                }
            } else {
                devices.get(scanQueueService.indexOfDevice(deviceAddress, null)).setLastStatus(getResources().getString(R.string.Admin_ScanDevice_Title).replace("Drives", "Drive") + "...");
                refreshDeviceItem(scanQueueService.indexOfDevice(deviceAddress, null));
                processDrivePasswords(deviceAddress);
            }
        }

        /**
         * Queries the drive-status URL with the hashed serial, location, country code and IP; the
         * reply goes to parseDriveSettings.
         */
        public void requestDriveInfo() {
            String tagStringReq = ServerConfig.checkDriveStatusTag;
            try {
                String url = ServerConfig.checkDriveStatusUrl +
                        "login=" + Uri.encode(login) +
                        "&driveHash=" + SecurityUtils.sha1Hex("UAC_DI_1_0|" + serialNumber) +
                        "&lat=" + latitude +
                        "&long=" + longitude +
                        "&countryCode=" + countryCode +
                        "&ipaddress=" + ipAddress +
                        "&clientAppCode=" + ServerConfig.clientAppCode +
                        "&security=" + ServerConfig.securityVersion;

                CheckDomainRequest strReq = new CheckDomainRequest(0, url, new AnswerListener() {
                    @Override
                    public void onResponse(String response) {
                        SecurityUtils.retryCount = 0;
                        parseDriveSettings(response, driveAddress, serialNumber);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On error, the drive is marked ready and idle around the retry offer from
                        // handleConnectionError.
                        devices.get(findDeviceIndexByAddress(driveAddress)).setReady(true);
                        SecurityUtils.handleConnectionError(DeviceScanActivity.this, error, new ErrorCallback() {
                            @Override
                            public void onRetry() {
                                requestDriveInfo();
                            }
                        });
                        devices.get(findDeviceIndexByAddress(driveAddress)).setReady(true);
                        devices.get(scanQueueService.indexOfDevice(driveAddress, null)).setInProgress(false);
                        refreshDeviceItem(scanQueueService.indexOfDevice(driveAddress, null));
                    }
                }) {
                    @Override
                    public Map<String, String> getHeaders() {
                        Map<String, String> headers = new HashMap<>();
                        headers.put("Authorization", "Bearer " + LoginActivity.accessToken);
                        return headers;
                    }
                };

                AppController.getInstance().addToRequestQueueWithTag(strReq, tagStringReq);
            } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    // Reads the GATT services and enables notifications on the drive's characteristic
    private class ServiceDiscoveryTask extends AsyncTask<String, Void, Void> {

        int index = -1;
        String address = "";

        @Override
        protected Void doInBackground(String... params) {
            address = params[0];
            index = Integer.parseInt(params[1]);
            try {
                // Any exception while collecting is printed, and onPostExecute still runs.
                storeServiceCharacteristics(scanQueueService.getSupportedGattServices(address), address);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (index > -1 && address.length() > 0) {
                try {
                    // NOTIFY_CHARACTERISTIC[0] picks the service position and [1] the
                    // characteristic within it, matching the layout built by
                    // storeServiceCharacteristics. Exceptions, such as an index beyond a short
                    // list, are printed.
                    if (devices.size() > index && devices.get(index).getGattServices().size() > 0) {
                        BluetoothGattCharacteristic characteristic = devices.get(index)
                                .getGattServices().get(GattConstants.NOTIFY_CHARACTERISTIC[0])
                                .get(GattConstants.NOTIFY_CHARACTERISTIC[1]);
                        scanQueueService.enableNotification(characteristic, true, address);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
}
