package com.beldetia.sdk;

import static org.junit.Assert.*;

import android.app.Application;

import com.beldetia.hardware.DeviceConnection;
import com.beldetia.hardware.DeviceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class XDeviceApiTest {
	Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		XDeviceApi.sDeviceManager = null;
		XDeviceApi.sJuggler = null;
	}

	@After
	public void tearDown() {
		XDeviceApi.exit();
	}

	@Test
	public void initStartsDefaultKitAndExitResetsHandles() {
		assertEquals(0, XDeviceApi.init(app));
		assertEquals(DeviceVersion.DEVELOPMENT_KIT_3, XDeviceApi.sDeviceVersion);
		assertEquals(LaunchMode.ANDROID_DEFAULT, XDeviceApi.sLaunchMode);
		assertTrue(XDeviceApi.getBool(-1, XDeviceConstants.kField_CtxCanProcessInputEvent, false));
		int hawk = XDeviceApi.getInputDeviceHandle("XHawk-0");
		assertEquals(1.8f, XDeviceApi.getFloat(hawk, XDeviceConstants.kField_TrackerHeight, 0f), 0f);
		assertEquals(1.5f, XDeviceApi.getFloat(hawk, XDeviceConstants.kField_TrackerDepth, 0f), 0f);
		assertEquals(15f, XDeviceApi.getFloat(hawk, XDeviceConstants.kField_TrackerPitch, 0f), 0f);
		DeviceManager manager = XDeviceApi.sDeviceManager;
		for (DeviceConnection device : manager.getDevices()) {
			assertEquals(XDeviceApi.getInputDeviceHandle(device.name), device.pluginHandle);
			assertTrue(device.pluginHandle >= 0);
			assertNotNull(device.stream);
		}

		assertEquals(0, XDeviceApi.init(app, DeviceVersion.DEVELOPMENT_KIT_4, LaunchMode.UNITY_ENGINE));
		assertSame(manager, XDeviceApi.sDeviceManager);
		assertEquals(DeviceVersion.DEVELOPMENT_KIT_3, XDeviceApi.sDeviceVersion);

		assertEquals(0, XDeviceApi.exit());
		for (DeviceConnection device : manager.getDevices()) {
			assertNull(device.stream);
			assertEquals(-1, device.pluginHandle);
		}
		assertEquals(-1, XDeviceApi.getInputDeviceHandle("XHawk-0"));
		assertEquals(0, XDeviceApi.init(app));
		assertEquals(hawk, XDeviceApi.getInputDeviceHandle("XHawk-0"));
	}
}
