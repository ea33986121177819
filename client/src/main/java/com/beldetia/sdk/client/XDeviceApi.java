/*
 * Declares the Java side of a JNI binding. Every method is native and implemented in the
 * xdevice_client library, which is loaded when the class initializes. The int constants give the
 * event codes, tracking modes, camera ids and image types that are passed across the binding.
 * Devices are addressed by long values: getVpu and getController return them, and the vpu and ctrl
 * methods take one as their first argument. XDeviceApi2 drives init and exit around its own
 * service setup.
 */
package com.beldetia.sdk.client;

public class XDeviceApi {
	static{
		// Runs once, on first use of the class, before any native method can be bound. If the
		// library can't be found, loadLibrary throws an UnsatisfiedLinkError from that first use,
		// and the class cannot be used afterwards.
		System.loadLibrary("xdevice_client");
	}
	
	/**
	 * XDeviceApi2.init calls this and returns its int unchanged, after also creating the default
	 * OpServiceApi.
	 */
	public native static int init();
	/**
	 * XDeviceApi2.exit calls this only after OpServiceApi.releaseDefault, so native teardown comes
	 * last.
	 */
	public native static void exit();
	
	/**
	 * Event codes count up from 1000. So kXEvtInitSuccess is 1000, kXEvtInitFailed is 1001,
	 * kXEvtButtonStateChange is 1006 and kXEvtControllerPairStateChange is 1007. A new code would
	 * take offset 8.
	 */
	public static final int kXEvtNormalEventsBegin = 1000;
	public static final int kXEvtInitSuccess = kXEvtNormalEventsBegin;
	public static final int kXEvtInitFailed = kXEvtNormalEventsBegin + 1;
	public static final int kXEvtConnectionStateChange = kXEvtNormalEventsBegin + 2;
	public static final int kXEvtDeviceBatteryStateChange = kXEvtNormalEventsBegin + 3;
	public static final int kXEvtVpuInfoUpdated = kXEvtNormalEventsBegin + 4;
	public static final int kXEvtControllerInfoUpdate = kXEvtNormalEventsBegin + 5;
	public static final int kXEvtButtonStateChange = kXEvtNormalEventsBegin + 6;
	public static final int kXEvtControllerPairStateChange = kXEvtNormalEventsBegin + 7;
	
	/**
	 * These take a plain int, so any value can be passed, not only the kXEvt constants above.
	 */
	public native static String getEventName(int errCode);
	public native static String getErrorName(int errCode);
	/**
	 * Handles come back as long, the same type that the vpu and ctrl parameters of the methods
	 * below take.
	 */
	public native static long getXContext();
	public native static long getVpu();
	public native static long getController(int index);
	public native static int getNumberOfControllers();
	public native static int getPropertyMemoryId(long ctrl, int type);
	
	// version info
	
	public native static String getCientVersion();
	public native static int getClientBuildNumber();
	public native static String getClientBuildInformation();
	public native static int getClientAlgVersion(int alg);

	public native static String getServerVersion();
	public native static int getServerBuildNumber();
	public native static String getServerBuildInformation();
	public native static int getServerAlgVersion(int alg);
	
		
	/**
	 * Two constants, 0 and 1, declared on one line; both carry the ALG suffix shared with the alg
	 * parameter of the two AlgVersion methods above.
	 */
	public static final int TAG_ALG = 0;			public static final int LED_ALG = 1;
	
	/*************************************************************************************
	 * set tracking alg mode
	 *************************************************************************************/
	public static final int kXTrackingModeNone = 0x00;
	public static final int kXTrackingModeControllerImu = 0x01;
	public static final int kXTrackingModeTag = 0x02;
	/**
	 * As a Java int this literal is -1 with all 32 bits set, so it contains the 0x01 and 0x02
	 * bits. A test such as (mode & kXTrackingModeTag) != 0 therefore holds for it, as it does for
	 * 0x02 alone.
	 */
	public static final int kXTrackingModeFull = 0xFFFFFFFF;
	
	/**
	 * Returns an int status from native code, while getTrackingMode returns the mode itself as an
	 * int.
	 */
	public native static int setTrackingMode(int trackingMode);
	public native static int getTrackingMode();
	
	
	/*************************************************************************************
	 * TxMessage
	 *************************************************************************************/	
	public native static int txMessage(long ctrl, int msgId, byte[] data);

	
	
	/*************************************************************************************
	 * VPU Api
	 *************************************************************************************/	
	public native static boolean vpuIsConnected(long vpu);
	public native static int vpuUnpairAndDisconnectAllControllers(long vpu);
	public native static String vpuGetFirmwareVersion(long vpu);
	public native static String vpuGetHardwareVersion(long vpu);
	public native static String vpuGetSn(long vpu);
	public native static String xdevc_vpu_get_device_name(long vpu);
	public native static String xdevc_vpu_get_model_name(long vpu);
	public native static String xdevc_vpu_get_fpga_version(long vpu);
	public native static String xdevc_vpu_get_ble_firmware_version(long vpu);
	public native static String xdevc_vpu_get_imu_alg_version(long vpu);
	public native static int xdevc_vpu_get_fpga_model_number(long vpu);	
	public native static int xdevc_vpu_get_mcu_model_number(long vpu);
	public native static int xdevc_vpu_get_ble_model_number(long vpu);
	
