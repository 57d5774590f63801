/*
 * Converts a recorded raw file to MP3, registers it, and uploads it when the request asks for
 * that. onStartCommand reads the raw name from the start intent and looks up its ConvertList
 * through AccessModel. A worker thread then encodes with the native Lame library, registers the
 * MP3, uploads it when the event is 1, deletes the temporary files and broadcasts STATUS_CONVERT.
 * One notification per audio id shows each stage. The finished name goes back to the main thread,
 * which stores the MP3's playing time.
 */
package com.solladex.android.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.solladex.android.Main;
import com.solladex.android.R;
import com.solladex.android.data.AccessModel;
import com.solladex.android.data.AppPreferences;
import com.solladex.android.data.ConvertList;

import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPDataTransferListener;

import java.io.File;
import java.util.concurrent.TimeUnit;

public class myConvertService extends Service {
	
	private NotificationManager notification_manager;  
	private Intent notificationIntent;  
	private PendingIntent contIntent; 
	private Intent managerconverted;
	public final static String STATUS_CONVERT = "Converted"; 
	MediaPlayer media;
	private ConvertList infoAudio;
	private NotificationCompat.Builder noti;
	private AppPreferences preferences;
	private AccessModel data;
	private static final String PATH_AUDIORECORDER = Environment.getExternalStorageDirectory().getPath() + "/AudioRecorder/";
	FTPClient client = null;
	
	
	private static native void  convertMP3(String path, String mp3Path, String progressPath, int SampleRate, int BitRate);
	private static native void kill();
	
    static {
        // Loads the native library when the class initializes. If the library is missing,
        // UnsatisfiedLinkError stops the class loading before any native call.
        System.loadLibrary("Lame");
    }
    
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	@Override
	public void onCreate() {
		
		super.onCreate();
		
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int idService) {
		preferences = new AppPreferences(getApplicationContext());
		managerconverted = new Intent(STATUS_CONVERT);
		
		notification_manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE); 
		
		// The raw name arrives under the key held in the rawFileName string resource; without
		// extras, nothing is converted.
		Bundle extras = intent.getExtras();
        if (extras != null) {
        	convertaudio(extras.getString(getString(R.string.rawFileName)));
        }
        
