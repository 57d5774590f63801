/*
 * Binds a list of recorded audio items to rows that show a name, a date header, a length, an
 * attachment icon and an update icon, and plays one recording at a time from external storage.
 * getView fills each recycled row and wires three handlers: the play button, the row body that
 * opens an attachment screen, and the checkbox that writes back to the item. One MediaPlayer, the
 * isplaying flag and currentAudio are shared by all rows. Each item's playAudio flag decides that
 * row's icons, so every change to play state ends in notifyDataSetChanged to redraw the list. The
 * host calls onStop to release the player.
 */
package com.solladex.android.data;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solladex.android.ListAttachedFiles;
import com.solladex.android.ManagerFieldActivity;
import com.solladex.android.R;
import com.solladex.android.objects.Audio;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ListAdapter extends BaseAdapter implements MediaPlayer.OnCompletionListener {

	/**
	 * Recordings are read from the AudioRecorder folder at the external storage root, with the
	 * item name appended as the file name.
	 */
	private static final String filepath = Environment
			.getExternalStorageDirectory().getPath() + "/AudioRecorder/";

	public ArrayList<Audio> listaudio;
	/**
	 * Last tapped item, passed to stopAudio when playback completes or the host stops.
	 */
	private Audio currentAudio = null;
	private Context context;
	private AppPreferences preferences;
	private boolean isplaying = false;
	/**
	 * One player shared by all rows; it is null whenever nothing is loaded, and stopAudio uses
	 * that as its guard.
	 */
	private MediaPlayer media = null;
	private AccessModel data = null;

	/*********** Set Data in Adapter *************/
	public ListAdapter(Context c, ArrayList<Audio> m, Activity passedContext) {
		context = c;
		listaudio = m;
		preferences = new AppPreferences(context);
		data = new AccessModel(context);

	}

	public int getCount() {
		return listaudio.size();
	}

	public Object getItem(int position) {
		return listaudio.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	static class ViewHolder {
		TextView text;
		TextView date;
		TextView total;
		CheckBox check;
		LinearLayout lnheader;
		LinearLayout click_file;
		ImageView icon_a;
		ImageView icon_u;
		ImageView icon_p;
		ImageButton icon_play;

	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		final Audio fileaudio = listaudio.get(position);

		
		// Rows are recycled: views are looked up once and cached in a ViewHolder tag, so every
		// view below must be set on every call to replace what the previous item left.
		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(R.layout.row_list_audios, null);

			holder = new ViewHolder();
			holder.text = (TextView) convertView.findViewById(R.id.namefile);
			holder.lnheader = (LinearLayout) convertView
					.findViewById(R.id.headerlist);
			holder.click_file = (LinearLayout) convertView
					.findViewById(R.id.click_file);			
			holder.date = (TextView) convertView.findViewById(R.id.datefile);
			holder.total = (TextView) convertView.findViewById(R.id.totalfile);
			holder.icon_a = (ImageView) convertView.findViewById(R.id.icon_a);
			holder.icon_u = (ImageView) convertView.findViewById(R.id.icon_u);
			holder.icon_p = (ImageView) convertView.findViewById(R.id.icon_list_music);			
			holder.icon_play = (ImageButton) convertView
					.findViewById(R.id.ic_status);
			holder.check = (CheckBox) convertView.findViewById(R.id.ckselected);
			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();

		holder.text.setText(fileaudio.getName());

		/******** Settings header date list ***********/
		if (position == 0) {
			holder.lnheader.setVisibility(View.VISIBLE);
		} else {
			// A date header shows at the top and wherever the formatted day differs from the row
			// above; items on day A, day A, day B get headers at rows 0 and 2 only.
			Audio fa = listaudio.get(position - 1);
			if (!convert(fa.getDate()).equals(convert(fileaudio.getDate())))
				holder.lnheader.setVisibility(View.VISIBLE);
			else
				holder.lnheader.setVisibility(View.GONE);
		}

		/********* Settings date to audio ***********/
		holder.date.setText(convert(fileaudio.getDate()));

		/********* Settings icon of attached file ************/
		if (data.checkAttachFilesByAudio(fileaudio.getName()) != 0)
			holder.icon_a.setBackgroundDrawable(context.getResources()
					.getDrawable(R.drawable.ic_attached));
		else
			holder.icon_a.setBackgroundDrawable(context.getResources()
					.getDrawable(R.drawable.ic_attach));

		/****** Settings time to audio *****/
		holder.total.setText("Time " + fileaudio.getTotalAudio());

		/******** Settings if audio updated ********/
		if (fileaudio.getState().equals("1"))
			holder.icon_u.setVisibility(View.VISIBLE);
		else
			holder.icon_u.setVisibility(View.INVISIBLE);

		/************* Settings image button to play ****************/
		if (fileaudio.getPlayAudio() == 1) {
			// A playAudio flag of 1 marks the item being played, with a pause icon and the music
			// marker shown; every other row shows the play icon.
			holder.icon_p.setVisibility(View.VISIBLE);
			holder.icon_play.setBackgroundDrawable(context.getResources()
					.getDrawable(R.drawable.ic_item_pause));
		} else {
			holder.icon_p.setVisibility(View.INVISIBLE);
			holder.icon_play.setBackgroundDrawable(context.getResources()
					.getDrawable(R.drawable.ic_item_play));
		}

		/********* Play audio *************/
		holder.icon_play.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Clearing every flag first means that, once playAudio sets this one, at most one
				// row is marked as playing.
				for (int x = 0; x <= listaudio.size() - 1; x++)
					listaudio.get(x).setPlayAudio(0);

				// The preference holds the last tapped position as a decimal string and must parse
				// as an int once set. Tapping another row stops the old player first, so
				// startAudio finds nothing playing and starts this file. Tapping the same row
				// skips this stop, so startAudio sees isplaying and stops instead, acting as a
				// toggle.
				if (!preferences.getValue(
						context.getString(R.string.current_audio)).equals("")) {
					int value = Integer
							.parseInt(preferences
									.getValue(context
											.getString(R.string.current_audio)));
					if (value != position)
						stopAudio(fileaudio);
				}

				// Saved before starting so the next tap compares against this row; the value
				// outlives the adapter because it is kept in preferences.
				preferences.saveValue(
						context.getString(R.string.current_audio),
						String.valueOf(position));
				startAudio(fileaudio);
				currentAudio = fileaudio;
			}
		});

		/******** Settings click to show attached files ******/
		holder.click_file.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Rows with attachments open the attachment list and others open
				// ManagerFieldActivity; both screens receive the audio name under the audioName
				// extra.
				if (data.checkAttachFilesByAudio(fileaudio.getName()) != 0)
					goTo(fileaudio, ListAttachedFiles.class);
				else
					goTo(fileaudio, ManagerFieldActivity.class);

			}

		});

		/********** Settings to view checked  **********/
		holder.check
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {

						fileaudio.setChecked(isChecked);
					}
				});
		// The listener is replaced before setChecked, so applying this item's state cannot write
		// into the item the recycled row showed before.
		holder.check.setChecked(fileaudio.getChecked());

		return convertView;

	}

	private void startAudio(Audio audio) {
		// A running player is stopped and released rather than paused, so the next start prepares
		// the file again from the beginning.
		if (isplaying)
			stopAudio(audio);
		else
			playAudio(audio);
	}

	private void playAudio(Audio audio) {

		// Any failure, such as a missing file or a failed prepare, is swallowed. isplaying then
		// stays false, no icon changes, and the broken player is released.
		try {

			// A player is created and prepared only when none exists; the completion listener
			// sends the end of playback to onCompletion.
			if (media == null) {
				media = new MediaPlayer();
				media.setOnCompletionListener(this);
				media.setDataSource(filepath + audio.getName());
				media.prepare();
			}

			media.start();
			isplaying = true;
			// Set only after start returns, so the icon switches to pause only for playback that
			// began.
			audio.setPlayAudio(1);
			this.notifyDataSetChanged();

		} catch (Exception e) {
			if (media != null)
				media.release();
			media = null;
		}

	}

	private void stopAudio(Audio audio) {

		// Does nothing when no player exists, leaving the flags and isplaying unchanged.
		if (media != null) {
			media.stop();
			media.release();
			media = null;
			audio.setPlayAudio(0);
			this.notifyDataSetChanged();
			isplaying = false;
		}

	}

	private void goTo(Audio audio, Class clase) {
		// FLAG_ACTIVITY_NEW_TASK is required because the stored context need not be an Activity.
		Intent intent = new Intent(context, clase);
		intent.putExtra("audioName", audio.getName());
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/** Formats the leading 13-digit millisecond timestamp as a date; returns the input if formatting fails. */
	private String convert(final String fecha) {

		SimpleDateFormat sdf = new SimpleDateFormat("MMM dd,yyyy");
		String fechaFinal = fecha;
		Date currentDate;
		// Parsing sits outside the try, so a date string shorter than 13 characters, or with
		// non-digits in them, throws to the caller.
		long valor = Long.parseLong(fecha.substring(0, 13));

		try {

			currentDate = new Date(valor);

			// The result follows the pattern month abbreviation, day, comma, year with no space,
			// and its first letter is upper-cased for locales whose month names are lower case.
			fechaFinal = (sdf.format(currentDate).substring(0, 1).toUpperCase() + sdf
					.format(currentDate).substring(1));

		} catch (Exception e) {}

		return fechaFinal;
	}

	/************* Mediaplayer on completion ***************/
	@Override
	public void onCompletion(MediaPlayer mp) {
		// When a file plays to its end, the player is released and the last tapped item's flag is
		// cleared, turning its icon back to play.
		stopAudio(currentAudio);
	}

	public void onStop() {
		stopAudio(currentAudio);
		// Clears the player reference even when stopAudio found nothing to release.
		media = null;
	}

	
}
