/*
 * Lists the entries of one folder for selection. Each row shows a name, an icon by kind and, for
 * regular files, a checkbox whose state is written back to the Items object. Names are resolved
 * against the path given to the constructor, and directories get a folder icon with the checkbox
 * hidden. getMimeType maps a file's extension to one of four icons and is public and static.
 */
package com.solladex.android.data;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.solladex.android.R;
import com.solladex.android.objects.Items;

import java.io.File;
import java.util.ArrayList;

public class ListAdapterFiles extends BaseAdapter {
	
	public ArrayList<Items> items;
	/**
	 * Folder the item names are relative to; it is joined with a slash to build each File.
	 */
	private String path;
	private Context context;
	
	public ListAdapterFiles(Context context,ArrayList<Items> files, String path){
		this.context = context;
		this.items = files;
		this.path = path;

	}
	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return items.get(position);

	}

	public long getItemId(int position) {
		return position;

	}

	static class ViewHolder {
		ImageView icon;
		TextView text;
		CheckBox ckfile;
	}

	
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		final Items itemFile = items.get(position);

		// Rows are recycled through the ViewHolder tag, so the icon, checkbox visibility and
		// checked state are set again on every bind.
		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(R.layout.row_manager_files, null);

			holder = new ViewHolder();
			holder.text = (TextView) convertView.findViewById(R.id.name_file);
			holder.icon = (ImageView) convertView.findViewById(R.id.icon_file);
			holder.ckfile = (CheckBox) convertView.findViewById(R.id.ckfile);
			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();

		holder.text.setText(itemFile.getName());

		if (itemFile.getName() == ("...")) {
			holder.icon.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.ic_folder));
			holder.ckfile.setVisibility(View.INVISIBLE);
		} else {

			File file = new File(path + "/" + itemFile.getName());

			if (file.isDirectory()) {
				holder.icon.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.ic_folder));
				holder.ckfile.setVisibility(View.INVISIBLE);
			}

			// Only regular files can be selected; the icon comes from the extension of the full
			// path.
			if (file.isFile()) {
				holder.icon.setBackgroundDrawable(getMimeType(file.getAbsolutePath(), context));
				holder.ckfile.setVisibility(View.VISIBLE);
			}

		}

		// The listener is replaced before setChecked, so the state applied next cannot be written
		// into the item this recycled row showed before.
		holder.ckfile.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				itemFile.setChecked(isChecked);
			}
		});

		holder.ckfile.setChecked(itemFile.getChecked());
		return convertView;
	}

	
	public static Drawable getMimeType(String path, Context context) {

		String extension = null;
		String tipo = null;
		String mimeType = null;
		Drawable imgdrawable = null;

		try {
			// For example, a path ending in photo.jpg yields .jpg, the helper reduces that to jpg,
			// and the map returns image/jpeg. A path with no dot makes substring throw, and an
			// unknown extension leaves mimeType null so equals throws; both end in the catch with
			// the generic icon.
			extension = path.substring(path.lastIndexOf("."));
			tipo = MimeTypeMap.getFileExtensionFromUrl(extension);
			mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(tipo);
			if (mimeType.equals("image/jpeg")) {
				imgdrawable = context.getResources().getDrawable(R.drawable.ic_picture);
			} else if (mimeType.equals("audio/mpeg")) {
				imgdrawable = context.getResources().getDrawable(R.drawable.ic_media);
			} else if (mimeType.equals("application/vnd.android.package-archive")) {
				imgdrawable = context.getResources().getDrawable(R.drawable.ic_app);
			} else
				imgdrawable = context.getResources().getDrawable(R.drawable.ic_field);
		} catch (Exception ex) {
			imgdrawable = context.getResources().getDrawable(R.drawable.ic_field);
		}

		return imgdrawable;

	}

}
