/*
 * Routes Bluetooth broadcasts to one static DeviceCommands handler. Adapter state changes go
 * straight to the handler, and every other action passes through dispatchAction, which acts only
 * when a scan queue was supplied. Data notifications arrive on one of two characteristic UUIDs.
 * The first carries plain response frames; the second carries text that is decrypted with a
 * per-session counter before its frame is dispatched. In both, byte 0 selects the command and byte
 * 1 is a status, and the scan queue's per-address commandResponses map lets most commands reach
 * the handler once, after the matching timer is cancelled.
 */
package com.renranor.datalock_resources.receiver;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renranor.datalock_resources.device.DeviceData;
import com.renranor.datalock_resources.commands.DeviceCommands;
import com.renranor.datalock_resources.services.BluetoothScanQueueService;
import com.renranor.datalock_resources.utils.Logger;
import com.renranor.datalock_resources.utils.SecurityUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Receives the broadcasts of the BLE service and hands them to the registered command handler.
 */
public class BluetoothActionReceiver extends BroadcastReceiver{
    /**
     * Keeps the references it is given rather than copies, so sessions the caller adds or removes
     * are seen here, and the queue's commandResponses map and timers are the ones the caller uses.
     * A null scanQueue makes dispatchAction ignore every action, while a null sessions list
     * disables only the data path.
     */
    public BluetoothActionReceiver(CopyOnWriteArrayList<DeviceData> sessions,BluetoothScanQueueService scanQueue){
        this.sessions=sessions;
        this.scanQueue=scanQueue;
    }
    /**
     * Indexed by the position that scanQueue.indexOfDevice returns for an address, so the order of
     * this list has to match the indexing the queue uses; otherwise a frame would be decrypted
     * with another session's counter, firmware version and status.
     */
    private CopyOnWriteArrayList<DeviceData> sessions;
    /**
     * Static, so one handler serves every instance of this receiver, and a later call replaces it
     * for all of them. Every branch that forwards a broadcast calls the handler without a null
     * check, so this must run before such broadcasts arrive.
     */
    public static void setCommandHandler(DeviceCommands cmd) {
        commandHandler = cmd;
    }
    private static DeviceCommands commandHandler;
    /**
     * Package-private and nullable. Besides gating all of dispatchAction, it supplies
     * indexOfDevice, the three cancel methods, and commandResponses, a map from address to a map
     * whose keys are the opcodes already answered.
     */
    BluetoothScanQueueService scanQueue;
    /**
     * Instance state rather than a local, but each encrypted notification reloads it from the
     * session's protocol version before reading it, so the value left between broadcasts only
     * reflects the last device handled.
     */
    int decryptionCounter = 0;
    @Override
    public void onReceive(Context context, Intent intent) {
        // Switching on a String throws NullPointerException when the action is null, so every
        // intent delivered here must carry an action. Only the adapter state change bypasses
        // dispatchAction, which is why it is still handled when scanQueue is null.
        switch (intent.getAction()) {
            case BluetoothAdapter.ACTION_STATE_CHANGED:
                // Bluetooth adapter state
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                // EXTRA_STATE falls back to -1 when the extra is missing, and that -1 is passed
                // through unchanged, so the handler receives -1 for an intent with no state.
                commandHandler.handleAdapterStateChanged(context, intent, state);
                break;
            // All other actions, including ones nobody listens for, go to dispatchAction, whose
            // switch matches none of its cases for actions it does not list.
            default:
                dispatchAction(context, intent);
        }
    }

