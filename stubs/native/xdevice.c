/*
 * Stand-in for libxdevice, the native input plugin core, which can't be had here. It keeps what
 * the SDK hands it per device (fields, input bytes, controller state, tracking result) and gives
 * it back, with the natives of NativeXDeviceApi, XDeviceDecoder and DeviceConnection.
 */
#include <jni.h>
#include <pthread.h>
#include <string.h>

#define API(name) Java_com_beldetia_sdk_NativeXDeviceApi_##name
#define CONN(name) Java_com_beldetia_hardware_DeviceConnection_##name
#define NUM_DEVICES 4
#define NUM_FIELDS 32
#define MAX_INPUT 1024
#define MAX_BLOBS 16

static const char *kDeviceNames[NUM_DEVICES] = {"XCobra-0", "XCobra-1", "XHawk-0", "VRDevice"};

/* Slot 0 is the context (handle -1), slot h+1 the device of handle h. */
typedef struct {
    int intSet[NUM_FIELDS], intValue[NUM_FIELDS];
    int floatSet[NUM_FIELDS];
    float floatValue[NUM_FIELDS];
    int boolSet[NUM_FIELDS], boolValue[NUM_FIELDS];
    /* Controller state. */
    int buttons, touchDown;
    float touchX, touchY, rotation[4], accel[3], gyro[3];
    /* The last input bytes. */
    jbyte input[MAX_INPUT];
    int inputCount;
    /* The last tracking result. */
    int blobCount, blobIds[MAX_BLOBS];
    float blobPos[3 * MAX_BLOBS];
} Slot;

static Slot sSlots[NUM_DEVICES + 1];
static int sIsInited = 0;
static jobject sContext = NULL;
static pthread_mutex_t sLock = PTHREAD_MUTEX_INITIALIZER;

/* The slot of a handle, or NULL: -1 is the context, 0..3 the devices once inited. */
static Slot *slot(int handle) {
    if (handle == -1) return &sSlots[0];
    if (!sIsInited || handle < 0 || handle >= NUM_DEVICES) return NULL;
    return &sSlots[handle + 1];
}

static Slot *device(int handle) {
    return handle < 0 ? NULL : slot(handle);
}

JNIEXPORT jobject JNICALL API(internalGetContext)(JNIEnv *env, jclass cls, jboolean update) {
    if (update) {
        jclass api = (*env)->FindClass(env, "com/beldetia/sdk/XDeviceApi");
        jfieldID fid = (*env)->GetStaticFieldID(env, api, "sContext", "Landroid/content/Context;");
        jobject context = (*env)->GetStaticObjectField(env, api, fid);
        if (sContext != NULL) (*env)->DeleteGlobalRef(env, sContext);
        sContext = context == NULL ? NULL : (*env)->NewGlobalRef(env, context);
    }
    return sContext;
}

/* The core starts only for a known device version (kField_CtxDeviceVersion, field 1): UNKNOWN is -1. */
JNIEXPORT jint JNICALL API(internalInit)(JNIEnv *env, jclass cls) {
    if (sSlots[0].intValue[1] < 0) return -1;
    sIsInited = 1;
    return 0;
}

/* Drops every handle and all that was kept. */
JNIEXPORT jint JNICALL API(internalExit)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&sLock);
    sIsInited = 0;
    memset(sSlots, 0, sizeof(sSlots));
    pthread_mutex_unlock(&sLock);
    return 0;
}

JNIEXPORT jint JNICALL API(internalGetInputDeviceHandle)(JNIEnv *env, jclass cls, jstring name) {
    int handle = -1;
    const char *chars = (*env)->GetStringUTFChars(env, name, NULL);
    for (int i = 0; sIsInited && i < NUM_DEVICES; i++) {
        if (strcmp(chars, kDeviceNames[i]) == 0) handle = i;
    }
    (*env)->ReleaseStringUTFChars(env, name, chars);
    return handle;
}

static void setFloats(JNIEnv *env, jclass cls, jobject state, const char *name, const float *values, int count) {
    jfloatArray array = (*env)->GetObjectField(env, state, (*env)->GetFieldID(env, cls, name, "[F"));
    (*env)->SetFloatArrayRegion(env, array, 0, count, values);
}

