package com.syrira.syriraSDK.pricing.dpt;

/**
 * A dynamic pricing tag: for the product stored under id, sell idPt instead while status is
 * "active" and now lies between start and end (epoch seconds, as decimal strings). testId and
 * group name the pricing test and the user's group in it for the DP events. An empty Dpt (no
 * argument constructor) has every field null.
 */
public final class Dpt {
    public String id;
    public String sku;
    public String idPt;
    public String start;
    public String end;
    public String status;
    public String group;
    public String testId;
    public String productId;

    public Dpt() {
    }

    /**
     * The tag goes into id, and testId and productId copy idPT and sku, so each pair starts equal.
     */
    public Dpt(String tag, String sku, String idPT, String start, String end, String status, String group) {
        this.id = tag;
        this.sku = sku;
        this.idPt = idPT;
        this.start = start;
        this.end = end;
        this.status = status;
        this.group = group;
        this.testId = idPT;
        this.productId = sku;
    }
}
