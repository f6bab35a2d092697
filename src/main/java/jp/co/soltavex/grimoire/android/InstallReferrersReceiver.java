/*
 * Forwards each install-referrer broadcast to two SDK receivers, InstallReceiver first and then
 * LineFreeCoinsReceiver, after setting a StrictMode thread policy on newer platforms.
 */
package jp.co.soltavex.grimoire.android;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.StrictMode;

import jp.appAdForce.android.InstallReceiver;
import jp.naver.line.freecoins.sdk.LineFreeCoinsReceiver;

public class InstallReferrersReceiver extends BroadcastReceiver {

    /**
     * Detects every StrictMode thread violation on the thread running onReceive and only logs it.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private void apiChk() {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .detectAll()
                .penaltyLog()
                .build();
        StrictMode.setThreadPolicy(policy);
    }

    /*
        受け取ったIntentを各SDKのReceiverへ渡す
    */
	@Override
    public void onReceive(Context context, Intent intent) {
        // The check is strictly greater, so API level 9 itself skips the policy.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            apiChk();
        }

        // Each SDK call has its own try block, so an exception in the first still lets the second
        // run.
        try {
            (new InstallReceiver()).onReceive(context, intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            (new LineFreeCoinsReceiver()).onReceive(context, intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
