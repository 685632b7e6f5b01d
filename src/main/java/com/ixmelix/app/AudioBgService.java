/*
 * Runs audio playback as a foreground service that other components drive through intent actions
 * and read through public static fields. onStartCommand maps each action onto private helpers.
 * Remote sources go through startPlay, which prefers an offline copy and otherwise downloads to a
 * cache on a worker thread. Every path ends in playLocal, which builds a fresh MediaPlayer whose
 * prepare, completion and error listeners lead to go, the next queue item or a retry. A one-second
 * tick on the main handler republishes MediaSession state, enforces A-B looping, runs the stall
 * watchdog and reports listening time. The queue, its index and the player are static, so callers
 * can read them without a service reference.
 */
package com.ixmelix.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaDescription;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

/**
 * 前台音频服务：MediaPlayer 后台播放、WakeLock/WifiLock、音频焦点、
 * MediaSession 与媒体通知、播放队列、定时停止、倍速与 A-B 复读。
 */
public class AudioBgService extends Service {
  /**
   * Intent actions accepted by onStartCommand; an intent matching none of them but carrying a src
   * extra starts that source directly.
   */
  public static final String ACTION_START = "ktb.audio.start";
  public static final String ACTION_PAUSE = "ktb.audio.pause";
  public static final String ACTION_RESUME = "ktb.audio.resume";
  public static final String ACTION_STOP = "ktb.audio.stop";
  /**
   * Takes an int extra pos in milliseconds.
   */
  public static final String ACTION_SEEK = "ktb.audio.seek";
  /**
   * Extras are queue (a JSON array string), index and pos; the queue is replaced and the item at
   * index starts from pos.
   */
  public static final String ACTION_SET_QUEUE = "ktb.audio.queue";
  public static final String ACTION_NEXT = "ktb.audio.next";
  public static final String ACTION_PREV = "ktb.audio.prev";
  public static final String ACTION_TOGGLE = "ktb.audio.toggle";
  /**
   * Extra loop sets the flag; without the extra the current value is flipped.
   */
  public static final String ACTION_LOOP = "ktb.audio.loop";
  /**
   * Extra min is in minutes; zero or less cancels any pending timer.
   */
  public static final String ACTION_SLEEP = "ktb.audio.sleep";
  /**
   * Extra rate, clamped to 0.5–3.0 by setRate.
   */
  public static final String ACTION_RATE = "ktb.audio.rate";
  /**
   * Extras a and b are in milliseconds; tick only loops when a >= 0 and b > a, so -1 for either
   * leaves repeat off.
   */
  public static final String ACTION_AB = "ktb.audio.ab";

  /**
   * Channel id used by notifyBar for the foreground notification.
   */
  public static final String CH = "ktb_bg_audio";
  /**
   * Fixed id, so each notifyBar call replaces the same notification and hardStop can cancel it.
   */
  public static final int NOTIF_ID = 8801;

  // 单集循环
  public static volatile boolean qLoop = false;
  // 服务器地址：上报收听进度、拉取封面
  public static volatile String HOST = "";
  /**
   * Triples of [src, title, id]: index 0 is what startPlay loads, 1 the shown title, 2 the id sent
   * with listening reports. Only setQueue fills it and hardStop clears it.
   */
  public static final java.util.ArrayList<String[]> Q = new java.util.ArrayList<>(); // [src,title,id]
  /**
   * Kept within 0..Q.size()-1 by setQueue, next and prev; hardStop resets it to 0.
   */
  public static volatile int qIndex = 0;
  /**
   * When set, gets pushAudioIndex(index, size) after skips, queue changes and auto-advance.
   */
  public static volatile MainActivity host = null; // 推播放索引到页面
  /**
   * Null whenever no player exists; isActive and currentPos rely on that.
   */
  private static MediaPlayer mp = null;
  /**
   * Copied from the player by pushState; sPos also anchors error-retry restart points and the
   * position sent in listening reports.
   */
  public static volatile int sPos = 0;
  public static volatile int sDur = 0;
  // 供外部读取的播放状态与定时信息
  public static volatile boolean sPlaying = false;
  public static volatile boolean sEnded = false;
  public static volatile boolean sUserPaused = false;
  /**
   * sleepAt is in elapsedRealtime time and both fields are 0 with no timer. Example: min=15 sets
   * sleepAt to now + 900000.
   */
  public static volatile long sleepAt = 0L;
  public static volatile int sleepMin = 0;
  // 倍速（0.5–3.0）
  public static volatile float sRate = 1.0f;
  // A-B 复读：0 ≤ A < B（ms），-1 未激活
  public static volatile int abA = -1, abB = -1;

  /**
   * Returns -1 when there is no player or the query throws, otherwise a non-negative position in
   * ms.
   */
  public static int currentPos() {
    try { return mp != null ? Math.max(0, mp.getCurrentPosition()) : -1; } catch (Throwable t) { return -1; }
  }

  /**
   * True from player creation in playLocal until releasePlayer, even before prepare finishes or
   * while paused.
   */
  public static boolean isActive() { return mp != null; }

  /**
   * These read static mirrors set mainly by pushState, not the player itself.
   */
  public static boolean isPlaying() { return sPlaying; }
  public static boolean isEnded() { return sEnded; }
  public static boolean isUserPaused() { return sUserPaused; }

