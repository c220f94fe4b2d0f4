package com.renranor.datalock_plus;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.renranor.datalock_resources.device.DeviceData;
import com.renranor.datalock_resources.services.BluetoothScanQueueService;
import com.renranor.datalock_resources.utils.PreferenceStore;
import com.renranor.datalock_resources.utils.SecurityUtils;
import com.securedatalock_plus.R;

import org.robolectric.RuntimeEnvironment;

import java.nio.file.Path;
import java.nio.file.Paths;

import standin.AccountServer;
import standin.Browser;
import standin.Host;
import standin.StandInDrive;

/**
 * Test helper: alice signed in (her tokens stored as the app stores them), the app started from
 * the launcher to the drive list, and a stand-in drive plugged in and connected.
 */
class DriveSession implements AutoCloseable {

    final AccountServer server;
    final BluetoothScanQueueService service;
    final StandInDrive drive;
    final DeviceScanActivity list;

    DriveSession(StandInDrive drive) throws Exception {
        // The shared account data; accountsWithPolicy builds the same account with a drive under
        // another policy.
        this(drive, Paths.get("stubs/host/standin/accounts.txt"));
    }

    /** The account data with alice's drive under the given policy ("Key=Value|..."). */
    static Path accountsWithPolicy(String policy) throws java.io.IOException {
        // A new temp file on each call, so sessions with different policies never share one file.
        Path data = java.nio.file.Files.createTempFile("accounts", ".txt");
        // Fields are split by '|'; the drive's policy is the last field. The user's password here
        // is the one the sign-in below types.
        java.nio.file.Files.write(data, java.util.Arrays.asList("country|US", "domain|example.com",
                "user|alice@example.com|Alice#2026|false",
                "drive|alice@example.com|0000A001|DataLock-01|6f1c2a3e-4b5d-4e6f-8a7b-9c0d1e2f3a4b|DL00000001|" + policy));
        return data;
    }

    DriveSession(StandInDrive drive, Path accounts) throws Exception {
        this.drive = drive;
        // Unlike the tests that use port 8089, this server is reached only through baseUrl(),
        // which the restrictions below pass to the app.
        server = new AccountServer(accounts, 0);
        server.start();
        service = Host.install();
        // The device's managed configuration points the app at this server.
        Bundle restrictions = new Bundle();
        restrictions.putString("endPointURL", server.baseUrl());
        shadowOf((RestrictionsManager) RuntimeEnvironment.getApplication().getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(restrictions);
        // The broadcast reaches the app only when the main looper runs, so the idle must come
        // before the sign-in URL is built.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The schema value is encoded because the intent URI it carries contains '#' and ';'.
        Uri signIn = Uri.parse(server.baseUrl() + "Account/Login?schema="
                + Uri.encode("intent://signin/#Intent;scheme=datalockplus;package=com.securedatalock_plus;end"));
        Uri link = Browser.signIn(signIn, "alice@example.com", "Alice#2026").getData();
        // SignInTest shows the app keeps ACCESS_TOKEN encrypted, so both tokens are written in
        // that form here.
        PreferenceStore.putString(RuntimeEnvironment.getApplication(), "ACCESS_TOKEN", SecurityUtils.aesEncryptString(link.getQueryParameter("dl.access.token")));
        PreferenceStore.putString(RuntimeEnvironment.getApplication(), "REFRESH_TOKEN", SecurityUtils.aesEncryptString(link.getQueryParameter("dl.refresh.token")));
        PreferenceStore.putString(RuntimeEnvironment.getApplication(), "STR_USERNAME", "alice@example.com");
        // With a token stored, the launch goes through Splash to the drive list, not to Login.
        list = (DeviceScanActivity) standin.SignIn.launch();
        // The account's drive list must be loaded before plugIn; row() reads its first entry.
        assertTrue(Host.waitFor(() -> service.getDevices().size() > 0, 10));
        drive.plugIn();
        assertTrue(Host.waitFor(() -> row().isReady() && row().isSerialNumberShown() && !row().isEncryptionShown(), 30));
    }

    DeviceData row() {
        // Only the first device is read; a session has exactly one drive.
        return service.getDevices().get(0);
    }

    View rowView() {
        RecyclerView rows = list.findViewById(R.id.rv_deviceList);
        // Until the main looper runs, the row may not be bound, and
        // findViewHolderForAdapterPosition would give null.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return rows.findViewHolderForAdapterPosition(0).itemView;
    }

    /** Taps the row and starts the screen it opens. */
    Activity tapRow() {
        rowView().findViewById(R.id.ll_cv).performClick();
        return standin.SignIn.next(list);
    }

    /** Unlocks the drive on the Unlock screen that tapping its row opens. */
    void unlock() {
        Activity unlock = tapRow();
        ((EditText) unlock.findViewById(R.id.et_Password)).setText(drive.password);
        unlock.findViewById(R.id.ib_Unlock).performClick();
        // isFinishing shows that the Unlock screen closed itself after the unlock.
        assertTrue(Host.waitFor(() -> !row().isLocked() && unlock.isFinishing(), 20));
    }

    /** A Duo drive: re-authenticated on the Unlock screen that tapping its row opens. */
    void reauthenticate() {
        Activity unlock = tapRow();
        ((EditText) unlock.findViewById(R.id.et_Password)).setText(drive.password);
        unlock.findViewById(R.id.btn_reconnect).performClick();
        assertTrue(Host.waitFor(() -> row().isPaired() && unlock.isFinishing(), 20));
    }

    /** The settings of the re-authenticated Duo drive, and the screen the named entry opens. */
    Activity fromSettings(int entry) {
        // The row opens settings only for a paired drive, so the re-authentication comes first.
        reauthenticate();
        Activity settings = tapRow();
        settings.findViewById(entry).performClick();
        return standin.SignIn.next(settings);
    }

    @Override
    public void close() throws InterruptedException {
        // The app sees the drive go before the next test starts.
        drive.unplug();
        // Not asserted: a drive that is still connected after 5 seconds does not fail the test.
        Host.waitFor(() -> service.getGatt(drive.address) == null, 5);
        // Closing the drive list with a token stored ends the process, as on a device.
        PreferenceStore.putString(RuntimeEnvironment.getApplication(), "ACCESS_TOKEN", "");
        Host.closeAll();
        server.stop();
    }
}
