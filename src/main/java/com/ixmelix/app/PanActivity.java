/*
 * Lets the user pick videos from their cloud drive and send them to the desktop server for adding
 * to the library, with every network call going through KtbApi on a worker thread and its result
 * posted back to the main thread. On launch refreshState checks whether the drive is bound and
 * shows either the two-step auth page or the browser. The browser works through browse,
 * buildBrowse and the row builders, and it keeps one shared picked map keyed by fs_id that
 * survives moves between directories. Single-file taps, whole-directory toggles and recursive
 * folder picks all write to that map, and doImport sends its contents and finishes.
 */
package com.ixmelix.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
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

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 导入百度网盘：在网盘里挑好片子，一键加进资源库。
 * 全是原生组件，按钮大、字大；OAuth 授权用手机浏览器，之后永远只读自己的网盘。
 */
public class PanActivity extends Activity {

  /**
   * ARGB colours shared by every builder below; ACCENT marks selection, LINE marks unselected
   * borders and hollow circles.
   */
  private static final int ACCENT = 0xFFFF7A45; private static final int INK = 0xFF1F2937; private static final int SUB = 0xFF8A7F76; private static final int LINE = 0xFFE9E2D6; private static final int CARD = 0xFFFFFFFF; private static final int BG = 0xFFFBF8F1;

  /**
   * Every worker thread posts its result through this handler, so views and the fields below are
   * only touched on the main thread.
   */
  private final Handler ui = new Handler(Looper.getMainLooper());
  /**
   * Server root with no trailing slash, so appending "/api/state" never gives a double slash.
   */
  private String base = "";
  private LinearLayout root, listBox;
  /**
   * Directory path as the server last reported it, not as it was requested.
   */
  private String cur = "/";
  /**
   * busy blocks a second browse or bind while one is in flight; bound is true only while the
   * browser is showing, which is what lets the back key walk upward.
   */
  private boolean busy = false, bound = false;
  private final List<JSONObject> curFiles = new ArrayList<JSONObject>(); // 当前目录收进来的视频
  private JSONArray curItems; // 当前目录的原始条目（全选后要重画）
  private final java.util.Set<String> imported = new java.util.HashSet<String>(); // 资源库里已有的网盘 fs_id，用来标「已导入」、防重复
  /**
   * Keys are String.valueOf(fs_id); insertion order is kept, so import order follows pick order.
   */
  private final Map<String, JSONObject> picked = new LinkedHashMap<String, JSONObject>(); // 待加入的，跨目录攒着
  private final java.util.HashMap<String, Integer> dirSel = new java.util.HashMap<String, Integer>(); // 已按文件夹选进来的：path → 递归集数
  private TextView selBtn, pathTv, allBtn; // allBtn=当前目录「全选/取消全选」；paintAll() 随选取、进目录一起刷新它的文案

  /**
   * Matched as lowercase suffixes by isVideo.
   */
  private static final String[] VID_EXT = {".mp4",".mkv",".avi",".mov",".flv",".ts",".webm",".m4v",".wmv",".mpg",".mpeg",".rmvb"};

  /**
   * Rounds to the nearest pixel, e.g. 18dp at density 2.75 is 49.5 + 0.5, which truncates to 50.
   */
  private int dp(int v){ return (int)(v * getResources().getDisplayMetrics().density + 0.5f); }

  @Override protected void onCreate(Bundle s){
    super.onCreate(s);
    base = getSharedPreferences("ktb", MODE_PRIVATE).getString("url", "");
    if(!base.isEmpty() && base.endsWith("/")) base = base.substring(0, base.length()-1);
    root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(BG); root.setPadding(dp(18), dp(20), dp(18), dp(16));
    setContentView(root);
    // Every later screen is reached from here, either through showAuth or through browse.
    refreshState();
  }

