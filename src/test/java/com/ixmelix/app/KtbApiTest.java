/*
 * Runs KtbApi calls against the DesktopServer that KtbEnv starts in-process, and checks what each
 * call returns. Setup builds the media tree and adds an info.json to 动画片. It then starts the
 * server, clears the static TOKEN, points KtbApi's saved-state and image cache at a fresh temp
 * folder, and adds both albums. Most tests call load to get the library ids and then call the call
 * under test. The first and last tests work on the saved copy that load writes and loadCached
 * reads back.
 */
package com.ixmelix.app;

import static com.ixmelix.app.KtbEnv.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** KtbApi 的各项调用，对着进程内的替身电脑服务。 */
@RunWith(RobolectricTestRunner.class)
public class KtbApiTest {
    /**
     * env owns the server and the media and pan folders, b is the server's base URL, and cache is
     * this test's own cache folder.
     */
    KtbEnv env;
    String b;
    File cache;

    @Before public void up() throws Exception {
        env = new KtbEnv();
        // Supplies the score and year that show up later in the scrape line for 动画片, e.g. "★ 8.5 ｜
        // 2020 ｜ 共 2 集".
        Files.writeString(new File(env.media, "动画片/info.json").toPath(), "{\"score\":8.5,\"year\":\"2020\"}");
        b = env.start().server.base();
        // TOKEN is static, and tvPairingIsClaimedByTheToken sets it to "tok", so it is cleared
        // before each test.
        KtbApi.TOKEN = "";
        cache = Files.createTempDirectory("cache").toFile();
        // A new folder per test means loadCached starts with nothing saved.
        KtbApi.setCacheDir(cache);
        env.add("动画片");
        env.add("儿歌");
    }

    @After public void down() { env.stop(); }

