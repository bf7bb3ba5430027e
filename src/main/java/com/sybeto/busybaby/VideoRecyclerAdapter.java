/*
 * Binds each SearchResult to a row showing its title and an enable switch. The adapter keeps the
 * list it is given, not a copy, so deleteItem removes from the caller's list; the switch writes
 * its state straight into the bound SearchResult and hands newly enabled results that the saved
 * list lacks to DataManager.addVideo.
 */
package com.sybeto.busybaby;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.sybeto.busybaby.data.DataManager;
import com.sybeto.busybaby.data.DeletingAdapter;
import com.sybeto.busybaby.models.SearchResult;

import java.util.List;

/**
 * Lists videos by title with an enable switch. A search result switched on joins the saved
 * videos.
 */
public class VideoRecyclerAdapter extends RecyclerView.Adapter<VideoRecyclerAdapter.ViewHolder> implements DeletingAdapter {
    private final Context mContext;
    private final LayoutInflater mLayoutInflater;
    private List<SearchResult> mAdapterVideos;

    public VideoRecyclerAdapter(Context context, List<SearchResult> videos) {
        mContext = context;
        mAdapterVideos = videos;
        mLayoutInflater = LayoutInflater.from(mContext);
    }

    /**
     * Replaces the whole list, so every row is rebound rather than one item notified.
     */
    public void changeVideoList(List<SearchResult> videos) {
        mAdapterVideos = videos;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(mLayoutInflater.inflate(R.layout.item_video_list, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.mVideo = mAdapterVideos.get(position);
        holder.mTextTitle.setText(holder.mVideo.getSnippet().getTitle());
        holder.mSwitchEnabled.setChecked(holder.mVideo.enabled);
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows instead of failing.
        return (null == mAdapterVideos) ? 0 : mAdapterVideos.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView mTextTitle;
        public final SwitchCompat mSwitchEnabled;
        public SearchResult mVideo;

        public ViewHolder(View view) {
            super(view);
            mTextTitle = view.findViewById(R.id.text_title);
            mSwitchEnabled = view.findViewById(R.id.switch_video_enabled);
            // Set once per holder and reading mVideo at click time, so a recycled row always acts
            // on the video bound to it last.
            mSwitchEnabled.setOnClickListener(v -> {
                mVideo.enabled = mSwitchEnabled.isChecked();
                DataManager dataManager = DataManager.getInstance();
                // Switching off only clears the flag. Switching on adds the result when there is
                // no saved list yet or the list lacks it; contains compares by identity here,
                // since SearchResult has no equals of its own, so the same object is never added
                // twice.
                if (mVideo.enabled && (dataManager.getYouTubeSearchResultList() == null
                        || !dataManager.getYouTubeSearchResultList().contains(mVideo))) {
                    dataManager.addVideo(mVideo);
                }
            });
        }
    }

    @Override
    public void deleteItem(int position) {
        mAdapterVideos.remove(position);
        notifyItemRemoved(position);
    }

    @Override
    public Context getContext() {
        return mContext;
    }
}
