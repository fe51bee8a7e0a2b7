/*
 * Stand-in for httpclientandroidlib's URLEncodedUtils (not served): hands on to the served Apache
 * HttpClient's URLEncodedUtils.
 */
package ch.boye.httpclientandroidlib.client.utils;

import ch.boye.httpclientandroidlib.NameValuePair;

import java.util.List;

public class URLEncodedUtils {

    /**
     * Encodes the pairs as "name=value" in the given charset, joined with '&' in list order.
     */
    public static String format(List<? extends NameValuePair> parameters, String charset) {
        return org.apache.http.client.utils.URLEncodedUtils.format(parameters, charset);
    }
}
