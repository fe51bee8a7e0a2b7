/*
 * Callbacks for a hoodle type being removed from or added back to the cards.
 */
package com.norlenia.hoodle;

public interface HoodleCardActionListener {

    public void onHoodleRemoved(byte hoodleType);
    public void onHoodleAdded(byte hoodleType);
}
