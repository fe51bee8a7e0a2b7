package com.norlenia.model;

import android.graphics.Bitmap;

import com.norlenia.App;
import com.norlenia.storage.phonebook.PhonebookQueryHandler;

/**
 * Contact details and avatar arrive separately. A save is possible only once both have been
 * received.
 */
public class SaveContactModel
{
	private ContactModel mContact = null;
	private Bitmap mContactAvatar = null;
	private boolean mIsSavePending = false;
	private boolean mIsAvatarReceived = false;
	private boolean mIsDetailReceived = false;

	/**
	 * Basic constructor
	 */
	public SaveContactModel(){

	}

	public void setContact(ContactModel contact){
		mIsDetailReceived = true;
		mContact = contact;
	}

	public void setContactAvatar(Bitmap contactAvatar){
		mIsAvatarReceived = true;
		mContactAvatar = contactAvatar;
	}

	public void markSavePending(boolean isPending){
		mIsSavePending = isPending;
	}

	/**
	 * Lets a caller mark the avatar as received without one, so the save proceeds with a null
	 * avatar.
	 */
	public void setAvatarReceived(boolean isReceived){
		mIsAvatarReceived = isReceived;
	}

	/**
	 * For async communication, The contact details and its picture are received at different instants.
	 * This function checks if both the contact Avatar and Details are now available and save can be performed.
	 */
	public boolean canPerformSave()
	{
		return (mIsAvatarReceived && mIsDetailReceived );
	}

	public boolean isMarkedForSave(){
		return mIsSavePending;
	}

	/**
	 * Inserts the contact into the phonebook on the UI thread
	 */
	public void saveContact()
	{
		App.getInstance().runOnUiThread(new Runnable(){
			public void run(){
				if(mContact != null){
					// A null contact skips the insert with no signal.
					PhonebookQueryHandler.newInstanceSync().insertContact(mContact, mContactAvatar);
				}
			}
		});

		// Cleared as soon as the runnable is posted, before the insert runs.
		mIsSavePending = false;
	}
}
