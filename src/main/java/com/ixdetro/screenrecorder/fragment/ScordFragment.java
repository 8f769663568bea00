/*
 * Hosts the recording page. A child container swaps between InitialScordFragment and
 * RunScordFragment: the choice is made at view creation from RecorderService.currentRecordStatus,
 * and later changes come through startRun and stopRun. The page also manages the floating-window
 * switch, saved as "showFloat" in the "setting" preferences. The switch starts or stops
 * FloatWindowService, and a dialog is shown when FloatWindowSmallView.isAppOpsOn reports false. An
 * orientation choice saved as "or" is shown by highlighting one of two tiles. On every resume a
 * native banner ad is loaded.
 */
package com.ixdetro.screenrecorder.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.ixdetro.screenrecorder.R;
import com.ixdetro.screenrecorder.SettingActivity;
import com.ixdetro.screenrecorder.manager.MyWindowManager;
import com.ixdetro.screenrecorder.service.FloatWindowService;
import com.ixdetro.screenrecorder.service.RecorderService;
import com.ixdetro.screenrecorder.view.FloatWindowSmallView;
import com.ark.adkit.basics.data.ADMetaData;
import com.ark.adkit.polymers.polymer.ADTool;
import com.umeng.analytics.MobclickAgent;

public class ScordFragment extends Fragment {
    private FrameLayout layout_click_hor;
    private FrameLayout layout_click_ver;
    private ImageView img_click_setting;
    private boolean isShowFloat;
    private SharedPreferences floatPreference;
    private SharedPreferences.Editor floatPreferenceEditor;
    /**
     * Public static, so these point at the switch and run screen of the most recently created
     * instance.
     */
    public static Switch floatSwitch;
    public static RunScordFragment runScordFragment;
    private InitialScordFragment initialScordFragment;
    private Dialog floatPermissionDialog;

    private LinearLayout adView;

    public ScordFragment() {

    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Fresh child instances are made each time the view is created. startRun and stopRun reuse
        // them, so both must only be called after onCreateView.
        initialScordFragment = new InitialScordFragment();
        runScordFragment = new RunScordFragment();
        // RECORDING or PAUSE shows the run screen; any other status, such as Init, shows the start
        // screen.
        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.record_layout, RecorderService.currentRecordStatus != RecorderService.RecordStatus.RECORDING && RecorderService.currentRecordStatus != RecorderService.RecordStatus.PAUSE ? initialScordFragment : runScordFragment)
                .commit();

        return inflater.inflate(R.layout.fragment_scord, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() == null)
            return;

        adView = getActivity().findViewById(R.id.native_ad_main);

        if (getContext() == null) {
            return;
        }

        floatPreference = getContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
        floatPreferenceEditor = floatPreference.edit();
        // Defaults to false, so the floating window stays off until the user turns it on.
        isShowFloat = floatPreference.getBoolean("showFloat", false);
        floatSwitch = getActivity().findViewById(R.id.switch_floating);
        // The saved state is restored before the listener is attached below. setChecked(true)
        // therefore triggers nothing, and the service start or permission dialog happens directly
        // here.
        if (isShowFloat) {
            floatSwitch.setChecked(true);
            if (FloatWindowSmallView.isAppOpsOn(getActivity())) {

                getContext().startService(new Intent(getContext(), FloatWindowService.class));


            } else {
                dialogShowPermission();
            }
        }

