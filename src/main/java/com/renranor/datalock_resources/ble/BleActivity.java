/*
 * Base activity for Bluetooth LE screens: it gives every DeviceCommands handler a default that
 * returns false, and runs a permission and adapter check before calling onBleSatisfied.
 * checkBleRequirement is the entry point, and each pass does one of three things: it requests
 * runtime permissions (code 111), asks the user to turn Bluetooth on (code 114), or reports
 * success. The answers arrive in onRequestPermissionsResult and onActivityResult, which call
 * checkBleRequirement again. The check therefore repeats until everything is in place, the user
 * declines, or Bluetooth is absent. A static application context and a native library are set up
 * separately through initialize.
 */
package com.renranor.datalock_resources.ble;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.renranor.datalock_resources.commands.DeviceCommands;
import com.renranor.datalock_resources.utils.Logger;

public abstract class BleActivity extends AppCompatActivity implements DeviceCommands {

    /**
     * Used below Android 10, where the Android 12 Bluetooth permissions do not apply.
     */
    private static final String[] locationPermission = {Manifest.permission.ACCESS_FINE_LOCATION};
    /**
     * Used on Android 10 and 11; checkBleRequirement chooses between the two location arrays by
     * SDK level.
     */
    private static final String[] locationPermissionQ = {Manifest.permission.ACCESS_FINE_LOCATION};
    /**
     * Android 12 and later need all three granted before the adapter is checked.
     */
    private static final String[] blePermissions = {
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * Static, so it outlives any single activity; it is null until initialize runs, and
     * getAppContext returns it as is.
     */
    public static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    public static void initialize(Context application) {
        appContext = application;

        // System.loadLibrary throws UnsatisfiedLinkError if no library of this name is packaged,
        // so in that case initialize fails after appContext is already set. Loading the library
        // again in the same class loader has no further effect.
        System.loadLibrary("dbte");
    }

    /**
     * Each DeviceCommands method in this class returns false without acting; a subclass overrides
     * the ones its screen handles and keeps false for the rest.
     */
    @Override
    public boolean handleStartCreatePasswordAdmin(String address, boolean value) {
        return false;
    }

    @Override
    public boolean handleSetRemoteEnforced(String address, byte[] data) {
        return false;
    }

    @Override
    public boolean handleSecureFinish(String address, byte[] data, String response) {
        return false;
    }

    @Override
    public boolean handleChangePassword(String address, byte[] data) {
        return false;
    }

    @Override
    public boolean handleReadOnlySet(String address, byte[] data) {
        return false;
    }

    @Override
    public boolean handleCurrentCommand(Context context, Intent intent) {
        return false;
    }

    @Override
    public boolean handleSetAppData(String address, byte[] data) {
        return false;
    }

    @Override
    public boolean handleProvisionFailed(String address) {
        return false;
    }

    @Override
    public boolean handleStartCheckingDeviceId(String address) {
        return false;
    }

    @Override
    public boolean handleAppendArgument(String address, byte[] data) {
        return false;
    }

    @Override
    public boolean handleGetLastAuth(String address, byte[] data) {
        return false;
    }

    @Override
    public boolean handleStartChangingName(String address) {
        return false;
    }

    @Override
    public boolean handleFactoryReset(String address, byte[] data) {
        return false;
    }

    @Override
    public boolean handleDeleteAll(String address, byte[] data) {
        return false;
    }

    /**
     * The key-based data methods, like the address-based handlers, also default to false.
     */
    @Override
    public boolean persistData(String key, byte[] data) {
        return false;
    }

    @Override
    public boolean handleGetRole(String address, byte[] data) {
        return false;
    }

    @Override
    public boolean handleSetNickname(String address, byte[] data) {
        return false;
    }

    @Override
    public boolean handleGattDisconnected(Context context, Intent intent) {
        return false;
    }

    @Override
    public boolean handleGattConnected(Context context, Intent intent) {
        return false;
    }

    @Override
    public boolean handleStepAway(String address, byte[] data) {
        return false;
    }

    @Override
    public boolean handleUnlockKeypadCounter(String address, byte[] data) {
        return false;
    }

    @Override
    public boolean handleInactivityTimeoutGet(String address, String encryptedResponse, String decryptedResponse, byte[] data) {
        return false;
    }

    @Override
    public boolean handleLock(Context context, String address, byte[] data) {
        return false;
    }

    @Override
    public boolean encryptData(String key, byte[] data, String tag) {
        return false;
    }

    @Override
    public boolean handleStepAwayAction(Context context, Intent intent) {
        return false;
    }

    @Override
    public boolean sendData(String key, byte[] data) {
        return false;
    }

    @Override
    public boolean handleKeyGenerate(String address, byte[] data, String response) {
        return false;
    }

    @Override
    public boolean handlePlainData(Context context, Intent intent, byte[] data) {
        return false;
    }

    @Override
    public boolean handleDeviceId(String address, byte[] data, String response, boolean flag) {
        return false;
    }

    @Override
    public boolean handlePackageDescription(String address, byte[] data) {
        return false;
    }

    @Override
    public boolean handleSecureStart(String address, byte[] data, String response) {
        return false;
    }

    @Override
    public boolean handleSerialNumber(String address, byte[] data) {
        return false;
    }

    @Override
    public boolean handleFirmwareVersion(String address, byte[] data) {
        return false;
    }

    @Override
    public boolean handleServicesDiscovered(Context context, Intent intent) {
        return false;
    }

    @Override
    public boolean handleSerialNumberLong(String address, byte[] data) {
        return false;
    }

    @Override
    public boolean handleGetAppData(String address, byte[] data) {
        return false;
    }

    @Override
    public boolean handleScanResult(Context context, Intent intent) {
        return false;
    }

    @Override
    public boolean handleSecureQuery(String address, byte[] data, String response) {
        return false;
    }

    /**
     * The state argument is ignored here; overriders receive it alongside the broadcast intent.
     */
    @Override
    public boolean handleAdapterStateChanged(Context context, Intent intent, int state) {
        return false;
    }

    @Override
    public boolean handleUnlock(String address, byte[] data) {
        return false;
    }

    @Override
    public boolean tryData(String key, byte[] data) {
        return false;
    }

    @Override
    public boolean handleDecryptedData(Context context, Intent intent, byte[] data) {
        return false;
    }

    @Override
    public boolean handleAuthenticate(String address, byte[] data) {
        return false;
    }

    @Override
    public boolean handleInactivityTimeoutSet(final String address, final byte[] data) {
        return false;
    }

    @Override
    public boolean exportData(final String key, final byte[] data) {
        return false;
    }

    @Override
    public boolean handleScanScreenUpdate(final Context context, final Intent intent) {
        return false;
    }

    @Override
    public boolean storePayload(String key, byte[] data) {
        return false;
    }

    @Override
    public boolean processData(String key, byte[] data) {
        return false;
    }

    @Override
    public boolean handleNoOperation(String address, byte[] data) {
        return false;
    }

    @Override
    public boolean handleReadResponse(String address, byte[] data, String response) {
        return false;
    }

    @Override
    public boolean readNickname(String address, byte[] data) {
        return false;
    }

    @Override
    public boolean updatePurgeDelay(String address, byte[] data) {
        return false;
    }

    /**
     * Last of the defaults; nothing in this class calls any of these handlers itself.
     */
    @Override
    public boolean handlePairing(String address, byte[] data) {
        return false;
    }

    /**
     * Does one thing per call: it requests permissions, lets ensureBluetoothEnabled prompt or
     * fail, or calls onBleSatisfied. Callers need not track progress, because each callback simply
     * calls this method again.
     */
    protected void checkBleRequirement() {
        Logger.logInfo("DataLockApplication", "checkBleRequirement()");
        // Only chooses which location array to use below Android 12; from Android 12 on it is not
        // read.
        boolean useQLocation = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            useQLocation = true; // Always true for Android 10+
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Android 12+
            if (!hasPermissions(blePermissions)) {
                Logger.logInfo("DataLockApplication", "requestPermissions");
                // Code 111 routes the answer to onRequestPermissionsResult, which reruns this
                // check if nothing was denied.
                ActivityCompat.requestPermissions(this, blePermissions, 111);
            } else if (!ensureBluetoothEnabled()) {
                // ensureBluetoothEnabled has already shown a toast or launched the enable prompt.
                // The flow resumes in onActivityResult with code 114, or stops if Bluetooth is
                // unsupported.
                Logger.logInfo("DataLockApplication", "On bluetooth");
            } else {
                onBleSatisfied();
            }
        } else {
            // Android 11 and below
            if (!hasPermissions(useQLocation ? locationPermissionQ : locationPermission)) {
                Logger.logInfo("DataLockApplication", "requestPermissions");
                ActivityCompat.requestPermissions(this, useQLocation ? locationPermissionQ : locationPermission, 111);
            } else if (!ensureBluetoothEnabled()) {
                Logger.logInfo("DataLockApplication", "On bluetooth");
            } else {
                onBleSatisfied();
            }
        }
    }

