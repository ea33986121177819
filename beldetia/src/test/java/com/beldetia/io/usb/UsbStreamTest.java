/*
 * Exercises the USB stream for the XHawk-0 hub under Robolectric's UsbManager shadow. newDevice
 * builds a device with one HID interface and an OUT and IN endpoint. initAndOpen starts XDeviceApi
 * and lets the first open attempt run. send broadcasts an intent carrying the hub so the stream's
 * receiver reacts. The tests cover a hub that is present, attached later, present but not
 * openable, and lacking permission, and they cover the choice between the Java and native stream
 * by package meta-data.
 */
package com.beldetia.io.usb;

import static com.beldetia.sdk.XDeviceConstants.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.beldetia.TestSupport;
import com.beldetia.hardware.DeviceConnection;
import com.beldetia.input.ControllerInput;
import com.beldetia.io.decoders.XHawkDecoder;
import com.beldetia.sdk.XDeviceApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowUsbManager;

@RunWith(RobolectricTestRunner.class)
public class UsbStreamTest {
    Application app;
    ShadowUsbManager usb;
    /**
     * The device the XHawk stream looks for; a device with another vendor id is ignored in
     * missingHubOpensOnceAttached.
     */
    UsbDevice hub = newDevice("/dev/bus/usb/001/002", 0x1F3B, 0x0001);
    int hawk;

