/*
 * Builds three kinds of modal dialog in code: an action list, a one-line text input and a
 * two-button confirmation. All three share one shell: a transparent full-width window, a rounded
 * card and a title row with a close button. Each public builder creates the Dialog, gets the card
 * from shell, appends its own views, shows the dialog and returns it. Every action button
 * dismisses the dialog first and then calls its optional callback. The close button and the cancel
 * entries only dismiss, so callers receive no callback on cancellation.
 */
package com.ixmelix.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

/**
 * 自绘弹窗小工具：Dialog + 圆角卡片，提供列表菜单、单行输入、确认三种弹窗。
 *
 * 所有方法都只能在主线程调用。
 */
public class KtbSheet {

    /**
     * These colours are fixed light values that nothing in this class switches by mode. BG, CARD
     * and LINE paint the card, rows and input; ACCENT fills the main button, INK is used for
     * titles and row text, and SUB for captions and the close glyph.
     */
    public static final int BG = 0xFFF7F4EF;       // 软米白底
    public static final int CARD = 0xFFFFFFFF;     // 卡片纯白
    public static final int LINE = 0xFFEDE7DE;     // 暖米描边
    public static final int ACCENT = 0xFFE8613C;   // 强调色——主操作按钮
    public static final int INK = 0xFF2B2B33;      // 正文
    public static final int SUB = 0xFF8A8A93;      // 副文

    /**
     * Scales by screen density and rounds half up; for example 10 dp at density 2.75 gives
     * (int)(27.5 + 0.5) = 28 px.
     */
    private static int dp(Context c, float v) {
        return (int) (c.getResources().getDisplayMetrics().density * v + 0.5f);
    }

