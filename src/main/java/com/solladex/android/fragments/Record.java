/*
 * Runs a voice recorder screen. The record button toggles a recording service and a counter thread
 * that ticks once a second. Play, pause and resume start a playback service or send broadcasts to
 * it, and the seek bar, rewind and forward broadcast a new position in milliseconds. Session flags
 * such as isrecording, pendingaudio, newaudio and operation_play decide what each button may do,
 * and most changes to them go through state(int). Save and upload queue the raw file for a
 * conversion service after a dialog, and delete removes the session's files. An unfinished session
 * is written to a database in onStop and read back in onResume.
 */
package com.solladex.android.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solladex.android.R;
import com.solladex.android.data.AccessModel;
import com.solladex.android.data.AppPreferences;
import com.solladex.android.objects.Files;
import com.solladex.android.objects.RestarAudio;
import com.solladex.android.services.myConvertService;
import com.solladex.android.services.myPlayService;
import com.solladex.android.services.myRecorderService;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Listens for its own button clicks and seek bar changes, so one onClick switch and one
 * onProgressChanged handle all user input.
 */
public class Record extends Fragment implements View.OnClickListener,SeekBar.OnSeekBarChangeListener{
	
	/**
	 * Application context taken in onCreate. It is used for services, resources and broadcasts,
	 * while dialogs and receiver registration use activity.
	 */
	Context context;
	Activity activity;
	
	private ImageButton button_record,button_play,button_rewind,button_forward;
	private ImageView btn_New_Record, btn_Save_Record, btn_Upload_Record;
	private TextView time_record,time_total,time_play;
	private SeekBar seekBar;
	/**
	 * Counter thread for the recording clock. A new one is made each time recording starts, and
	 * state(1) and state(3) interrupt it.
	 */
	private Thread threcord;
	
	/**
	 * Full wake lock made anew in each onStart and not reference-counted, so one release undoes
	 * any number of acquires.
	 */
	PowerManager.WakeLock wl;
	PowerManager pm;
	
	public static final String tagFragment="recordFM";
	AlertDialog.Builder alert;
	AccessModel data_bd;

	String taglog="NexusLog";
	/**
	 * True while the playback "sendInfo" receiver is registered, so stopAudio unregisters it only
	 * once; a second unregister would throw IllegalArgumentException.
	 */
	boolean mBroadcastIsRegistered;
	boolean mBufferBroadcastIsRegistered;
	/**
	 * Playback start position in milliseconds, sent as "initialPosition" when playAudio starts the
	 * service. User seeks set it and resetPlayTime zeroes it.
	 */
	private int seekBarPosition=0;
	Files filesnames;
	
	/**
	 * Position in whole seconds, taken from playback progress, seeks, rewind and forward. It is
	 * sent to the recorder service and becomes the counter's starting value in Count_Time_Record.
	 */
	private int positionSecund=0;
	
	private int play_seconds=0;
	private int play_minutes=0;
	private String play_time_total="";

	/**
	 * Sent as the "edition" extra: 0 for a first recording, 1 once recording resumes on audio that
	 * already exists.
	 */
	private int editionaudio=0;
	/**
	 * Recorded length in seconds, counted up by the counter thread and saved with an unfinished
	 * session.
	 */
	private int seconds=0;
	private String record_time_total="";
	/**
	 * Playback state: "" when stopped, "play" or "pause". Set only by state 5, 6 and 7.
	 */
	private  String operation_play="";
	/**
	 * Set when recording resumes on existing audio, so the next play stops the player and starts
	 * again from the rewritten file.
	 */
	private boolean editaudio=false;
	/**
	 * True until the first recording of a session starts; while true and no session was restored,
	 * recordAudio makes new file names.
	 */
	private boolean newaudio=true;
	/**
	 * Volatile because the counter thread reads it as its loop condition while the UI thread
	 * changes it.
	 */
	private volatile boolean isrecording=false;
	/**
	 * True while a session has audio. Play, save, upload, delete, seeking, rewind and forward do
	 * nothing without it.
	 */
	private boolean pendingaudio=false;
	
	/**
	 * Set when a session comes back from the database, so recordAudio keeps the restored file
	 * names.
	 */
	private boolean audioStore=false;
	String ItemAttach="";
	
