/*
 * Loads the provider branding image and hands it as a Bitmap to a caller-supplied listener.
 * getBrandingImage first resolves the image URL: a URL stored in AppPreferences is reused for six
 * hours, otherwise getImageUrl asks the branding endpoint with a request that blocks for up to 30
 * seconds. The image id comes from the URL's file name. A reused URL looks up a stored bitmap by
 * that id; otherwise the image is downloaded through AvatarDownloadService, whose success listener
 * delivers the bitmap and stores a JPEG copy on a background thread. The listener and both
 * response listeners are instance fields replaced on each call.
 */
package com.norlenia.services.branding;

import android.graphics.Bitmap;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.norlenia.App;
import com.norlenia.logger.Logger;
import com.norlenia.model.AvatarModel;
import com.norlenia.request.RequestParam;
import com.norlenia.services.AppRequestQueue;
import com.norlenia.services.AppService;
import com.norlenia.services.AppServiceError;
import com.norlenia.services.avatar.AvatarDownloadService;
import com.norlenia.services.request.StringRequest;
import com.norlenia.storage.AppPreferences;
import com.norlenia.storage.avatar.AvatarDaoImpl;
import com.norlenia.utils.Utilities;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Service class to fetch branding details
 *
 */
public class ProviderBrandingService extends AppService {

    public interface BradingImageListener {

        public void brandingImageReceived(
                Bitmap bitmap);

        public void brandingImageRequestFailed(AppServiceError error);

    }

    /**
     * Pieces of the query string built in getImageUrl.
     */
    private final String QUERY_STRING = "?";
    private final String EQUAL_STRING = "=";
    private final String AMPERSAND_STRING = "&";
    private final String IMAGE_TYPE_QUERY = "res";
    private final String REDIRECT_TYPE_QUERY = "redirect";

    private String TAG = ProviderBrandingService.class.getSimpleName();

    private BradingImageListener _listener;

    private void setBrandingDetailReqListener(BradingImageListener listener) {
        _listener = listener;
    }

    @Override
    public void requestFailed(AppServiceError error) {
        if (_listener != null) {
            _listener.brandingImageRequestFailed(error);
        }
    }

    @Override
    public void requestSucceeded(Object object) {
        Bitmap bitmap = (Bitmap) object;
        if (_listener != null) {
            if (bitmap == null) {
                _listener.brandingImageRequestFailed(null);
            } else {
                _listener.brandingImageReceived(bitmap);
            }
        }
    }

    /**
     * Asks the branding endpoint for the image URL with "<branding url>?res=<screen
     * density>&redirect=false", e.g. "?res=xhdpi&redirect=false" when the density string is xhdpi.
     * Returns the response body, or null when the queue refuses the request or the 30-second wait
     * times out, is interrupted or ends in an error. Since it blocks, it should not run on the
     * thread Volley delivers on.
     */
    private Object getImageUrl() {

        String screenDensity = Utilities.getScreenDensity();
        String url = App.getInstance().getBrandingUrl();
        RequestFuture<String> future = RequestFuture.newFuture();
        StringRequest request = new StringRequest.Builder(url,
                new StringBuilder().append(QUERY_STRING)
                        .append(IMAGE_TYPE_QUERY).append(EQUAL_STRING)
                        .append(screenDensity).append(AMPERSAND_STRING)
                        .append(REDIRECT_TYPE_QUERY).append(EQUAL_STRING)
                        .append("false").toString()).setMethod(Request.Method.GET)
                .setStringListener(future).setErrorListener(future)
                .setRequestType("string").build();

        if (!AppRequestQueue.getInstance().addToRequestQueue(
                request)) {
            return null;
        }

        try {
            return future.get(30, TimeUnit.SECONDS); // this will block
        } catch (TimeoutException e) {
            Logger.debug(TAG,
                    "No branding detail found for:" + e.getMessage());
        } catch (InterruptedException e) {
            Logger.debug(TAG,
                    "No branding detail found for:" + e.getMessage());
        } catch (ExecutionException e) {
            Logger.debug(TAG,
                    "No branding detail found for:" + e.getMessage());
        }
        return null;
    }

