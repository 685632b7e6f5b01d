/*
 * A parent-settings screen that shows today's usage, sets or changes a numeric parent PIN, and
 * sets a daily minute limit through KtbApi, using a base URL saved in shared preferences. onCreate
 * reads the URL and builds the view tree in code, then load fetches the current state on a worker
 * thread and posts it back through the main-thread Handler. doSave reads the three fields, works
 * out a limit code, and sends it on another thread; after a success it clears the PIN fields and
 * calls load again. doSave's rule for an empty limit field reads savedLimit, which only load's
 * callback sets.
 */
package com.ixmelix.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

/** 手机版「家长设置」：看今天已用多久、设/改家长密码、定每日时长上限。 */
public class PhoneParentActivity extends Activity {
    private static final int BG     = 0xFFFBF8F1;
    private static final int INK    = 0xFF1F2937;
    private static final int SUB    = 0xFF8A7F76;
    private static final int CARD   = 0xFFFFFFFF;
    private static final int ACCENT = 0xFFFF7A45;

    /**
     * Worker threads hand their results to this main-looper Handler, because views may only be
     * changed on the UI thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    private String base = "";
    private boolean hasPin = false;
    /**
     * This also stays 0 when no load has succeeded, so in that state doSave treats an empty field
     * as no limit.
     */
    private int savedLimit = 0;        // 0=不限

    private TextView stateTv;
    private EditText pinOld, pinNew, limitEt;

    /**
     * Rounds half up to whole pixels. With a density of 2.75, dp(14) is (int)(38.5 + 0.5), which
     * is 39.
     */
    private int dp(int v){ return (int)(v * getResources().getDisplayMetrics().density + 0.5f); }

    @Override protected void onCreate(Bundle b){
        super.onCreate(b);
        base = getSharedPreferences("ktb", MODE_PRIVATE).getString("url", "");
        if (!base.isEmpty() && base.endsWith("/")) base = base.substring(0, base.length()-1);

        // buildUi must run first, because load's callback writes to stateTv and limitEt.
        buildUi();
        load();
    }

    // ---------- UI ----------
    private LinearLayout card(){
        // Each card gets its own GradientDrawable, so no two cards share a background object.
        LinearLayout c = new LinearLayout(this);
        c.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable g = new GradientDrawable();
        g.setColor(CARD); g.setCornerRadius(dp(14));
        c.setBackground(g); c.setPadding(dp(16), dp(14), dp(16), dp(16));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.bottomMargin = dp(12); c.setLayoutParams(lp); return c;
    }
    private TextView label(String s){
        TextView t = new TextView(this); t.setText(s); t.setTextSize(13);
        t.setTextColor(SUB); t.setPadding(0, dp(10), 0, dp(4)); return t;
    }
    private EditText input(String hint, int type){
        EditText e = new EditText(this); e.setHint(hint); e.setTextSize(15);
        e.setSingleLine(true); e.setInputType(type);
        e.setPadding(dp(4), dp(8), dp(4), dp(8)); return e;
    }

