/*
 * Binds the op service app and answers status queries through its IOpService binder. createDefault
 * stores the context and content id and then binds; onServiceConnected publishes the service and
 * pushes the content id to it. Every query goes through ask, which returns the caller's fallback
 * when no service is connected or a remote call fails. releaseDefault unbinds and drops the
 * service, so later queries return fallbacks.
 */
package com.beldetia.opcenter;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.RemoteException;

/**
 * The link to the op service app, which holds the op-console and game-server connection. The
 * queries give false or "" until the service is bound.
 */
public class OpServiceApi {
	
	public static final String PACKAGE_NAME = "com.beldetia.opservice";
	public static final String ACTION_BIND = "com.beldetia.opcenter.BIND";
	
	/**
	 * Static state shared by the connection callback and all queries; createDefault must run
	 * before any of it is set.
	 */
	static Context sContext = null;
	static String sContentId = "";
	static IOpService sService = null;
	static boolean sIsBound = false;
	
	static ServiceConnection sConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			sService = IOpService.Stub.asInterface(binder);
			try {
				// The content id was stored before binding, so it is known by the time the service
				// connects.
				sService.setContentId(sContentId);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			sService = null;
		}
	};
	
	/**
	 * Binds the op service once and hands it the content id.
	 */
	public static void createDefault(Context context, String contentId)
	{
		// A second call while bound is ignored, even with a different context or content id.
		if(sIsBound)
			return;
		sContext = context;
		sContentId = contentId;
		Intent intent = new Intent(ACTION_BIND);
		intent.setPackage(PACKAGE_NAME);
		// The flag is true only if bindService accepted the intent, so a failed bind lets a later
		// call try again.
		sIsBound = context.bindService(intent, sConnection, Context.BIND_AUTO_CREATE);
	}
	
	public static void releaseDefault()
	{
		if(!sIsBound)
			return;
		sIsBound = false;
		sContext.unbindService(sConnection);
		sService = null;
	}
	
	/**
	 * The installed op service app's version code, -1 when it is absent.
	 */
	public static int getOpServiceVersionCode()
	{
		try {
			// Gives -1 before createDefault has stored a context.
			return sContext == null ? -1 : sContext.getPackageManager().getPackageInfo(PACKAGE_NAME, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return -1;
		}
	}
	
	/**
	 * Lets each query share ask's null and RemoteException handling.
	 */
	interface Query<T> {
		T ask(IOpService service) throws RemoteException;
	}
	
	static <T> T ask(Query<T> query, T orElse)
	{
		// sService is read once, so the null check and the call use the same reference even if a
		// disconnect clears the field in between.
		IOpService service = sService;
		if(service == null)
			return orElse;
		try {
			return query.ask(service);
		} catch (RemoteException e) {
			e.printStackTrace();
			return orElse;
		}
	}
	
	public static boolean isOpConsoleServerConnected()
	{
		return ask(IOpService::isOpConsoleServerConnected, false);
	}
	
	public static String getOpConsoleServerAddress()
	{
		return ask(IOpService::getOpConsoleServerAddress, "");
	}
	
	public static boolean hasBoundGameServer()
	{
		return ask(IOpService::hasBoundGameServer, false);
	}
	
	public static boolean isBoundGameServerOnline()
	{
		return ask(IOpService::isBoundGameServerOnline, false);
	}
	
	public static String getBoundGameServerAddress()
	{
		return ask(IOpService::getBoundGameServerAddress, "");
	}
	
	public static String getBoundGameServerGameID()
	{
		return ask(IOpService::getBoundGameServerGameID, "");
	}
	
	public static String getBoundGameServerUUID()
	{
		return ask(IOpService::getBoundGameServerUUID, "");
	}
}
