/*
 * Sends GATT calls for a plugged-in StandInDrive's address to that drive; other addresses fall
 * through to Robolectric's shadow.
 */
package standin;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.List;

/**
 * Host stand-in for the radio link: a GATT connection to a plugged-in StandInDrive is carried by
 * that drive (discovery, writes, notifications, disconnect). Connections to any other address
 * behave as Robolectric's own shadow does.
 */
@Implements(BluetoothGatt.class)
public class ShadowDriveGatt extends ShadowBluetoothGatt {

    @RealObject
    private BluetoothGatt realGatt;

    private StandInDrive drive() {
        return StandInDrive.at(realGatt.getDevice().getAddress());
    }

    @Implementation
    @Override
    protected boolean discoverServices() {
        StandInDrive drive = drive();
        if (drive == null) {
            return super.discoverServices();
        }
        drive.discover(realGatt);
        return true;
    }

    @Implementation
    @Override
    protected List<BluetoothGattService> getServices() {
        StandInDrive drive = drive();
        return drive == null ? super.getServices() : drive.services();
    }

    @Implementation
    @Override
    protected boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        // For a drive this returns true without registering anything; the drive sends
        // notifications whether or not they were enabled.
        return drive() != null || super.setCharacteristicNotification(characteristic, enable);
    }

    @Implementation
    @Override
    protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        StandInDrive drive = drive();
        if (drive == null) {
            return super.writeDescriptor(descriptor);
        }
        drive.descriptorWritten(realGatt, descriptor);
        return true;
    }

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        StandInDrive drive = drive();
        if (drive == null) {
            return super.writeCharacteristic(characteristic);
        }
        return drive.written(realGatt, characteristic, characteristic.getValue().clone());
    }

    @Implementation
    @Override
    protected void disconnect() {
        StandInDrive drive = drive();
        if (drive != null) {
            drive.disconnected(realGatt);
        }
        super.disconnect();
    }
}
