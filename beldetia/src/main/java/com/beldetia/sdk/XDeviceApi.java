/*
 * Static facade that holds global SDK state and forwards most calls to NativeXDeviceApi. The init
 * overloads choose a device version and launch mode from arguments or manifest meta data. The
 * three-argument init then records context, version and mode, creates the Juggler and
 * DeviceManager, pushes the version to native code, runs native init and sets input handling by
 * launch mode. exit tears down in reverse. Device input events are fanned out per handle to
 * registered dispatchers, and update-state runnables are run per handle. sIsInited guards init and
 * exit, so repeated calls return 0 and do nothing.
 */
package com.beldetia.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.beldetia.hardware.DeviceConnection;
import com.beldetia.hardware.DeviceManager;
import com.beldetia.hardware.HmdRotationListener;
import com.beldetia.hardware.RotationSensor;
import com.beldetia.input.ControllerInput;
import com.beldetia.input.IInputEventDispatcher;
import com.beldetia.input.PositionalTracking;
import com.beldetia.utils.Juggler;
import com.beldetia.utils.ListMap;
import com.beldetia.utils.ReflectUtil;
import com.beldetia.utils.SystemUtil;

import java.util.List;

public class XDeviceApi{
	protected static final String TAG = XDeviceApi.class.getSimpleName();

	/**
	 * Stays ANDROID_DEFAULT until init records the chosen mode; init reads it back to decide
	 * whether native code processes input events.
	 */
	public static LaunchMode sLaunchMode = LaunchMode.ANDROID_DEFAULT;
	public static DeviceVersion sDeviceVersion = DeviceVersion.UNKNOWN;
	/**
	 * Set to true at the start of init and reset there if native init fails; exit clears it before
	 * teardown.
	 */
	public static boolean sIsInited = false;

	// Global variables
	public static Context sContext;
	/**
	 * Created and started only on the first init and kept across exit, so later inits reuse it;
	 * sendDeviceBuffer does nothing while it is null.
	 */
	public static DeviceManager sDeviceManager;
	/**
	 * Created once; a later init only swaps in the new context.
	 */
	public static Juggler sJuggler;
	public static int timestamp;
	public static HmdRotationListener sHmdRotationListener;
	protected static RotationSensor sRotationSensor;
	public static Object sDaydreamController;

	/**
	 * Marks the reflection lookup as attempted, so a failed lookup is not retried and
	 * getUnityActivity keeps returning null.
	 */
	protected static boolean sUnityActivityCached;
	protected static Activity sUnityActivity;
	/**
	 * Lists of dispatchers keyed by device handle; each dispatch method walks the list for its
	 * handle.
	 */
	protected static ListMap<Integer, IInputEventDispatcher> sInputEventDispatchers = new ListMap<Integer, IInputEventDispatcher>();
	protected static ListMap<Integer, Runnable> sOnUpdateStateListeners = new ListMap<Integer, Runnable>();

	public static void addInputEventDispatcher(int which, IInputEventDispatcher dispatcher){
		sInputEventDispatchers.add(which, dispatcher);
	}

	public static void removeInputEventDispatcher(int which, IInputEventDispatcher dispatcher){
		sInputEventDispatchers.remove(which, dispatcher);
	}

	public static void addOnUpdateStateListener(int which, Runnable runnable){
		sOnUpdateStateListeners.add(which, runnable);
	}

	public static void removeOnUpdateStateListener(int which, Runnable runnable){
		sOnUpdateStateListeners.remove(which, runnable);
	}

	/**
	 * Calls every non-null dispatcher registered for the handle, in list order, on the caller's
	 * thread; a handle with no entry is ignored.
	 */
	public static void dispatchAxisEvent(int which, int code, float value){
		if(sInputEventDispatchers.containsKey(which)){
			List<IInputEventDispatcher> dispatchers = sInputEventDispatchers.get(which);
			for(int i=0, imax = dispatchers.size(); i < imax; ++i){
				IInputEventDispatcher dispatcher = dispatchers.get(i);
				if(dispatcher != null){
					dispatcher.dispatchAxisEvent(which, code, value);
				}
			}
		}
	}

