package com.ixmelix.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.Collections;
import java.util.Enumeration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Most fields here are used only in the WebView path; in the normal launch path onCreate finishes
 * before web, sp, root or tip are assigned, so code that may run in either path checks web for
 * null.
 */
public class MainActivity extends Activity {
    /**
     * One preferences file holds both the server address (KEY_URL) and the "bg_play" switch.
     */
    private static final String PREFS = "ktb";
    /**
     * Written into KEY_URL at startup when nothing usable is stored, and used as the default for
     * later reads of that key.
     */
    private static final String DEF_URL = "https://api.placeholder.example";
    private static final String KEY_URL = "url";
    /**
     * Returned to the page through the bridge's isTv.
     */
    private static final boolean IS_TV = false;

    private WebView web;
    private SharedPreferences sp;
    private FrameLayout root;
    private AlertDialog dlg;
    /**
     * Main-thread handler: bridge callbacks, scan threads and the tip timers post here because
     * views and the WebView may only be touched on the UI thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    // 提示角标
    private TextView tip;
    /**
     * Fades the tip out over 180 ms, then hides it 200 ms later; the hide runs only if alpha is
     * still near zero, so a tip that showTip raised again during the fade stays visible.
     */
    private final Runnable hideTipR = new Runnable() { @Override public void run() {
        if (tip == null) return;
        tip.animate().cancel();
        tip.animate().alpha(0f).setDuration(180).start();
        ui.postDelayed(new Runnable() { @Override public void run() { if (tip != null && tip.getAlpha() <= 0.05f) tip.setVisibility(View.GONE); } }, 200);
    } };

    /**
     * 双击返回：先交给页面做软返回（关面板/回默认页），页面处理了就不记数；
     * 页面没处理时才进入双击判定，连点两次（1.6 秒内）才关闭 App。
     */
    private long lastBackDown = 0L;
    /**
     * Number of unhandled back presses, each within BACK_WIN_MS of the one before; it reaches 2 on
     * the press that closes the activity.
     */
    private int  fastBackCount = 0;
    private static final long BACK_WIN_MS = 1600;      // 两次返回的时间窗

    // 开关
    private boolean playing = false;

    // 本机离线文件（内嵌服务器）
    private LocalMediaServer lms = null;
    /**
     * Parallel lists filled by publishLocal: the entry at index i in lmUris has its display name
     * at index i in lmNames and is served at /lm/i.
     */
    private final java.util.ArrayList<android.net.Uri> lmUris  = new java.util.ArrayList<android.net.Uri>();
    private final java.util.ArrayList<String>          lmNames = new java.util.ArrayList<String>();
    /**
     * Request code that ties the document-tree picker from pickLocalFolder to onActivityResult.
     */
    private static final int REQ_LOCAL_DIR = 2001;

    // 后台播放：给 AudioBgService 转发状态用的定时器
    // 服务把进度写在静态字段里，这里定时推给页面 ktbAudioTick，拖动条才走得动
    private final Runnable audioPump = new Runnable() { @Override public void run() {
        // The page gets a tick only while the service reports itself active; the payload is a JS
        // object literal built from the service's static fields, for example
        // {pos:1200,dur:60000,playing:true,ended:false,index:0,total:3}.
        try {
            if (web != null && AudioBgService.isActive()) {
                String js = "window.ktbAudioTick&&window.ktbAudioTick("
                        + "{pos:" + AudioBgService.sPos
                        + ",dur:" + AudioBgService.sDur
                        + ",playing:" + AudioBgService.sPlaying
                        + ",ended:" + AudioBgService.sEnded
                        + ",index:" + AudioBgService.qIndex
                        + ",total:" + AudioBgService.Q.size() + "})";
                web.evaluateJavascript(js, null);
            }
        } catch (Throwable ignored) {}
        // Rescheduling sits outside the try, so the loop keeps running every 500 ms even after a
        // failed tick; only onDestroy removes it.
        ui.postDelayed(this, 500);
    } };

    // 边缘回退（音乐页右手食指贴左边/右边“划”一下＝返回）- 相对起点位移
    private float downX = 0f, downY = 0f;
    /**
     * Set once on ACTION_DOWN from the touch's x position and cleared on UP or CANCEL.
     */
    private int   swipeEdge = 0;       // 0 没在边上 / 1 左边(向右划) / 2 右边(向左划)
    /**
     * True once an edge touch has moved far enough horizontally to be treated as a back swipe;
     * from then on the rest of the touch is kept from the page.
     */
    private boolean consumed = false;
    private int   edgeDir = 0;         // +1 向右、-1 向左（相对起点）
    private static final int PULLBACK_MIN = 24;   // 松手时位移超过 24dp 算划动过，给提示
    /**
     * Both thresholds are in dp and pass through dp() before being compared with pixel distances,
     * so the feel is the same across screen densities.
     */
    private static final int PULLBACK_DO  = 84;   // 松手位移超过 84dp 才“记住”，且是从边往中间划

    // 屏内手势：松手也“记住”（主音乐页专用）
    // 左半屏上下滑＝亮度，右半屏上下滑＝音量
    private int   gesture = 0;         // 0无 / 1亮度 / 2音量
    /**
     * Swipe deltas are measured from the DOWN y, not from the point where the gesture was
     * recognised.
     */
    private float gestureBaseY = 0f;   // 手势起点Y
    private float startBright = 0.5f;
    private int   startVol = 0;
    /**
     * Overwritten from AudioManager when a volume gesture starts; 15 is used only if the audio
     * service is unavailable.
     */
    private int   maxVol = 15;

