/*
 * Lets a TV remote browse SMB shares folder by folder in a four-column grid and play video or
 * audio by first copying the file into app storage. Connection details come from the "ktb_smb"
 * preferences or from a dialog. Each listing and download runs on its own thread and posts its
 * result back through the main-thread handler. One loading flag gates listing, downloading and
 * Back, so only one job runs at a time. A stack of parent-folder URLs is pushed on each descent
 * and popped by Back.
 */
package com.ixmelix.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import jcifs.smb.SmbFile;

/**
 * 客厅电视：直连路由器/NAS 的 SMB 共享。
 *
 * 文件夹 = 大格子，点进去逐级浏览；视频/音频点一下 → 下载到本地再交给本地播放器。
 */
public class TvSmbActivity extends Activity {

    /**
     * ARGB colors for the page background, main text, secondary text and card fill used by the
     * views below.
     */
    private static final int BG = 0xFFFBF8F1;
    private static final int INK = 0xFF1F2937;
    private static final int SUB = 0xFF8A7F76;
    private static final int ACCENT = 0xFFFF7A45;
    private static final int CARD = 0xFFFFFFFF;

    private static final int COLS = 4;

    /**
     * Background threads post their results here, so every view and field update happens on the UI
     * thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Entries of the folder on screen; the adapter reads this list directly, so each change is
     * followed by notifyDataSetChanged.
     */
    private final List<Smb.Entry> rows = new ArrayList<>();
    /**
     * Parent folder URLs, most recent on top: open pushes and onBackPressed pops.
     */
    private final Deque<String> stack = new ArrayDeque<>();

    private GridView grid;
    private Adapter adapter;
    private TextView crumb, headSub;
    /** The highlighted cell, un-highlighted when the selection moves on. */
    private View lit;
    /**
     * URL of the last folder that listed successfully; it stays empty until the first success,
     * which onBackPressed checks.
     */
    private String curUrl = "";

    /**
     * Set from preferences or the dialog, and read by the worker threads when listing and
     * downloading.
     */
    private String host = "", user = "", pass = "";
    /**
     * Set and cleared only on the UI thread; loadList, open, download and onBackPressed all refuse
     * new work while it is true.
     */
    private boolean loading = false;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        SharedPreferences sp = getSharedPreferences("ktb_smb", MODE_PRIVATE);
        host = sp.getString("host", "");
        user = sp.getString("user", "");
        pass = sp.getString("pass", "");

        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(BG);
        page.setPadding(dp(34), dp(22), dp(34), dp(18));

        LinearLayout head = new LinearLayout(this);
        head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = new TextView(this);
        title.setText("局域网共享");
        title.setTextSize(22);
        title.setTextColor(INK);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        head.addView(title);
        headSub = new TextView(this);
        headSub.setTextSize(13);
        headSub.setTextColor(SUB);
        headSub.setPadding(dp(14), 0, 0, 0);
        head.addView(headSub);
        page.addView(head);

        crumb = new TextView(this);
        crumb.setTextSize(12);
        crumb.setTextColor(SUB);
        crumb.setSingleLine(true);
        crumb.setPadding(0, dp(6), 0, 0);
        page.addView(crumb);

