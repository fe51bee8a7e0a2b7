package com.norlenia.model;

/**
 * One entry of TaggableFriendsWrapper's data. The field names follow the Graph reply so Gson can
 * read them.
 */
public class TaggableFriend {

    private String id;

    private String name;

    private Picture picture;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Picture getPicture() {
        return picture;
    }

    /**
     * The "picture" object, which wraps its details in "data".
     */
    public static class Picture {

        private PictureData data;

        public PictureData getData() {
            return data;
        }
    }

    public static class PictureData {

        private String url;

        /**
         * True when the friend has no photo and Facebook serves its default outline.
         */
        private boolean is_silhouette;

        public String getUrl() {
            return url;
        }

        public boolean isIs_sillhouette() {
            return is_silhouette;
        }
    }
}
