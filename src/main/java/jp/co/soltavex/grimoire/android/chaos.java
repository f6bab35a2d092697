/*
 * Launcher activity that loads the native game library and, when native code calls it, places
 * WebViews, dialogs and purchase prompts over a full-screen layout. The static entry points post
 * Runnables to the UI thread, and those Runnables read the activity, layout and window manager
 * that onCreate stores in static fields, so onCreate must run first. Pages send non-http URLs
 * back, and the view clients turn these into native callbacks or into an injected script that
 * carries the request parameters. Purchases confirmed in a dialog go through InappPurchase.
 * Verified purchases are then reflected to the server on a worker thread before native code grants
 * the item.
 */
package jp.co.soltavex.grimoire.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.growthpush.GrowthPush;

import java.util.ArrayList;
import java.util.HashMap;

import jp.co.soltavex.grimoire.util.LogDefine;
import jp.co.soltavex.grimoire.util.Logger;
import jp.co.soltavex.grimoire.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ランチャーActivity。ゲーム本体はネイティブライブラリ (game) で動き、
 * WebView・ダイアログ・課金をここから呼び出す。
 */
public class chaos extends Activity implements InappPurchase.BillingReflectionListener {
    private static final String TAG = chaos.class.getSimpleName();

    static {
        // Loading the library in the static initializer links the native methods below before any
        // of them can be called.
        System.loadLibrary("game");
    }

