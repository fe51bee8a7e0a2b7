/*
 * Describes a blocked number, its display form and two sync flags, and converts them into
 * ContentValues for a storage row. A new instance starts with empty strings, pending upload set
 * and pending delete cleared, so an unsaved entry counts as waiting for upload.
 */
package com.norlenia.model;

import android.content.ContentValues;

import com.norlenia.storage.common.ContentValueHolder;

public class BlockedContactModel extends ContentValueHolder{
  private String display_phone_number = "";
	private String blocked_phone_number = "";
	/**
	 * True by default, so a freshly built entry is treated as not yet uploaded until a caller
	 * clears the flag.
	 */
	private boolean pending_upload = true;
	private boolean pending_delete = false;

	public String getBlocked_phone_number() {
		return blocked_phone_number;
	}

	public void setBlocked_phone_number(String blockdedPhoneNumber) {
		this.blocked_phone_number = blockdedPhoneNumber;
	}

	public boolean isPending_upload() {
		return pending_upload;
	}

	public void setPending_upload(boolean pending_upload) {
		this.pending_upload = pending_upload;
	}

	public boolean isPending_delete() {
		return pending_delete;
	}

	public void setPending_delete(boolean pending_delete) {
		this.pending_delete = pending_delete;
	}

	public String getDisplay_phone_number() {
    return display_phone_number;
  }

  public void setDisplay_phone_number(String display_phone_number) {
    this.display_phone_number = display_phone_number;
  }

  @Override
  public ContentValues getContentvalues() {
    ContentValues cv = new ContentValues();

    cv.put("blocked_phone_number", blocked_phone_number);
    cv.put("display_phone_number", display_phone_number);
    // The booleans are stored as integers: true becomes 1 and false becomes 0, so code reading the
    // row must compare against those numbers.
    cv.put("pending_upload", pending_upload ? 1 : 0);
    cv.put("pending_delete", pending_delete ? 1 : 0);

    return cv;
  }
}
