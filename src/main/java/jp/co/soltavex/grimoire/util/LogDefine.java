/*
 * Writes messages to the Android log under the single GRIMOIRE_DEBUG tag at info, warning or error
 * level.
 */
package jp.co.soltavex.grimoire.util;

import android.util.Log;

public class LogDefine
{
    private static final String LOG_TAG = "GRIMOIRE_DEBUG";

    /**
     * Public and mutable: nothing is logged until some caller sets it true, and it gates all three
     * methods at once.
     */
    public static boolean DEBUG = false;

    /**
     * ロガー
     *
     * @param message
     *            メッセージ
     */
    public static void LOG_WITH_STRING(String message)
    {
        if (DEBUG)
        {
            Log.i(LOG_TAG, message);
        }
    }

    /**
     * ロガー
     *
     * @param message
     *            メッセージ
     */
    public static void LOG_WITH_STRING_WARN(String message)
    {
        if (DEBUG)
        {
            Log.w(LOG_TAG, message);
        }
    }

    /**
     * ロガー
     *
     * @param message
     *            メッセージ
     */
    public static void LOG_WITH_STRING_ERROR(String message)
    {
        if (DEBUG)
        {
            Log.e(LOG_TAG, message);
        }
    }
}
