/*
 * Declares a final class with no fields or methods.
 */
package com.norlenia.services;

public final class TelephonyInfo {
}
