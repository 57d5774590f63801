/*
 * Lets the user browse external storage from its root and attach checked text documents to the
 * audio name passed in the "audioName" extra. The folder shown is root plus nameItem, a path of
 * "/"-prefixed names that onItemClick extends on taps and shortens on the "..." entry.
 * listDirectory builds the rows for that folder, and a ListAdapterFiles wrapped in a swing-in
 * animation shows them. The attach menu item then reads the checked rows from the adapter and
 * registers each one under the current folder in the database. Missing extras send the user back
 * to Main with "fragment" set to "1".
 */
package com.solladex.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.solladex.android.data.AccessModel;
import com.solladex.android.data.ListAdapterFiles;
import com.solladex.android.objects.Items;
import com.nhaarman.listviewanimations.appearance.simple.SwingRightInAnimationAdapter;

import java.io.File;
import java.util.ArrayList;

public class ManagerFieldActivity extends Activity implements AdapterView.OnItemClickListener {

	private File file;
	
	/**
	 * Fixed when the activity is constructed; every path built here starts from it.
	 */
	private String root=Environment.getExternalStorageDirectory().toString();
	private ListView listfiles;
	
	private ListAdapterFiles adapter;
	
	private ArrayList<Items> mylist;
	String fieldselect;
	
	/**
	 * Path below root, empty at root; for example, tapping "Music" makes it "/Music" and the
	 * folder shown root+"/Music".
	 */
	private String nameItem="";
	private String audioName=null;
	
	/**
	 * DATABASE
	 */
	private AccessModel databd;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_ACTION_BAR);
		setContentView(R.layout.manager_file);
		
		this.getActionBar().setDisplayHomeAsUpEnabled(true);
		
		listfiles=(ListView) findViewById(R.id.listfiles);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		Bundle extras=getIntent().getExtras();
		databd=new AccessModel(this);
		
		if(extras==null){
			Intent i=new Intent(ManagerFieldActivity.this,Main.class);
			i.putExtra("fragment", "1");
			startActivity(i);
		}
		else{
			audioName=extras.getString("audioName");
			this.getActionBar().setTitle("SDCard");
			// The list starts again at the root, and so does the path.
			nameItem="";
			
			adapter=new ListAdapterFiles(ManagerFieldActivity.this, listDirectory(root), root);

	        SwingRightInAnimationAdapter animation=new SwingRightInAnimationAdapter(adapter);
	        animation.setAbsListView(listfiles);
	        
	        listfiles.setAdapter(animation);
			
			listfiles.setOnItemClickListener(ManagerFieldActivity.this);
			
			adapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	    // Prepared again on every display: the items are replaced, not added to.
	    menu.clear();
	    getMenuInflater().inflate(R.menu.attach_menu, menu);
	    return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onItemClick(AdapterView<?> list, View view, int posicion, long id) {
		
		// "..." moves up one level, any other entry is added to the path
		if(!"...".equals(((TextView) view.findViewById(R.id.name_file)).getText().toString()))
			this.nameItem+="/"+((TextView) view.findViewById(R.id.name_file)).getText().toString();
		else
			this.nameItem=this.nameItem.substring(0, this.nameItem.lastIndexOf("/"));
		
		// The list is rebuilt for directories; a tapped file takes its name off the path again, so
		// the folder shown stays as it is.
		File checkfile=new File(root+this.nameItem);
		
		// Example: at "/Music" a tap on "a.txt" makes the path "/Music/a.txt"; that is not a
		// directory, so the cut at the last "/" brings it back to "/Music".
		if(checkfile.isDirectory()){
			// A new adapter and animation wrapper replace the old ones for the entered folder, so
			// attachItem later reads this folder's rows.
			adapter=new ListAdapterFiles(ManagerFieldActivity.this, listDirectory(root+this.nameItem), root+this.nameItem);
	        SwingRightInAnimationAdapter animation=new SwingRightInAnimationAdapter(adapter);
	        animation.setAbsListView(listfiles);
	        listfiles.setAdapter(animation);
	        adapter.notifyDataSetChanged();
	        
	        Log.i("onclickList", "isLoading");
		}else
			this.nameItem=this.nameItem.substring(0, this.nameItem.lastIndexOf("/"));
	}
	
	//Lists the subdirectories and text documents of a directory, skipping hidden entries
	private ArrayList<Items> listDirectory(String directory){
		// Each call replaces mylist and file, the shared fields that hold the last listing.
		mylist=new ArrayList<Items>();
		file=new File(directory);
		File[] list=file.listFiles();
		// Storage that can't be read lists nothing.
		if(list==null) list=new File[0];
		
		// The "..." row, which onItemClick treats as going up, is offered everywhere but root, so
		// going up never cuts the path below root.
		if(!directory.equals(root)) mylist.add(new Items("...", false));
		for(int x=0; x<=list.length-1; ++x){
			// Names starting with "." are hidden entries and are skipped.
			if(!list[x].getName().substring(0, 1).equals(".")){
				File checkfile=new File(directory+"/"+list[x].getName());

				if(checkfile.isDirectory())
					mylist.add(new Items(list[x].getName(), false));
				else{
					// Files are kept only with a .txt, .doc or .docx ending written all in lower
					// case or all in upper case; a mixed-case ending such as ".Txt" is left out.
					if(checkfile.getName().endsWith(".txt") || checkfile.getName().endsWith(".docx") || checkfile.getName().endsWith(".doc") || checkfile.getName().endsWith(".TXT") || checkfile.getName().endsWith(".DOC") || checkfile.getName().endsWith(".DOCX"))
						mylist.add(new Items(list[x].getName(), false));	
				}
			}
		}
		return mylist;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.attach_item:
			attachItem();
			break;
		case android.R.id.home:
			Intent i=new Intent(ManagerFieldActivity.this,Main.class);
			i.putExtra("fragment", "1");
			startActivity(i);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	private void attachItem(){
		Items item;
		// Checked flags are read from the items the current adapter holds, so only the folder
		// shown now counts.
		ArrayList<Items> listItemSelected=adapter.items;
		
		StringBuffer responseText = new StringBuffer();
		responseText.append("The following were attached...\n");
		
		int x=0;
		
		for(int i=0; i<listItemSelected.size(); ++i){
			item=listItemSelected.get(i);
			
			if(item.getChecked()){
				// Each checked item is registered under the folder shown plus "/" plus its name.
				databd.registerFilesAttach(audioName, root+this.nameItem+"/"+item.getName());
				responseText.append("\n" + item.getName());
				x+=1;
			}
		}
		
		// x counts the registered items; with none, the user stays here and sees the
		// empty-selection message.
		if(x!=0){
			Toast.makeText(ManagerFieldActivity.this, responseText, Toast.LENGTH_LONG).show();
			Intent i=new Intent(ManagerFieldActivity.this,Main.class);
			i.putExtra("fragment", "1");
			startActivity(i);
		}else
			Toast.makeText(ManagerFieldActivity.this, getString(R.string.empty_data_attached_selected), Toast.LENGTH_LONG).show();
	}
}
