/*
 * Settings screen that keeps three values in the private "setting" SharedPreferences file: the
 * "voice" boolean, the "quality" string and the "rate" string. onCreate binds the views, fills the
 * summary labels and the switch from stored values or defaults, and wires each row. The quality
 * and rate rows each inflate a fresh bottom PopupWindow. Tapping an option in it highlights that
 * option, writes its value with apply(), then reads the value back into the summary label. Quality
 * options and both close icons go through the activity's own onClick switch, rate options use
 * their own listeners, and MobclickAgent is told about each resume and pause.
 */
package com.ixdetro.screenrecorder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.umeng.analytics.MobclickAgent;

/**
 * Implements View.OnClickListener so that one switch-based handler can serve the four quality
 * options and both popup close icons. Each popup registers `this` on those views.
 */
public class SettingActivity extends AppCompatActivity implements View.OnClickListener {


    /**
     * Mirrors the stored "voice" flag; defaults to checked when the key has never been written.
     */
    private Switch switch_setting_voice;
    private ImageView img_click_setting_back;
    private RelativeLayout layout_click_setting_quality;
    private RelativeLayout layout_click_setting_bitrate;
    private RelativeLayout layout_click_setting_question;
    private RelativeLayout layout_click_setting_invite;
    private RelativeLayout layout_click_setting_praise;
    private RelativeLayout layout_click_setting_about;

    /**
     * Quality popup views. They are reassigned from the newly inflated popup on every
     * showQualityPopupWindow call, and stay null until that popup has been opened once. onClick
     * only reaches them through clicks on those same views, so they are set by then.
     */
    private TextView text_click_360P;
    private TextView text_click_480P;
    private TextView text_click_720P;
    private TextView text_click_1080P;
    private ImageView img_360P;
    private ImageView img_480P;
    private ImageView img_720P;
    private ImageView img_1080P;
    private ImageView img_click_close_quality;

    /**
     * Rate popup views, rebound from a fresh inflation on each showRatePopupWindow call. Each
     * option's listener resets all eight texts and all eight check images, so every option has to
     * stay in every listener.
     */
    private TextView text_click_12Mbps;
    private TextView text_click_8Mbps;
    private TextView text_click_6Mbps;
    private TextView text_click_5Mbps;
    private TextView text_click_4Mbps;
    private TextView text_click_3Mbps;
    private TextView text_click_2Mbps;
    private TextView text_click_1Mbps;
    private ImageView img_12Mbps;
    private ImageView img_8Mbps;
    private ImageView img_6Mbps;
    private ImageView img_5Mbps;
    private ImageView img_4Mbps;
    private ImageView img_3Mbps;
    private ImageView img_2Mbps;
    private ImageView img_1Mbps;

    /**
     * Summary labels on the main settings layout. The popup handlers rewrite them after each
     * selection, so the row keeps showing the stored value without reopening the screen.
     */
    private TextView text_setting_quality;
    private TextView text_setting_rate;
    private TextView text_storage;
    private ImageView img_click_setting_coderate;
    private ImageView img_click_setting_quality;
    private ImageView img_click_close_rate;



    /**
     * Holds only the most recently created popup. Both close icons dismiss whatever this field
     * points at, so it must be assigned before the popup is shown.
     */
    private PopupWindow mPopWindow;

