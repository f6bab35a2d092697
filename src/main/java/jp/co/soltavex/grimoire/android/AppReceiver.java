/*
 * Receives the billing service's broadcasts and forwards each known action to AppService. For a
 * purchase-state change it also reports the completed order to the server and completes it
 * locally. A purchase whose nonce is known goes through requestWebApi, which posts the signed data
 * through callBillingReflectionApi. On a success code it checks the developer payload against
 * chaos.DevPayLoad_List, marks the order complete through OrderDao and sends analytics events,
 * while a connection error or any other code hands the order to RetryCallApi, which posts again
 * every second. State shared across calls sits in static fields: CALL_RETRY_FLG, purchasePriceList
 * and chaos.DevPayLoad_List.
 */
package jp.co.soltavex.grimoire.android;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import javax.net.ssl.HttpsURLConnection;

import jp.co.soltavex.grimoire.android.dao.OrderDao;
import jp.co.soltavex.grimoire.util.Logger;
import jp.co.soltavex.grimoire.util.Util;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Broadcast Receiver for MarketBillingService.
 */
public class AppReceiver extends BroadcastReceiver {
    private static final String TAG = "AppReceiver";

    /**
     * Price table filled on the first sendCaSpConnect call and kept for the life of the process;
     * being static, it is shared by every receiver instance.
     */
    public static ArrayList<PurchasePriceDto> purchasePriceList;

    /**
     * Dispatches on the intent action: the three billing actions are each relayed to AppService,
     * and any other action is only logged as a warning.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        // The test is strictly greater than GINGERBREAD, so apiChk only runs on API levels above
        // 9, where the StrictMode thread-policy classes exist.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            apiChk();
        }

        String action = intent.getAction();
        // The state change is forwarded to AppService before any parsing, so the service receives
        // it even when the JSON below fails to parse.
        if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action)) {
            String signedData = intent.getStringExtra("inapp_signed_data");
            String signature = intent.getStringExtra("inapp_signature");

            purchaseStateChanged(context, signedData, signature);

            Logger.d("----- 課金完了-----", "@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");
            Logger.d("----- 課金完了：signedData-----", "kakin.完了:" + signedData);
            Logger.d("----- 課金完了：signature-----", "kakin.完了" + signature);
            Logger.d("----- 課金完了-----", "@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");

            // The order is posted to the server only when Security.isNonceKnown accepts the nonce.
            // A missing nonce, a non-numeric one (Long.parseLong throws) or malformed JSON lands
            // in the catch, and the broadcast ends without a post.
            try {
                JSONObject json = new JSONObject(signedData);
                String psonce = json.getString("nonce");

                boolean nanceChk = Security.isNonceKnown(Long.parseLong(psonce));
                if (nanceChk) {
                    PurchaseVerify dba = new PurchaseVerify();

                    Logger.d("----- requestWebApi-----", "@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");
                    this.requestWebApi(context, signature, signedData);
                    Logger.d("----- requestWebApi-----", "@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");
                }
            } catch (Exception e) {
            }

        } else if ("com.android.vending.billing.IN_APP_NOTIFY".equals(action)) {
            // The receiver only relays the notification ID; AppService resolves it into purchase
            // information.
            String notifyId = intent.getStringExtra("notification_id");
            notify(context, notifyId);

        } else if ("com.android.vending.billing.RESPONSE_CODE".equals(action)) {
            // Missing extras default to request ID -1 and the ordinal of RESULT_ERROR, so a
            // broadcast without them is passed on as an error for an unknown request.
            long requestId = intent.getLongExtra("request_id", -1);
            int responseCodeIndex = intent.getIntExtra("response_code",
                    Consts.ResponseCode.RESULT_ERROR.ordinal());

            if (AppService.PURCHASE_REQUEST_ID == requestId
                    && (Consts.ResponseCode.valueOf(responseCodeIndex) != Consts.ResponseCode.RESULT_USER_CANCELED)) {
            }

            checkResponseCode(context, requestId, responseCodeIndex);
        } else {
            Log.w(TAG, "unexpected action: " + action);
        }
    }

    // Set API of Level 9 or later.
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private void apiChk() {
        // detectAll with penaltyLog only logs violations on the calling thread. TargetApi does not
        // guard the call at runtime; the caller's SDK_INT test does.
        StrictMode
                .setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectAll()
                        .penaltyLog().build());
    }

    /**
     * Forwards a changed purchase state to AppService.
     *
     * @param context    The context.
     * @param signedData The signed JSON string of the order.
     * @param signature  String containing the signature of the order.
     */
    private synchronized void purchaseStateChanged(Context context, String signedData, String signature) {
        // setClass makes the intent explicit, so only AppService receives it. The extras reuse the
        // incoming broadcast's keys, so the service reads them unchanged.
        Intent intent = new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED");
        intent.setClass(context, AppService.class);
        intent.putExtra("inapp_signed_data", signedData);
        intent.putExtra("inapp_signature", signature);
        context.startService(intent);
    }

