/*
 * Shows DataManager's saved search results as a list with enable switches, deletes a row on swipe
 * through SwipeToDeleteCallback, and opens VideoSearchActivity from the add button. onResume
 * rebinds the adapter to DataManager's list, and onPause writes that list to file and rebuilds the
 * shuffled play order.
 */
package com.sybeto.busybaby;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sybeto.busybaby.data.DataManager;
import com.sybeto.busybaby.data.SwipeToDeleteCallback;

import java.util.ArrayList;

/**
 * Lists the saved videos with their enable switches; swipe deletes, the add button opens the
 * search. Changes are saved when the screen is left.
 */
public class VideoListActivity extends AppCompatActivity {
    private VideoRecyclerAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_list);
        // Creates the list on first use so the adapter is given a list rather than null; an
        // existing list is kept as it is.
        if (DataManager.getInstance().getYouTubeSearchResultList() == null) {
            DataManager.getInstance().setYouTubeSearchResultList(new ArrayList<>());
        }

        RecyclerView recyclerView = findViewById(R.id.recycler_videos);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new VideoRecyclerAdapter(this, DataManager.getInstance().getYouTubeSearchResultList());
        recyclerView.setAdapter(mAdapter);
        new ItemTouchHelper(new SwipeToDeleteCallback(mAdapter)).attachToRecyclerView(recyclerView);

        findViewById(R.id.fab_add_video).setOnClickListener(v ->
                startActivity(new Intent(this, VideoSearchActivity.class)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebinds on every return, since the search screen opened by the add button may have
        // changed DataManager's list.
        mAdapter.changeVideoList(DataManager.getInstance().getYouTubeSearchResultList());
    }

    @Override
    protected void onPause() {
        super.onPause();
        DataManager dataManager = DataManager.getInstance();
        // The write comes first, then the play order is rebuilt and shuffled; both run whenever
        // this screen is covered or left.
        dataManager.writeVideosToFile(this);
        dataManager.buildAndShuffleVideoList();
    }
}