    /**
     * These statics are set in onCreate and read by the static helpers and the Runnables; they
     * stay null until the activity has been created.
     */
    public static Context context;
    public static Activity actInstance;
    public static RelativeLayout mContentView;
    public static WindowManager wm;
    /** 320幅のゲーム画面の高さ/幅 */
    public static float aspectRate = 480.0f / 320.0f;
    /**
     * A new view replaces this one on every displayWebView call, and the queued loadUrl targets
     * whichever view is current when it runs.
     */
    public static WebView m_webView;
    /**
     * Created once in onCreate and reattached to the layout on each displayWebViewScene.
     */
    public static WebView m_webViewScene;
    public static WebChromeClient webViewChromeClient = new JsAlertChromeClient();
    public static AlertDialog alertDialog;
    public static AlertDialog kakinAlertDialog;
    /**
     * Holds the last product id confirmed in the purchase dialog, while DevPayLoad_List collects
     * every confirmed id in order, duplicates included.
     */
    public static int touchcell_projectproductId;
    public static ArrayList<Integer> DevPayLoad_List = new ArrayList<Integer>();
    public static String s_userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The static references must be set before native code calls any display or dialog method.
        context = this;
        actInstance = this;
        wm = getWindowManager();
        mContentView = new RelativeLayout(this);
        setContentView(mContentView);
        // The scene view is created here so displayWebViewScene can reuse it; it is not added to
        // the layout until that call.
        m_webViewScene = new WebView(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (InappPurchase.HandleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    //---C++から呼ばれるメソッド---
    public static void displayWebView(final String url, int x, int y, int width, int height) {
        // Both Runnables go onto the UI queue in order, so the new view exists and is laid out
        // before loadUrl runs on it.
        actInstance.runOnUiThread(new WebViewCreator(x, y, width, height));
        actInstance.runOnUiThread(() -> m_webView.loadUrl(url));
    }

    public static void displayWebViewScene(final String url, int x, int y, int width, int height) {
        // The layout step runs before the load because both are queued in order on the UI thread.
        actInstance.runOnUiThread(new WebViewSceneCreator(x, y, width, height));
        actInstance.runOnUiThread(() -> m_webViewScene.loadUrl(url));
    }

    public static void showKakinAlertDialog(String productId, String userId, int projectproductId) {
        // Stored before the dialog is posted, so the field holds this user even while the dialog
        // is still pending.
        s_userId = userId;
        actInstance.runOnUiThread(new KakinAlertDialogCreator(productId, userId, projectproductId));
    }

    public static void showAlertDialog() {
        actInstance.runOnUiThread(new BillingNotSupportedDialogCreator());
    }

    public static void trackEventGrowthpush(String name, String value) {
        // Thin wrapper for native code that forwards to the GrowthPush singleton; setTagGrowthpush
        // below does the same for tags.
        GrowthPush.getInstance().trackEvent(name, value);
    }

    public static void setTagGrowthpush(String name, String value) {
        GrowthPush.getInstance().setTag(name, value);
    }

    //---InappPurchase.BillingReflectionListener---
    @Override
    public void IabCommunicationFinished() {
        // Asks native code to remove its loader scene once billing communication ends.
        loaderSceneRemove();
    }

    /**
     * 購入をゲームサーバーに反映する。反映できたら付与して保存データを消し、
     * できなければダイアログを出して保存データを次回の再送に残す。
     */
    @Override
    public void callPurcaseVerifyApi(final Context context, final String purchaseData, final String signature) {
        // The reflection runs on a new thread; only the error dialog is posted to the UI thread,
        // while paymentCompletion is called from this worker thread.
        new Thread(() -> {
            String orderId = "";
            String productId = "";
            // Unparseable purchase JSON leaves orderId and productId empty, and the reflection
            // call is still made with those empty values.
            try {
                JSONObject json = new JSONObject(purchaseData);
                orderId = json.optString("orderId");
                productId = json.optString("productId");
            } catch (JSONException e) {
                Logger.e(TAG, e.getMessage(), e);
            }
            HashMap<String, String> resultMap = AppReceiver.callBillingReflectionApi(context, signature, purchaseData, orderId, productId);
            String status = Util.getResultJson(resultMap.get("json_result_key"));
            // Only status "0" or "100" counts as reflected; any other status shows the error
            // dialog and leaves the saved purchase data in place.
            if ("0".equals(status) || "100".equals(status)) {
                // The item is granted before the saved encrypted response is cleared.
                paymentCompletion(productId);
                InappPurchase.purchaseEncryptedResponseClear(context);
            } else {
                actInstance.runOnUiThread(new BillingParamErrorDialogCreator());
            }
        }).start();
    }

    //---C++側 (libgame) の処理---
    public static native String getapiPath();
    public static native String getinitRequestParamObject();
    /**
     * Receives each non-http URL, other than the init action, that the main web view navigates to;
     * WebViewSceneLoadURLHandler does the same for the scene view.
     */
    public static native void WebViewLoadURLHandler(String url);
    /**
     * Called for any load error in the main web view; the failing URL and error code are not
     * passed on.
     */
    public static native void webViewNetWorkError();
    public static native void WebViewSceneLoadURLHandler(String url);
    public static native void didFinishWebViewSceneLoad();
    /**
     * Called both when the purchase dialog is cancelled and when billing communication finishes.
     */
    public static native void loaderSceneRemove();
    public static native void paymentCompletion(String productId);
    public static native String getapiPathToBilling();
    public static native String getinitRequestParamObjectToBilling(String strSignature, String strSignedData, String strorderid, String strproductid);
    public static native void downloadEnded();
    public static native void downloadSuccess(int totalByte, String url);

    static class JsAlertChromeClient extends WebChromeClient {
        /**
         * Shows each page alert as a non-cancelable native dialog with a Close button; returning
         * true tells WebView the alert is handled, so it shows no dialog of its own.
         */
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            new AlertDialog.Builder(chaos.context).setMessage(message).setCancelable(false).setPositiveButton("Close", new CloseListener()).show();
            // Cancelling the result right away lets the page's script continue without waiting for
            // Close.
            result.cancel();
            return true;
        }

        /**
         * Close does nothing more, because the dialog dismisses itself on click.
         */
        static class CloseListener implements DialogInterface.OnClickListener {
            public void onClick(DialogInterface dialog, int which) {
            }
        }
    }

    /* webViewを表示させる処理 */
    static class WebViewCreator implements Runnable {
        private final int x;
        private final int y;
        private final int width;
        private final int height;

        WebViewCreator(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        /* WebViewの生成 */
        @SuppressLint({"NewApi"})
        public void run() {
            // Each run builds a fresh view and adds it to the layout before its params are read,
            // because getLayoutParams returns the layout's default params only once the view has a
            // parent.
            chaos.m_webView = new WebView(chaos.actInstance);
            chaos.mContentView.addView(chaos.m_webView);
            LogDefine.LOG_WITH_STRING("x : " + this.x + "y : " + this.y + "width : " + this.width + "height : " + this.height);
            Display disp = chaos.wm.getDefaultDisplay();
            int winWidth = disp.getWidth();
            int winHeight = disp.getHeight();
            // Coordinates arrive in a 320-wide game space; on a 720-wide screen the scale is 2.25,
            // so x=10 becomes a 22-pixel left margin. Height uses the same scale to keep the
            // aspect ratio.
            double screenWidthRate = winWidth / 320.0d;
            double screenHeightRate = screenWidthRate;

            /* viewの領域の設定 */
            RelativeLayout.LayoutParams linearParams = (RelativeLayout.LayoutParams) chaos.m_webView.getLayoutParams();
            linearParams.leftMargin = (int) (this.x * screenWidthRate);
            // A positive y selects a small view at the given rectangle; a y of 0 or less selects a
            // full-height view below a 33-unit top band.
            boolean isSmallSizeWebView = this.y > 0;
            /* webViewのタイプによって処理を分けている */
            float hh = (winHeight - winWidth * chaos.aspectRate) / 2.0f;
            float blankH = (winHeight - winWidth * chaos.aspectRate) / 2.0f;
            if (isSmallSizeWebView) {
                // Small view: y is scaled and shifted by the band, so y=50 at scale 2.25 gives 112
                // + 100 = 212.
                linearParams.topMargin = (int) (this.y * screenHeightRate + blankH);
                linearParams.height = (int) (this.height * screenHeightRate);
            } else {
                // Full view: the top is 33 game units down (74 pixels at scale 2.25) plus the
                // band, and the height leaves a band-sized gap at the bottom, giving 1280 - (74 +
                // 200) = 1006 pixels; the passed height is ignored here.
                linearParams.topMargin = (int) (33.0d * screenHeightRate) + (int) hh;
                linearParams.height = winHeight - ((int) (33.0d * screenHeightRate) + (int) hh * 2);
            }
            linearParams.width = (int) (this.width * screenWidthRate);
            chaos.m_webView.setLayoutParams(linearParams);
            // The transparent background lets the game drawing behind the view show through.
            chaos.m_webView.setBackgroundColor(Color.argb(0, 0, 0, 0));
            // Caching is turned off, so each load fetches fresh content.
            chaos.m_webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            chaos.m_webView.getSettings().setAppCacheEnabled(false);
            chaos.m_webView.setVerticalScrollbarOverlay(true);
            chaos.m_webView.setVerticalScrollBarEnabled(false);
            chaos.m_webView.setHorizontalScrollBarEnabled(false);
            chaos.m_webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            // JavaScript must be on for the initRequestParamsCallback script that the URL handler
            // injects.
            chaos.m_webView.getSettings().setJavaScriptEnabled(true);
            chaos.m_webView.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
            chaos.m_webView.getSettings().setDomStorageEnabled(true);
            chaos.m_webView.getSettings().setUseWideViewPort(true);
            chaos.m_webView.getSettings().setLoadWithOverviewMode(true);
            chaos.m_webView.setHorizontalScrollBarEnabled(false);
            chaos.m_webView.requestFocus(View.FOCUS_DOWN);
            chaos.m_webView.setVerticalScrollbarOverlay(true);
            chaos.m_webView.setWebViewClient(new UrlHandler());
            chaos.m_webView.setWebChromeClient(chaos.webViewChromeClient);
        }

        /* WebView */
        static class UrlHandler extends WebViewClient {
            // Non-http URLs are handled as app actions instead of being loaded
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A null URL, or any URL containing "http" anywhere, returns false and loads
                // normally; every other URL is consumed here.
                if (!(url == null || url.indexOf("http") != -1)) {
                    if (url.indexOf("action:initRequestParams") != -1) {
                        // Builds javascript:initRequestParamsCallback('<api path>',<params>), so
                        // the params text is inserted as raw script without quotes.
                        String execScript = new StringBuilder(
                                "javascript:initRequestParamsCallback('").append(
                                chaos.getapiPath()).append(
                                "',").toString();
                        String scriptParam = chaos.getinitRequestParamObject();
                        execScript = new StringBuilder(execScript).append(scriptParam).append(
                                ")").toString();
                        Logger.d("GRIMOIRE_WEB_VIEW", "Script " + execScript);
                        chaos.m_webView.loadUrl(execScript);
                        return true;
                    } else {
                        Logger.d("GRIMOIRE_WEB_VIEW", "url " + url);
                        // Every other custom URL is handed to native code and the navigation is
                        // cancelled.
                        chaos.WebViewLoadURLHandler(url);
                        return true;
                    }
                }
                return false;
            }

            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any SSL error cancels the load, so a page with a certificate problem is never
                // displayed.
                handler.cancel();
            }

            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){
                chaos.webViewNetWorkError();
            }
        }
    }

    /* webViewSceneを表示させる処理 */
    static class WebViewSceneCreator implements Runnable {
        private final int x;
        private final int y;
        private final int width;
        private final int height;

        WebViewSceneCreator(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        /* WebViewの生成 */
        @SuppressLint({"NewApi"})
        public void run() {
            // The shared scene view is detached from any earlier parent first, because addView
            // throws IllegalStateException for a view that already has a parent.
            ViewGroup p = (ViewGroup) chaos.m_webViewScene.getParent();
            if (p != null) {
                p.removeView(chaos.m_webViewScene);
            }
            chaos.mContentView.addView(chaos.m_webViewScene);
            LogDefine.LOG_WITH_STRING("x : " + this.x + "y : " + this.y + "width : " + this.width + "height : " + this.height);
            Display disp = chaos.wm.getDefaultDisplay();
            int winWidth = disp.getWidth();
            int winHeight = disp.getHeight();
            double screenWidthRate = winWidth / 320.0d;
            double screenHeightRate = screenWidthRate;

            /* viewの領域の設定 */
            RelativeLayout.LayoutParams linearParams = (RelativeLayout.LayoutParams) chaos.m_webViewScene.getLayoutParams();
            // The scene view always sits flush left; x is only logged.
            linearParams.leftMargin = 0;
            float hh = (winHeight - winWidth * chaos.aspectRate) / 2.0f;
            // The top is y scaled plus the letterbox band, as for the small main view; y=50 at
            // scale 2.25 with a 100-pixel band gives 212.
            linearParams.topMargin = (int) (this.y * screenHeightRate + hh);
            linearParams.width = (int) (this.width * screenWidthRate);
            linearParams.height = (int) (this.height * screenHeightRate);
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
                // Page scripts can reach this creator under the name android.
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
            chaos.m_webViewScene.setWebViewClient(new UrlHandler());
            chaos.m_webViewScene.setWebChromeClient(chaos.webViewChromeClient);
        }

        static class UrlHandler extends WebViewClient {
            // Non-http URLs are handled as app actions instead of being loaded
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!(url == null || url.indexOf("http") != -1)) {
                    if (url.indexOf("action:initRequestParams") != -1) {
                        String execScript = new StringBuilder(
                                "javascript:initRequestParamsCallback('").append(
                                chaos.getapiPath()).append(
                                "','").toString();
                        // Unlike the main view's handler, this one wraps the params in quotes, so
                        // the callback gets them as a string:
                        // javascript:initRequestParamsCallback('<path>','<params>').
                        String scriptParam = chaos.getinitRequestParamObject();
                        execScript = new StringBuilder(execScript).append(scriptParam).append(
                                "')").toString();
                        Logger.d("displayWebViewScene", "Script " + execScript);
                        chaos.m_webViewScene.loadUrl(execScript);
                        return true;
                    } else {
                        Logger.d("displayWebViewScene", "url " + url);
                        // Custom URLs from the scene view go to their own native handler and do
                        // not load.
                        chaos.WebViewSceneLoadURLHandler(url);
                        return true;
                    }
                }
                return false;
            }

            public void onPageFinished(WebView view, String url) {
                // Tells native code each time a page load in the scene view ends.
                chaos.didFinishWebViewSceneLoad();
            }

            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // SSL errors cancel the scene load as well.
                handler.cancel();
            }
        }
    }

    /**
     * Builds the non-cancelable purchase confirmation dialog; OK starts the purchase with the ids
     * captured here, and Cancel asks native code to remove its loader scene.
     */
    static class KakinAlertDialogCreator implements Runnable {
        private final int projectproductId;
        private final String productId;
        private final String userId;

        KakinAlertDialogCreator(String productId, String userId, int projectproductId) {
            this.productId = productId;
            this.userId = userId;
            this.projectproductId = projectproductId;
        }

        public void run() {
            // The dialog is stored statically, which replaces any earlier reference.
            chaos.kakinAlertDialog = new AlertDialog.Builder(chaos.context).setTitle(R.string.dialog_title_info).setCancelable(false).setMessage(R.string.dialog_msg_info_purchase).setPositiveButton(chaos.context.getString(R.string.dialog_btn_ok), new OkListener(this.productId, this.userId, this.projectproductId)).setNegativeButton(chaos.context.getString(R.string.dialog_bnt_cancel), new CancelListener()).create();
            chaos.kakinAlertDialog.show();
        }

        static class OkListener implements DialogInterface.OnClickListener {
            private final int projectproductId;
            private final String productId;
            private final String userId;

            OkListener(String productId, String userId, int projectproductId) {
                this.productId = productId;
                this.userId = userId;
                this.projectproductId = projectproductId;
            }

            public void onClick(DialogInterface dialog, int which) {
                Logger.d("", "productId:" + productId);
                Logger.d("", "userId:" + userId);
                // The project product id is recorded and appended to DevPayLoad_List before the
                // purchase starts, and it is also the developer payload string, so 15 becomes
                // "15".
                chaos.touchcell_projectproductId = projectproductId;
                chaos.DevPayLoad_List.add(chaos.touchcell_projectproductId);
                // The id stays in DevPayLoad_List even when RequestPurchase returns false and the
                // billing-not-supported dialog is shown instead.
                if (!InappPurchase.RequestPurchase(productId, 1002, Integer.toString(chaos.touchcell_projectproductId))) {
                    chaos.showAlertDialog();
                }
            }
        }

        static class CancelListener implements DialogInterface.OnClickListener {
            public void onClick(DialogInterface dialog, int which) {
                chaos.loaderSceneRemove();
            }
        }
    }

    /**
     * Tells the user that billing is unavailable; OK only closes the dialog.
     */
    static class BillingNotSupportedDialogCreator implements Runnable {
        public void run() {
            chaos.alertDialog = new AlertDialog.Builder(chaos.context).setTitle(chaos.context.getString(R.string.dialog_title_info)).setMessage(chaos.context.getString(R.string.dialog_msg_billing_no_suport)).setCancelable(false).setPositiveButton(chaos.context.getString(R.string.dialog_btn_ok), new OkListener()).create();
            chaos.alertDialog.show();
        }

        static class OkListener implements DialogInterface.OnClickListener {
            public void onClick(DialogInterface dialog, int which) {
            }
        }
    }

    /**
     * Shown when the server reflection does not succeed; OK only closes the dialog, and the saved
     * purchase data is left for a later resend.
     */
    static class BillingParamErrorDialogCreator implements Runnable {
        public void run() {
            chaos.alertDialog = new AlertDialog.Builder(chaos.context).setTitle(chaos.context.getString(R.string.dialog_title_info)).setMessage(chaos.context.getString(R.string.dialog_msg_billing_Ailments_param)).setCancelable(false).setPositiveButton(chaos.context.getString(R.string.dialog_btn_ok), new OkListener()).create();
            chaos.alertDialog.show();
        }

        static class OkListener implements DialogInterface.OnClickListener {
            public void onClick(DialogInterface dialog, int which) {
            }
        }
    }
}
