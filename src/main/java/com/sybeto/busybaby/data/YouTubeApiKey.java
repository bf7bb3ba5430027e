package com.sybeto.busybaby.data;

public class YouTubeApiKey {
    // !!!
    // Youtube API key must come from a secure location
    // !!!
    public static final String API_KEY = "YOUR_YOUTUBE_API_KEY";
}
