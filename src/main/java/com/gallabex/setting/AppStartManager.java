/*
 * Picks a screen by matching the lower-cased Build.MANUFACTURER against a fixed list of makers,
 * first match winning, then tries that component before the app details screen.
 */
package com.gallabex.setting;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.gallabex.utils.DLog;

import java.util.Locale;

/**
 * 自启动: opens the phone maker's auto-start (whitelist) screen, or this app's details screen
 * when the maker has none that is known or it does not open.
 */
public class AppStartManager {
	private static final String TAG = "AppStartManager";

	public static void jumpStartInterface(Context context) {
		// Stays null when no known maker matches, which sends control straight to the details
		// screen.
		ComponentName componentName = null;
		// Locale.ROOT keeps the lower-casing independent of the device language, so the ASCII
		// maker names still match in locales such as Turkish.
		String manufacturer = Build.MANUFACTURER.toLowerCase(Locale.ROOT);
		if (manufacturer.contains("xiaomi")) {
			componentName = new ComponentName("com.miui.securitycenter",
					"com.miui.permcenter.autostart.AutoStartManagementActivity");
		} else if (manufacturer.contains("huawei") || manufacturer.contains("honor")) {
			// Honor devices use the same Huawei system manager screen.
			componentName = new ComponentName("com.huawei.systemmanager",
					"com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity");
		} else if (manufacturer.contains("oppo")) {
			componentName = new ComponentName("com.coloros.safecenter",
					"com.coloros.safecenter.permission.startup.StartupAppListActivity");
		} else if (manufacturer.contains("vivo")) {
			componentName = new ComponentName("com.vivo.permissionmanager",
					"com.vivo.permissionmanager.activity.BgStartUpManagerActivity");
		} else if (manufacturer.contains("meizu")) {
			componentName = new ComponentName("com.meizu.safe",
					"com.meizu.safe.permission.SmartBGActivity");
		} else if (manufacturer.contains("samsung")) {
			componentName = new ComponentName("com.samsung.android.sm_cn",
					"com.samsung.android.sm.ui.ram.AutoRunActivity");
		}
		if (componentName != null) {
			Intent intent = new Intent();
			intent.setComponent(componentName);
			// NEW_TASK lets this start from any Context, not only from an activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				context.startActivity(intent);
				return;
			} catch (Exception e) {
				// Any failure, such as the component being absent on this firmware, is logged and
				// falls through to the details screen.
				DLog.e(TAG, "cannot open " + componentName + ": " + e);
			}
		}
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
				Uri.parse("package:" + context.getPackageName()));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// This last start is not guarded, so an exception here reaches the caller.
		context.startActivity(intent);
	}

	private AppStartManager() {
	}
}
