// Stand-in of the Play Billing Library (no registry here serves it): only what GooglePlayBilling calls.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

// One line of the stand-in store's catalogue.txt: id|inapp or subs|title|description|price in micros|currency
public class ProductDetails {
    private final String productId;
    private final String productType;
    private final String title;
    private final String description;
    private final Price price;

    ProductDetails(String catalogueLine) {
        String[] fields = catalogueLine.split("\\|");
        productId = fields[0];
        productType = fields[1];
        title = fields[2];
        description = fields[3];
        price = new Price(Long.parseLong(fields[4]), fields[5]);
    }

    public String getProductId() {
        return productId;
    }

    public String getProductType() {
        return productType;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    // null for a subscription
    public Price getOneTimePurchaseOfferDetails() {
        return BillingClient.ProductType.INAPP.equals(productType) ? price : null;
    }

    // a subscription has one offer, its base plan, with one pricing phase; null for an in-app product
    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return BillingClient.ProductType.SUBS.equals(productType)
                ? Collections.singletonList(new SubscriptionOfferDetails()) : null;
    }

    public class SubscriptionOfferDetails {
        public String getOfferId() {
            return null;
        }

        public List<String> getOfferTags() {
            return Collections.emptyList();
        }

        public String getOfferToken() {
            return productId + ":offer";
        }

        public String getBasePlanId() {
            return productId;
        }

        public PricingPhases getPricingPhases() {
            return new PricingPhases();
        }
    }

    public class PricingPhases {
        public List<Price> getPricingPhaseList() {
            return Collections.singletonList(price);
        }
    }

    // the one-time offer's price and a subscription's pricing phase alike
    public static class Price {
        private final long priceAmountMicros;
        private final String priceCurrencyCode;

        Price(long priceAmountMicros, String priceCurrencyCode) {
            this.priceAmountMicros = priceAmountMicros;
            this.priceCurrencyCode = priceCurrencyCode;
        }

        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }

        public String getPriceCurrencyCode() {
            return priceCurrencyCode;
        }

        public String getFormattedPrice() {
            return String.format(java.util.Locale.US, "%.2f %s", priceAmountMicros / 1000000d, priceCurrencyCode);
        }
    }
}
