package com.norlenia.controller.call;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlenia.App;
import com.norlenia.R;
import com.norlenia.ServerSetup;
import com.norlenia.storage.HellowPreferences;
import com.norlenia.stubserver.StubServer;
import com.norlenia.ui.OtherUser;
import com.norlenia.ui.common.DataChangeObserver;
import com.norlenia.ui.MainLooper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;

/**
 * J12: a ringing call from a number not in the phonebook reaches CallReceiver as the PHONE_STATE
 * broadcast; CallPresenter starts CallReceiverService, whose overlay shows the caller's name from
 * the replacement server and the carrier branding strip.
 */
@RunWith(RobolectricTestRunner.class)
public class CallerIdTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // a new process: Robolectric keeps static singletons from earlier tests, whose observers
        // sit on an earlier test's content resolver
        newProcess(CallPresenter.class, "sCallPresenter");
        newProcess(DataChangeObserver.class, "mInstance");
        server = ServerSetup.pointAppAtNewServer();
        // the caller is a registered user of the server
        OtherUser.register(server, "15550177", "Cara", "Diaz", null);
        HellowPreferences.putInt("app_state", 3);
        ServerSetup.registeredUser("+15550100", "US");
    }

    @After
    public void tearDown() {
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        server.stop();
    }

    @Test
    public void ringingUnknownNumberShowsTheOverlayWithNameAndBranding() throws Exception {
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+15550177");

        Intent started = null;
        for (Intent intent : shadowOf(App.getInstance()).getAllStartedServices()) {
            if (intent.getComponent() != null
                    && intent.getComponent().getClassName().equals(CallReceiverService.class.getName())) {
                started = intent;
            }
        }
        assertNotNull("no overlay service started", started);
        CallReceiverService service = Robolectric.buildService(CallReceiverService.class, started)
                .create().startCommand(0, 1).get();

        View overlay = service.view;
        assertTrue(((ShadowWindowManagerImpl) Shadow.extract(service.windowManager)).getViews().contains(overlay));
        TextView name = overlay.findViewById(R.id.call_detail_2);
        MainLooper.runUntil("the caller's name", () -> "Cara Diaz".equals(name.getText().toString()));
        View partner = overlay.findViewById(R.id.partner_linear_layout);
        MainLooper.runUntil("the branding", () -> partner.getVisibility() == View.VISIBLE);
        assertNotNull(((ImageView) overlay.findViewById(R.id.partner_logo)).getDrawable());
    }

    private static void newProcess(Class<?> singleton, String field) throws Exception {
        Field instance = singleton.getDeclaredField(field);
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private static void phoneState(String state, String number) {
        App.getInstance().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        shadowOf(Looper.getMainLooper()).idle();
    }

}
