package com.norlenia.model;

/**
 * A name-search or path-search hit. Gson fills it from the server reply. level is the distance
 * from the user in the network of phonebooks; phonebook matches are given level 1.
 */
public class NameSearchContactModel extends ContactModel {

    private int level;

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }
}
