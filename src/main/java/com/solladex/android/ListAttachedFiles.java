/*
 * Shows the files recorded in the database as attached to one audio name, which is taken from the
 * "audioName" extra, and lets the user swipe entries away to delete those attachments. onResume
 * reads the extra, opens the AccessModel and fills the list through refreshList, which rereads the
 * database each time. The files field must match what the adapter shows, because swipe positions
 * index into it. Without extras, or once the list is empty, control passes to Main with the
 * "fragment" extra set to "1".
 */
package com.solladex.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.solladex.android.data.AccessModel;
import com.solladex.android.data.ListAdapterFilesAttached;
import com.solladex.android.objects.Items;
import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.OnDismissCallback;

import java.util.ArrayList;

public class ListAttachedFiles extends Activity {

	/**
	 * DATABASE
	 */
	private AccessModel databd;
	/**
	 * Rows last loaded from the database; null until the first refresh.
	 */
	private ArrayList<Items> files;
	private String audioName=null;
	
	private ListAdapterFilesAttached adapter;
	private DynamicListView listFilesAttached;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		files=null;
		
		setContentView(R.layout.attachedfiles);
		
		this.getActionBar().setDisplayHomeAsUpEnabled(true);
		
		listFilesAttached=(DynamicListView) findViewById(R.id.listattachedfiles);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		Bundle extras=getIntent().getExtras();
		// Opened on every resume, before refreshList or any swipe uses it.
		databd=new AccessModel(this);
		
		if(extras==null){
			Intent i=new Intent(ListAttachedFiles.this,Main.class);
			i.putExtra("fragment", "1");
			startActivity(i);
		}
		else{
			audioName=extras.getString("audioName");
			this.getActionBar().setTitle("Files Attached");
			
			refreshList();
			
			listFilesAttached.enableSwipeToDismiss(new OnDismissCallback() {
                
                @Override
                public void onDismiss(@NonNull final ViewGroup listView,
                                      @NonNull final int[] reverseSortedPositions) {
                    // Positions arrive highest first, so each deletion leaves the lower positions
                    // pointing at the same rows; refreshList then reloads files from the database.
                    for (int position : reverseSortedPositions) {
                        Items item=files.get(position);
                		databd.deleteFileAttachedbyMP3(audioName, item.getName());
                		refreshList();
                    }
                }
            });
		}
	}
	
	private void refreshList(){
		files=databd.filesAttachedByMP3(audioName);
		adapter=new ListAdapterFilesAttached(ListAttachedFiles.this, files);
		listFilesAttached.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		
		// An empty result means nothing is left to show, so the screen gives way to Main.
		if(files.size()==0){
			Intent i=new Intent(ListAttachedFiles.this,Main.class);
			i.putExtra("fragment", "1");
			startActivity(i);
		}
	}
	
	@Override public boolean onPrepareOptionsMenu(Menu menu) {
	    // Prepared again on every display: the items are replaced, not added to.
	    menu.clear();
	    getMenuInflater().inflate(R.menu.attach_menu, menu);
	    return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.attach_item:
			// The file picker is given the same audio name, so that new attachments are registered
			// under it.
			Intent i=new Intent(ListAttachedFiles.this,ManagerFieldActivity.class);
			i.putExtra("audioName", audioName);
			startActivity(i);
			break;
		case android.R.id.home:
			i=new Intent(ListAttachedFiles.this,Main.class);
			i.putExtra("fragment", "1");
			startActivity(i);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
}
