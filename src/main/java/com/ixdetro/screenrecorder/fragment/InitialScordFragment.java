/*
 * Shows the idle start screen inside the parent ScordFragment. Tapping the start image asks the
 * parent to swap in the running screen, but only while the recorder service reports Init status.
 * Page visibility is reported to analytics under the name "initial" on resume and pause.
 */
package com.ixdetro.screenrecorder.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.ixdetro.screenrecorder.R;
import com.ixdetro.screenrecorder.service.RecorderService;
import com.umeng.analytics.MobclickAgent;

public class InitialScordFragment extends Fragment {

    public InitialScordFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_startrecord, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The image is looked up in the activity's view tree, not in this fragment's own view. It
        // is therefore found only once the inflated layout is attached, which is why this runs in
        // onActivityCreated.
        ImageView img_click_startrecord = getActivity().findViewById(R.id.img_click_startrecord);
        img_click_startrecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In any other status (recording or paused) the tap only logs. The cast assumes
                // this fragment sits inside a ScordFragment as a child.
                if(RecorderService.currentRecordStatus== RecorderService.RecordStatus.Init) {
                    ((ScordFragment) getParentFragment()).startRun();
                }
                Log.d("*img_click_startrecord", "onClick: 获取成功");
            }
        });
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d("*****InitFragment","onDetach");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with onPageEnd in onPause, so each visible stretch of this screen is one tracked
        // page view.
        MobclickAgent.onPageStart("initial");
    }
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("initial");
    }

}
