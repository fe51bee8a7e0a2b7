/*
 * Delinks a social community and then deletes that community's contacts from the synced-contacts
 * store. If the provider has no basic session, execute first opens one and delinks from the token
 * callback; otherwise it delinks at once. On a successful delink, each stored contact of the
 * social type is deleted and reported to the listener one id at a time, followed by a null
 * completion.
 */
package com.norlenia.request;

import com.norlenia.socials.BaseCommunity;
import com.norlenia.socials.UserSocialProfile;
import com.norlenia.storage.SynchedContactsDao;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Delink a social community and remove its sync'ed contacts
 */
public class UnsyncSocialContactsRequest extends Request {
    /**
     * Social type of the contacts to unsync
     */
    private String mSocialType = null;

    /**
     * Community provider to delink
     */
    private BaseCommunity mBaseProvider = null;

    public UnsyncSocialContactsRequest(String socialType, BaseCommunity baseProvider,
                                       RequestListener<?> requestListener) {
        super(requestListener);
        this.mSocialType = socialType;
        this.mBaseProvider = baseProvider;
    }

    @Override
    public void execute() {
        if (mBaseProvider != null
                && !mBaseProvider.isSessionOpened(BaseCommunity.SessionStateType.STATE_BASIC)) {
            // The delink runs only from onLoadComplete. If the session fails to open, onLoadError
            // does nothing and the listener is never called.
            mBaseProvider.openCommunitySession(new BaseCommunity.AccessTokenListener() {

                @Override
                public void onLoadError() {
                    // No implementation
                }

                @Override
                public void onLoadComplete(String accessToken) {
                    delinkAfterSessionOpened(mBaseProvider, mSocialType);
                }
            }, BaseCommunity.SessionStateType.STATE_BASIC);
        } else {
            // Also reached when mBaseProvider is null, in which case delinkAfterSessionOpened does
            // nothing and no callback fires.
            delinkAfterSessionOpened(mBaseProvider, mSocialType);
        }
    }

    private void delinkAfterSessionOpened(BaseCommunity baseProvider, String socialType) {
        if (baseProvider != null) {
            boolean isDelinked = false;
            isDelinked = baseProvider.delinkCommunity();
            if (isDelinked) {
                removeFromSocialSyncDB(socialType);
            } else {
                if (listener != null) {
                    // A failed delink leaves the stored contacts untouched and reports a null
                    // error.
                    listener.onResponseError(null);
                }
            }
        }
    }

    /**
     * For removing the Social accounts from the DB.
     *
     * @param socialType
     */
    protected void removeFromSocialSyncDB(String socialType) {
        SynchedContactsDao synchedContactsDao = new SynchedContactsDao();
        Map<String, UserSocialProfile> socialContacts = synchedContactsDao.getSynchedContactsForSocialType(socialType);
        Set<String> keySet = socialContacts.keySet();
        Iterator<String> iterator = keySet.iterator();
        while (iterator.hasNext()) {
            String contactId = iterator.next();
            synchedContactsDao.delete(contactId);
            if (listener != null) {
                listener.onRequestComplete(contactId);
            }
        }
        if (listener != null) {
            // Null marks the end. Since per-contact calls carry a contact id, the listener must
            // treat a null result as completion.
            listener.onRequestComplete(null);
        }
    }
}
