/*
 * Detects whether the screen has a notch using several vendor-specific probes and, on Android P
 * and later, reads the platform DisplayCutout. hasNotchScreen chains the probes: a system property
 * read through reflection only when isXiaomi is true, the HwNotchSizeUtil class, a package-manager
 * system feature, and FtFeature.isFeatureSupport. Reflection failures are swallowed, so a missing
 * class or method yields false, 0 or {0, 0} instead of an exception.
 */
package com.ixdetro.screenrecorder.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ScreentUtils {
    /**
     * Feature id passed to FtFeature.isFeatureSupport by hasNotchAtVivo.
     */
    public static final int VIVO_NOTCH = 0x00000020;//是否有凹槽
    public static final int VIVO_FILLET = 0x00000008;//是否有圆角

    /**
     * 判断华为手机是否有刘海
     */
    public static boolean hasNotchAtHuawei(Context context) {
        // Stays false when the class or method does not exist; the catch of Throwable swallows
        // every failure silently.
        boolean ret = false;
        try {
            ClassLoader classLoader = context.getClassLoader();
            Class HwNotchSizeUtil = classLoader.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("hasNotchInScreen");
            ret = (boolean) get.invoke(HwNotchSizeUtil);
        } catch (Throwable e) {
        }
        return ret;
    }

    /**
     * 获取华为手机刘海的尺寸
     *
     * @param context
     * @return int[0] notchWidth
     * int[1] notchHeight
     */
    public static int[] getNotchSizeAtHuawei(Context context) {
        // Returned as {0, 0} when any step fails; the return inside finally also discards any
        // Throwable the catch clauses do not cover.
        int[] ret = new int[]{0, 0};
        try {
            ClassLoader cl = context.getClassLoader();
            Class HwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("getNotchSize");
            ret = (int[]) get.invoke(HwNotchSizeUtil);
        } catch (ClassNotFoundException e) {
            Log.e("Notch", "getNotchSizeAtHuawei ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            Log.e("Notch", "getNotchSizeAtHuawei NoSuchMethodException");
        } catch (Exception e) {
            Log.e("Notch", "getNotchSizeAtHuawei Exception");
        } finally {
            return ret;
        }
    }

    /**
     * 判断手机是否有刘海
     */
    public static boolean hasNotchScreen(Context context) {
        // The || operators short-circuit, so later probes run only while earlier ones report no
        // notch; e.g. a property value of 1 returns true without loading any vendor class.
        return 1 == getInt("ro.miui.notch", context)
                || hasNotchAtHuawei(context)
                || hasNotchAtOPPO(context)
                || hasNotchAtVivo(context);
    }



    public static boolean isXiaomi() {
        return "Xiaomi".equals(Build.MANUFACTURER);
    }

    /**
     * Reads SystemProperties.getInt(key, 0) through reflection, but only when isXiaomi is true; on
     * other devices, or when one of the caught reflection exceptions occurs, the result is 0,
     * which is also the default for an unset key.
     */
    public static int getInt(String key, Context context) {
        int result = 0;
        if (isXiaomi()) {
            try {
                ClassLoader classLoader = context.getClassLoader();
                @SuppressWarnings("rawtypes")
                Class SystemProperties = classLoader.loadClass("android.os.SystemProperties");
                //参数类型
                @SuppressWarnings("rawtypes")
                Class[] paramTypes = {String.class, int.class};
                Method getInt = SystemProperties.getMethod("getInt", paramTypes);
                //参数
                Object[] params = {key, 0};
                result = (Integer) getInt.invoke(SystemProperties, params);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        return result;
    }


    public static boolean hasNotchAtVivo(Context context) {
        boolean ret = false;
        // As in hasNotchAtHuawei, any Throwable yields false, and the return in finally guarantees
        // a result.
        try {
            ClassLoader classLoader = context.getClassLoader();
            Class FtFeature = classLoader.loadClass("android.util.FtFeature");
            Method get = FtFeature.getMethod("isFeatureSupport", int.class);
            ret = (boolean) get.invoke(FtFeature, VIVO_NOTCH);
        } catch (Throwable e) {
        } finally {
            return ret;
        }
    }


    public static boolean hasNotchAtOPPO(Context context) {
        // No reflection here: the result is whether the package manager declares that system
        // feature, false when it does not.
        return context.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
    }

    /**
     * 获取刘海屏的 DisplayCutout，Android P 以下或无法获取时返回 null
     */
    public static DisplayCutout getDisplayCutout(Activity activity) {
        // Returns null below API 28, where WindowInsets.getDisplayCutout does not exist, and when
        // the decor view has no root insets, as before it is attached to a window.
        WindowInsets rootWindowInsets;
        View rootView = activity.getWindow().getDecorView();
        if (rootView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            rootWindowInsets = rootView.getRootWindowInsets();
            if (rootWindowInsets != null) {
                return rootWindowInsets.getDisplayCutout();
            }
        }
        return null;
    }

}
