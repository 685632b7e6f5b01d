package com.ixmelix.app;

import android.content.Context;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 离线副本：服务器媒体地址里的条目 id ↔ 本机 files/offline/<id>.m4a。 */
public class Offline {
    // <base>/audio/<id>.m4a 或 <base>/video/<id>
    private static final Pattern ID = Pattern.compile("^https?://[^/]+/(?:audio|video)/([^/.?#]+)");

    /** 服务器媒体地址里的条目 id；不是这种地址返回 null。 */
    public static String idFromUrl(String url) {
        Matcher m = ID.matcher(url == null ? "" : url);
        return m.find() ? m.group(1) : null;
    }

    /** 这个 id 的离线文件（和 TvSmbActivity 的下载同一个文件夹）。 */
    public static File file(Context c, String id) {
        return new File(new File(c.getFilesDir(), "offline"), id + ".m4a");
    }

    /** 存过本机（且大于 4096 字节）就给 file:// 地址，否则 null。 */
    public static String uriFromUrl(Context c, String url) {
        String id = idFromUrl(url);
        if (id == null) return null;
        File f = file(c, id);
        return f.length() > 4096 ? "file://" + f.getAbsolutePath() : null;
    }
}
