/*
 * Turns an incoming search intent into a request to open the main activity with a
 * "SEARCH:"-prefixed query, then closes itself through finish() whether the handoff worked or not.
 */
package com.calrazo.homedj.ui;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;

import com.calrazo.homedj.MyApp;
import com.calrazo.homedj.api.InteractionLogging;
import com.calrazo.homedjlib.R;
import com.calrazo.ui.PopText;

public class SearchActivity extends Activity {
	
	@Override
	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_play_from_search);
		
		try {
			Intent intent = getIntent();
			// A query under the "PlayFromSearchQuery" extra is passed with the flag true;
			// otherwise the SearchManager.QUERY extra is used with false. A null query becomes
			// "SEARCH:null" through string concatenation.
			if (intent.hasExtra("PlayFromSearchQuery")) {
				String query = intent.getStringExtra("PlayFromSearchQuery");
				InteractionLogging.ActivityCreate(this, "PlayFromSearchQuery=" + query);
				MyApp.OpenMainActivity("Search", SearchActivity.this, true, "SEARCH:" + query);
			} else {
				String query = intent.getStringExtra(SearchManager.QUERY);
				InteractionLogging.ActivityCreate(this, "SearchManager.QUERY=" + query);
				MyApp.OpenMainActivity("Search", SearchActivity.this, false, "SEARCH:" + query);
			}
		} catch (Throwable e) {
			// Showing the message can fail on its own, so it gets its own catch and the stack
			// trace and finish() still run.
			try {
				PopText.show(this, "Failed to start search", 1);
			} catch (Throwable e1) {
				// do nothing
			}
			e.printStackTrace();
		} finally {
			finish();
		}
	}
}
