/*
 * Shows the Preferences fragment as the whole screen, and sends both the action bar's up button
 * and the back key to Main with the extra "fragment" set to "2".
 */
package com.solladex.android;

import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.solladex.android.fragments.Preferences;

public class SettingNexusActivity extends PreferenceActivity{
    

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	 super.onCreate(savedInstanceState);
	 FragmentManager fragmentManager = getFragmentManager();
	 // Replacing android.R.id.content puts the fragment in place of any header list the preference
	 // activity would build.
	 fragmentManager.beginTransaction().replace(android.R.id.content,new Preferences()).commit();
	
	 // Up navigation makes the icon send android.R.id.home, handled below.
	 getActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		
		case android.R.id.home:

			Intent intent = new Intent(SettingNexusActivity.this, Main.class);
			intent.putExtra("fragment","2");
			startActivity(intent);

			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	Intent intent = new Intent(SettingNexusActivity.this, Main.class);
			intent.putExtra("fragment","2");
			startActivity(intent);
	    }
	    // Every key, back included, still reaches the default handling after Main is started.
	    return super.onKeyDown(keyCode, event);
	}
	
}
