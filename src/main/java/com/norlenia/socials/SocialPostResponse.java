/*
 * Carries one flag, fixed at construction, telling whether a social post succeeded.
 */
package com.norlenia.socials;

public class SocialPostResponse {
    boolean mIsSucess;

    public SocialPostResponse(boolean isSuccess) {
        mIsSucess = isSuccess;
    }

    public boolean isPostSucess() {
        return mIsSucess;
    }
}
