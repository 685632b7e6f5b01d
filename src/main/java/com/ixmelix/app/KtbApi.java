/*
 * Client for a home media server's HTTP API: it fetches library state, reports playback ticks,
 * loads cover images and wraps many single-purpose JSON POST calls. Most API calls go through
 * post(), which adds the X-Token header whenever TOKEN is non-empty. Server responses become JSON
 * objects or the plain data holders declared here. load() parses the state reply into a State,
 * saves it to disk and falls back to that saved copy when the network fails. Images go from the
 * memory LRU to disk files to the network, behind a three-permit semaphore. The shared static
 * state (MEM, CACHE, TOKEN, IMG_GATE, THUMB_V) is process-wide, and setCacheDir must be called
 * before any disk caching takes effect.
 */
package com.ixmelix.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 看廳吧 Android API
 * - 图片：内存缓存 → 磁盘缓存 → 网络，并发闸 3
 * - 一次请求拿全状态（library+today+recent+pos+scrape+series+settings）
 * - 播放心跳 POST /api/tick
 */
public class KtbApi {

    /**
     * One library entry as parsed from the state reply's library array; size, w and h are never
     * filled by parse, so they stay 0.
     */
    public static class Item {
        public String id = "";
        public String title = "";
        public String album = "";
        public String src = "";
        public int dur = 0;
        public long size = 0;
        public int w = 0, h = 0;
        public boolean thumb = false;
        public String path = "";

        /**
         * An empty src falls back to the server's /video/<id> route; otherwise src is resolved
         * through abs, so a full http(s) URL in src is used unchanged.
         */
        public String videoUrl(String base) {
            return abs(base, src.isEmpty() ? ("/video/" + id) : src);
        }
        public String audioUrl(String base) {
            return abs(base, "/audio/" + id + ".m4a");
        }
        /**
         * THUMB_V is appended so the thumbnail URL changes once per process run; because image
         * caches are keyed by URL, covers are fetched again after each restart.
         */
        public String thumbUrl(String base) {
            return abs(base, "/thumb/" + id + ".jpg" + THUMB_V);
        }
        /**
         * Audio is judged only by the extension of src, case-insensitively; an item with an empty
         * src (served through /video/<id>) is never treated as audio.
         */
        public boolean isAudio() {
            String s = src == null ? "" : src.toLowerCase();
            return s.endsWith(".m4a") || s.endsWith(".mp3") || s.endsWith(".aac")
                || s.endsWith(".wav") || s.endsWith(".flac") || s.endsWith(".ogg");
        }
        static String abs(String base, String p) {
            if (p == null) p = "";
            if (p.startsWith("http")) return p;
            return base + (p.startsWith("/") ? p : ("/" + p));
        }
    }

    /**
     * Scraped metadata for one album, keyed by album name in State.scrape; genres is already
     * joined into one space-separated string by parse.
     */
    public static class Scrape {
        public String name = "";
        public double score = 0;
        public String date = "";
        public String year = "";
        public String genres = "";
        public String overview = "";
        public String poster = "";
        public String backdrop = "";
        public int seasonEps = 0;      // 总集数（0=未知）
        public int totalSeasons = 0;   // 共 N 季
        public Map<Integer, String> eps = new HashMap<>();
        /**
         * True when at least one displayable fact exists; name, overview and images alone do not
         * count.
         */
        public boolean has() {
            return score > 0 || !date.isEmpty() || !year.isEmpty() || !genres.isEmpty();
        }
        /**
         * Builds the one-line summary. For example, score 8.5, date "", year "2020", seasonEps 24,
         * inLib 20 and genres "Drama Crime" give "★ 8.5 ｜ 2020 ｜ 共 24 集（库中 20 集） ｜ Drama Crime".
         */
        public String line(int inLib) {
            StringBuilder b = new StringBuilder();
            if (score > 0) b.append("★ ").append(score);
            String d = date.isEmpty() ? year : date;
            if (!d.isEmpty()) { if (b.length() > 0) b.append(" ｜ "); b.append(d); }
            // The known season episode count wins over the library count; with both at 0 the line
            // still says 共 0 集, because the count segment is always appended.
            int tot = seasonEps > 0 ? seasonEps : inLib;
            if (b.length() > 0) b.append(" ｜ ");
            b.append("共 ").append(tot).append(" 集");
            // The library count is shown in brackets only when both counts are known and they
            // differ.
            if (seasonEps > 0 && inLib > 0 && inLib != seasonEps) {
                b.append("（库中 ").append(inLib).append(" 集）");
            }
            if (!genres.isEmpty()) b.append(" ｜ ").append(genres);
            return b.toString();
        }
    }

