// Stand-in for Firebase App Indexing's Indexable and Indexable.Builder.
package com.google.firebase.appindexing;

public class Indexable {
    private final String name;
    private final String url;
    private final String description;
    private final String image;

    private Indexable(Builder b) {
        name = b.name;
        url = b.url;
        description = b.description;
        image = b.image;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getDescription() {
        return description;
    }

    public String getImage() {
        return image;
    }

    public static class Builder {
        private String name;
        private String url;
        private String description;
        private String image;

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder setImage(String image) {
            this.image = image;
            return this;
        }

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        /**
         * Builds even with no name or URL set; the real builder rejects an Indexable that lacks
         * either one.
         */
        public Indexable build() {
            return new Indexable(this);
        }
    }
}
