package com.renranor.datalock_resources.ble;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.renranor.datalock_resources.commands.DeviceCommands;
import com.renranor.datalock_resources.utils.Logger;

/**
 * This is the base activity for Bluetooth LE screens. The permission flow runs in this order:
 * permissions, then adapter enabled, then onBleSatisfied.
 */
public abstract class BleActivity extends AppCompatActivity implements DeviceCommands {

    private static final String[] locationPermission = {Manifest.permission.ACCESS_FINE_LOCATION};
    /**
     * This array holds the same permission as locationPermission, so the Q branch currently
     * requests the same thing.
     */
    private static final String[] locationPermissionQ = {Manifest.permission.ACCESS_FINE_LOCATION};
    private static final String[] blePermissions = {
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * This is a static process-wide context and is null until initialize runs.
     */
    public static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Call this once with the application context before any native code in "dbte" is used. It
     * throws UnsatisfiedLinkError if the library cannot be loaded.
     */
    public static void initialize(Context application) {
        appContext = application;

        System.loadLibrary("dbte");
    }

    /**
     * Every DeviceCommands method in this class does nothing and returns false. A subclass must
     * override any method it relies on.
     */
    @Override
    public boolean storeBoolean(String key, boolean value) {
        return false;
    }

    @Override
    public boolean storeBytes(String key, byte[] data) {
        return false;
    }

    @Override
    public boolean storeBytesWithTag(String key, byte[] data, String tag) {
        return false;
    }

    @Override
    public boolean storeSecret(String key, byte[] data) {
        return false;
    }

    @Override
    public boolean storeKey(String key, byte[] data) {
        return false;
    }

    @Override
    public boolean sendIntent(Context context, Intent intent) {
        return false;
    }

    @Override
    public boolean storeValue(String key, byte[] data) {
        return false;
    }

    @Override
    public boolean removeEntry(String key) {
        return false;
    }

    @Override
    public boolean hasEntry(String key) {
        return false;
    }

    @Override
    public boolean writeData(String key, byte[] data) {
        return false;
    }

    @Override
    public boolean writeRecord(String key, byte[] data) {
        return false;
    }

    @Override
    public boolean deleteData(String key) {
        return false;
    }

    @Override
    public boolean saveData(String key, byte[] data) {
        return false;
    }

    @Override
    public boolean saveRecord(String key, byte[] data) {
        return false;
    }

    @Override
    public boolean persistData(String key, byte[] data) {
        return false;
    }

    @Override
    public boolean saveToken(String key, byte[] data) {
        return false;
    }

    @Override
    public boolean updateData(String key, byte[] data) {
        return false;
    }

    @Override
    public boolean dispatchIntent(Context context, Intent intent) {
        return false;
    }

    @Override
    public boolean startIntent(Context context, Intent intent) {
        return false;
    }

    @Override
    public boolean putData(String key, byte[] data) {
        return false;
    }

    @Override
    public boolean putRecord(String key, byte[] data) {
        return false;
    }

    @Override
    public boolean storeRecordWithMeta(String key, String type, String meta, byte[] data) {
        return false;
    }

    @Override
    public boolean sendMessageTo(Context context, String key, byte[] data) {
        return false;
    }

    @Override
    public boolean encryptData(String key, byte[] data, String tag) {
        return false;
    }

    @Override
    public boolean broadcastIntent(Context context, Intent intent) {
        return false;
    }

    @Override
    public boolean sendData(String key, byte[] data) {
        return false;
    }

    @Override
    public boolean signData(String key, byte[] data, String tag) {
        return false;
    }

    @Override
    public boolean sendIntentWithPayload(Context context, Intent intent, byte[] data) {
        return false;
    }

    @Override
    public boolean sendDataWithFlag(String key, byte[] data, String tag, boolean flag) {
        return false;
    }

    @Override
    public boolean transmitData(String key, byte[] data) {
        return false;
    }

    @Override
    public boolean verifyData(String key, byte[] data, String tag) {
        return false;
    }

    @Override
    public boolean decryptData(String key, byte[] data) {
        return false;
    }

    @Override
    public boolean unwrapData(String key, byte[] data) {
        return false;
    }

    @Override
    public boolean launchIntent(Context context, Intent intent) {
        return false;
    }

    @Override
    public boolean readData(String key, byte[] data) {
        return false;
    }

    @Override
    public boolean loadData(String key, byte[] data) {
        return false;
    }

    @Override
    public boolean resolveIntent(Context context, Intent intent) {
        return false;
    }

    @Override
    public boolean checkData(String key, byte[] data, String tag) {
        return false;
    }

    @Override
    public boolean startIntentForResult(Context context, Intent intent, int code) {
        return false;
    }

    @Override
    public boolean receiveData(String key, byte[] data) {
        return false;
    }

    @Override
    public boolean tryData(String key, byte[] data) {
        return false;
    }

    @Override
    public boolean sendIntentBytes(Context context, Intent intent, byte[] data) {
        return false;
    }

    @Override
    public boolean validateData(String key, byte[] data) {
        return false;
    }

    @Override
    public boolean writeFile(final String key, final byte[] data) {
        return false;
    }

    @Override
    public boolean exportData(final String key, final byte[] data) {
        return false;
    }

    @Override
    public boolean scheduleIntent(final Context context, final Intent intent) {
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
    public boolean handleNoOperation(String key, byte[] data) {
        return false;
    }

    @Override
    public boolean handleReadResponse(String key, byte[] data, String tag) {
        return false;
    }

    @Override
    public boolean readNickname(String key, byte[] data) {
        return false;
    }

    @Override
    public boolean updatePurgeDelay(String key, byte[] data) {
        return false;
    }

    @Override
    public boolean handlePairing(String key, byte[] data) {
        return false;
    }

    /**
     * Each call advances only one step. When a step is incomplete, it starts the request and
     * returns, and the matching result callback calls this method again.
     */
    protected void checkBleRequirement2() {
        Logger.logInfo("DataLockApplication", "checkBleRequirement()");
        boolean useQLocation = false;

        // On Android 10 and 11 this picks locationPermissionQ. Android 12 and later ignore it and
        // use blePermissions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            useQLocation = true; // Always true for Android 10+
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Android 12+
            if (!hasPermissions(blePermissions)) {
                Logger.logInfo("DataLockApplication", "requestPermissions");
                // Request code 111 is what onRequestPermissionsResult looks for. Changing it in
                // only one place breaks the resume.
                ActivityCompat.requestPermissions(this, blePermissions, 111);
            } else if (!ensureBluetoothEnabled()) {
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
     * Returns false both when no adapter exists and while the enable prompt is shown. The user's
     * answer arrives in onActivityResult with code 114.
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
            // Request code 114 must match the branch in onActivityResult.
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 114);
            return false;
        }

        // Bluetooth is enabled
        Logger.logInfo("DataLockApplication", "Bluetooth ON");
        return true;
    }

    public boolean hasPermissions(String[] permissions) {
        if (permissions != null) {
            for (String permission : permissions) {
                // Zero is PackageManager.PERMISSION_GRANTED, so any other result counts as
                // missing.
                if (ContextCompat.checkSelfPermission(this, permission) != 0) return false;
            }
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.logInfo("DataLockApplication", "onActivityResult requestCode=" + requestCode + " | resultCode=" + resultCode);

        // Codes 112 and 113 rerun the check after a successful result. Code 112 waits 500 ms
        // first, on a Handler bound to this thread's looper.
        if (requestCode == 112 && resultCode == RESULT_OK) {
            new Handler().postDelayed(new Runnable() {
                @Override // java.lang.Runnable
                public void run() {
                    checkBleRequirement2();
                }
            }, 500);
        } else if (requestCode == 113 && resultCode == RESULT_OK) {
            checkBleRequirement2();
        } else if (requestCode == 114) {
            if (resultCode == RESULT_OK) {
                checkBleRequirement2();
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
            // An empty array, which happens when the request is interrupted, leaves safeToLaunch
            // true. The check then runs again and asks once more.
            if (grantResults.length > 0) {
                int length = grantResults.length;
                int i = 0;
                while (true) {
                    if (i >= length) {
                        break;
                    }
                    int result = grantResults[i];
                    // -1 is PackageManager.PERMISSION_DENIED. One denial is enough to stop the
                    // whole flow.
                    if (result == -1) {
                        Logger.logInfo("DataLockApplication", "grantResults- IF " + result);
                        safeToLaunch = false;
                        break;
                    }
                    i++;
                }
            }
            if (safeToLaunch) {
                checkBleRequirement2();
            } else {
                // After a denial the flow stops here and is never retried automatically.
                Toast.makeText(this, "Sorry! Logs wouldn't be saved", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * This is the hook reached once permissions are granted and Bluetooth is on. Subclasses
     * override it to start their BLE work.
     */
    public void onBleSatisfied() {
        Logger.logInfo("DataLockApplication", "onBleSatisfy()");
    }
}
