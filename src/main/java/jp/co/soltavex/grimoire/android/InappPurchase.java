/*
 * Drives in-app billing through one static IabHelper and keeps each pending purchase on disk so
 * its verification can be retried. Callers set the public key and product IDs, build the inventory
 * listener, then call init, which creates the helper and starts setup; a successful setup queries
 * the inventory. A finished purchase, or an owned product found by that query, is encrypted into
 * five preference entries under a fresh key, consumed, and handed to the context's
 * BillingReflectionListener. checkPurchaseRequest decrypts those entries and calls verification
 * again, while purchaseEncryptedResponseClear drops them. All state is static, so a later init
 * replaces the helper and context for every caller.
 */
package jp.co.soltavex.grimoire.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import java.security.Key;
import java.util.ArrayList;

import jp.co.soltavex.grimoire.util.IabHelper;
import jp.co.soltavex.grimoire.util.IabResult;
import jp.co.soltavex.grimoire.util.InappPurchaseEncrypter;
import jp.co.soltavex.grimoire.util.Inventory;
import jp.co.soltavex.grimoire.util.Logger;
import jp.co.soltavex.grimoire.util.Purchase;

public class InappPurchase {

    /**
     * Null before init and after HandleDispose; every listener checks it first, so callbacks that
     * arrive after disposal do nothing.
     */
    static IabHelper mHelper;
    /**
     * The context given to init; it is cast to Activity for purchase flows and UI-thread posts,
     * and is checked for BillingReflectionListener before each callback.
     */
    static Context billingActivity;
    /**
     * Product IDs checked by the inventory query, in insertion order; SetProductID appends without
     * removing duplicates, and nothing here clears the list.
     */
    private static ArrayList<String> purchasIDList = new ArrayList<String>();
    /**
     * Read only when init builds the helper, so SetEncodePublicKey has to run before init to take
     * effect.
     */
    private static String base64EncodedPublicKey = "";
    /**
     * Uses the chaos class name, so these logs share that class's tag.
     */
    private static final String TAG = chaos.class.getSimpleName();
    /**
     * Built by CreateInventoryListener; the setup listener passes whatever value this holds at the
     * moment setup finishes.
     */
    private static IabHelper.QueryInventoryFinishedListener mGotInventoryListener = null;
    static AlertDialog alertDialog = null;
    /**
     * Set true only when checkPurchaseRequest runs a retry and reset by init; exposed through
     * getIsRetryReflectionAPI.
     */
    private static boolean isRetryReflectionAPI = false;
    /**
     * Preference keys of one stored purchase: code1 encrypted JSON, code2 its IV, code3 encrypted
     * signature, code4 its IV, code5 the Base64 key; an empty one makes checkPurchaseRequest treat
     * the whole record as corrupt.
     */
    private static String[] prefcodecheck = {"code1", "code2", "code3", "code4", "code5"};

    static IabHelper.OnConsumeFinishedListener mConsumeFinishedListener =
            new IabHelper.OnConsumeFinishedListener() {
                @Override
                public void onConsumeFinished(Purchase purchase, IabResult result) {
                    Logger.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

                    // We know this is the "gas" sku because it's the only one we consume,
                    // so we don't check which sku was consumed. If you have more than one
                    // sku, you probably should check...
                    if (mHelper == null) return;
                    // Success is only logged; nothing else in this class acts on the consume
                    // result.
                    if (result.isSuccess()) {
                        Logger.d(TAG, "Consumption successful. Provisioning.");
                    }
                }
            };

