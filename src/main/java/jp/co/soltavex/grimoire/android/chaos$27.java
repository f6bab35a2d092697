package jp.co.soltavex.grimoire.android;

import android.app.AlertDialog;

class chaos$27 implements Runnable {
    chaos$27() {
    }

    public void run() {
        chaos.alertDialog = new AlertDialog.Builder(chaos.context).setTitle(chaos.context.getString(R.string.dialog_title_info)).setMessage(chaos.context.getString(R.string.dialog_msg_billing_no_suport)).setCancelable(false).setPositiveButton(chaos.context.getString(R.string.dialog_btn_ok), new chaos$27$1(this)).create();
        chaos.alertDialog.show();
    }
}
