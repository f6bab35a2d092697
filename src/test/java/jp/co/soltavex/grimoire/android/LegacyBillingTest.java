/*
 * Robolectric tests of the broadcast-driven billing path: a Market broadcast reaches the
 * manifest's receiver, the service it starts asks the Market for purchase information, and then
 * the server and the game are told. Before launching the activity, each test resets static state
 * (recorded calls, the payload list, AppReceiver's retry flag and price list) and registers a
 * local server, a PlayStore and a Market. The tests check that a grant needs a nonce issued by
 * Security, purchase state 0, server acceptance and a developer payload added by a purchase
 * dialog.
 */
package jp.co.soltavex.grimoire.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import host.GameHost;
import host.GameLibrary;
import host.GameServer;
import host.Market;
import host.PlayStore;

import java.util.ArrayList;

import jp.co.soltavex.grimoire.android.dao.DaoTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LegacyBillingTest {
    private Application app;
    private GameServer server;
    private Market market;

    @Before
    public void startServices() throws Exception {
        GameLibrary.calls.clear();
        chaos.DevPayLoad_List.clear();
        // CALL_RETRY_FLG is static; it is reset so a retry scheduled by an earlier test cannot
        // satisfy the assertions here.
        AppReceiver.CALL_RETRY_FLG = false;
        // A single price for gold_100; the granted purchase's GrowthPush log is expected to show
        // this amount, 120.
        PurchasePriceDto price = new PurchasePriceDto();
        price.productId = "gold_100";
        price.price = "120";
        AppReceiver.purchasePriceList = new ArrayList<PurchasePriceDto>();
        AppReceiver.purchasePriceList.add(price);
        app = RuntimeEnvironment.getApplication();
        server = new GameServer(app.getFilesDir());
        GameLibrary.serverUrl = server.url();
        market = new Market();
        GameHost.registerStores(app, new PlayStore(app), market);
        GameHost.launch(app);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Sends a broadcast to the manifest's receivers and runs the service it started, as the system would. */
    private void broadcast(Intent intent) {
        // Cleared so getNextStartedService returns the service started by this broadcast, not an
        // older one.
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        // Robolectric only records started services, so the service is built and started here with
        // flags 0 and start ID 1.
        Robolectric.buildService(AppService.class, started).create().startCommand(0, 1);
        // Runs whatever the service posted back to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The Market's purchase information for the nonce it was asked with. */
    private Intent purchaseStateChanged(long nonce, String orderId, int state, String payload) {
        // One order whose notificationId matches the n1 that notifyPurchase sent; the nonce must
        // be the one the Market was asked with, and the payload is sent as a string.
        String signedData = "{\"nonce\":" + nonce + ",\"orders\":[{\"notificationId\":\"n1\",\"orderId\":\"" + orderId
                + "\",\"packageName\":\"" + app.getPackageName() + "\",\"productId\":\"gold_100\",\"purchaseState\":"
                + state + ",\"developerPayload\":\"" + payload + "\"}]}";
        return new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED")
                .putExtra("inapp_signed_data", signedData).putExtra("inapp_signature", "sig");
    }

    /** IN_APP_NOTIFY: AppService asks the Market for the purchase information with a new nonce. */
    private long notifyPurchase() {
        broadcast(new Intent("com.android.vending.billing.IN_APP_NOTIFY").putExtra("notification_id", "n1"));
        // The newest request the Market received, which the notification is expected to have just
        // added.
        Bundle request = market.requests.get(market.requests.size() - 1);
        assertEquals("GET_PURCHASE_INFORMATION", request.getString("BILLING_REQUEST"));
        assertArrayEquals(new String[]{"n1"}, request.getStringArray("NOTIFY_IDS"));
        // The nonce must be one that Security remembers, so the following purchase-state broadcast
        // can be matched to it.
        assertTrue(Security.isNonceKnown(request.getLong("NONCE")));
        return request.getLong("NONCE");
    }

    /** A purchase dialog adds its product's payload; the store sets up first. */
    private void purchaseDialog(int projectproductId) throws Exception {
        // Store setup runs and is awaited before the dialog, as it is in BillingTest.
        InappPurchase.CreateInventoryListener();
        InappPurchase.init(chaos.actInstance);
        GameHost.idleUntil(() -> GameLibrary.calls.contains("loaderSceneRemove()"));
        chaos.showKakinAlertDialog("gold_100", "u1", projectproductId);
        ChaosTest.click(chaos.kakinAlertDialog, DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void notifiedPurchaseIsGrantedRecordedTrackedAndConfirmed() throws Exception {
        purchaseDialog(7);
        long nonce = notifyPurchase();

        // Payload "7" matches the one added by purchaseDialog(7).
        broadcast(purchaseStateChanged(nonce, "GPA.9", 0, "7"));

        assertTrue(GameLibrary.calls.contains("paymentCompletion(gold_100)"));
        // A completion flag of 1 is expected in the database for the order; the unknown-payload
        // test expects -1 instead.
        assertEquals(1, DaoTest.completionFlag(app, "GPA.9"));
        // The amount comes from the price list set up for gold_100.
        assertTrue(ShadowLog.getLogsForTag("GrowthPush").toString().contains("金額:120"));
        // The last Market request is expected to confirm notification n1 after the grant.
        Bundle confirm = market.requests.get(market.requests.size() - 1);
        assertEquals("CONFIRM_NOTIFICATIONS", confirm.getString("BILLING_REQUEST"));
        assertArrayEquals(new String[]{"n1"}, confirm.getStringArray("NOTIFY_IDS"));
        // The matched payload is removed from the list once it has been granted.
        assertTrue(chaos.DevPayLoad_List.isEmpty());
    }

    @Test
    public void unknownNonceOrCancelledStateCallsNoServer() {
        // Nonce 12345 was never issued, so nothing is expected under the callBillingReflectionApi
        // log tag.
        broadcast(purchaseStateChanged(12345L, "GPA.9", 0, "7"));
        assertTrue(ShadowLog.getLogsForTag("callBillingReflectionApi").isEmpty());

        // A valid nonce but purchase state 1: a toast is expected, with no server call and no game
        // call.
        broadcast(purchaseStateChanged(notifyPurchase(), "GPA.9", 1, "7"));
        assertEquals("Unable to complete purchase", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowLog.getLogsForTag("callBillingReflectionApi").isEmpty());
        assertTrue(GameLibrary.calls.isEmpty());
    }

    @Test
    public void serverRefusalOrNoServerSchedulesARetry() {
        // An empty order ID is expected to be refused by the server and to set the retry flag.
        broadcast(purchaseStateChanged(notifyPurchase(), "", 0, "7"));
        assertTrue(AppReceiver.CALL_RETRY_FLG);

        AppReceiver.CALL_RETRY_FLG = false;
        // With the server stopped the call cannot complete; the retry flag is set again and
        // nothing is granted.
        server.stop();
        broadcast(purchaseStateChanged(notifyPurchase(), "GPA.9", 0, "7"));
        assertTrue(AppReceiver.CALL_RETRY_FLG);
        assertFalse(GameLibrary.calls.contains("paymentCompletion(gold_100)"));
    }

    @Test
    public void unknownDeveloperPayloadGrantsNothing() throws Exception {
        purchaseDialog(7);
        // Payload "99" was never added by a dialog, so no grant and no completion record are
        // expected.
        broadcast(purchaseStateChanged(notifyPurchase(), "GPA.9", 0, "99"));

        assertFalse(GameLibrary.calls.contains("paymentCompletion(gold_100)"));
        assertEquals(-1, DaoTest.completionFlag(app, "GPA.9"));
    }

    @Test
    public void responseCodeIsLoggedByAppService() {
        // request_id must be a long; response code 1 is expected to be logged at debug under
        // AppService as RESULT_USER_CANCELED.
        broadcast(new Intent("com.android.vending.billing.RESPONSE_CODE")
                .putExtra("request_id", 5L).putExtra("response_code", 1));

        ShadowLog.LogItem log = ShadowLog.getLogsForTag("AppService").get(0);
        assertEquals(Log.DEBUG, log.type);
        assertEquals("request id: 5, response: RESULT_USER_CANCELED", log.msg);
    }
}
