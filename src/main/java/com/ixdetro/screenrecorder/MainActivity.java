package com.ixdetro.screenrecorder;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.ixdetro.screenrecorder.fragment.ScordFragment;
import com.ixdetro.screenrecorder.fragment.VideoFragment;
import com.ixdetro.screenrecorder.service.RecorderService;

/**
 * The start: the record tab and the videos tab over a bottom bar. It asks once for the recording
 * permissions and for the capture consent that RecorderService's screenshots use.
 */
public class MainActivity extends AppCompatActivity {
    private static final int SCREENSHOT_REQUEST_CODE = 103;
    private static final int PERMISSION_REQUEST_CODE = 104;
    /**
     * Static, so VideoFragment can hide it while videos are chosen.
     */
    public static LinearLayout bottom;
    /**
     * Static, so the service, the notification and the floating window can switch its running view.
     * It stays added while the videos tab is shown over it.
     */
    public static ScordFragment scordFragment;
    private VideoFragment videoFragment;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        bottom = findViewById(R.id.bottom);
        scordFragment = new ScordFragment();
        getSupportFragmentManager().beginTransaction().add(R.id.main_container, scordFragment).commit();

        findViewById(R.id.tab_record).setOnClickListener(v -> {
            if (videoFragment == null) return;
            getSupportFragmentManager().beginTransaction().remove(videoFragment).show(scordFragment).commit();
            videoFragment = null;
        });
        // A new VideoFragment each time, so the list is read afresh.
        findViewById(R.id.tab_video).setOnClickListener(v -> {
            if (videoFragment != null) return;
            videoFragment = new VideoFragment();
            getSupportFragmentManager().beginTransaction().hide(scordFragment).add(R.id.main_container, videoFragment).commit();
        });

        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
        MediaProjectionManager projectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        startActivityForResult(projectionManager.createScreenCaptureIntent(), SCREENSHOT_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The consent for the floating window's screenshots goes to the service with "init".
        if (requestCode == SCREENSHOT_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            Intent intent = new Intent(this, RecorderService.class);
            intent.setAction("init");
            intent.putExtra("recorder_intent_dataImg", data);
            intent.putExtra("recorder_intent_resultImg", resultCode);
            startService(intent);
        }
    }
}
