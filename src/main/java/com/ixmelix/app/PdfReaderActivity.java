/*
 * Shows a PDF one page at a time, opened from a "uri" intent extra, from the last book remembered
 * in the "ktb_pdf" preferences, or from the system document picker. open() releases any previous
 * document, restores that book's saved page and records it as the last book, then calls render().
 * go() checks the page index before calling render(), which draws the page on a worker thread and
 * posts the bitmap back to the UI thread along with the saved page number. renderer, pfd, pages,
 * cur and currentUri are shared by these methods, and close() must run before a new document
 * replaces them and when the activity is destroyed.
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
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/** 原生 PDF 阅读器（PdfRenderer）：点屏幕左/右侧翻页；记住每本读到第几页，下次接着读；
 *  可从系统文件选择器换一本。 */
public class PdfReaderActivity extends Activity {
    /**
     * Request code that lets onActivityResult recognise the answer from the picker started in
     * pickPdf.
     */
    private static final int REQ_PICK = 9001;
    private static final int BG = 0xFFFBF8F1, INK = 0xFF1F2937, SUB = 0xFF8A7F76, ACCENT = 0xFFFF7A45;

    /**
     * Main-looper handler; the render thread posts here because views may only be changed on the
     * UI thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private PdfRenderer renderer;
    private ParcelFileDescriptor pfd;
    /**
     * pages stays 0 until a document opens, which makes go and render return early; cur is
     * zero-based and shown to the user as cur + 1.
     */
    private int pages = 0, cur = 0;
    /**
     * Its hashCode forms the per-book preference key "page_<hash>" that stores the reading
     * position.
     */
    private String currentUri = "";

    private ImageView page;
    private TextView titleTv, count;
    private ScrollView sc;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        getWindow().setStatusBarColor(BG); getWindow().setNavigationBarColor(BG);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(BG);
        root.setPadding(dp(10), dp(10), dp(10), 0);

        // 顶栏：← 返回 / 书名 / 页码 / 换一本
        LinearLayout bar = new LinearLayout(this);
        bar.setOrientation(LinearLayout.HORIZONTAL); bar.setGravity(Gravity.CENTER_VERTICAL);
        TextView back = new TextView(this); back.setText("‹"); back.setTextSize(26);
        back.setTextColor(INK); back.setPadding(dp(6), 0, dp(12), 0);
        back.setOnClickListener(v -> finish());
        bar.addView(back);
        titleTv = new TextView(this); titleTv.setText("绘本"); titleTv.setTextSize(18);
        titleTv.setTextColor(INK); titleTv.setTypeface(Typeface.DEFAULT_BOLD); titleTv.setSingleLine(true);
        bar.addView(titleTv);
        // Zero-width spacer with weight 1 takes the leftover width, pushing the page count and the
        // pick link to the right edge.
        View sp = new View(this); bar.addView(sp, new LinearLayout.LayoutParams(0, 1, 1));
        count = new TextView(this); count.setTextSize(13); count.setTextColor(SUB);
        bar.addView(count);
        TextView pick = new TextView(this); pick.setText("换一本"); pick.setTextSize(13);
        pick.setTextColor(ACCENT); pick.setPadding(dp(12), dp(6), dp(6), dp(6));
        pick.setOnClickListener(v -> pickPdf());
        bar.addView(pick);
        root.addView(bar);

        // 页面（按屏宽等比缩放的位图，自带滚动）
        sc = new ScrollView(this); sc.setFillViewport(true);
        page = new ImageView(this); page.setAdjustViewBounds(true);
        page.setScaleType(ImageView.ScaleType.FIT_START);
        // Match-parent width and wrap-content height let the image grow to the bitmap's scaled
        // height so the ScrollView can scroll tall pages.
        sc.addView(page, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // Zero height with weight 1 gives the page area all the height left between the top bar
        // and the footer.
        root.addView(sc, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        // 底部翻页按钮（点击翻页兜底；触屏左/右区也能翻）
        LinearLayout foot = new LinearLayout(this);
        foot.setOrientation(LinearLayout.HORIZONTAL); foot.setGravity(Gravity.CENTER);
        foot.setPadding(0, dp(6), 0, dp(12));
        TextView prev = navBtn("上一页"); prev.setOnClickListener(v -> go(cur - 1));
        foot.addView(prev);
        TextView next = navBtn("下一页"); next.setOnClickListener(v -> go(cur + 1));
        LinearLayout.LayoutParams nl = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT); nl.leftMargin = dp(14);
        next.setLayoutParams(nl); foot.addView(next);
        root.addView(foot);

        setContentView(root);

        // 点页面左侧翻上一页、右侧翻下一页，中间当普通点击
        page.setOnTouchListener((v, e) -> {
            if (e.getAction() == MotionEvent.ACTION_UP) {
                float x = e.getX();
                // Only ACTION_UP acts; for a 1000 px wide view, x below 350 goes back, x above 650
                // goes forward, and anything between counts as a plain click.
                if (x < v.getWidth() * 0.35f) go(cur - 1);
                else if (x > v.getWidth() * 0.65f) go(cur + 1);
                else v.performClick();
            }
            // Consuming every event, ACTION_DOWN included, is what makes the later ACTION_UP reach
            // this listener.
            return true;
        });

        // 入口：带 uri 直接读；否则续读上次；都没有就弹选择器
        String uri = getIntent() == null ? null : getIntent().getStringExtra("uri");
        if (uri != null && !uri.isEmpty()) { open(Uri.parse(uri)); }
        else {
            SharedPreferences sp0 = getSharedPreferences("ktb_pdf", MODE_PRIVATE);
            String last = sp0.getString("last", "");
            if (!last.isEmpty()) open(Uri.parse(last));
            else pickPdf();
        }
    }

