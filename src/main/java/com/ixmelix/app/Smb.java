package com.ixmelix.app;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jcifs.CIFSContext;
import jcifs.smb.SmbFile;

/* SKELETON: 由 issue 7 补全 */
public class Smb {
    public static class Entry { public String name = "", url = ""; public boolean dir; public long size; }
    public interface Progress { void on(long done, long total); }
    public static String normalize(String host, String user, String pass, String path) { return ""; }
    public static void reset() {}
    public static CIFSContext ctx(String user, String pass) { return null; }
    public static List<Entry> list(String url, String user, String pass) throws Exception { return new ArrayList<>(); }
    public static boolean copyTo(SmbFile f, File out, Progress p) { return false; }
    public static boolean isAudio(String name) { return false; }
}
