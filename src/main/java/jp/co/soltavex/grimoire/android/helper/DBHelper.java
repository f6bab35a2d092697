package jp.co.soltavex.grimoire.android.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import jp.co.soltavex.grimoire.util.Encrypter;
import jp.co.soltavex.grimoire.util.Logger;
import jp.co.soltavex.grimoire.util.Util;

/**
 * DBを基本的に操作するためのベースクラス<br>
 * 下の基本DB操作メソッドを用意し、各自拡張していく<br>
 * 
 */
public class DBHelper
{

	/**
	 * ログ用タグ
	 */
	private static final String TAG = DBHelper.class.getSimpleName();

	/**
	 * {@link #DBHelper(Context, boolean)}の第二引数過かかるフラグ<br>
	 * 書き込み系DB操作はtrueを指定
	 */
	private boolean writeFlg = false;
	/**
	 * コンテキスト
	 */
	private Context context;

	/**
	 * SQLite
	 */
	public SQLiteDatabase db;
	/**
	 * DBヘルパー クリアしない
	 */
	private final DBOpenHelper dbOpenHelper;

	/**
	 * 
	 * コンストラクタ
	 * 
	 * @param context
	 *            コンテキスト
	 * @param readWriteFlg
	 *            {@link #writeFlg}参照
	 */
	public DBHelper(Context context, boolean readWriteFlg)
	{

		// The context is kept so that establishDb can read the MAC address through Util.
		this.context = context;
		this.writeFlg = readWriteFlg;
		this.dbOpenHelper = new DBOpenHelper(context);
		// DB確立
		establishDb();
	}

	/**
	 * DB確立<br>
	 * 暗号化キーを作成し、書き込み型か読み込み型でDBを開く
	 */
	private void establishDb()
	{

		// 暗号かキーを生成
		String macAddress = Util.getMacAdressNoThread(context);
		Logger.d(TAG, "macAddress:" + macAddress);
		// Null and empty values skip upper-casing, so the hash below gets them as returned; other
		// values are hashed in upper case.
		if (macAddress != null && !("".equals(macAddress)))
		{
			macAddress = macAddress.toUpperCase();
			Logger.d(TAG, "macAddress.totoUpperCase:" + macAddress);
		}

		// Opens the connection while none is held, writable or readable by writeFlg, and logs
		// the same hash in both modes.
		if (db == null)
		{
			if (writeFlg)
			{
				// 書き込み型
				db = dbOpenHelper.getWritableDatabase();
				Logger.d(TAG + ":establishDb() writable db",
						"" + Encrypter.getHash(macAddress, "SHA-256"));
			} else
			{
				// 読み込み型
				db = dbOpenHelper.getReadableDatabase();
				Logger.d(TAG + ":establishDb() Readable db",
						"" + Encrypter.getHash(macAddress, "SHA-256"));
			}

		}
	}

	/**
	 * DB接続を解除する
	 */
	public void cleanup()
	{
		// After the first call db is null, so calling cleanup again does nothing.
		if (db != null)
		{
			if (db.isOpen())
				db.close();
			// This is cleared even when the connection was already closed, so it never holds a
			// closed handle.
			db = null;
		}

	}

}
