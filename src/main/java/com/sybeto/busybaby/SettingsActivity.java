/*
 * Hosts a preference screen in one of two modes, chosen by a string extra on the launching intent:
 * general settings or an about page. onCreate copies the mode into a static field and then
 * installs SettingsFragment, which reads that field to pick the preference resource and the
 * listeners to attach. In general mode the fragment accepts only positive whole numbers for the
 * back-tap count and shows the current value as its summary. In about mode it appends the app
 * version to a title and wires click handlers that send feedback email, open the store, share a
 * link, open web pages, start the consent flow in MainActivity, or count taps on the version
 * entry. The activity listens for shared-preference changes only between onResume and onPause.
 */
package com.sybeto.busybaby;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.google.android.material.snackbar.Snackbar;
import com.sybeto.OpenStore;

public class SettingsActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    private final static String TAG = "SettingsActivity";
    public final static String EXTRA_MODE = "EXTRA_MODE";
    public final static String MODE_SETTINGS_GENERAL = "MODE_SETTINGS_GENERAL";
    public final static String MODE_ABOUT = "MODE_ABOUT";
    public final static int NOTIFICATION_ID = 18;
    private final static int JOB_ID = 88;

    /**
     * Static so the nested static fragment can read it. It is set in onCreate before the fragment
     * is installed, and a null value (no extra on the intent) is treated the same as general mode.
     */
    public static String mMode;
    /**
     * Filled from package info in about mode and reused in the feedback email subject, so it is
     * kept as an empty string rather than null.
     */
    public static String mVersionName = "";
    /**
     * Counts taps on the version entry; set back to 0 each time the about preferences are created
     * and after the tenth tap.
     */
    public static int mVersionTaps = 0;

    public static OpenStore mOpenStore = new OpenStore();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before the fragment transaction below, because the fragment's
        // onCreatePreferences and onResume both branch on mMode.
        mMode = getIntent().getStringExtra(EXTRA_MODE);
        Log.d("BusyBaby", "MODE : " + mMode);

        // Replacing into android.R.id.content puts the fragment in the activity's root content
        // area, so no layout file is inflated here.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the unregister in onPause so the activity is notified only while it is in
        // the foreground.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
        // User changed a preference value
    }

    public static class SettingsFragment extends PreferenceFragmentCompat {
        @Override
        public void onResume() {
            super.onResume();
            // Same mode test as onCreatePreferences, so these lookups run only when the general
            // preference resource was the one inflated.
            if(null == mMode || mMode.equals(MODE_SETTINGS_GENERAL)) {
                // The summary shows the stored string, or "8" when nothing has been saved yet.
                String tempValue = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("consecutiveBackTaps", "8");
                findPreference("consecutiveBackTaps").setSummary(tempValue);

                // The listener is attached again on every resume, replacing the previous one.
                findPreference("consecutiveBackTaps").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // Returning false rejects the edit and the stored value stays unchanged.
                        // For example "12" parses and passes, so the summary becomes "12"; "0" or
                        // "-3" parse but fail the check below; "abc" throws NumberFormatException
                        // and is rejected in the catch.
                        String tempValue = (String) newValue;
                        int tempValueInt;
                        try {
                            tempValueInt = Integer.parseInt(tempValue);
                            Log.d("tempValue", "greater than 0");
                        } catch (NumberFormatException e) {
                            Log.d("tempValue", "less than or equal to 0");
                            e.printStackTrace();
                            return false;
                        }

                        // Zero and negative counts are refused, so the saved value is always a
                        // positive integer.
                        if(tempValueInt <= 0) {
                            return false;
                        }
                        else {
                            preference.setSummary(tempValue);
                        }

                        // Returning true lets the preference persist the new value.
                        return true;
                    }
                });
            }
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // A null mode falls into the general branch; any other value that is not
            // MODE_SETTINGS_GENERAL loads the about screen.
            if(null == mMode || mMode.equals(MODE_SETTINGS_GENERAL)) {
                addPreferencesFromResource(R.xml.pref_general);
            }
            else {
                //MODE_ABOUT
                addPreferencesFromResource(R.xml.pref_about);
                mVersionTaps = 0;

                try {
                    // The title from the preference resource becomes a prefix with the version
                    // name appended, so a title of "Version " and a version name of "1.2" give
                    // "Version 1.2".
                    StringBuilder pref_version_string = new StringBuilder(findPreference("pref_version").getTitle().toString());
                    PackageManager packageManager = getContext().getPackageManager();
                    PackageInfo packageInfo = packageManager.getPackageInfo(getContext().getPackageName(), 0);
                    mVersionName = packageInfo.versionName;
                    // PackageInfo.versionName can be null; an empty string keeps "null" out of
                    // both the title and the email subject.
                    if (mVersionName == null) {
                        mVersionName = "";
                    }

                    // On any exception in this block, such as a missing preference or a package
                    // lookup failure, the title keeps its original text.
                    findPreference("pref_version").setTitle(pref_version_string.append(mVersionName).toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // One try block covers every handler below, so an exception while attaching one
                // handler stops all the later handlers from being attached.
                try {
                    findPreference("pref_send_feedback").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            try {
                                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                                emailIntent.setType("vnd.android.cursor.dir/email");

                                String to[] = {"feedback@busybaby.example"};
                                emailIntent.putExtra(Intent.EXTRA_EMAIL, to);
                                // The subject carries the version name read above, or nothing if
                                // it was unavailable.
                                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Help/Feedback : com.sybeto.busybaby " + mVersionName);
                                emailIntent.putExtra(Intent.EXTRA_TEXT, "I have feedback or need help : ");

                                try {
                                    // The chooser lets the user pick a mail app; when no activity
                                    // can handle it, a short toast is shown instead.
                                    startActivity(Intent.createChooser(emailIntent, "Send email..."));

                                } catch (ActivityNotFoundException e) {
                                    // cannot send email for some reason
                                    Toast.makeText(getContext(), getResources().getString(R.string.no_email_clients), Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception e) {
                                // Any other failure while building the email shows a generic error
                                // toast, and the toast itself is guarded as well.
                                e.printStackTrace();
                                try {
                                    Toast.makeText(getContext(), getResources().getString(R.string.error_generating_email), Toast.LENGTH_SHORT).show();
                                } catch (Exception f) {
                                    f.printStackTrace();
                                }
                            }

                            // Returning true marks the click as handled.
                            return true;
                        }
                    });

                    findPreference("pref_rate_app").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            try {
                                String appPackageName = getContext().getPackageName();
                                try {
                                    // The store URI is the market prefix followed by the package
                                    // name. If no app can open it, the web prefix is tried with
                                    // the same package name.
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mOpenStore.GetMarketString() + appPackageName)));
                                } catch (ActivityNotFoundException anfe) {
                                    String webString = mOpenStore.GetWebString();
                                    // With a null web prefix nothing opens after the store intent
                                    // fails.
                                    if (webString != null) {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webString + appPackageName)));
                                    }
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            return true;
                        }
                    });

                    findPreference("pref_share_app").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            String shareText = "";

                            try {
                                // An ACTION_VIEW intent with "sms:" data and an "sms_body" extra
                                // opens a messaging app with the link already filled in.
                                Intent i = new Intent(Intent.ACTION_VIEW);
                                // When the web prefix is the text "null", the market prefix builds
                                // the link instead.
                                if (mOpenStore.GetWebString().equals("null")) {

                                    i.putExtra("sms_body", mOpenStore.GetMarketString() + getContext().getPackageName());
                                    shareText = mOpenStore.GetMarketString() + getContext().getPackageName();
                                } else {
                                    i.putExtra("sms_body", mOpenStore.GetWebString() + getContext().getPackageName());
                                    shareText = mOpenStore.GetWebString() + getContext().getPackageName();
                                }
                                i.setData(Uri.parse("sms:"));
                                startActivity(i);

                            } catch (Exception e) {
                                //Fallback to clipboard
                                ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(CLIPBOARD_SERVICE);
                                // If starting the messaging app fails, the link goes to the
                                // clipboard instead. shareText is still empty when the failure
                                // happened before it was assigned.
                                ClipData clip = ClipData.newPlainText("Busy Baby Link", shareText);
                                clipboard.setPrimaryClip(clip);
                                Toast.makeText(getContext(), getResources().getString(R.string.link_copied), Toast.LENGTH_SHORT).show();
                            }

                            return true;
                        }
                    });

                    findPreference("pref_privacy_policy").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://busybaby.example/apps/busybabyprivacypolicy.html")));
                            return true;
                        }
                    });

                    findPreference("pref_youtube_terms").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/t/terms")));
                            return true;
                        }
                    });

                    findPreference("pref_update_consent").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            // Reopens MainActivity with EXTRA_UPDATE_CONSENT set to true.
                            Intent intentPrivacyQuestions = new Intent(getContext(), MainActivity.class);
                            intentPrivacyQuestions.putExtra(MainActivity.EXTRA_UPDATE_CONSENT, true);
                            startActivity(intentPrivacyQuestions);

                            return true;
                        }
                    });

                    findPreference("pref_version").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            // Tap four shows a toast and tap ten shows a snackbar, and the counter
                            // is reset only at ten. Taps five to nine do nothing, and after the
                            // reset the toast comes back on the fourth tap of the next round.
                            mVersionTaps++;

                            if (mVersionTaps == 4) {
                                try {
                                    Toast.makeText(getContext(), getResources().getString(R.string.everyone_gets_bored), Toast.LENGTH_SHORT).show();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else if (mVersionTaps == 10) {
                                try {
                                    // The snackbar anchors to the fragment's root view, and its
                                    // action opens the website in a browser.
                                    Snackbar snackbar = Snackbar.make(getView(), R.string.check_out_website, Snackbar.LENGTH_LONG);
                                    snackbar.setAction(R.string.go, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://busybaby.example/apps/")));
                                        }
                                    });
                                    snackbar.show();

                                    mVersionTaps = 0;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            return true;
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
