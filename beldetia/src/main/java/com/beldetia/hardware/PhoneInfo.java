/*
 * Returns a fixed signal strength of -60, whatever the device brand.
 */
package com.beldetia.hardware;

import android.os.Build;

/**
	电话信息
*/
public class PhoneInfo{
	/**
		返回固定的信号强度值
	*/
	static int getRssi(){
		 String Brand = Build.BRAND;
		 switch(Brand){
		 case "samsung":
			 break;
		 default: break;
		 }
		 return -60;
	}
}
