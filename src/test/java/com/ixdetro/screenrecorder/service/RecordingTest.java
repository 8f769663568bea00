/*
 * Drives the screen recorder end to end under Robolectric. Taps on the main activity and the
 * floating windows, and package-scoped broadcasts, reach RecorderService, and the tests then check
 * its static status, the views, the foreground notification, the toasts and the files on disk.
 * Each test builds a fresh TestApp, which supplies the activity, the consent answers, a clock and
 * the step that runs started services. Recording begins only after consent, a three-second
 * countdown and a background thread that sets isAudioRecording, which is why startRecording polls
 * that field. The status and the floating views are static, so a test that left a recording
 * running would carry it into the next; most tests therefore end with a stop.
 */
package com.ixdetro.screenrecorder.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.hardware.display.DisplayManager;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ixdetro.screenrecorder.MainActivity;
import com.ixdetro.screenrecorder.R;
import com.ixdetro.screenrecorder.TestApp;
import com.ixdetro.screenrecorder.manager.MyWindowManager;
import com.ixdetro.screenrecorder.view.FloatWindowBigView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    /**
     * The whole content of the video file and its single track sample. The mixing test expects the
     * output to be these 8 bytes followed by AUDIO_SAMPLE.
     */
    private static final byte[] VIDEO_SAMPLE = {0, 0, 0, 1, 0x65, 1, 2, 3};
    /**
     * The 7-byte sample registered for the microphone's .aac file. The AAC track's format, not
     * these bytes, is what lets a mixer be built.
     */
    private static final byte[] AUDIO_SAMPLE = {(byte) 0xFF, (byte) 0xF9, 0x50, (byte) 0x80, 1, 2, 3};

    /** Taps start and grants the recording's consent: the countdown begins. */
    private RecorderService beginCountdown(TestApp app) {
        app.activity.findViewById(R.id.img_click_startrecord).performClick();
        app.idle();
        app.answerConsent(Activity.RESULT_OK);
        // Returns whatever runServices reports; refusedConsentRecordsNothing expects null there
        // when consent was refused.
        return app.runServices();
    }

    /** Grants the start's consent, taps start, grants the recording's consent, counts down. */
    private RecorderService startRecording(TestApp app) throws InterruptedException {
        RecorderService service = beginCountdown(app);
        // Moves the main looper past the 3 s countdown, then TestApp's clock by 2 s, and idles so
        // that whatever both delays posted has run.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        app.clock.advanceTimeBy(2, TimeUnit.SECONDS);
        app.idle();
        // The recorder and the microphone start on a thread of their own after the countdown.
        for (int i = 0; i < 500 && !(boolean) ReflectionHelpers.getField(service, "isAudioRecording"); i++) {
            Thread.sleep(10);
        }
        return service;
    }

    /** What the device's encoder and extractor would hold: a video and the microphone's AAC. */
    private File[] deviceRecorded() throws Exception {
        // The test writes VIDEO_SAMPLE to the service's video path itself and registers it as a
        // 720x1440 AVC track, so a mixer has a video to read.
        File video = new File(RecorderService.VIDEOSAVEPATH);
        Files.write(video.toPath(), VIDEO_SAMPLE);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(video.getPath()),
                MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 720, 1440), VIDEO_SAMPLE);
        // Takes the first .aac file the service created in the save directory. This fails if there
        // is none, so it must follow startRecording.
        File audio = TestApp.saveDir().listFiles((dir, name) -> name.endsWith(".aac"))[0];
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(audio.getPath()),
                MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2), AUDIO_SAMPLE);
        return new File[]{video, audio};
    }

    /**
     * Taps the activity's stop control, then idles and runs services so the stop and its saving
     * steps finish before anything is asserted.
     */
    private void stop(TestApp app) {
        app.activity.findViewById(R.id.layout_click_recording_stop).performClick();
        app.idle();
        app.runServices();
    }

    @Test
    public void recordCountsDownThenShowsTimerAndNotification() throws Exception {
        // The default zone is JVM-wide, so it is saved here and restored in finally to keep it
        // from leaking into other tests.
        TimeZone zone = TimeZone.getDefault();
        // A zone whose offset is not a whole hour: the timer shows a duration, not a clock time.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            recordAndCheckTimerAndNotification();
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    private void recordAndCheckTimerAndNotification() throws Exception {
        TestApp app = new TestApp();
        RecorderService service = startRecording(app);
        assertEquals(RecorderService.RecordStatus.RECORDING, RecorderService.currentRecordStatus);
        assertFalse(RecorderService.isCount);
        // Right after the countdown the timer reads 00:00. After 75 s on TestApp's clock it reads
        // 01:15, as minutes and seconds.
        assertEquals("00:00", ((TextView) app.activity.findViewById(R.id.timer)).getText().toString());
        assertEquals(View.VISIBLE, app.activity.findViewById(R.id.layout_click_recording_stop).getVisibility());
        app.clock.advanceTimeBy(75, TimeUnit.SECONDS);
        app.idle();
        assertEquals("01:15", ((TextView) app.activity.findViewById(R.id.timer)).getText().toString());

        // Inflates the last foreground notification's RemoteViews into a throwaway frame so its
        // five control ids can be looked up.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        View controls = notification.contentView.apply(app.activity, new FrameLayout(app.activity));
        for (int id : new int[]{R.id.img_click_not_stop, R.id.img_click_not_start, R.id.img_click_not_voice,
                R.id.img_click_not_screenshot, R.id.img_click_not_home}) {
            assertNotNull(controls.findViewById(id));
        }
        stop(app);
    }

    @Test
    public void pauseAndResumeFromTheRecordTab() throws Exception {
        TestApp app = new TestApp();
        startRecording(app);
        // The same button pauses and, tapped again, resumes; runServices delivers each resulting
        // command to the service.
        app.activity.findViewById(R.id.img_click_pauserecord).performClick();
        app.runServices();
        assertEquals(RecorderService.RecordStatus.PAUSE, RecorderService.currentRecordStatus);
        assertEquals("暂停中", ((TextView) app.activity.findViewById(R.id.text_recordstate)).getText().toString());
        // While paused, the stop control is hidden, and ten seconds on the clock leave the timer
        // at 00:00.
        assertEquals(View.INVISIBLE, app.activity.findViewById(R.id.layout_click_recording_stop).getVisibility());
        app.clock.advanceTimeBy(10, TimeUnit.SECONDS);
        app.idle();
        assertEquals("00:00", ((TextView) app.activity.findViewById(R.id.timer)).getText().toString());

        app.activity.findViewById(R.id.img_click_pauserecord).performClick();
        app.runServices();
        assertEquals(RecorderService.RecordStatus.RECORDING, RecorderService.currentRecordStatus);
        assertEquals("录制中", ((TextView) app.activity.findViewById(R.id.text_recordstate)).getText().toString());
        app.clock.advanceTimeBy(1, TimeUnit.SECONDS);
        app.idle();
        // One second after resuming the timer reads 00:02, so the ten paused seconds are left out
        // of the count.
        assertEquals("00:02", ((TextView) app.activity.findViewById(R.id.timer)).getText().toString());
        stop(app);
    }

    @Test
    public void stopWithVoiceMixesIntoANewFileAndDeletesBothInputs() throws Exception {
        TestApp app = new TestApp();
        startRecording(app);
        // deviceRecorded needs the .aac file that startRecording created, so this order is
        // required.
        File[] inputs = deviceRecorded();
        // Names have one-second resolution, and a real recording outlasts its 3 s countdown.
        Thread.sleep(1000);
        stop(app);
        assertEquals(RecorderService.RecordStatus.Init, RecorderService.currentRecordStatus);
        // Once mixed, both inputs are deleted. SAVEPATH then names a new file that matches eight
        // digits, an underscore, six digits and .mp4.
        assertFalse(inputs[0].exists());
        assertFalse(inputs[1].exists());
        File mixed = new File(RecorderService.SAVEPATH);
        assertTrue(mixed.getName().matches("\\d{8}_\\d{6}\\.mp4"));
        // Expected content is VIDEO_SAMPLE then AUDIO_SAMPLE, 8 + 7 = 15 bytes, in the order the
        // mixer wrote the tracks.
        byte[] both = new byte[VIDEO_SAMPLE.length + AUDIO_SAMPLE.length];
        System.arraycopy(VIDEO_SAMPLE, 0, both, 0, VIDEO_SAMPLE.length);
        System.arraycopy(AUDIO_SAMPLE, 0, both, VIDEO_SAMPLE.length, AUDIO_SAMPLE.length);
        assertArrayEquals(both, Files.readAllBytes(mixed.toPath()));
        // Finding the start button again shows the activity is back on its idle layout; the toast
        // holds the completion text.
        assertNotNull(app.activity.findViewById(R.id.img_click_startrecord));
        assertEquals("录制完成！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void stopWithoutAMixerKeepsAndIndexesTheVideo() throws Exception {
        TestApp app = new TestApp();
        RecorderService service = startRecording(app);
        // The microphone wrote no audio track, so there is nothing to mix.
        File video = new File(RecorderService.VIDEOSAVEPATH);
        Files.write(video.toPath(), VIDEO_SAMPLE);
        stop(app);
        // Without a mixer, SAVEPATH is the video path itself, the file stays, the recorder field
        // is cleared to null, and the path is handed to the media scanner.
        assertEquals(video.getPath(), RecorderService.SAVEPATH);
        assertTrue(video.exists());
        assertNull(ReflectionHelpers.getField(service, "mMediaRecorder"));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(video.getPath()));
    }

    @Test
    public void pauseDuringTheCountdownIsIgnored() throws Exception {
        TestApp app = new TestApp();
        beginCountdown(app);
        openBigWindow();
        // A pause tap from the big window before the countdown ends is dropped, and the status
        // stays RECORDING rather than PAUSE.
        bigWindowView(R.id.layout_click_float_startrecord).performClick();
        app.runServices();
        assertEquals(RecorderService.RecordStatus.RECORDING, RecorderService.currentRecordStatus);
        stop(app);
    }

    @Test
    public void stopDuringTheCountdownStartsNoRecording() throws Exception {
        TestApp app = new TestApp();
        RecorderService service = beginCountdown(app);
        // The recorder is taken before the stop, because stopping can null the field, as
        // stopWithoutAMixerKeepsAndIndexesTheVideo shows.
        ShadowMediaRecorder recorder = shadowOf((MediaRecorder) ReflectionHelpers.getField(service, "mMediaRecorder"));
        openBigWindow();
        bigWindowView(R.id.layout_click_float_stoprecord).performClick();
        app.idle();
        app.runServices();
        assertEquals(RecorderService.RecordStatus.Init, RecorderService.currentRecordStatus);
        // Runs the looper past where the countdown would have ended and waits 200 ms for the
        // background thread, then checks that neither the recorder nor the microphone started.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        Thread.sleep(200);
        assertFalse(recorder.getState() == ShadowMediaRecorder.STATE_RECORDING);
        assertFalse((boolean) ReflectionHelpers.getField(service, "isAudioRecording"));
    }

    @Test
    public void projectionEndedByTheSystemStopsTheRecording() throws Exception {
        TestApp app = new TestApp();
        RecorderService service = startRecording(app);
        // Calls the projection callback's onStop directly, as the system would on ending the
        // projection. The service must then return to Init, stop audio, drop its foreground
        // notification and put the activity back on its start layout.
        ReflectionHelpers.<MediaProjection.Callback>getField(service, "mMediaProjectionCallback").onStop();
        app.idle();
        app.runServices();
        assertEquals(RecorderService.RecordStatus.Init, RecorderService.currentRecordStatus);
        assertFalse((boolean) ReflectionHelpers.getField(service, "isAudioRecording"));
        assertNull(shadowOf(service).getLastForegroundNotification());
        assertNotNull(app.activity.findViewById(R.id.img_click_startrecord));
    }

    @Test
    public void stopWithoutVoiceKeepsTheVideoAndDropsTheAudio() throws Exception {
        TestApp app = new TestApp();
        // Voice is switched off in the setting preferences before recording starts. With it off,
        // the stop keeps the video as SAVEPATH and deletes the audio file instead of mixing.
        TestApp.app().getSharedPreferences("setting", Context.MODE_PRIVATE).edit().putBoolean("voice", false).commit();
        startRecording(app);
        File[] inputs = deviceRecorded();
        stop(app);
        assertEquals(inputs[0].getPath(), RecorderService.SAVEPATH);
        assertTrue(inputs[0].exists());
        assertFalse(inputs[1].exists());
    }

    @Test
    public void recorderUsesTheChosenQualityRateAndOrientation() throws Exception {
        // Written before the TestApp is built. With quality 标清 and or set to true the recorder is
        // expected at 960 by 480, and the 2Mbps rate as 2 * 1024 * 1024 = 2097152 bit/s.
        TestApp.app().getSharedPreferences("setting", Context.MODE_PRIVATE).edit()
                .putString("quality", "标清").putString("rate", "2Mbps").putBoolean("or", true).commit();
        TestApp app = new TestApp();
        RecorderService service = startRecording(app);
        ShadowMediaRecorder recorder = shadowOf((MediaRecorder) ReflectionHelpers.getField(service, "mMediaRecorder"));
        assertEquals(960, recorder.getVideoWidth());
        assertEquals(480, recorder.getVideoHeight());
        assertEquals(2 * 1024 * 1024, recorder.getVideoEncodingBitRate());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        stop(app);
    }

    @Test
    public void floatingWindowPausesResumesAndStops() throws Exception {
        TestApp app = new TestApp();
        startRecording(app);
        // openBigWindow runs before each tap. The second time, while paused, the start label must
        // show the resume text.
        openBigWindow();
        bigWindowView(R.id.layout_click_float_startrecord).performClick();
        app.runServices();
        assertEquals(RecorderService.RecordStatus.PAUSE, RecorderService.currentRecordStatus);
        openBigWindow();
        assertEquals("恢复", FloatWindowBigView.text_float_start.getText().toString());
        bigWindowView(R.id.layout_click_float_startrecord).performClick();
        app.runServices();
        assertEquals(RecorderService.RecordStatus.RECORDING, RecorderService.currentRecordStatus);
        openBigWindow();
        bigWindowView(R.id.layout_click_float_stoprecord).performClick();
        app.idle();
        app.runServices();
        assertEquals(RecorderService.RecordStatus.Init, RecorderService.currentRecordStatus);
        assertNotNull(app.activity.findViewById(R.id.img_click_startrecord));
    }

    @Test
    public void floatingStopBelowNougatStopsTheRecording() throws Exception {
        TestApp app = new TestApp();
        startRecording(app);
        openBigWindow();
        // Reports M, below Nougat, only for the tap. SDK_INT is restored in finally because it is
        // a static field shared by every test.
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.M);
        try {
            bigWindowView(R.id.layout_click_float_stoprecord).performClick();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        app.idle();
        app.runServices();
        assertEquals(RecorderService.RecordStatus.Init, RecorderService.currentRecordStatus);
    }

    /** As a tap on the small window does. */
    private static void openBigWindow() {
        MyWindowManager.removeSmallWindow(TestApp.app());
        MyWindowManager.createBigWindow(TestApp.app());
    }

    @Test
    public void refusedConsentRecordsNothing() throws Exception {
        TestApp app = new TestApp();
        app.activity.findViewById(R.id.img_click_startrecord).performClick();
        app.idle();
        app.answerConsent(Activity.RESULT_CANCELED);
        assertNull(app.runServices());
        // Refusal yields no service, a toast with the permission request, and a status still at
        // Init.
        assertEquals("请添加录屏权限", ShadowToast.getTextOfLatestToast());
        assertEquals(RecorderService.RecordStatus.Init, RecorderService.currentRecordStatus);
    }

    @Test
    public void screenshotsFromTheFloatingWindowOnlyWhileIdle() throws Exception {
        TestApp app = new TestApp();
        // Consent is answered without tapping start, so no recording runs and the floating
        // screenshot is allowed.
        app.answerConsent(Activity.RESULT_OK);
        app.runServices();
        MyWindowManager.createBigWindow(TestApp.app());
        bigWindowView(R.id.layout_click_float_screenshot).performClick();
        app.runServices();
        // 200 ms on the main looper let the capture and the save finish. The result is exactly one
        // non-empty .jpg, and the small window is back.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        File[] shots = TestApp.saveDir().listFiles((dir, name) -> name.endsWith(".jpg"));
        assertEquals(1, shots.length);
        assertTrue(shots[0].length() > 0);
        assertEquals("截图完成！", ShadowToast.getTextOfLatestToast());
        assertTrue(MyWindowManager.isSmallWindowShowing());
        // The whole screen, unscaled, and the capture ends with the screenshot.
        DisplayMetrics screen = new DisplayMetrics();
        ((WindowManager) TestApp.app().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(screen);
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(shots[0].getPath(), size);
        assertEquals(screen.widthPixels, size.outWidth);
        assertEquals(screen.heightPixels, size.outHeight);
        DisplayManager displays = (DisplayManager) TestApp.app().getSystemService(Context.DISPLAY_SERVICE);
        assertEquals(1, displays.getDisplays().length);

        // The service stopped itself after saving; the system starts a new one for the next.
        assertTrue(shots[0].delete());
        // A freshly built service given the screenShot intent directly must save another shot; the
        // count is one because the first was deleted.
        Robolectric.buildService(RecorderService.class).create().withIntent(new Intent("screenShot")).startCommand(0, 1);
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals(1, TestApp.saveDir().listFiles((dir, name) -> name.endsWith(".jpg")).length);
        assertEquals(1, displays.getDisplays().length);

        startRecording(app);
        openBigWindow();
        // While recording, the same tap only shows the refusal toast.
        bigWindowView(R.id.layout_click_float_screenshot).performClick();
        assertEquals("请不要在录屏过程中截屏！", ShadowToast.getTextOfLatestToast());
        stop(app);
    }

    private static View bigWindowView(int id) {
        // The big window's views are static, so any one of them leads to the window root, where
        // the wanted id is looked up.
        return FloatWindowBigView.layout_click_float_stoprecord.getRootView().findViewById(id);
    }

    @Test
    public void notificationStopEndsTheRecordingAndANewOneStartsCleanly() throws Exception {
        TestApp app = new TestApp();
        startRecording(app);
        app.activity.findViewById(R.id.img_click_pauserecord).performClick();
        app.runServices();
        // ACTION_STOP is sent while paused here, then again while recording, so stopping must work
        // from both states, and a second recording must start after the first.
        TestApp.app().sendBroadcast(new Intent(RecorderService.ACTION_STOP).setPackage(TestApp.app().getPackageName()));
        app.idle();
        app.runServices();
        assertEquals(RecorderService.RecordStatus.Init, RecorderService.currentRecordStatus);
        assertNotNull(app.activity.findViewById(R.id.img_click_startrecord));

        startRecording(app);
        assertEquals(RecorderService.RecordStatus.RECORDING, RecorderService.currentRecordStatus);
        TestApp.app().sendBroadcast(new Intent(RecorderService.ACTION_STOP).setPackage(TestApp.app().getPackageName()));
        app.idle();
        app.runServices();
        assertEquals(RecorderService.RecordStatus.Init, RecorderService.currentRecordStatus);
    }

    @Test
    public void notificationScreenshotToastsAndHomeOpensTheApp() throws Exception {
        TestApp app = new TestApp();
        startRecording(app);
        // While recording, the screenshot action only toasts and points to the floating window.
        // ACTION_HOME must start MainActivity, which is read back as the next started activity.
        TestApp.app().sendBroadcast(new Intent(RecorderService.ACTION_SCREENSHOT).setPackage(TestApp.app().getPackageName()));
        app.idle();
        assertEquals("请您使用悬浮窗截图！", ShadowToast.getTextOfLatestToast());
        TestApp.app().sendBroadcast(new Intent(RecorderService.ACTION_HOME).setPackage(TestApp.app().getPackageName()));
        app.idle();
        Intent home = shadowOf(TestApp.app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        stop(app);
    }
}
