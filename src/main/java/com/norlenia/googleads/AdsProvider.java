/*
 * Picks an ad provider from a process-wide list of AdsObjParent entries and shows Google or
 * Tapsell banners in a given layout, or full-screen ads, for a named zone. Each show method picks
 * a provider name and looks up that provider's zone settings through getProvider. When the zone is
 * enabled, it raises a per-ad-ID request counter with requestCount before asking the SDK for an
 * ad. When the zone's log flag is set, the ad callbacks call sendLog, which reports the ad and
 * takes and zeroes that counter through getResetCount. The provider list must be filled through
 * addProviders or addBulkProviders before any show call, or the lookups throw and the error is
 * only printed.
 */
package com.norlenia.googleads;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.norlenia.App;
import com.norlenia.R;
import com.norlenia.model.User;
import com.norlenia.services.AppRequestQueue;
import com.norlenia.storage.AppPreferences;
import com.norlenia.utils.Constants;
import com.norlenia.utils.Utilities;

import ir.tapsell.sdk.Tapsell;
import ir.tapsell.sdk.TapsellAd;
import ir.tapsell.sdk.TapsellAdRequestListener;
import ir.tapsell.sdk.TapsellAdRequestOptions;
import ir.tapsell.sdk.TapsellShowOptions;
import ir.tapsell.sdk.nativeads.TapsellNativeBannerAd;
import ir.tapsell.sdk.nativeads.TapsellNativeBannerAdLoadListener;
import ir.tapsell.sdk.nativeads.TapsellNativeBannerAdLoader;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class AdsProvider {

    /**
     * There is one lock per kind of ad, so banner, video and interstitial set-ups can run at the
     * same time while two of the same kind cannot. Each lock covers only the set-up, not the SDK
     * callbacks that run later.
     */
    private final Object mSyncObjectNative = new Object();
    private final Object mSyncObjectVideo = new Object();
    private final Object mSyncObjectIntertitial = new Object();
    private final Object logsSync = new Object();

    /**
     * This is the fallback getProvider returns when no name matches. It is null as declared, and
     * nothing in this class assigns it.
     */
    private AdsObjParent adsObjParent = null;
    /**
     * Wrapped in Collections.synchronizedList, so each single add, clear or get locks the list.
     * Index loops such as the one in getProvider are not covered by that lock.
     */
    private List<AdsObjParent> adsProList = null;

    private String version = "";
    private boolean isLog = false;

    /**
     * volatile lets the double-checked locking in getInstance hand a fully built instance to other
     * threads.
     */
    private static volatile AdsProvider instance = null;

    /**
     * Creates the instance at most once. The unlocked first check skips the lock on later calls.
     * The second check, inside the lock, stops two threads that both saw null from each building
     * one.
     */
    public static AdsProvider getInstance() {

        if (instance == null) {
            synchronized (AdsProvider.class) {
                if (instance == null) {
                    instance = new AdsProvider();
                }
            }
        }
        return instance;
    }

    /**
     * Package-private, so code outside this package reaches the shared instance through
     * getInstance. The provider list starts empty.
     */
    AdsProvider() {
        adsProList = Collections.synchronizedList(new ArrayList<>());
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setIsLog(boolean isLog) {
        this.isLog = isLog;
    }

    public boolean getIsLog() {
        return isLog;
    }

    public String getVersion() {
        return version;
    }

    public List<AdsObjParent> getProviders() {
        return adsProList;
    }

    /**
     * Matches names case-insensitively, so "googleads" finds a provider named "GoogleAds", while
     * the show methods then test that name case-sensitively with equals. An entry whose name was
     * never set throws a NullPointerException here. With no match, the fallback field is returned
     * and the callers dereference it at once, so an unknown provider ends in their catch blocks.
     */
    public AdsObjParent getProvider(String providerName) {

        for (int i = 0; i < adsProList.size(); i++) {

            if (adsProList.get(i).getAdsName().equalsIgnoreCase(providerName)) {
                return adsProList.get(i);
            }
        }
        return adsObjParent;
    }

    public void clearAdsList() {
        adsProList.clear();
    }

    /**
     * Throws IndexOutOfBoundsException for an index outside the list.
     */
    public AdsObjParent getProvider(int index) {
        return adsProList.get(index);
    }

    public void addProviders(AdsObjParent adsObjParent) {
        adsProList.add(adsObjParent);
    }

    /**
     * Clears before adding, so the list holds only the new providers.
     */
    public void addBulkProviders(List<AdsObjParent> adsObjParentList) {
        adsProList.clear();
        adsProList.addAll(adsObjParentList);
    }

    /**
     * Stores the raw ads JSON in the app's files directory under a name that carries
     * AD_API_VERSION, so each version keeps its own file. Any old file is deleted first and the
     * writer opens in overwrite mode, so the file holds only adsData. I/O failures are printed and
     * not reported to the caller.
     */
    public static void saveAds(Context context, String adsData) {

        File path = new File(context.getFilesDir(), "ads_content_v" + GoogleAdUtil.AD_API_VERSION + ".json");

        if (path.exists()) {
            path.delete();
        }

        if (!path.exists()) {
            try {
                path.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try (BufferedWriter buf = new BufferedWriter(new FileWriter(path, false))) {
            buf.write(adsData);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Not random: it steps a counter kept in AppPreferences under "provider" and returns that
     * counter minus one. With two providers and a stored 0, calls return 0 (storing 1), then 1
     * (storing 2), then 0 while resetting the store to 0, then 0 again (storing 1), so the cycle
     * 0, 1, 0 repeats. With one provider or none it returns 0 and leaves the store alone. The
     * result indexes Constants.adsProviders, not the provider list.
     */
    public int getRandomProvider() {

        if (AdsProvider.getInstance().getProviders().size() > 1) {

            int countProvider = AppPreferences.getInt("provider", 0);

            if (countProvider >= AdsProvider.getInstance().getProviders().size()) {
                // In the reset branch the call returns index 0 and stores 0, so the next call also
                // returns 0.
                countProvider = 1;
                AppPreferences.putInt("provider", 0);
            } else {
                countProvider += 1;
                AppPreferences.putInt("provider", countProvider);
            }
            return countProvider - 1;
        } else {
            return 0;
        }
    }


    /**
     * @param adsZone     BANNER
     * @param parentLayer Layer which receives the view
     */

    public void showNativeBanner(final String adsZone, final FrameLayout parentLayer) {
        // Holding the native lock, reads the zone's settings from the chosen provider's
        // single-entry map. A missing provider or zone throws a NullPointerException, the catch
        // below prints it, and no ad is shown.
        synchronized (mSyncObjectNative) {

            try {

                int index = getRandomProvider();

                final String mProviderName = Constants.adsProviders[index];

                final Boolean mActiFlag = AdsProvider.getInstance().getProvider(mProviderName).getDataObj(adsZone).isIsenable();

                final String mAddId = AdsProvider.getInstance().getProvider(mProviderName).getDataObj(adsZone).getGaduID();

                int mClickCount = AdsProvider.getInstance().getProvider(mProviderName).getDataObj(adsZone).getClick_count();

                final boolean mLog = AdsProvider.getInstance().getProvider(mProviderName).getDataObj(adsZone).getLog();

                // A disabled zone does nothing: no counter change, no request, and parentLayer
                // keeps its current state.
                if (mActiFlag) {


                    /**
                     * code for Google Ads
                     */
                    if (AdsProvider.getInstance().getProvider(mProviderName).getAdsName().equals("GoogleAds")) {

                        // Only a provider named exactly "GoogleAds" takes this branch; every other
                        // name, including other casings, goes to the Tapsell branch. The counter
                        // rises before the load starts, so failed loads still add to the nor value
                        // that sendLog sends.
                        requestCount(App.getInstance().getApplicationContext(), mAddId);

                        // Uses a fixed BANNER size and the application context. The view joins
                        // parentLayer only after it loads.
                        final PublisherAdView publisherAdView = new PublisherAdView(App.getInstance().getApplicationContext());
                        publisherAdView.setAdSizes(AdSize.BANNER);
                        publisherAdView.setAdUnitId(mAddId);

                        AdView mAdView = new AdView(App.getInstance().getApplicationContext());
                        mAdView.setAdUnitId(mAddId);
                        mAdView.setAdSize(AdSize.SMART_BANNER);

                        publisherAdView.setAdListener(new AdListener() {
                            @Override
                            public void onAdLoaded() {
                                super.onAdLoaded();

                                // Runs on load, after the lock has been released. Removing the old
                                // children first keeps a single ad in the layer when the method
                                // runs again for the same layer.
                                parentLayer.removeAllViews();
                                parentLayer.addView(publisherAdView);
                                parentLayer.setVisibility(View.VISIBLE);
                                if (mLog) {
                                    AdsProvider.this.sendLog(mProviderName, mAddId);
                                }
                                Log.d("ads_native_banner", "Ad Loaded FLUID");
                            }

                            @Override
                            public void onAdFailedToLoad(int i) {
                                // A failed load leaves parentLayer unchanged and sends no log.
                                super.onAdFailedToLoad(i);
                            }
                        });

                        publisherAdView.loadAd(generateAdRequest());

                    } else {

                        // Layout params for the Tapsell view: full width, its own height, centred
                        // horizontally.
                        final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        lp.gravity = Gravity.CENTER_HORIZONTAL;

                        requestCount(App.getInstance().getApplicationContext(), mAddId);

                        // Loads a native banner with the two Tapsell templates. The error, no-ad
                        // and no-network callbacks are empty, so in those cases the layer stays as
                        // it was.
                        new TapsellNativeBannerAdLoader.Builder()
                                .setContentViewTemplate(R.layout.tapsell_content_banner_ad_template)
                                .setAppInstallationViewTemplate(R.layout.tapsell_app_installation_banner_ad_template).loadAd(App.getInstance().getApplicationContext(), mAddId, new TapsellNativeBannerAdLoadListener() {

                                    @Override
                                    public void onError(String error) {
                                    }

                                    @Override
                                    public void onNoAdAvailable() {
                                    }

                                    @Override
                                    public void onNoNetwork() {
                                    }

                                    @Override
                                    public void onRequestFilled(TapsellNativeBannerAd ad) {

                                        // Rebuilds the ad from the loaded ad's state bundle with
                                        // the small layouts before attaching it. Unlike the Google
                                        // branch, this does not remove parentLayer's old children
                                        // first.
                                        TapsellNativeBannerAd mTapsellNativeAd = TapsellNativeBannerAd.createFromStateBundle(App.getInstance().getApplicationContext(), ad.getStateBundle(), R.layout.tapsell_small, R.layout.tapsell_small_banner);
                                        mTapsellNativeAd.addToParentView(parentLayer, lp);
                                        mTapsellNativeAd.findViewById(R.id.rvHeader).setSelected(true);// make marquee work
                                        parentLayer.setVisibility(View.VISIBLE);


                                        if (mLog) {
                                            AdsProvider.this.sendLog(mProviderName, mAddId);
                                        }


                                    }
                                });

                    }

                }


            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * @param adsZone     BANNER
     * @param parentLayer Layer which receives the view
     */

    public void showNativeBanner(final int childCount, final String adsZone, final FrameLayout parentLayer) {
        // Follows the same flow as the single-zone version, but takes the settings from the zone's
        // list in getDataList at position childCount. A missing list throws a NullPointerException
        // and a position outside the list throws an IndexOutOfBoundsException; the catch prints
        // both.
        synchronized (mSyncObjectNative) {

            try {

                int index = getRandomProvider();
                final String mProviderName = Constants.adsProviders[index];

                // The list holds only the array elements that were JSON objects, so childCount
                // counts those, not raw array positions.
                final List<AdsObj> mAdsObjList = AdsProvider.getInstance().getProvider(mProviderName).getDataList(adsZone);

                final Boolean mActiFlag = mAdsObjList.get(childCount).isIsenable();

                final String mAddId = mAdsObjList.get(childCount).getGaduID();

                // The log flag comes from the same list entry as the other values.
                final boolean mLog = mAdsObjList.get(childCount).getLog();

                mAdsObjList.get(childCount).getClick_count();


                if (mActiFlag) {


                    /**
                     * code for Google Ads
                     */
                    if (AdsProvider.getInstance().getProvider(mProviderName).getAdsName().equals("GoogleAds")) {

                        // The counter is keyed by ad unit ID, so list entries that share an ID
                        // share one count.
                        requestCount(App.getInstance().getApplicationContext(), mAddId);

                        final PublisherAdView publisherAdView = new PublisherAdView(App.getInstance().getApplicationContext());
                        publisherAdView.setAdSizes(AdSize.BANNER);
                        publisherAdView.setAdUnitId(mAddId);

                        AdView mAdView = new AdView(App.getInstance().getApplicationContext());
                        mAdView.setAdUnitId(mAddId);
                        mAdView.setAdSize(AdSize.SMART_BANNER);

                        publisherAdView.setAdListener(new AdListener() {
                            @Override
                            public void onAdLoaded() {
                                super.onAdLoaded();

                                // This is the same replace-then-show step as in the single-zone
                                // version.
                                parentLayer.removeAllViews();
                                parentLayer.addView(publisherAdView);
                                parentLayer.setVisibility(View.VISIBLE);
                                if (mLog) {
                                    AdsProvider.this.sendLog(mProviderName, mAddId);
                                }
                            }

                            @Override
                            public void onAdFailedToLoad(int i) {
                                super.onAdFailedToLoad(i);
                            }
                        });

                        publisherAdView.loadAd(generateAdRequest());

                    } else {

                        final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        lp.gravity = Gravity.CENTER_HORIZONTAL;

                        requestCount(App.getInstance().getApplicationContext(), mAddId);

                        new TapsellNativeBannerAdLoader.Builder()
                                .setContentViewTemplate(R.layout.tapsell_content_banner_ad_template)
                                .setAppInstallationViewTemplate(R.layout.tapsell_app_installation_banner_ad_template).loadAd(App.getInstance().getApplicationContext(), mAddId, new TapsellNativeBannerAdLoadListener() {

                                    @Override
                                    public void onError(String error) {
                                    }

                                    @Override
                                    public void onNoAdAvailable() {
                                    }

                                    @Override
                                    public void onNoNetwork() {
                                    }

                                    @Override
                                    public void onRequestFilled(TapsellNativeBannerAd ad) {

                                        TapsellNativeBannerAd mTapsellNativeAd = TapsellNativeBannerAd.createFromStateBundle(App.getInstance().getApplicationContext(), ad.getStateBundle(), R.layout.tapsell_small, R.layout.tapsell_small_banner);
                                        mTapsellNativeAd.addToParentView(parentLayer, lp);
                                        mTapsellNativeAd.findViewById(R.id.rvHeader).setSelected(true);// make marquee work
                                        parentLayer.setVisibility(View.VISIBLE);

                                        if (mLog) {
                                            AdsProvider.this.sendLog(mProviderName, mAddId);
                                        }

                                    }
                                });

                    }

                }


            } catch (Exception e) {
                e.printStackTrace();
            }


        }

    }

    /**
     * Chooses provider index 0 or 1 by coin flip instead of the round robin in getRandomProvider,
     * so the stored "provider" counter does not move. Constants.adsProviders needs an entry at
     * both indexes; otherwise the catch prints the error. The Google branch loads a full-screen
     * InterstitialAd.
     */
    public void showVideoAds(final String adsZone) {
        synchronized (mSyncObjectVideo) {

            try {

                int index = new Random().nextBoolean() ? 1 : 0;
                final String mProviderName = Constants.adsProviders[index];

                final Boolean mActiFlag = AdsProvider.getInstance().getProvider(mProviderName).getDataObj(adsZone).isIsenable();

                final String mAddId = AdsProvider.getInstance().getProvider(mProviderName).getDataObj(adsZone).getGaduID();

                int mClickCount = AdsProvider.getInstance().getProvider(mProviderName).getDataObj(adsZone).getClick_count();

                final boolean mLog = AdsProvider.getInstance().getProvider(mProviderName).getDataObj(adsZone).getLog();

                if (mActiFlag) {


                    /**
                     * code for Google Ads
                     */
                    if (AdsProvider.getInstance().getProvider(mProviderName).getAdsName().equals("GoogleAds")) {

                        requestCount(App.getInstance().getApplicationContext(), mAddId);

                        // Initializes the Mobile Ads SDK on every Google request in this method,
                        // before the interstitial is created.
                        MobileAds.initialize(App.getInstance().getApplicationContext(), "pub-0000000000000000");

                        final InterstitialAd interstitialAd = new InterstitialAd(App.getInstance().getApplicationContext());
                        interstitialAd.setAdUnitId(mAddId);
                        interstitialAd.loadAd(new AdRequest.Builder().build());
                        interstitialAd.setAdListener(new AdListener() {

                            @Override
                            public void onAdLoaded() {
                                // The ad is shown only once it has loaded; a failed load shows
                                // nothing.
                                interstitialAd.show();
                            }

                            @Override
                            public void onAdFailedToLoad(int errorCode) {

                            }

                            @Override
                            public void onAdOpened() {
                            }

                            @Override
                            public void onAdClosed() {
                                // This branch logs when the user closes the ad, not when it loads,
                                // so an ad that loads but is never closed is not logged.
                                if (mLog) {
                                    AdsProvider.this.sendLog(mProviderName, mAddId);
                                }
                            }

                            @Override
                            public void onAdLeftApplication() {

                            }
                        });

                    } else {


                        requestCount(App.getInstance().getApplicationContext(), mAddId);

                        TapsellAdRequestOptions tapsellAdRequestOptions = new TapsellAdRequestOptions();
                        tapsellAdRequestOptions.setCacheType(1);

                        Tapsell.requestAd(App.getInstance().getApplicationContext(), mAddId, tapsellAdRequestOptions, new TapsellAdRequestListener() {
                            @Override
                            public void onAdAvailable(TapsellAd ad) {
                                // show the ad as soon as it is available
                                TapsellShowOptions tapsellShowOptions = new TapsellShowOptions();
                                tapsellShowOptions.setShowDialog(true);
                                ad.show(App.getInstance().getApplicationContext(), tapsellShowOptions);

                                // The log goes out right after ad.show is called, whether or not
                                // the viewer watches the ad.
                                if (mLog) {
                                    AdsProvider.this.sendLog(mProviderName, mAddId);
                                }

                            }

                            @Override
                            public void onNoAdAvailable() {

                            }

                            @Override
                            public void onError(String error) {
                            }

                            @Override
                            public void onNoNetwork() {
                            }

                            @Override
                            public void onExpiring(TapsellAd ad) {
                            }
                        });


                    }

                }


            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }


    /**
     * Uses the round-robin provider from getRandomProvider and shows an interstitial only on every
     * click_count-th call for the zone.
     */
    public void showInterstitialAds(final String adsZone) {
        synchronized (mSyncObjectIntertitial) {

            try {

                int index = getRandomProvider();
                final String mProviderName = Constants.adsProviders[index];

                final Boolean mActiFlag = AdsProvider.getInstance().getProvider(mProviderName).getDataObj(adsZone).isIsenable();

                final String mAddId = AdsProvider.getInstance().getProvider(mProviderName).getDataObj(adsZone).getGaduID();

                int mClickCount = AdsProvider.getInstance().getProvider(mProviderName).getDataObj(adsZone).getClick_count();

                final boolean mLog = AdsProvider.getInstance().getProvider(mProviderName).getDataObj(adsZone).getLog();

                if (mActiFlag) {

                    // Per-zone call counter in AppPreferences, keyed by the zone name itself and
                    // kept apart from the adslog counters. It rises on every call for an enabled
                    // zone and is stored before the check, so calls whose ad fails still advance
                    // it.
                    int count = AppPreferences.getInt(adsZone, 0);

                    count += 1;

                    AppPreferences.putInt(adsZone, count);

                    // With click_count 3, calls 1 and 2 store 1 and 2 and show nothing, and call 3
                    // gives 3 % 3 == 0 and requests an ad. With click_count 1 every call requests
                    // an ad. With click_count 0 the modulo throws an ArithmeticException, caught
                    // below, so that zone never shows an ad.
                    if (count % mClickCount == 0) {

                        /**
                         * code for Google Ads
                         */
                        if (AdsProvider.getInstance().getProvider(mProviderName).getAdsName().equals("GoogleAds")) {

                            requestCount(App.getInstance().getApplicationContext(), mAddId);

                            final PublisherInterstitialAd mPublisherInterstitialAd = new PublisherInterstitialAd(App.getInstance().getApplicationContext());
                            mPublisherInterstitialAd.setAdUnitId(mAddId);
                            // Shown as soon as it loads and logged at that point. A failed load
                            // shows nothing, and the zone counter is not rolled back.
                            mPublisherInterstitialAd.loadAd(generateAdRequest());
                            mPublisherInterstitialAd.setAdListener(new AdListener() {
                                @Override
                                public void onAdLoaded() {
                                    mPublisherInterstitialAd.show();

                                    if (mLog) {
                                        AdsProvider.this.sendLog(mProviderName, mAddId);
                                    }
                                }

                                @Override
                                public void onAdFailedToLoad(int i) {
                                    super.onAdFailedToLoad(i);
                                }

                            });

                        } else {

                            final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            lp.gravity = Gravity.CENTER_HORIZONTAL;

                            requestCount(App.getInstance().getApplicationContext(), mAddId);

                            TapsellAdRequestOptions tapsellAdRequestOptions = new TapsellAdRequestOptions();
                            tapsellAdRequestOptions.setCacheType(1);

                            // Same Tapsell request as in showVideoAds: show the ad when it becomes
                            // available, then log.
                            Tapsell.requestAd(App.getInstance().getApplicationContext(), mAddId, tapsellAdRequestOptions, new TapsellAdRequestListener() {
                                @Override
                                public void onAdAvailable(TapsellAd ad) {
                                    // show the ad as soon as it is available
                                    TapsellShowOptions tapsellShowOptions = new TapsellShowOptions();
                                    tapsellShowOptions.setShowDialog(true);
                                    ad.show(App.getInstance().getApplicationContext(), tapsellShowOptions);

                                    if (mLog) {
                                        AdsProvider.this.sendLog(mProviderName, mAddId);
                                    }

                                }

                                @Override
                                public void onNoAdAvailable() {

                                }

                                @Override
                                public void onError(String error) {
                                }

                                @Override
                                public void onNoNetwork() {
                                }

                                @Override
                                public void onExpiring(TapsellAd ad) {
                                }
                            });

                        }

                    }

                }


            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }


    /**
     * Does nothing without a network. Otherwise it takes the ad ID's request count from
     * getResetCount, which also zeroes it. It then sends a GET carrying provider, ad ID, device
     * ID, country code, email, phone and that count in the query string. The counter is zeroed
     * before the request is queued and the listeners ignore the result, so those counts are lost
     * if the request fails.
     */
    public void sendLog(String providerName, String adsID) {

        if (Utilities.isNetworkAvailable()) {

            // Keeps the read-and-zero of the counter and the building of each request from
            // interleaving between two sendLog calls.
            synchronized (logsSync) {

                int counter = getResetCount(App.getInstance().getApplicationContext(), adsID);

                StringBuffer mURL = new StringBuffer();
                // The first parameter is appended with no separator, so the base this returns must
                // already end in "?", as the default does.
                mURL.append(AppPreferences.getServiceUrl("https://ads-log.example/provider.php?"));
                mURL.append("apl=holaa");
                // Provider name, ad ID, device ID and country code go in unencoded, and only email
                // and phone pass through encodeParam. A space or & in the unencoded values would
                // change the query.
                mURL.append("&p=" + providerName);
                mURL.append("&adid=" + adsID);
                mURL.append("&did=" + App.getInstance().getDeviceUniqueId());
                mURL.append("&cc=" + User.getInstance().getCountryCode());
                mURL.append("&eml=" + encodeParam(User.getInstance().getEmailId()));
                mURL.append("&ph=" + encodeParam(User.getInstance().getPhoneNumber()));
                mURL.append("&nor=" + counter);

                // Volley calls getParams only to build a body for POST and PUT, so for this GET
                // request only the URL built above reaches the server.
                final Map<String, String> param = new HashMap<>();
                param.put("apl", "holaa");
                param.put("p", providerName);
                param.put("adid", adsID);
                param.put("did", App.getInstance().getDeviceUniqueId());
                param.put("cc", User.getInstance().getCountryCode());
                param.put("eml", User.getInstance().getEmailId());
                param.put("ph", User.getInstance().getPhoneNumber());
                param.put("nor", User.getInstance().getPhoneNumber());

                StringRequest stringRequest = new StringRequest(Request.Method.GET, mURL.toString(), new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }) {
                    @Override
                    protected Map<String, String> getParams() {
                        return param;
                    }
                };

                // Queued on the app's plain request queue. Volley sends it off this thread, and
                // the empty listeners drop the outcome.
                AppRequestQueue.getInstance().getPlainRequestQueue().add(stringRequest);
            }

        }
    }

    /**
     * Static, and used by both Google banner paths and the Google interstitial. Only the two User
     * gender constants set a gender; any other value leaves it unset.
     */
    public static PublisherAdRequest generateAdRequest() {

        PublisherAdRequest.Builder adRequestBuilder = new PublisherAdRequest.Builder();

        switch (User.getInstance().getUserGender()) {
            case User.GENDER_MALE:
                adRequestBuilder.setGender(PublisherAdRequest.GENDER_MALE);
                break;
            case User.GENDER_FEMALE:
                adRequestBuilder.setGender(PublisherAdRequest.GENDER_FEMALE);
                break;
        }

        return adRequestBuilder.build();
    }

    /**
     * Counts ad requests per ad unit ID in the "adslog" preferences that getResetCount reads. With
     * no network the call is skipped, so offline requests are not counted. apply updates the
     * in-memory preferences at once and writes to disk in the background.
     */
    public void requestCount(Context context, String adsID) {

        if (Utilities.isNetworkAvailable()) {

            SharedPreferences pref = context.getSharedPreferences("adslog", Context.MODE_PRIVATE);
            int counter = pref.getInt(adsID, 0);
            counter += 1;
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt(adsID, counter);
            editor.apply();
        }
    }

    /**
     * Returns the stored count for the ID, or 0 if there is none, and sets it back to 0, so
     * sendLog reports each count once.
     */
    public int getResetCount(Context context, String adsID) {

        SharedPreferences pref = context.getSharedPreferences("adslog", Context.MODE_PRIVATE);
        int counter = pref.getInt(adsID, 0);

        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(adsID, 0);
        editor.apply();

        return counter;

    }

    /**
     * String.valueOf turns null into the text "null", so a missing email or phone is sent as that
     * word. Every Java platform must support UTF-8, so the catch branch is not expected to run.
     */
    private static String encodeParam(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return String.valueOf(value);
        }
    }

}
