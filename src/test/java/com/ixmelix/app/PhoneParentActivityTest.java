/*
 * Tests the parent settings screen against KtbEnv's desktop server: the status line built from PIN
 * state, today's usage and the daily limit, and saving a new PIN and limit through the form. The
 * server is seeded through KtbApi before launch so the first status line is known, and the result
 * is read back with parentGet.
 */
package com.ixmelix.app;

import static com.ixmelix.app.KtbEnv.*;
import static org.junit.Assert.*;

import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PhoneParentActivityTest {
  static View launch(String state) {
    View a = root(Robolectric.buildActivity(PhoneParentActivity.class).setup().get());
    see(a, state);
    return a;
  }

  @Test public void savesPinAndLimit() throws Exception {
    KtbEnv env = new KtbEnv().start(); String base = env.server.base();
    // Reports 125 seconds of video use first; the status shows it as 2 minutes, because 125 / 60
    // rounds down to 2.
    KtbApi.tick(base, "video", 125, null, 0);
    View a = launch("还没设家长密码 · 今天已经用了 2 分钟 · 不限时");
    type(a, "", "1234", "60");
    click(a, "保存");
    see(a, "已设家长密码 · 今天已经用了 2 分钟 / 上限 60 分钟");
    assertEquals("存好了，电脑电视一起生效", ShadowToast.getTextOfLatestToast());
    JSONObject p = KtbApi.parentGet(base);
    assertTrue(p.getBoolean("has_pin"));
    assertEquals(60, p.getInt("limit"));
    env.stop();
  }

  @Test public void wrongPinRefusedThenClearedLimitMeansNone() throws Exception {
    KtbEnv env = new KtbEnv().start(); String base = env.server.base();
    KtbApi.parentSet(base, "", "1234", 60);
    View a = launch("已设家长密码 · 今天已经用了 0 分钟 / 上限 60 分钟");
    type(a, "0000", "", "");
    click(a, "保存");
    // Posting the same wrong PIN directly gets the server's refusal text (and changes nothing,
    // since it is refused too), which the toast must then match.
    String msg = KtbApi.parentSet(base, "0000", null, 0).getString("msg");
    await(() -> msg.equals(ShadowToast.getTextOfLatestToast()));
    // With the right PIN and the limit field left empty from before, the saved limit becomes 0,
    // which the status line shows as 不限时 (no limit).
    type(a, "1234");
    click(a, "保存");
    see(a, "已设家长密码 · 今天已经用了 0 分钟 · 不限时");
    assertEquals(0, KtbApi.parentGet(base).getInt("limit"));
    env.stop();
  }
}
