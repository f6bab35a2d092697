package jp.co.soltavex.grimoire.android;

import android.content.DialogInterface;

class chaos$29$1 implements DialogInterface.OnClickListener {
    final chaos$29 outer;

    chaos$29$1(chaos$29 outer) {
        this.outer = outer;
    }

    public void onClick(DialogInterface dialog, int which) {
    }
}
