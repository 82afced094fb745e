/*
 * A list of store products, each an NChargeItem holding the product's texts and a numeric price in
 * currency units, whatever unit the store reported it in. Two constructors fill that one field:
 * Google's micros are divided down, and Galaxy's amounts are stored as given.
 */
package io.lorrerel.common;

import java.util.ArrayList;

/**
 * The store's products, as the backend read them from its store.
 */
public class LorreRelPurchaseDetailList extends ArrayList<LorreRelPurchaseDetailList.NChargeItem> {

    public static class NChargeItem {
        private String productId;
        private String type;
        private String price;
        /**
         * Numeric amount in currency units, kept apart from the price string, which is stored as
         * received.
         */
        private double priceAmount;
        private String currency;
        private String title;
        private String description;

        /**
         * Google Play: the amount is in micros (1990000 for 1.99).
         */
        public NChargeItem(String productId, String type, String price, long priceAmountMicros, String currency, String title, String description) {
            this.productId = productId;
            this.type = type;
            this.price = price;
            // The cast to double comes before the division so the fraction survives: 1990000 /
            // 1000000 gives 1.99, where long division would give 1.
            this.priceAmount = (double) priceAmountMicros / 1000000;
            this.currency = currency;
            this.title = title;
            this.description = description;
        }

        /**
         * Galaxy Store: the amount is in currency units, and there is no description.
         */
        public NChargeItem(String productId, String type, String price, double priceAmount, String currency, String title) {
            // Delegates with 0 micros and an empty description so every field is set, then
            // overwrites priceAmount, so a Galaxy amount such as 1.99 is kept as is.
            this(productId, type, price, 0L, currency, title, "");
            this.priceAmount = priceAmount;
        }

        public String getProductId() {
            return productId;
        }

        public String getPrice() {
            return price;
        }

        public double getPriceAmount() {
            return priceAmount;
        }

        @Override
        public String toString() {
            return "NChargeItem{productId='" + productId + "', type='" + type + "', price='" + price + "', priceAmount=" + priceAmount
                    + ", currency='" + currency + "', title='" + title + "', description='" + description + "'}";
        }
    }
}
