/*
 * Drives an active recording session inside ScordFragment. On first display with Init status it
 * asks the system for screen-capture consent. The result is forwarded to RecorderService as a
 * "startRecord" intent. Pause, resume and stop taps send further action intents to the same
 * service, and the views follow RecorderService.currentRecordStatus, which this class only reads.
 * While resumed, a TimeReceiver listening for the service's counter broadcast updates the timer
 * text, and onPause unregisters it. Below Android N, resuming needs a fresh consent result, and a
 * pause is announced as a saved segment.
 */
package com.ixdetro.screenrecorder.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.ixdetro.screenrecorder.R;
import com.ixdetro.screenrecorder.receiver.TimeReceiver;
import com.ixdetro.screenrecorder.service.RecorderService;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

 public class RunScordFragment extends Fragment {
    /**
     * The two request codes let onActivityResult tell first-start consent (101) apart from consent
     * asked again on resume (102).
     */
    private static final int RECORD_REQUEST_CODE = 101;
    private static final int RECORD_REQUEST_RESUME_CODE = 102;
    private MediaProjectionManager projectionManager;
    /**
     * Static, so one receiver slot is shared by every instance; each onResume replaces it with a
     * new receiver.
     */
    private static TimeReceiver timeReceiver;
    /**
     * These view fields are public static, so they hold the views of whichever instance last ran
     * onActivityCreated.
     */
    public static LinearLayout layout_click_recording_stop;
    public static ImageView img_click_pauserecord;
    private TextView timer;
    public static TextView text_recordstate;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Before the fragment is attached there is no context, and projectionManager stays null.
        if (getContext() == null) {
            return;
        }
        projectionManager = (MediaProjectionManager) getContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_recording, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() == null)
            return;

        timer = getActivity().findViewById(R.id.timer);
        // Only Init opens the consent dialog. When the screen is re-created during a recording or
        // pause, no new consent is asked and the views are restored further down.
        if (RecorderService.currentRecordStatus == RecorderService.RecordStatus.Init) {
            startActivityForResult(projectionManager.createScreenCaptureIntent(), RECORD_REQUEST_CODE);
        }

        layout_click_recording_stop = getActivity().findViewById(R.id.layout_click_recording_stop);
        layout_click_recording_stop.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // stopRun swaps the parent back to the initial screen before the service is told
                // anything.
                ScordFragment parentFragment = (ScordFragment) RunScordFragment.this.getParentFragment();
                if (parentFragment == null)
                    return;

                parentFragment.stopRun();
                // Below N, stopping while paused only shows a completion toast and sends no
                // stopRecord intent. On N and later, or when stopping during recording, stopRecord
                // is sent to the service.
                if (RecorderService.currentRecordStatus == RecorderService.RecordStatus.PAUSE && Build.VERSION.SDK_INT < Build.VERSION_CODES.N){
                    Toast.makeText(getContext(), "录屏完成！", Toast.LENGTH_SHORT).show();
                }else {
                    stopScreenSharing();
                }
            }
        });


        text_recordstate = getActivity().findViewById(R.id.text_recordstate);
        img_click_pauserecord = getActivity().findViewById(R.id.img_click_pauserecord);
        img_click_pauserecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored entirely while RecorderService.isCount is true.
                if (RecorderService.isCount)
                    return;

                // The button toggles by status. RECORDING sends pauseRecord, switches to the play
                // icon and the paused label, and hides the stop control. PAUSE does the reverse
                // through resumeScreenRecording. Init does nothing.
                if (RecorderService.currentRecordStatus == RecorderService.RecordStatus.RECORDING) {
                    pauseScreenRecording();
                    img_click_pauserecord.setImageResource(R.mipmap.btn_home_play);
                    text_recordstate.setText("暂停中");
                    layout_click_recording_stop.setVisibility(View.INVISIBLE);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N){
                        Toast.makeText(getContext(), "该视频分段已保存，请继续录制！", Toast.LENGTH_SHORT).show();
                    }
                } else if (RecorderService.currentRecordStatus == RecorderService.RecordStatus.PAUSE) {
                    // The views switch to recording at once, even below N where consent is still
                    // pending. A refused consent is reverted in onActivityResult.
                    resumeScreenRecording();
                    img_click_pauserecord.setImageResource(R.mipmap.btn_home_pause);
                    text_recordstate.setText("录制中");
                    layout_click_recording_stop.setVisibility(View.VISIBLE);

                }
            }
        });

        // Restores the views when they are rebuilt mid-session. Init keeps the layout's defaults.
        if (RecorderService.currentRecordStatus == RecorderService.RecordStatus.RECORDING) {
            layout_click_recording_stop.setVisibility(View.VISIBLE);
        } else if (RecorderService.currentRecordStatus == RecorderService.RecordStatus.PAUSE){
            layout_click_recording_stop.setVisibility(View.INVISIBLE);
            img_click_pauserecord.setImageResource(R.mipmap.btn_home_play);
            text_recordstate.setText("暂停中");
        }

    }

    @Override
    public void onPause() {
        // The receiver unregistered here is the one the latest onResume created; the null check
        // covers a pause with no earlier onResume.
        MobclickAgent.onPageEnd("run");
        super.onPause();
        if (getActivity() == null)
            return;

        if (timeReceiver == null)
            return;

        getActivity().unregisterReceiver(timeReceiver);
    }

    @Override
    public void onResume() {
        MobclickAgent.onPageStart("run");
        super.onResume();
        IntentFilter intentFilter = new IntentFilter(RecorderService.BROADCAST_COUNTER_ACTION);
        // A new receiver is built on every resume. Negative counts are dropped, so the timer keeps
        // its last text.
        timeReceiver = new TimeReceiver(time -> {
            if (time < 0) {
                return;
            }

            // The count is in seconds and the formatter takes milliseconds, e.g. 75 becomes 75000.
            // The "mm:ss" pattern shows no hours. UTC keeps the zone's offset out of a duration.
            SimpleDateFormat format = new SimpleDateFormat("mm:ss");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            timer.setText(format.format(time * 1000L));
        });

        if (getActivity() == null) {
            return;
        }

        getActivity().registerReceiver(timeReceiver, intentFilter);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("*****RunScordFragment", "onDestroy");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On consent, the result Intent and the result code go to the service as the extras
        // "recorder_intent_data" and "recorder_intent_result". A refusal only shows a toast asking
        // for the permission, and the status stays Init.
        if (requestCode == RECORD_REQUEST_CODE && resultCode == Activity.RESULT_OK){
            Intent intent = new Intent(getContext(), RecorderService.class);
            intent.setAction("startRecord");
            intent.putExtra("recorder_intent_data", data);
            intent.putExtra("recorder_intent_result", resultCode);

            if (getContext() == null) {
                return;
            }

            getContext().startService(intent);
        }else if (requestCode == RECORD_REQUEST_CODE && resultCode == Activity.RESULT_CANCELED){
            Toast.makeText(getContext(), "请添加录屏权限", Toast.LENGTH_SHORT).show();
        }

        // Only requests made by resumeScreenRecording below N reach this branch. It uses its own
        // extra keys, so the service can tell a resume apart from a first start.
        if (requestCode == RECORD_REQUEST_RESUME_CODE && resultCode == Activity.RESULT_OK){
            Intent intent = new Intent(getContext(), RecorderService.class);
            intent.setAction("resumeRecord");
            intent.putExtra("recorder_intent_resume_data", data);
            intent.putExtra("recorder_intent_resume_result", resultCode);

            if (getContext() == null) {
                return;
            }

            getContext().startService(intent);
        }else if (requestCode == RECORD_REQUEST_RESUME_CODE && resultCode == Activity.RESULT_CANCELED){
            Toast.makeText(getContext(), "请添加录屏权限", Toast.LENGTH_SHORT).show();
            // The resume tap already showed recording; the service stays paused.
            img_click_pauserecord.setImageResource(R.mipmap.btn_home_play);
            text_recordstate.setText("暂停中");
            layout_click_recording_stop.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * On N and later, resumeRecord is sent with no consent data. Below N, a new consent dialog
     * comes first, and its result is forwarded from onActivityResult under code 102.
     */
    private void resumeScreenRecording() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            startActivityForResult(projectionManager.createScreenCaptureIntent(), RECORD_REQUEST_RESUME_CODE);
        }else {
            Intent intent = new Intent(getContext(), RecorderService.class);
            intent.setAction("resumeRecord");

            if (getContext() == null) {
                return;
            }

            getContext().startService(intent);
        }
    }

    /**
     * Like the resume and stop helpers, this sends a bare action intent. If the service is already
     * running, startService delivers it to that service's onStartCommand.
     */
    private void pauseScreenRecording(){
        Intent intent = new Intent(getContext(), RecorderService.class);
        intent.setAction("pauseRecord");

        if (getContext() == null) {
            return;
        }

        getContext().startService(intent);
    }

    /**
     * Called only from the stop tap, after the parent has already swapped back to the initial
     * screen.
     */
    private void stopScreenSharing() {
        Intent intent = new Intent(getContext(), RecorderService.class);
        intent.setAction("stopRecord");

        if (getContext() == null) {
            return;
        }

        getContext().startService(intent);
    }

}
