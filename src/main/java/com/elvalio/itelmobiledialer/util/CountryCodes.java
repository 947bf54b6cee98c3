/*
 * Copies CountryData's name-sorted table into three parallel arrays in which index i of each array
 * describes the same country, filled once when the class loads.
 */
package com.elvalio.itelmobiledialer.util;

/**
 * CountryData's table as parallel arrays: ISO codes, calling codes and flag drawables.
 */
public final class CountryCodes {
    public static final String[] countryCodes = new String[CountryData.countries.size()];
    public static final String[] countryDialingCode = new String[countryCodes.length];
    public static final int[] mTagImages = new int[countryCodes.length];

    static {
        // Order follows CountryData.countries, so array positions match the sorted list.
        for (int i = 0; i < countryCodes.length; i++) {
            Country country = CountryData.countries.get(i);
            countryCodes[i] = country.isoCode;
            countryDialingCode[i] = country.callingCode;
            mTagImages[i] = country.flagRes;
        }
    }
}