    /*
     * Get the url from the backend and checks whether its previously fetched if
     * not initiate a new direct url for image
     */
    public void getBrandingImage(BradingImageListener listener) {
        setBrandingDetailReqListener(listener);
        String imageUrl;
        AvatarModel model = null;
        boolean fetchImage = true;
        //check if the img Url avaialble in preference
        imageUrl = AppPreferences.getString("branding_fetch_url");
        // 1000 * 60 * 60 * 6 is 21,600,000 ms, six hours; a missing URL or an older fetch time
        // triggers a fresh lookup.
        if ((imageUrl == null) || (System.currentTimeMillis() - AppPreferences.getLong("branding_fetch_time") > (1000 * 60 * 60 * 6))) {
            // getImageUrl returns either the response String or null, and either passes this cast;
            // null ends in the failure branch below.
            imageUrl = (String) getImageUrl();
            fetchImage = true;
        } else {
            fetchImage = false;
        }
        if (!Utilities.isEmpty(imageUrl)) {
            String imageId = null;
            try {
                // Derives the id from the file name: ".../brand/logo_42.png" gives "logo_42.png"
                // and then "logo_42". A name without '.' makes substring(0, -1) throw, leaving
                // imageId null, and a name starting with '.' gives an empty id; both end in
                // requestFailed.
                int startindex = imageUrl.lastIndexOf('/');
                String fileName = imageUrl.substring(startindex + 1);
                int dotIndex = fileName.indexOf('.');
                imageId = fileName.substring(0, dotIndex);
            } catch (IndexOutOfBoundsException ex) {
                Logger.error(TAG + ex.getMessage());
            }
            if (!Utilities.isEmpty(imageId)) {
                // Time and URL are written only when a fresh URL was fetched, so reusing the stored
                // URL does not restart the 6-hour window.
                if (fetchImage) {
                    AppPreferences.putLong("branding_fetch_time", System.currentTimeMillis());
                    AppPreferences.putString("branding_fetch_url", imageUrl);
                }
                // The stored bitmap is consulted only when the URL was reused; a freshly fetched
                // URL always triggers a download.
                if (!fetchImage)
                    model = new AvatarDaoImpl().getAvatar(imageId,
                            RequestParam.REQUEST_BRANDING_IMAGE);
                // A reused URL with no stored bitmap for its id also falls back to downloading.
                if (model != null && model.getBitmap() != null) {
                    requestSucceeded(model.getBitmap());
                } else {
                    AvatarDownloadService avatarRequest = prepareAvatarDownloadRequest(imageUrl, imageId);
                    AppRequestQueue
                            .getInstance().addToRequestQueue(
                            avatarRequest);
                }
            } else {
                requestFailed(null);
            }
        } else {
            requestFailed(null);
        }

    }

    private AvatarDownloadService prepareAvatarDownloadRequest(String url,
                                                               String imageId) {
        // Must run first because the builder below reads mSuccessListener and mErrorListener,
        // which are null until this sets them.
        prepareResponseListeners(imageId);

        return new AvatarDownloadService.Builder(
                url, "").setListener(mSuccessListener)
                .setMethod(Request.Method.GET).setErrorListener(mErrorListener).build();
    }

    private Response.Listener<Bitmap> mSuccessListener = null;
    private Response.ErrorListener mErrorListener = null;

    private void prepareResponseListeners(final String imageId) {
        mSuccessListener = new Response.Listener<Bitmap>() {

            @Override
            public void onResponse(Bitmap avatarBitmap) {
                // A null bitmap notifies nobody, so the listener hears nothing for that request; a
                // non-null bitmap is delivered before it is saved.
                if (avatarBitmap != null && avatarBitmap instanceof Bitmap) {
                    requestSucceeded(avatarBitmap);
                    /* Save the avatar to the holaa database. */
                    saveAvatarToHolaaDataBase(imageId, avatarBitmap);

                }

            }
        };
        mErrorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // An error is passed on only if it is an AppServiceError; any other VolleyError is
                // reported as a null error.
                if (volleyError instanceof AppServiceError) {
                    requestFailed((AppServiceError) volleyError);
                } else {
                    requestFailed(null);
                }
            }
        };
    }

    protected void saveAvatarToHolaaDataBase(final String imageId,
                                             final Bitmap avatarBitmap) {

        /*
         * Compressing and saving run on a separate thread.
         */

        new Thread(new Runnable() {

            @Override
            public void run() {
                // Compression at JPEG quality 100 and the database write both run on this new
                // thread, so the caller's thread is not held up.
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                avatarBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                byte[] bitmapData = stream.toByteArray();
                new AvatarDaoImpl().saveAvatar(imageId, bitmapData,
                        RequestParam.REQUEST_BRANDING_IMAGE);

            }
        }).start();

    }


}
