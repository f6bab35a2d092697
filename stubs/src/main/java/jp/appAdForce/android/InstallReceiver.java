// Stand-in for an ad SDK's install-referrer receiver: it decodes and logs the referrer it gets.
// See README, "Stand-ins".
package jp.appAdForce.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class InstallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Log.i("InstallReceiver", "referrer: " + URLDecoder.decode(intent.getStringExtra("referrer"), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
