package com.norlenia.googleads;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.FrameLayout;

import com.norlenia.App;
import com.norlenia.ServerSetup;
import com.norlenia.model.User;
import com.norlenia.stubserver.StubServer;
import com.norlenia.ui.MainLooper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Map;

/**
 * J33: the ads configuration fetched after verification is cached on disk, and after the next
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

    @Test
    public void configurationFetchedAfterVerificationServesAdSlotsAfterTheNextStart() throws Exception {
        App app = App.getInstance();
        // as PNVCodeScreen does once the number is verified
        GoogleAdsController.getInstance().executeAdsConfigurationFetchAPI(app, "IR");
        File cache = new File(app.getFilesDir(), "ads_content_v1.json");
        MainLooper.runUntil("the cached configuration", () -> cache.exists() && cache.length() > 0);

        // a new process: nothing in memory, then the application starts
        AdsProvider.getInstance().clearAdsList();
        app.onCreate();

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
}
