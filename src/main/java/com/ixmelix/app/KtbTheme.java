/*
 * Keeps a persisted three-way display mode, and whenever it resolves to dark, restyles activities
 * from the outside. Lifecycle callbacks set the window and system bar colours, then walk the decor
 * view several times and again on later layouts. Each walk swaps solid background colours and text
 * colours through exact tables, falling back to a luminance rule for neutral greys. install must
 * run once from the Application before any activity starts. The token getters give code that
 * builds views itself the right colour for the current mode.
 */
package com.ixmelix.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import java.util.HashMap;

/**
 * 夜间模式总开关。
 *
 * 做法是不逐页手改：
 *   1. 注册 Application.ActivityLifecycleCallbacks：每个 Activity onCreate / onResume 时切换窗口底与
 *      状态栏/导航栏色，并在几次短延迟后及每次整树 layout 变更时扫描视图树，把硬编码的浅色背景映射成
 *      深色背景、把硬编码的深色字色映射成浅色字色——只动视觉层，不碰业务逻辑。
 *   2. mode 持久化进 SharedPreferences("ktb_ui","mode")；跟随系统时由 Configuration.uiMode 的
 *      夜间位判断。
 */
public final class KtbTheme {
    /**
     * All members are static, so the class is never instantiated.
     */
    private KtbTheme() {}

    // 0=浅色 1=深色 2=跟随系统
    public static final int LIGHT = 0, DARK = 1, AUTO = 2;

    // 深色 token 与对应的浅色 token
    public static final int D_BG = 0xFF141519, D_INK = 0xFFF2EDE6, D_INK2 = 0xFFB9B2A8;
    /**
     * Each D_ token pairs with the L_ token of the same suffix, and the light ones are keys in the
     * tables below; a background of L_SURFACE, for instance, becomes D_SURFACE.
     */
    public static final int D_LINE = 0xFF35353F, D_SOFT = 0xFF3A2A22, D_BG2 = 0xFF1E1E25, D_SURFACE = 0xFF23232C;
    public static final int L_BG = 0xFFFBF8F1, L_INK = 0xFF1F2937, L_INK2 = 0xFF8A7F76;
    public static final int L_LINE = 0xFFEDE6DA, L_SOFT = 0xFFFFF1E8, L_BG2 = 0xFFF1EAE0, L_SURFACE = 0xFFFFFFFF;
    // 主色两侧一致
    public static final int ACCENT = 0xFFFF7A45, ACCENT_PRESS = 0xFFE8613C;

    // 浅色底 → 深色底（按浅色侧原始 ARGB 精确映射）
    private static final HashMap<Integer, Integer> BG = new HashMap<>();
    // 深色字 → 浅色字（同上，按原始 ARGB 精确映射）
    private static final HashMap<Integer, Integer> TXT = new HashMap<>();
    static {
        // Lookups compare full ARGB values, alpha included, so a colour that is off by one bit
        // misses the table and goes to the fallback rule in mapBg.
        BG.put(L_BG, D_BG); BG.put(L_BG2, D_BG2); BG.put(L_SURFACE, D_SURFACE);
        BG.put(L_LINE, D_LINE); BG.put(L_SOFT, D_SOFT);                       // 底 / 卡片 / 描边 / 助色标签
        BG.put(0xFFF1EBE1, D_BG2); BG.put(0xFFF7F4EC, D_BG2);
        BG.put(0xFFE8E4DA, D_LINE); BG.put(0xFFF1E9DC, D_LINE); BG.put(0xFFF2EADC, D_LINE);
        // Two colours that are already dark are also moved onto dark tokens, so they sit on the
        // same palette as the rest.
        BG.put(0xFF1E1E22, D_BG); BG.put(0xFF2B2B33, D_SURFACE);
        // Greys and browns used as text map to D_INK or D_INK2; any text colour not listed here
        // goes to the fallback rule in mapText.
        TXT.put(L_INK, D_INK); TXT.put(L_INK2, D_INK2); TXT.put(0xFF9B938A, D_INK2);
        TXT.put(0xFF6B7280, D_INK2); TXT.put(0xFF4A3B2E, D_INK); TXT.put(0xFFBFB4A8, D_INK2);
        TXT.put(0xFF8A8A96, D_INK2); TXT.put(0xFF94A3B8, D_INK2); TXT.put(0xFF9CA3AF, D_INK2);
    }

