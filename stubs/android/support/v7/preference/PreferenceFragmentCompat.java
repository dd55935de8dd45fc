// Stand-in for the shrunk support library's PreferenceFragmentCompat: a platform Fragment whose
// a() is the hook that fills the preferences when it is created.
package android.support.v7.preference;

import android.app.Fragment;
import android.os.Bundle;

public abstract class PreferenceFragmentCompat extends Fragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        a();
    }

    public abstract void a();
}
