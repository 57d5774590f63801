/*
 * Plain holder for one record: an id, the raw, WAV and text file names, an int state, an int
 * second count and a date string. Each field is read and written as given through its own getter
 * and setter.
 */
package com.solladex.android.objects;

public class RestarAudio {
	
	 private int id;
	 private String nameRaw;
	 private String nameWav;
	 private String nameText;
	 private int state;
	 private int second;
	 private String date;
	
	 /**
	  * A default instance has empty names and date and zero numbers, so its getters never return
	  * null.
	  */
	 public RestarAudio(){
		 this.id = 0; 
		 this.nameRaw = ""; 
		 this.nameWav = "";
		 this.nameText = "";
		 this.state = 0;
		 this.second = 0;
		 this.date = "";
		 
	 }
	 
	 /**
	  * Arguments follow field order. The raw, WAV and text names are separate strings, and nothing
	  * here ties them to one another.
	  */
	 public RestarAudio(int id, String nameRaw, String nameWav, String nameText, int state, int second, String date){
		 this.id = id; 
		 this.nameRaw = nameRaw; 
		 this.nameWav = nameWav;
		 this.nameText = nameText;
		 this.state = state;
		 this.second = second;
		 this.date = date;
	 }
	 
	 public int getId(){
		 return id;
	 }
	 
	 public String getNameraw(){
		 return nameRaw;
	 }
	 
	 public String getNamewav(){
		 return nameWav;
	 }
	 
	 public String getNametext(){
		 return nameText;
	 }
	 
	 public int getState(){
		 return state;
	 }
	 
	 public int getSecond(){
		 return second;
	 }
	 
	 public void setId(int id){
		 this.id = id;
	 }
	 
	 public String getDate(){
		 return date;
	 }
	 
	 public void setNameraw(String nameRaw){
		 this.nameRaw = nameRaw;
	 }
	 
	 public void setNamewav(String nameWav){
		 this.nameWav = nameWav;
	 }
	 
	 public void setNametext(String nameText){
		 this.nameText = nameText;
	 }
	 
	 public void setState(int state){
		 this.state = state;
	 }
	 
	 public void setSecond(int second){
		 this.second = second;
	 }
	 
	 public void setDate(String date){
		 this.date = date;
	 }

}
