package com.beldetia.hardware;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.RemoteException;
import android.util.Log;

import com.google.vr.vrcore.controller.api.ControllerAccelEvent;
import com.google.vr.vrcore.controller.api.ControllerButtonEvent;
import com.google.vr.vrcore.controller.api.ControllerEventPacket;
import com.google.vr.vrcore.controller.api.ControllerGyroEvent;
import com.google.vr.vrcore.controller.api.ControllerListenerOptions;
import com.google.vr.vrcore.controller.api.ControllerOrientationEvent;
import com.google.vr.vrcore.controller.api.ControllerTouchEvent;
import com.google.vr.vrcore.controller.api.IControllerListener;
import com.beldetia.io.BufferPointer;
import com.beldetia.io.IStreamDecoder;
import com.beldetia.io.IStreamListener;
import com.beldetia.io.IStreamable;
import com.beldetia.io.IniFile;
import com.beldetia.io.ble.BleAutoConnectManager;
import com.beldetia.io.ble.BleStream;
import com.beldetia.io.decoders.StreamDecoder;
import com.beldetia.io.usb.UsbStream;
import com.beldetia.sdk.BlobEvent;
import com.beldetia.sdk.IBlobListener;
import com.beldetia.sdk.XDeviceApi;
import com.beldetia.sdk.XDeviceConstants;
import com.beldetia.utils.StringUtil;