    /**
     * This stays null until init runs. Before that, the AUTO branch of isDark ends in its catch
     * and returns false, and setMode changes only the in-memory value.
     */
    private static Context app;
    /** 当前模式（0 浅/1 深/2 跟随）。 */
    private static int mode = LIGHT;
    /**
     * Set by the first install call, so later calls reload the mode but register no second set of
     * callbacks.
     */
    private static boolean installed = false;

    /** 记下 application context 并读持久化的 mode。 */
    public static void init(Context base) {
        // A null context leaves both app and mode as they were.
        if (base == null) return;
        app = base.getApplicationContext();
        try {
            // A missing key gives LIGHT. A stored value other than 1 or 2 matches neither DARK nor
            // AUTO anywhere, so it acts as light.
            mode = app.getSharedPreferences("ktb_ui", Context.MODE_PRIVATE).getInt("mode", LIGHT);
        } catch (Throwable ignored) {}
    }

    /** 挂 Activity 生命周期钩子（只注册一次）。应在 App.onCreate 里、任何 Activity 之前调用。 */
    public static void install(final Application application) {
        // init runs before the installed check, so a repeated install call still refreshes mode
        // from the preferences.
        init(application);
        if (installed) return;
        installed = true;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity a, Bundle s) {
                // isDark is checked at each event, so a mode change takes effect at the next
                // activity creation or resume.
                if (!isDark() || skip(a)) return;
                applyChrome(a);
                paintSoon(a);
            }
            // This repeats the creation work and schedules another set of delayed passes. The
            // layout listener is not attached again, because HOOKED already holds this decor view.
            @Override public void onActivityResumed(Activity a) {
                // 切回前台时再校准一次窗口色并补一轮重绘
                if (!isDark() || skip(a)) return;
                applyChrome(a);
                paintSoon(a);
            }
            @Override public void onActivityStarted(Activity a) {}
            @Override public void onActivityPaused(Activity a) {}
            @Override public void onActivityStopped(Activity a) {}
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
            @Override public void onActivityDestroyed(Activity a) {}
        });
    }

    /** 不换肤的页面：TvPlayActivity / PhoneAudioActivity / PdfReaderActivity。 */
    private static boolean skip(Activity a) {
        if (a == null) return true;
        // Matching is by suffix of the full class name, so any class whose name ends with one of
        // these strings is skipped, whatever its package.
        String n = a.getClass().getName();
        return n.endsWith("TvPlayActivity") || n.endsWith("PhoneAudioActivity")
                || n.endsWith("PdfReaderActivity");
    }

    /** 在 Activity.onCreate 早期调用：夜间模式下把主题切到深色主题（splash=true 用 SplashTheme_Dark，
     *  否则 AppTheme_Dark），防止深色页先以浅底闪一帧。失败静默。 */
    public static void preTheme(android.app.Activity a, boolean splash) {
        try {
            boolean dark;
            // This is the same test as isDark, but it reads uiMode from the activity's own
            // resources rather than the application context.
            if (mode == DARK) dark = true;
            else if (mode == AUTO) dark = (a.getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                    == android.content.res.Configuration.UI_MODE_NIGHT_YES;
            else dark = false;
            // setTheme affects only views inflated afterwards, so it must run before the activity
            // sets its content.
            if (dark) a.setTheme(splash ? R.style.SplashTheme_Dark : R.style.AppTheme_Dark);
        } catch (Throwable ignored) {}
    }

    // ===================== 模式 =====================

    public static int mode()  { return mode; }

    /**
     * The value is stored without a range check, and nothing is repainted here; the lifecycle
     * hooks apply it at the next creation or resume.
     */
    public static void setMode(int m) {
        mode = m;
        try {
            app.getSharedPreferences("ktb_ui", Context.MODE_PRIVATE).edit().putInt("mode", m).apply();
        } catch (Throwable ignored) {}
    }

    /** 浅→深→跟随 三态循环。 */
    public static void toggle() { setMode(next(mode)); }

    /** mode 的下一个值（循环）。0(浅)→1(深)→2(跟随)→0。 */
    public static int next(int m) { return m == LIGHT ? DARK : (m == DARK ? AUTO : LIGHT); }

    /** mode 值 → 短中文名。 */
    public static String label(int m) { return m == DARK ? "深色" : (m == AUTO ? "跟随系统" : "浅色"); }

    /** 当前是否该用深色 token（mode=深，或 mode=跟随 且系统处于夜间）。 */
    public static boolean isDark() {
        // AUTO reads the configuration on every call, so it follows a system night switch without
        // a restart. Any failure counts as light.
        if (mode == AUTO) {
            try {
                android.content.res.Configuration c = app.getResources().getConfiguration();
                return (c.uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                        == android.content.res.Configuration.UI_MODE_NIGHT_YES;
            } catch (Throwable e) { return false; }
        }
        return mode == DARK;
    }

    // =============== 语义 token 取色 ===============

    public static int bg()         { return isDark() ? D_BG : L_BG; }
    /**
     * Every getter re-evaluates isDark, so repeated calls can give different values after a mode
     * change or a system night switch.
     */
    public static int bg2()        { return isDark() ? D_BG2 : L_BG2; }
    public static int surface()    { return isDark() ? D_SURFACE : L_SURFACE; }
    public static int ink()        { return isDark() ? D_INK : L_INK; }
    public static int ink2()       { return isDark() ? D_INK2 : L_INK2; }
    public static int line()       { return isDark() ? D_LINE : L_LINE; }
    public static int soft()       { return isDark() ? D_SOFT : L_SOFT; }
    public static int accent()     { return ACCENT; }

    // ===================== 窗口底 / 状态栏 =====================

    /** 把窗口底 + 状态栏/导航栏色切到当前 token，并切换状态栏/导航栏深浅图标。 */
    public static void applyChrome(Activity a) {
        if (a == null) return;
        try {
            // The window background, status bar and navigation bar all take bg(), so any area the
            // content does not cover matches the page colour.
            a.getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(bg()));
            a.getWindow().setStatusBarColor(bg());
            a.getWindow().setNavigationBarColor(bg());
            View decor = a.getWindow().getDecorView();
            // Only the light-bar bits are changed, so the other system UI flags already on the
            // decor view are kept.
            int flags = decor.getSystemUiVisibility();
            if (isDark()) {
                // 深底：清掉浅色状态栏/导航栏旗标，改用浅色图标
                flags = flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            } else {
                // In light mode only the dark-icon flag for the status bar is set; the navigation
                // bar flag is left as it is.
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            decor.setSystemUiVisibility(flags);
        } catch (Throwable ignored) {}
    }

    // ===================== 视图树重绘（核心）=====================

    private static final java.util.Map<View, Boolean> HOOKED = new java.util.WeakHashMap<>();

    /** 各页内容陆续出现，用多次延迟补扫把硬编码色点吃干净。 */
    private static void paintSoon(Activity a) {
        final View root = a.getWindow().getDecorView();
        // Six passes run between 0 and 2800 ms after each creation or resume, and each pass walks
        // the whole tree. A pass that runs after a switch to light returns at once inside paint.
        long[] delays = {0, 250, 600, 1100, 1800, 2800};
        for (long dl : delays) {
            root.postDelayed(new Runnable() { public void run() { paint(root); } }, dl);
        }
        // 另外监听整树 layout 变更，后出现的子视图也会被重绘；throttle 120ms 防动画每帧刷屏。
        // 每个窗口只挂一个：onCreate、每次 onResume 都会走到这里。
        if (HOOKED.put(root, Boolean.TRUE) != null) return;
        // Only a decor view not yet in HOOKED gets this far. HOOKED has weak keys, so the decor
        // view of a finished activity can still be garbage-collected.
        final ViewTreeObserver vto = root.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // last belongs to this one listener. For example, layouts at 0, 50 and 130 ms paint at
            // 0 and 130 ms only, because 50 - 0 < 120.
            long last = 0;
            public void onGlobalLayout() {
                long now = System.currentTimeMillis();
                if (now - last < 120) return;
                last = now;
                paint(root);
            }
        });
    }

    /** 深色模式下才扫；浅色模式直接返回。 */
    public static void paint(View root) {
        if (root == null || !isDark()) return;
        paintView(root);
    }

    /** 递归：把硬编码浅色背景换成深色、深色字换成浅色字。 */
    private static int paintView(View v) {
        if (v == null) return 0;
        try {
            Drawable bgd = v.getBackground();
            // drawableColor returns 0 for any background it cannot read, and 0 is also transparent
            // black, so missing, transparent and multi-colour backgrounds are all left alone.
            int c = drawableColor(bgd);
            if (c != 0) {
                int rep = mapBg(c);
                if (rep != c) {
                    // mutate() first: a drawable from a resource shares its state with every other
                    // view that uses it, and only this one is to change.
                    setDrawableColor(bgd = bgd.mutate(), rep);
                    // 原本很亮的不透明圆角底翻成深色后边界会消失→补一圈深色描边
                    if (bgd instanceof GradientDrawable && (c >>> 24) >= 250) {
                        // The 235 limit is the weighted sum on a 0 to 255 scale. For 0xFFF7F4EF
                        // the sum is about 244.3, so it maps to D_BG2 and gets a stroke. A later
                        // pass finds D_BG2, which mapBg returns unchanged, so the stroke is not
                        // applied twice.
                        int r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
                        if (0.299*r + 0.587*g + 0.114*b >= 235) {
                            ((GradientDrawable) bgd).setStroke(dp1(), D_LINE);
                        }
                    }
                }
            }
        } catch (Throwable ignored) {}
        if (v instanceof TextView) {
            TextView tv = (TextView) v;
            try {
                // getCurrentTextColor gives the colour for the current state; setTextColor(int)
                // then uses one colour for every state.
                int tc = tv.getCurrentTextColor();
                int rep = mapText(tc);
                if (rep != tc) tv.setTextColor(rep);
            } catch (Throwable ignored) {}
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            // Recursion goes as deep as the view tree, visiting each child in index order.
            for (int i=0;i<g.getChildCount();i++) paintView(g.getChildAt(i));
        }
        return 0;
    }

    private static int dp1() {
        // The stroke width is the screen density rounded, with a minimum of 1 px; density 2.75
        // gives 3 px. It uses system metrics rather than the activity's.
        return Math.max(1, Math.round(Resources.getSystem().getDisplayMetrics().density));
    }

    /** 浅色底 → 深色底：先查精确表，再用亮度兜底把浅背景按层级档映射到深色 token。 */
    private static int mapBg(int c) {
        if (!isDark()) return c;
        Integer rep = BG.get(c);
        if (rep != null) return rep;
        int a = (c >>> 24) & 0xFF;
        if (a < 250) return c;                 // 半透明蒙层保留
        int r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
        // 仅中性浅灰(白/灰底)兜底——彩色底不硬翻
        int mx = Math.max(r, Math.max(g, b)), mn = Math.min(r, Math.min(g, b));
        if (mx - mn > 26) return c;
        // For 0xFFEDE7DE the channel spread is 15 and the luminance is about 0.909, so it maps to
        // D_LINE. 0xFFF5F5F5 reaches 0.961 and maps to D_SURFACE. Every dark token comes back
        // unchanged, which makes repeated passes harmless.
        double lum = (0.299*r + 0.587*g + 0.114*b) / 255.0;
        if (lum >= 0.96) return D_SURFACE;      // 白卡 → 抬亮面
        if (lum >= 0.92) return D_BG2;          // 浅米灰条
        if (lum >= 0.84) return D_LINE;         // 描边/分隔浅灰 → 深描边
        return c;                                 // 仍较深的灰，保留
    }

    /** 深色字 → 浅色字：先查精确表，再把中性近黑字兜底换成 D_INK。 */
    private static int mapText(int c) {
        if (!isDark()) return c;
        Integer rep = TXT.get(c);
        if (rep != null) return rep;
        int a = (c >>> 24) & 0xFF;
        if (a < 250) return c;                 // 半透明前景保留
        // 兜底：仅中性近黑字 → D_INK
        int r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
        int mx = Math.max(r, Math.max(g, b)), mn = Math.min(r, Math.min(g, b));
        if (mx - mn > 26) return c;             // 彩色字不硬翻
        // 0xFF2B2B33 has a spread of 8 and a luminance of about 0.17, so it becomes D_INK.
        // 0xFF8A8A93 is about 0.55 and is kept.
        double lum = (0.299*r + 0.587*g + 0.114*b) / 255.0;
        return lum <= 0.45 ? D_INK : c;          // 深灰/黑字→D_INK，中灰/浅灰字保留
    }

    // ===================== Drawable 取/设色 =====================

    private static int drawableColor(Drawable d) {
        try {
            // Only ColorDrawable and single-colour GradientDrawable are read. A GradientDrawable
            // without a solid colour, any other drawable type, or a platform where getColor is
            // unavailable all give 0.
            if (d instanceof ColorDrawable) return ((ColorDrawable) d).getColor();
            if (d instanceof GradientDrawable) {
                ColorStateList c = ((GradientDrawable) d).getColor();
                if (c != null) return c.getDefaultColor();
            }
        } catch (Throwable ignored) {}
        return 0;
    }

    /**
     * Other drawable types are ignored silently. The only callers pass drawables for which
     * drawableColor has already returned a non-zero value, which only these two types can produce.
     */
    private static void setDrawableColor(Drawable d, int c) {
        try {
            if (d instanceof ColorDrawable) ((ColorDrawable) d).setColor(c);
            else if (d instanceof GradientDrawable) ((GradientDrawable) d).setColor(c);
        } catch (Throwable ignored) {}
    }
}
