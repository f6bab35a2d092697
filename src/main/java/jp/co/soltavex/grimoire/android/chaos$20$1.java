package jp.co.soltavex.grimoire.android;

import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.co.soltavex.grimoire.util.Logger;

class chaos$20$1 extends WebViewClient {
    final chaos$20 outer;

    chaos$20$1(chaos$20 outer) {
        this.outer = outer;
    }

    // Non-http URLs are handled as app actions instead of being loaded
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (!(url == null || url.indexOf("http") != -1)) {
            if (url.indexOf("action:initRequestParams") != -1) {
                String execScript = new StringBuilder(
                        String.valueOf("javascript:initRequestParamsCallback('")).append(
                        chaos.getapiPath()).append(
                        "','").toString();
                String scriptParam = chaos.getinitRequestParamObject();
                execScript = new StringBuilder(String.valueOf(execScript)).append(scriptParam).append(
                        "')").toString();
                Logger.d("displayWebViewScene", "Script " + execScript);
                chaos.m_webViewScene.loadUrl(execScript);
                return true;
            } else {
                Logger.d("displayWebViewScene", "url " + url);
                chaos.WebViewSceneLoadURLHandler(url);
                return true;
            }
        }
        return false;
    }

    public void onPageFinished(WebView view, String url) {
        chaos.didFinishWebViewSceneLoad();
    }

    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        handler.cancel();
    }
}
