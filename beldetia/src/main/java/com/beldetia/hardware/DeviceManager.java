/*
 * Builds three device connections, loads their settings from an INI file on external storage or
 * from built-in defaults, and enables or disables their streams in start and stop. Once the native
 * plugin is initialized, onPluginInited looks up each device's plugin handle by name and pushes
 * tracker parameters, while onPluginExited detaches every stream and clears both handles. Two
 * bound services are handled the same way: the controller service registers listeners for the
 * first two devices with service handles 0 and 1, and the blob service registers only the third
 * device's listener. DeviceConnection reaches back through getControllerService to request a
 * recenter.
 */
package com.beldetia.hardware;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;

import com.google.vr.vrcore.controller.api.IControllerService;
import com.beldetia.io.FileUtility;
import com.beldetia.io.IniFile;
import com.beldetia.io.ble.BleAutoConnectManager;
import com.beldetia.sdk.IBlobService;
import com.beldetia.sdk.XDeviceApi;
import com.beldetia.sdk.XDeviceConstants;

import java.util.ArrayList;

/**
	设备管理者
*/
public class DeviceManager {
	//
	//Data region
	//
	protected Context mContext;
	protected IniFile mConfig;///<<	配置文件
	protected DeviceConnection[] mDevices;///<<	在配置文件中的设备；

	public DeviceManager(Context context) {
		// init
		mContext = context;
		mConfig = new IniFile();
		// Order matters: indices 0 and 1 are registered with the controller service and index 2
		// with the blob service, so reordering this array changes which device receives which
		// service's events.
		mDevices = new DeviceConnection[] {
			new DeviceConnection(mContext, this, "XCobra-0"),
			new DeviceConnection(mContext, this, "XCobra-1"),
			new DeviceConnection(mContext, this, "XHawk-0"),
		};
	
		// loading config
		String path=Environment.getExternalStorageDirectory().getPath()+"/Beldetia/Runtime/common.ini";
		// When the file is absent, the defaults are only parsed into memory; nothing here writes
		// them back to the path.
		if (!FileUtility.exists(path)) {
			ArrayList<String> def=new ArrayList<String>();
			def.add("[XHawk-0]");def.add("StreamType=Usb");def.add("AutoConnect=1");def.add("Address=VID=0x1F3B,PID=0x0,DID=0");def.add("ReadBufferSize=512");
			def.add("[XCobra-0]");def.add("StreamType=Ble");def.add("AutoConnect=1");def.add("Address=");
			def.add("[XCobra-1]");def.add("StreamType=Ble");def.add("AutoConnect=1");def.add("Address=");
			this.mConfig.clear();
			this.mConfig.fromStringLines(def);
		}else{
			this.mConfig.load(path);
		}
		
		// auto connect manager
		BleAutoConnectManager.setContext(mContext);
		// The auto-connect manager is configured before the loop below, where each device's
		// setAutoConnect may add a request to it.
		BleAutoConnectManager.setMinRssi(-100);
		BleAutoConnectManager.setScanReportDelay(500);
		BleAutoConnectManager.setScanTimeout(0);
		// initialize
		int imax=this.mDevices.length;
		for(int i=0;i<imax;i++){
			// fromIniFile leaves each created stream disabled, so reading begins only after start
			// is called.
			this.mDevices[i].fromIniFile(this.mConfig);
		}
	}

	// start the device manager
	public void start() {
		int imax=this.mDevices.length;
		for (int i=0; i<imax; i++) {
			// Devices whose StreamType was neither Usb nor Ble have a null stream and are skipped
			// here and in stop.
			if (this.mDevices[i].stream != null) this.mDevices[i].stream.setEnabled(true);
		}
	}
	// stop the device manager
	public void stop() {
		int imax=this.mDevices.length;
		for(int i=0;i<imax;i++){
			if(this.mDevices[i].stream!=null)this.mDevices[i].stream.setEnabled(false);
		}
	}

