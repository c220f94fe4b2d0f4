package com.renranor.datalock_resources.utils;

/**
 * The first characteristic whose notifications are turned on: the drive's plain channel (see
 * UuidStrings).
 */
public final class GattConstants {
    /**
     * Service index 4, characteristic index 0: the same place as UuidStrings.readPath.
     */
    public static final int[] NOTIFY_CHARACTERISTIC = {4, 0};
}
