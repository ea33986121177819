/*
 * Package and device queries: meta-data and install checks go through PackageManager and turn
 * NameNotFoundException into null or false. The root check only looks up files.
 */
package com.beldetia.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.io.File;

public class SystemUtil{
	protected static final String[] SU_PATHS={"/system/bin/su","/system/xbin/su","/system/sbin/su","/vendor/bin/su","/su/bin/su"};

	public static Bundle getApplicationMetaData(Context context){
		return getApplicationMetaData(context,context.getPackageName());
	}

	/** That application's meta-data, or null when it has none or is not installed. */
	public static Bundle getApplicationMetaData(Context context,String packageName){
		try{
			return context.getPackageManager().getApplicationInfo(packageName,PackageManager.GET_META_DATA).metaData;
		}catch(PackageManager.NameNotFoundException e){
			return null;
		}
	}

	public static boolean isAppInstalled(Context context,String packageName){
		try{
			// Flags 0 asks for no extra package detail; only whether the lookup throws matters.
			context.getPackageManager().getPackageInfo(packageName,0);
			return true;
		}catch(PackageManager.NameNotFoundException e){
			return false;
		}
	}

	/** Whether an su binary stands on one of the usual paths. */
	public static boolean isRooted(){
		// Only the listed paths are checked, and the first match returns at once.
		for(String path:SU_PATHS){
			if(new File(path).exists())return true;
		}
		return false;
	}
}
