/*
 * Static helpers with no shared state, used across the SDK. They cover view backgrounds and fade
 * animations, color and unit conversions, remaining-time and locale-safe text formatting, wildcard
 * exclusion matching, and device and package queries. The JSON helpers work as a group:
 * toJsonElement dispatches each value to hashMapToJSONObject or objectToJSONArray, and both
 * recurse back into it. toMap and toList turn org.json trees into plain Java maps and lists.
 */
package com.syrira.syriraSDK.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;

import com.syrira.syriraSDK.api.Pricing;
import com.syrira.syriraSDK.loyalty.base.LoyaltyStringResolver;
import com.syrira.syriraSDK.utils.log.Logger2;

import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyriraUtils {
    /**
     * Sets a filled rectangle background on the view. The eight radii are x and y pairs for the
     * four corners, all set to the same pixel radius.
     */
    public static void ViewWithRoundCorner(final View v, final int color, final int radius) {
        final GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setCornerRadii(new float[]{(float) radius, (float) radius, (float) radius, (float) radius, (float) radius, (float) radius, (float) radius, (float) radius});
        shape.setColor(color);
        v.setBackground(shape);
    }

    public static String addAlpha(final String color, final double alpha) {
        // Alpha is taken as a fraction of 255, written as hex and padded to two digits. For
        // example, "#FF0000" with 0.5 gives round(127.5) = 128, hex "80", and the result
        // "#80FF0000". A nine-character "#AARRGGBB" input has its old alpha pair dropped first, so
        // "#33FF0000" gives the same result.
        long alphaFixed = Math.round(alpha * 255);
        String alphaHex = Long.toHexString(alphaFixed);
        if (alphaHex.length() == 1) {
            alphaHex = "0" + alphaHex;
        }
        String cleanColor = color;
        if (color.length() == 9) {
            String oldAlpha = color.substring(0, 3);
            cleanColor = color.replace(oldAlpha, "#");
        }
        return cleanColor.replace("#", "#" + alphaHex);
    }

    public static String calculateRemainingDays(final long expirationTimestamp, final long current, final LoyaltyStringResolver loyaltyStringResolver) {
        // Both timestamps are in milliseconds, and each unit count is truncated by long division,
        // so the largest non-zero unit picks the format. For example, 2 days 5 hours 30 minutes
        // left gives days 2 and hours 53, so the remaining hours are 53 - 48 = 5 and the text is
        // "2 days 5 hours", with the minutes dropped.
        final long timeDifference = expirationTimestamp - current;

        final long seconds = timeDifference / TimeUnit.SECONDS.toMillis(1);
        final long minutes = timeDifference / TimeUnit.MINUTES.toMillis(1);
        final long hours = timeDifference / TimeUnit.HOURS.toMillis(1);
        final long days = timeDifference / TimeUnit.DAYS.toMillis(1);

        if (days >= 7) {
            // If it's 7 days or more remaining, display full date
            final SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault());
            // The expiration date is formatted in the device's default locale and time zone.
            return dateFormat.format(new Date(expirationTimestamp));
        } else if (days > 0) {
            // If it's less than 7 days but greater than zero days remaining, show remaining days and optionally hours
            final long remainingHours = hours - (days * 24);
            String daysString = days + " " + singularOrPlural(days, "day", "days", loyaltyStringResolver);
            if (remainingHours > 0) {
                daysString += " " + remainingHours + " " + singularOrPlural(remainingHours, "hour", "hours", loyaltyStringResolver);
            }
            return daysString;
        } else if (hours > 0) {
            // If it's less than a day but greater than zero hours remaining, show remaining hours and optionally minutes
            final long remainingMinutes = minutes - (hours * 60);
            String hoursString = hours + " " + singularOrPlural(hours, "hour", "hours", loyaltyStringResolver);
            if (remainingMinutes > 0) {
                hoursString += " " + remainingMinutes + " " + singularOrPlural(remainingMinutes, "minute", "minutes", loyaltyStringResolver);
            }
            return hoursString;
        } else if (minutes > 0) {
            // If it's less than an hour but greater than zero minutes remaining, show remaining minutes
            return minutes + " " + singularOrPlural(minutes, "minute", "minutes", loyaltyStringResolver);
        } else if (seconds > 0) {
            // If it's less than a minute but greater than zero seconds remaining, show remaining seconds
            return seconds + " " + singularOrPlural(seconds, "second", "seconds", loyaltyStringResolver);
        } else {
            // If zero seconds or less remain, show "active"
            return "active";
        }
    }

    private static String singularOrPlural(final long count, final String singular, final String plural, final LoyaltyStringResolver loyaltyStringResolver) {
        // Only a count of exactly 1 takes the singular key. The chosen key is resolved through the
        // resolver, so the returned word is its localized form.
        return (count == 1) ? loyaltyStringResolver.getLocalizedString(singular) : loyaltyStringResolver.getLocalizedString(plural);
    }

    public static void changeDirection(final Activity activity, final boolean languageDirectionRtl) {
        // The current configuration is applied again unchanged. The layout direction is only ever
        // set to RTL here and is never switched back to LTR.
        final Configuration configuration = activity.getResources().getConfiguration();
        activity.getResources().updateConfiguration(configuration, activity.getResources().getDisplayMetrics());
        if (languageDirectionRtl) {
            activity.getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }
    }

    public static boolean checkActive(final long launchTime) {
        final long now = System.currentTimeMillis();
        final String expire_time = String.valueOf(launchTime);
        // launchTime is in seconds and is scaled to milliseconds before the comparison. The result
        // is true once that moment is now or past; for example, launchTime 100 means 100000 ms
        // after the epoch.
        final long expiry = Long.parseLong(expire_time) * 1000 - now;
        return expiry <= 0;
    }

    public static boolean checkEqualsExcluded(final String s, final ArrayList<String> excluded_list) {

        // A null or empty list excludes nothing. Each entry must be non-empty, because its first
        // and last characters are read.
        if (excluded_list != null && !excluded_list.isEmpty()) {
            for (final String excluded : excluded_list) {

                // An entry excludes s when it equals s or is a lone "*". It also excludes s when
                // it ends with "*" and s has that prefix ("promo*" covers "promo_summer"), or
                // starts with "*" and s has that suffix ("*_test" covers "unit_test").
                if (s.equals(excluded) || excluded.equals("*")) {
                    return true;
                }

                if (excluded.charAt(excluded.length() - 1) == '*') {
                    final String regex = literal(excluded.substring(0, excluded.length() - 1)) + ".*";
                    if (s.matches(regex)) return true;
                }

                if (excluded.charAt(0) == '*') {
                    final String regex = ".*" + literal(excluded.substring(1));
                    if (s.matches(regex)) return true;
                }
            }
        }
        return false;
    }

    // The entry's characters as a literal regex, with any '*' left in it matching anything.
    private static String literal(final String entry) {
        // Pattern.quote wraps the text in \Q...\E, and each '*' becomes \E.*\Q, which closes the
        // quote, matches anything and reopens it. For example, "a*b" becomes \Qa\E.*\Qb\E.
        return Pattern.quote(entry).replace("*", "\\E.*\\Q");
    }

    public static int colorStringToInt(final String color) {
        try {
            // An invalid color is logged and yields -1, which is the same int as opaque white
            // "#FFFFFFFF", so callers cannot tell the two apart.
            return Color.parseColor(color);
        } catch (final IllegalArgumentException e) {
            Logger2.error(" java.lang.IllegalArgumentException: Unknown color" + e + " Color : " + color);
            return -1;
        }
    }

    public static float convertDpToPixel(final float dp, final Context context) {
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // For example, 16 dp at density 2.0 gives 32 px.
        return dp * metrics.density;
    }

    public static double getDeviceScreenSize(final DisplayMetrics displayMetrics) {
        // Gives the diagonal in inches from the pixel counts divided by the physical dpi on each
        // axis. For example, 1080 x 1920 px at 420 dpi is about 2.57 by 4.57 inches, a diagonal
        // near 5.24.
        return Math.sqrt(Math.pow(displayMetrics.widthPixels / displayMetrics.xdpi, 2) + Math.pow(displayMetrics.heightPixels / displayMetrics.ydpi, 2));
    }

    public static float convertPixelToDp(final float px, final Context context) {
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The inverse of convertDpToPixel: 32 px at density 2.0 gives 16 dp.
        final float dp = px / metrics.density;
        return dp;
    }

    //Get app version name
    public static String getAppVersion(final Context context) {
        try {
            // Returns null when the package lookup fails.
            final PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pInfo.versionName;
        } catch (final PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static Map<String, String> getAvailableCurrencies() {
        // Maps each locale's display country to its currency code, in a TreeMap sorted by country
        // name. A locale whose currency cannot be resolved throws and is skipped by the catch.
        // Locales with the same country name overwrite one another, and the last one is kept.
        final Map<String, String> availableCurrencies = new TreeMap<>();
        for (final Locale locale : Locale.getAvailableLocales()) {
            try {
                availableCurrencies.put(locale.getDisplayCountry(),
                        Currency.getInstance(locale).getCurrencyCode());
            } catch (final Exception e) {
            }
        }
        return availableCurrencies;
    }

    public static String getCarrier(final Context c) {
        final TelephonyManager manager = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);

        // Tries the SIM operator first, then the network operator, then the operator name, and
        // returns null when all three are empty. Numeric codes are split after the three-digit
        // mobile country code, so "310260" becomes "310-260".
        final String simOperator = manager.getSimOperator();
        final String networkOperator = manager.getNetworkOperator();
        final String networkOperatorName = manager.getNetworkOperatorName();

        String carrier = null;

        if (!TextUtils.isEmpty(simOperator)) {
            carrier = simOperator.substring(0, 3) + "-" + simOperator.substring(3);
        } else if (!TextUtils.isEmpty(networkOperator)) {
            carrier = networkOperator.substring(0, 3) + "-" + networkOperator.substring(3);
        } else if (!TextUtils.isEmpty(networkOperatorName)) {
            // Carriage returns, line feeds and commas are stripped from the operator name.
            carrier = networkOperatorName.replaceAll("[\\r\\n,]", "");
        }

        return carrier;

    }

    //Get file name from a URL, without query string or fragment
    public static String getFileNameFromUrl(String url) {
        // Keeps the text after the last '/', then cuts it at the first '?' and then at the first
        // '#'. For example, "/img/b.png?v=2#top" gives "b.png".
        final String urlWithoutQueryStrings = url.substring(url.lastIndexOf('/') + 1);
        url = urlWithoutQueryStrings.split("\\?")[0];
        url = url.split("#")[0];
        return url;
    }

    public static JSONObject hashMapToJSONObject(final Object map) {
        final JSONObject result = new JSONObject();
        try {
            // The argument is cast unchecked to Map<String, Object>, and each value goes through
            // toJsonElement. A null from it removes the key under org.json's put rules, so null
            // values are left out. A JSONException is printed, and the entries added so far are
            // returned.
            for (final Map.Entry<String, Object> entry : ((Map<String, Object>) map).entrySet()) {
                final String key = entry.getKey();
                final Object value = entry.getValue();
                result.put(key, toJsonElement(value));
            }
        } catch (final JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static ArrayList<Pair<String, String>> hashMapToListOfPairs(final HashMap<String, String> inputMap) {
        final ArrayList<Pair<String, String>> listOfPairs = new ArrayList<>();

        // Pair order follows the HashMap's iteration order, which is unspecified.
        for (final Map.Entry<String, String> entry : inputMap.entrySet()) {
            listOfPairs.add(new Pair<>(entry.getKey(), entry.getValue()));
        }

        return listOfPairs;
    }

    public static ArrayList<Pricing> hashMapToListOfPricing(final HashMap<String, String> inputMap) {
        final ArrayList<Pricing> listOfPairs = new ArrayList<>();

        // Each entry becomes a Pricing built from its key and value, in the HashMap's unspecified
        // order.
        for (final Map.Entry<String, String> entry : inputMap.entrySet()) {
            listOfPairs.add(new Pricing(entry.getKey(), entry.getValue()));
        }

        return listOfPairs;
    }

    public static void hideAnimation(final View view) {
        // Fades the view to alpha 0 over 300 ms while returning its translationY to 0. The view is
        // marked GONE only when the animation ends, so it keeps its layout space during the fade.
        view.animate().translationY(0).alpha(0).setDuration(300).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                view.setVisibility(View.GONE);
            }
        });
    }

    public static boolean isCurrencyCode(final String code) {
        // Builds the whole locale currency map on every call and scans its values for an exact,
        // case-sensitive match, so "usd" fails where "USD" passes.
        boolean isGoodCode = false;
        final Map<String, String> avlCurrencies = getAvailableCurrencies();
        for (final String avlcurr : avlCurrencies.keySet()) {
            final String value = avlCurrencies.get(avlcurr);
            if (value.equals(code)) {
                isGoodCode = true;
                break;
            }
        }
        return isGoodCode;
    }

    public static boolean isFromMainThread() {
        // Compares the ids of the main looper's thread and the current thread.
        return Looper.getMainLooper().getThread().getId() == Thread.currentThread().getId();
    }

    public static boolean isPermissionGranted(final Context context, final String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isShown(final String shown) {
        // Only the exact lower-case string "show" counts, and a null argument throws.
        return shown.equals("show");
    }

    public static JSONArray objectToJSONArray(final Object object) {

        final JSONArray jsonArray = new JSONArray();
        // The argument is cast to a raw List, and each element passes through toJsonElement, so
        // element order is kept and nested maps and collections are converted recursively.
        for (int i = 0; i < ((List) object).size(); i++) {

            final Object value = ((List) object).get(i);
            jsonArray.put(toJsonElement(value));

        }

        return jsonArray;
    }

    public static JSONObject objectToJSONObject(final Object o) {
        // JSONObject.NULL, or a JSONException during conversion, gives an empty object. Otherwise
        // the object is rebuilt through toMap and toJsonElement, which turns every leaf into a
        // string: {"n":1} becomes {"n":"1"}, and a JSON null becomes the string "null".
        if (o != JSONObject.NULL) {
            try {
                return (JSONObject) toJsonElement(toMap((JSONObject) o));
            } catch (final JSONException e) {
                e.printStackTrace();
            }
        }
        return new JSONObject();
    }

    public static Bitmap scaleToFitHeight(final Bitmap b, final float height) {
        try {
            // Keeps the aspect ratio, with the new width truncated to an int. For example, 200 x
            // 100 scaled to height 50 uses factor 0.5 and gives 100 x 50. If createScaledBitmap
            // rejects the size, as it does for a width or height of 0, the original bitmap is
            // returned.
            final float factor = height / (float) b.getHeight();
            return Bitmap.createScaledBitmap(b, (int) ((float) b.getWidth() * factor), (int) height, true);
        } catch (final IllegalArgumentException ex) {
            ex.printStackTrace();
            return b;
        }

    }

    public static Bitmap scaleToFitWidth(final Bitmap b, final float width) {
        try {
            // Works the same way for width: 200 x 100 scaled to width 50 uses factor 0.25 and
            // gives 50 x 25.
            final float factor = width / (float) b.getWidth();
            return Bitmap.createScaledBitmap(b, (int) width, (int) ((float) b.getHeight() * factor), true);
        } catch (final IllegalArgumentException ex) {
            ex.printStackTrace();
            return b;
        }
    }

    public static void showAnimation(final View view) {
        view.animate().translationY(0).alpha(1).setDuration(300).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                view.setVisibility(View.VISIBLE);
            }
        });
    }

    public static Rect textViewSizeCalculator(final String text, final float fontSize) {
        //Create new paint with fontSize
        final Paint paint = new TextPaint();
        paint.setTextSize(fontSize);

        // Retrieve the Bound for your text.
        final Rect bounds = new Rect();
        // The bounds are measured from the text origin on the baseline, so top is usually negative
        // and height() covers the drawn glyphs of this string.
        paint.getTextBounds(text, 0, text.length(), bounds);

        return bounds;
    }

    public static Rect textViewSizeCalculator(final String text, final Paint paint) {
        final Rect bounds = new Rect();
        // Takes the same measure with the caller's paint, which keeps its typeface and text size.
        paint.getTextBounds(text, 0, text.length(), bounds);
        return bounds;
    }

    @SuppressWarnings("rawtypes")
    private static Object toJsonElement(final Object param) {

        // Null stays null, and existing JSON objects and arrays pass through unchanged.
        // Collections become arrays, maps become objects, and anything else becomes its toString()
        // text, so numbers and booleans end up as strings (5 becomes "5"). Any exception during
        // conversion yields null.
        if (param == null) {
            return null;
        }

        if (param instanceof JSONArray || param instanceof JSONObject) {
            return param;
        } else {
            try {
                if (param instanceof Collection) {
                    return objectToJSONArray(param);
                } else if (param.getClass().isArray()) {
                    return objectToJSONArray(param);
                } else if (param instanceof Map) {
                    return hashMapToJSONObject(param);
                } else {
                    return param.toString();
                }
            } catch (final Exception e) {
                return null;
            }
        }

    }

    private static List<Object> toList(final JSONArray array) throws JSONException {
        final List<Object> list = new ArrayList<>();
        // Turns a JSON array into a Java list, converting nested arrays into lists and nested
        // objects into maps. JSONObject.NULL and other values are kept as they are.
        for (int i = 0; i < array.length(); i++) {
            Object value = array.get(i);
            if (value instanceof JSONArray) {
                value = toList((JSONArray) value);
            } else if (value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            list.add(value);
        }
        return list;
    }

    private static Map<String, Object> toMap(final JSONObject object) throws JSONException {
        final Map<String, Object> map = new HashMap<>();
        final Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            final String key = keys.next();
            // Uses the same recursion for objects. The result is a HashMap, so the original key
            // order is not kept.
            Object value = object.get(key);

            if (value instanceof JSONArray) {
                value = toList((JSONArray) value);
            } else if (value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            map.put(key, value);
        }
        return map;
    }

    /**
     * Transform a casting string to english locale (avoid problems with special characters)
     *
     * @param text The text
     * @return The transformed text
     */
    public static String transformStringToEnglishLocale(final String text) {
        // This is compatible with locales that use
        // accents and diacritics, such as Italian, French, etc.
        // Misses a few special cases, such as the Danish
        // AA and Scandinavian O with stroke.  Most languages
        // have. Stroke is not a diacritic but a separate letter
        // in Swedish, Norwegian, etc. Icelandic also has separate
        // letters with accents, as well as the Thorn and Eth which
        // have no latin chars or diacritics.
        final String modifiedText = Normalizer.normalize(text, Normalizer.Form.NFKD);

        // NFKD splits accented letters into a base letter plus combining marks, and the loop drops
        // those marks. The result is uppercased with the English locale, so 'i' maps to 'I'
        // whatever the device locale. For example, "café" gives "CAFE".
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < modifiedText.length()) {
            final int cp = modifiedText.codePointAt(i);
            i += Character.charCount(cp);
            switch (Character.getType(cp)) {
                case Character.NON_SPACING_MARK:
                case Character.COMBINING_SPACING_MARK:
                    // ignore combining characters missed by normalizer.
                    break;
                default:
                    sb.appendCodePoint(Character.toLowerCase(cp));
                    break;
            }
        }
        return sb.toString().toUpperCase(Locale.ENGLISH);
    }

    private static int getResourceId(final Context context, final String aString) {
        // getIdentifier returns 0 when no string resource with that name exists in the app's
        // package.
        return context.getResources().getIdentifier(aString, "string", context.getPackageName());
    }

    public static String getStringResourceByName(final Context context, final String aString, final Object... arguments) {
        final int resId = getResourceId(context, aString);
        // A missing resource gives an empty string instead of throwing. Otherwise the arguments
        // fill the string's format placeholders.
        if (resId == 0) {
            return "";
        }
        return context.getString(resId, arguments);
    }
}