    /**
     *
     * @param context
     * @param signature
     * @param signedData
     */
    public synchronized void requestWebApi(Context context,
                                           String signature,
                                           String signedData) {

        // Only the first element of orders is handled; later orders in the same signed data are
        // ignored. Each getString throws JSONException on a missing key, and the outer catch then
        // logs it, so no further step of this method runs.
        try {
            JSONObject json = new JSONObject(signedData);

            String nonce = json.getString("nonce");
            JSONArray jsonArray = json.getJSONArray("orders");
            // Needs a non-empty orders array and a non-empty nonce; otherwise the method returns
            // having done nothing.
            if (null != jsonArray && jsonArray.length() > 0 && null != nonce && !"".equals(nonce)) {
                json = jsonArray.getJSONObject(0);// 1つの注文

                String orderId = json.getString("orderId");
                String purchaseState = json.getString("purchaseState");
                String productId = json.getString("productId");
                String packageName = json.getString("packageName");
                String devPayload = json.getString("developerPayload");

                // Orders carrying another package name are skipped with no message.
                if (packageName.equals(context.getPackageName())) {
                    // A purchaseState of "0" continues to the server post; any other value takes
                    // the cancel or refund branch and only shows a toast.
                    if ("0".equals(purchaseState)) {// 正常終了

                        // データベース生成
                        OrderDao dba = new OrderDao();
                        // The DTO holds exactly what a retry needs to post the same order again
                        // without the original intent.
                        OrderDto dto = new OrderDto();
                        dto.orderId = orderId;
                        dto.productId = productId;
                        dto.signature = signature;
                        dto.signedData = signedData;

                        // リフレクション
                        HashMap<String, String> resultMap = callBillingReflectionApi(context, signature, signedData, orderId, productId);

                        // A connection error here means callBillingReflectionApi saw a non-2xx
                        // status or a timeout. The order is then handed to a retry loop instead of
                        // being dropped.
                        if (null != resultMap.get("connection_error_key")) {// コネクションエラー

                            // リトライ
                            RetryCallApi retry = new RetryCallApi();
                            retry.retryReflactionApi(dto, context, devPayload);
                            // CALL_RETRY_FLG is set true whenever a retry is scheduled and goes
                            // back to false only after an order completes.
                            CALL_RETRY_FLG = true;

                        } else {// コネクション正常

                            // JSONの中身を読む
                            String jsonStr = resultMap.get("json_result_key");
                            // result is the status string that Util.getResultJson takes from the
                            // response body; null or empty is treated as bad JSON and retried.
                            String result = Util.getResultJson(jsonStr);

                            if (null != result && !"".equals(result)) {

                                // 正常終了、オーダーID存在更新済み
                                if ("0".equals(result) || "100".equals(result)) {
                                    // Codes "0" and "100" both count as success. The payload must
                                    // then match an outstanding entry of chaos.DevPayLoad_List,
                                    // compared as decimal text. For example, payload "42" matches
                                    // Integer 42, and that entry is removed so the same payload
                                    // cannot complete a second order. With no match the method
                                    // returns at once, with no completion and no retry.
                                    boolean devflg = false;
                                    for (int i = 0; i < chaos.DevPayLoad_List.size(); i++) {
                                        Logger.d("---purchase send devpay info---", "send0" + i + ":" + String.valueOf(chaos.DevPayLoad_List.get(i)));
                                        Logger.d("---purchase send devpay info---", "get response devpayload:" + Integer.valueOf(devPayload));
                                        if (devPayload.equals(Integer.toString(chaos.DevPayLoad_List.get(i).intValue()))) {
                                            devflg = true;
                                            chaos.DevPayLoad_List.remove(i);
                                            Logger.d("----purchase devloperPayload check----", "find devpayload!!");
                                            break;
                                        }
                                    }
                                    if (!devflg) {
                                        Logger.d("----purchase devloperPayload check----", "illegal devpayload!!");
                                        return;
                                    }

                                    Logger.d("AppReceiver", "kakin ok");

                                    // ----- 成功
                                    Logger.d("---------- 課金反映--------------", "---------- 課金反映--------------");
                                    // Completion order: chaos.paymentCompletion for the product,
                                    // then the local order row is marked complete, then analytics.
                                    // Analytics exceptions are caught so they cannot stop the
                                    // first two steps.
                                    chaos.paymentCompletion(productId);
                                    Logger.d("---------- 課金反映--------------", "---------- 課金反映--------------");
                                    dba.updateOrderComplete(context, orderId);

                                    try {
                                        sendCaSpConnect(context, productId);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    CALL_RETRY_FLG = false;
                                } else if ("500".equals(result)) {// API正常終了だが、DB保存失敗
                                    // "500" means the API ran but its save failed. Like any other
                                    // unknown code, it schedules a retry of the same order.
                                    Logger.d("AppReceiver", "kakin NG");

                                    // ----- 失敗
                                    // リトライ
                                    RetryCallApi retry = new RetryCallApi();
                                    retry.retryReflactionApi(dto, context, devPayload);
                                    CALL_RETRY_FLG = true;
                                } else {
                                    // ---さらなる異常更新リトライにて
                                    RetryCallApi retry = new RetryCallApi();
                                    retry.retryReflactionApi(dto, context, devPayload);
                                    CALL_RETRY_FLG = true;
                                }

                            } else { // json異常
                                // ---更新リトライにて
                                RetryCallApi retry = new RetryCallApi();
                                retry.retryReflactionApi(dto, context, devPayload);
                                CALL_RETRY_FLG = true;
                            }
                        }
                    } else {//  cancel or refunded
                        // Toast needs a thread with a Looper; onReceive and the PurchaseVerify
                        // runnable both run on one.
                        Toast.makeText(context, "Unable to complete purchase", Toast.LENGTH_SHORT).show();
                        Logger.d("AppReceiver:purchase end NG", "purchaseState:" + purchaseState);
                    }
                }
            }

        } catch (Exception e) {
            // Any exception above is logged and the method ends; only a retry scheduled before the
            // exception keeps running.
            Log.e(TAG, getClass().getSimpleName(), e);
        }

    }

    private HashMap<String, String> callVerifyApi(Context context, String singnedData, String signature) {

        Logger.d(TAG, "---- verify api start ----");
        Logger.d(TAG, "sData:" + singnedData);
        Logger.d(TAG, "sig:" + signature);

        HashMap<String, String> resultMap = new HashMap<String, String>();

        int env = Util.getEnvironment();

        StringBuilder urlB = new StringBuilder();
        if (3 == env) {
            urlB.append("http://");
        } else {
            urlB.append("https://");
        }
        urlB.append(Util.getHostName(env));
        urlB.append("/api/kakin/androidVerify");

        try {


            URL url = new URL(urlB.toString());

            HttpURLConnection cn = (HttpURLConnection) url.openConnection();
            cn.setRequestMethod("POST");
            cn.setDoOutput(true);

            // タイムアウトを30秒に設定
            cn.setConnectTimeout(30000);

            OutputStream out = cn.getOutputStream();

            StringBuilder postStr = new StringBuilder();
            postStr.append("signature=");
            // The signature is URL-encoded but signedData is appended as is, giving a body of the
            // form signature=<encoded>&signedData=<raw JSON>.
            postStr.append((URLEncoder.encode(signature, "UTF-8")) + "&");
            postStr.append("signedData=");
            postStr.append(singnedData);

            Logger.d(TAG, "verify.post:" + postStr);

            PrintStream ps = new PrintStream(out);
            ps.print(postStr.toString());

            // getResponseCode sends the request with the written body and waits for the status.
            // Anything from 200 to 299 counts as success, so a 204 stores an empty string.
            int resCode = cn.getResponseCode();
            Logger.d(TAG, "kakin.vel.rCode:" + resCode);
            if (200 <= resCode && resCode < 300) {
                InputStreamReader in = new InputStreamReader(cn.getInputStream());
                BufferedReader bufReader = new BufferedReader(in);
                String s = null;
                StringBuilder json = new StringBuilder();
                // readLine drops line breaks, so a multi-line body is stored joined into one line.
                while (null != (s = bufReader.readLine())) {
                    json.append(s);
                }
                resultMap.put("json_result_key", json.toString());
                Logger.d(TAG, "kakin.vel.json:" + json);
                return resultMap;
            } else {
                // コネクション切断
                resultMap.put("connection_error_key", "connection_error");
            }

        } catch (SocketTimeoutException st) {
            Logger.d(TAG, st.getMessage(), st);
            resultMap.put("connection_error_key", "connection_error");
        } catch (MalformedURLException mu) {
            Log.e(TAG, mu.getMessage(), mu);
            resultMap.put("connection_error_key", "connection_error");
        } catch (IOException io) {
            Log.e(TAG, io.getMessage(), io);
            resultMap.put("connection_error_key", "connection_error");
        } catch (Exception e) {
            Log.d(TAG, e.getMessage(), e);
            resultMap.put("connection_error_key", "connection_error");
        }

        return resultMap;
    }

    /**
     * Posts the order to the URL from chaos.getapiPathToBilling with the form body json=<text from
     * chaos.getinitRequestParamObjectToBilling>. It returns json_result_key with the body on a 2xx
     * status, or connection_error_key on any other status or a timeout. A MalformedURLException or
     * another IOException leaves the map empty, so callers see neither key and read a null JSON
     * string. Being static, it can be called from the retry runnable with only the saved order
     * data.
     */
    static HashMap<String, String> callBillingReflectionApi(Context context, String signature, String signedData, String orderid, String productid) {

        Logger.d("callBillingReflectionApi", "--------------------------------------------------------");
        Logger.d(TAG, "callBillingReflectionApi() start....");
        Logger.d("callBillingReflectionApi", "--------------------------------------------------------");

        HashMap<String, String> resultMap = new HashMap<String, String>();

        PrintStream ps = null;
        OutputStream out = null;

        String uuid = chaos.s_userId;

        Logger.d(TAG, "callBillingReflectionApi:uuid:" + uuid);

        try {
            StringBuilder urlPath = new StringBuilder();
            String apiPath = chaos.getapiPathToBilling();

            urlPath.append(apiPath);

            URL url = new URL(urlPath.toString());
            HttpsURLConnection httpsCn = null;
            HttpURLConnection httpCn = null;

            if (urlPath.toString().indexOf("https://") != -1) {
                httpsCn = (HttpsURLConnection) url.openConnection();
                httpsCn.setDoOutput(true);
                // タイムアウトを30秒に設定
                httpsCn.setConnectTimeout(30000);
                httpsCn.setReadTimeout(30000);
                out = httpsCn.getOutputStream();
            } else if (urlPath.toString().indexOf("http://") != -1) {
                httpCn = (HttpURLConnection) url.openConnection();
                httpCn.setDoOutput(true);
                // タイムアウトを30秒に設定
                httpCn.setConnectTimeout(30000);
                httpCn.setReadTimeout(30000);

                out = httpCn.getOutputStream();
            }

            StringBuilder postS = new StringBuilder();
            //JSONのStringのエスケープ対応
            signedData = signedData.replace("\"","\\\"");
            // Only the signature is URL-encoded; the escaped signedData, orderid and productid
            // reach the builder unchanged.
            String jsFuncParam = chaos.getinitRequestParamObjectToBilling(URLEncoder.encode(signature,"UTF-8"), signedData,orderid, productid);
            postS.append("json=");
            postS.append(jsFuncParam);
            Logger.d(TAG, "postStr:" + postS);

            ps = new PrintStream(out);
            ps.print(postS.toString());

            int result = 0;
            if (urlPath.toString().indexOf("https://") != -1) {
                result = httpsCn.getResponseCode();
            } else if (urlPath.toString().indexOf("http://") != -1) {
                result = httpCn.getResponseCode();
            }
            Logger.d(TAG, "resCode is " + result);

            // On a 2xx status the body is read in full from whichever connection type was opened,
            // with lines joined without separators.
            if (200 <= result && result < 300) {

                InputStreamReader in = null;
                if (urlPath.toString().indexOf("https://") != -1) {
                    in = new InputStreamReader(httpsCn.getInputStream());
                } else if (urlPath.toString().indexOf("http://") != -1) {
                    in = new InputStreamReader(httpCn.getInputStream());
                }
                BufferedReader buf = new BufferedReader(in);
                String str = null;
                StringBuilder json = new StringBuilder();
                while (null != (str = buf.readLine())) {
                    json.append(str);
                }

                resultMap.put("json_result_key", json.toString());

                Logger.d("callBillingReflectionApi", "--------------------------------------------------------");
                Logger.d("callBillingReflectionApi", "課金成功");
                Logger.d(TAG, "json:" + json);
                Logger.d("callBillingReflectionApi", "--------------------------------------------------------");
            } else {
                // コネクション切断
                Logger.d("callBillingReflectionApi", "--------------------------------------------------------");
                Logger.d("callBillingReflectionApi", "課金失敗" );
                Logger.d("callBillingReflectionApi", "--------------------------------------------------------");
                resultMap.put("connection_error_key", "connection_error");
            }

        } catch (SocketTimeoutException st) {
            Logger.d(TAG, st.getMessage(), st);
            resultMap.put("connection_error_key", "connection_error");
        } catch (MalformedURLException mu) {
            Log.e(TAG, mu.getMessage(), mu);
        } catch (IOException io) {
            Log.e(TAG, io.getMessage(), io);
        } finally {
            // Runs on every path, including after a caught exception. Closing the PrintStream also
            // closes out, and any IOException from the second close is only logged.
            if (null != ps) {
                ps.close();
            }
            if (null != out) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage());
                } finally {
                    out = null;
                    ps = null;
                }
            }
        }

        return resultMap;
    }

    /**
     * Posts one order again every 1000 ms until the server answers success or the payload check
     * fails, with no limit on attempts. The Handler is created in the constructor, so it binds to
     * the Looper of the constructing thread, and every attempt runs on that thread.
     */
    class RetryCallApi {

        Handler handler = null;
        Runnable runnable = null;

        public RetryCallApi() {
            handler = new Handler();
        }

        /**
         * Each instance keeps a single runnable field. Calling this twice on one instance replaces
         * it, and cancelHandler then removes only the latest one.
         */
        public void retryReflactionApi(final OrderDto dto, final Context context, final String devPayload) {

            runnable = new Runnable() {

                @Override
                public void run() {

                    // Set at the start of every attempt, so the flag stays true while the loop
                    // runs.
                    CALL_RETRY_FLG = true;
                    Logger.d(TAG, "retry call...");

                    // Reuses the order data saved in the DTO; the static call needs nothing from
                    // the original broadcast.
                    HashMap<String, String> resultMap = callBillingReflectionApi(context, dto.signature, dto.signedData, dto.orderId, dto.productId);

                    if (null != resultMap.get("connection_error_key")) {// コネクションエラー

                        // The runnable posts itself again, so each attempt schedules at most one
                        // next attempt and the loop never branches.
                        handler.postDelayed(runnable, 1000);// 再度リトライ
                    } else {

                        // JSONの中身を読む
                        String jsonStr = resultMap.get("json_result_key");
                        String result = Util.getResultJson(jsonStr);

                        if (null != result && !"".equals(result)) {
                            if ("0".equals(result) || "100".equals(result)) {// 正常終了
                                // Same payload check as in requestWebApi. A mismatch returns
                                // without posting again, which ends the loop while CALL_RETRY_FLG
                                // stays true.
                                boolean devflg = false;
                                for (int i = 0; i < chaos.DevPayLoad_List.size(); i++) {
                                    Logger.d("---purchase send devpay info---", "send0" + i + ":" + String.valueOf(chaos.DevPayLoad_List.get(i)));
                                    Logger.d("---purchase send devpay info---", "get response devpayload:" + Integer.valueOf(devPayload));
                                    if (devPayload.equals(Integer.toString(chaos.DevPayLoad_List.get(i).intValue()))) {
                                        devflg = true;
                                        chaos.DevPayLoad_List.remove(i);
                                        Logger.d("----purchase devloperPayload check----", "find devpayload!!");
                                        break;
                                    }
                                }
                                if (!devflg) {
                                    Logger.d("----purchase devloperPayload check----", "illegal devpayload!!");
                                    return;
                                }

                                Logger.d(TAG, "runnable OK:" + result);

                                OrderDao dba = new OrderDao();

                                // On success the order is marked complete, the loop is cancelled,
                                // the page-reload broadcast is sent and a toast is shown, in that
                                // order.
                                dba.updateOrderComplete(context, dto.orderId);

                                // 再コールのハンドラキャンセル
                                cancelHandler();

                                screenChane(context);

                                //課金完了
                                Toast.makeText(context, "Purchase Complete", Toast.LENGTH_SHORT).show();

                                try {
                                    sendCaSpConnect(context, dto.productId);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // Cleared only here and in requestWebApi's success path.
                                CALL_RETRY_FLG = false;
                            } else if ("500".equals(result)) {// API正常終了だが、DB保存失敗

                                Logger.d(TAG, "runnable NG:" + result);

                                // ---さらにリトライ
                                handler.postDelayed(runnable, 1000);
                            } else {

                                // ---さらなる異常更新リトライにて
                                handler.postDelayed(runnable, 1000);
                            }
                        } else { // json異常

                            handler.postDelayed(runnable, 1000);
                        }
                    }
                }
            };

            handler.postDelayed(runnable, 1000);
        }// end retryReflactionApi()

        /**
         * Removes the pending attempt and nulls both fields, so the instance cannot schedule again
         * afterwards; a second call does nothing.
         */
        public void cancelHandler() {
            if (null != handler && null != runnable) {
                // 再コールのハンドラキャンセル
                handler.removeCallbacks(runnable);
                handler = null;
                runnable = null;
            }
        }

    }

    /**
     * Calls requestWebApi once, 1000 ms after callPurcaseVerifyApi, on the constructing thread's
     * Looper, and swallows any exception it throws; it never reposts itself.
     */
    class PurchaseVerify {

        Handler handler = null;
        Runnable runnable = null;

        public PurchaseVerify() {
            handler = new Handler();
            runnable = null;
        }

        public void callPurcaseVerifyApi(final Context context, final String singnedData, final String signature) {

            runnable = new Runnable() {

                @Override
                public void run() {
                    // 再度コール
                    try {
                        requestWebApi(context, signature, singnedData);
                    } catch (Exception e) {
                    }
                }

            };// end Runnable

            handler.postDelayed(runnable, 1000);

        }// end callPurcaseVerifyApi()

        /**
         * Cancels the delayed call if it has not run yet, then clears the fields so later calls do
         * nothing.
         */
        public void cancelHandler() {
            if (null != handler && null != runnable) {
                // 再コールのハンドラキャンセル
                handler.removeCallbacks(runnable);
                handler = null;
                runnable = null;
            }
        }
    }// end class


    /**
     * Native methods, whose bodies are bound through JNI; the code above calls the same-named
     * methods on chaos rather than these.
     */
    public static native String getapiPathToBilling();
    public static native String getinitRequestParamObjectToBilling(String strSignature, String strSignedData,String strorderid, String strproductid);

    // 課金画面戻り
    private void screenChane(final Context context) {

        // Sends an implicit broadcast with the LOAD_PAGE action, so any receiver registered for it
        // can reload its page after a retried purchase completes.
        Intent intent = new Intent();
        intent.setAction("jp.co.soltavex.gangroad.android.LOAD_PAGE");
        context.sendBroadcast(intent);
    }

    private void notify(Context context, String notifyId) {
        // Starts AppService explicitly with the notification ID, so the service can fetch the
        // purchase information for it.
        Intent intent = new Intent("com.example.dungeons.GET_PURCHASE_INFORMATION");
        intent.setClass(context, AppService.class);
        intent.putExtra("notification_id", notifyId);
        context.startService(intent);
    }

    private void checkResponseCode(Context context, long requestId, int responseCodeIndex) {
        // Passes the request ID and the response-code index to AppService unchanged.
        Intent intent = new Intent("com.android.vending.billing.RESPONSE_CODE");
        intent.setClass(context, AppService.class);
        intent.putExtra("request_id", requestId);
        intent.putExtra("response_code", responseCodeIndex);
        context.startService(intent);
    }

    /**
     * Static, so it is shared by every instance and by the retry runnables. It is true from the
     * moment a retry is scheduled until an order completes.
     */
    public static boolean CALL_RETRY_FLG = false;

    private void sendCaSpConnect(Context context, String productId)
    {
        // The price defaults to "0" when productId is not in the list, and the first matching
        // entry wins. For example, a product listed at "120" sends 120, while an unlisted one
        // sends 0.
        String strPrice = "0";
        if(purchasePriceList == null){
            purchasePriceList = Util.getPurchasePriceList();
        }
        for(PurchasePriceDto pDto :purchasePriceList){
            if( productId.equals(pDto.productId) )
            {
                strPrice = pDto.price;
                break;
            }
        }
        LinkedHashMap<String, String> contentData = new LinkedHashMap<String, String>();

        // Two events go out, one under a category shared by all products and one keyed by the
        // product ID, both carrying the same price text; the tag then marks the user as having
        // paid.
        chaos.trackEventGrowthpush("課金処理, 全プロダクト", "プロダクトID:" + productId + ", 金額:" + strPrice);

        chaos.trackEventGrowthpush("課金処理, プロダクトID:" + productId, "金額:" + strPrice);

        chaos.setTagGrowthpush("課金経験者", "true");
    }

}// class