  /** 设置播放队列：JSON 数组，元素为 {src,title,id}。 */
  public static synchronized void setQueue(String json, int startIndex) {
    // The old queue is cleared first, so malformed JSON leaves Q empty. Entries that are not
    // objects or have an empty src are dropped, which shifts later indices down.
    try {
      Q.clear();
      org.json.JSONArray arr = new org.json.JSONArray(json == null ? "[]" : json);
      for (int i = 0; i < arr.length(); i++) {
        org.json.JSONObject o = arr.optJSONObject(i); if (o == null) continue;
        String src = o.optString("src", ""); if (src.isEmpty()) continue;
        Q.add(new String[]{src, o.optString("title", "看听吧"), o.optString("id", "")});
      }
      // On an empty result qIndex keeps its old value, so callers check Q.isEmpty before indexing.
      if (Q.isEmpty()) return;
      // Example: with 3 items, startIndex 7 becomes 2 and -1 becomes 0.
      qIndex = Math.max(0, Math.min(startIndex, Q.size() - 1));
    } catch (Throwable ignored) {}
  }

  /**
   * Stays null if creation fails; notifyBar, pushState and onDestroy check for that.
   */
  private MediaSession session = null;
  private final Handler ui = new Handler(Looper.getMainLooper());
  /**
   * Describes the item being loaded or played; src is also what the download callback compares to
   * drop stale results.
   */
  private String title = "看听吧";
  private String src = "";
  /**
   * The service's own view of playback: set by go, playPause and resume, cleared by pause,
   * completion, errors and releasePlayer; pushState mirrors it into sPlaying.
   */
  private boolean playing = false;
  /**
   * Becomes true only in onPrepared; play, seek and rate requests are ignored until then.
   */
  private boolean prepared = false;
  private PowerManager.WakeLock wakeLock = null;
  private WifiManager.WifiLock wifiLock = null;
  private AudioManager am = null;
  private AudioManager.OnAudioFocusChangeListener focusLis = null;

  @Override public IBinder onBind(Intent i) { return null; }

