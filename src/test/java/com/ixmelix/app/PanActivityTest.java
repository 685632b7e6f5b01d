package com.ixmelix.app;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PanActivityTest {
  private static List<TextView> tvs(View v, List<TextView> l) {
    if (v instanceof TextView) l.add((TextView) v);
    for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) tvs(((ViewGroup) v).getChildAt(i), l);
    return l;
  }
  private static TextView find(View v, String s) { TextView r = null; for (TextView t : tvs(v, new ArrayList<>())) if (t.getText().toString().equals(s)) r = t; return r; }
  private static TextView find(Activity a, String s) { return find(a.getWindow().getDecorView(), s); }
  private static void click(Activity a, String s) { View v = find(a, s); while (!v.hasOnClickListeners()) v = (View) v.getParent(); v.performClick(); }
  private static void open(Activity a, String s) { KtbEnv.await(() -> find(a, s) != null); click(a, s); }
  private static void type(Activity a, String... s) {
    int i = 0; for (TextView t : tvs(a.getWindow().getDecorView(), new ArrayList<>())) if (t instanceof EditText && i < s.length) t.setText(s[i++]);
  }

  static Activity auth(KtbEnv env, String... files) throws Exception {
    for (String f : files) KtbEnv.write(new File(env.pan, f), 100);
    env.start();
    Activity a = Robolectric.buildActivity(PanActivity.class).setup().get();
    KtbEnv.await(() -> find(a, "绑定网盘") != null);
    return a;
  }
  static void bind(Activity a) { type(a, "abc"); click(a, "绑定网盘"); }

  @Test public void importsPickedVideos() throws Exception {
    KtbEnv env = new KtbEnv(); PhoneHomeActivity.dirty = false;
    Activity a = auth(env, "a.mp4", "b.mkv", "c.txt", "剧/1.mp4", "剧/季/2.mp4");
    bind(a);
    open(a, "▶  a.mp4");
    assertNotNull(find(a, "添加 1 个到资源库"));
    assertNull(find(a, "▶  c.txt"));
    click(a, "全选");
    assertNotNull(find(a, "添加 2 个到资源库"));
    ((ViewGroup) find(a, "📁  剧").getParent()).getChildAt(1).performClick();
    open(a, "添加 4 个到资源库");
    KtbEnv.await(a::isFinishing);
    assertEquals("加好了：新增 4 集", ShadowToast.getTextOfLatestToast());
    assertTrue(PhoneHomeActivity.dirty);
    JSONArray lib = new JSONObject(KtbApi.post(env.server.base() + "/api/state", "{}")).getJSONArray("library");
    assertEquals(4, lib.length());
    for (int i = 0; i < 4; i++) assertFalse(lib.getJSONObject(i).getString("pan").isEmpty());
    Activity b = Robolectric.buildActivity(PanActivity.class).setup().get();
    KtbEnv.await(() -> find(b, "▶  a.mp4") != null);
    assertNotNull(find((View) find(b, "▶  a.mp4").getParent().getParent(), "已导入"));
    env.stop();
  }

  @Test public void emptyCodeEmptyPickAndUnbind() throws Exception {
    KtbEnv env = new KtbEnv();
    Activity a = auth(env, "a.mp4");
    click(a, "绑定网盘");
    assertEquals("先把授权码粘贴进来", ShadowToast.getTextOfLatestToast());
    assertNotNull(find(a, "绑定网盘"));
    bind(a);
    open(a, "▶  a.mp4"); click(a, "▶  a.mp4");
    click(a, "添加到资源库");
    assertEquals("先点几个视频（选中会变成橙色）", ShadowToast.getTextOfLatestToast());
    click(a, "解除绑定");
    find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "解除").performClick();
    KtbEnv.await(() -> find(a, "绑定网盘") != null);
    assertFalse(KtbApi.panState(env.server.base()).getBoolean("bound"));
    env.stop();
  }
}
