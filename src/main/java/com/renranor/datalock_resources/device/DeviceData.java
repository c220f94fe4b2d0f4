/*
 * Keeps one drive's state in a single mutable, serializable object: connection and session flags,
 * identity strings, the message counter, the last status packet and the role flags. Most members
 * are plain accessors; the one with logic is setStatusBytes, which stores a packet and at once
 * runs parseStatuses to rewrite ready, expectedCount, lock and login state, pairing, key, alarm
 * bits and roles from it. A value set by hand therefore lasts only until the next packet.
 * getCppUtils builds its helper from the address current at its first call, so the address has to
 * be set before then.
 */
package com.renranor.datalock_resources.device;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.renranor.datalock_resources.StringResourceIds;
import com.renranor.datalock_resources.utils.CPPUtils;
import com.renranor.datalock_resources.utils.Logger;
import com.renranor.datalock_resources.utils.SecurityUtils;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Holds the connection, session and status state of one Bluetooth device. It is Serializable; the
 * BluetoothDevice and the GATT lists belong to the live connection and are not serialized.
 */
public class DeviceData  implements Serializable  {




    /**
     * Static, so it is not written with the serialized object; it only tags log lines.
     */
    private static String TAG = DeviceData.class.getSimpleName();

    /**
     * Transient: null after deserialization, while the name and address that setBluetoothDevice
     * copied from it are kept.
     */
    transient BluetoothDevice bluetoothDevice;
    /**
     * Written together with roleShared by parseStatuses when byte 0 of a packet is 21; see there
     * for when the two end up equal.
     */
    boolean roleOwner;
    boolean roleShared;

    public boolean connected;
    public boolean paired;
    public boolean loggedIn = false;
    public boolean encrypted = false;
    public boolean authenticated = false;
    public boolean verified = false;

    boolean keyStored;

    public String serialNumber;
    /**
     * Public, so callers can also assign it directly, skipping the log line that setCounter
     * writes.
     */
    public int counter = 0;

    CPPUtils cppUtils;
    /**
     * Starts as an empty list, but setDataChunks can replace it with any list, null included.
     */
    public ArrayList<byte[]> dataChunks = new ArrayList<>();
    public String hardwareVersion;
    public String firmwareVersion;

    public boolean notifyEnabled = false;

    public String pin;
    /**
     * Starts empty; setPairingCode replaces it only with a code of at least 8 characters.
     */
    String pairingCode = "";
    String key = "";
    String pendingCommand = "";
    String responseData = "";
    protected String lastCommand = "";

    String deviceName = "";
    String deviceAddress = "";

    public boolean enabled = true;
    public int retryCount = 0;
    boolean pinVerified;
    boolean alarmOn = false;
    boolean lightOn = false;
    boolean proximity = false;

    /**
     * The last array passed to setStatusBytes, held by reference, so later changes to that array
     * show here.
     */
    byte[] statusBytes;
    /**
     * Defaults that hold until changed: packetSize only through setPacketSize, expectedCount also
     * by each 7- or 8-byte status packet.
     */
    int packetSize = 16;
    int expectedCount = 10;
    public int protocolVersion = 1;

    public boolean syncing = false;

    boolean tamperAlert = false;

    boolean secure = true;

    boolean sessionOpen;
    boolean relayOn = false;
    boolean alarmArmed = false;
    boolean buzzerOn = false;
    boolean autoLock = false;
    boolean vibrate = false;

    String lastStatus;

    boolean autoReconnect = true;
    /**
     * True after any non-null packet reaches parseStatuses, whatever its length; false after a
     * null one.
     */
    private boolean statusValid = false;

    private String lastRawStatus;

    String sessionToken;

    /**
     * Starts true; a 7- or 8-byte status packet turns it false when byte 5 is zero.
     */
    boolean ready = true;
    boolean locking = false;
    boolean locked;

    public boolean lockedOut = false;
    boolean dirty;

    ArrayList<String> logEntries;
    /**
     * Transient, so null after deserialization as well as before setGattServices is called.
     */
    transient ArrayList<ArrayList<BluetoothGattCharacteristic>> gattServices = null;
    /**
     * Holds StringResourceIds.Status_Locked or Status_Unlocked once byte 2 of a packet decodes to
     * 8 bits; the int default 0 until then or until setLockState.
     */
    int lockState;
    boolean updating;

