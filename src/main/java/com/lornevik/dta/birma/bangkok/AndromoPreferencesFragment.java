/*
 * Preference fragment whose onCreatePreferences adds no preferences, so its list is empty.
 */
package com.lornevik.dta.birma.bangkok;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat
{

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }
}
