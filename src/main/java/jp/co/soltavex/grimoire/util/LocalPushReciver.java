/*
 * Handles the alarm broadcast that LocalPushUtil.addLocalPush schedules. It reads the message and
 * id extras, posts a notification that opens chaos, drops the id from the stored schedule, and may
 * also open TransparentActivity with the message. A missing or empty message ends the broadcast
 * before any of this, so that id's stored record is kept. The notification id is always the
 * app_name resource id, so a new notification replaces one still showing.
 */
package jp.co.soltavex.grimoire.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import java.util.Calendar;

import jp.co.soltavex.grimoire.android.R;
import jp.co.soltavex.grimoire.android.chaos;

/**
 * ローカルプッシュ受信クラス
 * 
 * 
 */
public class LocalPushReciver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// 通知ID
		int notiId = intent.getIntExtra("intent_notificationId", 0);

		// プッシュメッセージ
		String message = intent.getStringExtra("message");

		// メッセージが空なら終了
		if (message == null || message.equals(""))
		{
			Logger.d("グリモア通知", "messageサイズが0なためキャンセルします");
			return;
		}

		Calendar calSet = Calendar.getInstance();
		Logger.d("グリモア通知[" + notiId + "]", "受取 : " + message + ", "
				+ calSet.get(Calendar.HOUR_OF_DAY) + "時"
				+ calSet.get(Calendar.MINUTE) + " 分 "
				+ calSet.get(Calendar.SECOND) + "秒");

		// 起動カスタマイズ用のBitmap
		Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.ic_launcher);

		// 起動するアクティビティの指定
		Intent activityIntent = new Intent(context, chaos.class);

		// ペンディングインテントを生成
		// FLAG_CANCEL_CURRENT：
		// 現在通知されているものを破棄して新しい通知をしたい場合
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
				activityIntent, PendingIntent.FLAG_CANCEL_CURRENT);

		// ビルダー
		Notification notification = new NotificationCompat.Builder(context)

				// 大見出し
				.setContentTitle(context.getString(R.string.app_name))
				// 見出し
				.setContentText(message)

				// ペンディングインテント
				.setContentIntent(pendingIntent)

				// アイコン
				.setSmallIcon(R.drawable.ic_launcher)

				// 大アイコン
				.setLargeIcon(largeIcon)

				// バイブレーション、サウンド、ライト設定
				.setAutoCancel(true)
				.setDefaults(Notification.DEFAULT_ALL)

				.setTicker(message)

				.build();

		// 通知デバイス
		String ns = Context.NOTIFICATION_SERVICE;

		// 通知マネージャーを取得
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(ns);

		// 通知
		mNotificationManager.notify(R.string.app_name, notification);

		// すでにイベントが発動されたことを登録
		LocalPushUtil.removeLocalPushData(context, notiId);

		// 画面を表示するかどうかの判定
		// 画面ON/OFF、ホーム画面の表示か、アプリを見ていないかのチェック

		// フラグ
		boolean showAlertFlg = true;

		// The overlay is shown only when Util reports the screen off, the screen locked, or either
		// home-screen check true; in any other state only the notification is posted.
		if (Util.isScreenOn(context) == false)
		{
			// 画面OFF
			Logger.d("Push", "isScreenOff");
		} else if (Util.isScreenLock(context))
		{
			// 画面ロックを行っている
			Logger.d("Push", "isScreenLock");
		} else if (Util.isHomeScreen(context))
		{
			// ホーム画面表示中
			Logger.d("Push", "is Home screen now");
		} else if (Util.isHomeScreenGr(context))
		{
			Logger.d("Push", "is Home screen now gr");
		} else
		{
			// 上記以外の場合は表示しない
			Logger.d("Push", "is else");
			showAlertFlg = false;
		}
		// リズナ用Activityのイベント発動
		if (showAlertFlg == true)
		{
			// 画面を表示させる
			Intent intentDialog = new Intent(context, TransparentActivity.class);
			// A receiver's context is not an activity, and Android requires NEW_TASK to start an
			// activity from such a context.
			intentDialog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// The extra key comes from a string resource, so TransparentActivity must read it with
			// the same resource.
			intentDialog.putExtra(
					context.getString(R.string.intent_dialog_message), message);
			context.startActivity(intentDialog);
		}
	}
}
