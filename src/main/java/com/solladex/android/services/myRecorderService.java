/*
 * onStartCommand reads the paths and the mode, opens an AudioRecord with the minimum buffer for
 * the configured rate, and works out how many bytes of the old take to keep. It then hands the
 * capture loop to a worker thread, which truncates the raw file to that length and appends until
 * isRecording drops. onDestroy clears the flag and joins the thread before stopping the recorder,
 * then wraps the raw PCM in a WAV header.
 */
package com.solladex.android.services;

import android.app.Service;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.IBinder;
import android.util.Log;

import com.solladex.android.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Records the microphone as mono 16-bit PCM into the "rawFile" extra on a worker thread. Edition 0
 * starts a new take; edition 1 goes on with it, at its end when "positionSecund" is 0 and otherwise
 * over everything from that second on. Stopping the service closes the take and writes "wavFile",
 * a WAV of the same PCM.
 */
public class myRecorderService extends Service {
	
	private static final int RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_MONO;
	private static final int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
	
	private AudioRecord recorder = null;
	private Thread recordingThread = null;
	/**
	 * volatile so that the worker thread sees the flag that onDestroy clears on the main thread.
	 */
	private volatile boolean isRecording = false;
	private String rawFile;
	private String wavFile;
	private int sampleRate;
	private int bufferSize;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int idService) {
		rawFile = intent.getStringExtra("rawFile");
		wavFile = intent.getStringExtra("wavFile");
		int positionSecund = intent.getIntExtra("positionSecund", 0);
		int edition = intent.getIntExtra("edition", 0);
		
		sampleRate = getResources().getInteger(R.integer.RECORDER_SAMPLERATE);
		bufferSize = AudioRecord.getMinBufferSize(sampleRate, RECORDER_CHANNELS, RECORDER_AUDIO_ENCODING);
		recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, RECORDER_CHANNELS, RECORDER_AUDIO_ENCODING, bufferSize);
		
		// Bytes of the take that stay: none for a new take, all of it to go on at its end, or
		// those before positionSecund to record over the rest.
		long length = new File(rawFile).length();
		// Worked example at 44100 Hz: positionSecund 3 keeps 3 * 44100 * 2 = 264600 bytes, two
		// bytes per mono 16-bit sample. min caps this at the file's length, so a position past the
		// end just appends. The long cast keeps the product from overflowing int.
		final long keep = edition == 0 ? 0 : positionSecund == 0 ? length : Math.min(length, (long) positionSecund * sampleRate * 2);
		
		recorder.startRecording();
		isRecording = true;
		recordingThread = new Thread(new Runnable() {
			public void run() {
				writeAudioDataToFile(keep);
			}
		});
		recordingThread.start();
		return Service.START_NOT_STICKY;
	}
	
	private void writeAudioDataToFile(long keep) {
		byte data[] = new byte[bufferSize];
		try {
			RandomAccessFile raw = new RandomAccessFile(rawFile, "rw");
			// setLength cuts everything after keep, so recording over a middle point also drops
			// the old tail instead of overwriting only part of it.
			raw.setLength(keep);
			raw.seek(keep);
			while (isRecording) {
				int read = recorder.read(data, 0, bufferSize);
				// AudioRecord.read can return 0 or a negative error code; only positive counts are
				// written.
				if (read > 0)
					raw.write(data, 0, read);
			}
			raw.close();
		} catch (IOException e) {
			Log.e("myRecorderService", "raw file", e);
		}
	}

	@Override
	public void onDestroy() {
		isRecording = false;
		try {
			// Joining first means the loop has closed the raw file and stopped calling read before
			// the recorder is stopped and released, and before copyWaveFile reads that file.
			recordingThread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		recorder.stop();
		recorder.release();
		copyWaveFile(rawFile, wavFile);
		super.onDestroy();
	}
	
	/**
	 * Writes the PCM of inFilename behind a 44-byte RIFF header into outFilename.
	 */
	private void copyWaveFile(String inFilename, String outFilename) {
		byte[] data = new byte[bufferSize];
		try {
			FileInputStream in = new FileInputStream(inFilename);
			FileOutputStream out = new FileOutputStream(outFilename);
			// The whole raw file becomes the data chunk, so its size sets both length fields of
			// the header.
			long totalAudioLen = in.getChannel().size();
			long byteRate = sampleRate * 2;
			out.write(waveFileHeader(totalAudioLen, byteRate));
			int read;
			while ((read = in.read(data)) != -1)
				out.write(data, 0, read);
			in.close();
			out.close();
		} catch (IOException e) {
			Log.e("myRecorderService", "wav file", e);
		}
	}
	
	private byte[] waveFileHeader(long totalAudioLen, long byteRate) {
		// 36 is the 44-byte header less the 8 bytes of the RIFF tag and this size field, so the
		// RIFF size counts from the WAVE tag to the end of the file.
		long totalDataLen = totalAudioLen + 36;
		byte[] header = { 'R', 'I', 'F', 'F', 0, 0, 0, 0, 'W', 'A', 'V', 'E', 'f', 'm', 't', ' ',
				16, 0, 0, 0, 1, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 16, 0, 'd', 'a', 't', 'a', 0, 0, 0, 0 };
		putInt(header, 4, totalDataLen);
		putInt(header, 24, sampleRate);
		putInt(header, 28, byteRate);
		putInt(header, 40, totalAudioLen);
		return header;
	}
	
	private static void putInt(byte[] header, int offset, long value) {
		// Writes the value little-endian, low byte first: 44100 (0xAC44) becomes 0x44, 0xAC, 0, 0.
		for (int i = 0; i < 4; i++)
			header[offset + i] = (byte) ((value >> (8 * i)) & 0xff);
	}
}