    /**
     * A show grouping several albums as seasons; total defaults to the number of parsed seasons
     * when the server gives 0 or less.
     */
    public static class Series {
        public String name = "";
        public String poster = "";
        public String backdrop = "";
        public int total = 0;          // 季总数
        public List<Season> seasons = new ArrayList<>();
        /**
         * Returns the album of the first season whose number matches n, or "" when none does.
         */
        public String albumOf(int n) {
            for (Season s : seasons) if (s.n == n) return s.album;
            return "";
        }
    }

    public static class Season {
        public int n = 0;
        public String name = "";
        public int eps = 0;
        public String album = "";
    }

    /**
     * One message-box entry as built by msgs(); every field defaults to "".
     */
    public static class Msg {
        public String id = "";
        public String title = "";
        public String body = "";
        public String img = "";
        public String created = "";
    }

    /**
     * Everything one state reply holds. plNames and plIds are parallel lists, so index i of each
     * describes the same playlist. offline is true when the data came from the disk copy.
     */
    public static class State {
        public List<Item> lib = new ArrayList<>();
        public List<String> today = new ArrayList<>();
        public List<String> recent = new ArrayList<>();
        public List<String> history = new ArrayList<>();
        public List<String> plNames = new ArrayList<>();
        public List<List<String>> plIds = new ArrayList<>();
        public Map<String, Integer> pos = new HashMap<>();
        public Map<String, Scrape> scrape = new HashMap<>();
        public Map<String, Series> series = new HashMap<>();
        public boolean offline = false;

        /**
         * A null album is looked up as "", so it never throws; the result is null when no scrape
         * entry exists.
         */
        public Scrape scrapeOf(String album) {
            return scrape.get(album == null ? "" : album);
        }
        /**
         * Scans every series and its seasons for an album match; because series is a HashMap, if
         * two series claim the same album, which one is returned is not defined.
         */
        public Series seriesOf(String album) {
            String a = album == null ? "" : album;
            for (Series g : series.values()) {
                for (Season s : g.seasons) {
                    if (a.equals(s.album)) return g;
                }
            }
            return null;
        }
        /**
         * A missing or null id gives position 0, so callers cannot tell "never played" from "at
         * the start".
         */
        public int posOf(String id) {
            Integer v = pos.get(id == null ? "" : id);
            return v == null ? 0 : v;
        }
        /**
         * Linear scan returning the first item with this id; a null id matches nothing and gives
         * null.
         */
        public Item find(String id) {
            for (Item it : lib) if (it.id.equals(id)) return it;
            return null;
        }
        /**
         * album must not be null, because equals is called on it; items keep library order.
         */
        public List<Item> byAlbum(String album) {
            List<Item> out = new ArrayList<>();
            for (Item it : lib) if (album.equals(it.album)) out.add(it);
            return out;
        }
        /**
         * Distinct non-empty album names in first-seen library order; the contains check makes
         * this quadratic in library size.
         */
        public List<String> albums() {
            List<String> out = new ArrayList<>();
            for (Item it : lib) {
                String a = it.album == null ? "" : it.album;
                if (!a.isEmpty() && !out.contains(a)) out.add(a);
            }
            return out;
        }
        /**
         * Keeps today's order and any duplicates, but drops ids that are no longer in the library.
         */
        public List<String> todayIds() {
            List<String> out = new ArrayList<>();
            for (String id : today) if (find(id) != null) out.add(id);
            return out;
        }
        /** 今日列表中仍在库里且为音频的条目 */
        public List<String> todayAudioIds() {
            // Same filtering as todayIds, plus the isAudio check on src, so today items that
            // resolve to video are left out.
            List<String> out = new ArrayList<>();
            for (String id : today) {
                Item it = find(id);
                if (it != null && it.isAudio()) out.add(id);
            }
            return out;
        }
    }

    // ---- 全局图片内存缓存（最多 48 条）----
    private static final LruCache<String, Bitmap> MEM = new LruCache<String, Bitmap>(48) {
        // Every bitmap weighs 1, so the 48 limit counts entries, not bytes; large bitmaps are not
        // evicted sooner than small ones.
        @Override protected int sizeOf(String k, Bitmap b) { return 1; }
    };
    /**
     * Null keys or bitmaps are ignored rather than passed to LruCache.
     */
    public static void putMem(String url, Bitmap b) {
        if (url != null && b != null) MEM.put(url, b);
    }
    public static Bitmap getMem(String url) {
        return url == null ? null : MEM.get(url);
    }
    // 封面版本号：进程启动时的秒级时间戳，同一次运行内不变。
    public static final String THUMB_V = "?v=" + (System.currentTimeMillis() / 1000);
    // HTTP 会话令牌：非空时 post() 自动带 X-Token 头。
    public static volatile String TOKEN = "";

