/*
 * Runs PhoneAudioActivity and AudioBgService together. ShadowMediaPlayer records every data source
 * handed to a player and reports each as 60 s long, so tests check what played and skip past track
 * ends with idle. open starts the page with a queue and builds the service from the SET_QUEUE
 * intent the page sent. click taps a label on the page or an open menu, and send passes intents to
 * the service and runs the main looper. Service intents the page sends are recorded, not
 * delivered, so click and the relaunch test forward them to svc. @After stops the service and the
 * server.
 */
package com.ixmelix.app;

import static com.ixmelix.app.KtbEnv.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PhoneAudioActivityTest {
    /**
     * Every data source handed to a player, in order; last() is the newest.
     */
    private final List<DataSource> played = new ArrayList<>();
    private KtbEnv env;
    private PhoneAudioActivity page;
    private AudioBgService svc;

    @Before public void reset() {
        // Loop, rate and A-B points live in static service fields, so each test starts from off,
        // 1x and no points.
        AudioBgService.qLoop = false; AudioBgService.sRate = 1f; AudioBgService.abA = AudioBgService.abB = -1;
        // 每个数据源都当成 60 秒的音频，并记下放过什么
        ShadowMediaPlayer.setMediaInfoProvider(ds -> { played.add(ds); return new ShadowMediaPlayer.MediaInfo(60000, 0); });
    }

    @After public void stop() {
        if (svc != null) svc.onStartCommand(new Intent(AudioBgService.ACTION_STOP), 0, 9);
        if (env != null) env.stop();
    }

    @Test public void serverQueuePlaysThrough() throws Exception {
        JSONArray q = serverQueue();
        open(q);
        File c0 = cached(q, 0);
        assertEquals(6000, c0.length());
        assertEquals(file(c0), last());
        // After 6 s of play, the title and "1 / 2" are shown and the id reaches the server
        // history.
        idle(6000);
        assertNotNull(has(root(page), q.getJSONObject(0).getString("title")));
        assertNotNull(has(root(page), "1 / 2"));
        String id0 = q.getJSONObject(0).getString("id");
        await(() -> history().contains(id0));

        click("下一集");
        await(() -> played.size() == 2);
        assertEquals(1, AudioBgService.qIndex);
        assertEquals(file(cached(q, 1)), last());
        // 61 s passes the 60-s end of the last track, so the queue ends instead of wrapping.
        idle(61000);
        assertTrue(AudioBgService.sEnded);
    }

    @Test public void pausesHold() throws Exception {
        open(new JSONArray("[{src:'/a.mp3',title:'甲',id:'a'}]"));
        // 用户暂停：过多久都不自己放起来
        send(new Intent(AudioBgService.ACTION_PAUSE));
        // After a user pause the position stays fixed over 20 s.
        int at = AudioBgService.currentPos();
        idle(20000);
        assertEquals(at, AudioBgService.currentPos());
        // 失去音频焦点（来电）：停着，直到焦点回来
        send(new Intent(AudioBgService.ACTION_RESUME));
        idle(1000);
        // The listener from the last focus request: a transient loss holds the position, and a
        // gain resumes play.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(page.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        at = AudioBgService.currentPos();
        idle(10000);
        assertEquals(at, AudioBgService.currentPos());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(AudioBgService.sPlaying);
        // 从续听位置起播后马上暂停、再拖动：不起播，也不回到开头
        send(new Intent(AudioBgService.ACTION_SET_QUEUE).putExtra("pos", 30000));
        assertTrue(AudioBgService.sPlaying);
        send(new Intent(AudioBgService.ACTION_PAUSE));
        send(new Intent(AudioBgService.ACTION_SEEK).putExtra("pos", 10000));
        assertFalse(AudioBgService.sPlaying);
        idle(3000);
        assertFalse(AudioBgService.sPlaying);
        assertEquals(10000, AudioBgService.currentPos());
    }

    @Test public void lateDownloadOfSkippedTrackIsNotPlayed() throws Exception {
        // asked opens when the slow request arrives, and slow holds its reply until the test
        // releases it.
        CountDownLatch asked = new CountDownLatch(1), slow = new CountDownLatch(1);
        HttpServer h = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        h.createContext("/", x -> {
            try { if (x.getRequestURI().getPath().equals("/slow.mp3")) { asked.countDown(); slow.await(); } } catch (InterruptedException e) { return; }
            x.sendResponseHeaders(200, 6000); x.getResponseBody().write(new byte[6000]); x.close();
        });
        // Without an executor, HttpServer runs handlers on its single dispatcher thread, so the
        // held slow reply would block the fast one.
        h.setExecutor(Executors.newCachedThreadPool());
        h.start();
        String u = "http://127.0.0.1:" + h.getAddress().getPort();
        JSONArray q = new JSONArray().put(new JSONObject().put("src", u + "/slow.mp3")).put(new JSONObject().put("src", u + "/fast.mp3"));
        // The service is built straight from a SET_QUEUE intent, with no page.
        svc = Robolectric.buildService(AudioBgService.class, new Intent(AudioBgService.ACTION_SET_QUEUE).putExtra("queue", q.toString())).create().startCommand(0, 1).get();
        // 第一集还在下，就点了下一集
        asked.await();
        send(new Intent(AudioBgService.ACTION_NEXT));
        await(() -> played.size() == 1);
        File fast = new File(svc.getCacheDir(), "audio/" + Integer.toHexString((u + "/fast.mp3").hashCode()) + ".m4a");
        // Only the fast track has been handed to a player.
        assertEquals(file(fast), last());
        slow.countDown();
        File late = new File(svc.getCacheDir(), "audio/" + Integer.toHexString((u + "/slow.mp3").hashCode()) + ".m4a");
        await(late::exists);
        // Once the slow file lands, the test waits and runs posted work so a late start would show
        // up. played still holds only the fast track, so the stale download is not played.
        Thread.sleep(300);
        idle(1000);
        assertEquals(List.of(file(fast)), played);
        h.stop(0);
    }

    /** 后台在放时再点图标：转去音频页，不把后台播放停掉 */
    @Test public void relaunchKeepsBackgroundAudio() throws Exception {
        open(new JSONArray("[{src:'/a.mp3',title:'甲',id:'a'}]"));
        // With audio active, a fresh MainActivity forwards to PhoneAudioActivity.
        ActivityController<MainActivity> m = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(PhoneAudioActivity.class.getName(), shadowOf(m.get()).getNextStartedActivity().getComponent().getClassName());
        m.pause().stop().destroy();
        // Forwards whatever the page sent after MainActivity was torn down; the service must still
        // be active.
        for (Intent i; (i = shadowOf(page).getNextStartedService()) != null; ) send(i);
        assertTrue(AudioBgService.isActive());
    }

    @Test public void savedCopyPlaysInsteadOfNetwork() throws Exception {
        JSONArray q = serverQueue();
        open(q);
        click("存到本机");
        // Saved copies go to filesDir/offline/<id>.m4a.
        File off = new File(page.getFilesDir(), "offline/" + q.getJSONObject(0).getString("id") + ".m4a");
        await(() -> "存好了，没网也能听".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(6000, off.length());
        env.stop();
        click("上一集");
        // With the server down, returning to the saved track plays the offline file.
        assertEquals(file(off), last());

        // 连不上时存不成，也不留文件
        click("下一集");
        await(() -> played.size() == 3);
        // Saving the next track while the server is down fails, and only the earlier file stays in
        // the offline folder.
        click("存到本机");
        await(() -> "没存上，稍后再试".equals(ShadowToast.getTextOfLatestToast()));
        assertArrayEquals(new String[]{off.getName()}, off.getParentFile().list());
    }

    @Test public void serviceRules() throws Exception {
        open(new JSONArray("[{src:'/a.mp3',title:'甲',id:'a'},{src:'/b.mp3',title:'乙',id:'b'}]"));
        // 单集循环：放完重放同一集
        click("单集循环");
        idle(61000);
        assertEquals(0, AudioBgService.qIndex);
        assertEquals(List.of(DataSource.toDataSource("/a.mp3"), DataSource.toDataSource("/a.mp3")), played);
        // 倍速：菜单选 1.5；超出 0.5–3.0 的夹到边上
        click("倍速"); click("1.5");
        assertEquals(1.5f, AudioBgService.sRate, 0);
        // Rates are clamped to 0.5–3.0: 4 becomes 3 and 0.2 becomes 0.5.
        send(new Intent(AudioBgService.ACTION_RATE).putExtra("rate", 4f));
        assertEquals(3f, AudioBgService.sRate, 0);
        send(new Intent(AudioBgService.ACTION_RATE).putExtra("rate", 0.2f));
        assertEquals(0.5f, AudioBgService.sRate, 0);
        // 定时 15 分钟再取消：过了 16 分钟还在
        click("定时"); click("15");
        assertEquals(15, AudioBgService.sleepMin);
        // Cancelling clears sleepAt to 0, so after 16 minutes the service has not stopped itself.
        click("定时"); click("取消定时");
        assertEquals(0, AudioBgService.sleepAt);
        idle(16 * 60000);
        assertFalse(shadowOf(svc).isStoppedBySelf());
        // A-B：两下定 A、B，第三下取消；换一集也清掉
        click("A-B"); idle(2000); click("A-B");
        assertTrue(AudioBgService.abA >= 0 && AudioBgService.abB > AudioBgService.abA);
        click("A-B");
        assertEquals(-1, AudioBgService.abA);
        click("A-B"); idle(2000); click("A-B");
        assertTrue(AudioBgService.abA >= 0);
        click("下一集");
        assertEquals(-1, AudioBgService.abA);
        assertEquals(-1, AudioBgService.abB);
    }

    private JSONArray serverQueue() throws Exception {
        // Starts the server and adds 儿歌, then queues each of its items by audio URL, title and id.
        env = new KtbEnv().start();
        String base = env.server.base();
        env.add("儿歌");
        JSONArray q = new JSONArray();
        for (KtbApi.Item it : KtbApi.load(base).byAlbum("儿歌"))
            q.put(new JSONObject().put("src", it.audioUrl(base)).put("title", it.title).put("id", it.id));
        return q;
    }

    /** 像 app 那样开音频页，取出它拉起的服务并跑起来 */
    private void open(JSONArray q) {
        Intent i = new Intent(ctx(), PhoneAudioActivity.class).putExtra("queue", q.toString()).putExtra("index", 0);
        page = Robolectric.buildActivity(PhoneAudioActivity.class, i).setup().get();
        Intent s = shadowOf(page).getNextStartedService();
        assertEquals(AudioBgService.ACTION_SET_QUEUE, s.getAction());
        svc = Robolectric.buildService(AudioBgService.class, s).create().startCommand(0, 1).get();
        await(() -> AudioBgService.sPlaying);
    }

    /** 点页面（或开着的菜单）里含 label 的字，再把发出的指令交给服务 */
    private void click(String label) {
        Dialog d = ShadowDialog.getLatestDialog();
        has(d != null && d.isShowing() ? dlg() : root(page), label).performClick();
        // Sends on every intent the tap made the page start, in order, until none remain.
        for (Intent i; (i = shadowOf(page).getNextStartedService()) != null; ) send(i);
    }

    /**
     * onStartCommand runs directly, and idling the looper then runs anything it posted.
     */
    private void send(Intent i) { svc.onStartCommand(i, 0, 2); shadowOf(Looper.getMainLooper()).idle(); }

    private File cached(JSONArray q, int k) throws Exception {
        return new File(page.getCacheDir(), "audio/" + Integer.toHexString(q.getJSONObject(k).getString("src").hashCode()) + ".m4a");
    }

    private static DataSource file(File f) { return DataSource.toDataSource("file://" + f.getAbsolutePath()); }

    private DataSource last() { return played.get(played.size() - 1); }

    private String history() {
        // Errors read as an empty string, so the wait above keeps polling instead of failing.
        try { return KtbApi.post(env.server.base() + "/api/history", "{}"); } catch (Exception e) { return ""; }
    }
}
