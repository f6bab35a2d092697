/*
 * Parses the purchase JSON once in the constructor and keeps the raw text and signature beside the
 * product ID, token and state read from it; text that is not a JSON object throws JSONException
 * before any field is set.
 */
package jp.co.soltavex.grimoire.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 購入情報: ストアが署名したJSONとその署名
 */
public class Purchase {
    private final String mOriginalJson;
    private final String mSignature;
    private final String mSku;
    private final String mToken;
    private final int mPurchaseState;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        JSONObject json = new JSONObject(jsonPurchaseInfo);
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        // optString and optInt do not throw on a missing key: an absent productId or purchaseToken
        // yields an empty string, and an absent purchaseState yields 0.
        mSku = json.optString("productId");
        mToken = json.optString("purchaseToken");
        mPurchaseState = json.optInt("purchaseState");
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    public int getPurchaseState() {
        return mPurchaseState;
    }

    public String getSku() {
        return mSku;
    }

    public String getToken() {
        return mToken;
    }
}
