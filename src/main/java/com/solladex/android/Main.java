/*
 * Hosts the app's three screens as fragments in one frame. A drawer list built from the
 * nav_drawer_items strings switches between them by row position, and the launch intent picks the
 * first one. Both paths end in displayView, which replaces whatever fragment the frame holds.
 */
package com.solladex.android;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.solladex.android.fragments.Account;
import com.solladex.android.fragments.ListAudio;
import com.solladex.android.fragments.Record;

/**
 * Launcher activity: shows Record, ListAudio or Account in frame_container. The "fragment" extra
 * picks the first one: "1" the recordings, "2" the account, none the recorder.
 */
public class Main extends Activity implements AdapterView.OnItemClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_nexus);
		
		ListView menu = (ListView) findViewById(R.id.list_slidermenu);
		menu.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.nav_drawer_items)));
		menu.setOnItemClickListener(this);
		
		String fragment = getIntent().getStringExtra("fragment");
		if ("1".equals(fragment))
			displayView(1);
		else if ("2".equals(fragment))
			displayView(2);
		else
			displayView(0);
	}

	@Override
	public void onItemClick(AdapterView<?> list, View view, int position, long id) {
		// The row position maps straight to a screen, so the order of nav_drawer_items must match
		// the cases in displayView.
		displayView(position);
	}
	
	private void displayView(int position) {
		Fragment fragment;
		switch (position) {
		case 1:
			fragment = new ListAudio();
			break;
		case 2:
			fragment = new Account();
			break;
		// Position 0 and any other number, including a row past 2, show the recorder.
		default:
			fragment = new Record();
		}
		// replace drops the fragment shown before, so only one screen lives in the frame at a
		// time. commit is asynchronous and runs on a later pass of the main thread.
		getFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commit();
	}
}
