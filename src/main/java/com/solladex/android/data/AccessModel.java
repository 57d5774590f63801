/*
 * Keeps the app's local SQLite records in four tables: recordings with their upload state
 * (audiolist), pending conversions (convertlist), stored recordings to restart (audiostore), and
 * files attached to a recording (attachfiles). Each public method opens the database through the
 * helper, runs one insert, update, delete or query, and closes it before returning. Because the
 * shared db field is reassigned on every call, no handle is carried between calls. Query results
 * are copied out of the cursor into Audio, ConvertList, RestarAudio, Items or plain strings, so
 * callers never hold a cursor. StoreJob uses filesUploaded and deleteFileUploaded to delete
 * uploaded recordings by age.
 */
package com.solladex.android.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.format.DateFormat;

import com.solladex.android.R;
import com.solladex.android.objects.Audio;
import com.solladex.android.objects.Items;
import com.solladex.android.objects.RestarAudio;

import java.util.ArrayList;

public class AccessModel extends SQLiteOpenHelper {
    /**
     * Reassigned by every method and closed before it returns, so it holds no open connection
     * between calls.
     */
    private SQLiteDatabase db;
    Context context;
    /**
     * Passed to the helper as the schema version; a file created under a lower number is handed to
     * onUpgrade, which makes no changes here.
     */
    private static final int version = 2;

