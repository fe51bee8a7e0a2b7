/*
 * Declares an empty class with no fields or methods.
 */
package com.norlenia.services.block;

public class BlockedContactResponse {

}