    private TextView navBtn(String t) {
        TextView b = new TextView(this); b.setText(t); b.setTextSize(15); b.setTextColor(INK);
        GradientDrawable g = new GradientDrawable();
        g.setColor(0x12FFFFFF); g.setCornerRadius(dp(22)); b.setBackground(g);
        b.setPadding(dp(26), dp(11), dp(26), dp(11));
        return b;
    }

    /**
     * Asks for openable documents of type application/pdf; the catch turns a missing picker
     * activity into a toast instead of a crash.
     */
    private void pickPdf() {
        Intent it = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        it.addCategory(Intent.CATEGORY_OPENABLE); it.setType("application/pdf");
        try { startActivityForResult(it, REQ_PICK); }
        catch (Throwable t) { toast("这个设备没有文件选择器"); }
    }

    @Override protected void onActivityResult(int rq, int res, Intent data) {
        super.onActivityResult(rq, res, data);
        if (rq == REQ_PICK && res == RESULT_OK && data != null && data.getData() != null) {
            Uri u = data.getData();
            // Keeps read access across restarts so the URI saved as "last" can be reopened later;
            // if this fails the document still opens with the current grant.
            try { getContentResolver().takePersistableUriPermission(u, Intent.FLAG_GRANT_READ_URI_PERMISSION); }
            catch (Throwable ig) {}
            open(u);
        }
    }

    private void open(Uri uri) {
        // Releases the previous renderer and descriptor before their fields are replaced.
        close();
        try {
            pfd = getContentResolver().openFileDescriptor(uri, "r");
            if (pfd == null) { toast("打不开这个文件"); return; }
            renderer = new PdfRenderer(pfd);
            pages = renderer.getPageCount(); currentUri = uri.toString();
            SharedPreferences sp = getSharedPreferences("ktb_pdf", MODE_PRIVATE);
            cur = sp.getInt("page_" + currentUri.hashCode(), 0);
            // A saved page outside the document resets to the first page, e.g. saved 12 with 10
            // pages gives cur 0.
            if (cur < 0 || cur >= pages) cur = 0;
            titleTv.setText(nameOf(uri));
            // The book is remembered as "last" only after PdfRenderer has accepted the file.
            sp.edit().putString("last", currentUri).apply();
            render();
        } catch (Throwable t) { toast("这个 PDF 读不了：" + t.getClass().getSimpleName()); }
    }

    private String nameOf(Uri uri) {
        String p = uri.getLastPathSegment();
        if (p == null) return "绘本";
        // Keeps only the text after the last '/' and truncates names longer than 22 characters to
        // 20 plus an ellipsis, so a 30-character name becomes 21; one of exactly 22 stays whole.
        if (p.contains("/")) p = p.substring(p.lastIndexOf('/') + 1);
        return p.length() > 22 ? p.substring(0, 20) + "…" : p;
    }

    private void go(int i) {
        // Indexes outside 0..pages-1 are ignored, so "previous" on the first page and "next" on
        // the last do nothing.
        if (pages <= 0) return;
        if (i < 0 || i >= pages) return;
        cur = i; render();
    }

    /** 按屏宽（减去左右边距）渲染当前页，后台出图后贴回界面，并记下读到的页码。 */
    private void render() {
        if (renderer == null || pages <= 0) return;
        // The counter updates at once, before the bitmap is ready.
        count.setText((cur + 1) + " / " + pages);
        // Screen width minus dp(20) matches the root's 10 dp left and right padding.
        final int w = getResources().getDisplayMetrics().widthPixels - dp(20);
        final int at = cur; final PdfRenderer r = renderer;
        new Thread(() -> {
            Bitmap bm = null;
            // PdfRenderer holds one open page at a time, so renders and close() take turns.
            synchronized (this) { try {
                PdfRenderer.Page p = r.openPage(at);
                try {
                int pw = p.getWidth(), ph = p.getHeight();
                float scale = (float) w / pw;
                // Height keeps the page's aspect ratio: w 1060 on a 612x792 page gives scale about
                // 1.732 and bh 1371; the floor of 1 keeps createBitmap from receiving a zero
                // height.
                int bh = Math.max(1, (int)(ph * scale));
                bm = Bitmap.createBitmap(w, bh, Bitmap.Config.ARGB_8888);
                // White fill gives a solid background wherever the page itself draws nothing.
                bm.eraseColor(0xFFFFFFFF);
                // Null clip and transform draw the whole page stretched to fill the bitmap.
                p.render(bm, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                } finally { p.close(); }
            } catch (Throwable t) { bm = null; } }
            final Bitmap out = bm;
            // Only the newest request of this book is shown; one that finished late is dropped. On
            // failure the page goes blank and the reading position is not saved; a new page starts
            // scrolled to its top.
            ui.post(() -> { if (at != cur || r != renderer) return; page.setImageBitmap(out);
                if (out != null) { sc.scrollTo(0, 0);
                getSharedPreferences("ktb_pdf", MODE_PRIVATE).edit().putInt("page_" + currentUri.hashCode(), cur).apply(); } });
        }, "ktb-pdf").start();
    }

    private synchronized void close() {
        // Each close has its own try, so a failure closing the renderer still lets the descriptor
        // close; the nulled renderer makes render return early afterwards.
        try { if (renderer != null) renderer.close(); } catch (Throwable ig) {}
        try { if (pfd != null) pfd.close(); } catch (Throwable ig) {}
        renderer = null; pfd = null;
    }

    @Override protected void onDestroy() { close(); super.onDestroy(); }
    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
    /**
     * Rounds dp to pixels, e.g. density 2.75 turns dp(10) into 28.
     */
    private int dp(int v) { return (int)(v * getResources().getDisplayMetrics().density + 0.5f); }
}
