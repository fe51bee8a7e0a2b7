package com.norlenia.googleads;

import static org.junit.Assert.assertEquals;

import android.provider.CallLog;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;

import com.norlenia.App;
import com.norlenia.R;
import com.norlenia.ServerSetup;
import com.norlenia.model.User;
import com.norlenia.storage.AppPreferences;
import com.norlenia.storage.calllog.CallLogQueryHandlerTest;
import com.norlenia.stubserver.StubServer;
import com.norlenia.ui.AppMainActivity;
import com.norlenia.ui.AppMainActivityTest;
import com.norlenia.ui.MainLooper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The ads configuration fetched after verification is cached on disk, and after the next
 * start of the app an ad slot is served from that cache: for a user in Iran the replacement
 * enables Tapsell's zones, not Google's, and the providers are taken in turn.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsConfigurationTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = ServerSetup.pointAppAtNewServer();
        User.getInstance().setCountryCode("IR");
        // a fresh process holds no configuration (the singleton outlives earlier tests here)
        AdsProvider.getInstance().setVersion(null);
    }

    @After
    public void tearDown() {
        server.stop();
        AdsProvider.getInstance().clearAdsList();
    }

    /** The configuration fetched as PNVCodeScreen does once the number is verified, then a new start. */
    private static void cacheConfigurationAndRestart() throws Exception {
        App app = App.getInstance();
        GoogleAdsController.getInstance().executeAdsConfigurationFetchAPI(app, "IR");
        File cache = new File(app.getFilesDir(), "ads_content_v1.json");
        MainLooper.runUntil("the cached configuration", () -> cache.exists() && cache.length() > 0);

        // a new process: nothing in memory, then the application starts
        AdsProvider.getInstance().clearAdsList();
        app.onCreate();
    }

    @Test
    public void configurationFetchedAfterVerificationServesAdSlotsAfterTheNextStart() throws Exception {
        App app = App.getInstance();
        cacheConfigurationAndRestart();

        // the first turn is Google's, whose zone is off here; the next is Tapsell's, which fills it
        FrameLayout first = new FrameLayout(app);
        AdsProvider.getInstance().showNativeBanner("callpopup-bottom", first);
        assertEquals(0, first.getChildCount());
        FrameLayout second = new FrameLayout(app);
        second.setVisibility(View.GONE);
        AdsProvider.getInstance().showNativeBanner("callpopup-bottom", second);
        assertEquals(1, second.getChildCount());
        assertEquals(View.VISIBLE, second.getVisibility());

        // the impression reaches the replacement's ads log, with the one request counted
        MainLooper.runUntil("the ads log", () -> !server.adsLog().isEmpty());
        Map<String, String> entry = server.adsLog().get(0);
        assertEquals("TapsellAds", entry.get("p"));
        assertEquals(AdsProvider.getInstance().getProvider("TapsellAds").getDataObj("callpopup-bottom").getGaduID(),
                entry.get("adid"));
        assertEquals("1", entry.get("nor"));
    }

    @Test
    public void callLogTabFillsItsListSlotFromTheCachedConfiguration() throws Exception {
        cacheConfigurationAndRestart();
        Robolectric.setupContentProvider(CallLogQueryHandlerTest.CallLogProvider.class, CallLog.AUTHORITY);
        long now = System.currentTimeMillis();
        for (int i = 10; i < 22; i++) {
            CallLogQueryHandlerTest.addCall("+9891200000" + i, now - i * 60000L, 30, CallLog.Calls.INCOMING_TYPE, null, 0);
        }

        // the providers' turn stands where the list slot gets Tapsell's (Google's zones are off in
        // Iran): the home screen's bottom banners take the two turns before it
        AppPreferences.putInt("provider", 2);
        AppMainActivity home = AppMainActivityTest.openFromLauncher();
        ((TabLayout) home.findViewById(R.id.tabLayout)).getTabAt(0).select();
        RecyclerView list = (RecyclerView) home.findViewById(R.id.call_logs_list);
        // the eleventh row is the list's ad slot, filled by Tapsell
        MainLooper.runUntil("the ad in the list slot", () -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 1600);
            RecyclerView.ViewHolder slot = list.findViewHolderForAdapterPosition(10);
            FrameLayout ad = slot == null ? null : (FrameLayout) slot.itemView.findViewById(R.id.ads_container);
            return ad != null && ad.getChildCount() > 0;
        });

        // and its impression reaches the replacement's ads log
        List<String> listIds = new ArrayList<>();
        for (AdsObj entry : AdsProvider.getInstance().getProvider("TapsellAds").getDataList("home-calllog-list")) {
            listIds.add(entry.getGaduID());
        }
        MainLooper.runUntil("the list slot's log line",
                () -> server.adsLog().stream().anyMatch(entry -> listIds.contains(entry.get("adid"))));
    }
}
