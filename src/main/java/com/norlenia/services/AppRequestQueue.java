package com.norlenia.services;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.norlenia.App;
import com.norlenia.R;
import com.norlenia.logger.Logger;
import com.norlenia.services.request.ssl.ExtHttpClientStack;
import com.norlenia.services.request.ssl.SslHttpClient;
import com.norlenia.utils.Utilities;

import java.io.InputStream;

public class AppRequestQueue {
    /**
     * Default tag used when a caller passes a null or empty tag, so cancelPendingRequests(TAG)
     * also reaches those requests.
     */
    public static final String TAG = "VolleyTag";

    private RequestQueue _requestQueueHttp;
    private RequestQueue _requestQueueHttps;
    private ImageLoader mImageLoader;

    private static AppRequestQueue _knowCallerqueue;
    private static String HTTPS = "https://";

    private AppRequestQueue() {
        // No op.
    }

    /**
     * Creates the instance on the first call; every later call returns that same object.
     */
    public static AppRequestQueue getInstance() {
        if (_knowCallerqueue == null) {
            _knowCallerqueue = new AppRequestQueue();
        }
        return _knowCallerqueue;
    }

    /**
     * Returns 0 whatever the state of either queue.
     */
    public static int getSequenceNumber() {
        return 0;
    }

    /**
     * Each queue is built once, from the application context, on the first call that asks for it,
     * and is reused for every later call.
     */
    private RequestQueue getKnowCallerRequestQueue(boolean isHttps) {
        if (isHttps) {
            if (_requestQueueHttps == null) {
                // The resource stream is opened only when the HTTPS queue is first built and is
                // handed to SslHttpClient.
                InputStream inputStream = App.getInstance().getResources()
                        .openRawResource(R.raw.hellow);
                _requestQueueHttps = Volley.newRequestQueue(App.getInstance()
                        .getApplicationContext(), new ExtHttpClientStack(new SslHttpClient(
                        inputStream, "changeit")));
            }

            return _requestQueueHttps;
        } else {
            if (_requestQueueHttp == null) {
                _requestQueueHttp = Volley.newRequestQueue(App.getInstance().getApplicationContext());
            }

            return _requestQueueHttp;
        }
    }

    /**
     * The queue without the app's own trust store, for requests to other hosts.
     */
    public RequestQueue getPlainRequestQueue() {
        return getKnowCallerRequestQueue(false);
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        if (req.getUrl().contains(HTTPS)) {
            getKnowCallerRequestQueue(true).add(req);
        } else {
            getKnowCallerRequestQueue(false).add(req);
        }
    }

    /**
     * Picks the queue by the same URL rule and uses the URL as the cache key, so the result is
     * that queue's Volley Cache.Entry, or null when nothing is cached.
     */
    public <T> Object getCachedResponseFromQueue(final String url) {
        if (url.contains(HTTPS)) {
            return getKnowCallerRequestQueue(true).getCache().get(url);
        } else {
            return getKnowCallerRequestQueue(false).getCache().get(url);
        }
    }

    /**
     * Asking for both queues here builds any queue that does not exist yet, so clearing can create
     * the HTTPS queue even if no HTTPS request was ever sent.
     */
    public void clearCache() {
        getKnowCallerRequestQueue(true).getCache().clear();
        getKnowCallerRequestQueue(false).getCache().clear();
    }

    /**
     * When offline, the request is not queued and none of its listeners run; only the logging
     * runnable is posted to the main thread. The method returns true in both branches.
     */
    public <T> boolean addToRequestQueue(Request<T> req) {

        if (Utilities.isNetworkAvailable()) {
            addToRequestQueue(req, TAG);
        } else {
            new Handler(Looper.getMainLooper()).post(runnableErrorPost);
        }

        return true;
    }

    /**
     * Only queues that already exist are cancelled, so this call never builds a queue.
     */
    public void cancelPendingRequests(Object tag) {
        if (_requestQueueHttp != null) {
            _requestQueueHttp.cancelAll(tag);
        }

        if (_requestQueueHttps != null) {
            _requestQueueHttps.cancelAll(tag);
        }
    }

    /**
     * Image requests always use the plain queue whatever the URL scheme, and they share one
     * LruBitmapCache for as long as this instance lives.
     */
    public ImageLoader getImageLoader() {

        if (mImageLoader == null) {
            mImageLoader = new ImageLoader(getKnowCallerRequestQueue(false), new LruBitmapCache());
        }
        return this.mImageLoader;
    }

    /**
     * Logs the no-network string resource and notifies no request listener.
     */
    private Runnable runnableErrorPost = new Runnable() {

        @Override
        public void run() {
            Logger.error(App.getInstance()
                    .getApplicationContext()
                    .getResources()
                    .getString(R.string.no_network_available_text));
        }
    };

}
