package com.beldetia.sdk;

import com.beldetia.sdk.IBlobListener;

interface IBlobService {
	void initialize(int version);
	void registerListener(String packageName, IBlobListener listener);
	void unregisterListener(String packageName);
	int getInputDeviceHandle(String name);
}
