/*
 * Puts the app's version name, read from the package manager, after a fixed label in the about
 * screen's text view. If the lookup throws NameNotFoundException, the stack trace is printed and
 * the view keeps its layout text.
 */
package com.ixdetro.screenrecorder;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the app's name and version.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        TextView text_about_version = findViewById(R.id.text_about_version);
        try {
            text_about_version.setText("版本 " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
