/*
 * Runs screen recording and one-off screenshots as a started service that is driven by intent
 * actions. A "startRecord" action reads size, bitrate and audio settings from the "setting"
 * preferences and prepares a MediaRecorder fed by a MediaProjection virtual display. After a
 * three-second countdown it starts the recorder on a worker thread, which then runs an AudioRecord
 * loop that writes AAC to a separate file. "stopRecord" ends the loop and stops the recorder, then
 * mixes video and audio into a new file, keeps the video alone, or deletes it when nothing was
 * recorded, and hands any result to the media scanner, whose callback stops the service. Recording
 * state, paths and the screenshot consent live in static fields, so other screens and later
 * service instances share them. Screenshots need an "init" action first to store consent; each
 * "screenShot" then builds an ImageReader display, saves one JPEG and tears the capture down.
 */
package com.ixdetro.screenrecorder.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.ixdetro.screenrecorder.MainActivity;
import com.ixdetro.screenrecorder.R;
import com.ixdetro.screenrecorder.fragment.RunScordFragment;
import com.ixdetro.screenrecorder.fragment.ScordFragment;
import com.ixdetro.screenrecorder.manager.AacEncode;
import com.ixdetro.screenrecorder.manager.MixManager;
import com.ixdetro.screenrecorder.manager.MyWindowManager;
import com.ixdetro.screenrecorder.manager.SpliceManager;
import com.ixdetro.screenrecorder.receiver.NotBroadcastRecevier;
import com.ixdetro.screenrecorder.utils.ScreentUtils;
import com.ixdetro.screenrecorder.view.FloatWindowSmallView;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class RecorderService extends Service {
    private static final String TAG = "RecorderService";
    /**
     * 视频比特率
     */
    private static int BITRATE;
    /**
     * The projection behind the recording display, created in startRecord and stopped and cleared
     * in destroyMediaProjection.
     */
    private MediaProjection mMediaProjection;
    /**
     * Created for each recording in startRecord and null whenever no recording is prepared, which
     * destroyMediaProjection checks before tearing anything down.
     */
    private MediaRecorder mMediaRecorder;
    private VirtualDisplay mVirtualDisplay;
    private MediaProjectionCallback mMediaProjectionCallback;
    private WindowManager window;
    /**
     * Static so the command handler can read it: set true when a start is requested and cleared by
     * the worker thread when the recorder actually starts, so a pause inside the countdown is
     * ignored.
     */
    public static boolean isCount;
    /**
     * Recording consent from the start intent (and, below API 24, from the resume intent), used
     * with permissionResult to obtain mMediaProjection.
     */
    private Intent data;
    /**
     * The screenshot consent from "init". Static, because the service stops itself after each
     * saved file and a later "screenShot" reaches a new instance.
     */
    private static Intent dataImg;
    /**
     * Paired with dataImg when getMediaProjection is called for a screenshot.
     */
    private static int resultImg;
    /**
     * Recording size from getValues; initRecorder may swap and trim it, and createVirtualDisplay
     * then uses the adjusted values so the display matches the encoder size.
     */
    private int width;
    private int height;
    private int dpi;
    /**
     * Static because the audio thread reads it on every loop and destroyMediaProjection reads it
     * at stop; getValues refreshes it from the "voice" preference.
     */
    private static boolean mustRecAudio;
    private NotificationManager mNotificationManager;
    /**
     * Path of the raw video file of the current recording, rebuilt with a new timestamp each time
     * startRecord runs.
     */
    public static String VIDEOSAVEPATH;
    private static final int REQUEST_CODE = 100;
    public NotBroadcastRecevier notBroadcastRecevier;
    private SharedPreferences prefs;
    /**
     * Result code paired with data for getMediaProjection; -1 when the intent carries none.
     */
    private int permissionResult;
    /**
     * Broadcast actions that setNotBroadcastRecevierAction filters for and ties to the
     * notification's buttons.
     */
    public static final String ACTION_STOP = "stop";
    public static final String ACTION_VOICE = "voice";
    public static final String ACTION_START = "start";
    public static final String ACTION_HOME = "home";
    public static final String ACTION_SCREENSHOT = "screenshot";
    private RemoteViews remoteViews;
    /**
     * True while notBroadcastRecevier is registered, so repeated starts register it only once and
     * stopRecord unregisters it only if it was registered.
     */
    private boolean mReceiverTag = false;

    /**
     * Init means idle; the command handler moves Init to RECORDING on start, RECORDING to PAUSE
     * and back, and either active state to Init on stop.
     */
    public enum RecordStatus {
        Init, RECORDING, PAUSE
    }

    /**
     * Static and public, so fragments, the audio loop and later service instances all see one
     * shared state.
     */
    public static RecordStatus currentRecordStatus = RecordStatus.Init;

    /**
     * 录音源
     */
    private int mAudioSource = MediaRecorder.AudioSource.MIC;
    /**
     * 输入的采样频率
     */
    private int frequence = 44100;
    /**
     * 输入的采样数据比特率
     */
    private int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * 音频的声道设置：双声道
     */
    private int channelConfig = AudioFormat.CHANNEL_IN_STEREO;
    /**
     * Minimum buffer size for the audio format and also the size of each read; an error code here
     * makes startAudioRecord give up before recording.
     */
    private int mBufferSizeInBytes;
    private AudioRecord mAudioRecord;
    private AacEncode aacEncode;
    /**
     * Cleared by stopAudioRecord on the caller's thread and read by the audio loop to end it.
     */
    private boolean isAudioRecording = false;//录制状态
    /**
     * Static path of the AAC file, set when the audio thread starts, so its timestamp is later
     * than the video file's.
     */
    private static String AUDIOSAVEPATH;
    /**
     * 写数据的对象
     */
    private DataOutputStream mDataOutputStream;
    /**
     * Static and set back to null after each saved screenshot; initImageReader builds a new reader
     * and display only when it is null.
     */
    private static ImageReader mImageReader;
    private MediaProjection imgMediaProjection;
    private VirtualDisplay imageVirtualDisplay;
    private int dpiImg;
    private int widthImg;
    private int heightImg;
    /**
     * Final path handed to the media scanner: the mixed file, or the video file when no mix is
     * made.
     */
    public static String SAVEPATH;
    //计时器
    private Disposable subscription;
    /**
     * Seconds counted by the timer, including the three countdown ticks; kept across pause and
     * resume and reset to 0 only by stopTime.
     */
    int aCount = 0;
    public static final String COUNTER_VALUE = "counter_value";
    public static final String BROADCAST_COUNTER_ACTION = "broadcast_counter_action";
    /**
     * Encodes a buffer of zeros alongside the real audio, producing a silent track of the same
     * length.
     */
    private AacEncode aacEncodeMute;
    /**
     * Holds the start that follows the countdown, so a stop during the countdown can cancel it.
     */
    private final Handler countdownHandler = new Handler();
    /**
     * The thread that runs the recorder's start and the audio loop. stopAudioRecord waits for it.
     */
    private Thread audioThread;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Creates the notification channel before any action runs, so a later startForeground can
        // post to the "record" channel.
        startNotification();
        // Loaded on every command because getValues and initRecorder read it.
        prefs = getSharedPreferences("setting", Context.MODE_PRIVATE);
        if (intent != null && intent.getAction() != null) {
            switch (intent.getAction()) {
                case "startRecord": {
                    if (currentRecordStatus == RecordStatus.Init) {
                        isCount = true;
                        // The timer starts together with the countdown; its first three ticks
                        // cover the 3 s before the recorder starts.
                        resumeTime();
                        // Must run before startRecord: it fills width, height, dpi, BITRATE and
                        // mustRecAudio, which initRecorder and the virtual display use.
                        getValues();
                        data = intent.getParcelableExtra("recorder_intent_data");
                        permissionResult = intent.getIntExtra("recorder_intent_result", -1);
                        // False when the recorder cannot be prepared: nothing records, so the
                        // countdown and the record screen are undone.
                        if (!startRecord(true)) {
                            stopTime();
                            Toast.makeText(this, "录制失败", Toast.LENGTH_SHORT).show();
                            if (MainActivity.scordFragment != null && MainActivity.scordFragment.isAdded()) {
                                MainActivity.scordFragment.stopRun();
                            }
                            break;
                        }
                        // Set only after the recorder was prepared, so a failed start leaves the
                        // state at Init and a later start can retry.
                        currentRecordStatus = RecordStatus.RECORDING;
                        // Builds remoteViews, which createRecordingNotification needs on the next
                        // line, and registers the receiver for the notification's buttons.
                        setNotBroadcastRecevierAction();
                        // Id 777 is shared with the resume path, so a resumed recording replaces
                        // this notification rather than adding another.
                        startNotificationForeGround(createRecordingNotification().build(), 777);
                    } else {
                        Toast.makeText(this, "您正在录制！", Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                case "pauseRecord": {
                    // Ignored during the countdown, when the recorder has not started yet.
                    if (currentRecordStatus == RecordStatus.RECORDING && !isCount) {
                        currentRecordStatus = RecordStatus.PAUSE;
                        // Stops the timer without resetting aCount, so resuming continues from the
                        // same second.
                        pauseTime();
                        pauseRecord();
                    }
                    break;
                }
                case "resumeRecord": {
                    if (currentRecordStatus == RecordStatus.PAUSE) {
                        // Below API 24 a pause finished the recording outright, so resuming needs
                        // fresh consent from the intent to build a new projection in
                        // startRecord(false).
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                            data = intent.getParcelableExtra("recorder_intent_resume_data");
                            permissionResult = intent.getIntExtra("recorder_intent_resume_result", -1);
                            startNotificationForeGround(createRecordingNotification().build(), 777);
                        }
                        // Refreshes the size and bitrate settings, which the pre-API-24 path uses
                        // for its new recording.
                        getValues();
                        resumeTime();
                        resumeRecord();
                        currentRecordStatus = RecordStatus.RECORDING;
                    }
                    break;
                }
                case "stopRecord": {
                    // A stop while in Init, with nothing recording, is ignored.
                    if (currentRecordStatus == RecordStatus.PAUSE || currentRecordStatus == RecordStatus.RECORDING) {
                        // The timer stops first, so no counter broadcast follows the finished
                        // recording.
                        stopTime();
                        stopRecord();
                        // Passing true removes the notification as well as the foreground state.
                        stopForeground(true);
                        currentRecordStatus = RecordStatus.Init;
                        Toast.makeText(this, "录制完成！", Toast.LENGTH_SHORT).show();
                        // Unregisters only a receiver this instance registered, then clears the
                        // flag so the next start registers again.
                        if (mReceiverTag && notBroadcastRecevier != null) {
                            unregisterReceiver(notBroadcastRecevier);
                            mReceiverTag = false;
                        }
                    }
                    break;
                }
                case "screenShot": {
                    // Uses the token stored by the "init" action. Until "init" has run, resultImg
                    // is 0 and dataImg is null.
                    imgMediaProjection = ((MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE)).getMediaProjection(resultImg, dataImg);
                    //初始化mImageReader
                    initImageReader();
                    // The 100 ms delay gives the new display time to deliver a frame to the reader
                    // before entryImg reads it.
                    new Handler().postDelayed(() -> entryImg(), 100);
                    break;
                }
                case "init": {
                    // Stored statically, so each later screenshot reuses this consent.
                    dataImg = intent.getParcelableExtra("recorder_intent_dataImg");
                    resultImg = intent.getIntExtra("recorder_intent_resultImg", -1);
                    break;
                }

            }
        }
        // START_STICKY asks the system to recreate the service after it is killed; such a restart
        // can arrive with a null intent, which the check above skips.
        return START_STICKY;
    }

    /**
     * Ends the timer and resets aCount to 0, so the next recording counts from the start,
     * including a fresh countdown.
     */
    private void stopTime() {
        if (subscription == null) return;
        subscription.dispose();
        subscription = null;
        aCount = 0;
    }

    /**
     * Ends the timer but keeps aCount, so a later resumeTime continues from the same second.
     */
    private void pauseTime() {
        if (subscription == null) return;
        subscription.dispose();
        subscription = null;
    }

    /**
     * The parameter hides the static isCount. The static field stays true during the countdown and
     * is cleared when recording actually starts. Returns false when the recorder cannot be prepared.
     */
    private boolean startRecord(boolean isCount) {
        // The file name is the current time to the second, so each start writes a new file.
        VIDEOSAVEPATH = setSaveDirectory() + getFileName() + ".mp4";
        mMediaRecorder = new MediaRecorder();
        // On failure the recorder is released here, and the caller then undoes the countdown.
        if (!initRecorder()) {
            mMediaRecorder.release();
            mMediaRecorder = null;
            return false;
        }
        mMediaProjectionCallback = new MediaProjectionCallback();
        // Uses the consent stored in onStartCommand; the registered callback turns a stop from the
        // system side into the normal stop broadcast.
        mMediaProjection = ((MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE)).getMediaProjection(permissionResult, data);
        mMediaProjection.registerCallback(mMediaProjectionCallback, null);
        // Created after initRecorder because the recorder's input surface exists only after
        // prepare, and the display must use the adjusted width and height.
        mVirtualDisplay = createVirtualDisplay();
        // Shows the countdown image on the floating window while the 3 s pass; resumeTime swaps it
        // back at the third tick.
        if (MyWindowManager.isSmallWindowShowing()) {
            FloatWindowSmallView.img_float_smallbac.setImageResource(R.mipmap.countdown);
        }
        if (isCount) {
            try {
                // The start runs 3 s later on a new thread, matching the timer's three countdown
                // ticks, and the handler lets stopRecord cancel it. start() and the audio loop
                // share one thread, so audio only begins once video recording has begun.
                countdownHandler.postDelayed(() -> (audioThread = new Thread(() -> {
                    RecorderService.isCount = false;//开始录制时，修改非倒计时
                    mMediaRecorder.start();
                    startAudioRecord();
                })).start(), 3000);
                Toast.makeText(RecorderService.this, "3秒后开始录制！", Toast.LENGTH_SHORT).show();

            } catch (IllegalStateException e) {
                Toast.makeText(this, "录制失败", Toast.LENGTH_SHORT).show();
            }
        } else {
            (audioThread = new Thread(() -> {
                mMediaRecorder.start();
                startAudioRecord();
            })).start();
        }
        return true;
    }

    private void resumeTime() {
        // Returns early only when a held subscription is already disposed; pauseTime and stopTime
        // set it to null, so after either of them a new interval starts.
        if (subscription != null && subscription.isDisposed()) return;
        // Emits at 0 s and then every second, delivered on the main thread so the callback may
        // change views.
        subscription = Observable.interval(0, 1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(aLong -> {
                    aCount++;
                    Log.d(TAG, "onNext: " + aLong);
                    // The third tick, about 2 s after the start, switches the floating window and
                    // the record page from countdown views to recording views.
                    if (aCount == 3) {
                        if (MyWindowManager.isSmallWindowShowing()) {
                            FloatWindowSmallView.text_float_countdowntimer.setVisibility(View.INVISIBLE);
                            FloatWindowSmallView.img_float_smallbac.setImageResource(R.mipmap.floating_window_slices);
                            FloatWindowSmallView.img_float_redpoint.setVisibility(View.VISIBLE);
                        }
                        if (MainActivity.scordFragment != null && MainActivity.scordFragment.isAdded() && ScordFragment.runScordFragment != null) {
                            RunScordFragment.layout_click_recording_stop.setVisibility(View.VISIBLE);
                        }
                    }
                    Intent intent = new Intent(BROADCAST_COUNTER_ACTION);
                    // Sends the seconds recorded so far: ticks 1, 2, 3 and 4 broadcast -2, -1, 0
                    // and 1, so values below 0 are countdown ticks.
                    intent.putExtra(COUNTER_VALUE, aCount - 3);
                    sendBroadcast(intent);
                });
    }

    @TargetApi(Build.VERSION_CODES.N)
    private void pauseRecord() {
        // The static record page views are updated only when that page exists.
        if (MainActivity.scordFragment != null && ScordFragment.runScordFragment != null) {
            RunScordFragment.img_click_pauserecord.setImageResource(R.mipmap.btn_home_play);
            RunScordFragment.text_recordstate.setText("暂停中");
        }
        // On API 24 and later MediaRecorder can pause within the same file; below that the
        // recording is finished here and resume starts a new file.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //可以暂停
            mMediaRecorder.pause();
            Toast.makeText(RecorderService.this, "暂停录制！", Toast.LENGTH_SHORT).show();
        } else {
            //就需要停止了
            stopRecord();
        }
    }

    @TargetApi(Build.VERSION_CODES.N)
    private void resumeRecord() {
        if (MainActivity.scordFragment != null && ScordFragment.runScordFragment != null) {
            RunScordFragment.img_click_pauserecord.setImageResource(R.mipmap.btn_home_pause);
            RunScordFragment.text_recordstate.setText("录制中");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mMediaRecorder.resume();
            Toast.makeText(RecorderService.this, "恢复录制！", Toast.LENGTH_SHORT).show();
        } else {
            //就只能重新开始录制了
            Toast.makeText(RecorderService.this, "恢复录制！", Toast.LENGTH_SHORT).show();
            // Starts a new recording file without a countdown, because the earlier file was
            // already finished by the pause.
            startRecord(false);
        }
    }

    /**
     * 页面停止录制的时候调用
     */
    private void stopRecord() {
        // Hides the recording dot when the floating window is showing.
        if (MyWindowManager.isSmallWindowShowing()) {
            FloatWindowSmallView.img_float_redpoint.setVisibility(View.INVISIBLE);
        }
        // Cancels a start still waiting in the countdown, so the recorder is not started after
        // teardown.
        countdownHandler.removeCallbacksAndMessages(null);
        // Audio stops first: stopAudioRecord waits for the loop to close the AAC file, which the
        // mix in destroyMediaProjection then reads.
        stopAudioRecord();
        stopScreenSharing();
    }

    private VirtualDisplay createVirtualDisplay() {
        // Auto mirror copies the default display onto the recorder's input surface at the
        // recording size and dpi.
        return mMediaProjection.createVirtualDisplay("record", width, height, dpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, mMediaRecorder.getSurface(), null, null);
    }

    //停止分享屏幕！
    private void stopScreenSharing() {
        // Null when no recording display exists, for example after a pre-API-24 pause already
        // finished the file.
        if (mVirtualDisplay == null) {
            Log.d(TAG, "录制已经停止");
            return;
        }
        destroyMediaProjection();
    }

    private void destroyMediaProjection() {
        // Stays true unless stop() throws, and decides at the end whether to scan a file or just
        // stop the service.
        boolean recorded = true;
        try {
            // With no recorder the method returns at once, without scanning or stopping the
            // service.
            if (mMediaRecorder == null) return;
            try {
                mMediaRecorder.stop();
            } catch (RuntimeException e) {
                recorded = false;
            }
            if (!recorded) {
                // stop() throws when no data was recorded, e.g. a stop during the countdown. The
                // file is then no video, so it is deleted and nothing is saved.
                deleteSingleFile(VIDEOSAVEPATH);
            } else if (mustRecAudio) {
                // The mixed file's timestamp is taken now, at stop, so its name differs from the
                // video file's, which was taken at start.
                SAVEPATH = setSaveDirectory() + getFileName() + ".mp4";
                // Without a mixer, e.g. when the microphone wrote no audio, the video alone is
                // kept and the AAC file stays on disk.
                MixManager mixManager = MixManager.createMixManager(VIDEOSAVEPATH, AUDIOSAVEPATH, SAVEPATH);
                if (mixManager == null) {
                    SAVEPATH = VIDEOSAVEPATH;
                } else {
                    mixManager.start();
                    //合成完成后，删除原来的两个视频、音频文件
                    deleteSingleFile(VIDEOSAVEPATH);
                    deleteSingleFile(AUDIOSAVEPATH);
                }
            } else {
                // With the voice preference off, the recorder has no audio source, so the video
                // file is kept as is and the AAC file is deleted.
                SAVEPATH = VIDEOSAVEPATH;
                deleteSingleFile(AUDIOSAVEPATH);
            }

            // Teardown order is reset, release the display, release the recorder, then stop the
            // projection; the callback is unregistered before stop so this stop sends no second
            // stop broadcast.
            mMediaRecorder.reset();
            mVirtualDisplay.release();
            mMediaRecorder.release();
            mMediaRecorder = null;
            mVirtualDisplay = null;
            if (mMediaProjection != null) {
                mMediaProjection.unregisterCallback(mMediaProjectionCallback);
                mMediaProjection.stop();
                mMediaProjection = null;
            }
        } catch (Exception e) {
        }

        // A saved file is scanned and the scan callback stops the service; with no file the
        // service stops at once. Teardown errors caught above do not prevent this step.
        if (recorded) {
            indexFile(SAVEPATH);
        } else {
            stopSelf();
        }
    }


    /**
     * Returns false when prepare() fails, e.g. for an output path that cannot be written.
     */
    private boolean initRecorder() {
        try {
            // 设置视频源为Surface以创建视频的来源
            mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            // 设置输出格式
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            // 设置输出文件
            mMediaRecorder.setOutputFile(VIDEOSAVEPATH);

            // 横屏录制时交换宽高并旋转
            if(prefs.getBoolean("or",false)){
                // The swap writes to the fields, so createVirtualDisplay later uses the swapped
                // size too.
                int temp = width;
                width=height;
                height=temp;
                mMediaRecorder.setOrientationHint(90);
            }

            mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            // 设置比特率
            mMediaRecorder.setVideoEncodingBitRate(BITRATE);
            // 刘海屏高度
            int notch = 0;
            // Notch height in pixels from device checks; each later match overwrites an earlier
            // one, so the last matching check wins.
            if (ScreentUtils.hasNotchAtOPPO(getApplicationContext())) {
                notch = 80;
            }
            if (ScreentUtils.hasNotchAtHuawei(getApplicationContext())) {
                int[] NotchSizeAtHuawei = ScreentUtils.getNotchSizeAtHuawei(getApplicationContext());
                notch = NotchSizeAtHuawei[1];
            }
            if (ScreentUtils.hasNotchAtVivo(getApplicationContext())) {
                notch = 27;
            }
            if (ScreentUtils.getInt("ro.miui.notch", getApplicationContext()) == 1) {
                //说明是小米
                notch = 89;
            }
            // Only a side longer than 2000 pixels is trimmed, so the fixed presets (at most 1440)
            // keep their size; e.g. a full-screen 1440x3200 with notch 89 records at 1440x3111.
            if (width > 2000) {
                width = width - notch;
            }
            if (height > 2000) {
                height = height - notch;
            }
            mMediaRecorder.setVideoSize(width, height);
            // 设置帧率
            mMediaRecorder.setVideoFrameRate(30);
            // prepare fixes the configuration and creates the input surface used by
            // createVirtualDisplay; an IOException here makes the start fail.
            mMediaRecorder.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            Log.d("test", "tes");
            return false;
        }
        return true;
    }

    /**
     * 初始化录音器
     */
    private void initAudioRecord() throws IOException {
        // A new timestamped AAC path is made each time the audio thread starts.
        AUDIOSAVEPATH = setSaveDirectory() + getFileName() + ".aac";
        // The smallest buffer AudioRecord accepts for 44100 Hz, stereo, 16-bit PCM; it may be an
        // error code, which the caller checks.
        mBufferSizeInBytes = AudioRecord.getMinBufferSize(frequence, channelConfig, audioEncoding);
        mAudioRecord = new AudioRecord(mAudioSource, frequence, channelConfig, audioEncoding, mBufferSizeInBytes);
        File f = new File(AUDIOSAVEPATH);
        // Any existing file at the path is replaced with an empty one.
        if (f.exists()) {
            f.delete();
        }
        f.createNewFile();
        // Buffered so that the loop's byte-by-byte writes don't each reach the file.
        BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(f));
        mDataOutputStream = new DataOutputStream(outputStream);
    }

    private void startAudioRecord() {
        try {
            // Both encoders are new for each recording because stopAudioRecord closes them.
            aacEncode = new AacEncode();
            aacEncodeMute=new AacEncode();
            initAudioRecord();
            // Gives up when the buffer size is an error code or the recorder failed to initialize;
            // the finally block still closes the output stream.
            if (mBufferSizeInBytes == AudioRecord.ERROR_BAD_VALUE ||
                    mBufferSizeInBytes == AudioRecord.ERROR ||
                    mAudioRecord == null ||
                    mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                return;
            }

            byte[] mBuffer = new byte[mBufferSizeInBytes];
            // Stays all zeros, so aacEncodeMute encodes silence of the same length as each real
            // read.
            byte[] muteBuffer=new byte[mBufferSizeInBytes];
            // 开始录音
            mAudioRecord.startRecording();
            isAudioRecording = true;
            // Runs until stopAudioRecord clears the flag or stops the recorder.
            while (mAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING && isAudioRecording) {
                //读音频,mBuffer是pcm格式
                int bufferReadResult = mAudioRecord.read(mBuffer, 0, mBufferSizeInBytes);
                // While paused, reads go on but nothing is encoded or written, so the paused span
                // is left out of the AAC file just as it is left out of the paused video.
                boolean pause = currentRecordStatus == RecordStatus.PAUSE;

                if (AudioRecord.ERROR_INVALID_OPERATION != bufferReadResult) {
                    if (mDataOutputStream != null&&!pause) {
                        //用软编码pcm转化为aac
                        byte[] bytes = aacEncode.offerEncoder(mBuffer);
                        // Both encoders run on every unpaused read, whichever output is written,
                        // so each stays in step with the input.
                        byte[] muteBytes = aacEncodeMute.offerEncoder(muteBuffer);
                        // The microphone audio is written only when the voice preference is on;
                        // otherwise the silent encoding is written.
                        if(mustRecAudio){
                            for (byte aByte : bytes) {
                                mDataOutputStream.write(aByte);
                            }
                        }else{
                            for (byte aByte : muteBytes) {
                                mDataOutputStream.write(aByte);
                            }
                        }


                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closed on every path, so the file holds all that was written.
            try {
                if (mDataOutputStream != null) mDataOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 结束录音
     */
    private void stopAudioRecord() {
        // Cleared before stop, so the loop exits even if one more read returns after the recorder
        // stops.
        isAudioRecording = false;
        if (null != mAudioRecord && mAudioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
            // Stopping ends the recording state that the loop condition checks.
            mAudioRecord.stop();
            // The loop ends and closes the file before the encoders close and the file is mixed.
            try {
                audioThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            aacEncode.close();
            aacEncodeMute.close();
            Log.i("TAG", "录音停止");
        }
        // Released whether or not it initialized, and set to null so a repeated stop skips it.
        if (mAudioRecord != null) {
            mAudioRecord.release();
            mAudioRecord = null;
        }
    }

    /**
     * 初始化mImageReader，也是控制显示的
     */
    private void initImageReader() {
        // Built only when no reader exists; entryImg sets the reader to null after each saved
        // shot.
        if (mImageReader == null) {
            DisplayMetrics metrics = new DisplayMetrics();
            window = (WindowManager) getSystemService(WINDOW_SERVICE);
            // Screen metrics in pixels give the capture size and density, so screenshots are full
            // screen size, unlike the recording presets.
            window.getDefaultDisplay().getMetrics(metrics);
            dpiImg = metrics.densityDpi;
            widthImg = metrics.widthPixels;
            heightImg = metrics.heightPixels;
            // Two buffers let acquireLatestImage drop an older frame and keep the newest one.
            // The same size as the virtual display, so the screen is not scaled into the buffer.
            mImageReader = ImageReader.newInstance(widthImg, heightImg, PixelFormat.RGBA_8888, 2);
            //得到了一个对象，准备传给mediaprojeciton
            createImageVirtualDisplay();
        }
    }

    /**
     * 初始化截屏用的虚拟屏幕
     */
    private void createImageVirtualDisplay() {
        // Mirrors the default display into the reader's surface, using the projection made by the
        // "screenShot" action.
        imageVirtualDisplay = imgMediaProjection.createVirtualDisplay("mediaprojection", widthImg, heightImg,
                dpiImg, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, mImageReader.getSurface(), null, null);
    }

    /**
     * 获取截屏
     */
    private Bitmap getBitmap() {
        // Returns null when no frame has arrived yet, and entryImg then retries.
        Bitmap bitmap = cutoutFrame();
        Log.i("****screenrecordService", "截屏bitmap为空: " + (bitmap == null));
        return bitmap;
    }


    private Bitmap cutoutFrame() {
        // Takes the newest frame and drops any older ones; it is null if none has arrived.
        Image image = mImageReader.acquireLatestImage();
        Log.i("****screenrecordService", "截屏image为空: " + (image == null));
        if (image == null) {
            return null;
        }
        final int width = image.getWidth();
        final int height = image.getHeight();
        final Image.Plane[] planes = image.getPlanes();
        // RGBA_8888 has a single plane holding all pixels.
        final ByteBuffer buffer = planes[0].getBuffer();
        //每个像素的间距
        int pixelStride = planes[0].getPixelStride();
        //总的间距
        int rowStride = planes[0].getRowStride();
        // Rows may be padded beyond width times pixelStride bytes. E.g. width 1080, pixelStride 4
        // and rowStride 4352 give a padding of 32, so the bitmap is 1088 wide and takes each
        // padded row whole.
        int rowPadding = rowStride - pixelStride * width;
        Bitmap bitmap = Bitmap.createBitmap(width+rowPadding/pixelStride,height, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(buffer);
        // The image goes back to the reader once its pixels are copied.
        image.close();
        // Crops off the padding columns, giving exactly width by height.
        return Bitmap.createBitmap(bitmap, 0, 0, width, height);
    }


    @SuppressLint({"WrongConstant", "SimpleDateFormat"})
    private void entryImg() {
        try {
            // The path is built on each call, so a retry computes a fresh name.
            String path = setSaveDirectory() + getFileName() + ".jpg";
            Bitmap bitmap = getBitmap();//获得截屏
            Log.i("****FloatWindowBigView", "截屏结果为空: " + (bitmap == null));
            // No frame yet: tries again after 100 ms, as the first try waited.
            if (bitmap == null) {
                new Handler().postDelayed(() -> entryImg(), 100);
                return;
            }
            // Each screenshot ends its capture; the next one makes its own.
            imageVirtualDisplay.release();
            imgMediaProjection.stop();
            mImageReader.close();
            mImageReader = null;
            // Written as a JPEG at quality 100; the scan of the file then stops the service.
            File f = new File(path);
            FileOutputStream os = new FileOutputStream(f);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
            os.flush();
            os.close();
            indexFile(path);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * notification
     */
    private NotificationCompat.Builder createRecordingNotification() {
        // Uses the "record" channel made by startNotification and the custom view built in
        // setNotBroadcastRecevierAction; the vibrate pattern has only a zero delay and no vibrate
        // segment.
        return new NotificationCompat.Builder(this, "record")
                .setSmallIcon(R.mipmap.logoo)
                .setContent(remoteViews)
                .setVibrate(new long[]{0});
    }

    private void setNotBroadcastRecevierAction() {
        // Creates a new view on every call. onStartCommand builds the notification from it
        // afterwards.
        remoteViews = new RemoteViews(getPackageName(), R.layout.notification);
        notBroadcastRecevier = new NotBroadcastRecevier();
        //监听
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_STOP);
        intentFilter.addAction(ACTION_START);
        intentFilter.addAction(ACTION_VOICE);
        intentFilter.addAction(ACTION_SCREENSHOT);
        intentFilter.addAction(ACTION_HOME);
        if (!mReceiverTag) {
            mReceiverTag = true;// 表明只注册一次广播
            ContextCompat.registerReceiver(this, notBroadcastRecevier, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
        Intent startIntent = new Intent(ACTION_STOP);
        // Limited to this package, so the broadcast reaches this app's receiver, which is
        // registered as not exported.
        startIntent.setPackage(getPackageName());
        // All five PendingIntents share REQUEST_CODE, but their intents differ in action, so each
        // button gets its own PendingIntent; FLAG_UPDATE_CURRENT refreshes an existing one.
        PendingIntent pi = PendingIntent.getBroadcast(getApplicationContext(), REQUEST_CODE, startIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.img_click_not_stop, pi);


        Intent playIntent = new Intent(ACTION_START);
        playIntent.setPackage(getPackageName());
        PendingIntent playPending = PendingIntent.getBroadcast(getApplicationContext(), REQUEST_CODE, playIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.img_click_not_start, playPending);


        Intent voiceIntent = new Intent(ACTION_VOICE);
        voiceIntent.setPackage(getPackageName());
        PendingIntent voicePending = PendingIntent.getBroadcast(getApplicationContext(), REQUEST_CODE, voiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.img_click_not_voice, voicePending);

        Intent screenshotIntent = new Intent(ACTION_SCREENSHOT);
        screenshotIntent.setPackage(getPackageName());
        PendingIntent screenshotPending = PendingIntent.getBroadcast(getApplicationContext(), REQUEST_CODE, screenshotIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.img_click_not_screenshot, screenshotPending);

        Intent homeIntent = new Intent(ACTION_HOME);
        homeIntent.setPackage(getPackageName());
        PendingIntent homePending = PendingIntent.getBroadcast(getApplicationContext(), REQUEST_CODE, homeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.img_click_not_home, homePending);

    }

    /**
     * Returns true only when an existing regular file was deleted; a missing path or a directory
     * returns false.
     */
    private boolean deleteSingleFile(String filePath$Name) {
        File file = new File(filePath$Name);
        // 如果文件路径所对应的文件存在，并且是一个文件，则直接删除
        if (file.exists() && file.isFile()) {
            if (file.delete()) {
                System.out.println("删除单个文件" + filePath$Name + "成功！");
                return true;
            } else {
                System.out.println("删除单个文件" + filePath$Name + "失败！");
                return false;
            }
        } else {
            System.out.println("删除单个文件失败：" + filePath$Name + "不存在！");
            return false;
        }
    }

    /**
     * Scans the file into the media store, and the callback stops the service once the scan
     * completes, which ends each saved recording and screenshot.
     */
    public void indexFile(String new_recoder_file_path) {
        Log.i("****screenrecordService", "SCAN COMPLETED: " + "indexFile");
        MediaScannerConnection.scanFile(this, new String[]{new_recoder_file_path}, null, new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String path, Uri uri) {
                Log.i("****screenrecordService", "SCAN COMPLETED: " + path);
                RecorderService.this.stopSelf();
            }
        });

    }

    /**
     * Returns the app folder on external storage with a trailing separator, creating it when
     * needed, or null when storage isn't mounted or the folder can't be created.
     */
    public static String setSaveDirectory() {
        String savePathString = null;
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            savePathString = Environment.getExternalStorageDirectory() + File.separator + "bangluping" + File.separator;
            File savePath = new File(savePathString);
            if (!savePath.exists() && !savePath.mkdirs()) {
                savePathString = null;
            }
        }
        return savePathString;
    }

    /**
     * The name has a resolution of one second, so two files made in the same second get the same
     * name.
     */
    public static String getFileName() {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss");
        return format.format(new Date(System.currentTimeMillis()));
    }

    //读取录制设置
    public void getValues() {
        // The resolution is resolved first, which also fills width, height and dpi.
        setWidthHeight(getResolution());
        // Maps the rate preference to bits per second at 1024*1024 per Mbps; e.g. the default
        // "8Mbps" gives 8388608.
        switch (prefs.getString("rate", "8Mbps")) {
            case "12Mbps":
                BITRATE = 1024 * 1024 * 12;
                break;
            case "8Mbps":
                BITRATE = 1024 * 1024 * 8;
                break;
            case "6Mbps":
                BITRATE = 1024 * 1024 * 6;
                break;

            case "5Mbps":
                BITRATE = 1024 * 1024 * 5;
                break;

            case "4Mbps":
                BITRATE = 1024 * 1024 * 4;
                break;

            case "3Mbps":
                BITRATE = 1024 * 1024 * 3;
                break;

            case "2Mbps":
                BITRATE = 1024 * 1024 * 2;
                break;

            case "1Mbps":
                BITRATE = 1024 * 1024;
                break;

            // An unknown value leaves BITRATE as it was, since the field is static.
            default:

        }
        // Defaults to recording microphone audio.
        mustRecAudio = prefs.getBoolean("voice", true);
    }

    //根据分辨率，设置录制视频的长宽
    private void setWidthHeight(String resolution) {
        // Expects "WIDTHxHEIGHT"; e.g. "720x1440" gives width 720 and height 1440.
        String[] dimensions = resolution.split("x");
        width = Integer.parseInt(dimensions[0]);
        height = Integer.parseInt(dimensions[1]);
        Log.e(TAG, "************宽=" + width);
        Log.e(TAG, "************高=" + height);
    }

    //根据“高清标清”设置分辨率
    private String getResolution() {
        DisplayMetrics metrics = new DisplayMetrics();
        window = (WindowManager) getSystemService(Service.WINDOW_SERVICE);
        window.getDefaultDisplay().getMetrics(metrics);
        // dpi always comes from the real screen, even when a preset size is chosen.
        dpi = metrics.densityDpi;
        int widthP = metrics.widthPixels;
        int heightP = metrics.heightPixels;
        String resolution;
        // The presets are fixed portrait sizes in a 1:2 ratio; the full-screen case and any
        // unknown value use the screen's own pixels.
        switch (prefs.getString("quality", "高清")) {
            case "蓝光":
                resolution = widthP + "x" + heightP;
                break;

            case "高清":
                resolution = "720x1440";
                break;

            case "标清":
                resolution = "480x960";
                break;

            case "流畅":
                resolution = "360x720";
                break;

            default:
                resolution = widthP + "x" + heightP;
        }
        return resolution;
    }

    //8.0以上创建通知通道
    public void startNotification() {
        //在Android 26中，我们必须使用通知通道
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This id must match the channel that createRecordingNotification posts to.
            String NOTIFICATION_CHANNEL_ID = "record";
            String channelName = "录屏控制";
            //注册频道。
            createNotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);
        }

    }

    @TargetApi(Build.VERSION_CODES.O)
    private void createNotificationChannel(String channelId, String channelName, int importance) {
        // Creating a channel whose id already exists doesn't change its importance, so calling
        // this on every command keeps one channel.
        NotificationChannel channel = new NotificationChannel(channelId,
                channelName, importance);

        channel.enableVibration(false);
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * When the system or the user ends the projection, this goes through the same teardown as the
     * notification's stop button.
     */
    private class MediaProjectionCallback extends MediaProjection.Callback {
        @Override
        public void onStop() {
            sendBroadcast(new Intent(ACTION_STOP).setPackage(getPackageName()));
        }
    }

    private void startNotificationForeGround(Notification notification, int notificationId) {
        startForeground(notificationId, notification);
    }

    private void updateNotification(Notification notification, int notificationId) {

        // Posts or replaces the notification with this id without changing the foreground state.
        getManager().notify(notificationId, notification);
    }

    //获取NotificationManager
    private NotificationManager getManager() {
        // Fetched once and cached for later calls.
        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return mNotificationManager;
    }

    @Override
    public void onDestroy() {
        // Nothing is released here; recordings and captures are released by the stop and
        // screenshot paths.
        Log.d(TAG, "Recorder service destroyed");
        super.onDestroy();
    }

    //将多个视频列表拼接成一个完整视频
    private void spliceVideo(ArrayList<String> arrayList, String outputPath) {
        SpliceManager spliceManager = new SpliceManager(arrayList, outputPath);
        spliceManager.spliceVideo();
    }

}
