package jp.co.soltavex.grimoire.android;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Build;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.RelativeLayout;

import jp.co.soltavex.grimoire.util.LogDefine;

/* webViewSceneを表示させる処理 */
class chaos$20 implements Runnable {
    private final int x;
    private final int y;
    private final int width;
    private final int height;

    chaos$20(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /* WebViewの生成 */
    @SuppressLint({"NewApi"})
    public void run() {
        RelativeLayout.LayoutParams linearParams;
        ViewGroup p = (ViewGroup) chaos.m_webViewScene.getParent();
        if (p != null) {
            p.removeView(chaos.m_webViewScene);
        }
        chaos.mContentView.addView(chaos.m_webViewScene);
        LogDefine.LOG_WITH_STRING("x : " + this.x + "y : " + this.y + "width : " + this.width + "height : " + this.height);
        Display disp = chaos.wm.getDefaultDisplay();
        int winWidth = disp.getWidth();
        int winHeight = disp.getHeight();
        double screenWidthRate = ((double) winWidth) / 320.0d;
        double screenHeightRate = screenWidthRate;

        /* viewの領域の設定 */
        linearParams = (RelativeLayout.LayoutParams) chaos.m_webViewScene.getLayoutParams();
        linearParams.leftMargin = (int) (0.0d);
            float hh = (winHeight - winWidth * chaos.aspectRate) / 2.0f;
            linearParams.topMargin = (int) ((((double) this.y) * screenHeightRate) + ((double) hh));
        linearParams.width = (int) (((double) this.width) * screenWidthRate);
        linearParams.height = (int) (((double) this.height) * screenHeightRate);
        chaos.m_webViewScene.setLayoutParams(linearParams);
        chaos.m_webViewScene.setBackgroundColor(Color.argb(0, 0, 0, 0));
        chaos.m_webViewScene.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        chaos.m_webViewScene.getSettings().setAppCacheEnabled(false);
        chaos.m_webViewScene.setVerticalScrollbarOverlay(true);
        chaos.m_webViewScene.setVerticalScrollBarEnabled(false);
        chaos.m_webViewScene.setHorizontalScrollBarEnabled(false);
        chaos.m_webViewScene.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        chaos.m_webViewScene.getSettings().setJavaScriptEnabled(true);
        // Before Android 4.2 a page's script can reach any public method of the bridge by
        // reflection, so the bridge is added only from 4.2 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            chaos.m_webViewScene.addJavascriptInterface(this, "android");
        }
        chaos.m_webViewScene.getSettings().setUseWideViewPort(false);
        chaos.m_webViewScene.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
        chaos.m_webViewScene.getSettings().setDomStorageEnabled(true);
        chaos.m_webViewScene.getSettings().setUseWideViewPort(true);
        chaos.m_webViewScene.getSettings().setLoadWithOverviewMode(true);
        chaos.m_webViewScene.setHorizontalScrollBarEnabled(false);
        chaos.m_webViewScene.requestFocus(View.FOCUS_DOWN);
        chaos.m_webViewScene.setVerticalScrollbarOverlay(true);
        chaos.m_webViewScene.setWebViewClient(new chaos$20$1(this));
        chaos.m_webViewScene.setWebChromeClient(chaos.webViewChromeClient);
    }
}
