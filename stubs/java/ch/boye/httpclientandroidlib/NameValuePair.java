/*
 * Stand-in for httpclientandroidlib's NameValuePair (not served): the same interface of the
 * served Apache HttpCore, under this package name.
 */
package ch.boye.httpclientandroidlib;

public interface NameValuePair extends org.apache.http.NameValuePair {
}
