/*
 * SMB helpers built on jcifs: building a share URL, listing a directory, and copying a remote file
 * to local storage. All calls share one static CIFSContext, created on first use with the
 * credentials passed at that time. Later calls reuse that context whatever credentials they pass,
 * until reset() clears it. list() returns folders before files, each group sorted by name, and
 * copyTo() reports progress after every chunk.
 */
package com.ixmelix.app;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import jcifs.CIFSContext;
import jcifs.config.PropertyConfiguration;
import jcifs.context.BaseContext;
import jcifs.smb.NtlmPasswordAuthenticator;
import jcifs.smb.SmbFile;

/* 局域网共享（SMB）：列目录、下载，给 TvSmbActivity 用。 */
public class Smb {
    public static class Entry { public String name = "", url = ""; public boolean dir; public long size; }
    public interface Progress { void on(long done, long total); }

    private static CIFSContext ctx;

    /* smb://主机/路径/ ；账号密码走 ctx，不进地址 */
    public static String normalize(String host, String user, String pass, String path) {
        String u = "smb://" + host.replaceFirst("^smb://", "").replaceFirst("/$", "") + "/" + path;
        return u.endsWith("/") ? u : u + "/";
    }

    public static synchronized void reset() { ctx = null; }

    /* 账号为空就用访客；不关 IPC 签名的话访客列不出共享 */
    public static synchronized CIFSContext ctx(String user, String pass) throws Exception {
        // The cached context takes precedence over the arguments, so call reset() before switching
        // accounts.
        if (ctx != null) return ctx;
        Properties p = new Properties();
        p.setProperty("jcifs.smb.client.ipcSigningEnforced", "false");
        CIFSContext base = new BaseContext(new PropertyConfiguration(p));
        ctx = user.isEmpty() ? base.withGuestCrendentials()
                : base.withCredentials(new NtlmPasswordAuthenticator(user, pass));
        return ctx;
    }

    /* 文件夹在前，再按名字；主机根下是共享，去掉隐藏的（$ 结尾） */
    public static List<Entry> list(String url, String user, String pass) throws Exception {
        List<Entry> out = new ArrayList<>();
        try (SmbFile d = new SmbFile(url, ctx(user, pass))) {
            for (SmbFile f : d.listFiles()) {
                Entry e = new Entry();
                e.dir = f.isDirectory();
                e.name = f.getName().replaceFirst("/$", "");
                // getShare() is null when listing the host itself, where each entry is a share.
                if (d.getShare() == null && e.name.endsWith("$")) continue;
                e.url = f.getPath();
                if (!e.dir) e.size = f.length();
                out.add(e);
            }
        }
        // Names are compared with String.compareTo, so the order is case-sensitive, with uppercase
        // names first.
        out.sort((a, b) -> a.dir != b.dir ? (a.dir ? -1 : 1) : a.name.compareTo(b.name));
        return out;
    }

    /* 先写到旁边的 .part，写完再改名；失败不留半截文件 */
    public static boolean copyTo(SmbFile f, File out, Progress p) {
        File tmp = new File(out.getPath() + ".part");
        try (InputStream in = f.getInputStream(); OutputStream o = new FileOutputStream(tmp)) {
            // total is read once up front and passed with each chunk so that a caller can show
            // done out of total.
            long total = f.length(), done = 0;
            byte[] buf = new byte[64 * 1024];
            for (int n; (n = in.read(buf)) > 0; ) {
                o.write(buf, 0, n);
                done += n;
                if (p != null) p.on(done, total);
            }
        } catch (Throwable e) {
            tmp.delete();
            return false;
        }
        // Returning true requires both the copy and the rename to succeed.
        return tmp.renameTo(out);
    }

    public static boolean isAudio(String name) {
        return name.toLowerCase().matches(".*\\.(mp3|m4a|aac|flac|wav|ogg)");
    }
}