    /**
     * Returns a new solid rounded rectangle on every call, with the radius given in dp, so no two
     * views share one background instance.
     */
    private static GradientDrawable box(int fill, float radiusDp, Context c) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill);
        d.setCornerRadius(dp(c, radiusDp));
        return d;
    }

    /** 弹窗容器：垂直卡片 + 标题行（标题在左、关闭X在右），内容区由调用方追加。 */
    private static LinearLayout shell(Activity a, final Dialog dlg, String title) {
        // This call has to come before setContentView further down, because the platform rejects
        // window feature requests once content is set.
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // wrap only provides the 16 dp side gutter around the card, since the window itself is
        // stretched to full width below.
        LinearLayout wrap = new LinearLayout(a);
        wrap.setPadding(dp(a, 16), dp(a, 12), dp(a, 16), dp(a, 12));
        LinearLayout card = new LinearLayout(a);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(box(BG, 22, a));
        card.setPadding(dp(a, 18), dp(a, 14), dp(a, 18), dp(a, 14));
        wrap.addView(card, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        LinearLayout head = new LinearLayout(a);
        head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);
        card.addView(head, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        TextView t = new TextView(a);
        // A null title shows an empty label but still keeps the header row and its close button.
        t.setText(title == null ? "" : title);
        t.setTextSize(17);
        t.setTextColor(INK);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setMaxLines(2);
        // 标题占满剩余空间，关闭X钉右侧
        head.addView(t, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));

        TextView close = new TextView(a);
        close.setText("✕");
        close.setTextSize(14);
        close.setTextColor(SUB);
        close.setGravity(Gravity.CENTER);
        close.setBackground(box(0xFFF1EBE1, 15, a));  // 微米色圆底，不抢眼但比纯文字好点中
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(dp(a, 30), dp(a, 30));
        cp.leftMargin = dp(a, 8);
        close.setLayoutParams(cp);
        // The close button only dismisses the dialog, so none of the callers' callbacks run when
        // it is used.
        close.setOnClickListener(v -> dlg.dismiss());
        head.addView(close);

        dlg.setContentView(wrap);
        Window w = dlg.getWindow();
        if (w != null) {
            // With a transparent window background only the card's rounded shape is visible. Full
            // width with wrap height lets the wrap padding set the margins.
            w.setBackgroundDrawableResource(android.R.color.transparent);
            w.setDimAmount(0.35f);
            w.setLayout(MATCH_PARENT, WRAP_CONTENT);
        }
        // The inner card is returned rather than wrap, so the caller's views stack under the
        // header inside the rounded background.
        return card;
    }

    private static void sub(LinearLayout card, String text) {
        // Null or empty text adds no view, so the caller's next view sits directly below the
        // header with only its own top margin.
        if (text == null || text.isEmpty()) return;
        TextView t = new TextView(card.getContext());
        t.setText(text);
        t.setTextSize(12);
        t.setTextColor(SUB);
        t.setPadding(0, dp(card.getContext(), 8), 0, 0);
        card.addView(t);
    }

    /** 卡片底部的整宽主操作按钮。 */
    private static void bottomBtn(LinearLayout card, String label, int fill, android.view.View.OnClickListener cb) {
        Context c = card.getContext();
        TextView b = new TextView(c);
        b.setText(label);
        b.setTextSize(15);
        b.setTextColor(0xFFFFFFFF);
        b.setTypeface(Typeface.DEFAULT_BOLD);
        b.setGravity(Gravity.CENTER);
        b.setBackground(box(fill, 14, c));
        // The button does not dismiss by itself; the listener passed in decides that, as the
        // lambda in input does.
        b.setOnClickListener(cb);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(MATCH_PARENT, dp(c, 46));
        bp.topMargin = dp(c, 14);
        card.addView(b, bp);
    }

    /**
     * Pick receives the index of the tapped row, Input receives the trimmed text, and Ok receives
     * nothing.
     */
    public interface Pick { void on(int index); }
    public interface Input { void run(String text); }
    public interface Ok { void run(); }

    /** 列表菜单（动作列表）。点任一项 → 自动关闭弹窗 → 回调 index（0 起）。 */
    public static Dialog menu(final Activity a, String title, String subtitle, List<String> items, final Pick pick) {
        final Dialog dlg = new Dialog(a);
        LinearLayout card = shell(a, dlg, title);
        sub(card, subtitle);

        // Rows are placed inside a ScrollView so that a list taller than the available height can
        // scroll.
        ScrollView sv = new ScrollView(a);
        LinearLayout list = new LinearLayout(a);
        list.setOrientation(LinearLayout.VERTICAL);
        sv.addView(list);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        sp.topMargin = dp(a, 10);
        card.addView(sv, sp);

        // items must not be null. An empty list produces a dialog with only the title, subtitle
        // and cancel entry. idx is an effectively final copy of i that the click lambda can
        // capture.
        for (int i = 0; i < items.size(); i++) {
            final int idx = i;
            TextView row = new TextView(a);
            row.setText(items.get(i));
            row.setTextSize(15);
            row.setTextColor(INK);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(a, 14), 0, dp(a, 14), 0);
            row.setBackground(box(CARD, 12, a));
            LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(MATCH_PARENT, dp(a, 48));
            rp.bottomMargin = dp(a, 8);
            // The dialog is dismissed before pick runs. With a null pick, a row only closes the
            // dialog.
            row.setOnClickListener(v -> {
                dlg.dismiss();
                if (pick != null) pick.on(idx);
            });
            list.addView(row, rp);
        }

        // 列表底部的显式"取消"入口
        TextView cancel = new TextView(a);
        // The cancel entry only dismisses, just like the close button in the header.
        cancel.setText("取消");
        cancel.setTextSize(14);
        cancel.setTextColor(SUB);
        cancel.setGravity(Gravity.CENTER);
        cancel.setPadding(0, dp(a, 8), 0, 0);
        cancel.setOnClickListener(v -> dlg.dismiss());
        card.addView(cancel);

        // The dialog is shown at once; the returned Dialog lets the caller dismiss it early or
        // attach listeners.
        dlg.show();
        return dlg;
    }

    /** 单行输入弹窗。okLabel 默认"确定"。点确定先关闭弹窗，再把去掉首尾空白的值传给 ok 回调。 */
    public static Dialog input(Activity a, String title, String subtitle, String def, String okLabel, final Input ok) {
        final Dialog dlg = new Dialog(a);
        LinearLayout card = shell(a, dlg, title);
        sub(card, subtitle);

        final EditText et = new EditText(a);
        et.setText(def == null ? "" : def);
        // The selection is set only for a non-null def; with null the text is empty and the cursor
        // already sits at 0.
        if (def != null) et.setSelection(et.getText().length());   // 有默认值时光标落末尾，方便继续打字
        // A plain text class without the multi-line flag keeps the field to one line.
        et.setInputType(InputType.TYPE_CLASS_TEXT);
        et.setTextSize(15);
        et.setTextColor(INK);
        et.setBackground(box(CARD, 12, a));
        et.setPadding(dp(a, 14), dp(a, 12), dp(a, 14), dp(a, 12));
        LinearLayout.LayoutParams ep = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        ep.topMargin = dp(a, 12);
        card.addView(et, ep);

        // The value is read after the dismiss call. Trimming turns "  ab " into "ab", and
        // whitespace-only input arrives as an empty string.
        bottomBtn(card, okLabel == null ? "确定" : okLabel, ACCENT, v -> {
            dlg.dismiss();
            if (ok != null) ok.run(et.getText().toString().trim());
        });
        dlg.show();
        return dlg;
    }

    /**
     * 确认弹窗：说明文字 +「取消」「确定」两个按钮。danger=true 时主按钮用危险红而非强调色。
     * body 可传 null。
     */
    public static Dialog confirm(Activity a, String title, String body, String okLabel, boolean danger, final Ok ok) {
        final Dialog dlg = new Dialog(a);
        LinearLayout card = shell(a, dlg, title);

        TextView t = new TextView(a);
        // A null body still adds an empty text view with its 10 dp top margin.
        t.setText(body == null ? "" : body);
        t.setTextSize(13);
        t.setTextColor(SUB);
        t.setLineSpacing(dp(a, 4), 1f);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        bp.topMargin = dp(a, 10);
        card.addView(t, bp);

        LinearLayout bar = new LinearLayout(a);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams brp = new LinearLayout.LayoutParams(MATCH_PARENT, dp(a, 46));
        brp.topMargin = dp(a, 14);
        card.addView(bar, brp);

        TextView cancel = new TextView(a);
        cancel.setText("取消");
        cancel.setTextSize(15);
        cancel.setTextColor(INK);
        cancel.setGravity(Gravity.CENTER);
        cancel.setBackground(box(0xFFEFE9DF, 14, a));
        cancel.setOnClickListener(v -> dlg.dismiss());
        // Width 0 with weight 1 on both buttons splits the bar into equal halves; the ok button's
        // 10 dp left margin forms the gap between them.
        bar.addView(cancel, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));

        TextView okBtn = new TextView(a);
        okBtn.setText(okLabel == null ? "确定" : okLabel);
        okBtn.setTextSize(15);
        okBtn.setTextColor(0xFFFFFFFF);
        okBtn.setTypeface(Typeface.DEFAULT_BOLD);
        okBtn.setGravity(Gravity.CENTER);
        // With danger set, the fill is a fixed red instead of ACCENT; only the colour changes, not
        // the behaviour.
        okBtn.setBackground(box(danger ? 0xFFD9534F : ACCENT, 14, a));
        // This follows the same order as the other builders: dismiss first, then the optional
        // callback.
        okBtn.setOnClickListener(v -> {
            dlg.dismiss();
            if (ok != null) ok.run();
        });
        LinearLayout.LayoutParams op = new LinearLayout.LayoutParams(0, MATCH_PARENT, 1);
        op.leftMargin = dp(a, 10);
        bar.addView(okBtn, op);

        dlg.show();
        return dlg;
    }
}
