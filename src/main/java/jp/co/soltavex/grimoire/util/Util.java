/*
 * Static helpers for an Android game client. They build game server URLs from an environment
 * number, download JSON and parse it into DTO lists, map sound action strings to local file names,
 * and read device details such as identifiers, IP addresses and the foreground app. An environment
 * number picks the host and the scheme through getHostName, and both URL builders call it. Sound
 * names pass through getFileNameFromAction, getBgmFileName or getSoundFileName and can then be
 * tested with isLocalResouce. Many methods block on network or file I/O, log failures and report
 * them as null, false or an empty string.
 */
package jp.co.soltavex.grimoire.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.ImageView;

import com.account.util.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.soltavex.grimoire.android.BgmDataDto;
import jp.co.soltavex.grimoire.android.Consts;
import jp.co.soltavex.grimoire.android.GrimoireResponseDto;
import jp.co.soltavex.grimoire.android.ImageDataDto;
import jp.co.soltavex.grimoire.android.PurchasePriceDto;
import jp.co.soltavex.grimoire.android.R;
import jp.co.soltavex.grimoire.android.TerminalDto;
import jp.co.soltavex.grimoire.android.chaos;
import jp.co.soltavex.grimoire.android.dao.UserDao;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class Util {
    private final static String TAG = Util.class.getSimpleName();

    public static Handler HANDLER = null;
    public static Runnable RUNNABLE = null;
	
	/**
	 * Cache filled and overwritten by getMacAdressNoThread and shared by every caller of that
	 * method.
	 */
	private static String MAC_ADDRESS = null;
	
	//電話番号を取得する
	public static String getPhoneNumber(Context context){
		TelephonyManager manager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
		String phoneNumber = manager.getLine1Number();
		return phoneNumber;
	}
	
	//現時点のドット区切りの時間
	public static String getDotSeparateTime(long milliseconds){
		// Formats epoch milliseconds in the default time zone as
		// year.month.day.hour.minute.second, with each field zero-padded, so 9:05:03 ends in
		// 09.05.03. A new SimpleDateFormat is built on each call because that class is not
		// thread-safe.
		Calendar cal = Calendar.getInstance();
    	cal.setTimeInMillis(milliseconds);
    	Date date = cal.getTime();

    	SimpleDateFormat formatDot = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss");
    	return formatDot.format(date);
	}
	
    public static String getAccessUrl(String uuid, String version, String lang, String key, int env, Context context){
		// Plain http is used only for env 3; every other value gets https. The host comes from
		// getHostName. The path segments are uuid, key, version and then
		// Locale.getDefault().getLanguage(), not the lang argument. For uuid "u1", key "k",
		// version "1.0" and a Japanese locale, the path is /game/userid/top/u1/k/1.0/ja.
		StringBuilder builder = new StringBuilder();
    	if(3 == env){
    		builder.append("http://");
    	}else{
    		builder.append("https://");
    	}
    	builder.append(Util.getHostName(env));
    	builder.append("/game/userid/top/").append(uuid).append("/").append(key).append("/").append(version).append("/").append(Locale.getDefault().getLanguage());		
		Logger.d(TAG, "getUrl:" + builder);
		return builder.toString();
	}
    
    public static String getPurcaseEndUrl(String uuid, String version, String lang, String key, int env, String devHost){
    	// Same scheme and host rules as getAccessUrl, with /game/kakin/complete/ as the path head,
    	// followed by uuid, key, version and the default-locale language; the host comes from env
    	// through getHostName.
    	StringBuilder builder = new StringBuilder();
    	if(3 == env){
    		builder.append("http://");
    	}else{
    		builder.append("https://");
    	}
    	builder.append(Util.getHostName(env));
    	builder.append("/game/kakin/complete/").append(uuid).append("/").append(key).append("/").append(version).append("/").append(Locale.getDefault().getLanguage());		
		Logger.d(TAG, "getPurcaseEndUrl:" + builder);
		return builder.toString();
    }

    public static boolean isRealEnvironment(HashMap<String,String> appDataMap) {
        // Only an explicit "0" under "environment" counts as not real. A null map gives false,
        // while a map without the key gives true because null does not equal "0". So
        // {environment=1} gives true and {environment=0} gives false.
        boolean ret = false;
        if(null != appDataMap) {
            String env = appDataMap.get("environment");
            if(!"0".equals(env)) ret = true;
        }
            return ret;
    }

    public static String getEnvironment(HashMap<String,String> dataHM) {
        // Null-safe read of the "environment" entry; gives null for a null map or a missing key.
        return (null == dataHM) ? null : dataHM.get("environment");
    }
	
	/*
	 * ファイルの存在チェック
	 */
	public static boolean existenceCheckFile(String filePath) {
		boolean reault = false;

		// File.exists is true for directories as well as regular files; isSameFileNameExist counts
		// only regular files.
		File file = new File(filePath);
		reault = file.exists();

		return reault;
	}
	
	/** 
	 * ファイル読み込み 
	 * @param context 
	 * @param filaName 設定ファイル名 
	 * @return 設定ファイルのデータ 
	 */ 
	public static String readFile(Context context, String filaName){
		// Reads a file from the app's private files directory as UTF-8. Lines are joined without
		// their separators, so a file holding "a", a newline and "b" comes back as "ab". Any
		// failure, including a missing file, is logged and the text read so far is returned, which
		// is "" when the open itself fails.
		StringBuilder builder = new StringBuilder();
		BufferedReader reader = null;
		InputStream in = null;
		try {
			in = context.openFileInput(filaName);
			reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));

			String data = null;
			while ((data = reader.readLine()) != null) {
				builder.append(data);
			}
			// The finally block closes both again; that covers the paths where an exception
			// skipped these lines, and closing twice does no harm.
			reader.close();
			in.close();
		} catch (Exception e) {
			Logger.e(TAG, e.getMessage(),e);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception e) {}
			}
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {}
			}
		}
		
		Logger.d(TAG, "readResult:" + builder);
		return builder.toString();
	}
	
	/** 
	 * ファイルへの書き込み 
	 * @param context
	 * @param writeData 追加するデータ 
	 */ 
	public static void writeFile(Context context, String writeData, String fileName){
		PrintWriter pw = null;
		OutputStream out = null;
		try {
			// MODE_PRIVATE without MODE_APPEND truncates the file, so writeData replaces the
			// previous contents. Newlines inside writeData do not survive a round trip through
			// readFile.
			out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			pw = new PrintWriter(new OutputStreamWriter(out, "UTF-8"));
			pw.append(writeData);
			pw.close();
			out.close();
		} catch (Exception e) {
			Logger.e(TAG, e.getMessage(),e);
		} finally {
			if (pw != null) {
				try {
					pw.close();
				} catch (Exception e) {}
			}
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {}
			}
		}
	}
	
	/*
	 * MACアドレスを取得(取得できるまで待機する)
	 */
	public static String getMacAdressNoThread(Context paramContext){
		// Blocks the calling thread until WifiManager reports a non-empty MAC address, so it must
		// not run on the UI thread. When the first read finds nothing, Wi-Fi is switched on and
		// wifiOnFlg records this so Wi-Fi can be switched off again afterwards.
		boolean wifiOnFlg = false;
		WifiManager wifiManager = (WifiManager)paramContext.getSystemService(Context.WIFI_SERVICE); 
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		 
		if(MAC_ADDRESS == null){MAC_ADDRESS = wifiInfo.getMacAddress();}
		 
		if(MAC_ADDRESS == null || "".equals(MAC_ADDRESS)){
			wifiManager.setWifiEnabled(true);
			wifiOnFlg = true;
		}
		
		// The loop re-reads the address even when the cache was already filled. Its only exit is a
		// non-null, non-empty address, and it sleeps two seconds between tries.
		while(true) {
			wifiManager = (WifiManager)paramContext.getSystemService(Context.WIFI_SERVICE); 
			wifiInfo = wifiManager.getConnectionInfo();
			MAC_ADDRESS = wifiInfo.getMacAddress();
			 
			if(MAC_ADDRESS != null && !"".equals(MAC_ADDRESS)){break;}
			 
			try{
				Logger.d(TAG, "sleep 1 second getMacAdressNoThread....");
				Thread.sleep(2000L);
			}catch(Exception e){
				Logger.d(TAG, e.getMessage(), e);
			}
		}
		 
		// Wi-Fi is turned back off only when this method turned it on; the address stays cached in
		// MAC_ADDRESS.
		if(wifiOnFlg){
			wifiManager.setWifiEnabled(false);
		}
		 
		return MAC_ADDRESS;
	}

    public static HashMap<String, String> getAppData(Context context) {
        // Always returns null, which isRealEnvironment reads as false and getEnvironment(HashMap)
        // as null.
        HashMap<String, String> appDataMap = null;
        return appDataMap;
    }

    public static int getEnvironment() {
        // Fixed environment number 2, which getHostName maps to the same host it uses for unlisted
        // values, and which the URL builders pair with https.
        return 2;
    }
    
    public static String getResultJson(String ret) {
    	// Returns the "status" member of a JSON object as a string. The result is null for null or
    	// empty input, for text that is not a JSON object, or when status is absent. Parse errors
    	// are swallowed silently, but the result is logged for non-empty input.
    	String retJson = null;
    	if(ret != null && !"".equals(ret)) {
    		try {
    			JSONObject responObj = new JSONObject(ret);
    			retJson = responObj.getString("status");
    		}catch (Exception e) {
			}
    		Logger.d(TAG, "getResultJson:" + retJson);
    	}
    	
    	return retJson;
    }
    
    public static boolean isInstalledFlashPlayer(Context context) {
    	// Before Honeycomb this returns true without checking anything. From Honeycomb on, it
    	// scans the installed packages for the Flash Player package name and stops at the first
    	// match.
    	boolean ret = false;
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	    	List<PackageInfo> packageInfoList = context.getPackageManager(). getInstalledPackages( PackageManager.GET_META_DATA ) ;
	    	for ( int i = 0 ; i < packageInfoList.size() ; i++ ) {
	    	    String packName = packageInfoList.get( i ).packageName;
	    	    if("com.adobe.flashplayer".equals(packName)) {
	    	    	ret = true;
	    	    	break;
	    	    }
	    	}
    	}else {
    		ret = true;
    	}
    	return ret;
    }
    
    public static ArrayList<BgmDataDto> parseBgmJson(String value) {
    	// Expects a JSON array of objects, each with filePath, dataName, md5 and urlScheme. Null
    	// or empty input gives null. The list exists before parsing starts, so a malformed array
    	// or an element missing a key yields the elements parsed up to the failure: if the second
    	// of two elements lacks md5, the result has one element.
    	Logger.d("contents.info.json", value + "");
    	
    	ArrayList<BgmDataDto> bgmList = null;
		// JSONデータ の解析
		if(value != null && !"".equals(value)) {
			bgmList = new ArrayList<BgmDataDto>();
			try {
				JSONArray json = new JSONArray(value);
				for (int i = 0; i < json.length(); i++) {
					JSONObject jObj = (JSONObject) json.get(i);
					BgmDataDto bgmData = new BgmDataDto();
					bgmData.filePath = jObj.getString("filePath");
					bgmData.dataName = jObj.getString("dataName");
					bgmData.md5 = jObj.getString("md5");
					bgmData.urlScheme = jObj.getString("urlScheme");
					Logger.d("----------- music data name ---------", "music.dataName:" + bgmData.dataName);
					bgmList.add(bgmData);
				}
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
		return bgmList;
    }
    
    public static ArrayList<TerminalDto> parseTerminalJson(String value) {
    	// Same contract as parseBgmJson, reading "device" into deviceName and "model" into
    	// modelName. Null or empty input gives null, and a failure midway gives a partial list.
    	Logger.d("terminal.json", value + "");
    	
    	ArrayList<TerminalDto> terminalList = null;
		// JSONデータ の解析
		if(value != null && !"".equals(value)) {
			terminalList = new ArrayList<TerminalDto>();
			try {
				JSONArray json = new JSONArray(value);
				for (int i = 0; i < json.length(); i++) {
					JSONObject jObj = (JSONObject) json.get(i);
					TerminalDto terminal = new TerminalDto();
					terminal.deviceName = jObj.getString("device");
					terminal.modelName = jObj.getString("model");
					
					Logger.d("----------- model -----------", "terminal.model:" + terminal.modelName);
					Logger.d("----------- device -----------", "terminal.device:" + terminal.deviceName);
					terminalList.add(terminal);
				}
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
		return terminalList;
    }
    
    public static ArrayList<ImageDataDto> parseImgJson(String value) {
    	// Follows parseBgmJson field for field but builds ImageDataDto items, with the same null
    	// and partial-list behaviour.
    	Logger.d("contents.info.json", value + "");
    	
    	ArrayList<ImageDataDto> imgList = null;
		// JSONデータ の解析
		if(value != null && !"".equals(value)) {
			imgList = new ArrayList<ImageDataDto>();
			try {
				JSONArray json = new JSONArray(value);
				for (int i = 0; i < json.length(); i++) {
					JSONObject jObj = (JSONObject) json.get(i);
					ImageDataDto bgImg = new ImageDataDto();
					bgImg.filePath = jObj.getString("filePath");
					bgImg.dataName = jObj.getString("dataName");
					bgImg.md5 = jObj.getString("md5");
					bgImg.urlScheme = jObj.getString("urlScheme");
					imgList.add(bgImg);
				}
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
		return imgList;
    }
    
    /**
     * MD5ハッシュの16進文字列を返します。
     */
    public static String crypt(byte[] bytes) throws NoSuchAlgorithmException {
    	// Rejects null and empty input before hashing. An MD5 digest is 16 bytes, so the result is
    	// 32 lowercase hex characters.
    	if (bytes == null || bytes.length == 0) {
    		throw new IllegalArgumentException("bytes to encript cannot be null or zero length");
    	}
    	MessageDigest md = MessageDigest.getInstance("MD5");
    	byte[] hash = md.digest(bytes);
    	String retStr = hashByte2MD5(hash);
    	return retStr;
    }
    
    static String hashByte2MD5(byte[] hash) {
    	// Each byte is masked with 0xFF to get a value from 0 to 255 and written as two hex
    	// digits, with a leading zero for values under 0x10. So 0x0A becomes "0a" and -1 becomes
    	// "ff", and the output is exactly twice the input length.
    	StringBuilder hexString = new StringBuilder();
		for (int i = 0; i < hash.length; i++) {
			if ((0xff & hash[i]) < 0x10) {
				hexString.append("0" + Integer.toHexString((0xFF & hash[i])));
			}else {
				hexString.append(Integer.toHexString(0xFF & hash[i]));
			}
		}
		return hexString.toString();
	}
    
    /**SDカードのファイルを読み込む**/
    public static byte[] readSdCardFile(String path){
    	// Sizes the buffer from available() and reads into it with one read call. The result is
    	// null if the file cannot be opened or the buffer cannot be allocated; OutOfMemoryError
    	// needs its own catch because it is not an Exception.
    	byte[] returnVal = null;
        try(FileInputStream fis = new FileInputStream(path)){
			returnVal = new byte[fis.available()];
			fis.read(returnVal);
        }catch(Exception e){
        	Logger.e(TAG, e.getMessage(),e);
        }catch(OutOfMemoryError outErr){
        	Logger.e(TAG, outErr.getMessage(),outErr);
        }
        
        return returnVal;
    }
    
    public static String getSdcardPath(){
    	// Absolute path of primary external storage with no trailing slash, so callers append
    	// paths that start with "/".
    	String path = Environment.getExternalStorageDirectory().getAbsolutePath();
    	return path;
    }
    
    public static ArrayList<String> getAudioFileNameList(String firsName){
    	// firsName is appended directly to the storage path, so it needs its own leading slash.
    	// Returns the plain names of every entry, directories included, or null rather than an
    	// empty list when the directory is missing, unreadable or empty.
    	ArrayList<String> fileNames = null;
    	File dir = new File(getSdcardPath() + firsName);
    	File[] files = dir.listFiles();
    	if(files != null && files.length > 0){
    		fileNames = new ArrayList<String>();
    		for(int i = 0; i < files.length; i++){
    			File file = files[i];
    			fileNames.add(file.getName());
    		}
    		
    	}
    	
    	return fileNames;
    }
    
    /* ここからファイル関連 */
    /**
	 * ファイルをダウンロードするメソッドです。<br>
	 * @param uriStr ダウンロードするファイルのURI
	 * @param fileName 保存するファイル名
	 * @return 成功なら<code>true</code>、失敗なら<code>false</code>
	 */
    public static boolean downloadContents(String uriStr, String fileName) {
			// Uses a 15-second connection timeout and writes to fileName only after a 200 status;
			// any other status returns false before the file is touched.
			Logger.d(TAG, "download uri:" + uriStr);
			//IN/OUT/バッファサイズ
			BufferedInputStream in = null;
			BufferedOutputStream out = null;
			final int BUFFER_SIZE = 10240;
			try {
			// URLからダウンロード
			URI uri = new URI(uriStr);
			HttpClient httpClient = new DefaultHttpClient();
			httpClient.getParams()
				.setParameter("http.connection.timeout", 15000);
			HttpGet request = new HttpGet();
			request.setURI(uri);
			HttpResponse response = httpClient.execute(request);
			
			// ステータスコードが200 OK のときのみ
			int resCode = response.getStatusLine().getStatusCode();
			if(resCode != 200){
				return false;
			}
			
			// 一度ファイルに保存
			File file = new File(fileName);
			InputStream is = response.getEntity().getContent();
			in = new BufferedInputStream(is, BUFFER_SIZE);
			// Opening with append set to false truncates any existing file at fileName, so an
			// exception during the copy leaves only the bytes written so far.
			out = new BufferedOutputStream(new FileOutputStream(file, false), BUFFER_SIZE);
			byte[] buf = new byte[BUFFER_SIZE];

			// Copies in 10240-byte chunks until read returns -1 at the end of the stream.
			for (;;) {
				int size = in.read(buf);
				if (size == -1) break;
				
				out.write(buf, 0, size);
			}
			out.flush();
			out.close();
			in.close();
			// The finally block still runs after this return and flushes and closes the streams
			// again, which does no harm.
			return true;
			
		} catch (URISyntaxException e) {
			Logger.d(TAG, e.getMessage(),e);
		} catch (ClientProtocolException e) {
			Logger.d(TAG, e.getMessage(),e);
		} catch (IOException e) {
			Logger.d(TAG, e.getMessage(),e);
		}catch (Exception e) {
			Logger.d(TAG, e.getMessage(),e);
		} finally{
			if(out != null){try{out.flush();out.close();}catch(Exception e){}}
			if(in != null){try{in.close();}catch(Exception e){}}
		}
		
		return false;
	}
	
	/**
	 * 	SDカードが利用可能か判断します。<br>
	 * @return SDカードが利用可能なら<code>true</code>
	 */
	public static boolean isSDCardAvailable() {
		// Only MEDIA_MOUNTED counts, so a read-only mount gives false.
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	
	/**
	 * フォルダの作成をします。<br>
	 * @param path ファイルパス
	 */
	public static boolean isMkdir(String path) {
		// mkdirs is tried only when nothing exists at path. True means something exists there
		// afterwards, and that includes a regular file of that name, not only a directory.
		boolean result = false;
		File f_dir = null;
		f_dir = new File(path);
		// フォルダが存在しない場合は、フォルダの作成
		if(!(f_dir.exists() || f_dir.mkdirs())){
		}else{
			result = true;
		}
		return result;
	}
	
	/**
	 * 同じ名前のファイルがあるか判定します。<br>
	 * @param filePath ファイルの名前
	 * @return 既に同じ名前のファイルがある場合にtrue、そうでない場合にfalse
	 */
	public static boolean isSameFileNameExist(String filePath) {
		// A directory at the path gives false; only an existing regular file gives true.
		boolean result = false;
		File f = new File(filePath);
		// 既にファイルが存在
		if (f.exists() && f.isFile()) {
			Logger.v(TAG, "File has already existed. filePath is " + filePath);
			result = true;
		}else{
			result = false;
			Logger.v("--------- file check --------", "path:" + filePath);
		}
		return result;
	}
	
	/**
	 * BGM用のファイル名に変換
	 */
	public static String getBgmFileName(String fileName){
		// Fixed scene names map to local music names, such as "quest" to "music_001" and "theme"
		// to "music_006". Any name containing "jingle" is returned as it is, slashes included.
		// Every other name has "/" replaced by "_". fileName must be non-null for the substring
		// test.
		String retName;
		Logger.d(TAG, "requestFileName:" + fileName);
		//デフォルトに対応するBgmは別の名前で保存する。
		if("theme".equals(fileName)){
			retName = "music_006";
		}else if(fileName.indexOf("jingle") != -1){
			retName = fileName;
		}else if("gacha".equals(fileName)){
			retName = "music_005";
		}else if("quest".equals(fileName)){
			retName = "music_001";
		}else if("powerup".equals(fileName)){
			retName = "music_002";
		}else if("bossbattle".equals(fileName)){
			retName = "music_003";
		}else if("userbattle".equals(fileName)){
			retName = "music_004";
		}else{
			retName = Util.replaceSlash(fileName);
		}
		
		Logger.d(TAG, "playBGM.fileName:" + retName);
		return retName;
	}
	
	/**
	 * SE用のファイル名に変換
	 */
	public static String getSoundFileName(String fileName){
		// Turns an SE path into a local resource name. "effect/3000" contains both "effect" and
		// "3000", so it becomes "effect/1300" and then "effect_1300"; "button/1" maps straight to
		// "button_1". Only the first of 3000 or 5100 found is rewritten, and fileName must not be
		// null.
		String retName = "";
		if("button/1".equals(fileName)){
			retName = "button_1"; 
		}else if(fileName.indexOf("anime_gacha") != -1 || fileName.indexOf("anime_evolve") != -1){
			retName = Util.replaceSlash(fileName);
		}else if(fileName.indexOf("effect") != -1){
			retName = fileName;
			if(fileName.indexOf("3000") != -1){
				retName = fileName.replace("3000", "1300");
			}else if(fileName.indexOf("5100") != -1){
				retName = fileName.replace("5100", "5000");
			}
			
			retName = Util.replaceSlash(retName);
		}else{
			
			retName = Util.replaceSlash(fileName);
		}
		Logger.d(TAG, "playSE.fileName:" + retName);
		return retName;
	}
	
	public static boolean isLocalResouce(String fileName){
		// Exact, case-sensitive match against a fixed list of seventeen names, such as "music_003"
		// or "effect_1300" from the name mappers above; any other name gives false.
		boolean ret = false;
		if("anime_evolve_1100".equals(fileName) ||
			"anime_gacha_1101".equals(fileName) ||
			"anime_gacha_1200".equals(fileName) ||
			"anime_gacha_1300".equals(fileName) ||
			"anime_gacha_1400".equals(fileName) ||
			"button_1".equals(fileName) ||
			"effect_1300".equals(fileName) ||
			"jingle_levelup".equals(fileName) ||
			"jingle_questclear".equals(fileName) ||
			"jingle_youwin".equals(fileName) ||
			"music_005".equals(fileName) ||
			"music_006".equals(fileName) ||
			"music_008".equals(fileName) ||
			"music_001".equals(fileName) ||
			"music_002".equals(fileName) ||
			"music_003".equals(fileName) ||
			"music_004".equals(fileName)){
			
			ret = true;
		}
		return ret;
	}
	
	public static String replaceSlash(String oldStr){
		// Replaces every "/" with "_". A null argument throws inside the try, is logged, and
		// yields an empty string.
		String returnVal = "";
		 try{
        	returnVal = oldStr.replace("/", "_");
        }catch(Exception e){
        	Logger.e(TAG, e.getMessage(), e);
        }
		 
	   return returnVal;
	}
	
	public static String getFileNameFromAction(String action){
		// Recognises four action prefixes anywhere in the string and removes them. For the
		// InDocuments forms, the text after the first "/" is read as a loop count. "-1" or "0" is
		// dropped, so "action:playBGMInDocuments/bgm/-1" gives "bgm". Any other tail is kept, so
		// "action:playSEInDocuments/effect/3000/2" gives "effect_3000_2". A string with none of
		// the prefixes gives null.
		String returnVal = null;
		if(action.indexOf("action:playSEInDocuments/") != -1){
			//ローカルに保存されていれば直接ファイル名
			returnVal = action.replace("action:playSEInDocuments/", "");
			
			if(returnVal.indexOf("/") != -1){
				String roopNum = returnVal.substring(returnVal.indexOf("/") + 1);
				if("-1".equals(roopNum) || "0".equals(roopNum)){
					// The head before the first slash holds no slash, so this replace leaves it
					// unchanged.
					returnVal = returnVal.substring(0, returnVal.indexOf("/")).replace("/", "_");
				}else{
					returnVal = returnVal.replace("/", "_");
				}
			}else{
				returnVal = returnVal.replace("/", "_");
			}
		}else if(action.indexOf("action:playBGMInDocuments/") != -1){
			returnVal = action.replace("action:playBGMInDocuments/", "");
			if(returnVal.indexOf("/") != -1){
				String roopNum = returnVal.substring(returnVal.indexOf("/") + 1);
				if("-1".equals(roopNum) || "0".equals(roopNum)){
					returnVal = returnVal.substring(0, returnVal.indexOf("/")).replace("/", "_");
				}else{
					returnVal = returnVal.replace("/", "_");
				}
			}else{
				returnVal = returnVal.replace("/", "_");
			}
		}else if(action.indexOf("action:playSE/") != -1){
			// The plain playSE and playBGM forms keep the whole remainder, loop count included,
			// with slashes turned into underscores.
			returnVal = action.replace("action:playSE/", "");
			returnVal = returnVal.replace("/", "_");
		}else if(action.indexOf("action:playBGM/") != -1){
			returnVal = action.replace("action:playBGM/", "");
			returnVal = returnVal.replace("/", "_");
		}
	   return returnVal;
	}
	
	public static String getActionName(String oldStr){
		// Maps three action markers to short names, tested in this order by substring; anything
		// else gives an empty string.
		String returnVal = "";
		if(oldStr.indexOf("action:announceRead") != -1){
        	returnVal = "announceRead";
        }else if(oldStr.indexOf("action:authFacebook") != -1){
        	returnVal = "authFacebook";
        }else if(oldStr.indexOf("action:authTwitter") != -1){
        	returnVal = "authTwitter";
        }
		 
	   return returnVal;
	}
	
	public static String getActionParan(String oldStr){
		// Returns the tail from the first "/" inclusive, so "action:authTwitter/abc" gives "/abc";
		// with no slash the result is "".
		String returnVal = "";
		if(oldStr.indexOf("/") != -1){
			returnVal = oldStr.substring(oldStr.indexOf("/"));
		}
		 
	   return returnVal;
	}
	
	public static String getDateStr() {
		// Current time as 17 digits, from year to milliseconds, which sort in time order as plain
		// strings.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		
		java.util.Date d = new java.util.Date();
		String ret = sdf.format(d);

		return ret;
	}
	
	/** 
	 * プリファレンスの設定値を全て削除 
	 * @param context 
	 */ 
	public static void deletePrefKeys(Context context) {
		// Removes every key of the "legend_contents" preferences one at a time and commits
		// synchronously; when there are no keys, nothing is written.
		SharedPreferences pref = context.getSharedPreferences("legend_contents", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
	    Map<String, ?> keys = pref.getAll();
	    if (keys.size() > 0) {
	        Iterator<String> iter = keys.keySet().iterator();
	        while (iter.hasNext()) {
	            String key = iter.next();
	            Logger.d("-------- delete -------", "delete:" + key);
	            edit.remove(key);
	        }
	        edit.commit();
	    }
	}
    
    
    public static void deleteSdFile(String path){
    	// Deletes only an existing regular file. Null or empty paths and directories are left
    	// alone, and the result of delete is not checked.
    	try{
    		if(path != null && !"".equals(path)){
    			if (isSameFileNameExist(path)) {
    				File f = new File(path);
    				f.delete();
    			}
    		}
    	}catch(Exception e){
    		Logger.e(TAG, e.getMessage(), e);
    	}
    }
    
    public static String removeImgExtension(String param){
    	// Strips each listed extension, lower or upper case, wherever it occurs and not only at
    	// the end: "a.png.jpg" becomes "a", while mixed case such as ".Png" stays.
    	String retStr = param;
    	String[] removeStr = {".jpg", ".jpg".toUpperCase(), ".jpeg", ".jpeg".toUpperCase(), ".png", ".png".toUpperCase(), ".gif", ".gif".toUpperCase()};
    	
    	for(String target : removeStr){
    		retStr = retStr.replace(target, "");
    	}
    	
    	return retStr;
    }
    
    public static String getVersionName(PackageManager pkgMgr){
    	// Looks up versionName for the package that contains the chaos class; if no installed
    	// package has that name, the result is null.
    	String versionName = null;
		try {
			versionName = pkgMgr.getPackageInfo(chaos.class.getPackage().getName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		return versionName;
    }
    
    public static String getBase64ImgPrefix(String fileName){
    	// Picks a data-URI prefix by a substring test on the lower-cased name, checking png, then
    	// gif, then jpg or jpeg. Any other name, including one without an extension, gets the jpg
    	// prefix.
    	String preFix;
    	if(fileName.toLowerCase().indexOf(".png") != -1){
			preFix = "data:image/png;base64,";
    	}else if(fileName.toLowerCase().indexOf(".gif") != -1){
			preFix = "data:image/gif;base64,";
    	}else if(fileName.toLowerCase().indexOf(".jpg") != -1 || fileName.toLowerCase().indexOf(".jpeg") != -1){
			preFix = "data:image/jpg;base64,";
    	}else{
			preFix = "data:image/jpg;base64,";
    	}
    	
    	return preFix;
    }
    
    public static String getBase64Str(InputStream inputStream){
    	// Buffers the whole stream in memory in 1000-byte reads, closes it, and Base64-encodes all
    	// the bytes at once. An IOException gives an empty string, because base64Str is set only
    	// after the stream has been read to the end.
    	String base64Str = "";
    	byte[] buffer = new byte[1000];
    	ByteArrayOutputStream bos = new ByteArrayOutputStream();
    	
    	try {
			while(true){
				int size = inputStream.read(buffer, 0, buffer.length);
				if(size == -1){
					break;
				}
				
				bos.write(buffer, 0, size);
			}
			inputStream.close();
			
			base64Str = Base64.encode(bos.toByteArray());
		} catch (IOException e) {
			e.printStackTrace();
		}
    	
    	return base64Str;
    }
    
    public static String getPublicIpAddress(){
    	// Queries a public IP-echo service over plain HTTP with a 5-second connection timeout and
    	// returns the first line of the body. A non-200 status or an I/O failure gives null. The
    	// call blocks on the network.
    	String retPublicIp = null;
    	try {
    		URI uri = new URI("http://icanhazip.com/");
    		HttpClient httpClient = new DefaultHttpClient();
    		httpClient.getParams().setParameter("http.connection.timeout", 5000);
    		HttpGet request = new HttpGet();
    		request.setURI(uri);
    		HttpResponse response = httpClient.execute(request);
    		int resCode = response.getStatusLine().getStatusCode();
    		Logger.d(TAG, "get public ip resCode:" + resCode);
    		if(resCode == 200) {
    			InputStreamReader isr = new InputStreamReader(response.getEntity().getContent());
    			BufferedReader br = new BufferedReader(isr);
    			retPublicIp = br.readLine();
    			Logger.d(TAG, "publicIp=" + retPublicIp);
    			
    			br.close();
    			isr.close();
    		}
    	} catch (URISyntaxException e) {
    		e.printStackTrace();
    	} catch (ClientProtocolException e) {
    		e.printStackTrace();
    	} catch (IOException e) {
    		e.printStackTrace();
    	}
    	
    	return retPublicIp;
    }
    
    public static String getHostName(int env) {
        // Env 0 and 4 through 8 select development hosts, 1 the staging host and 3
        // Consts.LOCAL_HOST. Env 2 and any other number, negatives included, get the last host.
        return (env == 0) ? "game-dev.example" :
                (4 == env) ? "game-dev2.example" :
                (5 == env) ? "game-dev3.example" :
                (6 == env) ? "game-dev4.example" :
                (7 == env) ? "game-dev5.example" :
                (8 == env) ? "game-dev6.example" :
                (1 == env) ? "game-staging.example" :
                (3 == env) ? Consts.LOCAL_HOST :
                (2 == env) ? "game.example" : "game.example";
    }
    
    public static String getPrivateIpAddress(Context context){
    	// Wi-Fi reports the IPv4 address as a little-endian int, so the lowest byte is the first
    	// octet: 0x0101A8C0 gives 192.168.1.1. Zero means there is no Wi-Fi address. A last octet
    	// of 128 or more makes the int negative, which also fails the 0 < test, so such an address
    	// takes the interface scan.
    	String address = null;
    	
    	//WIFI接続or3G
        WifiManager wifiManager=(WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo=wifiManager.getConnectionInfo();
        int ipAddress=wifiInfo.getIpAddress();
        if(0 < ipAddress){
    	 	address = ((ipAddress >> 0 & 0xFF) + "." + ((ipAddress >> 8 ) & 0xFF) + "." + 
                    ((ipAddress >> 16 ) & 0xFF) + "." + (ipAddress >> 24 & 0xFF));
    	  	Logger.d(TAG, "wifi address=" + address);
        } else {
    	 	try {
    	 		 // Scans every interface and returns the first non-loopback address made only of
    	 		 // digits, dots and U+00A5, which excludes IPv6 text with colons and hex letters.
    	 		 for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                     final NetworkInterface intf = en.nextElement();
                     for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                         final InetAddress inetAddress = enumIpAddr.nextElement();
                         address = inetAddress.getHostAddress().toString();
                         Logger.d(TAG, "3g address=" + address);
                         if(!inetAddress.isLoopbackAddress() && !"127.0.0.1".equals(address) && !"0.0.0.0".equals(address)){
                        	 if(address.matches("^[0-9\u00a5.]+$")) {
                        		 return address;
                        	 }
                         }
                     }
    	 	 }
    	 	} catch (final SocketException ex) {
    	 			ex.printStackTrace();
    	 	}
    	 	// Reached only when the scan found no acceptable address or threw; clears the last
    	 	// address examined so that it is not returned.
    	 	address = null;
        }
    	 
        return address;
    }
    
    /** 
	 * Androidユーザーを識別するデバイスIDを返します。<br> 
	 * @param context コンテキスト<br>
	 * @return デバイスID
	 */ 
	public static String getAndroidId(Context context) { 
		// Falls back to "0" both when Settings returns null and when the lookup throws, so the
		// result is never null.
		String androidId = "";
		try {
			androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			if (androidId == null) {
				androidId = "0"; 
			}
		} catch (Exception e) {
			androidId = "0";
		} 
		return androidId; 
	}
	
	public static String getAndroidDeviceCode(Context context){
		// Base64 of the UTF-8 name of the first account of type "com.google"; an empty string when
		// the device has no such account.
		String AndroidDeviceCode = "";
		AccountManager am = AccountManager.get(context);
		Account[] accounts = am.getAccountsByType("com.google");

		if (accounts.length > 0) {
		    try {
		        ByteArrayInputStream bais = new ByteArrayInputStream(accounts[0].name.getBytes("UTF-8"));
		        AndroidDeviceCode = Util.getBase64Str(bais);
		    } catch (UnsupportedEncodingException u) {
		        u.printStackTrace();
		    }
		}
		
		return AndroidDeviceCode;
	}
	
	public static void sendApiGetMethod(String url, String apiName){
		// GET with a 15-second connection timeout. The response body is not read, and the status
		// is only logged. The call blocks, so it belongs on a worker thread.
		if(apiName == null) {
			apiName = "";
		}
		
		try {
			Logger.d(TAG, apiName + " url:" + url);
			URI uri = new URI(url);
			HttpClient httpClient = new DefaultHttpClient();
			httpClient.getParams().setParameter("http.connection.timeout", 15000);
			HttpGet request = new HttpGet();
			request.setURI(uri);
			HttpResponse response = httpClient.execute(request);
			
			int resCode = response.getStatusLine().getStatusCode();
			Logger.d(TAG, apiName + " resCode:" + resCode);
			if(resCode == 200){
				Logger.d(TAG, apiName + " Success!");
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static ArrayList<PurchasePriceDto> getPurchasePriceList(){
		// Fetches a fixed JSON array of productId and price pairs and decodes the body with the
		// platform default charset. A non-200 status or a network failure gives null, "[]" gives
		// an empty list, and a malformed element gives a partial list, because the list is created
		// before the inner parse starts.
		HttpClient httpClient = new DefaultHttpClient();
		HttpGet request = new HttpGet("https://cdn.example/android/purchase/purchasePrice.json");
		ArrayList<PurchasePriceDto> returnVal = null;
		String value;
		
		try {
			HttpResponse response = httpClient.execute(request);
			int statusCode = response.getStatusLine().getStatusCode();
            if(200 == statusCode){
            	ByteArrayOutputStream o = new ByteArrayOutputStream();
            	response.getEntity().writeTo(o);
            	value = o.toString();
            	Logger.d(TAG, "purchase price json" + value);
            	if(value == null){return null;}
    			
            	if(!"".equals(value)) {
    				returnVal = new ArrayList<PurchasePriceDto>();
    				try {
    					JSONArray json = new JSONArray(value);
    					for (int i = 0; i < json.length(); i++) {
    						JSONObject jObj = (JSONObject) json.get(i);
    						PurchasePriceDto purchasePriceDto = new PurchasePriceDto();
    						purchasePriceDto.productId = jObj.getString("productId");
    						purchasePriceDto.price = jObj.getString("price");
    						returnVal.add(purchasePriceDto);
    					}
    				} catch (Exception e) {
    					Log.e(TAG, e.getMessage(), e);
    				}
                }
            }
    	} catch (UnknownHostException e) {
			Logger.d(TAG, e.getMessage(), e);
    	}catch (Exception e) {
    		Logger.d(TAG, e.getMessage(),e);
		} 
    	
    	return returnVal;
	}
	
	public static GrimoireResponseDto parseGrimoireResponseJson(String value) {
    	Logger.d("contents.info.json", value + "");
    	
    	// Null or empty input gives null. status, errorTitle, errorMessage and token are required;
    	// orderId and storeProductId are read only when status is 0 and set to null otherwise. The
    	// DTO is created before the first field read, so an object holding only status returns a
    	// DTO with status set and the later fields unassigned, not null.
    	GrimoireResponseDto responsValues = null;
		// JSONデータ の解析
		if(value != null && !"".equals(value)) {
			try {
				JSONObject jObj = new JSONObject(value);
				
				responsValues = new GrimoireResponseDto();
				responsValues.status = jObj.getInt("status");
				responsValues.errorTitle = jObj.getString("errorTitle");
				responsValues.errorMessage = jObj.getString("errorMessage");
				responsValues.token = jObj.getString("token");
				
				if(jObj.getInt("status") == 0){
					responsValues.orderId = jObj.getString("orderId");
					responsValues.storeProductId = jObj.getString("storeProductId");
				}else{
					responsValues.orderId = null;
					responsValues.storeProductId = null;
				}
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
		return responsValues;
    }
	
	public static void sendCaSpConnectIfTargetUrl(final Context context, final String url){
		Logger.d("sendCaSpConnectIfTargetUrl", "url:" + url);
		// Matches the URL against two string resources by substring, testing the registration one
		// first; resId stays 0 when neither matches. A thread is started in every case, but it
		// calls sendCaSpConnect only when resId is positive.
		int resId = 0;
		if(url.indexOf(context.getResources().getString(R.string.casp_con_cid_reg_id_url)) != -1){
			Logger.d("sendCaSpConnectIfTargetUrl", "reg id completed!");
			resId = R.integer.casp_con_cid_reg_id;
		}else if(url.indexOf(context.getResources().getString(R.string.casp_con_cid_tutorial_url)) != -1){
			Logger.d("sendCaSpConnectIfTargetUrl", "tutorial completed!");
			resId = R.integer.casp_con_cid_tutorial;
		}
		
		final int paramResId = resId;
		Thread t = new Thread(new Runnable(){
			public void run (){
				if(paramResId > 0){
					Util.sendCaSpConnect(context, paramResId);
				}
			}
		});
		t.start();
	}
	
	public static void sendCaSpConnect(Context context, int convResId) {
		// Delegates with an empty, insertion-ordered options map.
		Map<String, String> options = new LinkedHashMap<String, String>();
		sendCaSpConnect(context, convResId, options);
	}
	
	public static void sendCaSpConnect(Context context, int convResId, Map<String, String> options) {
		// Reads the stored uuid through UserDao, resolves convResId to its integer value and logs
		// both.
		UserDao userDao = new UserDao();
		String uuId = userDao.getUuid(context);
		int convId = context.getResources().getInteger(convResId);
		Logger.d(TAG, "sendCaSpConnect:" + uuId + " convId:" + convId);
	}
	
	public static void sendFacebookPublishInstall(final Context context) {
		// The new thread only reads the facebook_app_id string resource and logs it.
		Thread t = new Thread(new Runnable(){
			public void run (){
				String facebookAppId = context.getResources().getString(R.string.facebook_app_id);
				Logger.d(TAG, "facebookAppId:" + facebookAppId);  
			}
		});
		t.start();
	}
	
	public static void setLoadingImage(Context mContext, ImageView loadingImage){
		// Picks a file from the li folder on external storage, avoiding the index shown last time.
		// With 5 files and a clock value ending in 7, 7 % 5 = 2; if 2 was stored last, 3 is used
		// instead, and a repeat of the last index 4 wraps to 0. An empty folder makes the modulo
		// divide by zero, which the catch logs.
		try {
			//sd check
			if(isSDCardAvailable()) {
				String loadingImgDirStr = getSdcardPath() + "/download/legend-jp/info" + "/li";
				if(loadingImgDirStr != null && !loadingImgDirStr.equals("")) {
					File loadingImgDir = new File(loadingImgDirStr);
					File[] loadingImgArray = loadingImgDir.listFiles();
					
					if(loadingImgArray != null) {
						int fileIdx = (int)(System.currentTimeMillis() % loadingImgArray.length);
						
						SharedPreferences pref = mContext.getSharedPreferences("loading_image_setting", Context.MODE_PRIVATE);
						int lastLoadFileIdx = pref.getInt("last_load_file_idx", 0);
						if(fileIdx == lastLoadFileIdx) {
							if(fileIdx == loadingImgArray.length - 1) {
								fileIdx = 0;
							}else {
								fileIdx ++;
							}
						}
						
						loadingImage.setImageURI(Uri.fromFile(loadingImgArray[fileIdx]));
						
						// Stores the chosen index so that the next call can skip it; commit writes
						// synchronously.
						pref.edit().putInt("last_load_file_idx", fileIdx).commit();
					}
				}
			}
		}catch (Exception e) {
			Logger.e(TAG, "setLoadingImage error:", e);
		}
	}
	
	public static void clearApplicationData(File cache) {
		// Treats the parent of the given cache directory as the app data directory and recursively
		// deletes every entry in it except "lib".
		File appDir = new File(cache.getParent());
		if(appDir.exists()){
			String[] children = appDir.list();
			for(String s : children){
				if(!s.equals("lib")){
					deleteDir(new File(appDir, s));
					Logger.d(TAG, "**************** File /data/data/APP_PACKAGE/" + s +" DELETED *******************");
				}
			}
		}

	}
	
	// this snippet deletes files and directories recursively
	public static boolean deleteDir(File dir) {
	    // Children are deleted first because File.delete removes only empty directories. The first
	    // child that fails stops the walk and returns false, leaving the remaining entries in
	    // place.
	    if (dir != null && dir.isDirectory()) {
	        String[] children = dir.list();
	        for (int i = 0; i < children.length; i++) {
	            boolean success = deleteDir(new File(dir, children[i]));
	            if (!success) {
	                return false;
	            }
	        }
	    }
	    return dir.delete();
	}
	
	public static Date string2Date(String strdate) {
	    // Parses "yyyy/MM/dd HH:mm:ss" in the default time zone; unparseable text gives null.
	    SimpleDateFormat dateformat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	    Date date = null;
	    try {
	        date = new Date(dateformat.parse(strdate).getTime());
	    } catch (ParseException e) {
	        Log.d("時間のパースエラー", e.toString());
	    }
	    return date;
	}
	
	public static boolean isTopActivity(Context context) {
        // True when the package of the first foreground process equals this app's package name; an
        // exception gives false.
        boolean ret = false;

        try {
            ret = context.getPackageName().equals(
                    getTopActivityPkgName(context));
        } catch (Exception e) {
        }

        return ret;
    }

    // 最前面のプロセス名を取得(取得できない場合は空文字)
    private static String getTopActivityPkgName(Context context) {
        String ret = "";

        try {
        	ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        	List<ActivityManager.RunningAppProcessInfo> runningApp = activityManager.getRunningAppProcesses();
        	if(runningApp == null || runningApp.isEmpty()){
        		return ret;
        	}
        	
        	// The first process in the foreground gives its package. The result is "" when the
        	// list is null or empty, no process is in the foreground, or anything throws.
        	for (ActivityManager.RunningAppProcessInfo info : runningApp) {
        		if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
        			// A process can host several packages; only the first one in pkgList is used.
        			ret = info.pkgList[0];
        			break;
        		}
        	}
        	
        } catch (Exception e) {
        }

        return ret;
    }

    // スクリーンONかどうか
    public static boolean isScreenOn(Context context) {
        // Reads a flag from the "Cocos2dxPrefsFile" preferences instead of asking the system. It
        // defaults to true when the key has never been written, so it reflects whatever value was
        // last stored there.
        return context.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE).getBoolean("prefferences_key_screen_status", true);
    }

    // スクリーンロックかどうか
    public static boolean isScreenLock(Context context) {
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // True while the keyguard restricts input, that is, while the lock screen is shown.
        return km.inKeyguardRestrictedInputMode();
    }

    public static boolean isHomeScreen(Context context) {
        boolean ret = false;
        try {
            // Compares the foreground package with every app that handles ACTION_MAIN with
            // CATEGORY_HOME. An empty top package matches none of them, and any exception gives
            // false.
            String topPkgName = Util.getTopActivityPkgName(context);
            PackageManager pm = context.getPackageManager();
            Intent intent = new Intent().setAction(Intent.ACTION_MAIN).addCategory(
                    Intent.CATEGORY_HOME);
            List<ResolveInfo> homeAppList = pm.queryIntentActivities(intent, 0);
            Logger.d("Push", "topPkgName = " + topPkgName);
            
            for (ResolveInfo info : homeAppList) {
            	if (topPkgName.equals(info.activityInfo.packageName)) {
                    ret = true;
                    break;
                }
            }
            // true:home | false:non home
        } catch (Exception e) {
        }
        
        return ret;
    }
    
    public static boolean isHomeScreenGr(Context context) {
        boolean ret = false;
        try {
            // From Lollipop on this returns false at once. Earlier versions read the top activity
            // of the most recent task through getRunningTasks(1) and compare its package with the
            // home apps.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) return ret;
            ComponentName CN = ((ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(1).get(0).topActivity;
            Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_HOME);
            List<ResolveInfo> appList = context.getPackageManager().queryIntentActivities(mainIntent, 0);
            Logger.d("Push", "currentTask.getPackageName() = " + CN.getPackageName());

            // There is no break, so the loop always runs to the end, and any match leaves ret
            // true.
            for (int i = 0; i < appList.size(); i++) {
                ResolveInfo apl = appList.get(i);
                if (CN.getPackageName().equals(apl.activityInfo.packageName)) {
                    ret = true;
                }
            }
            // true:home | false:non home
        } catch (Exception e) {
        }

        return ret;
    }
}
