package com.renranor.datalock_plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.daimajia.swipe.SwipeLayout;
import com.renranor.datalock_resources.utils.DeviceStorage;
import com.securedatalock_plus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.Host;
import standin.StandInDrive;

@RunWith(RobolectricTestRunner.class)
public class DriveJobsTest {

    @Test
    public void theDriveConnectsAndItsRowShowsItsState() throws Exception {
        try (DriveSession session = new DriveSession(StandInDrive.dataLock01())) {
            assertEquals("DL00000001", session.row().getSerialNumber());
            assertTrue(session.row().isLocked());
            assertEquals(session.list.getString(R.string.Status_Locked), ((TextView) session.rowView().findViewById(R.id.tv_Status)).getText().toString());
        }
    }

    @Test
    public void lockFromTheSwipedRow() throws Exception {
        try (DriveSession session = new DriveSession(StandInDrive.dataLock01())) {
            session.unlock();
            SwipeLayout swipe = session.rowView().findViewById(R.id.sl_SwipeLayout);
            swipe.open(true);
            session.rowView().findViewById(R.id.fl_LockDevice).performClick();
            assertTrue(Host.waitFor(() -> session.drive.locked && session.row().isLocked(), 10));
        }
    }

    @Test
    public void removeADriveFromTheList() throws Exception {
        try (DriveSession session = new DriveSession(StandInDrive.dataLock01())) {
            session.unlock();
            ((SwipeLayout) session.rowView().findViewById(R.id.sl_SwipeLayout)).open(true);
            session.rowView().findViewById(R.id.fl_DeleteDevice).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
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
            String remaining = String.format(unlock.getString(R.string.Remaining_Attempts), 9);
            assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing(), 20));
            assertEquals(remaining, ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
            assertTrue(session.row().isLocked());
            assertTrue(Host.waitFor(() -> session.server.operationLog().size() == 1, 10));
            assertTrue(session.server.operationLog().get(0).endsWith("|" + remaining));
            ShadowDialog.getLatestDialog().dismiss();

            password.setText(session.drive.password);
            unlock.findViewById(R.id.ib_Unlock).performClick();
            assertTrue(Host.waitFor(() -> !session.row().isLocked() && unlock.isFinishing(), 20));
            assertEquals(StandInDrive.ATTEMPTS, session.drive.attempts);
        }
    }

    @Test
    public void serverOrderedAdminUnlockResetAndUserPassword() throws Exception {
        StandInDrive drive = StandInDrive.dataLock01();
        drive.adminPassword = "Admin#1357";
        try (DriveSession session = new DriveSession(drive, DriveSession.accountsWithPolicy(
                "AdminUnlockRequired=true|AllowUnlock=true|DriveAdminPassword=Admin#1357"))) {
            assertTrue(Host.waitFor(() -> !drive.locked && !session.row().isLocked(), 20));
        }
        StandInDrive withUserPassword = StandInDrive.dataLock01();
        withUserPassword.adminPassword = "Admin#1357";
        try (DriveSession session = new DriveSession(withUserPassword, DriveSession.accountsWithPolicy(
                "AllowUnlock=true|DriveAdminPassword=Admin#1357|DriveUserPassword=User#97531"))) {
            assertTrue(Host.waitFor(() -> "User#97531".equals(withUserPassword.password) && withUserPassword.locked, 20));
        }
        StandInDrive toReset = StandInDrive.dataLock01();
        toReset.adminPassword = "Admin#1357";
        try (DriveSession session = new DriveSession(toReset, DriveSession.accountsWithPolicy(
                "DriveResetRequired=true|DriveAdminPassword=Admin#1357"))) {
            assertTrue(Host.waitFor(() -> toReset.password == null, 20));
        }
    }
}
