// Stand-in for an ad SDK's install-referrer receiver: it logs the referrer it gets.
// See README, "Stand-ins".
package jp.naver.line.freecoins.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class LineFreeCoinsReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("LineFreeCoinsReceiver", "referrer: " + intent.getStringExtra("referrer"));
    }
}
