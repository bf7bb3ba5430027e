/*
 * Robolectric tests of the video features: searching for and picking videos, the saved-video list,
 * starting the player for unpaid and paid users, the subscribe flow, and dropping old saved
 * results. Saved videos are seeded into videos.json through the video helper, each with a fetch
 * time. The tests check both the screens and DataManager, often after relaunchMain, to show what
 * was saved.
 */
package com.sybeto.busybaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.sybeto.busybaby.data.DataManager;
import com.sybeto.busybaby.models.SearchResult;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VideosTest extends AppTestBase {
    /**
     * One day in milliseconds is 86,400,000. The long literal keeps products such as 30 * DAY,
     * about 2.6 billion, from overflowing int.
     */
    private static final long DAY = 24 * 3600_000L;

    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        // Rows are read up to the adapter's count, so titles checks what the adapter holds, in
        // order.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            titles.add(((TextView) row(list, i).findViewById(R.id.text_title)).getText().toString());
        }
        return titles;
    }

    /** Two saved videos, both enabled, fetched today. */
    private void writeTwoVideos() throws Exception {
        // Both videos share the current time, so neither is old enough to be dropped on load.
        long now = System.currentTimeMillis();
        writeFile("videos.json", "[" + video("sbBathTime1", "Bath Time Song", true, now) + ","
                + video("sbAbcSong01", "The ABC Song for Toddlers", true, now) + "]");
    }

    @Test
    public void searchListsMatchesAndSwitchedOnResultsAreSaved() throws Exception {
        VideoListActivity list = (VideoListActivity) openFromDrawer(launchMain(), R.id.nav_videos);
        list.findViewById(R.id.fab_add_video).performClick();
        VideoSearchActivity search = (VideoSearchActivity) follow(list);
        SearchView searchView = search.findViewById(R.id.searchView);
        RecyclerView results = search.findViewById(R.id.recycler_search_videos);

        // A two-letter query gives no results and "farm" gives two. A query with no matches leaves
        // the last two results in place, with the progress bar hidden.
        searchView.setQuery("fa", true);
        idle();
        assertEquals(0, results.getAdapter().getItemCount());
        searchView.setQuery("farm", true);
        idle();
        assertEquals(Arrays.asList("Old MacDonald Had a Farm - Animal Sounds", "Farm Animals for Babies"), titles(results));
        searchView.setQuery("no such video", true);
        idle();
        assertEquals(View.GONE, search.findViewById(R.id.progressBar).getVisibility());
        assertEquals(2, results.getAdapter().getItemCount());

        // Both results are switched on and shown in the saved list on return. After a relaunch
        // both load enabled, with a fetch time within the last day, and both give a video id.
        row(results, 0).findViewById(R.id.switch_video_enabled).performClick();
        row(results, 1).findViewById(R.id.switch_video_enabled).performClick();
        assertTrue(pressBack(search, list));
        RecyclerView saved = list.findViewById(R.id.recycler_videos);
        assertEquals(Arrays.asList("Old MacDonald Had a Farm - Animal Sounds", "Farm Animals for Babies"), titles(saved));
        leave(list);

        relaunchMain();
        List<SearchResult> loaded = DataManager.getInstance().getYouTubeSearchResultList();
        assertEquals(2, loaded.size());
        assertTrue(loaded.get(0).enabled && loaded.get(1).enabled);
        assertTrue(loaded.get(0).fetchedDate > System.currentTimeMillis() - DAY);
        assertEquals(2, DataManager.getInstance().getVideoIds().size());
    }

    @Test
    public void videoListSwipeDeletesAndASwitchedOffVideoIsNotPlayed() throws Exception {
        writeFile("videos.json", "[" + video("sbBathTime1", "Bath Time Song", true, System.currentTimeMillis()) + ","
                + video("sbAbcSong01", "The ABC Song for Toddlers", true, System.currentTimeMillis()) + ","
                + video("sbTwinkle01", "Twinkle", true, System.currentTimeMillis()) + "]");
        VideoListActivity list = (VideoListActivity) openFromDrawer(launchMain(), R.id.nav_videos);
        RecyclerView saved = list.findViewById(R.id.recycler_videos);
        // Swiping row 2 deletes the third video, and row 0's switch turns off the first. The id
        // list then holds only the video that is both kept and enabled, and after a relaunch two
        // results are still saved but there is still only one id.
        swipe(saved, 2);
        row(saved, 0).findViewById(R.id.switch_video_enabled).performClick();
        leave(list);
        assertEquals(Arrays.asList("sbAbcSong01"), DataManager.getInstance().getVideoIds());
        relaunchMain();
        assertEquals(2, DataManager.getInstance().getYouTubeSearchResultList().size());
        assertEquals(Arrays.asList("sbAbcSong01"), DataManager.getInstance().getVideoIds());
    }

    @Test
    public void unpaidUserWatchesUnlockedAndLeavesOnOneBackPress() throws Exception {
        writeTwoVideos();
        MainActivity main = launchMain();
        main.findViewById(R.id.btn_start_baby_mode).performClick();
        idle();
        // Declining the subscribe prompt still starts the player. It loads the YouTube embed URL
        // with the first id autoplaying and the second as its playlist, and one back press returns
        // to the main screen.
        clickDialog(string(R.string.subscribe_prompt), DialogInterface.BUTTON_NEGATIVE);
        VideoActivity player = (VideoActivity) follow(main);
        List<String> ids = DataManager.getInstance().getVideoIds();
        assertEquals("https://www.youtube.com/embed/" + ids.get(0) + "?autoplay=1&playlist=" + ids.get(1),
                shadowOf((WebView) player.findViewById(R.id.webView)).getLastLoadedUrl());
        assertTrue(pressBack(player, main));
    }

    @Test
    public void paidUserGoesStraightToALockedPlayer() throws Exception {
        writeTwoVideos();
        BillingClient.setPurchasesForTest(Arrays.asList(new Purchase("busybaby_video_sub", BillingClient.SkuType.SUBS)));
        MainActivity main = launchMain();
        main.findViewById(R.id.btn_start_baby_mode).performClick();
        // peekNextStartedActivity leaves the intent queued, so follow can still take it. For a
        // subscriber the start button skips the prompt, and back does not leave the player.
        Intent started = shadowOf(main).peekNextStartedActivity();
        assertTrue(started.getBooleanExtra("EXTRA_PAID_SUB", false));
        VideoActivity player = (VideoActivity) follow(main);
        assertFalse(pressBack(player, main));
    }

    @Test
    public void subscribeRunsThePurchaseFlowWhichStaysUnpaidAndNeedsInternet() throws Exception {
        writeTwoVideos();
        MainActivity main = launchMain();
        main.findViewById(R.id.btn_start_baby_mode).performClick();
        idle();
        // The BillingClient used here answers every purchase flow with USER_CANCELED, so the user
        // stays unpaid and the next start shows the prompt again.
        clickDialog(string(R.string.subscribe_prompt), DialogInterface.BUTTON_POSITIVE);
        main.findViewById(R.id.btn_start_baby_mode).performClick();
        idle();
        assertNotNull(dialogShowing(string(R.string.subscribe_prompt)));

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, choosing to subscribe shows the no-internet dialog instead.
        shadowOf(cm).setActiveNetworkInfo(null);
        clickDialog(string(R.string.subscribe_prompt), DialogInterface.BUTTON_POSITIVE);
        assertNotNull(dialogShowing(string(R.string.no_internet)));
    }

    @Test
    public void resultsFetchedOverTwentyNineDaysAgoAreDroppedOnLoad() throws Exception {
        // A result fetched 30 days ago is dropped on load, from both the id list and the rewritten
        // file, while one fetched 28 days ago is kept.
        writeFile("videos.json", "[" + video("sbBathTime1", "Old", true, System.currentTimeMillis() - 30 * DAY) + ","
                + video("sbAbcSong01", "New", true, System.currentTimeMillis() - 28 * DAY) + "]");
        launchMain();
        assertEquals(Arrays.asList("sbAbcSong01"), DataManager.getInstance().getVideoIds());
        assertFalse(readFile("videos.json").contains("sbBathTime1"));
        assertTrue(readFile("videos.json").contains("sbAbcSong01"));
    }
}
