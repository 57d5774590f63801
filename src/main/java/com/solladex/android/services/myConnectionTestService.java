/*
 * Runs one FTP login check and stores its result in preferences. onStartCommand calls check, which
 * writes "2" to the setting_account preference and broadcasts STATUS_SYNC. A worker thread then
 * runs ftpupload.checkStatus and posts its Boolean to hr. hr writes "1" on success or "0"
 * otherwise, broadcasts again and stops the service.
 */
package com.solladex.android.services;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.solladex.android.R;
import com.solladex.android.data.AppPreferences;
import com.solladex.android.helpers.ftpupload;

public class myConnectionTestService extends Service {
	
	
	private Thread thftpcheck;
	public final static String STATUS_SYNC = "sync_account";
	Intent managerSync;
	private AppPreferences preferences;


	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int idService) {
		
		
		preferences = new AppPreferences(getApplicationContext());
		managerSync = new Intent(STATUS_SYNC);
		Log.i("startmyconectiontest", "start");
		
		check();
		
		return Service.START_STICKY;
	}

	private void check() {
		
		Log.i("onHandleIntent", "handle");
		// "2" stays in place until hr replaces it, and the broadcast tells receivers that the
		// value changed.
		preferences.saveValue(getString(R.string.setting_account), "2");
	    managerSync.putExtra("sycn", 1);
	    sendBroadcast(managerSync);
		
		// The FTP login is blocking network work, so it runs on its own thread instead of the main
		// thread.
		thftpcheck = new Thread(new Runnable(){
				
				public void run(){
			
					ftpupload ftp = new ftpupload(getApplicationContext());
					boolean result = ftp.checkStatus();
					
					Message m = new Message();
					m.obj = result;
					hr.sendMessage(m);
		
				}
		});
		thftpcheck.start();
		
	}
	

	/**
	 * This Handler is built as a field initializer when the service is created, so it delivers on
	 * the main thread. The preference write and stopSelf run there.
	 */
	private Handler hr  =  new Handler() {  
	       
		public void handleMessage (Message msg) {  
			  
			// msg.obj carries the Boolean from checkStatus.
			boolean result = (Boolean) msg.obj;
			
			if(result){
				
				Log.i("Status ", "true 1");
				preferences.saveValue(getString(R.string.setting_account), "1");
			}else{
				Log.i("Status ", "false 0");
				preferences.saveValue(getString(R.string.setting_account), "0");
			}
			
			managerSync.putExtra("sycn", 1);
			sendBroadcast(managerSync);
			myConnectionTestService.this.stopSelf();
		}  
		
	};  

}
