package com.norlenia.model;

import java.util.List;

/**
 * Gson form of one page of the Graph reply for /me/taggable_friends:
 * {data:[{id, name, picture:{data:{url, is_silhouette}}}]}.
 */
public class TaggableFriendsWrapper {

    private List<TaggableFriend> data;

    public List<TaggableFriend> getData() {
        return data;
    }
}
