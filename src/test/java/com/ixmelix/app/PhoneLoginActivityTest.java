package com.ixmelix.app;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.SharedPreferences;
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
public class PhoneLoginActivityTest {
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

  static Activity launch(String cloud) {
    KtbEnv.prefs().edit().putString("cloud_url", cloud).commit();
    return Robolectric.buildActivity(PhoneLoginActivity.class).setup().get();
  }
  static void refused(Activity a, String btn, String url) throws Exception {
    ShadowToast.reset(); click(a, btn);
    String msg = new JSONObject(KtbApi.post(url, "{}")).getString("msg");
    KtbEnv.await(() -> msg.equals(ShadowToast.getTextOfLatestToast()));
  }

  @Test public void serviceRefusesRegAndLoginThenSkip() throws Exception {
    KtbEnv env = new KtbEnv().start(); KtbApi.TOKEN = "";
    String cloud = env.server.cloudBase();
    Activity a = launch(cloud);
    click(a, "注册");
    type(a, "dad", "123456", "爸爸", "KTBR-1");
    refused(a, "注册并登录", cloud + "/api/reg");
    click(a, "登录");
    refused(a, "登录", cloud + "/api/login");
    SharedPreferences sp = KtbEnv.prefs();
    assertEquals("", sp.getString("ktb_token", "") + KtbApi.TOKEN);
    click(a, "先不登录，继续试用");
    assertTrue(sp.getBoolean("ktb_auth_skip", false));
    assertTrue(a.isFinishing());
    env.stop();
  }

  @Test public void incompleteFormSendsNothing() {
    Activity a = launch("http://127.0.0.1:1");
    TextView btn = find(a, "登录");
    btn.performClick();
    assertEquals("账号和密码都要填", ShadowToast.getTextOfLatestToast());
    type(a, "dad", "12345");
    btn.performClick();
    assertEquals("密码至少 6 位", ShadowToast.getTextOfLatestToast());
    click(a, "注册");
    type(a, "dad", "123456", "爸爸");
    btn.performClick();
    assertEquals("注册要填昵称和激活码", ShadowToast.getTextOfLatestToast());
    assertTrue(btn.isEnabled());
  }
}
