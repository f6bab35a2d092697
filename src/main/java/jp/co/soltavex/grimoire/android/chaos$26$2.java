package jp.co.soltavex.grimoire.android;

import android.content.DialogInterface;

class chaos$26$2 implements DialogInterface.OnClickListener {
    final chaos$26 outer;

    chaos$26$2(chaos$26 outer) {
        this.outer = outer;
    }

    public void onClick(DialogInterface dialog, int which) {
        chaos.loaderSceneRemove();
    }
}
