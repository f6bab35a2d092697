/*
 * Schedules local notifications as wake-up alarms that deliver a broadcast to LocalPushReciver,
 * and records pending ones in a SharedPreferences file so they can be cancelled by id, by type or
 * all at once. The record has two layers: the KEY_TYPE_LIST entry holds the set of type numbers as
 * strings, and each type's own string key holds the set of its notification ids. An id's type is
 * never stored directly; it is found by scanning every type's set. Single adds and removes change
 * the alarm first and the record after, while the bulk cancels clear the record before cancelling.
 */
package jp.co.soltavex.grimoire.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * ローカル通知登録 ユーティリティクラス
 */
public class LocalPushUtil
{
	/**
	 * 通知ファイルのキー名
	 */
	public static final String KEY_SHARED_PREF = "Cocos2dxPrefsFileLocalPush";

	/**
	 * 登録された通知タイプ一覧の配列キー
	 */
	public static final String KEY_TYPE_LIST = "LOCAL_PUSH_TYPE_KEY";

	/**
	 * ぐりもあプッシュ通知登録
	 * 
	 * @param context
	 *            コンテキスト
	 * @param notiId
	 *            通知を識別するため通知ID（Pushの受信時やキャンセル時）
	 * @param notiType
	 *            通知の分類(再登録やキャンセルの時)
	 * @param message
	 *            テキスト
	 * @param dateTime
	 *            ミリ秒単位の時刻
	 */
	public static void addLocalPush(Context context, int notiId, int notiType,
			String message, long dateTime)
	{
		// For example, addLocalPush(ctx, 5, 2, msg, t) and then addLocalPush(ctx, 7, 2, msg, t2)
		// leave KEY_TYPE_LIST as {"2"} and key "2" as {"5", "7"}.
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		Intent intent = new Intent(context, LocalPushReciver.class);
		intent.putExtra("message", message);
		// These extra keys are the ones LocalPushReciver reads back when the alarm fires.
		intent.putExtra("intent_notificationId", notiId);

		// ペンディングインテント
		// FLAG_ONE_SHOT:
		// 一度だけ使用できるペンディングインテント
		PendingIntent sender = PendingIntent.getBroadcast(context, notiId,
				intent, PendingIntent.FLAG_ONE_SHOT);

		// dateTime is wall-clock time in milliseconds since the epoch, and RTC_WAKEUP wakes the
		// device to deliver the broadcast.
		alarmManager.set(AlarmManager.RTC_WAKEUP, dateTime, sender);

		// 登録完了
		addLocalPushData(context, notiId, notiType);
	}

	/**
	 * 通知IDからローカルの通知予定情報の削除
	 * 
	 * @param context
	 *            コンテキスト
	 * @param notiId
	 *            通知ID
	 */
	public static void removeLocalPush(Context context, int notiId)
	{

		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		// No extras are put here because PendingIntent matching ignores extras, so the same
		// receiver class and request code notiId find the alarm set by addLocalPush.
		Intent intent = new Intent(context, LocalPushReciver.class);

		// ペンディングインテント
		// FLAG_ONE_SHOT:
		// 一度だけ使用できるペンディングインテント
		PendingIntent sender = PendingIntent.getBroadcast(context, notiId,
				intent, PendingIntent.FLAG_ONE_SHOT);

		// The record is removed whether or not a pending alarm matched.
		alarmManager.cancel(sender);

		// 削除完了
		removeLocalPushData(context, notiId);
	}

	/**
	 * 通知タイプからローカルの通知データ情報の削除を行う。
	 * 
	 * @param context
	 *            コンテキスト
	 * @param notiType
	 *            ローカルプッシュ通知IDタイプ
	 */
	public static void removeLocalPushType(Context context, int notiType)
	{
		// ローカル通知用アラーム取得
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		// インテント
		Intent intent = new Intent(context, LocalPushReciver.class);

		// The type's id set is emptied before the loop, but the type stays in KEY_TYPE_LIST with
		// an empty set.
		List<Integer> localPushList = loadRemoveLocalPushByType(context,
				notiType);
		for (Integer notiId : localPushList)
		{
			// ペンディングインテント
			// FLAG_ONE_SHOT: 一度だけ使用できるペンディングインテント
			PendingIntent sender = PendingIntent.getBroadcast(context, notiId,
					intent, PendingIntent.FLAG_ONE_SHOT);
			alarmManager.cancel(sender);

			Log.d("ローカルプッシュキャンセル", "Notificationid[" + notiId
					+ "]をキャンセルしました");
		}
	}

