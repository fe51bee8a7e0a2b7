/*
 * Stand-in for the Google+ buffer of loaded people (play-services-plus, not served). No people
 * can be loaded, so it is always empty.
 */
package com.google.android.gms.plus.model.people;

public final class PersonBuffer {

    public int getCount() {
        return 0;
    }

    public Person get(int index) {
        throw new IndexOutOfBoundsException("Index: " + index + ", Size: 0");
    }

    public void close() {
    }
}