    /**
     * Routes by action string. GATT, UI and admin actions are forwarded almost directly, while
     * ACTION_DATA_AVAILABLE carries a response frame that is parsed here. Package-private, so a
     * caller in the same package can invoke it with a built intent as well as through onReceive.
     */
    void dispatchAction(Context context, Intent intent){
        final String action = intent.getAction();
        // Read for every action, even those that never carry it. On those it is null, and the
        // branches that use it still pass that null as the key to the timers, commandResponses and
        // the handler.
        final String address = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_ADDRESS");
        // Without a scan queue no action below is handled at all, including UI and admin actions
        // that never touch the queue.
        if (scanQueue != null) {
            switch(action){
                // Connection changes leave the queue's timers alone and go straight to the
                // handler; only service discovery cancels a timer among the GATT events.
                case "com.renranor.datalock_bt.ACTION_GATT_CONNECTED":
                    Logger.logInfo("ActionBroadcastReceiver", "ACTION_GATT_CONNECTED: " + action);
                    commandHandler.handleGattConnected(context, intent);
                    break;
                case "com.renranor.datalock_bt.ACTION_GATT_DISCONNECTED":
                    Logger.logInfo("ActionBroadcastReceiver", "ACTION_GATT_DISCONNECTED: " + action);
                    commandHandler.handleGattDisconnected(context, intent);
                    break;
                case "com.renranor.datalock_bt.ACTION_GATT_SERVICES_DISCOVERED":
                    Logger.logInfo("ActionBroadcastReceiver", "ACTION_GATT_SERVICES_DISCOVERED: " + action);
                    // Finished discovery counts as the device answering, so the timeout timer for
                    // this address is cancelled before the handler is told.
                    scanQueue.cancelTimeOutTimer(address);
                    commandHandler.handleServicesDiscovered(context, intent);
                    break;
                case "com.renranor.datalock_bt.ACTION_DATA_AVAILABLE":
                    // Encrypted frames index into sessions, and when no session list was supplied
                    // the whole notification is dropped, plain frames included.
                    if(sessions!=null){
                        // One notification is read three ways: raw bytes for the plain path, the
                        // UUID to choose a path, and the string form, which is logged and, with
                        // spaces removed, is the ciphertext on the encrypted path.
                        byte[] value = intent.getByteArrayExtra("com.renranor.datalock_bt.EXTRA_DATA_BYTES");
                        String uuid = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_UUID");
                        String stringValue = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_DATA");
                        // Frames on this first UUID are not encrypted and are dispatched straight
                        // from the raw bytes.
                        if("92d71001-693e-58e1-b125-65669d28098c".equals(uuid)){
                            // Called before the length check, so the handler also sees null and
                            // one-byte values that the switch below drops.
                            commandHandler.handlePlainData(context, intent, value);
                            // Both the opcode at index 0 and the status at index 1 are read
                            // without further checks below, so anything shorter than two bytes
                            // stops here.
                            if (value == null || value.length < 2) {
                                return;
                            }
                            // Byte 0 is the opcode. Java bytes are signed, so an opcode of 128 or
                            // more arrives negative and matches no case; every opcode listed here
                            // is below 128.
                            switch (value[0]) {
                                case 16:
                                    Logger.logInfo("ActionBroadcastReceiver", "STATUS_NOOPERATION: " + address);
                                    // Status 1 or 2 makes the frame be ignored entirely: the timer
                                    // keeps running and the handler is not called. For example
                                    // [16, 0] cancels the timer and, the first time, reaches
                                    // handleNoOperation, while [16, 2] does nothing. Every plain
                                    // case in this switch follows this status rule.
                                    if(value[1] != 1 && value[1] != 2) {
                                        scanQueue.cancelTimeOutTimer(address);
                                        // commandResponses holds one map per address, and a key
                                        // for this opcode means the response was already handled,
                                        // so a repeated notification cancels the timer again but
                                        // does not call the handler a second time. The key is
                                        // never removed in this class.
                                        if (!scanQueue.commandResponses.get(address).containsKey(16)) {
                                            scanQueue.commandResponses.get(address).put(16, address);
                                            commandHandler.handleNoOperation(address, value);
                                        }
                                    }
                                    break;
                                case 17:
                                    Logger.logInfo("ActionBroadcastReceiver", "COMMAND_Append_Argument: " + address + " : : " + stringValue);
                                    if(value[1] != 1 && value[1] != 2) {
                                        scanQueue.cancelTimeOutTimer(address);
                                        if (!scanQueue.commandResponses.get(address).containsKey(17)) {
                                            scanQueue.commandResponses.get(address).put(17, address);
                                            commandHandler.handleAppendArgument(address, value);
                                        }
                                    }
                                    break;
                                case 18:
                                    Logger.logInfo("ActionBroadcastReceiver", "COMMAND_Read_Response: " + address + " : : " + stringValue);
                                    if(value[1] != 1 && value[1] != 2) {
                                        scanQueue.cancelTimeOutTimer(address);
                                        if(!scanQueue.commandResponses.get(address).containsKey(18)) {
                                            scanQueue.commandResponses.get(address).put(18, address);
                                            commandHandler.handleReadResponse(address, value, stringValue);
                                        }
                                    }
                                    break;

                                case 20:
                                    Logger.logInfo("ActionBroadcastReceiver", "COMMAND_DEVICE_ID: " + address + " : : " + stringValue);
                                    if(value[1] != 1 && value[1] != 2) {
                                        scanQueue.cancelTimeOutTimer(address);
                                        if (!scanQueue.commandResponses.get(address).containsKey(20)) {
                                            scanQueue.commandResponses.get(address).put(20, address);
                                            commandHandler.handleDeviceId(address, value, null, false);
                                        }
                                    }
                                    break;

                                case 50:
                                    Logger.logInfo("ActionBroadcastReceiver", "COMMAND_GET_PACKAGE_DESCRIPTION: " + address + " : : " + stringValue);
                                    if(value[1] != 1 && value[1] != 2) {
                                        scanQueue.cancelTimeOutTimer(address);
                                        // Unlike its siblings, this case first checks that a
                                        // response map exists for the address; with none, the
                                        // timer is still cancelled but the handler is not called.
                                        if (scanQueue.commandResponses.get(address) != null) {
                                            if (!scanQueue.commandResponses.get(address).containsKey(50)) {
                                                scanQueue.commandResponses.get(address).put(50, address);
                                                commandHandler.handlePackageDescription(address, value);
                                            }
                                        }
                                    }
                                    break;

                                case 84:
                                    Logger.logInfo("ActionBroadcastReceiver", "COMMAND_GET_FIRMWARE_VERSION_PART_ONE: " + address + " : : " + stringValue);
                                    if (value[1] != 1 && value[1] != 2) {
                                        scanQueue.cancelTimeOutTimer(address);
                                        if (!scanQueue.commandResponses.get(address).containsKey(84)) {
                                            scanQueue.commandResponses.get(address).put(84, address);
                                            commandHandler.handleFirmwareVersion(address, value);
                                        }
                                    }
                                    break;
                                case 41:
                                    Logger.logInfo("ActionBroadcastReceiver", "COMMAND_Secure_Start: " + address + " : : " + stringValue);
                                    if(value[1] != 1 && value[1] != 2) {
                                        scanQueue.cancelTimeOutTimer(address);
                                        if (!scanQueue.commandResponses.get(address).containsKey(41)) {
                                            scanQueue.commandResponses.get(address).put(41, address);
                                            commandHandler.handleSecureStart(address, value, stringValue);
                                        }
                                    }
                                    break;

                                case 44:
                                    Logger.logInfo("ActionBroadcastReceiver", "COMMAND_Secure_Query: " + address + " : : " + stringValue);
                                    if(value[1] != 1 && value[1] != 2) {
                                        // This opcode cancels the encryption timer instead of the
                                        // timeout timer used by every other plain opcode, so a
                                        // pending timeout timer for this address keeps running
                                        // after the query response arrives.
                                        scanQueue.cancelEncryptionTimer(address);
                                        if (!scanQueue.commandResponses.get(address).containsKey(44)) {
                                            scanQueue.commandResponses.get(address).put(44, address);
                                            commandHandler.handleSecureQuery(address, value, stringValue);
                                        }
                                    }
                                    break;

                                case 42:
                                    Logger.logInfo("ActionBroadcastReceiver", "COMMAND_Secure_Finish: " + address + " : : " + stringValue);
                                    if(value[1] != 1 && value[1] != 2) {
                                        scanQueue.cancelTimeOutTimer(address);
                                        if (!scanQueue.commandResponses.get(address).containsKey(42)) {
                                            scanQueue.commandResponses.get(address).put(42, address);
                                            commandHandler.handleSecureFinish(address, value, stringValue);
                                        }
                                    }
                                    break;
                            }
                        }
                        else if(scanQueue.indexOfDevice(address, null)!=-1 && "92d71003-693e-58e1-b125-65669d28098c".equals(uuid) && sessions.get(scanQueue.indexOfDevice(address, null)).isRelayOn() && sessions.get(scanQueue.indexOfDevice(address, null)).isConnected()) {
                            // The session's protocol version is the starting counter, so a session
                            // that advanced it in an earlier notification starts from there this
                            // time.
                            decryptionCounter = sessions.get(scanQueue.indexOfDevice(address, null)).getProtocolVersion();
                            // Spaces are stripped before decryption, and the stripped text, joined
                            // with the address, is also the string used to count failed attempts
                            // below.
                            String encryptedValue = stringValue.replace(" ", "");
                            // Runs again with the incremented counter while decryption yields nothing
                            for (int k = decryptionCounter; k <= decryptionCounter; k++) {
                                // The result depends on the counter, the cleaned ciphertext, the
                                // session's firmware version and its last raw status, so a change
                                // to any of these in the session changes what each counter value
                                // yields.
                                String decryptedValue = sessions.get(scanQueue.indexOfDevice(address, null)).getCppUtils().decrypt(decryptionCounter, encryptedValue, sessions.get(scanQueue.indexOfDevice(address, null)).getFirmwareVersion(), sessions.get(scanQueue.indexOfDevice(address, null)).getLastRawStatus());
                                Logger.logDebug("ActionBroadcastReceiver", "DBTE : Encrypted String : " + encryptedValue);
                                Logger.logDebug("ActionBroadcastReceiver", "DBTE : Decrypted Length : " + decryptedValue.length());
                                Logger.logDebug("ActionBroadcastReceiver", "DBTE : Decryption Counter : " + decryptionCounter);
                                // An empty result is treated as the wrong counter: the attempt is
                                // recorded and the next counter is tried.
                                if (decryptedValue.length() == 0) {
                                    ArrayList<String> counterInfo = sessions.get(scanQueue.indexOfDevice(address, null)).getLogEntries();
                                    // Counts earlier failures for this exact ciphertext and
                                    // address. With no earlier entries, the first five failures
                                    // each add one entry; on the sixth the count is 5, which is
                                    // more than 4, so every log entry of the session is cleared
                                    // and the notification is abandoned. Entries left by earlier
                                    // notifications with the same ciphertext count too, so a
                                    // repeated frame can give up sooner.
                                    if (counterInfo != null && Collections.frequency(counterInfo, encryptedValue + address) > 4) {
                                        sessions.get(scanQueue.indexOfDevice(address, null)).getLogEntries().clear();
                                        return;
                                    }
                                    // Records the failure through addMessage, using the same
                                    // ciphertext-plus-address string that the check above counts.
                                    sessions.get(scanQueue.indexOfDevice(address, null)).addMessage(encryptedValue+address);
                                    decryptionCounter = decryptionCounter + 1;
                                    Logger.logWarning("ActionBroadcastReceiver", "DBTE : Incremented Decryption Counter : " + decryptionCounter);
                                    // This keeps the session in step with the local counter. A
                                    // notification that gives up (the return above) still leaves the
                                    // last counter tried in the session, not the one it started from.
                                    sessions.get(scanQueue.indexOfDevice(address, null)).setProtocolVersion(decryptionCounter);
                                } else if (decryptedValue.length() > 2) {
                                    // toBytes turns the decrypted text into the frame that is
                                    // dispatched below, and decryptedValue itself is still passed
                                    // to some handlers alongside it.
                                    byte[] decryptedBytes = sessions.get(scanQueue.indexOfDevice(address, null)).getCppUtils().toBytes(decryptedValue);
                                    // As on the plain path, the handler sees every converted
                                    // result before the length check, including a null or one-byte
                                    // array.
                                    commandHandler.handleDecryptedData(context, intent, decryptedBytes);

                                    if (decryptedBytes == null || decryptedBytes.length < 2) {
                                        return;
                                    }
                                    // Byte 0 of the decrypted frame is the opcode. Here only
                                    // status 1 suppresses a response; status 2, which the plain
                                    // path ignores, is handled like any other. For example [23, 2]
                                    // cancels the command timeout and reaches handleUnlock once.
                                    switch (decryptedBytes[0]) {
                                        // Opcode 16 skips the status check, the timers and the
                                        // duplicate check, so every decrypted no-operation frame
                                        // reaches the handler.
                                        case 16:
                                            commandHandler.handleNoOperation(address, decryptedBytes);
                                            break;
                                        case 17:
                                            Logger.logInfo("ActionBroadcastReceiver", "COMMAND_Append_Argument: " + address + " : : " + decryptedBytes[1]);
                                            // Status 1 leaves the timeout timer running and the
                                            // handler uncalled; any other status cancels the timer
                                            // and runs the same duplicate check as the plain path.
                                            if(decryptedBytes[1] != 1) {
                                                scanQueue.cancelTimeOutTimer(address);
                                                // Plain and encrypted responses share one
                                                // per-address map, so opcode 17, 18 or 20 answered
                                                // on either path blocks the handler for that opcode
                                                // on the other.
                                                if (!scanQueue.commandResponses.get(address).containsKey(17)) {
                                                    scanQueue.commandResponses.get(address).put(17, address);
                                                    commandHandler.handleAppendArgument(address, decryptedBytes);
                                                }
                                            }
                                            break;
                                        case 18:
                                            // Logs the raw string form rather than the status
                                            // byte, and hands that undecrypted string to the
                                            // handler together with the decrypted bytes.
                                            Logger.logInfo("ActionBroadcastReceiver", "COMMAND_Read_Response: " + address + " : : " + stringValue);
                                            if (decryptedBytes[1] != 1) {
                                                scanQueue.cancelTimeOutTimer(address);
                                                if(!scanQueue.commandResponses.get(address).containsKey(18)) {
                                                    scanQueue.commandResponses.get(address).put(18, address);
                                                    commandHandler.handleReadResponse(address, decryptedBytes, stringValue);
                                                }
                                            }
                                            break;
                                        case 20:
                                            Logger.logInfo("ActionBroadcastReceiver", "COMMAND_DEVICE_ID: " + address + " : : " + decryptedBytes[1]);
                                            if (decryptedBytes[1] != 1) {
                                                scanQueue.cancelTimeOutTimer(address);
                                                if(!scanQueue.commandResponses.get(address).containsKey(20)) {
                                                    scanQueue.commandResponses.get(address).put(20, address);
                                                    // Passing the decrypted text and true marks this as
                                                    // the encrypted device-ID response. The plain path
                                                    // (case 20 above) passes null and false.
                                                    commandHandler.handleDeviceId(address, decryptedBytes, decryptedValue, true);
                                                }
                                            }
                                            break;
                                        // Role responses cancel the encryption timer, as do
                                        // opcodes 25, 36, 49 and 82. Lock, unlock and the other
                                        // setting commands cancel the command timeout instead, and
                                        // opcodes 17, 18, 20, 30 and 54 cancel the timeout timer.
                                        case 21:
                                            Logger.logInfo("ActionBroadcastReceiver", "COMMAND_GETROLE: " + address + " : :" + decryptedBytes[1]);
                                            if (decryptedBytes[1] != 1) {
                                                scanQueue.cancelEncryptionTimer(address);
                                                if (!scanQueue.commandResponses.get(address).containsKey(21)) {
                                                    scanQueue.commandResponses.get(address).put(21, address);
                                                    commandHandler.handleGetRole(address, decryptedBytes);
                                                }
                                            }
                                            break;
                                        case 22:
                                            Logger.logInfo("ActionBroadcastReceiver", "COMMAND_AUTHENTICATE: " + address + " : : " + decryptedBytes[1]);
                                            if (decryptedBytes[1] != 1) {
                                                scanQueue.cancelCommandTimeout(address);
                                                if(!scanQueue.commandResponses.get(address).containsKey(22)) {
                                                    scanQueue.commandResponses.get(address).put(22, address);
                                                    commandHandler.handleAuthenticate(address, decryptedBytes);
                                                }
                                            }
                                            break;
                                        case 23:
                                            Logger.logInfo("ActionBroadcastReceiver", "COMMAND_UNLOCK: " + address + " : : " + decryptedBytes[1]);
                                            if (decryptedBytes[1] != 1) {
                                                scanQueue.cancelCommandTimeout(address);
                                                if(!scanQueue.commandResponses.get(address).containsKey(23)) {
                                                    // Logged only when the unlock response is about to
                                                    // be handled for the first time, which separates a
                                                    // handled unlock from a duplicate in the log.
                                                    Logger.logInfo("ActionBroadcastReceiver", "COMMAND_UNLOCK IF: " + address + " : : " + decryptedBytes[1]);
                                                    scanQueue.commandResponses.get(address).put(23, address);
                                                    commandHandler.handleUnlock(address, decryptedBytes);
                                                }
                                            }
                                            break;
                                        case 24:
                                            Logger.logInfo("ActionBroadcastReceiver", "COMMAND_LOCK: " + address + " : : " + decryptedBytes[1]);
                                            if (decryptedBytes[1] != 1) {
                                                scanQueue.cancelCommandTimeout(address);
                                                if(!scanQueue.commandResponses.get(address).containsKey(24)) {
                                                    scanQueue.commandResponses.get(address).put(24, address);
                                                    // The only decrypted-frame handler that also
                                                    // receives the context.
                                                    commandHandler.handleLock(context, address, decryptedBytes);
                                                }
                                            }
                                            break;
                                        case 25:
                                            Logger.logInfo("ActionBroadcastReceiver", "COMMAND_GET_LAST_AUTH: " + address + " : : " + decryptedBytes[1]);
                                            if (decryptedBytes[1] != 1) {
                                                scanQueue.cancelEncryptionTimer(address);
                                                if(!scanQueue.commandResponses.get(address).containsKey(25)) {
                                                    scanQueue.commandResponses.get(address).put(25, address);
                                                    commandHandler.handleGetLastAuth(address, decryptedBytes);
                                                }
                                            }
                                            break;
                                        case 26:
                                            Logger.logInfo("ActionBroadcastReceiver", "COMMAND_CHANGESETPASSWORD: " + address + " : : " + decryptedBytes[1]);
                                            if (decryptedBytes[1] != 1) {
                                                scanQueue.cancelCommandTimeout(address);
                                                if(!scanQueue.commandResponses.get(address).containsKey(26)) {
                                                    scanQueue.commandResponses.get(address).put(26, address);
                                                    commandHandler.handleChangePassword(address, decryptedBytes);
                                                }
                                            }
                                            break;
                                        case 27:
                                            Logger.logInfo("ActionBroadcastReceiver", "COMMAND_SETNICKNAME: " + address + " : : " + decryptedBytes[1]);
                                            if (decryptedBytes[1] != 1) {
                                                scanQueue.cancelCommandTimeout(address);
                                                if(!scanQueue.commandResponses.get(address).containsKey(27)) {
                                                    scanQueue.commandResponses.get(address).put(27, address);
                                                    commandHandler.handleSetNickname(address, decryptedBytes);
                                                }
                                            }
                                            break;
                                        case 29:
                                            Logger.logInfo("ActionBroadcastReceiver", "COMMAND_INACTIVITYTIMEOUTSET: " + address + " : : " + decryptedBytes[1]);
                                            if (decryptedBytes[1] != 1) {
                                                scanQueue.cancelCommandTimeout(address);
                                                if(!scanQueue.commandResponses.get(address).containsKey(29)) {
                                                    scanQueue.commandResponses.get(address).put(29, address);
                                                    commandHandler.handleInactivityTimeoutSet(address, decryptedBytes);
                                                }
                                            }
                                            break;
                                        case 30:
                                            Logger.logInfo("ActionBroadcastReceiver", "COMMAND_INACTIVITYTIMEOUTGET: " + address + " : : " + decryptedBytes[1]);
                                            if (decryptedBytes[1] != 1) {
                                                // Unlike the setting commands around it, this getter
                                                // cancels the timeout timer, and its handler
                                                // receives the raw string, the decrypted text and
                                                // the decrypted bytes.
                                                scanQueue.cancelTimeOutTimer(address);
                                                if(!scanQueue.commandResponses.get(address).containsKey(30)) {
                                                    scanQueue.commandResponses.get(address).put(30, address);
                                                    commandHandler.handleInactivityTimeoutGet(address, stringValue, decryptedValue, decryptedBytes);
                                                }
                                            }
                                            break;
                                        case 31:
                                            Logger.logInfo("ActionBroadcastReceiver", "COMMAND_ReadOnlySet: " + address + " : : " + decryptedBytes[1]);
                                            if (decryptedBytes[1] != 1) {
                                                scanQueue.cancelCommandTimeout(address);
                                                if(!scanQueue.commandResponses.get(address).containsKey(31)) {
                                                    scanQueue.commandResponses.get(address).put(31, address);
                                                    commandHandler.handleReadOnlySet(address, decryptedBytes);
                                                }
                                            }
                                            break;
                                        case 33:
                                            Logger.logInfo("ActionBroadcastReceiver", "COMMAND_SET_REMOTE_ENFORCED: " + address + " : : " + decryptedBytes[1]);
                                            if (decryptedBytes[1] != 1) {
                                                scanQueue.cancelCommandTimeout(address);
                                                if(!scanQueue.commandResponses.get(address).containsKey(33)) {
                                                    scanQueue.commandResponses.get(address).put(33, address);
                                                    commandHandler.handleSetRemoteEnforced(address, decryptedBytes);
                                                }
                                            }
                                            break;
                                        case 35:
                                            Logger.logInfo("ActionBroadcastReceiver", "COMMAND_SET_APP_DATA: " + address + " : : " + decryptedBytes[1]);
                                            if (decryptedBytes[1] != 1) {
                                                scanQueue.cancelCommandTimeout(address);
                                                if (!scanQueue.commandResponses.get(address).containsKey(35)) {
                                                    scanQueue.commandResponses.get(address).put(35, address);
                                                    commandHandler.handleSetAppData(address, decryptedBytes);
                                                }
                                            }
                                            break;
                                        case 36:
                                            Logger.logInfo("ActionBroadcastReceiver", "COMMAND_GET_APP_DATA: " + address + " : : " + decryptedBytes[1]);
                                            if (decryptedBytes[1] != 1) {
                                                scanQueue.cancelEncryptionTimer(address);
                                                if (!scanQueue.commandResponses.get(address).containsKey(36)) {
                                                    scanQueue.commandResponses.get(address).put(36, address);
                                                    commandHandler.handleGetAppData(address, decryptedBytes);
                                                }
                                            }
                                            break;
                                        case 37:
                                            // Key generation skips the status check, the timers
                                            // and commandResponses, so every such frame reaches
                                            // the handler. Its log tag is built from the address
                                            // rather than the fixed tag used elsewhere.
                                            Logger.logInfo("DBTE decrypted"+address, "COMMAND_ONEPHONEKEYGENERATE " + decryptedBytes[1]);
                                            commandHandler.handleKeyGenerate(address, decryptedBytes, decryptedValue);
                                            break;
                                        case 39:
                                            Logger.logInfo("ActionBroadcastReceiver", "COMMAND_DELETEALL: " + address + " : : " + decryptedBytes[1]);
                                            if (decryptedBytes[1] != 1) {
                                                scanQueue.cancelCommandTimeout(address);
                                                if(!scanQueue.commandResponses.get(address).containsKey(39)) {
                                                    scanQueue.commandResponses.get(address).put(39, address);
                                                    commandHandler.handleDeleteAll(address, decryptedBytes);
                                                }
                                            }
                                            break;
                                        case 40:
                                            Logger.logInfo("ActionBroadcastReceiver", "COMMAND_FACTORYRESET: " + address + " : : " + decryptedBytes[1]);
                                            if (decryptedBytes[1] != 1) {
                                                scanQueue.cancelCommandTimeout(address);
                                                if(!scanQueue.commandResponses.get(address).containsKey(40)) {
                                                    scanQueue.commandResponses.get(address).put(40, address);
                                                    commandHandler.handleFactoryReset(address, decryptedBytes);
                                                }
                                            }
                                            break;
                                        case 46:
                                            Logger.logInfo("ActionBroadcastReceiver", "COMMAND_STEP_AWAY: " + address + " : : " + decryptedBytes[1]);
                                            if (decryptedBytes[1] != 1) {
                                                scanQueue.cancelCommandTimeout(address);
                                                if(!scanQueue.commandResponses.get(address).containsKey(46)) {
                                                    scanQueue.commandResponses.get(address).put(46, address);
                                                    commandHandler.handleStepAway(address, decryptedBytes);
                                                }
                                            }
                                            break;
                                        case 49:
                                            Logger.logInfo("ActionBroadcastReceiver", "COMMAND_SERIAL_NO: " + address + " : : " + decryptedBytes[1]);
                                            if (decryptedBytes[1] != 1) {
                                                scanQueue.cancelEncryptionTimer(address);
                                                if (!scanQueue.commandResponses.get(address).containsKey(49)) {
                                                    scanQueue.commandResponses.get(address).put(49, address);
                                                    commandHandler.handleSerialNumber(address, decryptedBytes);
                                                }
                                            }
                                            break;
                                        case 51:
                                            Logger.logInfo("ActionBroadcastReceiver", "COMMAND_GET_NICKNAME: " + address + " : : " + decryptedBytes[1]);
                                            if (decryptedBytes[1] != 1) {
                                                scanQueue.cancelCommandTimeout(address);
                                                if (!scanQueue.commandResponses.get(address).containsKey(51)) {
                                                    scanQueue.commandResponses.get(address).put(51, address);
                                                    // Nickname reads go to readNickname, while setting
                                                    // the nickname (opcode 27) goes to
                                                    // handleSetNickname; both cancel the command
                                                    // timeout.
                                                    commandHandler.readNickname(address, decryptedBytes);
                                                }
                                            }
                                            break;
                                        case 52:
                                            // Logs the whole decrypted frame as hex rather than
                                            // only its status byte, as opcode 53 does below.
                                            Logger.logInfo("ActionBroadcastReceiver", "COMMAND_UNLOCK_KEYPAD_COUNTER: " + address + " : : " + SecurityUtils.bytesToHex(decryptedBytes));
                                            if (decryptedBytes[1] != 1) {
                                                scanQueue.cancelCommandTimeout(address);
                                                if (!scanQueue.commandResponses.get(address).containsKey(52)) {
                                                    scanQueue.commandResponses.get(address).put(52, address);
                                                    commandHandler.handleUnlockKeypadCounter(address, decryptedBytes);
                                                }
                                            }
                                            break;
                                        case 53:
                                            Logger.logInfo("ActionBroadcastReceiver", "COMMAND_DEK_PURGE_DELAY: " + address + " : : " + SecurityUtils.bytesToHex(decryptedBytes));
                                            if (decryptedBytes[1] != 1) {
                                                scanQueue.cancelCommandTimeout(address);
                                                if (!scanQueue.commandResponses.get(address).containsKey(53)) {
                                                    scanQueue.commandResponses.get(address).put(53, address);
                                                    commandHandler.updatePurgeDelay(address, decryptedBytes);
                                                }
                                            }
                                            break;
                                        case 54:
                                            Logger.logInfo("ActionBroadcastReceiver", "COMMAND_BLE_Pair: " + address + " : : " + decryptedBytes[1]);
                                            if (decryptedBytes[1] != 1) {
                                                // Pairing responses cancel the timeout timer, not
                                                // the command timeout used by the setting commands
                                                // around it.
                                                scanQueue.cancelTimeOutTimer(address);
                                                if (!scanQueue.commandResponses.get(address).containsKey(54)) {
                                                    scanQueue.commandResponses.get(address).put(54, address);
                                                    commandHandler.handlePairing(address, decryptedBytes);
                                                }
                                            }
                                            break;
                                        case 82:
                                            Logger.logInfo("ActionBroadcastReceiver", "COMMAND_SERIAL_NO_LONG: " + address + " : : " + decryptedBytes[1]);
                                            if (decryptedBytes[1] != 1) {
                                                scanQueue.cancelEncryptionTimer(address);
                                                if (!scanQueue.commandResponses.get(address).containsKey(82)) {
                                                    scanQueue.commandResponses.get(address).put(82, address);
                                                    commandHandler.handleSerialNumberLong(address, decryptedBytes);
                                                }
                                            }
                                            break;
                                    }
                                }
                            }
                        }
                    }
                    // Frames on any other UUID, and encrypted frames whose session fails the relay
                    // or connection check, reach this point with no handler called.
                    break;
                case "com.renranor.datalock_bt.ACTION_UPDATE_UI_DEVICE_SCAN_SCREEN":
                    commandHandler.handleScanScreenUpdate(context, intent);
                    break;
                // The admin actions forward only the address extra; nothing else in the intent is
                // read here.
                case "com.renranor.datalockadmin.ACTION_START_CHECKING_DEVICE_ID":
                    commandHandler.handleStartCheckingDeviceId(address);
                    break;
                case "com.renranor.datalockadmin.ACTION_START_CHANGING_NAME":
                    commandHandler.handleStartChangingName(address);
                    break;
                case "com.renranor.datalockadmin.ACTION_START_CREATE_PASSWORD_ADMIN":
                    // The flag is fixed at true here; this receiver never passes false to this
                    // handler.
                    commandHandler.handleStartCreatePasswordAdmin(address, true);
                    break;
                // Name changes and discovered devices are only logged; neither reaches the
                // handler.
                case BluetoothDevice.ACTION_NAME_CHANGED:
                    Logger.logInfo("ActionBroadcastReceiver", "ACTION_NAME_CHANGED: " + intent.getStringExtra(BluetoothDevice.EXTRA_NAME));
                    break;
                case BluetoothDevice.ACTION_FOUND:
                    Logger.logInfo("ActionBroadcastReceiver", "onReceiveBroadcast: " + action);
                    break;
                case "com.renranor.datalock_bt.ACTION_STEP_AWAY":
                    Logger.logInfo("ActionBroadcastReceiver", "ACTION_STEP_AWAY: " + action);
                    // Cancels the command timeout before the handler runs, the same timer that the
                    // decrypted step-away response (opcode 46) cancels.
                    scanQueue.cancelCommandTimeout(address);
                    commandHandler.handleStepAwayAction(context, intent);
                    break;
                // This action string is matched literally and has no package prefix; the handler
                // gets only the address extra.
                case "Provision Failed":
                    Logger.logInfo("ActionBroadcastReceiver", "onReceiveBroadcast: " + action);
                    commandHandler.handleProvisionFailed(address);
                    break;
                case "com.renranor.datalock_bt.DEVICE_SCAN_RESULT":
                    // Scan results and the current-command update pass the whole intent, leaving
                    // its extras for the handler to read.
                    commandHandler.handleScanResult(context, intent);
                    break;
                case "com.renranor.datalock_bt.EXTRA_UI_CURRENT_COMMAND":
                    Logger.logInfo("ActionBroadcastReceiver", "EXTRA_CURRENT_COMMAND: " + action);
                    commandHandler.handleCurrentCommand(context, intent);
                    break;
            }

        }
    }
}
