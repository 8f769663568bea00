/*
 * Stand-in for the ark ad kit's entry point (com.ark.adkit), an ad service that no registry
 * serves. It answers no ad: getDetailNative gives null and loadBannerView adds nothing.
 */
package com.ark.adkit.polymers.polymer;

import android.content.Context;
import android.util.Log;
import android.widget.LinearLayout;

import com.ark.adkit.basics.data.ADMetaData;

public class ADTool {
    private static final ADTool AD_TOOL = new ADTool();
    private final Manager manager = new Manager();

    public static ADTool getADTool() {
        return AD_TOOL;
    }

    public Manager getManager() {
        return manager;
    }

    public static class Manager {
        private final NativeWrapper nativeWrapper = new NativeWrapper();

        public NativeWrapper getNativeWrapper() {
            return nativeWrapper;
        }
    }

    public static class NativeWrapper {
        public ADMetaData getDetailNative(Context context) {
            return null;
        }

        public void loadBannerView(Context context, LinearLayout container) {
            Log.d("ADTool", "no ad to load");
        }
    }
}
