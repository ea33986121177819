/*
 * Checks initInUnity, which starts XDeviceApi from UnityPlayer.currentActivity and caches that
 * activity. tearDown clears the cache flag and the common ini so each run looks for the activity
 * again.
 */
package com.beldetia.sdk;

import static org.junit.Assert.*;

import android.app.Activity;

import com.beldetia.TestSupport;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnityTest {
	@After
	public void tearDown() {
		XDeviceApi.exit();
		UnityPlayer.currentActivity = null;
		XDeviceApi.sUnityActivityCached = false;
		TestSupport.commonIni().delete();
	}

	@Test
	public void initInUnityStartsWithUnitysActivity() throws Exception {
		TestSupport.reset();
		XDeviceApi.sUnityActivityCached = false;
		// With no Unity activity, initInUnity returns -1.
		assertEquals(-1, XDeviceApi.initInUnity());

		XDeviceApi.sUnityActivityCached = false;
		Activity activity = UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
		assertEquals(0, XDeviceApi.initInUnity());
		assertEquals(LaunchMode.UNITY_ENGINE, XDeviceApi.sLaunchMode);
		assertSame(activity, XDeviceApi.sContext);
		assertFalse(XDeviceApi.getBool(-1, XDeviceConstants.kField_CtxCanProcessInputEvent, true));
		UnityPlayer.currentActivity = null;
		// The cached activity is still used after currentActivity is cleared.
		assertEquals(0, XDeviceApi.initInUnity());
		assertSame(activity, XDeviceApi.sContext);
		XDeviceApi.exit();

		TestSupport.reset();
		// With DEVELOPMENT_KIT_4 in the meta-data, the [DK4] section wins, so Tracker Height reads
		// 2.0, not 1.6.
		TestSupport.writeCommonIni("[DK3]", "Tracker Height=1.6", "[DK4]", "Tracker Height=2.0");
		TestSupport.installPackage(activity.getPackageName(), XDeviceConstants.META_DATA_DEVICE_VERSION, "DEVELOPMENT_KIT_4");
		assertEquals(0, XDeviceApi.initInUnity());
		assertEquals(LaunchMode.UNITY_ENGINE, XDeviceApi.sLaunchMode);
		assertEquals(2.0f, XDeviceApi.getFloat(XDeviceApi.getInputDeviceHandle("XHawk-0"), XDeviceConstants.kField_TrackerHeight, 0f), 0f);
	}
}
