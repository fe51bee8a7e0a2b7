package com.norlenia.controller.reader;

import com.norlenia.controller.DataRequest;
import com.norlenia.controller.IRequestChain;
import com.norlenia.model.AvatarModel;
import com.norlenia.model.ContactModel;

/**
 * All Readers of the data extend this class to perform specific
 * functionality as needed to READ the data.
 */
public abstract class RequestDataReader<T> {


    /**
     * Abstract method to implement. Inturn, this executes the specific
     * functionality Please see those implementing methods for more info.
     *
     * @param taskParam
     * @param chain
     * @param data
     */
    public abstract void execute(T taskParam, IRequestChain chain,
                                 DataRequest<?> data);

    /**
     * Decides if the next in chain of responsibility needs to be invoked or
     * not.
     *
     * @param data
     * @param chain
     */
    protected void processResult(DataRequest<?> data, IRequestChain chain) {

        // Judged on what the current execute just stored, not on any earlier link's value.
        boolean searchNext = shouldSearchNext(data.getData());

        // With no next link the chain simply stops, even when more searching is wanted.
        if (chain != null && searchNext) {
            chain.processRequest(data);
        }
    }

    /**
     * This can be overridden for involved validations to check if the data
     * requested has been found.
     *
     * @param data
     * @return
     */
    protected boolean shouldSearchNext(Object data) {

        // Rules: null continues. ContactModel continues only with used timestamp 0. AvatarModel
        // continues only without a bitmap. Any other type continues.
        boolean searchNext = true;

        if (data == null) {
            searchNext = true;
        } else if (data instanceof ContactModel) {
            ContactModel phonecontact = (ContactModel) data;
            searchNext = phonecontact.getUsedTimeStamp() == 0 ? true : false;
        } else if (data instanceof AvatarModel) {
            AvatarModel avatar = (AvatarModel) data;
            searchNext = avatar.getBitmap() != null ? false : true;
        }

        return searchNext;
    }

}
