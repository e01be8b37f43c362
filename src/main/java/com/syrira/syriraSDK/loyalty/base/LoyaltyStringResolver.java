/*
 * Resolves a localized, formatted string by id. The id is looked up in the loyalty manager's
 * strings JSON under the client locale and formatted with the arguments. If that lookup fails, the
 * bundled Android string resource of the same name is used instead.
 */
package com.syrira.syriraSDK.loyalty.base;

import android.content.Context;
import android.text.TextUtils;

import com.syrira.syriraSDK.loyalty.LoyaltyManager;
import com.syrira.syriraSDK.utils.SyriraUtils;

import org.json.JSONException;

public final class LoyaltyStringResolver {
    private final Context context;
    private final LoyaltyManager loyalty;

    public LoyaltyStringResolver(Context context, LoyaltyManager loyalty) {
        this.context = context;
        this.loyalty = loyalty;
    }

    public final String getLocalizedString(String id, Object... args) {
        try {
            // Empty JSON text is turned into a JSONException, so it takes the same fallback as a
            // missing id or locale.
            if (TextUtils.isEmpty(loyalty.strings.toString())) {
                throw new JSONException("Json is Empty");
            }
            return String.format(loyalty.strings.getJSONObject(id).getString(loyalty.getClientLocale()), args);
        } catch (JSONException e) {
            // Fall back to the bundled Android string resource
            return SyriraUtils.getStringResourceByName(context, id, args);
        }
    }
}
