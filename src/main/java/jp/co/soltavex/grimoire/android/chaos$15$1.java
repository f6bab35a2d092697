package jp.co.soltavex.grimoire.android;

import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.co.soltavex.grimoire.util.Logger;

/* WebView */
class chaos$15$1 extends WebViewClient {
    final chaos$15 outer;

    chaos$15$1(chaos$15 outer) {
        this.outer = outer;
    }

    // Non-http URLs are handled as app actions instead of being loaded
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (!(url == null || url.indexOf("http") != -1)) {
            if (url.indexOf("action:initRequestParams") != -1) {
                String execScript = new StringBuilder(
                        String.valueOf("javascript:initRequestParamsCallback('")).append(
                        chaos.getapiPath()).append(
                        "',").toString();
                String scriptParam = chaos.getinitRequestParamObject();
                execScript = new StringBuilder(String.valueOf(execScript)).append(scriptParam).append(
                        ")").toString();
                Logger.d("GRIMOIRE_WEB_VIEW", "Script " + execScript);
                chaos.m_webView.loadUrl(execScript);
                return true;
            } else {
                Logger.d("GRIMOIRE_WEB_VIEW", "url " + url);
                chaos.WebViewLoadURLHandler(url);
                return true;
            }
        }
        return false;
    }

    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        handler.cancel();
    }

    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){
        chaos.webViewNetWorkError();
    }
}
