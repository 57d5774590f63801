/*
 * Shows the attachments of a recording as rows of name and type icon, with no selection or click
 * handling in the adapter. Each item name is treated as a path, and getMimeType picks one of four
 * icons from its extension and logs the mime type it found.
 */
package com.solladex.android.data;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solladex.android.R;
import com.solladex.android.objects.Items;

import java.io.File;
import java.util.ArrayList;

public class ListAdapterFilesAttached extends BaseAdapter {

	public ArrayList<Items> items;
	private Context context;

	public ListAdapterFilesAttached(Context context, ArrayList<Items> files) {

		this.context = context;
		this.items = files;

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

	}

	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		Items itemFile = items.get(position);

		// Recycled rows reuse the cached ViewHolder, and both views are set again on every bind.
		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(R.layout.row_attached_files, null);

			holder = new ViewHolder();
			holder.text = (TextView) convertView
					.findViewById(R.id.name_file_attached);
			holder.icon = (ImageView) convertView
					.findViewById(R.id.icon_file_attached);

			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();

		holder.text.setText(itemFile.getName());

		// A relative name resolves against the process working directory; only the extension of
		// the result affects the icon, and the file need not exist.
		File file = new File(itemFile.getName());

		holder.icon.setBackgroundDrawable(getMimeType(file.getAbsolutePath(),
				context));

		return convertView;
	}

	/**
	 * Same mapping as ListAdapterFiles but without a try. A null mime type falls through to the
	 * generic icon because the constant is the receiver of equals. A path with no dot is looked up
	 * whole, finds no extension and gets the generic icon too.
	 */
	public static Drawable getMimeType(String path, Context context) {

		String extension = path.substring(Math.max(path.lastIndexOf("."), 0));
		String tipo = MimeTypeMap.getFileExtensionFromUrl(extension);
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
				tipo);
		// Logs every lookup, including null for an unknown extension.
		Log.i("file attached mimetype", "is " + mimeType);

		Drawable imgdrawable = null;

		if ("image/jpeg".equals(mimeType)) {
			imgdrawable = context.getResources().getDrawable(
					R.drawable.ic_picture);
		} else if ("audio/mpeg".equals(mimeType)) {
			imgdrawable = context.getResources().getDrawable(
					R.drawable.ic_media);
		} else if ("application/vnd.android.package-archive".equals(mimeType)) {
			imgdrawable = context.getResources().getDrawable(R.drawable.ic_app);
		} else
			imgdrawable = context.getResources()
					.getDrawable(R.drawable.ic_field);

		return imgdrawable;
	}

}
