/*
 * Wraps one Bluetooth LE GATT connection as a stream. open connects to the set address; the
 * callback then discovers services, takes the first known UUID set, enables notifications and
 * marks the stream open. Each notification replaces the read buffer and, while the stream is
 * enabled, calls the read listener. write sends bytes to the chosen write characteristic.
 */
package com.beldetia.io.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import com.beldetia.io.BufferPointer;
import com.beldetia.io.IStreamReadListener;
import com.beldetia.io.IStreamStateChangedListener;
import com.beldetia.io.IStreamable;

import java.util.Arrays;
import java.util.UUID;

/**
 * A controller over Bluetooth LE: notifications of its notify characteristic become the read
 * buffer, and writes go to its write characteristic.
 */
public class BleStream implements IStreamable {
    public static final String TAG = BleStream.class.getSimpleName();

    /**
     * The known UUID sets: service, notify characteristic, write characteristic. The index of the
     * set that a controller offers is its getUUIDsId(), which picks the decoder's mode.
     */
    public static final UUID[][] UUIDS = {
        {
            UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e"),
            UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e"),
            UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e"),
        },
        {
            UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"),
            UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"),
            UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"),
        },
    };
    /**
     * The descriptor that onServicesDiscovered writes with ENABLE_NOTIFICATION_VALUE, so the
     * device starts sending notifications.
     */
    public static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static BleStream newInstance(Context context){
        return new BleStream(context);
    }

    public BleStream(Context context){
        mContext = context;
    }

    public int getUUIDsId(){
        return mUUIDsId;
    }

    /**
     * Connects to the address and reports 2; once notification is on for a known UUID set the
     * stream is open and reports 3. Without an address or an adapter it reports -1.
     */
    @Override
    public void open() {
        BluetoothManager manager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if(mAddress == null || mAddress.isEmpty() || adapter == null){
            onStateChanged(-1);
            return;
        }
        // Any previous connection is closed before a new one replaces it, so open can be called
        // again to reconnect. autoConnect false asks for a direct connection now.
        if(mGatt != null) mGatt.close();
        // Stays false until services are found, so write refuses data while the link is still
        // connecting.
        mIsOpen = false;
        mGatt = adapter.getRemoteDevice(mAddress).connectGatt(mContext, false, mGattCallback);
        onStateChanged(2);
    }

    /** Disconnects and reports -2. */
    @Override
    public void close() {
        BluetoothGatt gatt = mGatt;
        if(gatt == null) return;
        // Cleared first, so the callbacks of the closing link are not taken as a loss.
        mGatt = null;
        mIsOpen = false;
        gatt.disconnect();
        gatt.close();
        onStateChanged(-2);
    }

    @Override
    public int read(byte[] buffer, int offset, int count) {
        // Copies from the start of the last notification. Nothing is consumed, so reading again
        // returns the same bytes until the next notification arrives. For example, count 4 against
        // a 20-byte notification copies the first 4 bytes.
        int n = Math.min(count, mSizeHasRead);
        if(n > 0) System.arraycopy(mBufferRead, 0, buffer, offset, n);
        return n;
    }

    /** Returns the count written, or -1 when not open. */
    @Override
    public int write(byte[] buffer, int offset, int count) {
        if(!mIsOpen) return -1;
        // The slice is copied, so the caller can reuse its array. mIsOpen is set only after the
        // write characteristic has been chosen.
        mCharacteristicWrite.setValue(Arrays.copyOfRange(buffer, offset, offset + count));
        mGatt.writeCharacteristic(mCharacteristicWrite);
        return count;
    }

    @Override
    public void getReadBuffer(BufferPointer ptr) {
        // The view refers to mBufferRead itself rather than to a copy.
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
        return mAddress;
    }

    /** A MAC address such as "00:11:22:AA:BB:CC". */
    @Override
    public void setAddress(String address) {
        mAddress = address;
    }

    /** Notifications reach the read listener only while enabled. */
    @Override
    public boolean isEnabled() {
        return mIsEnabled;
    }

    @Override
    public void setEnabled(boolean enable) {
        mIsEnabled = enable;
    }

    protected void onStateChanged(int state){
        if(mStateChangedListener != null)
            mStateChangedListener.onStreamStateChanged(this, state);
    }

    protected BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Drops callbacks from a connection that close or a newer open has already replaced.
            if(gatt != mGatt) return;
            if(newState == BluetoothProfile.STATE_CONNECTED){
                // Connected is not yet open: state 3 waits for service discovery.
                gatt.discoverServices();
            }else if(newState == BluetoothProfile.STATE_DISCONNECTED){
                // A lost link.
                mGatt = null;
                mIsOpen = false;
                gatt.close();
                onStateChanged(-1);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if(gatt != mGatt) return;
            // Sets are tried in table order, and the first usable one wins; its index becomes
            // mUUIDsId. A set may name one characteristic for both roles, as the second does.
            for(int i = 0; i < UUIDS.length; i++){
                BluetoothGattService service = gatt.getService(UUIDS[i][0]);
                if(service == null) continue;
                BluetoothGattCharacteristic notify = service.getCharacteristic(UUIDS[i][1]);
                BluetoothGattCharacteristic write = service.getCharacteristic(UUIDS[i][2]);
                // A set is skipped if either characteristic is missing or notification cannot be
                // switched on.
                if(notify == null || write == null || !gatt.setCharacteristicNotification(notify, true)) continue;
                BluetoothGattDescriptor config = notify.getDescriptor(CLIENT_CONFIG);
                // Without the descriptor the stream still counts as open, with only the local
                // notification switch set.
                if(config != null){
                    config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    gatt.writeDescriptor(config);
                }
                mUUIDsId = i;
                mCharacteristicWrite = write;
                mIsOpen = true;
                // Open is reported without waiting for the descriptor write to complete.
                onStateChanged(3);
                return;
            }
            Log.e(TAG, "No known service on " + mAddress + ".");
            // No usable set was found, so close reports -2 rather than -1.
            close();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if(gatt != mGatt) return;
            mBufferRead = characteristic.getValue();
            // A null value counts as 0 bytes, so read and getReadBuffer give nothing.
            mSizeHasRead = mBufferRead == null ? 0 : mBufferRead.length;
            // A disabled stream still stores each notification; only the listener call is skipped.
            if(mIsEnabled && mReadListener != null)
                mReadListener.onStreamRead(BleStream.this);
        }
    };

    protected Context mContext;
    protected String mAddress;
    protected boolean mIsOpen = false;
    protected boolean mIsEnabled = true;
    /**
     * Stays -1 until a UUID set is chosen, and keeps the last chosen set after the link closes.
     */
    protected int mUUIDsId = -1;
    protected BluetoothGatt mGatt;
    protected BluetoothGattCharacteristic mCharacteristicWrite;
    protected byte[] mBufferRead;
    protected int mSizeHasRead;
    protected IStreamStateChangedListener mStateChangedListener;
    protected IStreamReadListener mReadListener;
}