    @Test public void loadFallsBackToTheSavedCopy() throws Exception {
        // Four items: the two 动画片 videos and the two 儿歌 tracks; the jpg is a thumbnail, not an
        // item. The null on the next line shows that loadAll leaves no saved copy; only load
        // writes one.
        assertEquals(4, KtbApi.loadAll(b).lib.size());
        assertNull(KtbApi.loadCached(b));
        KtbApi.State s = KtbApi.load(b);
        assertFalse(s.offline);
        assertEquals(List.of("动画片", "儿歌"), s.albums());
        assertEquals("★ 8.5 ｜ 2020 ｜ 共 2 集", s.scrapeOf("动画片").line(2));
        // A state read back from the saved copy is flagged offline, while the live load above was
        // not.
        assertTrue(KtbApi.loadCached(b).offline);
        env.stop();
        // 同一地址答错误状态（比如登录过期）：这次是空的，存着的那份不被盖掉
        HttpServer h = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(b).getPort()), 0);
        h.createContext("/", x -> { byte[] e = "{\"ok\":false,\"msg\":\"登录过期\"}".getBytes("UTF-8");
            x.sendResponseHeaders(401, e.length); x.getResponseBody().write(e); x.close(); });
        h.start();
        // An error answer gives an empty library instead of an exception.
        assertTrue(KtbApi.load(b).lib.isEmpty());
        h.stop(0);
        // Now nothing listens on the port, so load falls back to the saved copy: offline, with the
        // four items saved before the 401.
        KtbApi.State off = KtbApi.load(b);
        assertTrue(off.offline);
        assertEquals(4, off.lib.size());
        // With no saved copy in the new cache folder there is nothing to fall back to, so the
        // failed connection surfaces as an exception.
        KtbApi.setCacheDir(new File(cache, "empty"));
        assertThrows(Exception.class, () -> KtbApi.load(b));
    }

    @Test public void imageIsFetchedOnceThenCached() throws Exception {
        // thumb is true for this item, so a /thumb/<id>.jpg path exists for it on the server.
        KtbApi.Item it = KtbApi.load(b).byAlbum("动画片").get(0);
        assertTrue(it.thumb);
        String p = "/thumb/" + it.id + ".jpg";
        Bitmap first = KtbApi.imageIn(b, p, 100);
        assertNotNull(first);
        env.stop();
        // With the server stopped, the same Bitmap instance proves the second call came from the
        // MEM cache.
        assertSame(first, KtbApi.imageIn(b, p, 100));
        Field f = KtbApi.class.getDeclaredField("MEM");
        f.setAccessible(true);
        ((LruCache<?, ?>) f.get(null)).evictAll();
        // MEM is emptied through reflection and the server is still down, yet a bitmap comes back,
        // so imageIn keeps a copy beyond MEM.
        assertNotNull(KtbApi.imageIn(b, p, 100));
    }

    @Test public void tickRaisesUseAndRecordsTheItem() throws Exception {
        String id = KtbApi.load(b).lib.get(0).id;
        // A 30-second "watch" tick at position 12 on a fresh server makes today_sec 30, and
        // parentGet reports the same total.
        assertEquals(30, KtbApi.tick(b, "watch", 30, id, 12).getInt("today_sec"));
        assertEquals(30, KtbApi.parentGet(b).getInt("today_sec"));
        KtbApi.State s = KtbApi.load(b);
        assertEquals(List.of(id), s.history);
        assertEquals(List.of(id), s.recent);
        // The tick also records the item in history and recent and stores 12 as its position.
        assertEquals(12, s.posOf(id));
    }

    @Test public void libraryEditsShowInTheNextLoad() throws Exception {
        KtbApi.State s = KtbApi.load(b);
        String v = s.byAlbum("动画片").get(0).id, a = s.byAlbum("儿歌").get(0).id;
        // Names and id lists pair by index: 今天 gets [a, v] and 周末 gets [v]; todayIds then reads
        // the 今天 list in that order.
        KtbApi.savePlaylists(b, List.of("今天", "周末"), List.of(List.of(a, v), List.of(v)));
        assertEquals(List.of(a, v), KtbApi.load(b).todayIds());
        KtbApi.renameAlbum(b, "儿歌", "歌");
        // A new thumbnail for 第2集 and a new 第3集 video: rethumbAlbum picks up the jpg and
        // scanFolder adds the mp4, giving 3 items with thumb set on the second.
        write(new File(env.media, "动画片/第2集.jpg"), 0);
        write(new File(env.media, "动画片/第3集.mp4"), 6000);
        KtbApi.rethumbAlbum(b, "动画片");
        KtbApi.scanFolder(b, new File(env.media, "动画片").getPath());
        s = KtbApi.load(b);
        // The rename keeps the album's place after 动画片.
        assertEquals(List.of("动画片", "歌"), s.albums());
        assertEquals(3, s.byAlbum("动画片").size());
        assertTrue(s.byAlbum("动画片").get(1).thumb);
        KtbApi.removeAlbum(b, "歌");
        assertEquals(List.of("动画片"), KtbApi.load(b).albums());
    }

    @Test public void tvPairingIsClaimedByTheToken() throws Exception {
        // Pairing runs new code → poll (unclaimed) → claim with TOKEN set → poll, which now
        // returns claimed and the claimer's token.
        String code = KtbApi.tvPairNew(b).getString("code");
        assertFalse(KtbApi.tvPairPoll(b, code).getBoolean("claimed"));
        KtbApi.TOKEN = "tok";
        assertTrue(KtbApi.tvPairClaim(b, code).getBoolean("ok"));
        JSONObject p = KtbApi.tvPairPoll(b, code);
        assertTrue(p.getBoolean("claimed"));
        assertEquals("tok", p.getString("token"));
    }

    @Test public void messagesAndSigning() throws Exception {
        List<KtbApi.Msg> m = KtbApi.msgs(b, "phone");
        // Two messages exist from setup's two adds, and the first title names 动画片.
        assertEquals(2, m.size());
        assertTrue(m.get(0).title.contains("动画片"));
        assertEquals(2, KtbApi.msgWait(b, "", 0, 5, false).getJSONArray("list").length());
        // The third argument acts as a since-id: 0 returns both messages, while the newest id
        // returns none.
        assertEquals(0, KtbApi.msgWait(b, "", Long.parseLong(m.get(1).id), 1, false).getJSONArray("list").length());
        KtbApi.msgDel(b, m.get(0).id);
        List<KtbApi.Msg> left = KtbApi.msgs(b, "phone");
        assertEquals(1, left.size());
        assertEquals(m.get(1).id, left.get(0).id);
        KtbApi.msgDelAll(b);
        assertTrue(KtbApi.msgs(b, "phone").isEmpty());
        assertEquals(env.server.cloudBase(), KtbApi.cloudInfo(b).getString("url"));
        String past = LocalDate.now().minusDays(1).toString();
        // Yesterday can be made up once, and a second try on the same day is refused. Today itself
        // is refused.
        assertTrue(KtbApi.signMakeup(b, past).getBoolean("ok"));
        assertFalse(KtbApi.signMakeup(b, past).getBoolean("ok"));
        assertFalse(KtbApi.signMakeup(b, LocalDate.now().toString()).getBoolean("ok"));
    }

    @Test public void statsAndPetGrowWithTicks() throws Exception {
        // Totals are read first, so the check compares against them instead of assuming zero.
        int total = KtbApi.stats(b).getInt("total_sec"), level = KtbApi.petGet(b).getInt("level");
        KtbApi.tick(b, "listen", 700, null, 0);
        assertEquals(total + 700, KtbApi.stats(b).getInt("total_sec"));
        assertTrue(KtbApi.petGet(b).getInt("level") > level);
        // An empty name is rejected, and the old name stays until a non-empty rename succeeds.
        assertFalse(KtbApi.petRename(b, "").getBoolean("ok"));
        assertTrue(KtbApi.petRename(b, "阿黄").getBoolean("ok"));
        assertEquals("阿黄", KtbApi.petGet(b).getString("name"));
    }

    @Test public void adsAndDownload() throws Exception {
        // No ads.json yields an empty list. After it is written, the entry without img is dropped,
        // leaving one [img, link] pair.
        assertTrue(KtbApi.ads(b).isEmpty());
        Files.writeString(new File(env.media, "ads.json").toPath(), "[{\"img\":\"/a.png\",\"link\":\"/p\"},{\"link\":\"/q\"}]");
        List<String[]> ads = KtbApi.ads(b);
        assertEquals(1, ads.size());
        assertArrayEquals(new String[]{"/a.png", "/p"}, ads.get(0));
        KtbApi.Item it = KtbApi.load(b).lib.get(0);
        File out = new File(cache, "dl.mp4");
        KtbApi.download(it.videoUrl(b), out);
        // The downloaded file must match the media file byte for byte, which KtbEnv's patterned
        // bytes make meaningful.
        assertArrayEquals(Files.readAllBytes(new File(it.path).toPath()), Files.readAllBytes(out.toPath()));
    }

    @Test public void scrapeLineCases() {
        KtbApi.Scrape s = new KtbApi.Scrape();
        // With nothing scraped, line shows only the library count.
        assertEquals("共 3 集", s.line(3));
        s.score = 8.5; s.year = "2020"; s.seasonEps = 12; s.genres = "剧情 喜剧";
        // seasonEps 12 differs from the library count 10, so the count reads "共 12 集（库中 10 集）".
        assertEquals("★ 8.5 ｜ 2020 ｜ 共 12 集（库中 10 集） ｜ 剧情 喜剧", s.line(10));
        s.score = 0; s.date = "2020-05-01";
        // Score 0 drops the star part and the full date replaces the year. A library count equal
        // to seasonEps (12) or 0 drops the parenthetical, so both lines match.
        assertEquals("2020-05-01 ｜ 共 12 集 ｜ 剧情 喜剧", s.line(12));
        assertEquals(s.line(12), s.line(0));
    }

    @Test public void stateRulesAndAMalformedSection() throws Exception {
        KtbApi.load(b);
        // The saved file is found by its state_ prefix, so the test does not depend on how its
        // name is built from b.
        File f = cache.listFiles((d, n) -> n.startsWith("state_"))[0];
        Files.writeString(f.toPath(), "{\"library\":[{\"id\":\"v\",\"album\":\"甲\"},{\"id\":\"a\",\"album\":\"乙\",\"src\":\"/a.MP3\"},"
                + "{\"id\":\"w\",\"album\":\"甲\"},{\"id\":\"e\"},7],\"today_list\":[\"gone\",\"a\",\"v\"],\"pos\":\"bad\","
                + "\"scrape\":{\"乙\":5,\"甲\":{\"score\":9}},\"settings\":{\"playlists\":[\"bad\",{\"name\":\"周末\",\"ids\":[\"w\"]}]}}");
        // The hand-written copy mixes good and bad parts. The non-object 7 is skipped, leaving 4
        // library entries. Albums keep first-seen order, and "e" has no album. The today list
        // drops the unknown "gone" and keeps a, v. Only "a" counts as audio through its .MP3 src,
        // in either case. A scrape value that is not an object gives null. The string pos becomes
        // an empty map, and the non-object playlist is skipped.
        KtbApi.State s = KtbApi.loadCached(b);
        assertEquals(4, s.lib.size());
        assertEquals(List.of("甲", "乙"), s.albums());
        assertEquals(List.of("a", "v"), s.todayIds());
        assertEquals(List.of("a"), s.todayAudioIds());
        assertEquals(9, s.scrapeOf("甲").score, 0);
        assertNull(s.scrapeOf("乙"));
        assertTrue(s.pos.isEmpty());
        assertEquals(List.of("周末"), s.plNames);
    }
}
