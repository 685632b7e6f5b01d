package com.ixmelix.app;

import android.app.Activity;

/* SKELETON */
public class PhoneAudioActivity extends Activity {

}
