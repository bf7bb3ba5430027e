/*
 * Robolectric tests that reach the settings and about screens through the main screen's drawer and
 * act on their preferences as a user would. screen finds the preference fragment. enter and click
 * each act on one preference and let the main looper settle, and click also returns the intent
 * that the tap started. The tests cover input checking on a number setting, the links and
 * fallbacks of the about entries, asking for ad consent again, and what repeated taps on the
 * version entry show.
 */
package com.sybeto.busybaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

public class SettingsTest extends AppTestBase {

    private static PreferenceFragmentCompat screen(SettingsActivity settings) {
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Types the text into the preference's dialog and presses OK. */
    private static void enter(PreferenceFragmentCompat screen, String key, String text) {
        // Clicking the preference opens its edit dialog as a fragment, and idle lets that
        // transaction finish before the dialog is looked up below.
        screen.findPreference(key).performClick();
        idle();
        // The tag is the one the androidx preference library gives its dialog fragment, and
        // android.R.id.edit is the id of that dialog's text field.
        DialogFragment dialog = (DialogFragment) screen.getParentFragmentManager()
                .findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
        ((EditText) dialog.getDialog().findViewById(android.R.id.edit)).setText(text);
        ((androidx.appcompat.app.AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling after OK lets the preference save and redraw its summary before the caller
        // asserts on it.
        idle();
    }

    /**
     * getNextStartedActivity takes the intent off Robolectric's queue, so each call returns only
     * what this tap started, or null if it started nothing.
     */
    private Intent click(SettingsActivity settings, String key) {
        screen(settings).findPreference(key).performClick();
        idle();
        return shadowOf(settings).getNextStartedActivity();
    }

    @Test
    public void backTapsSettingTakesOnlyWholeNumbersAboveZero() throws Exception {
        SettingsActivity settings = (SettingsActivity) openFromDrawer(launchMain(), R.id.nav_settings);
        Preference backTaps = screen(settings).findPreference("consecutiveBackTaps");
        assertEquals("8", backTaps.getSummary());
        enter(screen(settings), "consecutiveBackTaps", "3");
        assertEquals("3", backTaps.getSummary());
        // Zero, a negative number and text that is not a number are each entered after "3". The
        // stored string is checked as well as the summary, which shows the value is refused before
        // it is saved and not just left off the screen.
        for (String refused : new String[]{"0", "-3", "abc"}) {
            enter(screen(settings), "consecutiveBackTaps", refused);
            assertEquals("3", backTaps.getSummary());
            assertEquals("3", PreferenceManager.getDefaultSharedPreferences(context).getString("consecutiveBackTaps", null));
        }
    }

    @Test
    public void aboutShowsTheVersionAndOpensFeedbackStoreShareAndPages() throws Exception {
        SettingsActivity about = (SettingsActivity) openFromDrawer(launchMain(), R.id.nav_about);
        assertEquals("Version 2.1", screen(about).findPreference("pref_version").getTitle().toString());

        // The started intent carries the email intent inside EXTRA_INTENT, as a chooser does, so
        // the subject is read from that inner intent.
        Intent email = click(about, "pref_send_feedback").getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Help/Feedback : com.sybeto.busybaby 2.1", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(Uri.parse("market://details?id=com.sybeto.busybaby"), click(about, "pref_rate_app").getData());
        String link = "https://play.google.com/store/apps/details?id=com.sybeto.busybaby";
        assertEquals(link, click(about, "pref_share_app").getStringExtra("sms_body"));
        assertEquals(Uri.parse("http://busybaby.example/apps/busybabyprivacypolicy.html"), click(about, "pref_privacy_policy").getData());
        assertEquals(Uri.parse("https://www.youtube.com/t/terms"), click(about, "pref_youtube_terms").getData());

        // With checkActivities on, Robolectric throws when no activity can take an intent, so
        // these clicks reach the fallbacks: a toast when no email app exists, and the store link
        // copied to the clipboard when nothing can share it.
        shadowOf(about.getApplication()).checkActivities(true);
        click(about, "pref_send_feedback");
        assertEquals(string(R.string.no_email_clients), ShadowToast.getTextOfLatestToast());
        click(about, "pref_share_app");
        ClipboardManager clipboard = (ClipboardManager) about.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void updateConsentAsksAgainEvenForAPaidUser() throws Exception {
        // A one-time in-app purchase makes the user paid, which is why no consent dialog appears
        // on launch. The consent entry must still start MainActivity with EXTRA_UPDATE_CONSENT
        // set, so that the question is asked again.
        BillingClient.setPurchasesForTest(Arrays.asList(new Purchase("busybaby_one_time", BillingClient.SkuType.INAPP)));
        SettingsActivity about = (SettingsActivity) openFromDrawer(launchMain(), R.id.nav_about);
        assertEquals(null, dialogShowing("May ads be personalised?"));
        Intent intent = click(about, "pref_update_consent");
        assertTrue(intent.getBooleanExtra(MainActivity.EXTRA_UPDATE_CONSENT, false));
        MainActivity main = (MainActivity) launch(intent);
        clickDialog("May ads be personalised?", DialogInterface.BUTTON_NEGATIVE);
        AdView adView = main.findViewById(R.id.adView);
        // Answering no must give non-personalised ads: the AdMob extras bundle carries "npa" set
        // to "1".
        assertEquals("1", adView.getAdRequest().getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));
    }

    @Test
    public void versionTapsShowAToastAtFourAndTheWebsiteSnackbarAtTen() throws Exception {
        SettingsActivity about = (SettingsActivity) openFromDrawer(launchMain(), R.id.nav_about);
        for (int tap = 1; tap <= 4; tap++) {
            click(about, "pref_version");
        }
        assertEquals(string(R.string.everyone_gets_bored), ShadowToast.getTextOfLatestToast());
        // The second loop carries the count on from five, so the snackbar comes with the tenth tap
        // in total.
        for (int tap = 5; tap <= 10; tap++) {
            click(about, "pref_version");
        }
        TextView snackbar = about.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(string(R.string.check_out_website), snackbar.getText().toString());
        about.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        assertNotNull(shadowOf(about).getNextStartedActivity());
    }
}
