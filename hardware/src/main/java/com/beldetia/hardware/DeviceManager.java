/*
 * DeviceManager keeps a fixed array of four DeviceConnection entries: two controllers, a VR device
 * and the XHawk host at INDEX_HOST. It also loads settings from an ini file on external storage,
 * or builds default sections, and configures BLE auto-connect. Most behaviour branches on
 * XDeviceApi.sLaunchMode: in DAYDREAM_SERVICE, BLOB_SERVICE and ANDROID_DEFAULT modes, start and
 * stop only toggle streams; in other modes they bind or unbind the controller and blob services,
 * whose connection callbacks register per-device listeners. onPause and onResume remove and re-add
 * those listeners and forward to each device. onPluginInited fills the plugin handles that
 * getDevice searches, and onPluginExited clears streams and handles.
 */
package com.beldetia.hardware;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;

import com.beldetia.io.FileUtility;
import com.beldetia.io.IniFile;
import com.beldetia.io.ble.BleAutoConnectManager;
import com.beldetia.io.ble.BleStream;
import com.beldetia.io.usb.UsbStream;
import com.beldetia.os.LogCatHelper;
import com.beldetia.sdk.IBlobService;
import com.beldetia.sdk.LaunchMode;
import com.beldetia.sdk.XDeviceApi;
import com.beldetia.sdk.XDeviceConstants;
import com.beldetia.utils.SystemUtil;
import com.google.vr.vrcore.controller.api.IControllerService;

import java.util.ArrayList;

/**
 * {@link DeviceManager} manage XHawk and Two motion controllers.
 * <p>
 * This manager includes instances for Left/Right controllers, the VR device and HMD(WearTracker).
 * <p>
 */
public class DeviceManager {


    // Static fields..
    private static final String TAG = DeviceManager.class.getSimpleName();
    /**
     * Indices 0 to 2 (both controllers plus VRDevice) are the entries covered by loops bounded by
     * this value, so the XHawk entry at index 3 is never registered with the controller service.
     */
    public final static int MAX_CONTROLLERS = 3;
    /**
     * Equal to MAX_CONTROLLERS, so the host is the first slot after the controller range; both
     * constants assume the four-entry array built in the constructor.
     */
    public final static int INDEX_HOST = 3;

    /**Check if current VrCore/XDevice is in client mode,
     * use ble connection Manager
     */
    public static boolean isBleInClient(final Context con){
        //if we check XDevice from client
        if(SystemUtil.isAppInstalled(con,"com.beldetia.xdevice_service") ) {
            // Metadata of the installed service package decides the result: the launch_mode value
            // defaults to DAYDREAM_SERVICE, and only BLOB_SERVICE gives true. A value that names
            // no LaunchMode constant makes valueOf throw IllegalArgumentException.
            Bundle bd = SystemUtil.getApplicationMetaData(con, "com.beldetia.xdevice_service");
            //if don't get metadata, check from client
            if (bd == null)
                return true;

            //meta data disallows client check daydream_service, to disallow client no need to use ble auto-reconnect
            return LaunchMode.valueOf(bd.getString("com.beldetia.application.launch_mode", LaunchMode.DAYDREAM_SERVICE.toString())) == LaunchMode.BLOB_SERVICE;
        }
        // With the service package absent, the app is treated as its own BLE client.
        return true;
    }

    /**
     * {@link DeviceConnection} state for XHawk and two motion controllers.
     */
    protected DeviceConnection[] mDevices;

    /**
     * The Ini file of configuration (e.g. address).
     */
    protected IniFile mConfig;

    /**
     * The context.
     */
    protected Context mContext;

    /**
     * Whether this manager is started.
     */
    protected boolean mIsRunning;

    /**
     * The controller service.
     */
    protected IControllerService mControllerService = null;

