/*
 * Builds the expanded floating control panel from floating_big and wires its record, stop,
 * screenshot, home and audio buttons. Icons, the record label and the effect of each click are
 * chosen from RecorderService.currentRecordStatus, which this view only reads and never writes.
 * Commands reach RecorderService as startService intents carrying an action string, and the
 * record, stop and screenshot clicks then replace this panel via MyWindowManager.removeBigWindow
 * followed by createSmallWindow. The record and stop widgets, the size and the audio flag live in
 * static fields that every new instance overwrites; the audio choice is persisted under "voice" in
 * the "setting" preferences.
 */
package com.ixdetro.screenrecorder.view;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdetro.screenrecorder.MainActivity;
import com.ixdetro.screenrecorder.R;
import com.ixdetro.screenrecorder.manager.MyWindowManager;
import com.ixdetro.screenrecorder.service.RecorderService;
import com.ixdetro.screenrecorder.service.RecorderService.RecordStatus;

import static com.ixdetro.screenrecorder.service.RecorderService.currentRecordStatus;

public class FloatWindowBigView extends LinearLayout {
    /**
     * 记录大悬浮窗的宽度
     */
    public static int viewWidth;
    /**
     * 记录大悬浮窗的高度
     */
    public static int viewHeight;
    /**
     * 开始录制
     */
    public static LinearLayout layout_click_float_startrecord;
    /**
     * 停止录制
     */
    public static LinearLayout layout_click_float_stoprecord;
    /**
     * 录屏按钮
     */
    public static ImageView img_float_startrecord;
    public static TextView text_float_start;
    /**
     * 停止录制
     */
    public static ImageView img_float_stoprecord;
    /**
     * 声音按钮
     */
    public static ImageView img_float_voice;
    /**
     * 录音的开关
     */
    public static boolean isRecordAudio;
    private LinearLayout layout_click_float_screenshot;
    private LinearLayout layout_click_float_home;
    private LinearLayout layout_click_float_voice;

    // 声音的存储
    private SharedPreferences settingPreferences;
    /**
     * Kept for the voice toggle; each apply writes to disk asynchronously without blocking the
     * click.
     */
    private SharedPreferences.Editor settingPreferencesEditor;