JNIEXPORT jint JNICALL API(internalGetInputState)(JNIEnv *env, jclass cls, jint handle, jobject state) {
    Slot *s = device(handle);
    if (s == NULL) return -1;
    jclass stateClass = (*env)->GetObjectClass(env, state);
    pthread_mutex_lock(&sLock);
    (*env)->SetIntField(env, state, (*env)->GetFieldID(env, stateClass, "buttons", "I"), s->buttons);
    (*env)->SetBooleanField(env, state, (*env)->GetFieldID(env, stateClass, "touchDown", "Z"), (jboolean)s->touchDown);
    (*env)->SetFloatField(env, state, (*env)->GetFieldID(env, stateClass, "touchX", "F"), s->touchX);
    (*env)->SetFloatField(env, state, (*env)->GetFieldID(env, stateClass, "touchY", "F"), s->touchY);
    setFloats(env, stateClass, state, "rotation", s->rotation, 4);
    setFloats(env, stateClass, state, "accelerometer", s->accel, 3);
    setFloats(env, stateClass, state, "gyroscope", s->gyro, 3);
    jbyteArray input = NULL;
    if (s->inputCount > 0) {
        input = (*env)->NewByteArray(env, s->inputCount);
        (*env)->SetByteArrayRegion(env, input, 0, s->inputCount, s->input);
    }
    (*env)->SetObjectField(env, state, (*env)->GetFieldID(env, stateClass, "buffer", "[B"), input);
    pthread_mutex_unlock(&sLock);
    return 0;
}

JNIEXPORT jint JNICALL API(internalGetInputState1)(JNIEnv *env, jclass cls, jint handle, jobject state) {
    Slot *s = device(handle);
    if (s == NULL) return -1;
    jclass stateClass = (*env)->GetObjectClass(env, state);
    pthread_mutex_lock(&sLock);
    jintArray ids = (*env)->NewIntArray(env, s->blobCount);
    jfloatArray positions = (*env)->NewFloatArray(env, 3 * s->blobCount);
    (*env)->SetIntArrayRegion(env, ids, 0, s->blobCount, s->blobIds);
    (*env)->SetFloatArrayRegion(env, positions, 0, 3 * s->blobCount, s->blobPos);
    (*env)->SetIntField(env, state, (*env)->GetFieldID(env, stateClass, "count", "I"), s->blobCount);
    (*env)->SetObjectField(env, state, (*env)->GetFieldID(env, stateClass, "blobIds", "[I"), ids);
    (*env)->SetObjectField(env, state, (*env)->GetFieldID(env, stateClass, "blobPositions", "[F"), positions);
    pthread_mutex_unlock(&sLock);
    return 0;
}

/* Hands the device the bytes {id, arg1, arg2} through XDeviceApi.sendDeviceBuffer. */
JNIEXPORT jint JNICALL API(internalSendMessage)(JNIEnv *env, jclass cls, jint handle, jint messageId, jint arg1, jint arg2) {
    if (device(handle) == NULL) return -1;
    jbyte bytes[3] = {(jbyte)messageId, (jbyte)arg1, (jbyte)arg2};
    jbyteArray buffer = (*env)->NewByteArray(env, 3);
    (*env)->SetByteArrayRegion(env, buffer, 0, 3, bytes);
    jclass api = (*env)->FindClass(env, "com/beldetia/sdk/XDeviceApi");
    (*env)->CallStaticVoidMethod(env, api, (*env)->GetStaticMethodID(env, api, "sendDeviceBuffer", "(I[BII)V"), handle, buffer, 0, 3);
    return 0;
}

JNIEXPORT jint JNICALL API(internalUpdateInputBuffer)(JNIEnv *env, jclass cls, jint handle, jbyteArray buffer, jint offset, jint count) {
    Slot *s = device(handle);
    if (s == NULL) return -1;
    if (count > MAX_INPUT) count = MAX_INPUT;
    pthread_mutex_lock(&sLock);
    (*env)->GetByteArrayRegion(env, buffer, offset, count, s->input);
    s->inputCount = count;
    pthread_mutex_unlock(&sLock);
    return 0;
}

/* While the context lets the plugin process input events, XDeviceApi dispatches the update. */
JNIEXPORT jint JNICALL API(internalUpdateInputState)(JNIEnv *env, jclass cls, jint handle) {
    if (device(handle) == NULL) return -1;
    if (sSlots[0].boolSet[0] && sSlots[0].boolValue[0]) {
        jclass api = (*env)->FindClass(env, "com/beldetia/sdk/XDeviceApi");
        (*env)->CallStaticVoidMethod(env, api, (*env)->GetStaticMethodID(env, api, "dispatchUpdateStateEvent", "(I)V"), handle);
    }
    return 0;
}

