/*
 * Retargets each received push message intent at GCMIntentService in this package and starts that
 * service with startWakefulService, which holds a wake lock; the same intent object is reused, so
 * its extras travel along.
 */
package jp.co.soltavex.grimoire.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * GCMのメッセージを受け取り、wake lockを保持したままGCMIntentServiceに渡す。
 * GCMIntentServiceが完了時にwake lockを解放する。
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ComponentName comp = new ComponentName(context.getPackageName(), GCMIntentService.class.getName());
        startWakefulService(context, intent.setComponent(comp));
    }
}
