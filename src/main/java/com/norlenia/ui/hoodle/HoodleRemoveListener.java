/*
 * Declares no methods, so implementing it adds no behaviour or obligations.
 */
package com.norlenia.ui.hoodle;

public interface HoodleRemoveListener {

}
