/*
 * Reads and writes lock settings for one drive, or for the user, as separate PreferenceStore
 * entries, each keyed by an address-based prefix plus a fixed name. Nothing is cached: every
 * getter reads the store and every setter writes it. So two instances for the same address, which
 * getInstance creates anew on each call, see the same values. Unset flags read false and unset
 * strings read empty.
 */
package com.renranor.datalock_resources.utils;

import android.content.Context;

/**
 * The settings kept for one drive, by its address, in PreferenceStore. A null address is the
 * signed-in user's own record.
 */
public final class DeviceLockManager {

    private final Context context;
    /**
     * Example: address AA:BB:CC:DD:EE:FF gives LOCK_AABBCCDDEEFF_, and null gives LOCK_USER_. Only
     * the colons are dropped, so the address's letter case still changes the key.
     */
    private final String prefix;

    private DeviceLockManager(Context context, String address) {
        this.context = context;
        this.prefix = "LOCK_" + (address == null ? "USER" : SecurityUtils.stripColons(address)) + "_";
    }

    public static DeviceLockManager getInstance(Context context, String address) {
        return new DeviceLockManager(context, address);
    }

    /**
     * A missing key reads false, so every flag is off until its setter has run for this prefix.
     */
    private boolean get(String name) {
        return PreferenceStore.getBoolean(context, prefix + name);
    }

    private void set(String name, boolean value) {
        PreferenceStore.putBoolean(context, prefix + name, value);
    }

    public String getUserName() {
        return PreferenceStore.getString(context, prefix + "USER_NAME");
    }

    public void setUserName(String userName) {
        PreferenceStore.putString(context, prefix + "USER_NAME", userName);
    }

    public String getPassword() {
        // Returns the text last given to setPassword for this prefix, or empty when none was set.
        return PreferenceStore.getString(context, prefix + "PASSWORD");
    }

    public void setPassword(String password) {
        PreferenceStore.putString(context, prefix + "PASSWORD", password);
    }

    public void setDeviceId(String deviceId) {
        PreferenceStore.putString(context, prefix + "DEVICE_ID", deviceId);
    }

    public void setSerialNumber(String serialNumber) {
        PreferenceStore.putString(context, prefix + "SERIAL_NUMBER", serialNumber);
    }

    public boolean isStepAway() {
        return get("STEP_AWAY");
    }

    public void setStepAwayEnabled(boolean value) {
        set("STEP_AWAY", value);
    }

    public boolean isProximityEnabled() {
        // Reads the STEP_AWAY_TIMER flag, the one that setStepAwayTimerEnabled writes.
        return get("STEP_AWAY_TIMER");
    }

    public void setStepAwayTimerEnabled(boolean value) {
        set("STEP_AWAY_TIMER", value);
    }

    public boolean isRememberPassword() {
        return get("REMEMBER_PASSWORD");
    }

    public void setRememberPasswordEnabled(boolean value) {
        set("REMEMBER_PASSWORD", value);
    }

    public void setRememberPasswordLocked(boolean value) {
        set("REMEMBER_PASSWORD_LOCKED", value);
    }

    public boolean isTouchId() {
        // Reads the TOUCH_ID flag that setTouchIdProhibited writes, so it returns true after
        // setTouchIdProhibited(true).
        return get("TOUCH_ID");
    }

    public void setTouchIdProhibited(boolean value) {
        set("TOUCH_ID", value);
    }

    public boolean isInactivityEnabled() {
        return get("INACTIVITY");
    }

    public void setInactivityEnabled(boolean value) {
        set("INACTIVITY", value);
    }

    public void setInactivityTimerEnabled(boolean value) {
        set("INACTIVITY_TIMER", value);
    }

    public void setInactivityTimeout(int minutes) {
        // Stored with putInt rather than as a string, unlike the other values that are not flags.
        PreferenceStore.putInt(context, prefix + "INACTIVITY_TIMEOUT", minutes);
    }

    public boolean isReadOnly() {
        return get("READ_ONLY");
    }

    public void setReadOnlyEnabled(boolean value) {
        set("READ_ONLY", value);
    }

    public void setReadOnlyFlag(boolean value) {
        set("READ_ONLY_FLAG", value);
    }

    public void setRemoteWipeStatus(boolean value) {
        set("REMOTE_WIPE", value);
    }

    public void setPasswordRecoveryStatus(boolean value) {
        set("PASSWORD_RECOVERY", value);
    }

    public void setTwoFactorStatus(boolean value) {
        set("TWO_FACTOR", value);
    }

    public boolean canCreatePassword() {
        // False until setCreatePasswordDialog(true) has been called for this prefix.
        return get("CREATE_PASSWORD_DIALOG");
    }

    public void setCreatePasswordDialog(boolean value) {
        set("CREATE_PASSWORD_DIALOG", value);
    }
}
