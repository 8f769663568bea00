package com.ixdetro.screenrecorder.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.ixdetro.screenrecorder.R;
import com.ixdetro.screenrecorder.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {

    @Test
    public void recordCountsDownAndShowsTimer() throws Exception {
        TestApp app = new TestApp();
        app.answerConsent(Activity.RESULT_OK);
        app.runServices();
        app.activity.findViewById(R.id.img_click_startrecord).performClick();
        app.idle();
        app.answerConsent(Activity.RESULT_OK);
        RecorderService service = app.runServices();
        assertNotNull(service);
        assertEquals(RecorderService.RecordStatus.RECORDING, RecorderService.currentRecordStatus);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        app.clock.advanceTimeBy(3, TimeUnit.SECONDS);
        app.idle();
        TextView timer = app.activity.findViewById(R.id.timer);
        assertEquals("00:01", timer.getText().toString());
        Thread.sleep(500);
        System.out.println(Arrays.toString(TestApp.saveDir().list()));
        app.activity.findViewById(R.id.layout_click_recording_stop).performClick();
        app.idle();
        app.runServices();
        System.out.println(Arrays.toString(TestApp.saveDir().list()));
        assertEquals(RecorderService.RecordStatus.Init, RecorderService.currentRecordStatus);
        assertNotNull(app.activity.findViewById(R.id.img_click_startrecord));
    }
}