	/**
	 * ローカルの通知データ情報の全削除を行う。
	 * 
	 * @param context
	 *            コンテキスト
	 */
	public static void removeLocalPushAll(Context context)
	{

		// ローカル通知用アラーム取得
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		// インテント
		Intent intent = new Intent(context, LocalPushReciver.class);

		// Gathers every stored id across all types, then empties each type's set and the type list
		// before the alarms are cancelled.
		List<Integer> localPushList = loadRemoveLocalPush(context);
		for (Integer notiId : localPushList)
		{
			// ペンディングインテント
			// FLAG_ONE_SHOT: 一度だけ使用できるペンディングインテント
			PendingIntent sender = PendingIntent.getBroadcast(context, notiId,
					intent, PendingIntent.FLAG_ONE_SHOT);
			alarmManager.cancel(sender);

			Log.d("ローカルプッシュキャンセル", "Notificationid[" + notiId
					+ "]をキャンセルしました");
		}
	}

	/**
	 * ぐりもあデータ1件削除
	 * 
	 * @param context
	 *            コンテキスト
	 * @param notiId
	 *            通知ID
	 */
	public static void removeLocalPushData(Context context, int notiId)
	{
		// Continuing the example, removing id 5 finds type 2, loads [5, 7] in set order, drops 5
		// and saves {"7"}; the type stays listed even when its set becomes empty.
		int type = getTypeLocalPushById(context, notiId);
		List<Integer> idList = loadLocalPushByType(context, type);
		// indexOf boxes notiId and searches by value, then remove(int) drops that position;
		// passing notiId straight to remove(int) would treat the id as an index.
		int listIndex = idList.indexOf(notiId);
		// An id held by no type yields type 0, whose set then lacks it, so nothing is saved.
		if (listIndex != -1)
		{
			idList.remove(listIndex);

			// 保存
			saveNotificationIdList(context, String.valueOf(type), idList);
		}
	}

	/**
	 * ローカル通知データの保存
	 * 
	 * @param context
	 *            コンテキスト
	 * @param notiId
	 *            通知ID
	 * @param notiType
	 *            タイプ
	 */
	private static void addLocalPushData(Context context, int notiId,
			int notiType)
	{
		// 通知idリストを取得
		List<Integer> notiIdList = loadLocalPushByType(context, notiType);
		// タイプ追加確認
		if (notiIdList.size() == 0)
		{
			// The type is added to KEY_TYPE_LIST only when its id set is empty; adding it to the
			// set twice still leaves one copy.
			Set<String> notiTypeList = loadLocalPushTypeList(context);
			notiTypeList.add(String.valueOf(notiType));
			// タイプを保存
			saveNotificationTypeList(context, notiTypeList);
		}
		// 新規追加
		notiIdList.add(notiId);

		// 保存
		saveNotificationIdList(context, String.valueOf(notiType), notiIdList);
	}

	/**
	 * 指定されたタイプの通知を取得し、保存オブジェクトから削除
	 * 
	 * @param context
	 *            コンテキスト
	 * @param notiType
	 *            タイプ
	 * @return 通知IDリスト
	 */
	private static List<Integer> loadRemoveLocalPushByType(Context context,
			int notiType)
	{
		// 取得
		List<Integer> ret = loadLocalPushByType(context, notiType);
		// クリア
		saveNotificationIdList(context, String.valueOf(notiType),
				new ArrayList<Integer>());
		// ret was read before the clear, so the caller still gets the ids to cancel.
		return ret;
	}

	/**
	 * 通知ローカル情報をオブジェクトから削除し、通知一覧を返す。
	 * 
	 * @param context
	 *            コンテキスト
	 * @return 通知IDリスト
	 */
	private static List<Integer> loadRemoveLocalPush(Context context)
	{
		// 通知一覧を取得
		HashMap<Integer, Integer> notiIdList = loadLocalPushList(context);
		// タイプ一覧取得
		Set<String> notiTypeList = loadLocalPushTypeList(context);
		// すべてのタイプの一覧をクリア
		for (String notiType : notiTypeList)
		{
			saveNotificationIdList(context, notiType, new ArrayList<Integer>());
		}
		// すべてをクリア
		saveNotificationTypeList(context, new HashSet<String>());

		// リストを返す
		return new ArrayList<Integer>(notiIdList.keySet());
	}

	/**
	 * 通知IDから通知タイプを取得する。存在しない場合0を返す
	 * 
	 * @param context
	 *            コンテキスト
	 * @param notiId
	 *            通知ID
	 * @return 通知タイプ
	 */
	private static int getTypeLocalPushById(Context context, int notiId)
	{
		// 0 means not found, so it cannot be told apart from an id stored under type 0.
		int ret = 0;

		HashMap<Integer, Integer> notificationList = loadLocalPushList(context);
		if (notificationList.containsKey(notiId))
		{
			ret = notificationList.get(notiId);
		}
		return ret;
	}

