/*
 * Lets a RecyclerView list delete rows by swiping them left or right, and paints a red strip with
 * a delete icon behind the row while it slides. Either constructor keeps the adapter as a
 * DeletingAdapter and loads the icon through that adapter's context. onChildDraw repaints the
 * strip and icon on every frame of the swipe, and onSwiped passes the row's adapter position to
 * deleteItem. Dragging rows to reorder them is switched off.
 */
package com.sybeto.busybaby.data;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.sybeto.busybaby.R;
import com.sybeto.busybaby.SongRecyclerAdapter;
import com.sybeto.busybaby.VideoRecyclerAdapter;

public class SwipeToDeleteCallback extends ItemTouchHelper.SimpleCallback {

    private DeletingAdapter mAdapter;
    private final ColorDrawable background;
    private Drawable icon;

    public SwipeToDeleteCallback(SongRecyclerAdapter adapter) {
        // Drag flags of 0 turn off reordering, and both horizontal directions count as a swipe.
        super(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
        mAdapter = adapter;
        icon = ContextCompat.getDrawable(adapter.getContext(),
                R.drawable.ic_menu_delete);
        background = new ColorDrawable(Color.RED);
    }

    public SwipeToDeleteCallback(VideoRecyclerAdapter adapter) {
        super(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
        mAdapter = adapter;
        icon = ContextCompat.getDrawable(adapter.getContext(),
                R.drawable.ic_menu_delete);
        background = new ColorDrawable(Color.RED);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView,
                          RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Moves are never accepted, so no row can be dragged to a new place.
        return false;
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView,
                            RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // The superclass moves the row by dX; the strip and icon are then painted into the space
        // the row uncovers.
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState,
                isCurrentlyActive);
        View itemView = viewHolder.itemView;
        int backgroundCornerOffset = 20; //so background is behind the rounded corners of itemView

        // The gap above the icon is reused as its gap from the row's side edge. For example, a 120
        // px row with a 48 px icon gives a margin of 36, so the icon sits 36 px in from the top
        // and from the side.
        int iconMargin = (itemView.getHeight() - icon.getIntrinsicHeight()) / 2;
        int iconTop = itemView.getTop()
                + (itemView.getHeight() - icon.getIntrinsicHeight()) / 2;
        int iconBottom = iconTop + icon.getIntrinsicHeight();

        // A positive dX is a swipe to the right, so the icon goes at the left edge and the strip
        // grows from the left by dX plus the corner offset.
        if (dX > 0) {
            int iconRight = itemView.getLeft() + iconMargin + icon.getIntrinsicWidth();
            int iconLeft = itemView.getLeft() + iconMargin;
            icon.setBounds(iconLeft, iconTop, iconRight, iconBottom);

            background.setBounds(itemView.getLeft(), itemView.getTop(),
                    itemView.getLeft() + ((int) dX) + backgroundCornerOffset,
                    itemView.getBottom());
        } else if (dX < 0) {
            // For a swipe to the left, the icon and the strip mirror the right-swipe case from the
            // row's right edge.
            int iconLeft = itemView.getRight() - iconMargin
                    - icon.getIntrinsicWidth();
            int iconRight = itemView.getRight() - iconMargin;
            icon.setBounds(iconLeft, iconTop, iconRight, iconBottom);

            background.setBounds(itemView.getRight() + ((int) dX)
                            - backgroundCornerOffset, itemView.getTop(),
                    itemView.getRight(), itemView.getBottom());
        } else {
            // With no offset the strip is given zero size, so no red is painted.
            background.setBounds(0, 0, 0, 0);
        }

        background.draw(c);
        icon.draw(c);
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
        // The position is read when the swipe finishes, which is the row's current place in the
        // adapter.
        int position = viewHolder.getAdapterPosition();
        mAdapter.deleteItem(position);
    }
}
