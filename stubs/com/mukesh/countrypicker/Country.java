/*
 * Stand-in for the country picker library (not served): a country with its ISO code, its name in
 * the device's language and its dial code from libphonenumber.
 */
package com.mukesh.countrypicker;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class Country {

    final String code;
    private final String name;
    private final String dialCode;

    public Country(String code, String name, String dialCode) {
        this.code = code;
        this.name = name;
        this.dialCode = dialCode;
    }

    /** The regions the device knows that have a dial code, sorted by name. */
    public static List<Country> getAllCountries() {
        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
        List<Country> countries = new ArrayList<>();
        for (String code : Locale.getISOCountries()) {
            if (phoneNumberUtil.getSupportedRegions().contains(code)) {
                countries.add(new Country(code, new Locale("", code).getDisplayCountry(), "+" + phoneNumberUtil.getCountryCodeForRegion(code)));
            }
        }
        Collections.sort(countries, new Comparator<Country>() {
            @Override
            public int compare(Country first, Country second) {
                return first.name.compareTo(second.name);
            }
        });
        return countries;
    }

    /** The country of the SIM card, or null when the SIM names none that is known. */
    public static Country getCountryFromSIM(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String simCountry = telephonyManager == null ? null : telephonyManager.getSimCountryIso();
        if (simCountry == null || simCountry.isEmpty()) {
            return null;
        }
        for (Country country : getAllCountries()) {
            if (country.code.equalsIgnoreCase(simCountry)) {
                return country;
            }
        }
        return null;
    }

    public String getName() {
        return name;
    }

    public String getDialCode() {
        return dialCode;
    }

    /**
     * Always the same placeholder drawable here, whereas the library gives each country its own
     * flag.
     */
    public int getFlag() {
        return R.drawable.flag_placeholder;
    }
}
