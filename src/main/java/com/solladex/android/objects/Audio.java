/*
 * Holds one recording's values as given, with a getter and setter per field and no checks or
 * conversion. The fields are an id, a name, state strings, the recording and upload dates, an
 * email state, the total length text, the int playAudio and a checked flag.
 */
package com.solladex.android.objects;

public class Audio {
	
	private int id;
	private String name;
    private String state;
    private String date; 
    private String dateUploaded;
    private String stateEmail;
    private String totalAudio;
    private int playAudio;
    /**
     * checked has no link to the other fields; only getChecked and setChecked touch it.
     */
    private boolean checked;
	
	/**
	 * Starts every string empty and both numbers at zero, so no getter on a default instance
	 * returns null.
	 */
	public Audio(){
		id = 0;
		name = "";
	    state = "";
	    date = ""; 
	    dateUploaded = "";
	    stateEmail = "";
	    totalAudio = "";
	    playAudio = 0;
	    checked = false;
	}
	
	/**
	 * Takes the fields in declaration order; a null argument is stored as it is.
	 */
	public Audio(int id, String name, String state, String date, String dateUploaded, String stateEmail, String totalAudio, int playAudio , boolean checked){
		this.id = id;
		this.name = name;
	    this.state = state;
	    this.date = date;
	    this.dateUploaded = dateUploaded;
	    this.stateEmail = stateEmail;
	    this.totalAudio = totalAudio;
	    this.playAudio = playAudio;
	    this.checked = checked;
	}
	
	
    public int getId(){
    	return id;
    }
    public String getName(){
    	return name;
    }
    public String getState(){
    	return state;
    }
    public String getDate(){
		return date;	
	}
    /**
     * Returns the dateUploaded field; its matching setter is setUploaded.
     */
    public String getUploaded(){
		return dateUploaded;	
	}
    public String getStateEmail(){
		return stateEmail;	
	}
    public String getTotalAudio(){
		return totalAudio;	
	}
    public int getPlayAudio(){
		return playAudio;	
	}
    public boolean getChecked(){
    	return checked;
    }
    
    public void setId(int id){
    	this.id = id;
    }
    
    public void setName(String name){
    	this.name = name;
    }
    
    public void setState(String state){
    	this.state = state;
    }
    
    public void setDate(String date){
    	this.date = date;
    }
    
    public void setUploaded(String dateUploaded){
    	this.dateUploaded = dateUploaded;
    }
    
    public void setStateEmail(String stateEmail){
    	this.stateEmail = stateEmail;
    }
    
    public void setTotalAudio(String totalAudio){
    	this.totalAudio = totalAudio;
    }
    
    public void setPlayAudio(int playAudio){
    	this.playAudio = playAudio;
    }
    
    public void setChecked(boolean checked){
    	this.checked = checked;
    }
    
}
