package com.sybeto.busybaby.models;

/**
 * The app's copy of a YouTube search result, under the API's JSON names, plus whether it is
 * played and when it was fetched.
 */
public class SearchResult {
    ResourceId id;
    Snippet snippet;
    public boolean enabled;
    public long fetchedDate;

    public ResourceId getId() {
        return id;
    }

    public Snippet getSnippet() {
        return snippet;
    }

    public static class ResourceId {
        String kind;
        String videoId;

        public String getVideoId() {
            return videoId;
        }
    }

    public static class Snippet {
        String title;
        String description;

        public String getTitle() {
            return title;
        }
    }
}
