package jp.co.soltavex.grimoire.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.growthpush.GrowthPush;

import java.util.ArrayList;
import java.util.HashMap;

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
        System.loadLibrary("game");
    }

    public static Context context;
    public static Activity actInstance;
    public static RelativeLayout mContentView;
    public static WindowManager wm;
    /** 320幅のゲーム画面の高さ/幅 */
    public static float aspectRate = 480.0f / 320.0f;
    public static WebView m_webView;
    public static WebView m_webViewScene;
    public static WebChromeClient webViewChromeClient = new chaos$2();
    public static AlertDialog alertDialog;
    public static AlertDialog kakinAlertDialog;
    public static int touchcell_projectproductId;
    public static ArrayList<Integer> DevPayLoad_List = new ArrayList<Integer>();
    public static String s_userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        actInstance = this;
        wm = getWindowManager();
        mContentView = new RelativeLayout(this);
        setContentView(mContentView);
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
        actInstance.runOnUiThread(new chaos$15(x, y, width, height));
        actInstance.runOnUiThread(() -> m_webView.loadUrl(url));
    }

    public static void displayWebViewScene(final String url, int x, int y, int width, int height) {
        actInstance.runOnUiThread(new chaos$20(x, y, width, height));
        actInstance.runOnUiThread(() -> m_webViewScene.loadUrl(url));
    }

    public static void showKakinAlertDialog(String productId, String userId, int projectproductId) {
        s_userId = userId;
        actInstance.runOnUiThread(new chaos$26(productId, userId, projectproductId));
    }

    public static void showAlertDialog() {
        actInstance.runOnUiThread(new chaos$27());
    }

    public static void trackEventGrowthpush(String name, String value) {
        GrowthPush.getInstance().trackEvent(name, value);
    }

    public static void setTagGrowthpush(String name, String value) {
        GrowthPush.getInstance().setTag(name, value);
    }

    //---InappPurchase.BillingReflectionListener---
    @Override
    public void IabCommunicationFinished() {
        loaderSceneRemove();
    }

    /**
     * 購入をゲームサーバーに反映する。反映できたら付与して保存データを消し、
     * できなければダイアログを出して保存データを次回の再送に残す。
     */
    @Override
    public void callPurcaseVerifyApi(final Context context, final String purchaseData, final String signature) {
        new Thread(() -> {
            String orderId = "";
            String productId = "";
            try {
                JSONObject json = new JSONObject(purchaseData);
                orderId = json.optString("orderId");
                productId = json.optString("productId");
            } catch (JSONException e) {
                Logger.e(TAG, e.getMessage(), e);
            }
            HashMap<String, String> resultMap = AppReceiver.callBillingReflectionApi(context, signature, purchaseData, orderId, productId);
            String status = Util.getResultJson(resultMap.get("json_result_key"));
            if ("0".equals(status) || "100".equals(status)) {
                paymentCompletion(productId);
                InappPurchase.purchaseEncryptedResponseClear(context);
            } else {
                actInstance.runOnUiThread(new chaos$29());
            }
        }).start();
    }

    //---C++側 (libgame) の処理---
    public static native String getapiPath();
    public static native String getinitRequestParamObject();
    public static native void WebViewLoadURLHandler(String url);
    public static native void webViewNetWorkError();
    public static native void WebViewSceneLoadURLHandler(String url);
    public static native void didFinishWebViewSceneLoad();
    public static native void loaderSceneRemove();
    public static native void paymentCompletion(String productId);
    public static native String getapiPathToBilling();
    public static native String getinitRequestParamObjectToBilling(String strSignature, String strSignedData, String strorderid, String strproductid);
    public static native void downloadEnded();
    public static native void downloadSuccess(int totalByte, String url);
}
