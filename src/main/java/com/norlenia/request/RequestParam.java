/*
 * Describes one lookup: a phone number, a type from the constants below, a listener, an optional
 * photo id and a priority. The Builder takes the three required values and defaults priority to
 * NORMAL and photo id to zero. Type and listener can still be changed after build through setters;
 * number, photo id and priority are fixed at construction.
 */
package com.norlenia.request;

import com.norlenia.request.Request.Priority;

public class RequestParam {
    /** Details lookup from phonebook/db/network*/
    public static final int REQUEST_DETAIL_PB_DB_NWK = 1;

    public static final int REQUEST_DETAIL_PB_DB_NWK_FULL = 2;

    /** Details lookup from db/network*/
    public static final int REQUEST_DETAIL_DB_NWK = 3;

    public static final int REQUEST_DETAIL_DB_NWK_FULL = 4;

    public static final int REQUEST_THUMBNAIL = 6;

    /**
     * The FULL variant here has the lower value, 5 against 6, the reverse of the detail pairs
     * where the FULL variant is one higher.
     */
    public static final int REQUEST_THUMBNAIL_FULL = 5;

    /**
     * As with thumbnails, the FULL variant takes the lower value, 7 against 8.
     */
    public static final int REQUEST_AVATAR_FULL  = 7;

    public static final int REQUEST_AVATAR  = 8;

    public static final int REQUEST_CONTACT_CARD = 9;

    /** Save image request */
    public static final int REQUEST_HOODLE_SAVE_IMAGE = 10;

    public static final int REQUEST_BRANDING_IMAGE = 11;

    public static final int REQUEST_BACKUP_CALLLOG = 12;

    public static final int REQUEST_CLEAR_CALLLOG_FULL = 13;

    public static final int REQUEST_NAME_SEARCH_PB_NWK = 14;

    public static final int REQUEST_NAME_SEARCH_PB_NWK_FULL = 15;

    /**
     * Holds whatever the Builder was given, null included.
     */
    private String mPhoneNumber = null;
    private long mPhotoId = 0;
    private int mRequestType = 0;
    private RequestListener<?> mListener = null;
    private Priority mPriority = Priority.NORMAL;


    public static class Builder{
        private String phoneNumber;
        private RequestListener<?> listener;
        private int requestType;
        private long photoId;
        private Priority priority = Priority.NORMAL;

        public Builder(String phoneNumber , int requestType , RequestListener<?> listener){
            this.phoneNumber = phoneNumber;
            this.listener = listener;
            this.requestType = requestType;
        }

        /**
         * Both setters return the builder so calls can be chained before build.
         */
        public Builder setPhotoId(long photoId) {
            this.photoId = photoId;
            return this;
        }

        public Builder setPriority(Priority priority) {
            this.priority = priority;
            return this;
        }

        public RequestParam build(){
            return new RequestParam(this);
        }
    }

    /**
     * Copies each Builder field once, so changes made to the Builder afterwards do not reach an
     * already built RequestParam.
     */
    public RequestParam(Builder builder){
        mRequestType = builder.requestType;
        mPhotoId = builder.photoId;
        mPhoneNumber = builder.phoneNumber;
        mListener = builder.listener;
        mPriority = builder.priority;
    }

    public Priority getPriority(){
        return mPriority;
    }

    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    public int getRequestType(){
        return  mRequestType;
    }

    public void setRequestType(int requestType){
        mRequestType = requestType;
    }

    public RequestListener<?> getListener() {
        return mListener;
    }

    public void setListener(RequestListener<?> listener) {
        this.mListener = listener;
    }

    public long getPhotoId() {
        return mPhotoId;
    }


}
