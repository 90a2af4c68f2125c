package com.gallabex.display;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.gallabex.R;
import com.gallabex.setting.SettingsActivity;

/**
 * My location: an AMap location client that runs while MainActivity is started and keeps the
 * last fix, and a map app opened at a point.
 *
 * The client asks the device's own location (GPS) and keeps the coordinates as they come
 * (WGS84, no offset), because there is no AMap key for its network location. When it has no fix
 * yet, or the platform holds a newer one (the client takes a fix only at its own pace, and it
 * takes none when the permission was granted after it started), the platform's last known
 * location is used.
 */
public class MapUtil {

	/** Values of the maps_settings preference (maps_setting_values): AMap, Baidu, any map app. */
	private static final String MAP_AMAP = "0";
	private static final String MAP_BAIDU = "1";

	private static AMapLocationClient mClient = null;
	private static AMapLocation mLocation = null;

	public static void start() {
		stop();
		mClient = new AMapLocationClient(Common.mCtx);
		AMapLocationClientOption option = new AMapLocationClientOption();
		option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Device_Sensors);
		option.setOffset(false);
		mClient.setLocationOption(option);
		mClient.setLocationListener(new AMapLocationListener() {
			@Override
			public void onLocationChanged(AMapLocation location) {
				if (location != null && location.getErrorCode() == AMapLocation.LOCATION_SUCCESS) {
					mLocation = location;
				}
			}
		});
		mClient.startLocation();
	}

	public static void stop() {
		if (mClient != null) {
			mClient.stopLocation();
			mClient.onDestroy();
			mClient = null;
		}
	}

	/**
	 * The last fix, or null when there is none. The caller has checked the location permission.
	 */
	public static AMapLocation getLocation() {
		Location last = null;
		LocationManager lm = (LocationManager) Common.mCtx.getSystemService(Context.LOCATION_SERVICE);
		for (String provider : lm.getAllProviders()) {
			Location l = lm.getLastKnownLocation(provider);
			if (l != null && (last == null || l.getTime() > last.getTime())) {
				last = l;
			}
		}
		if (last != null && (mLocation == null || last.getTime() > mLocation.getTime())) {
			return new AMapLocation(last);
		}
		return mLocation;
	}

	/**
	 * Opens the map app chosen in the settings at lat/lng (WGS84) with a marker named title.
	 */
	public static void displayLocation(Activity activity, double lat, double lng, String title, String snippet) {
		String map = PreferenceManager.getDefaultSharedPreferences(activity)
				.getString(SettingsActivity.KEY_MAPS, MAP_AMAP);
		Intent intent;
		if (MAP_AMAP.equals(map)) {
			// dev=1: the coordinates are WGS84 and AMap offsets them itself
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse("androidamap://viewMap?sourceApplication="
					+ Uri.encode(activity.getString(R.string.app_name)) + "&poiname=" + Uri.encode(title)
					+ "&lat=" + lat + "&lon=" + lng + "&dev=1"));
			intent.setPackage("com.autonavi.minimap");
		} else if (MAP_BAIDU.equals(map)) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse("baidumap://map/marker?location=" + lat + "," + lng
					+ "&title=" + Uri.encode(title) + "&content=" + Uri.encode(snippet)
					+ "&coord_type=wgs84&src=" + activity.getPackageName()));
			intent.setPackage("com.baidu.BaiduMap");
		} else {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + lat + "," + lng + "?q=" + lat + "," + lng
					+ "(" + Uri.encode(title) + ")"));
		}
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Common.showDialog(activity, activity.getString(R.string.map_error), activity.getString(R.string.no_map_app));
		}
	}
}
