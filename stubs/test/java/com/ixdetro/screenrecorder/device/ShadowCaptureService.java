/*
 * Stand-in for the device's screen-capture service, which Robolectric lacks (its
 * MediaProjectionManager answers null). A granted consent (RESULT_OK with the consent's result
 * Intent) gets a real MediaProjection over a binder that does nothing; a refused one gets null.
 */
package com.ixdetro.screenrecorder.device;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Proxy;

@Implements(MediaProjectionManager.class)
public class ShadowCaptureService {

    @Implementation
    protected MediaProjection getMediaProjection(int resultCode, Intent resultData) {
        if (resultCode != Activity.RESULT_OK || resultData == null) {
            return null;
        }
        Binder binder = new Binder();
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(
                IMediaProjection.class.getClassLoader(), new Class<?>[]{IMediaProjection.class},
                (proxy, method, args) -> {
                    Class<?> type = method.getReturnType();
                    if (method.getName().equals("asBinder")) return binder;
                    if (type == boolean.class) return false;
                    if (type == int.class) return 0;
                    if (type == long.class) return 0L;
                    return null;
                });
        return new MediaProjection(RuntimeEnvironment.getApplication(), projection);
    }
}
