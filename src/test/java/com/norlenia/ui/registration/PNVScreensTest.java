/*
 * Drives phone-number verification under Robolectric against a stub server. The launcher starts
 * the number screen, and the result fed back from the country picker plus the typed number go to
 * the server. The code screen then takes a code typed in or one delivered by a broadcast SMS, and
 * hands over to the profile screen. freshUser resets the number, country and verified flag on the
 * User singleton before each test, and stopServer stops whichever server the test started. Further
 * tests cover the server's SMS limit, which brings out a call button, and how the two code screens
 * keep their resend wait across recreation.
 */
package com.norlenia.ui.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.norlenia.App;
import com.norlenia.R;
import com.norlenia.ServerSetup;
import com.norlenia.model.User;
import com.norlenia.services.registration.SMSService;
import com.norlenia.storage.AppPreferences;
import com.norlenia.storage.HellowPreferences;
import com.norlenia.stubserver.StubServer;
import com.norlenia.ui.LauncherScreen;
import com.norlenia.ui.MainLooper;
import com.norlenia.utils.IntentFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class PNVScreensTest {

    /**
     * Set only by the tests that need a server; JUnit makes a new instance for each test, so the
     * field stays null in the others, which is why stopServer checks it.
     */
    private StubServer server;

    /** A fresh install: no number verified yet. */
    @Before
    public void freshUser() {
        // User.getInstance() hands back shared state that outlives a single test, so a blank
        // number and country and a cleared verified flag are set every time.
        User.getInstance().setPhoneNumber("");
        User.getInstance().setCountryCode("");
        User.getInstance().setVerified(false);
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }
    /** An SMS-DELIVER PDU (3GPP) from 15550100 with a UCS-2 text. */
    private static byte[] smsPdu(String text) {
        // UCS-2 user data is the text as big-endian UTF-16, two bytes per character, so "1234"
        // gives an 8-byte body.
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // The 18 header bytes end with the body length as one byte, and the cast keeps only its
        // low eight bits. The length matches the body only while the text stays within 127
        // characters (254 bytes).
        pdu.write(new byte[]{0x00, 0x04, 0x08, (byte) 0x81, 0x51, 0x55, 0x10, 0x00, 0x00, 0x08,
                0x42, 0x10, 0x51, 0x21, 0x03, 0x00, 0x00, (byte) body.length}, 0, 18);
        pdu.write(body, 0, body.length);
        // For "1234" the result is 18 + 8 = 26 bytes, which the test wraps as one element of the
        // pdus extra.
        return pdu.toByteArray();
    }

    @Test
    public void numberThenCodeVerifiesThePhoneAndOpensTheProfile() throws Exception {
        // pointAppAtNewServer starts a stub server and directs the app's requests at it; the field
        // keeps it so stopServer can stop it after the test.
        server = ServerSetup.pointAppAtNewServer();
        // The tour is done: the launcher opens phone verification.
        HellowPreferences.putInt("app_state", 1);
        // The test reads the intent the launcher started instead of building the number screen
        // directly, so the launcher's routing is covered as well.
        Activity launcher = Robolectric.buildActivity(LauncherScreen.class).setup().get();
        Intent start = shadowOf(launcher).getNextStartedActivity();
        final PNVRegistrationScreen numberScreen =
                Robolectric.buildActivity(PNVRegistrationScreen.class, start).setup().get();
        // The call button stays hidden until the server refuses an SMS request over its limit, as
        // the second test shows.
        assertEquals(View.GONE, numberScreen.findViewById(R.id.call_button).getVisibility());

        // The country comes back from the country picker.
        numberScreen.findViewById(R.id.country_code_drop_down).performClick();
        // Robolectric records started activities instead of running them, so the picker's answer
        // is handed back by hand with receiveResult.
        Intent picker = shadowOf(numberScreen).getNextStartedActivity();
        assertEquals(CountryListScreen.class.getName(), picker.getComponent().getClassName());
        shadowOf(numberScreen).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra("country_code", "US"));
        // Country code US gives the label "United States (+1)", and that +1 prefix is what the
        // code screen's info text later shows.
        assertEquals("United States (+1)",
                ((TextView) numberScreen.findViewById(R.id.country_code_drop_down)).getText().toString());

        ((EditText) numberScreen.findViewById(R.id.phone_no_text)).setText("2015550123");
        ((CheckBox) numberScreen.findViewById(R.id.terms_check)).setChecked(true);
        // The SMS permissions are granted before Done, so the flow runs as it would for a user who
        // has allowed SMS access.
        shadowOf(App.getInstance()).grantPermissions(android.Manifest.permission.RECEIVE_SMS,
                android.Manifest.permission.READ_SMS);
        numberScreen.findViewById(R.id.done_button).performClick();
        // The request is answered asynchronously; MainLooper.await waits until the supplier yields
        // the intent of the next started screen.
        Intent codeIntent = MainLooper.await("the server's answer", () -> shadowOf(numberScreen).getNextStartedActivity());
        assertEquals(PNVCodeScreen.class.getName(), codeIntent.getComponent().getClassName());
        // Having moved on to the code screen, the number screen finishes itself.
        assertTrue(numberScreen.isFinishing());

        final PNVCodeScreen codeScreen = Robolectric.buildActivity(PNVCodeScreen.class, codeIntent).setup().get();
        assertTrue(((TextView) codeScreen.findViewById(R.id.reg_verification_code_info_text)).getText()
                .toString().contains("+1"));
        // The stub server keys the codes it issued by the number in international form: +1
        // followed by the ten digits typed.
        String code = server.codeFor("+12015550123");
        assertNotNull(code);

        // A wrong code: an error, and the screen stays.
        EditText codeField = (EditText) codeScreen.findViewById(R.id.pnv_code_edit_text);
        // Picks a guess that surely differs from the issued code: 1111 when the code is 0000,
        // otherwise 0000.
        codeField.setText(code.equals("0000") ? "1111" : "0000");
        codeScreen.findViewById(R.id.done_button).performClick();
        final String mismatch = codeScreen.getString(R.string.code_not_match);
        // The mismatch comes back from the server, so the test waits for the toast instead of
        // checking at once.
        MainLooper.await("the server's answer", () -> mismatch.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(codeScreen.isFinishing());

        // The right code arrives by SMS: SmsReceiver (from the manifest) fills it in and sends it.
        App.getInstance().sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{smsPdu(code + " is your Holaa! code")}));
        // The broadcast carries the code inside the PDU text; the next started screen only appears
        // once the code was filled in, submitted and accepted.
        Intent profile = MainLooper.await("the server's answer", () -> shadowOf(codeScreen).getNextStartedActivity());
        // The field holds exactly the code, so only the code was taken from the longer message
        // text.
        assertEquals(code, codeField.getText().toString());
        assertEquals(RegistrationProfileScreen.class.getName(), profile.getComponent().getClassName());
        assertTrue(codeScreen.isFinishing());

        Robolectric.buildActivity(RegistrationProfileScreen.class, profile).setup();
        // Once the profile screen is up, app_state is 2, the value at which
        // RegistrationProfileScreenTest has the launcher open the profile form.
        assertEquals(2, HellowPreferences.getInt("app_state"));
    }

    @Test
    public void overTheServerLimitAnIndianNumberIsOfferedACall() throws Exception {
        server = ServerSetup.pointAppAtNewServer();
        // Built straight from IntentFactory's intent, since this test is about the limit and not
        // the launcher.
        final PNVRegistrationScreen numberScreen = Robolectric.buildActivity(PNVRegistrationScreen.class,
                IntentFactory.getPNVScreenIntent(App.getInstance())).setup().get();
        numberScreen.findViewById(R.id.country_code_drop_down).performClick();
        Intent picker = shadowOf(numberScreen).getNextStartedActivity();
        shadowOf(numberScreen).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("country_code", "IN"));
        ((EditText) numberScreen.findViewById(R.id.phone_no_text)).setText("9876543210");
        ((CheckBox) numberScreen.findViewById(R.id.terms_check)).setChecked(true);
        shadowOf(App.getInstance()).grantPermissions(android.Manifest.permission.RECEIVE_SMS,
                android.Manifest.permission.READ_SMS);

        // The codes asked for earlier use up the server's limit.
        final AtomicInteger answers = new AtomicInteger();
        // Counts each successful answer. A failed request ends the test at once, because the setup
        // needs all three requests answered.
        SMSService.SMSListener count = new SMSService.SMSListener() {
            @Override
            public void hitSMSSuccessful(boolean status, String reason) {
                answers.incrementAndGet();
            }

            @Override
            public void hitSMSFailed(VolleyError error) {
                fail(String.valueOf(error));
            }
        };
        for (int i = 1; i <= 3; i++) {
            // The lambda below needs an effectively final copy of the loop counter.
            final int asked = i;
            SMSService.getInstance(App.getInstance()).setSMSlistener(count)
                    .hitSMS(App.getInstance(), "9876543210", "91", "sms");
            // The count must reach request i before request i + 1 is sent, so the three answers
            // arrive one by one.
            MainLooper.await("the server's answer", () -> answers.get() == asked);
        }

        View done = numberScreen.findViewById(R.id.done_button);
        // This fourth request for the same number is the one the server refuses.
        done.performClick();
        final View call = numberScreen.findViewById(R.id.call_button);
        // Over the limit the screen swaps Done for the call button and shows the limit toast.
        MainLooper.await("the server's answer", () -> call.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, done.getVisibility());
        assertEquals(numberScreen.getString(R.string.limit_excced), ShadowToast.getTextOfLatestToast());

        // A call is a separate request type with its own limit.
        call.performClick();
        Intent codeIntent = MainLooper.await("the server's answer", () -> shadowOf(numberScreen).getNextStartedActivity());
        assertEquals(PNVCodeScreen.class.getName(), codeIntent.getComponent().getClassName());
        // Even with SMS over its limit, the code screen opens, and User records the request type
        // as call.
        assertEquals("call", User.getInstance().getRequestType());
    }

    @Test
    public void rotatingDuringTheResendCountdownKeepsTheRemainingWait() {
        // As the number screen leaves them when the code was sent by SMS.
        User.getInstance().setPhoneNumber("2015550123");
        User.getInstance().setCountryCode("US");
        User.getInstance().setRequestType("sms");
        ActivityController<PNVCodeScreen> codeScreen = Robolectric.buildActivity(PNVCodeScreen.class,
                IntentFactory.getPNVCodeScreen(App.getInstance())).setup();
        // Ten seconds pass on the main looper's clock before recreation, part way through the
        // wait.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);

        // recreate destroys the activity and builds a new instance as a rotation would; get()
        // afterwards returns the new instance.
        codeScreen.recreate();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

        // Twelve seconds in all is still inside the wait, so the new instance must keep resend
        // disabled.
        assertFalse("resend is offered right after rotating", codeScreen.get().findViewById(R.id.resendCode).isEnabled());
    }

    @Test
    public void theCodeScreenOfANumberChangeKeepsItsCodeWhenRotatedAndOffersAResendAfterThreeMinutes() {
        User.getInstance().setPhoneNumber("2015550123");
        User.getInstance().setCountryCode("US");
        // RegistrationPNVCodeScreen is built from getPNVCodeScreenIntent, a different intent from
        // the one the SMS test above uses.
        ActivityController<RegistrationPNVCodeScreen> codeScreen = Robolectric.buildActivity(
                RegistrationPNVCodeScreen.class, IntentFactory.getPNVCodeScreenIntent(App.getInstance())).setup();
        // The code sent is kept in AppPreferences under pnv_code. Reading it before and after
        // recreate shows that recreation does not send a fresh code.
        String sentCode = AppPreferences.getString("pnv_code");
        codeScreen.recreate();
        assertEquals(sentCode, AppPreferences.getString("pnv_code"));
        View resend = codeScreen.get().findViewById(R.id.resendCode);
        assertFalse(resend.isEnabled());

        // Three minutes on the main looper's clock end the wait: resend becomes enabled and the
        // SMS charges note appears.
        ShadowLooper.idleMainLooper(3, TimeUnit.MINUTES);
        assertTrue(resend.isEnabled());
        assertEquals(View.VISIBLE, codeScreen.get().findViewById(R.id.sms_charges_text).getVisibility());
    }
}
