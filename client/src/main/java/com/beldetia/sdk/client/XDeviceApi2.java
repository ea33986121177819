/*
 * Wraps the native XDeviceApi and OpServiceApi behind a once-only init and a matching exit. init
 * records the Android Context and content id in static fields, starts the native layer, then
 * creates the default op service; exit undoes these in reverse order. The remaining methods
 * forward straight to OpServiceApi.
 */
package com.beldetia.sdk.client;

import android.content.Context;

import com.beldetia.opcenter.OpServiceApi;

public class XDeviceApi2 {
	
	static final String LOG_TAG = "ximc-api2";
	
	/**
	 * Set to true before native init runs, so a second init returns -1 even if the first native
	 * init reported failure.
	 */
	private static boolean mIsInited = false;
	static Context gContext = null;

	public static final int INIT_MODE_NORMAL = 0;	// default mode
	public static final int INIT_MODE_DEBUG = 1;
	
	/**
	 * gameCode becomes contentId, with legacy mode on.
	 */
	static public int init(Context context, String gameCode, String developerId, String developerKey)
	{
		return init(context, true, gameCode, developerId, developerKey, INIT_MODE_NORMAL);
	}
	
	static public int init(Context context)
	{
		return init(context, true);
	}
	
	/**
	 * Passes empty content id, developer id and developer key strings.
	 */
	static public int init(Context context, int mode)
	{
		return init(context, true, "", "", "", mode);
	}
	
	static public int init(Context context, boolean legacyModeAsX2SDK)
	{
		return init(context, legacyModeAsX2SDK, "", "", "", INIT_MODE_NORMAL);
	}
	
	public static String gContentId = "";
	static public int init(Context context, boolean legacyModeAsX2SDK, String contentId, String developerId, String developerKey, int mode)
	{
		if(mIsInited)
			return -1;
		else
		{
			mIsInited = true;
			gContext = context;
			gContentId = contentId;
		}

		// Start Native Service
		int ret = XDeviceApi.init();
		
		// Start Opconsole
		OpServiceApi.createDefault(context, contentId);
		
		// Returns the native init status, not anything from OpServiceApi.
		return ret;
	}
	
	public static int exit()
	{
		// Returns -1 when init has not run, or after exit has already run.
		if(!mIsInited)
			return -1;
		
		// Cleared first, so that a later init can start everything again.
		mIsInited = false;
		
		OpServiceApi.releaseDefault();
		
		XDeviceApi.exit();

		// Returns 0 whenever teardown ran, since XDeviceApi.exit returns nothing.
		return 0;
	}
	
	public static int getOpServiceVersionCode()
	{
		return OpServiceApi.getOpServiceVersionCode();
	}
	
	public static boolean isOpConsoleServerConnected()
	{
		return OpServiceApi.isOpConsoleServerConnected();
	}
	
	public static String getOpConsoleServerAddress()
	{
		return OpServiceApi.getOpConsoleServerAddress();
	}
	
	public static boolean hasBoundGameServer()
	{
		return OpServiceApi.hasBoundGameServer();
	}
	
	public static boolean isBoundGameServerOnline()
	{
		return OpServiceApi.isBoundGameServerOnline();
	}
	
	public static String getBoundGameServerAddress()
	{
		return OpServiceApi.getBoundGameServerAddress();
	}
	
	public static String getBoundGameServerGameID()
	{
		return OpServiceApi.getBoundGameServerGameID();
	}
	
	public static String getBoundGameServerUUID()
	{
		return OpServiceApi.getBoundGameServerUUID();
	}
	
}
