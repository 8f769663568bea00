/*
 * Drives MainActivity through TestApp under Robolectric. It checks tab switching, what the answer
 * to the capture-consent request starts, and the orientation choice kept in the "setting"
 * preferences across a relaunch. Each test builds a fresh TestApp, which resets the app's statics
 * before the activity starts.
 */
package com.ixdetro.screenrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixdetro.screenrecorder.service.RecorderService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startShowsRecordTabAndSwitchesTabs() {
        TestApp app = new TestApp();
        MainActivity a = app.activity;
        // Prints the visible texts of the first screen to the test log and asserts nothing.
        System.out.println("First screen: " + texts(a.getWindow().getDecorView()));
        assertTrue(a.findViewById(R.id.img_click_startrecord).isShown());
        a.findViewById(R.id.tab_video).performClick();
        app.idle();
        assertTrue(a.findViewById(R.id.btn_choose_video).isShown());
        assertFalse(a.findViewById(R.id.img_click_startrecord).isShown());
        a.findViewById(R.id.tab_record).performClick();
        app.idle();
        assertTrue(a.findViewById(R.id.img_click_startrecord).isShown());
        // The record tab removes the VideoFragment, so its button is gone from the view hierarchy
        // rather than only hidden.
        assertNull(a.findViewById(R.id.btn_choose_video));
    }

    @Test
    public void grantedConsentReachesRecorderServiceAsInit() {
        TestApp app = new TestApp();
        app.answerConsent(Activity.RESULT_OK);
        // peek leaves the intent in the queue, so runServices below can still deliver it to the
        // service.
        Intent started = shadowOf(TestApp.app()).peekNextStartedService();
        assertEquals(RecorderService.class.getName(), started.getComponent().getClassName());
        assertEquals("init", started.getAction());
        assertNotNull(started.getParcelableExtra("recorder_intent_dataImg"));
        assertEquals(Activity.RESULT_OK, started.getIntExtra("recorder_intent_resultImg", 0));
        // runServices returns null unless a RecorderService intent was actually delivered and the
        // service was built.
        assertNotNull(app.runServices());
    }

    @Test
    public void deniedConsentStartsNoService() {
        TestApp app = new TestApp();
        app.answerConsent(Activity.RESULT_CANCELED);
        // A canceled consent must leave the queue of started services empty.
        assertNull(shadowOf(TestApp.app()).getNextStartedService());
    }

    @Test
    public void orientationChoiceIsStoredAndReadBackOnRelaunch() {
        TestApp app = new TestApp();
        View hor = app.activity.findViewById(R.id.layout_click_hor);
        View ver = app.activity.findViewById(R.id.layout_click_ver);
        // Vertical is the default choice, and only the chosen layout carries a background.
        assertNotNull(ver.getBackground());
        assertNull(hor.getBackground());
        hor.performClick();
        // Choosing horizontal stores true under "or", which the relaunch below reads back.
        assertTrue(TestApp.app().getSharedPreferences("setting", Context.MODE_PRIVATE).getBoolean("or", false));
        assertNotNull(hor.getBackground());
        assertNull(ver.getBackground());
        // The first activity is taken fully to destroyed before the relaunch, so the choice can
        // reach the new instance only through the stored preference.
        app.controller.pause().stop().destroy();
        TestApp again = new TestApp();
        assertNotNull(again.activity.findViewById(R.id.layout_click_hor).getBackground());
        assertNull(again.activity.findViewById(R.id.layout_click_ver).getBackground());
    }

    private static String texts(View v) {
        // Hidden subtrees and empty text views add nothing; a text view is a leaf and appears as
        // its text in brackets, and groups join their children in order.
        if (!v.isShown()) return "";
        if (v instanceof TextView) return ((TextView) v).length() == 0 ? "" : "[" + ((TextView) v).getText() + "] ";
        StringBuilder s = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s.append(texts(((ViewGroup) v).getChildAt(i)));
        return s.toString();
    }
}
