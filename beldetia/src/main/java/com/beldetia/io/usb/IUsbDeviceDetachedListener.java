/*
 * Called with the USB device that has just been detached.
 */
package com.beldetia.io.usb;

import android.hardware.usb.UsbDevice;

public interface IUsbDeviceDetachedListener {
    void onUsbDeviceDetached(UsbDevice device);
}
