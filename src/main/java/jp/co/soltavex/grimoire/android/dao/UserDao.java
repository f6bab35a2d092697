/*
 * Reads the stored UUID from uuid_table through a DBHelper, closing the cursor and the helper on
 * every path, including when the query throws.
 */
package jp.co.soltavex.grimoire.android.dao;

import android.content.Context;
import android.database.Cursor;

import jp.co.soltavex.grimoire.android.helper.DBHelper;

/**
 * ユーザー情報テーブル操作
 */
public class UserDao
{
	/**
	 * 保存されたUUIDを返す。なければnull
	 * 
	 * @param context
	 *            コンテキスト
	 * @return UUID
	 */
	public String getUuid(Context context)
	{
		DBHelper helper = new DBHelper(context, false);
		Cursor cursor = null;
		try
		{
			// Ordering by id descending with limit 1 returns the row with the highest id when
			// several exist; an empty table yields null.
			cursor = helper.db.query("uuid_table", new String[] { "uuid" }, null, null,
					null, null, "id DESC", "1");
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
			helper.cleanup();
		}
	}
}
