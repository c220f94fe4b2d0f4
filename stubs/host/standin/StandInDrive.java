package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.renranor.datalock_resources.utils.CPPUtils;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for a managed USB drive with its Bluetooth LE radio: a device, not rebuilt, but enough
 * of one for the app's own code to run under Robolectric's Bluetooth shadows.
 *
 * Plugged in, it advertises until a phone connects, presents the GATT layout the app indexes
 * into (four standard services, then the drive service 92d71000-... with its plain channel
 * 92d71001-... and its encrypted channel 92d71003-..., each written to and notifying), and answers
 * each command with a notification on the channel it came on: byte 0 the opcode, byte 1 the
 * status (0 done, 2 refused, 3 session refused, 4 wrong password), then the drive's two status
 * bytes (0x80 radio on, 0x10 unlocked, 0x08 paired: the phone gave the password in this
 * connection, 0x02 has a password; and 0x01 unlocked). The secure session is the drive's half of CPPUtils' handshake; encrypted
 * commands are accepted under the next few counters only, and answered under the drive's own.
 * Its state (name, serial, password, lock, settings, attempts) changes only by those commands.
 */
public class StandInDrive {

    public static final String SERVICE = "92d71000-693e-58e1-b125-65669d28098c";
    public static final String PLAIN = "92d71001-693e-58e1-b125-65669d28098c";
    public static final String SECURE = "92d71003-693e-58e1-b125-65669d28098c";
    static final String NOTIFICATION_DESCRIPTOR = "00002902-0000-1000-8000-00805f9b34fb";
    public static final int ATTEMPTS = 10;
    /** A device's radio gives up a connection to a device that is not there after this long. */
    static final long CONNECTION_TIMEOUT_MS = 30_000;
    /** The status a device's radio reports for such a failed connection. */
    static final int GATT_ERROR = 133;

    private static final Map<String, StandInDrive> plugged = new ConcurrentHashMap<>();

    public final String address;
    public final String serial;
    public final String deviceId;
    public final boolean duo;
    public volatile String name;
    public volatile String password;
    public volatile String adminPassword;
    public volatile boolean locked = true;
    public volatile boolean paired;
    public volatile int attempts = ATTEMPTS;
    public volatile int autoLockMinutes;
    public volatile boolean readOnly;
    public volatile boolean proximity;
    public volatile boolean remoteEnforced;
    public volatile boolean purgeDelay;
    public volatile int keypadUnlocks;
    public final List<String> commands = new ArrayList<>();
    private byte appFlags;

    private final List<BluetoothGattService> services = new ArrayList<>();
    private ExecutorService radio;
    private ScheduledExecutorService advertising;
    private volatile BluetoothGatt gatt;

    private CPPUtils session;
    private String commandKey;
    private String responseKey;
    private int commandCounter;
    private int responseCounter;
    private byte[] pendingRead = new byte[0];
    private final StringBuilder finishChunks = new StringBuilder();
    private boolean authenticated;
    private boolean finishing;