/**
	设备的连接
*/
public class DeviceConnection implements IStreamListener{
	// data
	private static final String TAG=DeviceConnection.class.getSimpleName();
	/**
	 * Context used for stream creation and for the "XDevice" shared preferences.
	 */
	protected Context mContext;///<<	背景
	protected DeviceManager mManager;///<<  设备管理者
	public IStreamable stream;
	public IStreamDecoder decoder;
	/**
	 * Both are -1 until assigned; -1 makes checkServiceHandle fail and suppresses plugin updates.
	 */
	public int serviceHandle,pluginHandle;///<<	服务: 句柄 和 在插件中的句柄
	public String name;///<< 名字
	public boolean autoConnect;///<<	是否自动连接
	protected ControllerListenerOptions mControllerListenerOptions;
	//
	/**
		工厂模式：创建流
	*/
	public static IStreamable createStreamFromString(Context context,String key){
		// Matching ignores case, so "Usb" and "Ble" from the ini match. Any other key, including
		// the "None" default, gives a null stream. The key must not be null.
		switch(key.toUpperCase()){
			case "USB":return UsbStream.newInstance(context);
			case "BLE":return BleStream.newInstance(context);
		}
		//
		return null;
	}
	//
	/**
		构造一个对象
	*/
	public DeviceConnection(Context context,DeviceManager manager,String name){
		this.mContext=context;
		this.mManager=manager;
		this.name=name;
		// Handles start unassigned, so service events are dropped until onPluginInited and the
		// service connection fill them in.
		resetHandles();
	}
	public void resetHandles(){
		serviceHandle=pluginHandle=-1;
	}
	/**
		check the system service handle if able to get recenter
		@Return: 是否通过检查
	*/
	public boolean checkServiceHandle(int controllerId){
		//
		if(controllerId != this.serviceHandle){
			Log.e(TAG, "handle!=this.serviceHandle");
			return false;
		}
		// A matching service id alone is not enough: events are dropped until a plugin handle has
		// been assigned.
		return this.pluginHandle>=0;
	}
	//
	/// 获取和设置流
	//1) 取连接流
	public IStreamable getStream(){return this.stream;}
	//2) 设置流
	public void setStream(IStreamable value){
		if(value==null){
			if(this.stream!=null){
				// Auto-connect is switched off during teardown. Otherwise the -2 notification
				// below would re-queue a BLE request for the stream being dropped.
				boolean autoConnectSrc=this.autoConnect;
				setAutoConnect(false);
				// Reports -2 so the plugin sees state 0 before the listeners are removed.
				onStreamStateChanged(this.stream, -2);
				// Listeners are cleared before close(), so state changes raised by closing no
				// longer reach this connection.
				this.stream.setOnStreamStateChangedListener(null);
				this.stream.setOnStreamReadListener(null);
				if (this.stream.isOpen()) this.stream.close();
				this.stream=null;
				// The stream is null now, so this only restores the flag. It is applied again when
				// the next stream is set.
				setAutoConnect(autoConnectSrc);
			}
		}else if(value!=this.stream){
			this.stream=value;
			this.stream.setOnStreamStateChangedListener(this);
			this.stream.setOnStreamReadListener(this);
			if (this.stream.isOpen()) this.onStreamStateChanged(this.stream, 3);
			// Re-applies the stored flag so a new BLE stream is queued with the auto-connect
			// manager if enabled.
			setAutoConnect(this.autoConnect);
		}
	}
	/**
	 * The flag is always stored. Only a BLE stream adds or removes a request, keyed by the order
	 * parsed from this connection's name.
	 */
	public void setAutoConnect(boolean value){
		autoConnect=value;
		if(stream!=null&&stream instanceof BleStream){
			if(autoConnect){
				BleAutoConnectManager.addRequest((BleStream)stream, BleAutoConnectManager.parseConnectOrder(name));
			}else{
				BleAutoConnectManager.removeRequest((BleStream)stream, BleAutoConnectManager.parseConnectOrder(name));
			}
		}
	}
	//
	/**
		加载配置：To Config file
	*/
	public void fromIniFile(IniFile file){
		// The flag is saved and auto-connect turned off first, so the old stream's request is
		// withdrawn before it is detached.
		boolean autoConnectSrc=this.autoConnect;
		this.setAutoConnect(false);
		this.setStream(null);
		// The ini section is this connection's name, e.g. [XCobra-0].
		setStream(createStreamFromString(mContext, file.getItem(this.name, "StreamType", "None")));
		if(this.stream!=null){
			// New streams start disabled; DeviceManager.start() enables them.
			this.stream.setEnabled(false);
			// An empty Address falls back to the address saved under this name on the last
			// successful connect (state 3).
			String address=file.getItem(this.name, "Address", "");
			if(StringUtil.isNullOrEmpty(address)){
				address=mContext.getSharedPreferences("XDevice", Context.MODE_PRIVATE).getString(this.name, "");
			}
			if(!StringUtil.isNullOrEmpty(address)){
				this.stream.setAddress(address);
			}
		}

		// Only "1" enables auto-connect. With no entry, the value held before loading is kept.
		setAutoConnect(file.getItem(this.name, "AutoConnect", autoConnectSrc?"1":"0").equals("1"));

		// ReadBufferSize defaults to 64; a non-numeric value throws NumberFormatException.
		if(this.stream instanceof UsbStream){
			((UsbStream)this.stream).setReadBufferSize(Integer.parseInt(file.getItem(this.name, "ReadBufferSize", "64")));
			// A USB stream is opened by this connection after 250 ms. BLE streams are left to the
			// auto-connect manager.
			XDeviceApi.sJuggler.delayCall(new Runnable(){
				@Override
				public void run(){stream.open();}
			}, 250L);
		}
	}
	/**
	 * Stops the stream's reading while the app is paused; onResume restores it.
	 */
	public void onPause(){
		if(stream!=null)stream.setEnabled(false);
	}
	public void onResume(){
		if(stream!=null)stream.setEnabled(true);
	}
	//
	/**
		手柄状态变化
	*/
	public void onRemoteDeviceStateChanged(int handel,int state){
		if (!checkServiceHandle(handel)) return;
		//
	}
	public void onRemoteDeviceRead(int handel,byte[] data,int offset,int count){
		if(!checkServiceHandle(handel))return;
		//
	}