    public AccessModel(Context context) {
        // The database file name comes from a string resource.
        super(context, context.getString(R.string.databasename), null, version);
        this.context = context;
    }
    
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Iniciar la creacion de la base de datos local
        db.beginTransaction();
        try {
            db.execSQL("CREATE TABLE audiolist(id Integer primary key autoincrement,name TEXT,"
                + "statefile int,date TEXT,dateUpdate TEXT,statusEmail TEXT, totalaudio TEXT)");
            db.execSQL("CREATE TABLE convertlist(id Integer primary key autoincrement,name TEXT,"
            + "tmpname TEXT,event int,state int)");
            db.execSQL("CREATE TABLE audiostore(id Integer primary key autoincrement,nameRaw TEXT,"
            + "nameWav TEXT,nameText TEXT,state int,second int, date TEXT)");
            // This table has no id or unique key, so duplicate rows are kept out only by the check
            // in registerFilesAttach.
            db.execSQL("CREATE TABLE attachfiles(raw TEXT,mp3 TEXT,pathfile TEXT)");
            db.setTransactionSuccessful();
        }catch (android.database.SQLException e){throw e;}
        finally {db.endTransaction();}
    }
    
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * upload 0 stores an empty dateUpdate; any other value copies date into dateUpdate. totalaudio
     * starts empty and is filled later by updateTotalAudio. A failed insert produces no exception
     * for the caller.
     */
    public void registerAudio(String name, int upload, String date, String email) throws android.database.SQLException {
        try{
            db = getReadableDatabase();
            ContentValues values = new ContentValues();
            values.put("name", name);
            values.put("statefile", upload);
            values.put("date", date);
            if(upload == 0)
                values.put("dateUpdate", "");
            else
                values.put("dateUpdate", date);
            
            values.put("statusEmail", email);
            values.put("totalaudio", "");
            db.insert("audiolist", null, values);
            db.close();
        }catch(android.database.SQLException e) {
        }
    }
    
    /**
     * Rows are written here with a caller-chosen state; listRestarAudio later reads back only
     * those whose state is 0.
     */
    public void registerAudioStore(String nameRaw, String nameWav,String nameText, int state, int second,String date) throws android.database.SQLException {
        try{
            db = getReadableDatabase();
            ContentValues values = new ContentValues();
            values.put("nameRaw", nameRaw);
            values.put("nameWav", nameWav);
            values.put("nameText", nameText);
            values.put("state", state);
            values.put("second", second);
            values.put("date", date);
            db.insert("audiostore", null, values);
            db.close();
        }catch(android.database.SQLException e) {
        }
    }
    
    /**
     * listConvert returns only rows whose state is 0, and fileToConvert finds a row again by its
     * tmpname.
     */
    public void registerConvert(String name, String tmpname, int event, int state) throws android.database.SQLException {
        try{
            db = getReadableDatabase();
            ContentValues values = new ContentValues();
            values.put("name", name);
            values.put("tmpname", tmpname);
            values.put("event", event);
            values.put("state", state);
            db.insert("convertlist", null, values);
            db.close();
        }catch(android.database.SQLException e) {
        }
    }

    public void registerFilesAttach(String mp3, String path) throws android.database.SQLException {
        try{
           // Counts existing rows pairing this audio with this path; the row is inserted only when
           // the count is 0. For example, attaching the same path to the same audio twice leaves
           // one row.
           int value = queryFilebyAudio(mp3, path);
           if(value == 0){
               db = getReadableDatabase();
               ContentValues values = new ContentValues();
               // raw takes the audio's name too, which CurrentFilesAttach and deleteFileAttached
               // look up.
               values.put("raw", mp3);
               values.put("mp3", mp3);
               values.put("pathfile", path);
               db.insert("attachfiles", null, values);
               db.close();
           }
        }catch(android.database.SQLException e) {
        }
    }
    
    /**
     * Returns the number of attachment rows whose raw column equals the given name, or 0 when
     * there are none.
     */
    public int CurrentFilesAttach(String raw){
        int total;
        
        db = getReadableDatabase();
        Cursor c = db.rawQuery("select * from attachfiles where raw=?", new String[]{String.valueOf(raw)});
        total = c.getCount();
        db.close();
        c.close();
        return total;
    }
    
    /**
     * Rows come back newest first by id. The cursor columns follow the CREATE TABLE order: id,
     * name, statefile, date, dateUpdate, statusEmail, totalaudio. The last two Audio arguments are
     * always 0 and false.
     */
    public ArrayList<Audio> listAudio(){
        ArrayList<Audio> values = new ArrayList<Audio>();
        
        db = getReadableDatabase();
        Cursor c = db.rawQuery("select * from audiolist order by id desc", null);
        // The count check is needed because the do-while reads a row before it tests moveToNext;
        // an empty table returns an empty list.
        if (c.getCount() != 0) {
            c.moveToFirst();
            do {
                Audio data = new Audio(c.getInt(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4),
                c.getString(5), c.getString(6), 0, false);
                values.add(data);
            } while (c.moveToNext());
        }
        db.close();
        c.close();
        
        return values;
    }
    
    public ArrayList<ConvertList> listConvert(){
        ArrayList<ConvertList> values = new ArrayList<ConvertList>();
        
        db = getReadableDatabase();
        Cursor c = db.rawQuery("select * from convertlist where state='0'", null);
        if (c.getCount() != 0) {
            c.moveToFirst();
            do {
            // event and state are integer columns but are read with getString, so the ConvertList
            // holds them as text.
            ConvertList data = new ConvertList(c.getInt(0),c.getString(1),c.getString(2),c.getString(3),c.getString(4));
            values.add(data);
            } while (c.moveToNext());
        }
        db.close();
        c.close();
        
        return values;
    }
    
    /**
     * Returns null when no row has this tmpname. If several rows match, each one overwrites value,
     * so the last row read is returned.
     */
    public ConvertList fileToConvert(String rawFile){
        ConvertList value = null;
        
        db = getReadableDatabase();
        Cursor c = db.rawQuery("select * from convertlist where tmpname=?", new String[]{String.valueOf(rawFile)});
        if (c.getCount() != 0) {
            c.moveToFirst();
            do {
            value = new ConvertList(c.getInt(0),c.getString(1),c.getString(2),c.getString(3),c.getString(4));
            } while (c.moveToNext());
        }
        db.close();
        c.close();
        
        return value;
    }
    
    public ArrayList<RestarAudio> listRestarAudio(){
        ArrayList<RestarAudio> values = new ArrayList<RestarAudio>();
        
        db = getReadableDatabase();
        Cursor c = db.rawQuery("select * from audiostore where state=0", null);
        if (c.getCount() != 0) {
            c.moveToFirst();
            do {
            // The arguments follow the audiostore column order: id, nameRaw, nameWav, nameText,
            // state, second, date.
            RestarAudio data = new RestarAudio(c.getInt(0),c.getString(1),c.getString(2),c.getString(3),c.getInt(4),c.getInt(5),c.getString(6));
            values.add(data);
            } while (c.moveToNext());
        }
        db.close();
        c.close();
        
        return values;
    }
    
    /**
     * Returns only the pathfile values of the attachments whose mp3 column equals name.
     */
    public ArrayList<String> listAttachFilesByMP3(String name){
        ArrayList<String> values = new ArrayList<String>();
        
        db = getReadableDatabase();
        Cursor c = db.rawQuery("select pathfile from attachfiles where mp3=?", new String[]{String.valueOf(name)});
        if (c.getCount() != 0) {
            c.moveToFirst();
            do {
               values.add(c.getString(0));
            } while (c.moveToNext());
        }
        db.close();
        c.close();
        
        return values;
    }
    
    /**
     * Reads the same rows as listAttachFilesByMP3 but wraps each path in an Items with the flag
     * set to false.
     */
    public ArrayList<Items> filesAttachedByMP3(String name){
        ArrayList<Items> values = new ArrayList<Items>();
        
        db = getReadableDatabase();
        Cursor c = db.rawQuery("select pathfile from attachfiles where mp3=?", new String[]{String.valueOf(name)});
        if (c.getCount() != 0) {
            c.moveToFirst();
            do {
                Items data = new Items(c.getString(0),false);
               values.add(data);
            } while (c.moveToNext());
        }
        db.close();
        c.close();
        
        return values;
    }

    /**
     * registerFilesAttach uses this count to test for duplicates; a result of 0 means the pair is
     * not yet stored.
     */
    public int queryFilebyAudio(String audioName, String file){
        int total;
        
        db = getReadableDatabase();
        Cursor c = db.rawQuery("select pathfile from attachfiles where mp3=? and pathfile=?",
                new String[]{String.valueOf(audioName), String.valueOf(file)});
        total = c.getCount();
        db.close();
        c.close();
        return total;
    }
    
    /**
     * Returns 1 if the audio has at least one attachment, otherwise 0.
     */
    public int checkAttachFilesByAudio(String name){
        int value = 0;
        
        db = getReadableDatabase();
        Cursor c = db.rawQuery("select pathfile from attachfiles where mp3=?", new String[]{String.valueOf(name)});
        if (c.getCount() != 0) {
            value = 1;
        }
        db.close();
        c.close();
        return value;
    }
    
    public ArrayList<Audio> listUploadedAudio(){
        ArrayList<Audio> values = new ArrayList<Audio>();
        Cursor c = null;
        try{
        db = getReadableDatabase();
        c = db.rawQuery("select * from audiolist where statefile='1'", null);
                if (c.getCount() != 0) {
                    c.moveToFirst();
                    do {
                        // dateUpdate has to hold epoch milliseconds as text, because DateLongToStr
                        // parses it with Long.parseLong before formatting it for display.
                        Audio data = new Audio(c.getInt(0), c.getString(1), c.getString(2), c.getString(3), DateLongToStr(c.getString(4)),
                        c.getString(5), c.getString(6), 0, false);
                        values.add(data);
                    } while (c.moveToNext());
                }
        }catch (SQLException e) { }finally{
                c.close();
                db.close();
        }
            return values;
        }
    
    public ArrayList<String> listNameAudio(){
        ArrayList<String> values = new ArrayList<String>();
        
        db = getReadableDatabase();
        // Returns only the names of recordings that are not marked as uploaded (statefile 0).
        Cursor c = db.rawQuery("select name from audiolist where statefile='0'", null);
        if (c.getCount() != 0) {
            c.moveToFirst();
            do {
                values.add(c.getString(0));
            } while (c.moveToNext());
        }
        db.close();
        c.close();
        
        return values;
    }
    
    public int totalAudio(){
        int value = 0;
        
        db = getReadableDatabase();
        // count(*) always returns exactly one row, so moving to the first row is valid even when
        // the table is empty.
        Cursor c = db.rawQuery("select count(*) from audiolist", null);
        c.moveToFirst();
        do {
            value = c.getInt(0);
        } while (c.moveToNext());
        db.close();
        c.close();
        return value;
    }
    
    public void updateStateAudio(String name, String date){
        db = getReadableDatabase();
        // Sets statefile to 1 and records the upload date on every row with this name. Those rows
        // then show up in listUploadedAudio and filesUploaded.
        db.execSQL("update audiolist set statefile=1, dateUpdate=? where name=?", new Object[]{date, name});
        db.close();
    }
    
    public void updateTotalAudio(String name, String total){
        db = getReadableDatabase();
        db.execSQL("update audiolist set totalaudio=? where name=?", new Object[]{total, name});
        db.close();
    }
    
    public void updateStateEmail(String name, String state){
        db = getReadableDatabase();
        db.execSQL("update audiolist set statusEmail=? where name=?", new Object[]{state, name});
        db.close();
    }
    
    /**
     * Removes the database rows only; the audio files themselves are left in place.
     */
    public void deleteAllUploaded(){
        db = getReadableDatabase();
        db.execSQL("delete from audiolist where statefile=1");
        db.close();
    }
    
    public void deleteAudioFiles(String name){
        db = getReadableDatabase();
        db.execSQL("delete from audiolist where name=?", new Object[]{name});
        db.close();
    }
    
    public void deleteAllAudioFiles(){
        db = getReadableDatabase();
        db.execSQL("delete from audiolist");
        db.close();
    }
    
    public ArrayList<String> audioNameUploaded(){
        ArrayList<String> values = new ArrayList<String>();
        
        db = getReadableDatabase();
        Cursor c = db.rawQuery("select name from audiolist where statefile=1", null);
        if (c.getCount() != 0) {
            c.moveToFirst();
            do {
                values.add(c.getString(0));
            } while (c.moveToNext());
        }
        db.close();
        c.close();
        return values;
    }
    
    
    public ArrayList<Audio> filesUploaded(){
        ArrayList<Audio> values = new ArrayList<Audio>();
        
        db = getReadableDatabase();
        // Only name and dateUpdate are read. StoreJob parses the date as epoch milliseconds and
        // divides the age by 86,400,000 to get whole days.
        Cursor c = db.rawQuery("select name,dateUpdate from audiolist where statefile=1", null);
        if (c.getCount() != 0 && c != null) {
            c.moveToFirst();
            do {
                // Only name and dateUpdate are selected
                Audio data = new Audio(0, c.getString(0), "", "", c.getString(1), "", "",0,false);
                values.add(data);
            } while (c.moveToNext());
        }
        db.close();
        c.close();
        return values;
    }
    
    public void deleteFileUploaded(String name){
        db = getReadableDatabase();
        // Deletes every audiolist row with this name; the SQL is the same as in deleteAudioFiles.
        db.execSQL("delete from audiolist where name=?", new Object[]{name});
        db.close();
    }
    
    public void deleteFileAttached(String name) {
        db = getReadableDatabase();
        // Matches on raw, which registerFilesAttach fills with the audio name, so this removes all
        // attachments of that audio.
        db.execSQL("delete from attachfiles where raw=?", new Object[]{name});
        db.close();
    }
    
    public void deleteFileAttachedbyMP3(String mp3name, String file) {
        db = getReadableDatabase();
        // Removes one attachment path from one audio; the overload below removes all attachments
        // of that audio.
        db.execSQL("delete from attachfiles where mp3=? and pathfile=?", new Object[]{mp3name, file});
        db.close();
    }
    
    public void deleteFileAttachedbyMP3(String mp3name) {
        db = getReadableDatabase();
        db.execSQL("delete from attachfiles where mp3=?", new Object[]{mp3name});
        db.close();
    }
    
    public void deleteFileAttachedByPath(String path) {
        db = getReadableDatabase();
        // Removes this path from every audio it is attached to.
        db.execSQL("delete from attachfiles where pathfile=?", new Object[]{path});
        db.close();
    }
    
    public void deleteFileConverted(String tmpname) {
        db = getReadableDatabase();
        db.execSQL("delete from convertlist where tmpname=?", new Object[]{tmpname});
        db.close();
    }
    
    /**
     * Empties the whole audiostore table.
     */
    public void deleteAudioStore(){
        db = getReadableDatabase();
        db.execSQL("delete from audiostore");
        db.close();
    }
    
    /**
     * Returns a list with a single entry, the count of rows with this name as text; for example
     * "0" when the name is unused, or "2" for two matching rows.
     */
    public ArrayList<String> ValidateNameAudio(String name){
        ArrayList<String> values = new ArrayList<String>();
        
        db = getReadableDatabase();
        Cursor c = db.rawQuery("select count(*) from audiolist where name=?", new String[]{String.valueOf(name)});
        
        c.moveToFirst();
        do {
            values.add(c.getString(0));
        } while (c.moveToNext());
        db.close();
        c.close();
        
        return values;
    }
    
    /**
     * Uppercases the month text and drops its final character, so a month text of "abc." would
     * become "ABC". The day, year and time pattern is then appended. Text that is not a number
     * makes Long.parseLong throw NumberFormatException.
     */
    public static String DateLongToStr(String date) {
        String name = (String) DateFormat.format("MMM", Long.parseLong(date));
        name = name.toUpperCase().substring(0, name.length() - 1);
        return name + DateFormat.format(" dd, yyyy k:mm", Long.parseLong(date));
    }
}
