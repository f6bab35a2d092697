package jp.co.soltavex.grimoire.appdata;

import android.app.Application;

import java.util.HashMap;

/**
 * アプリケーションごと(API KEYなど、ユーティリティ系)の設定用Application継承クラス<br>
 *　参照方法<br><code>
((ApplicationData)(context.getApplicationContext())).getAppDataMap().get("cleanDomain")</code>
 *
 */
public class ApplicationData extends Application
{

	/**
	 * TagName<br>
	 * AppDataMapから環境を取得する場合に使用するキー
	 */
	public static final String TAG_NAME_ENVIRONMENT = "environment";

	/**
	 * 開発環境の値
	 */
	public static final String VALUE_ENVIRONMENT_DEVELOP = "0";
	/**
	 * 本番(商品として外に提供するもの)環境の値
	 */
	public static final String VALUE_ENVIRONMENT_REAL = "1";
	/**
	 * ステージング(本番サーバをの接続先を参照するが、SDKのモードはデバッグなど)環境の値
	 */
	public static final String VALUE_ENVIRONMENT_STAGING = "2";

	/* (非 Javadoc)
	 * @see android.app.Application#onCreate()
	 */
	@Override
	public void onCreate()
	{
		// No settings are loaded here; appDataMap stays null until setAppDataMap is called.
		super.onCreate();
	}

	/**
	 * 各アプリ設定用のキー-値保持Map
	 */

	private HashMap<String, String> appDataMap;

	/**
	 * {@link #appDataMap}のゲッター
	 * 
	 * @return {@link #appDataMap}のゲッター
	 */
	public HashMap<String, String> getAppDataMap()
	{
		// This returns the held map itself, so changes by a caller are seen by every other caller.
		return appDataMap;
	}

	/**
	 * {@link #appDataMap}のセッター
	 * 
	 * @param appDataMap
	 *            HashMap
	 */
	public void setAppDataMap(HashMap<String, String> appDataMap)
	{
		// The map is stored by reference, and null is accepted.
		this.appDataMap = appDataMap;
	}
}
