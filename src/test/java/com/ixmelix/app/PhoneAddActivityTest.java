/*
 * Drives PhoneAddActivity's folder browser against the server. It browses from the top into 动画片
 * and adds that folder, then checks the toast, the dirty flag and that the library now holds its
 * two videos. It checks that a failed browse leaves the current folder shown. It also checks that
 * an unreachable server only shows 连不上电脑 and leaves the page open.
 */
package com.ixmelix.app;

import static com.ixmelix.app.KtbEnv.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;

import java.io.File;
import java.net.ServerSocket;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PhoneAddActivityTest {
  @Test public void addsPickedFolderToLibrary() throws Exception {
    KtbEnv env = new KtbEnv().start(); PhoneHomeActivity.dirty = false;
    Activity a = Robolectric.buildActivity(PhoneAddActivity.class).setup().get(); View r = root(a);
    see(r, "📁  media");
    // At the top level the add button is hidden until a folder is opened.
    assertEquals(View.GONE, find(r, "＋ 把这个文件夹加进来").getVisibility());
    click(r, "📁  media");
    click(see(r, "📁  动画片"));
    see(r, "这个文件夹里没有子文件夹，可以直接点下面加进来");
    click(r, "＋ 把这个文件夹加进来");
    await(a::isFinishing);
    // 新增 2 集 counts 第1集.mp4 and 第2集.mp4; the jpg is not counted.
    assertEquals("加好了：动画片 新增 2 集，回首页就能看到", ShadowToast.getTextOfLatestToast());
    assertTrue(PhoneHomeActivity.dirty);
    JSONArray lib = new JSONObject(KtbApi.post(env.server.base() + "/api/state", "{}")).getJSONArray("library");
    assertEquals(2, lib.length());
    assertEquals("动画片", lib.getJSONObject(0).getString("album"));
    env.stop();
  }

  /** 点子文件夹却读不到：还停在原来那层，字、各行和「上一层」都在 */
  @Test public void failedBrowseKeepsTheFolder() throws Exception {
    KtbEnv env = new KtbEnv().start();
    // The subfolder makes 动画片 browsable one level deeper. The server is stopped before it is
    // opened, so that browse fails.
    new File(env.media, "动画片/第一季").mkdirs();
    Activity a = Robolectric.buildActivity(PhoneAddActivity.class).setup().get(); View r = root(a);
    click(see(r, "📁  media"));
    click(see(r, "📁  动画片"));
    see(r, "📁  第一季");
    env.stop();
    click(r, "📁  第一季");
    see(r, "连不上电脑");
    // The path text, the rows and the up row all stay as they were for 动画片.
    assertNotNull(find(r, new File(env.media, "动画片").getPath()));
    assertNotNull(find(r, "📁  第一季"));
    assertNotNull(find(r, "▴  上一层"));
  }

  @Test public void unreachableServerSaysSo() throws Exception {
    // The socket binds a free port and is closed at once, so nothing listens there and connecting
    // is refused.
    ServerSocket s = new ServerSocket(0); int port = s.getLocalPort(); s.close();
    prefs().edit().putString("url", "http://127.0.0.1:" + port).commit();
    Activity a = Robolectric.buildActivity(PhoneAddActivity.class).setup().get();
    see(root(a), "连不上电脑");
    assertFalse(a.isFinishing());
  }
}
