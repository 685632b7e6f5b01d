package com.ixmelix.app;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PhoneAddActivityTest {
  private static List<TextView> tvs(View v, List<TextView> l) {
    if (v instanceof TextView) l.add((TextView) v);
    for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) tvs(((ViewGroup) v).getChildAt(i), l);
    return l;
  }
  private static TextView find(View v, String s) { TextView r = null; for (TextView t : tvs(v, new ArrayList<>())) if (t.getText().toString().equals(s)) r = t; return r; }
  private static TextView find(Activity a, String s) { return find(a.getWindow().getDecorView(), s); }
  private static void click(Activity a, String s) { View v = find(a, s); while (!v.hasOnClickListeners()) v = (View) v.getParent(); v.performClick(); }

  @Test public void addsPickedFolderToLibrary() throws Exception {
    KtbEnv env = new KtbEnv().start(); PhoneHomeActivity.dirty = false;
    Activity a = Robolectric.buildActivity(PhoneAddActivity.class).setup().get();
    KtbEnv.await(() -> find(a, "📁  media") != null);
    assertEquals(View.GONE, find(a, "＋ 把这个文件夹加进来").getVisibility());
    click(a, "📁  media");
    KtbEnv.await(() -> find(a, "📁  动画片") != null);
    click(a, "📁  动画片");
    KtbEnv.await(() -> find(a, "这个文件夹里没有子文件夹，可以直接点下面加进来") != null);
    click(a, "＋ 把这个文件夹加进来");
    KtbEnv.await(a::isFinishing);
    assertEquals("加好了：动画片 新增 2 集，回首页就能看到", ShadowToast.getTextOfLatestToast());
    assertTrue(PhoneHomeActivity.dirty);
    JSONArray lib = new JSONObject(KtbApi.post(env.server.base() + "/api/state", "{}")).getJSONArray("library");
    assertEquals(2, lib.length());
    assertEquals("动画片", lib.getJSONObject(0).getString("album"));
    env.stop();
  }

  @Test public void unreachableServerSaysSo() throws Exception {
    ServerSocket s = new ServerSocket(0); int port = s.getLocalPort(); s.close();
    KtbEnv.prefs().edit().putString("url", "http://127.0.0.1:" + port).commit();
    Activity a = Robolectric.buildActivity(PhoneAddActivity.class).setup().get();
    KtbEnv.await(() -> find(a, "连不上电脑") != null);
    assertFalse(a.isFinishing());
  }
}
