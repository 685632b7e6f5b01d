/*
 * Lets the user browse folders on a computer through KtbApi, using the server base URL saved under
 * "url" in the "ktb" preferences, and add the folder currently shown. load() fetches one folder
 * level on a worker thread, then rebuilds the list on the UI thread and sets cur and parent from
 * the response. doAdd() sends cur to KtbApi.addFolder and closes the screen on success. A single
 * busy flag lets only one request run at a time, whether a browse or an add.
 */
package com.ixmelix.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

public class PhoneAddActivity extends Activity {
  /** 「从电脑添加」：翻电脑上的文件夹 → 把指定文件夹加进资源库。 */

  private static final int BG=0xFFFBF8F1, CARD=0xFFFFFFFF, INK=0xFF1F2937, SUB=0xFF8A7F76, ACCENT=0xFFFF7A45;
  private final Handler ui=new Handler(Looper.getMainLooper());
  /**
   * cur is the path the server reports for the listed folder, with empty meaning the top-level
   * disk list; parent null or empty means no "up" row is shown.
   */
  private String base="", cur="", parent=null;
  private LinearLayout list;
  private TextView pathTv, addBtn;
  /**
   * Set before a worker thread starts and cleared in its posted callback; taps made in between are
   * dropped, not queued.
   */
  private boolean busy=false;

  private int dp(int dp){return (int)(dp*getResources().getDisplayMetrics().density+0.5f);}

  @Override protected void onCreate(Bundle s){
    super.onCreate(s);
    base=getSharedPreferences("ktb",MODE_PRIVATE).getString("url","");
    // Removes one trailing slash so base never ends with '/'.
    if(!base.isEmpty()&&base.endsWith("/")) base=base.substring(0,base.length()-1);
    buildUi(); load("");
  }