  /**
   * Locks and the focus listener exist before any play request, and notifyBar here puts the
   * service in the foreground right after creation.
   */
  @Override public void onCreate() {
    super.onCreate();
    acquireLocks();
    // 音频焦点监听
    focusLis = new AudioManager.OnAudioFocusChangeListener() {
      @Override public void onAudioFocusChange(int change) {
        Log.e("ktb_audio", "focus change=" + change);
        // Both permanent and transient loss pause and set sysPaused; the ducking variant is not
        // matched, so playback continues through it.
        if (change == AudioManager.AUDIOFOCUS_LOSS || change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
          sysPaused = true; playPause(false);
        } else if (change == AudioManager.AUDIOFOCUS_GAIN && sysPaused && !userPaused) {
          // Automatic resume happens only when the pause came from focus loss and the user has not
          // paused since.
          sysPaused = false; playPause(true);
        }
      }
    };
    notifyBar("看听吧", "正在准备…");
    try {
      // If any step of session setup throws, the rest is skipped and the service plays without
      // media-button handling or the MediaStyle link.
      session = new MediaSession(this, "ktb_audio");
      session.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
      session.setCallback(new MediaSession.Callback() {
        @Override public void onPlay() { resume(); }
        @Override public void onPause() { pause(); }
        @Override public void onStop() { hardStop(); }
        @Override public void onSeekTo(long pos) { seek((int) pos); }
        @Override public void onSkipToNext() { next(); }
        @Override public void onSkipToPrevious() { prev(); }
        @Override public void onPlayFromMediaId(String id, Bundle ex) {
          // The media id is the queue index that pushState assigns to each QueueItem; non-numeric
          // or out-of-range ids are ignored.
          try { int idx = Integer.parseInt(id);
            if (idx >= 0 && idx < Q.size()) { qIndex = idx; startPlay(Q.get(qIndex)[0], Q.get(qIndex)[1], 0); pushIndex(); }
          } catch (Throwable ignored) {}
        }
        // pushState names the action with a one or all suffix; any name with the loop prefix flips
        // the flag.
        @Override public void onCustomAction(String a, Bundle e) { if (a != null && a.startsWith("ktb.loop.")) { qLoop = !qLoop; pushState(); notifyBar(title, qLoop?"单集循环":"顺序连播，播完自动下一集"); } }
        });
      Intent back = new Intent(this, MainActivity.class);
      back.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
      // SINGLE_TOP with REORDER_TO_FRONT brings an existing MainActivity forward instead of
      // stacking a new one.
      PendingIntent pi = PendingIntent.getActivity(this, 0, back,
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      session.setSessionActivity(pi);
      session.setActive(true);
    } catch (Throwable ignored) {}
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent, as on a sticky restart, maps to an empty action and reaches the final branch,
    // which does nothing without extras.
    String act = intent == null || intent.getAction() == null ? "" : intent.getAction();
    // Stop alone returns NOT_STICKY so the system does not recreate the service after hardStop;
    // every other action returns STICKY.
    if (ACTION_STOP.equals(act)) { hardStop(); return START_NOT_STICKY; }
    if (ACTION_TOGGLE.equals(act)) {
      // With no player yet, toggle starts the current queue item from 0 instead of resuming.
      if (mp == null && !Q.isEmpty() && qIndex >= 0 && qIndex < Q.size()) startPlay(Q.get(qIndex)[0], Q.get(qIndex)[1], 0);
      else if (playing) pause(); else resume();
      return START_STICKY;
    }
    if (ACTION_PAUSE.equals(act)) { pause(); return START_STICKY; }
    if (ACTION_RESUME.equals(act)) { if (mp == null && !Q.isEmpty() && qIndex >= 0 && qIndex < Q.size()) startPlay(Q.get(qIndex)[0], Q.get(qIndex)[1], 0); else resume(); return START_STICKY; }
    if (ACTION_SEEK.equals(act)) { seek(intent.getIntExtra("pos", 0)); return START_STICKY; }
    if (ACTION_SET_QUEUE.equals(act)) {
      String qj = intent.getStringExtra("queue");
      int qi = intent.getIntExtra("index", 0);
      int qp = intent.getIntExtra("pos", 0);
      // A missing queue extra keeps the existing queue and restarts its current item at pos.
      if (qj != null) setQueue(qj, qi);
      if (!Q.isEmpty()) { startPlay(Q.get(qIndex)[0], Q.get(qIndex)[1], qp); pushIndex(); }
      return START_STICKY;
    }
    if (ACTION_NEXT.equals(act)) { next(); return START_STICKY; }
    if (ACTION_PREV.equals(act)) { prev(); return START_STICKY; }
    // Only the flag changes here; the session's loop label refreshes on the next pushState.
    if (ACTION_LOOP.equals(act)) { qLoop = intent.getBooleanExtra("loop", !qLoop); return START_STICKY; }
    // Any earlier timer is removed first so only one sleepRun is pending. Example: min=30 posts
    // sleepRun 1800000 ms ahead and sets sleepAt to now plus that.
    if (ACTION_SLEEP.equals(act)) { int mins = intent.getIntExtra("min", 0); ui.removeCallbacks(sleepRun); if (mins <= 0) { sleepAt = 0; sleepMin = 0; } else { sleepMin = mins; sleepAt = android.os.SystemClock.elapsedRealtime() + mins * 60000L; ui.postDelayed(sleepRun, mins * 60000L); } return START_STICKY; }
    if (ACTION_RATE.equals(act)) { setRate(intent.getFloatExtra("rate", 1.0f)); return START_STICKY; }
    // Reposting the tick after 400 ms checks the new range promptly and restarts the tick loop if
    // it had stopped.
    if (ACTION_AB.equals(act)) { abA = intent.getIntExtra("a", -1); abB = intent.getIntExtra("b", -1); ui.removeCallbacks(tick); ui.postDelayed(tick, 400); Log.i("KTB-AB","set abA="+abA+" abB="+abB); return START_STICKY; }
    if (intent != null) {
      String s = intent.getStringExtra("src");
      String t = intent.getStringExtra("title");
      int p = intent.getIntExtra("pos", 0);
      if (s != null && !s.isEmpty()) startPlay(s, t, p);
    }
    return START_STICKY;
  }

  /**
   * Anything not starting with http is treated as a local path or URI and played as is.
   */
  private void startPlay(String s, String t, int pos) {
    if (s == null || s.isEmpty()) return;
    if (!s.startsWith("http")) {
      // 本地路径直接播放
      playLocal(s, t, pos); return;
    }
    // 先查离线文件，否则在后台下载到缓存后再播放
    String off = Offline.uriFromUrl(this, s);
    // A known offline copy is used before the cache or network.
    if (off != null) { playLocal(off, t, pos); return; }
    // The notification changes at once so the user sees the wait during the download.
    title = t == null || t.isEmpty() ? "看听吧" : t; src = s; notifyBar(title, "正在存到本机…");
    new Thread(new Runnable() { @Override public void run() {
      String local = cacheLocal(s);
      // The download runs off the main thread, but the player is built back on the main handler,
      // where its listeners and the tick also run.
      // A download that finishes after the user moved on to another track is not played.
      ui.post(new Runnable() { @Override public void run() { if (s.equals(src)) playLocal(local, t, pos); } });
    }}, "ktb-fetch").start();
  }

  // 下载远程音频到缓存目录并返回 file:// URI；已缓存则直接返回，失败时返回原地址
  private String cacheLocal(String u) {
    // The name comes from the URL's String.hashCode in hex, e.g. a hash of 0x1a2b gives 1a2b.m4a,
    // so the same URL always maps to the same file.
    try {
      String name = Integer.toHexString(u.hashCode()) + ".m4a";
      java.io.File dir = new java.io.File(getCacheDir(), "audio");
      // If the audio directory cannot be created, the remote URL is returned and streamed.
      if (!dir.exists() && !dir.mkdirs()) return u;
      java.io.File f = new java.io.File(dir, name);
      // Files of 4096 bytes or less are not accepted as cached and are downloaded again.
      if (f.exists() && f.length() > 4096) return "file://" + f.getAbsolutePath();
      // Writing to a .tmp name first means a partly written download never carries the final name
      // checked above.
      java.io.File tmp = new java.io.File(dir, name + ".tmp");
      java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(u).openConnection();
      // 8 s connect and 30 s per-read timeouts; a timeout throws into the outer catch, which
      // returns the URL.
      c.setConnectTimeout(8000); c.setReadTimeout(30000);
      try (java.io.InputStream in = c.getInputStream(); java.io.FileOutputStream out = new java.io.FileOutputStream(tmp)) {
        byte[] buf = new byte[8192];
        int n; long total = 0;
        // Reading stops once more than 300 MiB (314572800 bytes) have been written.
        while ((n = in.read(buf)) > 0) { out.write(buf, 0, n); total += n; if (total > 300L*1024*1024) break; }
      } catch (java.io.IOException e) { tmp.delete(); throw e; }
      // A result of 4096 bytes or less is deleted and the URL returned, matching the size test for
      // existing files.
      if (tmp.length() > 4096) {
        if (f.exists()) f.delete();
        // Trimming runs only after a new file lands, once per download.
        if (tmp.renameTo(f)) { trimCache(dir); return "file://" + f.getAbsolutePath(); }
      }
      tmp.delete();
    } catch (Throwable ignored) {}
    return u;
  }

  // 缓存超过 30 个文件时按修改时间删除最旧的 .m4a
  private void trimCache(java.io.File dir) {
    // Sorted oldest first by lastModified; the first length-30 entries are candidates, and
    // non-.m4a ones among them, such as .tmp files, are kept. Example: 33 entries delete up to the
    // 3 oldest.
    try {
      java.io.File[] fs = dir.listFiles();
      if (fs == null || fs.length <= 30) return;
      java.util.Arrays.sort(fs, new java.util.Comparator<java.io.File>() {
        @Override public int compare(java.io.File a, java.io.File b) { return Long.compare(a.lastModified(), b.lastModified()); }
      });
      for (int i = 0; i < fs.length - 30; i++) if (fs[i].getName().endsWith(".m4a")) fs[i].delete();
    } catch (Throwable ignored) {}
  }

  private void playLocal(String s, String t, int pos) {
    src = s;
    title = t == null || t.isEmpty() ? "看听吧" : t;
    // A new item clears the ended flag and any A-B range, since those positions belonged to the
    // previous track.
    sEnded = false;
    abA = abB = -1;
    // hardStop gives up focus, so locks and focus are requested again for each new item.
    acquireLocks();
    requestFocus();
    // The previous player is released before a new one is built, so only one MediaPlayer exists at
    // a time.
    releasePlayer();
    prepared = false; playing = false; userPaused = false;
    // Retry count and watchdog baseline start fresh for each new player.
    rescueCount = 0; lastTickPos = -1; lastMoveAt = 0;
    try {
      mp = new MediaPlayer();
      mp.setAudioAttributes(new AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_MEDIA)
          .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
          .build());
      // The string is used as a path or URI; a failure here or anywhere in setup reaches the catch
      // and stops the service.
      mp.setDataSource(s);
      mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
        @Override public void onPrepared(final MediaPlayer m) {
          prepared = true;
          if (pos > 0) {
            // 有续听位置：seek 完成后再起播
            m.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
              // Only the first seek starts playback, and not once the user has paused.
              @Override public void onSeekComplete(MediaPlayer mm) { mm.setOnSeekCompleteListener(null); if (!userPaused) go(m); }
            });
            try { m.seekTo(pos); } catch (Throwable ignored) {}
            // 2.5 秒仍未起播则从头开始
            ui.postDelayed(new Runnable() { public void run() { if (!playing && !userPaused) { try { m.seekTo(0); } catch (Throwable ignored) {} go(m); } } }, 2500);
          } else {
            go(m);
          }
        }
      });
      mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        @Override public void onCompletion(MediaPlayer m) {
          // Completion order: loop replays the same index from 0, otherwise the next index plays,
          // otherwise the queue is marked ended.
          playing = false; sPlaying = false;
          if (qLoop && !Q.isEmpty() && qIndex < Q.size()) { startPlay(Q.get(qIndex)[0], Q.get(qIndex)[1], 0); return; }
          if (qIndex + 1 < Q.size()) { qIndex++; startPlay(Q.get(qIndex)[0], Q.get(qIndex)[1], 0); pushIndex(); return; }
          // sEnded keeps the watchdog from treating the idle finished player as stalled.
          sEnded = true; pushState(); notifyBar(title, "今天的音频听完了");
        }
      });
      mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
        @Override public boolean onError(MediaPlayer m, int what, int extra) {
          playing = false;
          // keep is the last position pushState recorded. Example: an error at sPos 65000 retries
          // from 63000.
          final int keep = sPos > 0 ? sPos : 0;
          // 最多重试 2 次：1.5 秒后从出错位置往前 2 秒重新起播；之后跳下一集或停止
          if (rescueCount < 2) {
            rescueCount++;
            ui.postDelayed(new Runnable() { public void run() {
              // The retry is skipped if playback restarted, the user paused or the queue ended
              // during the 1.5 s wait.
              if (!playing && !userPaused && !sEnded) startPlay(src, title, Math.max(0, keep - 2000));
            } }, 1500);
          } else if (qIndex + 1 < Q.size()) {
            ui.postDelayed(new Runnable() { public void run() { next(); } }, 1200);
          } else {
            stopSelf();
          }
          // Returning true marks the error handled, so MediaPlayer does not also call the
          // completion listener.
          return true;
        }
      });
      // Returns at once; onPrepared later sets prepared and starts playback.
      mp.prepareAsync();
    } catch (Throwable e) {
      // A failure while building the player stops the service.
      stopSelf();
    }
  }

  /**
   * At the last item next does not wrap: it marks the queue ended and leaves the current player as
   * is.
   */
  private void next() {
    // userPaused is cleared so a skip made while paused starts playing.
    if (qIndex + 1 < Q.size()) { userPaused = false; qIndex++; startPlay(Q.get(qIndex)[0], Q.get(qIndex)[1], 0); pushIndex(); }
    else {
      playing = false; sPlaying = false; sEnded = true; pushState(); notifyBar(title, "今天的音频听完了"); pushIndex();
    }
  }
  /**
   * At index 0 prev restarts the first item from 0 instead of wrapping.
   */
  private void prev() { if (Q.isEmpty()) return; userPaused = false; qIndex = qIndex > 0 ? qIndex - 1 : 0; startPlay(Q.get(qIndex)[0], Q.get(qIndex)[1], 0); pushIndex(); }

  private void pushIndex() { try { if (host != null) host.pushAudioIndex(qIndex, Q.size()); } catch (Throwable ignored) {} }

  /**
   * The playing guard stops the seek-completion path and the 2.5 s fallback from both starting the
   * same player.
   */
  private void go(MediaPlayer m) {
    if (playing) return;
    try {
      // applyRate re-applies sRate so the chosen speed carries over to each new player.
      m.start(); playing = true; applyRate(m);
      userPaused = false; sysPaused = false; rescueCount = 0; sEnded = false;
      notifyBar(title, "后台播放中"); pushState();
      // Removing before posting keeps a single pending tick.
      ui.removeCallbacks(tick); ui.postDelayed(tick, 1000);
    } catch (Throwable ignored) {}
  }

  /**
   * Locks are created once and made non-reference-counted, so repeated acquire calls from
   * playLocal need only one release.
   */
  private void acquireLocks() {
    try {
      PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
      if (pm != null && wakeLock == null) {
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ktb:audio");
        wakeLock.setReferenceCounted(false);
      }
      if (wakeLock != null && !wakeLock.isHeld()) wakeLock.acquire();
    } catch (Throwable ignored) {}
    try {
      // The Wi-Fi lock keeps the radio at full performance for streaming and downloads while the
      // device sleeps.
      WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
      if (wm != null && wifiLock == null) {
        @SuppressWarnings("deprecation")
        WifiManager.WifiLock wl = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "ktb:audio");
        wifiLock = wl;
        wifiLock.setReferenceCounted(false);
      }
      if (wifiLock != null && !wifiLock.isHeld()) wifiLock.acquire();
    } catch (Throwable ignored) {}
    try { if (am == null) am = (AudioManager) getSystemService(Context.AUDIO_SERVICE); } catch (Throwable ignored) {}
  }

  @SuppressWarnings("deprecation")
  private void requestFocus() {
    try {
      if (am == null) am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
      // Requests full music focus through the stream-type form of requestAudioFocus, registering
      // focusLis for later changes.
      if (am != null && focusLis != null) am.requestAudioFocus(focusLis, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    } catch (Throwable ignored) {}
  }

  private void releaseLocks() {
    // Called from onDestroy; hardStop gives up focus but the locks are held until the service is
    // destroyed.
    try { if (wakeLock != null && wakeLock.isHeld()) wakeLock.release(); } catch (Throwable ignored) {}
    try { if (wifiLock != null && wifiLock.isHeld()) wifiLock.release(); } catch (Throwable ignored) {}
    try { abandonFocus(); } catch (Throwable ignored) {}
  }

  @SuppressWarnings("deprecation")
  private void abandonFocus() {
    try {
      if (am != null && focusLis != null) am.abandonAudioFocus(focusLis);
    } catch (Throwable ignored) {}
  }

  /**
   * artId is the id whose bitmap is in art; artLoading marks an in-flight fetch so repeated
   * pushState calls start at most one fetch per id.
   */
  private String artId = null;
  private volatile String artLoading = null;
  private Bitmap art = null;
  // 后台拉取当前集封面，成功后刷新通知和会话
  private void ensureArt(final String id) {
    // Without a non-empty id and HOST no fetch happens and no art is shown.
    if (id == null || id.isEmpty() || HOST == null || HOST.isEmpty()) return;
    if (id.equals(artLoading) || id.equals(artId)) return;
    artLoading = id;
    new Thread(new Runnable() { public void run() {
      Bitmap b = null;
      try {
        // The URL is HOST + /thumb/ + id + .jpg, followed by KtbApi.THUMB_V as is.
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(
          HOST + "/thumb/" + id + ".jpg" + KtbApi.THUMB_V).openConnection();
        c.setConnectTimeout(4000); c.setReadTimeout(6000);
        java.io.InputStream in = c.getInputStream();
        b = android.graphics.BitmapFactory.decodeStream(in); in.close();
      } catch (Throwable ignored) {}
      // artLoading is cleared even on failure, so a later pushState can retry the same id.
      final Bitmap fb = b; artLoading = null;
      if (fb == null) return;
      // art and artId are written on the main thread, where pushState and notifyBar read them.
      ui.post(new Runnable() { public void run() { art = fb; artId = id; notifyBar(title, playing?"后台播放中":"已暂停"); pushState(); } });
    }}, "ktb-art").start();
  }

  /** 更新 MediaSession 的元数据、队列与播放状态；队列项的 mediaId 为其下标。 */
  private void pushState() {
    // Without a session nothing is published, not even the static mirrors below.
    try {
      if (session == null) return;
      int pos = 0, dur = 0;
      // If querying the player throws, pos and dur stay 0.
      try { if (mp != null) { pos = Math.max(0, mp.getCurrentPosition()); dur = mp.getDuration(); } } catch (Throwable ignored) {}
      MediaMetadata.Builder md = new MediaMetadata.Builder()
        .putString(MediaMetadata.METADATA_KEY_TITLE, title)
        .putString(MediaMetadata.METADATA_KEY_ARTIST, "看听吧");
      // Duration is left out while unknown; getDuration gives -1 before it is available.
      if (dur > 0) md.putLong(MediaMetadata.METADATA_KEY_DURATION, dur);
      try {
        // Art is attached only when it matches the current item's id; otherwise a fetch starts and
        // its callback pushes state again with the bitmap.
        String kid = !Q.isEmpty() && qIndex >= 0 && qIndex < Q.size() ? Offline.idFromUrl(Q.get(qIndex)[0]) : null;
        if (kid != null && art != null && kid.equals(artId)) md.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, art);
        else if (kid != null) ensureArt(kid);
      } catch (Throwable ignored) {}
      if (!Q.isEmpty()) {
        // Track numbers are 1-based: qIndex 0 of 5 shows as 1 of 5.
        md.putLong(MediaMetadata.METADATA_KEY_NUM_TRACKS, Q.size())
          .putLong(MediaMetadata.METADATA_KEY_TRACK_NUMBER, qIndex + 1);
        try {
          java.util.List<MediaSession.QueueItem> qi = new java.util.ArrayList<>();
          for (int i = 0; i < Q.size(); i++) {
            // Each item's mediaId and queue id are its index, which onPlayFromMediaId parses back.
            qi.add(new MediaSession.QueueItem(new MediaDescription.Builder()
              .setMediaId(String.valueOf(i)).setTitle(Q.get(i)[1]).build(), i));
          }
          // The whole queue is rebuilt on every call, once per tick while a player exists.
          session.setQueue(qi); session.setQueueTitle("今日音频");
        } catch (Throwable ignored) {}
      }
      session.setMetadata(md.build());
      PlaybackState.Builder pb = new PlaybackState.Builder()
          .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
              | PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_STOP | PlaybackState.ACTION_SEEK_TO
              | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS);
      // The suffix reflects qLoop; onCustomAction checks only the prefix.
      try { pb.addCustomAction(new PlaybackState.CustomAction.Builder("ktb.loop." + (qLoop?"one":"all"), qLoop?"单集循环":"顺序连播", android.R.drawable.ic_menu_rotate).build()); } catch (Throwable ignored) {}
      // Reports a speed of 1 while playing and 0 otherwise.
      pb.setState(playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED, pos, playing ? 1.0f : 0f);
      session.setPlaybackState(pb.build());
      // 同步到静态状态供外部读取
      sPos = pos; sDur = dur; sPlaying = playing;
      sUserPaused = userPaused;
    } catch (Throwable ignored) {}
  }

  /**
   * Each status change rebuilds the full notification and calls startForeground with the same id,
   * which both keeps the service in the foreground and updates what is shown.
   */
  private void notifyBar(String t, String sub) {
    try {
      NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      if (nm != null) {
        // Low importance keeps the notification silent.
        NotificationChannel nc = new NotificationChannel(CH, "正在播放",
            NotificationManager.IMPORTANCE_LOW);
        nc.setShowBadge(false);
        nm.createNotificationChannel(nc);
      }
      Intent back = new Intent(this, MainActivity.class);
      back.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
      PendingIntent pi = PendingIntent.getActivity(this, 0, back,
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      Intent tg = new Intent(this, AudioBgService.class);
      tg.setAction(ACTION_TOGGLE);
      // Request codes are 0 for the activity, then 1 toggle, 2 previous, 3 next and 4 stop.
      PendingIntent tpi = PendingIntent.getService(this, 1, tg,
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      Notification.Builder b = new Notification.Builder(this, CH);
      b.setContentTitle(t).setContentText(sub)
       .setSmallIcon(android.R.drawable.ic_media_play)
       .setContentIntent(pi).setVisibility(Notification.VISIBILITY_PUBLIC)
       .setOngoing(playing);
      // 锁屏/通知显示当集封面
      try { if (art != null) b.setLargeIcon(art); } catch (Throwable ignored) {}
      // 播放/暂停切换按钮
      Notification.Action act = new Notification.Action.Builder(
          playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
          playing ? "暂停" : "继续", tpi).build();
      // 上一集/下一集按钮
      Intent pv = new Intent(this, AudioBgService.class); pv.setAction(ACTION_PREV);
      PendingIntent ppi = PendingIntent.getService(this, 2, pv,
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      Intent nx = new Intent(this, AudioBgService.class); nx.setAction(ACTION_NEXT);
      PendingIntent npi = PendingIntent.getService(this, 3, nx,
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      b.addAction(new android.app.Notification.Action.Builder(android.R.drawable.ic_media_previous, "上一集", ppi).build());
      // Actions are added in the order previous, toggle, next, stop; the compact-view indices 0,
      // 1, 2 below rely on that order.
      b.addAction(act);
      b.addAction(new android.app.Notification.Action.Builder(android.R.drawable.ic_media_next, "下一集", npi).build());
      // 停止按钮
      Intent sp = new Intent(this, AudioBgService.class);
      sp.setAction(ACTION_STOP);
      PendingIntent spi = PendingIntent.getService(this, 4, sp,
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      b.addAction(new Notification.Action.Builder(android.R.drawable.ic_menu_close_clear_cancel, "停止", spi).build());
      if (session != null) {
        // 紧凑视图显示 上一集/播放/下一集
        Notification.MediaStyle ms = new Notification.MediaStyle();
        ms.setMediaSession(session.getSessionToken());
        // Shows the first three actions, previous, toggle and next, in the compact view; stop is
        // left out.
        ms.setShowActionsInCompactView(0, 1, 2);
        b.setStyle(ms);
      }
      startForeground(NOTIF_ID, b.build());
    } catch (Throwable ignored) {}
  }

  private void playPause(boolean wantPlay) {
    try {
      // Before prepare there is nothing to start or pause, so only the flag is cleared.
      if (mp == null || !prepared) { playing = false; return; }
      if (wantPlay) { mp.start(); playing = true; notifyBar(title, "后台播放中"); }
      else { if (mp.isPlaying()) mp.pause(); playing = false; }
      pushState();
    } catch (Throwable ignored) {}
  }

  /**
   * 彻底停止：停播 + 清队列 + 取消定时 + 放弃焦点 + 移除通知 + stopSelf。
   */
  private void hardStop() {
    // userPaused is set first so error retries and the watchdog, which check it, do not restart
    // playback.
    try { userPaused = true; playPause(false); } catch (Throwable ignored) {}
    releasePlayer();
    // With the static queue cleared, a later toggle or resume has nothing to start until a new
    // queue arrives.
    try { Q.clear(); } catch (Throwable ignored) {}
    qIndex = 0; playing = false; prepared = false;
    sPlaying = false; sEnded = false; sPos = 0; sDur = 0; sysPaused = false;
    try { ui.removeCallbacks(tick); } catch (Throwable ignored) {}
    try { ui.removeCallbacks(sleepRun); sleepAt = 0; sleepMin = 0; } catch (Throwable ignored) {}
    try { abandonFocus(); } catch (Throwable ignored) {}
    try { stopForeground(true); } catch (Throwable ignored) {}
    try {
      NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      if (nm != null) nm.cancel(NOTIF_ID);
    } catch (Throwable ignored) {}
    stopSelf();
  }
  /**
   * Swiping the app away from recents stops playback and the service completely.
   */
  @Override public void onTaskRemoved(Intent rootIntent) {
    hardStop();
    super.onTaskRemoved(rootIntent);
  }

  /**
   * A user pause blocks the watchdog's 4-second restart, error retries and focus-regain resume.
   */
  private void pause() {
    userPaused = true;
    try { if (mp != null && mp.isPlaying()) mp.pause(); } catch (Throwable ignored) {}
    playing = false; notifyBar(title, "已暂停 · 点一下回到看听吧"); pushState();
  }

  /**
   * Clears both pause reasons and the retry count; without a prepared player it does nothing,
   * which is why onStartCommand handles the no-player case itself.
   */
  private void resume() {
    userPaused = false; sysPaused = false; rescueCount = 0;
    try { if (mp != null && prepared) { mp.start(); playing = true; notifyBar(title, "后台播放中"); pushState(); } }
    catch (Throwable ignored) {}
  }

  private void seek(int pos) {
    // Negative positions become 0; before prepare the seek is dropped but state is still pushed.
    try { if (mp != null && prepared) mp.seekTo(Math.max(0, pos)); pushState(); }
    catch (Throwable ignored) {}
  }

  // ===== 倍速 =====
  private void setRate(float r) {
    // The value is stored even with no player, so applyRate uses it on the next item. Example: 4.0
    // becomes 3.0.
    if (r < 0.5f) r = 0.5f; if (r > 3.0f) r = 3.0f;
    sRate = r;
    try {
      if (mp != null && prepared) {
        boolean was = playing;
        android.media.PlaybackParams p = new android.media.PlaybackParams();
        p.setSpeed(r);
        mp.setPlaybackParams(p);
        // setPlaybackParams 会自动播放，暂停态锁回
        if (was) playing = true; else { mp.pause(); playing = false; }
      }
    } catch (Throwable ignored) {}
    pushState();
  }
  private void applyRate(MediaPlayer m) {
    // A stored value of 0 or less falls back to normal speed.
    try { android.media.PlaybackParams p = new android.media.PlaybackParams(); p.setSpeed(sRate <= 0 ? 1.0f : sRate); m.setPlaybackParams(p); } catch (Throwable ignored) {}
  }

  // 每秒一次：刷新状态、A-B 复读、看门狗、收听上报
  private final Runnable tick = new Runnable() { public void run() {
    // Runs on the main handler and reposts itself only while a player exists, so releasePlayer
    // ends the loop until go or an A-B update posts it again.
    pushState();
    // A-B 复读：到达 B 时 seek 回 A
    try {
      if (abA >= 0 && abB > abA && playing && mp != null && prepared) {
        int cp = mp.getCurrentPosition();
        // The 200 ms margin allows for ticks a second apart. Example: A=10000, B=20000; a tick at
        // 19850 jumps back to 10000.
        if (cp >= abB - 200) { mp.seekTo(abA); Log.i("KTB-AB","loop "+cp+" -> "+abA); }
      }
    } catch (Throwable tt) { Log.w("KTB-AB","ab fail",tt); }
    watchdog();
    // 播放中每 5 秒上报一次收听进度
    try {
      // listenAcc counts playing ticks, about one per second; a non-playing tick resets it, so
      // only continuous play is reported.
      if (playing) { listenAcc++;
        if (listenAcc >= 5) { final int sec=listenAcc; listenAcc=0;
          // Every fifth playing tick sends sec=5 with the item id and last position from a new
          // thread.
          final String id = (qIndex>=0 && qIndex<Q.size()) ? Q.get(qIndex)[2] : "";
          final int p = sPos;
          final String hostUrl = HOST;
          if (hostUrl != null && !hostUrl.isEmpty() && id != null && !id.isEmpty())
            new Thread(new Runnable() { public void run() {
              KtbApi.tick(hostUrl, "listen", sec, id, p);
            } }).start();
        }
      } else listenAcc = 0;
    } catch (Throwable ignored) {}
    if (mp != null) ui.postDelayed(this, 1000);
  } };
  /**
   * Used only by tick on the main thread.
   */
  private int listenAcc=0;

  // ===== 看门狗 =====
  //   · 非用户暂停、也没失去音频焦点，却未在播放超过 4 秒：从当前位置往前 2 秒重新起播
  //   · 播放中位置 8 秒不动：先试 start，仍不动再往前 2 秒重新起播
  //   · 最多挽救 5 次
  private int lastTickPos = -1;
  /**
   * lastTickPos and lastMoveAt hold the last position seen and when it last moved; 0 in lastMoveAt
   * means no baseline yet.
   */
  private long lastMoveAt = 0;
  /**
   * Shared by error retries (cap 2) and watchdog restarts (cap 5); playLocal, go and resume reset
   * it.
   */
  private int rescueCount = 0;
  /**
   * The service's own pause flag; pushState copies it to sUserPaused.
   */
  private boolean userPaused = false;
  private volatile boolean sysPaused = false; // 因失去音频焦点而暂停
  private void watchdog() {
    try {
      long now = android.os.SystemClock.elapsedRealtime();
      // Without a prepared player the baseline is dropped so stale positions are not compared.
      if (mp == null || !prepared) { lastTickPos = -1; return; }
      // This branch also covers user pause, lost audio focus and end of queue, where the clock is
      // held so nothing is restarted. The 4-second restart further down therefore only runs when
      // playback stopped without the user asking, with focus kept and before the queue ended.
      if (playing || userPaused || sysPaused || sEnded) {
        int cp = mp.getCurrentPosition();
        // While paused or when the position moved, the baseline is refreshed, so stall time counts
        // only from a frozen position during play.
        if (cp != lastTickPos || !playing) { lastTickPos = cp; lastMoveAt = now; return; }
        if (lastMoveAt == 0) { lastMoveAt = now; return; }
        // Example: stuck at 42000 for over 8 s, start is tried; if still at 42000, the item
        // reloads from 40000.
        if (now - lastMoveAt > 8000) {
          lastMoveAt = now;
          try { mp.start(); } catch (Throwable ignored) {}
          if (mp.getCurrentPosition() == cp && rescueCount < 5) {
            rescueCount++;
            startPlay(src, title, Math.max(0, cp - 2000));
          }
        }
        return;
      }
      // The first idle tick starts the clock.
      if (lastMoveAt == 0) lastMoveAt = now;
      // Example: idle with sPos 30000 for more than 4 s reloads from 28000.
      if (rescueCount < 5 && now - lastMoveAt > 4000) {
        lastMoveAt = now; rescueCount++;
        startPlay(src, title, Math.max(0, sPos - 2000));
      }
    } catch (Throwable ignored) {}
  }

  // 定时停止
  private final Runnable sleepRun = new Runnable() { public void run() {
    sleepAt = 0; sleepMin = 0;
    try { android.widget.Toast.makeText(getApplicationContext(), "定时到了，已经停下", Toast.LENGTH_SHORT).show(); } catch (Throwable ignored) {}
    hardStop();
  } };

  /**
   * stop is tried on its own because it can throw in some states; release still runs.
   */
  private void releasePlayer() {
    try {
      if (mp != null) {
        try { mp.stop(); } catch (Throwable ignored) {}
        mp.release();
      }
    } catch (Throwable ignored) {}
    mp = null; playing = false; prepared = false;
  }

  @Override public void onDestroy() {
    // Removing every callback first keeps tick, sleepRun and pending retries from running after
    // the player is released.
    ui.removeCallbacksAndMessages(null);
    releasePlayer(); releaseLocks(); sPlaying = false; sPos = 0;
    try { if (session != null) { session.setActive(false); session.release(); } } catch (Throwable ignored) {}
    try { stopForeground(true); } catch (Throwable ignored) {}
    super.onDestroy();
  }
}
