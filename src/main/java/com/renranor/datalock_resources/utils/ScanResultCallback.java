/*
 * Splits batched results and sends one broadcast for each through the owning service. A failed
 * scan only logs its error code, so receivers hear nothing about it.
 */
package com.renranor.datalock_resources.utils;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;

import com.renranor.datalock_resources.services.BluetoothScanQueueService;

import java.util.List;

/**
 * Hands each scan result on as the DEVICE_SCAN_RESULT broadcast, with the device's name, address
 * and the device itself.
 */
public class ScanResultCallback extends ScanCallback {

    public static final String DEVICE_SCAN_RESULT = "com.renranor.datalock_bt.DEVICE_SCAN_RESULT";
    public static final String EXTRA_NAME = "com.renranor.datalock_bt.EXTRA_NAME";
    public static final String EXTRA_DEVICE = "com.renranor.datalock_bt.EXTRA_DEVICE";

    private final BluetoothScanQueueService service;

    public ScanResultCallback(BluetoothScanQueueService service) {
        this.service = service;
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        BluetoothDevice device = result.getDevice();
        // Prefers the name in the advertisement's scan record and falls back to the name the
        // system holds for the device, which can be null.
        String name = result.getScanRecord() != null && result.getScanRecord().getDeviceName() != null
                ? result.getScanRecord().getDeviceName() : device.getName();
        Intent intent = new Intent(DEVICE_SCAN_RESULT);
        intent.putExtra(EXTRA_NAME, name);
        // The address key comes from BluetoothScanQueueService, so receivers read it with that
        // constant rather than with one of this class's.
        intent.putExtra(BluetoothScanQueueService.EXTRA_ADDRESS, device.getAddress());
        intent.putExtra(EXTRA_DEVICE, device);
        service.sendBroadcast(intent);
    }

    @Override
    public void onBatchScanResults(List<ScanResult> results) {
        for (ScanResult result : results) {
            // Batch entries carry no callback type, so 0 is passed; onScanResult does not use it.
            onScanResult(0, result);
        }
    }

    @Override
    public void onScanFailed(int errorCode) {
        Logger.logWarning("ScanResultCallback", "scan failed: " + errorCode);
    }
}
