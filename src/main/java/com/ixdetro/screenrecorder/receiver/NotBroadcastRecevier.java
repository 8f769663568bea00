/*
 * Reacts to the recorder notification's button broadcasts by action. Stop collapses the status
 * bar, resumes a paused recording, sends stopRecord to RecorderService and calls the fragment's
 * stopRun. Screenshot collapses the panel and shows a toast pointing to the floating window, home
 * opens MainActivity, and start and voice are only logged. Each service command is a startService
 * intent whose action string tells RecorderService what to do.
 */
package com.ixdetro.screenrecorder.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.ixdetro.screenrecorder.MainActivity;
import com.ixdetro.screenrecorder.service.RecorderService;
import com.ixdetro.screenrecorder.service.RecorderService.RecordStatus;

import java.lang.reflect.Method;

import static com.ixdetro.screenrecorder.service.RecorderService.currentRecordStatus;

public class NotBroadcastRecevier extends BroadcastReceiver {
    private Context context;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The context is kept in a field because the private helpers below build their service
        // intents from it; each broadcast overwrites it.
        this.context = context;
        String action = intent.getAction();

        Log.d("NotBroadcastRecevier", "action:" + action);

        if (action.equals(RecorderService.ACTION_STOP)) {
            // Below Android N (API 24) a stop request is ignored entirely: the panel is not
            // collapsed and no intent is sent.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
                return;
            collapseStatusBar(context);
            Log.d("***NotBroadcastRecevier", "onReceive: 停止录制");
            // A paused recording gets resumeRecord sent before stopRecord, so the service is asked
            // for the two actions in that order.
            if (currentRecordStatus == RecordStatus.PAUSE) {
                resumeScreenRecording();
            }
            stopScreenSharing();
            MainActivity.scordFragment.stopRun();
        } else if (action.equals(RecorderService.ACTION_START)) {

            Log.d("***NotBroadcastRecevier", "onReceive: 开始/暂停/恢复录制");

        } else if (action.equals(RecorderService.ACTION_VOICE)) {

            Log.d("***NotBroadcastRecevier", "onReceive: 开/关声音");

        } else if (action.equals(RecorderService.ACTION_SCREENSHOT)) {
            Log.d("***NotBroadcastRecevier", "onReceive: 屏幕截图");
            collapseStatusBar(context);
            Toast.makeText(context, "请您使用悬浮窗截图！", Toast.LENGTH_SHORT).show();
        } else if (action.equals(RecorderService.ACTION_HOME)) {

            Log.d("***NotBroadcastRecevier", "onReceive: 返回APP");

            // FLAG_ACTIVITY_NEW_TASK is required because a receiver's context is not an Activity.
            context.startActivity(new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /**
     * 恢复录屏
     */
    private void resumeScreenRecording() {
        Intent intent = new Intent(context, RecorderService.class);
        intent.setAction("resumeRecord");
        context.startService(intent);
    }

    /**
     * 暂停录屏
     */
    private void pauseScreenRecording() {
        Intent intent = new Intent(context, RecorderService.class);
        intent.setAction("pauseRecord");
        context.startService(intent);
    }

    /**
     * 停止录屏
     */
    private void stopScreenSharing() {
        Intent intent = new Intent(context, RecorderService.class);
        intent.setAction("stopRecord");
        context.startService(intent);
    }

    /**
     * 通过反射收起状态栏
     */
    private static void collapseStatusBar(Context context) {
        // Uses the hidden ServiceManager to fetch the statusbar binder, loads the class named by
        // its interface descriptor, calls asInterface on the first member class that getClasses()
        // returns to get a service object, then calls collapsePanels on it. Any failure along the
        // way is caught and printed, leaving the status bar as it was.
        try {
            Object statusBarObj = Class.forName("android.os.ServiceManager")
                    .getMethod("getService", String.class)
                    .invoke(Class.forName("android.os.ServiceManager"), "statusbar");

            Class<?> statusBarClass = Class.forName(((IBinder) statusBarObj).getInterfaceDescriptor());

            Object service = statusBarClass.getClasses()[0]
                    .getMethod("asInterface", IBinder.class)
                    .invoke(null, statusBarObj);

            Method collapsePanelsMethod = statusBarClass.getMethod("collapsePanels");
            collapsePanelsMethod.setAccessible(true);
            collapsePanelsMethod.invoke(service);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
