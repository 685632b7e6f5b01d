/*
 * Drives the phone home screen under Robolectric against the local desktop server that KtbEnv
 * starts, launching it the way the launcher does by following the intent MainActivity starts. One
 * test walks the online path: a login prompt on first launch, a reload after the static dirty flag
 * is set, opening an audio group and a video group, rejecting an empty manual address, and
 * switching to a second server found by its broadcast. The other test stops the server to check
 * that the last saved library is still shown, then connects to an address where nothing listens.
 * Each test must assign env, because end() stops it after every test.
 */
package com.ixmelix.app;

import static com.ixmelix.app.KtbEnv.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import ktbstub.DesktopServer;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PhoneHomeActivityTest {
    private KtbEnv env;

    @After public void end() { env.stop(); }

    /** 像桌面图标那样启动：MainActivity 转到首页 */
    private static ActivityController<PhoneHomeActivity> launch() {
        // MainActivity forwards to the home screen, so its next started intent is reused to start
        // PhoneHomeActivity with whatever MainActivity put into it.
        Intent i = shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get()).getNextStartedActivity();
        return Robolectric.buildActivity(PhoneHomeActivity.class, i).setup();
    }

    private static void menu(PhoneHomeActivity h, String pick) {
        // Three taps in order: the ☰ menu, then "connect to computer" in the dialog, then the
        // chosen option; each dialog must be up before the next lookup.
        click(has(root(h), "☰")); click(has(dlg(), "连接电脑")); click(has(dlg(), pick));
    }

    /** 菜单 → 连接电脑 → 手动填地址，填 addr 点连接 */
    private static void manual(PhoneHomeActivity h, String addr) {
        menu(h, "手动填地址");
        // The address field is found by its current text, the saved "url" preference, so this
        // works only while the field still shows the stored address.
        has(dlg(), prefs().getString("url", "")).setText(addr);
        click(has(dlg(), "连接"));
    }

    @Test public void homeListsPlaysReloadsAndConnects() throws Exception {
        // TOKEN and dirty are static and outlive a test, so both are reset to get the logged-out,
        // clean start this test relies on.
        KtbApi.TOKEN = ""; PhoneHomeActivity.dirty = false;
        env = new KtbEnv().start(); env.add("动画片");
        ActivityController<PhoneHomeActivity> c = launch(); PhoneHomeActivity h = c.get();
        // 没登录也没跳过 → 开一次登录页
        assertEquals(PhoneLoginActivity.class.getName(), shadowOf(h).getNextStartedActivity().getComponent().getClassName());
        // The episode count of the added category appearing shows that the first library load
        // finished.
        await(() -> has(root(h), "2 集") != null);

        // 电脑上又加了一个分类：置 dirty，回到首页就重新拉
        env.add("儿歌"); PhoneHomeActivity.dirty = true; c.pause().resume();
        await(() -> has(root(h), "儿歌") != null);
        // A reload triggered by dirty also clears the flag.
        assertFalse(PhoneHomeActivity.dirty);
        // The reload must not open the login page a second time.
        assertNull(shadowOf(h).getNextStartedActivity());

        // 音频 → 音频页，队列是这一组音频
        click(has(root(h), "儿歌")); click(has(dlg(), "小星星"));
        Intent a = shadowOf(h).getNextStartedActivity();
        // Audio groups travel as a JSON array in "queue" with "index" pointing at the tapped
        // entry: here 2 entries, and the one at index is titled 小星星.
        JSONArray q = new JSONArray(a.getStringExtra("queue"));
        assertEquals(2, q.length());
        assertEquals("小星星", q.getJSONObject(a.getIntExtra("index", -1)).getString("title"));
        // 视频 → 播放器，带这一组视频
        click(has(root(h), "动画片")); click(has(dlg(), "第2集"));
        Intent v = shadowOf(h).getNextStartedActivity();
        assertEquals(TvPlayActivity.class.getName(), v.getComponent().getClassName());
        // Video groups are passed as comma-joined "ids" and "titles" that share one "index"; here
        // 2 ids, and titles[index] is 第2集.
        assertEquals(2, v.getStringExtra("ids").split(",").length);
        assertEquals("第2集", v.getStringExtra("titles").split(",")[v.getIntExtra("index", -1)]);

        // 手填空地址：只提示，地址不变
        String url = prefs().getString("url", "");
        manual(h, "");
        assertEquals("地址不能空着", ShadowToast.getTextOfLatestToast());
        assertEquals(url, prefs().getString("url", ""));

        // 自动查找：另一台会广播的电脑，找到就存下并连过去（它的库是空的）
        DesktopServer s2 = new DesktopServer(env.media, env.pan).start(0, 0, "127.0.0.1");
        try {
            menu(h, "自动查找");
            // The status line showing the second server's base address means discovery found it
            // and connected.
            await(() -> has(root(h), s2.base()) != null);
            assertEquals(s2.base(), prefs().getString("url", ""));
            // The category from the first server is gone, so the list now reflects the empty
            // second server.
            assertNull(has(root(h), "儿歌"));
        } finally { s2.stop(); }
    }

    @Test public void serverGoneShowsSavedLibraryOffline() throws Exception {
        env = new KtbEnv().start(); env.add("动画片");
        // Setting the skip flag before launch suppresses the login page, which the next line
        // checks.
        prefs().edit().putBoolean("ktb_auth_skip", true).commit();
        ActivityController<PhoneHomeActivity> c = launch(); PhoneHomeActivity h = c.get();
        assertNull(shadowOf(h).getNextStartedActivity());
        await(() -> has(root(h), "动画片") != null);

        // With the server stopped, the forced reload fails and the screen falls back to the saved
        // copy, marked 上次保存 ("saved last time"), still listing its category.
        env.stop(); PhoneHomeActivity.dirty = true; c.pause().resume();
        await(() -> has(root(h), "上次保存") != null);
        assertNotNull(has(root(h), "动画片"));

        // 没缓存的地址连不上：补 http://，说没连上，点状态行开连接
        manual(h, "127.0.0.1:1");
        assertEquals("http://127.0.0.1:1", prefs().getString("url", ""));
        await(() -> has(root(h), "还没连上电脑") != null);
        // No saved library exists for this address, so nothing is listed, and tapping the "not
        // connected yet" line opens the connect dialog again.
        assertNull(has(root(h), "动画片"));
        click(has(root(h), "还没连上电脑"));
        assertNotNull(has(dlg(), "自动查找"));
    }
}
