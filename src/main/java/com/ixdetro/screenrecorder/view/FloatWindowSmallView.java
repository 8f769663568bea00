/*
 * Draws the small overlay window and moves it with the finger. On ACTION_DOWN it records the raw
 * touch point and the window's x and y. Each ACTION_MOVE sets the window to that start plus the
 * finger's offset and pushes the change through WindowManager. An ACTION_UP within the touch slop
 * counts as a tap, which swaps the small window for the big one through MyWindowManager. setParams
 * must be called before the first touch, because the handler reads and writes mParams. Two static
 * helpers check and request the permission to draw over other apps.
 */
package com.ixdetro.screenrecorder.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdetro.screenrecorder.R;
import com.ixdetro.screenrecorder.manager.MyWindowManager;

/**
 * The small floating window: dragging moves it, a tap opens the big window. Its widgets are
 * static so the recorder can switch its images, and each new instance overwrites them.
 */
public class FloatWindowSmallView extends FrameLayout {
    public static ImageView img_float_smallbac;
    public static TextView text_float_countdowntimer;
    public static ImageView img_float_redpoint;

    private final WindowManager windowManager;
    /**
     * This is the same LayoutParams object that MyWindowManager keeps, so a position written here
     * is still used when the window is removed and created again.
     */
    private WindowManager.LayoutParams mParams;
    private float xDownInScreen;
    private float yDownInScreen;
    private int xDownWindow;
    private int yDownWindow;

    public FloatWindowSmallView(Context context) {
        super(context);
        windowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        LayoutInflater.from(context).inflate(R.layout.floating_small, this);
        img_float_smallbac = findViewById(R.id.img_float_smallbac);
        text_float_countdowntimer = findViewById(R.id.text_float_countdowntimer);
        img_float_redpoint = findViewById(R.id.img_float_redpoint);
    }

    public void setParams(WindowManager.LayoutParams params) {
        mParams = params;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // These offsets are computed before the switch for every action; on ACTION_DOWN they use
        // the previous gesture's start point and are ignored.
        float dx = event.getRawX() - xDownInScreen;
        float dy = event.getRawY() - yDownInScreen;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                xDownInScreen = event.getRawX();
                yDownInScreen = event.getRawY();
                xDownWindow = mParams.x;
                yDownWindow = mParams.y;
                break;
            case MotionEvent.ACTION_MOVE:
                // The offset is measured from the down position, not from the last move, so the
                // (int) truncation never builds up: a 30.7 px drag puts the window 30 px from
                // where it started.
                mParams.x = xDownWindow + (int) dx;
                mParams.y = yDownWindow + (int) dy;
                windowManager.updateViewLayout(this, mParams);
                break;
            case MotionEvent.ACTION_UP:
                // Barely moved: a tap.
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                // dx and dy are measured from the down point, so a drag that ends near where it
                // began also counts as a tap.
                if (Math.abs(dx) <= slop && Math.abs(dy) <= slop) {
                    // Removing first clears the static smallWindow, so isSmallWindowShowing
                    // returns false while the big window is shown.
                    MyWindowManager.removeSmallWindow(getContext());
                    MyWindowManager.createBigWindow(getContext());
                }
                break;
        }
        // Every event is consumed, so the MOVE and UP events of the gesture keep coming to this
        // view.
        return true;
    }

    /**
     * Whether this app may draw over other apps.
     */
    public static boolean isAppOpsOn(Context context) {
        // Before Android M the overlay permission is granted at install, so only newer versions
        // ask Settings.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    /**
     * Opens the system's overlay-permission screen for this app.
     */
    public static void openOpsSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()));
        // NEW_TASK lets a context that is not an Activity, such as a service, start this screen.
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
