/*
 * Shows the podcast settings screen by placing a PodcastPreferencesFragment in the layout's
 * content container under a toolbar with an up button, and offers a static reader for the stored
 * default play mode.
 */
package com.mivorio.dev137436.app270580;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

/**
 * Displays preferences for the podcast.
 */

public class PodcastPreferences extends AppCompatActivity {

	protected Toolbar toolbar;

    public static PlayMode getPlayMode(final Context context) {
        PlayMode playMode = PlayMode.STREAM;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null) {
            // Reads DEFAULT_PLAY_MODE from the default shared preferences, the store the
            // preference fragment edits, and falls back to STREAM when the key is unset; a stored
            // value that is not a PlayMode name makes valueOf throw.
            playMode = PlayMode.valueOf(prefs.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name()));
        }
        return playMode;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.podcast_preferences_layout);

		getSupportFragmentManager().beginTransaction()
		.replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
		.commit();

		// Toolbar
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (null != toolbar) {
			setSupportActionBar(toolbar);
		}

		final ActionBar actionBar = getSupportActionBar();
		if (null != actionBar) {
			actionBar.show();
			actionBar.setDisplayShowCustomEnabled(false);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setTitle(R.string.options_menu_preferences);
		}

    }

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		final int id = item.getItemId();
		// The up button closes this screen rather than starting a parent activity.
		if (id == android.R.id.home) {
			// Close activity
			finish();
		}

		return super.onOptionsItemSelected(item);
	}

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Reports the stop to ActivityTracker after the superclass has handled it.
        ActivityTracker.activityStopped(this);
	}
}
