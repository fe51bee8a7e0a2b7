/*
 * Stand-in for the Google+ buffer of loaded people (play-services-plus, not served): the people
 * the stand-in PeopleApi loaded (none unless a person is signed in).
 */
package com.google.android.gms.plus.model.people;

import java.util.ArrayList;
import java.util.List;

public final class PersonBuffer {

    private final List<Person> people;

    public PersonBuffer(List<Person> people) {
        this.people = new ArrayList<>(people);
    }

    public int getCount() {
        return people.size();
    }

    public Person get(int index) {
        return people.get(index);
    }

    public void close() {
    }
}
