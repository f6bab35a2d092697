package jp.co.soltavex.grimoire.android;

import android.app.AlertDialog;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

class chaos$2 extends WebChromeClient {
    chaos$2() {
    }

    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        new AlertDialog.Builder(chaos.context).setMessage(message).setCancelable(false).setPositiveButton("Close", new chaos$2$1(this)).show();
        result.cancel();
        return true;
    }
}
