/*
 * Robolectric tests for the floating-window feature: the main screen's switch, the
 * overlay-permission dialog shown when overlays are not allowed, and touches on the small and big
 * float windows. Each test builds the app through launch, which fixes the overlay answer first.
 * The service only adds a window once runServices runs it, so tests click the switch and then call
 * runServices before looking at windows. Window checks go through windows, and saved settings
 * through prefs.
 */
package com.ixdetro.screenrecorder.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Switch;

import com.ixdetro.screenrecorder.MainActivity;
import com.ixdetro.screenrecorder.R;
import com.ixdetro.screenrecorder.TestApp;
import com.ixdetro.screenrecorder.service.FloatWindowService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FloatWindowTest {

    /**
     * Filters a copy of the window manager's view list down to the two float view types, so
     * activity and dialog windows never count toward the sizes asserted below.
     */
    private static List<View> windows() {
        ShadowWindowManagerImpl wm = Shadow.extract(TestApp.app().getSystemService(Context.WINDOW_SERVICE));
        List<View> views = new ArrayList<>(wm.getViews());
        views.removeIf(v -> !(v instanceof FloatWindowSmallView || v instanceof FloatWindowBigView));
        return views;
    }

    /**
     * The tests read the keys showFloat and voice from this store.
     */
    private static SharedPreferences prefs() {
        return TestApp.app().getSharedPreferences("setting", Context.MODE_PRIVATE);
    }

    /**
     * Sets whether overlays may be drawn before the app exists, then answers its consent request
     * with RESULT_CANCELED.
     */
    private static TestApp launch(boolean canDrawOverlays) {
        ShadowSettings.setCanDrawOverlays(canDrawOverlays);
        TestApp app = new TestApp();
        app.answerConsent(Activity.RESULT_CANCELED);
        return app;
    }

    /**
     * Down time, event time and meta state are all 0. The event goes straight to the view, so no
     * window hit-testing takes place.
     */
    private static void touch(View v, int action, float x, float y) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /**
     * A down and an up at the same point with no move between them count as a tap. After
     * runServices the small view is the only float window, which is why index 0 is used.
     */
    private static TestApp openBigWindow() {
        TestApp app = launch(true);
        app.activity.findViewById(R.id.switch_floating).performClick();
        app.runServices();
        View small = windows().get(0);
        touch(small, MotionEvent.ACTION_DOWN, 100, 100);
        touch(small, MotionEvent.ACTION_UP, 100, 100);
        return app;
    }

    @Test
    public void switchShowsAndRemovesSmallWindow() {
        TestApp app = launch(true);
        Switch sw = app.activity.findViewById(R.id.switch_floating);
        // The click only queues the service start; the window count is checked after runServices.
        sw.performClick();
        assertEquals(FloatWindowService.class.getName(),
                shadowOf(TestApp.app()).peekNextStartedService().getComponent().getClassName());
        app.runServices();
        assertEquals(1, windows().size());
        assertTrue(windows().get(0) instanceof FloatWindowSmallView);
        assertTrue(prefs().getBoolean("showFloat", false));

        // Unchecking removes the window at once, with no runServices call, and also stops the
        // service.
        sw.performClick();
        assertTrue(windows().isEmpty());
        assertEquals(FloatWindowService.class.getName(),
                shadowOf(TestApp.app()).getNextStoppedService().getComponent().getClassName());
        assertFalse(prefs().getBoolean("showFloat", true));
    }

    @Test
    public void savedShowFloatShowsSmallWindowOnLaunch() {
        // Committed before launch, so the stored true is already there when the activity is
        // created.
        prefs().edit().putBoolean("showFloat", true).commit();
        TestApp app = launch(true);
        assertTrue(((Switch) app.activity.findViewById(R.id.switch_floating)).isChecked());
        app.runServices();
        assertEquals(1, windows().size());
        assertTrue(windows().get(0) instanceof FloatWindowSmallView);
    }

    @Test
    public void cancelPermissionDialogUnchecksSwitch() {
        // Without overlay permission the click shows a dialog instead of starting the service.
        TestApp app = launch(false);
        Switch sw = app.activity.findViewById(R.id.switch_floating);
        sw.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.text_click_cancel_fl_dia).performClick();
        assertFalse(sw.isChecked());
        assertFalse(prefs().getBoolean("showFloat", true));
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(TestApp.app()).getNextStartedService());
    }

    @Test
    public void confirmPermissionDialogOpensOverlaySettings() {
        TestApp app = launch(false);
        app.activity.findViewById(R.id.switch_floating).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.text_click_sure_fl_dia).performClick();
        Intent intent = shadowOf(TestApp.app()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, intent.getAction());
        // The data is "package:" followed by the app's package name.
        assertEquals("package:com.ixdetro.screenrecorder", intent.getDataString());
    }

    @Test
    public void tapOnSmallWindowOpensBigWindow() {
        openBigWindow();
        assertEquals(1, windows().size());
        assertTrue(windows().get(0) instanceof FloatWindowBigView);
    }

    @Test
    public void dragMovesSmallWindow() {
        TestApp app = launch(true);
        app.activity.findViewById(R.id.switch_floating).performClick();
        app.runServices();
        View small = windows().get(0);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) small.getLayoutParams();
        // Keeps the starting position so the drag's offset can be checked.
        int x = params.x, y = params.y;
        touch(small, MotionEvent.ACTION_DOWN, 100, 100);
        // Moving from (100,100) to (300,300) is a shift of 200 on each axis, so x and y are each
        // expected to grow by exactly 200.
        touch(small, MotionEvent.ACTION_MOVE, 300, 300);
        touch(small, MotionEvent.ACTION_UP, 300, 300);
        params = (WindowManager.LayoutParams) small.getLayoutParams();
        assertEquals(x + 200, params.x);
        assertEquals(y + 200, params.y);
        assertEquals(1, windows().size());
        // Identity check: a drag must keep the same small view and must not open the big one.
        assertTrue(windows().get(0) == small);
    }

    @Test
    public void voiceButtonTurnsSoundOff() {
        openBigWindow();
        windows().get(0).findViewById(R.id.layout_click_float_voice).performClick();
        assertFalse(prefs().getBoolean("voice", true));
        // With sound off, the big view's static voice image must have been loaded from
        // R.mipmap.btn.
        assertEquals(R.mipmap.btn,
                shadowOf(FloatWindowBigView.img_float_voice.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void homeButtonOpensMainActivity() {
        openBigWindow();
        windows().get(0).findViewById(R.id.layout_click_float_home).performClick();
        Intent intent = shadowOf(TestApp.app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // Tested as a bitmask, because other flags may be set alongside FLAG_ACTIVITY_NEW_TASK.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void startButtonShowsRunningViewAndRedPoint() {
        TestApp app = openBigWindow();
        windows().get(0).findViewById(R.id.layout_click_float_startrecord).performClick();
        // Lets posted work run before the activity's views are checked.
        app.idle();
        assertNotNull(app.activity.findViewById(R.id.timer));
        // The start button's view is expected to be gone once the timer is shown.
        assertNull(app.activity.findViewById(R.id.img_click_startrecord));
        assertEquals(1, windows().size());
        View small = windows().get(0);
        assertTrue(small instanceof FloatWindowSmallView);
        assertEquals(View.VISIBLE, small.findViewById(R.id.img_float_redpoint).getVisibility());
    }

    @Test
    public void touchOutsideCollapsesBigWindow() {
        openBigWindow();
        // An ACTION_OUTSIDE event is enough to collapse the big window back to the small one; its
        // coordinates are not used for hit-testing.
        touch(windows().get(0), MotionEvent.ACTION_OUTSIDE, 0, 0);
        assertEquals(1, windows().size());
        assertTrue(windows().get(0) instanceof FloatWindowSmallView);
    }
}
