/*
 * Maps each purchase's product ID to its Purchase; adding another purchase with the same ID
 * replaces the earlier one, and an unknown ID returns null.
 */
package jp.co.soltavex.grimoire.util;

import java.util.HashMap;

/**
 * 所持アイテム一覧 (プロダクトID → 購入情報)
 */
public class Inventory {
    private final HashMap<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    void addPurchase(Purchase purchase) {
        mPurchaseMap.put(purchase.getSku(), purchase);
    }
}
