/*
 * Stand-in for libxdevice_client, the native client of the VPU (the tracking unit) and its
 * controllers, a device that can't be had here. It keeps a VPU and two controllers in memory:
 * setters keep their values, getters give them back, and a 0 or stale handle gets an error.
 */
#include <jni.h>
#include <stdint.h>
#include <string.h>

#define F(name) Java_com_beldetia_sdk_client_XDeviceApi_##name
#define NUM_CONTROLLERS 2
#define NUM_REGISTRIES 256
#define NUM_CAMERAS 4

enum { kXErrNone = 0, kXErrInvalidHandle = -1, kXErrInvalidArgument = -2, kXErrInvalidState = -3 };
enum { kDisconnected = 0, kConnected = 3 };

static const char *kEventNames[] = {
    "kXEvtInitSuccess", "kXEvtInitFailed", "kXEvtConnectionStateChange", "kXEvtDeviceBatteryStateChange",
    "kXEvtVpuInfoUpdated", "kXEvtControllerInfoUpdate", "kXEvtButtonStateChange", "kXEvtControllerPairStateChange",
};
static const char *kErrorNames[] = {"kXErrNone", "kXErrInvalidHandle", "kXErrInvalidArgument", "kXErrInvalidState"};

typedef struct {
    int imageType[NUM_CAMERAS], autoExposure, exposure;
    int fpga[NUM_REGISTRIES], camera[NUM_CAMERAS][NUM_REGISTRIES];
    int hasCameraCalibration, hasLedCalibration;
    int rfMonitor, rfChannel, rfPower, agingTest, agingTestMode;
} Vpu;

typedef struct {
    int connectState, paired, hold, deviceType, rfid;
    int imuFps, battery, buttons, trigger, trackId, ammo, life;
    char address[32];
} Controller;

static int sIsInited, sTrackingMode, sVioRunning;
static Vpu sVpu;
static Controller sControllers[NUM_CONTROLLERS];
static char sContext;

static Vpu *vpu(jlong handle) {
    return sIsInited && handle == (jlong)(intptr_t)&sVpu ? &sVpu : NULL;
}

static Controller *ctrl(jlong handle) {
    for (int i = 0; sIsInited && i < NUM_CONTROLLERS; i++) {
        if (handle == (jlong)(intptr_t)&sControllers[i]) return &sControllers[i];
    }
    return NULL;
}

static jstring str(JNIEnv *env, const char *s) {
    return s == NULL ? NULL : (*env)->NewStringUTF(env, s);
}

/* Starts with the VPU connected and both controllers disconnected and unpaired. */
JNIEXPORT jint JNICALL F(init)(JNIEnv *env, jclass cls) {
    if (!sIsInited) {
        memset(&sVpu, 0, sizeof(sVpu));
        memset(sControllers, 0, sizeof(sControllers));
        for (int i = 0; i < NUM_CONTROLLERS; i++) {
            sControllers[i].imuFps = 200;
            sControllers[i].battery = 100;
            sControllers[i].trackId = i;
        }
        sIsInited = 1;
    }
    return kXErrNone;
}

JNIEXPORT void JNICALL F(exit)(JNIEnv *env, jclass cls) {
    sIsInited = 0;
}

JNIEXPORT jstring JNICALL F(getEventName)(JNIEnv *env, jclass cls, jint code) {
    int i = code - 1000;
    return str(env, i >= 0 && i < 8 ? kEventNames[i] : "kXEvtUnknown");
}

JNIEXPORT jstring JNICALL F(getErrorName)(JNIEnv *env, jclass cls, jint code) {
    return str(env, code <= 0 && code > -4 ? kErrorNames[-code] : "kXErrUnknown");
}

JNIEXPORT jlong JNICALL F(getXContext)(JNIEnv *env, jclass cls) {
    return sIsInited ? (jlong)(intptr_t)&sContext : 0;
}

JNIEXPORT jlong JNICALL F(getVpu)(JNIEnv *env, jclass cls) {
    return sIsInited ? (jlong)(intptr_t)&sVpu : 0;
}

JNIEXPORT jlong JNICALL F(getController)(JNIEnv *env, jclass cls, jint index) {
    return sIsInited && index >= 0 && index < NUM_CONTROLLERS ? (jlong)(intptr_t)&sControllers[index] : 0;
}

