/*
 * Owns one MediaPlayer for the life of the service and reuses it for every start command. Each
 * start resets the player, loads and seeks the given file, and restarts a once-a-second progress
 * loop on the main-thread handler. Three receivers registered in onCreate let Record seek, pause
 * and resume that same player, and onDestroy undoes all of it.
 */
package com.solladex.android.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.solladex.android.fragments.Record;

import java.io.IOException;

/**
 * Plays the "sentAudioLink" wav from "initialPosition" ms. While it plays it broadcasts "sendInfo"
 * about once a second with the position ("counter") and the duration ("mediamax") in ms; it takes
 * seek, pause and resume broadcasts from Record and tells the end of the file with "buffering" "2".
 */
public class myPlayService extends Service implements MediaPlayer.OnCompletionListener {
	
	private MediaPlayer mediaPlayer = new MediaPlayer();
	private final Handler handler = new Handler();
	private Intent seekIntent;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		seekIntent = new Intent("sendInfo");
		mediaPlayer.setOnCompletionListener(this);
		registerReceiver(seekReceiver, new IntentFilter(Record.BROADCAST_SEEKBAR));
		registerReceiver(pauseReceiver, new IntentFilter(Record.BROADCAST_PAUSEMEDIA));
		registerReceiver(resumeReceiver, new IntentFilter(Record.BROADCAST_RESUMEMEDIA));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int idService) {
		try {
			// reset returns the player to idle, so a second start command can load a new file into
			// the same instance; setDataSource throws IllegalStateException on a player that is
			// already prepared.
			mediaPlayer.reset();
			mediaPlayer.setDataSource(intent.getStringExtra("sentAudioLink"));
			mediaPlayer.prepare();
			mediaPlayer.seekTo(intent.getIntExtra("initialPosition", 0));
			mediaPlayer.start();
			// Removing the callback before posting keeps a single update loop alive when start
			// commands repeat.
			handler.removeCallbacks(sendUpdatesToUI);
			handler.post(sendUpdatesToUI);
		} catch (IOException e) {
			Log.e("myPlayService", "play", e);
		}
		return Service.START_NOT_STICKY;
	}
	
	private Runnable sendUpdatesToUI = new Runnable() {
		public void run() {
			if (mediaPlayer.isPlaying()) {
				seekIntent.putExtra("counter", String.valueOf(mediaPlayer.getCurrentPosition()));
				seekIntent.putExtra("mediamax", String.valueOf(mediaPlayer.getDuration()));
				sendBroadcast(seekIntent);
			}
			// The loop reposts itself even while paused, so it ends only when onDestroy removes
			// it; pausing just silences the broadcasts.
			handler.postDelayed(this, 1000);
		}
	};
	
	private BroadcastReceiver seekReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			mediaPlayer.seekTo(intent.getIntExtra("seekpos", 0));
		}
	};
	
	private BroadcastReceiver pauseReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (mediaPlayer.isPlaying())
				mediaPlayer.pause();
		}
	};
	
	private BroadcastReceiver resumeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Resume seeks first, so the caller decides where playback continues; a missing
			// seekpos rewinds to 0.
			mediaPlayer.seekTo(intent.getIntExtra("seekpos", 0));
			mediaPlayer.start();
		}
	};

	@Override
	public void onCompletion(MediaPlayer mp) {
		// isPlaying is false once playback completes, so no final sendInfo goes out, and this
		// broadcast is the only end signal.
		Intent buffer = new Intent("com.medikin.android.dictaphone.broadcastbuffer");
		buffer.putExtra("buffering", "2");
		sendBroadcast(buffer);
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(sendUpdatesToUI);
		unregisterReceiver(seekReceiver);
		unregisterReceiver(pauseReceiver);
		unregisterReceiver(resumeReceiver);
		mediaPlayer.release();
		super.onDestroy();
	}
}
