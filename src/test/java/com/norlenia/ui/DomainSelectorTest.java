package com.norlenia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.EditText;
import android.widget.Spinner;

import com.norlenia.App;
import com.norlenia.R;
import com.norlenia.storage.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DomainSelectorTest {

    private static final int[] URL_FIELDS = {R.id.txt_custom_base_url, R.id.txt_custom_avatar_url,
            R.id.txt_custom_calllog_url, R.id.txt_custom_branding_url, R.id.txt_custom_name_search_url};

    @Test
    public void customUrlsAreStoredAndSelectTheCustomHost() {
        App app = App.getInstance();
        Intent intent = new Intent("com.norlenia.action.SELECT_SERVER").setPackage(app.getPackageName());
        ResolveInfo resolved = app.getPackageManager().resolveActivity(intent, 0);
        assertEquals(DomainSelector.class.getName(), resolved.activityInfo.name);
        intent.setClassName(app, resolved.activityInfo.name);
        DomainSelector screen = Robolectric.buildActivity(DomainSelector.class, intent).setup().get();

        // A fresh install is on the first host, and the URL fields are locked.
        Spinner hosts = (Spinner) screen.findViewById(R.id.spinnerDomain);
        assertEquals(4, hosts.getCount());
        assertEquals(0, hosts.getSelectedItemPosition());
        assertFalse(screen.findViewById(R.id.txt_custom_base_url).isEnabled());

        hosts.setSelection(3);
        ShadowLooper.idleMainLooper();
        String[] urls = {"http://base.test", "http://avatar.test", "http://calllog.test",
                "http://branding.test", "http://search.test"};
        for (int i = 0; i < URL_FIELDS.length; i++) {
            EditText field = (EditText) screen.findViewById(URL_FIELDS[i]);
            assertTrue(field.isEnabled());
            field.setText(urls[i]);
        }
        // A blank URL is refused with a toast, and the screen stays.
        EditText search = (EditText) screen.findViewById(R.id.txt_custom_name_search_url);
        search.setText(" ");
        screen.findViewById(R.id.btn_done).performClick();
        assertFalse(screen.isFinishing());
        assertTrue(ShadowToast.showedToast(screen.getString(R.string.enter_custom_ip)));
        assertEquals(1, app.getHostID());

        search.setText(urls[4]);
        screen.findViewById(R.id.btn_done).performClick();

        assertTrue(screen.isFinishing());
        assertEquals(App.HOST_CUSTOM, app.getHostID());
        assertEquals(4, AppPreferences.getInt("sp_app_host", -1));
        assertEquals("http://base.test", AppPreferences.getString("sp_host_custom_base"));
        assertEquals("http://search.test", AppPreferences.getString("sp_host_custom_name_search"));
        assertEquals("http://base.test", app.getBaseUrl());
        assertEquals("http://avatar.test", app.getAvatarUrl());
        assertEquals("http://calllog.test", app.getCallLogUrl());
        assertEquals("http://branding.test", app.getBrandingUrl());
        assertEquals("http://search.test", app.getNameSearchUrl());
    }
}
