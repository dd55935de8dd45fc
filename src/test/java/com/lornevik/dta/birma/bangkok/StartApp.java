/*
 * Starts the app's launcher activity under Robolectric and prints what its screen shows. If the
 * open property names an item, it clicks the matching view, or else the options-menu item with
 * that title, then reads the intent the click started. open() builds and prints both the first
 * screen and any activity that click starts explicitly.
 */
package com.lornevik.dta.birma.bangkok;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as a launcher would and prints what its screen shows; with -Dopen=TITLE it then
 * taps that launcher item (or options menu item, such as About) and prints what it opened. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        Activity launcher = open(host, launch);
        String item = System.getProperty("open", "");
        if (item.isEmpty()) {
            return;
        }
        // Searches the whole window for a view with this text; if none matches, the options menu
        // is searched instead.
        View row = AppHost.find(launcher.getWindow().getDecorView(), item);
        // The launcher fills a RoboMenu so its items can be matched by title.
        android.view.Menu menu = new org.robolectric.fakes.RoboMenu(launcher);
        launcher.onCreateOptionsMenu(menu);
        if (row != null) {
            row.performClick();
        } else {
            for (int i = 0; i < menu.size(); i++) {
                // contentEquals compares the String with the item's CharSequence title, and every
                // item with that title is clicked.
                if (item.contentEquals(menu.getItem(i).getTitle())) {
                    shadowOf(launcher).clickMenuItem(menu.getItem(i).getItemId());
                }
            }
        }
        // This is null when the click started no activity.
        Intent next = shadowOf(launcher).getNextStartedActivity();
        if (next == null) {
            System.out.println("Nothing opened");
        } else if (next.getComponent() == null) {
            // An intent with no component, such as a link to view, cannot be loaded by open(), so
            // only its action and data are printed.
            System.out.println("Opens " + next.getAction() + " " + next.getDataString());
        } else {
            open(host, next);
        }
    }

    @SuppressWarnings("unchecked")
    private static Activity open(AppHost host, Intent intent) throws Exception {
        // Requires an explicit intent, because the activity class is loaded by its component name.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        host.runStartedServices();
        System.out.println("== " + activity.getTitle());
        for (String text : AppHost.texts(activity.getWindow().getDecorView())) {
            System.out.println(text);
        }
        return activity;
    }
}
