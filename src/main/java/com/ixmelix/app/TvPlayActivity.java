/*
 * Full-screen VideoView player for a list passed in extras: ids (required), titles and index, plus
 * base and an audio flag. play() turns the current id into a URL and starts it, and go() moves to
 * another index. Completion advances automatically and closes the page after the last item. A
 * once-a-second tick on the main handler counts playing seconds and sends a watch report every
 * fifth one; onDestroy removes both the tick and the title timer.
 */
package com.ixmelix.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.VideoView;

/** 全屏播放器：按 ids 列表依次播放，标题盖在画面上；遥控器键控制；播服务器条目时每 5 秒上报观看。 */
public class TvPlayActivity extends Activity {
    private final Handler ui = new Handler(Looper.getMainLooper());
    private VideoView vv;
    private TextView titleTv;
    private String base;
    private String[] ids, titles;
    private int index;
    private boolean audio;
    /**
     * Seconds of playback counted since the last report. It is reset by play() and by any tick
     * where the video is not playing.
     */
    private int watchAcc = 0;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        base = getIntent().getStringExtra("base");
        if (base == null) base = "";
        ids = getIntent().getStringExtra("ids").split(",");
        String t = getIntent().getStringExtra("titles");
        // Titles are optional; a missing or empty entry falls back to showing the id.
        titles = t == null ? new String[0] : t.split(",");
        index = getIntent().getIntExtra("index", 0);
        audio = getIntent().getBooleanExtra("audio", false);

        // 黑底全屏视频，标题盖在左上角
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        vv = new VideoView(this);
        root.addView(vv, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, Gravity.CENTER));
        titleTv = new TextView(this);
        titleTv.setTextColor(Color.WHITE); titleTv.setTextSize(20);
        titleTv.setBackgroundColor(0x88000000); titleTv.setPadding(dp(14), dp(8), dp(14), dp(8));
        FrameLayout.LayoutParams tl = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP | Gravity.START);
        tl.setMargins(dp(24), dp(24), dp(24), 0);
        root.addView(titleTv, tl);
        setContentView(root);

        // 播完放下一个，最后一个播完就退出
        vv.setOnCompletionListener(mp -> go(index + 1));
        play();
        ui.postDelayed(tick, 1000);
    }

    private void go(int i) {
        // Moving past the last item closes the page. Callers keep i non-negative; the up key, for
        // example, checks index > 0.
        if (i >= ids.length) { finish(); return; }
        index = i;
        play();
    }

    private void play() {
        String id = ids[index];
        // 本地文件和完整地址直接播，其余是服务器条目
        String url;
        if (id.startsWith("file://") || id.startsWith("http")) url = id;
        else { KtbApi.Item it = new KtbApi.Item(); it.id = id; url = it.videoUrl(base); }
        titleTv.setText(index < titles.length && !titles[index].isEmpty() ? titles[index] : id);
        titleTv.setVisibility(View.VISIBLE);
        // 视频几秒后收起标题；纯音频没有画面，标题一直留着
        ui.removeCallbacks(hideTitle);
        if (!audio) ui.postDelayed(hideTitle, 4000);
        watchAcc = 0;
        vv.setVideoPath(url);
        vv.start();
    }

    private final Runnable hideTitle = () -> titleTv.setVisibility(View.GONE);

    // 每秒一次：播放中每满 5 秒上报一次观看进度
    private final Runnable tick = new Runnable() { public void run() {
        if (vv.isPlaying()) {
            watchAcc++;
            // Reports need a server, so with an empty base nothing is sent. The network call runs
            // on its own thread to keep the main thread free.
            if (watchAcc >= 5 && !base.isEmpty()) {
                watchAcc = 0;
                final String id = ids[index];
                // The position is read here on the main thread, before the report thread starts.
                final int p = vv.getCurrentPosition();
                new Thread(() -> KtbApi.tick(base, "watch", 5, id, p), "ktb-watch").start();
            }
        } else watchAcc = 0;
        ui.postDelayed(this, 1000);
    } };

    // 遥控器：确认键暂停/继续，左右快退/快进 10 秒，上下切上一个/下一个
    @Override public boolean onKeyDown(int code, KeyEvent e) {
        switch (code) {
            case KeyEvent.KEYCODE_DPAD_CENTER: case KeyEvent.KEYCODE_ENTER:
                if (vv.isPlaying()) vv.pause(); else vv.start();
                return true;
            // Left seeks back 10 s, clamped at 0: from 6 s it goes to 0.
            case KeyEvent.KEYCODE_DPAD_LEFT: vv.seekTo(Math.max(0, vv.getCurrentPosition() - 10000)); return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT: vv.seekTo(vv.getCurrentPosition() + 10000); return true;
            case KeyEvent.KEYCODE_DPAD_UP: if (index > 0) go(index - 1); return true;
            case KeyEvent.KEYCODE_DPAD_DOWN: go(index + 1); return true;
        }
        return super.onKeyDown(code, e);
    }

    @Override protected void onDestroy() {
        // Removing all callbacks stops the tick and any pending title hide from running after the
        // page is destroyed.
        ui.removeCallbacksAndMessages(null);
        vv.stopPlayback();
        super.onDestroy();
    }

    private int dp(int v) { return (int)(v * getResources().getDisplayMetrics().density + 0.5f); }
}
