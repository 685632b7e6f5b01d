/*
 * Exercises the full-screen player, whose content view holds the VideoView as child 0 and the
 * title TextView as child 1. One test starts it through MainActivity's "ktb_debug" extra
 * "play:a,b" against the local server, then checks the watch report after five seconds of
 * playback, the hidden title, and that completion moves on until the activity finishes after the
 * last item. The other test passes a local file URL and a full http URL directly and steps through
 * them with D-pad keys.
 */
package com.ixmelix.app;

import static com.ixmelix.app.KtbEnv.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class TvPlayActivityTest {
    private static boolean recent(String base, String id) {
        // Any error while loading the library, such as the server not answering yet, counts as not
        // recent, so the polling condition simply stays false.
        try { return KtbApi.loadAll(base).recent.contains(id); } catch (Exception e) { return false; }
    }

    @Test public void debugPlayRunsListAndReportsWatch() throws Exception {
        KtbEnv env = new KtbEnv().start();
        // TOKEN is static, so it is cleared to run without a login left over from another test.
        KtbApi.TOKEN = "";
        try {
            MainActivity m = Robolectric.buildActivity(MainActivity.class,
                    new Intent().putExtra("ktb_debug", "play:a,b")).setup().get();
            TvPlayActivity p = Robolectric.buildActivity(TvPlayActivity.class,
                    shadowOf(m).getNextStartedActivity()).setup().get();
            ShadowVideoView v = shadowOf((VideoView) content(p).getChildAt(0));
            String base = env.server.base();
            // Plain ids from the debug extra are played as base + "/video/" + id.
            assertEquals(base + "/video/a", v.getVideoPath());
            // 播满 5 秒上报观看；视频的标题会收起
            idle(6000);
            await(() -> recent(base, "a"));
            assertEquals(View.GONE, content(p).getChildAt(1).getVisibility());
            // The first completion moves on to b; the second finds no item left and finishes the
            // activity.
            v.getOnCompletionListener().onCompletion(null);
            assertEquals(base + "/video/b", v.getVideoPath());
            v.getOnCompletionListener().onCompletion(null);
            assertTrue(p.isFinishing());
        } finally { env.stop(); }
    }

    @Test public void localAndFullUrlsPlayAsGivenWithKeys() {
        // base is empty and both ids are already full URLs, which are played unchanged; only one
        // title is given, and audio=true keeps the title on screen.
        Intent i = new Intent().putExtra("base", "").putExtra("ids", "file:///sd/动画.mp4,http://127.0.0.1:9/v.mp4")
                .putExtra("titles", "动画").putExtra("index", 0).putExtra("audio", true);
        TvPlayActivity p = Robolectric.buildActivity(TvPlayActivity.class, i).setup().get();
        VideoView vv = (VideoView) content(p).getChildAt(0);
        ShadowVideoView v = shadowOf(vv);
        TextView t = (TextView) content(p).getChildAt(1);
        assertEquals("file:///sd/动画.mp4", v.getVideoPath());
        assertEquals("动画", t.getText().toString());
        // 上一个到头不动；下一个是完整地址，标题缺了用 id；音频标题一直留着
        p.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, null);
        assertEquals("file:///sd/动画.mp4", v.getVideoPath());
        p.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, null);
        assertEquals("http://127.0.0.1:9/v.mp4", v.getVideoPath());
        // titles has no second entry, so the id itself is shown as the title.
        assertEquals("http://127.0.0.1:9/v.mp4", t.getText().toString());
        idle(10000);
        assertEquals(View.VISIBLE, t.getVisibility());
        // The centre key toggles playback, and the view must end up not playing.
        p.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, null);
        assertFalse(vv.isPlaying());
    }
}
