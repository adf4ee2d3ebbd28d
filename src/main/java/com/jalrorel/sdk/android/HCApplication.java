package com.jalrorel.sdk.android;

import android.app.Activity;
import android.os.Bundle;

// The SDK's main activity: the game's activity extends it, getInstance() gives the running one
public class HCApplication extends Activity {
    private static HCApplication sInstance;

    public static HCApplication getInstance() {
        return sInstance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sInstance = this;
    }
}
