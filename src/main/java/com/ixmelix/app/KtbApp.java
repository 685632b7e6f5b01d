package com.ixmelix.app;

import android.app.Application;
import android.content.Context;

/**
 * Application 入口：启动时把本机保存的授权 token 注入给全局 KtbApi，并挂上夜间模式。
 */
public class KtbApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        refreshToken(this);
        // 夜间模式：按 ktb_ui 里的 mode 把浅色硬编色换成深色 token，见 KtbTheme。
        KtbTheme.install(this);
    }

    /** 从 SP 重新读取 token 写入 KtbApi.TOKEN（切换账号/登录后调用）。 */
    public static void refreshToken(Context ctx) {
        try {
            KtbApi.TOKEN = ctx.getSharedPreferences("ktb", Context.MODE_PRIVATE)
                    .getString("ktb_token", "");
        } catch (Throwable ignored) {}
    }
}
