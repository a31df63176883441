/*
 * Shows the preferences from the podcast_preferences XML and keeps each list preference's summary
 * equal to its selected entry. The DEFAULT_PLAY_MODE summary is set on resume, and later changes
 * arrive through the shared preferences listener, which is registered only between onResume and
 * onPause.
 */
package com.mivorio.dev137436.app270580;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    @Override
    public final void onCreatePreferences(final Bundle savedInstanceState, final String rootKey) {
        addPreferencesFromResource(R.xml.podcast_preferences);
        playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PodcastPreferencesFragment.this.getActivity());
        if (prefs != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshes the summary first, because changes made while paused were not heard by the
        // listener.
        this.playModePreference.setSummary(this.playModePreference.getEntry().toString());
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PodcastPreferencesFragment.this.getActivity());
        if (prefs != null) {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
        // Only keys that map to a ListPreference on this screen update a summary; other keys are
        // ignored.
        final Preference pref = findPreference(key);
        if (pref instanceof ListPreference) {
            final ListPreference listPref = (ListPreference) pref;
            pref.setSummary(listPref.getEntry());
        }
    }
}
