package com.syrira.syriraSDK.api;

/**
 * A requested SKU and the SKU to sell in its place (the pricing tag id, or the SKU itself).
 */
public final class Pricing {
    public final String sku;
    /**
     * This is the same as sku when the offer has no pricing tag id.
     */
    public final String pricingSku;

    public Pricing(String sku, String pricingSku) {
        this.sku = sku;
        this.pricingSku = pricingSku;
    }
}
