package com.ixdetro.screenrecorder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaFormat;
import android.os.Environment;

import com.ixdetro.screenrecorder.manager.MyWindowManager;
import com.ixdetro.screenrecorder.service.FloatWindowService;
import com.ixdetro.screenrecorder.service.RecorderService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

/**
 * Starts the app as its launcher does and plays the device's part: it hands the started services
 * their intents and answers the capture-consent screen. The timer runs on {@link #clock}.
 */
public class TestApp {
    public final TestScheduler clock = new TestScheduler();
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    private ServiceController<RecorderService> recorder;
    private ServiceController<FloatWindowService> floatWindow;

    public TestApp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The app's statics outlive a test: start each one from a fresh install's state.
        RecorderService.currentRecordStatus = RecorderService.RecordStatus.Init;
        RecorderService.isCount = false;
        ReflectionHelpers.setStaticField(MyWindowManager.class, "smallWindow", null);
        ReflectionHelpers.setStaticField(MyWindowManager.class, "bigWindow", null);
        ReflectionHelpers.setStaticField(MyWindowManager.class, "smallWindowParams", null);
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        // The device's AAC encoder takes the KEY_MAX_INPUT_SIZE (10000) that AacEncode asks for;
        // Robolectric's takes 512 bytes. It stands in by passing the PCM through as the frame.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC,
                new ShadowMediaCodec.CodecConfig(10000, 10000, (in, out) -> out.put(in)));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static File saveDir() {
        return new File(RecorderService.setSaveDirectory());
    }

    public void idle() {
        ShadowLooper.idleMainLooper();
    }

    /**
     * Answers the oldest unanswered capture-consent request with resultCode.
     */
    public void answerConsent(int resultCode) {
        ShadowActivity shadow = shadowOf(activity);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, resultCode,
                resultCode == Activity.RESULT_OK ? new Intent() : null);
        idle();
    }

    /**
     * Delivers every intent started for the app's services, as the system would, and idles.
     */
    public RecorderService runServices() {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(RecorderService.class.getName())) {
                if (recorder == null) recorder = Robolectric.buildService(RecorderService.class).create();
                recorder.withIntent(intent).startCommand(0, 1);
            } else {
                if (floatWindow == null) floatWindow = Robolectric.buildService(FloatWindowService.class).create();
                floatWindow.withIntent(intent).startCommand(0, 1);
            }
            idle();
        }
        return recorder == null ? null : recorder.get();
    }
}
