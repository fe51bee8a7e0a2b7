/*
 * Declares an empty class with no fields or methods.
 */
package com.norlenia.storage;

public class StorageController {
}
