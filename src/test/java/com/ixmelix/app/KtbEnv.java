package com.ixmelix.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import ktbstub.DesktopServer;
import org.robolectric.RuntimeEnvironment;

/** 测试公用：造媒体目录、起替身电脑服务、等工作线程。 */
public final class KtbEnv {
    public final File media, pan;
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
        prefs().edit().putString("url", server.base()).commit();
        return this;
    }

    public void stop() { if (server != null) server.stop(); }

    public static Context ctx() { return RuntimeEnvironment.getApplication(); }

    public static android.content.SharedPreferences prefs() {
        return ctx().getSharedPreferences("ktb", Context.MODE_PRIVATE);
    }

    /** 写一个文件：size>0 时写 size 个字节，否则写一张 1x1 的 PNG（当缩略图）。 */
    public static File write(File f, int size) throws Exception {
        f.getParentFile().mkdirs();
        byte[] b = size > 0 ? new byte[size] : PNG;
        for (int i = 0; size > 0 && i < size; i++) b[i] = (byte) (i * 31);
        try (FileOutputStream o = new FileOutputStream(f)) { o.write(b); }
        return f;
    }

    /** 轮着跑主线程消息并真睡一会儿，直到条件成立（最多约 10 秒）。 */
    public static void await(BooleanSupplier cond) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        throw new AssertionError("等不到条件成立");
    }

    static final byte[] PNG = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");
}
