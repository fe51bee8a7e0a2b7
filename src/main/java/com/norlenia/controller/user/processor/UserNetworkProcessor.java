package com.norlenia.controller.user.processor;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.norlenia.App;
import com.norlenia.controller.DataRequest;
import com.norlenia.controller.IRequestChain;
import com.norlenia.utils.Utilities;

/**
 * Answers requests from the telephony service: the phone number comes from the line number, and
 * the country from the network or the SIM.
 */
public class UserNetworkProcessor implements IRequestChain
{
	private IRequestChain mNextInChain;
	private TelephonyManager mTelephonyManager;

	public UserNetworkProcessor()
	{
		mTelephonyManager = null;
		mTelephonyManager = (TelephonyManager) App.getInstance().getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);

	}

	@Override
	public void setNext(IRequestChain requestChain)
	{
		mNextInChain = requestChain;
	}

	@Override
	public void processRequest(DataRequest<?> request)
	{
		int requestType = request.getRequestType();
		String result;

		switch (requestType)
		{
		// As in the other links, a non-empty result ends the chain and an empty one is passed on.
		// Other request types are ignored.
		case PHONE_NUMBER_REQUEST:
			result = Utilities.formatPhoneNumber(getNwkBasedPhoneNumber(request));
			request.setData(result);
			if (mNextInChain != null && Utilities.isEmpty(result))
				mNextInChain.processRequest(request);
			break;

		case COUNTRY_CODE_REQUEST:
			result = getNetworkBasedCountry();
			request.setData(result);
			if (mNextInChain != null && Utilities.isEmpty(result))
				mNextInChain.processRequest(request);
			break;
		}
	}

	private String getNwkBasedPhoneNumber(DataRequest<?> data)
	{
		return mTelephonyManager.getLine1Number();
	}

	/***
	 * Get the country on which device is currently available. Country where
	 * this device is being used. It can be by network sim sources.
	 * 
	 * @return the current country. In a format of 2 digit alphabetic string.
	 */
	private String getNetworkBasedCountry()
	{
		String countryNwkBased = null;
		// The network country is read only on GSM phones; other phone types go straight to the SIM
		// country. An empty network country also falls back to the SIM.
		int phoneType = mTelephonyManager.getPhoneType();

		if (phoneType == TelephonyManager.PHONE_TYPE_GSM)
		{
			countryNwkBased = mTelephonyManager.getNetworkCountryIso();
		}

		if (Utilities.isEmpty(countryNwkBased))
			countryNwkBased = getSimBasedCountry();

		return countryNwkBased;
	}

	/**
	 * Get the CARRIER country from a SIM card. Country where this sim/device is
	 * basically associated.
	 * 
	 * @return the country associated with sim card. Mostly in 2-digit alphabetic
	 *         string ISO
	 */
	private String getSimBasedCountry()
	{
		String sim_country = mTelephonyManager.getSimCountryIso();

		// An empty SIM country becomes null, which the caller's isEmpty check also treats as empty
		// and forwards.
		if (!TextUtils.isEmpty(sim_country))
			return sim_country;

		return null;
	}
}
