/*
 * Checks whether the stored account can log in to the FTP server over explicit TLS. The
 * constructor reads the username and password from AppPreferences and the server name from a
 * string resource, once. checkStatus then opens a session with them, reports whether it is
 * connected after login, and closes that session in every case.
 */
package com.solladex.android.helpers;

import android.content.Context;
import android.util.Log;

import com.solladex.android.R;
import com.solladex.android.data.AppPreferences;

import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPDataTransferListener;

public class ftpupload implements FTPDataTransferListener{
	
	AppPreferences preferences;
	Context context;
	String usr = "";
	String pwd = "";
	String server;
	FTPClient client = null;
	
	private static final String FILENAME = "myConnect.txt";
	
	public ftpupload(Context context){
		
		this.context = context;
		preferences = new AppPreferences(context);
		usr = preferences.getValue("username");
		pwd = preferences.getValue("password");
		this.server = context.getString(R.string.serverName);
		
	}
	
	
	public boolean checkStatus(){
		
		boolean status = false;
	
		try{
			
			Log.i("checkStatus", "fptupload");
			
			// Both credentials must be non-empty. Otherwise no connection is tried and the result
			// stays false.
			if(!usr.equals("") && !pwd.equals("")){
				    client = new FTPClient();
					client.setSecurity(FTPClient.SECURITY_FTPES);
					client.connect(server);
					client.setType(FTPClient.TYPE_BINARY);
					client.setPassive(true);
					client.login(usr, pwd);
					// Any step above that throws skips this assignment, so status becomes true
					// only after connect and login have both returned.
					status = client.isConnected();
			}
			else{
				Log.i("ftp status", "no checking");
			}
			
		}catch(Exception e ){
			e.printStackTrace();
			Log.i("ftp status",String.valueOf(e.getMessage()));
		}finally{
			// The check ends the session it opened, whether the login passed or failed.
			try{
				if(client != null && client.isConnected()) client.disconnect(true);
			}catch(Exception e){}
		}
		
		return status;
	}


	@Override
	public void aborted() {}
	
	@Override
	public void completed() {}
	
	@Override
	public void failed() {}
	
	@Override
	public void started() {}
	
	@Override
	public void transferred(int length) {}
	
	

}