    boolean needsSync;
    String deviceId = "";
    String uuid = "";
    String password;
    String pinFlag;
    boolean busy;
    boolean writeSucceeded = true;
    boolean active;
    boolean timedOut;
    boolean changingName;
    boolean pendingUnlock;
    boolean pendingUserUnlock;
    boolean pendingCreatePassword;
    boolean adminSession;
    boolean adminUnlockPending;
    boolean changingUserPassword;
    boolean unlockTracked;
    boolean inProgress;
    boolean serialLoaded;
    boolean configured;
    boolean needsRefresh;
    boolean scanning;
    boolean sessionActive;
    boolean unlockComplete;
    boolean processComplete;
    boolean encryptionChecked;
    boolean receivingFinish;
    /**
     * No method in this class assigns these four, so their getters report false unless code in
     * this package writes the fields.
     */
    boolean provisioned;
    boolean serverChecked;
    boolean reauthenticationRequired;
    boolean statusListener;
    /**
     * Every drive in this app's list is one the account server manages.
     */
    boolean managed = true;
    /**
     * Drives open their session with the secure start, read, finish and query exchange.
     */
    boolean secureHandshake = true;
    String startData = "";
    String finishData = "";
    int readOffset = 0;
    String serverRandom;
    String serverKey;
    String secureFinish;

    /**
     * Sets lastRawStatus and sessionToken to empty strings, so a fresh object's getters return ""
     * rather than null; the booleans set here already default to false.
     */
    public DeviceData(){
        lastRawStatus = "";
        keyStored = false;
        pinVerified = false;
        sessionToken = "";
        sessionOpen = false;
        needsSync = false;
    }