		return Service.START_NOT_STICKY;
	}

	/**
	 * Posts or replaces the notification with this id, so each later stage for the same audio
	 * overwrites the last. Only the exact title "Saving File" gets the animated icon. Tapping the
	 * notification opens Main with fragment "1" and dismisses it.
	 */
	public void notificationConvert(int id, String title,String msg){
		
		noti = new NotificationCompat.Builder(this);		
		noti.setContentTitle(getApplication().getString(R.string.app_name)); 
		noti.setContentText(title + " " + msg); 
		
		if(title.equals("Saving File"))
			noti.setSmallIcon(R.drawable.animation_convert);
		else
			noti.setSmallIcon(R.drawable.ic_mic);
		
		notificationIntent= new Intent(getApplicationContext(), Main.class);
		notificationIntent.putExtra("fragment", "1");
		contIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, 0);
		noti.setContentIntent(contIntent);
		noti.setAutoCancel(true);
		
		notification_manager.notify(id, noti.build());
		
	}
	
	private void convertaudio(String rawFile){
		
		data = new AccessModel(getApplicationContext());
				
		infoAudio = data.fileToConvert(rawFile);
		
		if(infoAudio != null){
			process();
		}
	}
	
	private void process(){
		
		// Conversion, saving and upload run here, off the main thread. Only the finished MP3 name
		// is posted to myHand. The thread keeps its own request, since a later start command
		// replaces infoAudio.
		final ConvertList info = infoAudio;
		Thread th = new Thread(){

			@Override
			public void run() {
				
                File file = new File(PATH_AUDIORECORDER  + info.getTmpname());
				
				if (file.exists()){

					// A non-numeric event throws NumberFormatException here, on the worker thread,
					// before any conversion starts.
					String namefile = convertWavToMp3(info.getId(), info.getName(),info.getTmpname(), Integer.parseInt(info.getEvent()));
					Message msg = new Message();
					msg.obj = namefile;
					
					if(namefile != ""){
						myHand.sendMessage(msg);
					}
				
				}
				
			}
				
		};
		
		th.start();
	}
	
	
	/**
	 * Created with the service on the main thread, so the Toast and MediaPlayer run there.
	 */
	private Handler myHand =  new Handler() {  
	      
		 public void handleMessage (Message msg) {  

			 final String filename = (String)msg.obj;
			 Toast.makeText(getBaseContext(), getApplicationContext().getString(R.string.messageSaveFile) + " " + filename, Toast.LENGTH_LONG).show();
			 getTotalTimeAudio(filename);
			
		 }
		  
	};  
	
	/**
	 * Returns the MP3 name, or "" when the raw file is missing or any step throws. Spaces become
	 * underscores, so "voice note" gives "voice_note.mp3"; an empty name uses the current
	 * milliseconds instead.
	 */
	private String convertWavToMp3(int id, String nameFile, String tmpnamefile, int updateStateFile){
						
		String filename;
		String msg = "";
		
		
		if(nameFile.length() > 0){
			filename = nameFile.replace(" ", "_");
		}else{
			filename = String.valueOf(System.currentTimeMillis());
		}
		
		
	        try
	        {
	        	// The same id, so "File Save" later replaces this notification.
	        	notificationConvert(id, "Saving File", filename + ".mp3" );
	        	
	        	String mp3FileWPath = PATH_AUDIORECORDER + filename + ".mp3";
                String progFileWPath = PATH_AUDIORECORDER + "progress.txt";
                String fileRawPath = PATH_AUDIORECORDER + tmpnamefile;
                
        		File file = new File(fileRawPath);
        		
                // If the raw file is gone, nothing is encoded and msg stays "".
                if (file.exists()){
                	
    	        	// Order matters here: the MP3 is registered, and possibly uploaded, before
    	        	// deleteFiles removes its raw and WAV sources.
    	        	convertMP3(fileRawPath, mp3FileWPath, progFileWPath, this.getApplication().getResources().getInteger(R.integer.RECORDER_SAMPLERATE), 64);
            	
    	        	notificationConvert(id, "File Save", filename + ".mp3" );
    	        	saveFile(updateStateFile, id, filename + ".mp3", tmpnamefile);
                	deleteFiles(fileRawPath, tmpnamefile, progFileWPath);
                	
                	
                	managerconverted.putExtra("statusConv", this.getApplication().getResources().getString(R.string.statusconvert));
               	    sendBroadcast(managerconverted);
               	    msg = filename + ".mp3";
       	        	
       	        	
                }
                	
                
	        }
	        catch (Exception e)
	        {
	        	e.printStackTrace();
	        	notificationConvert(id, "Saving Failed", filename + ".mp3" );
	            msg = "";
	        }

	        return msg;
	    }
	
	
	/**
	 * Stores the MP3's duration as "mm:ss" through updateTotalAudio. One second is added before
	 * converting: for example 65,400 ms becomes 66,400, which gives 1 minute and 66 seconds, so 6
	 * seconds remain and the text is "01:06".
	 */
	private void getTotalTimeAudio(String filename){
		  
		  media = MediaPlayer.create(this,  Uri.parse(PATH_AUDIORECORDER + filename));
		  // A file that the player can't open leaves the total time empty.
		  if (media == null) return;
		  int minutos = Integer.parseInt(String.format("%d", 
			      TimeUnit.MILLISECONDS.toMinutes(media.getDuration() + 1000)));
		  
		  int calcularSegundos = Integer.parseInt(String.format("%d", 
				    TimeUnit.MILLISECONDS.toSeconds(media.getDuration() + 1000)));
		  media.release();
				     
		  
		  int segundos = calcularSegundos - (minutos * 60);
		  
		  String minutosString;
		  String segundosString;
		  
		  if (Integer.toString(minutos).length() <= 1){
		   // 0 + String concatenates, so minute 1 becomes "01"; values with two or more digits are
		   // kept as they are.
		   minutosString = 0 + Integer.toString(minutos);
		   
		  } else {
		   minutosString = Integer.toString(minutos);
		  }
		  
		  if (Integer.toString(segundos).length() <= 1){
		   segundosString = 0 + Integer.toString(segundos);   
		  } else {
		   segundosString = Integer.toString(segundos);
		  }
		  
		  data.updateTotalAudio(filename, (minutosString + ":" + segundosString) );
		 
	}
	
	/**
	 * Deletes the WAV beside the raw file (the same path with ".raw" replaced by ".wav"), then the
	 * raw file and the progress file, then passes the temporary name to deleteFileConverted.
	 * Delete results are not checked, so a missing file doesn't stop the later steps.
	 */
	private void deleteFiles(String rawfilepath, String raw, String processfile){
		
		   File fname = new File(rawfilepath.replace(".raw", ".wav"));
	 	   fname.delete();
	 	   
	 	   File fnameraw = new File(rawfilepath);
	 	   fnameraw.delete();
	 	   
	 	   File ftemp = new File(processfile);
		   ftemp.delete();
		   
		   data.deleteFileConverted(raw); 
		
	}
	
	
	/**
	 * Registers the MP3 with the current milliseconds as its date; the upload runs only when the
	 * event was 1.
	 */
	private void saveFile(int statefile, int id, String mp3file, String raw){

	 	String dated = String.valueOf(System.currentTimeMillis());
		data.registerAudio(mp3file, 0, dated, "0");
		
		if(statefile == 1){
			uploadFileToServer(id, mp3file);
		}
		
	}
	
	
	
	/**
	 * Connects with the same steps as ftpupload.checkStatus, reading the credentials from
	 * preferences on each call. The notification for this id first shows the upload in progress.
	 * Then the failed or completed callback, or the catch, replaces it with the final state.
	 */
	private void uploadFileToServer(int id, String file){
		  
		
		String Username = preferences.getValue("username");
    	String Password = preferences.getValue("password");
    	String Server = getResources().getString(R.string.serverName);
    	
    	noti = new NotificationCompat.Builder(this);		
		noti.setContentTitle(getApplication().getString(R.string.app_name)); 
		noti.setContentText(file +" "+ getApplication().getString(R.string.fileUploadProgress)); 
		noti.setSmallIcon(R.drawable.animation_notification);
		notification_manager.notify(id, noti.build());
		
		
		try
	    {
				client = new FTPClient();
				client.setSecurity(FTPClient.SECURITY_FTPES);
				client.connect(Server);
				client.setType(FTPClient.TYPE_BINARY);
				client.setPassive(true);
				client.login(Username, Password);
				  
				client.upload(new File(PATH_AUDIORECORDER + file), new FTPDataTransferListener() {
		    
					@Override
					public void aborted() {}
					@Override
					public void failed() {
						
						// setProgress(0, 0, false) removes any progress bar before the error icon
						// is shown.
						noti.setContentText(file +" "+ getApplication().getString(R.string.fileUploadFailed)).setProgress(0, 0, false);
				     	noti.setSmallIcon(R.drawable.ic_cloud_error);
						notification_manager.notify(id, noti.build());
					}
					@Override
					public void completed() {
						
						// On success, the current time is stored for this file through
						// updateStateAudio.
						data.updateStateAudio(file, String.valueOf(System.currentTimeMillis()));
						noti.setContentText(file +" "+ getApplication().getString(R.string.fileUploadCompleted)).setProgress(0, 0, false);
				     	noti.setSmallIcon(R.drawable.ic_cloud);
						notification_manager.notify(id, noti.build());
					}
					@Override
					public void started() {}
					@Override
					public void transferred(int length) {
						
					}
		            
				});
				
				// Sends QUIT and closes. When an earlier step throws, the catch closes instead.
				client.disconnect(true);
				
		    }catch (Exception e){ 
		    	
		    	 Log.e("error upload",String.valueOf(e.getMessage()));
		    	 // disconnect(false) closes without sending QUIT. Its own errors are swallowed, so
		    	 // the failure notice still appears.
		    	 try { if (client.isConnected()) client.disconnect(false); } catch (Exception d) {}
		    	 noti.setContentText(file +" "+ getApplication().getString(R.string.fileUploadFailed)).setProgress(0, 0, false);
			     noti.setSmallIcon(R.drawable.ic_cloud_error);
				 notification_manager.notify(id, noti.build());
		    	 
		    }
  }
  
}
