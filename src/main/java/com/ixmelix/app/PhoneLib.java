/*
 * Keeps one in-memory list of local media items, loaded lazily from local_lib.json in the app's
 * files directory and written back in full after any change. Every public method is synchronized
 * on the class and calls ensure first, so the file is parsed at most once per process and all
 * callers share the same list. add, removeAlbum and renameAlbum change that list and call save
 * only when something actually changed, rewriting the whole JSON array each time.
 */
package com.ixmelix.app;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/* 手机本地资源库：所有本地媒体条目统一存在 local_lib.json 这一个清单里。 */
public class PhoneLib {
    /**
     * The single shared list returned by all; anything that changes it directly must call save for
     * the change to reach disk.
     */
    private static final List<KtbApi.Item> ITEMS = new ArrayList<>();
    /**
     * Set before parsing starts, so a missing or unreadable file is not retried on later calls and
     * the list simply stays empty.
     */
    private static boolean loaded = false;

    private static File file(Context c) { return new File(c.getFilesDir(), "local_lib.json"); }

    /**
     * Builds a stable id from a path: the MD5 digest of its UTF-8 bytes, keeping the first 6 bytes
     * as 12 lowercase hex characters; if hashing throws, the absolute Java hashCode is used in
     * decimal instead.
     */
    public static String idOf(String path) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] d = md.digest(path.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 6; i++) sb.append(String.format("%02x", d[i]));
            return sb.toString();
        } catch (Throwable e) { return String.valueOf(Math.abs(path.hashCode())); }
    }

    public static synchronized void ensure(Context c) {
        if (loaded) return;
        loaded = true;
        // Clears the list before reading so a reload never keeps items from an earlier one.
        ITEMS.clear();
        File f = file(c);
        if (!f.exists()) return;
        FileInputStream in = null;
        try {
            in = new FileInputStream(f);
            byte[] buf = new byte[(int) f.length()]; int n = in.read(buf);
            if (n <= 0) return;
            JSONArray a = new JSONArray(new String(buf, 0, n, "UTF-8"));
            for (int i = 0; i < a.length(); i++) {
                JSONObject j = a.optJSONObject(i); if (j == null) continue;
                KtbApi.Item it = new KtbApi.Item();
                it.id = j.optString("id", ""); it.title = j.optString("title", "");
                it.album = j.optString("album", ""); it.path = j.optString("path", "");
                it.dur = j.optInt("dur", 0); it.size = j.optLong("size", 0);
                it.w = j.optInt("w", 0); it.h = j.optInt("h", 0); it.thumb = j.optBoolean("thumb", false);
                // Entries without an id are dropped while loading; other fields fall back to empty
                // strings, zeros or false.
                if (!it.id.isEmpty()) ITEMS.add(it);
            }
        } catch (Throwable e) {
            // 读不懂的旧文件先挪到一边，免得下次保存把它盖掉
            f.renameTo(new File(f.getPath() + ".bad"));
        }
        finally { if (in != null) try { in.close(); } catch (Throwable x) { } }
    }

    public static synchronized List<KtbApi.Item> all(Context c) { ensure(c); return ITEMS; }

    public static synchronized void save(Context c) {
        JSONArray a = new JSONArray();
        try {
            for (KtbApi.Item it : ITEMS) {
                JSONObject j = new JSONObject(); j.put("id", it.id); j.put("title", it.title);
                j.put("album", it.album); j.put("path", it.path); j.put("dur", it.dur);
                j.put("size", it.size); j.put("w", it.w); j.put("h", it.h); j.put("thumb", it.thumb);
                a.put(j);
            }
            // Overwrites the file with the whole array; any failure is swallowed, so the in-memory
            // list may end up ahead of the file.
            try (FileOutputStream fo = new FileOutputStream(file(c))) { fo.write(a.toString().getBytes("UTF-8")); }
        } catch (Throwable e) { }
    }

    /* 批量加入（按路径去重）；返回新增数 */
    public static synchronized int add(Context c, List<KtbApi.Item> its) {
        ensure(c); int added = 0;
        for (KtbApi.Item it : its) {
            boolean has = false;
            // Deduplication is by exact path. Because new items join ITEMS immediately, a repeated
            // path within the same batch is also added only once, and a stored item with a null
            // path never counts as a match.
            for (KtbApi.Item x : ITEMS) if (x.path != null && x.path.equals(it.path)) { has = true; break; }
            if (!has) { ITEMS.add(it); added++; }
        }
        if (added > 0) save(c);
        return added;
    }

    /* 指定清单名下的条目数 */
    public static synchronized int countOfAlbum(Context c, String album) {
        ensure(c); int n = 0;
        for (KtbApi.Item it : ITEMS) if (album != null && album.equals(it.album)) n++;
        return n;
    }

    /* 删掉整个清单（只动清单，媒体文件留在原处） */
    public static synchronized int removeAlbum(Context c, String album) {
        ensure(c); int n = 0;
        // Walks backwards so that removing index i does not shift the items still to be checked; a
        // null album name removes nothing.
        for (int i = ITEMS.size() - 1; i >= 0; i--) if (album != null && album.equals(ITEMS.get(i).album)) {
            ITEMS.remove(i); n++;
        }
        if (n > 0) save(c);
        return n;
    }

    /* 重命名整个清单：把条目里的清单名字一起改（媒体文件不动） */
    public static synchronized int renameAlbum(Context c, String oldName, String newName) {
        ensure(c);
        // A null or blank new name changes nothing and returns 0; otherwise the trimmed name is
        // stored, so " A " becomes "A".
        if (newName == null || newName.trim().isEmpty()) return 0;
        int n = 0;
        for (KtbApi.Item it : ITEMS) if (oldName != null && oldName.equals(it.album)) { it.album = newName.trim(); n++; }
        if (n > 0) save(c);
        return n;
    }
}
