/*
 * Stand-in for the iFlytek speech SDK (com.iflytek.cloud.util), written from this app's calls only.
 * It is not the vendor's code.
 */
package com.iflytek.cloud.util;

import android.content.Context;

/**
 * Names the local engine resources. The platform engines read no resource files, so the path is
 * only passed on as a parameter value.
 */
public class ResourceUtil {
	public enum RESOURCE_TYPE {
		assets
	}

	/**
	 * An assets resource is named by its asset URI, e.g. file:///android_asset/iat/common.jet.
	 */
	public static String generateResourcePath(Context context, RESOURCE_TYPE type, String path) {
		return "file:///android_asset/" + path;
	}
}
