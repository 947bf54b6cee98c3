package com.elvalio.itelmobiledialer.util;

import com.elvalio.mobiledialer.call_world_43883.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * The one country table, read from the string array R.array.country_table whose rows are
 * "ISO,callingCode,Name". Every flag shares the placeholder drawable.
 */
public final class CountryData {
    /** Sorted by name, as the country list and its letter index need. */
    public static final ArrayList<Country> countries = new ArrayList<>();
    /** Keyed by the ISO code in upper and in lower case, since callers look up both. */
    public static final HashMap<String, Country> countriesByIso = new HashMap<>();
    public static final HashMap<String, Country> countriesByName = new HashMap<>();

    static {
        for (String row : AppContextProvider.get().getResources().getStringArray(R.array.country_table)) {
            String[] fields = row.split(",", 3);
            Country country = new Country(fields[0], fields[1], fields[2], R.drawable.flag_placeholder);
            countries.add(country);
            countriesByIso.put(country.isoCode.toUpperCase(), country);
            countriesByIso.put(country.isoCode.toLowerCase(), country);
            countriesByName.put(country.name, country);
        }
        Collections.sort(countries, new Comparator<Country>() {
            @Override
            public int compare(Country a, Country b) {
                return a.name.compareToIgnoreCase(b.name);
            }
        });
    }
}
