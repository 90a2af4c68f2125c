/*
 * Checks and requests the app's runtime permissions and the overlay (draw over other apps)
 * permission across Android versions. The permissions array is the shared list that the checks and
 * request helpers index into. isGranted is the core check. It returns 0, 1 or -1, and the
 * lacksPermissions, requestPermissions and per-permission helpers build on that code. The Context
 * overload and isFloatPermission return booleans without touching the dialog state.
 */
package com.gallabex.display;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class PermissionGrant {
    /**
     * Request code passed to requestPermissions, so the activity's permission-result callback can
     * recognise replies to these requests.
     */
    public static final int RC_PERMISSION = 1;
    /**
     * Compared with the stored FIRSTSTART preference, not with a permission result, so it only
     * matches RC_PERMISSION by value.
     */
    public static final int DONT_ASK_AGAIN = 1;
    public static final int RESULT_CANCELED = 0;
    public static final String FIRSTSTART = "firststart";
    /**
     * Order matters: the isPermission helpers read fixed positions 0 to 5, and lacksPermissions
     * treats position 0 as the only necessary one, so reordering changes what each helper checks.
     */
    public static String[] permissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };
    // 所有需要申请的权限
    public static final boolean ALL = true;
    //必须申请的权限
    public static final boolean NECESSARY = false;

    public static List<String> lacksPermissions(Activity activity, boolean all){
        List<String> permissionList = new ArrayList<String>();
        // 逐个判断你要的权限是否已经通过
        String[] strPermission;
        // With all false only the storage entry is checked, so NECESSARY means just that one
        // permission.
        if(!all) strPermission = new String[]{
                permissions[0]
        };
        else strPermission = permissions;

        for (String permission : strPermission) {
            // Both -1 and 1 count as lacking, so permanently refused permissions are still
            // returned.
            if (PermissionGrant.isGranted(activity, permission) != 0) {
                permissionList.add(permission);// 添加还未授予的权限
            }
        }
        return permissionList;
    }

    public static void requestPermissions(Activity activity, boolean all) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissionList = lacksPermissions(activity, all);
            // Nothing missing means no system dialog is shown and no result callback arrives.
            if(permissionList.isEmpty()) return;
            String[] strPermissionArray = permissionList.toArray(new String[permissionList.size()]);
            activity.requestPermissions(strPermissionArray, PermissionGrant.RC_PERMISSION); // suitable for Activity
        }
    }

    public static void requestPermission(Activity activity, String[] strPermission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(strPermission, PermissionGrant.RC_PERMISSION); // suitable for Activity
        }
    }

    // 0: granted, 1: denied with "don't ask again", -1: denied
    public static int isGranted(Activity activity, String permission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The shouldShowRequestPermissionRationale result is false both before the first
            // request and after "don't ask again". The FIRSTSTART preference is what separates
            // these two cases.
            int ret = activity.checkSelfPermission(permission);
            if (ret != PackageManager.PERMISSION_GRANTED) {
                if(Common.getIntPreference(activity, PermissionGrant.FIRSTSTART, 0) ==
                        PermissionGrant.DONT_ASK_AGAIN){
                    // Only after the flag is set does a false rationale mean the user blocked
                    // further prompts, giving 1; otherwise a refusal is reported as -1.
                    if (!activity.shouldShowRequestPermissionRationale(permission))
                        return 1;
                    else
                        return -1;
                }
                else return -1;
            }
            else return 0;
        }
        else return 0;
    }

    public static int isPermissionSDCard(Activity activity){
        return PermissionGrant.isGranted(activity, permissions[0]);
    }

    public static int isPermissionPhone(Activity activity){
        return PermissionGrant.isGranted(activity, permissions[1]);
    }

    public static int isPermissionMic(Activity activity) {
        return PermissionGrant.isGranted(activity, permissions[2]);
    }

    public static int isPermissionCamera(Activity activity) {
        return PermissionGrant.isGranted(activity, permissions[3]);
    }

    public static int isPermissionLocation(Activity activity) {

        int ret = -1;
        int fine = PermissionGrant.isGranted(activity, permissions[4]);
        int coarse = PermissionGrant.isGranted(activity, permissions[5]);
        // A permanent refusal on either wins, then any plain refusal. For example fine=0,
        // coarse=-1 gives -1, and fine=1, coarse=-1 gives 1.
        if(fine==1 || coarse==1) ret = 1;
        else if(fine==-1 || coarse==-1) ret = -1;
        else ret = 0;
        return ret;
    }

    /**
     * Unlike the Activity overload, this needs both fine and coarse granted and reports no dialog
     * state; before API 23 install-time grants make it true.
     */
    public static boolean isPermissionLocation(Context context) {
        boolean ret = false;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int fine = context.checkSelfPermission(permissions[4]);
            int coarse = context.checkSelfPermission(permissions[5]);

            if (fine == PackageManager.PERMISSION_GRANTED && coarse == PackageManager.PERMISSION_GRANTED)
                ret = true;
            else ret = false;
        }
        else ret = true;
        return ret;
    }

    public static boolean isFloatPermission(Context context){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return true;
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                // Between API 19 and 22 the AppOpsManager check is reached by reflection. Any
                // lookup or invoke failure, or a non-String service name, yields false.
                try {
                    Class clazz = Class.forName("android.content.Context");
                    Field service = clazz.getDeclaredField("APP_OPS_SERVICE");
                    service.setAccessible(true);
                    Object obj = service.get(clazz);
                    if (!(obj instanceof String)) {
                        return false;
                    } else {
                        String str = (String) obj;
                        obj = clazz.getMethod("getSystemService", String.class).invoke(context, str);
                        clazz = Class.forName("android.app.AppOpsManager");
                        Field modeField = clazz.getDeclaredField("MODE_ALLOWED");
                        modeField.setAccessible(true);
                        // Asks for the mode of the operation with code 24 for the calling uid and
                        // this package, then compares it with the MODE_ALLOWED constant read from
                        // the same class.
                        Method method = clazz.getMethod("checkOp", new Class[]{Integer.TYPE, Integer.TYPE, String.class});
                        int property = (Integer) method.invoke(obj,
                                new Object[]{Integer.valueOf(24),
                                        Integer.valueOf(Binder.getCallingUid()),
                                        context.getPackageName()});
                        return modeField.getInt(clazz) == property;
                    }
                } catch (Exception e) {
                    return false;
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                if (appOpsManager == null)
                    return false;
                int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW,
                        Process.myUid(), context.getPackageName());
                // The overlay counts as allowed when either canDrawOverlays or the
                // SYSTEM_ALERT_WINDOW app op for this process uid reports it.
                return (Settings.canDrawOverlays(context) || mode == AppOpsManager.MODE_ALLOWED);
            } else {
                // On API 23 to 25 only canDrawOverlays decides.
                return Settings.canDrawOverlays(context);
            }
        }
    }
}