	/**
	 * Same fan-out as dispatchAxisEvent, forwarding a key code and action.
	 */
	public static void dispatchKeyEvent(int which, int code, int action){
		if(sInputEventDispatchers.containsKey(which)){
			List<IInputEventDispatcher> dispatchers = sInputEventDispatchers.get(which);
			for(int i=0, imax = dispatchers.size(); i < imax; ++i){
				IInputEventDispatcher dispatcher = dispatchers.get(i);
				if(dispatcher != null){
					dispatcher.dispatchKeyEvent(which, code, action);
				}
			}
		}
	}

	/**
	 * Same fan-out, forwarding a position as x, y and z.
	 */
	public static void dispatchPositionEvent(int which, int code, float x, float y, float z){
		if(sInputEventDispatchers.containsKey(which)){
			List<IInputEventDispatcher> dispatchers = sInputEventDispatchers.get(which);
			for(int i=0, imax = dispatchers.size(); i < imax; ++i){
				IInputEventDispatcher dispatcher = dispatchers.get(i);
				if(dispatcher != null){
					dispatcher.dispatchPositionEvent(which, code, x, y, z);
				}
			}
		}
	}

	/**
	 * Same fan-out, forwarding a rotation as x, y, z and w.
	 */
	public static void dispatchRotationEvent(int which, int code, float x, float y, float z, float w){
		if(sInputEventDispatchers.containsKey(which)){
			List<IInputEventDispatcher> dispatchers = sInputEventDispatchers.get(which);
			for(int i=0, imax = dispatchers.size(); i < imax; ++i){
				IInputEventDispatcher dispatcher = dispatchers.get(i);
				if(dispatcher != null){
					dispatcher.dispatchRotationEvent(which, code, x, y, z, w);
				}
			}
		}
	}

	/**
	 * Runs each non-null runnable registered for the handle synchronously; unknown handles are
	 * skipped.
	 */
	public static void dispatchUpdateStateEvent(int which){
		if(sOnUpdateStateListeners.containsKey(which)){
			List<Runnable> runnables = sOnUpdateStateListeners.get(which);
			for(int i=0, imax = runnables.size(); i < imax; ++i){
				Runnable runnable = runnables.get(i);
				if(runnable != null){
					runnable.run();
				}
			}
		}
	}

	/**
	 * If the connection has an output stream, the bytes are written out to the device; otherwise
	 * the connection parses them itself. Unknown handles are ignored.
	 */
	public static void sendDeviceBuffer(int which, byte[] buffer, int offset, int count){
		if(null == sDeviceManager){
			return;
		}
		DeviceConnection dev = sDeviceManager.getDevice(which);
		if(dev != null){
			if(dev.stream != null){
				dev.stream.write(buffer, offset, count);
				Log.d(TAG, String.format("Send a buffer(size%d) to the device(Handle=%d)", count, which));
			}else{
				dev.parseBuffer(buffer, offset, count);
			}
		}
	}