    // Decodes the raw status bytes into the individual device flags.
    private void parseStatuses(){

        // A null packet only clears statusValid; every decoded flag keeps its previous value.
        if(statusBytes == null){

            statusValid = false;
            return;
        }

        statusValid = true;

        if (statusBytes != null && statusBytes.length == 7) {

            // %02X gives the byte's unsigned value as two hex digits, so base-16 parsing yields 0
            // to 255: byte 0x0A gives 10, byte -1 gives "FF", that is 255.
            long tmpCount = Integer.parseInt(String.format("%02X",statusBytes[6]), 16);
            Logger.logInfo(TAG, "setStatuses: WRONG COUNT:: "+tmpCount);

            // ready becomes false only when byte 5 is zero: 0x00 gives false, 0x01 gives true.
            String deviceBusy = String.format("%02X", statusBytes[5]);
            ready = !deviceBusy.equals("00");

            setExpectedCount((int)tmpCount);
        }

        // An 8-byte packet is read exactly as a 7-byte one; any other length leaves ready and
        // expectedCount unchanged.
        if(statusBytes != null && statusBytes.length == 8){

            long tmpCount = Integer.parseInt(String.format("%02X",statusBytes[6]), 16);
            Logger.logInfo(TAG, "setStatuses: WRONG COUNT:: "+tmpCount);

            String deviceBusy = String.format("%02X", statusBytes[5]);
            ready = !deviceBusy.equals("00");

            setExpectedCount((int) tmpCount);
        }

        // Bytes 2 and 3 are read for every non-null packet, so a packet shorter than four bytes
        // throws ArrayIndexOutOfBoundsException here.
        if (statusBytes != null) {

            // Bits are taken by character position 0 to 7 of the string SecurityUtils.byteToBinary
            // returns; if that string is not exactly 8 characters, this byte's flags keep their
            // old values.
            String status1 = SecurityUtils.byteToBinary(statusBytes[2]);

            if(status1.length() == 8){

                relayOn = status1.charAt(0) == '1';
                alarmArmed = status1.charAt(1) == '1';
                char autoLocking = status1.charAt(2);
                char buttonPressed = status1.charAt(3);

                // Position 3 alone sets three fields: '1' gives loggedIn true, locked false and
                // Status_Unlocked; anything else gives the reverse.
                if(buttonPressed == '1'){
                    // app logged in
                    setLoggedIn(true);
                    setLocked(false);
                    setLockState(StringResourceIds.Status_Unlocked);
                }else{
                    setLoggedIn(false);
                    setLocked(true);
                    setLockState(StringResourceIds.Status_Locked);
                }

                // Positions 4, 6 and 7 feed paired, keyStored and buzzerOn; keyStored in turn
                // decides isBlank.
                paired = status1.charAt(4) == '1';
                char passwordChanged = status1.charAt(5);
                keyStored = status1.charAt(6) == '1';
                char batteryLow = status1.charAt(7);
                buzzerOn = batteryLow == '1';
            }

            // Some bits here and in the block above go into locals that nothing reads; the fields
            // they would match keep their old values.
            String status2 = SecurityUtils.byteToBinary(statusBytes[3]);

            // From byte 3, position 0 goes to alarmOn, 1 to lightOn, 2 to the proximity field (the
            // local of that name is declared after it) and 6 to tamperAlert.
            if(status2.length() == 8){
                alarmOn = status2.charAt(0) == '1';
                char lightOn = status2.charAt(1);
                if(lightOn == '1'){
                    setLightOn(true);
                }else{
                    setLightOn(false);
                }
                proximity = status2.charAt(2) == '1';
                char autolock_vibrate = status2.charAt(3);
                char autolock_light = status2.charAt(4);
                char proximity = status2.charAt(5);
                tamperAlert = status2.charAt(6) == '1'; // tamper alert
                char freeSpace = status2.charAt(7);
            }

            // role of device changes here !
            if((statusBytes[0] == 21) && (statusBytes.length>5)) {
                boolean foundOwner;
                boolean foundShared;
                String roleBits = SecurityUtils.byteToBinary(statusBytes[5]);
                Logger.logInfo(TAG, "ROLE: ...."+roleBits);

                // With byte 4 equal to 49 the roles exclude each other: position 0 of byte 5 '1'
                // gives owner only, anything else shared only. Otherwise both copy that one bit,
                // so they are both true or both false.
                if((statusBytes[4] == 49) ){

                    if(roleBits.charAt(0) == '1'){

                        foundOwner = true;
                        foundShared = false;
                    }else{

                        foundOwner = false;
                        foundShared = true;
                    }

                }else{
                    foundOwner = roleBits.charAt(0) == '1';
                    foundShared = roleBits.charAt(0) == '1';

                }
                setRoleOwner(foundOwner);
                setRoleShared(foundShared);
            }
        }

    }

    public ArrayList<ArrayList<BluetoothGattCharacteristic>> getGattServices() {
        return gattServices;
    }

    /**
     * This and the setters for loggedIn, lockState, paired, lightOn and the roles are also written
     * by parseStatuses, so a value set here lasts until the next setStatusBytes.
     */
    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setResponseData(String responseData) {
        this.responseData = responseData;
    }

    public void setGattServices(ArrayList<ArrayList<BluetoothGattCharacteristic>> gattServices) {
        this.gattServices = gattServices;
    }

