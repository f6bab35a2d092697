package jp.co.soltavex.grimoire.android;

import android.content.DialogInterface;

class chaos$2$1 implements DialogInterface.OnClickListener {
    final chaos$2 outer;

    chaos$2$1(chaos$2 outer) {
        this.outer = outer;
    }

    public void onClick(DialogInterface dialog, int which) {
    }
}
