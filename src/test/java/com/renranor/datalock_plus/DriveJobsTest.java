package com.renranor.datalock_plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.securedatalock_plus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
}