	/// <summary>
	/// Called when the device stream's state changed.
	/// </summary>
	/// <param name="sender">The device stream.</param>
	/// <param name="desState">Stream device state.</param>
	@Override
	public void onStreamStateChanged(IStreamable sender, int desState) {
		// Stream states 1, 2 and 3 are written to the plugin unchanged under key 3. Both -1 and -2
		// become 0.
		switch(desState){
		case 1:
			XDeviceApi.setInt(pluginHandle, XDeviceConstants.kField_ConnectionState, XDeviceConstants.kConnectionState_Scanning);
			break;
		case 2:
			XDeviceApi.setInt(pluginHandle, XDeviceConstants.kField_ConnectionState, XDeviceConstants.kConnectionState_Connecting);
			break;
		case -2:
		case -1:
			XDeviceApi.setInt(pluginHandle, XDeviceConstants.kField_ConnectionState, XDeviceConstants.kConnectionState_Disconnected);
			// After a loss, the BLE stream is queued for reconnection again if auto-connect is on.
			setAutoConnect(autoConnect);
			break;
		case 3:
			// Any previous decoder is recycled before a new one is obtained, so only one is held.
			if(decoder!=null){
				decoder.recycle();
				decoder=null;
			}
			decoder=StreamDecoder.obtain(stream);
			XDeviceApi.setInt(pluginHandle, XDeviceConstants.kField_ConnectionState, XDeviceConstants.kConnectionState_Connected);
			// 成功连接：记住地址
			SharedPreferences shared=mContext.getSharedPreferences("XDevice", Context.MODE_PRIVATE);
			// commit() writes synchronously. fromIniFile reads this address back when the ini
			// gives none.
			SharedPreferences.Editor editor=shared.edit();
			editor.putString(name, stream.getAddress());
			editor.commit();
			// Connected, so the pending request is withdrawn; case -1/-2 re-adds it.
			if(stream instanceof BleStream)BleAutoConnectManager.removeRequest((BleStream)stream, BleAutoConnectManager.parseConnectOrder(name));
			break;
		}
		//
		Log.d(TAG, "onStreamStateChanged : "+desState);
	}
	
	/**
		流读取事件
	*/
	@Override
	public void onStreamRead(IStreamable stream){
		// Without a decoder the raw read buffer is forwarded. With one, nothing is forwarded until
		// decodeStream returns true. Data is dropped while pluginHandle is -1.
		BufferPointer buff=new BufferPointer();
		if(decoder==null){
			stream.getReadBuffer(buff);
		}else{
			if(!decoder.decodeStream(stream))return;
			decoder.getDecodedBuffer(buff);
		}
		//
		if(pluginHandle>=0)XDeviceApi.updateInputBuffer(pluginHandle, buff.buffer, buff.offset, buff.count);
	}




	////////////////////////////////////////////////////////////////////////////////////////////////
	static {
		// Loaded when the class initializes, before any native method below can run.
		System.loadLibrary("xdevice");
	}

	/// <summary>
	/// Update None Controller's touchpad data.
	/// </summary>
	/// <param name="handle">Remote device handle</param>
	/// <param name="index">The finger index</param>
	/// <param name="isDown">Is down</param>
	/// <param name="x">The x position</param>
	/// <param name="y">The y position</param>
	/// <returns>0 is successful. Otherwise, fail to call.</returns>
	public static native int internalUpdateControllerTouchpad(int handle, int index, boolean isDown, float x, float y);
	/// <summary>
	/// Update None Controller's button data.
	/// </summary>
	/// <param name="handle">Remote device handle</param>
	/// <param name="index">The button index</param>
	/// <param name="state">The button state, 0 is down.</param>
	/// <returns>0 is successful. Otherwise, fail to call.</returns>
	public static native int internalUpdateControllerButton(int handle, int index, int state);
	/// <summary>
	/// Update controller rotation
	/// </summary>
	/// <param name="handle">Controller handle.</param>
	/// <param name="x">The x component.</param>
	/// <param name="y">The y component.</param>
	/// <param name="z">The z component.</param>
	/// <param name="w">The w component.</param>
	/// <returns>0 is successful. Otherwise, fail to call.</returns>
	public static native int internalUpdateControllerRotation(int handle, float x, float y, float z, float w);
	/// <summary>
	/// Update controller accelerometer
	/// </summary>
	/// <param name="handle">Controller handle.</param>
	/// <param name="x">The x component.</param>
	/// <param name="y">The y component.</param>
	/// <param name="z">The z component.</param>
	/// <returns>0 is successful. Otherwise, fail to call.</returns>
	public static native int internalUpdateControllerAccelerometer(int handle, float x, float y, float z);
	/// <summary>
	/// Update controller gyroscope
	/// </summary>
	/// <param name="handle">Controller handle.</param>
	/// <param name="x">The x component.</param>
	/// <param name="y">The y component.</param>
	/// <param name="z">The z component.</param>
	/// <returns>0 is successful. Otherwise, fail to call.</returns>
	public static native int internalUpdateControllerGyroscope(int handle, float x, float y, float z);


