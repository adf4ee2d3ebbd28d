/*
 * Connects the app to the Play Billing library through one shared instance that is also its own
 * billing listener. start reads a game id, a verification URL and a product-type table from tagged
 * configuration text, then builds and connects the client on the UI thread, retrying with doubling
 * delays. requestProductsInfo queries in-app and subscription products, caches their details and
 * reports them as delimited text once every requested kind has arrived, then queries owned
 * purchases. Purchase updates and owned purchases go through processPurchaseList, which
 * acknowledges type-2 products directly and sends the rest through a background HTTP check before
 * acknowledging or consuming them.
 */
package com.jalrorel.abilling;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.ImmutableList;
import com.jalrorel.sdk.android.HCApplication;
import com.jalrorel.sdk.google.Base64;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The client is built with sInstance as its PurchasesUpdatedListener and connected with sInstance
 * as its BillingClientStateListener, so purchase updates and connection changes call back into the
 * instance returned by getInstance.
 */
public class GooglePlayBilling implements IPurchaseManager, PurchasesUpdatedListener,
        BillingClientStateListener {
    /**
     * Main-thread handler used only to post the delayed reconnect attempts from
     * retryBillingServiceConnectionWithExponentialBackoff.
     */
    private final static Handler handler = new Handler(Looper.getMainLooper());

    private static volatile GooglePlayBilling sInstance;

    /**
     * Lazily creates the single instance under the class lock. start and the reconnect path pass
     * sInstance rather than this to the client, so start has to be called on the object returned
     * here for the callbacks to reach that same object.
     */
    public static synchronized GooglePlayBilling getInstance() {
        if(sInstance == null) {
            sInstance = new GooglePlayBilling();
        }
        return sInstance;
    }

    /**
     * Null until the UI-thread runnable posted by start has run, and set back to null by stop;
     * every billing call in this class goes through it.
     */
    private BillingClient                           mBillingClient;
    /**
     * Shared product-id to ProductDetails cache, refilled by both detail callbacks on each request
     * round; addPurchase can only start a purchase for ids present here, and processPurchaseList
     * only logs ids missing from it.
     */
    public static Map<String, ProductDetails> mDetails = new HashMap<>();

    /**
     * Name of the SharedPreferences file that uzeProverili reads and proverili writes.
     */
    private static final String	Type0save			= new String(new byte[]{95, 66, 117, 77, 97, 114, 107, 101, 116, 95});
    private final static String TAG = GooglePlayBilling.class.getSimpleName();

    /**
     * Backoff bounds: the first retry waits 1000 ms and each later wait doubles up to 900000 ms
     * (15 minutes); reconnectMilliseconds holds the wait for the next retry and returns to the
     * start value after a successful setup.
     */
    private final static long RECONNECT_TIMER_START_MILLISECONDS = 1L * 1000L;
    private final static long RECONNECT_TIMER_MAX_TIME_MILLISECONDS = 15L * 60L * 1000L;
    private long reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS;
    /**
     * Purchases with a consumeAsync call still outstanding; consumePurchase adds before calling
     * and its listener removes, so the same purchase is not consumed twice at the same time.
     */
    private final Set<Purchase> purchaseConsumptionInProcess = new HashSet<>();

    private IPurchaseEventListener  purchaseEventListener   = null;
    /**
     * True only from a successful setup until the next disconnect; while false,
     * requestProductsInfo is deferred through wasRequestedInfo and addPurchase fails at once.
     */
    private boolean                 enabled                 = false;
    private boolean                 wasRequestedInfo        = false;
    /**
     * Product id of the last addPurchase call; used as the event's product when a purchase update
     * or query arrives without a purchase list.
     */
    public String					lastProductSKU			= "";
    /**
     * Text built by onGotSkuDetails, one record per in-app product; set to null at the start of
     * each request round.
     */
    private String					skuDetailsString		= null;

    /**
     * Gates every debug_print call and the Log.v traces; while false they produce no output.
     */
    private static boolean      DEBUG           = false;
    /**
     * Always true, so processPurchaseList sends every purchased product that is not type 2 to
     * VerifyPurchase.
     */
    private static final boolean VERIFY_PURCHASE_ONLINE = true;
    /**
     * Store id that enters both MD5 sources in verifyPurchaseOnline and fills the [sid] token of
     * the request URL.
     */
    private static final int VERIFY_PURCHASE_ONLINE_STORE_ID = 2;
    /**
     * Endpoint bytes used when the configuration supplies no VRFYURL value or an empty one.
     */
    private static final byte[]       VERIFY_PURCHASE_ONLINE_URL_DEFAULT =  new byte[]{104, 116, 116, 112, 58, 47, 47, 121, 99, 46, 104,
            101, 114, 111, 99, 114, 97, 102, 116, 46, 99, 111, 109, 47, 117, 115, 101, 114, 115, 47, 97, 112, 105};
    /**
     * Query template appended to the endpoint; verifyPurchaseOnline replaces the bracketed tokens
     * [d], [s], [t], [gid], [sid] and [tag] wherever they occur in the combined text.
     */
    private static final byte[]       VERIFY_PURCHASE_ONLINE_URL_PARAMS =  new byte[]{118, 61, 50, 38, 97, 99, 116, 105, 111, 110, 61,
            115, 116, 111, 114, 101, 95, 118, 101, 114, 105, 102, 121, 38, 100, 97, 116, 97, 61, 91, 100, 93, 38, 115,
            105, 103, 110, 61, 91, 115, 93, 38, 116, 105, 109, 101, 61, 91, 116, 93, 38, 103, 97, 109, 101, 95, 105,
            100, 61, 91, 103, 105, 100, 93, 38, 115, 116, 111, 114, 101, 95, 105, 100, 61, 91, 115, 105, 100, 93, 38,
            116, 97, 103, 61, 91, 116, 97, 103, 93};

    private static final String RMS_NAME = new String(new byte[]{48, 71, 80, 80, 95, 55, 52, 121, 55, 82, 115, 56, 48,
            48, 49, 48});
    /**
     * Bytes appended, as text, to the source of the expected server reply in verifyPurchaseOnline.
     */
    private static final byte[]       TRUE =                 new byte[]{116, 114, 117, 101};
    /**
     * Taken from the GID block of the configuration; null when the block is absent.
     */
    private String					gameId  = null;
    /**
     * Taken from the VRFYURL block; null or empty selects the default endpoint.
     */
    private String          vrfyUrl = null;

    /**
     * Product id to type, built by parseProductType and replaced on each start. Type 2 is queried
     * and handled as a subscription; any other type is queried as in-app, and after a successful
     * online check type 1 and ids missing from this table are consumed while the other types are
     * acknowledged.
     */
    private static Hashtable<String,Integer>	htProductType;
    private Hashtable<String,Integer> purchaseResultQueue;

    /**
     * Product ids in configuration order, appended on every parseProductType call and never
     * cleared; getProdNomBySku uses the position of the first match as the preferences key suffix.
     */
    private static Vector<String> tovarii = new Vector<String>();

    /**
     * Text built by onGotSubscriptionDetails, in the same record format as skuDetailsString.
     */
    private String subsDetailsString = null;

    /**
     * Which detail queries the current round sent: 0 none, 1 in-app only, 2 subscriptions only, 3
     * both. The two received flags record which callbacks have completed for the round.
     */
    private int productsTypes = 0;
    private boolean skuDetailsReceived = false;
    private boolean subsDetailsReceived = false;

    /**
     * Configuration is parsed before the client is built, so htProductType is ready when
     * requestProductsInfo runs. Always returns true; the connection comes later, so isStarted
     * stays false until onBillingSetupFinished reports OK. Each value is read from a
     * KEY--BEGIN...KEY--END block, e.g. GID--BEGIN17GID--END gives gameId "17".
     */
    @Override
    public boolean start(IPurchaseEventListener eventListener, String publicKey, final String inputConfigurations) {
        this.purchaseEventListener = eventListener;
        gameId = parseGameId(inputConfigurations);
        vrfyUrl = parseVerifyUrl(inputConfigurations);
        htProductType = parseProductType(inputConfigurations);

        // Building and connecting are posted to the UI thread, so mBillingClient can still be null
        // right after start returns.
        HCApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mBillingClient = BillingClient.newBuilder(HCApplication.getInstance()).setListener(sInstance).enablePendingPurchases().build();
                mBillingClient.startConnection(sInstance);
            }
        });

        return true;
    }

    /**
     * On OK the backoff is reset, the manager is enabled and a product request deferred while
     * disconnected is sent now; any other code schedules another startConnection after the current
     * backoff delay.
     */
    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        final int response = billingResult.getResponseCode();
        debug_print("onBillingSetupFinished: " + response + " " + billingResult.getDebugMessage());
        switch (response) {
            case BillingClient.BillingResponseCode.OK:
                reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS;
                enabled = true;

                if(wasRequestedInfo) {
                    wasRequestedInfo = false;
                    requestProductsInfo();
                }

                debug_print("GooglePlayBilling.onBillingSetupFinished()");
                break;
            default:
                debug_print("GooglePlayBilling.onBillingSetupFinished() error: " + response);

                retryBillingServiceConnectionWithExponentialBackoff();
                break;
        }
    }

    /**
     * Disabling here makes requestProductsInfo defer and addPurchase report failure until setup
     * succeeds again.
     */
    @Override
    public void onBillingServiceDisconnected() {
        enabled = false;
        debug_print("GooglePlayBilling.onBillingServiceDisconnected()");

        retryBillingServiceConnectionWithExponentialBackoff();
    }

    /**
     * Posts the retry with the current delay, then doubles the stored delay for the next one.
     * Starting from 1000 ms the waits run 1 s, 2 s, 4 s up to 512 s; doubling 512000 gives
     * 1024000, which the cap cuts to 900000, and every later retry waits 900 s.
     */
    private void retryBillingServiceConnectionWithExponentialBackoff() {
        handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mBillingClient.startConnection(sInstance);
                                }
                            }, reconnectMilliseconds);
        reconnectMilliseconds = Math.min(reconnectMilliseconds * 2, RECONNECT_TIMER_MAX_TIME_MILLISECONDS);
    }

    /**
     * Only a client that exists and reports ready is disconnected and dropped; otherwise nothing
     * changes, and enabled is left as it is either way.
     */
    @Override
    public void stop() {
        if(    mBillingClient != null
                && mBillingClient.isReady()) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }

    @Override
    public boolean isStarted() {
        return enabled;
    }

    /**
     * While disabled the request is only remembered and replayed by onBillingSetupFinished.
     * Otherwise configured ids are split by type into two queries, the round's strings and flags
     * are cleared, and each query is sent asynchronously. With an empty table productsTypes stays
     * 0, no query is sent and the listener hears nothing.
     */
    @Override
    public void requestProductsInfo() {
        debug_print("GooglePlayBilling.requestProductsInfo()");
        if(!enabled) {
            wasRequestedInfo = true;
            return;
        }

        List<QueryProductDetailsParams.Product> inappProducts = new ArrayList<>();
        List<QueryProductDetailsParams.Product> subsProducts = new ArrayList<>();

        // Hashtable key order, not configuration order, decides the order of products in each
        // query.
        Enumeration<String> skus = htProductType.keys();
        while(skus.hasMoreElements()) {
            String productId = skus.nextElement();
            // Any type other than 2, including the 0 given to unparsable types, goes into the
            // in-app query.
            if(htProductType.get(productId) != 2) {
                inappProducts.add(QueryProductDetailsParams.Product.newBuilder().setProductId(productId).setProductType(BillingClient.ProductType.INAPP).build());
            } else {
                subsProducts.add(QueryProductDetailsParams.Product.newBuilder().setProductId(productId).setProductType(BillingClient.ProductType.SUBS).build());
            }
        }
        // Cleared before either query is sent, so the completion checks in the two callbacks see
        // only this round's state.
        skuDetailsString = null;
        subsDetailsString = null;
        productsTypes = 0;

        skuDetailsReceived = false;
        subsDetailsReceived = false;

        // A non-OK response is only logged: skuDetailsReceived stays false, so the listener gets
        // no details for this round and no purchase refresh follows from it.
        if(!inappProducts.isEmpty()) {
            productsTypes = 1;
            ImmutableList<QueryProductDetailsParams.Product> productList = ImmutableList.copyOf(inappProducts);
            QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(productList).build();
            mBillingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
                public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                    int responseCode = billingResult.getResponseCode();
                    if (responseCode == BillingClient.BillingResponseCode.OK) {
                        if (DEBUG) {
                            for (ProductDetails productDetails : productDetailsList) {
                                debug_print("sku = <" + productDetails.getProductId() + ">");
                                debug_print("getDescription = <" + productDetails.getDescription() + ">");
                                debug_print("getType = <" + productDetails.getProductType() + ">");
                                if (productDetails.getProductType().equalsIgnoreCase(BillingClient.ProductType.INAPP)) {
                                    debug_print("getPrice = <" + productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice() + ">");
                                    debug_print("getPriceCurrencyCode = <" + productDetails.getOneTimePurchaseOfferDetails().getPriceCurrencyCode() + ">");
                                } else {
                                    // Debug listing only; the prices shown come from the first
                                    // pricing phase of each offer.
                                    int offerIndex = 0;
                                    for (ProductDetails.SubscriptionOfferDetails subscriptionOfferDetails : productDetails.getSubscriptionOfferDetails()) {
                                        debug_print(" " + offerIndex + ") getOfferId <" + subscriptionOfferDetails.getOfferId() + ">");
                                        debug_print(" " + offerIndex + ") getOfferTags <" + String.valueOf(subscriptionOfferDetails.getOfferTags()) + ">");
                                        debug_print(" " + offerIndex + ") getOfferToken <" + String.valueOf(subscriptionOfferDetails.getOfferToken()) + ">");
                                        debug_print(" " + offerIndex + ") getBasePlanId <" + String.valueOf(subscriptionOfferDetails.getBasePlanId()) + ">");
                                        debug_print(" " + offerIndex + ") getFormattedPrice <" + String.valueOf(subscriptionOfferDetails.getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice()) + ">");
                                        debug_print(" " + offerIndex + ") getPriceCurrencyCode <" + String.valueOf(subscriptionOfferDetails.getPricingPhases().getPricingPhaseList().get(0).getPriceCurrencyCode()) + ">");
                                        offerIndex++;
                                    }
                                }
                            }
                        }
                        GooglePlayBilling.this.onGotSkuDetails(productDetailsList);
                    } else {
                        debug_print("GooglePlayBilling.requestProductsInfo() error when try to request inapps info: " + responseCode);
                    }
                }
            });
        }

        if(!subsProducts.isEmpty()) {
            // Example: with one in-app id and one subscription id, productsTypes becomes 1 above
            // and 3 here; with subscriptions only it becomes 2.
            productsTypes = (productsTypes == 1) ? 3:2;
            ImmutableList<QueryProductDetailsParams.Product> productList = ImmutableList.copyOf(subsProducts);
            QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(productList).build();
            mBillingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
                public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                    int responseCode = billingResult.getResponseCode();
                    // Same error rule as the in-app query: a non-OK code is only logged and
                    // subsDetailsReceived stays false.
                    if (responseCode == BillingClient.BillingResponseCode.OK) {
                        if (DEBUG) {
                            for (ProductDetails productDetails : productDetailsList) {
                                debug_print("sku = <" + productDetails.getProductId() + ">");
                                debug_print("getDescription = <" + productDetails.getDescription() + ">");
                                debug_print("getType = <" + productDetails.getProductType() + ">");
                                if (productDetails.getProductType().equalsIgnoreCase(BillingClient.ProductType.INAPP)) {
                                    debug_print("getPrice = <" + productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice() + ">");
                                    debug_print("getPriceCurrencyCode = <" + productDetails.getOneTimePurchaseOfferDetails().getPriceCurrencyCode() + ">");
                                } else {
                                    int offerIndex = 0;
                                    for (ProductDetails.SubscriptionOfferDetails subscriptionOfferDetails : productDetails.getSubscriptionOfferDetails()) {
                                        debug_print(" " + offerIndex + ") getOfferId <" + subscriptionOfferDetails.getOfferId() + ">");
                                        debug_print(" " + offerIndex + ") getOfferTags <" + String.valueOf(subscriptionOfferDetails.getOfferTags()) + ">");
                                        debug_print(" " + offerIndex + ") getOfferToken <" + String.valueOf(subscriptionOfferDetails.getOfferToken()) + ">");
                                        debug_print(" " + offerIndex + ") getBasePlanId <" + String.valueOf(subscriptionOfferDetails.getBasePlanId()) + ">");
                                        debug_print(" " + offerIndex + ") getFormattedPrice <" + String.valueOf(subscriptionOfferDetails.getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice()) + ">");
                                        debug_print(" " + offerIndex + ") getPriceCurrencyCode <" + String.valueOf(subscriptionOfferDetails.getPricingPhases().getPricingPhaseList().get(0).getPriceCurrencyCode()) + ">");
                                        offerIndex++;
                                    }
                                }
                            }
                        }
                        GooglePlayBilling.this.onGotSubscriptionDetails(productDetailsList);
                    } else {
                        debug_print("GooglePlayBilling.requestProductsInfo() error when try to request inapps info: " + responseCode);
                    }
                }
            });
        }

        debug_print("GooglePlayBilling.requestProductsInfo() ------------->");
    }

    /**
     * Builds one record per product from its one-time offer: id, rounded price, title,
     * description, unrounded price and currency code, joined by the field delimiter and each ended
     * by the record delimiter. For priceAmountMicros 1234567 the second field is 1.23 and the
     * fifth 1.234567. A null or empty list leaves the string empty, and that empty text is still
     * reported.
     */
    public void onGotSkuDetails(List<ProductDetails> skuList)
    {
        skuDetailsString = "";
        if (skuList != null && !skuList.isEmpty()) {
            for (ProductDetails productDetails : skuList) {
                debug_print("Market.onGotSkuDetails() sku =  <" + productDetails.getProductId() + ">");
                debug_print("Market.onGotSkuDetails() ProductType =  <" + productDetails.getProductType() + ">");
                if (productDetails != null) {
                    // A null id, title or description becomes an empty field, keeping six fields
                    // per record.
                    skuDetailsString += (((productDetails.getProductId() == null) ? "" : productDetails.getProductId()) + "__FDLM2014__");
                    skuDetailsString += (getPrice(productDetails.getOneTimePurchaseOfferDetails().getPriceAmountMicros()) + "__FDLM2014__");
                    skuDetailsString += (((productDetails.getTitle() == null) ? "" : productDetails.getTitle()) + "__FDLM2014__");
                    skuDetailsString += (((productDetails.getDescription() == null) ? "" : productDetails.getDescription()) + "__FDLM2014__");
                    skuDetailsString += (priceAmountMicrosToFloatingPointString("" +productDetails.getOneTimePurchaseOfferDetails().getPriceAmountMicros()) + "__FDLM2014__");
                    skuDetailsString += (((productDetails.getOneTimePurchaseOfferDetails().getPriceCurrencyCode() == null) ? "" : productDetails.getOneTimePurchaseOfferDetails().getPriceCurrencyCode()));
                    skuDetailsString += "__RECDLM2014__";
                    if (productDetails != null && productDetails.getProductId() != null) {
                        if (mDetails.containsKey(productDetails.getProductId())) {
                            mDetails.remove(productDetails.getProductId());
                        }
                        mDetails.put(productDetails.getProductId(), productDetails);
                    }
                }
            }
            if (DEBUG)
                Log.v("GooglePlayBilling", "GooglePlayBilling.onGotSkuDetails() skuDetailsString='" + skuDetailsString + "'");
        }

        // Set even for an empty or null list, so a round whose ids match no store product still
        // completes. With productsTypes 3 the combined text always has in-app records before
        // subscription records, whichever callback finishes last.
        skuDetailsReceived = true;
        // Report only once both in-app and subscription details have arrived
        if(productsTypes == 1 || (productsTypes == 3 && subsDetailsReceived)) {
            if(productsTypes == 1) {
                purchaseEventListener.handleSkuDetails(4, skuDetailsString);
            } else {
                purchaseEventListener.handleSkuDetails(4, skuDetailsString + subsDetailsString);
            }
            // Owned purchases are queried only after details are cached and reported, so
            // processPurchaseList finds the ids in mDetails.
            refreshPurchasesAsync();
        }
    }

    /**
     * Same record format as onGotSkuDetails, but price and currency come from the first
     * subscription offer's first pricing phase; later offers and phases are ignored.
     */
    public void onGotSubscriptionDetails(List<ProductDetails> subsList) {
        subsDetailsString = "";
        if (subsList != null && !subsList.isEmpty()) {
            for (ProductDetails productDetails : subsList) {
                if (productDetails != null) {
                    ProductDetails.SubscriptionOfferDetails subscriptionOfferDetails = productDetails.getSubscriptionOfferDetails().get(0);
                    subsDetailsString += (((productDetails.getProductId() == null) ? "" : productDetails.getProductId()) + "__FDLM2014__");
                    subsDetailsString += (getPrice(subscriptionOfferDetails.getPricingPhases().getPricingPhaseList().get(0).getPriceAmountMicros()) + "__FDLM2014__");
                    subsDetailsString += (((productDetails.getTitle() == null) ? "" : productDetails.getTitle()) + "__FDLM2014__");
                    subsDetailsString += (((productDetails.getDescription() == null) ? "" : productDetails.getDescription()) + "__FDLM2014__");
                    subsDetailsString += (priceAmountMicrosToFloatingPointString("" + subscriptionOfferDetails.getPricingPhases().getPricingPhaseList().get(0).getPriceAmountMicros()) + "__FDLM2014__");
                    subsDetailsString += (((subscriptionOfferDetails.getPricingPhases().getPricingPhaseList().get(0).getPriceCurrencyCode() == null) ? "" : subscriptionOfferDetails.getPricingPhases().getPricingPhaseList().get(0).getPriceCurrencyCode()));
                    subsDetailsString += "__RECDLM2014__";
                    if (productDetails != null && productDetails.getProductId() != null) {
                        if (mDetails.containsKey(productDetails.getProductId())) {
                            mDetails.remove(productDetails.getProductId());
                        }
                        mDetails.put(productDetails.getProductId(), productDetails);
                    }
                }
            }
            if (DEBUG)
                Log.v("GooglePlayBilling", "GooglePlayBilling.onGotSubscriptionDetails() subsDetailsString='" + subsDetailsString + "'");
        }
        // Mirror of the in-app completion check: productsTypes 2 reports at once, while 3 waits
        // for skuDetailsReceived.
        subsDetailsReceived = true;
        if(productsTypes == 2 || (productsTypes == 3 && skuDetailsReceived)) {
            if(productsTypes == 2) {
                purchaseEventListener.handleSkuDetails(4, subsDetailsString);
            } else {
                purchaseEventListener.handleSkuDetails(4, skuDetailsString + subsDetailsString);
            }
            // The refresh is started by whichever callback completes the round, so it runs once
            // per completed round.
            refreshPurchasesAsync();
        }
    }

    /**
     * Returns true only when the flow was launched or the store says the item is already owned;
     * the outcome then arrives through onPurchasesUpdated. A disabled manager reports state 2 for
     * productID and returns false; missing cached details or any other launch code returns false
     * with no listener event.
     */
    @Override
    public boolean addPurchase(String productID, int mode, Hashtable<String, String> params) {
        debug_print("GooglePlayBilling.addPurchase('"+productID+"', '"+mode+"', '"+params+"')");
        if(!enabled) {
            debug_print("GooglePlayBilling.addPurchase() failed. not enabled!");
            purchaseEventListener.handlePurchaseEvent(4, productID, 1, 2, null, null);
            return false;
        }

        // Stored before the lookup so onPurchasesUpdated can name this product when the update
        // carries no purchase list.
        lastProductSKU = productID;

        boolean ret = false;
        ProductDetails productDetails = mDetails.get(productID);
        if(productDetails != null) {
            ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList;
            // In-app products need only their details; subscriptions must also carry an offer
            // token, and the first offer's token is always used.
            if(productDetails.getProductType().equalsIgnoreCase(BillingClient.ProductType.INAPP)) {
                productDetailsParamsList = ImmutableList.of(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails).build());
            } else {
                String offerToken = productDetails.getSubscriptionOfferDetails().get(0).getOfferToken();
                productDetailsParamsList = ImmutableList.of(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails).setOfferToken(offerToken).build());
            }
            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList).build();
            BillingResult billingResult = mBillingClient.launchBillingFlow(HCApplication.getInstance(), billingFlowParams);
            if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                debug_print("Market.addPurchase('"+productID+"', waiting for google resonse!)");
                return true;
            } else if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                debug_print("Market.addPurchase('"+productID+"', ABILLING_PURCHASE_STATE_RESTORED)");
                return true;
            } else {
                debug_print("Billing failed: + " + billingResult.getDebugMessage());
                return false;
            }
        } else {
            debug_print("SkuDetails not found for: " + productID);
        }

        // ret is never changed, so reaching this line (no cached details) returns false.
        return ret;
    }

    /**
     * No work here: acknowledgement and consumption happen in processPurchaseList, VerifyPurchase
     * and consumePurchase.
     */
    @Override
    public void finishTransaction(Object userData) {
    }

    /**
     * finalPurchaseState is 1 for a new purchase (an OK update) and 3 for an owned or restored one
     * (an ITEM_ALREADY_OWNED update or refreshPurchasesAsync). Only PURCHASED entries act; pending
     * or other states are skipped without an event. A null list reports state 2 for
     * lastProductSKU, and that can also happen from a refresh query.
     */
    private void processPurchaseList(List<Purchase> purchases, int finalPurchaseState) {
        debug_print("GooglePlayBilling.processPurchaseList()");
        if(purchases != null) {
            for (Purchase purchase : purchases) {
                String firstSku = null;
                // Each purchase is handled by its first non-null product id; further ids in a
                // multi-product purchase are not looked at. An id missing from mDetails is only
                // logged.
                for(String sku : purchase.getProducts()) {
                    if(sku != null) {
                        firstSku = sku;
                        if(!mDetails.containsKey(firstSku)) {
                            debug_print("Unknown SKU <" + firstSku + ">. Check to make sure SKU matches SKUS in the Play developer console.");
                        }
                        break;
                    }
                }
                debug_print("firstSku = <" + firstSku + ">");
                int purchaseState = purchase.getPurchaseState();
                if(DEBUG) {
                    debug_print("priletelo (0) purchaseState = " + purchaseState + "<" + firstSku + ">");
                    if (htProductType.containsKey(firstSku) && htProductType.get(firstSku) == 2) {
                        debug_print("priletelo (1) purchaseState = " + purchaseState + "<" + firstSku + ">");
                        debug_print("priletelo (1) isAcknowledged() = " + purchase.isAcknowledged());
                    }
                }

                if(purchaseState == Purchase.PurchaseState.PURCHASED) {
                    // Type-2 products are reported straight away without the online check, then
                    // acknowledged if the store has not recorded an acknowledgement yet; an
                    // already acknowledged one is only reported.
                    if(htProductType.containsKey(firstSku) && htProductType.get(firstSku) == 2) {
                        if(finalPurchaseState == 1) {
                            purchaseEventListener.handlePurchaseEvent(4, firstSku, 1, 1, null, null);
                        } else if(finalPurchaseState == 3) {
                            purchaseEventListener.handlePurchaseEvent(4, firstSku, 1, 3, null, null);
                        }

                        if (!purchase.isAcknowledged()) {
                            debug_print("processPurchaseList subs ----> Acknowledge");
                            // The acknowledgement result is only logged on OK; on failure the
                            // purchase stays unacknowledged, and a later refresh that sees it
                            // again repeats the attempt.
                            AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                            AcknowledgePurchaseResponseListener listener = new AcknowledgePurchaseResponseListener() {
                                @Override
                                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                        for(String sku : purchase.getProducts()) {
                                            debug_print("Acknowledge <" + sku + ">");
                                        }
                                    }
                                }
                            };
                            mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, listener);
                        }
                    } else if (VERIFY_PURCHASE_ONLINE) {
                        VerifyPurchase verifyPurchase = new VerifyPurchase();
                        verifyPurchase.state = finalPurchaseState;
                        verifyPurchase.execute(purchase);
                    }
                }
            }
        } else {
            purchaseEventListener.handlePurchaseEvent(4, lastProductSKU, 1, 2, null, null);
            debug_print("Empty purchase list.");
        }
        debug_print("GooglePlayBilling.processPurchaseList()--------------------->");
    }

    /**
     * With no list, ITEM_ALREADY_OWNED reports state 3 and any other code state 2, both for
     * lastProductSKU. With a list, OK processes it as new (1), ITEM_ALREADY_OWNED as restored (3),
     * and any other code reports state 2 for every product id of every purchase.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        debug_print("GooglePlayBilling.onPurchasesUpdated()");
        int responseCode = billingResult.getResponseCode();
        if (list == null) {
            if(responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                purchaseEventListener.handlePurchaseEvent(4, lastProductSKU, 1, 3, null, null);
            } else {
                purchaseEventListener.handlePurchaseEvent(4, lastProductSKU, 1, 2, null, null);
            }
        } else if (responseCode == BillingClient.BillingResponseCode.OK) {
            processPurchaseList(list, 1);
        } else if(responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            processPurchaseList(list, 3);
        } else {
            Iterator<Purchase> i_purchases = list.iterator();
            while(i_purchases.hasNext()) {
                Purchase purchase = i_purchases.next();
                Iterator<String> i_skus = purchase.getProducts().iterator();
                while(i_skus.hasNext()) {
                    String sku = i_skus.next();
                    purchaseEventListener.handlePurchaseEvent(4, sku, 1, 2, null, null);
                    debug_print("GooglePlayBilling.onPurchasesUpdated('" + sku + "', ABILLING_PURCHASE_STATE_FAILED)");
                }
            }
        }
    }

    /**
     * Sends the in-app and subscription owned-purchase queries side by side; they may finish in
     * either order and both feed processPurchaseList as restored (state 3), so every owned
     * purchase is reported again after each completed detail round. Query errors are logged with
     * no listener event.
     */
    public void refreshPurchasesAsync() {
        debug_print("GooglePlayBilling.refreshPurchasesAsync() ");
        mBillingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(), new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                if(billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    Log.e(TAG, "Problem getting purchases: " + billingResult.getDebugMessage());
                } else {
                    processPurchaseList(list, 3);
                }
            }
        });
        mBillingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(), new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                if(billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    Log.e(TAG, "Problem getting subscriptions: " + billingResult.getDebugMessage());
                } else {
                    processPurchaseList(list, 3);
                }
            }
        });
        debug_print("GooglePlayBilling.refreshPurchasesAsync() --->");
    }

    /**
     * Form encoding turns a space into +, which is then rewritten as %20; a literal + in the input
     * is already encoded as %2B, so only spaces change. Example: "a b+c" becomes "a%20b%2Bc". Null
     * input and an encoding exception both return the input unchanged.
     */
    private static final String urlEncode(String src) {
        String ret = src;
        try {
            if( src != null) {
                ret = URLEncoder.encode(src, "UTF-8").replace("+", "%20");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Runs on the VerifyPurchase background thread and blocks on the HTTP request. A product
     * already marked by proverili skips the network. Otherwise d is the Base64 of the comma-joined
     * purchase data, s is the MD5 of MD5(d), purchase time, gameId and store id, and the expected
     * reply is the MD5 of d, purchase time, gameId, store id and the TRUE bytes. Any exception
     * yields false.
     */
    private final boolean verifyPurchaseOnline(Purchase purchase) {
        boolean ret = false;
        try {
            debug_print("G_P vPO: " + purchase);

            if( purchase != null ) {
                String sku = null;
                for(String s : purchase.getProducts()) {
                    if(s != null) {
                        sku = s;
                        debug_print("verifyPurchaseOnline firstSku = <" + sku + ">");
                        break;
                    }
                }
                // Only type-0 products can be cached (see getProdNomBySku), so other types are
                // checked online every time.
                if( uzeProverili( sku ) ) {
                    ret = true;
                } else {
                    //form additional parameters
                    String purchaseToken = purchase.getPurchaseToken();
                    // Purchase time in milliseconds as decimal text; the same text goes into both
                    // hash sources and the [t] token.
                    String dateMilliSec = "" +purchase.getPurchaseTime();
                    //data
                    String dParamSrc = "" + purchase.getPackageName() +","+ sku +"," +purchaseToken; //packageName,productId,purchaseToken
                    debug_print("G_P vPO dParamSrc='"+dParamSrc+"'");
                    String dParam = Base64.encode(dParamSrc.getBytes());
                    //sign
                    String sParamSrc = com.jalrorel.sdk.google.Utils.MD5(dParam) +dateMilliSec +gameId +"" +VERIFY_PURCHASE_ONLINE_STORE_ID;
                    debug_print("G_P vPO sParamSrc='"+sParamSrc+"'");
                    String sParam = com.jalrorel.sdk.google.Utils.MD5(sParamSrc);
                    //response
                    String pRespSrc = dParam +dateMilliSec +gameId +"" +VERIFY_PURCHASE_ONLINE_STORE_ID +new String(TRUE);
                    debug_print("G_P vPO pRespSrc='"+pRespSrc+"'");
                    String pResp = com.jalrorel.sdk.google.Utils.MD5(pRespSrc);
                    String url = vrfyUrl;
                    // An empty or missing VRFYURL selects the built-in default endpoint.
                    if( url == null || url.length() < 1 ) {
                        url = new String( VERIFY_PURCHASE_ONLINE_URL_DEFAULT );
                    }
                    // Adds a separator unless the URL already ends with ? or &: a URL with no ?
                    // gets ?, one that already has a query gets &, so the template always starts a
                    // new parameter.
                    if( !url.endsWith("?") &&
                            !url.endsWith("&") ) {
                        if( url.contains("?") ) {
                            url += "&";
                        } else {
                            url += "?";
                        }
                    }
                    // Every token value except the numeric store id is URL-encoded; [tag] always
                    // becomes the encoding of an empty string.
                    String urlStr = (url
                            + new String(VERIFY_PURCHASE_ONLINE_URL_PARAMS))
                            .replace("[d]", urlEncode(dParam))
                            .replace("[s]", urlEncode(sParam))
                            .replace("[t]", urlEncode(dateMilliSec))
                            .replace("[gid]", urlEncode(gameId))
                            .replace("[sid]", VERIFY_PURCHASE_ONLINE_STORE_ID + "")
                            .replace("[tag]", urlEncode(""))
                            ;
                    debug_print( "G_P vPO URL='"+urlStr+"'" );
                    //request online validation
                    byte[] respData = com.jalrorel.sdk.google.Utils.httpRequest(urlStr);
                    debug_print( "G_P vPO respData='"+respData+"' length=" + (respData == null ? -1 : respData.length) );
                    // A null or empty body counts as failure without an exception, which
                    // VerifyPurchase then retries.
                    if( respData != null &&
                            respData.length > 0 ) {
                        String respStr = new String(respData);
                        debug_print( "G_P vPO resp='" +pResp +" <|> "+respStr+"'" );
                        // The body must equal the expected hash text exactly, so any extra
                        // whitespace, trailing newline or case difference fails the check.
                        ret = pResp.equals(respStr);
                        debug_print( "G_P vPO r-"+(ret ? 1:0) );
                        if( ret ) {
                            // Success is stored only for type-0 ids; later checks of that product
                            // return true without a request.
                            GooglePlayBilling.proverili( sku );
                        }
                    }
                }
            }
        } catch (Exception e) {
            debug_print("G_P vPO exc=" +e);
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Runs the online check off the UI thread and reacts in onPostExecute. request_count starts at
     * 3 and drops by one per attempt; after a failure a new task is scheduled while the count is
     * above 0. Trace: 3 to 2, fail, retry; 2 to 1, fail, retry; 1 to 0, fail, report state 5,
     * giving three attempts in all.
     */
    private class VerifyPurchase extends AsyncTask<Purchase, Void, Boolean> {
        private Exception exception;
        /**
         * The code to report on success, 1 for new or 3 for restored, copied from
         * processPurchaseList.
         */
        public Integer state = 1;
        public Integer request_count			= 3;
        private Purchase savedPurchase;

        protected Boolean doInBackground(Purchase... purchases) {
            try {
                // Decremented before any work, so an attempt that throws still uses up one of the
                // retries.
                request_count--;
                if(purchases.length > 0) {
                    savedPurchase = purchases[0];
                    return verifyPurchaseOnline(savedPurchase);
                }
            } catch(Exception ex) {
                exception = ex;
                return false;
            }
            return false;
        }

        protected void onPostExecute(Boolean feed) {
            // An exception from doInBackground is only logged; the false result then follows the
            // ordinary failure path.
            if( exception != null ) {
                debug_print("G_P vPO exc=" +exception);
                exception.printStackTrace();
            }
            String firstSku = null;
            for(String s : savedPurchase.getProducts()) {
                if(s != null) {
                    firstSku = s;
                    debug_print("onPostExecute firstSku = <" + firstSku + ">");
                    break;
                }
            }
            if(feed) {
                debug_print("onPostExecute ok state = " + state);
                // Success for a product typed other than 1: only states 1 and 3 raise an event,
                // then the purchase is acknowledged if needed. Type 1 and ids absent from
                // htProductType are consumed instead, and consumePurchase reports state 1 after a
                // successful consume whatever state was carried.
                if(htProductType.containsKey(firstSku) && htProductType.get(firstSku) != 1) {
                    if(state == 1) {
                        purchaseEventListener.handlePurchaseEvent(4, firstSku, 1, state, null, null);
                    } else if(state == 3) {
                        purchaseEventListener.handlePurchaseEvent(4, firstSku, 1, state, null, null);
                    }

                    if (!savedPurchase.isAcknowledged()) {
                        debug_print("onPostExecute ----> Acknowledge");
                        AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(savedPurchase.getPurchaseToken()).build();
                        AcknowledgePurchaseResponseListener listener = new AcknowledgePurchaseResponseListener() {
                            @Override
                            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    for(String sku : savedPurchase.getProducts()) {
                                        debug_print("Acknowledge <" + sku + ">");
                                    }
                                }
                            }
                        };
                        mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, listener);
                    }
                } else {
                    debug_print("onPostExecute ----> consumePurchase");
                    consumePurchase(savedPurchase, state, firstSku);
                }
                debug_print("GooglePlayBilling.VerifyPurchase.onPostExecute('" + firstSku + "', ABILLING_PURCHASE_STATE_SUCCESSFULL_VERIFY)");
            } else {
                debug_print("GooglePlayBilling.VerifyPurchase.onPostExecute('" + firstSku + "', ABILLING_PURCHASE_STATE_FAILED_VERIFY)");
                if(request_count > 0) {
                    debug_print("GooglePlayBilling.VerifyPurchase.onPostExecute try to run another time " + request_count);
                    // An AsyncTask instance can run only once, so each retry is a fresh task,
                    // started 2000 ms later from a Timer thread, inheriting the state and the
                    // already lowered count.
                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                            VerifyPurchase verifyPurchase = new VerifyPurchase();
                            verifyPurchase.state = VerifyPurchase.this.state;
                            verifyPurchase.request_count = VerifyPurchase.this.request_count;
                            verifyPurchase.execute(savedPurchase);
                        }
                    }, 2000);
                } else {
                    debug_print("GooglePlayBilling.VerifyPurchase.onPostExecute Const.ABILLING_PURCHASE_STATE_FAILED_VERIFY !!!!!!!!!!!!!!!!!!");
                    // State 5 is reported only after the last attempt fails.
                    purchaseEventListener.handlePurchaseEvent(4, firstSku, 1, 5, null, null);
                }
            }
        }
    }

    /**
     * Value between GID--BEGIN and GID--END, or null when the block is absent.
     */
    private String parseGameId( String parseString )
    {
        if(DEBUG)                {
            Log.v("GooglePlayBilling", "GooglePlayBilling.parseGameId("+parseString+")");
        }
        String ret_val = getParamValue(parseString, "GID");
        if(DEBUG)                {
            Log.v("GooglePlayBilling", "GooglePlayBilling.parseGameId() ret_val="+ret_val);
        }
        return ret_val;
    }

    /**
     * Value between VRFYURL--BEGIN and VRFYURL--END, or null when the block is absent.
     */
    private String parseVerifyUrl( String parseString )
    {
        if(DEBUG)                {
            Log.v("GooglePlayBilling", "GooglePlayBilling.parseVerifyUrl("+parseString+")");
        }
        String ret_val = getParamValue(parseString, "VRFYURL");
        if(DEBUG)                {
            Log.v("GooglePlayBilling", "GooglePlayBilling.parseVerifyUrl() ret_val="+ret_val);
        }
        return ret_val;
    }

    private String parseOVErrorText( String parseString )
    {
        if(DEBUG)                {
            Log.v("GooglePlayBilling", "GooglePlayBilling.parseOVErrorText("+parseString+")");
        }
        String ret_val = getParamValue(parseString, "ONLN_VRF_ER");
        if(DEBUG)                {
            Log.v("GooglePlayBilling", "GooglePlayBilling.parseOVErrorText() ret_val="+ret_val);
        }
        return ret_val;
    }

    /**
     * Reads the PRDCTS block as name=type pairs split on ;. Example: "a=0;b=2;c=x;d=;e=1=2" gives
     * a to 0, b to 2 and c to 0, while d (split leaves one part) and e (three parts) are skipped.
     * Each accepted name is also appended to tovarii; a repeated name overwrites its type but adds
     * a second tovarii entry, leaving its first position in use. A missing or empty block returns
     * an empty table.
     */
    private final Hashtable<String,Integer> parseProductType(String parseString)
    {
        if(DEBUG)                {
            Log.v("GooglePlayBilling", "!!! GooglePlayBilling.parseConsumables("+parseString+")");
        }
        Hashtable<String,Integer> retVal = new Hashtable<String,Integer>();

        String ret_val = getParamValue(parseString, "PRDCTS");
        if(DEBUG)                {
            Log.v("GooglePlayBilling", "GooglePlayBilling.parseConsumables() params="+ret_val);
        }
        if(ret_val != null &&
                ret_val.length() > 0) {
            try {
                String[] outterParams = ret_val.split(";");
                for(String separatedParam : outterParams) {
                    String[] innerParam = separatedParam.split("=");
                    if(innerParam != null &&
                            innerParam.length == 2 &&
                            innerParam[0] != null &&
                            innerParam[0].length() > 0 ) {
                        // an unparsable type falls back to 0
                        Integer productType = 0;
                        try {
                            productType = Integer.parseInt(innerParam[1]);
                        } catch(Exception exc) {
                        }
                        retVal.put(innerParam[0], productType);
                        tovarii.add(innerParam[0]);
                    }
                }
            } catch(Exception exc) {
                exc.printStackTrace();
            }
        }
        return retVal;
    }

    /**
     * Compiles KEY--BEGIN(.*)KEY--END and returns group 1 of the first match, or null. The greedy
     * group runs to the last END on the line: "GID--BEGIN1GID--ENDGID--BEGIN2GID--END" yields
     * "1GID--ENDGID--BEGIN2". Because . stops at line breaks, a block whose BEGIN and END sit on
     * different lines is not found, and the key is placed into the pattern unescaped.
     */
    private final String getParamValue(String _data, String _key) {
        String retStr = null;
        if( _data != null &&
                _data.length() > 0 &&
                _key != null &&
                _key.length() > 0 ) {
            try {
                Pattern p = Pattern.compile(_key +"--BEGIN(.*)"+ _key +"--END");
                Matcher m = p.matcher(_data);
                while( m.find() ) {
                    retStr = m.group(1);
                    break;
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        return retStr;
    }

    /**
     * Divides the micros by one million and prints the double with Java's default formatting:
     * 1990000 gives 1.99, 1000000 gives 1.0, and 10000000000000 gives 1.0E7. Non-numeric input
     * returns null.
     */
    private final static String priceAmountMicrosToFloatingPointString( String src ) {
        String ret = null;
        try {
            double dValueD = Double.parseDouble( src ) / 1000000d;  //currencyValue / 1000000.00
            ret = "" +dValueD;
        } catch (Exception e) {
            System.out.println("G_P priceAMTFPS exc!");
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Membership uses Purchase equality; the listener removes the purchase whatever the result, so
     * a failed consume can be tried again when the purchase is processed later. Only an OK consume
     * raises an event, always state 1 for the given sku; errors are only logged.
     */
    private void consumePurchase(Purchase purchase, Integer publicStatus, String sku) {
        // If we've already scheduled to consume this token - no action is needed
        if (purchaseConsumptionInProcess.contains(purchase)) {
            return;
        }
        purchaseConsumptionInProcess.add(purchase);

        // Generating Consume Response listener
        final ConsumeResponseListener onConsumeListener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                purchaseConsumptionInProcess.remove(purchase);
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    debug_print("Consumption successful. Delivering entitlement.");
                    purchaseEventListener.handlePurchaseEvent(4, sku, 1, 1, null, null);

                } else {
                    Log.e(TAG, "Error while consuming: " + billingResult.getDebugMessage());
                }
                Log.d(TAG, "End consumption flow.");
            }
        };

        // Consume the purchase async
        ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
        mBillingClient.consumeAsync(consumeParams, onConsumeListener);
    }

    /**
     * Returns the position of sku in tovarii only when its type is 0, else -1; the first matching
     * entry wins. Example: tovarii [a, b, c] with b typed 0 gives 1 for b, while a typed 1 gives
     * -1.
     */
    private static int getProdNomBySku( String sku ) {
        int ret = -1;
        if( htProductType.containsKey(sku) &&
                htProductType.get(sku) == 0 ) {
            for( int i=0; i<tovarii.size(); i++ ) {
                if( sku.equals(tovarii.elementAt(i)) ) {
                    ret = i;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Reads the flag "buruPo" plus the position from the Type0save preferences; -1 from
     * getProdNomBySku gives false without a read. Because the key is a position, reordering or
     * inserting products in the configuration changes which stored flag a product reads.
     */
    private static boolean uzeProverili( String sku ) {
        boolean ret = false;
        SharedPreferences prefs = HCApplication.getInstance().getSharedPreferences(Type0save, Context.MODE_PRIVATE);
        int nomProd = getProdNomBySku( sku );
        if( nomProd >= 0 ) {
            ret = prefs.getBoolean("buruPo"+nomProd, false);
        }
        return ret;
    }

    /**
     * Sets the same key to true with commit, which writes synchronously; it runs on the
     * verification background thread.
     */
    private static void proverili( String sku ) {
        SharedPreferences prefs = HCApplication.getInstance().getSharedPreferences(Type0save, Context.MODE_PRIVATE);
        int nomProd = getProdNomBySku( sku );
        if( nomProd >= 0 ) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("buruPo"+nomProd, true);
            editor.commit();
        }
    }

    /**
     * All diagnostic output goes through here and is dropped unless DEBUG is true.
     */
    public static final void debug_print(String str) {
        if( DEBUG ) {
            Log.d(TAG, "!!! "+str);
        }
    }

    //Price Parser
    private String getPrice (long priceAmountMicros) {
        // Rounds the price to two decimals for the second record field. The value passes through
        // Double.toString into BigDecimal, so the decimal text is rounded half-up rather than the
        // binary value: 1995000 becomes 1.995, then 2.00, printed as 2.0; 1200000 prints as 1.2,
        // since trailing zeros are lost on the way back to double.
        String str = "" + priceAmountMicros;
        double result = 0;
        try {
            double dVal = Double.parseDouble(str)/1000000.00;
            BigDecimal resultVal = new BigDecimal(Double.toString(dVal)).setScale(2, RoundingMode.HALF_UP);
            result= resultVal.doubleValue();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ""+ result;
    }
}
