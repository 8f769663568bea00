package com.ixdetro.screenrecorder.manager;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

import com.ixdetro.screenrecorder.view.FloatWindowBigView;
import com.ixdetro.screenrecorder.view.FloatWindowSmallView;

/**
 * Adds and removes the small and the big floating window as overlay windows. At most one of each
 * is showing.
 */
public class MyWindowManager {
    private static FloatWindowSmallView smallWindow;
    private static FloatWindowBigView bigWindow;
    private static LayoutParams smallWindowParams;

    /**
     * Shows the small window at the right edge, halfway down, or where it was last dragged to.
     */
    public static void createSmallWindow(Context context) {
        if (smallWindow != null) return;
        WindowManager windowManager = getWindowManager(context);
        smallWindow = new FloatWindowSmallView(context);
        if (smallWindowParams == null) {
            smallWindowParams = overlayParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            smallWindowParams.gravity = Gravity.START | Gravity.TOP;
            smallWindowParams.x = context.getResources().getDisplayMetrics().widthPixels;
            smallWindowParams.y = context.getResources().getDisplayMetrics().heightPixels / 2;
        }
        smallWindow.setParams(smallWindowParams);
        windowManager.addView(smallWindow, smallWindowParams);
    }

    public static void removeSmallWindow(Context context) {
        if (smallWindow == null) return;
        getWindowManager(context).removeView(smallWindow);
        smallWindow = null;
    }

    /**
     * Shows the big window in the middle of the screen; a touch outside it reaches it as
     * ACTION_OUTSIDE.
     */
    public static void createBigWindow(Context context) {
        if (bigWindow != null) return;
        bigWindow = new FloatWindowBigView(context);
        LayoutParams params = overlayParams(FloatWindowBigView.viewWidth, FloatWindowBigView.viewHeight);
        params.gravity = Gravity.CENTER;
        params.flags |= LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        getWindowManager(context).addView(bigWindow, params);
    }

    public static void removeBigWindow(Context context) {
        if (bigWindow == null) return;
        getWindowManager(context).removeView(bigWindow);
        bigWindow = null;
    }

    /**
     * Hides the big window without removing it, so it is not in a screenshot.
     */
    public static void hideBigView() {
        if (bigWindow != null) {
            bigWindow.setVisibility(View.GONE);
        }
    }

    public static boolean isWindowShowing() {
        return smallWindow != null || bigWindow != null;
    }

    public static boolean isSmallWindowShowing() {
        return smallWindow != null;
    }

    private static LayoutParams overlayParams(int width, int height) {
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? LayoutParams.TYPE_APPLICATION_OVERLAY : LayoutParams.TYPE_PHONE;
        return new LayoutParams(width, height, type,
                LayoutParams.FLAG_NOT_TOUCH_MODAL | LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.RGBA_8888);
    }

    private static WindowManager getWindowManager(Context context) {
        return (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
    }
}
