/*
 * Shows the profile name and two account status icons, and opens SettingNexusActivity when the
 * settings row is tapped. The lifecycle methods need a fixed order: onCreate stores the context,
 * onCreateView finds the views, onStart builds the AppPreferences, and onResume reads the stored
 * profile name and account value. onResume also registers a receiver for
 * myConnectionTestService.STATUS_SYNC broadcasts, and onStop unregisters it. While it is
 * registered, each broadcast recolours the icons from the stored account value.
 */
package com.solladex.android.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solladex.android.R;
import com.solladex.android.SettingNexusActivity;
import com.solladex.android.data.AppPreferences;
import com.solladex.android.services.myConnectionTestService;

public class Account extends Fragment {

	static final String tagFragment = "accountFM";
	private TextView profileName;
	/**
	 * Holds the application context, so the receiver is registered in onResume and removed in
	 * onStop through the same object.
	 */
	private Context context;
	private Activity activity;
	private LinearLayout ln;
	private ImageView statusAccount;
	private AppPreferences preferences;
	private ImageView iconAccount;

	public Account() {

	}

	/**
	 * Runs only between onResume and onStop, so statusAccount, iconAccount and preferences are
	 * already set when it fires.
	 */
	private BroadcastReceiver br = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A broadcast without the "sycn" extra yields -1, which shows the error icons whatever
			// the stored account value is.
			int v = intent.getIntExtra("sycn", -1);

			if (v == -1) {
				statusAccount.setBackgroundDrawable(context.getResources()
						.getDrawable(R.drawable.icon_account_error));
				iconAccount.setBackgroundDrawable(context.getResources()
						.getDrawable(R.drawable.ic_addacount));
			} else if (!preferences.getValue(getString(R.string.setting_account)).equals("")) {
				// Expects setting_account to hold an integer; an empty one, as onResume does, leaves
				// the icons as they were. 0 and 2 show the error icon (2 adds the sync icon), 1
				// shows ok, and other values leave the icons as they were.
				int syn_value = Integer.parseInt(preferences
						.getValue(getString(R.string.setting_account)));
				switch (syn_value) {
				case 0:
					statusAccount.setBackgroundDrawable(context.getResources()
							.getDrawable(R.drawable.icon_account_error));
					iconAccount.setBackgroundDrawable(context.getResources()
							.getDrawable(R.drawable.ic_addacount));
					break;
				case 1:
					statusAccount.setBackgroundDrawable(context.getResources()
							.getDrawable(R.drawable.icon_account_ok));
					iconAccount.setBackgroundDrawable(context.getResources()
							.getDrawable(R.drawable.ic_addacount));
					break;
				case 2:
					statusAccount.setBackgroundDrawable(context.getResources()
							.getDrawable(R.drawable.icon_account_error));
					iconAccount.setBackgroundDrawable(context.getResources()
							.getDrawable(R.drawable.icon_sync));
					break;

				}
			}

		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.activity = getActivity();
		// The application context is used for resources and for registering the receiver.
		this.context = getActivity().getApplicationContext();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_account, container,
				false);

		// The whole settings row acts as one button that opens SettingNexusActivity.
		this.ln = (LinearLayout) view.findViewById(R.id.lnsetting);
		this.statusAccount = (ImageView) view
				.findViewById(R.id.statusaccount);
		this.iconAccount = (ImageView) view.findViewById(R.id.ic_state_sync);
		this.profileName = (TextView) view.findViewById(R.id.txtprofile);

		ln.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),
						SettingNexusActivity.class);
				startActivity(intent);
			}

		});

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Built here rather than in onCreate, which still comes before onResume and the receiver,
		// the two places that read it.
		this.preferences = new AppPreferences(context);
	}

	public void onResume() {
		super.onResume();
		// An empty stored name falls back to the defaultProfileName string.
		if (preferences.getValue("profilename").equals("")) {
			profileName.setText(getString(R.string.defaultProfileName));
		} else {
			profileName.setText(preferences.getValue("profilename"));
		}

		if (!preferences.getValue(getString(R.string.setting_account)).equals(
				"")) {
			int syn_value = Integer.parseInt(preferences
					.getValue(getString(R.string.setting_account)));

			// Only value 1 changes the icons here, and any other value keeps the layout's icons
			// until a sync broadcast arrives.
			if (syn_value == 1) {
				statusAccount.setBackgroundDrawable(context.getResources()
						.getDrawable(R.drawable.icon_account_ok));
				iconAccount.setBackgroundDrawable(context.getResources()
						.getDrawable(R.drawable.ic_addacount));
			}

		}

		// The icons follow sync results only from here until onStop.
		context.registerReceiver(br, new IntentFilter(myConnectionTestService.STATUS_SYNC));
		Log.i("onResume", "AccountFragment");

	}

	public void onStop() {
		super.onStop();
		context.unregisterReceiver(br);
		Log.i("onStop", "AccountFragment");
	}

}
