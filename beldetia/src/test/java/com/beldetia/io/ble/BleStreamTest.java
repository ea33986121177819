/*
 * Drives BLE controllers through Robolectric's Bluetooth shadows. found feeds a scan result to
 * every registered scan callback, and accept plays the controller's side of the GATT connection.
 * The first test follows XCobra-0 through scanning, connecting, receiving a notification, a
 * vibration write, a disconnect and a reconnect, with XCobra-1 taking a second address meanwhile.
 * The second test checks how BleAutoConnectManager hands scan results to requests by order,
 * enabled state, fixed address and minimum RSSI.
 */
package com.beldetia.io.ble;

import static com.beldetia.sdk.XDeviceConstants.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;

import com.beldetia.TestSupport;
import com.beldetia.input.ControllerInput;
import com.beldetia.sdk.XDeviceApi;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothGatt;

@RunWith(RobolectricTestRunner.class)
public class BleStreamTest {
    /**
     * Two addresses that differ only in the last byte, so each can be told apart in which stream
     * took it.
     */
    static final String FIRST = "00:11:22:33:44:55", SECOND = "00:11:22:33:44:66";
    Application app;
    BluetoothAdapter adapter;

    @Before
    public void setUp() {
        app = TestSupport.reset();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
    }

    @After
    public void tearDown() {
        XDeviceApi.exit();
    }

    /**
     * Every registered callback gets the result, so whichever scanner the code under test started
     * sees the device.
     */
    BluetoothDevice found(String address, int rssi) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, rssi, 0));
        }
        return device;
    }

    /** The controller answers the connection with the first known service. */
    BluetoothGattCharacteristic accept(BluetoothDevice device, String address) {
        // The last GATT is taken because each reconnect opens a new one; the first connection's
        // GATT stays at index 0.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(shadowOf(device).getBluetoothGatts().size() - 1);
        // Row 0 of BleStream.UUIDS is used as service, notify characteristic and write
        // characteristic, in that column order.
        BluetoothGattService service = new BluetoothGattService(BleStream.UUIDS[0][0], BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(BleStream.UUIDS[0][1], BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        service.addCharacteristic(notify);
        service.addCharacteristic(new BluetoothGattCharacteristic(BleStream.UUIDS[0][2], BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        // Connection is reported only after the service and notification are set up, so discovery
        // and subscription find them.
        shadow.notifyConnection(address);
        return notify;
    }

    @Test
    public void controllersConnectReadWriteAndReconnect() {
        XDeviceApi.init(app);
        int first = XDeviceApi.getInputDeviceHandle("XCobra-0"), second = XDeviceApi.getInputDeviceHandle("XCobra-1");
        // init starts exactly one LE scan shared by all controllers.
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().size());

        BluetoothDevice device = found(FIRST, -50);
        // A scan result alone is enough to move XCobra-0 to Connecting, before any GATT answer.
        assertEquals(kConnectionState_Connecting, XDeviceApi.getInt(first, kField_ConnectionState, -1));
        BluetoothGattCharacteristic notify = accept(device, FIRST);
        assertEquals(kConnectionState_Connected, XDeviceApi.getInt(first, kField_ConnectionState, -1));
        // The connected address is stored in the "XDevice" shared preferences under the device
        // name.
        assertEquals(FIRST, app.getSharedPreferences("XDevice", Context.MODE_PRIVATE).getString("XCobra-0", ""));
        // UUID set 0 was matched because accept offered only row 0.
        assertEquals(0, ((BleStream) XDeviceApi.sDeviceManager.getDevice(first).stream).getUUIDsId());

        // XCobra-0 already holds FIRST, so the next result at SECOND goes to XCobra-1.
        found(SECOND, -50);
        assertEquals(kConnectionState_Connecting, XDeviceApi.getInt(second, kField_ConnectionState, -1));
        assertEquals(SECOND, XDeviceApi.sDeviceManager.getDevice(second).stream.getAddress());

        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        byte[] packet = {4, 5, 6};
        notify.setValue(packet);
        // The notification is delivered on the first connection's GATT, which is the one XCobra-0
        // is using.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify, packet);
        ControllerInput.State state = new ControllerInput.State();
        assertEquals(0, XDeviceApi.getInputState(first, state));
        // The state buffer is 40 bytes; the 3-byte packet lands at its start.
        assertEquals(40, state.buffer.length);
        assertArrayEquals(packet, Arrays.copyOf(state.buffer, 3));

        assertEquals(0, XDeviceApi.sendMessage(first, kMessage_TriggerVibration, 100, 20));
        // The message is written as its id followed by the two arguments, one byte each.
        assertArrayEquals(new byte[] {kMessage_TriggerVibration, 100, 20}, shadowOf(gatt).getLatestWrittenBytes());

        shadowOf(gatt).notifyDisconnection(FIRST);
        assertEquals(kConnectionState_Disconnected, XDeviceApi.getInt(first, kField_ConnectionState, -1));
        found(FIRST, -50);
        // Reconnecting after the disconnect opens a second GATT on the same device rather than
        // reusing the first.
        assertEquals(2, shadowOf(device).getBluetoothGatts().size());
        accept(device, FIRST);
        assertEquals(kConnectionState_Connected, XDeviceApi.getInt(first, kField_ConnectionState, -1));
    }

    @Test
    public void resultsGoToTheLowestOrderThatCanTakeThem() {
        // The order is the number after the "-"; trailing text such as "_Unused" is ignored, and
        // more than one digit is read.
        assertEquals(1, BleAutoConnectManager.parseConnectOrder("XCobra-1"));
        assertEquals(0, BleAutoConnectManager.parseConnectOrder("XCobra-0_Unused"));
        assertEquals(12, BleAutoConnectManager.parseConnectOrder("XCobra-12"));
        BleAutoConnectManager.setContext(app);
        // The RSSI limit is inclusive: -70 is ignored, and -60 is accepted.
        BleAutoConnectManager.setMinRssi(-60);
        BleStream any = BleStream.newInstance(app), own = BleStream.newInstance(app), disabled = BleStream.newInstance(app);
        own.setAddress(SECOND);
        disabled.setEnabled(false);
        // Orders 0, 1 and 2: the disabled request comes first, then the one bound to SECOND, then
        // the one open to any address.
        BleAutoConnectManager.addRequest(disabled, 0);
        BleAutoConnectManager.addRequest(own, 1);
        BleAutoConnectManager.addRequest(any, 2);

        found(FIRST, -70);
        // A result weaker than the minimum assigns nothing.
        assertNull(any.getAddress());
        found(FIRST, -60);
        assertEquals(FIRST, any.getAddress());
        // The disabled request at order 0 is skipped, and own only takes SECOND, so FIRST falls to
        // order 2.
        assertNull(disabled.getAddress());
        found(FIRST, -50);
        found(SECOND, -50);
        // The repeated FIRST result does not open a second GATT, and SECOND is connected once for
        // own.
        assertEquals(1, shadowOf(adapter.getRemoteDevice(FIRST)).getBluetoothGatts().size());
        assertEquals(1, shadowOf(adapter.getRemoteDevice(SECOND)).getBluetoothGatts().size());

        // With every request removed, the shared scan must stop.
        for (BleStream stream : new BleStream[] {any, own, disabled}) BleAutoConnectManager.removeRequest(stream, 0);
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }
}
