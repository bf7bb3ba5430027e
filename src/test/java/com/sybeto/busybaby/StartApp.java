/*
 * Runs as a JUnit test yet asserts nothing. It launches MainActivity and prints what the main
 * screen shows, read from its views by id, then walks the drawer's menu, then lists the dialogs
 * that are still open.
 */
package com.sybeto.busybaby;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app in its host, as the launcher does, with the stand-in server running and the
 * settings pointed at it, and prints what the main screen and its dialogs show. Not part of the
 * test suite: run it with mvn -q test -Dtest=StartApp
 */
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        System.out.println("Stand-in server on 127.0.0.1:" + server.getAddress().getPort());
        MainActivity main = launchMain();
        System.out.println("== Main screen ==");
        System.out.println("Toolbar: " + ((Toolbar) main.findViewById(R.id.toolbar)).getTitle());
        Button start = main.findViewById(R.id.btn_start_baby_mode);
        // isShown is also false when a parent view is hidden, so "(hidden)" reflects what a user
        // would see.
        System.out.println("Button: " + start.getText() + (start.isShown() ? "" : " (hidden)"));
        System.out.println("Rating bar: " + (main.findViewById(R.id.ratingBar).isShown() ? "shown" : "hidden"));
        System.out.println("Feedback button: " + main.findViewById(R.id.fab).getContentDescription());
        NavigationView nav = main.findViewById(R.id.nav_view);
        System.out.println("Drawer header: " + ((TextView) nav.getHeaderView(0).findViewById(R.id.textViewEmail)).getText());
        Menu menu = nav.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Items whose action view is a CompoundButton, such as a switch, get their checked
            // state appended, and other items print their title alone.
            String state = item.getActionView() instanceof CompoundButton
                    ? (((CompoundButton) item.getActionView()).isChecked() ? " [on]" : " [off]") : "";
            System.out.println("Drawer: " + item.getTitle() + state);
        }
        // Robolectric's list of shown dialogs also keeps dialogs already dismissed, so isShowing
        // filters those out. Only platform AlertDialogs are printed.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog instanceof android.app.AlertDialog) {
                android.app.AlertDialog alert = (android.app.AlertDialog) dialog;
                System.out.println("== Dialog ==");
                System.out.println(org.robolectric.Shadows.shadowOf(alert).getMessage());
                for (int button : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
                    // Buttons with an empty label are not printed.
                    if (alert.getButton(button).getText().length() > 0) {
                        System.out.println("  button: " + alert.getButton(button).getText());
                    }
                }
            }
        }
    }
}
