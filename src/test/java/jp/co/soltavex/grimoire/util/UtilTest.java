/*
 * Covers the static helpers in Util and the small encryption classes beside it under Robolectric.
 * The areas tested are name mapping for sounds and actions, JSON parsing into the app's DTOs, URL
 * building and environment checks from ApplicationData's settings map, and local file and
 * preference clearing. Also tested are HTTP and HTTPS downloads against a local GameServer, device
 * and screen state through system-service shadows, hashing and AES round trips, the rotating
 * loading image, date formatting and the registration conversion call. Several checks read the
 * "Util" log tag through the logged helper instead of a return value. Tests that change
 * process-wide state, such as the default socket factory or the time zone, restore it in a finally
 * block.
 */
package jp.co.soltavex.grimoire.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.widget.ImageView;

import host.GameHost;
import host.GameServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Key;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import jp.co.soltavex.grimoire.android.BgmDataDto;
import jp.co.soltavex.grimoire.android.GrimoireResponseDto;
import jp.co.soltavex.grimoire.android.ImageDataDto;
import jp.co.soltavex.grimoire.android.TerminalDto;
import jp.co.soltavex.grimoire.android.helper.DBHelper;
import jp.co.soltavex.grimoire.appdata.ApplicationData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Looks for an exact message under the "Util" log tag; a match anywhere among that tag's
     * entries counts.
     */
    private static boolean logged(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Util")) {
            if (item.msg.equals(message)) return true;
        }
        return false;
    }

    @Test
    public void soundBgmAndActionNames() {
        // Some logical names map to numbered music files, such as "theme" to music_006, while
        // others pass through unchanged. Slashes become underscores, so "event/bgm/2" gives
        // "event_bgm_2".
        assertEquals("music_006", Util.getBgmFileName("theme"));
        assertEquals("jingle_levelup", Util.getBgmFileName("jingle_levelup"));
        assertEquals("music_003", Util.getBgmFileName("bossbattle"));
        assertEquals("event_bgm_2", Util.getBgmFileName("event/bgm/2"));
        assertEquals("button_1", Util.getSoundFileName("button/1"));
        assertEquals("anime_gacha_1101", Util.getSoundFileName("anime_gacha/1101"));
        // Effect numbers are remapped, not just reformatted: 3000 gives effect_1300 and 5100 gives
        // effect_5000. Of these, only effect_1300 counts as a local resource.
        assertEquals("effect_1300", Util.getSoundFileName("effect/3000"));
        assertEquals("effect_5000", Util.getSoundFileName("effect/5100"));
        assertTrue(Util.isLocalResouce(Util.getSoundFileName("effect/3000")));
        assertFalse(Util.isLocalResouce("effect_5000"));

        // For sounds played from documents, a trailing -1 drops the number and any other number is
        // appended after an underscore. A BGM from documents keeps only its name, and an unknown
        // action gives null.
        assertEquals("quest", Util.getFileNameFromAction("action:playSEInDocuments/quest/-1"));
        assertEquals("quest_2", Util.getFileNameFromAction("action:playSEInDocuments/quest/2"));
        assertEquals("theme", Util.getFileNameFromAction("action:playBGMInDocuments/theme/0"));
        assertEquals("button_1", Util.getFileNameFromAction("action:playSE/button/1"));
        assertEquals("music_001", Util.getFileNameFromAction("action:playBGM/music_001"));
        assertNull(Util.getFileNameFromAction("action:other/1"));
        // The action name is the text between "action:" and the slash, or empty when there is no
        // slash. The parameter is the rest of the string, including its leading slash, or empty.
        assertEquals("announceRead", Util.getActionName("action:announceRead/12"));
        assertEquals("", Util.getActionName("action:other"));
        assertEquals("/12", Util.getActionParan("action:announceRead/12"));
        assertEquals("", Util.getActionParan("action:authTwitter"));
    }

    @Test
    public void contentJsonIsParsedAndBadJsonGivesNoItems() {
        // One array shape serves both the BGM and the image parsers.
        String item = "[{\"filePath\":\"cdn/bgm\",\"dataName\":\"music_001.mp3\",\"md5\":\"ab12\",\"urlScheme\":\"https\"}]";
        ArrayList<BgmDataDto> bgm = Util.parseBgmJson(item);
        assertEquals("music_001.mp3", bgm.get(0).dataName);
        assertEquals("https", bgm.get(0).urlScheme);
        ImageDataDto image = Util.parseImgJson(item).get(0);
        // The image URL is built as scheme, "://", filePath, "/" and dataName.
        assertEquals("https://cdn/bgm/music_001.mp3", image.getFileUrl());
        TerminalDto terminal = Util.parseTerminalJson("[{\"device\":\"hammerhead\",\"model\":\"Nexus 5\"}]").get(0);
        assertEquals("Nexus 5", terminal.modelName);
        // Truncated JSON gives an empty list from the BGM parser, while the image parser given an
        // empty string returns null.
        assertTrue(Util.parseBgmJson("[{\"filePath\":").isEmpty());
        assertNull(Util.parseImgJson(""));

        GrimoireResponseDto ok = Util.parseGrimoireResponseJson("{\"status\":0,\"errorTitle\":\"\",\"errorMessage\":\"\","
                + "\"token\":\"t\",\"orderId\":\"GPA.1\",\"storeProductId\":\"gold_100\"}");
        assertEquals("GPA.1", ok.orderId);
        GrimoireResponseDto error = Util.parseGrimoireResponseJson("{\"status\":3,\"errorTitle\":\"E\","
                + "\"errorMessage\":\"M\",\"token\":\"t\",\"orderId\":\"GPA.1\"}");
        assertEquals(3, error.status);
        // A non-zero status yields no orderId, even though the JSON carries one.
        assertNull(error.orderId);
        assertNull(Util.parseGrimoireResponseJson("not json"));

        // getResultJson returns status as a string, and null when the key is absent or the input
        // is null.
        assertEquals("0", Util.getResultJson("{\"status\":\"0\"}"));
        assertNull(Util.getResultJson("{\"code\":1}"));
        assertNull(Util.getResultJson(null));
    }

    @Test
    public void gameUrlsAndEnvironment() {
        String lang = Locale.getDefault().getLanguage();
        // The language segment comes from the default locale, so the expected URL is built from it
        // rather than fixed.
        assertEquals("http://localhost/game/userid/top/u1/k1/1.0/" + lang, Util.getAccessUrl("u1", "1.0", "xx", "k1", 3, app));
        assertEquals("https://game.example/game/kakin/complete/u1/k1/1.0/" + lang,
                Util.getPurcaseEndUrl("u1", "1.0", "xx", "k1", 2, "dev"));
        // The host depends on the numeric argument: 1 and 42 give different hosts.
        assertEquals("game-staging.example", Util.getHostName(1));
        assertEquals("game.example", Util.getHostName(42));

        ApplicationData data = (ApplicationData) app;
        // The app's default map does not count as the real environment. An empty map does count as
        // real until the develop value is set under the environment key, which also makes
        // getEnvironment return "0".
        assertFalse(Util.isRealEnvironment(data.getAppDataMap()));
        HashMap<String, String> settings = new HashMap<String, String>();
        data.setAppDataMap(settings);
        assertTrue(Util.isRealEnvironment(data.getAppDataMap()));
        settings.put(ApplicationData.TAG_NAME_ENVIRONMENT, ApplicationData.VALUE_ENVIRONMENT_DEVELOP);
        assertFalse(Util.isRealEnvironment(data.getAppDataMap()));
        assertEquals("0", Util.getEnvironment(data.getAppDataMap()));
    }

    @Test
    public void localFiles() throws Exception {
        Util.writeFile(app, "line1\nline2", "setting.txt");
        // readFile joins lines with no separator, and a missing file reads as an empty string.
        assertEquals("line1line2", Util.readFile(app, "setting.txt"));
        assertEquals("", Util.readFile(app, "missing.txt"));

        File dir = new File(app.getFilesDir(), "download/info");
        assertTrue(Util.isMkdir(dir.getPath()));
        File file = new File(dir, "a.png");
        Files.write(file.toPath(), new byte[]{1});
        assertTrue(Util.isSameFileNameExist(file.getPath()));
        // isSameFileNameExist is true for a file and false for a directory.
        assertFalse(Util.isSameFileNameExist(dir.getPath()));
        // deleteSdFile leaves a directory in place and removes a plain file.
        Util.deleteSdFile(dir.getPath());
        assertTrue(dir.exists());
        Util.deleteSdFile(file.getPath());
        assertFalse(file.exists());
        // A file is written back first, so deleteDir has to remove a non-empty tree.
        Files.write(file.toPath(), new byte[]{1});
        assertTrue(Util.deleteDir(new File(app.getFilesDir(), "download")));
        assertFalse(dir.exists());

        File cache = app.getCacheDir();
        // These folders sit beside the cache dir: clearApplicationData removes shared_prefs and
        // the cache itself but keeps lib.
        new File(cache.getParentFile(), "lib").mkdirs();
        new File(cache.getParentFile(), "shared_prefs").mkdirs();
        Util.clearApplicationData(cache);
        assertTrue(new File(cache.getParentFile(), "lib").exists());
        assertFalse(new File(cache.getParentFile(), "shared_prefs").exists());
        assertFalse(cache.exists());

        app.getSharedPreferences("legend_contents", Context.MODE_PRIVATE).edit().putString("a", "1").commit();
        Util.deletePrefKeys(app);
        assertTrue(app.getSharedPreferences("legend_contents", Context.MODE_PRIVATE).getAll().isEmpty());
    }

    /** A TLS context whose key and only trusted certificate are one made here for 127.0.0.1. */
    private SSLContext localTls() throws Exception {
        File store = new File(app.getFilesDir(), "local.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", store.getPath(), "-storepass", "secret", "-keyalg", "RSA", "-dname", "CN=127.0.0.1",
                "-ext", "san=ip:127.0.0.1").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keys.load(in, "secret".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "secret".toCharArray());
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        // A null SecureRandom makes the context use its default source of randomness.
        tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        return tls;
    }

    /**
     * With Conscrypt off, TLS runs on the JVM's own provider, the same one that built the context
     * in localTls.
     */
    @Test
    @ConscryptMode(ConscryptMode.Mode.OFF)
    public void httpDownloadsAndApiCalls() throws Exception {
        File served = new File(app.getFilesDir(), "served");
        served.mkdirs();
        Files.write(new File(served, "info.json").toPath(), "[]".getBytes(StandardCharsets.UTF_8));
        // Android's https scheme takes the device's default socket factory once, for the first client made.
        SSLContext tls = localTls();
        // The previous default factory is kept so the finally block can restore it for later
        // tests.
        SSLSocketFactory deviceDefault = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        GameServer server = new GameServer(served);
        GameServer https = new GameServer(served, tls);
        try {
            File target = new File(app.getFilesDir(), "info.json");
            // Both the plain and the TLS server must deliver the same file. Each pass deletes the
            // target first, so a stale copy cannot pass the read-back check.
            for (GameServer each : new GameServer[]{server, https}) {
                target.delete();
                assertTrue(Util.downloadContents(each.url() + "/files/info.json", target.getPath()));
                assertEquals("[]", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
                // A path the server does not have makes downloadContents return false.
                assertFalse(Util.downloadContents(each.url() + "/files/none.json", target.getPath()));
            }

            // The outcome of sendApiGetMethod is read from the Util log: a success line for the
            // existing file and a resCode:404 line for the missing one.
            Util.sendApiGetMethod(server.url() + "/files/info.json", "info");
            assertTrue(logged("info Success!"));
            Util.sendApiGetMethod(server.url() + "/files/none.json", "none");
            assertTrue(logged("none resCode:404"));
            assertFalse(logged("none Success!"));
        } finally {
            server.stop();
            https.stop();
            HttpsURLConnection.setDefaultSSLSocketFactory(deviceDefault);
        }
    }

    @Test
    public void deviceAndScreenState() throws Exception {
        assertNotNull(Util.getAndroidId(app));
        assertEquals("1.0", Util.getVersionName(app.getPackageManager()));
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // The shadowed connection info supplies the address that getPrivateIpAddress reports.
        shadowOf(wifi.getConnectionInfo()).setInetAddress(InetAddress.getByName("192.168.0.1"));
        assertEquals("192.168.0.1", Util.getPrivateIpAddress(app));

        // isScreenOn reads the screen flag in that preferences file; it reports true until the
        // flag is set to false.
        assertTrue(Util.isScreenOn(app));
        app.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE).edit()
                .putBoolean("prefferences_key_screen_status", false).commit();
        assertFalse(Util.isScreenOn(app));
        assertFalse(Util.isScreenLock(app));
        // Restricted input mode on the keyguard shadow is what makes isScreenLock return true.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
        assertTrue(Util.isScreenLock(app));
        assertTrue(Util.isTopActivity(app));

        // the game's own process, in front, comes after another app's
        ActivityManager.RunningAppProcessInfo other = new ActivityManager.RunningAppProcessInfo(
                "com.example.other", 2, new String[] {"com.example.other"});
        // The other app is only cached, so the game's entry is the one marked foreground.
        other.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        ActivityManager.RunningAppProcessInfo game = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName() + ":game", 1, new String[] {app.getPackageName()});
        game.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(other, game));
        assertTrue(Util.isTopActivity(app));
    }

    @Test
    public void encodingAndHashes() throws Exception {
        // crypt returns 32 lowercase hex digits for "abc"; an empty array is rejected with
        // IllegalArgumentException.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Util.crypt("abc".getBytes(StandardCharsets.UTF_8)));
        try {
            Util.crypt(new byte[0]);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        // getBase64Str encodes the whole stream, so "abc" gives "YWJj".
        assertEquals("YWJj", Util.getBase64Str(new ByteArrayInputStream("abc".getBytes(StandardCharsets.UTF_8))));
        // The extension check ignores case: "a.PNG" gets the png prefix, and "a.webp" falls back
        // to the jpg prefix.
        assertEquals("data:image/png;base64,", Util.getBase64ImgPrefix("a.PNG"));
        assertEquals("data:image/gif;base64,", Util.getBase64ImgPrefix("a.gif"));
        assertEquals("data:image/jpg;base64,", Util.getBase64ImgPrefix("a.webp"));
        assertEquals("card_01", Util.removeImgExtension("card_01.JPG"));
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", Encrypter.getHash("abc", "SHA-256"));
        // createEncryptKey appends a constant suffix to its argument and hashes the result with
        // SHA-256, the same as Encrypter.getHash.
        assertEquals(Encrypter.getHash("udidYOUR_AUTH_KEY", "SHA-256"), ParamCheckUtils.createEncryptKey("udid"));

        Key key = InappPurchaseEncrypter.makeRandomKey();
        String encrypted = InappPurchaseEncrypter.getAESEncodeString("{\"orderId\":\"GPA.1\"}", key);
        // The ciphertext is URL-safe Base64 without line wrapping, so it is decoded with those
        // same flags before decryption.
        byte[] bytes = android.util.Base64.decode(encrypted, android.util.Base64.NO_WRAP | android.util.Base64.URL_SAFE);
        // The IV is the class's static field, used by both encryption and decryption.
        byte[] iv = InappPurchaseEncrypter.iv;
        assertEquals("{\"orderId\":\"GPA.1\"}", InappPurchaseEncrypter.getAESDecodeString(bytes, key.getEncoded(), iv));
        // A 5-byte key is not a valid AES key length, and decryption returns null instead of
        // throwing.
        assertNull(InappPurchaseEncrypter.getAESDecodeString(bytes, new byte[5], iv));
    }

    @Test
    public void loadingImageNeverRepeatsTheLastOne() throws Exception {
        // External storage is reported as mounted before the images are placed under the SD card
        // path.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File images = new File(Util.getSdcardPath() + "/download/legend-jp/info/li");
        images.mkdirs();
        Files.write(new File(images, "1.png").toPath(), new byte[]{1});
        Files.write(new File(images, "2.png").toPath(), new byte[]{2});
        final ArrayList<Uri> shown = new ArrayList<Uri>();
        // The view records each URI instead of loading it, so the test can compare the chosen
        // files.
        ImageView view = new ImageView(app) {
            @Override
            public void setImageURI(Uri uri) {
                shown.add(uri);
            }
        };

        Util.setLoadingImage(app, view);
        // With two images and two calls, both files must be shown, since the last index is not
        // picked twice in a row.
        Util.setLoadingImage(app, view);

        assertEquals(2, shown.size());
        assertFalse(shown.get(0).equals(shown.get(1)));
        // The stored last_load_file_idx indexes the folder listing and must point at the file
        // shown last.
        assertEquals(shown.get(1).getLastPathSegment(), images.list()[app.getSharedPreferences(
                "loading_image_setting", Context.MODE_PRIVATE).getInt("last_load_file_idx", -1)]);
    }

    @Test
    public void dates() {
        TimeZone zone = TimeZone.getDefault();
        // UTC makes the formatted times independent of the machine's zone; the old default is
        // restored in finally.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            // ((24 + 3) * 60 + 4) * 60000 + 5000 ms is 1 day, 3 h, 4 min and 5 s after the epoch,
            // which formats as 1970.01.02.03.04.05.
            assertEquals("1970.01.02.03.04.05", Util.getDotSeparateTime(((24 + 3) * 60 + 4) * 60000L + 5000));
            Calendar date = Calendar.getInstance();
            date.setTime(Util.string2Date("2026/12/17 10:20:30"));
            assertEquals(17, date.get(Calendar.DAY_OF_MONTH));
            assertEquals(20, date.get(Calendar.MINUTE));
            // Only the slash-and-colon form parses; a dashed date gives null.
            assertNull(Util.string2Date("2026-12-17"));
            // getDateStr yields exactly 17 digits and nothing else.
            assertTrue(Util.getDateStr().matches("\\d{17}"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void registrationUrlSendsTheConversion() throws Exception {
        DBHelper helper = new DBHelper(app, true);
        // The stored uuid is the value the conversion call reports in its log line.
        helper.db.execSQL("INSERT INTO uuid_table (uuid) VALUES (?)", new Object[]{"3f2a"});
        helper.cleanup();

        // Only the registration-complete path triggers the call; the top page sends nothing, so
        // exactly one conversion log line appears.
        Util.sendCaSpConnectIfTargetUrl(app, "https://game.example/game/top");
        Util.sendCaSpConnectIfTargetUrl(app, "https://game.example/game/regist/complete/1");

        // The conversion is logged later, so GameHost.idleUntil waits for the line carrying the
        // uuid and id 1.
        GameHost.idleUntil(() -> logged("sendCaSpConnect:3f2a convId:1"));
        assertEquals(1, ShadowLog.getLogsForTag("Util").stream().filter(log -> log.msg.startsWith("sendCaSpConnect:")).count());
    }
}
