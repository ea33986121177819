/*
 * Holds a Context and a main-looper Handler; delayCall posts a Runnable to run on the main thread
 * after ms milliseconds.
 */
package com.beldetia.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** Runs delayed calls on the main looper. */
public class Juggler{
	public Context context;
	protected Handler mHandler=new Handler(Looper.getMainLooper());

	public Juggler(Context context){
		this.context=context;
	}

	public void delayCall(Runnable runnable,long ms){
		mHandler.postDelayed(runnable,ms);
	}
}
