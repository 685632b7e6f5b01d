/*
 * Remote-control page for the background audio player: it shows and steers playback that
 * AudioBgService owns. Commands go out as service intents for seek, toggle, prev/next, loop, rate,
 * sleep and A-B. The display is refreshed every 500 ms from the service's static fields, so the
 * page keeps almost no playback state of its own; the pending A mark is the exception. When opened
 * with a queue extra it hands that queue to the service, and it can also download the current
 * episode into the offline folder.
 */
package com.ixmelix.app;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** 手机版「后台听」页：看当前一集和进度，切集、循环、倍速、定时、A-B 复读、存到本机。不换肤。 */
public class PhoneAudioActivity extends Activity {
    private static final int BG     = 0xFFFBF8F1;
    private static final int INK    = 0xFF1F2937;
    private static final int SUB    = 0xFF8A7F76;
    private static final int CARD   = 0xFFFFFFFF;
    private static final int ACCENT = 0xFFFF7A45;

    /**
     * The rate and sleep menus are built from these arrays in order, so the tapped row index maps
     * straight back to a value. A 0 in MINS is the cancel entry.
     */
    private static final float[] RATES = {0.75f, 1.0f, 1.25f, 1.5f, 2.0f};
    private static final int[] MINS = {15, 30, 60, 0};

    private final Handler ui = new Handler(Looper.getMainLooper());

    private TextView titleTv, idxTv, posTv, durTv, playBtn, loopBtn, rateBtn, sleepBtn, abBtn;
    private SeekBar seek;
    private boolean dragging = false;
    /**
     * The mark is held only on this page, in the same units as sPos. The service learns about A
     * only when B is set.
     */
    private int markA = -1;            // A-B：已点过 A、还没定 B

    /**
     * Converts dp to pixels, rounded to the nearest pixel: at density 2.75, dp(18) gives 49.5 +
     * 0.5 = 50.
     */
    private int dp(int v){ return (int)(v * getResources().getDisplayMetrics().density + 0.5f); }

    // 每 500 ms 从服务的静态状态刷新一次
    private final Runnable refresh = new Runnable() { @Override public void run() {
        show(); ui.postDelayed(this, 500);
    } };

    @Override protected void onCreate(Bundle b){
        super.onCreate(b);
        // The saved server address loses one trailing slash and is published to the service before
        // any command is sent.
        String base = getSharedPreferences("ktb", MODE_PRIVATE).getString("url", "");
        if (base.endsWith("/")) base = base.substring(0, base.length()-1);
        AudioBgService.HOST = base;
        buildUi();

        // 带着列表进来就交给后台服务播；show_only 只看不动
        Intent in = getIntent();
        String q = in.getStringExtra("queue");
        // The service is started in the foreground only for a new queue. Without a queue, or with
        // show_only, the page just mirrors what is already playing.
        if (q != null && !in.getBooleanExtra("show_only", false)) {
            startForegroundService(svc(AudioBgService.ACTION_SET_QUEUE)
                    .putExtra("queue", q).putExtra("index", in.getIntExtra("index", 0)));
        }
    }

    /**
     * Removing the callback first keeps repeated resumes from running two 500 ms loops at once.
     */
    @Override protected void onResume(){ super.onResume(); ui.removeCallbacks(refresh); ui.post(refresh); }
    @Override protected void onPause(){ ui.removeCallbacks(refresh); super.onPause(); }

    private Intent svc(String action){ return new Intent(this, AudioBgService.class).setAction(action); }