	/**
	 * Camera ids run 0 to 3 and image types 0 to 1; these are the camId and imgType ints for
	 * xdevc_vpu_set_camera_image_type.
	 */
	public static final int VPU_CAMERA_DOWN_TAG = 0;
	public static final int VPU_CAMERA_LEFT_VIO = 1;
	public static final int VPU_CAMERA_RIGHT_VIO = 2;
	public static final int VPU_CAMERA_UP_TAG = 3;
	public static final int VPU_IMAGE_TYPE_RAW = 0;
	public static final int VPU_IMAGE_TYPE_BINARY = 1;	
	
	public native static int xdevc_vpu_set_camera_image_type(long vpu, int camId, int imgType);
	/**
	 * is_auto and value travel together in one call; value is passed even when is_auto is true.
	 */
	public native static int xdevc_vpu_set_aio_alg_exposure(long vpu, boolean is_auto, int value);
	public native static int xdevc_vpu_write_fpga_registry(long vpu, int address, int value);
	/**
	 * The value read is given in value[0], here and in xdevc_vpu_read_camera_registry.
	 */
	public native static int xdevc_vpu_read_fpga_registry(long vpu, int address, int[] value);
	public native static int xdevc_vpu_write_camera_registry(long vpu, int camId, int address, int value);
	/**
	 * The caller supplies the array, and it needs at least one element so that value[0] exists to
	 * receive the result.
	 */
	public native static int xdevc_vpu_read_camera_registry(long vpu, int camId, int address, int[] value);
	public native static int xdevc_vpu_clear_camera_calibration(long vpu);
	/**
	 * Calibration data is named by a String, per camera on write; read takes no camId.
	 */
	public native static int xdevc_vpu_write_camera_calibration(long vpu, int camId, String calfile);
	public native static int xdevc_vpu_read_camera_calibration(long vpu, String calfile);
	public native static int xdevc_vpu_clear_ir_led_calibration(long vpu);
	public native static int xdevc_vpu_write_ir_led_calibration(long vpu, int channel, String caldata);
	public native static int xdevc_vpu_read_ir_led_calibration(long vpu, String caldata);
	public native static int xdevc_vpu_set_ble_soc_rf(long vpu, boolean monitorEnabled, int ch, int pow);	
	public native static int xdevc_vpu_set_aging_test_mode(long vpu, boolean enabled, int testMode);
	
	
	/*************************************************************************************
	 * Controller Api
	 *************************************************************************************/	
	public native static int xdevc_ctrl_get_connect_state(long ctrl);
	/**
	 * Pairing is exposed both as a boolean here and as an int state on the next line.
	 */
	public native static boolean xdevc_ctrl_is_paired(long ctrl);
	public native static int xdevc_ctrl_get_pairing_state(long ctrl);
	public native static int xdevc_ctrl_get_imu_fps(long ctrl);
	public native static int xdevc_ctrl_get_battery_level(long ctrl);
	public native static int xdevc_ctrl_get_button_state_bitmask(long ctrl);
	public native static int xdevc_ctrl_get_trigger(long ctrl);
	public native static int xdevc_ctrl_get_track_id(long ctrl);
	public native static int xdevc_ctrl_get_device_type(long ctrl);
	public native static String xdevc_ctrl_get_device_address(long ctrl);
	public native static String xdevc_ctrl_get_device_name(long ctrl);
	public native static String xdevc_ctrl_get_software_revision(long ctrl);
	public native static String xdevc_ctrl_get_hardware_revision(long ctrl);
	public native static String xdevc_ctrl_get_serial_number(long ctrl);
	public native static String xdevc_ctrl_get_model_name(long ctrl);
	public native static String xdevc_ctrl_get_manufacture_name(long ctrl);
	public native static int xdevc_ctrl_connect(long ctrl);
	/**
	 * Each connect_to variant picks its target differently: by device type, by BLE address string,
	 * by rfid or by rfid pattern. All of them take the same priorlyOnline flag.
	 */
	public native static int xdevc_ctrl_connect_to_type(long ctrl, int deviceType, boolean priorlyOnline);
	public native static int xdevc_ctrl_connect_to_address(long ctrl, String bleAddress, boolean priorlyOnline);
	public native static int xdevc_ctrl_connect_to_rfid(long ctrl, int rfid, boolean priorlyOnline);
	public native static int xdevc_ctrl_connect_to_rfid_pattern(long ctrl, int rfidPattern, boolean priorlyOnline);
	public native static int xdevc_ctrl_disconnect(long ctrl);
	public native static int xdevc_ctrl_confirm_pair(long ctrl);
	public native static int xdevc_ctrl_hold_connection(long ctrl, int holdState);	
	public native static int xdevc_ctrl_unbind(long ctrl);
	public native static int xdevc_ctrl_vibrate(long ctrl, int on, int delayInMs);
	
	/**
	 * Copies state into the caller-owned blob array at the given offset and length. memId has the
	 * same name and type as the int that getPropertyMemoryId returns.
	 */
	public native static int xdevc_ctrl_get_state_raw_data(long ctrl, int memId, byte[] blob, int offset, int length);			
	
	public native static int xdevc_ctrl_get_gun_left_ammo_number(long ctrl);
	public native static int xdevc_ctrl_get_gun_remaining_life(long ctrl);
	
	/**
	 * Unlike the ctrl and vpu calls, the VIO service start and stop take no handle.
	 */
	public native static int xdevc_start_vio_service();
	public native static int xdevc_stop_vio_service();
}
