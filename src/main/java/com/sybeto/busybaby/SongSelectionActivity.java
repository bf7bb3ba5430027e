/*
 * Shows DataManager's songs in a RecyclerView, where a swipe goes through SwipeToDeleteCallback to
 * the adapter and the add button opens SongEditActivity; on each return the list is rebound, and
 * on each pause the songs are written out and the enabled list is rebuilt.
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

/**
 * Lists every song with its enable switch; swipe deletes, the add button opens the editor. Changes
 * are saved when the screen is left.
 */
public class SongSelectionActivity extends AppCompatActivity {
    private SongRecyclerAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_song_list);

        RecyclerView recyclerView = findViewById(R.id.recycler_songs);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new SongRecyclerAdapter(this, DataManager.getInstance().getSongs());
        recyclerView.setAdapter(mAdapter);
        new ItemTouchHelper(new SwipeToDeleteCallback(mAdapter)).attachToRecyclerView(recyclerView);

        findViewById(R.id.fab_add_song).setOnClickListener(v ->
                startActivity(new Intent(this, SongEditActivity.class)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on first show and on every return, including after the editor that the add button
        // opened, so the adapter shows the list DataManager holds now.
        mAdapter.changeSongList(DataManager.getInstance().getSongs());
    }

    @Override
    protected void onPause() {
        super.onPause();
        DataManager dataManager = DataManager.getInstance();
        // onPause also runs when the editor covers this screen, so the songs are saved before
        // editing starts; the enabled list is rebuilt only after the write.
        dataManager.writeSongsToFile(this);
        dataManager.updateEnabledSongList();
    }
}
