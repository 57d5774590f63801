/*
 * Shows the settings defined in R.xml.setup. When the fragment resumes, the "file" and "days"
 * lists default to their first entry if they have no value. On stop it schedules the StoreJob
 * alarm and starts myConnectionTestService.
 */
package com.solladex.android.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.util.Log;

import com.solladex.android.R;
import com.solladex.android.broadcast.StoreJob;
import com.solladex.android.services.myConnectionTestService;

public class Preferences extends PreferenceFragment
{

	@Override
	public void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.setup);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		ListPreference file = (ListPreference) findPreference("file");
		ListPreference days = (ListPreference) findPreference("days");

		// A list with no stored value takes its first entry, so later readers find a value.
		if (file.getValue() == null)
			file.setValueIndex(0);
		if (days.getValue() == null)
		days.setValueIndex(0);



	}

	private StoreJob job;
    Intent syncAccountService;
	@Override
	public void onStop()
	{
		super.onStop();
        // Runs on every stop, so the alarm and the service pick up whatever settings were just
        // changed.
        job = new StoreJob();
        job.SetAlarm(getActivity().getApplicationContext());

        syncAccountService = new Intent(getActivity().getApplicationContext(), myConnectionTestService.class);
        getActivity().getApplicationContext().startService(syncAccountService);
        Log.i("onstopPreferences", "here in onstop");
	}

}
