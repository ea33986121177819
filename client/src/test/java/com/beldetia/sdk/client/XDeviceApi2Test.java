/*
 * Runs the client's XDeviceApi2 and XDeviceApi under Robolectric. The first test registers an
 * OpServiceHost for the op service bind intent and then checks the query fallbacks before init. It
 * then checks the content id handed over on connect, each status value, the installed version
 * code, and an exit that unbinds. The second test walks the device calls on controller and VPU
 * handles: connect, pair, vibrate, register reads and writes, raw state copies, the VIO service,
 * and errors for handle 0.
 */
package com.beldetia.sdk.client;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.beldetia.opservice.OpServiceHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class XDeviceApi2Test {
	@After
	public void tearDown() {
		XDeviceApi2.exit();
		XDeviceApi.exit();
	}

	@Test
	public void initBindsTheOpServiceAndExitUnbindsIt() {
		Application app = RuntimeEnvironment.getApplication();
		OpServiceHost host = new OpServiceHost();
		host.consoleConnected = true;
		host.consoleAddress = "127.0.0.1:9000";
		host.gameServerOnline = true;
		host.gameServerAddress = "127.0.0.1:9001";
		host.gameServerGameId = "game-7";
		host.gameServerUUID = "uuid-7";
		// The intent carries the bind action and package that OpServiceApi uses, so binding
		// reaches this host.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent("com.beldetia.opcenter.BIND").setPackage("com.beldetia.opservice"),
			new ComponentName("com.beldetia.opservice", "OpService"), host);
		assertFalse(XDeviceApi2.isOpConsoleServerConnected());
		// The op service package is not installed yet, so the version code is -1.
		assertEquals(-1, XDeviceApi2.getOpServiceVersionCode());

		assertEquals(0, XDeviceApi2.init(app, "GAME-1", "developer", "key"));
		assertEquals("GAME-1", XDeviceApi2.gContentId);
		// A second init while bound returns -1.
		assertEquals(-1, XDeviceApi2.init(app));
		// The connection callback runs on the main looper, so the host only sees the content id
		// after idling.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("GAME-1", host.contentId);
		assertTrue(XDeviceApi2.isOpConsoleServerConnected());
		assertEquals("127.0.0.1:9000", XDeviceApi2.getOpConsoleServerAddress());
		// hasBoundGameServer stays false because the host's field for it was never set.
		assertFalse(XDeviceApi2.hasBoundGameServer());
		assertTrue(XDeviceApi2.isBoundGameServerOnline());
		assertEquals("127.0.0.1:9001", XDeviceApi2.getBoundGameServerAddress());
		assertEquals("game-7", XDeviceApi2.getBoundGameServerGameID());
		assertEquals("uuid-7", XDeviceApi2.getBoundGameServerUUID());
		PackageInfo info = new PackageInfo();
		info.packageName = "com.beldetia.opservice";
		info.versionCode = 7;
		shadowOf(app.getPackageManager()).installPackage(info);
		assertEquals(7, XDeviceApi2.getOpServiceVersionCode());

		assertEquals(0, XDeviceApi2.exit());
		// exit unbinds exactly once, and queries fall back to "" afterwards.
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
		assertEquals("", XDeviceApi2.getBoundGameServerUUID());
		// A second exit returns -1, and init works again after it.
		assertEquals(-1, XDeviceApi2.exit());
		assertEquals(0, XDeviceApi2.init(app));
	}

	@Test
	public void deviceCallsGiveBackWhatTheClientKeeps() {
		// getVpu gives 0 before init.
		assertEquals(0, XDeviceApi.getVpu());
		assertEquals(0, XDeviceApi.init());
		long vpu = XDeviceApi.getVpu(), first = XDeviceApi.getController(0);
		assertNotEquals(0, XDeviceApi.getXContext());
		assertNotEquals(0, vpu);
		assertNotEquals(0, XDeviceApi.getController(1));
		// An index equal to the controller count is out of range and gives a 0 handle.
		assertEquals(0, XDeviceApi.getController(XDeviceApi.getNumberOfControllers()));
		assertEquals("kXEvtControllerPairStateChange", XDeviceApi.getEventName(XDeviceApi.kXEvtControllerPairStateChange));
		assertNotNull(XDeviceApi.getServerVersion());

		assertEquals(0, XDeviceApi.xdevc_ctrl_connect_to_address(first, "00:11:22:33:44:55", true));
		assertEquals(3, XDeviceApi.xdevc_ctrl_get_connect_state(first));
		assertEquals("00:11:22:33:44:55", XDeviceApi.xdevc_ctrl_get_device_address(first));
		assertEquals(0, XDeviceApi.xdevc_ctrl_confirm_pair(first));
		assertTrue(XDeviceApi.xdevc_ctrl_is_paired(first));
		assertEquals(0, XDeviceApi.xdevc_ctrl_unbind(first));
		assertFalse(XDeviceApi.xdevc_ctrl_is_paired(first));
		assertEquals(0, XDeviceApi.xdevc_ctrl_disconnect(first));
		assertEquals(0, XDeviceApi.xdevc_ctrl_get_connect_state(first));
		assertEquals(0, XDeviceApi.xdevc_ctrl_vibrate(first, 1, 100));
		// txMessage returns the number of bytes sent, here 3.
		assertEquals(3, XDeviceApi.txMessage(first, 1, new byte[] {1, 2, 3}));

		XDeviceApi.setTrackingMode(XDeviceApi.kXTrackingModeTag);
		assertEquals(XDeviceApi.kXTrackingModeTag, XDeviceApi.getTrackingMode());
		assertTrue(XDeviceApi.vpuIsConnected(vpu));
		assertEquals(0, XDeviceApi.xdevc_vpu_write_camera_registry(vpu, XDeviceApi.VPU_CAMERA_LEFT_VIO, 0x10, 42));
		assertEquals(0, XDeviceApi.xdevc_vpu_write_fpga_registry(vpu, 0x10, 7));
		int[] value = new int[1];
		assertEquals(0, XDeviceApi.xdevc_vpu_read_camera_registry(vpu, XDeviceApi.VPU_CAMERA_LEFT_VIO, 0x10, value));
		assertEquals(42, value[0]);
		assertEquals(0, XDeviceApi.xdevc_vpu_read_fpga_registry(vpu, 0x10, value));
		assertEquals(7, value[0]);

		byte[] blob = {-1, -1, -1, -1, -1, -1, -1, -1};
		// Four bytes are copied into the blob at offset 2, leaving the 0xFF bytes on each side
		// untouched.
		assertEquals(4, XDeviceApi.xdevc_ctrl_get_state_raw_data(XDeviceApi.getController(1), 0, blob, 2, 4));
		assertArrayEquals(new byte[] {-1, -1, 0, 0, 0, 0, -1, -1}, blob);
		assertEquals(0, XDeviceApi.xdevc_start_vio_service());
		// Starting the VIO service while it runs fails.
		assertNotEquals(0, XDeviceApi.xdevc_start_vio_service());
		assertEquals(0, XDeviceApi.xdevc_stop_vio_service());

		// Handle 0 is invalid: calls on it fail, vpuGetSn gives null, and the error is named
		// kXErrInvalidHandle.
		assertNotEquals(0, XDeviceApi.xdevc_ctrl_connect(0));
		assertNull(XDeviceApi.vpuGetSn(0));
		assertEquals("kXErrInvalidHandle", XDeviceApi.getErrorName(XDeviceApi.xdevc_vpu_clear_camera_calibration(0)));
		XDeviceApi.exit();
		// After exit, controller handles are 0 again.
		assertEquals(0, XDeviceApi.getController(0));
	}
}
