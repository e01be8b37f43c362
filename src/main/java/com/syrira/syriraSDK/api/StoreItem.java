/*
 * Holds one store product's SKU, currency, prices and promo text, set once through Builder and
 * fixed afterwards, and writes them out as a JSON object.
 */
package com.syrira.syriraSDK.api;

import org.json.JSONException;
import org.json.JSONObject;

public final class StoreItem {

    private final String sku;
    private final String currency;
    private final double initialPrice;
    private final double price;
    private final String promo;

    private StoreItem(Builder builder) {
        sku = builder.sku;
        currency = builder.currency;
        initialPrice = builder.initialPrice;
        price = builder.price;
        promo = builder.promo;
    }

    public static class Builder {
        private String sku;
        private String currency;
        private double initialPrice;
        private double price;
        private String promo;

        public StoreItem build() {
            return new StoreItem(this);
        }

        public Builder withCurrency(String currency) {
            this.currency = currency;
            return this;
        }

        public Builder withInitialPrice(double initialPrice) {
            this.initialPrice = initialPrice;
            return this;
        }

        public Builder withPrice(double price) {
            this.price = price;
            return this;
        }

        public Builder withPromo(String promo) {
            this.promo = promo;
            return this;
        }

        public Builder withSku(String sku) {
            this.sku = sku;
            return this;
        }
    }


    public final JSONObject toJson() {
        JSONObject object = new JSONObject();
        try {
            // org.json removes a key when its value is null, so an unset sku, currency or promo is
            // absent from the output instead of being written as null.
            object.put("sku", sku);
            object.put("currency", currency);
            // An initial price of 0 or less is left out, and 0 is the Builder default: 4.99 adds
            // "initialPrice", while 0 omits it.
            if (initialPrice > 0) {
                object.put("initialPrice", initialPrice);
            }
            object.put("price", price);
            object.put("promoText", promo);
        } catch (JSONException e) {
            // A NaN or infinite price makes put throw, and the object is then returned with only
            // the keys written before it.
            e.printStackTrace();
        }
        return object;
    }
}
