/*
 * Contract for list adapters that remove an item by position and expose their Context.
 */
package com.sybeto.busybaby.data;

import android.content.Context;

public interface DeletingAdapter {
    void deleteItem (int position);

    Context getContext();
}
