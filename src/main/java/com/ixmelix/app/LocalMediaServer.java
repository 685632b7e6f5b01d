package com.ixmelix.app;

import android.content.Context;
import android.net.Uri;

import java.util.List;

/* SKELETON: 由 issue 9 补全 */
public class LocalMediaServer {
    public LocalMediaServer(Context c) {}
    public int start() { return -1; }
    public void setItems(List<Uri> uris, List<String> names) {}
}