    /**
     * Base name from the current time in milliseconds, shared by the .raw, .wav and .txt files of
     * a new session.
     */
    String TEMP_AUDIO;
    private int seekMax;

	AppPreferences preferences;
    Intent serviceIntentConvert; 
	
    /***Preparing intent for service***/
	public static final String BROADCAST_SEEKBAR = "sendPositionseekBar";
	Intent intentPlay;
	
	public static final String BROADCAST_PAUSEMEDIA = "pauseMedia";
	Intent intentPlayPause;
	
	public static final String BROADCAST_RESUMEMEDIA = "com.solladex.android.fragments.record.resumenMedia";
	Intent intentPlayResume;
	
	Intent intentRecordServices;

	Intent intentPlayServices;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Taken in onCreate because every later callback uses them and onCreate runs before
		// onCreateView and onStart.
		activity= this.getActivity();		
		context = this.getActivity().getApplicationContext();
		this.filesnames = new Files();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.record, container, false);
		button_record  =(ImageButton) view.findViewById(R.id.recordButton);
		button_play  =(ImageButton) view.findViewById(R.id.playButton);
		
		button_rewind =(ImageButton) view.findViewById(R.id.rewindButton);
		button_forward =(ImageButton) view.findViewById(R.id.forwardButton);
		
		btn_New_Record= (ImageView) view.findViewById(R.id.newrecord);
		btn_Save_Record=(ImageView) view.findViewById(R.id.saverecord);
		btn_Upload_Record= (ImageView)view.findViewById(R.id.uploadrecord);
		
		
		time_record  =(TextView) view.findViewById(R.id.time_record);
		time_total =(TextView) view.findViewById(R.id.time_total);
		time_play=(TextView) view.findViewById(R.id.time_play);
		
		seekBar=(SeekBar) view.findViewById(R.id.seekProgressBar);
		
		// The custom font from the assets is applied only to the recording clock.
		Typeface tp = Typeface.createFromAsset(context.getAssets(), "ForgottenFuturistShadow.ttf");
        time_record.setTypeface(tp);
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Listeners, the database access, the wake lock and all intents are built anew on each
		// onStart, so they are ready before onResume uses them.
		button_record.setOnClickListener(this);
		button_play.setOnClickListener(this);
		
		button_rewind.setOnClickListener(this);
		button_forward.setOnClickListener(this);
		
		btn_New_Record.setOnClickListener(this);
		btn_Save_Record.setOnClickListener(this);
		btn_Upload_Record.setOnClickListener(this);
		
		data_bd= new AccessModel(context);
		activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "DoNotDimScreen");
		wl.setReferenceCounted(false);
		
		// These service intents are reused, and each start overwrites their extras with putExtra.
		intentRecordServices= new Intent(context,myRecorderService.class);	
		intentPlayServices= new Intent(context,myPlayService.class);
		
		// Broadcast intents keyed by the action constants above; the seek, pause and resume
		// senders add their extras before each send.
		intentPlay = new Intent(BROADCAST_SEEKBAR);
		intentPlayPause = new Intent(BROADCAST_PAUSEMEDIA);
		intentPlayResume = new Intent(BROADCAST_RESUMEMEDIA);
		
		seekBar.setOnSeekBarChangeListener(this);
		serviceIntentConvert=new Intent(context,myConvertService.class);
		preferences = new AppPreferences(context);
	}

	@Override
	public void onClick(View v) {
		// Sends each button to its action; unknown ids are ignored.
		switch (v.getId()) {
	        case R.id.recordButton:
		        recordAudio();	               
		        break;		
		        
	        case R.id.playButton:
	        	startAudio();
		        break;		
		        
	        case R.id.rewindButton:
	        	rewind();
		        break;

	        case R.id.forwardButton:		
	        	forward();
		        break;
		        
	        case R.id.newrecord:
	        	deleteFile();
		        break;
		        
	        case R.id.saverecord:
	        	save_Record();
		        break;
		        
	        case R.id.uploadrecord:
		        upload_Record();
		        break;
		        
        	default:
        		break;
		} 
	}

	@Override
	public void onResume() {
		super.onResume();
		// Acquired here and released in onStop. The lock is not reference-counted, so a resume
		// without a stop still leaves it to that one release.
		wl.acquire();		
		Log.i("onResume", "RecordFragment");
		
		// Restores first, so a saved session's names and time are in place before the user can
		// press anything.
		restoreStoredAudio();
		
	    if(!mBufferBroadcastIsRegistered){
			 // Registered once per resume and unregistered in onStop; the receiver stops playback
			 // on a buffering value of 2.
			 activity.registerReceiver(broadcastBufferReceiver, new IntentFilter("com.medikin.android.dictaphone.broadcastbuffer"));
			 mBufferBroadcastIsRegistered = true;
		 }	
	} 
	
	@Override
	public void onPause() {
		super.onPause();
	    // Recording and playback are paused, not stopped, so the session is still pending when
	    // onStop decides whether to store it.
	    if(isrecording){
	    	pauseRecord();
	    }
	    if(operation_play.equals("play")){
	    	pauseAudio();
        } 
	} 
	
	@Override
	public void onStop() {
		super.onStop();	
		// The flag stops a second unregister, which would throw.
		if(mBufferBroadcastIsRegistered){
			activity.unregisterReceiver(broadcastBufferReceiver);
		     mBufferBroadcastIsRegistered = false;
		 }	
		// Saves an unfinished session to the database so restoreStoredAudio can restore it on the
		// next onResume.
		storeAudio();		
		wl.release();
		Log.i("onStop", "RecordFragment");
	}
	
	@SuppressWarnings("static-access")
	private void recordAudio(){
		// Record acts as a toggle: it starts or resumes when idle and pauses when recording.
		if(!this.isrecording){
    		// Example: a first press with no restored session and a time of 123456 gives
    		// 123456.raw, 123456.wav and 123456.txt. state(0) then clears newaudio, so later
    		// presses take the else branch and resume into the same files with edition 1.
    		if(this.newaudio){ 
    			if(!audioStore){
		    	TEMP_AUDIO=String.valueOf(System.currentTimeMillis());	
		    	this.filesnames.setNameFiles(TEMP_AUDIO+".raw", TEMP_AUDIO+".wav", TEMP_AUDIO+".txt");
    			}
    		} else {
    			this.editionaudio=1;
    			this.editaudio=true;
    		}
    		// Playback is paused first so playing and recording never overlap.
    		if(this.operation_play.equals("play")){
    			pauseAudio();
    		}
    		startRecord(editionaudio);
    	} else {
    		pauseRecord();
	    }		
  }
	
