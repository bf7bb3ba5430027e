/*
 * Holds one piano key's touch rectangle and note name, plus flags for its ready and pressed state.
 */
package com.sybeto.busybaby.models;

import android.graphics.RectF;

public class Key {
    public RectF rect;
    public String note;
    public boolean ready;
    public boolean down;

    public Key(RectF rect, String note) {
        ready = true;
        this.rect = rect;
        this.note = note;
    }
}
