/*
 * Works out the device's country as a Locale with only the country set. resolveLocale first
 * reverse-geocodes the last known location, then falls back to the SIM country and, except on CDMA
 * phones, the network country; it returns null when none of these is known. Each call also leaves
 * the location and country code it found in fields.
 */
package com.syrira.syriraSDK.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.TelephonyManager;

import com.syrira.syriraSDK.utils.log.Logger2;

import java.util.List;
import java.util.Locale;

public final class CountryResolver {

    private final Geocoder           geocoder;
    private final Context            context;
    private final TelephonyManager   telephonyManager;
    public        Location           lastLocation;
    public        LocationManager    locationManager;
    private       String countryCode;

    public CountryResolver(Context context) {
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(android.content.Context.LOCATION_SERVICE);
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        geocoder = new Geocoder(context, Locale.getDefault());
    }

    /**
     * Accepts only two-letter codes; the Locale constructor uppercases them, so "de" gives "DE".
     * Any exception from the telephony calls ends in null.
     */
    private static String countryFromSim(TelephonyManager telephonyManager) {
        if (telephonyManager != null) {
            try {
                String simCountry = telephonyManager.getSimCountryIso();
                if (simCountry != null && simCountry.length() == 2) {
                    return (new Locale("", simCountry)).getCountry();
                }
                if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                    String networkCountry = telephonyManager.getNetworkCountryIso();
                    if (networkCountry != null && networkCountry.length() == 2) {
                        return (new Locale("", networkCountry)).getCountry();
                    }
                }
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    @SuppressLint("MissingPermission")
    public Locale resolveLocale() {
        // Cleared first so a failed lookup never leaves an earlier call's location behind.
        lastLocation = null;

        // Fine permission tries GPS and then the network provider; coarse permission allows only
        // the network provider, and with neither permission no location is read.
        if (SyriraUtils.isPermissionGranted(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            try {
                lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (lastLocation == null) {
                    lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }
            } catch (SecurityException e) {
                lastLocation = null;
            }
        } else if (SyriraUtils.isPermissionGranted(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            try {
                lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            } catch (SecurityException e) {
                lastLocation = null;
            }
        }
        if (lastLocation != null) {
            try {
                List<Address> adress = geocoder.getFromLocation(lastLocation.getLatitude(),
                        lastLocation.getLongitude(), 1);
                // Only one address is requested; a null or empty result, a missing country code or
                // a geocoder exception all fall through to the SIM lookup.
                if (adress != null && !adress.isEmpty()) {
                    countryCode = adress.get(0).getCountryCode();
                    if (countryCode != null) {
                        return new Locale("", countryCode);
                    }
                }
            } catch (Exception e) {
                Logger2.log("Country: geocoder service not available");
            }
        }
        // Reached only when geocoding gave no country, so the SIM or network country decides the
        // result.
        countryCode = countryFromSim(telephonyManager);
        return (countryCode != null) ? new Locale("", countryCode) : null;
    }
}
