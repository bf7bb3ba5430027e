/*
 * Checks the main screen as the user and the system see it: the one-time version message and its
 * rate button, the drawer's mutually exclusive mode switches and their persistence, feedback by
 * email, the rating bar, sharing the store link, ad consent for unpaid users, and the subscription
 * check when offline. Several tests run a case twice, first with activities resolving and then
 * with Robolectric's checkActivities turned on, which makes startActivity fail for any intent
 * nothing handles, to reach the app's fallback path.
 */
package com.sybeto.busybaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.widget.RatingBar;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.ads.AdView;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTestBase {

    /**
     * Each mode's switch is the action view of its drawer menu item.
     */
    private static SwitchCompat modeSwitch(MainActivity activity, int itemId) {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        return (SwitchCompat) nav.getMenu().findItem(itemId).getActionView();
    }

    @Test
    public void launchShowsMainScreenAndVersionMessageOnce() throws Exception {
        MainActivity activity = launchMain();
        assertNotNull(activity.getSupportActionBar());
        assertFalse(((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_start_baby_mode).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ratingBar).getVisibility());
        AlertDialog welcome = (AlertDialog) dialogShowing(string(R.string.version_message));
        // The version message's negative button is the rate button, which opens the store's
        // market: page for this package.
        assertEquals(string(R.string.rate_this_app), welcome.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        clickDialog(string(R.string.version_message), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Uri.parse("market://details?id=com.sybeto.busybaby"), shadowOf(activity).getNextStartedActivity().getData());

        // Settings survive the relaunch, so the message is not shown again.
        relaunchMain();
        assertNull(dialogShowing(string(R.string.version_message)));
    }

    @Test
    public void exactlyOneModeIsOnAndTheChoiceSurvivesARelaunch() throws Exception {
        MainActivity activity = launchMain();
        // Video mode is on when nothing has been chosen yet.
        assertTrue(modeSwitch(activity, R.id.nav_videos).isChecked());

        modeSwitch(activity, R.id.nav_piano).setChecked(true);
        // Unchecking the only checked mode is undone, so one mode stays on.
        modeSwitch(activity, R.id.nav_piano).setChecked(false);
        assertTrue(modeSwitch(activity, R.id.nav_piano).isChecked());
        assertFalse(modeSwitch(activity, R.id.nav_songs).isChecked());
        assertFalse(modeSwitch(activity, R.id.nav_videos).isChecked());

        // The choice is stored, so a new process restores piano mode.
        activity = relaunchMain();
        assertTrue(modeSwitch(activity, R.id.nav_piano).isChecked());
        assertFalse(modeSwitch(activity, R.id.nav_videos).isChecked());
    }

    @Test
    public void feedbackButtonAndHeaderEmailOpenTheEmailChooserOrToast() throws Exception {
        MainActivity activity = launchMain();
        activity.findViewById(R.id.fab).performClick();
        clickDialog(string(R.string.we_love_feedback), DialogInterface.BUTTON_POSITIVE);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("feedback@busybaby.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // From here startActivity throws when no activity handles the intent, so the email chooser
        // cannot start and the header link ends in the no-email toast.
        shadowOf(activity.getApplication()).checkActivities(true);
        NavigationView nav = activity.findViewById(R.id.nav_view);
        nav.getHeaderView(0).findViewById(R.id.textViewEmail).performClick();
        clickDialog(string(R.string.we_love_feedback), DialogInterface.BUTTON_POSITIVE);
        assertEquals(string(R.string.no_email_clients), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ratingBarOpensStoreOnFiveStarsAndFeedbackOnFewer() throws Exception {
        MainActivity activity = launchMain();
        RatingBar ratingBar = activity.findViewById(R.id.ratingBar);
        // The listener is called directly with fromUser true, as a user's touch would give.
        ratingBar.getOnRatingBarChangeListener().onRatingChanged(ratingBar, 5f, true);
        assertEquals(Uri.parse("market://details?id=com.sybeto.busybaby"), shadowOf(activity).getNextStartedActivity().getData());

        shadowOf(activity.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.sybeto.busybaby"));
        // Only the web store page resolves now, so the market intent fails and the app opens the
        // web page instead.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, new android.content.pm.ResolveInfo());
        ratingBar.getOnRatingBarChangeListener().onRatingChanged(ratingBar, 5f, true);
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
        // Turned off again so the feedback chooser below can start.
        shadowOf(activity.getApplication()).checkActivities(false);

        ratingBar.getOnRatingBarChangeListener().onRatingChanged(ratingBar, 3f, true);
        // Fewer than five stars asks for feedback; the email subject ends with the rating, here 3.
        clickDialog(string(R.string.we_love_feedback), DialogInterface.BUTTON_POSITIVE);
        Intent email = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Busy Baby - Feedback: 3", email.getStringExtra(Intent.EXTRA_SUBJECT));

        // After a rating, the next launch hides the rating bar.
        assertEquals(View.GONE, relaunchMain().findViewById(R.id.ratingBar).getVisibility());
    }

    @Test
    public void shareSendsTheStoreLinkBySmsOrCopiesIt() throws Exception {
        MainActivity activity = launchMain();
        NavigationView nav = activity.findViewById(R.id.nav_view);
        // Share opens an sms: intent with the web store link as sms_body; when nothing can handle
        // it, the link goes to the clipboard with a toast instead.
        nav.getMenu().performIdentifierAction(R.id.nav_share, 0);
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("sms:"), sms.getData());
        String link = "https://play.google.com/store/apps/details?id=com.sybeto.busybaby";
        assertEquals(link, sms.getStringExtra("sms_body"));

        shadowOf(activity.getApplication()).checkActivities(true);
        nav.getMenu().performIdentifierAction(R.id.nav_share, 0);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(string(R.string.link_copied), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unpaidLaunchAsksConsentThenRequestsAnAd() throws Exception {
        MainActivity activity = launchMain();
        AdView adView = activity.findViewById(R.id.adView);
        // No ad is requested until the consent dialog is answered.
        assertNull(adView.getAdRequest());
        clickDialog("May ads be personalised?", DialogInterface.BUTTON_POSITIVE);
        assertNotNull(adView.getAdRequest());
        // A yes gives a request with no AdMob extras bundle attached.
        assertNull(adView.getAdRequest().getNetworkExtrasBundle(AdMobAdapter.class));
    }

    @Test
    public void offlinePaidUserIsKeptWithinTheHoldoverAndWarnedAfter() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network makes the subscription check run offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        setPrefs(MainActivity.SUBSCRIBER_AT_SOME_POINT, true);
        // The holdover lies one hour ahead (3 600 000 ms), so the past subscriber is still kept
        // without a warning.
        setPrefs(MainActivity.SUB_HOLDOVER, System.currentTimeMillis() + 3600_000L);
        launchMain();
        assertNull(dialogShowing(string(R.string.unable_to_validate_subs)));

        // Now the holdover ended 1 ms ago, so the relaunch must warn that subscriptions could not
        // be validated.
        setPrefs(MainActivity.SUB_HOLDOVER, System.currentTimeMillis() - 1);
        relaunchMain();
        assertNotNull(dialogShowing(string(R.string.unable_to_validate_subs)));
    }
}
