// Stand-in of the Play Billing Library (no registry here serves it): only what GooglePlayBilling calls.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
