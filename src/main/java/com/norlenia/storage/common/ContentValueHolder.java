package com.norlenia.storage.common;

import android.content.ContentValues;

/**
 * Holds Content Values.
 */
public abstract class ContentValueHolder {

    /**
     * Gets the contentvalues.
     *
     * @return the contentvalues
     */
    public abstract ContentValues getContentvalues();

}
