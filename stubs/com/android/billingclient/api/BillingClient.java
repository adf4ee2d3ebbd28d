// Stand-in of the Play Billing Library (no registry here serves it): only what GooglePlayBilling calls.
// The store behind it connects at once, serves catalogue.txt and answers every purchase flow unpaid
// (user cancelled) unless a test's own call marked the product paid. Answers come on the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    // the store's side, the same for every client
    private static final Map<String, ProductDetails> catalogue = readCatalogue();
    private static final Set<String> paidByTest = new HashSet<>();
    private static final List<Purchase> owned = new ArrayList<>();

    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private final Context context;
    private final PurchasesUpdatedListener listener;
    private boolean ready = false;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    // A test's own call: the next purchase flow of this product is paid. Nothing else marks a payment.
    public static void markPaidByTest(String productId) {
        paidByTest.add(productId);
    }

    // A test's own call: the store forgets its marks and purchases
    public static void resetByTest() {
        paidByTest.clear();
        owned.clear();
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    /**
     * Here the connection always succeeds one looper turn later and onBillingServiceDisconnected
     * is never called; the library binds to the Play Store service and can fail or lose the
     * connection.
     */
    public void startConnection(final BillingClientStateListener stateListener) {
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                ready = true;
                stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
            }
        });
    }

    public void endConnection() {
        ready = false;
    }

    public boolean isReady() {
        return ready;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener detailsListener) {
        final List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            ProductDetails details = catalogue.get(product.productId);
            if (details != null && details.getProductType().equals(product.productType)) {
                found.add(details);
            }
        }
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                detailsListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), found);
            }
        });
    }

    /**
     * Decides at once, with no purchase screen, and always returns OK; the library shows Google
     * Play's purchase UI and the outcome depends on the user.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        ProductDetails details = params.productDetailsParamsList.get(0).productDetails;
        String productId = details.getProductId();
        List<Purchase> made = null;
        int answer = BillingResponseCode.USER_CANCELED;
        if (find(productId) != null) {
            answer = BillingResponseCode.ITEM_ALREADY_OWNED;
        } else if (paidByTest.remove(productId)) {
            Purchase purchase = new Purchase(productId, details.getProductType(), context.getPackageName());
            owned.add(purchase);
            made = new ArrayList<>();
            made.add(purchase);
            answer = BillingResponseCode.OK;
        }
        final BillingResult result = new BillingResult(answer, "");
        final List<Purchase> purchases = made;
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchasesUpdated(result, purchases);
            }
        });
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener ackListener) {
        Purchase purchase = findToken(params.purchaseToken);
        if (purchase != null) {
            purchase.acknowledged = true;
        }
        final BillingResult result = answer(purchase);
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                ackListener.onAcknowledgePurchaseResponse(result);
            }
        });
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener consumeListener) {
        Purchase purchase = findToken(params.purchaseToken);
        owned.remove(purchase);
        final BillingResult result = answer(purchase);
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                consumeListener.onConsumeResponse(result, params.purchaseToken);
            }
        });
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener purchasesListener) {
        final List<Purchase> ofType = new ArrayList<>();
        for (Purchase purchase : owned) {
            if (purchase.productType.equals(params.productType)) {
                ofType.add(purchase);
            }
        }
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                purchasesListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), ofType);
            }
        });
    }

    private static BillingResult answer(Purchase purchase) {
        return new BillingResult(purchase != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED, "");
    }

    private static Purchase find(String productId) {
        for (Purchase purchase : owned) {
            if (purchase.getProducts().contains(productId)) {
                return purchase;
            }
        }
        return null;
    }

    private static Purchase findToken(String purchaseToken) {
        for (Purchase purchase : owned) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) {
                return purchase;
            }
        }
        return null;
    }

    /**
     * A missing catalogue.txt makes the InputStreamReader throw, which fails the class's static
     * initialisation; the library gets product details from Google Play instead.
     */
    private static Map<String, ProductDetails> readCatalogue() {
        Map<String, ProductDetails> products = new HashMap<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                BillingClient.class.getResourceAsStream("catalogue.txt"), "UTF-8"))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (!line.trim().isEmpty()) {
                    ProductDetails details = new ProductDetails(line);
                    products.put(details.getProductId(), details);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("stand-in store: catalogue.txt not readable", e);
        }
        return products;
    }
}
