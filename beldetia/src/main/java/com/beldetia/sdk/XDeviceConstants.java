/*
 * Holds the manifest meta-data keys read by the init methods, integer field ids for the typed get
 * and set calls, message ids, connection-state values, and the OK status that native init and exit
 * results are compared with.
 */
package com.beldetia.sdk;

public class XDeviceConstants{
	// Meta data key used in Android Manifest file.
	public static final String META_DATA_DEVICE_VERSION = "com.beldetia.application.device_version";
	public static final String META_DATA_LAUNCH_MODE = "com.beldetia.application.launch_mode";

	// Main field-id
	public static final int kField_CtxCanProcessInputEvent = 0x00000000;
	public static final int kField_CtxSdkVersion = 0x00000000;
	public static final int kField_CtxDeviceVersion = 0x00000001;
	public static final int kField_ErrorCode = 0x00000002;
	public static final int kField_ConnectionState = 0x00000003;
	public static final int kField_BatteryLevel = 0x00000004;
	public static final int kField_TrackingResult = 0x00000005;

	// Tracking stand parameter field-id
	public static final int kField_PositionScale = 0x00000000;
	/**
	 * Ids restart at 0 in this group, so the number alone does not identify a field without its
	 * group.
	 */
	public static final int kField_TrackerHeight = 0x00000001;
	public static final int kField_TrackerDepth = 0x00000002;
	public static final int kField_TrackerPitch = 0x00000003;
	public static final int kField_IsAbsRotation = 10;

	// Messages used to send a command to device manager.
	public static final int kMessage_TriggerVibration = 0x00000001;
	/**
	 * Used as messageId values, which XDeviceApi.sendMessage passes straight to native code.
	 */
	public static final int kMessage_RecenterSensor = 0x00000002;
	
	// Connection state
	public static final int kConnectionState_Disconnected = 0;
	public static final int kConnectionState_Scanning = 1;
	public static final int kConnectionState_Connecting = 2;
	public static final int kConnectionState_Connected = 3;
	public static final int kConnectionState_Error = 4;

	/**
	 * init and exit treat any other native return value as an error and hand it back to the
	 * caller.
	 */
	public static final int OK = 0;
}
