package com.norlenia.model.loader;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.norlenia.model.CountryModel;
import com.norlenia.utils.Utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/**
 * Countries for the pickers and number handling. Regions and dialling prefixes come from
 * libphonenumber, country names from Locale in the device's language.
 */
public class CountryLoader {

    /**
     * Every region libphonenumber knows, sorted by name. A new list on each call, so callers may
     * change it.
     */
    public static ArrayList<CountryModel> getCountriesList() {
        ArrayList<CountryModel> countries = new ArrayList<>();
        for (String regionCode : PhoneNumberUtil.getInstance().getSupportedRegions()) {
            countries.add(createCountryModel(regionCode));
        }
        // Plain String order keeps names with the same first character together, which the
        // letter headers of the country list need.
        Collections.sort(countries, new Comparator<CountryModel>() {
            @Override
            public int compare(CountryModel lhs, CountryModel rhs) {
                return lhs.getCountryName().compareTo(rhs.getCountryName());
            }
        });
        return countries;
    }

    /**
     * @param isoCountryCode two-letter region code, e.g. "IN"
     * @return the country, or null when the code is empty or not a known region
     */
    public static CountryModel getCountryNameAndPrefix(String isoCountryCode) {
        if (Utilities.isEmpty(isoCountryCode)) {
            return null;
        }
        String regionCode = isoCountryCode.trim().toUpperCase(Locale.US);
        if (!PhoneNumberUtil.getInstance().getSupportedRegions().contains(regionCode)) {
            return null;
        }
        return createCountryModel(regionCode);
    }

    /**
     * @param countryPrefix dialling prefix without "+", e.g. 91
     * @return the main country of that prefix (for 1 the US, for 44 the UK), or null when no
     * country uses it
     */
    public static CountryModel getCountryCodeByPrefix(int countryPrefix) {
        String regionCode = PhoneNumberUtil.getInstance().getRegionCodeForCountryCode(countryPrefix);
        if (!PhoneNumberUtil.getInstance().getSupportedRegions().contains(regionCode)) {
            return null;
        }
        return createCountryModel(regionCode);
    }

    private static CountryModel createCountryModel(String regionCode) {
        CountryModel countryModel = new CountryModel();
        countryModel.setCountryCode(regionCode);
        countryModel.setCountryPrefix(PhoneNumberUtil.getInstance().getCountryCodeForRegion(regionCode));
        String name = new Locale("", regionCode).getDisplayCountry();
        // Locale falls back to the code itself for regions it has no name for.
        countryModel.setCountryName(Utilities.isEmpty(name) ? regionCode : name);
        return countryModel;
    }
}
