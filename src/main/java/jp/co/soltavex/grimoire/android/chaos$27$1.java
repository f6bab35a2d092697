package jp.co.soltavex.grimoire.android;

import android.content.DialogInterface;

class chaos$27$1 implements DialogInterface.OnClickListener {
    final chaos$27 outer;

    chaos$27$1(chaos$27 outer) {
        this.outer = outer;
    }

    public void onClick(DialogInterface dialog, int which) {
    }
}