    // ---------- UI ----------
    private void buildUi(){
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(BG);
        root.setPadding(dp(18), dp(24), dp(18), dp(20));

        // 当前一集 + 进度
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable g = new GradientDrawable(); g.setColor(CARD); g.setCornerRadius(dp(14));
        card.setBackground(g); card.setPadding(dp(16), dp(14), dp(16), dp(16));
        titleTv = new TextView(this); titleTv.setTextSize(20); titleTv.setTextColor(INK);
        titleTv.setTypeface(Typeface.DEFAULT_BOLD);
        card.addView(titleTv);
        idxTv = new TextView(this); idxTv.setTextSize(13); idxTv.setTextColor(SUB);
        idxTv.setPadding(0, dp(4), 0, dp(10));
        card.addView(idxTv);
        seek = new SeekBar(this);
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int p, boolean user) {}
            // While the thumb is held, show() leaves the bar alone so the poll does not snap it
            // back. On release, the progress (in the same units as sDur, which is the bar's max)
            // becomes the seek position.
            @Override public void onStartTrackingTouch(SeekBar s) { dragging = true; }
            @Override public void onStopTrackingTouch(SeekBar s) {
                dragging = false;
                startService(svc(AudioBgService.ACTION_SEEK).putExtra("pos", s.getProgress()));
            }
        });
        card.addView(seek);
        LinearLayout times = new LinearLayout(this);
        posTv = new TextView(this); posTv.setTextSize(12); posTv.setTextColor(SUB);
        times.addView(posTv);
        times.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
        durTv = new TextView(this); durTv.setTextSize(12); durTv.setTextColor(SUB);
        times.addView(durTv);
        card.addView(times);
        root.addView(card);

        // 上一集 / 播放·暂停 / 下一集
        LinearLayout r1 = row(root);
        btn(r1, "上一集", false, v -> startService(svc(AudioBgService.ACTION_PREV)));
        playBtn = btn(r1, "播放", true, v -> startService(svc(AudioBgService.ACTION_TOGGLE)));
        btn(r1, "下一集", false, v -> startService(svc(AudioBgService.ACTION_NEXT)));

        LinearLayout r2 = row(root);
        // The value sent is the opposite of what the service reports now, so a tap flips whichever
        // state is current.
        loopBtn = btn(r2, "单集循环", false, v -> startService(
                svc(AudioBgService.ACTION_LOOP).putExtra("loop", !AudioBgService.qLoop)));
        rateBtn = btn(r2, "倍速", false, v -> pickRate());
        sleepBtn = btn(r2, "定时", false, v -> pickSleep());

        LinearLayout r3 = row(root);
        abBtn = btn(r3, "A-B 复读", false, v -> ab());
        btn(r3, "存到本机", false, v -> saveLocal());

        setContentView(root);
    }

    private LinearLayout row(LinearLayout root){
        LinearLayout r = new LinearLayout(this); r.setPadding(0, dp(12), 0, 0);
        root.addView(r); return r;
    }

    private TextView btn(LinearLayout row, String s, boolean main, View.OnClickListener cb){
        TextView t = new TextView(this); t.setText(s); t.setTextSize(15); t.setGravity(Gravity.CENTER);
        t.setTextColor(main ? 0xFFFFFFFF : INK); t.setPadding(0, dp(14), 0, dp(14));
        GradientDrawable g = new GradientDrawable(); g.setColor(main ? ACCENT : CARD); g.setCornerRadius(dp(14));
        t.setBackground(g); t.setOnClickListener(cb);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
        lp.leftMargin = dp(4); lp.rightMargin = dp(4);
        row.addView(t, lp); return t;
    }

    /**
     * Formats milliseconds as m:ss, showing negatives as 0:00. For example, 125000 ms is 125 s,
     * which becomes "2:05".
     */
    private static String time(int ms){ int s = Math.max(0, ms) / 1000; return s / 60 + ":" + String.format("%02d", s % 60); }

    private void show(){
        // Q entries are string arrays with the URL at 0 and the title at 1. The i < n guard covers
        // an empty or shrunk queue.
        int n = AudioBgService.Q.size(), i = AudioBgService.qIndex;
        titleTv.setText(i < n ? AudioBgService.Q.get(i)[1] : "看听吧");
        // The position is shown 1-based: index 2 of 5 reads "3 / 5".
        idxTv.setText(n == 0 ? "" : (i + 1) + " / " + n + (AudioBgService.sEnded ? " · 今天的音频听完了" : ""));
        if (!dragging) { seek.setMax(AudioBgService.sDur); seek.setProgress(AudioBgService.sPos); }
        posTv.setText(time(AudioBgService.sPos)); durTv.setText(time(AudioBgService.sDur));
        playBtn.setText(AudioBgService.sPlaying ? "暂停" : "播放");
        loopBtn.setTextColor(AudioBgService.qLoop ? ACCENT : INK);
        rateBtn.setText("倍速 " + AudioBgService.sRate + "x");
        // sleepAt 以 elapsedRealtime 计；剩余分钟向上取整
        long left = AudioBgService.sleepAt - SystemClock.elapsedRealtime();
        // With 61 s left, (61000 + 59999) / 60000 = 2 minutes; exactly 60 s left shows 1.
        sleepBtn.setText(AudioBgService.sleepAt > 0 ? "定时 · 剩 " + (left + 59999) / 60000 + " 分" : "定时");
        // The label reflects three states: a loop running on the service, A marked here and
        // waiting for B, or idle.
        abBtn.setText(AudioBgService.abA >= 0 ? "A-B 复读中" : markA >= 0 ? "A-B · 再点定 B" : "A-B 复读");
    }

    // ---------- 倍速 / 定时 ----------
    private void pickRate(){
        List<String> items = new ArrayList<>();
        for (float r : RATES) items.add(r + " 倍");
        KtbSheet.menu(this, "倍速", null, items,
                i -> startService(svc(AudioBgService.ACTION_RATE).putExtra("rate", RATES[i])));
    }

    private void pickSleep(){
        List<String> items = new ArrayList<>();
        for (int m : MINS) items.add(m > 0 ? m + " 分钟后停" : "取消定时");
        KtbSheet.menu(this, "定时停止", null, items,
                i -> startService(svc(AudioBgService.ACTION_SLEEP).putExtra("min", MINS[i])));
    }

    // ---------- A-B 复读：第一下定 A，第二下定 B，第三下取消 ----------
    private void ab(){
        // A running loop is cleared by sending -1 for both ends. The other two branches store A
        // locally, then send A together with the current position as B.
        if (AudioBgService.abA >= 0) {
            markA = -1;
            startService(svc(AudioBgService.ACTION_AB).putExtra("a", -1).putExtra("b", -1));
        } else if (markA < 0) {
            markA = AudioBgService.sPos;
        } else {
            startService(svc(AudioBgService.ACTION_AB).putExtra("a", markA).putExtra("b", AudioBgService.sPos));
            markA = -1;
        }
    }

    // ---------- 存到本机 ----------
    private void saveLocal(){
        int i = AudioBgService.qIndex;
        // When the index is past the end of the queue, nothing is playing, so there is nothing to
        // save.
        if (i >= AudioBgService.Q.size()) return;
        final String url = AudioBgService.Q.get(i)[0];
        // Only server addresses of the /audio/ or /video/ form carry an id; any other source gets
        // the "cannot save" toast.
        String id = Offline.idFromUrl(url);
        if (id == null) { Toast.makeText(this, "这一集存不了", Toast.LENGTH_SHORT).show(); return; }
        // The target is files/offline/<id>.m4a, the same path Offline.uriFromUrl checks. That
        // check only counts files larger than 4096 bytes.
        final File f = Offline.file(this, id);
        new Thread(() -> {
            // 先下到 .tmp，下完再改名；没下完不留文件
            File tmp = new File(f.getPath() + ".tmp");
            boolean ok;
            // mkdirs creates the offline folder on first use. ok ends up true only if both the
            // download and the rename succeed.
            try { f.getParentFile().mkdirs(); KtbApi.download(url, tmp); ok = tmp.renameTo(f); }
            catch (Throwable t) { ok = false; }
            if (!ok) tmp.delete();
            final boolean done = ok;
            // The toast is posted back to the main thread because this code runs on the download
            // thread.
            ui.post(() -> Toast.makeText(this, done ? "存好了，没网也能听" : "没存上，稍后再试",
                    Toast.LENGTH_SHORT).show());
        }, "ktb-offline").start();
    }
}
