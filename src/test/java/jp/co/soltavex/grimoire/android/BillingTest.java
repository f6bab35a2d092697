/*
 * Robolectric tests of the in-app billing flow, run against a local GameServer and a fake
 * PlayStore and Market registered with the host. Each test starts a fresh server, drives
 * InappPurchase through start-up, the purchase dialog and the store's activity result, and then
 * checks the recorded GameLibrary calls, the store's owned items and the SharedPreferences keys
 * that hold a pending purchase. Purchase JSON is signed with a key pair made once per class whose
 * public half is handed to InappPurchase, so a signature over other text is expected to be
 * rejected.
 */
package jp.co.soltavex.grimoire.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.Base64;

import host.GameHost;
import host.GameLibrary;
import host.GameServer;
import host.Market;
import host.PlayStore;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import jp.co.soltavex.grimoire.util.InappPurchaseEncrypter;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /** The test's own key stands in for the app's key. */
    private static KeyPair keys;

    private Application app;
    private GameServer server;
    private PlayStore store;
    private SharedPreferences prefs;

    @BeforeClass
    public static void makeKeys() throws Exception {
        // Generated once in @BeforeClass, so every test signs with the key that startBilling
        // installs.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        keys = generator.generateKeyPair();
    }

    @Before
    public void startServices() throws Exception {
        // GameLibrary.calls is static and records game callbacks as strings; it is cleared first,
        // or the exact-content assertions would also see calls from earlier tests.
        GameLibrary.calls.clear();
        app = RuntimeEnvironment.getApplication();
        server = new GameServer(app.getFilesDir());
        // Points the game library at this run's server, so server verification reaches the
        // GameServer started just above.
        GameLibrary.serverUrl = server.url();
        store = new PlayStore(app);
        GameHost.registerStores(app, store, new Market());
        // The billing code's preferences file; tests seed it with a pending set or read back
        // code1, code2, code5 and code-clear.
        prefs = app.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    static String sign(String data) throws Exception {
        // Signs the UTF-8 bytes with SHA1withRSA and returns unwrapped Base64, the form buy passes
        // as INAPP_DATA_SIGNATURE.
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(keys.getPrivate());
        signature.update(data.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
    }

    static String purchase(String orderId, String productId) {
        // The token is derived from the order ID, so purchase("GPA.1", "gold_100") carries
        // purchaseToken "token-GPA.1"; an empty orderId yields a purchase the server is expected
        // to refuse.
        return "{\"orderId\":\"" + orderId + "\",\"productId\":\"" + productId
                + "\",\"purchaseState\":0,\"purchaseToken\":\"token-" + orderId + "\"}";
    }

    /** The C++ side's start-up calls, then the setup and the inventory query run. */
    private chaos startBilling() throws Exception {
        chaos activity = (chaos) GameHost.launch(app);
        // The public key goes in as unwrapped Base64 of its standard encoding, the pair of the
        // private key used by sign.
        InappPurchase.SetEncodePublicKey(Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));
        InappPurchase.SetProductID("gold_100");
        InappPurchase.CreateInventoryListener();
        InappPurchase.init(activity);
        return activity;
    }

    /** OK in the purchase dialog; the store then answers with its result. */
    private void buy(chaos activity, int resultCode, String data, String signature) {
        chaos.showKakinAlertDialog("gold_100", "u1", 7);
        // Pressing OK launches the store's purchase intent, which the activity shadow records as
        // an IntentSenderRequest.
        ChaosTest.click(chaos.kakinAlertDialog, DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        // The result is sent back with the request code the billing code chose, so a change to
        // that code must be mirrored here.
        assertEquals(1002, request.requestCode);
        // RESPONSE_CODE is always 0 here, so only the activity result code, the data and the
        // signature differ between tests.
        Intent result = new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", signature);
        activity.onActivityResult(request.requestCode, resultCode, result);
    }

    private static void idle() {
        // Runs only the tasks already queued on the main looper; it does not wait for background
        // work.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void setupWithNothingOwnedLetsTheGameStart() throws Exception {
        startBilling();
        // Setup ends asynchronously, so the test waits for the callback before checking that it
        // was the only call.
        GameHost.idleUntil(() -> GameLibrary.calls.contains("loaderSceneRemove()"));
        assertEquals("[loaderSceneRemove()]", GameLibrary.calls.toString());
    }

    @Test
    public void setupReplaysAnOwnedProductToTheServer() throws Exception {
        String data = purchase("GPA.1", "gold_100");
        // Owned before start-up, so the inventory query finds it and replays it to the server.
        store.own(data, sign(data));
        startBilling();

        GameHost.idleUntil(() -> GameLibrary.calls.contains("paymentCompletion(gold_100)"));
        // Consumption and the code-clear flag are awaited separately, as they need not be done
        // when paymentCompletion is recorded.
        GameHost.idleUntil(() -> store.ownedCount() == 0 && prefs.getBoolean("code-clear", false));
        assertTrue(InappPurchase.getIsRetryReflectionAPI());
        assertFalse(prefs.contains("code1"));
        assertEquals("[paymentCompletion(gold_100)]", GameLibrary.calls.toString());
    }

    @Test
    public void setupIgnoresAnOwnedProductWithABadSignature() throws Exception {
        // The signature covers other text, so the owned item is expected to stay unconsumed and
        // nothing is saved.
        store.own(purchase("GPA.1", "gold_100"), sign("other data"));
        startBilling();

        GameHost.idleUntil(() -> GameLibrary.calls.contains("loaderSceneRemove()"));
        assertEquals(1, store.ownedCount());
        assertFalse(prefs.contains("code1"));
    }

    @Test
    public void setupFailsWhenTheStoreCannotBeBound() throws Exception {
        // Makes binding to the billing service fail during init.
        shadowOf(app).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        startBilling();
        // This path has no callback to wait for, so the test sleeps, drains the main looper once
        // and expects no game call at all.
        Thread.sleep(200);
        idle();
        assertTrue(GameLibrary.calls.isEmpty());
    }

    @Test
    public void purchaseIsSavedConsumedVerifiedAndGranted() throws Exception {
        chaos activity = startBilling();
        GameHost.idleUntil(() -> GameLibrary.calls.contains("loaderSceneRemove()"));
        String data = purchase("GPA.2", "gold_100");
        // Owned before buying so that the store has an item to consume after the grant.
        store.own(data, sign(data));

        buy(activity, Activity.RESULT_OK, data, sign(data));

        GameHost.idleUntil(() -> GameLibrary.calls.contains("paymentCompletion(gold_100)"));
        GameHost.idleUntil(() -> store.ownedCount() == 0 && prefs.getBoolean("code-clear", false));
        assertFalse(prefs.contains("code1"));
    }

    @Test
    public void purchaseNotConfirmedByTheServerShowsTheDialogAndKeepsTheSet() throws Exception {
        chaos activity = startBilling();
        GameHost.idleUntil(() -> GameLibrary.calls.contains("loaderSceneRemove()"));
        // Empty orderId: the test expects the error dialog, no grant, code-clear left false and
        // the saved set still readable.
        String data = purchase("", "gold_100");

        buy(activity, Activity.RESULT_OK, data, sign(data));

        GameHost.idleUntil(() -> chaos.alertDialog != null && chaos.alertDialog.isShowing()
                && app.getString(R.string.dialog_msg_billing_Ailments_param).equals(shadowOf(chaos.alertDialog).getMessage()));
        assertFalse(GameLibrary.calls.contains("paymentCompletion(gold_100)"));
        assertFalse(prefs.getBoolean("code-clear", true));
        // Decrypting code1 with code5 as key and code2 as the third argument, all URL-safe Base64,
        // must give back the exact purchase JSON.
        byte[] key = Base64.decode(prefs.getString("code5", ""), Base64.NO_WRAP | Base64.URL_SAFE);
        assertEquals(data, InappPurchaseEncrypter.getAESDecodeString(
                Base64.decode(prefs.getString("code1", ""), Base64.NO_WRAP | Base64.URL_SAFE), key,
                Base64.decode(prefs.getString("code2", ""), Base64.NO_WRAP | Base64.URL_SAFE)));
    }

    @Test
    public void cancelledOrUnverifiedPurchaseSavesNothing() throws Exception {
        chaos activity = startBilling();
        GameHost.idleUntil(() -> GameLibrary.calls.contains("loaderSceneRemove()"));
        String data = purchase("GPA.3", "gold_100");

        // A cancelled result and then a forged signature; neither is expected to write any key,
        // not even code-clear.
        buy(activity, Activity.RESULT_CANCELED, data, sign(data));
        buy(activity, Activity.RESULT_OK, data, sign("forged"));
        idle();

        assertFalse(prefs.contains("code1"));
        assertFalse(prefs.contains("code-clear"));
    }

    @Test
    public void pendingSetWithAKeyMissingShowsTheErrorAndIsCleared() throws Exception {
        // A pending set without code5; start-up is expected to show the error dialog, remove the
        // set and set code-clear to true.
        prefs.edit().putBoolean("code-clear", false).putString("code1", "a").putString("code2", "b")
                .putString("code3", "c").putString("code4", "d").commit();
        startBilling();

        GameHost.idleUntil(() -> GameLibrary.calls.contains("loaderSceneRemove()"));
        assertTrue(InappPurchase.alertDialog.isShowing());
        assertTrue(prefs.getBoolean("code-clear", false));
        assertFalse(prefs.contains("code1"));
    }

    @Test
    public void pendingSetThatDoesNotDecryptShowsTheErrorAndLosesItsKeys() throws Exception {
        // All five keys are present but their values do not decrypt; the test expects code-clear
        // to stay false while code5 is removed.
        prefs.edit().putBoolean("code-clear", false).putString("code1", "YWJj").putString("code2", "YWJj")
                .putString("code3", "YWJj").putString("code4", "YWJj").putString("code5", "YWJj").commit();
        startBilling();

        GameHost.idleUntil(() -> GameLibrary.calls.contains("loaderSceneRemove()"));
        assertTrue(InappPurchase.alertDialog.isShowing());
        assertFalse(prefs.getBoolean("code-clear", true));
        assertFalse(prefs.contains("code5"));
    }

    @Test
    public void encryptedResponseClearAndDispose() throws Exception {
        prefs.edit().putBoolean("code-clear", false).putString("code1", "a").commit();
        InappPurchase.purchaseEncryptedResponseClear(app);
        assertTrue(prefs.getBoolean("code-clear", false));
        assertFalse(prefs.contains("code1"));

        startBilling();
        GameHost.idleUntil(() -> GameLibrary.calls.contains("loaderSceneRemove()"));
        // Unbinds are counted first, so the assertion demands exactly one new unbind from
        // HandleDispose, along with mHelper reset to null.
        int unbound = shadowOf(app).getUnboundServiceConnections().size();
        InappPurchase.HandleDispose();
        assertNull(InappPurchase.mHelper);
        assertEquals(unbound + 1, shadowOf(app).getUnboundServiceConnections().size());
    }
}