  private void buildUi(){
    LinearLayout root=new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(BG); root.setPadding(dp(18),dp(24),dp(18),dp(20));

    LinearLayout bar=new LinearLayout(this); bar.setGravity(Gravity.CENTER_VERTICAL);
    TextView back=new TextView(this); back.setText("‹"); back.setTextSize(26); back.setTextColor(INK);
    back.setGravity(Gravity.CENTER); back.setMinWidth(dp(44)); back.setMinHeight(dp(44));
    back.setOnClickListener(v->finish());
    bar.addView(back);
    TextView title=new TextView(this); title.setText("从电脑添加");
    title.setTextSize(22); title.setTextColor(INK);
    title.setTypeface(Typeface.DEFAULT_BOLD); title.setPadding(dp(6),0,0,0);
    bar.addView(title);
    root.addView(bar);

    TextView tip=new TextView(this);
    tip.setText("片子在电脑上不动，只是把它加进看听吧的资源库");
    tip.setTextSize(12); tip.setTextColor(SUB); tip.setPadding(dp(6),dp(6),0,dp(10));
    root.addView(tip);

    pathTv=new TextView(this); pathTv.setTextSize(13); pathTv.setTextColor(ACCENT);
    pathTv.setPadding(dp(6),0,0,dp(8)); root.addView(pathTv);

    ScrollView sv=new ScrollView(this);
    list=new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL);
    sv.addView(list); root.addView(sv,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));

    addBtn=new TextView(this); addBtn.setText("＋ 把这个文件夹加进来");
    addBtn.setTextSize(16); addBtn.setTextColor(0xFFFFFFFF); addBtn.setGravity(Gravity.CENTER);
    addBtn.setPadding(0,dp(14),0,dp(14));
    GradientDrawable g=new GradientDrawable();
    g.setColor(ACCENT); g.setCornerRadius(dp(14)); addBtn.setBackground(g);
    LinearLayout.LayoutParams blp=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); blp.topMargin=dp(12);
    addBtn.setLayoutParams(blp);
    addBtn.setOnClickListener(v->doAdd());
    root.addView(addBtn);
    setContentView(root);
  }

  private void load(final String p){
    if(busy) return; busy=true;
    pathTv.setText(p.isEmpty()?"电脑上的磁盘":p);
    // The path label shows immediately; the list is cleared once the server has answered.
    new Thread(()->{
      JSONObject r=null;
      try{ r=KtbApi.browse(base,p); }catch(Throwable ig){}
      final JSONObject fr=r;
      ui.post(()->{
        busy=false;
        // A null result means the call threw or returned nothing and is shown as "cannot connect";
        // ok=false shows the server's msg or a default.
        // On failure the folder shown before stays, with its label, rows and "up" row.
        if(fr==null||!fr.optBoolean("ok",false)){ pathTv.setText(cur.isEmpty()?"电脑上的磁盘":cur);
          notice(fr==null?"连不上电脑":fr.optString("msg","打不开这个目录")); return; }
        list.removeAllViews();
        // cur comes from the response, not from the requested p.
        cur=fr.optString("path","");
        // The isNull check turns an explicit JSON null parent into Java null, so no "up" row
        // appears.
        parent=fr.isNull("parent")?null:fr.optString("parent",null);
        pathTv.setText(cur.isEmpty()?"电脑上的磁盘":cur);
        JSONArray ds=fr.optJSONArray("dirs");
        if(ds==null||ds.length()==0){ notice("这个文件夹里没有子文件夹，可以直接点下面加进来"); }
        else for(int i=0;i<ds.length();i++){
          // Entries that are not JSON objects are skipped.
          JSONObject d=ds.optJSONObject(i); if(d==null) continue;
          final String nm=d.optString("name",""), pth=d.optString("path","");
          LinearLayout row=new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL);
          GradientDrawable rg=new GradientDrawable();
          rg.setColor(CARD); rg.setCornerRadius(dp(12)); row.setBackground(rg);
          row.setPadding(dp(14),dp(13),dp(14),dp(13));
          LinearLayout.LayoutParams rlp=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT);
          rlp.bottomMargin=dp(8); row.setLayoutParams(rlp);
          TextView t=new TextView(this); t.setText("📁  "+nm); t.setTextSize(15); t.setTextColor(INK);
          row.addView(t);
          // Each row browses into its own path, which goes through the same busy check.
          row.setOnClickListener(v->load(pth));
          list.addView(row);
        }
        if(parent!=null&&!parent.isEmpty()){
          LinearLayout up=new LinearLayout(this); up.setGravity(Gravity.CENTER_VERTICAL);
          up.setPadding(dp(14),dp(10),dp(14),dp(10));
          TextView u=new TextView(this); u.setText("▴  上一层"); u.setTextSize(14); u.setTextColor(SUB);
          up.addView(u);
          up.setOnClickListener(v->load(parent));
          // Added after the folder rows, the "up" row is inserted at index 0 so it sits above
          // them.
          list.addView(up,0);
        }
        // Adding is hidden at the top-level disk list; doAdd also refuses an empty cur.
        addBtn.setVisibility(cur.isEmpty()?View.GONE:View.VISIBLE);
      });
    },"add-browse").start();
  }

  private void notice(String s){
    TextView t=new TextView(this); t.setText(s); t.setTextSize(13); t.setTextColor(SUB);
    t.setPadding(dp(6),dp(14),dp(6),dp(14)); list.addView(t);
  }

  private void doAdd(){
    // The button label doubles as the progress indicator until the callback restores it.
    if(busy||cur.isEmpty()) return; busy=true; addBtn.setText("正在加…稍等");
    new Thread(()->{
      JSONObject r=null;
      try{ r=KtbApi.addFolder(base,cur); }catch(Throwable ig){}
      final JSONObject fr=r;
      ui.post(()->{
        busy=false; addBtn.setText("＋ 把这个文件夹加进来");
        if(fr==null){ Toast.makeText(this,"连不上电脑，检查电脑上的看听吧开着没",Toast.LENGTH_LONG).show(); return; }
        if(!fr.optBoolean("ok",false)){
          Toast.makeText(this,fr.optString("msg","没加进去"),Toast.LENGTH_LONG).show(); return; }
        // Missing fields fall back to 0 episodes and an empty album name in the toast.
        int added=fr.optInt("added",0); String alb=fr.optString("album","");
        Toast.makeText(this,"加好了："+alb+" 新增 "+added+" 集，回首页就能看到",Toast.LENGTH_LONG).show();
        // The flag is set only after a successful add, just before the screen closes.
        PhoneHomeActivity.dirty=true; // 标记首页需要刷新
        finish();
      });
    },"add-folder").start();
  }
}
