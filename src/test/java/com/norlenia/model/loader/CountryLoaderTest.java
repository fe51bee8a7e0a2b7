/*
 * Checks CountryLoader's country list and its lookups by ISO code and by dialling prefix. The
 * default locale is pinned to US around each test, so country names come out in English and sort
 * the same way on every machine.
 */
package com.norlenia.model.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.norlenia.model.CountryModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class CountryLoaderTest {

    /**
     * Locale.setDefault changes the default for the whole JVM, so the previous default is kept
     * here and restored in tearDown.
     */
    private Locale mLocale;

    @Before
    public void setUp() {
        mLocale = Locale.getDefault();
        Locale.setDefault(Locale.US);
    }

    @After
    public void tearDown() {
        Locale.setDefault(mLocale);
    }

    @Test
    public void countryListIsSortedByNameWithPrefixes() {
        ArrayList<CountryModel> countries = CountryLoader.getCountriesList();
        assertTrue(countries.size() > 200);
        CountryModel india = null;
        for (int i = 0; i < countries.size(); i++) {
            CountryModel country = countries.get(i);
            assertTrue(country.getCountryName().length() > 0);
            if (i > 0) {
                // Order is checked pair by pair with String.compareTo, which compares UTF-16 code
                // units rather than using locale collation.
                assertTrue(countries.get(i - 1).getCountryName().compareTo(country.getCountryName()) <= 0);
            }
            if ("IN".equals(country.getCountryCode())) {
                india = country;
            }
        }
        // toString gives the name, a space, then the prefix in parentheses with a "+".
        assertEquals("India (+91)", india.toString());
    }

    @Test
    public void looksUpByIsoCodeAndByPrefix() {
        // A lower-case ISO code is accepted, and the upper-case code comes back.
        CountryModel india = CountryLoader.getCountryNameAndPrefix("in");
        assertEquals("IN", india.getCountryCode());
        assertEquals("India", india.getCountryName());
        assertEquals(91, india.getCountryPrefix());

        // a shared prefix gives its main country
        assertEquals("US", CountryLoader.getCountryCodeByPrefix(1).getCountryCode());
        // Prefix 44 resolves to GB.
        assertEquals("GB", CountryLoader.getCountryCodeByPrefix(44).getCountryCode());
    }

    @Test
    public void unknownCodesGiveNull() {
        assertNull(CountryLoader.getCountryNameAndPrefix("XX"));
        // A null code gives null rather than an exception.
        assertNull(CountryLoader.getCountryNameAndPrefix(null));
        // 999 matches no country, so null comes back.
        assertNull(CountryLoader.getCountryCodeByPrefix(999));
        // non-geographic numbering (+800) is no country
        assertNull(CountryLoader.getCountryCodeByPrefix(800));
    }
}