	////////////////////////////////////////////////////////////////////////////////////////////////
	/**
		Controller Listener
	*/
	// Maps service button ids (1-based) to plugin button masks.
	protected static int sButtonMapping[] = new int[] {
		4096,
		16,
		32,
		0,
		256,
		512,
	};
	/**
	 * One listener per connection, created on first getControllerListener().
	 */
	protected IControllerListener mControllerListener =  null;// HOCK: SINGLETON ONLY ONE INSTANCE TO SHARE.
	/// <summary>
	/// Controller Listening class.
	/// </summary>
	public class ControllerListener extends IControllerListener.Stub {
		@Override
		public int getApiVersion() throws RemoteException {
			return -1;
		}
		@Override
		public ControllerListenerOptions getOptions() throws RemoteException {// HOCK: SINGLETON ONLY ONE INSTANCE TO SHARE.
			// Created once per connection, with all five event kinds enabled.
			if(mControllerListenerOptions==null){
				mControllerListenerOptions = new ControllerListenerOptions();
				mControllerListenerOptions.enableAccel=
				mControllerListenerOptions.enableGestures=
				mControllerListenerOptions.enableGyro=
				mControllerListenerOptions.enableOrientation=
				mControllerListenerOptions.enableTouch=true;
			}
			return mControllerListenerOptions;
		}
		@Override
		public void onControllerStateChanged(int controllerId, int state) throws RemoteException {
			if(!checkServiceHandle(controllerId))return;
			// Service state values are forwarded unchanged under the same key 3 used for stream
			// states.
			XDeviceApi.setInt(pluginHandle, XDeviceConstants.kField_ConnectionState, state);
		}
		@Override
		public void onControllerEventPacket(ControllerEventPacket event) throws RemoteException {
		}
		@Override
		public void deprecatedOnControllerTouchEvent(ControllerTouchEvent event) throws RemoteException {
			if(!checkServiceHandle(event.controllerId))return;
			// Actions 1 and 2 count as finger down; any other action as up.
			internalUpdateControllerTouchpad(pluginHandle, event.fingerId,  (event.action == 1 || event.action == 2), event.x, event.y);
		}
		@Override
		public void deprecatedOnControllerButtonEvent(ControllerButtonEvent event) throws RemoteException {
			if(!checkServiceHandle(event.controllerId))return;
			// Buttons outside 1..6 are ignored. E.g. button 1 maps to 4096, and button 4 maps to
			// 0.
			if(event.button<1||event.button>sButtonMapping.length)return;
			internalUpdateControllerButton(pluginHandle, sButtonMapping[event.button-1], event.down?0:1);// HOCK: reverse the state because dll state "0" is hand down.
		}
		@Override
		public boolean deprecatedOnControllerButtonEventV1(ControllerButtonEvent event) throws RemoteException {
			return false;
		}
        @Override
        public void onControllerRecentered(ControllerOrientationEvent event) throws RemoteException {

        }
		@Override
		public void deprecatedOnControllerOrientationEvent(ControllerOrientationEvent event) throws RemoteException {
			if(!checkServiceHandle(event.controllerId))return;
			// Quaternion passed in x, y, z, w order.
			internalUpdateControllerRotation(pluginHandle, event.qx, event.qy, event.qz, event.qw);
		}
		@Override
		public void deprecatedOnControllerAccelEvent(ControllerAccelEvent event) throws RemoteException {
			if(!checkServiceHandle(event.controllerId))return;
			internalUpdateControllerAccelerometer(pluginHandle, event.x, event.y, event.z);
		}
		@Override
		public void deprecatedOnControllerGyroEvent(ControllerGyroEvent event) throws RemoteException {
			if(!checkServiceHandle(event.controllerId))return;
			internalUpdateControllerGyroscope(pluginHandle, event.x, event.y, event.z);
		}
	}
	public IControllerListener getControllerListener(){// HOCK: SINGLETON ONLY ONE INSTANCE TO SHARE.
		if (this.mControllerListener == null) {
			this.mControllerListener = new ControllerListener();
		}
		return this.mControllerListener;
	}

