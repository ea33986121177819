/*
 * Base USB stream holding the connection settings, listeners and read thread, plus a factory
 * choosing the Java or native subclass. The address or VID, PID and device index are set through
 * constructors or setAddress before open; the read thread is a HandlerThread that runs this
 * Runnable once, so a subclass's run() holds the whole read loop. getReadBuffer hands out whatever
 * buffer and count the subclass last stored.
 */
package com.beldetia.io.usb;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.beldetia.io.BufferPointer;
import com.beldetia.io.IStreamReadListener;
import com.beldetia.io.IStreamStateChangedListener;
import com.beldetia.io.IStreamable;
import com.beldetia.utils.SystemUtil;

public class UsbStream implements IStreamable, Runnable {
    public static final String TAG = UsbStream.class.getSimpleName();

    /**
     * The meta-data key com.beldetia.application.usb_api picks the implementation,
     * case-insensitively. JAVA or NATIVE forces one. Anything else, including the default AUTO,
     * uses native only on a rooted device or with a specific package installed.
     */
    public static UsbStream newInstance(Context context){
        boolean isNative = false;
        String apiStr = "AUTO";
        Bundle bundle = SystemUtil.getApplicationMetaData(context);
        if(bundle != null)
            apiStr = bundle.getString("com.beldetia.application.usb_api", apiStr);
        apiStr = apiStr.toUpperCase();
        if(apiStr.equals("JAVA")){
            isNative = false;
        }
        else if(apiStr.equals("NATIVE")){
            isNative = true;
        }
        else {
            isNative = SystemUtil.isRooted();
            if(!isNative) isNative = SystemUtil.isAppInstalled(context, "com.beldetia.usb_unlocker");
        }
        if(isNative){
            Log.d(TAG, "Instantiate a native usb stream.");
            return new NativeUsbStream(context);
        }else{
            Log.d(TAG, "Instantiate a java usb stream.");
            return new JavaUsbStream(context);
        }
    }

    protected Context mContext;
    protected boolean mIsOpen = false;
    protected String mAddress;
    protected int mDID;
    protected int mVID;
    protected int mPID;
    protected int mClass = -1;
    protected int mSubclass = -1;
    protected int mProtocol = -1;
    protected byte[] mBufferRead;
    protected int mSizeHasRead;
    /**
     * -1 means unset; JavaUsbStream then uses 64.
     */
    protected int mSizeRead = -1;
    protected boolean mIsEnabled = true;
    protected IStreamStateChangedListener mStateChangedListener;
    protected IStreamReadListener mReadListener;

    protected HandlerThread mReadThread;
    protected Handler mReadHandler;
    /**
     * Generation counter: each run() start takes the incremented value and enableReadThread(false)
     * increments it again, so a running loop sees a different id and stops; a first start gives id
     * 0, and disabling makes it 1.
     */
    protected int mReadThreadId = -1;

    public UsbStream(Context context){
        mContext = context;
    }

    public UsbStream(Context context, String address){
        mContext = context;
        mAddress = address;
    }

    public UsbStream(Context context, int vId, int pId,
                     int dId){
        mContext = context;
        mVID = vId;
        mPID = pId;
        mDID = dId;
    }

    public UsbStream(Context context, String address, int vId,
                     int pId,
                     int dId){
        mContext = context;
        mAddress = address;
        mVID = vId;
        mPID = pId;
        mDID = dId;
    }

    @Override
    public void run() {}

    public void enableReadThread(boolean enable){
        mIsEnabled = enable;
        if(enable){
            // An already running thread is kept, so enabling twice does not start a second loop.
            if(mReadThread == null){
                mReadThread = new HandlerThread("Usb Read Thread");
                mReadThread.start();
                mReadHandler = new Handler(mReadThread.getLooper());
                mReadHandler.post(this);
            }

        }else{
            if(mReadThread != null){

                // Stop this Java thread.
                ++mReadThreadId;
                // quitSafely stops the looper but does not interrupt a run() already executing;
                // that loop ends through the id check.
                mReadThread.quitSafely();
                mReadThread = null;
                mReadHandler = null;
            }
        }
    }

    @Override
    public void open() {

    }

    @Override
    public void close() {

    }

    @Override
    public int read(byte[] buffer, int offset, int count) {
        return 0;
    }

    @Override
    public int write(byte[] buffer, int offset, int count) {
        return 0;
    }

    public int readFeatureReport(byte[] buffer, int offset, int count) { return 0; }

    public int writeFeatureReport(byte[] buffer, int offset, int count) { return 0; }

    @Override
    public void getReadBuffer(BufferPointer ptr) {
        // The array is not copied; in JavaUsbStream it is the buffer the read thread refills.
        ptr.buffer = mBufferRead;
        ptr.offset = 0;
        ptr.count = mSizeHasRead;
    }

    @Override
    public void setOnStreamStateChangedListener(IStreamStateChangedListener l) {
        mStateChangedListener = l;
    }

    @Override
    public void setOnStreamReadListener(IStreamReadListener l) {
        mReadListener = l;
    }

    @Override
    public Context getContext() {
        return mContext;
    }

    @Override
    public boolean isOpen() {
        return mIsOpen;
    }

    @Override
    public String getAddress() {
        return null;
    }

    @Override
    public void setAddress(String address) {
        // Input starting with v is parsed as key=value pairs: "vid=0x1234,pid=0x00ab,did=1"
        // becomes [vid, 0x1234, pid, 0x00ab, did, 1], giving VID 0x1234, PID 0xab and device index
        // 1 from entries 1, 3 and 5; anything else is stored lowercased as the device name. A null
        // or empty string throws.
        address = address.toLowerCase();
        switch (address.charAt(0)){
            case 'v':
            {
                String[] parms = address.replaceAll("=", ",").split(",");
                int i = 1;
                mVID = Integer.parseInt(parms[i].replace("0x", ""), 16);
                i += 2; mPID = Integer.parseInt(parms[i].replace("0x", ""), 16);
                i += 2; mDID = Integer.parseInt(parms[i], 10);
            }
            break;
            default:
                mAddress = address;
                break;
        }
    }

    @Override
    public boolean isEnabled() {
        // Reports the open state, not the stored enable flag.
        return isOpen();
    }

    @Override
    public void setEnabled(boolean enable) {
        // When closed, only the flag is stored and openDevice starts the thread from it.
        if(isOpen())
            enableReadThread(enable);
        else mIsEnabled = enable;
    }

    public void setReadBufferSize(int size){
        // The size applies at the next open; an open stream keeps its buffer.
        if(mIsOpen) Log.e(TAG, "Don't resize read buffer when the stream is opened.");
        else mSizeRead = size;
    }
}
