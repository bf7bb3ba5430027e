/*
 * Binds a list of songs to rows that show each name and an enabled switch, with a slide animation
 * whose direction follows scrolling. Flipping the switch writes the flag straight into the song,
 * and tapping a user song's name opens SongEditActivity in edit mode at that song's DataManager
 * index. Through the DeletingAdapter interface a swiped row is removed; user songs get an undo
 * snackbar, while other songs are put back at once with a message. The list is held by reference,
 * so deletions and undos change the caller's list too.
 */
package com.sybeto.busybaby;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.sybeto.busybaby.data.DataManager;
import com.sybeto.busybaby.data.DeletingAdapter;
import com.sybeto.busybaby.models.Song;

import java.util.List;

public class SongRecyclerAdapter extends RecyclerView.Adapter<SongRecyclerAdapter.ViewHolder> implements DeletingAdapter {
    private final Context mContext;
    private final LayoutInflater mLayoutInflater;
    private List<Song> mAdapterSongs;
    /**
     * Position of the last bound row. It starts at -1 so the first rows bound animate up from the
     * bottom.
     */
    private int lastPosition = -1;

    /**
     * A single slot, so a second deletion before undo overwrites the first one and only the latest
     * can be restored.
     */
    private Song mRecentlyDeletedItem;
    private int mRecentlyDeletedItemPosition;

    public SongRecyclerAdapter(Context context, List<Song> songs) {
        mContext = context;
        // The list is stored, not copied; deleteItem and undoDelete modify the caller's list
        // directly.
        mAdapterSongs = songs;
        mLayoutInflater = LayoutInflater.from(mContext);
    }

    public void changeSongList(List<Song> songs) {
        mAdapterSongs = songs;
        // Redraws every row, since the new list may differ in any position.
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = mLayoutInflater.inflate(R.layout.item_song_list, parent, false);

        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.mTextName.setText(mAdapterSongs.get(position).getName());
        holder.mSwitchEnabled.setChecked(mAdapterSongs.get(position).getEnabled());
        // The holder keeps the bound song so its click listeners act on whatever song the row
        // currently shows.
        holder.mSong = mAdapterSongs.get(position);

        setAnimation(holder.itemView, position);
    }

    private void setAnimation(View viewToAnimate, int position) {
        int animationId;

        // A higher position than the last bind means scrolling down. After binding row 5, binding
        // row 6 slides up from the bottom, while binding row 2 slides down from the top.
        if(position > lastPosition) {
            animationId = R.anim.up_from_bottom;
        }
        else {
            animationId = R.anim.down_from_top;
        }

        Animation animation = AnimationUtils.loadAnimation(mContext, animationId);
        viewToAnimate.startAnimation(animation);
        lastPosition = position;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return (null == mAdapterSongs) ? 0 : mAdapterSongs.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView mTextName;
        public final SwitchCompat mSwitchEnabled;
        public Song mSong;

        public ViewHolder(View view) {
            super(view);
            mTextName = view.findViewById(R.id.text_name);
            mSwitchEnabled = view.findViewById(R.id.switch_enabled);

            mSwitchEnabled.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // isChecked is read after the click, so the song receives the switch's new
                    // state.
                    mSong.setEnabled(mSwitchEnabled.isChecked());
                    Log.d("BusyBaby", "Attempting to set " + mSong.getName() + " to " + mSwitchEnabled.isChecked());
                }
            });

            mTextName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only user songs open the editor; taps on other songs do nothing.
                    if(mSong.getUser()) {
                        Intent intent = new Intent(mContext, SongEditActivity.class);
                        intent.putExtra(SongEditActivity.EXTRA_MODE, SongEditActivity.EDIT_MODE);
                        DataManager dataManager = DataManager.getInstance();

                        // The index comes from DataManager, not from the adapter position, and the
                        // editor opens only when the song is found there (index 0 or above).
                        int index = dataManager.getIndex(mSong);
                        intent.putExtra(SongEditActivity.EXTRA_SONG_INDEX, index);
                        if(index >= 0) {
                            mContext.startActivity(intent);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void deleteItem(int position) {
        // Whether it is a user song is read before the removal below.
        boolean userSong = mAdapterSongs.get(position).getUser();
        mRecentlyDeletedItem = mAdapterSongs.get(position);
        mRecentlyDeletedItemPosition = position;
        mAdapterSongs.remove(position);
        notifyItemRemoved(position);

        if(userSong) {
            showUndoSnackbar();
        }
        else {
            showCantDeleteSnackbar();
            // Non-user songs are removed and reinserted at once, so the row animates out and back
            // in while the message explains why.
            undoDelete();
        }
    }

    private void showCantDeleteSnackbar() {
        // The context is cast to Activity to find the coordinator layout, so the adapter must be
        // built with an Activity whose layout contains that view.
        Snackbar snackbar = Snackbar.make(((Activity)mContext).findViewById(R.id.coordinator_layout),
                R.string.snack_bar_cant_delete, Snackbar.LENGTH_SHORT);
        snackbar.show();
    }

    private void showUndoSnackbar() {
        Snackbar snackbar = Snackbar.make(((Activity)mContext).findViewById(R.id.coordinator_layout),
                R.string.snack_bar_song_deleted, Snackbar.LENGTH_LONG);
        snackbar.setAction(R.string.undo, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                undoDelete();
            }
        });
        snackbar.show();
    }

    private void undoDelete() {
        // Reinserts the saved song at the position it was removed from.
        mAdapterSongs.add(mRecentlyDeletedItemPosition, mRecentlyDeletedItem);
        notifyItemInserted(mRecentlyDeletedItemPosition);
    }

    @Override
    public Context getContext() {
        return mContext;
    }
}
