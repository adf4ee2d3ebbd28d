package com.jalrorel.abilling;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import com.jalrorel.sdk.android.HCApplication;
import com.jalrorel.stubs.VerificationServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * The example: the game's part. Its activity is the SDK's HCApplication and the module's listener; it starts
 * the module against the stand-in store, asks for product details, buys one product and prints what comes back.
 * Runs under Robolectric, the Android host here: mvn -q test-compile exec:java
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {
    public static class Game extends HCApplication implements IPurchaseEventListener {
        public final List<String> events = new ArrayList<>();
        public final List<String> details = new ArrayList<>();

        @Override
        public void handlePurchaseEvent(int store, String productId, int quantity, int state, String receipt, Object userData) {
            System.out.println("purchase event: store " + store + ", " + productId + " x" + quantity + ", state " + state);
            // Kept as "productId state" strings, so tests compare whole events such as "remove_ads
            // 2".
            events.add(productId + " " + state);
        }

        @Override
        public void handleSkuDetails(int store, String details) {
            System.out.println("product details: store " + store + ", " + details);
            this.details.add(details);
        }
    }

    /**
     * Tagged BEGIN/END sections: GID holding 1001, VRFYURL holding the given URL, and PRDCTS
     * holding id=type pairs joined by ';'. In the tests, 1 marks the consumable coins_100, 2 the
     * subscription vip_month, and an unparsable type counts as in-app.
     */
    public static String config(String verifyUrl, String products) {
        return "GID--BEGIN1001GID--END VRFYURL--BEGIN" + verifyUrl + "VRFYURL--END PRDCTS--BEGIN" + products + "PRDCTS--END";
    }

    @Test
    public void play() throws Exception {
        VerificationServer verificationServer = new VerificationServer();
        // setup() runs onCreate, so HCApplication.getInstance() already returns this activity when
        // the module starts.
        Game game = Robolectric.buildActivity(Game.class).setup().get();
        IPurchaseManager billing = GooglePlayBilling.getInstance();
        billing.start(game, "", config(verificationServer.url(), "coins_100=1;remove_ads=0;vip_month=2"));
        // Asked before the connection is up; the details still arrive once the idle below lets the
        // connection finish.
        billing.requestProductsInfo();
        shadowOf(getMainLooper()).idle();
        System.out.println("started: " + billing.isStarted());
        // No test marked remove_ads paid, so the launch returns true but the store answers
        // user-cancelled, and the game receives remove_ads with state 2.
        System.out.println("buying remove_ads: " + billing.addPurchase("remove_ads", 0, new Hashtable<String, String>()));
        shadowOf(getMainLooper()).idle();
        billing.stop();
        verificationServer.stop();
    }

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(ExampleGame.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // Exit code 0 only when every test passed, otherwise 1.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
