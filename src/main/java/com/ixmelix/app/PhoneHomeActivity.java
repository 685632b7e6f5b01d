/*
 * Home screen of the phone app. It reads the saved server address and loads the library on a
 * background thread through KtbApi.load. It then rebuilds a list with a "today's audio" row
 * followed by one row per album. Tapping a row opens a menu of that row's items, and picking one
 * starts either the audio page with a JSON queue or the full-screen player with comma-joined
 * lists. The status line and the ☰ menu lead to connecting, the other pages and the theme toggle;
 * other pages set the static dirty flag to make the next resume reload.
 */
package com.ixmelix.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/* 手机首页：连电脑、列资源库（今日音频 + 各分类），从这里进其它各页。 */
public class PhoneHomeActivity extends Activity {
    private static final int BG = 0xFFFBF8F1, CARD = 0xFFFFFFFF, ACCENT = 0xFFFF7A45;
    private static final int INK = 0xFF1F2937, SUB = 0xFF8A7F76;

    /** 别的页往库里加了东西就置上，回到首页时重新拉一次 */
    public static volatile boolean dirty;

    private final Handler ui = new Handler(Looper.getMainLooper());
    private String base = "";
    private TextView status;
    private LinearLayout list;

    private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density + 0.5f); }

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        SharedPreferences sp = getSharedPreferences("ktb", MODE_PRIVATE);
        base = sp.getString("url", "");
        // One trailing slash is dropped so that paths can be appended directly after base.
        if (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        // The cache directory is set before the first load below uses KtbApi.
        KtbApi.setCacheDir(new File(getCacheDir(), "ktb"));
        // 没登录也没选过「先不登录」→ 先去登录页一次
        if (s == null && sp.getString("ktb_token", "").isEmpty() && !sp.getBoolean("ktb_auth_skip", false))
            startActivity(new Intent(this, PhoneLoginActivity.class));
        buildUi();
        load();
    }

    @Override protected void onResume() {
        super.onResume();
        if (dirty) { dirty = false; load(); }
    }

    private void buildUi() {
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(BG); root.setPadding(dp(18), dp(24), dp(18), dp(20));

        LinearLayout top = new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = new TextView(this); title.setText("看听吧"); title.setTextSize(22);
        title.setTextColor(INK); title.setTypeface(Typeface.DEFAULT_BOLD); title.setPadding(dp(6), 0, 0, 0);
        top.addView(title, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        TextView menu = new TextView(this); menu.setText("☰"); menu.setTextSize(22); menu.setTextColor(INK);
        menu.setGravity(Gravity.CENTER); menu.setMinWidth(dp(44)); menu.setMinHeight(dp(44));
        menu.setOnClickListener(v -> openMenu()); top.addView(menu);
        root.addView(top);

        status = new TextView(this); status.setTextSize(12); status.setTextColor(ACCENT);
        status.setPadding(dp(6), dp(6), dp(6), dp(10));
        status.setOnClickListener(v -> connect());
        root.addView(status);

        ScrollView sv = new ScrollView(this);
        list = new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL);
        sv.addView(list); root.addView(sv, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        setContentView(root);
    }

    private void load() {
        status.setText("正在连电脑…");
        // The address is copied so that a later save() cannot change it while this thread is
        // running.
        final String b = base;
        new Thread(() -> {
            KtbApi.State st = null;
            // Any failure leaves st null, which show() turns into the "not connected, tap here"
            // prompt.
            try { st = KtbApi.load(b); } catch (Throwable ig) {}
            final KtbApi.State fs = st;
            ui.post(() -> show(fs));
        }, "home-load").start();
    }

    private void show(KtbApi.State st) {
        // Rows are cleared first so each load replaces the list instead of appending to it.
        list.removeAllViews();
        if (st == null) { status.setText("还没连上电脑，点这里连接"); return; }
        status.setText(base + (st.offline ? "\n电脑没连上，这是上次保存的资源库" : ""));
        final List<KtbApi.Item> today = new ArrayList<>();
        // Today's ids are resolved through find(), and the row is added only if the resulting list
        // is non-empty.
        for (String id : st.todayAudioIds()) today.add(st.find(id));
        if (!today.isEmpty()) row(null, "今日音频", today.size() + " 首", today);
        for (String a : st.albums()) {
            List<KtbApi.Item> its = st.byAlbum(a);
            KtbApi.Item cover = null;
            // The first item with a thumbnail supplies the album cover. If there is none, the
            // placeholder background stays.
            for (KtbApi.Item it : its) if (it.thumb) { cover = it; break; }
            KtbApi.Scrape sc = st.scrapeOf(a);
            // Scraped info, when present, supplies the subtitle; otherwise the subtitle is just
            // the item count, such as "12 集".
            row(cover, a, sc != null && sc.has() ? sc.line(its.size()) : its.size() + " 集", its);
        }
    }

    /** 一行：封面 + 名字 + 副行；点开是条目菜单 */
    private void row(KtbApi.Item cover, final String name, String line, final List<KtbApi.Item> its) {
        LinearLayout r = new LinearLayout(this); r.setGravity(Gravity.CENTER_VERTICAL);
        GradientDrawable g = new GradientDrawable(); g.setColor(CARD); g.setCornerRadius(dp(14));
        r.setBackground(g); r.setPadding(dp(12), dp(12), dp(12), dp(12));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); lp.bottomMargin = dp(10);
        final ImageView iv = new ImageView(this); iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        GradientDrawable ig = new GradientDrawable(); ig.setColor(0xFFFFF1E8); ig.setCornerRadius(dp(10));
        iv.setBackground(ig);
        r.addView(iv, new LinearLayout.LayoutParams(dp(96), dp(54)));
        if (cover != null) {
            // The cover is fetched off the main thread at the 96 dp width of its slot, then set on
            // the main thread. A null bitmap leaves the placeholder in place.
            final String url = cover.thumbUrl(base); final int w = dp(96);
            new Thread(() -> {
                final Bitmap bm = KtbApi.image(url, w);
                if (bm != null) ui.post(() -> iv.setImageBitmap(bm));
            }, "home-cover").start();
        }
        LinearLayout col = new LinearLayout(this); col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(dp(12), 0, 0, 0);
        TextView t = new TextView(this); t.setText(name); t.setTextSize(16); t.setTextColor(INK);
        t.setTypeface(Typeface.DEFAULT_BOLD); col.addView(t);
        TextView s = new TextView(this); s.setText(line); s.setTextSize(12); s.setTextColor(SUB);
        s.setPadding(0, dp(4), 0, 0); col.addView(s);
        r.addView(col, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        r.setOnClickListener(v -> {
            List<String> titles = new ArrayList<>();
            for (KtbApi.Item it : its) titles.add(it.title);
            // The menu index maps straight into its because the titles were built in the same
            // order.
            KtbSheet.menu(this, name, null, titles, i -> play(its, its.get(i)));
        });
        list.addView(r, lp);
    }

    /** 音频 → 音频页（同组音频做队列）；视频 → 播放器（同组视频） */
    private void play(List<KtbApi.Item> its, KtbApi.Item pick) {
        List<KtbApi.Item> q = new ArrayList<>();
        // The queue keeps only items of the same kind as the pick. For [video1, audio1, video2,
        // audio2] with audio2 picked, q is [audio1, audio2] and the index sent is 1.
        for (KtbApi.Item it : its) if (it.isAudio() == pick.isAudio()) q.add(it);
        if (pick.isAudio()) {
            JSONArray a = new JSONArray();
            try {
                for (KtbApi.Item it : q)
                    a.put(new JSONObject().put("src", it.audioUrl(base)).put("title", it.title).put("id", it.id));
            } catch (Throwable ig) {}
            Intent i = new Intent(this, PhoneAudioActivity.class);
            // The queue travels as a JSON string of src/title/id objects, which PhoneAudioActivity
            // passes on to the service.
            i.putExtra("queue", a.toString()); i.putExtra("index", q.indexOf(pick));
            startActivity(i);
            return;
        }
        StringBuilder ids = new StringBuilder(), titles = new StringBuilder(), durs = new StringBuilder();
        for (KtbApi.Item it : q) {
            if (ids.length() > 0) { ids.append(","); titles.append(","); durs.append(","); }
            // Commas in titles become spaces because TvPlayActivity splits the titles extra on
            // commas. The ids, titles and durs lists must stay the same length.
            ids.append(it.id); titles.append(it.title.replace(",", " ")); durs.append(it.dur);
        }
        Intent i = new Intent(this, TvPlayActivity.class);
        i.putExtra("base", base); i.putExtra("ids", ids.toString()); i.putExtra("titles", titles.toString());
        i.putExtra("durs", durs.toString()); i.putExtra("index", q.indexOf(pick));
        startActivity(i);
    }

    private void openMenu() {
        // to[] lines up with the menu labels by index. Slot 0 is null because connect() handles
        // it, and label 7 has no slot, so both are tested before to[i] is read.
        final Class<?>[] to = {null, PhoneAddActivity.class, PanActivity.class, TvSmbActivity.class,
                PdfReaderActivity.class, PhoneParentActivity.class, PhoneLoginActivity.class};
        KtbSheet.menu(this, "菜单", null, Arrays.asList("连接电脑", "从电脑添加", "百度网盘", "局域网共享", "绘本",
                "家长设置", "登录", "夜间模式：" + KtbTheme.label(KtbTheme.mode())), i -> {
            if (i == 0) connect();
            else if (i == 7) { KtbTheme.toggle(); recreate(); }
            else startActivity(new Intent(this, to[i]));
        });
    }

    private void connect() {
        KtbSheet.menu(this, "连接电脑", "电脑和手机连同一个 WiFi，电脑上开着看听吧",
                Arrays.asList("自动查找", "手动填地址"), i -> {
            if (i == 0) {
                Toast.makeText(this, "正在同一个 WiFi 里找电脑…", Toast.LENGTH_SHORT).show();
                new Thread(() -> {
                    // The search runs on a background thread and its result is handed back to the
                    // main thread; null means no server was found.
                    final String u = KtbDiscover.find(5000);
                    ui.post(() -> {
                        if (u == null) Toast.makeText(this, "没找到。确认电脑上的「看听吧」已经打开，或手动填地址", Toast.LENGTH_LONG).show();
                        else save(u);
                    });
                }, "home-discover").start();
            } else KtbSheet.input(this, "手动填地址", "例如 http://192.168.1.5:8765", base, "连接", t -> {
                if (t.isEmpty()) { Toast.makeText(this, "地址不能空着", Toast.LENGTH_SHORT).show(); return; }
                save(t.startsWith("http://") || t.startsWith("https://") ? t : "http://" + t);
            });
        });
    }

    /** 存成新地址并重新拉 */
    private void save(String u) {
        // The address is saved as typed, while base drops one trailing slash as in onCreate; the
        // library is then reloaded from it.
        getSharedPreferences("ktb", MODE_PRIVATE).edit().putString("url", u).apply();
        base = u.endsWith("/") ? u.substring(0, u.length() - 1) : u;
        load();
    }
}
