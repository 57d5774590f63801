/*
 * Holds one row of a checkable file list; only the checked flag can change after construction, and
 * the name is kept as given.
 */
package com.solladex.android.objects;

/**
 * One entry of a file list: its name or path, and whether it is checked.
 */
public class Items {
	
	private String name;
	private boolean checked;
	
	public Items(String name, boolean checked){
		this.name = name;
		this.checked = checked;
	}
	
	public String getName(){
		return name;
	}
	
	public boolean getChecked(){
		return checked;
	}
	
	public void setChecked(boolean checked){
		this.checked = checked;
	}

}
