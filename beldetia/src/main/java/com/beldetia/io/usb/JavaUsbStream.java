/*
 * Reads and writes a USB device through the Android USB host API. open() picks a device by device
 * name or by VID, PID and index, then openDeviceSafely either opens it or asks UsbManager2 for
 * permission, whose receiver calls openDevice back. openDevice claims the input interface,
 * prepares a UsbRequest and buffer and starts the read thread, whose run loop queues reads and
 * hands each filled buffer to the read listener. State changes reach the listener as 3 on open, -1
 * on failure and -2 on close, and attach and detach events from UsbManager2 retry the open or
 * close the stream.
 */
package com.beldetia.io.usb;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class JavaUsbStream extends UsbStream implements IUsbDeviceAttachedListener, IUsbDeviceDetachedListener {

    public static final int kClass = 0;
    public static final int kSubclass = 1;
    public static final int kProtocol = 2;

    /**
     * In the filter branch, class, subclass and protocol must all match, and a device reporting no
     * interfaces returns null.
     */
    public static UsbInterface findInterface(UsbDevice device, int[] filter){
        UsbInterface intf = null;
        // Any -1 entry disables the whole filter and interface 0 is used, so a partial filter such
        // as {3, -1, -1} ignores the class too.
        if(filter[kClass] == -1 || filter[kSubclass] == -1 || filter[kProtocol] == -1) {
            intf = device.getInterface(0);
        }else {
            // Falls back to the last interface when none matches the filter.
            for (int i = 0, imax = device.getInterfaceCount(); i < imax; i++) {
                intf = device.getInterface(i);
                if (intf.getInterfaceClass() == filter[kClass]) {
                    if (intf.getInterfaceSubclass() == filter[kSubclass])
                        if (intf.getInterfaceProtocol() == filter[kProtocol]) {
                            return intf;
                        }
                }
            }
        }
        return intf;
    }



    public JavaUsbStream(Context context) {
        super(context);
    }


    public void setInterfaceFilterIn(int cls, int clsSub, int protocol){
        mFilterIn[kClass] = cls;
        mFilterIn[kSubclass] = clsSub;
        mFilterIn[kProtocol] = protocol;
    }

    public void setInterfaceFilterOut(int cls, int clsSub, int protocol){
        mFilterOut[kClass] = cls;
        mFilterOut[kSubclass] = clsSub;
        mFilterOut[kProtocol] = protocol;
    }


    public void openDeviceSafely(UsbDevice device){
        if(mManager.hasPermission(device)) {
            openDevice(device);
        }
        else {
            // Permission is asked asynchronously; UsbManager2 calls openDevice on this stream only
            // if the user grants it, and a denial reaches no listener.
            mManager2.requestPermission(device, this);
        }
    }

    public void openDevice(UsbDevice device){

        mInterfaceIn = findInterface(device, mFilterIn);
        if(mInterfaceIn == null){
            Log.e(TAG, "Can't find the UsbInterface" + device.toString() + ".");
            this.onOpenFailure();
            return;
        }
        mInterfaceIn2 = new UsbInterface2(mInterfaceIn);
        // The output interface is not checked here; when it is null or has no OUT endpoint,
        // write() returns -1.
        mInterfaceOut = findInterface(device, mFilterOut);


        mDevice = device;
        mConnection = mManager.openDevice(device);
        // force=true lets the claim detach a kernel driver already bound to the interface. A device
        // that can't be opened or claimed, held by another app say, fails like a missing interface.
        if(mConnection == null || !mConnection.claimInterface(mInterfaceIn, true)){
            Log.e(TAG, "Can't open the UsbDevice" + device.toString() + ".");
            if(mConnection != null) mConnection.close();
            mConnection = null;
            this.onOpenFailure();
            return;
        }

        mRequestIn = new UsbRequest();
        mRequestIn.initialize(mConnection, mInterfaceIn2.intIn);

        // -1 means no size was set through setReadBufferSize; the default 64 is assigned inside
        // the log call.
        if(mSizeRead == -1) {
            Log.i(TAG, "Use default read buffer size:" + String.valueOf(mSizeRead = 64));
        }
        // The buffer survives close and is reused on a reopen unless the read size grew past its
        // capacity.
        if(mBufferIn == null || mBufferIn.capacity() < mSizeRead){
            mBufferIn = ByteBuffer.allocate(mSizeRead);
        }

        // The thread starts only if reading was enabled before opening; every field run() reads is
        // set above this call.
        enableReadThread(mIsEnabled);

        mIsOpen = true;
        this.onOpenSuccess();
    }

    public void onOpenSuccess(){
        UsbManager2.main.onUsbDeviceDetached.add(this);
        if(mStateChangedListener != null)
            mStateChangedListener.onStreamStateChanged(this, 3);
    }

    /**
     * Registering for attach retries the open when a device matching the VID and PID is plugged
     * in, where a VID or PID of 0 matches any device as in open(); -1 is the failure code.
     */
    public void onOpenFailure(){
        UsbManager2.main.onUsbDeviceAttached.add(this);
        if(mStateChangedListener != null)
            mStateChangedListener.onStreamStateChanged(this, -1);
    }

    @Override
    public void onUsbDeviceAttached(UsbDevice device) {
        if(mVID == device.getVendorId() || mVID == 0)
        if(mPID == device.getProductId() || mPID == 0){
            this.openDeviceSafely(device);
            // If the open fails at once, onOpenFailure adds this listener again before this
            // removal drops one copy, leaving it registered for the next attach.
            UsbManager2.main.onUsbDeviceAttached.remove(this);
        }
    }

    @Override
    public void onUsbDeviceDetached(UsbDevice device) {
        // Only the device this stream opened is handled, matched by its system device name.
        String deviceName = mDevice.getDeviceName();
        if(deviceName.equals(device.getDeviceName())) {
            this.close();

            UsbManager2.main.onUsbDeviceDetached.remove(this);
        }
    }

    @Override
    public void run() {

        // The id ties this loop to one read-thread start: enableReadThread(false) increments
        // mReadThreadId, so the check below fails and the loop exits after its current request.
        int id = ++mReadThreadId;
        // close() nulls the fields under this thread, so the loop keeps its own references, and a
        // run that starts after a close ends at once.
        UsbRequest request = mRequestIn;
        UsbDeviceConnection connection = mConnection;
        while(id == mReadThreadId && request != null && connection != null){

            // Queue a read request on the input endpoint.
            if(request.queue(mBufferIn, mSizeRead)){
                // connection.requestWait() blocks and returns the processed request.
                UsbRequest requestResult = connection.requestWait();
                // If the returned request is our request
                if(requestResult == request){
                    // We can read the data from the response buffer

                    mBufferRead = mBufferIn.array();
                    // The count is the backing array's full length, 64 by default, and the array
                    // is the same one refilled on the next pass, so listeners should consume it
                    // inside onStreamRead.
                    mSizeHasRead = mBufferRead.length;
                    if(mReadListener != null)
                        mReadListener.onStreamRead(this);
                }
            }

            // Reset the buffer for the next request.
            mBufferIn.clear();


        }
    }

    @Override
    public void open() {
        if(mIsOpen) close();

        UsbManager2.init(mContext);
        mManager2 = UsbManager2.main;
        mManager = mManager2.nativeManager;

        List<UsbDevice> deviceList = mManager2.getDeviceList();

        // An address matching a device name narrows the list to that device and sets mDID to -1,
        // which skips the VID/PID filter and, through the else branch, selects index 0; with no
        // match the VID/PID search runs, and an mDID of -1 there opens the first device of the
        // unfiltered list.
        if(mAddress != null && mAddress != ""){
            UsbDevice device = null;
            for(int i = 0, imax = deviceList.size(); i < imax; i++) {
                device = deviceList.get(i);
                if (mAddress.equals(device.getDeviceName())) {
                    break;
                }
                device = null;
            }
            if(device != null){
                deviceList = new ArrayList<>(1);
                deviceList.add(device);
                mDID = -1;
            }
        }

        if(mDID != -1){
            List<UsbDevice> tmpList = new ArrayList<>();
            UsbDevice device = null;
            for(int i = 0, imax = deviceList.size(); i < imax; i++) {
                device = deviceList.get(i);
                if(device.getVendorId() == mVID || mVID == 0)
                    if(device.getProductId() == mPID || mPID == 0)
                {
                    tmpList.add(device);
                }
                device = null;
            }
            deviceList = tmpList;
        }else {
            mDID = 0;
        }
        final int size = deviceList.size();
        Log.i(TAG, String.format("Find %d usb device(s)", size));
        // mDID indexes the matching devices: with two matches, 0 and 1 open a device and 2 fails.
        if(mDID > size - 1){
            Log.e(TAG, "Can't find the UsbDevice.");
            this.onOpenFailure();
            return;
        }

        UsbDevice device = deviceList.get(mDID);

        this.openDeviceSafely(device);
    }

    @Override
    public void close() {

        // The read thread is stopped even when the stream is not open; the rest runs only after a
        // successful open.
        this.enableReadThread(false);
        if(mIsOpen) {

            mConnection.releaseInterface(mInterfaceIn);
            mConnection.close();

            UsbManager2.main.onUsbDeviceAttached.remove(this);
            UsbManager2.main.onUsbDeviceDetached.remove(this);
            mDevice = null;
            mInterfaceIn = null;
            mInterfaceOut = null;
            mInterfaceIn2 = null;
            mConnection = null;
            mRequestIn = null;

            mIsOpen = false;
            if(mStateChangedListener != null)
                mStateChangedListener.onStreamStateChanged(this, -2);
        }
    }


    @Override
    public int readFeatureReport(byte[] buffer, int offset, int count) {
        if(!mIsOpen) return -9;
        if(mConnection == null) return -10;
        // HID GET_REPORT over the control endpoint: 161 is 0xA1 (device-to-host, class,
        // interface), 0x300 puts the feature report type in the high byte with the report id from
        // buffer[0], not buffer[offset], in the low byte, and the timeout is 1000 ms.
        return mConnection.controlTransfer(161, 0x01, 0x300 | buffer[0], 0, buffer, offset, count, 1000);
    }

    @Override
    public int writeFeatureReport(byte[] buffer, int offset, int count) {
        if(!mIsOpen) return -9;
        if(mConnection == null) return -10;
        // The matching SET_REPORT: 33 is 0x21 (host-to-device, class, interface) and request 0x09,
        // with the same report id, interface 0 and 1000 ms timeout.
        return mConnection.controlTransfer(33, 0x09, 0x300 | buffer[0], 0, buffer, offset, count, 1000);
    }


    /**
     * A transfer to the OUT endpoint of the output interface, with the same -9 and -10 results as
     * the feature reports, and -1 when that interface has no OUT endpoint.
     */
    @Override
    public int write(byte[] buffer, int offset, int count) {
        if(!mIsOpen) return -9;
        if(mConnection == null) return -10;
        // Only the first OUT endpoint is used, as a bulk transfer with a 1000 ms timeout.
        for(int i = 0, imax = mInterfaceOut == null ? 0 : mInterfaceOut.getEndpointCount(); i < imax; i++) {
            UsbEndpoint endpoint = mInterfaceOut.getEndpoint(i);
            if(endpoint.getDirection() == UsbConstants.USB_DIR_OUT)
                return mConnection.bulkTransfer(endpoint, buffer, offset, count, 1000);
        }
        return -1;
    }


    /**
     * Class, subclass and protocol filters for findInterface; the -1 defaults select interface 0
     * until set through setInterfaceFilterIn or setInterfaceFilterOut.
     */
    protected int[]                     mFilterIn = {-1, -1, -1};
    protected int[]                     mFilterOut = {-1, -1, -1};
    protected UsbManager                mManager;
    protected UsbManager2               mManager2;
    protected UsbDevice                 mDevice;
    protected UsbInterface              mInterfaceIn;
    protected UsbInterface              mInterfaceOut;
    protected UsbInterface2             mInterfaceIn2;
    protected UsbDeviceConnection       mConnection;
    protected UsbRequest                mRequestIn;
    protected ByteBuffer                mBufferIn;

}
