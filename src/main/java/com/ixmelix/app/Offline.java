package com.ixmelix.app;

import android.content.Context;

/* SKELETON: 由 issue 5 补全 */
public class Offline {
    public static String uriFromUrl(Context c, String url) { return null; }
    public static String idFromUrl(String url) { return null; }
}
