/*
 * Answers email and country requests from platform state as one link in a request chain, storing
 * each result on the request and handing it to the next link when the result is empty. The email
 * lookup always yields null, so email requests are always passed on when a next link exists. The
 * country comes from the default locale's country code, which can be empty for a language-only
 * locale, and an empty code is forwarded too.
 */
package com.norlenia.controller.user.processor;

import android.content.Context;

import com.norlenia.App;
import com.norlenia.controller.DataRequest;
import com.norlenia.controller.IRequestChain;
import com.norlenia.services.token.TokenService;
import com.norlenia.utils.Utilities;

import java.util.Locale;

public class UserPlatformProcessor implements IRequestChain
{
    private IRequestChain mNextInChain;
    private Context mContext = null;

    public UserPlatformProcessor()
    {
        mContext = App.getInstance().getApplicationContext();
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
            case EMAIL_ADDRESS_REQUEST:
                result = getEmailAddress();
                request.setData(result);
                if( mNextInChain != null && Utilities.isEmpty(result) )
                    mNextInChain.processRequest(request);
                break;

            case COUNTRY_CODE_REQUEST:
                result = getLocaleCountry();
                request.setData(result);
                if( mNextInChain != null && Utilities.isEmpty(result) )
                    mNextInChain.processRequest(request);
                break;
        }
    }

    private String getEmailAddress()
    {
        TokenService tokenService = new TokenService(null);

        return null;
    }

    /**
     * Get the country for which the current DEFAULT LOCALE is set.
     * Mostly set by user himself on the device.
     * @return a 2 digit string describing the country.
     */
    private String getLocaleCountry()
    {
        Locale locale;
        String locale_country = null;
        // Reads the default locale at call time, so a change to the device locale is picked up on
        // the next request.
        locale = Locale.getDefault();

        if(locale != null)
            locale_country = locale.getCountry();

        return locale_country;
    }
}
