// The start: runs the game's Android side under Robolectric, the host this project is tested on.
// It starts the game server stand-in, registers the Play store and Market stand-ins for their bind
// intents, launches the manifest's launcher activity, makes the C++ side's start-up calls, idles
// the main looper and prints the screen and the callbacks the game library received.
// See README, "Stand-ins".
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.util.function.BooleanSupplier;

import jp.co.soltavex.grimoire.android.InappPurchase;
import jp.co.soltavex.grimoire.android.chaos;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class GameHost {
    public static final String STORE_PACKAGE = "com.android.vending";

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Registers the two billing stand-ins for the intents the game binds them with. */
    public static void registerStores(Application app, PlayStore store, Market market) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage(STORE_PACKAGE),
                new ComponentName(STORE_PACKAGE, PlayStore.class.getName()), store);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage(STORE_PACKAGE),
                new ComponentName(STORE_PACKAGE, Market.class.getName()), market);
    }

    /** Launches the activity of the manifest's launcher intent, as the home screen would. */
    public static Activity launch(Application app) throws ClassNotFoundException {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> activity =
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(activity, launcher).setup().get();
    }

    /** Runs the main looper until the condition holds; background threads post back to it. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out waiting on the game");
        }
    }

    static void printScreen(Activity activity) {
        System.out.println("[screen] " + activity.getClass().getName() + ", title \"" + activity.getTitle() + "\"");
        printView(chaos.mContentView, "  ");
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog instanceof AlertDialog) {
                ShadowAlertDialog shadow = Shadow.extract(dialog);
                System.out.println("[screen] dialog \"" + shadow.getTitle() + "\": " + shadow.getMessage());
            }
        }
    }

    private static void printView(View view, String indent) {
        System.out.println("[screen]" + indent + view.getClass().getSimpleName()
                + " " + view.getWidth() + "x" + view.getHeight());
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printView(group.getChildAt(i), indent + "  ");
            }
        }
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Start {
        @Test
        public void start() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            GameServer server = new GameServer(app.getFilesDir());
            GameLibrary.serverUrl = server.url();
            registerStores(app, new PlayStore(app), new Market());
            try {
                Activity activity = launch(app);
                // the C++ side's start-up calls
                InappPurchase.SetProductID("gold_100");
                InappPurchase.CreateInventoryListener();
                InappPurchase.init(activity);
                idleUntil(() -> GameLibrary.calls.contains("loaderSceneRemove()"));
                printScreen(activity);
                System.out.println("[game] callbacks received: " + GameLibrary.calls);
            } finally {
                server.stop();
            }
        }
    }
}