// ***Start record***/
	@SuppressWarnings("static-access")
	private void startRecord(int edition){
		// The service gets the raw and wav paths, the second to record at and the edition flag.
		intentRecordServices.putExtra("rawFile", this.filesnames.getPathRaw());
		intentRecordServices.putExtra("wavFile",this.filesnames.getPathWav());
		intentRecordServices.putExtra("positionSecund",positionSecund);
		intentRecordServices.putExtra("edition",edition);
		context.startService(intentRecordServices);		
		// state(0) sets isrecording before the counter thread starts; the other way round, the
		// thread's while loop could see false and end at once.
		state(0);	
		time_Record();		
	}

	/***Pause record***/
	private void pauseRecord(){        
		// Stopping the service ends the recording but keeps the files and the session, so record
		// can resume it.
		context.stopService(intentRecordServices); 		
		state(1);
	}
	
	/***Stop record***/
	private void stopRecord(){
		// Clears the clock and every session flag, ending the session. File names stay set, so the
		// caller can still delete the files afterwards.
		resetRecordTime();	
		state(3);	
	}
	
	/***Store audio info in DB to redo it later***/
	@SuppressWarnings("static-access")
	private void storeAudio(){	
		if(this.pendingaudio){
			// Saves the names, a 0, the recorded seconds and the current time. It runs before
			// stopRecord because stopRecord sets seconds back to 0.
			data_bd.registerAudioStore(this.filesnames.getRaw(),this.filesnames.getWav(),this.filesnames.getText(),0,seconds,String.valueOf(System.currentTimeMillis()));
			if(isrecording){
				pauseRecord();
			}
			// After storing, the live session is torn down, so the next onResume rebuilds it only
			// from the database row.
			stopRecord();
			if(operation_play.equals("play")){ pauseAudio(); }
			stopAudio();
		}
	}
	
	/***Restore audio store***/
	@SuppressWarnings("static-access")
	private void restoreStoredAudio(){
		// Each row overwrites the file names and seconds, so with several rows the last one wins.
		// All rows are then deleted, so a session is restored only once.
		ArrayList<RestarAudio> listAudioStore=data_bd.listRestarAudio();
		if(!listAudioStore.isEmpty()){
			for (int x=0;x<=listAudioStore.size()-1;x++){
				final RestarAudio values = listAudioStore.get(x);
				this.filesnames.setNameFiles(values.getNameraw(),values.getNamewav(),values.getNametext());	
	 			this.seconds=values.getSecond();			

	 			// Example: seconds 75 gives min 1 and sec 75, so s is 75 - 60 = 15 and the clock
	 			// shows 01:15.
	 			String Time=String.format("%d", TimeUnit.MILLISECONDS.toMinutes(this.seconds * 1000));
	 	        String rsec = String.format("%d", TimeUnit.MILLISECONDS.toSeconds(this.seconds * 1000));
	 	       
	 	        int min=Integer.parseInt(Time);
	 	        int sec=Integer.parseInt(rsec);
	 	        int s=(sec-(60*min));
	 	       
	 	       String rmin="";
	 	       String rsecond="";
	 	       
	 	        // Adds a leading zero to a one-digit value; values of two or more digits are used
	 	        // as they are.
	 	        if(Integer.toString(min).length()<=1){
	 	        	rmin=0+Integer.toString(min);
	 	        } else {
	 	        	rmin=(Integer.toString(min));
	 	        }
	 	        
	 	       if(Integer.toString(s).length()<=1){
	 	        	rsecond=0+Integer.toString(s);
	 	        } else {
	 	        	rsecond=(Integer.toString(s));
	 	        }
	 	        
	 	        time_record.setText(rmin+":"+rsecond);
	 		    time_total.setText(rmin+":"+rsecond);				
				// Marks the session as pending and restored, which enables play and makes the next
				// recording resume into these files.
				state(4);
			}
			data_bd.deleteAudioStore();
		}
	}
	
	/***Start audio***/
	@SuppressWarnings("static-access")
	private void startAudio(){
        // With no pending session the play button does nothing; a recording in progress is paused
        // first.
        if(this.pendingaudio){
        	if(isrecording){
        		pauseRecord();
        	}	
        	
        	// After a re-recording the player is stopped and operation_play becomes "", so the
        	// branch below calls playAudio and starts a new player on the changed wav.
        	if(editaudio){
        		stopAudio();
        		this.editaudio=false;
        	}
			      	
        	// Nothing happens if the wav file is not on disk.
        	File file = new File(this.filesnames.getPathWav());
        	if(file.exists()){     	
        		// The button cycles by operation_play: "" starts playback, "pause" resumes and
        		// "play" pauses.
        		if(this.operation_play.equals("")){
        			playAudio();
        		} else if(this.operation_play.equals("pause")){
        			resumeAudio();
        		} else if(this.operation_play.equals("play")){
        			 pauseAudio();
        		}		            			
        	}		            			
        }
    }
	
	/***Resume audio***/
	@SuppressWarnings("static-access")
	private void resumeAudio(){		
			// The resume broadcast carries the current bar position, so a seek made while paused
			// is where playback continues.
			int seekPos = seekBar.getProgress();
			intentPlayResume.putExtra("seekpos",seekPos);
			intentPlayResume.putExtra("stateResumen","Resumen");
			this.context.sendBroadcast(intentPlayResume);
			state(5);
	}
	
	/***Start Audio***/
	@SuppressWarnings("static-access")
	private void playAudio(){
		// The service gets the wav path and the start offset in milliseconds, and progress comes
		// back through the "sendInfo" receiver registered here.
		intentPlayServices.putExtra("sentAudioLink",this.filesnames.getPathWav());
		intentPlayServices.putExtra("initialPosition",seekBarPosition);		
		activity.startService(intentPlayServices);    		         
		activity.registerReceiver(broadcastReceiver, new IntentFilter("sendInfo"));
		mBroadcastIsRegistered = true;		
		state(5);
	}
	
	/***Pause audio***/
	private void pauseAudio(){
		// Pausing is only a broadcast; the service keeps running so resumeAudio can continue it.
		intentPlayPause.putExtra("statePause","Pause");
		activity.sendBroadcast(intentPlayPause);
		state(6);
	}
	
	/***Stop audio***/
	private void stopAudio(){
        // Unregisters only when playAudio registered the receiver, then stops the service and
        // resets the bar and play clock.
        if(mBroadcastIsRegistered){
        	 activity.unregisterReceiver(broadcastReceiver);
             mBroadcastIsRegistered = false;
        }      
        activity.stopService( intentPlayServices);
        resetPlayTime();
        state(7);    			
    }
	
	/**
	 * Receives playback progress from the player service and passes it to updateUI.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver(){
	    @Override
	    public void onReceive(Context context, Intent serviceIntent){
	    	Record.this.updateUI(serviceIntent);
	    }
	};


	private void updateUI(Intent serviceIntent){
		// Both extras are milliseconds sent as strings; Integer.parseInt throws
		// NumberFormatException if either is missing or not a number.
		String counter = serviceIntent.getStringExtra("counter");	
		String mediamax = serviceIntent.getStringExtra("mediamax");	
		int seekProgress = Integer.parseInt(counter);
		seekMax = Integer.parseInt(mediamax);
		seekBar.setMax(seekMax);
		seekBar.setProgress(seekProgress);
		
		// Adds one second before the whole-second division. Example: progress 4200 gives
		// positionSecund (4200 + 1000) / 1000 = 5 and a display of 00:05.
		this.positionSecund=(seekProgress+1000)/1000;
		timePlayPosition(seekProgress+1000);	
	}
	
	private void timePlayPosition(int milliseconds){
		// Example: 125000 ms gives min 2 and sec 125, so play_seconds is 125 - 120 = 5 and the
		// text is 02:05.
		String Time=String.format("%d", TimeUnit.MILLISECONDS.toMinutes(milliseconds));
        String rsec = String.format("%d", TimeUnit.MILLISECONDS.toSeconds(milliseconds));
       
        int min=Integer.parseInt(Time);
        int sec=Integer.parseInt(rsec);
        this.play_minutes=(min);
        this.play_seconds=(sec-(60*min));
     
	 	String min_ret="";
	 	String min_rsec="";
	 	
        if(Integer.toString(this.play_minutes).length()<=1){
        	min_ret=0+Integer.toString(this.play_minutes);
        } else {
        	min_ret=(Integer.toString(this.play_minutes));
        }
        
       if(Integer.toString(this.play_seconds).length()<=1){
    	   min_rsec=0+Integer.toString(this.play_seconds);
        } else {
        	min_rsec=(Integer.toString(this.play_seconds));
        }
       
       this.play_time_total=min_ret+":"+min_rsec;
       time_play.setText(this.play_time_total);
	}
	
	/***Save record***/
	@SuppressWarnings("static-access")
	private void save_Record(){
		// Recording and playback are paused before the dialog, so the file does not change while
		// the user decides.
		if(this.pendingaudio){
	    	pauseRecord();	    	
		    if(operation_play.equals("play")){ pauseAudio(); }	
		    
		    alert=new AlertDialog.Builder(activity);
		    alert.setTitle(activity.getApplication().getString(R.string.app_name));
		    alert.setMessage("Would you like to save audio?");	    
		    alert.setPositiveButton("Save", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog,int which){	
	            	// The "file" preference picks naming: "0" or empty converts with an empty
	            	// name, and "1" asks for a name first. Event 0 marks a save; any other value
	            	// does nothing.
	            	String statusAutoSetName=preferences.getValue("file");
	            	
	            	if((statusAutoSetName.equals("0"))||(statusAutoSetName.equals(""))){
	            		convertFileMp3("",filesnames.getRaw(),0);	
	            	} else if(statusAutoSetName.equals("1")){
	            		promptNameFile(0);
	            	}                
	            }
	        });
		    
		    alert.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which){
	    			dialog.dismiss();
	            }
	        });
		    
		    alert.show();		
		}
	}
	
	/***Upload Record to server***/
	@SuppressWarnings("static-access")
	private void upload_Record(){
		// Same flow as save_Record, but with event 1, and it needs a network connection and the
		// account setting equal to "1".
		if(pendingaudio){
			pauseRecord();
			if(operation_play.equals("play")){ pauseAudio(); }		
		    
		    alert=new AlertDialog.Builder(activity);
		    alert.setTitle(activity.getApplication().getString(R.string.app_name));
		    alert.setMessage("Would you like to save and upload audio?");
		    alert.setPositiveButton("Save and upload", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog,int which){
	               // internetState shows its own dialog when offline and returns false, so nothing
	               // more happens here.
	               if(internetState()){
	            	   String statusAutoSetName=preferences.getValue("file");
	            	   String statusAccount =preferences.getValue(context.getResources().getString(R.string.setting_account));
	            	   
	            	   if(!(statusAccount.equals("")) && statusAccount.equals("1")){
	            		      if((statusAutoSetName.equals("0"))||(statusAutoSetName.equals(""))){
	            		    	  convertFileMp3("",filesnames.getRaw(),1);
		            		  }else if(statusAutoSetName.equals("1")){
		            			  promptNameFile(1);
		            		  }
	            	  }else{
	            		  // A missing or different account setting only shows a toast; the session
	            		  // stays pending.
	            		  Toast.makeText(context, context.getString(R.string.ErrorConfig),Toast.LENGTH_SHORT).show();
	            	  }
	               }
	            }
	        });
		    
		    alert.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which){
	    			dialog.dismiss();
	            }
	        });
		    
		    alert.show();		
		}
	}
	
	private void convertFileMp3(String nameFile,String tmpNameFile,int event){
		try {
			// A conversion row is written with the chosen name, the raw file name, the event and
			// 0. The service then gets the raw name, and the session ends, so the next record
			// press starts new files.
			data_bd.registerConvert(nameFile, tmpNameFile,event,0);				
			serviceIntentConvert.putExtra(activity.getString(R.string.rawFileName),tmpNameFile);
			context.startService(serviceIntentConvert);
			stopRecord();
			stopAudio();
		} catch (Exception e) {
			// If any step throws, only the exception message is shown.
			Toast.makeText(context, e.getMessage(),Toast.LENGTH_LONG).show();
		}
	}
	
	private void promptNameFile(final int event){
    	alert=new AlertDialog.Builder(activity);
	    alert.setTitle(activity.getString(R.string.app_name));
	    alert.setMessage(activity.getString(R.string.promptMessage));	    
	    // Names are limited to 15 characters. The dialog has no cancel button, and an empty entry
	    // passes "" on as the name.
	    InputFilter[] filters = {new InputFilter.LengthFilter(15)};
	    
	    final EditText input = new EditText(context);
	    input.setMaxLines(1);
	    input.setTextColor(Color.BLACK);
	    input.setFilters(filters);
	    
	    alert.setView(input);
	    alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	        	convertFileMp3(input.getText().toString(),filesnames.getRaw(),event);
	        }
	    });
	    
	    alert.show();
	}
	
	/***To control state of the app***/
	private void state(int operation){
		switch (operation) {
		case 0: 
			this.isrecording=true;
			this.pendingaudio=true;
			this.newaudio=false;		
			time_record.setTextColor(context.getResources().getColor(R.color.red));	
			break;	
			
		case 1:		
			this.isrecording=false;		
			time_record.setTextColor(context.getResources().getColor(R.color.black));	
			// The interrupt wakes the counter from its one-second sleep, so it stops at once
			// instead of adding another tick.
			if(threcord !=null)	{
				threcord.interrupt();
			}
			break;	
			
		case 2:
			this.isrecording=true;		
			time_record.setTextColor(context.getResources().getColor(R.color.red));	
			break;	
			
		case 3:		
			time_record.setTextColor(context.getResources().getColor(R.color.black));	
			this.newaudio=true;
			this.isrecording=false;
			this.pendingaudio=false;	
			this.editaudio=false;
			this.editionaudio=0;	
			this.audioStore=false;
			if(threcord !=null)	{
				threcord.interrupt();
			}
			if(recordingThread !=null){
				recordingThread.interrupt();
			}
			break;	
			
		case 4:
			this.pendingaudio=true;
			this.audioStore=true;
			this.newaudio=false;	
			break;	
			
		case 5:			
			this.operation_play="play";
			button_play.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.btn_pause_e));
			break;	
		case 6:			
			this.operation_play="pause";
			button_play.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.btn_play));
			break;	
		case 7:			
			this.operation_play="";
			button_play.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.btn_play));
			break;	
        default:
	}
    }
	
	private void deleteFile(){
		// The user must confirm. stopRecord and stopAudio run before deleteFilesDirectory, which
		// still finds the paths because stopRecord leaves the names set.
		if(this.pendingaudio){
			pauseRecord();	    	
		    if(operation_play.equals("play")){ pauseAudio(); }	    
			
			alert=new AlertDialog.Builder(this.activity);
			alert.setTitle(activity.getApplication().getString(R.string.app_name));
				    
		    alert.setMessage("This action will delete this audio?");	    
		    
		    alert.setPositiveButton("YES", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog,int which) {   	
	            	stopRecord();
	        	    stopAudio();	        	    	
	        	    deleteFilesDirectory();
	            }
	        });
		    
		    alert.setNegativeButton("NO",new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	            	dialog.dismiss();     
	            }				
			});
		    alert.show();		
		}
	}
	
	private void resetRecordTime(){
        // Also zeroes positionSecund, so the next recording counts from the start.
        this.seconds=0;
    	time_record.setText("00:00");	
	    time_total.setText("00:00");
	    this.positionSecund=0;
	}
	
	private void resetPlayTime(){
		// Zeroes the start offset too, so the next playAudio begins at the start of the file.
		seekBar.setProgress(0);
		this.seekBarPosition=0;	
		time_play.setText("00:00");	
	}
	
	private void deleteFilesDirectory(){
		// File.delete returns false for a missing file, and the result is not checked. The
		// database row is then removed by the raw file name.
		File fileraw = new File(this.filesnames.getPathRaw());
		fileraw.delete();
		File filewav = new File(this.filesnames.getPathWav());
		filewav.delete();
		File filetxt = new File(this.filesnames.getPathText());
		filetxt.delete();	
		
		data_bd.deleteFileAttached(this.filesnames.getRaw());
	}

	private void time_Record(){
    	// A new thread is made on each start, and the field then refers to the newest one.
    	threcord =new Thread(new Runnable() {					
			public void run() {
				Count_Time_Record();		
			}				
		});
    	threcord.start();	    
	}
	
	/**
	 * Runs on threcord, not the UI thread. Views are updated only through myHandle, and the loop
	 * ends once state(1) or state(3) clears isrecording and interrupts threcord: an interrupted
	 * counter ends even when recording has started again, since a new counter runs then.
	 */
	private void Count_Time_Record(){
		// Continues from positionSecund when it is set. Example: after seeking to 30 s, the
		// counter starts at 30 and its first message reads 00:31.
		if(this.positionSecund!=0){
			this.seconds=this.positionSecund;	     	
		}
		while (this.isrecording) {				
    		// The counter goes up before the first message, so the clock shows one second as soon
    		// as recording starts.
    		this.seconds++;		
			String Time=String.format("%d", TimeUnit.MILLISECONDS.toMinutes(this.seconds * 1000));
	        String rsec = String.format("%d", TimeUnit.MILLISECONDS.toSeconds(this.seconds * 1000));	       
	        
	        int min=Integer.parseInt(Time);
	        int sec=Integer.parseInt(rsec);
	        int s=(sec-(60*min));
	       
	       String rmin="";
	       String ssec="";
	       
	        if(Integer.toString(min).length()<=1)
	        {
	        	rmin=0+Integer.toString(min);
	        }
	        else
	        {
	        	rmin=(Integer.toString(min));
	        }
	        
	       if(Integer.toString(s).length()<=1)
	        {
	    	   ssec=0+Integer.toString(s);
	        }
	        else
	        {
	        	ssec=(Integer.toString(s));
	        }
	       
	       this.record_time_total=rmin+":"+ssec;
	       
	       try {
	    	   // The text goes through myHandle because this thread must not change views itself.
	    	   Message msg = new Message();
	    	   msg.obj = record_time_total;
	    	   myHandle.sendMessage(msg);	        	      
	     		Thread.sleep(1000); 		   
			} catch (InterruptedException e) {			
				// An interrupt during the sleep ends the loop here; one between sleeps is caught
				// at the next sleep.
				e.printStackTrace();
				break;
			}	 
	    } 		
	}
	
	private BroadcastReceiver broadcastBufferReceiver = new BroadcastReceiver(){	
		@Override
		public void onReceive(Context context, Intent bufferIntent){			
			// The "buffering" extra is an integer sent as a string. Only 2 stops playback; other
			// values are ignored, and a missing value makes parseInt throw.
			String bufferValue = bufferIntent.getStringExtra("buffering");			
			int bufferIntValue = Integer.parseInt(bufferValue);		
			
			switch(bufferIntValue){
			case 2: stopAudio();
			break;			
			}
		}	
	};	
	
	/**
	 * Created with the no-argument constructor, so it uses the looper of the thread that builds
	 * the fragment. It copies each counter text into both the record and total clocks.
	 */
	Handler myHandle = new Handler() {
        public void handleMessage(Message msg) {
        	String val = String.valueOf(msg.obj);           
        	time_record.setText(val);
        	time_total.setText(val);
        }        
    };
    
	private Thread recordingThread = null;

	private boolean internetState(){
		// Returns true only for a connected active network. Otherwise it shows a dialog that can
		// open Wi-Fi settings and returns false at once, because the dialog does not block.
		boolean state=false;
		ConnectivityManager con = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);			  
		NetworkInfo net = con.getActiveNetworkInfo();
			  
		if((net!=null && net.isConnected())) {
			     state=true;
			  } else {
				  alert=new AlertDialog.Builder(activity);
				  alert.setTitle(activity.getApplication().getString(R.string.app_name));
			      alert.setMessage(context.getResources().getString(R.string.uploadValidateInternet));
			      alert.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
			    	  
			            public void onClick(DialogInterface dialog,int which) {
			                  Intent i=new Intent(Settings.ACTION_WIFI_SETTINGS);
			                  startActivity(i);
			            }
			          });
			      alert.show();
			  } 
		return state;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Reacts only to user drags while a session is pending. Example: a drag to 12500 sends
		// seekpos 12500, sets positionSecund to 12, shows 00:12 and stores 12500 as the start for
		// a new playAudio.
		if (fromUser && this.pendingaudio){
             int seekPos = seekBar.getProgress();
             intentPlay.putExtra("seekpos",seekPos);
             context.sendBroadcast(intentPlay);    
             
             this.positionSecund=seekPos/1000;
             timePlayPosition(seekPos);
             seekBarPosition=seekPos;
             
        }	
	}

	/**
	 * The interface requires it; seeking is handled in onProgressChanged.
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {	
	}

	/**
	 * The interface requires it; nothing happens when a drag ends.
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {		
	}
	
	public void rewind(){
		// Jumps back 5 s, only when not recording and with a pending session. Example: progress
		// 3000 gives -2000, which is clamped to 0, so positionSecund is 0.
		if(!this.isrecording){
			if(this.pendingaudio){
				int seekPos = seekBar.getProgress();
				seekPos=seekPos-5000;	
				if(seekPos>=0){
					intentPlay.putExtra("seekpos",seekPos);
		            context.sendBroadcast(intentPlay);
		            this.positionSecund=seekPos/1000;
		            timePlayPosition(seekPos);
		            seekBar.setProgress(seekPos);
				}else{
					seekPos=0;
					intentPlay.putExtra("seekpos",seekPos);
		            context.sendBroadcast(intentPlay);
		            this.positionSecund=0;
		            timePlayPosition(seekPos);
		            seekBar.setProgress(seekPos);
				}
			}
		}	
	}
	
	public void forward(){
		if(!this.isrecording){
			if(this.pendingaudio){
				int seekPos = seekBar.getProgress();
				// Jumps forward 5 s under the same conditions. Example: progress 8000 becomes
				// 13000 and positionSecund becomes 13.
				seekPos=seekPos+5000;		
				intentPlay.putExtra("seekpos",seekPos);
	            context.sendBroadcast(intentPlay);
	            this.positionSecund=seekPos/1000;
	            timePlayPosition(seekPos);
	            seekBar.setProgress(seekPos);	 
			}
		}	
	}
}
