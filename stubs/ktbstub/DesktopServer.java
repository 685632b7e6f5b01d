/*
 * 替身：代替看听吧的电脑服务端（桌面服务，默认 :8765）和云端账号服务（默认 :8099）。
 * 只绑 127.0.0.1；资源库是 add_folder / pan_import 加进来的真实文件，网盘就是 --pan 文件夹，状态全在内存里。
 * 账号服务是授权（家庭激活码）的替身：注册、登录一律不通过。
 * 可选文件：分类文件夹里的 info.json（刮削信息），--media 下的 ads.json（轮播 [{img,link}]）。
 * 手动起：java -cp ... ktbstub.DesktopServer --media DIR [--pan DIR] [--port 8765] [--cloud-port 8099] [--announce 127.0.0.1]
 */
package ktbstub;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class DesktopServer {
    static final List<String> VIDEO = List.of("mp4", "mkv", "avi", "mov", "ts", "webm", "m4v");
    static final List<String> AUDIO = List.of("mp3", "m4a", "aac", "wav", "flac", "ogg");
    static final InetAddress LO = InetAddress.getLoopbackAddress();

    interface Route { JSONObject run(JSONObject q, HttpExchange x) throws Exception; }

    final File media, pan;
    final Map<String, JSONObject> lib = new LinkedHashMap<>();   // id → 条目
    final Map<String, Integer> pos = new HashMap<>(), use = new HashMap<>();  // use：日期 → 当天秒数
    final LinkedList<String> recent = new LinkedList<>();        // 最近播放，新的在前
    final List<JSONObject> msgs = new ArrayList<>();
    final Map<String, String> pairs = new HashMap<>();           // 配对码 → 认领者的 token（null=还没认领）
    final Set<String> signed = new HashSet<>();
    final Map<String, Route> api = new HashMap<>();
    JSONArray playlists = new JSONArray(), allow = new JSONArray();
    String pin = "", ltime = "", pet = "小团子";
    int limit, msgSeq, port;
    boolean lon, panBound;
    HttpServer http, cloud;
    ExecutorService pool;
    Thread beacon;
    volatile boolean on;

    public DesktopServer(File media, File pan) {
        this.media = media.getAbsoluteFile();
        this.pan = pan == null ? null : pan.getAbsoluteFile();
        api.put("state", (q, x) -> state());
        api.put("history", (q, x) -> { JSONArray a = new JSONArray(); for (String id : recent) a.put(o("id", id)); return o("items", a); });
        api.put("tick", (q, x) -> tick(q));
        api.put("browse_dirs", (q, x) -> browse(q.optString("path")));
        api.put("add_folder", (q, x) -> addFolder(q.optString("folder")));
        api.put("scan_folder", (q, x) -> scanFolder(q.optString("folder")));
        api.put("remove_album", (q, x) -> { String n = q.optString("name");
            return lib.values().removeIf(i -> i.optString("album").equals(n)) ? ok() : no("没有这个分类"); });
        api.put("rename_album", (q, x) -> renameAlbum(q.optString("old"), q.optString("new").trim()));
        api.put("rethumb_album", (q, x) -> rethumb(q.optString("album")));
        api.put("save_settings", (q, x) -> { JSONArray p = q.optJSONArray("playlists"); playlists = p == null ? new JSONArray() : p; return ok(); });
        api.put("pan_state", (q, x) -> o("ok", true, "keys", pan != null, "bound", panBound));
        api.put("pan_auth_url", (q, x) -> o("ok", true, "url", base() + "/pan_auth"));
        api.put("pan_code", (q, x) -> { if (pan == null || q.optString("code").trim().isEmpty()) return no("授权码不对");
            panBound = true; return ok(); });
        api.put("pan_browse", (q, x) -> panBrowse(q));
        api.put("pan_import", (q, x) -> panImport(q.optJSONArray("items")));
        api.put("pan_unbind", (q, x) -> { panBound = false; return ok(); });
        api.put("parent_get", (q, x) -> o("ok", true, "has_pin", !pin.isEmpty(), "limit", limit, "today_sec", todaySec(),
                "allow", allow, "ltime", ltime, "lon", lon));
        api.put("parent_set", (q, x) -> parentSet(q));
        api.put("tv_pair_new", (q, x) -> { String c; do c = String.format("%06d", new Random().nextInt(1000000)); while (pairs.containsKey(c));
            pairs.put(c, null); return o("ok", true, "code", c); });
        api.put("tv_pair_claim", (q, x) -> { String c = q.optString("code"); if (!pairs.containsKey(c)) return no("配对码不对");
            String t = x.getRequestHeaders().getFirst("X-Token"); pairs.put(c, t == null ? "" : t); return ok(); });
        api.put("tv_pair_poll", (q, x) -> { String c = q.optString("code"); if (!pairs.containsKey(c)) return no("配对码不对");
            String t = pairs.get(c); return o("ok", true, "claimed", t != null, "token", t == null ? "" : t); });
        api.put("msgs_box", (q, x) -> o("ok", true, "list", new JSONArray(msgs)));
        api.put("msg_del", (q, x) -> msgs.removeIf(m -> m.optString("id").equals(q.optString("mid"))) ? ok() : no("没有这条消息"));
        api.put("msg_del_all", (q, x) -> { msgs.clear(); return ok(); });
        api.put("cloud_info", (q, x) -> o("ok", true, "url", cloudBase()));
        api.put("sign_makeup", (q, x) -> signMakeup(LocalDate.parse(q.optString("date"))));
        api.put("stats", (q, x) -> o("ok", true, "today_sec", todaySec(), "total_sec", totalSec(), "days", use.size(),
                "played", pos.size(), "items", lib.size(), "albums", albums().size()));
        api.put("pet_get", (q, x) -> o("ok", true, "name", pet, "exp", totalSec(), "level", 1 + totalSec() / 600));
        api.put("pet_rename", (q, x) -> { String n = q.optString("name").trim(); if (n.isEmpty()) return no("名字不能是空的");
            pet = n; return ok(); });
        api.put("ads", (q, x) -> { File f = new File(media, "ads.json");
            return o("ok", true, "items", f.isFile() ? new JSONArray(read(f)) : new JSONArray()); });
    }

    public DesktopServer start(int port, int cloudPort, String announce) throws Exception {
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "ktbstub"); t.setDaemon(true); return t; });
        http = HttpServer.create(new InetSocketAddress(LO, port), 0);
        http.createContext("/", x -> { String p = x.getRequestURI().getPath();
            if (p.equals("/") || p.equals("/pan_auth")) send(x, 200, "text/html; charset=utf-8", page(p).getBytes(UTF_8));
            else send(x, 404, "text/plain", new byte[0]); });
        http.createContext("/api/", this::api);
        http.createContext("/api/msg_wait", this::msgWait);
        http.createContext("/video/", this::file);
        http.createContext("/audio/", this::file);
        http.createContext("/thumb/", this::file);
        http.setExecutor(pool);
        cloud = HttpServer.create(new InetSocketAddress(LO, cloudPort), 0);
        cloud.createContext("/api/reg", x -> json(x, 200, no("激活码不对：这个账号服务不发放账号")));
        cloud.createContext("/api/login", x -> json(x, 200, no("账号或密码不对")));
        cloud.setExecutor(pool);
        http.start(); cloud.start();
        this.port = http.getAddress().getPort();
        on = true;
        if (announce != null) {
            beacon = new Thread(() -> announce(announce), "ktb-announce");
            beacon.setDaemon(true); beacon.start();
        }
        return this;
    }

    public String base() { return "http://127.0.0.1:" + port; }
    public String cloudBase() { return "http://127.0.0.1:" + cloud.getAddress().getPort(); }

    public void stop() {
        on = false;
        if (http != null) http.stop(0);
        if (cloud != null) cloud.stop(0);
        if (pool != null) pool.shutdownNow();
        if (beacon != null) try { beacon.interrupt(); beacon.join(); } catch (InterruptedException ignored) {}
    }

    // 每秒广播一次 KTB1|127.0.0.1|端口
    void announce(String to) {
        try (DatagramSocket s = new DatagramSocket(0, LO)) {
            byte[] b = ("KTB1|127.0.0.1|" + port).getBytes(UTF_8);
            while (on) {
                try { s.send(new DatagramPacket(b, b.length, InetAddress.getByName(to), 48765)); } catch (IOException ignored) {}
                Thread.sleep(1000);
            }
        } catch (Exception ignored) {}
    }

    // ---- HTTP ----
    void api(HttpExchange x) throws IOException {
        String name = x.getRequestURI().getPath().substring(5);
        Route r = api.get(name);
        JSONObject out; int code = 200;
        try {
            String body = new String(x.getRequestBody().readAllBytes(), UTF_8).trim();
            JSONObject q = new JSONObject(body.isEmpty() ? "{}" : body);
            if (r == null) { code = 404; out = no("没有这个接口：" + name); }
            else synchronized (this) { out = r.run(q, x); }
        } catch (Exception e) { code = 500; out = no(String.valueOf(e)); }
        json(x, code, out);
    }

    // 长轮询：有比 since 新的消息就马上回，否则等满 wait 秒回空
    void msgWait(HttpExchange x) throws IOException {
        Map<String, String> q = new HashMap<>();
        String qs = x.getRequestURI().getRawQuery();
        if (qs != null) for (String kv : qs.split("&")) { String[] p = kv.split("=", 2);
            q.put(p[0], p.length > 1 ? URLDecoder.decode(p[1], UTF_8) : ""); }
        long since = num(q.get("since"));
        long waitMs = num(q.get("wait")) * 1000;
        JSONArray list = new JSONArray(); long last = since;
        try {
            for (long t = 0; ; t += 100) {
                synchronized (this) {
                    for (JSONObject m : msgs) { long id = num(m.optString("id"));
                        if (id > since) { if ("1".equals(q.get("init"))) list = new JSONArray(); list.put(m); last = Math.max(last, id); } }
                }
                if (list.length() > 0 || t >= waitMs) break;
                Thread.sleep(100);
            }
        } catch (InterruptedException e) { return; }
        json(x, 200, o("ok", true, "list", list, "last", String.valueOf(last)));
    }

    // /video/<id>、/audio/<id>.m4a、/thumb/<id>.jpg：原文件字节（不转码）
    void file(HttpExchange x) throws IOException {
        String p = x.getRequestURI().getPath();
        int cut = p.indexOf('/', 1);
        String kind = p.substring(1, cut), id = p.substring(cut + 1).replaceFirst("\\.(m4a|jpg)$", "");
        File f;
        synchronized (this) { JSONObject it = lib.get(id); f = it == null ? null : new File(it.optString("path")); }
        if (f != null && kind.equals("thumb")) f = thumbOf(f);
        if (f == null || !f.isFile()) { send(x, 404, "text/plain", new byte[0]); return; }
        x.getResponseHeaders().set("Content-Type", kind.equals("thumb") ? "image/jpeg" : "application/octet-stream");
        x.sendResponseHeaders(200, f.length());
        try (OutputStream os = x.getResponseBody()) { Files.copy(f.toPath(), os); }
    }

    static String page(String p) {
        return "<!doctype html><html><head><meta charset=\"utf-8\"><title>看听吧</title></head><body>"
                + (p.equals("/") ? "看听吧电脑服务（替身）" : "网盘授权（替身）：随便填一个授权码就能绑定") + "</body></html>";
    }

    static void json(HttpExchange x, int code, JSONObject o) throws IOException {
        send(x, code, "application/json; charset=utf-8", o.toString().getBytes(UTF_8));
    }

    static void send(HttpExchange x, int code, String type, byte[] b) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        try (OutputStream os = x.getResponseBody()) { os.write(b); }
    }

    // ---- 资源库 ----
    JSONObject state() throws Exception {
        JSONArray l = new JSONArray(lib.values());
        JSONObject sc = new JSONObject();
        for (String a : albums()) {
            File info = new File(folderOf(a), "info.json");
            if (info.isFile()) sc.put(a, new JSONObject(read(info)));
        }
        JSONObject first = playlists.optJSONObject(0);
        JSONArray today = first == null ? null : first.optJSONArray("ids");
        return o("library", l, "today_list", today == null ? new JSONArray() : today, "recent", new JSONArray(recent),
                "pos", new JSONObject(pos), "scrape", sc, "settings", o("playlists", playlists));
    }

    JSONObject tick(JSONObject q) {
        int before = todaySec(), now = before + q.optInt("sec");
        use.put(LocalDate.now().toString(), now);
        String id = q.optString("item");
        if (!id.isEmpty()) { pos.put(id, q.optInt("pos")); recent.remove(id); recent.addFirst(id); }
        if (limit > 0 && before < limit * 60 && now >= limit * 60)
            msg("今天的时间到了", "今天已经用了 " + now / 60 + " 分钟，到家长定的上限了");
        return o("ok", true, "today_sec", now, "limit", limit);
    }

    JSONObject browse(String path) {
        if (path.isEmpty()) return o("ok", true, "path", "", "parent", JSONObject.NULL,
                "dirs", new JSONArray().put(o("name", media.getName(), "path", media.getPath())));
        File d = new File(path).getAbsoluteFile();
        if (!d.isDirectory()) return no("没有这个文件夹");
        JSONArray ds = new JSONArray();
        for (File f : list(d)) if (f.isDirectory() && !f.isHidden()) ds.put(o("name", f.getName(), "path", f.getPath()));
        return o("ok", true, "path", d.getPath(), "parent", d.equals(media) ? "" : d.getParent(), "dirs", ds);
    }

    JSONObject addFolder(String folder) {
        File d = new File(folder).getAbsoluteFile();
        if (!d.isDirectory()) return no("没有这个文件夹");
        String album = albumOfFolder(d);
        if (album == null) album = d.getName();
        int n = addFiles(d, album);
        return o("ok", true, "added", n, "album", album);
    }

    JSONObject scanFolder(String folder) {
        File d = new File(folder).getAbsoluteFile();
        String album = albumOfFolder(d);
        if (album == null) return no("这个文件夹还没加进来");
        return o("ok", true, "added", addFiles(d, album), "album", album);
    }

    JSONObject renameAlbum(String old, String nw) {
        if (nw.isEmpty()) return no("新名字不能是空的");
        if (!albums().contains(old)) return no("没有这个分类");
        for (JSONObject i : lib.values()) if (i.optString("album").equals(old)) put(i, "album", nw);
        return ok();
    }

    JSONObject rethumb(String album) {
        int n = 0, t = 0;
        for (JSONObject i : lib.values()) if (i.optString("album").equals(album)) {
            boolean h = thumbOf(new File(i.optString("path"))) != null;
            put(i, "has_thumb", h); n++; if (h) t++;
        }
        return n == 0 ? no("没有这个分类") : o("ok", true, "thumbs", t);
    }

    int addFiles(File d, String album) {
        int n = 0;
        for (File f : list(d)) if (f.isFile() && (VIDEO.contains(ext(f)) || AUDIO.contains(ext(f)))) {
            JSONObject it = item(f, album);
            if (lib.putIfAbsent(it.optString("id"), it) == null) n++;
        }
        if (n > 0) msg("新加了「" + album + "」", "资源库里多了 " + n + " 集");
        return n;
    }

    JSONObject item(File f, String album) {
        String id = md5(f.getPath()).substring(0, 12), name = f.getName();
        return o("id", id, "title", name.substring(0, name.lastIndexOf('.')), "album", album,
                "src", AUDIO.contains(ext(f)) ? "/audio/" + id + ".m4a" : "", "dur", 0,
                "has_thumb", thumbOf(f) != null, "path", f.getPath());
    }

    List<String> albums() {
        List<String> a = new ArrayList<>();
        for (JSONObject i : lib.values()) if (!a.contains(i.optString("album"))) a.add(i.optString("album"));
        return a;
    }

    File folderOf(String album) {
        for (JSONObject i : lib.values()) if (i.optString("album").equals(album)) return new File(i.optString("path")).getParentFile();
        return null;
    }

    String albumOfFolder(File d) {
        for (JSONObject i : lib.values()) if (d.equals(new File(i.optString("path")).getParentFile())) return i.optString("album");
        return null;
    }

    // ---- 网盘（就是 --pan 文件夹）----
    JSONObject panBrowse(JSONObject q) {
        if (pan == null || !panBound) return no("网盘还没授权，先去授权");
        String p = q.optString("path", "/");
        if (!p.startsWith("/")) p = "/" + p;
        File d = new File(pan, p.substring(1));
        if (!d.isDirectory()) return no("网盘里没有这个目录");
        List<File> fs = list(d);
        int s = Math.min(q.optInt("start", 0), fs.size()), e = Math.min(s + q.optInt("limit", 100), fs.size());
        JSONArray items = new JSONArray();
        for (File f : fs.subList(s, e)) items.put(o("fs_id", fsId(f), "name", f.getName(),
                "path", (p.endsWith("/") ? p : p + "/") + f.getName(), "isdir", f.isDirectory(), "size", f.isFile() ? f.length() : 0));
        return o("ok", true, "path", p, "items", items);
    }

    JSONObject panImport(JSONArray items) {
        if (pan == null || !panBound) return no("网盘还没授权，先去授权");
        Set<String> have = new HashSet<>();
        for (JSONObject i : lib.values()) have.add(i.optString("pan"));
        Map<String, Integer> added = new LinkedHashMap<>();
        for (int k = 0; items != null && k < items.length(); k++) {
            File f = new File(pan, items.optJSONObject(k).optString("path"));
            String fs = String.valueOf(fsId(f));
            if (!f.isFile() || !have.add(fs)) continue;
            JSONObject it = item(f, f.getParentFile().getName());
            put(it, "pan", fs);
            lib.put(it.optString("id"), it);
            added.merge(it.optString("album"), 1, Integer::sum);
        }
        int n = 0;
        for (Map.Entry<String, Integer> a : added.entrySet()) { msg("新加了「" + a.getKey() + "」", "从网盘加进来 " + a.getValue() + " 集"); n += a.getValue(); }
        return o("ok", true, "added", n);
    }

    // ---- 家长、签到 ----
    JSONObject parentSet(JSONObject q) {
        if (!pin.isEmpty() && !pin.equals(q.optString("pin"))) return no("家长密码不对");
        if (q.has("new_pin")) pin = q.optString("new_pin");
        if (q.has("limit")) limit = q.optInt("limit");
        if (q.has("allow")) allow = q.optJSONArray("allow");
        if (q.has("ltime")) ltime = q.optString("ltime");
        if (q.has("lon")) lon = q.optBoolean("lon");
        return ok();
    }

    JSONObject signMakeup(LocalDate d) {
        if (!d.isBefore(LocalDate.now())) return no("只能补签以前的日子");
        if (!signed.add(d.toString())) return no("这天已经签过了");
        return o("ok", true, "date", d.toString());
    }

    int todaySec() { return use.getOrDefault(LocalDate.now().toString(), 0); }

    int totalSec() { int t = 0; for (int v : use.values()) t += v; return t; }

    void msg(String title, String body) {
        msgs.add(o("id", String.valueOf(++msgSeq), "title", title, "body", body, "img", "",
                "created", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))));
    }

    // ---- 小工具 ----
    static JSONObject o(Object... kv) {
        JSONObject j = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) put(j, (String) kv[i], kv[i + 1]);
        return j;
    }

    static void put(JSONObject j, String k, Object v) {
        try { j.put(k, v); } catch (Exception e) { throw new IllegalArgumentException(e); }
    }

    static JSONObject ok() { return o("ok", true); }

    static JSONObject no(String msg) { return o("ok", false, "msg", msg); }

    static long num(String s) { try { return Long.parseLong(s); } catch (Exception e) { return 0; } }

    static String ext(File f) { String n = f.getName(); return n.substring(n.lastIndexOf('.') + 1).toLowerCase(); }

    static List<File> list(File d) {
        File[] fs = d.listFiles();
        List<File> l = fs == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(fs));
        Collections.sort(l);
        return l;
    }

    static File thumbOf(File f) {
        String b = f.getPath().substring(0, f.getPath().lastIndexOf('.'));
        for (String e : new String[]{".jpg", ".png"}) if (new File(b + e).isFile()) return new File(b + e);
        return null;
    }

    static long fsId(File f) { return Long.parseLong(md5(f.getPath()).substring(0, 12), 16); }

    static String md5(String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(UTF_8))) b.append(String.format("%02x", x));
            return b.toString();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    static String read(File f) throws IOException { return new String(Files.readAllBytes(f.toPath()), UTF_8); }

    public static void main(String[] args) throws Exception {
        Map<String, String> a = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) a.put(args[i], args[i + 1]);
        if (!a.containsKey("--media")) {
            System.err.println("用法：--media DIR [--pan DIR] [--port 8765] [--cloud-port 8099] [--announce 127.0.0.1]");
            System.exit(2);
        }
        DesktopServer d = new DesktopServer(new File(a.get("--media")), a.containsKey("--pan") ? new File(a.get("--pan")) : null)
                .start(Integer.parseInt(a.getOrDefault("--port", "8765")), Integer.parseInt(a.getOrDefault("--cloud-port", "8099")), a.get("--announce"));
        System.out.println("看听吧替身：" + d.base() + "  账号服务：" + d.cloudBase());
        Thread.currentThread().join();
    }
}
