/*
 * Shows a message passed in the launching intent as a dialog on an otherwise empty screen, then
 * closes that screen once the user answers. Each way out of the dialog cancels the notification
 * posted under the app name's string id and finishes the screen; OK also brings the chaos screen
 * forward.
 */
package jp.co.soltavex.grimoire.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import jp.co.soltavex.grimoire.android.R;
import jp.co.soltavex.grimoire.android.chaos;

public class TransparentActivity extends Activity {

	/**
	 * Set in onCreate and cleared in onDestroy only while it still points at the same instance.
	 */
	public static Activity activity = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Stored before the dialog is built, because the OK listener starts chaos through this
		// field.
		activity = this;

		Intent i = getIntent();
		// ダイアログに表示するメッセージを取得
		String message = i.getStringExtra(getString(R.string.intent_dialog_message));


		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.app_name)).setMessage(message).setIcon(R.drawable.ic_launcher)
				.setPositiveButton("閉じる", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
						// The app name's string resource id doubles as the notification id, so
						// only a notification posted under that same id is removed.
						nm.cancel(R.string.app_name);
						finish();
					}
				})
				.setNegativeButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
						nm.cancel(R.string.app_name);
						Intent i = new Intent(TransparentActivity.activity,
								chaos.class);
						// If chaos already runs in this task, the activities above it are closed
						// rather than a second copy being stacked on top.
						i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						TransparentActivity.activity
								.startActivity(i);

						finish();
					}
				})
				// Back or a tap outside closes the dialog like 閉じる, so the screen does not stay.
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
						nm.cancel(R.string.app_name);
						finish();
					}
				});
		AlertDialog alert = builder.create();

		alert.show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the finished screen unless a newer one has taken its place.
		if (activity == this) {
			activity = null;
		}
	}
}
