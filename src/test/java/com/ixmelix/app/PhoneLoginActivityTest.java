/*
 * Checks the phone login screen against a cloud account service whose address is written to the
 * "cloud_url" preference before each launch. One test sends a registration and a login to the test
 * service, expects each refusal message as a toast, confirms that no token was stored, then takes
 * the "continue without login" path, which sets "ktb_auth_skip" and finishes the activity. The
 * other test checks that incomplete forms are stopped on the phone with a toast and leave the
 * button enabled.
 */
package com.ixmelix.app;

import static com.ixmelix.app.KtbEnv.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PhoneLoginActivityTest {
  static Activity launch(String cloud) {
    prefs().edit().putString("cloud_url", cloud).commit();
    return Robolectric.buildActivity(PhoneLoginActivity.class).setup().get();
  }
  static void refused(View a, String btn, String url) throws Exception {
    ShadowToast.reset(); click(a, btn);
    // The expected text comes from posting to the same endpoint directly, so the test follows
    // whatever message the service returns instead of hard-coding it.
    String msg = new JSONObject(KtbApi.post(url, "{}")).getString("msg");
    await(() -> msg.equals(ShadowToast.getTextOfLatestToast()));
  }

  @Test public void serviceRefusesRegAndLoginThenSkip() throws Exception {
    KtbEnv env = new KtbEnv().start(); KtbApi.TOKEN = "";
    String cloud = env.server.cloudBase();
    Activity a = launch(cloud); View r = root(a);
    click(r, "注册");
    type(r, "dad", "123456", "爸爸", "KTBR-1");
    refused(r, "注册并登录", cloud + "/api/reg");
    click(r, "登录");
    refused(r, "登录", cloud + "/api/login");
    SharedPreferences sp = prefs();
    // Joining the stored token and the static one asserts in one check that both are empty.
    assertEquals("", sp.getString("ktb_token", "") + KtbApi.TOKEN);
    click(r, "先不登录，继续试用");
    assertTrue(sp.getBoolean("ktb_auth_skip", false));
    assertTrue(a.isFinishing());
    env.stop();
  }

  @Test public void incompleteFormSendsNothing() {
    // Port 1 on loopback has no service; these checks are expected to fail before any request, so
    // the address is never reached.
    View a = root(launch("http://127.0.0.1:1"));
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
    // After a rejected form the button stays enabled, so the user can correct the fields and
    // retry.
    assertTrue(btn.isEnabled());
  }
}
