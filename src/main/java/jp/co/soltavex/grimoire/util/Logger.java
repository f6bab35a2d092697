/*
 * Static pass-throughs to android.util.Log: d writes at debug, e at error and v at verbose, each
 * passing the tag, message and any Throwable unchanged.
 */
package jp.co.soltavex.grimoire.util;

import android.util.Log;

/**
 * ログ出力<br>
 * 各メソッドは同じレベルで android.util.Log に出力する
 */
public class Logger
{
	public static void d(String tag, String msg)
	{
		Log.d(tag, msg);
	}

	public static void d(String tag, String msg, Throwable tr)
	{
		Log.d(tag, msg, tr);
	}

	public static void e(String tag, String msg, Throwable tr)
	{
		Log.e(tag, msg, tr);
	}

	public static void v(String tag, String msg)
	{
		Log.v(tag, msg);
	}
}
