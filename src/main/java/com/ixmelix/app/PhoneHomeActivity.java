package com.ixmelix.app;

import android.app.Activity;

/* SKELETON */
public class PhoneHomeActivity extends Activity {
    public static volatile boolean dirty;
}
