/*
 * Checks SettingActivity under Robolectric. The quality and bitrate popups must store their choice
 * in the "setting" preferences and show it, and a relaunched activity must read both back. The
 * voice switch starts on and stores off when clicked, the about row starts AboutActivity, and back
 * finishes the screen. setUp marks external storage as mounted before launching, because the
 * storage line is asserted.
 */
package com.ixdetro.screenrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    private SettingActivity activity;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // Storage is mounted before the build, so the storage text starts with the remaining-space
        // prefix that the first test checks.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        prefs = activity.getSharedPreferences("setting", Context.MODE_PRIVATE);
    }

    @Test
    public void popupsStoreQualityAndRateAndRelaunchShowsThem() {
        assertTrue(text(activity, R.id.text_storage).startsWith("内存剩余"));
        activity.findViewById(R.id.layout_click_setting_quality).performClick();
        // The popup is reached through the application shadow's latest PopupWindow, because its
        // views are not in the activity's own window.
        popup().getContentView().findViewById(R.id.text_click_360P).performClick();
        assertEquals("流畅", prefs.getString("quality", null));
        assertEquals("流畅", text(activity, R.id.text_setting_quality));
        activity.findViewById(R.id.layout_click_setting_bitrate).performClick();
        PopupWindow rate = popup();
        rate.getContentView().findViewById(R.id.text_click_12Mbps).performClick();
        assertEquals("12Mbps", prefs.getString("rate", null));
        assertEquals("12Mbps", text(activity, R.id.text_setting_rate));
        // The close button is clicked on the rate popup kept above, because popup() returns
        // whichever popup was shown last.
        rate.getContentView().findViewById(R.id.img_click_close_rate).performClick();
        assertFalse(rate.isShowing());
        // A second activity reading the same preferences must show both stored labels without any
        // clicks.
        SettingActivity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals("流畅", text(again, R.id.text_setting_quality));
        assertEquals("12Mbps", text(again, R.id.text_setting_rate));
    }

    @Test
    public void voiceSwitchAboutAndBack() {
        Switch voice = activity.findViewById(R.id.switch_setting_voice);
        assertTrue(voice.isChecked());
        voice.performClick();
        // The key defaults to true here, so reading false proves that the click wrote it.
        assertFalse(prefs.getBoolean("voice", true));
        activity.findViewById(R.id.layout_click_setting_about).performClick();
        assertEquals(AboutActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.img_click_setting_back).performClick();
        assertTrue(activity.isFinishing());
    }

    private static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private static String text(SettingActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
