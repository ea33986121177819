/*
 * Process-wide wrapper over the system UsbManager that turns USB broadcasts into callbacks. One
 * instance, created by init, registers a receiver for the permission result and for attach and
 * detach events; permission grants go to the JavaUsbStream that asked for that device, and attach
 * and detach events go to every listener in the public lists.
 */
package com.beldetia.io.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UsbManager2 {

    public static UsbManager2 main;

    /**
     * Only the first context is used; later calls keep the existing instance.
     */
    public static void init(Context context){
        if(main == null)
            main = new UsbManager2(context);
    }


    public UsbManager nativeManager;
    public List<IUsbDeviceAttachedListener> onUsbDeviceAttached = new ArrayList<>();
    public List<IUsbDeviceDetachedListener> onUsbDeviceDetached = new ArrayList<>();

    protected Context   mContext;
    protected PendingIntent mPermissionIntent;
    protected Map<String, JavaUsbStream> mPermissionCallback;
    protected List<UsbDevice> mDeviceList;

    protected static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

    protected UsbManager2(final Context context) {
        // A null context leaves the instance without a system manager, receiver or lists.
        if(context == null) return;
        mContext = context;
        nativeManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        context.registerReceiver(mUsbPermissionActionReceiver, filter);

        mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
        mPermissionCallback = new HashMap<>();
        mDeviceList = new ArrayList<>();
    }

    /**
     * The same list object is cleared and refilled on each call, so a list returned earlier
     * changes too.
     */
    public List<UsbDevice> getDeviceList(){
        mDeviceList.clear();
        Collection<UsbDevice> devices = nativeManager.getDeviceList().values();
        for(UsbDevice d : devices) mDeviceList.add(d);

        return mDeviceList;
    }

    public void requestPermission(UsbDevice device, JavaUsbStream caller){
        if(device == null ||caller == null)return;
        String key = device.getDeviceName();
        // Both branches store the caller, so a second request for the same device name replaces
        // the first stream.
        if(mPermissionCallback.containsKey(key))
            mPermissionCallback.put(key, caller);
        else
            mPermissionCallback.put(key, caller);
        nativeManager.requestPermission(device, mPermissionIntent);
    }


    protected BroadcastReceiver mUsbPermissionActionReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED,
                        false)) {

                    if(device != null){

                        String key = device.getDeviceName();
                        // The pending entry is removed only on a grant, so a denied request stays
                        // in the map until the next request for that name replaces it.
                        if(mPermissionCallback.containsKey(key)){
                            mPermissionCallback.get(key).openDevice(device);
                            mPermissionCallback.remove(key);
                        }
                    }
                }
            }
            else if(UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)){
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // The outer loop only guards against an empty list and breaks after one pass;
                // listeners are called on a copy because JavaUsbStream listeners add or remove
                // themselves during the call.
                for(int i = 0, imax = onUsbDeviceAttached.size(); i < imax; i++){
                    List<IUsbDeviceAttachedListener> tmpList = new ArrayList<>(onUsbDeviceAttached);
                    for(i = 0, imax = tmpList.size(); i < imax; i++){
                        tmpList.get(i).onUsbDeviceAttached(device);
                    }
                    break;
                }
            }
            else if(UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)){
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // Same snapshot pattern for detach, where a closing stream unregisters itself.
                for(int i = 0, imax = onUsbDeviceDetached.size(); i < imax; i++){
                    List<IUsbDeviceDetachedListener> tmpList = new ArrayList<>(onUsbDeviceDetached);
                    for(i = 0, imax = tmpList.size(); i < imax; i++){
                        tmpList.get(i).onUsbDeviceDetached(device);
                    }
                    break;
                }
            }
        }
    };
}
