/*
 * Loads a contact's avatar or thumbnail. execute queues a local lookup through the processor
 * chain, and the inherited listener passes its result on and may call requestDataOnNetwork.
 * Online, a GET for the image is built with an If-Modified-Since header taken from the local
 * model's timestamp. Offline, or when a download fails with a response other than 404, the caller
 * gets the old model and the strategy is queued as pending. A downloaded bitmap is set on the
 * model, handed to the caller and stored on a background thread, where a full avatar also produces
 * a scaled thumbnail.
 */
package com.norlenia.request.strategy;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.norlenia.App;
import com.norlenia.controller.ThreadsExecutor;
import com.norlenia.model.AvatarModel;
import com.norlenia.model.User;
import com.norlenia.request.ContactAvatarRequest;
import com.norlenia.request.RequestParam;
import com.norlenia.services.AppRequestQueue;
import com.norlenia.services.avatar.AvatarDownloadService;
import com.norlenia.storage.avatar.AvatarDaoImpl;
import com.norlenia.ui.detail.DetailController;
import com.norlenia.utils.Utilities;

import java.io.ByteArrayOutputStream;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class AvatarRequestStrategy extends RequestStrategy {
    
    /**
     * Both listener fields are assigned by prepareResponseListeners on each network attempt and
     * then read by the download builder; both close over the same AvatarModel.
     */
    private Response.Listener<Bitmap> mSuccessListener = null;

    private Response.ErrorListener mErrorListener = null;

    public AvatarRequestStrategy(RequestParam requestParam, boolean checkFullPath) {
        super(requestParam, checkFullPath);
    }

    @Override
    public void execute() {
        ContactAvatarRequest request = new ContactAvatarRequest(mRequestParam.getPhoneNumber(), 0L, mRequestListener,
                getProcessor());
        ThreadsExecutor.getInstance().addToQueue(request);
    }

    @Override
    public void requestDataOnNetwork(final Object oldData) {
        // oldData is whatever the local step produced: an AvatarModel, null, or an error object
        // passed on by onResponseError.
        if (Utilities.isNetworkAvailable()) {
            AvatarDownloadService avatarDownloadService = prepareAvatarDownloadRequest(oldData);
            AppRequestQueue.getInstance().addToRequestQueue(avatarDownloadService);
        } else {
            // Offline, the caller still gets the local result, and the request is kept for a later
            // retry if its priority allows.
            notifyToListener(oldData);
            addToPendingQueue();
        }
    }

    private AvatarDownloadService prepareAvatarDownloadRequest(final Object oldData) {
        final StringBuilder builder = new StringBuilder();
        // Example: number +15550100 with REQUEST_THUMBNAIL gives /avatars/15550100?thumbnail=true;
        // any other type gets no query.
        builder.append("/avatars/").append(Utilities.removePlusFromPhoneNo(mRequestParam.getPhoneNumber()));
        if (mRequestParam.getRequestType() == RequestParam.REQUEST_THUMBNAIL) {
            builder.append("?").append("thumbnail=true");
        }

        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Authorization", User.getInstance().getToken());
        if (Utilities.getCurrentAuthType() == 2) {
            headers.put("authType", "1");
        }
        headers.put("User-Agent", App.getInstance().getUserAgent());
        
        // Null when there is no local AvatarModel or its timestamp is 0, so a first download sends
        // no conditional header.
        final String lastModifiedTime = getLastModified(oldData);
        if (!Utilities.isEmpty(lastModifiedTime)) {
            headers.put("If-Modified-Since", lastModifiedTime);
        }
        
        // Must run before the builder below, which reads the two listener fields this call
        // assigns.
        prepareResponseListeners(oldData);
        final int avatarSize = Utilities.getAvatarSize(mRequestParam.getRequestType());
        return new AvatarDownloadService.Builder(builder.toString())
                .setListener(mSuccessListener).setMethod(Request.Method.GET).setErrorListener(mErrorListener).setHeaders(headers)
                .setMaxHeight(avatarSize).setMaxWidth(avatarSize).build();
    }

    private void prepareResponseListeners(final Object oldData) {
        final AvatarModel avatarModel = getAvatarModel(oldData);

        mSuccessListener = new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap bitmap) {
                // With no bitmap, the network step sends the caller nothing further.
                if (bitmap == null || !(bitmap instanceof Bitmap)) {
                    return;
                }
                avatarModel.setBitmap(bitmap);
                notifyToListener(avatarModel);
                saveAvatarToHolaaDataBase(bitmap);
            }
        };

        mErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onAvatarRequestFailed(error, avatarModel);
            }
        };
    }

    private void onAvatarRequestFailed(VolleyError error, AvatarModel oldAvatar) {
        notifyToListener(oldAvatar);
        // Without a response at all, or on a 404, nothing is retried; any other status queues the
        // request as pending.
        NetworkResponse response = error.networkResponse;
        if (response != null && response.statusCode != 404) {
            addToPendingQueue();
        }
    }

    private AvatarModel getAvatarModel(Object data) {
        AvatarModel avatarModel;
        // Null, an error object or any other data gets a fresh model, so the listeners always have
        // one to fill; the phone number is set in both cases.
        if (data != null && (data instanceof AvatarModel)) {
            avatarModel = (AvatarModel) data;
        } else {
            avatarModel = new AvatarModel();
        }
        avatarModel.setPhoneNumber(mRequestParam.getPhoneNumber());
        return avatarModel;
    }

    private void saveAvatarToHolaaDataBase(final Bitmap avatarBitmap) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Re-encoded as JPEG at quality 100; the key is the number without its plus sign,
                // the same form used in the request path.
                avatarBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                byte[] data = baos.toByteArray();
                new AvatarDaoImpl().saveAvatar(Utilities.removePlusFromPhoneNo(mRequestParam.getPhoneNumber()), data,
                        mRequestParam.getRequestType());
                // a full avatar also refreshes the stored thumbnail
                if (mRequestParam.getRequestType() == RequestParam.REQUEST_AVATAR) {
                    updateAvatarThumbnail(data);
                }
            }
        }).start();
    }

    private String getLastModified(Object data) {
        if (data != null && (data instanceof AvatarModel)) {
            long lastModifiedTs = ((AvatarModel) data).getTimestamp();
            if (lastModifiedTs != 0) {
                // The pattern and GMT zone give the HTTP date form; Locale.US keeps day and month
                // names in English whatever the device locale.
                SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
                dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                return dateFormat.format(new Timestamp(lastModifiedTs));
            }
        }
        return null;
    }

    private void updateAvatarThumbnail(byte[] data) {
        final int avatarSize = Utilities.getAvatarSize(RequestParam.REQUEST_THUMBNAIL);

        BitmapFactory.Options bmpOptions = new BitmapFactory.Options();
        // This first decode only fills outWidth and outHeight, without allocating pixels.
        bmpOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, bmpOptions);

        int width = bmpOptions.outWidth;
        int height = bmpOptions.outHeight;
        int scaleFactor = 1;

        // largest power-of-two sample size that keeps both halves above the thumbnail size
        if (height > avatarSize || width > avatarSize) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            // Example with a thumbnail size of 100 and an 800x600 image: halves are 400 and 300;
            // factor 2 gives 200 and 150, factor 4 gives 100 and 75, and 100 is not above 100, so
            // decoding uses 4 and yields 200x150.
            while ((halfHeight / scaleFactor) > avatarSize && (halfWidth / scaleFactor) > avatarSize) {
                scaleFactor *= 2;
            }
        }

        bmpOptions.inJustDecodeBounds = false;
        bmpOptions.inSampleSize = scaleFactor;
        bmpOptions.inPurgeable = true;
        Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length, bmpOptions);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] imageData = baos.toByteArray();

        new AvatarDaoImpl().saveAvatar(Utilities.removePlusFromPhoneNo(mRequestParam.getPhoneNumber()), imageData,
                RequestParam.REQUEST_THUMBNAIL);

        if (App.getInstance().getApplicationMode() == App.AppMode.MODE_FULL) {
            // Only in full app mode is the cached thumbnail dropped, so the next display reads the
            // new one from the store.
            DetailController.getInstance().removeOldAvatarThumbnailFromCache(mRequestParam.getPhoneNumber());
        }
    }
}
