package com.zennerix.musiclight;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Text put under the support mail: the app's version and the device's model and Android version.
 */
public class SupportInfo {

	public static String getSupportInfo(Context context) {
		String version = "";
		try {
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return "App version: " + version + "\nDevice: " + Build.MODEL + "\nAndroid: " + Build.VERSION.RELEASE;
	}
}
