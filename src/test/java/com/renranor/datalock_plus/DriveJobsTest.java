/*
 * Runs the app's drive-management flows end to end against StandInDrive objects and an account
 * server, both reached through DriveSession. The flows cover connecting, unlocking, locking,
 * removing, renaming, password changes, auto-lock, reset, Bluetooth and link failures, and
 * policies the server orders. Each test opens its session in try-with-resources, so close runs
 * even when an assertion fails. The app does its work on other threads and on the main looper, so
 * the tests poll with Host.waitFor and check both the drive object's recorded state and the row's
 * DeviceData or views. holdUntil pauses a drive's answers by holding its monitor, and
 * trackedEvents reads the analytics database directly.
 */
package com.renranor.datalock_plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.daimajia.swipe.SwipeLayout;
import com.google.android.material.textfield.TextInputLayout;
import com.renranor.datalock_resources.device.DeviceData;
import com.renranor.datalock_resources.endpoints.ServerConfig;
import com.renranor.datalock_resources.services.BluetoothScanQueueService;
import com.renranor.datalock_resources.utils.DeviceStorage;
import com.renranor.datalock_resources.utils.PreferenceStore;
import com.renranor.datalock_resources.utils.SecurityUtils;
import com.securedatalock_plus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.Host;
import standin.StandInDrive;

@RunWith(RobolectricTestRunner.class)
public class DriveJobsTest {

