package jp.co.soltavex.grimoire.android;

import android.app.AlertDialog;

class chaos$26 implements Runnable {
    private final int projectproductId;
    private final String productId;
    private final String userId;

    chaos$26(String productId, String userId, int projectproductId) {
        this.productId = productId;
        this.userId = userId;
        this.projectproductId = projectproductId;
    }

    public void run() {
        chaos.kakinAlertDialog = new AlertDialog.Builder(chaos.context).setTitle(R.string.dialog_title_info).setCancelable(false).setMessage(R.string.dialog_msg_info_purchase).setPositiveButton(chaos.context.getString(R.string.dialog_btn_ok), new chaos$26$1(this, this.productId, this.userId, this.projectproductId)).setNegativeButton(chaos.context.getString(R.string.dialog_bnt_cancel), new chaos$26$2(this)).create();
        chaos.kakinAlertDialog.show();
    }
}
