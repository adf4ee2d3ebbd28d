// Stand-in of the Play Billing Library (no registry here serves it): only what GooglePlayBilling calls.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
