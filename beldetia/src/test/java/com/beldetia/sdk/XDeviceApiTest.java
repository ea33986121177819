/*
 * Checks XDeviceApi's lifecycle and configuration: init with defaults or package meta-data, a
 * refused init that can be retried, exit resetting handles, and devices built from common.ini and
 * stored preferences. The last test routes axis, key, position and rotation events and state
 * updates through per-handle dispatchers and listeners. The device helper maps a name to its
 * handle and then to its DeviceConnection in the shared manager.
 */
package com.beldetia.sdk;

import static com.beldetia.sdk.XDeviceConstants.*;
import static org.junit.Assert.*;

import android.app.Application;
import android.content.Context;

import com.beldetia.TestSupport;
import com.beldetia.hardware.DeviceConnection;
import com.beldetia.hardware.DeviceManager;
import com.beldetia.input.IInputEventDispatcher;
import com.beldetia.io.ble.BleStream;
import com.beldetia.io.usb.UsbStream;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XDeviceApiTest {
	Application app;

	@Before
	public void setUp() {
		app = TestSupport.reset();
	}

	@After
	public void tearDown() {
		XDeviceApi.exit();
		TestSupport.commonIni().delete();
	}

	DeviceConnection device(String name) {
		return XDeviceApi.sDeviceManager.getDevice(XDeviceApi.getInputDeviceHandle(name));
	}

	@Test
	public void initStartsDefaultKitAndExitResetsHandles() {
		assertEquals(0, XDeviceApi.init(app));
		assertEquals(DeviceVersion.DEVELOPMENT_KIT_3, XDeviceApi.sDeviceVersion);
		assertEquals(LaunchMode.ANDROID_DEFAULT, XDeviceApi.sLaunchMode);
		// The default Android launch mode lets the context process input events; Unity mode turns
		// that off.
		assertTrue(XDeviceApi.getBool(-1, kField_CtxCanProcessInputEvent, false));
		assertSame(app, NativeXDeviceApi.internalGetContext(false));
		int hawk = XDeviceApi.getInputDeviceHandle("XHawk-0");
		// Without a common.ini, the tracker defaults are a height of 1.8, a depth of 1.5 and a
		// pitch of 15.
		assertEquals(1.8f, XDeviceApi.getFloat(hawk, kField_TrackerHeight, 0f), 0f);
		assertEquals(1.5f, XDeviceApi.getFloat(hawk, kField_TrackerDepth, 0f), 0f);
		assertEquals(15f, XDeviceApi.getFloat(hawk, kField_TrackerPitch, 0f), 0f);
		DeviceManager manager = XDeviceApi.sDeviceManager;
		// Every device has a non-negative handle that maps back to the same connection.
		for (DeviceConnection device : manager.getDevices()) {
			assertTrue(device.pluginHandle >= 0);
			assertSame(device, manager.getDevice(device.pluginHandle));
		}

		// A second init while running returns 0 but keeps the manager and the first version; the
		// KIT_4 and UNITY_ENGINE arguments are not applied.
		assertEquals(0, XDeviceApi.init(app, DeviceVersion.DEVELOPMENT_KIT_4, LaunchMode.UNITY_ENGINE));
		assertSame(manager, XDeviceApi.sDeviceManager);
		assertEquals(DeviceVersion.DEVELOPMENT_KIT_3, XDeviceApi.sDeviceVersion);

		// exit drops every stream and sets every handle to -1; a later init hands out the same
		// handle again.
		assertEquals(0, XDeviceApi.exit());
		for (DeviceConnection device : manager.getDevices()) {
			assertNull(device.stream);
			assertEquals(-1, device.pluginHandle);
		}
		assertEquals(-1, XDeviceApi.getInputDeviceHandle("XHawk-0"));
		assertEquals(0, XDeviceApi.init(app));
		assertEquals(hawk, XDeviceApi.getInputDeviceHandle("XHawk-0"));
	}

	@Test
	public void initRefusedByTheCoreIsTriedAgain() {
		// UNKNOWN is refused with -1, and that leaves nothing that stops the next init from
		// succeeding.
		assertEquals(-1, XDeviceApi.init(app, DeviceVersion.UNKNOWN, LaunchMode.ANDROID_DEFAULT));
		assertEquals(0, XDeviceApi.init(app));
		assertEquals(DeviceVersion.DEVELOPMENT_KIT_3, XDeviceApi.sDeviceVersion);
		assertNotEquals(-1, XDeviceApi.getInputDeviceHandle("XHawk-0"));
	}

	@Test
	public void initTakesVersionAndModeFromMetaData() {
		TestSupport.installPackage(app.getPackageName(), META_DATA_DEVICE_VERSION, "DEVELOPMENT_KIT_4", META_DATA_LAUNCH_MODE, "UNITY_ENGINE");
		assertEquals(0, XDeviceApi.init(app));
		assertEquals(DeviceVersion.DEVELOPMENT_KIT_4, XDeviceApi.sDeviceVersion);
		assertEquals(LaunchMode.UNITY_ENGINE, XDeviceApi.sLaunchMode);
		assertFalse(XDeviceApi.getBool(-1, kField_CtxCanProcessInputEvent, true));
		// The context reports 0x4000 as its device version for DEVELOPMENT_KIT_4.
		assertEquals(0x4000, XDeviceApi.getInt(-1, kField_CtxDeviceVersion, 0));
	}

	@Test
	public void devicesTakeTheirStreamsFromCommonIniOrTheDefaults() throws Exception {
		XDeviceApi.init(app);
		assertTrue(device("XHawk-0").stream instanceof UsbStream);
		assertTrue(device("XCobra-0").stream instanceof BleStream);
		assertTrue(device("XCobra-1").autoConnect);
		XDeviceApi.exit();

		// The address stored in preferences is used when the ini's Address is empty.
		app.getSharedPreferences("XDevice", Context.MODE_PRIVATE).edit().putString("XCobra-0", "00:11:22:33:44:55").commit();
		TestSupport.writeCommonIni("[XCobra-0]", "StreamType=Ble", "Address=", "AutoConnect=0",
			"[XCobra-1]", "StreamType=Ble", "Address=66:77:88:99:AA:BB", "AutoConnect=1",
			"[XHawk-0]", "StreamType=None");
		// init reuses an existing manager, as the first test shows, so it is dropped here to have
		// the devices built again from the new ini.
		XDeviceApi.sDeviceManager = null;
		XDeviceApi.init(app);
		assertEquals("00:11:22:33:44:55", device("XCobra-0").stream.getAddress());
		assertFalse(device("XCobra-0").autoConnect);
		assertEquals("66:77:88:99:AA:BB", device("XCobra-1").stream.getAddress());
		assertTrue(device("XCobra-1").autoConnect);
		// StreamType=None leaves the device with no stream.
		assertNull(device("XHawk-0").stream);
	}

	@Test
	public void dispatchersAndUpdateListenersGetTheirHandlesEvents() {
		XDeviceApi.init(app);
		int cobra = XDeviceApi.getInputDeviceHandle("XCobra-0");
		final List<String> events = new ArrayList<>();
		IInputEventDispatcher dispatcher = new IInputEventDispatcher() {
			public void dispatchAxisEvent(int which, int code, float value) { events.add("axis " + which + " " + code + " " + value); }
			public void dispatchKeyEvent(int which, int code, int action) { events.add("key " + which + " " + code + " " + action); }
			public void dispatchPositionEvent(int which, int code, float x, float y, float z) { events.add("position " + which + " " + x + " " + z); }
			public void dispatchRotationEvent(int which, int code, float x, float y, float z, float w) { events.add("rotation " + which + " " + w); }
		};
		Runnable update = () -> events.add("update");
		XDeviceApi.addInputEventDispatcher(cobra, dispatcher);
		XDeviceApi.addOnUpdateStateListener(cobra, update);
		XDeviceApi.dispatchAxisEvent(cobra, 1, 0.5f);
		XDeviceApi.dispatchKeyEvent(cobra, 2, 1);
		XDeviceApi.dispatchPositionEvent(cobra, 3, 1f, 2f, 3f);
		XDeviceApi.dispatchRotationEvent(cobra, 4, 0f, 0f, 0f, 1f);
		// An event sent to another handle never reaches this dispatcher.
		XDeviceApi.dispatchAxisEvent(cobra + 1, 1, 0.5f);
		assertEquals(0, XDeviceApi.updateInputState(cobra));
		// Only the first updateInputState adds "update": with input processing off the listener is
		// not called, and after removal nothing is recorded.
		XDeviceApi.setBool(-1, kField_CtxCanProcessInputEvent, false);
		XDeviceApi.updateInputState(cobra);
		XDeviceApi.setBool(-1, kField_CtxCanProcessInputEvent, true);
		XDeviceApi.removeInputEventDispatcher(cobra, dispatcher);
		XDeviceApi.removeOnUpdateStateListener(cobra, update);
		XDeviceApi.dispatchKeyEvent(cobra, 2, 1);
		XDeviceApi.updateInputState(cobra);
		// The dispatcher gets 0 as which, not the handle passed in.
		assertEquals("[axis 0 1 0.5, key 0 2 1, position 0 1.0 3.0, rotation 0 1.0, update]", events.toString());
	}
}
