package com.sybeto;

/**
 * The store's app-page addresses; callers append the package name.
 */
public class OpenStore {

    public String GetMarketString() {
        return "market://details?id=";
    }

    public String GetWebString() {
        return "https://play.google.com/store/apps/details?id=";
    }
}
