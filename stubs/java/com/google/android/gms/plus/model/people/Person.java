/*
 * Stand-in for a Google+ profile (play-services-plus, not served): the members the app reads.
 */
package com.google.android.gms.plus.model.people;

public interface Person {

    String getId();

    String getDisplayName();

    Image getImage();

    interface Image {

        String getUrl();
    }
}