    public FloatWindowBigView(Context context) {
        super(context);
        settingPreferences = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
        settingPreferencesEditor = settingPreferences.edit();
        // Defaults to true when "voice" has never been saved, so audio is on for a first run.
        isRecordAudio = settingPreferences.getBoolean("voice", true);
        LayoutInflater.from(context).inflate(R.layout.floating_big, this);
        View view = findViewById(R.id.big_window_layout);
        // Read from layout params, so these are the sizes declared in the layout file;
        // MATCH_PARENT or WRAP_CONTENT there would show up as -1 or -2 rather than pixels.
        viewWidth = view.getLayoutParams().width;
        viewHeight = view.getLayoutParams().height;

        text_float_start = findViewById(R.id.text_float_start);

        img_float_voice = findViewById(R.id.img_float_voice);
        img_float_startrecord = findViewById(R.id.img_float_startrecord);
        img_float_stoprecord = findViewById(R.id.img_float_stoprecord);
        layout_click_float_startrecord = findViewById(R.id.layout_click_float_startrecord);
        // The start button shows the pause icon only while RECORDING; Init and PAUSE both get the
        // record icon.
        img_float_startrecord.setImageResource(currentRecordStatus == RecordStatus.RECORDING ? R.mipmap.btn_inform_pause : R.mipmap.btn_float_recording);
        // The stop icon is enabled only outside Init and PAUSE, e.g. RECORDING gives
        // btn_inform_stop_nor while PAUSE gives the disabled one.
        img_float_stoprecord.setImageResource(currentRecordStatus != RecordStatus.Init && currentRecordStatus != RecordStatus.PAUSE ? R.mipmap.btn_inform_stop_nor : R.mipmap.btn_float_stop_disabled);
        img_float_voice.setImageResource(isRecordAudio ? R.mipmap.btn_inform_voice_open : R.mipmap.btn);

        // The label reads 录制 in Init, 恢复 in PAUSE and 暂停 for any other status.
        if (currentRecordStatus == RecordStatus.Init) {
            text_float_start.setText("录制");
        } else if (currentRecordStatus == RecordStatus.PAUSE) {
            text_float_start.setText("恢复");
        } else {
            text_float_start.setText("暂停");
        }

        // One button cycles the recording: Init starts it, RECORDING pauses it, PAUSE resumes it;
        // icons and label switch right away, before the service reports any change.
        layout_click_float_startrecord.setOnClickListener(view1 -> {
            if (currentRecordStatus == RecordStatus.Init) {
                // Starting goes through the fragment's startRun rather than a service intent, and
                // only when the fragment exists and is attached; the icons below change even when
                // it is skipped.
                if (MainActivity.scordFragment != null && MainActivity.scordFragment.isAdded()) {
                    MainActivity.scordFragment.startRun();
                }
                img_float_startrecord.setImageResource(R.mipmap.btn_inform_pause);
                img_float_stoprecord.setImageResource(R.mipmap.btn_inform_stop_nor);
                text_float_start.setText("暂停");
                MyWindowManager.removeBigWindow(context);
                MyWindowManager.createSmallWindow(context);
                FloatWindowSmallView.img_float_redpoint.setVisibility(View.VISIBLE);
            } else if (currentRecordStatus == RecordStatus.RECORDING) {
                // Below Android N the pause request is still sent, and the toast tells the user
                // the segment has been saved.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    Toast.makeText(getContext(), "该视频分段已保存，请继续录制！", Toast.LENGTH_SHORT).show();
                }
                pauseScreenRecording();
                text_float_start.setText("恢复");
                img_float_stoprecord.setImageResource(R.mipmap.btn_float_stop_disabled);
                img_float_startrecord.setImageResource(R.mipmap.btn_float_recording);
                MyWindowManager.removeBigWindow(context);
                MyWindowManager.createSmallWindow(context);
                FloatWindowSmallView.img_float_redpoint.setVisibility(View.VISIBLE);
            } else if (currentRecordStatus == RecordStatus.PAUSE) {
                // Below Android N a paused recording cannot be resumed here: the click returns
                // early, leaving icons, label and the big window unchanged.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    resumeScreenRecording();
                } else {
                    return;
                }
                img_float_stoprecord.setImageResource(R.mipmap.btn_inform_stop_nor);
                img_float_startrecord.setImageResource(R.mipmap.btn_inform_pause);
                text_float_start.setText("暂停");
                MyWindowManager.removeBigWindow(context);
                MyWindowManager.createSmallWindow(context);
                FloatWindowSmallView.img_float_redpoint.setVisibility(View.VISIBLE);
            }
        });


        layout_click_float_stoprecord = findViewById(R.id.layout_click_float_stoprecord);
        layout_click_float_stoprecord.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // The icons and label are reset to the idle state, and the service is told to stop,
                // on every Android version.
                img_float_stoprecord.setImageResource(R.mipmap.btn_float_stop_disabled);
                img_float_startrecord.setImageResource(R.mipmap.btn_float_recording);
                text_float_start.setText("录制");
                MyWindowManager.removeBigWindow(context);
                MyWindowManager.createSmallWindow(context);

                // Resume before stop, matching the notification receiver's order. Below N the
                // resume is not sent: the paused segment was already saved.
                if (currentRecordStatus == RecordStatus.PAUSE) {
                    resumeScreenRecording();
                }
                // No status check precedes this, so a click in Init also sends stopRecord and
                // calls stopRun.
                stopScreenSharing();
                MainActivity.scordFragment.stopRun();
            }
        });

        layout_click_float_screenshot = findViewById(R.id.layout_click_float_screenshot);
        layout_click_float_screenshot.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("************", "点击悬浮窗截屏");

                // Screenshots are only taken in Init; during recording or pause just a toast is
                // shown.
                if (currentRecordStatus == RecordStatus.Init) {
                    // hideBigView is called before the screenShot intent goes out, and the small
                    // window replaces the big one 200 ms later on a Handler; the completion toast
                    // fires on that timer, not on any reply from the service.
                    MyWindowManager.hideBigView();
                    screenShot();

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            MyWindowManager.removeBigWindow(getContext());
                            MyWindowManager.createSmallWindow(getContext());
                            Toast.makeText(getContext(), "截图完成！", Toast.LENGTH_SHORT).show();
                        }
                    }, 200);
                } else {
                    Toast.makeText(getContext(), "请不要在录屏过程中截屏！", Toast.LENGTH_SHORT).show();
                }

            }
        });

        layout_click_float_home = findViewById(R.id.layout_click_float_home);
        layout_click_float_home.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), MainActivity.class);
                // FLAG_ACTIVITY_NEW_TASK is required whenever the view's context is not an
                // Activity.
                getContext().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        });

        layout_click_float_voice = findViewById(R.id.layout_click_float_voice);
        layout_click_float_voice.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toggle updates the icon, the saved preference and the static flag together,
                // so a panel built later starts with the same choice.
                if (isRecordAudio) {
                    // 表示录制的时候是有声音的，因此我们修改图片变成关闭的状态
                    img_float_voice.setImageResource(R.mipmap.btn);
                    settingPreferencesEditor.putBoolean("voice", false).apply();
                    isRecordAudio = false;
                } else {
                    // 表示录制的时候是无声的，因此我们修改图片变成打开的状态
                    img_float_voice.setImageResource(R.mipmap.btn_inform_voice_open);
                    settingPreferencesEditor.putBoolean("voice", true).apply();
                    isRecordAudio = true;
                }
            }
        });

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            // A touch outside the panel collapses it to the small window; unlike the button paths,
            // the red dot is shown only while RECORDING.
            case MotionEvent.ACTION_OUTSIDE:
                MyWindowManager.removeBigWindow(getContext());
                MyWindowManager.createSmallWindow(getContext());
                if (currentRecordStatus == RecordStatus.RECORDING) {
                    FloatWindowSmallView.img_float_redpoint.setVisibility(View.VISIBLE);
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * 恢复录屏
     */
    private void resumeScreenRecording() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Intent intent = new Intent(getContext(), RecorderService.class);
            intent.setAction("resumeRecord");
            getContext().startService(intent);
        }
    }

    /**
     * 暂停录屏
     */
    private void pauseScreenRecording() {
        // Unlike resume, pause is sent on every Android version.
        Intent intent = new Intent(getContext(), RecorderService.class);
        intent.setAction("pauseRecord");
        getContext().startService(intent);
    }

    /**
     * 停止录屏
     */
    private void stopScreenSharing() {
        Intent intent = new Intent(getContext(), RecorderService.class);
        intent.setAction("stopRecord");
        getContext().startService(intent);
    }

    /**
     * 截屏
     */
    private void screenShot() {
        // The screenShot action only asks the service to capture; this view does not wait for the
        // result.
        Intent intent = new Intent(getContext(), RecorderService.class);
        intent.setAction("screenShot");
        getContext().startService(intent);
    }

}
