/*
 * Robolectric tests of the chaos activity launched through GameHost: its content view, its two web
 * views and its purchase confirmation dialog. Web view behaviour is checked by calling the
 * installed WebViewClient and WebChromeClient directly and then reading GameLibrary.calls, which
 * lists the game callbacks in the order they were made. chaos keeps its views and dialogs in
 * static fields, so each test launches a new activity and clears the recorded calls first.
 */
package jp.co.soltavex.grimoire.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import host.GameHost;
import host.GameLibrary;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ChaosTest {
    private Application app;
    private Activity activity;

    @Before
    public void launch() throws Exception {
        GameLibrary.calls.clear();
        app = RuntimeEnvironment.getApplication();
        activity = GameHost.launch(app);
    }

    /** Clicks a dialog button; the dialog hands the click on through the main looper. */
    static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launcherStartsChaosWithItsContentView() {
        // chaos.actInstance must be the launched activity itself, since other tests reach the
        // activity through that static field.
        assertTrue(activity instanceof chaos);
        assertSame(activity, chaos.actInstance);
        // The content view is expected as the first child of android.R.id.content and to be empty
        // until a web view is shown.
        assertSame(chaos.mContentView, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        assertEquals(0, chaos.mContentView.getChildCount());
        // Compared with zero tolerance, so any change to how aspectRate is derived, or to the test
        // display, fails here.
        assertEquals(1.5f, chaos.aspectRate, 0f);
    }

    @Test
    public void displayWebViewShowsAndLoadsThePage() {
        // The fourth argument is checked below as the layout width, 320 here.
        chaos.displayWebView("http://127.0.0.1/top", 0, 0, 320, 480);

        assertEquals(1, chaos.mContentView.getChildCount());
        assertSame(chaos.m_webView, chaos.mContentView.getChildAt(0));
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) chaos.m_webView.getLayoutParams();
        assertEquals(320, params.width);
        assertEquals("http://127.0.0.1/top", shadowOf(chaos.m_webView).getLastLoadedUrl());
    }

    @Test
    public void webViewAnswersThePageAndPassesActionsToTheGame() {
        chaos.s_userId = "u1";
        chaos.displayWebView("http://127.0.0.1/top", 0, 0, 320, 480);
        WebView view = chaos.m_webView;
        WebViewClient client = shadowOf(view).getWebViewClient();

        // action: URLs are intercepted; initRequestParams is answered by loading a javascript: URL
        // holding the server's /api root and a JSON object, e.g. user u1 gives
        // {"userId":"u1","os":"android"}.
        assertTrue(client.shouldOverrideUrlLoading(view, "action:initRequestParams"));
        assertEquals("javascript:initRequestParamsCallback('" + GameLibrary.serverUrl + "/api',"
                + "{\"userId\":\"u1\",\"os\":\"android\"})", shadowOf(view).getLastLoadedUrl());
        // Other action: URLs also return true and are forwarded to the game as
        // WebViewLoadURLHandler.
        assertTrue(client.shouldOverrideUrlLoading(view, "action:announceRead/12"));
        // Plain http URLs return false, so the web view loads them itself.
        assertFalse(client.shouldOverrideUrlLoading(view, "http://127.0.0.1/next"));
        client.onReceivedError(view, -2, "host lookup", "http://127.0.0.1/next");
        // initRequestParams is answered in the page and is absent from calls; only the forwarded
        // action and the network error appear.
        assertEquals("[WebViewLoadURLHandler(action:announceRead/12), webViewNetWorkError()]",
                GameLibrary.calls.toString());
    }

    @Test
    public void webViewCancelsSslErrorsAndShowsJavaScriptAlerts() {
        chaos.displayWebView("http://127.0.0.1/top", 0, 0, 320, 480);
        // A one-element array lets the anonymous handler set a flag that the test can read
        // afterwards.
        final boolean[] cancelled = {false};
        // The SslError is null, so the client's cancel path cannot depend on what the error holds.
        shadowOf(chaos.m_webView).getWebViewClient().onReceivedSslError(chaos.m_webView, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, null);
        assertTrue(cancelled[0]);

        // Returning true marks the alert as handled; its text is expected in the newest
        // AlertDialog.
        assertTrue(shadowOf(chaos.m_webView).getWebChromeClient().onJsAlert(chaos.m_webView, "http://127.0.0.1/top",
                "hello", new JsResult(result -> { })));
        assertEquals("hello", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void webViewSceneIsReparentedLoadedAndReportsItsLoad() {
        // Shown twice with the same frame; afterwards the content view still has exactly one
        // child, the scene view, and the second URL was the last one loaded.
        chaos.displayWebViewScene("http://127.0.0.1/scene", 0, 40, 320, 400);
        chaos.displayWebViewScene("http://127.0.0.1/scene2", 0, 40, 320, 400);

        assertEquals(1, chaos.mContentView.getChildCount());
        assertSame(chaos.m_webViewScene, chaos.mContentView.getChildAt(0));
        assertEquals("http://127.0.0.1/scene2", shadowOf(chaos.m_webViewScene).getLastLoadedUrl());
        WebViewClient client = shadowOf(chaos.m_webViewScene).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(chaos.m_webViewScene, "action:playSE/button/1"));
        // Finishing a page is reported as didFinishWebViewSceneLoad, after the forwarded action in
        // calls.
        client.onPageFinished(chaos.m_webViewScene, "http://127.0.0.1/scene2");
        assertEquals("[WebViewSceneLoadURLHandler(action:playSE/button/1), didFinishWebViewSceneLoad()]",
                GameLibrary.calls.toString());
    }

    @Test
    public void webViewSceneHasNoScriptBridgeBeforeAndroid42() {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is lowered to Jelly Bean (API 16) only around the call and restored in finally,
        // so later tests see the real value.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.JELLY_BEAN);
        try {
            chaos.displayWebViewScene("http://127.0.0.1/scene", 0, 40, 320, 400);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // Below Android 4.2 no JavaScript interface named "android" is added to the scene view.
        assertNull(shadowOf(chaos.m_webViewScene).getJavascriptInterface("android"));
    }

    @Test
    public void purchaseDialogCancelRemovesTheLoader() {
        // The arguments are the product ID, the user ID and the project product ID whose payload
        // OK records.
        chaos.showKakinAlertDialog("gold_100", "u1", 7);

        AlertDialog dialog = chaos.kakinAlertDialog;
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.dialog_msg_info_purchase), shadowOf(dialog).getMessage());
        assertEquals("u1", chaos.s_userId);
        // Cancel is expected to remove the loader scene and make no other game call.
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("[loaderSceneRemove()]", GameLibrary.calls.toString());
    }

    @Test
    public void purchaseDialogOkWithoutBillingShowsNotSupported() {
        // Billing setup fails, so pressing OK cannot reach the store.
        shadowOf(app).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        InappPurchase.init(activity);
        // DevPayLoad_List is static; clearing it makes the exact "[7]" check independent of
        // earlier tests.
        chaos.DevPayLoad_List.clear();
        chaos.showKakinAlertDialog("gold_100", "u1", 7);

        click(chaos.kakinAlertDialog, DialogInterface.BUTTON_POSITIVE);

        // The payload is recorded even though billing is unavailable, followed by the
        // not-supported message.
        assertEquals("[7]", chaos.DevPayLoad_List.toString());
        assertTrue(chaos.alertDialog.isShowing());
        assertEquals(app.getString(R.string.dialog_msg_billing_no_suport), shadowOf(chaos.alertDialog).getMessage());
    }
}
