package com.mivorio.dev137436.app270580;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    @Override
    public final void a() {
        // This throws if the field a is still null, as happens before super.onCreate.
        if (this.a == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }
        PreferenceScreen screen = this.a.a(this.d_3, this.b());
        PreferenceManager preferenceManager = this.a;
        // Replace the current preference screen if it differs
        boolean screenChanged;
        // The old screen gets l() and is swapped out only when the new screen differs. Message 1
        // is posted only if one is not already queued.
        if (screen != preferenceManager.c_3) {
            if (preferenceManager.c_3 != null) {
                preferenceManager.c_3.l();
            }
            preferenceManager.c_3 = screen;
            screenChanged = true;
        } else {
            screenChanged = false;
        }
        if (screenChanged && screen != null) {
            this.b = true;
            if (this.c && !this.e.hasMessages(1)) {
                this.e.obtainMessage(1).sendToTarget();
            }
        }
        // onResume dereferences this, so the screen must contain a ListPreference keyed
        // DEFAULT_PLAY_MODE.
        playModePreference = (ListPreference) this.b().c("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PodcastPreferencesFragment.this.getActivity());
        if (prefs != null) {
            // This pairs with the registration in onResume, so changes are observed only while the
            // fragment is resumed.
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        this.playModePreference.a((CharSequence) this.playModePreference.f().toString());
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PodcastPreferencesFragment.this.getActivity());
        if (prefs != null) {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
        // Keys with no preference, or whose preference is not a ListPreference, are ignored.
        final Preference pref = this.a(key);
        if (pref instanceof ListPreference) {
            final ListPreference listPref = (ListPreference) pref;
            pref.a(listPref.f());
        }
    }
}
