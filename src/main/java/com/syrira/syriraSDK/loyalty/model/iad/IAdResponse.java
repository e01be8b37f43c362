package com.syrira.syriraSDK.loyalty.model.iad;

/**
 * An interstitial ad: its id, content, and the centre image or html.
 */
public class IAdResponse {

    private String id;
    private IAdContent content;
    /**
     * Two separate fields for the centre, image and html, each null unless set.
     */
    private String image;
    private String html;

    public String getId() {
        return id;
    }

    public IAdContent getContent() {
        return content;
    }

    public String getImage() {
        return image;
    }

    public String getHtml() {
        return html;
    }
}