    private void buildUi(){
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(BG);
        root.setPadding(dp(18), dp(24), dp(18), dp(20));

        // 顶栏: 返回 + 标题
        LinearLayout bar = new LinearLayout(this); bar.setGravity(Gravity.CENTER_VERTICAL);
        TextView back = new TextView(this); back.setText("‹"); back.setTextSize(26);
        back.setTextColor(INK); back.setGravity(Gravity.CENTER); back.setMinWidth(dp(44));
        back.setMinHeight(dp(44));
        back.setOnClickListener(v -> finish());
        bar.addView(back);
        TextView title = new TextView(this); title.setText("家长设置"); title.setTextSize(22);
        title.setTextColor(INK); title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setPadding(dp(6), 0, 0, 0); bar.addView(title);
        root.addView(bar);

        stateTv = new TextView(this); stateTv.setTextSize(13); stateTv.setTextColor(ACCENT);
        stateTv.setPadding(dp(6), dp(8), 0, dp(12)); stateTv.setText("正在读…");
        root.addView(stateTv);

        // 密码卡
        LinearLayout pinCard = card();
        TextView pinHeader = new TextView(this); pinHeader.setText("家长密码"); pinHeader.setTextSize(14);
        pinHeader.setTextColor(INK); pinHeader.setTypeface(Typeface.DEFAULT_BOLD);
        pinCard.addView(pinHeader);
        pinCard.addView(label("有了这个密码，电脑上的设置、添加、删片这些都要先输它"));
        // The numeric-password type gives a digit keypad and masks what is typed.
        pinOld = input("现在的密码（还没设过就空着）", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        pinCard.addView(pinOld);
        pinNew = input("新密码（不想改就空着）", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        pinCard.addView(pinNew);
        root.addView(pinCard);

        // 时长卡
        LinearLayout limitCard = card();
        TextView limitHeader = new TextView(this); limitHeader.setText("每天能看多久"); limitHeader.setTextSize(14);
        limitHeader.setTextColor(INK); limitHeader.setTypeface(Typeface.DEFAULT_BOLD);
        limitCard.addView(limitHeader);
        limitCard.addView(label("填分钟数，0 表示不限；到点会自动提醒"));
        limitEt = input("比如 60（分钟）", InputType.TYPE_CLASS_NUMBER);
        limitCard.addView(limitEt);
        root.addView(limitCard);

        // 保存
        TextView save = new TextView(this); save.setText("保存");
        save.setTextSize(16); save.setTextColor(0xFFFFFFFF); save.setGravity(Gravity.CENTER);
        save.setPadding(0, dp(14), 0, dp(14));
        GradientDrawable bg = new GradientDrawable(); bg.setColor(ACCENT); bg.setCornerRadius(dp(14));
        save.setBackground(bg);
        save.setOnClickListener(v -> doSave());
        root.addView(save);

        TextView tip = new TextView(this);
        tip.setText("改完电脑、电视、平板一起生效；签到是自动的，不用手动点");
        tip.setTextSize(12); tip.setTextColor(SUB); tip.setPadding(dp(4), dp(12), 0, 0);
        root.addView(tip);

        setContentView(root);
    }

    // ---------- 读 ----------
    private void load(){
        // Any Throwable from parentGet leaves r null, and the callback handles that the same way
        // as a reply whose ok is false.
        new Thread(() -> {
            JSONObject r = null;
            try { r = KtbApi.parentGet(base); } catch (Throwable ignored) {}
            final JSONObject fr = r;
            ui.post(() -> {
                // On failure, hasPin, savedLimit and the limit field keep the values from any
                // earlier load.
                if (fr == null || !fr.optBoolean("ok", false)) {
                    stateTv.setText("没连上电脑");
                    return;
                }
                hasPin = fr.optBoolean("has_pin", false);
                savedLimit = fr.optInt("limit", 0);
                int today = fr.optInt("today_sec", 0);
                // A limit of 0 shows as an empty field. doSave then reads that empty field with
                // the rule below.
                limitEt.setText(savedLimit > 0 ? String.valueOf(savedLimit) : "");
                // today_sec is in seconds, and integer division rounds down, so 3599 shows as 59
                // minutes.
                stateTv.setText((hasPin ? "已设家长密码" : "还没设家长密码")
                        + " · 今天已经用了 " + (today/60) + " 分钟"
                        + (savedLimit > 0 ? " / 上限 " + savedLimit + " 分钟" : " · 不限时"));
            });
        }, "parent-get").start();
    }

    // ---------- 存 ----------
    private void doSave(){
        // The old PIN is always sent as a string, even an empty one. An empty new PIN is turned
        // into null when the request is made.
        String old = pinOld.getText().toString().trim();
        String nw  = pinNew.getText().toString().trim();
        String lm  = limitEt.getText().toString().trim();

        // limit: -1=不改；0=不限；>0=新上限
        int limit;
        // For example, if savedLimit is 60 and the field is cleared, limit becomes 0. If
        // savedLimit is 0 and the field is empty, limit becomes -1.
        if (lm.isEmpty()) {
            // 原来有上限却把框清空了 = 改成不限；原来就不限则不改
            limit = (savedLimit > 0) ? 0 : -1;
        } else {
            // Digits alone can still fail here: "99999999999" is past int range, so parseInt
            // throws, the toast shows, and nothing is sent.
            try { limit = Integer.parseInt(lm); }
            catch (Throwable e){ Toast.makeText(this, "时长填数字，单位是分钟", Toast.LENGTH_SHORT).show(); return; }
        }

        // The lambda captures old, nw and limit. Each one is set exactly once, so it counts as
        // effectively final.
        new Thread(() -> {
            JSONObject r = null;
            try {
                r = KtbApi.parentSet(base, old, nw.isEmpty() ? null : nw, limit);
            } catch (Throwable ignored) {}
            final JSONObject fr = r;
            ui.post(() -> {
                // A null reply means the call threw or returned null. A reply whose ok is false
                // shows the server's msg, or a default text.
                if (fr == null) { Toast.makeText(this, "连不上电脑", Toast.LENGTH_SHORT).show(); return; }
                if (!fr.optBoolean("ok", false)) {
                    Toast.makeText(this, fr.optString("msg", "没保存上"), Toast.LENGTH_SHORT).show();
                    return;
                }
                Toast.makeText(this, "存好了，电脑电视一起生效", Toast.LENGTH_SHORT).show();
                // Clearing the PIN fields keeps a stale old or new PIN out of the next save. load
                // then refreshes savedLimit, so the next empty-field check compares with the limit
                // just stored.
                pinOld.setText(""); pinNew.setText("");
                load();   // 刷新状态
            });
        }, "parent-set").start();
    }
}
