package com.renranor.datalock_resources.utils;

/**
 * Where the drive's characteristics sit in the discovered GATT layout, as a service index and a
 * characteristic index into the lists that DeviceData holds. The drive's services come in this
 * order: generic access, generic attribute, device information, battery, then the drive service
 * 92d71000-... with its plain channel 92d71001-... and its encrypted channel 92d71003-...; each
 * channel takes commands by write and answers by notification.
 */
public final class UuidStrings {
    public static final int[] readPath = {4, 0};
    public static final int[] writePath = {4, 1};
    /**
     * Writes and notifications share the encrypted channel at {4, 1}, since each channel answers
     * by notification.
     */
    public static final int[] notifyPath = {4, 1};
    /**
     * The Client Characteristic Configuration descriptor, written to turn a characteristic's
     * notifications on.
     */
    public static final String descriptorUuid = "00002902-0000-1000-8000-00805f9b34fb";
}