	/**
	 * 通知IDの一覧を取得する。
	 * 
	 * @param context
	 *            コンテキスト
	 * @param notiType
	 *            通知タイプ
	 * @return 通知IDの一覧
	 */
	private static List<Integer> loadLocalPushByType(Context context,
			int notiType)
	{
		List<Integer> ret = new ArrayList<>();

		// 保存場所取得
		SharedPreferences sharedPref = context.getSharedPreferences(
				KEY_SHARED_PREF, Context.MODE_MULTI_PROCESS);

		// An unknown type gives an empty set and so an empty list.
		Set<String> notiIdList = sharedPref.getStringSet(
				String.valueOf(notiType), new HashSet<String>());
		for (String idString : notiIdList)
		{
			// Every stored id was written with String.valueOf, so each parses back; the order
			// follows the set, not insertion.
			ret.add(Integer.parseInt(idString));
		}

		return ret;
	}

	/**
	 * 通知情報をすべて読み込む
	 * 
	 * @param context
	 *            コンテキスト
	 * @return 通知IDと通知タイプのペアの一覧
	 */
	private static HashMap<Integer, Integer> loadLocalPushList(Context context)
	{
		HashMap<Integer, Integer> ret = new HashMap<>();

		// タイプ一覧取得
		Set<String> notiTypeList = loadLocalPushTypeList(context);

		// 保存場所取得
		SharedPreferences sharedPref = context.getSharedPreferences(
				KEY_SHARED_PREF, Context.MODE_MULTI_PROCESS);

		// すべてのタイプの情報を収集
		for (String notiType : notiTypeList)
		{
			Set<String> notiIdList = sharedPref.getStringSet(notiType,
					new HashSet<String>());
			for (String idString : notiIdList)
			{
				// If one id sits in the sets of two types, the type read last, in set order, wins.
				ret.put(Integer.parseInt(idString), Integer.parseInt(notiType));
			}
		}

		return ret;
	}

	/**
	 * 通知タイプの一覧を取得する。
	 * 
	 * @param context
	 *            コンテキスト
	 * @return 通知タイプ一覧（ローカル通知の種類一覧）
	 */
	private static Set<String> loadLocalPushTypeList(Context context)
	{
		// 保存場所取得
		SharedPreferences sharedPref = context.getSharedPreferences(
				KEY_SHARED_PREF, Context.MODE_MULTI_PROCESS);

		// 配列取得(返されたSetは変更できないため複製する)
		Set<String> ret = new HashSet<String>(sharedPref.getStringSet(
				KEY_TYPE_LIST, new HashSet<String>()));

		return ret;
	}

	/**
	 * 通知IDの保存を行う
	 * 
	 * @param context
	 *            コンテキスト
	 * @param notiType
	 *            通知タイプ
	 * @param notiIdList
	 *            通知IDの一覧
	 */
	private static void saveNotificationIdList(Context context,
			String notiType, List<Integer> notiIdList)
	{
		// 保存場所取得
		SharedPreferences sharedPref = context.getSharedPreferences(
				KEY_SHARED_PREF, Context.MODE_MULTI_PROCESS);

		// 編集版受信
		SharedPreferences.Editor edit = sharedPref.edit();

		// list問題のため変換
		Set<String> notiIdList_ = new HashSet<>();
		for (Integer id : notiIdList)
		{
			// Ids go in as strings because SharedPreferences stores string sets, not integer
			// lists; duplicate ids collapse to one entry.
			notiIdList_.add(String.valueOf(id));
		}

		// 配列保存
		edit.putStringSet(notiType, notiIdList_);

		// コミット(適用)
		edit.commit();
	}

	/**
	 * 通知タイプ一覧の保存を行う
	 * 
	 * @param context
	 *            コンテキスト
	 * @param notiTypeList
	 *            通知タイプ一覧
	 */
	private static void saveNotificationTypeList(Context context,
			Set<String> notiTypeList)
	{
		// 保存場所取得
		SharedPreferences sharedPref = context.getSharedPreferences(
				KEY_SHARED_PREF, Context.MODE_MULTI_PROCESS);

		// 編集版受信
		SharedPreferences.Editor edit = sharedPref.edit();

		// 配列保存
		edit.putStringSet(KEY_TYPE_LIST, notiTypeList);

		// コミット(適用)
		edit.commit();
	}
}
