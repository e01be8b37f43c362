package com.syrira.syriraSDK.loyalty.model.localization;

import java.util.HashMap;

/**
 * A value per locale key (the loyalty locale, LoyaltyManager.getLoyaltyLocale()).
 */
public class Localized<T> extends HashMap<String, T> {
}