    public static UsbDevice newDevice(String name, int vendorId, int productId) {
        // USB interface class 3 is HID; the endpoint at 0x01 is OUT (bulk, type 2) and 0x81 is IN
        // (interrupt, type 3), by the USB address and type encoding.
        UsbInterface intf = new UsbInterface(0, 0, "hid", 3, 0, 0);
        intf.setEndpoints(new UsbEndpoint[] {new UsbEndpoint(0x01, 2, 64, 0), new UsbEndpoint(0x81, 3, 64, 1)});
        UsbConfiguration config = new UsbConfiguration(1, "config", 0, 0);
        config.setInterfaces(new UsbInterface[] {intf});
        return new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "maker", "hub", "1.0",
            new UsbConfiguration[] {config}, "serial", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                public String getSerial(String packageName) { return "serial"; }
            });
    }

    /**
     * Reads the stream's open connection directly; the cast throws for any stream that is not a
     * JavaUsbStream.
     */
    public static UsbDeviceConnection connectionOf(UsbStream stream) {
        return ((JavaUsbStream) stream).mConnection;
    }

    @Before
    public void setUp() {
        app = TestSupport.reset();
        usb = shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE));
    }

    @After
    public void tearDown() {
        XDeviceApi.exit();
    }

    JavaUsbStream initAndOpen() {
        XDeviceApi.init(app);
        hawk = XDeviceApi.getInputDeviceHandle("XHawk-0");
        // Idles the looper so the open that init schedules has run before the stream is inspected.
        TestSupport.idle(250);
        return (JavaUsbStream) XDeviceApi.sDeviceManager.getDevice(hawk).stream;
    }

    void send(String action, Intent extras) {
        // Every broadcast carries the hub as EXTRA_DEVICE; idling afterwards lets the receiver run
        // before the assertions.
        app.sendBroadcast(new Intent(action).putExtras(extras).putExtra(UsbManager.EXTRA_DEVICE, hub));
        TestSupport.idle(0);
    }

    @Test
    public void hubOpensReadsWritesAndClosesOnDetach() throws Exception {
        usb.addOrUpdateUsbDevice(hub, true);
        JavaUsbStream stream = initAndOpen();
        DeviceConnection connection = XDeviceApi.sDeviceManager.getDevice(hawk);
        assertTrue(stream.isOpen());
        // The connection state reads 3 once the stream is open and 0 once it is closed, as the
        // asserts below show.
        assertEquals(3, XDeviceApi.getInt(hawk, kField_ConnectionState, -1));
        assertTrue(connection.decoder instanceof XHawkDecoder);

        byte[] report = new byte[512];
        // Marking the first and last byte of a 512-byte report shows that the whole report reaches
        // the state buffer unchanged.
        report[0] = 7;
        report[511] = 9;
        shadowOf(stream.mConnection).writeIncomingData(report);
        final ControllerInput.State state = new ControllerInput.State();
        // The read thread delivers the report asynchronously, so the state is polled until it
        // arrives.
        assertTrue(TestSupport.await(() -> XDeviceApi.getInputState(hawk, state) == 0 && state.buffer != null));
        assertArrayEquals(report, state.buffer);

        assertEquals(0, XDeviceApi.sendMessage(hawk, kMessage_TriggerVibration, 5, 6));
        byte[] written = new byte[3];
        java.io.InputStream out = shadowOf(stream.mConnection).getOutgoingDataStream();
        // Exactly three bytes were written: the message id and its two arguments.
        assertEquals(3, out.available());
        out.read(written);
        assertArrayEquals(new byte[] {kMessage_TriggerVibration, 5, 6}, written);

        send(UsbManager.ACTION_USB_DEVICE_DETACHED, new Intent());
        assertFalse(stream.isOpen());
        assertEquals(0, XDeviceApi.getInt(hawk, kField_ConnectionState, -1));
        // A write after the close returns -9 instead of touching the released connection.
        assertEquals(-9, stream.write(written, 0, 3));
        // A read thread that starts after the close ends at once.
        stream.run();
    }

    @Test
    public void missingHubOpensOnceAttached() {
        JavaUsbStream stream = initAndOpen();
        assertFalse(stream.isOpen());
        assertEquals(0, XDeviceApi.getInt(hawk, kField_ConnectionState, -1));

        // A device with a different vendor id is attached and announced, but the stream stays
        // closed.
        usb.addOrUpdateUsbDevice(newDevice("/dev/bus/usb/001/003", 0x1234, 0x0001), true);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, newDevice("/dev/bus/usb/001/003", 0x1234, 0x0001)));
        TestSupport.idle(0);
        assertFalse(stream.isOpen());

        usb.addOrUpdateUsbDevice(hub, true);
        send(UsbManager.ACTION_USB_DEVICE_ATTACHED, new Intent());
        assertTrue(stream.isOpen());
        assertEquals(3, XDeviceApi.getInt(hawk, kField_ConnectionState, -1));
    }

    @Test
    public void hubThatCannotBeOpenedOpensOnTheNextAttach() {
        // Permission is withheld at init, so the stream does not open then.
        usb.addOrUpdateUsbDevice(hub, false);
        JavaUsbStream stream = initAndOpen();
        UsbManager manager = stream.mManager;
        // Another app holds the hub: permission is granted, but it can't be opened.
        stream.mManager = new UsbManager(app, null) {
            @Override
            public UsbDeviceConnection openDevice(UsbDevice device) { return null; }
        };
        usb.addOrUpdateUsbDevice(hub, true);
        // Permission is now granted, but openDevice returns null, so the stream stays closed with
        // state 0.
        send(UsbManager2.ACTION_USB_PERMISSION, new Intent().putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        assertFalse(stream.isOpen());
        assertEquals(0, XDeviceApi.getInt(hawk, kField_ConnectionState, -1));

        // With the real manager restored, the next attach retries the open and it succeeds.
        stream.mManager = manager;
        send(UsbManager.ACTION_USB_DEVICE_ATTACHED, new Intent());
        assertTrue(stream.isOpen());
    }

    @Test
    public void hubWithoutPermissionOpensOnceGrantedAndNativeApiSkipsTheAsking() {
        usb.addOrUpdateUsbDevice(hub, false);
        JavaUsbStream stream = initAndOpen();
        assertFalse(stream.isOpen());

        // A denied permission leaves the stream closed; the next granted answer opens it.
        send(UsbManager2.ACTION_USB_PERMISSION, new Intent().putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
        assertFalse(stream.isOpen());
        usb.addOrUpdateUsbDevice(hub, true);
        send(UsbManager2.ACTION_USB_PERMISSION, new Intent().putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        assertTrue(stream.isOpen());
        XDeviceApi.exit();

        usb.addOrUpdateUsbDevice(hub, false);
        // The "com.beldetia.application.usb_api" meta-data picks the implementation: "java" gives
        // JavaUsbStream and "NATIVE" gives NativeUsbStream.
        TestSupport.installPackage(app.getPackageName(), "com.beldetia.application.usb_api", "java");
        assertEquals(JavaUsbStream.class, UsbStream.newInstance(app).getClass());
        TestSupport.installPackage(app.getPackageName(), "com.beldetia.application.usb_api", "NATIVE");
        UsbStream nativeStream = UsbStream.newInstance(app);
        assertTrue(nativeStream instanceof NativeUsbStream);
        // The native stream opens from its address string even though the hub's permission is
        // false, with no permission request.
        nativeStream.setAddress("VID=0x1F3B,PID=0x0,DID=0");
        nativeStream.open();
        assertTrue(nativeStream.isOpen());
        nativeStream.close();
    }
}