        // Turning the switch off removes any window, stops the service and saves false. Turning it
        // on saves true even without permission. The dialog then unchecks the switch, which calls
        // back here with false.
        floatSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (!isChecked) {
                    // Both windows are removed only when one is showing; the service is stopped
                    // and false saved either way.
                    if (MyWindowManager.isWindowShowing()) {
                        MyWindowManager.removeBigWindow(getContext());
                        MyWindowManager.removeSmallWindow(getContext());
                    }

                    if (getActivity() == null)
                        return;

                    getActivity().stopService(new Intent(getContext(), FloatWindowService.class));
                    floatPreferenceEditor.putBoolean("showFloat", false);
                    floatPreferenceEditor.apply();
                } else {
                    if (FloatWindowSmallView.isAppOpsOn(getActivity())) {
                        if (getActivity() == null) {
                            return;
                        }
                        getActivity().startService(new Intent(getActivity(), FloatWindowService.class));
                    } else {
                        dialogShowPermission();
                    }
                    floatPreferenceEditor.putBoolean("showFloat", true);
                    floatPreferenceEditor.apply();
                }
            }
        });

        img_click_setting = getActivity().findViewById(R.id.img_click_setting);
        img_click_setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), SettingActivity.class));
            }
        });

        layout_click_hor = getActivity().findViewById(R.id.layout_click_hor);
        layout_click_ver = getActivity().findViewById(R.id.layout_click_ver);
        // A saved true highlights the horizontal tile. Missing or false (the default) highlights
        // the vertical one.
        if (floatPreference.getBoolean("or", false)) {
            layout_click_hor.setBackground(getResources().getDrawable(R.drawable.shape_chooseor));
            layout_click_ver.setBackground(null);
        } else {
            layout_click_ver.setBackground(getResources().getDrawable(R.drawable.shape_chooseor));
            layout_click_hor.setBackground(null);
        }
        layout_click_hor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap saves the choice at once and moves the highlight; the two tiles always
                // have exactly one highlighted.
                floatPreferenceEditor.putBoolean("or", true).apply();
                layout_click_hor.setBackground(getResources().getDrawable(R.drawable.shape_chooseor));
                layout_click_ver.setBackground(null);

            }
        });
        layout_click_ver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                floatPreferenceEditor.putBoolean("or", false).apply();
                layout_click_ver.setBackground(getResources().getDrawable(R.drawable.shape_chooseor));
                layout_click_hor.setBackground(null);

            }
        });


    }

    /**
     * commitAllowingStateLoss lets the swap go through even after the host's state is saved, at
     * the cost of the swap being lost if that state is later restored.
     */
    public void startRun() {
        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.record_layout, runScordFragment)
                .commitAllowingStateLoss();
    }


    /**
     * Called by RunScordFragment's stop tap before it sends stopRecord to the service.
     */
    public void stopRun() {
        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.record_layout, initialScordFragment)
                .commitAllowingStateLoss();
    }


    /**
     * A new dialog is built on each call and made non-cancelable, so it closes only through one of
     * its two buttons.
     */
    public void dialogShowPermission() {
        if (null == getActivity()) {
            return;
        }

        floatPermissionDialog = new Dialog(getActivity());
        floatPermissionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        final View myView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_request_floating, null);
        floatPermissionDialog.setContentView(myView);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();

        // If the dialog has no window, the method returns before showing anything, and the switch
        // stays checked.
        Window window = floatPermissionDialog.getWindow();
        if (null == window) {
            return;
        }

        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        params.copyFrom(window.getAttributes());
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // The copied attributes, with wrap-content width and height, are applied after show.
        floatPermissionDialog.show();
        window.setAttributes(params);
        floatPermissionDialog.setCancelable(false);
        TextView text_click_cancel_fl_dia = myView.findViewById(R.id.text_click_cancel_fl_dia);
        text_click_cancel_fl_dia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unchecking fires the switch listener, which clears the saved preference.
                floatSwitch.setChecked(false);
                floatPermissionDialog.dismiss();
            }
        });
        TextView text_click_sure_fl_dia = myView.findViewById(R.id.text_click_sure_fl_dia);
        // Confirming also unchecks the switch, clearing the saved flag, before opening the
        // settings screen. The user must turn the switch on again after changing the setting.
        text_click_sure_fl_dia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                floatPermissionDialog.dismiss();
                floatSwitch.setChecked(false);
                FloatWindowSmallView.openOpsSettings(getActivity());
            }
        });
    }


    private void adInit(){
        // If the native data is missing, one retry runs after 2000 ms on a Handler bound to the
        // calling thread's looper. If it is still missing, the ad view's visibility is left
        // unchanged.
        ADMetaData data = ADTool.getADTool().getManager().getNativeWrapper().getDetailNative(getContext());
        Log.d("****MainActivity","data为空 " + (data == null));
        if (data == null){
            Handler handler = new Handler();
            // Retry once after a delay in case the native ad was not ready yet
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ADMetaData data = ADTool.getADTool().getManager().getNativeWrapper().getDetailNative(getContext());
                    Log.d("****MainActivity","ad为空 " + (data == null));
                    if (data != null){
                        ADTool.getADTool().getManager().getNativeWrapper().loadBannerView(getContext(), adView);
                        adView.setVisibility(View.VISIBLE);
                    }
                }
            }, 2000);
        }else {
            ADTool.getADTool().getManager().getNativeWrapper().loadBannerView(getContext(), adView);
            adView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("*****ScordFragment", "onResume");

        // Ad loading runs on every resume, not once, so returning to this page tries again each
        // time.
        adInit();
        MobclickAgent.onPageStart("scord");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("scord");
    }

    @Override
    public void onDestroy() {
        Log.d("*****ScordFragment", "onDestroy");
        super.onDestroy();
    }

}
