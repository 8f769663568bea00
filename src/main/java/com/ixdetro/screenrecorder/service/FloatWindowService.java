package com.ixdetro.screenrecorder.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.ixdetro.screenrecorder.manager.MyWindowManager;

/**
 * Keeps the floating window up: started by the record tab's switch, it shows the small window.
 */
public class FloatWindowService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        MyWindowManager.createSmallWindow(getApplicationContext());
        return START_STICKY;
    }
}
