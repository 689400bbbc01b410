package com.renvorio.android.arziroqrplus.ui.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.melletra.android.st.R;
import com.melletra.mobile.android_sdk.util.SharedPreferencesHelper;

/**
 * The main screen that the splash hands over to.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // The splash reads this key: later launches skip the checklist.
        SharedPreferencesHelper.setIsFirstLaunch(this, false);
    }
}
