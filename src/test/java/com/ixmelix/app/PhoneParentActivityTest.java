package com.ixmelix.app;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PhoneParentActivityTest {
  private static List<TextView> tvs(View v, List<TextView> l) {
    if (v instanceof TextView) l.add((TextView) v);
    for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) tvs(((ViewGroup) v).getChildAt(i), l);
    return l;
  }
  private static TextView find(View v, String s) { TextView r = null; for (TextView t : tvs(v, new ArrayList<>())) if (t.getText().toString().equals(s)) r = t; return r; }
  private static TextView find(Activity a, String s) { return find(a.getWindow().getDecorView(), s); }
  private static void click(Activity a, String s) { View v = find(a, s); while (!v.hasOnClickListeners()) v = (View) v.getParent(); v.performClick(); }
  private static void type(Activity a, String... s) {
    int i = 0; for (TextView t : tvs(a.getWindow().getDecorView(), new ArrayList<>())) if (t instanceof EditText && i < s.length) t.setText(s[i++]);
  }

  static Activity launch(String state) {
    Activity a = Robolectric.buildActivity(PhoneParentActivity.class).setup().get();
    KtbEnv.await(() -> find(a, state) != null);
    return a;
  }

  @Test public void savesPinAndLimit() throws Exception {
    KtbEnv env = new KtbEnv().start(); String base = env.server.base();
    KtbApi.tick(base, "video", 125, null, 0);
    Activity a = launch("还没设家长密码 · 今天已经用了 2 分钟 · 不限时");
    type(a, "", "1234", "60");
    click(a, "保存");
    KtbEnv.await(() -> find(a, "已设家长密码 · 今天已经用了 2 分钟 / 上限 60 分钟") != null);
    assertEquals("存好了，电脑电视一起生效", ShadowToast.getTextOfLatestToast());
    JSONObject p = KtbApi.parentGet(base);
    assertTrue(p.getBoolean("has_pin"));
    assertEquals(60, p.getInt("limit"));
    env.stop();
  }

  @Test public void wrongPinRefusedThenClearedLimitMeansNone() throws Exception {
    KtbEnv env = new KtbEnv().start(); String base = env.server.base();
    KtbApi.parentSet(base, "", "1234", 60);
    Activity a = launch("已设家长密码 · 今天已经用了 0 分钟 / 上限 60 分钟");
    type(a, "0000", "", "");
    click(a, "保存");
    String msg = KtbApi.parentSet(base, "0000", null, 0).getString("msg");
    KtbEnv.await(() -> msg.equals(ShadowToast.getTextOfLatestToast()));
    type(a, "1234");
    click(a, "保存");
    KtbEnv.await(() -> find(a, "已设家长密码 · 今天已经用了 0 分钟 · 不限时") != null);
    assertEquals(0, KtbApi.parentGet(base).getInt("limit"));
    env.stop();
  }
}
