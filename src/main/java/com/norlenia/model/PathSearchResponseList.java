/*
 * Holds a list of paths, each path itself a list of contacts, plus a long count named other_paths.
 * There are no setters, and the list is null until assigned.
 */
package com.norlenia.model;

import java.util.List;

public class PathSearchResponseList
{
    private long other_paths;
    private List<List<NameSearchContactModel>> paths;

    public long getOther_paths() {
        return other_paths;
    }

    public List<List<NameSearchContactModel>> getPaths() {
        return paths;
    }
}
