/*
 * Describes an image asset as a kind plus per-locale URL lists, and offers two views of those
 * URLs: one built into a Localized of strings, one listing every URL for a given locale.
 */
package com.syrira.syriraSDK.loyalty.model.base;

import androidx.annotation.NonNull;

import com.syrira.syriraSDK.loyalty.model.localization.Localized;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WPImage extends WPAsset {

    private String kind;
    private Localized<List<?>> url;

    public String getKind() {
        return kind;
    }

    /**
     * Builds a fresh Localized on each call by putting every list element under its locale key in
     * turn; each element is cast to String, so a non-String element throws ClassCastException, and
     * a null url yields an empty result.
     */
    public Localized<String> getUrl() {
        Localized<String> ret = new Localized<>();
        if (url != null)
            for (Map.Entry<String, List<?>> entry : url.entrySet())
                for (Object o : entry.getValue())
                    ret.put(entry.getKey(), (String) o);
        return ret;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public void setUrl(Localized<List<?>> url) {
        this.url = url;
    }

    @Override
    @NonNull
    public String toString() {
        return "WPImage{" +
                "kind='" + kind + '\'' +
                ", url=" + url +
                '}';
    }

    /**
     * Returns every URL for one locale, converted with toString; none for a locale without an
     * entry.
     */
    public List<String> getUrl(String locale) {
        List<String> urls = new ArrayList<>();
        if (url != null && url.get(locale) != null)
            for (Object o : url.get(locale))
                urls.add(o.toString());
        return urls;
    }
}
