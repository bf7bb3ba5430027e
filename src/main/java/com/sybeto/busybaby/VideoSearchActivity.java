/*
 * Lets the user search YouTube for embeddable videos and shows the hits in a vertical list.
 * onCreate builds the list and adapter, then waits for a submitted query. searchYouTube runs the
 * Data API call on a background task that tags each request with the app's package name and
 * certificate hash. Back on the main thread, the response is copied into the app's own result
 * model, time-stamped and handed to the adapter. The progress bar is shown on submit and hidden
 * once the task returns.
 */
package com.sybeto.busybaby;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.SearchListResponse;
import com.google.api.services.youtube.model.SearchResult;
import com.google.common.io.BaseEncoding;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.sybeto.busybaby.data.YouTubeApiKey;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class VideoSearchActivity extends AppCompatActivity {
    /** Setting naming the YouTube Data API's root URL. */
    public static final String PREF_YOUTUBE_ROOT_URL = "youTubeRootUrl";
    VideoRecyclerAdapter mVideoRecyclerAdapter;
    ProgressBar mProgressBar;
    SearchView mSearchView;
    /**
     * Holds only the most recent search; each new submit replaces the reference, so onDestroy
     * cancels just that one.
     */
    AsyncTask<Context, Void, List<SearchResult>> mSearchTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_search);

        mProgressBar = findViewById(R.id.progressBar);
        mProgressBar.setVisibility(View.GONE);

        // Search YouTube when a query of at least three characters is submitted
        mSearchView = findViewById(R.id.searchView);
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            public boolean onQueryTextSubmit(String query) {
                // A query of one or two characters, for example "ab", is ignored: no spinner is
                // shown and no request is made. "abc" starts a search.
                if (query != null && query.length() >= 3) {
                    mProgressBar.setVisibility(View.VISIBLE);
                    mProgressBar.setIndeterminate(true);
                    searchYouTube(query);
                }
                // Returning true marks the submit as handled even when the query was too short.
                return true;
            }

            public boolean onQueryTextChange(String query) {
                return false;
            }
        });

        //Initiate contents
        initializeContent();
    }

    private void searchYouTube(String query) {
        // contexts[0] is this activity, passed in through execute(this) at the end of the method.
        mSearchTask = new AsyncTask<Context, Void, List<SearchResult>>(){
            YouTube youtubeService = null;

            @Override
            protected List<SearchResult> doInBackground(Context... contexts) {
                youtubeService = new YouTube.Builder(new NetHttpTransport(), JacksonFactory.getDefaultInstance(),
                        new HttpRequestInitializer() {
                            // Runs for every outgoing request, so the package name and certificate
                            // hash are worked out again for each call.
                            public void initialize(HttpRequest request) throws IOException {
                                String packageName = contexts[0].getPackageName();
                                String sha1 = getSHA1(packageName);
                                request.getHeaders().set("X-Android-Package", packageName);
                                request.getHeaders().set("X-Android-Cert", sha1);
                            }
                        }).setApplicationName("BusyBaby")
                        .setRootUrl(PreferenceManager.getDefaultSharedPreferences(contexts[0])
                                .getString(PREF_YOUTUBE_ROOT_URL, YouTube.DEFAULT_ROOT_URL))
                        .build();

                try {

                    // "snippet" selects which part of each result the API returns.
                    YouTube.Search.List search = youtubeService.search().list("snippet");

                    search.setKey(YouTubeApiKey.API_KEY);
                    search.setType("video");
                    search.setVideoEmbeddable("true");

                    // Set safe search
                    search.setSafeSearch("strict");

                    // Queries
                    search.setQ(query);

                    int MAX_RESULTS = 30;
                    // The API takes a long, so the int is widened; at most 30 results come back in
                    // a single response.
                    search.setMaxResults((long) MAX_RESULTS);

                    // Call the API.
                    SearchListResponse searchResponse = search.execute();
                    return searchResponse.getItems();

                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Reached only after an IOException; onPostExecute then logs "0" items and leaves
                // the list as it was.
                return null;
            }

            protected void onPostExecute(List<SearchResult> result) {
                Log.d("BusyBaby", "Response: " + (result == null ? "0" : result.size()) + " items");

                // Hide progress bar
                mProgressBar.setIndeterminate(false);
                mProgressBar.setVisibility(View.GONE);

                if (result != null && result.size() > 0) {
                    Gson gson = new GsonBuilder().setPrettyPrinting().create();

                    // Convert result to JSON and reconvert
                    String resultJson = gson.toJson(result, new TypeToken<ArrayList<SearchResult>>(){}.getType());
                    // Gson writes the API objects out as JSON and reads that JSON back into the
                    // app's own SearchResult model, matching fields by their JSON names.
                    List<com.sybeto.busybaby.models.SearchResult> searchItems = gson.fromJson(resultJson, new TypeToken<ArrayList<com.sybeto.busybaby.models.SearchResult>>(){}.getType());

                    // Quick null check
                    if (searchItems != null) {
                        Log.d("BusyBaby", "Size captured : " + searchItems.size());
                    }

                    // Set timestamp fetched
                    long fetchedTimeStamp = System.currentTimeMillis();
                    for (com.sybeto.busybaby.models.SearchResult item : searchItems) {
                        item.fetchedDate = fetchedTimeStamp;
                    }

                    // Update recycler view with new contents
                    mVideoRecyclerAdapter.changeVideoList(searchItems);
                }
            }
        }.execute(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A search still running no longer updates this screen once it is gone.
        if (mSearchTask != null) {
            mSearchTask.cancel(true);
        }
    }

    /**
     * Finds the package's signatures and hashes the first certificate's bytes with SHA-1. It
     * returns the 20-byte digest as 40 uppercase hex characters. It returns null when there are no
     * signatures, the package is not found, or SHA-1 is unavailable.
     */
    private String getSHA1(String packageName) {
        // Get SHA-1 fingerprint
        try {
            PackageInfo info = getApplicationContext().getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            Signature[] signatures = info.signatures;

            if (signatures.length > 0) {
                Signature signature = signatures[0];

                byte[] cert = signature.toByteArray();
                MessageDigest md = MessageDigest.getInstance("SHA-1");

                md.update(cert);

                byte[] digest = md.digest();

                return BaseEncoding.base16().encode(digest);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The adapter starts with a null list and must exist before any search result arrives, because
     * onPostExecute calls changeVideoList on it.
     */
    private void initializeContent() {

        //set recycler view
        RecyclerView recyclerView = findViewById(R.id.recycler_search_videos);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        mVideoRecyclerAdapter = new VideoRecyclerAdapter(this, null);
        recyclerView.setAdapter(mVideoRecyclerAdapter);
    }
}
