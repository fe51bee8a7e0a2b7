package com.norlenia.googleads;

import static org.junit.Assert.assertFalse;

import android.content.Context;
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

/**
 * J33: the ads configuration fetched after verification is cached on disk, and after the next
 * start of the app an ad slot is served from that cache.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsConfigurationTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = ServerSetup.pointAppAtNewServer();
        User.getInstance().setCountryCode("US");
        // a fresh process holds no configuration (the singleton outlives earlier tests here)
        AdsProvider.getInstance().setVersion(null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void configurationFetchedAfterVerificationServesAdSlotsAfterTheNextStart() throws Exception {
        App app = App.getInstance();
        // as PNVCodeScreen does once the number is verified
        GoogleAdsController.getInstance().executeAdsConfigurationFetchAPI(app, "US");
        File cache = new File(app.getFilesDir(), "ads_content_v1.json");
        MainLooper.runUntil("the cached configuration", () -> cache.exists() && cache.length() > 0);

        // a new process: nothing in memory, then the application starts
        AdsProvider.getInstance().clearAdsList();
        app.onCreate();

        AdsProvider.getInstance().showNativeBanner("callpopup-bottom", new FrameLayout(app));
        // the slot's ad unit was requested (counted for the ads log)
        assertFalse(app.getSharedPreferences("adslog", Context.MODE_PRIVATE).getAll().isEmpty());
    }
}
