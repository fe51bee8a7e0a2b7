/*
 * Declares an empty public class with no fields or methods.
 */
package com.norlenia.android.receivers;

public class SmsReceiverTest {

}
