/*
 * Names the host runtime; XDeviceApi.init turns native input processing off only for UNITY_ENGINE.
 */
package com.beldetia.sdk;

public enum LaunchMode{
	ANDROID_DEFAULT,
	DAYDREAM_SERVICE,
	GEARVR_FRAMEWORK,
	UNITY_ENGINE,
	BLOB_SERVICE
}