    /**
     * The controller service connection listener.
     */
    protected ServiceConnection mControllerServiceCnn = new ServiceConnection() {
        // Converts the binder and initializes the service, then gives each of the first three
        // devices the handle equal to its index and registers its listener under this package
        // name. An exception partway through leaves the remaining devices unregistered, while
        // mControllerService stays set.
        public void onServiceConnected(ComponentName className, IBinder binder) {
            mControllerService = IControllerService.Stub.asInterface(binder);
            try {

                // Initialize service.
                mControllerService.initialize(0x2);

                // Register listener.
                for (int i = 0; i < MAX_CONTROLLERS; ++i) {
                    // Get service handle.
                    mDevices[i].serviceHandle = i;
                    // Register listener.
                    mControllerService.registerListener(i,
                            mContext.getPackageName(),
                            mDevices[i].getControllerListener());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Clearing the reference makes onPause, onResume and stopControllerService skip their
        // listener calls, and lets startControllerService bind again.
        public void onServiceDisconnected(ComponentName className) {
            mControllerService = null;
        }
    };
    /**
     * The blob service.
     */
    protected IBlobService mBlobService = null;

    /**
     * The blob service connection listener.
     */
    protected ServiceConnection mBlobServiceCnn = new ServiceConnection() {
        // Only the host entry uses this service; its handle is looked up by its name, which is
        // "XHawk-0" in every launch mode.
        public void onServiceConnected(ComponentName className, IBinder binder) {
            mBlobService = IBlobService.Stub.asInterface(binder);
            try {
                // Initialize service.
                mBlobService.initialize(0x2);
                // Get service handle.
                mDevices[INDEX_HOST].serviceHandle = mBlobService.getInputDeviceHandle(mDevices[INDEX_HOST].name);
                // Register listener.
                mBlobService.registerListener(mContext.getPackageName(), mDevices[INDEX_HOST].getBlobListener());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // A null reference here makes later lifecycle calls skip the blob service.
            mBlobService = null;
        }
    };

    /**
     * Initialize a new instance of {@link DeviceManager} class with specified context.
     *
     * @param context The context relative to this application.
     */
    public DeviceManager(Context context) {
        // The device array is built before the config is read, because the final step calls
        // fromIniFile on its entries.
        mContext = context;
        mConfig = new IniFile();
        mIsRunning = false;

        // In BLOB_SERVICE mode the controller names differ from the "XCobra-0" and "XCobra-1"
        // sections written to the default config; in that mode only the host entry is initialized
        // from the ini anyway.
        if (XDeviceApi.sLaunchMode == LaunchMode.BLOB_SERVICE) {
            mDevices = new DeviceConnection[]{
                    new DeviceConnection(mContext, this, "XCobra-0_Unused"),
                    new DeviceConnection(mContext, this, "XCobra-1_Unused"),
                    new DeviceConnection(mContext, this, "VRDevice"),
                    new DeviceConnection(mContext, this, "XHawk-0")};
        } else {
            mDevices = new DeviceConnection[]{
                    new DeviceConnection(mContext, this, "XCobra-0"),
                    new DeviceConnection(mContext, this, "XCobra-1"),
                    new DeviceConnection(mContext, this, "VRDevice"),
                    new DeviceConnection(mContext, this, "XHawk-0")};
        }

        // Fixed location under the external storage root; a missing file leads to the built-in
        // defaults below.
        String configPath = Environment.getExternalStorageDirectory().getPath()+"/Beldetia/Runtime/common.ini";
        boolean bInit = FileUtility.exists(configPath);
        if (bInit) {
            try {
                // If loading throws, bInit turns false and the default branch runs, clearing
                // whatever was partly loaded.
                mConfig.load(configPath);
            } catch (Exception e) {
                e.printStackTrace();
                bInit = false;
            }
        }

        // A loaded file without an XHawk-0 StreamType item gets a USB default section added, but
        // only in DAYDREAM_SERVICE or BLOB_SERVICE mode; in other modes the file is used as it is.
        if(bInit) {
            //ini exists but has no XHawk config?
            if (!mConfig.containsItem("XHawk-0", "StreamType") && (XDeviceApi.sLaunchMode == LaunchMode.DAYDREAM_SERVICE || XDeviceApi.sLaunchMode == LaunchMode.BLOB_SERVICE)) {
                ArrayList<String> buffer = new ArrayList<>();
                buffer.add("[XHawk-0]");
                buffer.add("StreamType=Usb");
                buffer.add("AutoConnect=1");
                buffer.add("Address=VID=0x1F3B,PID=0x0,DID=0");
                buffer.add("ReadBufferSize=512");
                mConfig.fromStringLines(buffer);
            }
        }
        //no ini for xhawk
        else {
            // Defaults are only written in DAYDREAM_SERVICE mode, where the controllers get BLE
            // sections with empty addresses; in any other mode the buffer stays empty and the
            // config ends up empty.
            ArrayList<String> buffer = new ArrayList<>();
            if (XDeviceApi.sLaunchMode == LaunchMode.DAYDREAM_SERVICE) {
                buffer.add("[XHawk-0]");
                buffer.add("StreamType=Usb");
                buffer.add("AutoConnect=1");
                buffer.add("Address=VID=0x1F3B,PID=0x0,DID=0");
                buffer.add("ReadBufferSize=512");
            }
            if (XDeviceApi.sLaunchMode == LaunchMode.DAYDREAM_SERVICE) {
                buffer.add("[XCobra-0]");
                buffer.add("StreamType=Ble");
                buffer.add("AutoConnect=1");
                buffer.add("Address=");
                buffer.add("[XCobra-1]");
                buffer.add("StreamType=Ble");
                buffer.add("AutoConnect=1");
                buffer.add("Address=");
            }

            // Drops anything a failed load may have left behind before the defaults go in.
            mConfig.clear();
            mConfig.fromStringLines(buffer);
        }

        // Since DAYDREAM_SERVICE is not BLOB_SERVICE, this condition is true exactly when the mode
        // is not BLOB_SERVICE.
        if (XDeviceApi.sLaunchMode == LaunchMode.DAYDREAM_SERVICE || XDeviceApi.sLaunchMode != LaunchMode.BLOB_SERVICE) {
            BleAutoConnectManager.setContext( mContext);
            BleAutoConnectManager.setMinRssi( -60);
            BleAutoConnectManager.setScanReportDelay( 500);
            BleAutoConnectManager.setScanTimeout( 0);
        }
        // In BLOB_SERVICE mode the receiver can still be opened when isBleInClient returns true,
        // even though the scan settings above were skipped.
        if (XDeviceApi.sLaunchMode == LaunchMode.DAYDREAM_SERVICE || isBleInClient(mContext)) {
            LogCatHelper.LOGI(TAG,"initReceiver>>>>...");
            //We should init/open ble receiver at start up
            BleAutoConnectManager.initReceiver();
        }

        // After this, BLOB_SERVICE mode initializes only the host, DAYDREAM_SERVICE mode all four
        // entries, and other modes the first three entries only when isBleInClient is true,
        // otherwise none.
        LogCatHelper.LOGI(TAG,"mDevices:sLaunchMode:"+XDeviceApi.sLaunchMode);
        // Initialize each device.
        if (XDeviceApi.sLaunchMode == LaunchMode.BLOB_SERVICE) {
            mDevices[INDEX_HOST].fromIniFile(mConfig);
        } else if (XDeviceApi.sLaunchMode == LaunchMode.DAYDREAM_SERVICE) {
            for (int i = 0, imax = mDevices.length; i < imax; ++i) {
                mDevices[i].fromIniFile(mConfig);
            }
        }else if(isBleInClient(mContext)){
            for (int i = 0; i < MAX_CONTROLLERS; ++i) {
                mDevices[i].fromIniFile(mConfig);
            }
        }
    }

    /**
     * For auto-connect controller
     */
    public void reConnectController(){
        // Only indices 0 and 1 (the two controllers) are queued, and only when their stream is a
        // BleStream and they have a name; the connect order comes from parsing that name.
        for (int i = 0; i < 2; ++i) {
            if (mDevices[i].stream != null && mDevices[i].stream instanceof BleStream) {
                if (mDevices[i].name != null) {
                    BleAutoConnectManager.addRequest((BleStream) mDevices[i].stream, BleAutoConnectManager.parseConnectOrder(mDevices[i].name));
                }
            }
        }
    }


    /**
     * Start this instance.
     */
    public void start() {
        // Every non-null stream except a UsbStream is enabled; USB streams keep whatever enabled
        // state they had.
        mIsRunning = true;

        // Enable stream.
        for (int i = 0, imax = mDevices.length; i < imax; ++i) {
            if (mDevices[i].stream != null && !(mDevices[i].stream instanceof UsbStream)) {
                mDevices[i].stream.setEnabled(true);
            }
        }

        // In these three modes no service is bound, so the service references stay null and
        // onPause and onResume touch only the devices.
        if (XDeviceApi.sLaunchMode == LaunchMode.DAYDREAM_SERVICE ||
                XDeviceApi.sLaunchMode == LaunchMode.BLOB_SERVICE ||
                XDeviceApi.sLaunchMode == LaunchMode.ANDROID_DEFAULT) {
            return;
        }

        // Start controller service.
        if(!isBleInClient(mContext))
            startControllerService();

        // Start Blob service.
        startBlobService();
    }

    /**
     * Stop this instance.
     */
    public void stop() {
        // Unlike start, USB streams are disabled here too.
        mIsRunning = false;

        // Disable stream.
        for (int i = 0, imax = mDevices.length; i < imax; ++i) {
            if (mDevices[i].stream != null) {
                mDevices[i].stream.setEnabled(false);
            }
        }

        // The same mode check as in start, so stop unbinds only what start could have bound, but
        // isBleInClient is evaluated again rather than remembered.
        if (XDeviceApi.sLaunchMode == LaunchMode.DAYDREAM_SERVICE ||
                XDeviceApi.sLaunchMode == LaunchMode.BLOB_SERVICE ||
                XDeviceApi.sLaunchMode == LaunchMode.ANDROID_DEFAULT) {
            return;
        }

        // Stop controller service.
        if(!isBleInClient(mContext))
            stopControllerService();

        // Stop Blob service.
        stopBlobService();
    }

    /**
     * This method should be called by associated Activity in the overridden Activity.onPause method.
     */
    public void onPause() {
        // Does nothing until start has run; after stop it is also a no-op.
        if (!mIsRunning) {
            return;
        }

        // Listeners are removed by package name, so one call clears all three controller
        // registrations.
        if (mControllerService != null) {
            try {
                // Unregister listeners.
                mControllerService.unregisterListener(mContext.getPackageName());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (mBlobService != null) {
            try {
                mBlobService.unregisterListener(mContext.getPackageName());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Each non-null device is paused after the service listeners are gone.
        for (int i = 0, imax = mDevices.length; i < imax; ++i) {
            DeviceConnection dc = mDevices[i];
            if (dc == null) {
                continue;
            }
            // Flush data.
            dc.onPause();
        }
    }

    /**
     * This method should be called by associated Activity in the overridden Activity.onResume method.
     */
    public void onResume() {
        // Does nothing unless start has run and stop has not.
        if (!mIsRunning) {
            return;
        }

        if (mControllerService != null) {
            try {
                // Register listeners.
                for (int i = 0; i < MAX_CONTROLLERS; ++i) {
                    // Reuses the handles stored in onServiceConnected; if the service connects
                    // after this call, onServiceConnected registers the listeners itself.
                    mControllerService.registerListener(
                            mDevices[i].serviceHandle,
                            mContext.getPackageName(),
                            mDevices[i].getControllerListener());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (mBlobService != null) {
            try {
                mBlobService.registerListener(
                        mContext.getPackageName(),
                        mDevices[INDEX_HOST].getBlobListener());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        for (int i = 0, imax = mDevices.length; i < imax; ++i) {
            DeviceConnection dc = mDevices[i];
            if (dc == null) {
                continue;
            }

            // Reset data.
            dc.onResume();
        }
    }

    /**
     * Notify all devices with Beldetia plugin initialized.
     */
    public void onPluginInited() {
        // Initialize each device.
        for (int i = mDevices.length; i --> 0;) {
            // Walks from the last index down, storing each device's plugin handle looked up by
            // name; getDevice depends on these values.
            mDevices[i].pluginHandle = XDeviceApi.getInputDeviceHandle(mDevices[i].name);
        }

        initXHawkInPlugin();
    }

    /**
     * 初始化XHawk位于Ximmerse SDK插件中的设置。
     */
    public void initXHawkInPlugin() {
        // A negative handle means the plugin has no XHawk-0 device, so no tracker values are set.
        final int hWearTracker = XDeviceApi.getInputDeviceHandle("XHawk-0");
        if (hWearTracker < 0) {
            return;
        }

        // The initial "DK4" is always replaced or never used: DEVELOPMENT_KIT_3 picks "DK3",
        // DEVELOPMENT_KIT_4 picks "DK4", and any other version returns before any value is set.
        String categroy = "DK4";
        switch (XDeviceApi.sDeviceVersion) {
            case DEVELOPMENT_KIT_3: {
                categroy = "DK3";
            }
            break;
            case DEVELOPMENT_KIT_4: {
                categroy = "DK4";
            }
            break;
            default:
                return;
        }

        // Tracker height, depth and pitch.
        XDeviceApi.setFloat(hWearTracker, XDeviceConstants.kField_TrackerHeight,
                Float.parseFloat( mConfig.getItem(categroy, "Tracker Height", "1.8" )));
        // Example: under DEVELOPMENT_KIT_3 with no "Tracker Depth" item in [DK3], the default
        // "1.5" is parsed to 1.5f; non-numeric ini text makes parseFloat throw
        // NumberFormatException out to the caller.
        XDeviceApi.setFloat(hWearTracker, XDeviceConstants.kField_TrackerDepth,
                Float.parseFloat( mConfig.getItem(categroy, "Tracker Depth", "1.5" )));
        XDeviceApi.setFloat(hWearTracker, XDeviceConstants.kField_TrackerPitch,
                Float.parseFloat( mConfig.getItem(categroy, "Tracker Pitch", "15" )));
    }

    /**
     * Notify all devices with Beldetia plugin exited.
     */
    public void onPluginExited() {
        // Reset each device.
        for (int i = mDevices.length; i --> 0;) {
            // Detaches each device's stream and resets its handles, in reverse index order.
            mDevices[i].setStream(null);
            mDevices[i].resetHandles();
        }
    }

    /**
     * Get managed devices in this manager.
     * @return Return the managed device instances.
     */
    public DeviceConnection[] getDevices() {
        // Returns the internal array itself, so callers see and share the manager's entries.
        return mDevices;
    }

    /**
     * Get the device instance.
     * @param handle Specified device handle to identify a device.
     * @return Return the device instance to handled by the handle.
     */
    public DeviceConnection getDevice(int handle) {
        // Linear search from the last index down, so when two entries share a handle the higher
        // index wins; returns null when none matches, including before onPluginInited has set any
        // handles.
        for (int i = mDevices.length; i-- > 0;) {
            if (mDevices[i].pluginHandle == handle) {
                return mDevices[i];
            }
        }
        return null;
    }


    /**
     * Start bound controller service.
     */
    public void startControllerService() {
        // Binding is asynchronous; the reference is only set later in onServiceConnected.
        if (mControllerService == null) {
            Intent intent = new Intent("com.beldetia.vr.vrcore.controller.BIND");
            intent.setPackage("com.beldetia.xdevice_service");
            mContext.bindService(intent, mControllerServiceCnn, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Stop bound controller service.
     */
    public void stopControllerService() {
        if (mControllerService != null) {
            try {
                // The listener is removed before unbinding, while the binder is still usable.
                mControllerService.unregisterListener(mContext.getPackageName());
            } catch (Exception _e) {
                _e.printStackTrace();
            }
        }
        mContext.unbindService(mControllerServiceCnn);
        // Cleared here because Android does not call onServiceDisconnected for a voluntary unbind.
        mControllerService = null;
    }

    /**
     * Get bound controller service instance.
     */
    public IControllerService getControllerService() {
        // Null before the service connects, after it disconnects and after stopControllerService.
        return mControllerService;
    }


    /**
     * Start bound Blob service.
     */
    public void startBlobService() {
        // Like startControllerService, the reference is filled only when onServiceConnected runs.
        if (mBlobService == null) {
            Intent intent = new Intent("com.beldetia.blob_service.BIND");
            intent.setPackage("com.beldetia.xdevice_service");
            mContext.bindService(intent, mBlobServiceCnn, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Stop bound Blob service.
     */
    public void stopBlobService() {
        if (mBlobService != null) {
            try {
                // The blob listener is removed by package name before the connection is released.
                mBlobService.unregisterListener(mContext.getPackageName());
            } catch (Exception _e) {
                _e.printStackTrace();
            }
        }
        mContext.unbindService(mBlobServiceCnn);
        // Cleared directly, since a voluntary unbind does not trigger onServiceDisconnected.
        mBlobService = null;
    }

    /**
     * Get bound blob service instance.
     */
    public IBlobService getBlobService() {
        // Null until the blob service connects and after stopBlobService or a disconnect.
        return mBlobService;
    }

}
