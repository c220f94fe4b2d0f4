package com.renranor.datalock_resources.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;

import com.renranor.datalock_resources.commands.DeviceCommands;
import com.renranor.datalock_resources.device.DeviceData;
import com.renranor.datalock_resources.receiver.BluetoothActionReceiver;
import com.renranor.datalock_resources.utils.CPPUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BluetoothScanQueueServiceTest {

    private static final String ADDRESS = "AA:BB:CC:DD:EE:01";
    private static final String PLAIN = "92d71001-693e-58e1-b125-65669d28098c";
    private static final String SECURE = "92d71003-693e-58e1-b125-65669d28098c";

    private BluetoothScanQueueService service;
    private BluetoothGatt gatt;
    private DeviceData drive;
    private final List<String> handled = new ArrayList<>();

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(BluetoothScanQueueService.class).create().get();
        service.onBind(new Intent());
        gatt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS).connectGatt(context, false, new BluetoothGattCallback() { });
        service.connectedGatts.put(ADDRESS, gatt);
        service.commandResponses.put(ADDRESS, new HashMap<>());
        // The drive's layout: four standard services, then the drive service with its two channels.
        ArrayList<ArrayList<BluetoothGattCharacteristic>> layout = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            layout.add(new ArrayList<>());
        }
        BluetoothGattService driveService = new BluetoothGattService(UUID.fromString("92d71000-693e-58e1-b125-65669d28098c"), 0);
        ArrayList<BluetoothGattCharacteristic> channels = new ArrayList<>();
        for (String uuid : new String[]{PLAIN, SECURE}) {
            BluetoothGattCharacteristic channel = new BluetoothGattCharacteristic(UUID.fromString(uuid),
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
            driveService.addCharacteristic(channel);
            channels.add(channel);
        }
        layout.add(channels);
        drive = new DeviceData();
        drive.setDeviceAddress(ADDRESS);
        drive.setGattServices(layout);
        drive.setHardwareVersion(new CPPUtils(ADDRESS).toHexString(new byte[24]));
        service.getDevices().add(drive);
        BluetoothActionReceiver.setCommandHandler((DeviceCommands) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{DeviceCommands.class}, (proxy, method, args) -> {
                    handled.add(method.getName());
                    return false;
                }));
    }

    /** The service writes from an AsyncTask: waits for the write to land. */
    private byte[] written(BluetoothGattCharacteristic channel) throws InterruptedException {
        for (int i = 0; i < 500 && channel.getValue() == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        return channel.getValue();
    }

    @Test
    public void plainCommandsGoToThePlainChannelAndEncryptedOnesToTheSecureChannel() throws InterruptedException {
        service.requestPackageDescription(ADDRESS);
        assertArrayEquals(new byte[]{0x32}, written(drive.getGattServices().get(4).get(0)));
        assertArrayEquals(new byte[]{0x32}, shadowOf(gatt).getLatestWrittenBytes());

        service.secureLockDevice(ADDRESS, drive.getHardwareVersion(), "5");
        byte[] sent = written(drive.getGattServices().get(4).get(1));
        assertEquals("18", drive.getCppUtils().decrypt(5, drive.getCppUtils().toHexString(sent), "", drive.getHardwareVersion()));
    }

    private void notify(String channel, byte[] value) {
        Intent intent = new Intent(BluetoothScanQueueService.ACTION_DATA_AVAILABLE)
                .putExtra(BluetoothScanQueueService.EXTRA_ADDRESS, ADDRESS)
                .putExtra(BluetoothScanQueueService.EXTRA_UUID, channel)
                .putExtra(BluetoothScanQueueService.EXTRA_DATA, new CPPUtils(ADDRESS).toHexString(value))
                .putExtra(BluetoothScanQueueService.EXTRA_DATA_BYTES, value);
        new BluetoothActionReceiver(service.getDevices(), service).onReceive(RuntimeEnvironment.getApplication(), intent);
    }

    @Test
    public void repliesReachTheHandlerForTheirOpcode() {
        notify(PLAIN, new byte[]{0x32, 0, 0, 0, '0'});
        assertEquals(List.of("sendIntentWithPayload", "transmitData"), handled);

        // An encrypted reply is read once the drive is connected with its relay on.
        drive.setConnected(true);
        drive.setStatusBytes(new byte[]{0x14, 0, (byte) 0x80, 0});
        String responseKey = new CPPUtils(ADDRESS).toHexString(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24});
        drive.setLastRawStatus(responseKey);
        drive.setProtocolVersion(1);
        handled.clear();
        CPPUtils crypto = drive.getCppUtils();
        notify(SECURE, crypto.fromHexString(crypto.encryptMessage("18000000", 2, responseKey, ADDRESS)));
        assertEquals(List.of("sendIntentBytes", "sendMessageTo"), handled);
        assertEquals(2, drive.getProtocolVersion());
    }
}
