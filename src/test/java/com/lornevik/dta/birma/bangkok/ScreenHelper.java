package com.lornevik.dta.birma.bangkok;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** Drives an Audio screen as a user would: opened from the launcher, rows tapped and long-pressed. */
final class ScreenHelper {
    /**
     * Static, and kept from one test to the next until open replaces it.
     */
    static ActivityController<? extends Activity> lastController;
    /** The last part of the actions of the services that opening the screen started. */
    static List<String> lastStarted;

    private ScreenHelper() {
    }

    @SuppressWarnings("unchecked")
    static Activity open(AppHost host, String title) {
        // The launcher only records the intent of the tapped item. The screen is built from it
        // below.
        Activity launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        AppHost.find(launcher.getWindow().getDecorView(), title).performClick();
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        try {
            // The screen class comes from the intent's component, so any screen the launcher names
            // can be opened.
            lastController = Robolectric.buildActivity(
                    (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        lastStarted = new java.util.ArrayList<String>();
        for (Intent started : host.runStartedServices()) {
            // An action ending in ".action.LOAD" gives "LOAD". With no dot, lastIndexOf gives -1
            // and the whole action is kept.
            lastStarted.add(started.getAction().substring(started.getAction().lastIndexOf('.') + 1));
        }
        return lastController.get();
    }

    static View row(Activity screen, String title) {
        View text = AppHost.find(screen.findViewById(R.id.recycler), title);
        assertNotNull(title, text);
        // The title text sits two levels below the row view, so a change to the row layout breaks
        // this.
        return (View) text.getParent().getParent();
    }

    static void tapRow(AppHost host, Activity screen, String title) {
        row(screen, title).performClick();
        host.runStartedServices();
    }

    static void click(AppHost host, Activity screen, int id) {
        screen.findViewById(id).performClick();
        host.runStartedServices();
    }

    /** Long-presses the row and picks the entry of its context menu. */
    static List<Intent> contextMenu(AppHost host, Activity screen, String title, String entry) {
        row(screen, title).performLongClick();
        // Assumes the long press showed an AlertDialog.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = menu.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // String.valueOf lets adapter items that are not strings be matched by their text.
            if (entry.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                shadowOf(list).performItemClick(i);
                return host.runStartedServices();
            }
        }
        throw new AssertionError("no context menu entry " + entry);
    }

    static void allowWriteSettings(boolean allowed) {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        // MODE_ERRORED denies writing settings; MODE_ALLOWED grants it.
        shadowOf(app.getSystemService(android.app.AppOpsManager.class)).setMode(
                android.app.AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(),
                allowed ? android.app.AppOpsManager.MODE_ALLOWED : android.app.AppOpsManager.MODE_ERRORED);
    }

    /**
     * Presses OK on the track info dialog. Robolectric prepares a managed dialog only when it
     * creates it, so the dialog is dropped for the next showDialog to create and prepare it anew,
     * as the platform prepares it on every show.
     */
    static void closeDialog(Activity screen) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the click's posted work before the dialog is dropped.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        screen.removeDialog(2);
    }

    static List<String> dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return AppHost.texts(dialog.getWindow().getDecorView());
    }
}
