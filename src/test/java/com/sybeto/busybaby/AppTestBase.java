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
    static HttpServer server;
    protected Context context;

    @Before
    public void setUpApp() throws Exception {
        if (server == null) {
            server = StandInServer.start(0, Paths.get("stubs/server/data"));
        }
        context = RuntimeEnvironment.getApplication();
        pointAt(server.getAddress().getPort());
        PackageInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        info.signatures = new Signature[]{new Signature("0123456789abcdef")};
        // DataManager is a process-wide singleton: each test starts as a new process would.
        setStatic(DataManager.class, "mInstance", null);
        setStatic(DataManager.class, "songNameSet", new HashSet<String>());
        BillingClient.setPurchasesForTest(Collections.emptyList());
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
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
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        idle();
        return controller.get();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void setPrefs(String key, Object value) {
        android.content.SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        if (value instanceof Integer) editor.putInt(key, (Integer) value);
        else if (value instanceof Long) editor.putLong(key, (Long) value);
        else if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
        else editor.putString(key, (String) value);
        editor.commit();
    }

    /** Relaunches as a new process would after the app was closed: files and settings stay. */
    protected MainActivity relaunchMain() throws Exception {
        setStatic(DataManager.class, "mInstance", null);
        setStatic(DataManager.class, "songNameSet", new HashSet<String>());
        return launchMain();
    }

    /** The activity that the given one started last, launched as the system would. */
    protected Activity follow(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        org.junit.Assert.assertNotNull("nothing started", intent);
        return launch(intent);
    }

    protected static android.app.Dialog dialogShowing(String message) {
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
        try (java.io.FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(content.getBytes("UTF-8"));
        }
    }

    protected String readFile(String name) throws Exception {
        return new String(java.nio.file.Files.readAllBytes(new java.io.File(context.getFilesDir(), name).toPath()), "UTF-8");
    }

    /** A saved search result as videos.json holds it. */
    protected static String video(String id, String title, boolean enabled, long fetchedDate) {
        return "{\"id\":{\"kind\":\"youtube#video\",\"videoId\":\"" + id + "\"},\"snippet\":{\"title\":\""
                + title + "\"},\"enabled\":" + enabled + ",\"fetchedDate\":" + fetchedDate + "}";
    }
}