    /**
     * A drive with the given identity; no password (null) makes it blank. A Duo drive is shared
     * by its owner and a second role.
     */
    public StandInDrive(String address, String name, String serial, String deviceId, String password, boolean duo) {
        this.address = address;
        this.name = name;
        this.serial = serial;
        this.deviceId = deviceId;
        this.password = password;
        this.duo = duo;
        this.appFlags = 0;
        for (String uuid : new String[]{"1800", "1801", "180a", "180f"}) {
            services.add(new BluetoothGattService(uuid("0000" + uuid + "-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY));
        }
        BluetoothGattService drive = new BluetoothGattService(uuid(SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (String channel : new String[]{PLAIN, SECURE}) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid(channel),
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_WRITE);
            characteristic.addDescriptor(new BluetoothGattDescriptor(uuid(NOTIFICATION_DESCRIPTOR), BluetoothGattDescriptor.PERMISSION_WRITE));
            drive.addCharacteristic(characteristic);
        }
        services.add(drive);
    }

    /** The drive the account server's data lists for alice@example.com, with its password. */
    public static StandInDrive dataLock01() {
        return new StandInDrive("AA:BB:CC:DD:EE:01", "DataLock-01", "DL00000001", "0000A001", "Drive#2468", false);
    }

    static StandInDrive at(String address) {
        return plugged.get(address);
    }

    private static java.util.UUID uuid(String text) {
        return java.util.UUID.fromString(text);
    }

    List<BluetoothGattService> services() {
        return services;
    }

    /** Plugs the drive in: it advertises its name until a phone connects. */
    public void plugIn() {
        radio = Executors.newSingleThreadExecutor();
        plugged.put(address, this);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::connected);
        advertising = Executors.newSingleThreadScheduledExecutor();
        advertising.scheduleWithFixedDelay(() -> {
            if (gatt == null && BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner() != null) {
                for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
                    // Unlike a real scanner, this reaches every registered callback whatever its
                    // ScanFilters, and the result has no scan record, so advertised name and
                    // service UUIDs read as null.
                    callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -50, SystemClock.elapsedRealtimeNanos()));
                }
            }
        }, 0, 200, TimeUnit.MILLISECONDS);
    }

    /** Pulls the drive out: the link drops and it advertises and answers no more. */
    public void unplug() throws InterruptedException {
        plugged.remove(address);
        advertising.shutdownNow();
        BluetoothGatt link = gatt;
        if (link != null) {
            // The link is reported lost with GATT_SUCCESS here, though Android gives a non-zero
            // status when the far side drops it.
            disconnected(link);
        }
        radio.shutdown();
        radio.awaitTermination(5, TimeUnit.SECONDS);
    }

    private void connected(BluetoothGatt link) {
        if (plugged.get(address) != this) {
            // Not plugged in: the connection fails once the timeout passes on the host's clock.
            new Handler(Looper.getMainLooper()).postDelayed(() -> callback(link).onConnectionStateChange(link,
                    GATT_ERROR, BluetoothProfile.STATE_DISCONNECTED), CONNECTION_TIMEOUT_MS);
            return;
        }
        gatt = link;
        session = null;
        authenticated = false;
        radio.execute(() -> callback(link).onConnectionStateChange(link, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED));
    }

    void disconnected(BluetoothGatt link) {
        if (gatt != link) {
            return;
        }
        gatt = null;
        locked = true;
        paired = false;
        radio.execute(() -> callback(link).onConnectionStateChange(link, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED));
    }

    private static BluetoothGattCallback callback(BluetoothGatt link) {
        return shadowOf(link).getGattCallback();
    }

    void discover(BluetoothGatt link) {
        radio.execute(() -> callback(link).onServicesDiscovered(link, BluetoothGatt.GATT_SUCCESS));
    }

    void descriptorWritten(BluetoothGatt link, BluetoothGattDescriptor descriptor) {
        // The descriptor's value is neither stored nor checked: notifications flow whether or not
        // the phone enabled them, unlike a real peripheral.
        radio.execute(() -> callback(link).onDescriptorWrite(link, descriptor, BluetoothGatt.GATT_SUCCESS));
    }

    boolean written(BluetoothGatt link, BluetoothGattCharacteristic characteristic, byte[] value) {
        if (gatt != link) {
            return false;
        }
        radio.execute(() -> {
            callback(link).onCharacteristicWrite(link, characteristic, BluetoothGatt.GATT_SUCCESS);
            boolean plain = characteristic.getUuid().toString().equals(PLAIN);
            byte[] reply = plain ? plainCommand(value) : secureCommand(value);
            if (reply != null) {
                // Android hands over the characteristic object from getServices with its value
                // set; this is a fresh object, so identity checks against discovered ones fail.
                BluetoothGattCharacteristic notification = new BluetoothGattCharacteristic(characteristic.getUuid(),
                        BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
                // Replies go whole at any length; a real link caps a notification at MTU minus 3
                // bytes, 20 with the default MTU of 23.
                notification.setValue(plain ? reply : encrypt(reply));
                // Android 13 and later calls the overload that takes the value, whose default
                // calls this one; a callback overriding only that overload sees nothing here.
                callback(link).onCharacteristicChanged(link, notification);
            }
        });
        return true;
    }

    private byte[] status(int opcode, int status, byte... more) {
        byte s1 = (byte) (0x80 | (locked ? 0 : 0x10) | (paired ? 0x08 : 0) | (password != null ? 0x02 : 0));
        byte[] head = {(byte) opcode, (byte) status, s1, (byte) (locked ? 0 : 0x01)};
        return concat(head, more);
    }

    private static byte[] concat(byte[] first, byte[] second) {
        byte[] both = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, both, first.length, second.length);
        return both;
    }

    private static byte[] ascii(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    /** The handshake and its plain commands. */
    private synchronized byte[] plainCommand(byte[] command) {
        commands.add(String.format("%02x", command[0]));
        switch (command[0] & 0xff) {
            case 0x32: // package description, ended by "0"
                return new byte[]{0x32, 0, 0, 1, '0'};
            case 0x10: // no operation
                return new byte[]{0x10, 0};
            case 0x54: // firmware version
                return concat(new byte[]{0x54, 0, 0, 0}, ascii("1.0.4"));
            case 0x14: // device id
                return status(0x14, 0, ascii(deviceId));
            case 0x29: { // secure start: the start message, then read responses
                session = new CPPUtils(address);
                session.setIdentitySerialNo("*", deviceId, address);
                finishChunks.setLength(0);
                finishing = false;
                pendingRead = session.fromHexString(session.composeSecureStart(address));
                return concat(new byte[]{0x29, 0, 0, 0}, take(16));
            }
            case 0x12: // read response: the start message in 16-byte blocks, which a shorter block
                       // ends; the finish message whole
                return concat(new byte[]{0x12, 0, 0, 0}, take(finishing ? pendingRead.length : 16));
            case 0x11: // a packet of the phone's finish message
                finishChunks.append(session.toHexString(Arrays.copyOfRange(command, 1, command.length)));
                return new byte[]{0x11, 0};
            case 0x2a: { // the finish message's last packet overlaps the others by 4 bytes
                String finish = finishChunks + session.toHexString(Arrays.copyOfRange(command, command.length - 4, command.length));
                if (session.receiveSecureFinish(finish, address) != 0) {
                    return new byte[]{0x2a, 3};
                }
                pendingRead = session.fromHexString(session.composeSecureFinish(address));
                finishing = true;
                return concat(new byte[]{0x2a, 0, 0, 0}, take(16));
            }
            case 0x2c: { // secure query: key index and counters (hex), then the session id
                int keyIndex = 1 + new SecureRandom().nextInt(250);
                commandKey = session.computeSessionKeyIVCMD(keyIndex, address);
                responseKey = session.computeSessionKeyIVRSP(keyIndex, address);
                commandCounter = 1;
                responseCounter = 1;
                finishing = false;
                return new byte[]{0x2c, 0, 0, 0, 0, (byte) keyIndex, 0, (byte) responseCounter, (byte) commandCounter, 0x5e, 0x55};
            }
            default:
                return new byte[]{command[0], 2};
        }
    }

    private byte[] take(int count) {
        byte[] block = Arrays.copyOf(pendingRead, Math.min(count, pendingRead.length));
        pendingRead = Arrays.copyOfRange(pendingRead, block.length, pendingRead.length);
        return block;
    }

    private byte[] encrypt(byte[] reply) {
        return session.fromHexString(session.encryptMessage(session.toHexString(reply), responseCounter++, responseKey, address));
    }

    /** An encrypted command, accepted under one of the next five counters. */
    private synchronized byte[] secureCommand(byte[] cipher) {
        if (commandKey == null) {
            return null;
        }
        String hex = session.toHexString(cipher);
        for (int counter = commandCounter + 1; counter <= commandCounter + 5; counter++) {
            String plain = session.decrypt(counter, hex, "", commandKey);
            if (!plain.isEmpty()) {
                commandCounter = counter;
                byte[] command = session.fromHexString(plain);
                commands.add(plain);
                return command(command);
            }
        }
        commands.add("?" + hex);
        return null;
    }

    private byte[] command(byte[] command) {
        byte[] argument = Arrays.copyOfRange(command, 1, command.length);
        int opcode = command[0] & 0xff;
        switch (opcode) {
            case 0x15: // role: '1' then the owner bit; a Duo drive gives both roles
                return status(0x15, 0, duo ? (byte) '0' : (byte) '1', (byte) 0x80);
            case 0x31: // serial number, all in this reply
                return concat(new byte[]{0x31, 0, 0, 0}, ascii(serial));
            case 0x24: // app data: flags, and whether a first password may be created
                return status(0x24, 0, (byte) 0, appFlags, (byte) (password == null ? 1 : 0));
            case 0x23: // app data set
                appFlags = argument.length > 0 ? argument[0] : 0;
                return status(0x23, 0);
            case 0x2e:
                proximity = argument.length > 1 && argument[1] != 0;
                return status(0x2e, 0);
            case 0x1e:
                return status(0x1e, 0, (byte) autoLockMinutes);
            case 0x1d:
                autoLockMinutes = argument.length > 0 ? argument[0] & 0xff : 0;
                return status(0x1d, 0);
            case 0x17: // unlock: '1' then the user password, '0' then the admin password
            case 0x16: // authenticate, the same without unlocking
                return passwordCommand(opcode, argument);
            case 0x1a: { // create the first password, or change it in an authenticated session
                String given = withoutRole(argument);
                if (password != null && !authenticated) {
                    return status(0x1a, 2);
                }
                password = given;
                attempts = ATTEMPTS;
                return status(0x1a, 0);
            }
            case 0x1b:
                if (locked) {
                    return status(0x1b, 2);
                }
                name = new String(argument, StandardCharsets.UTF_8);
                return status(0x1b, 0);
            case 0x18:
                locked = true;
                authenticated = false;
                return status(0x18, 0);
            case 0x1f:
                readOnly = argument.length > 0 && argument[0] != 0;
                return status(0x1f, 0);
            case 0x21:
                remoteEnforced = argument.length > 0 && argument[0] != 0;
                return status(0x21, 0);
            case 0x34:
                keypadUnlocks = argument.length > 1 ? ((argument[0] & 0xff) << 8) | (argument[1] & 0xff) : 0;
                return status(0x34, 0);
            case 0x35:
                purgeDelay = argument.length > 0 && argument[0] != 0;
                return status(0x35, 0);
            case 0x28: { // reset: the drive's serial number or id confirms it; everything goes
                String confirmation = new String(argument, StandardCharsets.UTF_8);
                if (!confirmation.equals(serial) && !confirmation.equals(deviceId)) {
                    return status(0x28, 2);
                }
                password = null;
                locked = true;
                paired = false;
                authenticated = false;
                attempts = ATTEMPTS;
                autoLockMinutes = 0;
                return status(0x28, 0);
            }
            default:
                return status(opcode, 2);
        }
    }

    private static String withoutRole(byte[] argument) {
        boolean role = argument.length > 0 && (argument[0] == '0' || argument[0] == '1');
        return new String(role ? Arrays.copyOfRange(argument, 1, argument.length) : argument, StandardCharsets.UTF_8);
    }

    private byte[] passwordCommand(int opcode, byte[] argument) {
        boolean admin = argument.length > 0 && argument[0] == '0';
        String given = withoutRole(argument);
        String expected = admin ? adminPassword : password;
        if (expected == null || attempts == 0) {
            return status(opcode, 2, (byte) 0, (byte) 1, (byte) attempts);
        }
        if (!expected.equals(given) && !expected.equals(new String(argument, StandardCharsets.UTF_8))) {
            attempts--;
            return status(opcode, 4, (byte) 0, (byte) 1, (byte) attempts);
        }
        attempts = ATTEMPTS;
        authenticated = true;
        paired = true;
        if (opcode == 0x17) {
            locked = false;
        }
        return status(opcode, 0, (byte) 0, (byte) 1, (byte) attempts);
    }
}
