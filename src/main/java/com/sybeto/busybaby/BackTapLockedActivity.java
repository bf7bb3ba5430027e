package com.sybeto.busybaby;

import android.preference.PreferenceManager;
import android.view.MotionEvent;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Leaves only after the "consecutiveBackTaps" setting's number of back presses in a row, so a baby
 * can't leave by accident; a touch on the screen starts the count again.
 */
public abstract class BackTapLockedActivity extends AppCompatActivity {
    private int mBackTaps = 0;

    protected boolean isBackLocked() {
        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mBackTaps = 0;
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onBackPressed() {
        int backTapsToLeave = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this)
                .getString("consecutiveBackTaps", "8"));
        if (!isBackLocked() || ++mBackTaps >= backTapsToLeave) {
            super.onBackPressed();
        }
    }
}
