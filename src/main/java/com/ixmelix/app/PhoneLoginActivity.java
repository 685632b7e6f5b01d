/*
 * Login and registration screen, built entirely in code, that sends the account details to a cloud
 * account service and stores the returned session in the "ktb" preferences. onCreate works out the
 * service base URL, either stored or derived from the saved server URL, and then builds the views.
 * The two tabs switch the shared reg flag, which decides which extra fields are shown, which
 * endpoint submit calls and what the button says. submit checks the input on the UI thread, posts
 * JSON from a background thread, and hands the result back through the main-looper Handler, where
 * success is saved and the screen closes.
 */
package com.ixmelix.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

/* 登录看听吧：走云端账号服务（:8099 的 /api/login /api/reg），成功后把 token 等存进偏好设置。 */
public class PhoneLoginActivity extends Activity {
    private static final int BG = 0xFFFBF8F1, CARD = 0xFFFFFFFF, ACCENT = 0xFFFF7A45;
    private static final int INK = 0xFF1F2937, SUB = 0xFF8A7F76;

    /**
     * Bound to the main looper, so the network thread can post its result back to where views may
     * be touched.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private String cloud = "";
    /**
     * False for login and true for registration; read by submit both when building the request and
     * when restoring the button afterwards.
     */
    private boolean reg = false;
    private EditText edUname, edPwd, edNick, edCode;
    private TextView btn, tabLogin, tabReg;
    private LinearLayout regBox;

