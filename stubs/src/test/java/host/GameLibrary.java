// Stand-in for the C++ game library (libgame): a Robolectric shadow of chaos's native methods.
// It answers with the local game server's URLs and JSON text of the request values, and records
// and prints each callback it gets. See README, "Stand-ins".
package host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.soltavex.grimoire.android.chaos;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

// chaos is an Activity, so its shadow extends ShadowActivity
@Implements(chaos.class)
public class GameLibrary extends ShadowActivity {
    /** The game server the library talks to; the host sets it. */
    public static String serverUrl = "http://127.0.0.1:8080";
    /** Each callback received, as "name(arguments)". */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    private static void record(String call) {
        calls.add(call);
        System.out.println("[game] " + call);
    }

    @Implementation
    protected static String getapiPath() {
        return serverUrl + "/api";
    }

    @Implementation
    protected static String getinitRequestParamObject() {
        return "{\"userId\":\"" + chaos.s_userId + "\",\"os\":\"android\"}";
    }

    @Implementation
    protected static String getapiPathToBilling() {
        return serverUrl + "/api/billing";
    }

    @Implementation
    protected static String getinitRequestParamObjectToBilling(String signature, String signedData,
                                                                String orderId, String productId) {
        return "{\"signature\":\"" + signature + "\",\"signedData\":\"" + signedData
                + "\",\"orderId\":\"" + orderId + "\",\"productId\":\"" + productId + "\"}";
    }

    @Implementation
    protected static void WebViewLoadURLHandler(String url) {
        record("WebViewLoadURLHandler(" + url + ")");
    }

    @Implementation
    protected static void webViewNetWorkError() {
        record("webViewNetWorkError()");
    }

    @Implementation
    protected static void WebViewSceneLoadURLHandler(String url) {
        record("WebViewSceneLoadURLHandler(" + url + ")");
    }

    @Implementation
    protected static void didFinishWebViewSceneLoad() {
        record("didFinishWebViewSceneLoad()");
    }

    @Implementation
    protected static void loaderSceneRemove() {
        record("loaderSceneRemove()");
    }

    @Implementation
    protected static void paymentCompletion(String productId) {
        record("paymentCompletion(" + productId + ")");
    }

    @Implementation
    protected static void downloadEnded() {
        record("downloadEnded()");
    }

    @Implementation
    protected static void downloadSuccess(int totalByte, String url) {
        record("downloadSuccess(" + totalByte + ", " + url + ")");
    }
}
