/*
 * Immutable event describing one article view, built with the nested Builder. Each builder method
 * stores one field and returns the builder for chaining, and build copies every field into a new
 * event. Fields never set stay null, and one builder can build several events, each a snapshot of
 * its fields at that moment.
 */
package com.ixtazo.twipe_sdk.exposed.model.analytics;

/**
 * An article shown in the reader, with the publication, page and subscription it was shown in.
 */
public final class ArticleViewEvent {

    /**
     * Public final fields that listeners read directly; all are strings and any of them may be
     * null.
     */
    public final String date;
    public final String editionName;
    public final String regionToken;
    public final String publicationTitleFormat;
    public final String publicationType;
    public final String subscriptionReference;
    public final String pageReference;
    public final String articleTitle;
    public final String articleReference;
    public final String publicationSection;

    /**
     * Private, so events come only from Builder.build; it copies all ten fields, so later builder
     * changes do not reach the event.
     */
    private ArticleViewEvent(Builder builder) {
        date = builder.date;
        editionName = builder.editionName;
        regionToken = builder.regionToken;
        publicationTitleFormat = builder.publicationTitleFormat;
        publicationType = builder.publicationType;
        subscriptionReference = builder.subscriptionReference;
        pageReference = builder.pageReference;
        articleTitle = builder.articleTitle;
        articleReference = builder.articleReference;
        publicationSection = builder.publicationSection;
    }

    /**
     * Mutable and not reset by build; setting a field twice keeps the last value.
     */
    public static final class Builder {
        private String date;
        private String editionName;
        private String regionToken;
        private String publicationTitleFormat;
        private String publicationType;
        private String subscriptionReference;
        private String pageReference;
        private String articleTitle;
        private String articleReference;
        private String publicationSection;

        public Builder date(String date) {
            this.date = date;
            return this;
        }

        public Builder editionName(String editionName) {
            this.editionName = editionName;
            return this;
        }

        public Builder regionToken(String regionToken) {
            this.regionToken = regionToken;
            return this;
        }

        public Builder publicationTitleFormat(String publicationTitleFormat) {
            this.publicationTitleFormat = publicationTitleFormat;
            return this;
        }

        public Builder publicationType(String publicationType) {
            this.publicationType = publicationType;
            return this;
        }

        public Builder subscriptionReference(String subscriptionReference) {
            this.subscriptionReference = subscriptionReference;
            return this;
        }

        public Builder pageReference(String pageReference) {
            this.pageReference = pageReference;
            return this;
        }

        public Builder articleTitle(String articleTitle) {
            this.articleTitle = articleTitle;
            return this;
        }

        public Builder articleReference(String articleReference) {
            this.articleReference = articleReference;
            return this;
        }

        public Builder publicationSection(String publicationSection) {
            this.publicationSection = publicationSection;
            return this;
        }

        /**
         * For example, new Builder().articleTitle("Rates hold").build() gives an event whose
         * articleTitle is Rates hold and whose other nine fields are null.
         */
        public ArticleViewEvent build() {
            return new ArticleViewEvent(this);
        }
    }
}
