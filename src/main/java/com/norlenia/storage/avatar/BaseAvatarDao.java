package com.norlenia.storage.avatar;

import com.norlenia.model.AvatarModel;

/**
 * <h1>BaseAvatarDao</h1>
 * <p>
 * BaseAvatarDao is the interface for avatar implementations like {@link AvatarDaoImpl}.
 * {@link #getAvatar(String, int)} to get the avatar
 * {@link #saveAvatar(String, byte[], int)} to save the avatar
 */
public interface BaseAvatarDao {

    /**
     * Returns the avatar of the contact.
     *
     * @param phoneNo does avatar fetch based on phone number
     * @return Returns the avatar of the contact.
     */
    AvatarModel getAvatar(String phoneNo, int format);

    /**
     * This method is responsible for avatar data insertion in persistent storage identified by implementation of this interface.
     * @param phoneNo
     * @param imageBytes
     */
    void saveAvatar(String phoneNo, byte[] imageBytes, int format);

}
