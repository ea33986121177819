/*
 * Maps each device version to an integer code: UNKNOWN is -1 and the kits are multiples of 0x1000.
 */
package com.beldetia.sdk;

public enum DeviceVersion{
	UNKNOWN(-1),
	PROTOTYPE_1(0x1000),
	DEVELOPMENT_KIT_2(0x2000),
	DEVELOPMENT_KIT_3(0x3000),
	DEVELOPMENT_KIT_4(0x4000);

	private final int mValue;

	private DeviceVersion(int value){
		mValue = value;
	}

	public int getValue(){
		return mValue;
	}
}