    /**
     * Returns true only when an adapter exists and is on; each false result has a side effect the
     * caller relies on.
     */
    public boolean ensureBluetoothEnabled() {
        // getSystemService returns null on devices without Bluetooth, which have no adapter either.
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();

        // Check if Bluetooth is supported on the device
        if (bluetoothAdapter == null) {
            Logger.logInfo("DataLockApplication", "Bluetooth Not Supported");
            Toast.makeText(this, "Bluetooth Not Supported", Toast.LENGTH_SHORT).show();
            return false;
        }

        // Check if Bluetooth is enabled
        if (!bluetoothAdapter.isEnabled()) {
            Logger.logInfo("DataLockApplication", "Bluetooth OFF");
            // The enable dialog's answer comes back to onActivityResult under code 114, where
            // refusal finishes the activity.
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 114);
            return false;
        }

        // Bluetooth is enabled
        Logger.logInfo("DataLockApplication", "Bluetooth ON");
        return true;
    }

    /**
     * A null or empty array counts as granted; otherwise the first permission not granted ends the
     * loop with false.
     */
    public boolean hasPermissions(String[] permissions) {
        if (permissions != null) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) return false;
            }
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.logInfo("DataLockApplication", "onActivityResult requestCode=" + requestCode + " | resultCode=" + resultCode);

        // Codes 112 and 113 are not requested in this class; on RESULT_OK both rerun the check,
        // 112 after a 500 ms delay.
        if (requestCode == 112 && resultCode == RESULT_OK) {
            // new Handler() binds to this thread's Looper, the main thread here, so the delayed
            // check runs on the UI thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkBleRequirement();
                }
            }, 500);
        } else if (requestCode == 113 && resultCode == RESULT_OK) {
            checkBleRequirement();
        } else if (requestCode == 114) {
            if (resultCode == RESULT_OK) {
                checkBleRequirement();
            } else {
                Logger.logInfo("DataLockApplication", "Ble no");
                finish();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 111) {
            Logger.logInfo("DataLockApplication", "REQ CODED -  " + requestCode + "  SIZe  " + grantResults.length);
            boolean safeToLaunch = true;
            // With an empty grantResults the loop is skipped and safeToLaunch stays true, so
            // checkBleRequirement runs again.
            if (grantResults.length > 0) {
                int length = grantResults.length;
                int i = 0;
                // Example: results {GRANTED, DENIED, GRANTED} stop at i = 1 with safeToLaunch
                // false, and the third entry is never read.
                while (true) {
                    if (i >= length) {
                        break;
                    }
                    int result = grantResults[i];
                    // One denial is enough to stop the whole flow.
                    if (result == PackageManager.PERMISSION_DENIED) {
                        Logger.logInfo("DataLockApplication", "grantResults- IF " + result);
                        safeToLaunch = false;
                        break;
                    }
                    i++;
                }
            }
            if (safeToLaunch) {
                checkBleRequirement();
            } else {
                // Denial only shows this toast; no further request is made and onBleSatisfied is
                // not reached.
                Toast.makeText(this, "Sorry! Logs wouldn't be saved", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Hook for subclasses, reached only from checkBleRequirement once permissions are granted and
     * Bluetooth is on; the base version just logs.
     */
    public void onBleSatisfied() {
        Logger.logInfo("DataLockApplication", "onBleSatisfy()");
    }
}