	/**
		假定手柄
	*/
	public void parseBuffer(byte[] buffer,int offset,int count){
		///<	假设buffer的【0，1，2/3】是轴的顺序，和数量：但管它的呢，直接重设。
		try {
			// Packs the first three bytes into the top three bytes and the service handle's low
			// byte into the bottom. E.g. bytes 1,2,3 with handle 1 give 0x01020301. Bytes are
			// signed and unmasked, so a negative byte sets every higher bit. Before the service is
			// bound, getControllerService() returns null and the exception is only printed.
			mManager.getControllerService().recenter(
				buffer[offset]<<24|
				buffer[offset+1]<<16|
				buffer[offset+2]<<8|
				(this.serviceHandle&0xff)
			);
		} catch (Exception e) {
			e.printStackTrace();
		}
		//
	}

	///////////////////// BeldeTia Blob Track Client ////////////////////////////////////////////////////

	public static native int internalUpdateTrackingResult(int handle,int count,int[] blobIds,float[] blobPos);

	protected IBlobListener mBlobListener = null;
	/// <summary>
	/// Blob listener.
	/// </summary>
	public class BlobListener extends IBlobListener.Stub {
		/**
		 * Four blob slots. Slot n keeps its id in id[n] and x,y,z in data[3n..3n+2].
		 */
		public int  num = 4;
			public int[   ] id   = new int[  num];
			public float[ ] data = new float[3*num];
		public BlobListener() {
			// Every slot starts as not found (-1).
			for(int i=num;i-->0;)this.id[i]=-1;
			// Uses whatever pluginHandle holds when the listener is first created.
			XDeviceApi.setFloat(DeviceConnection.this.pluginHandle, XDeviceConstants.kField_PositionScale, 1f);
		}
		@Override
		public void onBlobEvent(BlobEvent event) throws RemoteException{
			// Blob ids outside 0..3 are dropped.
			if(event.blobId<0||event.blobId>=this.id.length||event.blobId>=this.data.length/3)return;
			// A lost blob keeps its last position but reports id -1.
			this.id[event.blobId] = event.isFound ?event.blobId :-1;
			// E.g. blobId 2 writes data[6], data[7], data[8].
			int i = event.blobId*3;
			this.data[i++] = event.x;
			this.data[i++] = event.y;
			this.data[i++] = event.z;
		}
		@Override
		public void onEndOfFrame() throws RemoteException{
			// All four slots are sent every frame. Slots keep their values until an event changes
			// them.
			internalUpdateTrackingResult(pluginHandle, this.num, this.id,this.data);
		}
	}
	public IBlobListener getBlobListener() {
		// Created once and reused for every registration.
		if (mBlobListener == null) mBlobListener = new BlobListener();
		return mBlobListener;
	}

}