    // Callback for when a purchase is finished
    static IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener =
            new IabHelper.OnIabPurchaseFinishedListener() {
                @Override
                public void onIabPurchaseFinished(IabResult result, Purchase purchase, String purchaseData, String signature) {
                    Logger.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

                    // if we were disposed of in the meantime, quit.
                    if (mHelper == null) return;

                    // Without both the raw JSON and the signature there is nothing to store or
                    // verify, so the purchase is neither saved nor consumed.
                    if (purchaseData == null || signature == null) return;

                    // The same Cocos2dxPrefsFile store that checkPurchaseRequest and
                    // purchaseEncryptedResponseClear read and clear.
                    SharedPreferences prefs = billingActivity.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    // One fresh key per purchase, stored as code5, decrypts both code1 and code3.
                    Key key = InappPurchaseEncrypter.makeRandomKey();
                    // false marks a pending record; checkPurchaseRequest reads the flag with a
                    // default of true, so an absent flag means nothing is pending.
                    editor.putBoolean("code-clear", false);
                    String encryptjson = InappPurchaseEncrypter.getAESEncodeString(purchaseData, key);
                    editor.putString("code1", encryptjson);
                    Logger.d(TAG, "Saved ShredPreferences! code1:encryptjson");
                    // The encrypter's static iv is read right after each encryption, so code2
                    // pairs with code1 and code4 with code3, which is how checkPurchaseRequest
                    // decodes them.
                    String base64encryptiv = Base64.encodeToString(InappPurchaseEncrypter.iv, Base64.NO_WRAP | Base64.URL_SAFE);
                    editor.putString("code2", base64encryptiv);
                    Logger.d(TAG, "Saved ShredPreferences! code2:base64encryptiv");
                    String encryptsignature = InappPurchaseEncrypter.getAESEncodeString(signature, key);
                    editor.putString("code3", encryptsignature);
                    Logger.d(TAG, "Saved ShredPreferences! code3:encryptsignaturre");
                    base64encryptiv = Base64.encodeToString(InappPurchaseEncrypter.iv, Base64.NO_WRAP | Base64.URL_SAFE);
                    editor.putString("code4", base64encryptiv);
                    Logger.d(TAG, "Saved ShredPreferences! code1:encryptjson");
                    String base64key = Base64.encodeToString(key.getEncoded(), Base64.NO_WRAP | Base64.URL_SAFE);
                    editor.putString("code5", base64key);
                    Logger.d(TAG, "Saved ShredPreferences! code1:encryptjson");
                    // Committed before consuming and before calling verification, so the record
                    // stays on disk and later inventory queries retry it until it is cleared.
                    editor.commit();

                    // Consumption runs asynchronously, and its listener only logs.
                    mHelper.consumeAsync(purchase, mConsumeFinishedListener);

                    //Activity内に定義されているインタフェースを呼び出す
                    if (billingActivity instanceof BillingReflectionListener) {
                        BillingReflectionListener listener = (BillingReflectionListener) billingActivity;
                        // The listener gets the plain JSON and signature, not the encrypted
                        // copies.
                        listener.callPurcaseVerifyApi(billingActivity, purchaseData, signature);
                    }

                }
            };

    private static IabHelper.OnIabSetupFinishedListener iabSetupFinishedListener =
            new IabHelper.OnIabSetupFinishedListener() {
                @Override
                public void onIabSetupFinished(IabResult result) {
                    Logger.d(TAG, "Setup finished.");
                    // On failure no query is made, so the inventory listener and its
                    // IabCommunicationFinished call do not run for this setup.
                    if (!result.isSuccess()) {
                        // Oh noes, there was a problem.
                        Logger.d(TAG, "課金承認失敗");
                        return;
                    } else {
                        Logger.d(TAG, "Setup successful. Querying inventory.");
                        try {
                            mHelper.queryInventoryAsync(mGotInventoryListener);
                        } catch (IllegalStateException ise) {
                            Logger.d(TAG, "IllegalStateException during queryInventoryAsync " + ise.getMessage());
                        }
                    }
                }
            };

    //---static メソッド---
    public static void init(Context activity) {
        // Replaces the shared context and clears the retry flag for the new session.
        billingActivity = activity;
        isRetryReflectionAPI = false;

        // Disposes any earlier helper before building a new one, so only one is kept.
        if (mHelper != null) {
            mHelper.dispose();
            mHelper = null;
        }

        // Create the helper, passing it our context and the public key to verify signatures with
        Logger.d(TAG, "Creating IAB helper.");
        // Uses the key last passed to SetEncodePublicKey.
        mHelper = new IabHelper(billingActivity, base64EncodedPublicKey);

        // enable debug logging (for a production application, you should set this to false).
        mHelper.enableDebugLogging(false);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        Logger.d(TAG, "Starting setup.");
        // Setup completes asynchronously in iabSetupFinishedListener, which then starts the
        // inventory query.
        mHelper.startSetup(iabSetupFinishedListener);
    }