JNIEXPORT jint JNICALL F(getNumberOfControllers)(JNIEnv *env, jclass cls) {
    return NUM_CONTROLLERS;
}

/* A controller's property memory of a type is named by the type itself. */
JNIEXPORT jint JNICALL F(getPropertyMemoryId)(JNIEnv *env, jclass cls, jlong c, jint type) {
    return ctrl(c) ? type : kXErrInvalidHandle;
}

/* Fixed stand-in versions. */
JNIEXPORT jstring JNICALL F(getCientVersion)(JNIEnv *env, jclass cls) { return str(env, "0.0.1-stand-in"); }
JNIEXPORT jint JNICALL F(getClientBuildNumber)(JNIEnv *env, jclass cls) { return 1; }
JNIEXPORT jstring JNICALL F(getClientBuildInformation)(JNIEnv *env, jclass cls) { return str(env, "client stand-in"); }
JNIEXPORT jint JNICALL F(getClientAlgVersion)(JNIEnv *env, jclass cls, jint alg) { return 1; }
JNIEXPORT jstring JNICALL F(getServerVersion)(JNIEnv *env, jclass cls) { return str(env, "0.0.1-stand-in"); }
JNIEXPORT jint JNICALL F(getServerBuildNumber)(JNIEnv *env, jclass cls) { return 1; }
JNIEXPORT jstring JNICALL F(getServerBuildInformation)(JNIEnv *env, jclass cls) { return str(env, "server stand-in"); }
JNIEXPORT jint JNICALL F(getServerAlgVersion)(JNIEnv *env, jclass cls, jint alg) { return 1; }

JNIEXPORT jint JNICALL F(setTrackingMode)(JNIEnv *env, jclass cls, jint mode) {
    sTrackingMode = mode;
    return kXErrNone;
}

JNIEXPORT jint JNICALL F(getTrackingMode)(JNIEnv *env, jclass cls) {
    return sTrackingMode;
}

/* Returns the bytes taken. */
JNIEXPORT jint JNICALL F(txMessage)(JNIEnv *env, jclass cls, jlong c, jint msgId, jbyteArray data) {
    if (ctrl(c) == NULL) return kXErrInvalidHandle;
    return data == NULL ? 0 : (*env)->GetArrayLength(env, data);
}

/* VPU */
#define VPU_OR_ERROR Vpu *v = vpu(h); if (v == NULL) return kXErrInvalidHandle
#define VPU_STRING(name, value) \
    JNIEXPORT jstring JNICALL F(name)(JNIEnv *env, jclass cls, jlong h) { return str(env, vpu(h) ? value : NULL); }
#define VPU_INT(name, value) \
    JNIEXPORT jint JNICALL F(name)(JNIEnv *env, jclass cls, jlong h) { return vpu(h) ? value : kXErrInvalidHandle; }

JNIEXPORT jboolean JNICALL F(vpuIsConnected)(JNIEnv *env, jclass cls, jlong h) {
    return vpu(h) != NULL;
}

JNIEXPORT jint JNICALL F(vpuUnpairAndDisconnectAllControllers)(JNIEnv *env, jclass cls, jlong h) {
    VPU_OR_ERROR;
    for (int i = 0; i < NUM_CONTROLLERS; i++) {
        sControllers[i].paired = 0;
        sControllers[i].connectState = kDisconnected;
    }
    return kXErrNone;
}

VPU_STRING(vpuGetFirmwareVersion, "0.0.1-stand-in")
VPU_STRING(vpuGetHardwareVersion, "0.0.1-stand-in")
VPU_STRING(vpuGetSn, "VPU-STAND-IN")
VPU_STRING(xdevc_1vpu_1get_1device_1name, "VPU stand-in")
VPU_STRING(xdevc_1vpu_1get_1model_1name, "VPU stand-in")
VPU_STRING(xdevc_1vpu_1get_1fpga_1version, "0.0.1-stand-in")
VPU_STRING(xdevc_1vpu_1get_1ble_1firmware_1version, "0.0.1-stand-in")
VPU_STRING(xdevc_1vpu_1get_1imu_1alg_1version, "0.0.1-stand-in")
VPU_INT(xdevc_1vpu_1get_1fpga_1model_1number, 1)
VPU_INT(xdevc_1vpu_1get_1mcu_1model_1number, 1)
VPU_INT(xdevc_1vpu_1get_1ble_1model_1number, 1)

