/*
 * Gives each Robolectric test a clean start and control over time. Static SDK state and the
 * common.ini file are cleared, packages and their meta-data are faked through the shadow package
 * manager, and the main looper is run on demand or a condition is polled.
 */
package com.beldetia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;

import com.beldetia.io.usb.UsbManager2;
import com.beldetia.sdk.XDeviceApi;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.robolectric.RuntimeEnvironment;

public class TestSupport {
	/** The SDK keeps its device manager, Juggler and USB manager across exit: each test starts a new one. */
	public static Application reset() {
		XDeviceApi.sDeviceManager = null;
		XDeviceApi.sJuggler = null;
		UsbManager2.main = null;
		commonIni().delete();
		return RuntimeEnvironment.getApplication();
	}

	public static File commonIni() {
		// One path under the emulated external storage, so reset and writeCommonIni act on the
		// same file.
		return new File(Environment.getExternalStorageDirectory(), "Beldetia/Runtime/common.ini");
	}

	public static void writeCommonIni(String... lines) throws Exception {
		// Creates the parent folders first, since Files.write does not.
		commonIni().getParentFile().mkdirs();
		Files.write(commonIni().toPath(), Arrays.asList(lines));
	}

	/** Installs the package, or updates it, with the meta-data given as key, value pairs (none: no meta-data). */
	public static void installPackage(String packageName, String... metaData) {
		// An existing package is edited in place, so installing it twice only replaces its
		// meta-data.
		PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(packageName);
		if (info == null) {
			info = new PackageInfo();
			info.packageName = packageName;
			info.applicationInfo = new ApplicationInfo();
			info.applicationInfo.packageName = packageName;
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
			// Fetched again, so the meta-data below goes on the info that the shadow holds.
			info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(packageName);
		}
		// With no pairs, metaData stays null, which getApplicationMetaData then returns.
		Bundle bundle = metaData.length == 0 ? null : new Bundle();
		for (int i = 0; i < metaData.length; i += 2) bundle.putString(metaData[i], metaData[i + 1]);
		info.applicationInfo.metaData = bundle;
	}

	public static void idle(long ms) {
		// Runs every main-looper task that falls due within ms, including ones posted with a
		// delay, such as the scan timeout.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Waits for what another thread does, at most 5 s. */
	public static boolean await(java.util.function.BooleanSupplier condition) throws InterruptedException {
		// Polls every 10 ms, up to 500 times, then returns the last check, which is false on
		// timeout.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) Thread.sleep(10);
		return condition.getAsBoolean();
	}
}