    // ------- 持久缓存目录（图片与状态）；IO 异常静默忽略 -------
    private static File CACHE = null;
    // 图片同时在飞的请求 ≤3 个
    private static final Semaphore IMG_GATE = new Semaphore(3);
    /**
     * The directory is stored even if mkdirs fails; a null directory turns off all disk caching,
     * because cacheFile then returns null.
     */
    public static void setCacheDir(File d) {
        CACHE = d;
        try { if (d != null && !d.exists()) d.mkdirs(); } catch (Throwable ignored) {}
    }
    /**
     * Returns null while no cache directory is set; every caller treats null as "skip the disk
     * layer".
     */
    private static File cacheFile(String name) {
        if (CACHE == null || name == null) return null;
        return new File(CACHE, name);
    }
    /**
     * One state file per server base, named from the hex hashCode of base; for example a null base
     * hashes "" and still yields a file name.
     */
    private static String stateKey(String base) {
        return "state_" + Integer.toHexString((base == null ? "" : base).hashCode()) + ".json";
    }
    /**
     * Overwrites the previous copy in place; a missing cache dir, a null body or an empty body
     * writes nothing, and write errors are swallowed.
     */
    private static void saveState(String base, String body) {
        File f = cacheFile(stateKey(base));
        if (f == null || body == null || body.isEmpty()) return;
        FileOutputStream fo = null;
        try {
            fo = new FileOutputStream(f);
            fo.write(body.getBytes("UTF-8"));
        } catch (Throwable ignored) {
        } finally { if (fo != null) try { fo.close(); } catch (Throwable ignored) {} }
    }
    /**
     * Any read failure gives null, which load() and loadCached() treat the same as no cache.
     */
    private static String loadState(String base) {
        File f = cacheFile(stateKey(base));
        if (f == null || !f.exists()) return null;
        InputStream in = null;
        try { in = new FileInputStream(f); return read(in); }
        catch (Throwable e) { return null; }
        finally { if (in != null) try { in.close(); } catch (Throwable ignored) {} }
    }
    /**
     * The disk name combines the URL's hashCode in hex with its length, so two URLs collide only
     * if both match.
     */
    private static String imgKey(String url) {
        String u = url == null ? "" : url;
        return "i" + Integer.toHexString(u.hashCode()) + "_" + u.length() + ".img";
    }
    /** 字节解码：先 inJustDecodeBounds 拿尺寸，按 needW 选 inSampleSize 再解码 */
    private static Bitmap decodeBytes(byte[] data, int needW) {
        // The first pass sets inJustDecodeBounds, so only outWidth and outHeight are filled and no
        // pixels are allocated.
        BitmapFactory.Options op = new BitmapFactory.Options();
        op.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, op);
        int scale = 1;
        // Downsampling starts only when the image is more than twice the requested width. For
        // example 1920 wide with needW 400 gives scale 1920/400 = 4, while 700 wide stays at 1;
        // needW of 0 or less never downsamples.
        if (needW > 0 && op.outWidth > needW * 2) scale = op.outWidth / needW;
        op.inJustDecodeBounds = false;
        op.inSampleSize = Math.max(1, scale);
        return BitmapFactory.decodeByteArray(data, 0, data.length, op);
    }

    /** 一次请求拿全部状态（all=1），不落盘 */
    public static State loadAll(String base) throws Exception {
        // The all flag asks for the full state. The body is parsed online (so history is also
        // fetched) but is not written to disk, so loadCached keeps returning the last load()
        // result.
        String body = post(base + "/api/state", "{\"all\":1}");
        return parse(body, false, base);
    }

    /** 拉取状态并落盘；网络失败时回退到磁盘缓存（离线）。 */
    public static State load(String base) throws Exception {
        String body;
        boolean offline = false;
        try {
            // Sends an empty JSON object, unlike loadAll's {"all":1}; this reply is the one kept
            // for offline use.
            body = post(base + "/api/state", "{}");
            // Only a body that holds a library is saved, so an error-status body (an expired token,
            // say) never replaces the good copy. A failure to connect or read, or a body that is
            // not JSON, falls back to the disk copy.
            if (new JSONObject(body).has("library")) saveState(base, body);
        } catch (Exception e) {
            String cached = loadState(base);
            // "{}" is the shortest valid JSON object, so anything under 2 characters counts as no
            // cache. The original exception is rethrown, not a cache error.
            if (cached == null || cached.length() < 2) throw e;  // 无缓存则抛出原异常
            body = cached;
            // The offline flag makes parse skip the /api/history request and marks the returned
            // State as offline.
            offline = true;
        }
        return parse(body, offline, base);
    }

    /** 拉轮播池：POST /api/ads → items=[{img,link},...]。失败返回空列表。 */
    public static List<String[]> ads(String base) {
        // A null base becomes "", which leaves a relative URL that fails to open, so the method
        // returns an empty list.
        List<String[]> out = new ArrayList<>();
        try {
            JSONObject o = new JSONObject(post((base == null ? "" : base) + "/api/ads", "{}"));
            JSONArray a = o.optJSONArray("items");
            if (a != null) for (int i = 0; i < a.length(); i++) {
                JSONObject j = a.optJSONObject(i);
                if (j == null) continue;
                String img = j.optString("img", "");
                // Each result is a two-element array {img, link}; entries with no img are skipped,
                // and a missing link becomes "".
                if (!img.isEmpty()) out.add(new String[]{img, j.optString("link", "")});
            }
        } catch (Throwable ignored) {}
        return out;
    }

    /** 只读磁盘缓存的状态（最近一次 load 落盘），失败返回 null */
    public static State loadCached(String base) {
        // Reads disk only and never touches the network. A missing or under-two-character file, or
        // unparseable JSON, yields null.
        try {
            String body = loadState(base);
            if (body == null || body.length() < 2) return null;
            State s = parse(body, true, base);
            s.offline = true;
            return s;
        } catch (Throwable e) { return null; }
    }

    /**
     * Only the outer JSONObject constructor can throw out of here. Each later section sits in its
     * own try, so a bad pos, scrape, series or settings block is skipped and the rest is kept.
     * Missing arrays leave their lists empty.
     */
    private static State parse(String body, boolean offline, String base) throws Exception {
        JSONObject o = new JSONObject(body);
        State s = new State();
        s.offline = offline;
        JSONArray lib = o.optJSONArray("library");
        if (lib != null) for (int i = 0; i < lib.length(); i++) {
            JSONObject j = lib.optJSONObject(i); if (j == null) continue;
            Item it = new Item();
            it.id = j.optString("id", ""); it.title = j.optString("title", "");
            it.album = j.optString("album", ""); it.src = j.optString("src", "");
            // has_thumb from the server is stored as thumb; missing numeric or boolean fields fall
            // back to 0 or false.
            it.dur = j.optInt("dur", 0); it.thumb = j.optBoolean("has_thumb", false);
            it.path = j.optString("path", "");
            s.lib.add(it);
        }
        JSONArray t = o.optJSONArray("today_list");
        // optString converts non-string array entries to text, and null slots become "", so today
        // keeps the reply's length and order.
        if (t != null) for (int i = 0; i < t.length(); i++) s.today.add(t.optString(i, ""));
        JSONArray r = o.optJSONArray("recent");
        if (r != null) for (int i = 0; i < r.length(); i++) s.recent.add(r.optString(i, ""));
        // Positions are copied key by key; a value that is not an int becomes 0.
        try {
            JSONObject pp = o.optJSONObject("pos");
            if (pp != null) { Iterator<String> ks = pp.keys();
                while (ks.hasNext()) { String k = ks.next(); s.pos.put(k, pp.optInt(k, 0)); } }
        } catch (Throwable ignored) {}
        try {
            JSONObject sc = o.optJSONObject("scrape");
            if (sc != null) { Iterator<String> ks = sc.keys();
                while (ks.hasNext()) { String k = ks.next();
                    JSONObject j = sc.optJSONObject(k); if (j == null) continue;
                    Scrape x = new Scrape();
                    x.name = j.optString("name", ""); x.score = j.optDouble("score", 0);
                    x.date = j.optString("date", ""); x.year = j.optString("year", "");
                    // Genre arrays are joined with single spaces, e.g. ["Drama","Crime"] becomes
                    // "Drama Crime", which is what Scrape.line prints.
                    JSONArray ga = j.optJSONArray("genres");
                    if (ga != null) { StringBuilder gb = new StringBuilder();
                        for (int i = 0; i < ga.length(); i++) {
                            if (gb.length() > 0) gb.append(" ");
                            gb.append(ga.optString(i, ""));
                        } x.genres = gb.toString(); }
                    x.overview = j.optString("overview", "");
                    x.poster = j.optString("poster", ""); x.backdrop = j.optString("backdrop", "");
                    x.seasonEps = j.optInt("season_eps", 0);
                    x.totalSeasons = j.optInt("total_seasons", 0);
                    // Episode titles are keyed by episode number n; an entry without n goes to key
                    // 0, and a repeated n keeps the last title.
                    JSONArray ea = j.optJSONArray("ep_titles");
                    if (ea != null) for (int i = 0; i < ea.length(); i++) {
                        JSONObject e = ea.optJSONObject(i); if (e == null) continue;
                        x.eps.put(e.optInt("n", 0), e.optString("t", ""));
                    }
                    s.scrape.put(k, x);
                } }
        } catch (Throwable ignored) {}
        try {
            JSONObject sg = o.optJSONObject("series");
            if (sg != null) { Iterator<String> ks = sg.keys();
                while (ks.hasNext()) { String k = ks.next();
                    JSONObject j = sg.optJSONObject(k); if (j == null) continue;
                    Series g = new Series();
                    g.name = j.optString("name", "");
                    g.poster = j.optString("poster", ""); g.backdrop = j.optString("backdrop", "");
                    g.total = j.optInt("total", 0);
                    JSONArray sa = j.optJSONArray("seasons");
                    if (sa != null) for (int i = 0; i < sa.length(); i++) {
                        JSONObject e = sa.optJSONObject(i); if (e == null) continue;
                        Season se = new Season();
                        se.n = e.optInt("n", 0); se.name = e.optString("name", "");
                        se.eps = e.optInt("eps", 0); se.album = e.optString("album", "");
                        g.seasons.add(se);
                    }
                    // Falls back to the number of parsed seasons, so total is positive whenever
                    // seasons exist.
                    if (g.total <= 0) g.total = g.seasons.size();
                    s.series.put(k, g);
                } }
        } catch (Throwable ignored) {}
        try {
            JSONObject st = o.optJSONObject("settings");
            JSONArray pls = st == null ? null : st.optJSONArray("playlists");
            // Playlists come from settings.playlists; a playlist without ids still gets an empty
            // list, so the two parallel lists stay aligned.
            if (pls != null) for (int i = 0; i < pls.length(); i++) {
                JSONObject p = pls.optJSONObject(i); if (p == null) continue;
                List<String> ids = new ArrayList<>();
                JSONArray ia = p.optJSONArray("ids");
                if (ia != null) for (int k = 0; k < ia.length(); k++) ids.add(ia.optString(k, ""));
                // A nameless playlist gets the default name 播放列表.
                s.plNames.add(p.optString("name", "播放列表")); s.plIds.add(ids);
            }
        } catch (Throwable ignored) {}
        // History is a second request made only online; any failure leaves s.history empty without
        // failing the whole parse.
        if (!offline) {
            try {
                String hb = post(base + "/api/history", "{}");
                JSONArray hi = new JSONObject(hb).optJSONArray("items");
                if (hi != null) for (int i = 0; i < hi.length(); i++) {
                    JSONObject h = hi.optJSONObject(i); if (h != null) s.history.add(h.optString("id", ""));
                }
            } catch (Throwable ignored) {}
        }
        return s;
    }

    /** 心跳上报：kind/sec/pos，可选 item；失败返回 null */
    public static JSONObject tick(String base, String kind, int sec, String item, int pos) {
        // Sends kind, sec and pos always and item only when non-empty; an empty reply is read as
        // {}, and a network error or non-JSON reply gives null.
        try {
            JSONObject o = new JSONObject();
            o.put("kind", kind); o.put("sec", sec);
            if (item != null && !item.isEmpty()) o.put("item", item);
            o.put("pos", pos);
            String s = post((base == null ? "" : base) + "/api/tick", o.toString());
            return new JSONObject(s == null || s.isEmpty() ? "{}" : s);
        } catch (Throwable e) { return null; }
    }

    /** JSON POST —— 全部 API 请求都走这里，集中加 X-Token 头 */
    public static String post(String url, String json) throws Exception {
        // Every call opens a new connection and disconnects in finally; TOKEN is read once per
        // request, so a change takes effect on the next call.
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestMethod("POST");
            // Connect waits at most 6 s and each read at most 20 s; a timeout surfaces as an
            // exception to the caller.
            c.setConnectTimeout(6000); c.setReadTimeout(20000);
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            if (TOKEN != null && !TOKEN.isEmpty()) c.setRequestProperty("X-Token", TOKEN);
            OutputStream os = c.getOutputStream();
            os.write((json == null ? "{}" : json).getBytes("UTF-8")); os.flush(); os.close();
            // Status 400 and above reads the error stream, so callers get the server's error body
            // instead of an exception; a null error stream is read as "{}".
            return read(c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream());
        } finally { if (c != null) c.disconnect(); }
    }

    /** 图片路径：http 开头直接用，否则拼到 base 后面 */
    public static Bitmap imageIn(String base, String p, int needW) {
        // An empty or null path gives null without touching the cache or network; a null base is
        // treated as "".
        if (p == null || p.isEmpty()) return null;
        if (p.startsWith("http")) return image(p, needW);
        String rel = p.startsWith("/") ? p : ("/" + p);
        return image((base == null ? "" : base) + rel, needW);
    }

    public static Bitmap image(String url, int needW) {
        // 并发闸（同时最多 3 个在飞）+ 失败后 2 次退避重试
        IMG_GATE.acquireUninterruptibly();
        try {
            // Up to three attempts with pauses of 500 ms and then 1500 ms. The permit is held
            // through the pauses, so one failing URL can block a slot for two seconds plus its
            // timeouts. Memory hits also pass through the gate.
            for (int att = 0; att < 3; att++) {
                Bitmap b = imageOnce(url, needW);
                if (b != null) return b;
                if (att < 2) { try { Thread.sleep(att == 0 ? 500 : 1500); } catch (Throwable ignored) {} }
            }
            return null;
        } finally { IMG_GATE.release(); }
    }

    // 内存缓存 → 磁盘缓存 → 网络；网络拉取成功后落盘
    private static Bitmap imageOnce(String url, int needW) {
        // 内存层命中直接返回
        Bitmap mem = getMem(url);
        // The memory key is the URL alone, not needW, so a bitmap decoded for one width is
        // returned for every later width.
        if (mem != null) return mem;
        // 盘层缓存命中：解码并回填内存层，不走网络
        File cf = cacheFile(imgKey(url));
        // A disk hit is decoded with the current needW and put back into memory; if reading or
        // decoding fails, control falls through to the network fetch.
        if (cf != null && cf.exists()) {
            InputStream fin = null;
            try {
                fin = new FileInputStream(cf);
                byte[] d = readBytes(fin);
                Bitmap b = decodeBytes(d, needW);
                if (b != null) { putMem(url, b); return b; }
            } catch (Throwable ignored) {
            } finally { if (fin != null) try { fin.close(); } catch (Throwable ignored) {} }
        }
        InputStream in = null; HttpURLConnection c = null;
        byte[] data; Bitmap b;
        try {
            // The connection is closed after each image and HTTP caching is off, so freshness
            // comes only from the memory and disk layers here.
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestProperty("Connection", "close");
            c.setUseCaches(false);
            c.setConnectTimeout(8000); c.setReadTimeout(15000);
            in = c.getInputStream();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[8192]; int n;
            while ((n = in.read(buf)) > 0) bo.write(buf, 0, n); // 8KB 缓冲读
            data = bo.toByteArray();
            b = decodeBytes(data, needW);
            // Only a decoded bitmap goes into memory; a null decode still returns normally (no
            // exception) and makes image() retry.
            if (b != null) putMem(url, b);
        } catch (Throwable e) {
            if (in != null) try { in.close(); } catch (Throwable ignored) {}  // 关流后由 image() 重试
            if (c != null) c.disconnect();
            return null;
        }
        // 拉取结果落盘（写盘失败忽略）
        if (cf != null) {
            // The raw downloaded bytes, not the scaled bitmap, are written to disk, so a later
            // disk hit can decode at a different needW; a write failure does not change the
            // return.
            FileOutputStream fo = null;
            try { fo = new FileOutputStream(cf); fo.write(data); }
            catch (Throwable ignored) {}
            finally { if (fo != null) try { fo.close(); } catch (Throwable ignored) {} }
        }
        // On success the stream and connection are closed only after the disk write; the failure
        // path closes them in the catch instead.
        if (in != null) try { in.close(); } catch (Throwable ignored) {}
        if (c != null) c.disconnect();
        return b;
    }

    /**
     * A null stream gives an empty array; the loop stops at the first read of 0 or -1 bytes and
     * leaves the stream open for the caller to close.
     */
    static byte[] readBytes(InputStream in) throws Exception {
        if (in == null) return new byte[0];
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[8192]; int n;
        while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
        return bo.toByteArray();
    }

    // ---- 整文件流式下载到 out ----
    public static void download(String url, File out) throws Exception {
        // Streams straight to the file with a 16 KB buffer and a 60 s read timeout. A failure
        // mid-stream propagates and leaves a partly written out file, which the caller must
        // handle.
        HttpURLConnection c = null; InputStream in = null; FileOutputStream fo = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(8000); c.setReadTimeout(60000);
            in = c.getInputStream(); fo = new FileOutputStream(out);
            byte[] buf = new byte[16384]; int n;
            while ((n = in.read(buf)) > 0) fo.write(buf, 0, n);
            fo.flush();
        } finally {
            // Resources are closed in reverse order of opening, each in its own try, so one close
            // failure cannot stop the others.
            if (fo != null) try { fo.close(); } catch (Throwable ignored) {}
            if (in != null) try { in.close(); } catch (Throwable ignored) {}
            if (c != null) c.disconnect();
        }
    }

    // ---- 扫码配对 ----
    /** 开新配对码 */
    public static JSONObject tvPairNew(String base) throws Exception {
        return new JSONObject(post(base + "/api/tv_pair_new", "{}"));
    }
    /** 轮询配对码 */
    public static JSONObject tvPairPoll(String base, String code) throws Exception {
        // A null code is sent as "" so the request body is always valid JSON.
        JSONObject b = new JSONObject(); b.put("code", code == null ? "" : code);
        return new JSONObject(post(base + "/api/tv_pair_poll", b.toString()));
    }
    /** 认领配对码 */
    public static JSONObject tvPairClaim(String base, String code) throws Exception {
        JSONObject b = new JSONObject(); b.put("code", code == null ? "" : code);
        return new JSONObject(post(base + "/api/tv_pair_claim", b.toString()));
    }

    /** 把播放列表(名+ids)写回服务端 */
    public static JSONObject savePlaylists(String base, List<String> names, List<List<String>> ids) throws Exception {
        JSONArray arr = new JSONArray();
        // names drives the loop, so extra id lists are ignored and a missing one sends an empty
        // ids array; null or empty ids are dropped.
        for (int i = 0; i < names.size(); i++) {
            JSONObject p = new JSONObject(); p.put("name", names.get(i));
            JSONArray a = new JSONArray();
            if (i < ids.size()) for (String x : ids.get(i)) { if (x != null && !x.isEmpty()) a.put(x); }
            p.put("ids", a); arr.put(p);
        }
        JSONObject b = new JSONObject(); b.put("playlists", arr);
        return new JSONObject(post(base + "/api/save_settings", b.toString()));
    }

    public static JSONObject browse(String base, String path) throws Exception {
        JSONObject b = new JSONObject(); b.put("path", path == null ? "" : path);
        return new JSONObject(post(base + "/api/browse_dirs", b.toString()));
    }
    public static JSONObject addFolder(String base, String folder) throws Exception {
        JSONObject b = new JSONObject(); b.put("folder", folder);
        return new JSONObject(post(base + "/api/add_folder", b.toString()));
    }
    public static JSONObject removeAlbum(String base, String name) throws Exception {
        JSONObject b = new JSONObject(); b.put("name", name == null ? "" : name);
        return new JSONObject(post(base + "/api/remove_album", b.toString()));
    }
    /** 改分类名 */
    public static JSONObject renameAlbum(String base, String oldName, String newName) throws Exception {
        JSONObject b = new JSONObject(); b.put("old", oldName == null ? "" : oldName); b.put("new", newName == null ? "" : newName);
        return new JSONObject(post(base + "/api/rename_album", b.toString()));
    }
    /** 重新生成分类封面 */
    public static JSONObject rethumbAlbum(String base, String album) throws Exception {
        JSONObject b = new JSONObject(); b.put("album", album == null ? "" : album);
        return new JSONObject(post(base + "/api/rethumb_album", b.toString()));
    }
    /** 扫描文件夹 */
    public static JSONObject scanFolder(String base, String folder) throws Exception {
        JSONObject b = new JSONObject(); b.put("folder", folder == null ? "" : folder);
        return new JSONObject(post(base + "/api/scan_folder", b.toString()));
    }
    /** 网盘绑定状态 */
    public static JSONObject panState(String base) throws Exception {
        return new JSONObject(post(base + "/api/pan_state", "{}"));
    }
    /** 网盘授权入口 */
    public static JSONObject panAuthUrl(String base) throws Exception {
        return new JSONObject(post(base + "/api/pan_auth_url", "{}"));
    }
    /** 提交网盘授权码（去首尾空白） */
    public static JSONObject panCode(String base, String code) throws Exception {
        JSONObject b = new JSONObject(); b.put("code", code == null ? "" : code.trim());
        return new JSONObject(post(base + "/api/pan_code", b.toString()));
    }
    /** 浏览网盘目录（start=0, limit=100） */
    public static JSONObject panBrowse(String base, String path) throws Exception {
        // Always asks for the first 100 entries; there is no parameter for later pages.
        JSONObject b = new JSONObject(); b.put("path", path == null ? "" : path); b.put("start", 0); b.put("limit", 100);
        return new JSONObject(post(base + "/api/pan_browse", b.toString()));
    }
    /** 从网盘导入选中条目 */
    public static JSONObject panImport(String base, JSONArray items) throws Exception {
        // A null items list sends an empty array.
        JSONObject b = new JSONObject(); b.put("items", items == null ? new JSONArray() : items);
        return new JSONObject(post(base + "/api/pan_import", b.toString()));
    }
    /** 解绑网盘 */
    public static JSONObject panUnbind(String base) throws Exception {
        return new JSONObject(post(base + "/api/pan_unbind", "{}"));
    }

    /** 当前家长策略快照 */
    public static JSONObject parentGet(String base) throws Exception {
        return new JSONObject(post(base + "/api/parent_get", "{}"));
    }
    /** 设/改 PIN 或时长上限（limit<0=不动；newPin=null=不动） */
    public static JSONObject parentSet(String base, String pin, String newPin, int limit) throws Exception {
        // The current pin is always sent, "" when null; new_pin and limit are omitted unless
        // given, e.g. parentSet(b, "1234", null, 60) changes only the limit.
        JSONObject b = new JSONObject();
        b.put("pin", pin == null ? "" : pin);
        if (newPin != null) b.put("new_pin", newPin);
        if (limit >= 0) b.put("limit", limit);
        return new JSONObject(post(base + "/api/parent_set", b.toString()));
    }
    /** 整组覆盖开放清单 */
    public static JSONObject parentAllow(String base, String pin, List<String> allow) throws Exception {
        JSONObject b = new JSONObject();
        b.put("pin", pin == null ? "" : pin);
        JSONArray a = new JSONArray();
        // A null allow list sends an empty array, which replaces the whole list on the same
        // parent_set endpoint.
        if (allow != null) for (String s : allow) a.put(s);
        b.put("allow", a);
        return new JSONObject(post(base + "/api/parent_set", b.toString()));
    }
    /** 当日截止时间（空串=不限）。ltime 非空时 lon=true */
    public static JSONObject parentSchedule(String base, String pin, String ltime) throws Exception {
        JSONObject b = new JSONObject();
        b.put("pin", pin == null ? "" : pin);
        b.put("ltime", ltime == null ? "" : ltime);
        // lon is true only when ltime has non-blank text; ltime itself is sent untrimmed.
        b.put("lon", ltime != null && !ltime.trim().isEmpty());
        return new JSONObject(post(base + "/api/parent_set", b.toString()));
    }

    // ---- 消息 ----
    public static JSONObject cloudInfo(String base) throws Exception {
        return new JSONObject(post(base + "/api/cloud_info", "{}"));
    }
    /** 拉消息盒子：POST /api/msgs_box {kind} → list */
    public static List<Msg> msgs(String base, String kind) throws Exception {
        List<Msg> out = new ArrayList<>();
        // String.valueOf turns a null kind into the text "null".
        JSONObject q = new JSONObject(); q.put("kind", String.valueOf(kind));
        String body = post(base + "/api/msgs_box", q.toString());
        JSONArray a = new JSONObject(body).optJSONArray("list");
        if (a != null) for (int i = 0; i < a.length(); i++) {
            JSONObject j = a.optJSONObject(i); if (j == null) continue;
            Msg m = new Msg();
            m.id = j.optString("id", ""); m.title = j.optString("title", "");
            m.body = j.optString("body", ""); m.img = j.optString("img", "");
            m.created = j.optString("created", ""); out.add(m);
        }
        return out;
    }

    /** 长轮询拉消息：GET /api/msg_wait?kind=phone&wait=N&since=S&init=0|1&code=C。
     * 读超时 = 等待秒数 + 15 秒。 */
    public static JSONObject msgWait(String url, String code, long since, int waitSec, boolean init) throws Exception {
        // One trailing slash is removed so the path join gives a single slash; only code is
        // URL-encoded, the numbers are inserted as-is.
        String q = (url == null ? "" : url).trim();
        if (q.endsWith("/")) q = q.substring(0, q.length() - 1);
        String qs = q + "/api/msg_wait?kind=phone&wait=" + waitSec + "&since=" + since
                + "&init=" + (init ? "1" : "0") + "&code="
                + URLEncoder.encode(code == null ? "" : code, "UTF-8");
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(qs).openConnection();
            c.setRequestMethod("GET");
            // The read timeout is the long-poll wait plus 15 s, e.g. waitSec 25 gives 40000 ms.
            // This GET does not go through post(), so no X-Token header is sent.
            c.setConnectTimeout(8000); c.setReadTimeout(waitSec * 1000 + 15000);
            InputStream in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream();
            String body = read(in);
            return new JSONObject(body == null || body.isEmpty() ? "{}" : body);
        } finally { if (c != null) c.disconnect(); }
    }

    /** 补签：POST /api/sign_makeup {date} */
    public static JSONObject signMakeup(String base, String date) throws Exception {
        JSONObject b = new JSONObject(); b.put("date", date == null ? "" : date);
        return new JSONObject(post(base + "/api/sign_makeup", b.toString()));
    }
    /** 删除一条消息：POST /api/msg_del {mid} */
    public static JSONObject msgDel(String base, String id) throws Exception {
        JSONObject b = new JSONObject(); b.put("mid", id == null ? "" : id);
        return new JSONObject(post(base + "/api/msg_del", b.toString()));
    }
    /** 删除全部消息：POST /api/msg_del_all */
    public static JSONObject msgDelAll(String base) throws Exception {
        return new JSONObject(post(base + "/api/msg_del_all", "{}"));
    }
    /** POST /api/stats */
    public static JSONObject stats(String base) throws Exception {
        return new JSONObject(post(base + "/api/stats", "{}"));
    }
    /** 电子宠物状态：POST /api/pet_get */
    public static JSONObject petGet(String base) throws Exception {
        return new JSONObject(post(base + "/api/pet_get", "{}"));
    }
    /** 电子宠物改名：POST /api/pet_rename {name} */
    public static JSONObject petRename(String base, String name) throws Exception {
        JSONObject b = new JSONObject(); b.put("name", name == null ? "" : name);
        return new JSONObject(post(base + "/api/pet_rename", b.toString()));
    }

    static String read(InputStream in) throws Exception {
        // A null stream reads as "{}", so callers always get parseable JSON in that case.
        if (in == null) return "{}";
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[8192]; int n;
        while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
        // Unlike readBytes, this closes the stream itself; the bytes are decoded as UTF-8.
        in.close();
        return new String(bo.toByteArray(), "UTF-8");
    }
}
