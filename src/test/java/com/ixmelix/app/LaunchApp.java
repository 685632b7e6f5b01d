/*
 * Sets the server URL from the ktb.url system property, then starts MainActivity with a launcher
 * intent. It builds whatever activity MainActivity asked to start, passing that same intent so
 * extras carry over. After a fixed wait it prints the visible texts and tries to save
 * target/<Activity>.png. The test asserts nothing; a failure comes only from an exception before
 * drawing.
 */
package com.ixmelix.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * 启动器（不在默认测试里跑）：Robolectric 当宿主，像点桌面图标一样拉起 App，
 * 跟到 MainActivity 转去的页面，等它干完活，打印页面上的文字并存一张 PNG。
 * mvn -q test -Dtest=LaunchApp -Dktb.url=http://127.0.0.1:8765
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {
    @Test public void launch() throws Exception {
        KtbEnv.prefs().edit().putString("url", System.getProperty("ktb.url", "http://127.0.0.1:8765")).commit();
        Intent icon = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity main = Robolectric.buildActivity(MainActivity.class, icon).setup().get();
        // Null if MainActivity started nothing, in which case the next line throws.
        Intent next = shadowOf(main).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        Activity a = Robolectric.buildActivity(cls, next).setup().get();
        // A fixed 40 rounds of 100 ms, about 4 s, instead of waiting on a condition, because the
        // launched page is not known in advance.
        for (int i = 0; i < 40; i++) {   // 让工作线程把结果贴回主线程
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        View root = a.getWindow().getDecorView();
        System.out.println("== " + cls.getSimpleName() + " ==");
        print(root);
        try {
            // Bitmap.createBitmap rejects a zero width or height, and an unmeasured decor view can
            // report 0, so both sizes are raised to at least 1.
            Bitmap bm = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bm));
            try (FileOutputStream o = new FileOutputStream("target/" + cls.getSimpleName() + ".png")) {
                bm.compress(Bitmap.CompressFormat.PNG, 100, o);
            }
        } catch (Throwable t) {
            System.out.println("(画不出 PNG：" + t + ")");
        }
    }

    private static void print(View v) {
        // A view that is not VISIBLE is skipped along with its whole subtree. TextViews with empty
        // text print nothing.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) System.out.println(((TextView) v).getText());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
    }
}
