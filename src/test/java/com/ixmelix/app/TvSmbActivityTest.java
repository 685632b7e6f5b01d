package com.ixmelix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TvSmbActivityTest {
    /**
     * t is the temp root for config, samba state, pid files and the log; share is the folder
     * exported as [media].
     */
    static File t, share;
    static Process smbd;

    /** 自己起一个 smbd：只听 127.0.0.1:445，访客可读共享 media，内有 a.txt 与 kids/{a.mp4,b.mp3,c.txt}。 */
    @BeforeClass public static void samba() throws Exception {
        t = Files.createTempDirectory("smb").toFile();
        // Lets every user, not just the owner, read and enter the temp root, so a server process
        // under another account can reach the share below it.
        t.setReadable(true, false);
        t.setExecutable(true, false);
        share = new File(t, "media");
        KtbEnv.write(new File(share, "kids/a.mp4"), 6000);
        KtbEnv.write(new File(share, "kids/b.mp3"), 6000);
        KtbEnv.write(new File(share, "kids/c.txt"), 10);
        KtbEnv.write(new File(share, "a.txt"), 10);
        String d = t.getPath();
        // Every lock, state, cache, pid and private path points into t, so the daemon needs no
        // system directories; it binds only to loopback, and "map to guest = Bad User" lets
        // unknown users in as guest.
        Files.writeString(new File(t, "smb.conf").toPath(), "[global]\n"
                + "lock directory = " + d + "\nstate directory = " + d + "\ncache directory = " + d
                + "\npid directory = " + d + "\nprivate dir = " + d + "\nncalrpc dir = " + d + "/ncalrpc"
                + "\ninterfaces = 127.0.0.1\nbind interfaces only = yes\nsmb ports = 445"
                + "\nmap to guest = Bad User\nload printers = no\n"
                + "[media]\npath = " + share + "\nguest ok = yes\nread only = yes\n");
        // --foreground keeps smbd a direct child process, so destroy() in stop() can end it; its
        // output goes to t/log, which the startup error names.
        smbd = new ProcessBuilder("smbd", "--foreground", "--debug-stdout",
                "-s", d + "/smb.conf").redirectErrorStream(true).redirectOutput(new File(t, "log")).start();
        // Tries a TCP connection every 100 ms and returns on the first success; it fails after
        // about 10 seconds (102 tries) or as soon as smbd has exited.
        for (int i = 0; ; i++) {
            try (Socket s = new Socket("127.0.0.1", 445)) { return; } catch (Exception e) {
                if (i > 100 || !smbd.isAlive()) throw new AssertionError("smbd 起不来，见 " + d + "/log");
                Thread.sleep(100);
            }
        }
    }

    @AfterClass public static void stop() throws Exception {
        smbd.destroy();
        // Waiting for exit makes sure the daemon is gone before the pid file is read.
        smbd.waitFor();
        // 列共享时 smbd 另起的 samba-dcerpcd 不是它的子进程，按 pid 文件停掉
        File pid = new File(t, "samba-dcerpcd.pid");
        // trim drops the trailing newline before parsing, and ifPresent skips a process that has
        // already exited.
        if (pid.exists()) ProcessHandle.of(Long.parseLong(Files.readString(pid.toPath()).trim())).ifPresent(ProcessHandle::destroy);
    }

    static TvSmbActivity open(String host) {
        // The host is saved before the activity is built, so setup connects to this host.
        KtbEnv.ctx().getSharedPreferences("ktb_smb", 0).edit().putString("host", host).commit();
        return Robolectric.buildActivity(TvSmbActivity.class).setup().get();
    }

    /** 根下只见共享 media（IPC$ 不显示），点进去再点 kids。 */
    static GridView kids(TvSmbActivity a) {
        GridView g = (GridView) field(a, "grid");
        // A position of -1 clicks nothing and only waits for the root listing to be exactly
        // [media].
        click(g, -1, "media");
        click(g, 0, "kids", "a.txt");  // 文件夹在前
        click(g, 0, "a.mp4", "b.mp3", "c.txt");
        return g;
    }

    static String head(TvSmbActivity a) { return ((TextView) field(a, "headSub")).getText().toString(); }

    static Object field(TvSmbActivity a, String n) {
        try {
            java.lang.reflect.Field f = TvSmbActivity.class.getDeclaredField(n);
            f.setAccessible(true);
            return f.get(a);
        } catch (ReflectiveOperationException e) { throw new RuntimeException(e); }
    }

    /** 点第 pos 格（可选），等格子里出现这些名字。 */
    static void click(GridView g, int pos, String... names) {
        // The position is also passed as the item id.
        if (pos >= 0) g.performItemClick(null, pos, pos);
        KtbEnv.await(() -> {
            List<String> got = new ArrayList<>();
            // The names must match exactly and in order, so this also checks the sorting; the
            // check repeats while the listing loads in the background.
            for (int i = 0; i < g.getAdapter().getCount(); i++) got.add(((Smb.Entry) g.getAdapter().getItem(i)).name);
            return got.equals(List.of(names));
        });
    }

    @Test public void browsesDownloadsAndPlays() throws Exception {
        TvSmbActivity a = open("127.0.0.1");
        GridView g = kids(a);
        g.performItemClick(null, 0, 0);
        Intent[] next = new Intent[1];
        // A one-element array lets the lambda keep the intent; polling lasts until the download
        // finishes and the player is started.
        KtbEnv.await(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
        File[] got = new File(a.getFilesDir(), "offline").listFiles();
        // Exactly one file was saved, byte for byte equal to the source.
        assertEquals(1, got.length);
        assertArrayEquals(Files.readAllBytes(new File(share, "kids/a.mp4").toPath()), Files.readAllBytes(got[0].toPath()));
        assertEquals(TvPlayActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals("file://" + got[0].getAbsolutePath(), next[0].getStringExtra("ids"));
        // The default is true, so false proves the extra was set to false for an .mp4.
        assertFalse(next[0].getBooleanExtra("audio", true));
        // 第二次：本地已有，当场就播，不再下载
        g.performItemClick(null, 0, 0);
        // There is no wait here: the player intent must already be there right after the tap.
        assertEquals(next[0].getStringExtra("ids"), shadowOf(a).getNextStartedActivity().getStringExtra("ids"));
    }

    /** 遥控器移动选中格：始终只有一格放大 */
    @Test public void onlyTheSelectedCellIsRaised() throws Exception {
        GridView g = kids(open("127.0.0.1"));
        // Each selection move is followed by 500 ms of idle time so the scaling can settle.
        for (int pos = 0; pos < 3; pos++) { g.setSelection(pos); KtbEnv.idle(500); }
        int raised = 0;
        for (int i = 0; i < g.getChildCount(); i++) if (g.getChildAt(i).getScaleX() > 1f) raised++;
        // Three cells with exactly one scaled above 1, and that one is the selected view.
        assertEquals(3, g.getChildCount());
        assertEquals(1, raised);
        assertTrue(g.getSelectedView().getScaleX() > 1f);
    }

    @Test public void badHostAndNonMedia() throws Exception {
        // Port 1 refuses the connection, so the header turns to a message starting with 连不上
        // ("cannot connect").
        TvSmbActivity bad = open("127.0.0.1:1");
        KtbEnv.await(() -> head(bad).startsWith("连不上"));
        // 照提示按返回：弹出重填地址，不关页面
        bad.onBackPressed();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(bad.isFinishing());

        TvSmbActivity a = open("127.0.0.1");
        GridView g = kids(a);
        g.performItemClick(null, 2, 2);
        // Position 2 is c.txt: the header changes at once, no player is started and no offline
        // folder is created.
        assertEquals("这个不是视频/音频，跳过", head(a));
        assertNull(shadowOf(a).getNextStartedActivity());
        assertFalse(new File(a.getFilesDir(), "offline").exists());
    }
}
