/*
 * Answers user-detail requests from the device owner's contacts profile as one link in a chain of
 * processors. For each request type it reads one value, stores it on the request, and passes the
 * request to the next link only when that value is empty. Phone, email and name lookups all go
 * through getProfileData, which reads the first column of the first matching row; first and last
 * names are split out of the profile display name. The picture request instead loads the profile
 * photo, scales it and stores it as the avatar on the shared User instance. Below API level 14
 * nothing is read and nothing is forwarded.
 */
package com.norlenia.controller.user.processor;

import android.annotation.TargetApi;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Profile;

import com.norlenia.App;
import com.norlenia.controller.DataRequest;
import com.norlenia.controller.IRequestChain;
import com.norlenia.logger.Logger;
import com.norlenia.model.User;
import com.norlenia.utils.NameParseHelper;
import com.norlenia.utils.Utilities;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

public class UserDBProcessor implements IRequestChain
{
	private IRequestChain mNextInChain;

	@Override
	public void processRequest(DataRequest<?> request)
	{
		int requestType = request.getRequestType();

		// On devices older than Ice Cream Sandwich the request returns untouched and is not passed
		// on, so later links never see it.
		if (canNotProcessRequest())
		{
			return;
		}

		switch (requestType)
		{
		case PHONE_NUMBER_REQUEST:
			String phoneNumber = Utilities.formatPhoneNumber(getPhoneNumber());
			request.setData(phoneNumber);
			// Data is set before the hand-off, so a later link only replaces it when this one
			// found nothing, as judged by Utilities.isEmpty.
			if (mNextInChain != null && Utilities.isEmpty(phoneNumber))
				mNextInChain.processRequest(request);
			break;

		case EMAIL_ADDRESS_REQUEST:
			String emailAddress = getEmailAddress();
			request.setData(emailAddress);
			if (mNextInChain != null && Utilities.isEmpty(emailAddress))
				mNextInChain.processRequest(request);
			break;

		case FIRST_NAME_REQUEST:
			// The profile is queried and parsed again for each name request, so first-name and
			// last-name requests each cost their own query.
			String displayName = getUserDisplayName();
			NameParseHelper nameParseHelper = new NameParseHelper();
			nameParseHelper.parseName(displayName);
			String firstName = nameParseHelper.getFirstName();
			request.setData(firstName);
			if (mNextInChain != null && Utilities.isEmpty(firstName))
				mNextInChain.processRequest(request);
			break;

		case LAST_NAME_REQUEST:
			displayName = getUserDisplayName();
			nameParseHelper = new NameParseHelper();
			nameParseHelper.parseName(displayName);
			String lastName = nameParseHelper.getLastName();
			request.setData(lastName);
			if (mNextInChain != null && Utilities.isEmpty(lastName))
				mNextInChain.processRequest(request);
			break;

		case PROFILE_PICTURE_REQUEST:
			// updateUserProfilePicture always returns null, so the request data becomes null and
			// is forwarded whenever a next link exists; the picture itself reaches the app only
			// through the User avatar.
			String photoUri = updateUserProfilePicture();
			request.setData(photoUri);
			if (mNextInChain != null && Utilities.isEmpty(photoUri))
				mNextInChain.processRequest(request);
			break;
		}
	}