  @Override public void onBackPressed(){
    // 浏览子目录时，返回键先「上一级」，到根目录了才真退出——别一按就把整页退出去
    if(bound && cur != null && !"/".equals(cur)){
      // Trims a trailing slash before searching, e.g. "/a/b/" goes to "/a/b", so the parent is
      // "/a"; "/a" gives idx 0, so the parent is "/".
      String parent = cur.endsWith("/") ? cur.substring(0, cur.length()-1) : cur;
      int idx = parent.lastIndexOf('/');
      browse(idx <= 0 ? "/" : parent.substring(0, idx));
      return;
    }
    super.onBackPressed();
  }

  // —— 进来先问：绑过没、电脑平板连得上么 ——
  private void refreshState(){
    loading("正在检查百度网盘绑定…");
    new Thread(() -> {
      JSONObject r = null; String err = "";
      // Only the exception class name is kept, for the error text shown later.
      try { r = KtbApi.panState(base); } catch(Throwable e){ err = e.getClass().getSimpleName(); }
      // 一并拉资源库里已有的网盘 fs_id，下面标「已导入」用
      if(r != null && r.optBoolean("bound", false)){
        try{
          // The library is fetched only when bound; any failure is swallowed, so the only loss is
          // missing "已导入" badges.
          JSONArray lib = new JSONObject(KtbApi.post(base + "/api/state", "{}")).optJSONArray("library");
          if(lib != null) for(int i=0;i<lib.length();i++){ JSONObject o = lib.optJSONObject(i); if(o != null){ String p = o.optString("pan",""); if(!p.isEmpty()) imported.add(p); } }
        }catch(Throwable ig){}
      }
      final JSONObject fr = r; final String fe = err;
      ui.post(() -> {
        // Checks run in order: no reply means the server is unreachable, missing keys means the
        // server is unconfigured, and only then does bound pick auth or browse.
        if(fr == null){ showAuth("连不上电脑（" + fe + "）\n电脑上的看听吧要开着，手机和电脑在同一个 WiFi 下"); return; }
        if(!fr.optBoolean("keys", false)){ showAuth("电脑上还没配百度网盘的密钥"); return; }
        bound = fr.optBoolean("bound", false);
        if(bound) browse("/");
        else showAuth(null);
      });
    }, "pan-state").start();
  }

  /**
   * Replaces the whole screen, so any in-flight UI is discarded until the result rebuilds it.
   */
  private void loading(String msg){ root.removeAllViews(); android.widget.TextView l = new android.widget.TextView(this); l.setText(msg); l.setTextSize(14); l.setTextColor(SUB); l.setPadding(dp(6), dp(30), dp(6), 0); root.addView(l); }