    /**
     * Converts dp to pixels, rounding to nearest; at density 2.75, dp(18) gives 18 × 2.75 + 0.5 =
     * 50.
     */
    private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density + 0.5f); }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        SharedPreferences sp = getSharedPreferences("ktb", MODE_PRIVATE);
        cloud = sp.getString("cloud_url", "");
        if (cloud.isEmpty()) {          /* 没存过就从已保存的 url 推导（:8765→:8099） */
            String u = sp.getString("url", "");
            if (!u.isEmpty()) { cloud = u.replace(":8765", ":8099"); if (!cloud.startsWith("http")) cloud = "http://" + cloud;
                sp.edit().putString("cloud_url", cloud).apply(); }
        }
        buildUi();
    }

    private void buildUi() {
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(BG); root.setPadding(dp(18), dp(24), dp(18), dp(20));

        LinearLayout top = new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL);
        TextView back = new TextView(this); back.setText("‹"); back.setTextSize(26); back.setTextColor(INK);
        back.setGravity(Gravity.CENTER); back.setMinWidth(dp(44)); back.setMinHeight(dp(44));
        back.setOnClickListener(x -> finish()); top.addView(back);
        TextView title = new TextView(this); title.setText("登录看听吧"); title.setTextSize(22);
        title.setTextColor(INK); title.setTypeface(Typeface.DEFAULT_BOLD); title.setPadding(dp(6), 0, 0, 0);
        top.addView(title); root.addView(top);

        LinearLayout seg = new LinearLayout(this); seg.setOrientation(LinearLayout.HORIZONTAL);
        seg.setPadding(dp(4), dp(6), 0, dp(14));
        tabLogin = tab("登录", true); tabReg = tab("注册", false);
        tabLogin.setOnClickListener(x -> switchTab(false)); tabReg.setOnClickListener(x -> switchTab(true));
        seg.addView(tabLogin); seg.addView(tabReg); root.addView(seg);

        ScrollView sv = new ScrollView(this); LinearLayout body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL);
        sv.addView(body); root.addView(sv, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        LinearLayout card = new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable g = new GradientDrawable(); g.setColor(CARD); g.setCornerRadius(dp(14));
        card.setBackground(g); card.setPadding(dp(16), dp(16), dp(16), dp(16));
        card.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); body.addView(card);

        card.addView(hint("账号")); edUname = input("手机号或你起的名字", false); card.addView(edUname);
        card.addView(hint("密码")); edPwd = input("至少 6 位", true); card.addView(edPwd);

        // The nickname and activation code fields live in this container, hidden by default and
        // shown only on the registration tab by switchTab.
        regBox = new LinearLayout(this); regBox.setOrientation(LinearLayout.VERTICAL); regBox.setVisibility(View.GONE);
        card.addView(regBox);
        regBox.addView(hint("昵称（给孩子看的名字）")); edNick = input("例如：张爸爸", false); regBox.addView(edNick);
        regBox.addView(hint("家庭激活码")); edCode = input("KTBR-XXXX-XXXX-XXXX", false); regBox.addView(edCode);
        TextView tip = new TextView(this); tip.setText("一个激活码 = 一个家庭，同一个码能绑手机、平板、电视");
        tip.setTextSize(12); tip.setTextColor(SUB); tip.setPadding(0, dp(6), 0, 0); regBox.addView(tip);

        btn = new TextView(this); btn.setText("登录"); btn.setTextSize(17); btn.setTextColor(0xFFFFFFFF);
        btn.setGravity(Gravity.CENTER); btn.setPadding(0, dp(14), 0, dp(14));
        GradientDrawable gb = new GradientDrawable(); gb.setColor(ACCENT); gb.setCornerRadius(dp(12));
        btn.setBackground(gb); LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); blp.topMargin = dp(18);
        btn.setLayoutParams(blp); btn.setOnClickListener(x -> submit()); card.addView(btn);

        // Choosing to skip sets ktb_auth_skip to true and closes the screen; a later successful
        // login sets the flag back to false.
        TextView skip = new TextView(this); skip.setText("先不登录，继续试用"); skip.setTextSize(14); skip.setTextColor(SUB);
        skip.setGravity(Gravity.CENTER); skip.setPadding(0, dp(22), 0, dp(6));
        skip.setOnClickListener(x -> {
            getSharedPreferences("ktb", MODE_PRIVATE).edit().putBoolean("ktb_auth_skip", true).apply();
            finish();
        });
        body.addView(skip);
        TextView note = new TextView(this);
        note.setText("登录后：换设备不用重新配资源库，看听记录跟着账号走。\n不登录也能看，只是换设备要重新连电脑。");
        note.setTextSize(12); note.setTextColor(SUB); note.setPadding(dp(4), dp(6), dp(4), 0);
        note.setLineSpacing(dp(4), 1); body.addView(note);
        setContentView(root);
    }

    /**
     * Bold tab label; the selected tab uses the accent colour and the other the muted grey,
     * matching the colours switchTab sets.
     */
    private TextView tab(String txt, boolean on) {
        TextView v = new TextView(this); v.setText(txt); v.setTextSize(16);
        v.setTextColor(on ? ACCENT : SUB); v.setTypeface(Typeface.DEFAULT_BOLD);
        v.setPadding(dp(10), dp(8), dp(10), dp(8)); return v;
    }
    private TextView hint(String txt) {
        TextView v = new TextView(this); v.setText(txt); v.setTextSize(12); v.setTextColor(SUB);
        v.setPadding(0, dp(12), 0, dp(4)); return v;
    }
    private EditText input(String h, boolean pwd) {
        EditText e = new EditText(this); e.setHint(h); e.setHintTextColor(0xFFB8AEA6); e.setTextSize(16);
        e.setTextColor(INK); e.setSingleLine(true); e.setPadding(dp(12), dp(12), dp(12), dp(12));
        GradientDrawable g = new GradientDrawable(); g.setColor(0xFFF6F2EA); g.setCornerRadius(dp(10));
        // Only password fields get the password input type, so their text is masked; other fields
        // keep the default text type.
        e.setBackground(g); if (pwd) e.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); lp.topMargin = dp(2);
        e.setLayoutParams(lp); return e;
    }

    /**
     * Only changes what is shown and which mode submit uses; text already typed into any field is
     * kept.
     */
    private void switchTab(boolean toReg) {
        reg = toReg;
        regBox.setVisibility(reg ? View.VISIBLE : View.GONE);
        btn.setText(reg ? "注册并登录" : "登录");
        tabLogin.setTextColor(reg ? SUB : ACCENT);
        tabReg.setTextColor(reg ? ACCENT : SUB);
    }

    private void submit() {
        // Without a cloud URL there is nowhere to send the request, so submit stops before
        // checking any fields.
        if (cloud.isEmpty()) { Toast.makeText(this, "这台设备还没连上电脑，先去首页连一下", Toast.LENGTH_SHORT).show(); return; }
        final String u = edUname.getText().toString().trim();
        final String p = edPwd.getText().toString().trim();
        // In login mode the nickname and code are forced to empty strings, so whatever is in the
        // hidden fields is never sent.
        final String n = reg ? edNick.getText().toString().trim() : "";
        final String c = reg ? edCode.getText().toString().trim() : "";
        if (u.isEmpty() || p.isEmpty()) { Toast.makeText(this, "账号和密码都要填", Toast.LENGTH_SHORT).show(); return; }
        // The length check runs on the trimmed password, so spaces at either end do not count
        // towards the six characters.
        if (p.length() < 6) { Toast.makeText(this, "密码至少 6 位", Toast.LENGTH_SHORT).show(); return; }
        if (reg && (n.isEmpty() || c.isEmpty())) { Toast.makeText(this, "注册要填昵称和激活码", Toast.LENGTH_SHORT).show(); return; }
        // Disabling the button keeps a second tap from starting another request while this one is
        // running.
        btn.setEnabled(false); btn.setText(reg ? "正在注册…" : "正在登录…");
        new Thread(() -> {
            JSONObject ok = null; String err = null;
            try {
                JSONObject req = new JSONObject(); req.put("uname", u); req.put("pwd", p);
                if (reg) { req.put("nick", n); req.put("code", c); }
                // The path is chosen from reg; the response body must be a JSON object, and a
                // parse failure lands in the catch like a network error.
                JSONObject r = new JSONObject(KtbApi.post(cloud + (reg ? "/api/reg" : "/api/login"), req.toString()));
                // A reply counts as success only when "ok" is true; otherwise the message comes
                // from "msg", then "error", then a default text.
                if (r.optBoolean("ok", false)) ok = r; else err = r.optString("msg", r.optString("error", "登录失败"));
            } catch (Throwable e) { err = "连不上账号服务（电脑上要开着看听吧数据后台）"; }
            // Copied into final locals so the lambda posted to the UI thread can capture them.
            final JSONObject fok = ok; final String ferr = err;
            ui.post(() -> {
                // The button is re-enabled and its label restored before either outcome, so a
                // failed attempt can be retried straight away.
                btn.setEnabled(true); btn.setText(reg ? "注册并登录" : "登录");
                if (fok == null) { Toast.makeText(this, ferr != null ? ferr : "登录失败", Toast.LENGTH_LONG).show(); return; }
                SharedPreferences sp = getSharedPreferences("ktb", MODE_PRIVATE);
                // Stores the token, the typed user name, the nickname (the server's value,
                // otherwise what was typed, which is empty on login) and the uid, and clears the
                // skip flag.
                sp.edit().putString("ktb_token", fok.optString("token", ""))
                  .putString("ktb_uname", u).putString("ktb_nick", fok.optString("nick", n))
                  .putString("ktb_uid", fok.optString("uid", ""))
                  .putBoolean("ktb_auth_skip", false).apply();
                // Also sets the shared static token on KtbApi, so requests made after this screen
                // closes carry it without reading preferences again.
                KtbApi.TOKEN = fok.optString("token", "");
                Toast.makeText(this, "登录成功", Toast.LENGTH_SHORT).show();
                finish();
            });
        }, "login").start();
    }
}
