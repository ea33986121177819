/*
 * Picks, from one USB interface, the IN endpoint to read from, preferring interrupt transfer.
 */
package com.beldetia.io.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

/** The endpoints of an interface that the streams read from. */
public class UsbInterface2 {

    /** The interrupt IN endpoint, else the first IN endpoint; null when there is none. */
    public UsbEndpoint intIn;

    public UsbInterface2(UsbInterface intf) {
        // Example: [bulk IN, interrupt IN] gives the interrupt endpoint, through the break. [bulk
        // OUT, bulk IN, bulk IN] gives the first bulk IN, which later IN endpoints do not replace.
        for (int i = 0, imax = intf.getEndpointCount(); i < imax; i++) {
            UsbEndpoint ep = intf.getEndpoint(i);
            if (ep.getDirection() != UsbConstants.USB_DIR_IN) continue;
            if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
                intIn = ep;
                break;
            }
            if (intIn == null) intIn = ep;
        }
    }
}
