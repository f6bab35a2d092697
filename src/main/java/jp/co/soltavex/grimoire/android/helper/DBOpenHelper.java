package jp.co.soltavex.grimoire.android.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import jp.co.soltavex.grimoire.util.Logger;

/**
 * SQLiteDB接続のためのヘルパー
 * 
 */
public class DBOpenHelper<T> extends SQLiteOpenHelper
{

	/*
	 * ログ用タグ名
	 */
	private static final String TAG = DBOpenHelper.class.getSimpleName();

	/**
	 * DB名
	 */
	public static final String DB_NAME = "gangroad";
	/**
	 * DBのバージョン
	 */
	public static final int DB_VERSION = 1;

	/**
	 * コンストラクタ
	 * 
	 * @param context
	 *            コンテキスト
	 */
	public DBOpenHelper(Context context)
	{
		// DB情報一式
		super(context, DB_NAME, null, DB_VERSION);
		// This is kept for getAssets in execFileSQL.
		this.context = context;
	}

	/**
	 * コンテキスト
	 */
	public Context context;
	/**
	 * データベース
	 */
	public T db;

	/**
	 * ファイルに記述されたSQLでテーブルを生成する
	 * 
	 * @param db
	 *            データベース
	 */
	public void onCreate(T db)
	{
		// This overload takes T, so it does not override SQLiteOpenHelper.onCreate; that
		// override calls it when the database is first made.
		execFileSQL(db, "create_table.sql");
	}

	public void onUpgrade(T db, int oldVersion, int newVersion)
	{
	}

	/* (非 Javadoc)
	 * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
	 */
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		onCreate((T) db);
	}

	/* (非 Javadoc)
	 * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase, int, int)
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	}

	/**
	 * ファイルからSQLを読み込んで実行する。
	 * 
	 * @param db
	 *            データベース
	 * @param fileName
	 *            SQLが記述されたファイル名
	 */
	private void execFileSQL(T db, String fileName)
	{

		InputStream in = null;
		BufferedReader reader = null;
		InputStreamReader inReader = null;

		// Each non-blank line of the asset file runs as one statement, so a statement must fit on
		// one line. Blank lines are skipped.
		try
		{
			in = context.getAssets().open(fileName);
			inReader = new InputStreamReader(in, "UTF-8");
			reader = new BufferedReader(inReader);
			String sql;
			while ((sql = reader.readLine()) != null)
			{
				// Trimming lets lines made only of spaces count as blank.
				sql = sql.trim();
				if (sql.length() > 0)
				{
					((SQLiteDatabase) db).execSQL(sql);
				}
			}
		} catch (IOException e)
		{
			// An IOException is logged and not rethrown, so statements already run stay applied.
			Logger.e(TAG, e.getMessage(), e);
		} finally
		{
			// Each stream is closed in its own try, so a failing close does not skip the others.
			if (in != null)
			{
				try
				{
					in.close();
				} catch (IOException e)
				{
					Logger.e(TAG, e.getMessage(), e);
				}
			}
			if (inReader != null)
			{
				try
				{
					inReader.close();
				} catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			if (reader != null)
			{
				try
				{
					reader.close();
				} catch (IOException e)
				{
					Logger.e(TAG, e.getMessage(), e);
				}
			}
		}
	}

}
