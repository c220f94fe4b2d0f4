/*
 * Holds the standard Bluetooth Heart Rate Measurement characteristic UUID, 0x2A37.
 */
package com.renranor.datalock_resources.utils;

import java.util.UUID;

public final class UuidConstants {
    public static final UUID UUID_HEART_RATE_MEASUREMENT = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
}
