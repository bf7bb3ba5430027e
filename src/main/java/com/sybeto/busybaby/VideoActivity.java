package com.sybeto.busybaby;

import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import com.sybeto.busybaby.data.DataManager;

import java.util.List;

/**
 * Plays the enabled saved videos in their shuffled order in YouTube's embed player. Leaving is
 * locked for paid and early-adopter users only.
 */
public class VideoActivity extends BackTapLockedActivity {
    private boolean mLocked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        mLocked = getIntent().getBooleanExtra("EXTRA_EARLY_ADOPTER", false)
                || getIntent().getBooleanExtra("EXTRA_PAID_SUB", false);

        List<String> videoIds = DataManager.getInstance().getVideoIds();
        WebView webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl("https://www.youtube.com/embed/" + videoIds.get(0) + "?autoplay=1&playlist="
                + TextUtils.join(",", videoIds.subList(1, videoIds.size())));
    }

    @Override
    protected boolean isBackLocked() {
        return mLocked;
    }
}
