package com.renranor.datalock_resources.commands;

import android.content.Context;
import android.content.Intent;

/**
 * Device operations that each report success as a boolean. The types of the String, byte[] and
 * Context arguments are fixed by these signatures, whatever the parameter names say.
 */
public interface DeviceCommands {

    public boolean storeSecret(String secret, byte[] keyBytes);
    public boolean writeData(String data, byte[] bytes);
    public boolean writeRecord(String data, byte[] bytes);
    public boolean deleteData(String data);
    public boolean saveData(String data, byte[] bytes);
    public boolean saveRecord(String data, byte[] bytes);
    public boolean saveToken(String data, byte[] bytes);
    public boolean updateData(String data, byte[] bytes);
    /**
     * Here the Context parameter is named data and the Intent parameter intent; callers should go
     * by position and type.
     */
    public boolean dispatchIntent(Context data, Intent intent);
    public boolean startIntent(Context data, Intent intent);
    public boolean putData(String data, byte[] bytes);
    /**
     * Takes three strings and then a byte array, unlike the (String, byte[]) pairs used elsewhere.
     */
    public boolean storeRecordWithMeta(String name, String data, String bytes, byte[] relayByte);
    /**
     * The second argument is a String despite being named intent.
     */
    public boolean sendMessageTo(Context data, String intent, byte[] bytes);
    public boolean encryptData(String data, byte[] bytes, String key);
    public boolean broadcastIntent(Context action, Intent intent);
    public boolean sendData(String data, byte[] bytes);
    public boolean signData(String data, byte[] bytes, String key);
    public boolean sendIntentWithPayload(Context data, Intent intent, byte[] payload);
    /**
     * Same as the three-argument form plus a boolean flag.
     */
    public boolean sendDataWithFlag(String data, byte[] bytes, String key, boolean secFlag);
    public boolean transmitData(String data, byte[] bytes);
    public boolean verifyData(String data, byte[] bytes, String key);
    public boolean decryptData(String data, byte[] bytes);
    public boolean unwrapData(String data, byte[] bytes);
    public boolean launchIntent(Context action, Intent intent);
    public boolean readData(String data, byte[] bytes);
    public boolean loadData(String data, byte[] bytes);
    public boolean resolveIntent(Context data, Intent intent);
    public boolean checkData(String data, byte[] bytes, String key);
    /**
     * requestCode is passed through with the intent; its meaning belongs to the implementer.
     */
    public boolean startIntentForResult(Context data, Intent intent, int requestCode);
    public boolean receiveData(String data, byte[] bytes);
    public boolean tryData(String data, byte[] bytes);
    public boolean sendIntentBytes(Context data, Intent intent, byte[] payload);
    public boolean validateData(String data, byte[] bytes);
    public boolean writeFile(String data, byte[] bytes);
    public boolean exportData(String data, byte[] bytes);
    public boolean scheduleIntent(Context action, Intent intent);
    public boolean storeKey(String data, byte[] bytes);
    public boolean hasEntry(String data);
    public boolean removeEntry(String data);
    public boolean storeBytes(String data, byte[] bytes);
    public boolean storeValue(String data, byte[] bytes);
    public boolean sendIntent(Context action, Intent intent);
    public boolean storeBytesWithTag(String data, byte[] bytes, String encKey);
    public boolean storePayload(String data, byte[] bytes);
    public boolean processData(String data, byte[] bytes);
    /**
     * The only method that takes a boolean in place of a byte array.
     */
    public boolean storeBoolean(String data, boolean flag);
    public boolean persistData(String data, byte[] bytes);
    public boolean putRecord(String data, byte[] bytes);
    public boolean handleNoOperation(String data, byte[] bytes);
    public boolean handleReadResponse(String data, byte[] bytes, String key);
    public boolean readNickname(String data, byte[] bytes);
    public boolean updatePurgeDelay(String data, byte[] bytes);
    public boolean handlePairing(String data, byte[] bytes);

}
