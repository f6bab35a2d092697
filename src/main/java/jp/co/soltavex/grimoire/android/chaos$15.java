package jp.co.soltavex.grimoire.android;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.view.Display;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import jp.co.soltavex.grimoire.util.LogDefine;

/* webViewを表示させる処理 */
class chaos$15 implements Runnable {
    private final int x;
    private final int y;
    private final int width;
    private final int height;

    chaos$15(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /* WebViewの生成 */
    @SuppressLint({"NewApi"})
    public void run() {
        chaos.m_webView = new WebView(chaos.actInstance);
        chaos.mContentView.addView(chaos.m_webView);
        LogDefine.LOG_WITH_STRING("x : " + this.x + "y : " + this.y + "width : " + this.width + "height : " + this.height);
        Display disp = chaos.wm.getDefaultDisplay();
        int winWidth = disp.getWidth();
        int winHeight = disp.getHeight();
        double screenWidthRate = ((double) winWidth) / 320.0d;
        double screenHeightRate = screenWidthRate;

        /* viewの領域の設定 */
        RelativeLayout.LayoutParams linearParams = (RelativeLayout.LayoutParams) chaos.m_webView.getLayoutParams();
        linearParams.leftMargin = (int) (((double) this.x) * screenWidthRate);
        float hh;
        float blankH;
        boolean isSmallSizeWebView = this.y > 0 ? true : false;
        /* webViewのタイプによって処理を分けている */
            hh = (winHeight - winWidth * chaos.aspectRate) / 2.0f;
            blankH = (winHeight - winWidth * chaos.aspectRate) / 2.0f;
            if (isSmallSizeWebView) {
                linearParams.topMargin = (int) ((((double) this.y) * screenHeightRate) + ((double) blankH));
                linearParams.height = (int) (((double) this.height) * screenHeightRate);
            } else {
                linearParams.topMargin = ((int) (33.0d * screenHeightRate)) + ((int) hh);
                linearParams.height = winHeight - (((int) (33.0d * screenHeightRate)) + ((((int) hh)) * 2));
            }
        linearParams.width = (int) (((double) this.width) * screenWidthRate);
        chaos.m_webView.setLayoutParams(linearParams);
        chaos.m_webView.setBackgroundColor(Color.argb(0, 0, 0, 0));
        chaos.m_webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        chaos.m_webView.getSettings().setAppCacheEnabled(false);
        chaos.m_webView.setVerticalScrollbarOverlay(true);
        chaos.m_webView.setVerticalScrollBarEnabled(false);
        chaos.m_webView.setHorizontalScrollBarEnabled(false);
        chaos.m_webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        chaos.m_webView.getSettings().setJavaScriptEnabled(true);
        chaos.m_webView.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
        chaos.m_webView.getSettings().setDomStorageEnabled(true);
        chaos.m_webView.getSettings().setUseWideViewPort(true);
        chaos.m_webView.getSettings().setLoadWithOverviewMode(true);
        chaos.m_webView.setHorizontalScrollBarEnabled(false);
        chaos.m_webView.requestFocus(View.FOCUS_DOWN);
        chaos.m_webView.setVerticalScrollbarOverlay(true);
        chaos.m_webView.setWebViewClient(new chaos$15$1(this));
        chaos.m_webView.setWebChromeClient(chaos.webViewChromeClient);
    }
}