  // —— 授权页：大按钮引导 ——
  private void showAuth(String warn){
    // Clearing bound makes the back key leave the activity instead of climbing directories.
    bound = false; root.removeAllViews();
    root.addView(topBar("百度网盘", null));
    TextView intro = new TextView(this); intro.setText("只读、只加你自己账号里的片子。授权以后随时能在百度网盘里取消。"); intro.setTextSize(12); intro.setTextColor(SUB); intro.setPadding(dp(6), 0, dp(6), dp(14)); root.addView(intro);
    if(warn != null){ TextView w = new TextView(this); w.setText(warn); w.setTextSize(13); w.setTextColor(0xFFC0392B); w.setPadding(dp(6), 0, dp(6), dp(12)); root.addView(w); }

    // 步骤 1：打开百度授权页
    step(1, "去百度授权", "点开下面的按钮，用你自己的百度账号登录并同意授权。", () -> new Thread(() -> {
      JSONObject r = null; try { r = KtbApi.panAuthUrl(base); } catch(Throwable e){}
      final JSONObject fr = r;
      ui.post(() -> {
        if(fr != null && fr.optBoolean("ok", false)){
          String u = fr.optString("url", "");
          // ACTION_VIEW throws when no activity can handle the URL, which is caught and reported
          // as no browser.
          try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(u))); } catch(Throwable e){ Toast.makeText(this, "手机上没有浏览器", Toast.LENGTH_LONG).show(); }
        } else Toast.makeText(this, fr == null ? "连不上电脑" : fr.optString("msg","拿不到授权链接"), Toast.LENGTH_LONG).show();
      });
    }, "pan-auth").start());

    // 步骤 2：把授权码粘回来
    step(2, "把授权码贴回来", "授权完百度会显示一串授权码，复制它，粘到下面。", null);
    final EditText et = new EditText(this); et.setHint("在这里粘贴授权码"); et.setTextSize(13);
    et.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
    et.setPadding(dp(14), dp(12), dp(14), dp(12));
    GradientDrawable eg = new GradientDrawable(); eg.setColor(CARD); eg.setCornerRadius(dp(12)); eg.setStroke(dp(1), LINE); et.setBackground(eg);
    LinearLayout.LayoutParams elp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); elp.leftMargin=dp(6); elp.rightMargin=dp(6); elp.topMargin=dp(2); elp.bottomMargin=dp(12); root.addView(et, elp);

    final TextView ok = mainBtn("绑定网盘"); root.addView(ok);
    ok.setOnClickListener(v -> {
      String code = et.getText().toString().trim();
      if(code.isEmpty()){ Toast.makeText(this, "先把授权码粘贴进来", Toast.LENGTH_SHORT).show(); return; }
      // The empty check comes first, so a blank code never sets busy; busy then stops a double tap
      // from sending the code twice.
      if(busy) return; busy = true;
      ok.setText("正在绑定…");
      new Thread(() -> {
        JSONObject r = null; try { r = KtbApi.panCode(base, code); } catch(Throwable e){}
        final JSONObject fr = r;
        ui.post(() -> {
          // Resets busy and the label before inspecting the reply, so the button works again after
          // any failure.
          busy = false; ok.setText("绑定网盘");
          if(fr == null){ Toast.makeText(this, "连不上电脑", Toast.LENGTH_LONG).show(); return; }
          if(!fr.optBoolean("ok", false)){ Toast.makeText(this, fr.optString("msg","绑定失败，授权码可能过期了（10 分钟内有效）"), Toast.LENGTH_LONG).show(); return; }
          Toast.makeText(this, "绑定成功，开始挑片子吧", Toast.LENGTH_SHORT).show();
          bound = true; browse("/");
        });
      }, "pan-code").start();
    });

    TextView tip = new TextView(this); tip.setText("视频只在手机 / 平板上添加；电脑和电视会自动看到，播放时由电脑取直链转发。"); tip.setTextSize(11); tip.setTextColor(SUB); tip.setPadding(dp(6), dp(12), dp(6), 0); root.addView(tip);
  }
  // 一步说明
  private void step(int no, String title, String desc, Runnable onClick){
    LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL);
    GradientDrawable g = new GradientDrawable(); g.setColor(CARD); g.setCornerRadius(dp(14)); box.setBackground(g);
    box.setPadding(dp(14), dp(12), dp(14), dp(12));
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); lp.bottomMargin=dp(10); lp.leftMargin=dp(6); lp.rightMargin=dp(6); box.setLayoutParams(lp);
    TextView t = new TextView(this); t.setText(no + "  " + title); t.setTextSize(15); t.setTextColor(INK); t.setTypeface(Typeface.DEFAULT_BOLD); box.addView(t);
    TextView d = new TextView(this); d.setText(desc); d.setTextSize(12); d.setTextColor(SUB); d.setPadding(0, dp(4), 0, 0); box.addView(d);
    if(onClick != null){ TextView b = new TextView(this); b.setText("打开授权页"); b.setTextSize(13); b.setTextColor(ACCENT); b.setPadding(0, dp(8), 0, 0); b.setOnClickListener(v -> onClick.run()); box.addView(b); }
    root.addView(box);
  }

  /**
   * Null names count as empty and return false; e.g. "Show.MKV" matches ".mkv".
   */
  private boolean isVideo(String name){ String n = name == null ? "" : name.toLowerCase(); for(String e : VID_EXT) if(n.endsWith(e)) return true; return false; }

  // —— 浏览目录 ——
  private void browse(String path){
    // A request made while busy, including one from the back key, is dropped without notice.
    if(busy) return; busy = true;
    loading("正在读网盘目录…");
    new Thread(() -> {
      JSONObject r = null; try { r = KtbApi.panBrowse(base, path == null ? "/" : path); } catch(Throwable e){}
      final JSONObject fr = r;
      ui.post(() -> {
        busy = false;
        if(fr == null){ showAuth("连不上电脑"); return; }
        if(!fr.optBoolean("ok", false)){
          String msg = fr.optString("msg", "读不到目录");
          // Every failure, whatever the message, ends on the auth page with the server's message
          // as the warning.
          if(msg.contains("授权") || msg.contains("失效")){ showAuth(msg); return; }
          showAuth(msg); return;
        }
        // The server's normalized path is stored, and the back key computes parents from it.
        cur = fr.optString("path", "/");
        buildBrowse(fr.optJSONArray("items"));
      });
    }, "pan-browse").start();
  }

  /**
   * Rebuilds the entire browser screen from items; curFiles is refilled here, but picked and
   * dirSel are left alone, so selections persist.
   */
  private void buildBrowse(JSONArray items){
    root.removeAllViews(); curFiles.clear();
    // Unbinding ignores server errors, then always clears picked and dirSel and returns to the
    // auth page.
    root.addView(topBar("百度网盘", () -> KtbSheet.confirm(PanActivity.this, "解除绑定", "只是让看听吧不再读这个账号，已经在资源库里的条目会保留（读不到就放不了）。", "解除", true, () -> new Thread(() -> { try { KtbApi.panUnbind(base); } catch(Throwable e){} ui.post(() -> { bound = false; picked.clear(); dirSel.clear(); showAuth(null); }); }, "pan-unbind").start())));

    // 路径条：当前目录文字 + 右侧一键「全选 / 取消全选」（只看得到、一次性圈中当前目录全部视频）
    android.widget.LinearLayout pathRow = new android.widget.LinearLayout(this); pathRow.setOrientation(android.widget.LinearLayout.HORIZONTAL); pathRow.setGravity(android.view.Gravity.CENTER_VERTICAL);
    pathTv = new TextView(this); pathTv.setText(cur == null ? "/" : cur); pathTv.setTextSize(12); pathTv.setTextColor(ACCENT); pathTv.setPadding(dp(6), 0, dp(6), dp(10));
    // Zero width with weight 1 lets the path text fill the row and pushes allBtn to the right
    // edge.
    pathRow.addView(pathTv, new android.widget.LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
    allBtn = new TextView(this); allBtn.setText("全选"); allBtn.setTextSize(13); allBtn.setTextColor(ACCENT); allBtn.setTypeface(Typeface.DEFAULT_BOLD);
    allBtn.setPadding(dp(8), 0, dp(6), dp(10)); allBtn.setMinHeight(dp(32)); allBtn.setGravity(android.view.Gravity.CENTER_VERTICAL);
    allBtn.setOnClickListener(v -> toggleAll()); pathRow.addView(allBtn); root.addView(pathRow);

    // Height 0 with weight 1 gives the list all the space left between the header and the bottom
    // button.
    ScrollView sv = new ScrollView(this); listBox = new LinearLayout(this); listBox.setOrientation(LinearLayout.VERTICAL); sv.addView(listBox); root.addView(sv, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

    TextView tip = new TextView(this); tip.setText("添加后只在 App 里展示和播放，不会把文件下载到这台设备"); tip.setTextSize(11); tip.setTextColor(SUB); tip.setPadding(dp(6), dp(6), dp(6), dp(8)); root.addView(tip);
    selBtn = mainBtn("添加到资源库"); selBtn.setOnClickListener(v -> doImport()); root.addView(selBtn);

    // Directories always get a row; files get one only when isVideo accepts them, and every other
    // file is omitted.
    if(items == null || items.length() == 0){ TextView e = new TextView(this); e.setText("这个文件夹是空的"); e.setTextSize(13); e.setTextColor(SUB); e.setPadding(dp(6), dp(16), dp(6), 0); listBox.addView(e); }
    else for(int i=0;i<items.length();i++){
      JSONObject it = items.optJSONObject(i); if(it == null) continue;
      String name = it.optString("name",""); boolean dir = it.optBoolean("isdir", false);
      if(dir){ addDirRow(name, it.optString("path","/")); }
      else if(isVideo(name)){ curFiles.add(it); addFileRow(it); }
    }
    // Kept so toggleAll can redraw without another network round trip.
    curItems = items;        // 记下当前目录，全选后好重画
    updateSel(); paintAll(); // 刷新添加按钮文字 + 全选状态
  }

  // —— 全选 / 取消全选（只挑当前目录里的视频文件，不会穿进子文件夹）——
  private boolean curAllPicked(){
    // An empty directory returns false, which paintAll uses to hide the button.
    if(curFiles.isEmpty()) return false;
    // Builds the key the same way as every other place, String.valueOf of fs_id with 0 as the
    // default.
    for(JSONObject o : curFiles) if(!picked.containsKey(String.valueOf(o.optLong("fs_id", 0L)))) return false;
    return true;
  }
  // 全选按钮文案：有可选文件才显示，文案随当前目录是否已全选切换（并于进目录 / 选完后刷新）
  private void paintAll(){
    // Null until buildBrowse has run, e.g. while the auth page is showing.
    if(allBtn == null) return;
    if(curFiles.isEmpty()){ allBtn.setVisibility(android.view.View.GONE); return; }
    allBtn.setVisibility(android.view.View.VISIBLE);
    allBtn.setText(curAllPicked() ? "取消全选" : "全选");
  }
  private void toggleAll(){
    if(curFiles.isEmpty()) return;
    // Snapshots the ids first so both branches work on the same list.
    String[] ids = new String[curFiles.size()];
    for(int i=0;i<curFiles.size();i++) ids[i] = String.valueOf(curFiles.get(i).optLong("fs_id", 0L));
    if(curAllPicked()){
      for(String id : ids) picked.remove(id);                 // 已全选 → 取消本目录
    } else {
      for(int i=0;i<ids.length;i++) picked.put(ids[i], curFiles.get(i)); // 没全选 → 选中本目录全部（同 id 幂等，不会变多）
    }
    // Redraws from curItems, so row highlights and both button labels match picked again.
    buildBrowse(curItems); // 重画列表：行高亮 + 勾 + 按钮文案一并刷新
  }

  // —— 文件夹一行：名字进去看；右侧灰圈=没加，点一下按里面视频集数一键递归加进选中（再点能撤走这个文件夹选中的）——
  private void addDirRow(final String name, final String path){
    LinearLayout row = rowShell();
    LinearLayout line = new LinearLayout(this); line.setOrientation(LinearLayout.HORIZONTAL); line.setGravity(Gravity.CENTER_VERTICAL);
    TextView t = new TextView(this); t.setText("\uD83D\uDCC1  " + name); t.setTextSize(15); t.setTextColor(INK); t.setSingleLine(true);
    line.addView(t, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
    final TextView pick = new TextView(this);
    // dirSel alone decides between the filled and the hollow circle whenever the row is rebuilt.
    boolean on = dirSel.containsKey(path); pick.setText(on ? "\u25CF" : "\u25CB"); pick.setTextSize(18); pick.setMinWidth(dp(34)); pick.setGravity(Gravity.CENTER);
    pick.setTextColor(on ? ACCENT : LINE); pick.setPadding(dp(6), dp(4), dp(6), dp(4));
    pick.setOnClickListener(v -> pickFolder(name, path, pick));
    line.addView(pick);
    row.addView(line);
    t.setOnClickListener(v -> browse(path)); // 点名字照旧进目录看
    listBox.addView(row);
  }
  // 文件夹按钮：没加就递归加、已加了就撤走
  private void pickFolder(final String name, final String path, final TextView btn){
    // Shows an ellipsis while the folder is scanned off the main thread.
    btn.setText("\u2026");
    new Thread(() -> {
      java.util.List<JSONObject> got = new java.util.ArrayList<JSONObject>();
      // Depth 3 covers the folder and two levels of subfolders; an error keeps whatever was
      // collected before it.
      try { collectVideos(path, 3, got); } catch(Throwable ig){}
      ui.post(() -> {
        if(got.isEmpty()){ btn.setText("\u25CB"); btn.setTextColor(LINE); Toast.makeText(PanActivity.this, "这个文件夹里没有视频", Toast.LENGTH_SHORT).show(); return; }
        boolean allSel = true;
        // Counts as selected when every found video is already in picked, including videos picked
        // one by one, so the toggle then removes those too.
        for(JSONObject o : got) if(!picked.containsKey(String.valueOf(o.optLong("fs_id", 0L)))){ allSel = false; break; }
        if(allSel){ // 该文件夹已选中 → 点一下撤掉它递归选过的，再按一下才能重新添加
          for(JSONObject o : got) picked.remove(String.valueOf(o.optLong("fs_id", 0L)));
          dirSel.remove(path);
          btn.setText("\u25CB"); btn.setTextColor(LINE);
        } else { // 没加过 → 递归加进选中
          // Already-imported videos are still added to picked; they are only counted for the
          // toast.
          int dup = 0; for(JSONObject o : got) if(imported.contains(String.valueOf(o.optLong("fs_id", 0L)))) dup++;
          for(JSONObject o : got) picked.put(String.valueOf(o.optLong("fs_id", 0L)), o);
          // The count of videos found is stored against the path, and its presence marks the
          // folder as picked.
          dirSel.put(path, got.size());
          btn.setText("\u25CF"); btn.setTextColor(ACCENT);
          Toast.makeText(PanActivity.this, dup > 0 ? (name + " \u00B7 已选 " + got.size() + " 集，其中 " + dup + " 集资源库里已经有了") : (name + " \u00B7 已选 " + got.size() + " 集"), Toast.LENGTH_SHORT).show();
        }
        updateSel(); paintAll();
      });
    }, "pan-pickdir").start();
  }
  // 递归抓文件夹里的视频（depth 限深防深坑）
  private void collectVideos(String path, int depth, java.util.List<JSONObject> out){
    // Runs on the caller's thread and makes one blocking request per directory visited.
    JSONObject r = null; try { r = KtbApi.panBrowse(base, path == null ? "/" : path); } catch(Throwable e){}
    if(r == null || !r.optBoolean("ok", false)) return;
    JSONArray items = r.optJSONArray("items"); if(items == null) return;
    for(int i=0;i<items.length();i++){
      JSONObject it = items.optJSONObject(i); if(it == null) continue;
      // A subfolder is entered only while depth > 1, so a call with depth 1 collects just its own
      // files.
      if(it.optBoolean("isdir", false)){ if(depth > 1) collectVideos(it.optString("path",""), depth-1, out); }
      else if(isVideo(it.optString("name",""))) out.add(it);
    }
  }
  private void addFileRow(final JSONObject it){
    // The same key form is used for picked and imported.
    final String fsid = String.valueOf(it.optLong("fs_id", 0L));
    String name = it.optString("name","");
    final String sz = fmtSize(it.optLong("size", 0L));

    final LinearLayout outer = new LinearLayout(this); outer.setOrientation(LinearLayout.HORIZONTAL); outer.setGravity(Gravity.CENTER_VERTICAL);
    outer.setPadding(dp(14), dp(11), dp(14), dp(11));
    LinearLayout.LayoutParams olp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); olp.bottomMargin = dp(8); outer.setLayoutParams(olp);

    LinearLayout col = new LinearLayout(this); col.setOrientation(LinearLayout.VERTICAL);
    col.setLayoutParams(new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
    final TextView t = new TextView(this); t.setText("\u25B6  " + name); t.setTextSize(14); t.setTextColor(INK); col.addView(t);
    final TextView meta = new TextView(this); meta.setText(sz); meta.setTextSize(11); meta.setTextColor(SUB); meta.setPadding(0, dp(2), 0, 0); col.addView(meta);
    outer.addView(col);

    // 资源库里已有的片子打个「已导入」角标，一眼别二次扫、也别指望会多加
    if(imported.contains(fsid)){
      TextView tag = new TextView(this); tag.setText("已导入"); tag.setTextSize(10); tag.setTextColor(SUB);
      tag.setPadding(dp(6), dp(2), dp(6), dp(2));
      GradientDrawable tg = new GradientDrawable(); tg.setColor(0xFFF3EDE3); tg.setCornerRadius(dp(4)); tag.setBackground(tg);
      LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT); tlp.rightMargin = dp(8); outer.addView(tag, tlp);
    }

    final TextView chk = new TextView(this);
    chk.setTextSize(18); chk.setMinWidth(dp(34)); chk.setGravity(Gravity.CENTER);
    outer.addView(chk);

    // Reads picked at call time, so one runnable serves both the first draw and every later
    // toggle.
    final Runnable paint = () -> {
      boolean sel = picked.containsKey(fsid);
      paintRow(outer, t, meta, chk, sel);
    };
    paint.run();
    outer.setOnClickListener(v -> {
      // Toggles membership, then repaints this row, the import button and the select-all label.
      if(picked.containsKey(fsid)) picked.remove(fsid); else picked.put(fsid, it);
      paint.run(); updateSel(); paintAll();
    });
    listBox.addView(outer);
  }
  private void paintRow(LinearLayout row, TextView t, TextView meta, TextView chk, boolean sel){
    // Selected rows get a 2dp accent border; unselected ones have no border.
    row.setBackground(roundCard(sel ? ACCENT : LINE, sel ? 2 : 0));
    t.setTextColor(sel ? ACCENT : INK);
    meta.setTextColor(sel ? ACCENT : SUB);
    chk.setText(sel ? "\u2713" : "\u25CB");
    chk.setTextColor(sel ? ACCENT : LINE);
  }
  private LinearLayout rowShell(){
    LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.VERTICAL);
    row.setBackground(roundCard(LINE, 0));
    row.setPadding(dp(14), dp(11), dp(14), dp(11));
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); lp.bottomMargin = dp(8); row.setLayoutParams(lp);
    return row;
  }
  /**
   * A width of 0 or less gives a borderless card.
   */
  private GradientDrawable roundCard(int stroke, int w){
    GradientDrawable g = new GradientDrawable(); g.setColor(CARD); g.setCornerRadius(dp(12));
    if(w > 0) g.setStroke(dp(w), stroke);
    return g;
  }

  /**
   * The label reflects picked.size(), e.g. 3 gives "添加 3 个到资源库"; with 0 the button turns grey.
   */
  private void updateSel(){ if(selBtn == null) return; int n = picked.size();
    GradientDrawable g = new GradientDrawable(); g.setCornerRadius(dp(14));
    if(n == 0){ g.setColor(0xFFF1EBE1); selBtn.setText("添加到资源库"); selBtn.setTextColor(SUB); }
    else { g.setColor(ACCENT); selBtn.setText("添加 " + n + " 个到资源库"); selBtn.setTextColor(0xFFFFFFFF); }
    // Alpha goes back to 1 to undo the 0.6 set by doImport after a failed import.
    selBtn.setBackground(g); selBtn.setAlpha(1f);
    paintAll(); // 选择变了，全选/取消全选按钮的「当前目录是否全选」也跟着变
  }

  // —— 加进资源库 ——
  private void doImport(){
    if(picked.isEmpty()){ Toast.makeText(this, "先点几个视频（选中会变成橙色）", Toast.LENGTH_SHORT).show(); return; }
    final JSONArray arr = new JSONArray();
    for(JSONObject o : picked.values()){
      // Only fs_id, name, path and size are sent; an entry whose put throws is skipped, so n can
      // be smaller than picked.size().
      try{ JSONObject x = new JSONObject(); x.put("fs_id", o.optLong("fs_id",0)); x.put("name", o.optString("name","")); x.put("path", o.optString("path","")); x.put("size", o.optLong("size",0)); arr.put(x); }catch(Throwable ig){}
    }
    final int n = arr.length();
    selBtn.setText("正在加…"); selBtn.setAlpha(0.6f);
    final android.app.ProgressDialog pd = new android.app.ProgressDialog(this);
    pd.setMessage("正在把 " + n + " 集加进资源库…\n电脑那边在一条条处理，别退出这一页");
    // The dialog can't be cancelled, so the user waits for the server reply.
    pd.setCancelable(false); pd.show();
    new Thread(() -> {
      JSONObject r = null; try { r = KtbApi.panImport(base, arr); } catch(Throwable e){}
      final JSONObject fr = r;
      ui.post(() -> {
        try { pd.dismiss(); } catch(Throwable ig){}
        // On either failure picked is kept and the button is restored through updateSel, so a
        // retry resends the same set.
        if(fr == null){ Toast.makeText(this, "连不上电脑", Toast.LENGTH_LONG).show(); updateSel(); return; }
        if(!fr.optBoolean("ok", false)){ Toast.makeText(this, fr.optString("msg","没加进去"), Toast.LENGTH_LONG).show(); updateSel(); return; }
        int added = fr.optInt("added", 0);
        // The server's added count is trusted, e.g. 10 sent and 7 added reports 3 skipped.
        int skipped = n - added;
        Toast.makeText(this, skipped > 0 ? ("加好了：新增 " + added + " 集，跳过 " + skipped + " 个已经有的") : ("加好了：新增 " + added + " 集"), Toast.LENGTH_LONG).show();
        // Sets PhoneHomeActivity.dirty and closes this page after clearing the selection.
        picked.clear(); PhoneHomeActivity.dirty = true; finish();
      });
    }, "pan-import").start();
  }

  // —— 小组件 ——
  private LinearLayout topBar(String title, Runnable rightAction){
    LinearLayout bar = new LinearLayout(this); bar.setGravity(Gravity.CENTER_VERTICAL);
    TextView back = new TextView(this); back.setText("\u2039"); back.setTextSize(26); back.setTextColor(INK); back.setGravity(Gravity.CENTER);
    back.setMinWidth(dp(40)); back.setMinHeight(dp(44)); back.setOnClickListener(v -> onBackPressed());
    bar.addView(back);
    android.widget.TextView t = new android.widget.TextView(this); t.setText(title); t.setTextSize(20); t.setTextColor(INK); t.setTypeface(Typeface.DEFAULT_BOLD); t.setPadding(dp(6), 0, 0, 0);
    bar.addView(t);
    // A zero-width view with weight 1 pushes the optional right action to the far edge.
    View spacer = new View(this); bar.addView(spacer, new LinearLayout.LayoutParams(0, 1, 1));
    if(rightAction != null){
      TextView r = new TextView(this); r.setText("解除绑定"); r.setTextSize(12); r.setTextColor(SUB); r.setPadding(dp(8), dp(8), dp(4), dp(8));
      r.setOnClickListener(v -> rightAction.run()); bar.addView(r);
    }
    LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); blp.bottomMargin = dp(12); bar.setLayoutParams(blp);
    return bar;
  }
  /**
   * Full-width accent button; updateSel later restyles selBtn according to the selection.
   */
  private TextView mainBtn(String text){
    TextView b = new TextView(this); b.setText(text); b.setTextSize(16); b.setTextColor(0xFFFFFFFF); b.setGravity(Gravity.CENTER);
    b.setPadding(0, dp(14), 0, dp(14));
    GradientDrawable g = new GradientDrawable(); g.setColor(ACCENT); g.setCornerRadius(dp(14)); b.setBackground(g);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); lp.topMargin = dp(10); b.setLayoutParams(lp);
    return b;
  }
  /**
   * Returns "" for sizes of 0 or less; 512000 bytes gives "500 KB", and 3,000,000,000 bytes is
   * about 2861 MB, which gives "2.79 GB".
   */
  private String fmtSize(long n){ if(n <= 0) return ""; double mb = n/1024.0/1024.0; if(mb < 1) return String.format("%.0f KB", n/1024.0); if(mb < 1024) return String.format("%.0f MB", mb); return String.format("%.2f GB", mb/1024.0); }
}
