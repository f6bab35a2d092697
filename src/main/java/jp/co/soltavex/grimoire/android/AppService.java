/*
 * Receives billing intents as service start commands and turns them into request bundles for the
 * Market billing service, which it binds to through the Play Store package. onStartCommand chooses
 * a request by intent action, and makeRequestBundle builds each request. sendRequest sends a
 * request at once while a binding is live; otherwise it queues the request and binds.
 * onServiceConnected sends the queue in arrival order, and a disconnect or RemoteException clears
 * mService so that the next request binds again. Response codes are only logged, mapped through
 * Consts.ResponseCode.
 */
package jp.co.soltavex.grimoire.android;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;

import java.util.ArrayList;
import java.util.LinkedList;

import jp.co.soltavex.grimoire.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Market課金サービス (旧方式) との通信。AppReceiverから渡されるインテントを処理し、
 * Marketのサービスに接続してリクエストを送る。
 */
public class AppService extends Service implements ServiceConnection {
    private static final String TAG = "AppService";

    public static long PURCHASE_REQUEST_ID;

    /**
     * Live binder proxy, or null before the first connection and after a disconnect or remote
     * failure; sendRequest checks it to choose between sending now and queueing.
     */
    private IMarketBillingService mService;
    /** 接続前に受けたリクエスト。接続後に順に送る */
    private final LinkedList<Bundle> mPendingRequests = new LinkedList<Bundle>();

    @Override
    public IBinder onBind(Intent intent) {
        // The service cannot be bound by clients; it only handles start commands.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if ("com.example.dungeons.GET_PURCHASE_INFORMATION".equals(action)) {
            Bundle request = makeRequestBundle("GET_PURCHASE_INFORMATION");
            // The nonce is recorded in Security when it is generated, so a later reply carrying it
            // can be checked with isNonceKnown.
            request.putLong("NONCE", Security.generateNonce());
            // Only the single notification id from the intent is sent; if the extra is missing,
            // the array holds one null element.
            request.putStringArray("NOTIFY_IDS", new String[]{intent.getStringExtra("notification_id")});
            sendRequest(request);
        } else if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action)) {
            confirmNotifications(intent.getStringExtra("inapp_signed_data"));
        } else if ("com.android.vending.billing.RESPONSE_CODE".equals(action)) {
            long requestId = intent.getLongExtra("request_id", -1);
            // A missing response code defaults to RESULT_ERROR's ordinal, so it logs as
            // RESULT_ERROR; code 1 would log as RESULT_USER_CANCELED.
            int responseCodeIndex = intent.getIntExtra("response_code",
                    Consts.ResponseCode.RESULT_ERROR.ordinal());
            Logger.d(TAG, "request id: " + requestId + ", response: "
                    + Consts.ResponseCode.valueOf(responseCodeIndex));
        }
        // START_NOT_STICKY means the system will not restart the service just to redeliver these
        // commands after killing it.
        return START_NOT_STICKY;
    }

    // 受け取った注文の通知を確認済みにする
    private void confirmNotifications(String signedData) {
        // Collects each non-empty notificationId from the orders array of the signed JSON; orders
        // without the key give an empty string and are skipped.
        ArrayList<String> notifyIds = new ArrayList<String>();
        try {
            JSONArray orders = new JSONObject(signedData).optJSONArray("orders");
            for (int i = 0; orders != null && i < orders.length(); i++) {
                String notifyId = orders.getJSONObject(i).optString("notificationId");
                if (!"".equals(notifyId)) {
                    notifyIds.add(notifyId);
                }
            }
        } catch (JSONException e) {
            // A parse error part way through still leaves the ids gathered before the bad element,
            // and those ids are still confirmed.
            Log.e(TAG, "bad signed data", e);
        }
        // No request is sent when no id was found, for example for signed data with an empty or
        // missing orders array.
        if (!notifyIds.isEmpty()) {
            Bundle request = makeRequestBundle("CONFIRM_NOTIFICATIONS");
            request.putStringArray("NOTIFY_IDS", notifyIds.toArray(new String[0]));
            sendRequest(request);
        }
    }

    private Bundle makeRequestBundle(String method) {
        Bundle request = new Bundle();
        // Every request carries the method name, API version 1 and this app's package name;
        // callers add method-specific keys afterwards.
        request.putString("BILLING_REQUEST", method);
        request.putInt("API_VERSION", 1);
        request.putString("PACKAGE_NAME", getPackageName());
        return request;
    }

    private void sendRequest(Bundle request) {
        if (mService != null) {
            runRequest(request);
            return;
        }
        // The request is queued before binding so that onServiceConnected finds it and sends it
        // once the connection arrives.
        mPendingRequests.add(request);
        Intent intent = new Intent("com.android.vending.billing.MarketBillingService.BIND");
        // The explicit package makes the bind resolve only to the Play Store's billing service.
        intent.setPackage("com.android.vending");
        // If binding fails, the request stays queued and goes out only after a later sendRequest
        // binds successfully.
        if (!bindService(intent, this, Context.BIND_AUTO_CREATE)) {
            Log.e(TAG, "Could not bind to the MarketBillingService.");
        }
    }

    private void runRequest(Bundle request) {
        try {
            Bundle response = mService.sendBillingRequest(request);
            // The reply is only logged; REQUEST_ID is shown as -1 when the bundle lacks it.
            Logger.d(TAG, request.getString("BILLING_REQUEST") + " request id: "
                    + response.getLong("REQUEST_ID", -1) + ", response: "
                    + Consts.ResponseCode.valueOf(response.getInt("RESPONSE_CODE")));
        } catch (RemoteException e) {
            Log.e(TAG, "remote billing service crashed", e);
            // Dropping the proxy makes the next sendRequest queue and rebind instead of calling a
            // dead binder.
            mService = null;
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        mService = IMarketBillingService.Stub.asInterface(service);
        // Queued requests are sent oldest first, and the queue is emptied as they go.
        while (!mPendingRequests.isEmpty()) {
            runRequest(mPendingRequests.removeFirst());
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Clearing the proxy makes later requests queue and bind again.
        mService = null;
    }
}
