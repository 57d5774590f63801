/*
 * Holds one row of the convertlist table as AccessModel reads it, with event and state kept as
 * text even though the columns are integers. The no-argument constructor fills in 0 and empty
 * strings.
 */
package com.solladex.android.data;

public class ConvertList {
    private int id;
    private String name;
    private String tmpname;
    private String event;
    private String state;
    
    public ConvertList(){
        id = 0;
        name = "";
        tmpname = "";
        event = "";
        state = "";
    }
    
    /**
     * The argument order matches the column order AccessModel reads: id, name, tmpname, event,
     * state.
     */
    public ConvertList(int id, String name, String tmpname, String event, String state){
        this.id = id;
        this.name = name;
        this.tmpname = tmpname;
        this.event = event;
        this.state = state;
    }
    
    public int getId() {
        return id;
    }
    
    public String getName() {
        return name;
    }
    
    public String getTmpname() {
        return tmpname;
    }
    
    public String getEvent() {
        return event;
    }
    
    public String getState() {
        return state;
    }
    
    public void setId(int id) {
        this.id = id;
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    public void setTmpname(String tmpname) {
        this.tmpname = tmpname;
    }
    
    public void setEvent(String event) {
        this.event = event;
    }
    
    public void setState(String state) {
        this.state = state;
    }
}
