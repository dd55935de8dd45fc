// Stand-in for the support MultiDex library: the platforms this app runs on load every dex
// file themselves, so there is nothing to install.
package android.support.multidex;

import android.content.Context;

public final class MultiDex {
    private MultiDex() {
    }

    /**
     * Empty here. The library loads secondary dex files itself on platforms before API 21.
     */
    public static void install(Context context) {
    }
}
