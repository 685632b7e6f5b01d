/*
 * Shared scaffolding for the Robolectric tests. The constructor lays out a temp media tree and an
 * empty pan folder. start launches a DesktopServer over them and writes its base URL into the
 * "ktb" preferences, where pages under test read it. add registers an album through KtbApi, so it
 * needs start first. The static helpers pump the main looper while real worker threads finish,
 * walk view trees to find TextViews by text, and click or type into them.
 */
package com.ixmelix.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import ktbstub.DesktopServer;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** 测试公用：造媒体目录、起替身电脑服务、等工作线程、找字点字。 */
public final class KtbEnv {
    /**
     * media holds the albums that add registers, and pan is the cloud-drive folder handed to the
     * server.
     */
    public final File media, pan;
    /**
     * Null until start runs; stop checks for that.
     */
    public DesktopServer server;

    /** media/动画片/{第1集.mp4,第1集.jpg,第2集.mp4} 与 media/儿歌/{小星星.mp3,两只老虎.mp3}；pan/ 为网盘。 */
    public KtbEnv() throws Exception {
        File root = Files.createTempDirectory("ktb").toFile();
        media = new File(root, "media"); pan = new File(root, "pan");
        write(new File(media, "动画片/第1集.mp4"), 6000);
        write(new File(media, "动画片/第1集.jpg"), 0);
        write(new File(media, "动画片/第2集.mp4"), 6000);
        write(new File(media, "儿歌/小星星.mp3"), 6000);
        write(new File(media, "儿歌/两只老虎.mp3"), 6000);
        pan.mkdirs();
    }

    /** 起服务（空闲端口、不广播），并把 "ktb" 的 url 指过去。 */
    public KtbEnv start() throws Exception {
        server = new DesktopServer(media, pan).start(0, 0, null);
        // commit writes synchronously, so an activity built right after start already sees the new
        // url.
        prefs().edit().putString("url", server.base()).commit();
        return this;
    }

    /**
     * Does nothing if start was never run, so tests can stop an env unconditionally.
     */
    public void stop() { if (server != null) server.stop(); }

    /** 把 media 下的这个分类加进电脑的资源库。 */
    public void add(String album) throws Exception { KtbApi.addFolder(server.base(), new File(media, album).getPath()); }

    public static Context ctx() { return RuntimeEnvironment.getApplication(); }

    public static android.content.SharedPreferences prefs() {
        return ctx().getSharedPreferences("ktb", Context.MODE_PRIVATE);
    }

    /** 写一个文件：size>0 时写 size 个字节，否则写一张 1x1 的 PNG（当缩略图）。 */
    public static File write(File f, int size) throws Exception {
        // Parent folders are created so nested paths such as 剧/季/2.mp4 work.
        f.getParentFile().mkdirs();
        byte[] b = size > 0 ? new byte[size] : PNG;
        // Fills byte i with i*31 truncated to a byte, e.g. i=9 gives 279, stored as 23, so content
        // checks catch shifted or cut bytes. The size>0 guard keeps the loop from writing into the
        // shared PNG array.
        for (int i = 0; size > 0 && i < size; i++) b[i] = (byte) (i * 31);
        try (FileOutputStream o = new FileOutputStream(f)) { o.write(b); }
        return f;
    }

    /** 轮着跑主线程消息并真睡一会儿，直到条件成立（最多约 10 秒）。 */
    public static void await(BooleanSupplier cond) {
        // Up to 500 rounds of 20 ms, about 10 s. Each round runs posted main-thread work before
        // testing the condition, so results that worker threads post back get applied.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        throw new AssertionError("等不到条件成立");
    }

    /** 让主线程的钟走 ms 毫秒，跑到点的消息。 */
    public static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    public static View root(Activity a) { return a.getWindow().getDecorView(); }

    /** 最近弹出的对话框。 */
    public static View dlg() { return ShadowDialog.getLatestDialog().getWindow().getDecorView(); }

    /** 页面自己 setContentView 的那层。 */
    public static ViewGroup content(Activity a) { return (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0); }

    /** 视图树里 c 类的全部视图（先序）。 */
    public static <T extends View> List<T> all(View v, Class<T> c) {
        List<T> l = new ArrayList<>();
        if (c.isInstance(v)) l.add(c.cast(v));
        // Recurses into every child after checking the view itself, giving preorder. A matching
        // ViewGroup is both collected and searched.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) l.addAll(all(((ViewGroup) v).getChildAt(i), c));
        return l;
    }

    /** 字正好是 s 的 TextView（有几个取最后一个），没有为 null。 */
    public static TextView find(View root, String s) {
        TextView r = null;
        // Keeps overwriting r, so the last match in preorder wins.
        for (TextView t : all(root, TextView.class)) if (t.getText().toString().equals(s)) r = t;
        return r;
    }

    /** 字里含 s 的第一个 TextView，没有为 null。 */
    public static TextView has(View root, String s) {
        for (TextView t : all(root, TextView.class)) if (t.getText().toString().contains(s)) return t;
        return null;
    }

    /** 等字为 s 的出现，交回它。 */
    public static TextView see(View root, String s) { await(() -> find(root, s) != null); return find(root, s); }

    /** 点 v（往上找到能点的那层）。 */
    public static void click(View v) { while (!v.hasOnClickListeners()) v = (View) v.getParent(); v.performClick(); }

    /**
     * find gives null when no text matches, so this fails at once on a missing label.
     */
    public static void click(View root, String s) { click(find(root, s)); }

    /** 依次填进各个输入框。 */
    public static void type(View root, String... s) {
        int i = 0;
        // Boxes are filled in preorder. Extra strings are ignored and extra boxes are left as they
        // are.
        for (EditText e : all(root, EditText.class)) if (i < s.length) e.setText(s[i++]);
    }

    static final byte[] PNG = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");
}