	private boolean canNotProcessRequest()
	{
		int androidVersion = android.os.Build.VERSION.SDK_INT;

		return androidVersion < Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	/**
	 * Get the DISPLAY NAME which is set on the device profile.
	 */
	@SuppressWarnings("deprecation")
	private String getUserDisplayName()
	{
		Uri dataUri = Profile.CONTENT_URI.buildUpon().appendPath(ContactsContract.Contacts.Data.CONTENT_DIRECTORY).build();
		String[] displayName = { Profile.DISPLAY_NAME };

		// With no selection, the display name comes from whichever profile data row the provider
		// returns first.
		return getProfileData(dataUri, displayName, null, null);
	}

	/**
	 * Get the Phone number which is stored in the device profile.
	 */
	@SuppressWarnings("deprecation")
	private String getPhoneNumber()
	{
		Uri dataUri = Profile.CONTENT_URI.buildUpon().appendPath(ContactsContract.Contacts.Data.CONTENT_DIRECTORY).build();

		String[] phoneNumberFields = { Phone.NUMBER, Phone.IS_PRIMARY };
		String mimeType = Phone.CONTENT_ITEM_TYPE;

		// Only column 0, the number, is read, and no sort order is given, so the first phone row
		// returned wins whatever its IS_PRIMARY value.
		return getProfileData(dataUri, phoneNumberFields, "mimetype = ?", new String[] { mimeType });
	}

	/**
	 * Get the EMAIL address which is stored in the device profile.
	 */
	@SuppressWarnings("deprecation")
	private String getEmailAddress()
	{
		Uri dataUri = Profile.CONTENT_URI.buildUpon().appendPath(ContactsContract.Contacts.Data.CONTENT_DIRECTORY).build();

		String[] emailAddressFields = { Email.DATA, Email.IS_PRIMARY };
		String mimeType = Email.CONTENT_ITEM_TYPE;

		return getProfileData(dataUri, emailAddressFields, "mimetype = ?", new String[] { mimeType });
	}

	/**
	 * Returns the first column of the first row as a string; it stays an empty string when the
	 * query yields no cursor or no rows, or throws an SQLException or SecurityException, and may
	 * be null when that column holds null.
	 */
	private String getProfileData(Uri dataUri, String[] requestedFields, String where, String[] whereArgs)
	{
		String profileData = "";
		Cursor cursor = null;

		try
		{
			cursor = App.getInstance().getApplicationContext().getContentResolver().query(dataUri, requestedFields, where, whereArgs, null);

			if (cursor != null)
			{
				if (cursor.moveToFirst())
				{
					profileData = cursor.getString(0);
				}
			}
		}
		catch (SQLException exception)
		{
			Logger.error(exception.getMessage(), exception);
		}
		catch (SecurityException exception)
		{
			Logger.error(exception.getMessage(), exception);
		}
		finally
		{
			if (cursor != null)
			{
				// Closing in finally releases the cursor on every path, including the caught
				// exceptions.
				cursor.close();
			}
		}

		return profileData;
	}

	/**
	 * Get the PROFILE PICTURE which is set on the device and store it as the
	 * avatar of the {@link User} object.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private String updateUserProfilePicture()
	{
		Cursor cursor = null;

		try
		{
			Uri profileDataUri = Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);

			String[] projection = { ContactsContract.CommonDataKinds.Photo.PHOTO_URI };
			cursor = App.getInstance().getApplicationContext().getContentResolver().query(profileDataUri, projection, null, null, null);

			if (cursor != null)
			{
				if (cursor.moveToFirst())
				{
					String photoUri = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Photo.PHOTO_URI));

					// When the profile has no photo URI the current avatar is left as it is.
					if (!Utilities.isEmpty(photoUri))
					{
						User.getInstance().setAvatar(getContactPhotoByUri(Uri.parse(photoUri)));
					}
				}
			}
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		catch (SecurityException e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}

		return null;
	}

	/**
	 * Reads the whole image into memory in 1024-byte chunks, then hands the bytes to
	 * Utilities.createScaledBitmap with bounds of 480 by 480. Returns null when the URI or the
	 * opened stream is null or when any exception is thrown while opening, reading or scaling.
	 */
	private byte[] getContactPhotoByUri(Uri uri)
	{
		int bufferLength = 1024;
		byte[] buffer = new byte[bufferLength];
		byte[] imageBytes = null;

		if (uri != null)
		{
			try
			{
				InputStream inputStream;
				String scheme = uri.getScheme();

				// Web URIs are fetched through URL.openStream; every other scheme, such as content
				// URIs from the provider, goes through the content resolver. A URI without a
				// scheme fails here and ends in the catch, giving null.
				if (scheme.equals("http") || scheme.equals("https"))
					inputStream = new URL(uri.toString()).openStream();
				else
					inputStream = App.getInstance().getContentResolver().openInputStream(uri);

				if (inputStream != null)
				{
					ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

					try
					{
						int bytesReadCount;

						while ((bytesReadCount = inputStream.read(buffer)) != -1)
							byteArrayOutputStream.write(buffer, 0, bytesReadCount);
					}
					finally
					{
						inputStream.close();
					}

					imageBytes = byteArrayOutputStream.toByteArray();

					if (imageBytes != null)
					{
						imageBytes = Utilities.createScaledBitmap(imageBytes, 480, 480);
					}

					inputStream.close();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return imageBytes;
	}

	@Override
	public void setNext(IRequestChain next)
	{
		// Replaces any earlier link; passing null makes this processor the end of the chain.
		mNextInChain = next;
	}
}