/* Fields: a get of a field never set gives orElse. */
#define FIELD(Type, jtype, kind)                                                                \
    JNIEXPORT jtype JNICALL API(internalGet##Type)(JNIEnv *env, jclass cls, jint handle, jint field, jtype orElse) { \
        Slot *s = slot(handle);                                                                 \
        if (s == NULL || field < 0 || field >= NUM_FIELDS || !s->kind##Set[field]) return orElse; \
        return (jtype)s->kind##Value[field];                                                    \
    }                                                                                           \
    JNIEXPORT void JNICALL API(internalSet##Type)(JNIEnv *env, jclass cls, jint handle, jint field, jtype value) { \
        Slot *s = slot(handle);                                                                 \
        if (s == NULL || field < 0 || field >= NUM_FIELDS) return;                             \
        s->kind##Set[field] = 1;                                                                \
        s->kind##Value[field] = value;                                                          \
    }
FIELD(Bool, jboolean, bool)
FIELD(Int, jint, int)
FIELD(Float, jfloat, float)

/* DeviceConnection's updates from the controller and blob services. */
JNIEXPORT jint JNICALL CONN(internalUpdateControllerTouchpad)(JNIEnv *env, jclass cls, jint handle, jint index, jboolean isDown, jfloat x, jfloat y) {
    Slot *s = device(handle);
    if (s == NULL) return -1;
    s->touchDown = isDown;
    s->touchX = x;
    s->touchY = y;
    return 0;
}

/* State 0 is down: the button's mask is set in buttons while it is held. */
JNIEXPORT jint JNICALL CONN(internalUpdateControllerButton)(JNIEnv *env, jclass cls, jint handle, jint index, jint state) {
    Slot *s = device(handle);
    if (s == NULL) return -1;
    if (state == 0) s->buttons |= index;
    else s->buttons &= ~index;
    return 0;
}

JNIEXPORT jint JNICALL CONN(internalUpdateControllerRotation)(JNIEnv *env, jclass cls, jint handle, jfloat x, jfloat y, jfloat z, jfloat w) {
    Slot *s = device(handle);
    if (s == NULL) return -1;
    float q[4] = {x, y, z, w};
    memcpy(s->rotation, q, sizeof(q));
    return 0;
}

JNIEXPORT jint JNICALL CONN(internalUpdateControllerAccelerometer)(JNIEnv *env, jclass cls, jint handle, jfloat x, jfloat y, jfloat z) {
    Slot *s = device(handle);
    if (s == NULL) return -1;
    float v[3] = {x, y, z};
    memcpy(s->accel, v, sizeof(v));
    return 0;
}

JNIEXPORT jint JNICALL CONN(internalUpdateControllerGyroscope)(JNIEnv *env, jclass cls, jint handle, jfloat x, jfloat y, jfloat z) {
    Slot *s = device(handle);
    if (s == NULL) return -1;
    float v[3] = {x, y, z};
    memcpy(s->gyro, v, sizeof(v));
    return 0;
}

JNIEXPORT jint JNICALL CONN(internalUpdateTrackingResult)(JNIEnv *env, jclass cls, jint handle, jint count, jintArray blobIds, jfloatArray blobPos) {
    Slot *s = device(handle);
    if (s == NULL) return -1;
    if (count > MAX_BLOBS) count = MAX_BLOBS;
    pthread_mutex_lock(&sLock);
    (*env)->GetIntArrayRegion(env, blobIds, 0, count, s->blobIds);
    (*env)->GetFloatArrayRegion(env, blobPos, 0, 3 * count, s->blobPos);
    s->blobCount = count;
    pthread_mutex_unlock(&sLock);
    return 0;
}

/* The decoders copy the packet into dst, at most dst's length; -1 for an empty packet. */
static jint decode(JNIEnv *env, jbyteArray dst, jbyteArray src, jint offset, jint count) {
    if (count <= 0) return -1;
    jsize size = (*env)->GetArrayLength(env, dst);
    jbyte *bytes = (*env)->GetByteArrayElements(env, src, NULL);
    (*env)->SetByteArrayRegion(env, dst, 0, count < size ? count : size, bytes + offset);
    (*env)->ReleaseByteArrayElements(env, src, bytes, JNI_ABORT);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_beldetia_natives_XDeviceDecoder_decodeControllerState_101(JNIEnv *env, jclass cls, jbyteArray dst, jbyteArray src, jint offset, jint count) {
    return decode(env, dst, src, offset, count);
}

JNIEXPORT jint JNICALL Java_com_beldetia_natives_XDeviceDecoder_decodeControllerState_102Auto(JNIEnv *env, jclass cls, jbyteArray dst, jbyteArray src, jint offset, jint count) {
    return decode(env, dst, src, offset, count);
}