    /**
     * Increments first, so a counter of 4 returns 5; setCounter then stores that same value and
     * logs it, and neither method reads context or appName.
     */
    public int incrementCounter(Context context, String appName){
        ++counter;
        setCounter(counter, context, appName);
        Logger.logWarning("counter Encryption", "increment : " + counter);
        return counter ;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setVibrate(boolean vibrate) {
        this.vibrate = vibrate;
    }

    public boolean isVibrate() {
        return vibrate;
    }

    public boolean isProximity() {
        return proximity;
    }
    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }
    public boolean isAutoReconnect() {
        return autoReconnect;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    public void setAuthenticated(boolean authenticated) {
        this.authenticated = authenticated;
    }

    public boolean isNeedsSync() {
        return needsSync;
    }

    public boolean isVerifiedFlag() {
        return verified;
    }

    public void setNotifyEnabled(boolean notifyEnabled) {
        this.notifyEnabled = notifyEnabled;
    }

    public boolean isTamperAlert() {
        return tamperAlert;
    }

    public void setPendingCommand(String pendingCommand) {
        this.pendingCommand = pendingCommand;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public void setRoleOwner(boolean roleOwner) {
        this.roleOwner = roleOwner;
    }

    public boolean isNotifyEnabled() {
        return notifyEnabled;
    }

    public void setRoleShared(boolean roleShared) {
        this.roleShared = roleShared;
    }

    public boolean isLightOn() {
        return lightOn;
    }

    public void setLockState(int lockState) {
        this.lockState = lockState;
    }

    public boolean isLocking() {
        return locking;
    }

    /**
     * The only path into parseStatuses: storing a packet at once overwrites every flag the packet
     * decodes.
     */
    public void setStatusBytes(byte[] statusBytes) {
        this.statusBytes = statusBytes;
        parseStatuses();
    }

    public boolean isBuzzerOn() {
        return buzzerOn;
    }

    public void setLocking(boolean locking) {
        this.locking = locking;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public boolean isAutoLock() {
        return autoLock;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isAlarmOn() {
        return alarmOn;
    }
    public boolean isDirty() {
        return dirty;
    }

    public void setPairingCode(String pairingCode) {
        // Shorter codes are dropped and the old one stays: "1234567" is ignored, "12345678" is
        // kept. A null argument throws NullPointerException at length().
        if(pairingCode.length()>= 8) {
            this.pairingCode = pairingCode;
        }
    }

    public boolean isPaired() {
        return paired;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setLastStatus(String lastStatus) {
        this.lastStatus = lastStatus;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isRelayOn() {
        return relayOn;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean isKeyStored() {
        return keyStored;
    }

    /**
     * The list is created on first use, so getLogEntries returns null until a message has been
     * added.
     */
    public void addMessage(String message){
        if(logEntries == null){
            logEntries = new ArrayList<>();
        }

        logEntries.add(message);
    }

    public ArrayList<String> getLogEntries() {
        return logEntries;
    }

    public boolean isLockedOut() {
        return lockedOut;
    }

    public void setPaired(boolean paired) {
        this.paired = paired;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public ArrayList<byte[]> getDataChunks() {
        return dataChunks;
    }

    public void setLightOn(boolean lightOn) {
        this.lightOn = lightOn;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setAutoLock(boolean autoLock) {
        this.autoLock = autoLock;
    }

    public boolean isStatusValid() {
        return statusValid;
    }

    public void setPacketSize(int packetSize) {
        this.packetSize = packetSize;
    }

    public String getResponseData() {
        return responseData;
    }

    public void setPinVerified(boolean pinVerified) {
        this.pinVerified = pinVerified;
    }

    public boolean isReady() {
        return ready;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public boolean isSyncing() {
        return syncing;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public boolean isUpdating() {
        return updating;
    }

    /**
     * This and the other setters marked no-op take a value and store nothing, and no getter
     * returns it.
     */
    public void setFirmwareRevision(String firmwareRevision) {
        // no-op
    }

    public void setLastCommand(String lastCommand) {
        this.lastCommand = lastCommand;
    }

    public String getHardwareVersion() {
        return hardwareVersion;
    }

    public void setHardwareVersion(String hardwareVersion) {
        this.hardwareVersion = hardwareVersion;
    }

    public void setConnectionRequested(boolean connectionRequested) {
        // no-op
    }

    public void setServicesRediscovered(boolean servicesRediscovered) {
        // no-op
    }

    public void setSyncRequested(boolean syncRequested) {
        // no-op
    }

    public void setSyncInProgress(boolean syncInProgress) {
        // no-op
    }

    public void setImmobilizerOn(boolean immobilizerOn) {
        // no-op
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public void setSerial(String serial) {
        // no-op
    }

    public void setLockedOut(boolean lockedOut) {
        this.lockedOut = lockedOut;
    }

    public void setKeyStored(boolean keyStored) {
        this.keyStored = keyStored;
    }

    /**
     * Built once and cached: the helper gets the address current at the first call and is not
     * rebuilt when setDeviceAddress later changes it.
     */
    public CPPUtils getCppUtils() {
        if(cppUtils == null){
            cppUtils = new CPPUtils(getDeviceAddress());
        }
        return cppUtils;
    }

    public boolean isPinVerified() {
        return pinVerified;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    /**
     * Logs the counter under the same tag incrementCounter uses, then returns protocolVersion,
     * which starts at 1.
     */
    public int getProtocolVersion() {
        Logger.logWarning("counter Encryption", "increment : " + counter);
        return protocolVersion;
    }

    public boolean isRoleOwner() {
        return roleOwner;
    }

    public void setNeedsSync(boolean needsSync) {
        this.needsSync = needsSync;
    }

    public boolean isSecure() {
        return secure;
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    public void setStatusValid(boolean statusValid) {
        this.statusValid = statusValid;
    }

    /**
     * Name and address are copied only from a non-null device; passing null clears the device but
     * keeps the old name and address.
     */
    public void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
        this.bluetoothDevice = bluetoothDevice;
        if(bluetoothDevice != null) {
            setDeviceName(bluetoothDevice.getName());
            setDeviceAddress(bluetoothDevice.getAddress());
        }
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public void setDeviceAddress(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    public void setDataChunks(ArrayList<byte[]> dataChunks) {
        this.dataChunks = dataChunks;
    }

    public String getLastStatus() {
        return lastStatus;
    }

    public int getLockState() {
        return lockState;
    }

    public void setSyncing(boolean syncing) {
        this.syncing = syncing;
    }

    public void setUpdating(boolean updating) {
        this.updating = updating;
    }

    public String getPin() {
        return pin;
    }

    public String getPairingCode() {
        return pairingCode;
    }

    public String getLastCommand() {
        return lastCommand;
    }

    /**
     * Both arguments are ignored; the result is the in-memory field.
     */
    public int getCounter(Context context, String appName) {
        return counter;

    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public int getPacketSize() {
        return packetSize;
    }

    public void setSessionOpen(boolean sessionOpen) {
        this.sessionOpen = sessionOpen;
    }

    public void setAutoReconnect(boolean autoReconnect) {
        this.autoReconnect = autoReconnect;
    }

    public int getExpectedCount() {
        return expectedCount;
    }

    /**
     * parseStatuses also calls this with the unsigned value of byte 6, 0 to 255.
     */
    public void setExpectedCount(int expectedCount) {
        this.expectedCount = expectedCount;
    }

    public String getPendingCommand() {
        return pendingCommand;
    }

    public byte[] getStatusBytes() {
        return statusBytes;
    }

    public boolean isAlarmArmed() {
        return alarmArmed;
    }

    public String getLastRawStatus() {
        return lastRawStatus;
    }

    public void setLastRawStatus(String lastRawStatus) {
        this.lastRawStatus = lastRawStatus;
    }

    public boolean isSessionOpen() {
        return sessionOpen;
    }

    /**
     * Stores and logs the value; context and appName are not read.
     */
    public void setCounter(int counter, Context context,String appName) {
        this.counter = counter;
        Logger.logWarning("counter", "set : " + counter);

    }

    public void setProtocolVersion(int protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    public void setNote(String note) {
        // no-op
    }

    public void setAlias(String alias) {
        // no-op
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPinFlag(String pinFlag) {
        this.pinFlag = pinFlag;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    public void setWriteSucceeded(boolean writeSucceeded) {
        this.writeSucceeded = writeSucceeded;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setTimedOut(boolean timedOut) {
        this.timedOut = timedOut;
    }

    public void setChangingName(boolean changingName) {
        this.changingName = changingName;
    }

    public boolean isPendingUnlock() {
        return pendingUnlock;
    }

    public void setPendingUnlock(boolean pendingUnlock) {
        this.pendingUnlock = pendingUnlock;
    }

    public boolean isPendingUserUnlock() {
        return pendingUserUnlock;
    }

    public void setPendingUserUnlock(boolean pendingUserUnlock) {
        this.pendingUserUnlock = pendingUserUnlock;
    }

    public boolean isPendingCreatePassword() {
        return pendingCreatePassword;
    }

    public void setPendingCreatePassword(boolean pendingCreatePassword) {
        this.pendingCreatePassword = pendingCreatePassword;
    }

    public boolean isAdminSession() {
        return adminSession;
    }

    public void setAdminSession(boolean adminSession) {
        this.adminSession = adminSession;
    }

    public boolean isAdminUnlockPending() {
        return adminUnlockPending;
    }

    public void setAdminUnlockPending(boolean adminUnlockPending) {
        this.adminUnlockPending = adminUnlockPending;
    }

    public boolean isChangingUserPassword() {
        return changingUserPassword;
    }

    public void setChangingUserPassword(boolean changingUserPassword) {
        this.changingUserPassword = changingUserPassword;
    }

    public boolean isUnlockTracked() {
        return unlockTracked;
    }

    public void setUnlockTracked(boolean unlockTracked) {
        this.unlockTracked = unlockTracked;
    }

    /**
     * True while the row shows the session's progress text.
     */
    public boolean isEncryptionShown() {
        // Backed by inProgress, which only setInProgress changes in this class.
        return inProgress;
    }

    public void setInProgress(boolean inProgress) {
        this.inProgress = inProgress;
    }

    public boolean isSerialNumberShown() {
        // Reads serialLoaded, which only setSerialLoaded changes.
        return serialLoaded;
    }

    public void setSerialLoaded(boolean serialLoaded) {
        this.serialLoaded = serialLoaded;
    }

    /**
     * The drive has a secure session, so its state is known.
     */
    public boolean hasDeviceInfo() {
        // Returns secure, which starts true and changes only through setSecure.
        return secure;
    }

    /**
     * The drive keeps no password yet.
     */
    public boolean isBlank() {
        // keyStored comes from bit position 6 of status byte 2 or from setKeyStored.
        return !keyStored;
    }

    /**
     * The drive is used by a second, shared role besides its owner.
     */
    public boolean isDuo() {
        // Same as roleShared, so when byte 4 was not 49 it is true exactly when isRoleOwner is.
        return roleShared;
    }

    public void setConfigured(boolean configured) {
        this.configured = configured;
    }

    public void setNeedsRefresh(boolean needsRefresh) {
        this.needsRefresh = needsRefresh;
    }

    public void setScanning(boolean scanning) {
        this.scanning = scanning;
    }

    public void setSessionActive(boolean sessionActive) {
        this.sessionActive = sessionActive;
    }

    public void setUnlockComplete(boolean unlockComplete) {
        this.unlockComplete = unlockComplete;
    }

    public void setProcessComplete(boolean processComplete) {
        this.processComplete = processComplete;
    }

    public boolean isSecureQueryPerformed() {
        // Backed by encryptionChecked, written only by setEncryptionChecked.
        return encryptionChecked;
    }

    public void setEncryptionChecked(boolean encryptionChecked) {
        this.encryptionChecked = encryptionChecked;
    }

    public boolean isReceivingFinish() {
        return receivingFinish;
    }

    public void setReceivingFinish(boolean receivingFinish) {
        this.receivingFinish = receivingFinish;
    }

    public boolean isProvisioned() {
        return provisioned;
    }

    public boolean isServerChecked() {
        return serverChecked;
    }

    public boolean requiresReauthentication() {
        return reauthenticationRequired;
    }

    public boolean hasStatusListener() {
        return statusListener;
    }

    /**
     * managed and secureHandshake start true and no method in this class changes them.
     */
    public boolean isManaged() {
        return managed;
    }

    public boolean isSecureHandshake() {
        return secureHandshake;
    }

    /**
     * startData and finishData start as "" and readOffset at 0; serverRandom, serverKey and
     * secureFinish below have setters but no getters in this class.
     */
    public String getStartData() {
        return startData;
    }

    public void setStartData(String startData) {
        this.startData = startData;
    }

    public String getFinishData() {
        return finishData;
    }

    public void setFinishData(String finishData) {
        this.finishData = finishData;
    }

    public int getReadOffset() {
        return readOffset;
    }

    public void setReadOffset(int readOffset) {
        this.readOffset = readOffset;
    }

    public void setServerRandom(String serverRandom) {
        this.serverRandom = serverRandom;
    }

    public void setServerKey(String serverKey) {
        this.serverKey = serverKey;
    }

    public void setSecureFinish(String secureFinish) {
        this.secureFinish = secureFinish;
    }
}
