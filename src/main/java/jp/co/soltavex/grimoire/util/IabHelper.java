/*
 * Wraps the In-app Billing v3 service. startSetup binds to the Play Store billing service and
 * marks the helper ready only when inapp billing is supported. Inventory queries and consumption
 * run their blocking binder calls on new threads and post the results to the main looper.
 * launchPurchaseFlow opens the buy screen and remembers the request code and listener, which
 * handleActivityResult later matches and clears. Each purchase accepted here must pass verify, an
 * RSA signature check against the Base64 key given at construction, and after dispose the helper
 * needs startSetup again.
 */
package jp.co.soltavex.grimoire.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * アプリ内課金 (In-app Billing v3) サービスとの通信。
 * startSetup でサービスに接続し、成功後に在庫照会・購入・消費を行う。
 * 結果はメインスレッドでリスナーに通知する。
 */
public class IabHelper {
    private static final String TAG = IabHelper.class.getSimpleName();

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    /**
     * The helper's own codes are negative, which keeps them apart from the service's non-negative
     * response codes, so both kinds fit in one IabResult.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_USER_CANCELLED = -1005;

    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";

    private final Context mContext;
    private final String mSignatureBase64;
    /**
     * Bound to the main looper, so listener callbacks posted from worker threads run on the UI
     * thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog = false;
    /**
     * True only after a successful setup result; queryInventoryAsync and launchPurchaseFlow check
     * it, and dispose resets it.
     */
    private boolean mSetupDone = false;
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * Request code and listener of the single pending purchase; a second launch replaces them.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        // The application context keeps the service binding independent of any one activity's
        // lifetime.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    private void logDebug(String msg) {
        if (mDebugLog) Logger.d(TAG, msg);
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                IabResult result;
                try {
                    // isBillingSupported returns 0 when inapp billing v3 is available; any other
                    // code is reported as a failure carrying that code.
                    int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                            ? "Setup successful." : "Billing v3 not supported.");
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
                }
                mSetupDone = result.isSuccess();
                logDebug("Setup finished: " + result);
                // onServiceConnected runs on the main thread, so the setup listener is called
                // there.
                listener.onIabSetupFinished(result);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }
        };
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // If the bind fails, the listener is called synchronously with code 3 before startSetup
        // returns.
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    public void dispose() {
        mSetupDone = false;
        if (mServiceConn != null) {
            // Unbinds only when a bind was made, since a failed bind leaves mServiceConn null.
            mContext.unbindService(mServiceConn);
        }
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        // Unlike launchPurchaseFlow, which returns false, this method throws when called before
        // setup has succeeded.
        if (!mSetupDone) throw new IllegalStateException("IAB helper is not set up.");
        // The proxy is captured now, so a later dispose does not change the service the worker
        // thread uses.
        final IInAppBillingService service = mService;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inventory = new Inventory();
                IabResult result;
                try {
                    // A null continuation token requests the first page of owned purchases.
                    Bundle owned = service.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
                    int response = owned.getInt(RESPONSE_CODE);
                    if (response == BILLING_RESPONSE_RESULT_OK) {
                        ArrayList<String> dataList = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
                        ArrayList<String> signatureList = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
                        // The data and signature lists are matched by index; entries that fail
                        // verify are left out of the inventory.
                        for (int i = 0; i < dataList.size(); i++) {
                            if (verify(dataList.get(i), signatureList.get(i))) {
                                inventory.addPurchase(new Purchase(dataList.get(i), signatureList.get(i)));
                            } else {
                                Logger.d(TAG, "Purchase signature verification failed. Not adding item.");
                            }
                        }
                    }
                    // A non-OK response still produces a result with that code, together with an
                    // empty inventory.
                    result = new IabResult(response, "Inventory refresh finished.");
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while refreshing inventory.");
                } catch (JSONException e) {
                    // Thrown by the Purchase constructor when a verified entry's JSON does not
                    // parse; the partly filled inventory is still passed on.
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
                }
                final IabResult finalResult = result;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, inventory);
                    }
                });
            }
        }).start();
    }

    /**
     * 購入画面を開く。購入インテントが取得・送信できなければ false
     */
    public boolean launchPurchaseFlow(Activity act, String sku, int requestCode,
                                      OnIabPurchaseFinishedListener listener, String extraData) {
        // Returns false rather than throwing when setup has not succeeded.
        if (!mSetupDone) return false;
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            if (buyIntentBundle.getInt(RESPONSE_CODE) != BILLING_RESPONSE_RESULT_OK || pendingIntent == null) {
                Logger.d(TAG, "Unable to buy item, response: " + buyIntentBundle.getInt(RESPONSE_CODE));
                return false;
            }
            // The request code and listener are stored only after a usable buy intent exists, so a
            // failed launch leaves any earlier pending purchase untouched.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            // The result returns through the activity's onActivityResult with this request code,
            // and it must be routed to handleActivityResult to reach the listener.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
            return true;
        } catch (RemoteException | IntentSender.SendIntentException e) {
            Logger.e(TAG, "Unable to start the purchase flow", e);
            return false;
        }
    }

    /**
     * 購入画面の結果を処理する。別のリクエストコードなら false
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with other request codes, or results arriving when no purchase is pending, are
        // left for the caller to handle.
        if (mPurchaseListener == null || requestCode != mRequestCode) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // The listener is cleared before it is called, so each launch is reported at most once.
        mPurchaseListener = null;

        String purchaseData = data == null ? null : data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        String signature = data == null ? null : data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
        // With no intent, the response is IABHELPER_BAD_RESPONSE; a missing RESPONSE_CODE extra
        // counts as OK.
        int response = data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        Purchase purchase = null;
        // Success needs RESULT_OK, a response of 0, a valid signature and JSON that parses.
        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK
                && verify(purchaseData, signature)) {
            try {
                purchase = new Purchase(purchaseData, signature);
            } catch (JSONException e) {
                Logger.e(TAG, "Failed to parse purchase data.", e);
            }
        }
        if (purchase != null) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase, purchaseData, signature);
        } else {
            // The failure code is chosen in order: a cancelled activity gives -1005; otherwise a
            // non-zero response is passed through; otherwise -1003 covers a bad signature or bad
            // JSON. RESULT_OK with response 1 reports 1, and RESULT_OK with no intent reports
            // -1002.
            int failure = resultCode != Activity.RESULT_OK ? IABHELPER_USER_CANCELLED
                    : response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_VERIFICATION_FAILED;
            listener.onIabPurchaseFinished(new IabResult(failure, "Purchase failed."), null, null, null);
        }
        // Returns true for every matching result, whether the purchase succeeded or failed.
        return true;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        // The proxy is captured before the worker starts, as in queryInventoryAsync.
        final IInAppBillingService service = mService;
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                try {
                    // The purchase token identifies what to consume, and the service's code, 0 on
                    // success, becomes the result.
                    int response = service.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
                    result = new IabResult(response, "Consume " + purchase.getSku());
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while consuming " + purchase.getSku());
                }
                final IabResult finalResult = result;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumeFinished(purchase, finalResult);
                    }
                });
            }
        }).start();
    }

    /**
     * 署名を公開鍵 (Base64のX.509) で検証する (SHA1withRSA)
     */
    private boolean verify(String signedData, String signature) {
        // Missing data or a missing signature fails verification without decoding the key.
        if (signedData == null || signature == null) return false;
        try {
            // The public key is decoded and rebuilt on every call.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(signedData.getBytes(StandardCharsets.UTF_8));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Logger.d(TAG, "Signature verification failed.", e);
            return false;
        }
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        /**
         * On success the raw purchase JSON and signature are passed along so they can be
         * forwarded; on failure all three objects are null.
         */
        void onIabPurchaseFinished(IabResult result, Purchase info, String purchaseData, String signature);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }
}
