/*
 * Keeps a static list of streams waiting to connect and runs one Bluetooth LE scan, filtered to
 * the known service UUIDs, while any of them waits. addRequest and removeRequest start and stop
 * that scan. Each result is matched to one waiting stream, which receives the device's address and
 * is opened. All state is static and shared by every caller; the timeout and the Bluetooth-state
 * receiver stop or restart the same single scan.
 */
package com.beldetia.io.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Scans for controllers while connect requests are pending and hands each result to the request
 * of the lowest order that can take it.
 */
public class BleAutoConnectManager {
    public static final String TAG = BleAutoConnectManager.class.getSimpleName();

    /**
     * One waiting stream with its order; when several could take a device, the lowest order is
     * served.
     */
    protected static class Request {
        BleStream stream;
        int order;
        /** Set once its stream is opened, so it is not opened again while it connects. */
        boolean isOpening;
    }

    protected static Context sContext;
    protected static int sMinRssi = -100;
    /**
     * Passed to ScanSettings.setReportDelay: 0 delivers results one by one through onScanResult, a
     * positive value in batches through onBatchScanResults. It applies only to the next scan
     * started.
     */
    protected static long sScanReportDelay = 0;
    protected static long sScanTimeout = 0;
    protected static List<Request> sRequests = new ArrayList<>();
    /**
     * Non-null exactly while a scan runs; startScan and stopScan test it, so a second start does
     * nothing.
     */
    protected static BluetoothLeScanner sScanner;
    protected static Handler sHandler = new Handler(Looper.getMainLooper());

    public static void setContext(Context context) {
        sContext = context;
    }

    public static void setMinRssi(int rssi) {
        sMinRssi = rssi;
    }

    public static void setScanReportDelay(long ms) {
        sScanReportDelay = ms;
    }

    /** 0 scans for as long as a request is pending. */
    public static void setScanTimeout(long ms) {
        sScanTimeout = ms;
    }

    /** The leading digits after the name's last '-': "XCobra-1" is 1, "XCobra-0_Unused" is 0. */
    public static int parseConnectOrder(String name) {
        // Without a '-', lastIndexOf gives -1 and i starts at 0, so "7x" gives 7. "XCobra-12b"
        // gives 12, and a run of digits too long for an int makes parseInt throw.
        int i = name.lastIndexOf('-') + 1, j = i;
        while (j < name.length() && Character.isDigit(name.charAt(j))) j++;
        return j > i ? Integer.parseInt(name.substring(i, j)) : 0;
    }

    public static void addRequest(BleStream stream, int order) {
        // A stream already waiting is updated rather than added twice. Clearing isOpening lets a
        // stream whose connection failed be matched and opened again.
        Request request = findRequest(stream);
        if (request == null) {
            request = new Request();
            request.stream = stream;
            sRequests.add(request);
        }
        request.order = order;
        request.isOpening = false;
        startScan();
    }

    public static void removeRequest(BleStream stream, int order) {
        // An unknown stream gives remove(null), which changes nothing; the scan stops only when
        // the last request goes.
        sRequests.remove(findRequest(stream));
        if (sRequests.isEmpty()) stopScan();
    }

    /** Stops scanning while Bluetooth is off and scans again for the pending requests once it is on. */
    public static void initReceiver() {
        if (sContext != null) sContext.registerReceiver(sReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    protected static BroadcastReceiver sReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            if (state == BluetoothAdapter.STATE_ON) startScan();
            else if (state == BluetoothAdapter.STATE_TURNING_OFF || state == BluetoothAdapter.STATE_OFF) stopScan();
        }
    };

    protected static Request findRequest(BleStream stream) {
        for (Request request : sRequests) {
            if (request.stream == stream) return request;
        }
        return null;
    }

    protected static void startScan() {
        // These guards keep a single scan at a time, and never scan without a pending request or a
        // context.
        if (sScanner != null || sRequests.isEmpty() || sContext == null) return;
        BluetoothManager manager = (BluetoothManager) sContext.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        // A disabled adapter yields no scanner here, so scanning waits for the receiver to see
        // STATE_ON.
        BluetoothLeScanner scanner = adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) {
            Log.e(TAG, "Bluetooth is off, no scan.");
            return;
        }
        List<ScanFilter> filters = new ArrayList<>();
        // One filter per UUID set, on its service UUID. Android reports a device that matches any
        // filter in the list, so any known service is enough.
        for (int i = 0; i < BleStream.UUIDS.length; i++) {
            filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(BleStream.UUIDS[i][0])).build());
        }
        ScanSettings settings = new ScanSettings.Builder().setReportDelay(sScanReportDelay).build();
        sScanner = scanner;
        sScanner.startScan(filters, settings, sScanCallback);
        // stopScan removes this callback, so a timeout from an earlier scan cannot cut a new one
        // short. After it fires, requests stay pending until addRequest or Bluetooth turning on
        // starts a scan.
        if (sScanTimeout > 0) sHandler.postDelayed(sStopScan, sScanTimeout);
    }

    protected static void stopScan() {
        // Cleared even when no scan runs, so a stale timeout never stays queued.
        sHandler.removeCallbacks(sStopScan);
        if (sScanner == null) return;
        try {
            sScanner.stopScan(sScanCallback);
        } catch (IllegalStateException e) {
            // Bluetooth went off first; the scan is gone with it.
        }
        sScanner = null;
    }

    protected static Runnable sStopScan = new Runnable() {
        @Override
        public void run() {
            stopScan();
        }
    };

    /**
     * A result at or above the min RSSI goes to the pending request of the lowest order whose
     * stream is enabled and not opening: a stream with an address takes only its own device, one
     * without takes a device whose address no other request holds.
     */
    protected static void onScanResult(ScanResult result) {
        // Example: request A of order 0 has no address and B of order 1 holds X. A result from X
        // skips A, since holdsAddress(X) is true, and opens B. A result from Y skips B and goes to
        // A, which then keeps Y as its own address.
        if (result.getRssi() < sMinRssi) return;
        String address = result.getDevice().getAddress();
        Request best = null;
        for (Request request : sRequests) {
            String own = request.stream.getAddress();
            boolean hasOwn = own != null && !own.isEmpty();
            if (hasOwn ? !own.equals(address) : holdsAddress(address)) continue;
            if (!request.stream.isEnabled() || request.isOpening) continue;
            if (best == null || request.order < best.order) best = request;
        }
        if (best == null) return;
        // Marked before open, so a repeated or batched result for the same device skips this
        // request until addRequest clears the flag.
        best.isOpening = true;
        best.stream.setAddress(address);
        best.stream.open();
    }

    protected static boolean holdsAddress(String address) {
        for (Request request : sRequests) {
            if (address.equals(request.stream.getAddress())) return true;
        }
        return false;
    }

    protected static ScanCallback sScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BleAutoConnectManager.onScanResult(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) BleAutoConnectManager.onScanResult(result);
        }
    };
}