JNIEXPORT jint JNICALL F(xdevc_1vpu_1set_1camera_1image_1type)(JNIEnv *env, jclass cls, jlong h, jint camId, jint imgType) {
    VPU_OR_ERROR;
    if (camId < 0 || camId >= NUM_CAMERAS) return kXErrInvalidArgument;
    v->imageType[camId] = imgType;
    return kXErrNone;
}

JNIEXPORT jint JNICALL F(xdevc_1vpu_1set_1aio_1alg_1exposure)(JNIEnv *env, jclass cls, jlong h, jboolean isAuto, jint value) {
    VPU_OR_ERROR;
    v->autoExposure = isAuto;
    v->exposure = value;
    return kXErrNone;
}

/* Registries: a read gives the value kept for that address into value[0] of the array passed in. */
static jint setInteger(JNIEnv *env, jintArray value, int kept) {
    if (value == NULL) return kXErrInvalidArgument;
    (*env)->SetIntArrayRegion(env, value, 0, 1, &kept);
    return kXErrNone;
}

static int *registry(Vpu *v, int camId, int address) {
    if (address < 0 || address >= NUM_REGISTRIES) return NULL;
    if (camId < 0) return &v->fpga[address];
    return camId < NUM_CAMERAS ? &v->camera[camId][address] : NULL;
}

JNIEXPORT jint JNICALL F(xdevc_1vpu_1write_1fpga_1registry)(JNIEnv *env, jclass cls, jlong h, jint address, jint value) {
    VPU_OR_ERROR;
    int *r = registry(v, -1, address);
    if (r == NULL) return kXErrInvalidArgument;
    *r = value;
    return kXErrNone;
}

JNIEXPORT jint JNICALL F(xdevc_1vpu_1read_1fpga_1registry)(JNIEnv *env, jclass cls, jlong h, jint address, jintArray value) {
    VPU_OR_ERROR;
    int *r = registry(v, -1, address);
    return r == NULL ? kXErrInvalidArgument : setInteger(env, value, *r);
}

JNIEXPORT jint JNICALL F(xdevc_1vpu_1write_1camera_1registry)(JNIEnv *env, jclass cls, jlong h, jint camId, jint address, jint value) {
    VPU_OR_ERROR;
    int *r = registry(v, camId, address);
    if (r == NULL) return kXErrInvalidArgument;
    *r = value;
    return kXErrNone;
}

JNIEXPORT jint JNICALL F(xdevc_1vpu_1read_1camera_1registry)(JNIEnv *env, jclass cls, jlong h, jint camId, jint address, jintArray value) {
    VPU_OR_ERROR;
    int *r = registry(v, camId, address);
    return r == NULL ? kXErrInvalidArgument : setInteger(env, value, *r);
}

/* Calibrations: a read finds one only after a write and before a clear. */
JNIEXPORT jint JNICALL F(xdevc_1vpu_1clear_1camera_1calibration)(JNIEnv *env, jclass cls, jlong h) {
    VPU_OR_ERROR;
    v->hasCameraCalibration = 0;
    return kXErrNone;
}

JNIEXPORT jint JNICALL F(xdevc_1vpu_1write_1camera_1calibration)(JNIEnv *env, jclass cls, jlong h, jint camId, jstring calfile) {
    VPU_OR_ERROR;
    v->hasCameraCalibration = 1;
    return kXErrNone;
}

JNIEXPORT jint JNICALL F(xdevc_1vpu_1read_1camera_1calibration)(JNIEnv *env, jclass cls, jlong h, jstring calfile) {
    VPU_OR_ERROR;
    return v->hasCameraCalibration ? kXErrNone : kXErrInvalidState;
}

JNIEXPORT jint JNICALL F(xdevc_1vpu_1clear_1ir_1led_1calibration)(JNIEnv *env, jclass cls, jlong h) {
    VPU_OR_ERROR;
    v->hasLedCalibration = 0;
    return kXErrNone;
}

