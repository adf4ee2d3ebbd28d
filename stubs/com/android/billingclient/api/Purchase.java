// Stand-in of the Play Billing Library (no registry here serves it): only what GooglePlayBilling calls.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

// A purchase that the stand-in store made and owns
public class Purchase {
    public static final class PurchaseState {
        public static final int PURCHASED = 1;
    }

    final String productType;
    private final List<String> products;
    private final String packageName;
    private final String purchaseToken = UUID.randomUUID().toString();
    private final long purchaseTime = System.currentTimeMillis();
    boolean acknowledged;

    Purchase(String productId, String productType, String packageName) {
        this.products = Collections.singletonList(productId);
        this.productType = productType;
        this.packageName = packageName;
    }

    public List<String> getProducts() {
        return products;
    }

    /**
     * Always PURCHASED in this stub; the library can also give PENDING for a purchase not yet
     * paid.
     */
    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public String getPackageName() {
        return packageName;
    }
}
