/*
 * Fixes the signatures of the callbacks that run as Bluetooth broadcasts and drive replies come
 * in; it holds no state and sets no order between calls. Broadcast handlers take the raw Context
 * and Intent, reply handlers take the drive address and reply bytes, and several also get the
 * reply as text. Every method returns a boolean whose meaning each implementation decides.
 */
package com.renranor.datalock_resources.commands;

import android.content.Context;
import android.content.Intent;

/**
 * Handlers for the broadcasts and drive replies that BluetoothActionReceiver passes on, one for
 * each action or reply code; the String argument is the drive's address.
 */
public interface DeviceCommands {

    /**
     * Reply handlers of this shape get only the address and the raw reply bytes, so each must
     * parse its own payload.
     */
    public boolean handleChangePassword(String address, byte[] data);
    public boolean handleAppendArgument(String address, byte[] data);
    public boolean handleGetLastAuth(String address, byte[] data);
    /**
     * Takes no payload, so it can act only on the address and whatever state the implementation
     * keeps for that drive.
     */
    public boolean handleStartChangingName(String address);
    public boolean handleFactoryReset(String address, byte[] data);
    public boolean handleDeleteAll(String address, byte[] data);
    public boolean handleGetRole(String address, byte[] data);
    public boolean handleSetNickname(String address, byte[] data);
    /**
     * Broadcast handlers get the whole Context and Intent, so the implementation must read any
     * address or extras out of the Intent.
     */
    public boolean handleGattDisconnected(Context context, Intent intent);
    public boolean handleGattConnected(Context context, Intent intent);
    public boolean handleStepAway(String address, byte[] data);
    /**
     * Gets the same reply in three forms at once: encrypted text, decrypted text and raw bytes.
     */
    public boolean handleInactivityTimeoutGet(String address, String encryptedResponse, String decryptedResponse, byte[] data);
    /**
     * Unlike the other reply handlers, this one also receives a Context.
     */
    public boolean handleLock(Context context, String address, byte[] data);
    /**
     * This and the other (String, byte[]) methods take no address, so the arguments cannot name
     * which drive is meant.
     */
    public boolean encryptData(String data, byte[] bytes, String key);
    public boolean handleStepAwayAction(Context context, Intent intent);
    public boolean sendData(String data, byte[] bytes);
    /**
     * Handlers with a String response get a text form of the reply alongside its bytes.
     */
    public boolean handleKeyGenerate(String address, byte[] data, String response);
    /**
     * The payload comes as its own argument, beside the Intent rather than inside it.
     */
    public boolean handlePlainData(Context context, Intent intent, byte[] payload);
    /**
     * The boolean lets one handler tell apart two forms of the same reply.
     */
    public boolean handleDeviceId(String address, byte[] data, String response, boolean isDecrypted);
    public boolean handlePackageDescription(String address, byte[] data);
    public boolean handleSecureStart(String address, byte[] data, String response);
    public boolean handleSerialNumber(String address, byte[] data);
    public boolean handleFirmwareVersion(String address, byte[] data);
    public boolean handleServicesDiscovered(Context context, Intent intent);
    public boolean handleSerialNumberLong(String address, byte[] data);
    public boolean handleGetAppData(String address, byte[] data);
    public boolean handleScanResult(Context context, Intent intent);
    public boolean handleSecureQuery(String address, byte[] data, String response);
    /**
     * state is the adapter's new BluetoothAdapter.EXTRA_STATE.
     */
    public boolean handleAdapterStateChanged(Context context, Intent intent, int state);
    public boolean handleUnlock(String address, byte[] data);
    public boolean tryData(String data, byte[] bytes);
    public boolean handleDecryptedData(Context context, Intent intent, byte[] payload);
    public boolean handleAuthenticate(String address, byte[] data);
    public boolean handleInactivityTimeoutSet(String address, byte[] data);
    public boolean exportData(String data, byte[] bytes);
    public boolean handleScanScreenUpdate(Context context, Intent intent);
    public boolean handleReadOnlySet(String address, byte[] data);
    public boolean handleStartCheckingDeviceId(String address);
    public boolean handleProvisionFailed(String address);
    public boolean handleSetRemoteEnforced(String address, byte[] data);
    public boolean handleSetAppData(String address, byte[] data);
    public boolean handleCurrentCommand(Context context, Intent intent);
    public boolean handleSecureFinish(String address, byte[] data, String response);
    public boolean storePayload(String data, byte[] bytes);
    public boolean processData(String data, byte[] bytes);
    /**
     * Takes an address and a flag but no reply bytes.
     */
    public boolean handleStartCreatePasswordAdmin(String address, boolean flag);
    public boolean persistData(String data, byte[] bytes);
    public boolean handleUnlockKeypadCounter(String address, byte[] data);
    public boolean handleNoOperation(String address, byte[] data);
    public boolean handleReadResponse(String address, byte[] data, String response);
    public boolean readNickname(String address, byte[] data);
    public boolean updatePurgeDelay(String address, byte[] data);
    public boolean handlePairing(String address, byte[] data);

}
