/*
 * Holds the icons the loyalty screens draw, which JsonMapper fills from keys named as the fields.
 * An icon whose key is absent or null comes back null from its getter.
 */
package com.syrira.syriraSDK.loyalty.model.start;

import com.syrira.syriraSDK.loyalty.model.base.WPImage;

/**
 * The icons of the loyalty screens.
 */
public class Icons {

    private WPImage claimedIcon;
    private WPImage closeIcon;
    private WPImage informationIcon;
    private WPImage lockedIcon;
    private WPImage notificationIcon;

    public WPImage getClaimedIcon() {
        return claimedIcon;
    }

    public WPImage getCloseIcon() {
        return closeIcon;
    }

    public WPImage getInformationIcon() {
        return informationIcon;
    }

    public WPImage getLockedIcon() {
        return lockedIcon;
    }

    public WPImage getNotificationIcon() {
        return notificationIcon;
    }
}