    @Override
    protected void onCreate(Bundle b) {
        // 先套主题
        KtbTheme.preTheme(this, true);
        super.onCreate(b);

        // 统一规则：地址兜底（首次没填就写入默认地址，省得用户卡在输地址）
        try {
            // Ensures an address is stored before the debug launch or the native screens read it.
            SharedPreferences _sp = getSharedPreferences(PREFS, MODE_PRIVATE);
            String _u = _sp.getString(KEY_URL, "");
            if (_u == null || _u.trim().isEmpty()) {
                _sp.edit().putString(KEY_URL, DEF_URL).apply();
            }
        } catch (Throwable ignored) {}

        // If anything in this block throws, control falls through to the WebView setup below.
        try {
            // 调试入口：用 am start --es ktb_debug play:id1,id2,... 直接验证 TV 自有播放器（adb）
            String _dbg = (getIntent()==null)?null:getIntent().getStringExtra("ktb_debug");
            if (_dbg != null && _dbg.startsWith("play:")) {
                // Drops the five-character "play:" prefix, so "play:7,9" hands "7,9" to
                // TvPlayActivity, starting at index 0.
                String _ids = _dbg.substring(5);
                Intent _t = new Intent(this, TvPlayActivity.class);
                _t.putExtra("base", getSharedPreferences(PREFS, MODE_PRIVATE).getString(KEY_URL, DEF_URL));
                _t.putExtra("ids", _ids);
                _t.putExtra("index", 0);
                startActivity(_t);
                // Finishing removes this launcher from the back stack, so back from the player
                // does not return to it.
                finish();
                return;
            }

            // 手机端分型：根据是不是正在后台听，决定进哪一页
            // 正在后台听 → 音频页
            // 没在听     → 手机首页
            if (AudioBgService.isActive()) {
                // show_only is an extra read by PhoneAudioActivity; CLEAR_TOP with SINGLE_TOP
                // reuses an instance already in the task instead of stacking a new one.
                Intent ai = new Intent(this, PhoneAudioActivity.class);
                ai.putExtra("show_only", true);
                ai.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(ai);
            } else {
                startActivity(new Intent(this, PhoneHomeActivity.class));
            }
            // Every launch that reaches this point ends here; the WebView setup below runs only
            // when a startActivity call above threw.
            finish();
            return;
        } catch (Throwable ignored) {
            // 保险：万一分型页拉不起来，回到 WebView 版兜底
        }

        // 屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        hideSystemUi();

        // sp is first assigned here, so methods that read it (isOwnPage, bgPlayOn, connectTo) can
        // work only in WebView mode.
        sp = getSharedPreferences(PREFS, MODE_PRIVATE);

        // 本机离线文件服务（随 App 起一个；page 用它把本地文件播出来）
        lms = new LocalMediaServer(this);
        // The port returned here is ignored; isOwnPage, localBase and publishLocal call start()
        // again and treat a result of 0 or less as not running.
        lms.start();

        // Must run before root.addView because web is null until then; it also registers this
        // activity as AudioBgService.host and starts the audio pump.
        buildWebView();
        // Children of a FrameLayout draw in the order added, so adding the tip after the WebView
        // keeps it on top of the page.
        root = new FrameLayout(this);
        root.addView(web, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // 中央提示角标（亮度/音量/返回 都用它）
        tip = new TextView(this);
        // The tip is a single shared label; showTip and showTipLong replace its text, so a newer
        // message always replaces the one on screen.
        tip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        tip.setTextColor(0xFFFFFFFF);
        int ph = dp(22), pv = dp(12);
        tip.setPadding(ph, pv, ph, pv);
        tip.setGravity(Gravity.CENTER);
        android.graphics.drawable.GradientDrawable tbg = new android.graphics.drawable.GradientDrawable();
        tbg.setColor(0xE61F2937); tbg.setCornerRadius(dp(18));
        tip.setBackground(tbg);
        tip.setElevation(dp(8));
        tip.setVisibility(View.GONE);
        FrameLayout.LayoutParams tlp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tlp.gravity = Gravity.CENTER;
        root.addView(tip, tlp);

        setContentView(root);

        // 没有地址就弹连接框（自动查找同WiFi）
        String saved = sp.getString(KEY_URL, "");
        // An empty address opens the connect dialog; otherwise the page loads straight away with
        // an emptied cache.
        if (saved == null || saved.trim().isEmpty()) {
            openConnectDialog();
        } else {
            // 直接加载看听吧（手机端分型页：根据 data-client 切换壳）
            // 加载前先清一次 WebView 缓存
            try { web.clearCache(true); } catch (Throwable ignored) {}
            // With LOAD_NO_CACHE set in buildWebView and the cache cleared just before, every
            // launch fetches the page fresh from the server.
            web.loadUrl(saved);
        }
    }

    private void hideSystemUi() {
        try {
            // Sticky immersive mode hides the navigation bar; a swipe brings it back for a while,
            // after which it hides again.
            int flags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            getWindow().getDecorView().setSystemUiVisibility(flags);
        } catch (Throwable ignored) {}
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void buildWebView() {
        web = new WebView(this);
        web.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        web.setBackgroundColor(0xFFFBF8F1);

        WebSettings ws = web.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setDatabaseEnabled(true);
        // File and content access are off; local files reach the page only as http URLs from
        // LocalMediaServer.
        ws.setAllowFileAccess(false);
        ws.setAllowContentAccess(false);
        // Lets the page start audio or video without a tap, which autoplay from the page's own
        // script needs.
        ws.setMediaPlaybackRequiresUserGesture(false);
        // Allows a page served over https to load http resources, such as the loopback URLs handed
        // out by localBase and publishLocal.
        ws.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        ws.setCacheMode(WebSettings.LOAD_NO_CACHE);
        ws.setSupportZoom(false);
        ws.setBuiltInZoomControls(false);
        ws.setUseWideViewPort(true);
        ws.setLoadWithOverviewMode(true);

        web.setWebViewClient(new WebViewClient() {
            // Marks the body with data-client="phone" three times: right away, on DOMContentLoaded
            // and after 900 ms, because the body may not exist yet or may be rebuilt by the page's
            // script.
            @Override public void onPageFinished(WebView view, String url) {
                // 显式标注手机客户端，页面据此切到手机壳
                String js = "(function(){function add(){try{var b=document.body;if(!b)return;"
                        + "b.setAttribute('data-client','phone');"
                        + "}catch(e){}}add();document.addEventListener('DOMContentLoaded',add);setTimeout(add,900);})()";
                view.evaluateJavascript(js, null);
            }
            // Failures whose URL is not http or https are ignored here.
            @Override public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // 只管主页面加载失败；图片/字体这种附属资源失败别弹框打扰
                if (failingUrl != null && !failingUrl.startsWith("http")) return;
                // Only a failure of the URL currently shown opens the dialog; the call is posted,
                // and openConnectDialog returns at once if a dialog is already showing, so
                // repeated errors do not stack dialogs.
                if (web.getUrl() != null && failingUrl != null && failingUrl.equals(web.getUrl())) {
                    ui.post(new Runnable() { @Override public void run() { openConnectDialog(true); } });
                }
            }
            // Returning true in both branches means the WebView never follows a link on its own:
            // own pages are reloaded into it explicitly, and everything else goes to ACTION_VIEW.
            @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // 看听吧自己的页面留在本页；别处的链接交给系统浏览器打开
                if (isOwnPage(url)) {
                    view.loadUrl(url);
                    return true;
                }
                try {
                    // If no app can handle the link, the exception is swallowed and the tap does
                    // nothing.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Throwable ignored) {}
                return true;
            }
        });
        web.setWebChromeClient(new WebChromeClient());

        // Exposed to the page as window.KtbNative; only methods marked @JavascriptInterface can be
        // called, and they run on a WebView background thread, which is why bridge methods that
        // touch views or start services post to ui.
        web.addJavascriptInterface(new NativeBridge(), "KtbNative");

        // 后台播放服务回调本 Activity
        AudioBgService.host = this;

        // Web key events
        web.setFocusable(true);
        // Focus in touch mode lets key events, including D-pad keys handled in onKeyDown, arrive
        // while the user also taps the screen.
        web.setFocusableInTouchMode(true);
        web.requestFocus();

        // 音频状态定时推给页面
        ui.postDelayed(audioPump, 500);
    }

    /** 地址是否属于已连接的看听吧服务，或本机离线文件服务 */
    private boolean isOwnPage(String url) {
        try {
            Uri a = Uri.parse(url);
            // Relative or opaque URLs have no host and are always sent to the system.
            if (a.getScheme() == null || a.getHost() == null) return false;
            Uri b = Uri.parse(sp.getString(KEY_URL, DEF_URL));
            if (a.getScheme().equalsIgnoreCase(b.getScheme())
                    && a.getHost().equalsIgnoreCase(b.getHost())
                    && portOf(a) == portOf(b)) return true;
            if (lms != null && "http".equalsIgnoreCase(a.getScheme())
                    && "127.0.0.1".equals(a.getHost())) {
                int p = lms.start();
                return p > 0 && a.getPort() == p;
            }
        } catch (Throwable ignored) {}
        return false;
    }

    private static int portOf(Uri u) {
        if (u.getPort() != -1) return u.getPort();
        return "https".equalsIgnoreCase(u.getScheme()) ? 443 : 80;
    }

    /** 把“当前播第几首”推给网页展示 */
    void pushAudioIndex(final int index, final int total) {
        // Posting lets callers on any thread use this; the page function is called only if it
        // exists, for example ktbAudioIndex(2,10).
        ui.post(new Runnable() { @Override public void run() {
            try { if (web != null)
                web.evaluateJavascript("(window.ktbAudioIndex?window.ktbAudioIndex(" + index + "," + total + "):0)", null);
            } catch (Throwable ignored) {}
        } });
    }

    // 左右两侧各留一窄条排除系统边缘手势，让边缘滑动交给本页处理
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Runs on each focus gain, so the exclusion strips follow later size changes of the
        // WebView.
        super.onWindowFocusChanged(hasFocus);
        if (!hasFocus) return;
        if (web == null) return;
        // System gesture exclusion exists only from API 29; older devices keep the system's own
        // edge handling.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                int w = web.getWidth(), h = web.getHeight();
                // Before the first layout the WebView's size is 0, and the rects are skipped until
                // a later focus change.
                if (w <= 0 || h <= 0) return;
                int ew = dp(36); // 左右边缘排除宽度
                java.util.ArrayList<Rect> rs = new java.util.ArrayList<Rect>();
                // Two 36 dp strips, one on each edge and spanning the full height, the same zones
                // where swipeEdge detection starts.
                rs.add(new Rect(0, 0, ew, h));
                rs.add(new Rect(w - ew, 0, w, h));
                web.setSystemGestureExclusionRects(rs);
            } catch (Throwable ignored) {}
        }
    }

    // 边缘往屏幕中间划＝返回，松手才触发；播放时屏内上下滑调亮度/音量。

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        // A per-touch state machine: DOWN records the start and edge, MOVE either claims the touch
        // for a back swipe or a brightness or volume gesture or passes it on, and UP decides the
        // outcome; events that return true never reach the page.
        int act = e.getActionMasked();
        float w = getWindow().getDecorView().getWidth();
        float h = getWindow().getDecorView().getHeight();
        if (act == MotionEvent.ACTION_DOWN) {
            downX = e.getX(); downY = e.getY();
            gesture = 0; consumed = false;
            swipeEdge = 0;
            // The edge zones are the outer 5.5% of the width: on a 1080 px wide screen a touch
            // starting at x < 59.4 is left and x > 1020.6 is right.
            if (downX < w * 0.055f) swipeEdge = 1;
            else if (downX > w * 0.945f) swipeEdge = 2;
        } else if (act == MotionEvent.ACTION_MOVE) {
            // Deltas are in raw pixels and relative to the DOWN point, not to the previous MOVE.
            float dx = e.getX() - downX, dy = e.getY() - downY;
            // 起点在边上且已开始往屏内划 → 给“继续划才算”的提示
            if (swipeEdge != 0 && !consumed && Math.abs(dx) > Math.abs(dy) * 1.4f) {
                // Once the edge touch is mostly horizontal (|dx| more than 1.4 times |dy|), every
                // MOVE is swallowed, but the tip appears and consumed is set only after 16 px; the
                // tip text is picked once, at that moment.
                if (Math.abs(dx) > 16) {
                    consumed = true;
                    edgeDir = (dx > 0) ? 1 : -1;
                    String dirArrow = edgeDir > 0 ? "→" : "←";
                    // Tells the user a release now will go back when the drag is already past
                    // PULLBACK_DO, and otherwise asks them to keep going.
                    if (Math.abs(dx) >= dp(PULLBACK_DO)) {
                        showTip("松手返回上一页 " + dirArrow);
                    } else {
                        showTip("继续滑，松手返回上一页 " + dirArrow);
                    }
                }
                // Returning true here and at the consumed check below keeps the page from
                // scrolling under a back swipe.
                return true;
            }
            // 主音乐页屏内手势：右半屏上下滑 = 音量，左半屏上下滑 = 亮度（仅真在播放时）
            if (playing && !consumed && swipeEdge == 0) {
                // In-screen gestures run only while the page reports playback, never for edge
                // touches or a claimed back swipe. A gesture is chosen once, after more than 36 px
                // of vertical travel that beats the horizontal travel by 1.35 times, and its kind
                // follows from which half the touch started in.
                if (gesture == 0 && Math.abs(dy) > 36 && Math.abs(dy) > Math.abs(dx) * 1.35f) {
                    gesture = (downX < w * 0.5f) ? 1 : 2; // 1=左半=亮度, 2=右半=音量
                    // Sets the gesture's origin to the DOWN y, so the travel already spent passing
                    // the 36 px threshold counts toward the change.
                    gestureBaseY = downY;
                    if (gesture == 1) {
                        startBright = curBrightness();
                    } else {
                        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
                        maxVol = am == null ? 15 : am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                        startVol = am == null ? 0 : am.getStreamVolume(AudioManager.STREAM_MUSIC);
                    }
                }
                // Values are absolute from the starting level, not added step by step, so moving
                // back to the start point restores the starting level.
                if (gesture != 0) {
                    // 上滑增大：以 85% 屏高为标尺
                    float frac = (gestureBaseY - e.getY()) / (h * 0.85f);
                    // Upward travel as a fraction of 85% of the height: with h = 2000, DOWN at y =
                    // 1500 and the finger at y = 650, frac = 850 / 1700 = 0.5.
                    if (gesture == 1) {
                        // Brightness 0.4 plus frac 0.5 gives 0.9; the floor of 0.05 keeps the
                        // screen from going fully dark.
                        float b = Math.max(0.05f, Math.min(1f, startBright + frac));
                        setBrightness(b);
                        showTip("亮度 " + Math.round(b * 100) + "%");
                    } else {
                        // Volume scales frac by the stream maximum: startVol 5, maxVol 15, frac
                        // 0.5 gives round(12.5) = 13, then the value is clamped to 0..maxVol.
                        int v = Math.round(startVol + maxVol * frac);
                        v = Math.max(0, Math.min(maxVol, v));
                        try {
                            AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
                            if (am != null) am.setStreamVolume(AudioManager.STREAM_MUSIC, v, 0);
                        } catch (Throwable ignored) {}
                        // Shown as a percentage of the maximum; Math.max(1, ...) avoids dividing
                        // by zero if the stream reports a maximum of 0.
                        int pct = Math.round(v * 100f / Math.max(1, maxVol));
                        showTip("音量 " + pct + "%");
                    }
                    return true; // 吃掉这段滑动，别让网页滚
                }
                // 其它情况放行（点击走原逻辑）
                return super.dispatchTouchEvent(e);
            }
            // A claimed back swipe that has since turned vertical still reaches here, so it stays
            // hidden from the page.
            if (consumed) return true; // 已开始返回：这段滑动别泄到网页
        } else if (act == MotionEvent.ACTION_UP) {
            // The brightness or volume set during the gesture is left in place on release; the
            // brightness override is cleared only when the page calls setPlaying(false).
            if (gesture != 0) { gesture = 0; hideTipSoon(); return true; } // 松手就记住
            if (swipeEdge != 0) {
                // Final displacement is measured from the DOWN point.
                float dx = e.getX() - downX;
                float dy = Math.abs(e.getY() - downY);
                // didDrag covers any claimed swipe or one longer than 24 dp, and only picks which
                // tip is shown when the swipe does not go back.
                boolean didDrag = consumed || Math.abs(dx) > dp(PULLBACK_MIN);
                // Going back needs more than 84 dp of inward travel with under 130 px of vertical
                // drift: at density 3, a left-edge swipe of dx = +300 px passes (84 dp = 252 px),
                // while dx = -300 px from the left edge fails the direction test.
                boolean doBack = Math.abs(dx) > dp(PULLBACK_DO) && dy < 130
                        && ((swipeEdge == 1 && dx > 0) || (swipeEdge == 2 && dx < 0));
                // Edge state is cleared before acting, so the swipe's outcome is fixed here and
                // later events start from a clean state.
                swipeEdge = 0; consumed = false; edgeDir = 0;
                if (doBack) {
                    hideTipSoon();
                    handleBack();
                    return true;
                }
                // A drag that went too short or the wrong way shows a 1.6 s hint and still hides
                // the UP from the page, so it does not click anything.
                if (didDrag) {
                    String arr = (dx > 0) ? "→" : "←";
                    showTipLong("再往中间滑远一点，松手就返回上一页 " + arr, 1600);
                    return true;
                }
                // A plain tap that started in an edge zone falls through to the page as a normal
                // click.
                hideTipSoon();
            }
            // 已开始返回的手势不再触发点击：补吞 UP，避免拖出松手残留滚动/按钮点击
            if (consumed) { consumed = false; hideTipSoon(); return true; }
        } else if (act == MotionEvent.ACTION_CANCEL) {
            // CANCEL drops every gesture, and the tip fades out shortly after.
            swipeEdge = 0; gesture = 0; consumed = false; edgeDir = 0; hideTipSoon();
        }
        return super.dispatchTouchEvent(e);
    }

    /**
     * Shared by the back key, onBackPressed and edge swipes. The page decides first:
     * evaluateJavascript reports the result as JSON, so only a literal true from ktbBack yields
     * "true", and a missing function gives "false". An unhandled press at t = 0 sets the count to
     * 1 and shows a hint, a second press at t = 1000 ms brings it to 2 and finishes, and a press
     * more than 1600 ms after the last one starts the count over at 1.
     */
    private void handleBack() {
        // 返回：先交给网页尝试退出面板/菜单/全屏；没发生退出才按“双击返回”真正退出APP
        // evaluateJavascript 是异步回调，必须放进回调里再判定，不能放在 if 外面
        if (web == null) { finish(); return; }
        try {
            // The callback runs later on the UI thread, so the count is changed only once the
            // page's answer is known.
            web.evaluateJavascript("(window.ktbBack?window.ktbBack():false)", new ValueCallback<String>() {
                @Override public void onReceiveValue(String value) {
                    boolean handled = "true".equals(value);
                    if (handled) { return; } // 软返回触发了(关面板/回默认页/退全屏)，这键只处理页面
                    // 确实要退出APP了：进入双击计数（两次确认，防误触）
                    long now = System.currentTimeMillis();
                    // The window is measured from the previous unhandled press, not from the first
                    // one.
                    if (now - lastBackDown < BACK_WIN_MS) fastBackCount++;
                    else fastBackCount = 1;
                    lastBackDown = now;
                    // The count is reset before finishing so a leftover value cannot carry over.
                    if (fastBackCount >= 2) { fastBackCount = 0; finish(); }
                    else showTipLong("再按一次返回键，就退出「看听吧」", 1500);
                }
            });
        } catch (Throwable t) {
            // If the script cannot be sent, the press closes the activity at once, without the
            // two-press check.
            finish();
        }
    }

    /**
     * Routes the system back action through the same page-first logic as the back key.
     */
    @Override
    public void onBackPressed() { handleBack(); }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 手机端也支持 D-pad(外接键盘/车机遥控),转发给 ktbNav;
        // 返回键交给 handleBack 统一处理
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Consumed here, so the default back handling never runs on its own.
            handleBack();
            return true;
        }
        // The menu key reopens the connect dialog without the first-launch wording.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            openConnectDialog();
            return true;
        }

        // D-pad UP/DOWN/LEFT/RIGHT → web ktbNav
        if ((keyCode == KeyEvent.KEYCODE_DPAD_UP
                || keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                || keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) && web != null) {
            // The page receives the direction as a quoted string, for example ktbNav('left'); the
            // call does nothing if the page defines no ktbNav.
            String d = (keyCode == KeyEvent.KEYCODE_DPAD_UP) ? "up" :
                       (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) ? "down" :
                       (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) ? "left" : "right";
            web.evaluateJavascript(
                "(window.ktbNav?window.ktbNav('" + d + "'):false)", null);
            return true;
        }

        // 确认键 → ktbActivate
        if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                || keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_BUTTON_A
                || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) && web != null) {
            // Center, Enter, gamepad A and numpad Enter all map to ktbActivate, and the key is
            // consumed whether or not the page handles it.
            web.evaluateJavascript(
                    "(window.ktbActivate?window.ktbActivate():false)", null);
            return true;
        }

        // Keys not handled above get the Activity's default behaviour.
        return super.onKeyDown(keyCode, event);
    }

    // ===== 亮度 / 提示 =====
    private float curBrightness() {
        // A negative window brightness means the window follows the system setting, so the system
        // value on its 0..255 scale is read instead: 128 gives about 0.502.
        float b = getWindow().getAttributes().screenBrightness;
        if (b < 0f) {
            b = 0.5f;
            try { b = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS) / 255f; } catch (Throwable ignored) {}
        }
        // Near-zero readings become 0.5, so a gesture never starts from an almost black level; if
        // the system value cannot be read, 0.5 is used too.
        if (b <= 0.02f) b = 0.5f;
        return Math.min(1f, b);
    }
    /**
     * Changes only this window's brightness, not the system setting; setting -1 (as setPlaying
     * does) hands control back to the system.
     */
    private void setBrightness(float v) {
        try {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.screenBrightness = v;
            getWindow().setAttributes(lp);
        } catch (Throwable ignored) {}
    }
    /**
     * Each call starts the pop-in over from alpha 0 and 92% scale and pushes the auto-hide back to
     * 1.2 s, so repeated MOVE events keep one tip on screen while the gesture lasts.
     */
    private void showTip(String txt) {
        if (tip == null) return;
        tip.setText(txt);
        tip.animate().cancel();
        tip.setVisibility(View.VISIBLE);
        tip.setAlpha(0f); tip.setScaleX(0.92f); tip.setScaleY(0.92f);
        tip.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(150).start();
        // Removing the pending hide first makes the newest call's timeout win.
        ui.removeCallbacks(hideTipR);
        ui.postDelayed(hideTipR, 1200);
    }
    /**
     * Same as showTip with a slightly larger pop-in and a timeout chosen by the caller, used for
     * hints that need longer to read.
     */
    private void showTipLong(String txt, long ms) {
        if (tip == null) return;
        tip.setText(txt);
        tip.animate().cancel();
        tip.setVisibility(View.VISIBLE);
        tip.setAlpha(0f); tip.setScaleX(0.86f); tip.setScaleY(0.86f);
        tip.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(190).start();
        ui.removeCallbacks(hideTipR);
        ui.postDelayed(hideTipR, ms);
    }
    /**
     * Replaces whatever hide was pending with one 700 ms from now, so a tip from a finished
     * gesture stays briefly.
     */
    private void hideTipSoon() {
        ui.removeCallbacks(hideTipR);
        ui.postDelayed(hideTipR, 700);
    }

    // ===== 连接对话框 =====
    private void openConnectDialog() { openConnectDialog(false); }

    /** 按钮:焦点(方向键/遥控)或按下 = 暖橙填充 + 白描边(放大),否则暖米底 */
    private TextView optBtn(String label) {
        // Builds the dialog's buttons, which must work both by touch and by D-pad focus.
        TextView b = new TextView(this);
        b.setText(label);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        b.setGravity(Gravity.CENTER);
        int p = dp(12);
        b.setPadding(p, p, p, p);
        b.setFocusable(true);
        b.setClickable(true);
        b.setFocusableInTouchMode(true);

        android.graphics.drawable.GradientDrawable on = new android.graphics.drawable.GradientDrawable();
        on.setColor(0xFFFF7A45);
        on.setCornerRadius(dp(14));
        on.setStroke(dp(3), 0xFFFFFFFF);

        android.graphics.drawable.GradientDrawable off = new android.graphics.drawable.GradientDrawable();
        off.setColor(0xFFEDE7DC);
        off.setCornerRadius(dp(14));
        off.setStroke(dp(1), 0xFFD8CCBC);

        // A StateListDrawable uses the first entry that matches, so focused and pressed both get
        // the orange style, and the empty state set must come last because it matches every state.
        android.graphics.drawable.StateListDrawable bg = new android.graphics.drawable.StateListDrawable();
        bg.addState(new int[]{android.R.attr.state_focused}, on);
        bg.addState(new int[]{android.R.attr.state_pressed}, on);
        bg.addState(new int[]{}, off);
        b.setBackground(bg);

        android.content.res.ColorStateList tc = new android.content.res.ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_focused},
                        new int[]{android.R.attr.state_pressed},
                        new int[]{}
                },
                new int[]{0xFFFFFFFF, 0xFFFFFFFF, 0xFF1F2937});
        b.setTextColor(tc);

        // A focused button also grows to 108% and lifts by 8 dp, making the D-pad position easy to
        // see.
        b.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean has) {
                v.animate().scaleX(has ? 1.08f : 1.0f)
                        .scaleY(has ? 1.08f : 1.0f)
                        .translationZ(has ? dp(8) : 0)
                        .setDuration(150).start();
            }
        });
        return b;
    }

    /** 按钮行布局参数 */
    private LinearLayout.LayoutParams btnLp() {
        // Full-width buttons with 8 dp between rows.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(8);
        return lp;
    }

    /** 连接到给定地址并关闭对话框 */
    private void connectTo(String u) {
        if (!u.startsWith("http://") && !u.startsWith("https://")) {
            u = "http://" + u;
        }
        // The address is saved before the page loads, so isOwnPage already accepts links to the
        // new host during the first navigation.
        sp.edit().putString(KEY_URL, u).apply();
        // 切地址前先收起键盘
        try { hideKeyboard(web); } catch (Throwable ignored) {}
        // Closing the dialog here covers both the manual button and a successful automatic scan.
        if (dlg != null && dlg.isShowing()) dlg.dismiss();
        web.loadUrl(u);
    }

    // 简化的手机连接对话框：
    // 自动查找同WiFi → 没找到才手填地址（菜单键也能进来）
    private void openConnectDialog(boolean firstTime) {
        // Only one connect dialog can be open at a time, and none is built once the activity is
        // finishing.
        if (dlg != null && dlg.isShowing()) return;
        // Showing a dialog on a finishing activity would attach a window it no longer owns.
        if (isFinishing()) return;

        int pad = dp(18);
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(pad, pad, pad, pad);
        box.setBackgroundColor(0xFFFBF8F1);

        TextView title = new TextView(this);
        // firstTime is true when the dialog opens because the current page failed to load; opening
        // it from onCreate or the menu key passes false.
        title.setText(firstTime
                ? "还没连上电脑上的看听吧"
                : "连接电脑上的看听吧");
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        title.setTextColor(0xFF1F2937);
        box.addView(title);

        TextView hint = new TextView(this);
        hint.setText("地址不用你填。只要电脑和这台设备连同一个 WiFi、电脑上开着「看听吧」，\n"
                + "选「自动查找」就行，找到会直接连上。");
        hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        hint.setTextColor(0xFF6B7280);
        hint.setPadding(0, dp(8), 0, dp(14));
        box.addView(hint);

        // 主入口：自动查找（扫到就连）
        final TextView scan = optBtn("自动查找（找到就直接连）");
        // The cancel label changes to an exit label on first launch because cancelling there can
        // also close the activity.
        final TextView ok   = optBtn("用下面手动填的地址连接");
        final TextView cancel = optBtn(firstTime ? "退出" : "取消");

        box.addView(scan, btnLp());
        box.addView(ok, btnLp());
        box.addView(cancel, btnLp());

        // 地址框：预填已存地址，仅作为「自动找不到」时的兜底；高级选项文案点出来
        TextView manual = new TextView(this);
        manual.setText("找不到？在下面填电脑的地址（高级选项）");
        manual.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        manual.setTextColor(0xFF9CA3AF);
        manual.setPadding(0, dp(16), 0, dp(4));
        box.addView(manual);

        final EditText input = new EditText(this);
        // Pre-filled with the saved address, or DEF_URL, so a small edit is enough.
        String cur = sp.getString(KEY_URL, DEF_URL);
        input.setText(cur);
        // 获得焦点或点击时都全选，方便直接改
        input.setSingleLine(true);
        // Selecting all on focus means typing replaces the whole address instead of inserting into
        // it.
        input.setSelectAllOnFocus(true);
        input.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                try { input.setSelection(0, input.getText().length()); } catch (Throwable ignored) {}
            }
        });
        input.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
        input.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        input.setHint("http://192.168.1.5:8765");
        box.addView(input);

        ScrollView sv = new ScrollView(this);
        sv.addView(box);

        // Not cancelable, so back or tapping outside cannot close it; only the buttons or a
        // successful connectTo dismiss it.
        dlg = new AlertDialog.Builder(this)
                .setView(sv)
                .setCancelable(false)
                .create();
        // 白色对话框背景
        if (dlg.getWindow() != null) {
            dlg.getWindow().setBackgroundDrawableResource(android.R.color.white);
        }
        // Shown before the listeners are attached; this works because no clicks can be handled
        // before this method returns.
        dlg.show();

        // ===== 自动查找（手机端）=====
        scan.setOnClickListener(new View.OnClickListener() {
            // The EditText and the scan button are passed along so the scan can fill in a result
            // and restore the button's label.
            @Override public void onClick(View v) { scanLan(input, scan); }
        });
        ok.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The text is only trimmed; connectTo adds a scheme but does no other validation.
                String u = input.getText().toString().trim();
                if (u.isEmpty()) {
                    Toast.makeText(MainActivity.this, "请先点「自动查找」，或手动填地址", Toast.LENGTH_SHORT).show();
                    return;
                }
                connectTo(u);
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                dlg.dismiss();
                // On a first-time dialog, cancelling also closes the activity if the WebView has
                // never had a URL; otherwise it only dismisses.
                if (firstTime && web.getUrl() == null) finish();
            }
        });

        // 第一次进没填地址 → 直接开自动查找，别让用户自己点
        scan.requestFocus();
        // The 400 ms delay lets the dialog finish showing before the click starts a scan.
        if (firstTime) {
            ui.postDelayed(new Runnable() { public void run() {
                try { scan.performClick(); } catch (Throwable ignored) {}
            } }, 400);
        }
    }

    /** 扫描本地子网 :8765，认出看听吧 -> 填入地址，连上有一台就直接连 */
    private void scanLan(final EditText input, final TextView scan) {
        // The button stays disabled until the scan's result is posted back, so a second tap cannot
        // start another scan while one runs.
        scan.setClickable(false);
        scan.setAlpha(0.6f);
        scan.setText("正在查找…");
        Toast.makeText(this, "正在同一个 WiFi 里找电脑…", Toast.LENGTH_SHORT).show();
        // Network probing runs off the UI thread; every view change happens in ui.post.
        new Thread(new Runnable() { public void run() {
            // No usable IPv4 interface means no subnet to scan, so the button is restored and the
            // user is told there is no WiFi.
            String prefix = localPrefix();
            if (prefix == null) {
                ui.post(new Runnable() { public void run() {
                    scan.setClickable(true); scan.setAlpha(1f); scan.setText("自动查找（找到就直接连）");
                    Toast.makeText(MainActivity.this, "这台设备好像没连 WiFi", Toast.LENGTH_LONG).show();
                } });
                return;
            }
            // 56 worker threads probe 254 hosts; each probe is bounded by a 220 ms connect plus up
            // to about 900 ms of reading, so the whole sweep takes about five rounds.
            final ExecutorService pool = Executors.newFixedThreadPool(56);
            // The latch counts one per host, 1 through 254, and every task counts down even when
            // its probe fails.
            final CountDownLatch latch = new CountDownLatch(254);
            final AtomicBoolean found = new AtomicBoolean(false);
            final String[] hit = new String[1];
            // Host numbers 1..254 skip the network (.0) and broadcast (.255) addresses of a /24.
            for (int i = 1; i <= 254; i++) {
                final String ip = prefix + i;
                pool.submit(new Runnable() { public void run() {
                    try {
                        // Once a host has matched, the remaining tasks skip their probe and only
                        // count down.
                        if (!found.get() && isIxmeLix(ip)) {
                            // compareAndSet lets only the first matching host write hit[0], even
                            // if several servers answer at once.
                            if (found.compareAndSet(false, true)) hit[0] = "http://" + ip + ":8765";
                        }
                    } catch (Throwable ignored) {}
                    // Each task counts down after its try-catch, so a failing probe still counts
                    // toward the latch.
                    latch.countDown();
                } });
            }
            // Waits at most 9 seconds; when the sweep takes longer, whatever was found by then is
            // used.
            try { latch.await(9, TimeUnit.SECONDS); } catch (InterruptedException ignored) {}
            // shutdownNow interrupts probes still running and drops queued ones after the wait.
            pool.shutdownNow();
            // Results are applied on the UI thread, where the button is restored in every case.
            ui.post(new Runnable() { public void run() {
                scan.setClickable(true); scan.setAlpha(1f); scan.setText("自动查找（找到就直接连）");
                if (hit[0] != null) {
                    input.setText(hit[0]);
                    Toast.makeText(MainActivity.this, "找到了：" + hit[0], Toast.LENGTH_LONG).show();
                    // A hit connects at once, which also dismisses the dialog.
                    connectTo(hit[0]);   // 找到即直接连，不用再点确定
                } else {
                    Toast.makeText(MainActivity.this,
                            "没找到。确认电脑上的「看听吧」已经打开，再在下面手动填地址",
                            Toast.LENGTH_LONG).show();
                }
            } });
        } }).start();
    }

    /** 取本机 IPv4 前3段（如 "192.168.1."），过滤移动网/虚拟接口 */
    private String localPrefix() {
        try {
            Enumeration<NetworkInterface> ifs = NetworkInterface.getNetworkInterfaces();
            // Interfaces are checked in the order the system lists them, and the first match wins.
            for (NetworkInterface nif : Collections.list(ifs)) {
                // Interfaces that are down or loopback cannot reach other hosts.
                if (!nif.isUp() || nif.isLoopback()) continue;
                String iname = nif.getName() == null ? "" : nif.getName().toLowerCase();
                // Names starting with rmnet, tun or dummy are skipped so that a mobile-data, VPN
                // or dummy interface does not pick the subnet.
                if (iname.startsWith("rmnet") || iname.startsWith("tun") || iname.startsWith("dummy")) continue;
                for (InetAddress a : Collections.list(nif.getInetAddresses())) {
                    // IPv6 addresses are skipped because the prefix logic splits on dots.
                    if (a instanceof Inet4Address && !a.isLoopbackAddress()) {
                        String ip = a.getHostAddress();
                        int last = ip.lastIndexOf('.');
                        if (last > 0) return ip.substring(0, last + 1);
                    }
                }
            }
        } catch (Throwable ignored) {}
        // null tells scanLan there is no usable network.
        return null;
    }

    /** 判断这个 IP 的 8765 端口是不是看听吧：回包 200 且含「看听吧」 */
    private boolean isIxmeLix(String ip) {
        // Returns true only when port 8765 answers an HTTP GET for / with a success response whose
        // page contains the product's marker text; any error, including a timeout, returns false.
        Socket s = null;
        try {
            s = new Socket();
            // A short connect timeout keeps hosts that do not answer from tying up a worker.
            s.connect(new InetSocketAddress(ip, 8765), 220);
            // Each read may block for up to 700 ms; the loop below adds an overall 900 ms budget.
            s.setSoTimeout(700);
            OutputStream os = s.getOutputStream();
            // Connection: close asks the server to end the stream after the response, so a read
            // returns -1 instead of waiting on a kept-alive socket.
            os.write("GET / HTTP/1.1\r\nHost: ktb\r\nConnection: close\r\n\r\n".getBytes("UTF-8"));
            os.flush();
            InputStream is = s.getInputStream();
            StringBuilder sb = new StringBuilder();
            byte[] buf = new byte[4096];
            // Reading stops after 900 ms, 12000 characters, end of stream, or once the head has
            // been seen.
            long until = System.currentTimeMillis() + 900;
            while (System.currentTimeMillis() < until && sb.length() < 12000) {
                int n = is.read(buf);
                if (n <= 0) break;
                // 逐字节先存（ISO-8859-1 一一对应），收完再整体按 UTF-8 解，免得多字节字被读断
                sb.append(new String(buf, 0, n, "ISO-8859-1"));
                // The marker is expected inside the head, so reading stops once the head has
                // closed.
                if (sb.indexOf("</head>") > 0) break;
            }
            // Each ISO-8859-1 character holds exactly one byte, so converting back to bytes and
            // decoding as UTF-8 rebuilds multi-byte characters that were split across reads.
            String r = new String(sb.toString().getBytes("ISO-8859-1"), "UTF-8");
            // The status check only requires an HTTP/1.x status line and "200" somewhere in the
            // text, and the marker text must also appear.
            return r.startsWith("HTTP/1.") && r.contains("200")
                    && r.contains("看听吧");
        } catch (Throwable ignored) {
            return false;
        } finally {
            try { if (s != null) s.close(); } catch (Throwable ignored) {}
        }
    }

    /**
     * The cast truncates: 36 dp at density 2.75 is 99.0 px, and 8 dp at 2.625 is 21 px, not 21.
     */
    private int dp(int dp) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * Uses the given view's window token; here it is the WebView, which shares the window with the
     * focused field.
     */
    private void hideKeyboard(View v) {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        } catch (Throwable ignored) {}
    }

    // 开启后台播放时要捕获：页面里在播什么、进度多少
    private String lastAudioSrc = "";
    /**
     * Set by reportAudio on the bridge thread and read by startBgAudio.
     */
    private String lastAudioTitle = "";
    private long lastAudioPos = 0;
    private boolean lastAudioPlaying = false;
    private boolean lastAudioOnly = false;

    // 离开前台：后台服务在播就不动；开了后台续播只占住音频焦点，没开才暂停 WebView。
    @Override
    protected void onPause() {
        // Chooses one of three paths when leaving the foreground: the active service keeps playing
        // on its own, the background-play setting keeps the WebView running, or the WebView is
        // paused.
        super.onPause();
        if (web == null) return;
        // While the service is playing, the WebView is left running.
        if (AudioBgService.isActive()) { return; }
        // bg_play defaults to true, so the WebView keeps running in the background unless the page
        // has switched the setting off.
        if (bgPlayOn()) {
            keepAudioFocus();
        } else {
            web.onPause(); // 没开后台续播：按原生 WebView 行为暂停
        }
    }

    /** 申请一次音频焦点，不调 WebView 的 onPause，让页面里的播放继续 */
    private void keepAudioFocus() {
        // Uses AudioFocusRequest, which is available only from API 26; on failure nothing happens
        // and the WebView simply keeps running.
        try {
            AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (am == null) return;
            android.media.AudioAttributes attrs = new android.media.AudioAttributes.Builder()
                    .setUsage(android.media.AudioAttributes.USAGE_MEDIA)
                    .setContentType(android.media.AudioAttributes.CONTENT_TYPE_MUSIC).build();
            android.media.AudioFocusRequest req = new android.media.AudioFocusRequest.Builder(
                    android.media.AudioManager.AUDIOFOCUS_GAIN).setAudioAttributes(attrs).build();
            // Requested without a focus-change listener, and the result is ignored.
            am.requestAudioFocus(req);
        } catch (Throwable ignored) {}
    }

    @Override
    protected void onDestroy() {
        // 销毁时停掉后台音频（只在转页前就 finish 的入口不算：它从没接管过播放）
        if (web != null) stopBgAudio();
        // Stops the 500 ms pump, which would otherwise keep posting and keep this activity
        // referenced after destruction.
        ui.removeCallbacks(audioPump);
        // Cleared only if this instance is still the registered host, so a newer MainActivity's
        // registration is not wiped.
        if (AudioBgService.host == this) AudioBgService.host = null;
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (web != null) {
            // Balances the web.onPause from onPause when background play was off.
            web.onResume();
            // resumeTimers applies to every WebView in the process.
            web.resumeTimers();
        }
        // 回前台时后台服务还在
        if (AudioBgService.isActive()) {
            // Auto-resume happens only when playback has stopped without reaching the end and
            // without a user pause, for example after a call took focus away.
            if (!AudioBgService.isPlaying() && !AudioBgService.isEnded()
                    && !AudioBgService.isUserPaused()) {
                // 用户是播着被打断的，回前台自动续播；用户主动暂停过就别自动播
                audioCmd(AudioBgService.ACTION_RESUME);
            }
            return;
        }
    }
    /**
     * A missing network, or a disconnected one, gives false; if the check itself fails it gives
     * true, so that failure never blocks a caller.
     */
    private boolean hasNet() {
        try {
            android.net.ConnectivityManager cm =
                (android.net.ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            android.net.NetworkInfo ni = cm == null ? null : cm.getActiveNetworkInfo();
            return ni != null && ni.isConnected();
        } catch (Throwable t) { return true; }
    }

    /**
     * Reads the setting with true as the default when the key has never been written.
     */
    private boolean bgPlayOn() {
        return sp.getBoolean("bg_play", true);
    }

    /** 给后台音频服务下指令（pause/resume/next/prev/toggle/stop） */
    private void audioCmd(final String action) {
        // Posted so that bridge calls from the WebView thread start the service from the main
        // thread; the action string selects the command inside AudioBgService.
        ui.post(new Runnable() { public void run() {
            try {
                Intent i = new Intent(MainActivity.this, AudioBgService.class);
                i.setAction(action);
                startService(i);
            } catch (Throwable ignored) {}
        } });
    }

    /**
     * 把在线音频缓存到本地：成功返回 file:// 路径，失败返回原地址。
     * 缓存放 app 缓存目录，按 url 哈希命名；同曲二次直接用本地文件。
     */
    private String cacheAudio(String remote) {
        // Downloads on the calling thread and falls back to the original URL on any failure, so
        // callers always get something playable.
        try {
            // The file name is the hex hashCode of the URL plus .m4a, so the same URL always maps
            // to the same file.
            String key = Integer.toHexString(remote.hashCode()) + ".m4a";
            java.io.File dir = new java.io.File(getCacheDir(), "audio");
            // If the cache folder cannot be created, the remote URL is used instead.
            if (!dir.exists()) { if (!dir.mkdirs()) return remote; }
            java.io.File out = new java.io.File(dir, key);
            // A cached file of 4096 bytes or less is treated as not cached and downloaded again.
            if (out.exists() && out.length() > 4096) {
                return "file://" + out.getAbsolutePath();
            }
            // The download goes to a .tmp file and becomes the real name only after it finishes,
            // so a half-written file is never served as a cache hit.
            java.io.File tmp = new java.io.File(dir, key + ".tmp");
            java.net.HttpURLConnection c = (java.net.HttpURLConnection)
                new java.net.URL(remote).openConnection();
            c.setConnectTimeout(8000); c.setReadTimeout(30000);
            c.setRequestProperty("Accept", "*/*");
            // try-with-resources closes both streams even when the copy fails; on an IOException
            // the partial .tmp is deleted before the error reaches the outer catch.
            try (java.io.InputStream in = c.getInputStream(); java.io.FileOutputStream fo = new java.io.FileOutputStream(tmp)) {
                byte[] buf = new byte[8192]; int n; long total = 0;
                while ((n = in.read(buf)) > 0) {
                    fo.write(buf, 0, n); total += n;
                    // The copy stops after 300 MiB (314,572,800 bytes).
                    if (total > 300L * 1024 * 1024) break; // 防超大流拖死
                }
            } catch (java.io.IOException e) { tmp.delete(); throw e; }
            // Results of 4096 bytes or less count as failed downloads.
            if (tmp.length() > 4096) {
                if (out.exists()) out.delete();
                // A failed rename falls through to deleting the .tmp and returning the remote URL.
                if (tmp.renameTo(out)) {
                    trimAudioCache(dir);
                    return "file://" + out.getAbsolutePath();
                }
            }
            tmp.delete();
        } catch (Throwable ignored) {}
        // Reached on every failure path.
        return remote;
    }

    /** 音频缓存只留最近 ~30 首，防占满空间 */
    private void trimAudioCache(java.io.File dir) {
        // Keeps at most 30 entries in the audio cache folder by deleting the oldest .m4a files
        // first.
        try {
            java.io.File[] fs = dir.listFiles();
            // The count includes any .tmp files, but only .m4a files are deleted below.
            if (fs == null || fs.length <= 30) return;
            // Sorts oldest first by last-modified time, so the deletion loop starts with the
            // oldest files.
            java.util.Arrays.sort(fs, new java.util.Comparator<java.io.File>() {
                public int compare(java.io.File a, java.io.File b) {
                    return Long.compare(a.lastModified(), b.lastModified());
                }
            });
            // With 33 files, indices 0..2, the three oldest, are candidates; a candidate that is a
            // .tmp is kept, so the folder can end up with more than 30 files.
            for (int i = 0; i < fs.length - 30; i++) {
                if (fs[i].getName().endsWith(".m4a")) fs[i].delete();
            }
        } catch (Throwable ignored) {}
    }

    /** 按页面上报的音频拉起后台播放 */
    private void startBgAudio() {
        // Nothing is started until the page has reported a source through reportAudio.
        if (lastAudioSrc.isEmpty()) return;
        try {
            Intent i = new Intent(this, AudioBgService.class);
            i.setAction(AudioBgService.ACTION_START);
            i.putExtra("src", lastAudioSrc);
            i.putExtra("title", lastAudioTitle);
            // The position is clamped to zero or more and narrowed to int, since the service reads
            // an int extra.
            i.putExtra("pos", (int) Math.max(0, lastAudioPos));
            // Started as a foreground service so it can keep running after the app leaves the
            // screen.
            startForegroundService(i);
        } catch (Throwable ignored) {}
    }

    /** 后台音频当前位置 */
    private int bgCurrentPos() { return AudioBgService.currentPos(); }

    /** 停掉后台音频并取消通知 */
    private void stopBgAudio() {
        // Sends the stop action to the service, then separately removes this activity's own
        // notification id.
        try {
            Intent i = new Intent(this, AudioBgService.class);
            i.setAction(AudioBgService.ACTION_STOP);
            startService(i);
        } catch (Throwable ignored) {}
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) nm.cancel(BG_NOTIF_ID);
        } catch (Throwable ignored) {}
    }

    // 通知渠道 + 后台播放通知
    private static final String BG_CH = "ktb_bg_audio";
    /**
     * The id under which showBgNotification posts and stopBgAudio cancels the notification.
     */
    private static final int BG_NOTIF_ID = 8801;
    private MediaPlayer bgPlayer = null;
    private int bgStartPos = 0;
    private String bgSrc = "";
    private String bgTitle = "";

    private void showBgNotification() {
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm == null) return;
            // Creating a channel that already exists changes nothing, so this can run on every
            // call; low importance means the notification makes no sound.
            NotificationChannel ch = new NotificationChannel(BG_CH, "正在播放",
                    NotificationManager.IMPORTANCE_LOW);
            ch.setShowBadge(false);
            // The channel must exist before the notification is posted, or it is not shown on API
            // 26 and later.
            nm.createNotificationChannel(ch);
            // 内容点一下回到 App
            Intent it = new Intent(this, MainActivity.class);
            // REORDER_TO_FRONT brings an existing MainActivity forward instead of creating a new
            // one.
            it.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // FLAG_IMMUTABLE is required for PendingIntents on API 31 and later, and
            // UPDATE_CURRENT refreshes the extras of an existing one.
            int piFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            PendingIntent pi = PendingIntent.getActivity(this, 0, it, piFlags);
            Notification.Builder b = new Notification.Builder(this, BG_CH);
            b.setContentTitle(bgTitle.isEmpty() ? "看听吧" : bgTitle)
             .setContentText("后台播放中 · 点一下回到看听吧")
             .setSmallIcon(android.R.drawable.ic_media_play)
             .setContentIntent(pi)
             .setOngoing(true);
            nm.notify(BG_NOTIF_ID, b.build());
        } catch (Throwable ignored) {}
    }

    /* ===== 把页面 JS 能调的能力暴露给网页 ===== */

    public class NativeBridge {
        /** 页面探测：手机端固定返回 false */
        @JavascriptInterface
        public boolean isTv() {
            return IS_TV;
        }

        /** 页面读：后台播放开关（设置里显示勾选状态） */
        @JavascriptInterface
        public boolean getBgPlay() { return bgPlayOn(); }

        /** 页面写：后台播放开关（可选） */
        @JavascriptInterface
        public void setBgPlay(boolean on) { sp.edit().putBoolean("bg_play", on).apply(); }

        /** 页面要报它播放什么：拿切后台时要放哪条 */
        @JavascriptInterface
        public void reportAudio(String json) {
            // A null argument is parsed as an empty object, so all five fields reset to their
            // defaults.
            try {
                JSONObject o = new JSONObject(json == null ? "{}" : json);
                lastAudioSrc = o.optString("src", "");
                lastAudioTitle = o.optString("title", "");
                // pos is expected in milliseconds, matching the pos extra that startBgAudio sends.
                lastAudioPos = o.optLong("pos", 0);
                lastAudioPlaying = o.optBoolean("playing", false);
                lastAudioOnly = o.optBoolean("audioOnly", false);
            } catch (Throwable ignored) {}
        }

        /** 页面报它播放状态：停止播放时把屏幕亮度交还系统，别沿用手势调的亮度 */
        @JavascriptInterface
        public void setPlaying(boolean on) {
            // Read on the UI thread by dispatchTouchEvent to enable the brightness and volume
            // gestures.
            playing = on;
            // Stopping playback only clears the brightness override; any volume set by a gesture
            // stays.
            if (!on) {
                ui.post(new Runnable() { public void run() {
                    try {
                        WindowManager.LayoutParams lp = getWindow().getAttributes();
                        // -1 removes the window's override so the screen goes back to the system
                        // brightness.
                        lp.screenBrightness = -1f;
                        getWindow().setAttributes(lp);
                    } catch (Throwable ignored) {}
                } });
            }
        }

        /** 打开原生音频页，带上整批列表和当前下标 */
        @JavascriptInterface
        public void openAudio(final String queueJson, final int index) {
            // The queue JSON is passed on unparsed; a null queue becomes an empty array "[]".
            ui.post(new Runnable() { public void run() {
                try {
                    Intent i = new Intent(MainActivity.this, PhoneAudioActivity.class);
                    // PhoneAudioActivity reads the queue and index extras.
                    i.putExtra("queue", queueJson == null ? "[]" : queueJson);
                    i.putExtra("index", index);
                    startActivity(i);
                } catch (Throwable ignored) {}
            } });
        }

        /**
         * A named thread downloads through cacheAudio before the service starts, so the network
         * never runs on the UI thread.
         */
        @JavascriptInterface
        public void playAudio(final String src, final String title, final long posMs) {
            // 在线地址先在网络线程缓存到本地（命中直接回；失败回退原地址），再交给后台服务
            new Thread(new Runnable() { public void run() {
                // Only sources starting with "http" are cached; other sources, such as file or
                // content URIs, go to the service unchanged.
                String local = src == null ? "" : src;
                if (local.startsWith("http")) local = cacheAudio(local);
                final String localSrc = local;
                ui.post(new Runnable() { public void run() {
                    try {
                        Intent i = new Intent(MainActivity.this, AudioBgService.class);
                        i.setAction(AudioBgService.ACTION_START);
                        i.putExtra("src", localSrc);
                        i.putExtra("title", title == null ? "" : title);
                        // Negative positions become 0 before narrowing to int milliseconds.
                        i.putExtra("pos", (int) Math.max(0, posMs));
                        startForegroundService(i);
                    } catch (Throwable ignored) {}
                } });
            } }, "ktb-audio-fetch").start();
        }

        @JavascriptInterface
        public void pauseAudio() { audioCmd(AudioBgService.ACTION_PAUSE); }

        @JavascriptInterface
        public void resumeAudio() { audioCmd(AudioBgService.ACTION_RESUME); }

        @JavascriptInterface
        public void seekAudio(final long posMs) {
            ui.post(new Runnable() { public void run() {
                try {
                    Intent i = new Intent(MainActivity.this, AudioBgService.class);
                    i.setAction(AudioBgService.ACTION_SEEK);
                    // Seeking is a plain startService, not a foreground start, so it expects a
                    // service that is already running.
                    i.putExtra("pos", (int) Math.max(0, posMs));
                    startService(i);
                } catch (Throwable ignored) {}
            } });
        }

        @JavascriptInterface
        public void stopAudio() { audioCmd(AudioBgService.ACTION_STOP); }

        /** 整批列表 + 当前下标喂给后台音频 */
        @JavascriptInterface
        public void setAudioQueue(final String json, final int index, final long posMs) {
            ui.post(new Runnable() { public void run() {
                try {
                    Intent i = new Intent(MainActivity.this, AudioBgService.class);
                    i.setAction(AudioBgService.ACTION_SET_QUEUE);
                    // The JSON is passed unparsed and may be null; index and pos tell the service
                    // where to start in the queue.
                    i.putExtra("queue", json);
                    i.putExtra("index", index);
                    i.putExtra("pos", (int) Math.max(0, posMs));
                    startForegroundService(i);
                } catch (Throwable ignored) {}
            } });
        }

        @JavascriptInterface
        public void nextAudio() { audioCmd(AudioBgService.ACTION_NEXT); }

        @JavascriptInterface
        public void prevAudio() { audioCmd(AudioBgService.ACTION_PREV); }

        @JavascriptInterface
        public void toggleAudio() { audioCmd(AudioBgService.ACTION_TOGGLE); }

        /**
         * The loop flag goes to the service as the boolean extra "loop".
         */
        @JavascriptInterface
        public void setAudioLoop(final boolean on) {
            ui.post(new Runnable() { public void run() {
                try {
                    Intent i = new Intent(MainActivity.this, AudioBgService.class);
                    i.setAction(AudioBgService.ACTION_LOOP);
                    i.putExtra("loop", on);
                    startService(i);
                } catch (Throwable ignored) {}
            } });
        }

        /* ===== 本机离线文件 ===== */

        /** 本机离线服务的本地地址（127.0.0.1:端口）。没起来就返回空串。 */
        @JavascriptInterface
        public String localBase() {
            if (lms == null) return "";
            // start() is called each time to get the current port, and 0 or less means the server
            // did not start.
            int p = lms.start();
            return p > 0 ? ("http://127.0.0.1:" + p) : "";
        }

        /** 弹出系统目录选择器，让用户指定一个本地文件夹（持久授权后本机直接播） */
        @JavascriptInterface
        public void pickLocalFolder() {
            // Posted because starting an activity for a result must happen on the main thread.
            ui.post(new Runnable() { public void run() {
                try {
                    Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                    // The persistable grant flag is needed so scanLocalTree can take a lasting
                    // read permission on the chosen tree.
                    i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                    // The result comes back through onActivityResult with REQ_LOCAL_DIR.
                    startActivityForResult(i, REQ_LOCAL_DIR);
                } catch (Throwable t) {
                    Toast.makeText(MainActivity.this, "这台设备不支持选文件夹", Toast.LENGTH_SHORT).show();
                }
            } });
        }
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // A cancelled picker, another request code or a missing URI is ignored without a message.
        if (req != REQ_LOCAL_DIR || res != RESULT_OK || data == null || data.getData() == null) return;
        // Runs on the UI thread; the tree walk itself moves to a background thread.
        scanLocalTree(data.getData());
    }

    /** 递归扫描用户选的本地目录树，收集可播放文件，注册到本机服务，再把清单回喂给页面。
     *  用 DocumentsContract 查子项递归，出错就停在当前层、绝不闪退。 */
    private void scanLocalTree(final Uri tree) {
        // Takes a lasting read grant so the server can still open the URIs after a restart; if
        // this fails, the scan still runs with the current grant.
        try {
            // 持久授权:退出/重启后 Cursor 仍能读
            getContentResolver().takePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (Throwable ignored) {}
        // The root document id of the chosen tree is where the walk starts.
        final String rid;
        try {
            // If the URI is not a tree URI this throws and the user sees a toast instead of a
            // scan.
            rid = DocumentsContract.getTreeDocumentId(tree);
        } catch (Throwable t) {
            Toast.makeText(this, "读不到这个文件夹", Toast.LENGTH_SHORT).show();
            return;
        }
        // ContentResolver queries run off the UI thread, and the results go back through ui.post.
        new Thread(new Runnable() { public void run() {
            final java.util.ArrayList<Uri> found = new java.util.ArrayList<Uri>();
            final java.util.ArrayList<String> fnames = new java.util.ArrayList<String>();
            // Fills both lists in step, so index i in found matches index i in fnames.
            walkTree(tree, rid, found, fnames, 0);
            // publishLocal changes shared fields and the WebView, so it runs on the UI thread.
            ui.post(new Runnable() { public void run() {
                publishLocal(found, fnames);
            } });
        } }).start();
    }

    /**
     * Depth-first walk that adds matching files to out and their names to outNames; a directory is
     * fully explored as soon as it is met, before its later siblings.
     */
    private void walkTree(Uri tree, String parentDocId, java.util.ArrayList<Uri> out,
                          java.util.ArrayList<String> outNames, int depth) {
        // depth 0 is the chosen folder, so files up to six levels below it are included; the walk
        // stops once more than 800 files are collected.
        if (depth > 6 || out.size() > 800) return;
        // Child listing is per directory through the tree URI, which is all the granted permission
        // covers.
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, parentDocId);
        Cursor c = null;
        try {
            // The column order here fixes the indexes 0, 1 and 2 read below.
            c = getContentResolver().query(children, new String[]{
                    DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                    DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                    DocumentsContract.Document.COLUMN_MIME_TYPE
            }, null, null, null);
            // A null cursor means the provider could not list this folder, and the folder is
            // skipped.
            if (c == null) return;
            while (c.moveToNext()) {
                String did  = c.getString(0);
                String name = c.getString(1);
                String mime = c.getString(2);
                // Directories are detected by MIME type alone, never by name.
                if (DocumentsContract.Document.MIME_TYPE_DIR.equals(mime)) {
                    walkTree(tree, did, out, outNames, depth + 1);
                } else if (isPlayable(name) || isMediaName(name)) {
                    // A document URI built under the tree, which the local server can open with
                    // the tree's grant.
                    out.add(DocumentsContract.buildDocumentUriUsingTree(tree, did));
                    outNames.add(name == null ? "" : name);
                    // The cap is checked after adding; each level still running above stops only
                    // at its next added file, so the total can end a few entries past 800.
                    if (out.size() > 800) break;
                }
            }
        } catch (Throwable ignored) {
        } finally {
            // Each level closes its own cursor, even after an exception.
            if (c != null) c.close();
        }
    }

    /**
     * Matches the video and audio extensions listed, ignoring case.
     */
    private static boolean isPlayable(String n) {
        if (n == null) return false;
        // toLowerCase uses the default locale.
        String l = n.toLowerCase();
        return l.endsWith(".mp4") || l.endsWith(".m4v") || l.endsWith(".webm") || l.endsWith(".mkv")
            || l.endsWith(".avi") || l.endsWith(".mov")
            || l.endsWith(".mp3") || l.endsWith(".m4a") || l.endsWith(".aac") || l.endsWith(".wav")
            || l.endsWith(".flac") || l.endsWith(".ogg");
    }

    /**
     * Adds PDF and a few common image types to the playable extensions.
     */
    private static boolean isMediaName(String n) {
        if (n == null) return false;
        String l = n.toLowerCase();
        return isPlayable(l) || l.endsWith(".pdf") || l.endsWith(".jpg") || l.endsWith(".jpeg")
            || l.endsWith(".png") || l.endsWith(".gif") || l.endsWith(".webp");
    }

    /** 把扫到的文件注册进本机服务，并回喂页面一份清单(含本机可播 URL) */
    private void publishLocal(java.util.ArrayList<Uri> found, java.util.ArrayList<String> fnames) {
        // A new scan replaces the previous list instead of adding to it.
        lmUris.clear(); lmUris.addAll(found);
        lmNames.clear(); lmNames.addAll(fnames);
        // Creates the server if none exists yet, so a scan works even when no server was made in
        // onCreate.
        if (lms == null) lms = new LocalMediaServer(this);
        // 0 or less means the server could not start; the page then gets nothing and only a toast
        // shows.
        int port = lms.start();
        if (port <= 0) {
            Toast.makeText(this, "本机播放服务没起来", Toast.LENGTH_SHORT).show();
            return;
        }
        // The server gets the same lists as the URLs built below, so /lm/i serves the document at
        // index i.
        lms.setItems(lmUris, lmNames);
        try {
            JSONArray arr = new JSONArray();
            for (int i = 0; i < lmUris.size(); i++) {
                JSONObject o = new JSONObject();
                o.put("name", lmNames.get(i));
                o.put("url", "http://127.0.0.1:" + port + "/lm/" + i);
                arr.put(o);
            }
            JSONObject payloadObj = new JSONObject();
            // The payload is {"base":...,"items":[{"name":...,"url":...}]}.
            payloadObj.put("base", "http://127.0.0.1:" + port);
            payloadObj.put("items", arr);
            final String payload = payloadObj.toString();
            // publishLocal already runs on the UI thread; the post only delays the page call to
            // the next message.
            ui.post(new Runnable() { public void run() {
                try {
                    // JSONObject.quote turns the payload into a JS string literal, so
                    // ktbLocalFiles receives a JSON string, not an object, and is called only if
                    // the page defines it.
                    web.evaluateJavascript(
                        "(window.ktbLocalFiles&&window.ktbLocalFiles("
                        + JSONObject.quote(payload) + "))", null);
                } catch (Throwable ignored) {}
            } });
        } catch (Throwable ignored) {}
    }
}
