/*
 * Passes the COUNTER_VALUE extra of each received broadcast, or 0 when the extra is absent, to a
 * callback. The callback is static, so the one set through the callback constructor is also used
 * by instances built with the no-argument constructor.
 */
package com.ixdetro.screenrecorder.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixdetro.screenrecorder.service.RecorderService;

/**
 * 用于更新录屏秒表
 */
public class TimeReceiver extends BroadcastReceiver {
    private static CallBack callBack;

    public TimeReceiver() {
    }

    public interface CallBack {
        void setTime(int time);
    }

    public TimeReceiver(CallBack callBack) {
        TimeReceiver.callBack = callBack;
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        int time = intent.getIntExtra(RecorderService.COUNTER_VALUE, 0);
        callBack.setTime(time);
    }
}
