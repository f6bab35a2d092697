package jp.co.soltavex.grimoire.android;

import android.content.DialogInterface;

import jp.co.soltavex.grimoire.util.Logger;

class chaos$26$1 implements DialogInterface.OnClickListener {
    final chaos$26 outer;
    private final int projectproductId;
    private final String productId;
    private final String userId;

    chaos$26$1(chaos$26 outer, String productId, String userId, int projectproductId) {
        this.outer = outer;
        this.productId = productId;
        this.userId = userId;
        this.projectproductId = projectproductId;
    }

    public void onClick(DialogInterface dialog, int which) {
        Logger.d("", "productId:" + productId);
        Logger.d("", "userId:" + userId);
        chaos.touchcell_projectproductId = projectproductId;
        chaos.DevPayLoad_List.add(chaos.touchcell_projectproductId);
        if (!InappPurchase.RequestPurchase(productId, 1002, Integer.toString(chaos.touchcell_projectproductId))) {
            chaos.showAlertDialog();
        }
    }
}