JNIEXPORT jint JNICALL F(xdevc_1vpu_1write_1ir_1led_1calibration)(JNIEnv *env, jclass cls, jlong h, jint channel, jstring caldata) {
    VPU_OR_ERROR;
    v->hasLedCalibration = 1;
    return kXErrNone;
}

JNIEXPORT jint JNICALL F(xdevc_1vpu_1read_1ir_1led_1calibration)(JNIEnv *env, jclass cls, jlong h, jstring caldata) {
    VPU_OR_ERROR;
    return v->hasLedCalibration ? kXErrNone : kXErrInvalidState;
}

JNIEXPORT jint JNICALL F(xdevc_1vpu_1set_1ble_1soc_1rf)(JNIEnv *env, jclass cls, jlong h, jboolean monitorEnabled, jint ch, jint pow) {
    VPU_OR_ERROR;
    v->rfMonitor = monitorEnabled;
    v->rfChannel = ch;
    v->rfPower = pow;
    return kXErrNone;
}

JNIEXPORT jint JNICALL F(xdevc_1vpu_1set_1aging_1test_1mode)(JNIEnv *env, jclass cls, jlong h, jboolean enabled, jint testMode) {
    VPU_OR_ERROR;
    v->agingTest = enabled;
    v->agingTestMode = testMode;
    return kXErrNone;
}

/* Controllers */
#define CTRL_OR_ERROR Controller *c = ctrl(h); if (c == NULL) return kXErrInvalidHandle
#define CTRL_INT(name, expr) \
    JNIEXPORT jint JNICALL F(name)(JNIEnv *env, jclass cls, jlong h) { CTRL_OR_ERROR; return expr; }
#define CTRL_STRING(name, expr) \
    JNIEXPORT jstring JNICALL F(name)(JNIEnv *env, jclass cls, jlong h) { Controller *c = ctrl(h); return str(env, c ? expr : NULL); }

CTRL_INT(xdevc_1ctrl_1get_1connect_1state, c->connectState)
CTRL_INT(xdevc_1ctrl_1get_1pairing_1state, c->paired)
CTRL_INT(xdevc_1ctrl_1get_1imu_1fps, c->imuFps)
CTRL_INT(xdevc_1ctrl_1get_1battery_1level, c->battery)
CTRL_INT(xdevc_1ctrl_1get_1button_1state_1bitmask, c->buttons)
CTRL_INT(xdevc_1ctrl_1get_1trigger, c->trigger)
CTRL_INT(xdevc_1ctrl_1get_1track_1id, c->trackId)
CTRL_INT(xdevc_1ctrl_1get_1device_1type, c->deviceType)
CTRL_INT(xdevc_1ctrl_1get_1gun_1left_1ammo_1number, c->ammo)
CTRL_INT(xdevc_1ctrl_1get_1gun_1remaining_1life, c->life)
CTRL_STRING(xdevc_1ctrl_1get_1device_1address, c->address)
CTRL_STRING(xdevc_1ctrl_1get_1device_1name, c == &sControllers[0] ? "XCobra-0" : "XCobra-1")
CTRL_STRING(xdevc_1ctrl_1get_1software_1revision, "0.0.1-stand-in")
CTRL_STRING(xdevc_1ctrl_1get_1hardware_1revision, "0.0.1-stand-in")
CTRL_STRING(xdevc_1ctrl_1get_1serial_1number, c == &sControllers[0] ? "XCOBRA-STAND-IN-0" : "XCOBRA-STAND-IN-1")
CTRL_STRING(xdevc_1ctrl_1get_1model_1name, "XCobra stand-in")
CTRL_STRING(xdevc_1ctrl_1get_1manufacture_1name, "stand-in")

JNIEXPORT jboolean JNICALL F(xdevc_1ctrl_1is_1paired)(JNIEnv *env, jclass cls, jlong h) {
    Controller *c = ctrl(h);
    return c != NULL && c->paired;
}

JNIEXPORT jint JNICALL F(xdevc_1ctrl_1connect)(JNIEnv *env, jclass cls, jlong h) {
    CTRL_OR_ERROR;
    c->connectState = kConnected;
    return kXErrNone;
}

