/*
 * Checks that selecting host 4 makes the app read its URLs from the sp_host_custom_* preferences:
 * from host 1 the test stores five custom URLs, switches to host 4, and expects the stored base
 * URL for both the base and the auth base URL, and the stored search URL for name search.
 */
package com.norlenia;

import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void customHostReadsTheUrlsDomainSelectorStores() {
        App app = App.getInstance();
        assertEquals(1, app.getHostID());
        // commit writes at once, so the URLs are stored before the host switch below.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("sp_host_custom_base", "http://127.0.0.1:1/base")
                .putString("sp_host_custom_avatar", "http://127.0.0.1:1/avatar")
                .putString("sp_host_custom_call_log", "http://127.0.0.1:1/calllog")
                .putString("sp_host_custom_branding", "http://127.0.0.1:1/branding")
                .putString("sp_host_custom_name_search", "http://127.0.0.1:1/search").commit();
        app.setHostID(4);
        assertEquals(4, app.getHostID());
        assertEquals("http://127.0.0.1:1/base", app.getBaseUrl());
        // No auth key is stored, so the auth base must follow the custom base URL.
        assertEquals("http://127.0.0.1:1/base", app.getAuthBaseUrl());
        assertEquals("http://127.0.0.1:1/search", app.getNameSearchUrl());
    }
}
