/*
 * Called with the USB device that has just been attached.
 */
package com.beldetia.io.usb;

import android.hardware.usb.UsbDevice;

public interface IUsbDeviceAttachedListener {
    void onUsbDeviceAttached(UsbDevice device);
}