        grid = new GridView(this);
        grid.setNumColumns(COLS);
        grid.setHorizontalSpacing(dp(14));
        grid.setVerticalSpacing(dp(14));
        grid.setPadding(0, dp(14), 0, 0);
        grid.setClipToPadding(false);
        grid.setFocusable(true);
        // Keeps D-pad focus on the grid itself, so the keys move the selection between cells
        // instead of into a cell's text views.
        grid.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        adapter = new Adapter();
        grid.setAdapter(adapter);
        grid.setOnItemClickListener((p, v, pos, id) -> {
            // Guards against a click arriving after a new load has cleared rows.
            if (pos < 0 || pos >= rows.size()) return;
            open(rows.get(pos));
        });
        grid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
                // The cell selected before goes back to plain.
                if (lit != null && lit != v) pulse(lit, false);
                lit = v;
                if (v != null) pulse(v, true);
            }
            @Override public void onNothingSelected(AdapterView<?> p) {}
        });
        // Height 0 with weight 1 gives the grid all the height left below the header and
        // breadcrumb.
        page.addView(grid, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        setContentView(page);
        if (host.isEmpty()) askAddr();
        else loadList(Smb.normalize(host, user, pass, ""));
    }

    // ------------- 首次/重填连接信息 -------------
    private void askAddr() {
        // The fields are prefilled with the current values, so reopening the dialog keeps the old
        // address for editing.
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(24), dp(8), dp(24), dp(8));
        EditText hostIn = input(box, "路由器地址，如 192.168.31.1", host);
        EditText userIn = input(box, "账号（可留空）", user);
        EditText passIn = input(box, "密码（可留空）", pass);
        new AlertDialog.Builder(this)
                .setTitle("连局域网里的硬盘")
                .setMessage("路由器插了硬盘、或者家里有 NAS 就能直接读，不用开电脑")
                .setView(box)
                .setPositiveButton("连上", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        // Host and user are trimmed, but the password is taken untrimmed.
                        host = hostIn.getText().toString().trim();
                        user = userIn.getText().toString().trim();
                        pass = passIn.getText().toString();
                        // An empty host closes the screen instead of trying to connect.
                        if (host.isEmpty()) { finish(); return; }
                        getSharedPreferences("ktb_smb", MODE_PRIVATE).edit()
                                .putString("host", host)
                                .putString("user", user)
                                .putString("pass", pass)
                                .apply();
                        Smb.reset();
                        loadList(Smb.normalize(host, user, pass, ""));
                    }
                })
                .setNegativeButton("返回", new DialogInterface.OnClickListener() {
                    // Cancelling leaves the activity.
                    @Override public void onClick(DialogInterface d, int w) { finish(); }
                })
                .show();
    }

    /**
     * Adds a single-line field with hint and prefilled value to box, 6dp below the one before, and
     * returns it so the confirm handler can read it.
     */
    private EditText input(LinearLayout box, String hint, String val) {
        EditText e = new EditText(this);
        e.setHint(hint);
        e.setText(val);
        e.setTextSize(15);
        e.setSingleLine(true);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.topMargin = dp(6);
        e.setLayoutParams(lp);
        box.addView(e);
        return e;
    }

    // ------------- 列文件夹 -------------
    private void loadList(String url) {
        // A second call while a job runs is ignored, so rapid clicks or Back presses never start
        // overlapping listings.
        if (loading) return;
        loading = true;
        headSub.setText("正在读目录…");
        // Old entries are cleared at once, so the grid empties while the new folder loads.
        rows.clear();
        adapter.notifyDataSetChanged();

        new Thread(() -> {
            List<Smb.Entry> got = null;
            Throwable err = null;
            try {
                // Listing is network I/O, so it runs here off the main thread; any Throwable is
                // caught and turned into the error text below.
                got = Smb.list(url, user, pass);
            } catch (Throwable t) {
                err = t;
            }
            // Copied into final locals so the posted lambda can capture them.
            final List<Smb.Entry> ok = got;
            final Throwable fail = err;
            ui.post(() -> {
                loading = false;
                // On failure curUrl is not updated and the grid stays empty; only a successful
                // listing changes the shown folder.
                if (ok == null) {
                    // Falls back to the exception's simple class name when it has no message.
                    String msg = fail == null ? "未知原因" : (fail.getMessage() == null ? fail.getClass().getSimpleName() : fail.getMessage());
                    headSub.setText("连不上：" + msg);
                    crumb.setText("按【返回键】重填地址");
                    return;
                }
                curUrl = url;
                rows.clear();
                rows.addAll(ok);
                adapter.notifyDataSetChanged();
                headSub.setText(rows.size() + " 项");
                try {
                    crumb.setText(URLDecoder.decode(url, "UTF-8").replace("smb://", ""));
                } catch (Throwable e2) { crumb.setText(url.replace("smb://", "")); }
                // Focus and selection go back to the first cell, so each new folder starts at the
                // top.
                grid.requestFocus();
                grid.setSelection(0);
                // For an empty folder this hint replaces the "0 项" count.
                if (rows.isEmpty()) headSub.setText("这个文件夹是空的，按返回键回上一级");
            });
        }, "ktb-smb-tv").start();
    }

    // ------------- 点格子 -------------
    private void open(Smb.Entry e) {
        if (e.dir) {
            // The current folder is pushed before descending so Back can return to it; while a
            // job runs the click is dropped, as loadList would drop it.
            if (loading) return;
            stack.push(curUrl);
            loadList(e.url);
            return;
        }
        // Files not matching isMedia only get a status message.
        if (!isMedia(e.name)) {
            headSub.setText("这个不是视频/音频，跳过");
            return;
        }
        download(e);
    }

    private boolean isMedia(String n) {
        // Lowercased so ".MP4" matches too; the choice rests on the extension alone, and getView
        // uses it for the icon as well.
        n = n.toLowerCase();
        return n.endsWith(".mp4") || n.endsWith(".mkv") || n.endsWith(".avi")
                || n.endsWith(".ts") || n.endsWith(".mov") || n.endsWith(".rmvb")
                || n.endsWith(".wmv") || n.endsWith(".flv")
                || n.endsWith(".m4a") || n.endsWith(".mp3") || n.endsWith(".aac")
                || n.endsWith(".flac") || n.endsWith(".wav") || n.endsWith(".ogg");
    }

    private void download(Smb.Entry e) {
        // Downloads share the loading flag with listings, so a download cannot start during a
        // listing or another download.
        if (loading) return;
        loading = true;
        headSub.setText("正在下载 " + shorten(e.name) + " …");

        File dir = new File(getFilesDir(), "offline");
        if (!dir.exists()) dir.mkdirs();
        // The name comes from the URL hash plus the remote extension, so the same remote file maps
        // to the same local file and the cached copy below can be reused; e.g. "a.mkv" whose URL
        // hashes to -12345 becomes "smb_12345.mkv".
        File out = new File(dir, "smb_" + Math.abs(e.url.hashCode()) + ext(e.name));

        // 已下载过就直接播放
        if (out.exists() && out.length() > 4096) {
            loading = false;
            play(out, e.name);
            return;
        }

        new Thread(() -> {
            boolean ok;
            try {
                SmbFile f = new SmbFile(e.url, Smb.ctx(user, pass));
                // Any exception counts as failure, just like a false result from copyTo.
                ok = Smb.copyTo(f, out, null);
            } catch (Throwable t) { ok = false; }
            final boolean done = ok;
            ui.post(() -> {
                loading = false;
                if (!done) { headSub.setText("下载失败：" + shorten(e.name)); return; }
                play(out, e.name);
            });
        }, "ktb-smb-tv-dl").start();
    }

    /**
     * Names longer than 22 characters are cut to their first 20 plus an ellipsis; e.g. a
     * 30-character name shows as 21 characters.
     */
    private String shorten(String s) { return s.length() > 22 ? s.substring(0, 20) + "…" : s; }

    private String ext(String n) {
        // Everything from the last dot on, dot included; no dot, or a dot only at index 0, gives
        // "", e.g. "a.b.mp4" gives ".mp4" and ".hidden" gives "".
        int i = n.lastIndexOf('.');
        return i > 0 ? n.substring(i) : "";
    }

    private void play(File f, String name) {
        headSub.setText("正在打开…");
        Intent i = new Intent(this, TvPlayActivity.class);
        i.putExtra("base", "");
        i.putExtra("ids", "file://" + f.getAbsolutePath());
        // Commas in the name become spaces, e.g. "a,b.mp4" becomes "a b.mp4".
        i.putExtra("titles", name.replace(",", " "));
        i.putExtra("durs", "0");
        i.putExtra("index", 0);
        i.putExtra("audio", Smb.isAudio(name));
        startActivity(i);
    }

    @Override
    public void onBackPressed() {
        if (loading) return;
        // Back order: busy means do nothing, then go up one folder, then at the root, or when the
        // saved address never loaded, reopen the address dialog; with no address leave the screen.
        if (!stack.isEmpty()) { loadList(stack.pop()); return; }
        // Reached only when the stack is empty.
        if (!curUrl.isEmpty() || !host.isEmpty()) { askAddr(); return; }  // 根目录按返回 → 重填地址
        super.onBackPressed();
    }

    // ------------- 格子 -------------
    private class Adapter extends BaseAdapter {
        /**
         * Item ids are simply positions in rows.
         */
        @Override public int getCount() { return rows.size(); }
        @Override public Object getItem(int p) { return rows.get(p); }
        @Override public long getItemId(int p) { return p; }

        @Override
        public View getView(int p, View cv, ViewGroup parent) {
            LinearLayout cell;
            // A new cell is built only when there is no recycled view to reuse.
            if (cv == null) {
                cell = new LinearLayout(TvSmbActivity.this);
                cell.setOrientation(LinearLayout.VERTICAL);
                cell.setGravity(Gravity.CENTER);
                cell.setPadding(dp(11), dp(14), dp(11), dp(14));
            } else pulse(cell = (LinearLayout) cv, false);
            // Reused cells are emptied and rebuilt, their scale and background back to plain,
            // which clears a highlight left from an earlier selection.
            cell.removeAllViews();

            Smb.Entry e = rows.get(p);
            TextView icon = new TextView(TvSmbActivity.this);
            // Folder, media or other-file icon, with a slightly larger size for folders.
            icon.setText(e.dir ? "📁" : (isMedia(e.name) ? "🎬" : "📄"));
            icon.setTextSize(e.dir ? 30 : 26);
            icon.setGravity(Gravity.CENTER);
            cell.addView(icon);

            TextView name = new TextView(TvSmbActivity.this);
            name.setText(e.name);
            name.setTextSize(14);
            name.setTextColor(INK);
            name.setMaxLines(2);
            name.setGravity(Gravity.CENTER);
            name.setPadding(0, dp(8), 0, 0);
            cell.addView(name);

            TextView sub = new TextView(TvSmbActivity.this);
            // Folders show a label; files show sizeText, which is blank for a size of 0 or less.
            sub.setText(e.dir ? "文件夹" : sizeText(e.size));
            sub.setTextSize(11);
            sub.setTextColor(SUB);
            sub.setGravity(Gravity.CENTER);
            sub.setPadding(0, dp(3), 0, 0);
            cell.addView(sub);

            // Each bind gets its own rounded white background.
            GradientDrawable d = new GradientDrawable();
            d.setColor(CARD);
            d.setCornerRadius(dp(14));
            cell.setBackground(d);
            cell.setMinimumHeight(dp(118));
            return cell;
        }
    }

    /**
     * On: selected state, 105% scale and a 10dp lift via translationZ over 140ms, with a tinted
     * background. Off: back to scale 1, lift 0 and card color. A new drawable is made for each
     * call, so no two cells share one drawable's color.
     */
    private void pulse(View v, boolean on) {
        v.setSelected(on);
        v.animate().scaleX(on ? 1.05f : 1f).scaleY(on ? 1.05f : 1f).translationZ(on ? dp(10) : 0).setDuration(140).start();
        GradientDrawable d = new GradientDrawable();
        d.setColor(on ? 0xFFFFF1E8 : CARD);
        d.setCornerRadius(dp(14));
        v.setBackground(d);
    }

    private String sizeText(long s) {
        if (s <= 0) return "";
        // Sizes above 1 GiB show one decimal in gigabytes, others whole megabytes: 1610612736
        // gives "1.5 G", exactly 1 GiB gives "1024 M", and under 0.5 MiB rounds to "0 M".
        if (s > (1L << 30)) return String.format("%.1f G", s / 1024.0 / 1024.0 / 1024.0);
        return String.format("%.0f M", s / 1024.0 / 1024.0);
    }

    /**
     * Converts dp to pixels with rounding; at density 1.5, dp(14) = (int)(21 + 0.5) = 21.
     */
    private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density + 0.5f); }
}