    /**
     * One preferences handle and one editor, shared by all handlers. Each handler stages a single
     * put and commits it at once with apply(), so no change is left pending between clicks.
     */
    private SharedPreferences settingPreferences;
    private SharedPreferences.Editor settingPreferencesEditor;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);


        // Opens the "setting" file in MODE_PRIVATE. Renaming it would start from an empty file,
        // and every default used below would then apply again.
        settingPreferences = getSharedPreferences("setting", Context.MODE_PRIVATE);
        settingPreferencesEditor = settingPreferences.edit();


        switch_setting_voice = findViewById(R.id.switch_setting_voice);
        img_click_setting_back = findViewById(R.id.img_click_setting_back);
        layout_click_setting_quality = findViewById(R.id.layout_click_setting_quality);
        layout_click_setting_bitrate = findViewById(R.id.layout_click_setting_bitrate);
        layout_click_setting_question = findViewById(R.id.layout_click_setting_question);
        layout_click_setting_invite = findViewById(R.id.layout_click_setting_invite);
        layout_click_setting_praise = findViewById(R.id.layout_click_setting_praise);
        layout_click_setting_about = findViewById(R.id.layout_click_setting_about);

        text_setting_quality = findViewById(R.id.text_setting_quality);
        // If "quality" has never been written, the label shows "高清". That is the same string the
        // 720P option stores.
        text_setting_quality.setText(settingPreferences.getString("quality", "高清"));

        text_setting_rate = findViewById(R.id.text_setting_rate);
        // The default "8Mbps" is the same string the 8Mbps option writes, so an unset preference
        // and an explicit 8Mbps choice display alike.
        text_setting_rate.setText(settingPreferences.getString("rate", "8Mbps"));


        text_storage = findViewById(R.id.text_storage);
        // getFreeSpace returns the bytes available on the primary external storage root. It is
        // read once here, so the label does not refresh while the screen stays open.
        long freeSpace = Environment.getExternalStorageDirectory().getFreeSpace();
        // Formatter.formatFileSize turns the byte count into a short unit string such as "12.34
        // GB", using this context's locale. Both phrases are built from the same freeSpace value.
        text_storage.setText("内存剩余" + Formatter.formatFileSize(this, freeSpace)
                + "，还可录制" + Formatter.formatFileSize(this, freeSpace));


        // finish() closes this screen and returns to whatever activity started it. No preference
        // work is needed here, because every setting is saved the moment it changes.
        img_click_setting_back.setOnClickListener(v -> finish());
        // Each tap builds a brand-new popup through showQualityPopupWindow and replaces
        // mPopWindow.
        layout_click_setting_quality.setOnClickListener(v -> showQualityPopupWindow());
        // Same as the quality row, but for the bit-rate popup. It also overwrites mPopWindow.
        layout_click_setting_bitrate.setOnClickListener(v -> showRatePopupWindow());
        layout_click_setting_question.setOnClickListener(v -> {

        });
        layout_click_setting_invite.setOnClickListener(v -> {

        });
        layout_click_setting_praise.setOnClickListener(v -> {

        });
        // Starts AboutActivity on top of this one. This screen stays in the back stack, so
        // pressing back returns here.
        layout_click_setting_about.setOnClickListener(v -> {
            Intent intent = new Intent(SettingActivity.this, AboutActivity.class);
            startActivity(intent);
        });

        // The initial state is set before the listener is attached, so restoring the stored value
        // does not fire a redundant write.
        switch_setting_voice.setChecked(settingPreferences.getBoolean("voice", true));
        // Every toggle is saved immediately. Both branches together simply store isChecked under
        // "voice".
        switch_setting_voice.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked){
                settingPreferencesEditor.putBoolean("voice", true).apply();
            }else {
                settingPreferencesEditor.putBoolean("voice", false).apply();
            }

        });



    }

    @Override
    protected void onResume() {
        super.onResume();
        // MobclickAgent is paired with onPause below. Both calls must stay in these lifecycle
        // callbacks so that each resume has a matching pause for the same activity.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closes the span opened in onResume. super.onPause runs first, as Android expects.
        MobclickAgent.onPause(this);
    }


    /**
     * Each call inflates popview_quality anew. Text colours and check marks therefore start from
     * the layout's defaults rather than from the stored "quality" value, until the user taps an
     * option.
     */
    private void showQualityPopupWindow(){
        View popView = LayoutInflater.from(this).inflate(R.layout.popview_quality, null);
        // Full width and wrap-content height. Passing true makes the popup focusable, so it takes
        // touch and key input and the back key dismisses it.
        mPopWindow = new PopupWindow(popView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mPopWindow.setContentView(popView);
        // An explicit background drawable, together with setOutsideTouchable(true), lets a tap
        // outside the popup dismiss it. Older platform versions ignore outside touches when the
        // background is null.
        mPopWindow.setBackgroundDrawable(new BitmapDrawable());
        mPopWindow.setOutsideTouchable(true);
        // A separate, newly inflated copy of the settings layout. It is used only as the anchor
        // view passed to showAtLocation.
        View view = LayoutInflater.from(this).inflate(R.layout.activity_setting, null);

        // The lookups go through popView, not the activity, because these ids live in the popup
        // layout. Calling findViewById on the activity would return null.
        text_click_360P = popView.findViewById(R.id.text_click_360P);
        text_click_480P = popView.findViewById(R.id.text_click_480P);
        text_click_720P = popView.findViewById(R.id.text_click_720P);
        text_click_1080P = popView.findViewById(R.id.text_click_1080P);
        img_click_close_quality = popView.findViewById(R.id.img_click_close_quality);
        img_360P = popView.findViewById(R.id.img_360P);
        img_480P = popView.findViewById(R.id.img_480P);
        img_720P = popView.findViewById(R.id.img_720P);
        img_1080P = popView.findViewById(R.id.img_1080P);
        // These clicks are dispatched to onClick below by view id, instead of through per-view
        // listeners like the rate popup uses.
        text_click_360P.setOnClickListener(this);
        text_click_480P.setOnClickListener(this);
        text_click_720P.setOnClickListener(this);
        text_click_1080P.setOnClickListener(this);
        img_click_close_quality.setOnClickListener(this);

        // Gravity.BOTTOM with zero offsets places the popup flush against the bottom edge of the
        // window.
        mPopWindow.showAtLocation(view, Gravity.BOTTOM,0,0);

    }

    @SuppressLint("SetTextI18n")
    private void showRatePopupWindow(){
        View popView = LayoutInflater.from(this).inflate(R.layout.popview_rate, null);
        mPopWindow = new PopupWindow(popView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mPopWindow.setContentView(popView);
        mPopWindow.setBackgroundDrawable(new BitmapDrawable());
        mPopWindow.setOutsideTouchable(true);
        View view = LayoutInflater.from(this).inflate(R.layout.activity_setting, null);
        text_click_12Mbps = popView.findViewById(R.id.text_click_12Mbps);
        text_click_8Mbps = popView.findViewById(R.id.text_click_8Mbps);
        text_click_6Mbps = popView.findViewById(R.id.text_click_6Mbps);
        text_click_5Mbps = popView.findViewById(R.id.text_click_5Mbps);
        text_click_4Mbps = popView.findViewById(R.id.text_click_4Mbps);
        text_click_3Mbps = popView.findViewById(R.id.text_click_3Mbps);
        text_click_2Mbps = popView.findViewById(R.id.text_click_2Mbps);
        text_click_1Mbps = popView.findViewById(R.id.text_click_1Mbps);
        img_click_close_rate = popView.findViewById(R.id.img_click_close_rate);
        img_12Mbps = popView.findViewById(R.id.img_12Mbps);
        img_8Mbps = popView.findViewById(R.id.img_8Mbps);
        img_6Mbps = popView.findViewById(R.id.img_6Mbps);
        img_5Mbps = popView.findViewById(R.id.img_5Mbps);
        img_4Mbps = popView.findViewById(R.id.img_4Mbps);
        img_3Mbps = popView.findViewById(R.id.img_3Mbps);
        img_2Mbps = popView.findViewById(R.id.img_2Mbps);
        img_1Mbps = popView.findViewById(R.id.img_1Mbps);


        // Worked trace for tapping 12Mbps: this text turns to the selection colour, the other
        // seven go to the neutral colour, and only img_12Mbps stays visible. Then "rate" is set to
        // "12Mbps" and the label reads that value back.
        text_click_12Mbps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                text_click_12Mbps.setTextColor(Color.parseColor("#ff00d464"));
                text_click_8Mbps.setTextColor(Color.parseColor("#ffe8e8e8"));
                text_click_6Mbps.setTextColor(Color.parseColor("#ffe8e8e8"));
                text_click_5Mbps.setTextColor(Color.parseColor("#ffe8e8e8"));
                text_click_4Mbps.setTextColor(Color.parseColor("#ffe8e8e8"));
                text_click_3Mbps.setTextColor(Color.parseColor("#ffe8e8e8"));
                text_click_2Mbps.setTextColor(Color.parseColor("#ffe8e8e8"));
                text_click_1Mbps.setTextColor(Color.parseColor("#ffe8e8e8"));

                img_12Mbps.setVisibility(View.VISIBLE);
                img_8Mbps.setVisibility(View.INVISIBLE);
                img_6Mbps.setVisibility(View.INVISIBLE);
                img_5Mbps.setVisibility(View.INVISIBLE);
                img_4Mbps.setVisibility(View.INVISIBLE);
                img_3Mbps.setVisibility(View.INVISIBLE);
                img_2Mbps.setVisibility(View.INVISIBLE);
                img_1Mbps.setVisibility(View.INVISIBLE);

                // apply() updates the in-memory preferences at once and writes to disk in the
                // background. The getString on the next line therefore already sees "12Mbps".
                settingPreferencesEditor.putString("rate", "12Mbps").apply();

                // The label is set from the stored value rather than from a literal, so what it
                // shows is exactly what was saved. The default only matters if the key were
                // missing.
                text_setting_rate.setText(settingPreferences.getString("rate", "8Mbps"));
            }
        });

        // Same pattern as 12Mbps with 8Mbps as the selection. Because the stored string equals the
        // default, the label text is the same either way.
        text_click_8Mbps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                text_click_8Mbps.setTextColor(Color.parseColor("#ff00d464"));
                text_click_12Mbps.setTextColor(Color.parseColor("#ffe8e8e8"));
                text_click_6Mbps.setTextColor(Color.parseColor("#ffe8e8e8"));
                text_click_5Mbps.setTextColor(Color.parseColor("#ffe8e8e8"));
                text_click_4Mbps.setTextColor(Color.parseColor("#ffe8e8e8"));
                text_click_3Mbps.setTextColor(Color.parseColor("#ffe8e8e8"));
                text_click_2Mbps.setTextColor(Color.parseColor("#ffe8e8e8"));
                text_click_1Mbps.setTextColor(Color.parseColor("#ffe8e8e8"));

                img_8Mbps.setVisibility(View.VISIBLE);
                img_12Mbps.setVisibility(View.INVISIBLE);
                img_6Mbps.setVisibility(View.INVISIBLE);
                img_5Mbps.setVisibility(View.INVISIBLE);
                img_4Mbps.setVisibility(View.INVISIBLE);
                img_3Mbps.setVisibility(View.INVISIBLE);
                img_2Mbps.setVisibility(View.INVISIBLE);
                img_1Mbps.setVisibility(View.INVISIBLE);

                settingPreferencesEditor.putString("rate", "8Mbps").apply();
                text_setting_rate.setText(settingPreferences.getString("rate", "8Mbps"));
            }
        });

        // 6Mbps option: its text is highlighted, the others are reset, its check mark is shown,
        // and "6Mbps" is stored and echoed to the summary label.
        text_click_6Mbps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                text_click_6Mbps.setTextColor(Color.parseColor("#ff00d464"));
                text_click_8Mbps.setTextColor(Color.parseColor("#ffe8e8e8"));
                text_click_12Mbps.setTextColor(Color.parseColor("#ffe8e8e8"));
                text_click_5Mbps.setTextColor(Color.parseColor("#ffe8e8e8"));
                text_click_4Mbps.setTextColor(Color.parseColor("#ffe8e8e8"));
                text_click_3Mbps.setTextColor(Color.parseColor("#ffe8e8e8"));
                text_click_2Mbps.setTextColor(Color.parseColor("#ffe8e8e8"));
                text_click_1Mbps.setTextColor(Color.parseColor("#ffe8e8e8"));

                img_6Mbps.setVisibility(View.VISIBLE);
                img_8Mbps.setVisibility(View.INVISIBLE);
                img_12Mbps.setVisibility(View.INVISIBLE);
                img_5Mbps.setVisibility(View.INVISIBLE);
                img_4Mbps.setVisibility(View.INVISIBLE);
                img_3Mbps.setVisibility(View.INVISIBLE);
                img_2Mbps.setVisibility(View.INVISIBLE);
                img_1Mbps.setVisibility(View.INVISIBLE);

                settingPreferencesEditor.putString("rate", "6Mbps").apply();

                text_setting_rate.setText(settingPreferences.getString("rate", "8Mbps"));
            }
        });

        // 5Mbps option, following the same sequence: colours, check marks, store, then refresh the
        // label.
        text_click_5Mbps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                text_click_5Mbps.setTextColor(Color.parseColor("#ff00d464"));
                text_click_8Mbps.setTextColor(Color.parseColor("#ffe8e8e8"));
                text_click_6Mbps.setTextColor(Color.parseColor("#ffe8e8e8"));
                text_click_12Mbps.setTextColor(Color.parseColor("#ffe8e8e8"));
                text_click_4Mbps.setTextColor(Color.parseColor("#ffe8e8e8"));
                text_click_3Mbps.setTextColor(Color.parseColor("#ffe8e8e8"));
                text_click_2Mbps.setTextColor(Color.parseColor("#ffe8e8e8"));
                text_click_1Mbps.setTextColor(Color.parseColor("#ffe8e8e8"));

                img_5Mbps.setVisibility(View.VISIBLE);
                img_8Mbps.setVisibility(View.INVISIBLE);
                img_6Mbps.setVisibility(View.INVISIBLE);
                img_12Mbps.setVisibility(View.INVISIBLE);
                img_4Mbps.setVisibility(View.INVISIBLE);
                img_3Mbps.setVisibility(View.INVISIBLE);
                img_2Mbps.setVisibility(View.INVISIBLE);
                img_1Mbps.setVisibility(View.INVISIBLE);

                settingPreferencesEditor.putString("rate", "5Mbps").apply();

                text_setting_rate.setText(settingPreferences.getString("rate", "8Mbps"));
            }
        });

        // 4Mbps option. Its reset list names every other bit-rate view, including 12Mbps.
        text_click_4Mbps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                text_click_4Mbps.setTextColor(Color.parseColor("#ff00d464"));
                text_click_8Mbps.setTextColor(Color.parseColor("#ffe8e8e8"));
                text_click_6Mbps.setTextColor(Color.parseColor("#ffe8e8e8"));
                text_click_5Mbps.setTextColor(Color.parseColor("#ffe8e8e8"));
                text_click_12Mbps.setTextColor(Color.parseColor("#ffe8e8e8"));
                text_click_3Mbps.setTextColor(Color.parseColor("#ffe8e8e8"));
                text_click_2Mbps.setTextColor(Color.parseColor("#ffe8e8e8"));
                text_click_1Mbps.setTextColor(Color.parseColor("#ffe8e8e8"));

                img_4Mbps.setVisibility(View.VISIBLE);
                img_8Mbps.setVisibility(View.INVISIBLE);
                img_6Mbps.setVisibility(View.INVISIBLE);
                img_5Mbps.setVisibility(View.INVISIBLE);
                img_12Mbps.setVisibility(View.INVISIBLE);
                img_3Mbps.setVisibility(View.INVISIBLE);
                img_2Mbps.setVisibility(View.INVISIBLE);
                img_1Mbps.setVisibility(View.INVISIBLE);

                settingPreferencesEditor.putString("rate", "4Mbps").apply();

                text_setting_rate.setText(settingPreferences.getString("rate", "8Mbps"));
            }
        });

        // 3Mbps option. The highlight and the single visible check mark both follow the tapped
        // item.
        text_click_3Mbps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                text_click_3Mbps.setTextColor(Color.parseColor("#ff00d464"));
                text_click_8Mbps.setTextColor(Color.parseColor("#ffe8e8e8"));
                text_click_6Mbps.setTextColor(Color.parseColor("#ffe8e8e8"));
                text_click_5Mbps.setTextColor(Color.parseColor("#ffe8e8e8"));
                text_click_4Mbps.setTextColor(Color.parseColor("#ffe8e8e8"));
                text_click_12Mbps.setTextColor(Color.parseColor("#ffe8e8e8"));
                text_click_2Mbps.setTextColor(Color.parseColor("#ffe8e8e8"));
                text_click_1Mbps.setTextColor(Color.parseColor("#ffe8e8e8"));

                img_3Mbps.setVisibility(View.VISIBLE);
                img_8Mbps.setVisibility(View.INVISIBLE);
                img_6Mbps.setVisibility(View.INVISIBLE);
                img_5Mbps.setVisibility(View.INVISIBLE);
                img_4Mbps.setVisibility(View.INVISIBLE);
                img_12Mbps.setVisibility(View.INVISIBLE);
                img_2Mbps.setVisibility(View.INVISIBLE);
                img_1Mbps.setVisibility(View.INVISIBLE);

                settingPreferencesEditor.putString("rate", "3Mbps").apply();

                text_setting_rate.setText(settingPreferences.getString("rate", "8Mbps"));
            }
        });

        // 2Mbps option, using the same highlight, reset, store and echo steps as the others.
        text_click_2Mbps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                text_click_2Mbps.setTextColor(Color.parseColor("#ff00d464"));
                text_click_8Mbps.setTextColor(Color.parseColor("#ffe8e8e8"));
                text_click_6Mbps.setTextColor(Color.parseColor("#ffe8e8e8"));
                text_click_5Mbps.setTextColor(Color.parseColor("#ffe8e8e8"));
                text_click_4Mbps.setTextColor(Color.parseColor("#ffe8e8e8"));
                text_click_3Mbps.setTextColor(Color.parseColor("#ffe8e8e8"));
                text_click_12Mbps.setTextColor(Color.parseColor("#ffe8e8e8"));
                text_click_1Mbps.setTextColor(Color.parseColor("#ffe8e8e8"));

                img_2Mbps.setVisibility(View.VISIBLE);
                img_8Mbps.setVisibility(View.INVISIBLE);
                img_6Mbps.setVisibility(View.INVISIBLE);
                img_5Mbps.setVisibility(View.INVISIBLE);
                img_4Mbps.setVisibility(View.INVISIBLE);
                img_3Mbps.setVisibility(View.INVISIBLE);
                img_12Mbps.setVisibility(View.INVISIBLE);
                img_1Mbps.setVisibility(View.INVISIBLE);

                settingPreferencesEditor.putString("rate", "2Mbps").apply();

                text_setting_rate.setText(settingPreferences.getString("rate", "8Mbps"));
            }
        });

        // 1Mbps option, the last of the eight. Its listener resets 12Mbps in the slot where the
        // others reset 1Mbps.
        text_click_1Mbps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                text_click_1Mbps.setTextColor(Color.parseColor("#ff00d464"));
                text_click_8Mbps.setTextColor(Color.parseColor("#ffe8e8e8"));
                text_click_6Mbps.setTextColor(Color.parseColor("#ffe8e8e8"));
                text_click_5Mbps.setTextColor(Color.parseColor("#ffe8e8e8"));
                text_click_4Mbps.setTextColor(Color.parseColor("#ffe8e8e8"));
                text_click_3Mbps.setTextColor(Color.parseColor("#ffe8e8e8"));
                text_click_2Mbps.setTextColor(Color.parseColor("#ffe8e8e8"));
                text_click_12Mbps.setTextColor(Color.parseColor("#ffe8e8e8"));

                img_1Mbps.setVisibility(View.VISIBLE);
                img_8Mbps.setVisibility(View.INVISIBLE);
                img_6Mbps.setVisibility(View.INVISIBLE);
                img_5Mbps.setVisibility(View.INVISIBLE);
                img_4Mbps.setVisibility(View.INVISIBLE);
                img_3Mbps.setVisibility(View.INVISIBLE);
                img_2Mbps.setVisibility(View.INVISIBLE);
                img_12Mbps.setVisibility(View.INVISIBLE);

                settingPreferencesEditor.putString("rate", "1Mbps").apply();

                text_setting_rate.setText(settingPreferences.getString("rate", "8Mbps"));
            }
        });


        // Only the close icon uses the activity's onClick here. That handler dismisses mPopWindow,
        // which at this point is the rate popup just created.
        img_click_close_rate.setOnClickListener(this);
        // Shown last, after every listener is attached, so no option can be tapped before it is
        // wired.
        mPopWindow.showAtLocation(view, Gravity.BOTTOM,0,0);

    }

    /**
     * Handles the quality options and both close icons by switching on the clicked view's id.
     * Every other view on this screen uses its own lambda or anonymous listener.
     */
    @SuppressLint("SetTextI18n")
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // Each quality case follows the same four steps: recolour the texts, show only the
            // selected check mark, store the string under "quality", then echo it to the summary
            // label. Keeping all four views in every case keeps exactly one option highlighted.
            case R.id.text_click_360P:
                // 清晰度-流畅
                text_click_360P.setTextColor(Color.parseColor("#ff00d464"));
                text_click_480P.setTextColor(Color.parseColor("#ffe8e8e8"));
                text_click_720P.setTextColor(Color.parseColor("#ffe8e8e8"));
                text_click_1080P.setTextColor(Color.parseColor("#ffe8e8e8"));

                img_360P.setVisibility(View.VISIBLE);
                img_480P.setVisibility(View.INVISIBLE);
                img_720P.setVisibility(View.INVISIBLE);
                img_1080P.setVisibility(View.INVISIBLE);

                // Stores "流畅" as the quality. The label below reads it back, so the label and the
                // stored value always match.
                settingPreferencesEditor.putString("quality", "流畅").apply();

                text_setting_quality.setText(settingPreferences.getString("quality", "高清"));
                break;
            // 480P case. The stored string "标清" is what the summary label shows afterwards.
            case R.id.text_click_480P:
                // 清晰度-标清

                text_click_480P.setTextColor(Color.parseColor("#ff00d464"));
                text_click_360P.setTextColor(Color.parseColor("#ffe8e8e8"));
                text_click_720P.setTextColor(Color.parseColor("#ffe8e8e8"));
                text_click_1080P.setTextColor(Color.parseColor("#ffe8e8e8"));

                img_480P.setVisibility(View.VISIBLE);
                img_360P.setVisibility(View.INVISIBLE);
                img_720P.setVisibility(View.INVISIBLE);
                img_1080P.setVisibility(View.INVISIBLE);

                settingPreferencesEditor.putString("quality", "标清").apply();
                text_setting_quality.setText(settingPreferences.getString("quality", "高清"));
                break;
            // 720P case. It stores "高清", the same string used as the default, so choosing it looks
            // the same as never having chosen.
            case R.id.text_click_720P:
                // 清晰度-高清
                text_click_720P.setTextColor(Color.parseColor("#ff00d464"));
                text_click_480P.setTextColor(Color.parseColor("#ffe8e8e8"));
                text_click_360P.setTextColor(Color.parseColor("#ffe8e8e8"));
                text_click_1080P.setTextColor(Color.parseColor("#ffe8e8e8"));

                img_720P.setVisibility(View.VISIBLE);
                img_480P.setVisibility(View.INVISIBLE);
                img_360P.setVisibility(View.INVISIBLE);
                img_1080P.setVisibility(View.INVISIBLE);

                settingPreferencesEditor.putString("quality", "高清").apply();

                text_setting_quality.setText(settingPreferences.getString("quality", "高清"));
                break;
            // 1080P case. It stores "蓝光" and resets the other three options to the neutral colour.
            case R.id.text_click_1080P:
                // 清晰度-蓝光
                text_click_1080P.setTextColor(Color.parseColor("#ff00d464"));
                text_click_480P.setTextColor(Color.parseColor("#ffe8e8e8"));
                text_click_720P.setTextColor(Color.parseColor("#ffe8e8e8"));
                text_click_360P.setTextColor(Color.parseColor("#ffe8e8e8"));

                img_1080P.setVisibility(View.VISIBLE);
                img_480P.setVisibility(View.INVISIBLE);
                img_720P.setVisibility(View.INVISIBLE);
                img_360P.setVisibility(View.INVISIBLE);

                settingPreferencesEditor.putString("quality", "蓝光").apply();
                text_setting_quality.setText(settingPreferences.getString("quality", "高清"));
                break;
            // Both close icons share this dismiss. mPopWindow is the popup most recently created,
            // which is the one carrying the icon that was tapped, because the focusable popup
            // blocks taps on the rows that would open another one.
            case R.id.img_click_close_quality:
            case R.id.img_click_close_rate:
                mPopWindow.dismiss();
                break;
        }
    }
}
