// Stand-in for the shrunk support library's MenuItemCompat: b expands a menu item's action view
// (the refresh item's progress bar), a collapses it again.
package android.support.v4.view;

import android.view.MenuItem;

public final class g {
    private g() {
    }

    public static boolean a(MenuItem item) {
        return item.collapseActionView();
    }

    public static boolean b(MenuItem item) {
        return item.expandActionView();
    }
}
