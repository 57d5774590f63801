/*
 * Tests the recordings list in Main's fragment "1": its order and day headers, playback from a
 * row, deletion, sharing, and the StoreJob alarm that drops old uploads. recordings() fills the
 * database and AUDIO through AccessModel with three one-second MP3s and one attached document. add
 * writes 8000 zero bytes, which AppTestCase's media info provider reads as 1000 ms. main and list
 * are set by openList, and the helpers read them.
 */
package com.solladex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.solladex.android.broadcast.StoreJob;
import com.solladex.android.data.AccessModel;
import com.solladex.android.data.AppPreferences;
import com.solladex.android.objects.Audio;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class ListTest extends AppTestCase {

	private static final long DAY = 24 * 60 * 60 * 1000L;
	private final AccessModel data = new AccessModel(app);
	private Main main;
	private ListView list;

	/** a.mp3 three days ago with an attachment; b.mp3 and c.mp3 today, b uploaded. */
	private File recordings() throws IOException {
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 10);
		// The hour is set to 10, so today's two entries, at ten and an hour later, stay on the
		// same day whatever time the test runs. a.mp3 is three days earlier.
		long[] dates = {today.getTimeInMillis() - 3 * DAY, today.getTimeInMillis(), today.getTimeInMillis() + 60 * 60 * 1000};
		String[] names = {"a.mp3", "b.mp3", "c.mp3"};
		for (int i = 0; i < names.length; i++)
			add(names[i], dates[i]);
		// Only b gets an upload time, which later shows its uploaded icon.
		data.updateStateAudio("b.mp3", String.valueOf(System.currentTimeMillis()));
		File document = new File(SDCARD, "notes.txt");
		Files.write(document.toPath(), "notes".getBytes());
		data.registerFilesAttach("a.mp3", document.getPath());
		return document;
	}

	/** One second of MP3 at 64 kbps. */
	private void add(String name, long date) throws IOException {
		AUDIO.mkdirs();
		Files.write(new File(AUDIO, name).toPath(), new byte[8000]);
		data.registerAudio(name, 0, String.valueOf(date), "0");
		data.updateTotalAudio(name, "00:01");
	}

	private void openList() {
		main = openMain("1").get();
		list = (ListView) main.findViewById(R.id.list);
	}

	private View row(String name) {
		shadowOf(list).populateItems();
		return shadowOf(list).findItemContainingText(name);
	}

	private static int drawable(View view) {
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	private List<String> shown() {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add(((Audio) list.getAdapter().getItem(i)).getName());
		return names;
	}

	private void menu(int item, int button) {
		shadowOf(main).clickMenuItem(item);
		settle();
		tapDialog(button);
	}

	@Test
	public void showsRecordingsNewestFirstWithADateHeaderPerDay() throws IOException {
		openList();
		assertEquals(View.VISIBLE, main.findViewById(R.id.empty_data).getVisibility());
		shadowOf(main).clickMenuItem(R.id.email_item);
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(main).getNextStartedActivity().getAction());

		recordings();
		// The list refills on the Converted broadcast, which the test sends itself after writing
		// the data.
		app.sendBroadcast(new Intent("Converted").putExtra("statusConv", app.getString(R.string.statusconvert)));
		settle();
		assertEquals(View.GONE, main.findViewById(R.id.empty_data).getVisibility());
		assertEquals(Arrays.asList("c.mp3", "b.mp3", "a.mp3"), shown());
		// A header shows only on the first row of a day: c opens today, b shares its day, and a
		// opens the day three days back.
		int[] headers = {View.VISIBLE, View.GONE, View.VISIBLE};
		// ic_attached marks a, the only recording with an attachment.
		int[] attached = {R.drawable.ic_attach, R.drawable.ic_attach, R.drawable.ic_attached};
		int[] uploaded = {View.INVISIBLE, View.VISIBLE, View.INVISIBLE};
		for (int i = 0; i < 3; i++) {
			View row = row(shown().get(i));
			assertEquals(headers[i], row.findViewById(R.id.headerlist).getVisibility());
			assertEquals(attached[i], drawable(row.findViewById(R.id.icon_a)));
			assertEquals(uploaded[i], row.findViewById(R.id.icon_u).getVisibility());
			assertEquals("Time 00:01", ((TextView) row.findViewById(R.id.totalfile)).getText().toString());
		}
	}

	@Test
	public void playsARecordingFromItsRow() throws IOException {
		recordings();
		openList();
		// A tap plays and shows pause; a second tap on the same row pauses and shows play.
		row("c.mp3").findViewById(R.id.ic_status).performClick();
		assertEquals(R.drawable.ic_item_pause, drawable(row("c.mp3").findViewById(R.id.ic_status)));
		row("c.mp3").findViewById(R.id.ic_status).performClick();
		assertEquals(R.drawable.ic_item_play, drawable(row("c.mp3").findViewById(R.id.ic_status)));

		row("c.mp3").findViewById(R.id.ic_status).performClick();
		// Starting another row stops the first, so only one row shows pause.
		row("a.mp3").findViewById(R.id.ic_status).performClick();
		assertEquals(R.drawable.ic_item_play, drawable(row("c.mp3").findViewById(R.id.ic_status)));
		assertEquals(R.drawable.ic_item_pause, drawable(row("a.mp3").findViewById(R.id.ic_status)));

		// A recording that the player can't open plays nothing, and leaves the others playable. As
		// a device's player does, this one refuses a call that its state doesn't allow.
		ShadowMediaPlayer.addException(DataSource.toDataSource(new File(AUDIO, "b.mp3").getPath()), new IOException("can't open"));
		System.setProperty("robolectric.shadowMediaPlayer.invalidStateBehavior", "ASSERT");
		try {
			// b is tapped twice, so the first failure must leave the player in a state that lets
			// the second tap, and then c, run.
			for (String name : new String[] {"b.mp3", "b.mp3", "c.mp3"})
				row(name).findViewById(R.id.ic_status).performClick();
		} finally {
			// Cleared in finally so the stricter player does not carry over into other tests.
			System.clearProperty("robolectric.shadowMediaPlayer.invalidStateBehavior");
		}
		assertEquals(R.drawable.ic_item_play, drawable(row("b.mp3").findViewById(R.id.ic_status)));
		assertEquals(R.drawable.ic_item_pause, drawable(row("c.mp3").findViewById(R.id.ic_status)));
	}

	@Test
	public void deletesTheSelectedThenAllAndShowsNoneLeft() throws IOException {
		recordings();
		openList();
		row("a.mp3").findViewById(R.id.ckselected).performClick();
		menu(R.id.delete_item, DialogInterface.BUTTON_POSITIVE);
		// The latest dialog closing is taken as the end of the deletion.
		await(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(Arrays.asList("c.mp3", "b.mp3"), shown());
		assertFalse(new File(AUDIO, "a.mp3").exists());
		// Deleting a recording removes its file and its attachment rows.
		assertTrue(data.listAttachFilesByMP3("a.mp3").isEmpty());

		// With nothing checked, the negative button deletes every recording.
		menu(R.id.delete_item, DialogInterface.BUTTON_NEGATIVE);
		await(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertTrue(data.listAudio().isEmpty());
		assertEquals(View.VISIBLE, main.findViewById(R.id.empty_data).getVisibility());
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void sharesTheCheckedRecordingsAndTheirAttachments() throws IOException {
		File document = recordings();
		openList();
		row("a.mp3").findViewById(R.id.ckselected).performClick();
		row("c.mp3").findViewById(R.id.ckselected).performClick();
		shadowOf(main).clickMenuItem(R.id.email_item);
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		List<File> files = new ArrayList<>();
		for (Uri uri : send.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM))
			files.add(new File(uri.getPath()));
		// Files come in list order, newest first, with the document attached to a after a; b is
		// unchecked and left out.
		assertEquals(Arrays.asList(new File(AUDIO, "c.mp3"), new File(AUDIO, "a.mp3"), document), files);
	}

	/** As Android does on the alarm: a new receiver of the class it names, with the alarm count added. */
	private void fireAlarm() throws ReflectiveOperationException {
		new StoreJob().SetAlarm(app);
		ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
		Intent alarm = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
		// The receiver is built by reflection from the class named in the alarm's saved intent,
		// which needs a public no-argument constructor.
		BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(alarm.getComponent().getClassName()).newInstance();
		receiver.onReceive(app, new Intent(alarm).putExtra(Intent.EXTRA_ALARM_COUNT, 1));
	}

	@Test
	public void dropsUploadsWhoseAgeInDaysReachesTheSetting() throws Exception {
		long now = System.currentTimeMillis();
		add("old.mp3", now);
		add("young.mp3", now);
		add("local.mp3", now);
		// old was uploaded three days and a minute ago and young two days ago; local gets no
		// upload time.
		data.updateStateAudio("old.mp3", String.valueOf(now - 3 * DAY - 60_000));
		data.updateStateAudio("young.mp3", String.valueOf(now - 2 * DAY));
		// More uploads than a byte counts, some of them past the setting's day.
		for (int i = 0; i < 130; i++)
			data.registerAudio("older" + i + ".mp3", 1, String.valueOf(now - (3 + i % 3) * DAY - 60_000), "0");
		AppPreferences preferences = new AppPreferences(app);
		// The first alarm runs with days unset and the second with "0". Neither may drop anything,
		// so all 3 + 130 = 133 rows remain.
		fireAlarm();
		preferences.saveValue("days", "0");
		fireAlarm();
		assertEquals(133, data.listAudio().size());

		preferences.saveValue("days", "3");
		fireAlarm();
		List<String> names = new ArrayList<>();
		for (Audio audio : data.listAudio())
			names.add(audio.getName());
		// With days at 3, old and the 130 older rows go because their age reaches 3 days. young's
		// two days do not, and local has no upload time.
		assertEquals(Arrays.asList("local.mp3", "young.mp3"), names);
		assertFalse(new File(AUDIO, "old.mp3").exists());
		// Dropping a recording deletes its file as well as its row, while young's file stays.
		assertTrue(new File(AUDIO, "young.mp3").exists());
	}
}
