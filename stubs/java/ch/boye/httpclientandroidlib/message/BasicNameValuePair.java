/*
 * Stand-in for httpclientandroidlib's BasicNameValuePair (not served): the served Apache HttpCore
 * pair, under this package name.
 */
package ch.boye.httpclientandroidlib.message;

import ch.boye.httpclientandroidlib.NameValuePair;

public class BasicNameValuePair extends org.apache.http.message.BasicNameValuePair implements NameValuePair {

    public BasicNameValuePair(String name, String value) {
        super(name, value);
    }
}
