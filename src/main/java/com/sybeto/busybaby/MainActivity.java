/*
 * Runs the app's start screen. A navigation drawer holds three switches that pick a play mode, and
 * a start button launches the activity for that mode. The screen also shows feedback and rating
 * prompts and a banner ad that depends on billing status and consent. onCreate restores the saved
 * mode and the stored entitlement flags, then checks purchases; onPurchasesUpdated is where
 * billing results join the ad path, which runs askForConsent, loadForm and showAd in turn.
 * onResume loads songs and videos off the main thread, and the two DataManager ready callbacks
 * then enable the start button and video mode. Shared state lives in fields and in default
 * SharedPreferences keys for the mode, the rating, the welcome version and the subscription
 * holdover.
 */
package com.sybeto.busybaby;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;
import com.sybeto.OpenStore;
import com.sybeto.busybaby.data.DataManager;
import com.sybeto.busybaby.models.Song;

import java.util.Arrays;
import java.util.List;

/**
 * The activity is its own drawer item listener, DataManager ready listener and billing purchases
 * listener, so all those callbacks land on the fields below. Billing and ad callbacks arrive
 * asynchronously, after the calls that started them have returned.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, DataManager.SongsReadyListener,
        DataManager.VideosReadyListener, PurchasesUpdatedListener {

    /**
     * Supplies the store URI prefix (GetMarketString) and a web fallback prefix (GetWebString,
     * which may be null); the package name is appended to either to build a listing link.
     */
    private OpenStore mOpenStore;
    /**
     * Filled from DataManager in onSongsReadyCallback once the background song load has finished.
     */
    List<Song> mSongs;
    private NavigationView mNavigationView;
    private DrawerLayout mDrawerLayout;
    private Button mStartBabyButton;
    private SharedPreferences mSharedPreferences;
    /**
     * Preference key under which drawerSwitchUpdates saves the selected mode, so the next onCreate
     * can restore it.
     */
    private static final String PREF_MODE = "com.sybeto.busybaby.mode";
    /**
     * Preference key holding an epoch-millisecond deadline; until it passes, an offline launch
     * still treats a past buyer as paid.
     */
    public static final String SUB_HOLDOVER = "SUB_HOLDOVER";
    /**
     * Preference key set to true whenever a recognized purchase is seen; no code in this class
     * writes it back to false.
     */
    public static final String SUBSCRIBER_AT_SOME_POINT = "SUBSCRIBER_AT_SOME_POINT";
    /**
     * Boolean intent extra; when true, onPurchasesUpdated reruns the consent flow even for paid
     * users.
     */
    public static final String EXTRA_UPDATE_CONSENT = "EXTRA_UPDATE_CONSENT";
    /**
     * Current play mode, one of the three MODE_ constants; onCreate overwrites this initial value
     * with the stored one, which defaults to MODE_VIDEOS on a first launch.
     */
    private int mMode = MODE_SONGS;
    private static final int MODE_SONGS = 1;
    private static final int MODE_PIANO = 2;
    private static final int MODE_VIDEOS = 3;
    /**
     * True only while drawerSwitchUpdates flips switches in code, so the switch listeners let a
     * switch turn off instead of forcing it back on.
     */
    private boolean mToggleDisable = false;
    /**
     * Becomes true once the background video load calls onVideosReadyCallback; video mode and the
     * reshuffle in onResume both wait on it.
     */
    private boolean mVideosReady = false;
    /**
     * Assigned only from a stored preference in getSetEarlyAdopterStatus; either this or
     * mPaidSubscriber unlocks videos without a prompt and skips ads.
     */
    private boolean mEarlyAdopter = false;
    /**
     * Starts false on each create and becomes true when billing reports a known SKU or, when
     * offline, while the holdover deadline has not passed.
     */
    private boolean mPaidSubscriber = false;
    private ConsentInformation consentInformation;
    private ConsentForm consentForm;
    private BillingClient mBillingClient;
    /**
     * Tracks the billing connection; executeServiceRequest runs work directly while this is true
     * and reconnects first otherwise.
     */
    private boolean mIsServiceConnected = false;
    private int mBillingClientResponseCode;
    private boolean mUpdateConsent = false;
    /**
     * Guards MobileAds.initialize so it runs once per activity instance; showAd calls itself again
     * after this is set.
     */
    private boolean mobileAdsInitialized = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        mOpenStore = new OpenStore();
        // Because the activity is the purchases listener, both new purchase flows and replayed
        // inventory reach onPurchasesUpdated.
        mBillingClient = BillingClient.newBuilder(this).setListener(this).build();
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // A first launch with no saved mode starts in video mode, not in the songs mode the field
        // starts with.
        mMode = mSharedPreferences.getInt(PREF_MODE, MODE_VIDEOS);
        mNavigationView = findViewById(R.id.nav_view);
        mDrawerLayout = findViewById(R.id.drawer_layout);
        mUpdateConsent = getIntent().getBooleanExtra(EXTRA_UPDATE_CONSENT, false);
        // The stored early adopter flag is read before the drawer and dialogs are built, because
        // later click handlers and the ad setup read it.
        getSetEarlyAdopterStatus();
        // When online, this only starts an asynchronous query, so mPaidSubscriber stays false
        // until onPurchasesUpdated runs; that callback is also what starts the ad setup.
        getPaidSubscriberStatus();

        // The switches must exist before drawerSwitchUpdates looks them up as action views;
        // building them leaves all three off, and the next call turns the saved mode on.
        buildDrawerSwitches();
        drawerSwitchUpdates(mMode);

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens a feedback dialog whose positive choice hands an email draft to a chooser;
                // if no app can send it, a toast is shown instead.
                AlertDialog.Builder builder = new
                        AlertDialog.Builder(MainActivity.this);
                builder.setMessage(getResources().getString(R.string.we_love_feedback))
                        .setCancelable(false)
                        .setPositiveButton(getResources().getString(R.string.email_us), new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                                emailIntent.setType("message/rfc822");
                                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"feedback@busybaby.example"});
                                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Busy Baby Feedback");
                                try {
                                    startActivity(Intent.createChooser(emailIntent, "Send mail..."));
                                } catch (ActivityNotFoundException ex) {
                                    Toast.makeText(MainActivity.this, getResources().getString(R.string.no_email_clients), Toast.LENGTH_SHORT).show();
                                }
                            }
                        })
                        .setNegativeButton(getResources().getString(R.string.no_thanks), new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.cancel();
                            }
                        });
                final AlertDialog alert = builder.create();
                alert.show();
            }
        });
        // The toggle ties the toolbar's menu icon to the drawer, and syncState makes the icon
        // match the drawer's current state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, mDrawerLayout, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        mDrawerLayout.addDrawerListener(toggle);
        toggle.syncState();
        setUpRatingBar();

        mNavigationView.setNavigationItemSelectedListener(this);

        mStartBabyButton = findViewById(R.id.btn_start_baby_mode);
        setUpBabyModeButtonListener();
        // The button stays hidden until songs are known to be loaded; onResume or
        // onSongsReadyCallback makes it visible.
        mStartBabyButton.setVisibility(View.GONE);
        // Header view 0 holds the email label, which opens the same feedback dialog as the
        // floating button.
        LinearLayout navigationHeaderLayout = mNavigationView.getHeaderView(0).findViewById(R.id.header);
        TextView emailTextView = navigationHeaderLayout.findViewById(R.id.textViewEmail);
        emailTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new
                        AlertDialog.Builder(MainActivity.this);
                builder.setMessage(getResources().getString(R.string.we_love_feedback))
                        .setCancelable(false)
                        .setPositiveButton(getResources().getString(R.string.email_us), new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                                emailIntent.setType("message/rfc822");
                                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"feedback@busybaby.example"});
                                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Busy Baby Feedback");
                                try {
                                    startActivity(Intent.createChooser(emailIntent, "Send mail..."));
                                } catch (ActivityNotFoundException ex) {
                                    Toast.makeText(MainActivity.this, getResources().getString(R.string.no_email_clients), Toast.LENGTH_SHORT).show();
                                }
                            }
                        })
                        .setNegativeButton(getResources().getString(R.string.no_thanks), new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.cancel();
                            }
                        });
                final AlertDialog alert = builder.create();
                alert.show();
            }
        });
        welcomeMessage();
    }

    /**
     * The rating bar shows until a rating above zero has been stored. For example, a stored 4.0
     * hides it on every later launch, while the default of -1 or a stored 0 keeps it visible.
     */
    private void setUpRatingBar() {
        final RatingBar ratingBar = findViewById(R.id.ratingBar);
        float rating = mSharedPreferences.getFloat("current_rating", -1);
        if (rating > 0) {
            ratingBar.setVisibility(View.GONE);
            return;
        }
        ratingBar.setRating(0);
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // Every change is saved, including changes not made by the user, before the
                // fromUser check below.
                SharedPreferences.Editor editor = mSharedPreferences.edit();
                editor.putFloat("current_rating", rating);
                editor.apply();
                if (fromUser) {
                    // Truncated for the mail subject, so a rating of 3.5 is reported as 3.
                    final int fRating = (int) rating;
                    // Only a full five stars opens the store listing; any lower rating from the
                    // user opens the feedback mail dialog instead.
                    if (rating == 5.0f) {
                        final String appPackageName = getPackageName();
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mOpenStore.GetMarketString() + appPackageName)));
                        } catch (android.content.ActivityNotFoundException anfe) {
                            String webString = mOpenStore.GetWebString();
                            if (webString != null)
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webString + appPackageName)));
                        }
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setMessage(getResources().getString(R.string.we_love_feedback))
                                .setCancelable(false)
                                .setPositiveButton(getResources().getString(R.string.email_us), new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, final int id) {
                                        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                                        emailIntent.setType("message/rfc822");
                                        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"feedback@busybaby.example"});
                                        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getResources().getString(R.string.rate_this_app));
                                        // Early adopter status is checked first, so a user with
                                        // both flags is tagged as an early adopter.
                                        if (mEarlyAdopter) {
                                            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Busy Baby - Early Adopter - Feedback: " + fRating);
                                        } else if (mPaidSubscriber) {
                                            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Busy Baby - Paid User - Feedback: " + fRating);
                                        } else {
                                            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Busy Baby - Feedback: " + fRating);
                                        }
                                        try {
                                            startActivity(Intent.createChooser(emailIntent, "Send mail..."));
                                        } catch (ActivityNotFoundException ex) {
                                            Toast.makeText(MainActivity.this, getResources().getString(R.string.no_email_clients), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                })
                                .setNegativeButton(getResources().getString(R.string.no_thanks), new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, final int id) {
                                        dialog.cancel();
                                    }
                                });
                        final AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
            }
        });
    }

    /**
     * Shows the version dialog while the stored version is below 21, then stores 21, so the dialog
     * appears once until that constant is raised.
     */
    private void welcomeMessage() {
        int welcomeMessageVersion = mSharedPreferences.getInt("welcomeMessageVersion", 0);
        boolean ratedApp = mSharedPreferences.getBoolean("ratedApp", false);
        if (21 > welcomeMessageVersion) {
            // Users who already tapped rate see only an OK button; other users also get a rate
            // button that saves ratedApp before opening the store.
            if (!ratedApp) {
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        this);
                builder.setMessage(getResources().getString(R.string.version_message))
                        .setCancelable(false)
                        .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                            }
                        }).setNegativeButton(getResources().getString(R.string.rate_this_app),
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                SharedPreferences.Editor editor = mSharedPreferences.edit();
                                editor.putBoolean("ratedApp", true);
                                editor.apply();
                                // The outer catch logs any other failure, such as the fallback web
                                // intent also finding no app, instead of crashing.
                                try {
                                    final String appPackageName = getPackageName();
                                    try {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mOpenStore.GetMarketString() + appPackageName)));
                                    } catch (android.content.ActivityNotFoundException anfe) {
                                        String webString = mOpenStore.GetWebString();
                                        if (webString != null)
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webString + appPackageName)));
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                final AlertDialog alert = builder.create();
                alert.show();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        this);
                builder.setMessage(getResources().getString(R.string.version_message))
                        .setCancelable(false)
                        .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                            }
                        });
                final AlertDialog alert = builder.create();
                alert.show();
            }
            // The version is saved as soon as the dialog is shown, not when it is dismissed, so
            // leaving the app right away still counts as seen.
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.putInt("welcomeMessageVersion", 21);
            editor.apply();
        }
    }

    /**
     * Paid users and early adopters skip ads entirely, and with them the consent flow.
     */
    private void setUpAdView() {
        if (!(mPaidSubscriber || mEarlyAdopter)) askForConsent();
    }

    /**
     * Refreshes consent information on every call. The success callback either loads a form or
     * goes straight to ads, while a failure is only logged and no ad loads.
     */
    private void askForConsent() {
        // The request is not tagged as under the age of consent and carries no debug settings.
        ConsentRequestParameters params = new ConsentRequestParameters
                .Builder()
                .setTagForUnderAgeOfConsent(false)
                .setConsentDebugSettings(null)
                .build();
        consentInformation = UserMessagingPlatform.getConsentInformation(this);
        consentInformation.requestConsentInfoUpdate(
                this,
                params,
                () -> {
                    // When a form is available, loadForm decides whether to show it; otherwise the
                    // ad loads at once.
                    if (consentInformation.isConsentFormAvailable()) {
                        loadForm();
                    } else {
                        showAd();
                    }
                },
                e -> Log.e("BusyBaby", "Failed to load consent info")
        );
    }

    /**
     * Loads a consent form and shows it only while consent is still required. The dismiss callback
     * calls loadForm again, so the loop ends and reaches showAd once the status is no longer
     * required.
     */
    public void loadForm() {
        UserMessagingPlatform.loadConsentForm(
                this,
                consentForm -> {
                    this.consentForm = consentForm;
                    if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
                        consentForm.show(
                                this,
                                e -> loadForm()
                        );
                    } else {
                        showAd();
                    }
                },
                e -> Log.e("BusyBaby", "Failed to load consent form")
        );
    }

    /**
     * Works in two passes. The first call sets the request configuration and initializes the ads
     * SDK, and the completion callback marks it done and calls showAd again to load the banner.
     */
    public void showAd() {
        if (!mobileAdsInitialized) {
            // The test device list is applied before initialize so that it covers every ad
            // request.
            RequestConfiguration requestConfiguration = new RequestConfiguration.Builder()
                    .setTestDeviceIds(Arrays.asList("BBCCA4CA6CD87A4950FD1BABEBBE8CAF"))
                    .build();
            MobileAds.setRequestConfiguration(requestConfiguration);
            MobileAds.initialize(this, initializationStatus -> {
                mobileAdsInitialized = true;
                showAd();
            });
        } else {
            // In this class showAd is reached only from consent callbacks, after askForConsent has
            // set consentInformation.
            AdView mAdView = findViewById(R.id.adView);
            // A status that is still required or unknown sends the flow back to askForConsent
            // instead of loading an ad.
            if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED
                ||
                consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.UNKNOWN
            ) {
                askForConsent();
            } else {
                // Personalized consent gets a plain request. Non-personalized or unknown consent
                // adds the npa=1 network extra, which asks AdMob for non-personalized ads. Any
                // other type loads nothing.
                switch (consentInformation.getConsentType()) {
                    case ConsentInformation.ConsentType.PERSONALIZED:
                        AdRequest adRequest = new AdRequest.Builder().build();
                        mAdView.loadAd(adRequest);
                        break;
                    case ConsentInformation.ConsentType.NON_PERSONALIZED:
                    case ConsentInformation.ConsentType.UNKNOWN:
                        Bundle extras = new Bundle();
                        extras.putString("npa", "1");
                        adRequest = new AdRequest.Builder()
                                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                                .build();
                        mAdView.loadAd(adRequest);
                        Log.d("BusyBaby", "Just requested ad");
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Sends the start button to the activity for mMode, after checking that the chosen mode has
     * content to play.
     */
    private void setUpBabyModeButtonListener() {
        mStartBabyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (mMode) {
                    case MODE_SONGS:
                        // Songs mode needs at least one enabled song. If there is none, a snackbar
                        // explains, the drawer opens and the songs item is enabled so the user can
                        // pick songs.
                        if (DataManager.getInstance().getEnabledSongs().size() < 1) {
                            Snackbar.make(mDrawerLayout, getResources().getString(R.string.song_must_be_enabled), Snackbar.LENGTH_LONG)
                                    .setAction("Action", null).show();
                            mDrawerLayout.openDrawer(GravityCompat.START);
                            NavigationView navigationView = findViewById(R.id.nav_view);
                            navigationView.getMenu().findItem(R.id.nav_songs).setEnabled(true);
                        } else {
                            // NEW_TASK starts the play activity as a new task rather than on top
                            // of this screen.
                            final Intent intent = new Intent(MainActivity.this, BabyModeActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra(BabyModeActivity.EXTRA_SONG_INDEX, BabyModeActivity.RANDOM_SONG);
                            startActivity(intent);
                        }
                        break;
                    case MODE_PIANO:
                        final Intent intentPiano = new Intent(MainActivity.this, PianoActivity.class);
                        intentPiano.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intentPiano);
                        break;
                    case MODE_VIDEOS:
                        // Video mode needs the load finished and a non-empty id list; a null list
                        // gets the same prompt as an empty one.
                        if (mVideosReady &&
                                    DataManager.getInstance().getVideoIds() != null &&
                                    DataManager.getInstance().getVideoIds().size() > 0) {
                            launchVideoActivityPromptSubs();
                        } else {
                            Snackbar.make(mDrawerLayout, getResources().getString(R.string.at_least_one_video), Snackbar.LENGTH_LONG)
                                    .setAction("Action", null).show();
                            mDrawerLayout.openDrawer(GravityCompat.START);
                            NavigationView navigationView = findViewById(R.id.nav_view);
                            navigationView.getMenu().findItem(R.id.nav_videos).setEnabled(true);
                        }
                        break;
                    default:
                        Log.e("BusyBaby", "Unknown mode detected");
                }
            }
        });
    }

    /**
     * Paid users and early adopters go straight to VideoActivity. Everyone else chooses between
     * subscribing through billingWorkflow and watching the unlocked videos; on that second path
     * both extras are always false.
     */
    private void launchVideoActivityPromptSubs() {
        if (mPaidSubscriber || mEarlyAdopter) {
            final Intent intentVideos = new Intent(this, VideoActivity.class);
            intentVideos.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intentVideos.putExtra("EXTRA_EARLY_ADOPTER", mEarlyAdopter);
            intentVideos.putExtra("EXTRA_PAID_SUB", mPaidSubscriber);
            startActivity(intentVideos);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(R.string.subscribe_prompt))
                    .setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.subscribe), new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            billingWorkflow();
                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.watch_unlocked),
                            new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                    dialog.cancel();
                                    final Intent intentVideos = new Intent(MainActivity.this, VideoActivity.class);
                                    intentVideos.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intentVideos.putExtra("EXTRA_EARLY_ADOPTER", mEarlyAdopter);
                                    intentVideos.putExtra("EXTRA_PAID_SUB", mPaidSubscriber);
                                    startActivity(intentVideos);
                                }
                            });
            final AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Gives each of the three drawer items a switch as its action view. setChecked(false) runs
     * before the listener is attached, so it fires no callback.
     */
    private void buildDrawerSwitches() {
        Menu nav_Menu = mNavigationView.getMenu();

        MenuItem songsItem = nav_Menu.findItem(R.id.nav_songs);
        MenuItemCompat.setActionView(songsItem, R.layout.menu_switch);
        SwitchCompat songsSwitch = (SwitchCompat) songsItem.getActionView();
        songsSwitch.setChecked(false);
        // Turning a switch on selects its mode. If the user turns the active switch off, it is
        // turned back on unless mToggleDisable is set, so the active switch cannot be turned off
        // by hand.
        songsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    drawerSwitchUpdates(MODE_SONGS);
                } else if (!mToggleDisable) {
                    compoundButton.setChecked(true);
                }
            }
        });

        MenuItem pianoItem = nav_Menu.findItem(R.id.nav_piano);
        MenuItemCompat.setActionView(pianoItem, R.layout.menu_switch);
        SwitchCompat pianoSwitch = (SwitchCompat) pianoItem.getActionView();
        pianoSwitch.setChecked(false);
        pianoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    drawerSwitchUpdates(MODE_PIANO);
                } else if (!mToggleDisable) {
                    compoundButton.setChecked(true);
                }
            }
        });

        MenuItem videosItem = nav_Menu.findItem(R.id.nav_videos);
        MenuItemCompat.setActionView(videosItem, R.layout.menu_switch);
        SwitchCompat videosSwitch = (SwitchCompat) videosItem.getActionView();
        videosSwitch.setChecked(false);
        videosSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    drawerSwitchUpdates(MODE_VIDEOS);
                } else if (!mToggleDisable) {
                    compoundButton.setChecked(true);
                }
            }
        });
    }

    /**
     * Makes the switches match one mode and saves that mode. Example: with video on, the user
     * turns piano on; the piano listener calls this with MODE_PIANO, and turning video off fires
     * the video listener with isChecked false, which leaves it off because mToggleDisable is true.
     */
    private void drawerSwitchUpdates(int mode) {
        mToggleDisable = true;
        mMode = mode;
        Menu nav_Menu = mNavigationView.getMenu();

        MenuItem songsItem = nav_Menu.findItem(R.id.nav_songs);
        SwitchCompat songsSwitch = (SwitchCompat) songsItem.getActionView();
        // setChecked fires a listener only when the state changes, so re-checking the chosen
        // switch does not recurse. At startup, checking the saved switch does call this method
        // once more with the same mode, which ends in the same state.
        songsSwitch.setChecked(mode == MODE_SONGS);

        MenuItem pianoItem = nav_Menu.findItem(R.id.nav_piano);
        SwitchCompat pianoSwitch = (SwitchCompat) pianoItem.getActionView();
        pianoSwitch.setChecked(mode == MODE_PIANO);

        MenuItem videosItem = nav_Menu.findItem(R.id.nav_videos);
        SwitchCompat videosSwitch = (SwitchCompat) videosItem.getActionView();
        videosSwitch.setChecked(mode == MODE_VIDEOS);
        // Cleared before saving, so later user taps again trigger the forced re-check in the
        // listeners.
        mToggleDisable = false;
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt(PREF_MODE, mode);
        editor.apply();
    }

    /**
     * Runs on every return to the screen, so the loads repeat only until DataManager reports songs
     * ready or mVideosReady is set.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!DataManager.getInstance().songsReady()) {
            // The song load runs on a background thread with this activity as context;
            // onPostExecute runs on the main thread and forwards to onSongsReadyCallback.
            new AsyncTask<Context, Void, Void>() {
                @Override
                protected Void doInBackground(Context... contexts) {
                    Context context = contexts[0];
                    DataManager.getInstance(context).loadSongs(context);
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    onSongsReadyCallback();
                }
            }.execute(this);
        } else {
            mStartBabyButton.setVisibility(View.VISIBLE);
        }
        // After the first video load, each resume reshuffles the video list instead of loading it
        // again.
        if (mVideosReady) {
            DataManager.getInstance().buildAndShuffleVideoList();
        } else {
            new AsyncTask<Context, Void, Void>() {
                @Override
                protected Void doInBackground(Context... contexts) {
                    Context context = contexts[0];
                    DataManager.getInstance(context).loadVideos(context);
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    onVideosReadyCallback();
                }
            }.execute(this);
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back closes an open drawer first; only when the drawer is closed does the activity
        // handle back as usual.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The settings action opens SettingsActivity without the EXTRA_MODE extra that the drawer
        // entries send.
        if (id == R.id.action_settings) {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.nav_piano) {
            drawerSwitchUpdates(MODE_PIANO);
            return true;
        }
        if (id == R.id.nav_videos) {
            drawerSwitchUpdates(MODE_VIDEOS);
            // Choosing video mode also opens the list screen for picking videos.
            final Intent downloadVideos = new Intent(this, VideoListActivity.class);
            startActivity(downloadVideos);
            return true;
        }
        if (id == R.id.nav_songs) {
            drawerSwitchUpdates(MODE_SONGS);
            final Intent selectSongs = new Intent(this, SongSelectionActivity.class);
            startActivity(selectSongs);
        } else if (id == R.id.nav_settings) {
            final Intent settingsActivity = new Intent(this, SettingsActivity.class);
            settingsActivity.putExtra(SettingsActivity.EXTRA_MODE, SettingsActivity.MODE_SETTINGS_GENERAL);
            startActivity(settingsActivity);
        } else if (id == R.id.nav_about) {
            final Intent settingsActivity = new Intent(this, SettingsActivity.class);
            settingsActivity.putExtra(SettingsActivity.EXTRA_MODE, SettingsActivity.MODE_ABOUT);
            startActivity(settingsActivity);
        } else if (id == R.id.nav_share) {
            // Declared outside the try so the catch can copy whatever link was built.
            String link = "";
            try {
                final Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                // String.valueOf turns a null web prefix into the text "null", so the store prefix
                // is used when there is no web prefix.
                if (String.valueOf(mOpenStore.GetWebString()).equals("null")) {
                    sendIntent.putExtra("sms_body", (mOpenStore.GetMarketString() + getPackageName()));
                    link = mOpenStore.GetMarketString() + getPackageName();
                } else {
                    sendIntent.putExtra("sms_body", (mOpenStore.GetWebString() + getPackageName()));
                    link = mOpenStore.GetWebString() + getPackageName();
                }
                // sms: data with an sms_body extra asks a messaging app to open a draft. Any
                // failure, for example no such app, copies the link to the clipboard and shows a
                // toast instead.
                sendIntent.setData(Uri.parse("sms:"));
                startActivity(sendIntent);
            } catch (Exception ex) {
                ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Busy Baby Link", link);
                cm.setPrimaryClip(clip);
                Toast.makeText(MainActivity.this, getResources().getString(R.string.link_copied), Toast.LENGTH_SHORT).show();
            }
        }
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Reads the early adopter flag with a false default and writes the same value back, so the key
     * exists after the first launch.
     */
    private void getSetEarlyAdopterStatus() {
        mEarlyAdopter = mSharedPreferences.getBoolean("Early_Adopter", false);
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean("Early_Adopter", mEarlyAdopter);
        editor.apply();
        Log.d("BusyBaby", "Early Adopter : " + mEarlyAdopter);
    }

    /**
     * One-shot: the NEW_SONGS flag is cleared before the dialog is shown, so the dialog appears
     * once each time the flag is set. Pressing OK opens the drawer.
     */
    private void alertNewSongsAvailable() {
        if (mSharedPreferences.getBoolean("NEW_SONGS", false)) {
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.putBoolean("NEW_SONGS", false);
            editor.apply();
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(R.string.new_songs_available))
                    .setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            mDrawerLayout.openDrawer(GravityCompat.START);
                            NavigationView navigationView = findViewById(R.id.nav_view);
                            Menu menu = navigationView.getMenu();
                            // The drawer's first menu item is enabled by position, not by id.
                            MenuItem menuItem = menu.getItem(0);
                            menuItem.setEnabled(true);
                        }
                    });
            final AlertDialog alert = builder.create();
            alert.show();
        }
    }

    @Override
    public void onSongsReadyCallback() {
        Log.d("BusyBabyMain", "SongsReady callback received");
        mSongs = DataManager.getInstance(this).getSongs();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mStartBabyButton.setVisibility(View.VISIBLE);
                alertNewSongsAvailable();
            }
        });
    }

    @Override
    public void onVideosReadyCallback() {
        Log.d("BusyBabyMain", "VideosReady callback received");
        mVideosReady = true;
    }

    /**
     * A purchase starts only when a network is active; offline, the user sees a dialog and nothing
     * else happens.
     */
    private void billingWorkflow() {
        if (internetConnected()) purchaseRequest();
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(R.string.no_internet)).setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.cancel();
                        }
                    });
            final AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * When online, entitlement is settled later by billing. When offline, a past buyer counts as
     * paid until the holdover deadline: a purchase seen at time T sets the deadline to T plus
     * three days, so an offline launch at T plus two days is paid, while one at T plus four days
     * shows the unable-to-validate dialog and stays free. Users who never bought see nothing.
     */
    private void getPaidSubscriberStatus() {
        mPaidSubscriber = false;
        if (internetConnected()) {
            verifySubscription();
        } else {
            long subscriptionHoldoverTime = mSharedPreferences.getLong(SUB_HOLDOVER, 0L);
            boolean subscriberAtSomePoint = mSharedPreferences.getBoolean(SUBSCRIBER_AT_SOME_POINT, false);
            if (System.currentTimeMillis() < subscriptionHoldoverTime && subscriberAtSomePoint) {
                mPaidSubscriber = true;
            } else if (subscriberAtSomePoint) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getResources().getString(R.string.unable_to_validate_subs)).setCancelable(false)
                        .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.cancel();
                            }
                        });
                final AlertDialog alert = builder.create();
                alert.show();
            }
        }
        // On the online path this logs false, because the query has not answered yet.
        Log.d("BusyBaby", "Paid Subscriber : " + mPaidSubscriber);
    }

    private void verifySubscription() {
        queryPurchases();
    }

    /**
     * Any response other than OK counts as unsupported and is logged as a warning.
     */
    public boolean areSubscriptionsSupported() {
        int responseCode = mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        if (responseCode != BillingClient.BillingResponse.OK) {
            Log.w("BusyBaby", "areSubscriptionsSupported() got an error response: " + responseCode);
        }
        return responseCode == BillingClient.BillingResponse.OK;
    }

    /**
     * Launches the subscription flow when the device supports subscriptions and the one-time
     * in-app product otherwise. Results arrive through onPurchasesUpdated; a launch code other
     * than OK is only logged.
     */
    public void purchaseRequest() {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                final long purchaseTime = System.currentTimeMillis();
                if (areSubscriptionsSupported()) {
                    BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                            .setSku("busybaby_video_sub")
                            .setType(BillingClient.SkuType.SUBS)
                            .build();
                    int responseCode = mBillingClient.launchBillingFlow(MainActivity.this, flowParams);
                    if (responseCode != BillingClient.BillingResponse.OK) {
                        Log.w("BusyBaby", "purchaseRequest() for subs got an error response: " + responseCode);
                    }
                } else {
                    BillingFlowParams purchaseParams = BillingFlowParams.newBuilder()
                            .setSku("busybaby_one_time")
                            .setType(BillingClient.SkuType.INAPP)
                            .build();
                    int responseCode = mBillingClient.launchBillingFlow(MainActivity.this, purchaseParams);
                    if (responseCode != BillingClient.BillingResponse.OK) {
                        Log.w("BusyBaby", "purchaseRequest() for subs got an error response: " + responseCode);
                    }
                }
            }
        });
    }

    /**
     * Queries in-app purchases first. When subscriptions are supported and their query succeeds,
     * it appends them to the same list, so one result covers both kinds while keeping the in-app
     * response code.
     */
    public void queryPurchases() {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                final long time = System.currentTimeMillis();
                Purchase.PurchasesResult purchasesResult = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
                Log.i("BusyBaby", "Querying purchases elapsed time: " + (System.currentTimeMillis() - time)
                        + "ms");
                // If there are subscriptions supported, we add subscription querys to the query results.
                if (areSubscriptionsSupported()) {
                    Purchase.PurchasesResult subscriptionResult
                            = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);
                    Log.i("BusyBaby", "Querying purchases and subscriptions elapsed time: "
                            + (System.currentTimeMillis() - time) + "ms");
                    Log.i("BusyBaby", "Querying subscriptions result code: "
                            + subscriptionResult.getResponseCode()
                            + " res: " + subscriptionResult.getPurchasesList().size());
                    if (subscriptionResult.getResponseCode() == BillingClient.BillingResponse.OK) {
                        purchasesResult.getPurchasesList().addAll(subscriptionResult.getPurchasesList());
                    } else {
                        Log.e("BusyBaby", "Got an error response trying to query subscription purchases");
                    }
                } else if (purchasesResult.getResponseCode() == BillingClient.BillingResponse.OK) {
                    Log.i("BusyBaby", "Skipped subscription purchases query since they are not supported");
                } else {
                    Log.w("BusyBaby", "queryPurchases() got an error response code: "
                            + purchasesResult.getResponseCode());
                }
                onQueryPurchasesFinished(purchasesResult);
            }
        });
    }

    /**
     * On success the list is passed through onPurchasesUpdated with OK, the same path a new
     * purchase takes, so entitlement and ad setup are handled in one place.
     */
    private void onQueryPurchasesFinished(Purchase.PurchasesResult result) {
        // Have we been disposed of in the meantime? If so, or bad result code, then quit
        if (mBillingClient == null || result.getResponseCode() != BillingClient.BillingResponse.OK) {
            Log.w("BusyBaby", "Billing client was null or result code (" + result.getResponseCode()
                    + ") was bad - quitting");
            return;
        }
        Log.d("BusyBaby", "Query inventory was successful.");
        // Update the UI and purchase inventory with new list of purchases
        onPurchasesUpdated(BillingClient.BillingResponse.OK, result.getPurchasesList());
    }

    /**
     * When connected, the runnable runs on the caller's thread. Otherwise it goes to
     * startServiceConnection and runs only if setup returns OK; if setup fails, it is dropped.
     */
    private void executeServiceRequest(Runnable runnable) {
        if (mIsServiceConnected) {
            runnable.run();
        } else {
            // If service is not connected, we try to reconnect it and queue runnable
            startServiceConnection(runnable);
        }
    }

    /**
     * mBillingClientResponseCode keeps the last setup code whatever its value. A disconnect clears
     * mIsServiceConnected, so the next request reconnects first.
     */
    public void startServiceConnection(final Runnable executeOnSuccess) {
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int resultCode) {
                Log.d("BusyBaby", "Setup finished. Response code: " + resultCode);
                if (resultCode ==
                        BillingClient.BillingResponse.OK) {
                    mIsServiceConnected = true;
                    if (executeOnSuccess != null)
                        executeOnSuccess.run();
                }
                mBillingClientResponseCode = resultCode;
            }

            @Override
            public void onBillingServiceDisconnected() {
                mIsServiceConnected = false;
            }
        });
    }

    /**
     * Any purchase whose SKU is the subscription or the one-time product marks the user as paid
     * and moves the holdover deadline three days ahead. Afterwards, EXTRA_UPDATE_CONSENT forces
     * the consent flow; otherwise setUpAdView runs, which skips paid users.
     */
    @Override
    public void onPurchasesUpdated(int resultResponseCode, List<Purchase> purchases) {
        // An OK result with an empty list still reaches the ad setup and leaves mPaidSubscriber
        // unchanged.
        if (resultResponseCode == BillingClient.BillingResponse.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                if (purchase.getSku().equals("busybaby_video_sub")) {
                    mPaidSubscriber = true;
                    updateHoldover();
                    Log.d("BusyBaby", "Subscriber detected");
                } else if (purchase.getSku().equals("busybaby_one_time")) {
                    mPaidSubscriber = true;
                    updateHoldover();
                    Log.d("BusyBaby", "Paid one time detected");
                }
            }
            if (mUpdateConsent) askForConsent();
            else setUpAdView();
        } else if (resultResponseCode == BillingClient.BillingResponse.USER_CANCELED) {
            Log.i("BusyBaby", "onPurchasesUpdated() - user cancelled the purchase flow - skipping");
            setUpAdView();
        } else {
            Log.w("BusyBaby", "onPurchasesUpdated() got unknown resultCode: " + resultResponseCode);
        }
    }

    /**
     * Writes both holdover keys in one apply, so the deadline and the past-buyer flag are stored
     * together.
     */
    private void updateHoldover() {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean(SUBSCRIBER_AT_SOME_POINT, true);
        editor.putLong(SUB_HOLDOVER, System.currentTimeMillis() + threeDays());
        editor.apply();
    }

    /**
     * Treats the device as online only when an active network exists and reports connected; it
     * does not check that any server can be reached.
     */
    private boolean internetConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * 259,200,000 ms equals 3 × 24 × 60 × 60 × 1000, that is, three days in milliseconds.
     */
    private long threeDays() {
        return 259200000L;
    }
}
