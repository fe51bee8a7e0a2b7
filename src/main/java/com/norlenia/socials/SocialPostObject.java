/*
 * Carries the content of one social post: text fields, a link, a picture URL, an event type, an
 * optional Bitmap and a list of user ids to tag. The nested Builder's constructor requires name
 * and description, and its chained setters fill the rest. build() hands the builder to the private
 * constructor, which reads each field once. The tag list is kept as the same list object, so later
 * changes to it show through. getIdsToString and getIds turn that list into a joined string or an
 * array, and both return null when there are no tags.
 */
package com.norlenia.socials;

import android.graphics.Bitmap;

import com.norlenia.logger.Logger;

import java.util.ArrayList;

public class SocialPostObject {
    private final String name;
    private final String description;
    private final String message;
    private final String link;
    private final String pictureUrl;
    private final String caption;
    private final int eventType;
    private final Bitmap source;
    private ArrayList<String> idsToTag;

    /**
     * Private, so instances come only from Builder.build(); optional fields that were never set
     * arrive as null, or as 0 for eventType.
     */
    private SocialPostObject(Builder builder) {
        this.name = builder.name;
        this.description = builder.description;
        this.message = builder.message;
        this.link = builder.link;
        this.pictureUrl = builder.pictureUrl;
        this.caption = builder.caption;
        this.eventType = builder.eventType;
        this.source = builder.source;
        this.idsToTag = builder.idsToTag;

    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getMessage() {
        return message;
    }

    public String getLink() {
        return link;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public String getCaption() {
        return caption;
    }

    public int getEventType() {
        return eventType;
    }

    public Bitmap getSource() {
        return source;
    }

    /**
     * Returns the held list itself rather than a copy, so callers can change the tagged ids of
     * this post; may be null.
     */
    public ArrayList<String> getIdsToTag() {
        return idsToTag;
    }

    /**
     * Wraps each id in a quoted object and joins them with commas, e.g. ids a and b give
     * {'tag_uid':'a'},{'tag_uid':'b'} with no outer brackets; a null or empty list gives null, not
     * an empty string.
     */
    public String getIdsToString() {
        if (null != idsToTag && idsToTag.size() > 0) {
            int num = idsToTag.size();
            StringBuilder tags = new StringBuilder();
            for (int i = 0; i < num; i++) {
                tags.append("{'tag_uid':'");
                tags.append(idsToTag.get(i));
                tags.append("'}");
                // The comma goes only between entries, so the last entry has none.
                if (i < (num - 1))
                    tags.append(",");
            }
            Logger.info("FB tag ids::" + tags.toString());
            return tags.toString();
        }
        return null;
    }

    /**
     * Copies the ids into a new array in list order, e.g. [a, b]; returns null, not an empty
     * array, when there are no tags.
     */
    public String[] getIds() {
        if (null != idsToTag && idsToTag.size() > 0) {

            String[] idsArray = new String[idsToTag.size()];
            int num = idsToTag.size();
            for (int i = 0; i < num; i++) {
                idsArray[i] = idsToTag.get(i);
            }
            return idsArray;
        }
        return null;
    }

    public static class Builder {
        private final String name;
        private final String description;
        private String message;
        private String link;
        private String pictureUrl;
        private String caption;
        private int eventType;
        private ArrayList<String> idsToTag;
        private Bitmap source;

        /**
         * Name and description are the only values required up front; every other setter returns
         * this for chaining and may be skipped.
         */
        public Builder(String name, String description) {
            this.name = name;
            this.description = description;
        }

        public Builder message(String message) {
            this.message = message;
            return this;
        }

        public Builder link(String link) {
            this.link = link;
            return this;
        }

        public Builder pictureUrl(String pictureUrl) {
            this.pictureUrl = pictureUrl;
            return this;
        }

        public Builder caption(String caption) {
            this.caption = caption;
            return this;
        }

        public Builder eventType(int eventTyp) {
            this.eventType = eventTyp;
            return this;
        }

        public Builder tags(ArrayList<String> idsToTag) {
            this.idsToTag = idsToTag;
            return this;
        }

        public Builder source(Bitmap source) {
            this.source = source;
            return this;
        }

        public SocialPostObject build() {
            return new SocialPostObject(this);
        }
    }
}
