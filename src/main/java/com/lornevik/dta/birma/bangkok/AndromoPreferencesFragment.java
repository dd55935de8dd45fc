package com.lornevik.dta.birma.bangkok;

import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat
{

    @Override
    public final void a() {
    }
}
