/*
 * Checks KtbTheme's static mode: toggle steps LIGHT → DARK → AUTO → LIGHT and stores the mode
 * under "mode" in the "ktb_ui" preferences. isDark follows the night qualifier only in AUTO.
 * Another test shows that an installed hook repaints an activity's content in dark colors. The
 * last shows that paint changes only the view it is given. The @After resets the mode to LIGHT so
 * a dark mode set by one test is not left for the next.
 */
package com.ixmelix.app;

import static com.ixmelix.app.KtbEnv.*;
import static com.ixmelix.app.KtbTheme.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class KtbThemeTest {
  @After public void light() { setMode(LIGHT); }

  @Test public void toggleCyclesAndPersists() {
    setMode(LIGHT);
    SharedPreferences ui = ctx().getSharedPreferences("ktb_ui", 0);
    toggle();
    assertEquals(DARK, ui.getInt("mode", -1));
    assertTrue(isDark());
    toggle();
    assertEquals(AUTO, ui.getInt("mode", -1));
    assertFalse(isDark());
    // In AUTO the answer flips with the night qualifier alone, without any toggle.
    RuntimeEnvironment.setQualifiers("+night");
    assertTrue(isDark());
    toggle();
    assertEquals(LIGHT, ui.getInt("mode", -1));
    assertFalse(isDark());
  }

  @Test public void darkModeRepaintsScreen() throws Exception {
    // 同一进程里 KtbApp 只挂一次钩子：为本测试的 Application 重挂
    Field f = KtbTheme.class.getDeclaredField("installed"); f.setAccessible(true); f.set(null, false);
    install(RuntimeEnvironment.getApplication());
    setMode(DARK);
    Activity a = Robolectric.buildActivity(PhoneLoginActivity.class).setup().get();
    // Lets posted layout and repaint work run before the colors are read.
    ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
    ViewGroup root = content(a);
    assertEquals(D_BG, ((ColorDrawable) root.getBackground()).getColor());
    // Reads the second child of the content's first child, a TextView in PhoneLoginActivity's
    // layout, which must take the dark ink color.
    assertEquals(D_INK, ((TextView) ((ViewGroup) root.getChildAt(0)).getChildAt(1)).getCurrentTextColor());
  }

  /** 同一个资源色底，深色下翻了这一个，别的视图（回到浅色后）还是浅的 */
  @Test public void sharedResourceBackgroundChangesOnlyThere() {
    setMode(DARK);
    View v = new View(ctx()); v.setBackgroundResource(R.color.page_light);
    paint(v);
    assertEquals(D_BG, ((ColorDrawable) v.getBackground()).getColor());
    setMode(LIGHT);
    View w = new View(ctx()); w.setBackgroundResource(R.color.page_light);
    // A view built later from the same color resource still gets the light color, so painting one
    // view left the shared resource unchanged.
    assertEquals(L_BG, ((ColorDrawable) w.getBackground()).getColor());
  }
}