    @Test
    public void theDriveConnectsAndItsRowShowsItsState() throws Exception {
        try (DriveSession session = new DriveSession(StandInDrive.dataLock01())) {
            // The row is read at once, without waiting, so these checks rely on the session
            // constructor having returned with the row filled in.
            assertEquals("DL00000001", session.row().getSerialNumber());
            assertTrue(session.row().isLocked());
            assertEquals(session.list.getString(R.string.Status_Locked), ((TextView) session.rowView().findViewById(R.id.tv_Status)).getText().toString());
            // INVISIBLE rather than GONE, so the marker keeps its space in the row.
            assertEquals(View.INVISIBLE, session.rowView().findViewById(R.id.iv_ReadOnly).getVisibility());
            // The drive list looked up the phone's country and address at the server.
            assertEquals("US", PreferenceStore.getString(session.list, "STR_COUNTRYCOCDE"));
            assertEquals("127.0.0.1", PreferenceStore.getString(session.list, "STR_STATIC_IP"));
            // The decrypted replies, such as the one that carries the serial number, stay out of
            // the log.
            String serial = SecurityUtils.bytesToHex("DL00000001".getBytes(StandardCharsets.US_ASCII));
            assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.replace(" ", "").toLowerCase(Locale.ROOT).contains(serial)));
        }
    }

    @Test
    public void aFailedDescriptorWriteClosesTheLinkAndTheDriveConnectsAgain() throws Exception {
        try (DriveSession session = new DriveSession(StandInDrive.dataLock01())) {
            // The radio reports that a descriptor write failed.
            session.service.gattCallback.onDescriptorWrite(session.service.getGatt(session.drive.address), null, 257);
            // The callback is called directly with a null descriptor and a non-success status. The
            // row has to pass through Disconnected and then come back ready and locked, which
            // shows the link was closed and opened again rather than kept.
            assertTrue(Host.waitFor(() -> session.row().getLockState() == R.string.Status_Disconnected, 10));
            assertTrue(Host.waitFor(() -> session.row().isReady() && session.row().isLocked(), 30));
        }
    }

    @Test
    public void aScanStopWhileNoScanRunsStartsNone() {
        BluetoothScanQueueService service = Host.install();
        service.initAdapter();
        // waitFor returning false after its timeout means scanning never turned on during that
        // window.
        service.scanForDevices(false, false);
        assertFalse(Host.waitFor(() -> service.scanning, 2));
    }

    @Test
    public void lockFromTheSwipedRow() throws Exception {
        // An earlier run remembered the drive's password: its Unlock screen unlocks by itself.
        PreferenceStore.putString(RuntimeEnvironment.getApplication(), "STR_REMEMBER_AABBCCDDEE01", "Drive#2468");
        // The value is saved before the session opens, so the unlock screen finds it when it first
        // comes up.
        try (DriveSession session = new DriveSession(StandInDrive.dataLock01())) {
            Activity unlock = session.tapRow();
            assertTrue(Host.waitFor(() -> !session.row().isLocked() && unlock.isFinishing(), 20));
            SwipeLayout swipe = session.rowView().findViewById(R.id.sl_SwipeLayout);
            // Opening the swipe layout reveals the row's lock button; the lock is clicked only
            // after the unlock has finished, so it acts on an unlocked drive.
            swipe.open(true);
            session.rowView().findViewById(R.id.fl_LockDevice).performClick();
            // Both the drive object and the app's row must end locked.
            assertTrue(Host.waitFor(() -> session.drive.locked && session.row().isLocked(), 10));
            // Unlock and lock went to the analytics library, which queues them in its database.
            assertTrue(Host.waitFor(() -> trackedEvents(session.list).contains("\"Unlock Drive\"")
                    && trackedEvents(session.list).contains("\"Lock Drive\""), 10));
            // Each poll rereads the whole events table, so the wait passes once both event names
            // appear anywhere in it. The properties then record that the remembered password, not
            // biometrics, did the unlock.
            assertTrue(trackedEvents(session.list).contains("\"Remember Password Unlock\":true"));
            assertFalse(trackedEvents(session.list).contains("\"Biometric Unlock\":true"));
        }
    }

    /**
     * Concatenates the data column of every row in the events table, with no separators, from a
     * read-only opening of the mixpanel database. It returns an empty string while the file does
     * not exist yet, so polling before the first event is stored does not fail. Callers only use
     * contains, so row order does not matter.
     */
    private static String trackedEvents(Context context) {
        if (!context.getDatabasePath("mixpanel").exists()) {
            return "";
        }
        StringBuilder events = new StringBuilder();
        // Both resources close when the block ends, cursor first, so each poll leaves no handle
        // open.
        try (SQLiteDatabase database = SQLiteDatabase.openDatabase(context.getDatabasePath("mixpanel").getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor rows = database.rawQuery("SELECT data FROM events", null)) {
            while (rows.moveToNext()) {
                events.append(rows.getString(0));
            }
        }
        return events.toString();
    }

    @Test
    public void removeADriveFromTheList() throws Exception {
        try (DriveSession session = new DriveSession(StandInDrive.dataLock01())) {
            session.unlock();
            ((SwipeLayout) session.rowView().findViewById(R.id.sl_SwipeLayout)).open(true);
            session.rowView().findViewById(R.id.fl_DeleteDevice).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Removal has to clear the in-memory list, the stored DeviceList and, with a longer
            // wait, the drive's GATT link.
            assertTrue(Host.waitFor(() -> session.service.getDevices().isEmpty(), 5));
            assertTrue(DeviceStorage.loadList(session.list, "DeviceList", 2).isEmpty());
            assertTrue(Host.waitFor(() -> session.service.getGatt(session.drive.address) == null, 10));
        }
    }

    @Test
    public void unlockWithTheRightPasswordAfterAWrongOneShowedTheRemainingAttempts() throws Exception {
        try (DriveSession session = new DriveSession(StandInDrive.dataLock01())) {
            Activity unlock = session.tapRow();
            EditText password = unlock.findViewById(R.id.et_Password);
            password.setText("Wrong#0000");
            unlock.findViewById(R.id.ib_Unlock).performClick();
            // The expected text comes from the app's own format string filled with 9, so the check
            // follows whatever wording the resource holds.
            String remaining = String.format(unlock.getString(R.string.Remaining_Attempts), 9);
            assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing(), 20));
            assertEquals(remaining, ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
            assertTrue(session.row().isLocked());
            // The failed unlock must add exactly one operation log entry.
            assertTrue(Host.waitFor(() -> session.server.operationLog().size() == 1, 10));
            // The log carries the phone's location fix.
            assertTrue(session.server.operationLog().get(0).endsWith("|52.52|13.405|" + remaining));
            // The dialog is dismissed so the screen can take the second password.
            ShadowDialog.getLatestDialog().dismiss();

            password.setText(session.drive.password);
            unlock.findViewById(R.id.ib_Unlock).performClick();
            assertTrue(Host.waitFor(() -> !session.row().isLocked() && unlock.isFinishing(), 20));
            // After the right password, the drive's attempt counter equals StandInDrive.ATTEMPTS,
            // so no attempt stays spent after the success.
            assertEquals(StandInDrive.ATTEMPTS, session.drive.attempts);
            // The server's drive status answer, which carries the drive passwords, stays out of the log.
            assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains("<CheckDriveStatusAnswer>")));
        }
    }

    @Test
    public void anUnlockWhoseIpLookupFailsOffersToTryAgain() throws Exception {
        try (DriveSession session = new DriveSession(StandInDrive.dataLock01())) {
            String lookup = ServerConfig.requestIpUrl;
            // The IP lookup is pointed at a Missing path on the server, and the real URL is kept
            // so it can be put back before the retry.
            ServerConfig.requestIpUrl = session.server.baseUrl() + "UACService.svc/webHttp/v2/Missing";
            Activity unlock = session.tapRow();
            ((EditText) unlock.findViewById(R.id.et_Password)).setText(session.drive.password);
            unlock.findViewById(R.id.ib_Unlock).performClick();
            assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 10));
            // Only one dialog is showing, so the failure does not stack several.
            assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
            // The URL is restored before the retry button is pressed, so the retry's lookup
            // succeeds and the unlock completes.
            ServerConfig.requestIpUrl = lookup;
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertTrue(Host.waitFor(() -> !session.row().isLocked() && unlock.isFinishing(), 20));
        }
    }

    @Test
    public void serverOrderedAdminUnlockResetAndUserPassword() throws Exception {
        // Three separate sessions each get a fresh drive and their own policy line. The first is
        // an admin unlock that opens the drive without the user, the second a server-set user
        // password that leaves the drive locked under it, and the third a reset that clears the
        // password. The drive's command list is the failure message, so a failing wait shows what
        // was sent.
        StandInDrive drive = StandInDrive.dataLock01();
        // This matches the DriveAdminPassword in the policy string.
        drive.adminPassword = "Admin#1357";
        try (DriveSession session = new DriveSession(drive, DriveSession.accountsWithPolicy(
                "AdminUnlockRequired=true|AllowUnlock=true|DriveAdminPassword=Admin#1357"))) {
            assertTrue(drive.commands.toString(), Host.waitFor(() -> !drive.locked && !session.row().isLocked(), 20));
        }
        StandInDrive withUserPassword = StandInDrive.dataLock01();
        withUserPassword.adminPassword = "Admin#1357";
        try (DriveSession session = new DriveSession(withUserPassword, DriveSession.accountsWithPolicy(
                "AllowUnlock=true|DriveAdminPassword=Admin#1357|DriveUserPassword=User#97531"))) {
            assertTrue(withUserPassword.commands.toString(), Host.waitFor(() -> "User#97531".equals(withUserPassword.password) && withUserPassword.locked, 20));
        }
        StandInDrive toReset = StandInDrive.dataLock01();
        toReset.adminPassword = "Admin#1357";
        try (DriveSession session = new DriveSession(toReset, DriveSession.accountsWithPolicy(
                "DriveResetRequired=true|DriveAdminPassword=Admin#1357"))) {
            assertTrue(toReset.commands.toString(), Host.waitFor(() -> toReset.password == null, 20));
        }
    }

    /**
     * Uses the same address, name and serial as the other drives here, with the last constructor
     * flag true; the tests below call such a drive a Duo.
     */
    private static StandInDrive duo() {
        return new StandInDrive("AA:BB:CC:DD:EE:01", "DataLock-01", "DL00000001", "0000A001", "Drive#2468", true);
    }

    @Test
    public void reauthenticateADuoDriveAndItsSettingsOpenItsScreens() throws Exception {
        try (DriveSession session = new DriveSession(duo())) {
            // After reauthentication, tapping the row opens SettingsActivity rather than the
            // unlock screen.
            session.reauthenticate();
            Activity settings = session.tapRow();
            assertTrue(settings instanceof SettingsActivity);
            // Waits for the auto-lock value, which fills in after the screen opens.
            assertTrue(Host.waitFor(() -> "Never".equals(((TextView) settings.findViewById(R.id.tv_AutoLockValue)).getText().toString()), 10));
            int[] entries = {R.id.ll_ChangeName, R.id.ll_ChangePassword, R.id.ll_AutoLock};
            Class<?>[] screens = {ChangeNameActivity.class, ChangePasswordActivity.class, InactivityAutoLockActivity.class};
            // Entries and expected screens are paired by index. getNextStartedActivity removes
            // each intent it returns, so every iteration sees only the screen its own click
            // opened, and each intent must carry the drive's address under Mac.
            for (int i = 0; i < entries.length; i++) {
                settings.findViewById(entries[i]).performClick();
                Intent opened = shadowOf(settings).getNextStartedActivity();
                assertEquals(screens[i].getName(), opened.getComponent().getClassName());
                assertEquals(session.drive.address, opened.getStringExtra("Mac"));
            }
        }
    }

    @Test
    public void aRememberedPasswordReauthenticatesByItself() throws Exception {
        try (DriveSession session = new DriveSession(duo())) {
            session.reauthenticate();
            Activity settings = session.tapRow();
            ((CheckBox) settings.findViewById(R.id.cb_RememberPassword)).setChecked(true);
            // The box is checked before the settings screen is finished, so the setting is in
            // place for the reconnection that follows.
            settings.finish();
            // The drive comes again: its new connection asks for the password once more.
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_OFF);
            // The shadow adapter's state is changed and the matching broadcast is sent by hand, so
            // the app sees each switch.
            session.list.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
            assertTrue(Host.waitFor(() -> session.row().getLockState() == R.string.Status_Disconnected, 10));
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
            session.list.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
            // The row is ready with its serial shown but not paired, because the new connection
            // has not yet authenticated.
            assertTrue(Host.waitFor(() -> session.row().isReady() && session.row().isSerialNumberShown() && !session.row().isPaired(), 30));
            Activity unlock = session.tapRow();
            // The row pairs and the unlock screen closes with no password typed, which is the
            // remembered password at work. In the log wait that follows, the third pipe-separated
            // field is the operation, and two entries equal to ServerConfig.operationUnlock mean
            // both connections logged their unlock.
            assertTrue(Host.waitFor(() -> session.row().isPaired() && unlock.isFinishing(), 20));
            // The unlock of each connection reaches the server's operation log.
            assertTrue(Host.waitFor(() -> session.server.operationLog().stream()
                    .filter(entry -> entry.split("\\|")[2].equals(ServerConfig.operationUnlock)).count() == 2, 10));
        }
    }

    @Test
    public void renameTheDrive() throws Exception {
        try (DriveSession session = new DriveSession(duo())) {
            Activity rename = session.fromSettings(R.id.ll_ChangeName);
            ((EditText) rename.findViewById(R.id.et_ChangeName)).setText("Travel-Drive");
            rename.findViewById(R.id.btn_changeName).performClick();
            assertTrue(Host.waitFor(() -> rename.isFinishing() && "Travel-Drive".equals(session.drive.name), 20));
            // The new name is also persisted in the first stored row.
            assertEquals("Travel-Drive", DeviceStorage.loadList(rename, "DeviceList", 2).get(0).getDeviceName());
        }
    }

    @Test
    public void changeTheDrivePassword() throws Exception {
        try (DriveSession session = new DriveSession(duo())) {
            Activity change = session.fromSettings(R.id.ll_ChangePassword);
            // The user leaves the screen and comes back to it first.
            Host.leaveAndReturn(change);
            ((EditText) change.findViewById(R.id.et_oldPassword)).setText("Drive#2468");
            ((EditText) change.findViewById(R.id.et_NewPassword)).setText("Drive#1357");
            ((EditText) change.findViewById(R.id.et_confirmNewPassword)).setText("Drive#1357");
            change.findViewById(R.id.btn_ChangePassword).performClick();
            assertTrue(Host.waitFor(() -> "Drive#1357".equals(session.drive.password) && change.isFinishing(), 30));
            // Exactly one command starting with 1a reached the drive, so leaving and returning to
            // the screen did not send the change twice.
            assertEquals(session.drive.commands.toString(), 1, session.drive.commands.stream().filter(command -> command.startsWith("1a")).count());
        }
    }

    @Test
    public void setTheAutoLockTimeout() throws Exception {
        try (DriveSession session = new DriveSession(duo())) {
            Activity autoLock = session.fromSettings(R.id.ll_AutoLock);
            ListView timings = autoLock.findViewById(R.id.lvc_timing);
            // Clicking position 3, the fourth entry, must set the drive to 5 minutes.
            shadowOf(timings).performItemClick(3);
            assertTrue(Host.waitFor(() -> session.drive.autoLockMinutes == 5 && autoLock.isFinishing(), 20));
            // The row's response data holds the new timeout as text.
            assertEquals("5", session.row().getResponseData());
        }
    }

    @Test
    public void createTheFirstPasswordOfABlankDrive() throws Exception {
        // A null password and a false flag make a blank drive.
        StandInDrive blank = new StandInDrive("AA:BB:CC:DD:EE:01", "DataLock-01", "DL00000001", "0000A001", null, false);
        try (DriveSession session = new DriveSession(blank)) {
            assertTrue(session.row().isBlank());
            Activity create = session.tapRow();
            ((EditText) create.findViewById(R.id.et_NewPassword)).setText("First#2468");
            ((EditText) create.findViewById(R.id.et_confirmNewPassword)).setText("First#2469");
            // The first try uses a confirmation that differs, which must show the mismatch error
            // on the confirm field; the corrected value is entered after.
            create.findViewById(R.id.btn_CreatePassword).performClick();
            assertEquals(create.getString(R.string.Alert_Password_DidNot_Match_Message),
                    ((TextInputLayout) create.findViewById(R.id.til_confirmNewPassword)).getError().toString());
            ((EditText) create.findViewById(R.id.et_confirmNewPassword)).setText("First#2468");
            create.findViewById(R.id.btn_CreatePassword).performClick();
            // The drive takes the password and ends unlocked, and the row agrees.
            assertTrue(Host.waitFor(() -> "First#2468".equals(blank.password) && !blank.locked && !session.row().isLocked(), 30));
            assertTrue(create.isFinishing());
        }
    }

    @Test
    public void resetADriveWithItsSerialNumber() throws Exception {
        try (DriveSession session = new DriveSession(StandInDrive.dataLock01())) {
            Activity unlock = session.tapRow();
            // Reset takes two confirmations: a plain dialog, then a second one with an et_general
            // field for the serial number.
            unlock.findViewById(R.id.tv_reset_device).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Host.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.et_general) != null, 5);
            ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_general)).setText("DL00000001");
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // A null password means the drive was wiped; the server log then has an entry ending
            // with the Drive_Wiped_Out text.
            assertTrue(Host.waitFor(() -> session.drive.password == null, 20));
            assertTrue(Host.waitFor(() -> session.server.operationLog().stream().anyMatch(entry -> entry.endsWith("|" + unlock.getString(R.string.Drive_Wiped_Out))), 10));
        }
    }

    @Test
    public void aDisconnectResetsTheRowAndClosesTheDriveScreens() throws Exception {
        try (DriveSession session = new DriveSession(StandInDrive.dataLock01())) {
            Activity unlock = session.tapRow();
            // Unplugging while the unlock screen is open must close that screen and set the row to
            // Disconnected.
            session.drive.unplug();
            assertTrue(Host.waitFor(() -> unlock.isFinishing() && session.row().getLockState() == R.string.Status_Disconnected, 10));
            assertEquals(session.list.getString(R.string.Status_Disconnected), ((TextView) session.rowView().findViewById(R.id.tv_Status)).getText().toString());
            // Unlock asked to connect to the absent drive: the radio gives up once its timeout
            // passes, and the drive plugged in again connects.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            session.drive.plugIn();
            // The drive must be ready and Locked again, in both the row data and the status text.
            assertTrue(Host.waitFor(() -> session.row().isReady() && session.row().getLockState() == R.string.Status_Locked, 30));
            assertEquals(session.list.getString(R.string.Status_Locked), ((TextView) session.rowView().findViewById(R.id.tv_Status)).getText().toString());
        }
    }

    @Test
    public void aDriveRemovedWhileItsConnectionIsPendingHasThatLinkClosedWhenItFails() throws Exception {
        try (DriveSession session = new DriveSession(StandInDrive.dataLock01())) {
            Activity unlock = session.tapRow();
            session.drive.unplug();
            // The unlock screen closing shows the app saw the drive go away while its connect was
            // still pending.
            assertTrue(Host.waitFor(unlock::isFinishing, 10));
            // Unlock asked to connect to the absent drive; the user removes it from the list.
            ((SwipeLayout) session.rowView().findViewById(R.id.sl_SwipeLayout)).open(true);
            session.rowView().findViewById(R.id.fl_DeleteDevice).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertTrue(Host.waitFor(() -> session.service.getDevices().isEmpty(), 5));
            // Passing 30 seconds of looper time lets that pending connect fail after the drive was
            // removed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            List<BluetoothGatt> links = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(session.drive.address)).getBluetoothGatts();
            // More than one GATT was made for the address, and every one is closed, including the
            // one whose connect failed.
            assertTrue(links.size() > 1);
            assertTrue(links.stream().allMatch(link -> shadowOf(link).isClosed()));
        }
    }

    @Test
    public void bluetoothOffDisconnectsAndOnConnectsAgain() throws Exception {
        try (DriveSession session = new DriveSession(StandInDrive.dataLock01())) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // Switching off must set the row to Disconnected; switching on must bring it back
            // ready, with its serial shown and locked.
            shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF);
            session.list.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
            assertTrue(Host.waitFor(() -> session.row().getLockState() == R.string.Status_Disconnected, 10));
            shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
            session.list.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
            assertTrue(Host.waitFor(() -> session.row().isReady() && session.row().isSerialNumberShown() && session.row().isLocked(), 30));
        }
    }

    @Test
    public void theServerPolicyIsAppliedOneCommandAtATime() throws Exception {
        StandInDrive drive = StandInDrive.dataLock01();
        try (DriveSession session = new DriveSession(drive, DriveSession.accountsWithPolicy(
                "AllowUnlock=true|InactivityAutolock=5|IsReadOnly=true|RmEnforced=true|StepAwayAutolock=true"))) {
            // Waits for the 231901 command, which this test treats as the last one.
            assertTrue(drive.commands.toString(), Host.waitFor(() -> drive.commands.contains("231901"), 20));
            assertTrue(drive.readOnly && drive.remoteEnforced && drive.proximity);
            // Each server setting goes to the drive as its own command, then the app data.
            List<String> applied = drive.commands.subList(drive.commands.indexOf("2e0000") + 1, drive.commands.size());
            assertEquals(Set.of("1f01", "2101", "2e0060"), Set.copyOf(applied.subList(0, 3)));
            assertEquals("231901", applied.get(3));
            // The row's read-only marker then shows.
            assertTrue(Host.waitFor(() -> session.rowView().findViewById(R.id.iv_ReadOnly).getVisibility() == View.VISIBLE, 10));
        }
    }

    @Test
    public void twoDrivesUnderAPolicyEachTakeTheirOwnCommands() throws Exception {
        // A second drive line for the same account, with its own policy, is appended to the
        // accounts file.
        Path accounts = DriveSession.accountsWithPolicy("AllowUnlock=true|InactivityAutolock=9|IsReadOnly=true");
        Files.write(accounts, List.of("drive|alice@example.com|0000A002|DataLock-02|8b3e4c5a-6d7f-4a81-9c9d-1e2f3a4b5c6d|DL00000002|"
                + "AllowUnlock=true|IsReadOnly=true|RmEnforced=true|DriveAdminPassword=Admin#1357"), StandardOpenOption.APPEND);
        // Its name, serial and the other identifying fields match the appended line.
        StandInDrive second = new StandInDrive("AA:BB:CC:DD:EE:02", "DataLock-02", "DL00000002", "0000A002", "Drive#1357", false);
        second.adminPassword = "Admin#1357";
        // The stand-in answers under its own lock. The first drive answers nothing until the
        // second has authenticated for its settings; then the second answers nothing until the
        // first's settings are done, so the two settings runs overlap.
        StandInDrive first = StandInDrive.dataLock01();
        CountDownLatch secondAuthenticated = new CountDownLatch(1);
        CountDownLatch firstDone = new CountDownLatch(1);
        // The first drive's lock is taken at once and held until the second drive has
        // authenticated.
        holdUntil(first, secondAuthenticated, () -> true);
        holdUntil(second, firstDone, () -> {
            // Any recorded command starting with 16 counts as the second drive having
            // authenticated.
            boolean authenticated = second.commands.stream().anyMatch(command -> command.startsWith("16"));
            if (authenticated) {
                secondAuthenticated.countDown();
            }
            return authenticated;
        });
        // The second drive is plugged in before the session opens, so both drives are present when
        // the list starts.
        second.plugIn();
        try (DriveSession session = new DriveSession(first, accounts)) {
            // Released as soon as the session constructor returns, which the test takes as the
            // first drive's settings being done.
            firstDone.countDown();
            // The second drive is expected at index 1 of the service's list.
            DeviceData secondRow = session.service.getDevices().get(1);
            assertTrue(Host.waitFor(() -> second.readOnly && secondRow.isReady() && !secondRow.isEncryptionShown(), 30));
            assertTrue(second.remoteEnforced && session.drive.readOnly && !session.row().isEncryptionShown());
            for (StandInDrive drive : List.of(session.drive, second)) {
                // Each drive got exactly one command starting with 23, so the overlapping runs
                // neither repeated nor crossed commands.
                assertEquals(drive.commands.toString(), 1, drive.commands.stream().filter(command -> command.startsWith("23")).count());
            }
            second.unplug();
        }
    }

    /** Once the condition holds under the drive's lock, keeps that lock until the latch opens. */
    private static void holdUntil(StandInDrive drive, CountDownLatch release, BooleanSupplier condition) throws InterruptedException {
        // started is counted down inside the synchronized block, so when holdUntil returns the
        // thread has held the drive's lock at least once. With a condition that is already true,
        // the lock is still held.
        CountDownLatch started = new CountDownLatch(1);
        new Thread(() -> {
            try {
                // While the condition is false, the lock is let go and the check repeats every 5
                // ms, so the drive can still answer.
                while (true) {
                    synchronized (drive) {
                        started.countDown();
                        if (condition.getAsBoolean()) {
                            // The lock stays held while waiting, up to 60 seconds, after which it
                            // is let go even if the latch never opened; the thread then ends.
                            release.await(60, TimeUnit.SECONDS);
                            return;
                        }
                    }
                    Thread.sleep(5);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the thread then ends and the lock is released.
                Thread.currentThread().interrupt();
            }
        }).start();
        started.await();
    }
}
