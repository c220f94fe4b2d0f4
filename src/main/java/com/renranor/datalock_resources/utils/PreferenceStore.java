/*
 * Wraps one private SharedPreferences file with typed get and put helpers. Every call looks the
 * file up again through the application context, so any Context reaches the same file. Each write
 * uses apply(), which updates the in-memory values at once and saves them to disk in the
 * background.
 */
package com.renranor.datalock_resources.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.maps.model.LatLng;

/**
 * The app's one SharedPreferences store. A missing string reads as "", a missing boolean as false.
 */
public final class PreferenceStore {

    private static final String NAME = "DataLockPreferences";

    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key) {
        return preferences(context).getString(key, "");
    }

    public static void putString(Context context, String key, String value) {
        preferences(context).edit().putString(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key) {
        return preferences(context).getBoolean(key, false);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        preferences(context).edit().putBoolean(key, value).apply();
    }

    public static void putInt(Context context, String key, int value) {
        preferences(context).edit().putInt(key, value).apply();
    }

    public static void remove(Context context, String key) {
        preferences(context).edit().remove(key).apply();
    }

    public static void clearAll(Context context) {
        // Removes every key in the file, including the STORAGE_KEY that SecurityUtils uses. Values
        // encrypted before the clear therefore no longer decrypt once a new key is generated.
        preferences(context).edit().clear().apply();
    }

    public static void saveLocation(Context context, double latitude, double longitude) {
        // Stored as text through String.valueOf and parsed back by getLocation; for example, 51.5
        // is kept as "51.5".
        putString(context, "STR_LATITUDE", String.valueOf(latitude));
        putString(context, "STR_LONGITUDE", String.valueOf(longitude));
    }

    /**
     * The last stored fix, or 0,0 before any.
     */
    public static LatLng getLocation(Context context) {
        String latitude = getString(context, "STR_LATITUDE");
        String longitude = getString(context, "STR_LONGITUDE");
        // If either half is missing the result is 0,0, even when the other half was stored.
        if (latitude.isEmpty() || longitude.isEmpty()) {
            return new LatLng(0, 0);
        }
        return new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));
    }

    /**
     * Stores what the drive status request answered for one drive, under keys ending in its
     * address.
     */
    public static void saveDriveSettings(Context context, String address, boolean adminUnlockRequired, boolean allowUnlock,
                                         boolean driveResetRequired, boolean offlineMode, String adminPassword, String userPassword) {
        // One editor holds all six values, so they are applied together. The keys use the address
        // as given, colons included, unlike the prefix that DeviceLockManager builds.
        preferences(context).edit()
                .putBoolean("BOOL_ADMIN_UNLOCK_REQUIRED_" + address, adminUnlockRequired)
                .putBoolean("BOOL_ALLOW_UNLOCK_" + address, allowUnlock)
                .putBoolean("BOOL_DRIVE_RESET_REQUIRED_" + address, driveResetRequired)
                .putBoolean("BOOL_OFFLINE_MODE_" + address, offlineMode)
                .putString("STR_DRIVE_ADMIN_PASSWORD_" + address, adminPassword)
                .putString("STR_DRIVE_USER_PASSWORD_" + address, userPassword)
                .apply();
    }
}
