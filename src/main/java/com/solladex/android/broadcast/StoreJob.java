package com.solladex.android.broadcast;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;

import com.solladex.android.data.AccessModel;
import com.solladex.android.data.AppPreferences;
import com.solladex.android.objects.Audio;

import java.io.File;
import java.util.ArrayList;

/**
 * Receiver that deletes uploaded recordings once their age in whole days reaches the "days"
 * preference. It also schedules and cancels its own repeating alarm.
 */
public class StoreJob extends BroadcastReceiver{
    AppPreferences preferences;
    private AccessModel data;
    private String path = Environment.getExternalStorageDirectory().getPath()+"/AudioRecorder/";
    

    @Override
    public void onReceive(Context context, Intent intent) 
    {
        Bundle value = intent.getExtras();
        preferences = new AppPreferences(context);
        data = new AccessModel(context);
        
        // Deletion runs only when the intent carries extras.
        if(value != null)
        {
            deleteFileStore();
        }
    }
    
    public void SetAlarm(Context context) 
    {
        AlarmManager am=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, StoreJob.class);
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);
        // Fires first right away, then every 12 hours.
        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), AlarmManager.INTERVAL_HALF_DAY, pi);
    }
    
    public void CancelAlarm(Context context)
    {
        Intent intent = new Intent(context, StoreJob.class);
        // Same component and request code 0 as SetAlarm, so this PendingIntent matches the
        // scheduled one and cancel removes it.
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
    }
    
    private void deleteFileStore()
    {
        try {
            long today = System.currentTimeMillis();
                        
            // An empty "days" value means no cleanup. The value "0" also disables it, as checked
            // below.
            if(!preferences.getValue("days").equals(""))
            {
                int dayspreference = Integer.parseInt(preferences.getValue("days"));
                    
                if(dayspreference == 0){
                    return;
                }

                ArrayList<Audio> listdelete = data.filesUploaded();

                for(int x = 0; x<=listdelete.size()-1; x++)
                {
                    Audio file = listdelete.get(x);
                    // The uploaded value is parsed as epoch millis. A non-numeric value throws,
                    // the catch below takes it, and the rest of the pass is skipped.
                    long datefile = Long.parseLong(file.getUploaded());
                    // Integer division truncates, so an age of 3.9 days counts as 3.
                    long diffDays = (today - datefile) / (24 * 60 * 60 * 1000);
                                    
                    // >= rather than equality, so a file whose day was missed (device off, alarm
                    // late, setting lowered) goes on the next run.
                    if (diffDays >= dayspreference) {
                        // Delete the file of media
                        File mediafile = new File(path+file.getName());
                        // The file goes first. The database row is removed whether or not the file
                        // existed.
                        if (mediafile.exists()) mediafile.delete();

                        // Delete record of Database
                        data.deleteFileUploaded(file.getName());
                    }
                }
            }
        } catch (Exception e) {}
    }
}