	//
	/// <summary>
	/// When XDeviceApi was initilized from plugin, should call this function upon the manager.
	/// </summary>
	public void onPluginInited(){
		// get plugin input handle.
		for(int i=mDevices.length;i-->0;)
		this.mDevices[i].pluginHandle=XDeviceApi.getInputDeviceHandle(this.mDevices[i].name);
		// Runs after the loop above, so every device already has its handle when tracker
		// parameters are sent.
		initXHawkInPlugin();
	}
	/**
		按设备版本把配置中的追踪器参数设置到XHawk。
	*/
	public void initXHawkInPlugin() {
		int handle = XDeviceApi.getInputDeviceHandle("XHawk-0");
		if (handle < 0) return;
		String section;
		// Only DK3 and DK4 have config sections; any other version returns without setting
		// parameters.
		switch(XDeviceApi.sDeviceVersion){
			case DEVELOPMENT_KIT_3:section="DK3";break;
			case DEVELOPMENT_KIT_4:section="DK4";break;
			default:return;
		}
		// Set parameters.
		XDeviceApi.setFloat(handle, XDeviceConstants.kField_TrackerHeight, 				Float.parseFloat(this.mConfig.getItem(section, "Tracker Height", "1.8")));
		// Each value comes from the version's section with a fallback, e.g. DK4 with no "Tracker
		// Depth" entry gives 1.5; a non-numeric entry makes Float.parseFloat throw
		// NumberFormatException.
		XDeviceApi.setFloat(handle, XDeviceConstants.kField_TrackerDepth, 				Float.parseFloat(this.mConfig.getItem(section, "Tracker Depth", "1.5")));
		XDeviceApi.setFloat(handle, XDeviceConstants.kField_TrackerPitch, 				Float.parseFloat(this.mConfig.getItem(section, "Tracker Pitch", "15")));
	}
	// on the plugin exited, set null to them
	public void onPluginExited() {
		int i=mDevices.length;
		while(i-->0){
			// setStream(null) reports the disconnect through the current pluginHandle, so it has
			// to run before resetHandles sets both handles to -1.
			this.mDevices[i].setStream(null);
			this.mDevices[i].resetHandles();
		}
	}
	//
	/// <summary>
	/// Get the device connection list.
	/// </summary>
	/// <returns>The device connection list.</returns>
	public DeviceConnection[] getDevices() {
		// Returns the internal array itself, so writing into it changes the manager's devices.
		return this.mDevices;
	}
	//
	/// <summary>
	/// Get the device with plugin handle.
	/// </summary>
	/// <param name="handle">Handle.</param>
	public DeviceConnection getDevice( int handle ){
		// Searches from the end; after onPluginExited every pluginHandle is -1, so getDevice(-1)
		// returns mDevices[2].
		int i=mDevices.length;
		while(i-->0){
			if(mDevices[i].pluginHandle==handle){
				return mDevices[i];
			}
		}
		return null;
	}
	
	////////////////////// SYSTEM SERVICE //////////////////////////////////////////////////////////
	/**
		System Controller Service
	*/
	protected IControllerService mControllerService = null;
	protected ServiceConnection mControllerServiceCnn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mControllerService = IControllerService.Stub.asInterface(service);
			try{
				mControllerService.initialize(2);
				// only the two controllers register to the controller service
				for(int i=0;i<2;i++){
					// serviceHandle is set before registering because ControllerListener callbacks
					// drop events whose controllerId differs from it.
					mDevices[i].serviceHandle=i;
					mControllerService.registerListener(i, mContext.getPackageName(), mDevices[i].getControllerListener());
				}
			}catch(RemoteException exp){
				// An exception ends the loop, so devices after the failing index stay
				// unregistered.
				exp.printStackTrace();
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the reference is dropped; the devices' serviceHandle values are kept.
			mControllerService = null;
		}
	};

	/// <summary>
	/// Start the controller service.
	/// </summary>
	public void startControllerService() {
		// This check looks at the interface, which is assigned only in onServiceConnected, not at
		// whether a bind is already pending.
		if (this.mControllerService == null) {
			Intent intent = new Intent("com.google.vr.vrcore.controller.BIND");
			intent.setPackage("com.beldetia.xdevice_service");
			mContext.bindService(intent, this.mControllerServiceCnn, Context.BIND_AUTO_CREATE);
		}
	}
	/// <summary>
	/// Stop the controller service.
	/// </summary>
	public void stopControllerService() {
		// Unregister failures are printed and ignored so that unbinding still happens.
		if (mControllerService != null) try { mControllerService.unregisterListener(mContext.getPackageName()); } catch (Exception e) { e.printStackTrace(); }
		mContext.unbindService(mControllerServiceCnn);
		mControllerService = null;
	}
	/// <summary>
	/// Get the controller service.
	/// </summary>
	/// <returns>The controller service.</returns>
	public IControllerService getControllerService(){
		return this.mControllerService;
	}
	//

	/**
		Blob Track Service
	*/
	protected IBlobService mBlobService = null;
	protected ServiceConnection mBlobServiceCnn = new ServiceConnection(){
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mBlobService = IBlobService.Stub.asInterface(service);
			try{
				mBlobService.initialize(2);
				// getBlobListener creates the listener lazily, and its constructor sets the
				// position scale through mDevices[2]'s pluginHandle as it stands at that moment.
				mBlobService.registerListener(mContext.getPackageName(), mDevices[2]/*<<	只在hawk注册*/.getBlobListener());
			}catch(RemoteException exp){
				exp.printStackTrace();
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mBlobService = null;
		}
	};
	//
	/// <summary>
	/// Start the blob service.
	/// </summary>
	public void startBlobService() {
		if (mBlobService == null) {
			Intent intent = new Intent("com.beldetia.blob_service.BIND");
			intent.setPackage("com.beldetia.xdevice_service");
			mContext.bindService(intent, this.mBlobServiceCnn, Context.BIND_AUTO_CREATE);
		}
	}
	/// <summary>
	/// Stop the blob service.
	/// </summary>
	public void stopBlobService() {
		// As with the controller service, a failed unregister does not prevent unbinding.
		if (mBlobService != null) try { mBlobService.unregisterListener(mContext.getPackageName()); } catch (Exception e) { e.printStackTrace(); }
		mContext.unbindService(mBlobServiceCnn);
		mBlobService = null;
	}
	/// <summary>
	/// Get the blob service.
	/// </summary>
	/// <returns>The blob service.</returns>
	public IBlobService getBlobService(){
		return this.mBlobService;
	}
}
