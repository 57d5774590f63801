/*
 * Builds paths to a recording's raw, WAV and text files inside the AudioRecorder folder of
 * external storage. The constructor creates that folder if it is absent. setNameFiles stores the
 * three names, which the getters return bare or joined to the folder path.
 */
package com.solladex.android.objects;

import android.os.Environment;

import java.io.File;

public class Files {
	
	private File file;
	private static final String AUDIO_RECORDER_FOLDER = "AudioRecorder";
	private  String AUDIO_RECORDER_TEMP_RAW;
    private  String AUDIO_RECORDER_TEMP_WAV;
    private  String AUDIO_RECORDER_TEXT;
	
	public Files(){
		
		String filepath = Environment.getExternalStorageDirectory().getPath();
    	file = new File(filepath, AUDIO_RECORDER_FOLDER);
    	
    	if(!file.exists()){
    		file.mkdirs();
    	}
    	 	
	}
	
	public void setNameFiles(String fileraw, String filewav, String filetext){
		AUDIO_RECORDER_TEMP_RAW = fileraw;
	    AUDIO_RECORDER_TEMP_WAV = filewav;
	    AUDIO_RECORDER_TEXT = filetext;
	}
	
	public String getRaw(){
		return AUDIO_RECORDER_TEMP_RAW;
	}
	
	public String getWav(){
		return AUDIO_RECORDER_TEMP_WAV;
	}
	
	public String getText(){
		return AUDIO_RECORDER_TEXT;
	}
	
	/**
	 * Call setNameFiles first, or the name joins as "null". For "a.raw" this gives the folder's
	 * absolute path plus "/a.raw".
	 */
	public String getPathRaw(){
		return  file.getAbsolutePath() + "/" + AUDIO_RECORDER_TEMP_RAW;
	}
	
	public String getPathWav(){
		return file.getAbsolutePath() + "/" + AUDIO_RECORDER_TEMP_WAV;
	}
	
	public String getPathText(){
		return file.getAbsolutePath() + "/" + AUDIO_RECORDER_TEXT;
	}

}
