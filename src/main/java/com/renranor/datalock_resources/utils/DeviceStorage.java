package com.renranor.datalock_resources.utils;

import android.content.Context;

import com.renranor.datalock_resources.device.DeviceData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The saved drive list: each drive's identity (id, name, UUID, serial number and the address a
 * scan found), kept as JSON in PreferenceStore under the given key.
 */
public final class DeviceStorage {

    public static void saveList(Context context, String key, List<DeviceData> devices) {
        JSONArray list = new JSONArray();
        try {
            for (DeviceData device : devices) {
                list.put(new JSONObject()
                        .put("DeviceID", device.getDeviceId())
                        .put("DeviceName", device.getDeviceName())
                        .put("DeviceUUID", device.getUuid())
                        .put("DriveSerialNumber", device.getSerialNumber())
                        .put("Address", device.getDeviceAddress()));
            }
        } catch (JSONException e) {
            Logger.logWarning("DeviceStorage", e.getMessage());
        }
        PreferenceStore.putString(context, key, list.toString());
    }

    /**
     * The saved drives as new DeviceData objects; an empty list when none are saved. The mode is
     * the caller's and changes nothing here.
     */
    public static List<DeviceData> loadList(Context context, String key, int mode) {
        List<DeviceData> devices = new ArrayList<>();
        String saved = PreferenceStore.getString(context, key);
        if (saved.isEmpty()) {
            return devices;
        }
        try {
            JSONArray list = new JSONArray(saved);
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                DeviceData device = new DeviceData();
                device.setDeviceId(item.optString("DeviceID"));
                device.setDeviceName(item.optString("DeviceName"));
                device.setUuid(item.optString("DeviceUUID"));
                device.setSerialNumber(item.optString("DriveSerialNumber"));
                device.setDeviceAddress(item.optString("Address"));
                devices.add(device);
            }
        } catch (JSONException e) {
            Logger.logWarning("DeviceStorage", e.getMessage());
        }
        return devices;
    }
}
