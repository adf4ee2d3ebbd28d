package com.jalrorel.abilling;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.BillingResult;
import com.jalrorel.stubs.VerificationServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

// The module as the example joins it: an HCApplication activity is the listener, the stand-ins answer
@RunWith(RobolectricTestRunner.class)
public class GooglePlayBillingTest {
    /**
     * A details record as the game receives it: fields separated by __FDLM2014__ and closed by
     * __RECDLM2014__, so a details string is records joined end to end.
     */
    private static final String COINS = "coins_100__FDLM2014__0.99__FDLM2014__100 coins__FDLM2014__A bag of 100 coins__FDLM2014__0.99__FDLM2014__USD__RECDLM2014__";
    private static final String NO_ADS = "remove_ads__FDLM2014__2.49__FDLM2014__Remove ads__FDLM2014__No more ads in the game__FDLM2014__2.49__FDLM2014__USD__RECDLM2014__";
    private static final String VIP = "vip_month__FDLM2014__4.99__FDLM2014__VIP month__FDLM2014__Double rewards for a month__FDLM2014__4.99__FDLM2014__USD__RECDLM2014__";

    private VerificationServer verificationServer;
    private ExampleGame.Game game;
    private GooglePlayBilling billing;

    @Before
    public void setUp() throws Exception {
        // the module is a singleton and the store keeps its purchases: each test starts afresh
        Field instance = GooglePlayBilling.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The details are static too; left filled, buyingWithoutDetailsIsRefused would find
        // another test's details.
        GooglePlayBilling.mDetails.clear();
        // The store's paid marks and owned purchases are static; an owned vip_month left from one
        // test would make the next test's buy answer ITEM_ALREADY_OWNED.
        BillingClient.resetByTest();
        verificationServer = new VerificationServer();
        game = Robolectric.buildActivity(ExampleGame.Game.class).setup().get();
        billing = GooglePlayBilling.getInstance();
    }

    @After
    public void tearDown() {
        verificationServer.stop();
    }

    private void start(String products) {
        billing.start(game, "", ExampleGame.config(verificationServer.url(), products));
    }

    private void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /**
     * The first idle brings the connection up; the second delivers the posted details answer to
     * the game.
     */
    private void startWithDetails(String products) {
        start(products);
        idle();
        billing.requestProductsInfo();
        idle();
    }

    /**
     * Returns what addPurchase reported at launch; the idle then delivers the store's
     * onPurchasesUpdated answer.
     */
    private boolean buy(String productId) {
        boolean launched = billing.addPurchase(productId, 0, new Hashtable<String, String>());
        idle();
        return launched;
    }

    @Test
    public void startConnectsToTheStore() {
        start("remove_ads=0");
        // start only posts the connection; isStarted becomes true when the looper runs the setup
        // callback.
        assertFalse(billing.isStarted());
        idle();
        assertTrue(billing.isStarted());
    }

    @Test
    public void lostConnectionReconnectsAfterOneSecond() {
        start("remove_ads=0");
        idle();
        billing.onBillingServiceDisconnected();
        assertFalse(billing.isStarted());
        // After 999 ms the reconnect has not run; the next 1 ms reaches 1000 ms, and the stub's
        // connect answer, posted with no delay, runs in that same idle.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(999));
        assertFalse(billing.isStarted());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(billing.isStarted());
    }

    @Test
    public void stopEndsTheConnection() throws Exception {
        start("remove_ads=0");
        idle();
        // Reads the private client so the test can check its readiness before and after stop.
        Field client = GooglePlayBilling.class.getDeclaredField("mBillingClient");
        client.setAccessible(true);
        BillingClient connection = (BillingClient) client.get(billing);
        assertTrue(connection.isReady());
        billing.stop();
        assertFalse(connection.isReady());
    }

    @Test
    public void productDetailsGiveInAppThenSubscriptionRecordsOnce() {
        // unknown has no catalogue line, so it adds nothing; all products found come back in a
        // single details call.
        startWithDetails("coins_100=1;remove_ads=0;vip_month=2;unknown=0");
        assertEquals(1, game.details.size());
        String details = game.details.get(0);
        // The two in-app records may come in either order, but the subscription record always
        // comes last.
        assertTrue(details, details.equals(COINS + NO_ADS + VIP) || details.equals(NO_ADS + COINS + VIP));
    }

    @Test
    public void detailsAskedBeforeTheConnectionComeOnceItIsUp() {
        start("vip_month=2");
        // Asked while the connection is still pending; nothing arrives before the idle, then
        // exactly one record.
        billing.requestProductsInfo();
        assertTrue(game.details.isEmpty());
        idle();
        assertEquals(Collections.singletonList(VIP), game.details);
    }

    @Test
    public void unparsableProductTypeCountsAsInApp() {
        // "one" is not a number, and remove_ads is still found as an in-app product.
        startWithDetails("remove_ads=one");
        assertEquals(Collections.singletonList(NO_ADS), game.details);
    }

    @Test
    public void buyingBeforeTheStartFails() {
        start("remove_ads=0");
        // Not connected before idling, so addPurchase returns false and the game still gets a
        // failure event with state 2.
        assertFalse(buy("remove_ads"));
        assertEquals(Collections.singletonList("remove_ads 2"), game.events);
    }

    @Test
    public void buyingWithoutDetailsIsRefused() {
        start("remove_ads=0");
        idle();
        // Connected, but no details were asked for, so the buy returns false and no event reaches
        // the game.
        assertFalse(buy("remove_ads"));
        assertTrue(game.events.isEmpty());
    }

    @Test
    public void unpaidPurchaseFails() {
        startWithDetails("remove_ads=0");
        // Not marked paid, so the launch succeeds, the store answers user-cancelled, and the game
        // gets state 2.
        assertTrue(buy("remove_ads"));
        assertEquals(Collections.singletonList("remove_ads 2"), game.events);
    }

    @Test
    public void paidSubscriptionIsAcknowledgedThenOwnedAndRestored() {
        startWithDetails("vip_month=2");
        // One mark pays only the first buy, which is acknowledged and gives state 1. The second
        // buy finds it owned and gives state 3, and the restore from refreshPurchasesAsync also
        // gives 3.
        BillingClient.markPaidByTest("vip_month");
        assertTrue(buy("vip_month"));
        assertTrue(buy("vip_month"));
        billing.refreshPurchasesAsync();
        idle();
        assertEquals(Arrays.asList("vip_month 1", "vip_month 3", "vip_month 3"), game.events);

        final List<Purchase> owned = new ArrayList<>();
        // A new client sees the same static store; one acknowledged subscription shows the second
        // buy made no new purchase.
        BillingClient.newBuilder(game).setListener(billing).build().queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                        owned.addAll(purchases);
                    }
                });
        idle();
        assertEquals(1, owned.size());
        assertTrue(owned.get(0).isAcknowledged());
    }

    @Test
    public void paidConsumableRefusedOnlineFailsAfterThreeTries() throws Exception {
        // Type 1 makes coins_100 the consumable, whose paid purchase goes to the
        // VerificationServer.
        startWithDetails("coins_100=1");
        BillingClient.markPaidByTest("coins_100");
        assertTrue(buy("coins_100"));
        // the verification runs in the background, the retries 2 s apart
        for (int i = 0; i < 300 && game.events.isEmpty(); i++) {
            Thread.sleep(50);
            idle();
        }
        // Three requests, the first try and two retries, end in the single event with state 5.
        assertEquals(Collections.singletonList("coins_100 5"), game.events);
        assertEquals(3, verificationServer.requests());
    }
}