    /**
     * Returns true only when a helper exists and did not handle the result; it returns false both
     * when there is no helper and when the helper handled it.
     */
    public static boolean HandleActivityResult(int requestCode, int resultCode, Intent data) {
        if (mHelper == null) return false;
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            return true;
        }
        Log.d(TAG, "onActivityResult handled by IABUtil.");
        return false;
    }

    /**
     * After this, every listener returns early and RequestPurchase has no helper until init runs
     * again.
     */
    public static void HandleDispose() {
        if (mHelper != null) {
            mHelper.dispose();
            mHelper = null;
        }
    }

    public static void SetProductID(String productid) {
        Logger.d("purchase test", "set productid:" + productid);
        // Duplicates are kept; the inventory loop stops at the first ID that has a purchase, so
        // the order of these calls decides which purchase is handled.
        purchasIDList.add(productid);
    }

    public static void SetEncodePublicKey(String publickey) {
        Logger.d("purchase test", "set publickey:" + publickey);
        base64EncodedPublicKey = publickey;
    }

    public static boolean getIsRetryReflectionAPI() {
        return isRetryReflectionAPI;
    }

    /**
     * Each call builds a new listener that replaces the previous one; it must run before setup
     * finishes, or the query gets the old value.
     */
    public static void CreateInventoryListener() {
        if (mGotInventoryListener != null) {
            mGotInventoryListener = null;
        }
        mGotInventoryListener =
                new IabHelper.QueryInventoryFinishedListener() {
                    @Override
                    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                        Logger.d(TAG, "Query inventory finished.");
                        // The editor is fetched before the disposal check, but it is committed
                        // only when a state-0 purchase is stored.
                        SharedPreferences prefs = billingActivity.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        // Have we been disposed of in the meantime? If so, quit.
                        if (mHelper == null) return;

                        // Is it a failure?
                        if (result.isFailure()) {
                            Logger.d(TAG, "Failed to query inventory: " + result);
                            return;
                        } else {
                            Logger.d(TAG, "Query inventory was successful.");
                            int i = 0;
                            // Scans the IDs in order and breaks at the first owned purchase, so
                            // each query saves or consumes at most one purchase; with IDs [a, b]
                            // both owned, only a is handled.
                            while (purchasIDList.size() > i) {

                                Purchase gasPurchase = inventory.getPurchase(purchasIDList.get(i));
                                if (gasPurchase == null) {

                                    i++;
                                } else {
                                    Log.d(TAG, "We have gas. Consuming it.");
                                    // State 0 is the only case stored for verification.
                                    if (gasPurchase.getPurchaseState() == 0) {
                                        Log.d(TAG, "gasPurchaseState is succcess.");
                                        Key key = InappPurchaseEncrypter.makeRandomKey();
                                        // Writes the same five-entry encrypted record as the
                                        // purchase listener, built here from the inventory's copy
                                        // of the purchase.
                                        editor.putBoolean("code-clear", false);
                                        String encryptjson = InappPurchaseEncrypter.getAESEncodeString(gasPurchase.getOriginalJson(), key);
                                        editor.putString("code1", encryptjson);
                                        String base64encryptiv = Base64.encodeToString(InappPurchaseEncrypter.iv, Base64.NO_WRAP | Base64.URL_SAFE);
                                        editor.putString("code2", base64encryptiv);
                                        String encryptsignaturre = InappPurchaseEncrypter.getAESEncodeString(gasPurchase.getSignature(), key);
                                        editor.putString("code3", encryptsignaturre);
                                        base64encryptiv = Base64.encodeToString(InappPurchaseEncrypter.iv, Base64.NO_WRAP | Base64.URL_SAFE);
                                        editor.putString("code4", base64encryptiv);
                                        String base64key = Base64.encodeToString(key.getEncoded(), Base64.NO_WRAP | Base64.URL_SAFE);
                                        editor.putString("code5", base64key);
                                        editor.commit();
                                        mHelper.consumeAsync(gasPurchase, mConsumeFinishedListener);
                                    } else {
                                        Log.d(TAG, "not success\u3000PurchaseState:" + gasPurchase.getPurchaseState());
                                        // Other states are consumed without writing a record or
                                        // calling verification.
                                        mHelper.consumeAsync(inventory.getPurchase(purchasIDList.get(i)), mConsumeFinishedListener);
                                    }
                                    break;
                                }
                            }
                            // A purchase stored just above is found here, so its verification runs
                            // through the retry path; IabCommunicationFinished is sent only when
                            // no retry was posted.
                            if (!checkPurchaseRequest()) {
                                if (billingActivity instanceof BillingReflectionListener) {
                                    BillingReflectionListener listener = (BillingReflectionListener) billingActivity;
                                    listener.IabCommunicationFinished();
                                } else {
                                    Logger.d(TAG, "billingActivity not implements BillingReflectionListener!!");
                                }
                            }
                            Logger.d(TAG, "Initial inventory query finished; enabling main UI.");
                        }
                    }
                };
    }

    /*************************************
     * 機能 : checkPurchaseRequest
     * 説明 : 未完了のリフレクションAPI呼び出しがないかチェックする。
     *        ある場合、そのパラメータでリフレクションAPIを再度呼び出す。
     * 引数 : なし
     * 戻り値 : boolean 未完了リフレクションAPI処理があれば true、無ければ false
     *************************************/
    public static boolean checkPurchaseRequest() {
        Logger.d(TAG, "checkPurchaseRequest　Start!");
        SharedPreferences prefs = billingActivity.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        boolean ret = false;
        // The default of true means a store that never held a record counts as cleared.
        if (!prefs.getBoolean("code-clear", true)) {

            boolean bprefdestroy = false;
            // Any missing or empty entry makes the whole record unusable.
            for (int i = 0; i < prefcodecheck.length; i++) {
                if (prefs.getString(prefcodecheck[i], "").equals("")) {
                    Logger.d(TAG, "checkPurchaseRequest found destroyed refrection data...");
                    bprefdestroy = true;
                    break;
                }
            }
            if (bprefdestroy) {
                //---エラーダイアログを表示
                dispdialogReflectionApiParamError();
                // Resets the flag and removes all five entries, so the next check finds nothing
                // and shows no dialog.
                editor.putBoolean("code-clear", true);
                for (int i = 0; i < prefcodecheck.length; i++) editor.remove(prefcodecheck[i]);
                editor.commit();
            } else {
                String keystr = prefs.getString("code5", "");
                // The key and both IVs are decoded as URL-safe, unwrapped Base64, matching how
                // they were stored.
                byte keyBytes[] = Base64.decode(keystr, Base64.NO_WRAP | Base64.URL_SAFE);
                String encryptjsonstr = prefs.getString("code1", "");
                byte encryptjsonbytes[] = Base64.decode(encryptjsonstr, Base64.NO_WRAP | Base64.URL_SAFE);
                String jsonivstr = prefs.getString("code2", "");
                byte jsonivbytes[] = Base64.decode(jsonivstr, Base64.NO_WRAP | Base64.URL_SAFE);
                // code1 is decrypted with code2 as its IV, and code3 with code4, both under the
                // code5 key.
                final String json = InappPurchaseEncrypter.getAESDecodeString(encryptjsonbytes, keyBytes, jsonivbytes);
                String encryptignaturestr = prefs.getString("code3", "");
                byte signaturebytes[] = Base64.decode(encryptignaturestr, Base64.NO_WRAP | Base64.URL_SAFE);
                String signatureivstr = prefs.getString("code4", "");
                byte signatureivbytes[] = Base64.decode(signatureivstr, Base64.NO_WRAP | Base64.URL_SAFE);
                final String signature = InappPurchaseEncrypter.getAESDecodeString(signaturebytes, keyBytes, signatureivbytes);
                // A null from either decryption counts as failure; the entries are removed but
                // code-clear stays false, so the next check finds empty entries, shows the dialog
                // again and only then resets the flag.
                if (json == null || signature == null) {
                    //---エラーダイアログを表示
                    dispdialogReflectionApiParamError();
                    for (int i = 0; i < prefcodecheck.length; i++) editor.remove(prefcodecheck[i]);
                    editor.commit();
                } else {
                    // true is returned as soon as the retry is posted, before it actually runs on
                    // the UI thread.
                    ret = true;
                    ((Activity) billingActivity).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (billingActivity instanceof BillingReflectionListener) {
                                // Set only when the listener exists, just before the verification
                                // call.
                                isRetryReflectionAPI = true;
                                BillingReflectionListener listener = (BillingReflectionListener) billingActivity;
                                listener.callPurcaseVerifyApi(billingActivity, json, signature);

                            } else {
                                Logger.d(TAG, "billingActivity not implements BillingReflectionListener!!");
                            }
                        }
                    });

                }
            }
        } else {
            Logger.d(TAG, "checkPurchaseRequest not found non-refrection data!");
        }
        return ret;
    }

    /*************************************
     * 機能 : dialogue表示
     *       on Main UI Thread
     * 説明 :
     * 引数 :
     * 戻り値 :
     *************************************/
    private static void dispdialogReflectionApiParamError() {
        // A dialog that is still showing is dismissed first, so a new one does not stack on it;
        // one that is not showing keeps its reference until it is replaced.
        if (alertDialog != null) {
            if (alertDialog.isShowing()) {
                alertDialog.dismiss();
                alertDialog = null;
            }
        }

        ((Activity) billingActivity).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Built inside the posted runnable so it is created on the UI thread; it is not
                // cancelable, so only OK closes it.
                alertDialog = new AlertDialog.Builder(billingActivity)
                        .setTitle("ご確認ください")
                        .setMessage("決済中にエラーが発生しました。\n" +
                                "一度アプリを再起動して頂き、それでもゴールドが正常に付与されなかった場合は、\n" +
                                "大変お手数ではございますが、タイトル画面左上のお問い合わせフォーム、または " +
                                "\nsupport@game.example " +
                                "\nまで、ご連絡をお願い致します。")
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            // The handler is empty, so pressing OK just dismisses the dialog.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .create();
                alertDialog.show();
            }
        });
    }

    /*************************************
     * 機能 : 暗号化されたレスポンスを削除する
     * 引数 : context  : Context
     * 戻り値 : なし
     *************************************/
    public static void purchaseEncryptedResponseClear(Context context) {
        // Writes the same cleared state as the corrupt-record branch, so a later
        // checkPurchaseRequest finds nothing pending.
        SharedPreferences prefs = context.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("code-clear", true);
        for (int i = 0; i < prefcodecheck.length; i++) editor.remove(prefcodecheck[i]);
        editor.commit();
    }

    public static boolean RequestPurchase(String productId, int rc_request, String devloper_payload) {

        // Needs a prior init, since mHelper and billingActivity are used directly and
        // billingActivity must be an Activity; the outcome arrives in mPurchaseFinishedListener.
        return mHelper.launchPurchaseFlow((Activity) billingActivity, productId, rc_request, mPurchaseFinishedListener, devloper_payload);
    }

    //コンテキストから呼び出されるインタフェースを規定する
    public interface BillingReflectionListener {
        /**
         * Called with a freshly delivered purchase from the purchase listener, or with decrypted
         * stored data on a retry.
         */
        void callPurcaseVerifyApi(Context context, String purchaseData, String signature);

        /**
         * Called after a successful inventory query when no stored record is being retried.
         */
        void IabCommunicationFinished();
    }
}
