/*
 * Gives every test a started app in Robolectric. Before each test a local HTTP server is started
 * if none runs yet, the song server and YouTube root settings are pointed at its port, the package
 * gets a signature, DataManager's statics are cleared, purchases are emptied, AsyncTasks run
 * inline and recorded tones are cleared. Activities are launched through ActivityControllers kept
 * in a map, and helpers such as follow, pressBack and leave move them through the lifecycle steps
 * the system would, idling the main looper after each step so posted work has run before a test
 * looks.
 */
package com.sybeto.busybaby;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.preference.PreferenceManager;


import com.android.billingclient.api.BillingClient;
import com.sun.net.httpserver.HttpServer;
import com.sybeto.busybaby.data.DataManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashSet;

import standin.StandInServer;

/** Runs the app as a device would: stand-in server on loopback, settings pointed at it, a signed package. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Static, so one server serves every test in the class loader; port 0 lets the system choose a
     * free port, which pointAt then writes into the settings.
     */
    static HttpServer server;
    protected Context context;
    /**
     * Maps each launched activity to its controller, so later pause, resume and destroy steps act
     * on that same instance.
     */
    private final java.util.Map<Activity, ActivityController<? extends Activity>> controllers = new java.util.HashMap<>();

    @Before
    public void setUpApp() throws Exception {
        if (server == null) {
            server = StandInServer.start(0, Paths.get("stubs/server/data"));
        }
        context = RuntimeEnvironment.getApplication();
        pointAt(server.getAddress().getPort());
        PackageInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        info.signatures = new Signature[]{new Signature("0123456789abcdef")};
        // Cleared before each test as well as on relaunch, so no DataManager state carries over
        // from an earlier test.
        newProcess();
        BillingClient.setPurchasesForTest(Collections.emptyList());
        // AsyncTasks run on the calling thread, so their work has finished when the call that
        // started them returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Emptied so assertNextTone sees only tones from this test.
        ToneRecorder.tones.clear();
    }

    protected void pointAt(int port) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(DataManager.PREF_SONG_SERVER, "127.0.0.1:" + port)
                .putString(VideoSearchActivity.PREF_YOUTUBE_ROOT_URL, "http://127.0.0.1:" + port + "/")
                .commit();
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Launches the activity that the manifest's launcher intent names. */
    protected MainActivity launchMain() throws Exception {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return (MainActivity) launch(intent);
    }

    @SuppressWarnings("unchecked")
    protected Activity launch(Intent intent) throws Exception {
        // Needs an explicit component in the intent, as both the launcher intent and new
        // Intent(this, SomeActivity.class) give.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() takes the activity through create, start, resume and making it visible.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.put(controller.get(), controller);
        idle();
        return controller.get();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void setPrefs(String key, Object value) {
        android.content.SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // The value's class picks the editor method and any other type is cast to String; settings
        // read with getString, such as consecutiveBackTaps, must be passed as strings, e.g. "3"
        // rather than 3.
        if (value instanceof Integer) editor.putInt(key, (Integer) value);
        else if (value instanceof Long) editor.putLong(key, (Long) value);
        else if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
        else editor.putString(key, (String) value);
        editor.commit();
    }

    /** Relaunches as a new process would after the app was closed: files and settings stay. */
    protected MainActivity relaunchMain() throws Exception {
        newProcess();
        return launchMain();
    }

    /** DataManager is a process-wide singleton: forgets it as a new process would. */
    private static void newProcess() throws Exception {
        // songNameSet is static too, so it gets a new empty set alongside the null instance.
        setStatic(DataManager.class, "mInstance", null);
        setStatic(DataManager.class, "songNameSet", new HashSet<String>());
    }

    /** Picks the drawer item and launches the screen it starts. */
    protected Activity openFromDrawer(MainActivity main, int itemId) throws Exception {
        ((com.google.android.material.navigation.NavigationView) main.findViewById(R.id.nav_view))
                .getMenu().performIdentifierAction(itemId, 0);
        return follow(main);
    }

    /** The activity that the given one started last, launched as the system would: the first one pauses. */
    protected Activity follow(Activity from) throws Exception {
        // getNextStartedActivity removes the intent it returns, so each started activity can be
        // followed only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        org.junit.Assert.assertNotNull("nothing started", intent);
        // The starting activity is paused before the new one is created, the order the system
        // uses.
        controllers.get(from).pause();
        return launch(intent);
    }

    /** Presses back on the activity: when it finishes, it goes away and the one below comes back. */
    protected boolean pressBack(Activity activity, Activity below) {
        // BackTapLockedActivity may swallow the press; only a press that finishes the activity
        // counts as leaving.
        activity.onBackPressed();
        idle();
        if (activity.isFinishing()) {
            leave(activity);
            if (below != null) {
                controllers.get(below).resume();
                idle();
            }
        }
        return activity.isFinishing();
    }

    protected void leave(Activity activity) {
        controllers.get(activity).pause().stop().destroy();
        idle();
    }

    /** Swipes a row away through the ItemTouchHelper callback that the list attached. */
    protected static void swipe(androidx.recyclerview.widget.RecyclerView list, int position) throws Exception {
        // ItemTouchHelper keeps its callback private and adds itself to the list as an item
        // decoration, so the list's first decoration is taken to be the helper.
        Field field = androidx.recyclerview.widget.ItemTouchHelper.class.getDeclaredField("mCallback");
        field.setAccessible(true);
        androidx.recyclerview.widget.ItemTouchHelper.Callback callback =
                (androidx.recyclerview.widget.ItemTouchHelper.Callback) field.get(list.getItemDecorationAt(0));
        // Calls onSwiped directly with LEFT instead of playing a drag gesture.
        callback.onSwiped(list.findViewHolderForAdapterPosition(position), androidx.recyclerview.widget.ItemTouchHelper.LEFT);
        idle();
    }

    protected static android.view.View row(androidx.recyclerview.widget.RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** A tap at (x, y) on the view, as a finger would give it. */
    protected static void tap(android.view.View view, float x, float y) {
        long now = android.os.SystemClock.uptimeMillis();
        int[] location = new int[2];
        view.getLocationInWindow(location);
        android.view.View root = view.getRootView();
        // Coordinates go from view-local to window terms by adding the view's window position.
        // Dispatching at the root view passes the event through the activity's dispatchTouchEvent,
        // where BackTapLockedActivity resets its back count on ACTION_DOWN.
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, location[0] + x, location[1] + y, 0));
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, location[0] + x, location[1] + y, 0));
        idle();
    }

    protected static android.app.Dialog dialogShowing(String message) {
        // Looks through every dialog shown so far and returns the first AlertDialog still showing
        // whose message equals the text exactly, or null.
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog instanceof android.app.AlertDialog
                    && message.equals(shadowOf((android.app.AlertDialog) dialog).getMessage().toString())) {
                return dialog;
            }
        }
        return null;
    }

    protected void clickDialog(String message, int button) {
        android.app.Dialog dialog = dialogShowing(message);
        org.junit.Assert.assertNotNull("no dialog: " + message, dialog);
        ((android.app.AlertDialog) dialog).getButton(button).performClick();
        idle();
    }

    protected String string(int id) {
        return context.getString(id);
    }

    protected void writeFile(String name, String content) throws Exception {
        // MODE_PRIVATE replaces any earlier content of the file in the app's files directory, the
        // same place readFile reads from.
        try (java.io.FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(content.getBytes("UTF-8"));
        }
    }

    protected String readFile(String name) throws Exception {
        return new String(java.nio.file.Files.readAllBytes(new java.io.File(context.getFilesDir(), name).toPath()), "UTF-8");
    }

    /** A saved search result as videos.json holds it. */
    protected static String video(String id, String title, boolean enabled, long fetchedDate) {
        // For example video("a1", "Song", true, 5) gives
        // {"id":{"kind":"youtube#video","videoId":"a1"},"snippet":{"title":"Song"},"enabled":true,"fetchedDate":5},
        // matching SearchResult's fields.
        return "{\"id\":{\"kind\":\"youtube#video\",\"videoId\":\"" + id + "\"},\"snippet\":{\"title\":\""
                + title + "\"},\"enabled\":" + enabled + ",\"fetchedDate\":" + fetchedDate + "}";
    }

    /** Whether the main screen's drawer opened. Nothing draws here, so its slide is moved on by hand. */
    protected static boolean drawerOpened(Activity activity) {
        androidx.drawerlayout.widget.DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Moves the clock on one second so the drawer's slide has run its course, then lets
        // computeScroll carry the drawer to where that time puts it.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        drawer.computeScroll();
        drawer.computeScroll();
        idle();
        return drawer.isDrawerOpen(androidx.core.view.GravityCompat.START);
    }
}
