package com.renranor.datalock_resources.utils;

import android.content.Context;
import android.util.Base64;

import com.renranor.datalock_resources.device.DeviceData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The saved drive list: the DeviceData objects, serialized, in PreferenceStore under the given key.
 */
public final class DeviceStorage {

    public static void saveList(Context context, String key, List<DeviceData> devices) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            // The list is copied so that an ArrayList is always what gets written. If an element
            // cannot be serialized, writeObject throws an IOException, nothing is stored and the
            // earlier saved list stays.
            out.writeObject(new ArrayList<>(devices));
        } catch (IOException e) {
            Logger.logWarning("DeviceStorage", e.toString());
            return;
        }
        // NO_WRAP keeps the stored string on one line. loadList decodes it with the same flag.
        PreferenceStore.putString(context, key, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP));
    }

    /**
     * The saved drives; an empty list when none are saved. The mode is the caller's and changes
     * nothing here.
     */
    @SuppressWarnings("unchecked")
    public static List<DeviceData> loadList(Context context, String key, int mode) {
        String saved = PreferenceStore.getString(context, key);
        // A missing key reads as "", so nothing is saved yet.
        if (saved.isEmpty()) {
            return new ArrayList<>();
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(saved, Base64.NO_WRAP)))) {
            return (List<DeviceData>) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            Logger.logWarning("DeviceStorage", e.toString());
            return new ArrayList<>();
        }
    }
}
