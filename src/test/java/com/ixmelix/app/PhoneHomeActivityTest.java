package com.ixmelix.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;

import ktbstub.DesktopServer;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PhoneHomeActivityTest {
    private KtbEnv env;

    @After public void end() { env.stop(); }

    /** 像桌面图标那样启动：MainActivity 转到首页 */
    private static ActivityController<PhoneHomeActivity> launch() {
        Intent i = shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get()).getNextStartedActivity();
        return Robolectric.buildActivity(PhoneHomeActivity.class, i).setup();
    }

    private static View find(View v, String s) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(s)) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), s);
            if (f != null) return f;
        }
        return null;
    }

    private static View root(PhoneHomeActivity h) { return h.getWindow().getDecorView(); }

    private static View dlg() { return ShadowDialog.getLatestDialog().getWindow().getDecorView(); }

    /** 点带这段字的那一行（往上找到能点的那层） */
    private static void click(View root, String s) {
        View v = find(root, s);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }

    private static void menu(PhoneHomeActivity h, String pick) {
        click(root(h), "☰"); click(dlg(), "连接电脑"); click(dlg(), pick);
    }

    /** 菜单 → 连接电脑 → 手动填地址，填 addr 点连接 */
    private static void manual(PhoneHomeActivity h, String addr) {
        menu(h, "手动填地址");
        ((TextView) find(dlg(), KtbEnv.prefs().getString("url", ""))).setText(addr);
        click(dlg(), "连接");
    }

    private void add(String album) throws Exception {
        KtbApi.addFolder(env.server.base(), new File(env.media, album).getPath());
    }

    @Test public void homeListsPlaysReloadsAndConnects() throws Exception {
        KtbApi.TOKEN = ""; PhoneHomeActivity.dirty = false;
        env = new KtbEnv().start(); add("动画片");
        ActivityController<PhoneHomeActivity> c = launch(); PhoneHomeActivity h = c.get();
        // 没登录也没跳过 → 开一次登录页
        assertEquals(PhoneLoginActivity.class.getName(), shadowOf(h).getNextStartedActivity().getComponent().getClassName());
        KtbEnv.await(() -> find(root(h), "2 集") != null);

        // 电脑上又加了一个分类：置 dirty，回到首页就重新拉
        add("儿歌"); PhoneHomeActivity.dirty = true; c.pause().resume();
        KtbEnv.await(() -> find(root(h), "儿歌") != null);
        assertFalse(PhoneHomeActivity.dirty);
        assertNull(shadowOf(h).getNextStartedActivity());

        // 音频 → 音频页，队列是这一组音频
        click(root(h), "儿歌"); click(dlg(), "小星星");
        Intent a = shadowOf(h).getNextStartedActivity();
        JSONArray q = new JSONArray(a.getStringExtra("queue"));
        assertEquals(2, q.length());
        assertEquals("小星星", q.getJSONObject(a.getIntExtra("index", -1)).getString("title"));
        // 视频 → 播放器，带这一组视频
        click(root(h), "动画片"); click(dlg(), "第2集");
        Intent v = shadowOf(h).getNextStartedActivity();
        assertEquals(TvPlayActivity.class.getName(), v.getComponent().getClassName());
        assertEquals(2, v.getStringExtra("ids").split(",").length);
        assertEquals("第2集", v.getStringExtra("titles").split(",")[v.getIntExtra("index", -1)]);

        // 手填空地址：只提示，地址不变
        String url = KtbEnv.prefs().getString("url", "");
        manual(h, "");
        assertEquals("地址不能空着", ShadowToast.getTextOfLatestToast());
        assertEquals(url, KtbEnv.prefs().getString("url", ""));

        // 自动查找：另一台会广播的电脑，找到就存下并连过去（它的库是空的）
        DesktopServer s2 = new DesktopServer(env.media, env.pan).start(0, 0, "127.0.0.1");
        try {
            menu(h, "自动查找");
            KtbEnv.await(() -> find(root(h), s2.base()) != null);
            assertEquals(s2.base(), KtbEnv.prefs().getString("url", ""));
            assertNull(find(root(h), "儿歌"));
        } finally { s2.stop(); }
    }

    @Test public void serverGoneShowsSavedLibraryOffline() throws Exception {
        env = new KtbEnv().start(); add("动画片");
        KtbEnv.prefs().edit().putBoolean("ktb_auth_skip", true).commit();
        ActivityController<PhoneHomeActivity> c = launch(); PhoneHomeActivity h = c.get();
        assertNull(shadowOf(h).getNextStartedActivity());
        KtbEnv.await(() -> find(root(h), "动画片") != null);

        env.stop(); PhoneHomeActivity.dirty = true; c.pause().resume();
        KtbEnv.await(() -> find(root(h), "上次保存") != null);
        assertNotNull(find(root(h), "动画片"));

        // 没缓存的地址连不上：补 http://，说没连上，点状态行开连接
        manual(h, "127.0.0.1:1");
        assertEquals("http://127.0.0.1:1", KtbEnv.prefs().getString("url", ""));
        KtbEnv.await(() -> find(root(h), "还没连上电脑") != null);
        assertNull(find(root(h), "动画片"));
        click(root(h), "还没连上电脑");
        assertNotNull(find(dlg(), "自动查找"));
    }
}