JNIEXPORT jint JNICALL F(xdevc_1ctrl_1connect_1to_1type)(JNIEnv *env, jclass cls, jlong h, jint deviceType, jboolean priorlyOnline) {
    CTRL_OR_ERROR;
    c->deviceType = deviceType;
    c->connectState = kConnected;
    return kXErrNone;
}

JNIEXPORT jint JNICALL F(xdevc_1ctrl_1connect_1to_1address)(JNIEnv *env, jclass cls, jlong h, jstring bleAddress, jboolean priorlyOnline) {
    CTRL_OR_ERROR;
    if (bleAddress == NULL) return kXErrInvalidArgument;
    const char *chars = (*env)->GetStringUTFChars(env, bleAddress, NULL);
    strncpy(c->address, chars, sizeof(c->address) - 1);
    (*env)->ReleaseStringUTFChars(env, bleAddress, chars);
    c->connectState = kConnected;
    return kXErrNone;
}

JNIEXPORT jint JNICALL F(xdevc_1ctrl_1connect_1to_1rfid)(JNIEnv *env, jclass cls, jlong h, jint rfid, jboolean priorlyOnline) {
    CTRL_OR_ERROR;
    c->rfid = rfid;
    c->connectState = kConnected;
    return kXErrNone;
}

JNIEXPORT jint JNICALL F(xdevc_1ctrl_1connect_1to_1rfid_1pattern)(JNIEnv *env, jclass cls, jlong h, jint rfidPattern, jboolean priorlyOnline) {
    CTRL_OR_ERROR;
    c->rfid = rfidPattern;
    c->connectState = kConnected;
    return kXErrNone;
}

JNIEXPORT jint JNICALL F(xdevc_1ctrl_1disconnect)(JNIEnv *env, jclass cls, jlong h) {
    CTRL_OR_ERROR;
    c->connectState = kDisconnected;
    return kXErrNone;
}

JNIEXPORT jint JNICALL F(xdevc_1ctrl_1confirm_1pair)(JNIEnv *env, jclass cls, jlong h) {
    CTRL_OR_ERROR;
    c->paired = 1;
    return kXErrNone;
}

JNIEXPORT jint JNICALL F(xdevc_1ctrl_1hold_1connection)(JNIEnv *env, jclass cls, jlong h, jint holdState) {
    CTRL_OR_ERROR;
    c->hold = holdState;
    return kXErrNone;
}

JNIEXPORT jint JNICALL F(xdevc_1ctrl_1unbind)(JNIEnv *env, jclass cls, jlong h) {
    CTRL_OR_ERROR;
    c->paired = 0;
    return kXErrNone;
}

JNIEXPORT jint JNICALL F(xdevc_1ctrl_1vibrate)(JNIEnv *env, jclass cls, jlong h, jint on, jint delayInMs) {
    CTRL_OR_ERROR;
    return kXErrNone;
}

/* The raw state is the controller's kept record, byte for byte; past its end the bytes are 0. */
JNIEXPORT jint JNICALL F(xdevc_1ctrl_1get_1state_1raw_1data)(JNIEnv *env, jclass cls, jlong h, jint memId, jbyteArray blob, jint offset, jint length) {
    CTRL_OR_ERROR;
    if (blob == NULL || offset < 0 || length < 0 || offset + length > (*env)->GetArrayLength(env, blob)) return kXErrInvalidArgument;
    for (int i = 0; i < length; i++) {
        jbyte b = i < (int)sizeof(Controller) ? ((jbyte *)c)[i] : 0;
        (*env)->SetByteArrayRegion(env, blob, offset + i, 1, &b);
    }
    return length;
}

/* A second start, or a stop while stopped, is refused. */
JNIEXPORT jint JNICALL F(xdevc_1start_1vio_1service)(JNIEnv *env, jclass cls) {
    if (sVioRunning) return kXErrInvalidState;
    sVioRunning = 1;
    return kXErrNone;
}

JNIEXPORT jint JNICALL F(xdevc_1stop_1vio_1service)(JNIEnv *env, jclass cls) {
    if (!sVioRunning) return kXErrInvalidState;
    sVioRunning = 0;
    return kXErrNone;
}
