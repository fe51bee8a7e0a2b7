/*
 * Tests the server selector end to end against a local stub server: the screen is reached through
 * its action intent, the custom host is chosen, five URLs are entered, and App's URL getters must
 * then return the stored values. The same test then runs phone number registration from the
 * launcher, so that the code request and the code check go to the stub server at the custom base
 * URL. The server is started inside the test and stopped in the @After method, which also runs
 * when an assert fails.
 */
package com.norlenia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.norlenia.App;
import com.norlenia.R;
import com.norlenia.model.User;
import com.norlenia.storage.AppPreferences;
import com.norlenia.storage.HellowPreferences;
import com.norlenia.stubserver.StubServer;
import com.norlenia.ui.registration.PNVCodeScreen;
import com.norlenia.ui.registration.PNVRegistrationScreen;
import com.norlenia.ui.registration.RegistrationProfileScreen;
import com.norlenia.utils.Constants;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DomainSelectorTest {

    /**
     * The five custom URL fields in the same order as the urls array in the test, which fills them
     * by matching index.
     */
    private static final int[] URL_FIELDS = {R.id.txt_custom_base_url, R.id.txt_custom_avatar_url,
            R.id.txt_custom_calllog_url, R.id.txt_custom_branding_url, R.id.txt_custom_name_search_url};

    private StubServer server;

    @After
    public void stopServer() {
        // server stays null if StubServer.start threw, so stop is called only on a server that was
        // started.
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void customUrlsAreStoredAndTheServerAtTheBaseUrlVerifiesThePhone() throws Exception {
        server = StubServer.start();
        App app = App.getInstance();
        Intent intent = new Intent("com.norlenia.action.SELECT_SERVER").setPackage(app.getPackageName());
        // Resolving the action intent checks that it maps to DomainSelector before the screen is
        // built with that component.
        ResolveInfo resolved = app.getPackageManager().resolveActivity(intent, 0);
        assertEquals(DomainSelector.class.getName(), resolved.activityInfo.name);
        intent.setClassName(app, resolved.activityInfo.name);
        DomainSelector screen = Robolectric.buildActivity(DomainSelector.class, intent).setup().get();

        // A fresh install is on the first host, and the URL fields are locked.
        Spinner hosts = (Spinner) screen.findViewById(R.id.spinnerDomain);
        // There are four host options; position 0 is the fresh-install default and keeps the URL
        // fields disabled.
        assertEquals(4, hosts.getCount());
        assertEquals(0, hosts.getSelectedItemPosition());
        assertFalse(screen.findViewById(R.id.txt_custom_base_url).isEnabled());

        // Position 3 enables the URL fields; idling the looper delivers the spinner's selection
        // callback before the fields are checked.
        hosts.setSelection(3);
        ShadowLooper.idleMainLooper();
        String[] urls = {server.baseUrl(), "http://avatar.test", "http://calllog.test",
                "http://branding.test", "http://search.test"};
        for (int i = 0; i < URL_FIELDS.length; i++) {
            EditText field = (EditText) screen.findViewById(URL_FIELDS[i]);
            assertTrue(field.isEnabled());
            field.setText(urls[i]);
        }
        // A blank URL is refused with a toast, and the screen stays.
        EditText search = (EditText) screen.findViewById(R.id.txt_custom_name_search_url);
        // A whitespace-only URL counts as blank, so done must show the enter_custom_ip toast, keep
        // the screen open and leave the host ID at its earlier 1.
        search.setText(" ");
        screen.findViewById(R.id.btn_done).performClick();
        assertFalse(screen.isFinishing());
        assertTrue(ShadowToast.showedToast(screen.getString(R.string.enter_custom_ip)));
        assertEquals(1, app.getHostID());

        search.setText(urls[4]);
        screen.findViewById(R.id.btn_done).performClick();

        assertTrue(screen.isFinishing());
        assertEquals(App.HOST_CUSTOM, app.getHostID());
        // The stored host preference is 4 while the spinner position was 3, so the preference does
        // not hold the spinner index.
        assertEquals(4, AppPreferences.getInt("sp_app_host", -1));
        assertEquals(server.baseUrl(), AppPreferences.getString("sp_host_custom_base"));
        assertEquals("http://search.test", AppPreferences.getString("sp_host_custom_name_search"));
        assertEquals(server.baseUrl(), app.getBaseUrl());
        assertEquals("http://avatar.test", app.getAvatarUrl());
        assertEquals("http://calllog.test", app.getCallLogUrl());
        assertEquals("http://branding.test", app.getBrandingUrl());
        assertEquals("http://search.test", app.getNameSearchUrl());

        // Onboarding from the launcher, past the tour (which took the country from the SIM): the
        // code request and its check go to the custom base URL.
        User.getInstance().setPhoneNumber("");
        User.getInstance().setVerified(false);
        User.getInstance().setCountryCode("US");
        HellowPreferences.putInt("app_state", 1);
        Activity launcher = Robolectric.buildActivity(LauncherScreen.class).setup().get();
        PNVRegistrationScreen numberScreen = Robolectric.buildActivity(PNVRegistrationScreen.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get();
        ((EditText) numberScreen.findViewById(R.id.phone_no_text)).setText("2015550123");
        ((CheckBox) numberScreen.findViewById(R.id.terms_check)).setChecked(true);
        // The SMS permission is granted before the done tap so that the tap can go on to the code
        // request.
        shadowOf(app).grantPermissions(Constants.PERMISSON_SMS);
        numberScreen.findViewById(R.id.done_button).performClick();
        // The code request finishes asynchronously, so await pumps the main looper until the code
        // screen intent appears and fails after 30 seconds.
        Intent codeIntent = MainLooper.await("the code request", () -> shadowOf(numberScreen).getNextStartedActivity());
        PNVCodeScreen codeScreen = Robolectric.buildActivity(PNVCodeScreen.class, codeIntent).setup().get();
        ((EditText) codeScreen.findViewById(R.id.pnv_code_edit_text)).setText(server.codeFor("+12015550123"));
        codeScreen.findViewById(R.id.done_button).performClick();
        Intent profile = MainLooper.await("the code check", () -> shadowOf(codeScreen).getNextStartedActivity());
        // Reaching the profile screen shows that the server at the custom base URL accepted the
        // code.
        assertEquals(RegistrationProfileScreen.class.getName(), profile.getComponent().getClassName());
    }
}
