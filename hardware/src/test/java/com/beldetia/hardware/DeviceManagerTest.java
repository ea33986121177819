/*
 * Drives DeviceManager through XDeviceApi.init under Robolectric and checks what each launch mode
 * and common.ini give the four device slots. It also checks whether a Bluetooth state receiver or
 * service bindings appear, and how pause, resume, stop and reconnect behave. Slots 0 and 1 hold
 * the two controllers and slot 3 holds the hub. Service-mode tests route the shadow bind intents
 * to XDeviceServiceHost binders, so that registrations can be read back from them. Each test
 * starts from TestSupport.reset and ends with XDeviceApi.exit and the deletion of common.ini, so
 * every init begins without a leftover file.
 */
package com.beldetia.hardware;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;

import com.beldetia.TestSupport;
import com.beldetia.input.ControllerInput;
import com.beldetia.io.ble.BleAutoConnectManager;
import com.beldetia.io.ble.BleStream;
import com.beldetia.io.usb.UsbStream;
import com.beldetia.io.usb.UsbStreamTest;
import com.beldetia.sdk.DeviceVersion;
import com.beldetia.sdk.LaunchMode;
import com.beldetia.sdk.XDeviceApi;
import com.beldetia.xdevice_service.XDeviceServiceHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class DeviceManagerTest {
	/**
	 * Package that tests install, sometimes with a launch_mode key, which
	 * DeviceManager.isBleInClient and the service-mode tests consult.
	 */
	static final String SERVICE_APP = "com.beldetia.xdevice_service";
	Application app;

	@Before
	public void setUp() {
		app = TestSupport.reset();
	}

	@After
	public void tearDown() {
		// sDeviceManager is static on XDeviceApi, so every test exits here; common.ini is deleted
		// because tests write it and init reads it.
		XDeviceApi.exit();
		TestSupport.commonIni().delete();
	}

	/**
	 * Every test uses DEVELOPMENT_KIT_3, and the returned array is indexed by slot.
	 */
	DeviceConnection[] init(LaunchMode mode) {
		XDeviceApi.init(app, DeviceVersion.DEVELOPMENT_KIT_3, mode);
		return XDeviceApi.sDeviceManager.getDevices();
	}

	/**
	 * True once any registered receiver filters ACTION_STATE_CHANGED; BLOB_SERVICE init registers
	 * none, as a later test shows.
	 */
	boolean hasBluetoothReceiver() {
		for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
			if (wrapper.getIntentFilter().hasAction(BluetoothAdapter.ACTION_STATE_CHANGED)) return true;
		}
		return false;
	}

	@Test
	public void daydreamServiceUsesTheBuiltInLinesAndReadsTheHubOnResume() throws Exception {
		// The device is attached before init, so the hub slot has something to open once the
		// looper idles.
		shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(UsbStreamTest.newDevice("/dev/bus/usb/001/002", 0x1F3B, 1), true);
		DeviceConnection[] devices = init(LaunchMode.DAYDREAM_SERVICE);
		assertEquals("XCobra-0", devices[0].name);
		assertTrue(devices[0].stream instanceof BleStream && devices[0].stream.isEnabled());
		assertTrue(devices[1].stream instanceof BleStream && devices[1].stream.isEnabled());
		assertNull(devices[2].stream);
		assertTrue(devices[3].stream instanceof UsbStream);
		assertTrue(hasBluetoothReceiver());
		// In DAYDREAM_SERVICE the client runs both controller lines itself, so no service
		// connection is bound.
		assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());

		// idle(250) gives the hub time to open; a 512-byte report whose first byte is 7 is then
		// fed in as incoming data.
		TestSupport.idle(250);
		assertTrue(devices[3].stream.isOpen());
		byte[] report = new byte[512];
		report[0] = 7;
		shadowOf(UsbStreamTest.connectionOf((UsbStream) devices[3].stream)).writeIncomingData(report);
		final ControllerInput.State state = new ControllerInput.State();
		// After 200 ms the buffer is still null, because reading starts only with onResume, which
		// is called next.
		Thread.sleep(200);
		XDeviceApi.getInputState(devices[3].pluginHandle, state);
		assertNull(state.buffer);
		XDeviceApi.sDeviceManager.onResume();
		// await polls until getInputState returns 0 with a filled buffer, which must then match
		// the report byte for byte.
		assertTrue(TestSupport.await(() -> XDeviceApi.getInputState(devices[3].pluginHandle, state) == 0 && state.buffer != null));
		assertArrayEquals(report, state.buffer);
	}

	@Test
	public void blobServiceConfiguresTheHubAlone() throws Exception {
		// The service app's own launch_mode is GEARVR_FRAMEWORK, yet the client's BLOB_SERVICE
		// mode still leaves both controller slots empty.
		TestSupport.installPackage(SERVICE_APP, "com.beldetia.application.launch_mode", "GEARVR_FRAMEWORK");
		// The section name carries its _Unused suffix into slot 0, slot 1 gets XCobra-1_Unused,
		// and StreamType=Ble still yields no stream.
		TestSupport.writeCommonIni("[XCobra-0_Unused]", "StreamType=Ble");
		DeviceConnection[] devices = init(LaunchMode.BLOB_SERVICE);
		assertEquals("XCobra-0_Unused", devices[0].name);
		assertEquals("XCobra-1_Unused", devices[1].name);
		assertNull(devices[0].stream);
		assertNull(devices[1].stream);
		assertTrue(devices[3].stream instanceof UsbStream);
		// In BLOB_SERVICE the client configures only the hub, so no Bluetooth receiver is
		// registered.
		assertFalse(hasBluetoothReceiver());
	}

	@Test
	public void existingIniGainsTheHubSectionAndKeepsItsItems() throws Exception {
		// The Address item reaches slot 0's stream; slot 1, absent from the ini, gets no stream,
		// while the hub slot is still added.
		TestSupport.writeCommonIni("[XCobra-0]", "StreamType=Ble", "Address=AA:BB:CC:DD:EE:FF");
		DeviceConnection[] devices = init(LaunchMode.DAYDREAM_SERVICE);
		assertEquals("AA:BB:CC:DD:EE:FF", devices[0].stream.getAddress());
		assertNull(devices[1].stream);
		assertTrue(devices[3].stream instanceof UsbStream);
		XDeviceApi.exit();

		// An unreadable common.ini (here a folder) falls back to the built-in defaults.
		TestSupport.reset();
		assertTrue(TestSupport.commonIni().mkdir());
		devices = init(LaunchMode.DAYDREAM_SERVICE);
		assertTrue(devices[0].stream instanceof BleStream);
		assertTrue(devices[1].stream instanceof BleStream);
		assertTrue(devices[3].stream instanceof UsbStream);
	}

	@Test
	public void serviceModesBindPauseResumeAndUnbind() throws Exception {
		TestSupport.installPackage(SERVICE_APP, "com.beldetia.application.launch_mode", "DAYDREAM_SERVICE");
		XDeviceServiceHost host = new XDeviceServiceHost();
		// Both bind intents are pointed at the host's binders, so the client's registerListener
		// calls land where the test can inspect them.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent("com.beldetia.vr.vrcore.controller.BIND").setPackage(SERVICE_APP),
			new ComponentName(SERVICE_APP, "ControllerService"), host.controllerService);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent("com.beldetia.blob_service.BIND").setPackage(SERVICE_APP),
			new ComponentName(SERVICE_APP, "BlobService"), host.blobService);
		// The client runs GEARVR_FRAMEWORK against a service app in DAYDREAM_SERVICE, so all three
		// controller slots and the hub go through the services.
		DeviceConnection[] devices = init(LaunchMode.GEARVR_FRAMEWORK);
		// idle(0) lets the queued service connections complete before the listeners are checked.
		TestSupport.idle(0);
		DeviceManager manager = XDeviceApi.sDeviceManager;
		for (int i = 0; i < 3; i++) assertSame(devices[i].getControllerListener(), host.controllerService.listener(i));
		// The host returns DEVICE_HANDLE from getInputDeviceHandle only for XHawk-0, so slot 3
		// asked for that name.
		assertEquals(XDeviceServiceHost.BlobService.DEVICE_HANDLE, devices[3].serviceHandle);
		assertTrue(host.blobService.isRegistered(app.getPackageName()));

		// onPause unregisters this package from both services; onResume must register the very
		// same listener objects again.
		manager.onPause();
		assertNull(host.controllerService.listener(0));
		assertFalse(host.blobService.isRegistered(app.getPackageName()));
		manager.onResume();
		for (int i = 0; i < 3; i++) assertSame(devices[i].getControllerListener(), host.controllerService.listener(i));
		assertTrue(host.blobService.isRegistered(app.getPackageName()));

		manager.stop();
		// stop unbinds both services, leaving exactly two unbound connections.
		assertEquals(2, shadowOf(app).getUnboundServiceConnections().size());
	}

	@Test
	public void bleIsInClientUnlessTheServiceAppRunsIt() {
		// BLE leaves the client only when the service app is installed with launch_mode
		// DAYDREAM_SERVICE; a missing app, a missing key or BLOB_SERVICE all keep it here.
		assertTrue(DeviceManager.isBleInClient(app));
		TestSupport.installPackage(SERVICE_APP);
		assertTrue(DeviceManager.isBleInClient(app));
		TestSupport.installPackage(SERVICE_APP, "com.beldetia.application.launch_mode", "BLOB_SERVICE");
		assertTrue(DeviceManager.isBleInClient(app));
		TestSupport.installPackage(SERVICE_APP, "com.beldetia.application.launch_mode", "DAYDREAM_SERVICE");
		assertFalse(DeviceManager.isBleInClient(app));
	}

	/**
	 * Broadcasts a Bluetooth state change and idles the looper, so the registered receiver has run
	 * before the caller asserts.
	 */
	void bluetooth(int state) {
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
		TestSupport.idle(0);
	}

	@Test
	public void reConnectControllerQueuesBothControllersAgain() {
		// Scan and connect permissions plus an enabled adapter let the manager start LE scans at
		// init.
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
		BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(adapter).setEnabled(true);
		DeviceConnection[] devices = init(LaunchMode.DAYDREAM_SERVICE);
		// STATE_OFF clears every scan callback and STATE_ON starts scanning again.
		bluetooth(BluetoothAdapter.STATE_OFF);
		assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
		bluetooth(BluetoothAdapter.STATE_ON);
		assertFalse(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
		// Removing both pending requests empties the scanner, so any callback seen after
		// reConnectController must come from that call.
		BleAutoConnectManager.removeRequest((BleStream) devices[0].stream, 0);
		BleAutoConnectManager.removeRequest((BleStream) devices[1].stream, 1);
		assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());

		XDeviceApi.sDeviceManager.reConnectController();
		for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
			// Every callback receives both results; slot 0 takes the first address and slot 1 the
			// second, so each queued request claims one device.
			callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), null, -50, 0));
			callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:66"), null, -50, 0));
		}
		assertEquals("00:11:22:33:44:55", devices[0].stream.getAddress());
		assertEquals("00:11:22:33:44:66", devices[1].stream.getAddress());
	}
}
