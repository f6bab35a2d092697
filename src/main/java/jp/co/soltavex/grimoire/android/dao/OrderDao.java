/*
 * Marks an order complete in order_table and inserts a completed row when no row matches. It works
 * through a DBHelper opened with true, and the helper is cleaned up on every path.
 */
package jp.co.soltavex.grimoire.android.dao;

import android.content.ContentValues;
import android.content.Context;

import jp.co.soltavex.grimoire.android.helper.DBHelper;

/**
 * 注文テーブル操作
 */
public class OrderDao
{
	/**
	 * 注文を完了にする。行がなければ完了済みの行を追加する。
	 * 
	 * @param context
	 *            コンテキスト
	 * @param orderId
	 *            注文ID
	 */
	public void updateOrderComplete(Context context, String orderId)
	{
		DBHelper helper = new DBHelper(context, true);
		try
		{
			ContentValues values = new ContentValues();
			// The same values serve both paths: the update sets only the flag, and the insert adds
			// order_id to it.
			values.put("completion_flg", 1);
			int count = helper.db.update("order_table", values, "order_id = ?",
					new String[] { orderId });
			// A count of 0 means no row has this order id, so a row is inserted; repeating the
			// call finds that row and only updates it.
			if (count == 0)
			{
				values.put("order_id", orderId);
				helper.db.insert("order_table", null, values);
			}
		} finally
		{
			helper.cleanup();
		}
	}
}
