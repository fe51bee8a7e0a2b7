package com.norlenia.ui.common.recyclerviewfastscroller;

import android.content.Context;
import android.util.AttributeSet;

import xyz.danoz.recyclerviewfastscroller.sectionindicator.title.SectionTitleIndicator;

/**
 * The bubble beside the fast scroller's handle. The scroller hands it the section of the row
 * under the handle, taken from the adapter's SectionIndexer (the phonebook's first letters), and
 * it shows that section as text. The library's SectionTitleIndicator is abstract, so layouts name
 * this class.
 */
public class StringSectionTitleIndicator extends SectionTitleIndicator<Object> {

    public StringSectionTitleIndicator(Context context) {
        super(context);
    }

    public StringSectionTitleIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StringSectionTitleIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setSection(Object section) {
        setTitleText(String.valueOf(section));
    }
}
