/*
 * Reuses JavaUsbStream unchanged, except that openDeviceSafely calls openDevice directly.
 */
package com.beldetia.io.usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;

/**
 * The stream for a device whose USB access is granted already (rooted, or unlocked by
 * com.beldetia.usb_unlocker): it opens the device straight away instead of asking permission.
 */
public class NativeUsbStream extends JavaUsbStream {

    public NativeUsbStream(Context context) {
        super(context);
    }

    @Override
    public void openDeviceSafely(UsbDevice device){
        openDevice(device);
    }
}