	/**
	 * Reads UnityPlayer.currentActivity by reflection once; the flag is set before the try, so an
	 * exception is printed and the null result is cached.
	 */
	public static Activity getUnityActivity(){
		if(!sUnityActivityCached){
			sUnityActivityCached = true;
			try{
				sUnityActivity = (Activity)ReflectUtil.getField("com.unity3d.player.UnityPlayer", "currentActivity");
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return sUnityActivity;
	}

	/** Initializes the SDK using the current Unity activity as context. */
	public static int initInUnity(){
		// Returns 0 if already initialized and -1 when no Unity activity is found. Missing meta
		// data or a missing key falls back to DEVELOPMENT_KIT_3 and UNITY_ENGINE; a value that
		// names no constant makes valueOf throw IllegalArgumentException.
		if(sIsInited){
			return 0;
		}
		Context context;
		
		context = getUnityActivity();

		if(context == null){
			return -1;
		}
		
		Bundle metaData = SystemUtil.getApplicationMetaData(context);
		if(metaData == null){
			Log.d(TAG, "Use default init option");
			return init(context, DeviceVersion.DEVELOPMENT_KIT_3, LaunchMode.UNITY_ENGINE);
		}
		return init(
			context,
			DeviceVersion.valueOf(metaData.getString(XDeviceConstants.META_DATA_DEVICE_VERSION, DeviceVersion.DEVELOPMENT_KIT_3.name())),
			LaunchMode.valueOf(metaData.getString(XDeviceConstants.META_DATA_LAUNCH_MODE, LaunchMode.UNITY_ENGINE.name())));
	}

	/** Initializes the SDK with options read from the application meta data. */
	public static int init(Context context){
		// Same as initInUnity but defaults to ANDROID_DEFAULT. For example, meta data holding only
		// a device_version of DEVELOPMENT_KIT_4 yields DEVELOPMENT_KIT_4 with ANDROID_DEFAULT.
		if(sIsInited){
			return 0;
		}
		Bundle metaData = SystemUtil.getApplicationMetaData(context);
		if(metaData == null){
			Log.d(TAG, "Use default init option");
			return init(context, DeviceVersion.DEVELOPMENT_KIT_3, LaunchMode.ANDROID_DEFAULT);
		}
		return init(
			context,
			DeviceVersion.valueOf(metaData.getString(XDeviceConstants.META_DATA_DEVICE_VERSION, DeviceVersion.DEVELOPMENT_KIT_3.name())),
			LaunchMode.valueOf(metaData.getString(XDeviceConstants.META_DATA_LAUNCH_MODE, LaunchMode.ANDROID_DEFAULT.name())));
	}

	/** Initializes the SDK with the given device version and launch mode. */
	public static int init(Context context, DeviceVersion deviceVer, LaunchMode launchMode){
		// Java state is set up first, then the context and device version are pushed to native
		// code before internalInit, so native init sees them.
		if(!sIsInited){
			sIsInited = true;
			Log.d(TAG, String.format(
				"X-Device SDK initialization info:Context=%s DeviceVersion=%s LaunchMode=%s",
				context,
				deviceVer,
				launchMode));
			// Save a Context to local variable
			sContext = context;
			// Record major infos.
			sDeviceVersion = deviceVer;
			sLaunchMode = launchMode;
			// Initialize global functional classes.
			if(null == sJuggler){
				sJuggler = new Juggler(context);
			}else{
				// Keeps the existing juggler so a re-init after exit only updates which context it
				// uses.
				sJuggler.context = context;
			}
			if(null == sDeviceManager){
				sDeviceManager = new DeviceManager(context);
				// Started only when first created; after an exit, onPluginInited is the only
				// restart call made here.
				sDeviceManager.start();
			}
			// Update Java Context.
			NativeXDeviceApi.internalGetContext(true);

			// All preparations are ready, enter CPP phase.
			// Set device info.
			NativeXDeviceApi.internalSetInt(-1, XDeviceConstants.kField_CtxDeviceVersion, sDeviceVersion.getValue());
			// Core initialize
			int ret = NativeXDeviceApi.internalInit();
			// On failure the native code is returned, while sJuggler and sDeviceManager stay in
			// place for a retry to reuse.
			if(ret != XDeviceConstants.OK){
				// Not inited, so a later call tries again.
				sIsInited = false;
				return ret;
			}

			// Let the native side process input events unless running in Unity.
			switch(sLaunchMode){
				case UNITY_ENGINE:
					NativeXDeviceApi.internalSetBool(-1, XDeviceConstants.kField_CtxCanProcessInputEvent, false);
					break;
				case ANDROID_DEFAULT:
				case DAYDREAM_SERVICE:
				case GEARVR_FRAMEWORK:
				// BLOB_SERVICE and any other mode land here as well, so only UNITY_ENGINE disables
				// native input processing.
				default:
					NativeXDeviceApi.internalSetBool(-1, XDeviceConstants.kField_CtxCanProcessInputEvent, true);
					break;
			}

			// Third-party initialization
			initThirdParty();
			// Device manager initialization.
			sDeviceManager.onPluginInited();

			Log.d(TAG, String.format(
				"X-Device Plugin info:Context=%s DeviceVersion=%s LaunchMode=%s",
				NativeXDeviceApi.internalGetContext(false),
				NativeXDeviceApi.internalGetInt(-1, XDeviceConstants.kField_CtxDeviceVersion, 0),
				"NaN"));
		}
		// Also returned when already initialized, so callers cannot tell a fresh init from a
		// repeated call.
		return 0;
	}

	/** Hook for initializing third-party resources; does nothing here. */
	public static int initThirdParty(){
		return 0;
	}

	/** Shuts the SDK down if it has been initialized. */
	public static int exit(){
		// The flag is cleared before teardown, so even when native exit fails a later init runs in
		// full; the order is third-party hooks, then the device manager, then native exit.
		if(sIsInited){
			sIsInited = false;
			deinitThirdParty();

			// Stop refreshing.
			if(sDeviceManager != null){
				sDeviceManager.onPluginExited();
			}
			// Core deinitialize.
			int ret = NativeXDeviceApi.internalExit();
			if(ret != XDeviceConstants.OK){
				return ret;
			}
		}

		return 0;
	}

	/** Hook for releasing third-party resources; does nothing here. */
	public static int deinitThirdParty(){
		return 0;
	}

	public static int getInputDeviceHandle(String deviceName){
		return NativeXDeviceApi.internalGetInputDeviceHandle(deviceName);
	}

	public static int getInputState(int deviceHandle, ControllerInput.State state){
		return NativeXDeviceApi.internalGetInputState(deviceHandle, state);
	}

	public static int getInputState(int deviceHandle, PositionalTracking.State state){
		// Overload picked at compile time by the state type; positional tracking goes to a
		// separate native entry point.
		return NativeXDeviceApi.internalGetInputState1(deviceHandle, state);
	}

	public static int sendMessage(int deviceHandle, int messageId, int arg1, int arg2){
		return NativeXDeviceApi.internalSendMessage(deviceHandle, messageId, arg1, arg2);
	}

	public static int updateInputBuffer(int deviceHandle, byte[] buffer, int offset, int count){
		return NativeXDeviceApi.internalUpdateInputBuffer(deviceHandle, buffer, offset, count);
	}

	public static int updateInputState(int deviceHandle){
		return NativeXDeviceApi.internalUpdateInputState(deviceHandle);
	}

	public static boolean getBool(int deviceHandle, int field, boolean orElse){
		return NativeXDeviceApi.internalGetBool(deviceHandle, field, orElse);
	}

	public static void setBool(int deviceHandle, int field, boolean value){
		NativeXDeviceApi.internalSetBool(deviceHandle, field, value);
	}

	/**
	 * init writes the device version with handle -1 and kField_CtxDeviceVersion (0x3000 for
	 * DEVELOPMENT_KIT_3); the same handle and field pair addresses it here.
	 */
	public static int getInt(int deviceHandle, int field, int orElse){
		return NativeXDeviceApi.internalGetInt(deviceHandle, field, orElse);
	}

	public static void setInt(int deviceHandle, int field, int value){
		NativeXDeviceApi.internalSetInt(deviceHandle, field, value);
	}

	public static float getFloat(int deviceHandle, int field, float orElse){
		return NativeXDeviceApi.internalGetFloat(deviceHandle, field, orElse);
	}

	public static void setFloat(int deviceHandle, int field, float value){
		NativeXDeviceApi.internalSetFloat(deviceHandle, field, value);
	}
}
