/*
 * Stand-in for the device's compatibility switches. Robolectric turns on every behaviour change
 * whatever the app targets; a device turns MediaProjection's callback requirement on only for
 * apps that target Android 14 (API 34) or later, as this stand-in does.
 */
package com.ixdetro.screenrecorder.device;

import android.compat.Compatibility;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCompatibility;

@Implements(value = Compatibility.class, isInAndroidSdk = false)
public class ShadowDeviceCompatibility extends ShadowCompatibility {
    private static final long MEDIA_PROJECTION_REQUIRES_CALLBACK = 269849258L;

    @Implementation
    protected static boolean isChangeEnabled(long changeId) {
        if (changeId == MEDIA_PROJECTION_REQUIRES_CALLBACK) {
            return RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= 34;
        }
        return ShadowCompatibility.isChangeEnabled(changeId);
    }
}
