/*
 * Runs the SDK against in-process fake services. setUp routes the two bind intents to
 * XDeviceServiceHost's services, so the SDK's binds connect to them. Each test drives a fake and
 * reads the result back through XDeviceApi. tearDown calls exit and deletes common.ini, so no test
 * sees another's devices or settings.
 */
package com.beldetia.hardware;

import static com.beldetia.sdk.XDeviceConstants.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.beldetia.TestSupport;
import com.beldetia.input.ControllerInput;
import com.beldetia.input.PositionalTracking;
import com.beldetia.sdk.XDeviceApi;
import com.beldetia.xdevice_service.XDeviceServiceHost;
import com.google.vr.vrcore.controller.api.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
	Application app;
	/**
	 * JUnit makes a new instance for each test, so each test gets a fresh host, and recorded
	 * listeners and recenters do not carry over.
	 */
	XDeviceServiceHost host = new XDeviceServiceHost();

	@Before
	public void setUp() {
		app = TestSupport.reset();
		String pkg = "com.beldetia.xdevice_service";
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent("com.google.vr.vrcore.controller.BIND").setPackage(pkg),
			new ComponentName(pkg, "ControllerService"), host.controllerService);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent("com.beldetia.blob_service.BIND").setPackage(pkg),
			new ComponentName(pkg, "BlobService"), host.blobService);
	}

	@After
	public void tearDown() {
		XDeviceApi.exit();
		TestSupport.commonIni().delete();
	}

	/**
	 * idle(0) runs whatever is due on the main looper before the test looks at the service.
	 */
	DeviceManager startController() {
		XDeviceApi.init(app);
		XDeviceApi.sDeviceManager.startControllerService();
		TestSupport.idle(0);
		return XDeviceApi.sDeviceManager;
	}

	@Test
	public void controllerEventsReachThePlugin() throws Exception {
		DeviceManager manager = startController();
		int cobra = XDeviceApi.getInputDeviceHandle("XCobra-0");
		// The SDK registers exactly two controller listeners, and index 0 feeds the XCobra-0
		// handle.
		IControllerListener listener = host.controllerService.listener(0);
		assertNotNull(host.controllerService.listener(1));
		assertNull(host.controllerService.listener(2));

		ControllerButtonEvent button = new ControllerButtonEvent();
		button.button = 1;
		button.down = true;
		// The event object is reused: only its button changes between the three calls, so each one
		// is sent as down.
		listener.deprecatedOnControllerButtonEvent(button);
		button.button = 4;
		listener.deprecatedOnControllerButtonEvent(button);
		button.button = 7;
		listener.deprecatedOnControllerButtonEvent(button);
		ControllerTouchEvent touch = new ControllerTouchEvent();
		touch.action = 1;
		touch.x = 0.25f;
		touch.y = 0.75f;
		listener.deprecatedOnControllerTouchEvent(touch);
		ControllerOrientationEvent orientation = new ControllerOrientationEvent();
		orientation.qw = 1f;
		listener.deprecatedOnControllerOrientationEvent(orientation);
		ControllerAccelEvent accel = new ControllerAccelEvent();
		accel.z = 9.8f;
		listener.deprecatedOnControllerAccelEvent(accel);
		ControllerGyroEvent gyro = new ControllerGyroEvent();
		gyro.x = 0.5f;
		listener.deprecatedOnControllerGyroEvent(gyro);
		listener.onControllerStateChanged(0, kConnectionState_Connected);
		// An event for controllerId 1 must not reach XCobra-0, so accelerometer[2] must still read
		// 9.8 below.
		accel.controllerId = 1;
		accel.z = -1f;
		listener.deprecatedOnControllerAccelEvent(accel);

		ControllerInput.State state = new ControllerInput.State();
		XDeviceApi.getInputState(cobra, state);
		assertEquals(4096, state.buttons);
		assertTrue(state.touchDown);
		assertEquals(0.75f, state.touchY, 0f);
		assertEquals(1f, state.rotation[3], 0f);
		assertEquals(9.8f, state.accelerometer[2], 0f);
		assertEquals(0.5f, state.gyroscope[0], 0f);
		assertEquals(kConnectionState_Connected, XDeviceApi.getInt(cobra, kField_ConnectionState, -1));

		manager.stopControllerService();
		assertNull(host.controllerService.listener(0));
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
	}

	@Test
	public void blobEventsGiveATrackingResult() throws Exception {
		XDeviceApi.init(app);
		XDeviceApi.sDeviceManager.startBlobService();
		TestSupport.idle(0);
		// The app must be registered by package name before any blob event is sent.
		assertTrue(host.blobService.isRegistered(app.getPackageName()));
		host.blobService.sendBlobEvent(0, true, 1f, 2f, 3f);
		host.blobService.sendBlobEvent(1, false, 4f, 5f, 6f);
		// Blob 1 is sent as not found, and blob 5 appears in none of the four slots checked below.
		host.blobService.sendBlobEvent(5, true, 7f, 8f, 9f);
		host.blobService.sendEndOfFrame();

		PositionalTracking.State state = new PositionalTracking.State();
		assertEquals(0, XDeviceApi.getInputState(XDeviceApi.getInputDeviceHandle("XHawk-0"), state));
		// Positions hold 3 floats per slot. [5] is slot 1's z, kept at 6 although blob 1 was not
		// found; [6] is slot 2's x, still 0.
		assertEquals(4, state.count);
		assertArrayEquals(new int[] {0, -1, -1, -1}, state.blobIds);
		assertEquals(6f, state.blobPositions[5], 0f);
		assertEquals(0f, state.blobPositions[6], 0f);
	}

	@Test
	public void recenterMessageReachesTheControllerService() throws Exception {
		// Written before startController, so the file is in place when the SDK starts.
		TestSupport.writeCommonIni("[XCobra-0]", "StreamType=None");
		startController();
		assertEquals(0, XDeviceApi.sendMessage(XDeviceApi.getInputDeviceHandle("XCobra-0"), kMessage_RecenterSensor, 1, 2));
		// The fake must have recorded this packed int at index 0 of its recenters.
		assertEquals(Integer.valueOf(2 << 24 | 1 << 16 | 2 << 8), host.controllerService.recenters.get(0));
	}
}
