/*
 * Drives PanActivity against the server's pan folder. auth writes the given files into pan, starts
 * the server, opens the page and waits for the bind button. bind then types a code and presses it.
 * The first test selects videos, imports them and checks the toast, the PhoneHomeActivity.dirty
 * flag and the server library. It then reopens the page and checks the imported mark. The second
 * covers the empty-code and empty-selection toasts and unbinding through the confirm dialog.
 */
package com.ixmelix.app;

import static com.ixmelix.app.KtbEnv.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PanActivityTest {
  static Activity auth(KtbEnv env, String... files) throws Exception {
    // Files go in before start, each 100 bytes; subfolder paths create folders inside pan.
    for (String f : files) write(new File(env.pan, f), 100);
    env.start();
    Activity a = Robolectric.buildActivity(PanActivity.class).setup().get();
    see(root(a), "绑定网盘");
    return a;
  }
  static void bind(View a) { type(a, "abc"); click(a, "绑定网盘"); }

  @Test public void importsPickedVideos() throws Exception {
    KtbEnv env = new KtbEnv(); PhoneHomeActivity.dirty = false;
    Activity a = auth(env, "a.mp4", "b.mkv", "c.txt", "剧/1.mp4", "剧/季/2.mp4"); View r = root(a);
    bind(r);
    // Tapping a file row selects it, and the add button shows the count.
    click(see(r, "▶  a.mp4"));
    assertNotNull(find(r, "添加 1 个到资源库"));
    assertNull(find(r, "▶  c.txt"));
    // 全选 selects the two top-level videos, a.mp4 and b.mkv; c.txt is not listed at all.
    click(r, "全选");
    assertNotNull(find(r, "添加 2 个到资源库"));
    ((ViewGroup) find(r, "📁  剧").getParent()).getChildAt(1).performClick();
    click(see(r, "添加 4 个到资源库"));
    await(a::isFinishing);
    assertEquals("加好了：新增 4 集", ShadowToast.getTextOfLatestToast());
    assertTrue(PhoneHomeActivity.dirty);
    // Reads the library straight from the server: every imported entry has a non-empty pan field.
    JSONArray lib = new JSONObject(KtbApi.post(env.server.base() + "/api/state", "{}")).getJSONArray("library");
    assertEquals(4, lib.length());
    for (int i = 0; i < 4; i++) assertFalse(lib.getJSONObject(i).getString("pan").isEmpty());
    View b = root(Robolectric.buildActivity(PanActivity.class).setup().get());
    // A fresh page marks a.mp4 as imported; the label sits in the row two levels above the name.
    assertNotNull(find((View) see(b, "▶  a.mp4").getParent().getParent(), "已导入"));
    env.stop();
  }

  @Test public void emptyCodeEmptyPickAndUnbind() throws Exception {
    KtbEnv env = new KtbEnv();
    View a = root(auth(env, "a.mp4"));
    click(a, "绑定网盘");
    assertEquals("先把授权码粘贴进来", ShadowToast.getTextOfLatestToast());
    assertNotNull(find(a, "绑定网盘"));
    bind(a);
    // Tapping the same row twice selects and then deselects it, leaving nothing picked.
    click(see(a, "▶  a.mp4")); click(a, "▶  a.mp4");
    click(a, "添加到资源库");
    assertEquals("先点几个视频（选中会变成橙色）", ShadowToast.getTextOfLatestToast());
    click(a, "解除绑定");
    // Unbinding needs confirmation in the dialog before the bind button returns.
    find(dlg(), "解除").performClick();
    see(a, "绑定网盘");
    assertFalse(KtbApi.panState(env.server.base()).getBoolean("bound"));
    env.stop();
  }
}
