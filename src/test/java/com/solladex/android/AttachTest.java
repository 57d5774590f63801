/*
 * Tests the two attachment screens reached from a recording's row. ManagerFieldActivity browses
 * external storage and stores the checked files, and ListAttachedFiles lists what is stored and
 * removes entries by swipe. storage() lays out a.mp3 with some documents, and openFromTheList taps
 * the row's file area and builds the activity it started. Results are read back through
 * AccessModel's attachments for a.mp3. screen, controller and list are set by openFromTheList, and
 * every later helper uses them.
 */
package com.solladex.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.solladex.android.data.AccessModel;
import com.solladex.android.objects.Items;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class AttachTest extends AppTestCase {

	private final AccessModel data = new AccessModel(app);
	private Activity screen;
	private ActivityController<? extends Activity> controller;
	private ListView list;

	/** Storage: a folder with a document and a picture, documents in both cases, a hidden one. */
	private void storage() throws IOException {
		AUDIO.mkdirs();
		Files.write(new File(AUDIO, "a.mp3").toPath(), new byte[8000]);
		data.registerAudio("a.mp3", 0, String.valueOf(System.currentTimeMillis()), "0");
		new File(SDCARD, "docs").mkdirs();
		for (String name : new String[] {"docs/inner.docx", "docs/photo.pdf", "notes.TXT", "letter.doc", ".hidden.txt"})
			Files.write(new File(SDCARD, name).toPath(), name.getBytes());
	}

	/** Taps the file area of the recording's row in the list and opens what it starts. */
	private <T extends Activity> T openFromTheList(Class<T> expected) {
		Main main = openMain("1").get();
		ListView recordings = (ListView) main.findViewById(R.id.list);
		shadowOf(recordings).populateItems();
		shadowOf(recordings).findItemContainingText("a.mp3").findViewById(R.id.click_file).performClick();
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		assertEquals("a.mp3", intent.getStringExtra("audioName"));
		// setup runs create, start and resume, so the screen has filled its list before settle.
		ActivityController<T> built = Robolectric.buildActivity(expected, intent).setup();
		controller = built;
		T activity = built.get();
		settle();
		screen = activity;
		// The two screens keep their lists under different ids.
		list = (ListView) activity.findViewById(expected == ManagerFieldActivity.class ? R.id.listfiles : R.id.listattachedfiles);
		return activity;
	}

	private HashSet<String> shown() {
		HashSet<String> names = new HashSet<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add(((Items) list.getAdapter().getItem(i)).getName());
		return names;
	}

	private View row(String name) {
		shadowOf(list).populateItems();
		return shadowOf(list).findItemContainingText(name);
	}

	private void tapRow(String name) {
		int position = shadowOf(list).findIndexOfItemContainingText(name);
		// performItemClick goes through the ListView's item click listener, as a tap on the row
		// would; this is unlike clicking the checkbox inside the row.
		list.performItemClick(row(name), position, position);
		settle();
	}

	private void attach(String... names) {
		for (String name : names)
			row(name).findViewById(R.id.ckfile).performClick();
		shadowOf(screen).clickMenuItem(R.id.attach_item);
		settle();
	}

	private List<String> attached() {
		return data.listAttachFilesByMP3("a.mp3");
	}

	/** The options menu as the screen shows it after being prepared twice. */
	private void assertOneAttachItem() {
		RoboMenu menu = new RoboMenu(screen);
		// Preparing twice must still leave exactly one item, so a screen that adds its item on
		// every prepare fails here.
		screen.onPrepareOptionsMenu(menu);
		screen.onPrepareOptionsMenu(menu);
		assertEquals(1, menu.size());
		assertEquals(R.id.attach_item, menu.getItem(0).getItemId());
	}

	@Test
	public void attachesDocumentsBrowsedFromStorage() throws IOException {
		storage();
		openFromTheList(ManagerFieldActivity.class);
		assertEquals(new HashSet<>(Arrays.asList("AudioRecorder", "docs", "notes.TXT", "letter.doc")), shown());
		// With nothing checked, attaching stores nothing and only shows a toast.
		attach();
		assertEquals(app.getString(R.string.empty_data_attached_selected), ShadowToast.getTextOfLatestToast());

		assertOneAttachItem();
		attach("notes.TXT", "letter.doc");
		// Attachments are stored as absolute paths under the storage root, not as the names the
		// list shows.
		assertEquals(new HashSet<>(Arrays.asList(new File(SDCARD, "notes.TXT").getPath(), new File(SDCARD, "letter.doc").getPath())),
				new HashSet<>(attached()));
		Intent back = shadowOf(screen).getNextStartedActivity();
		assertEquals(Main.class.getName(), back.getComponent().getClassName());
		assertEquals("1", back.getStringExtra("fragment"));
	}

	@Test
	public void attachesFromASubfolderUnderTheFilesRealPath() throws IOException {
		storage();
		openFromTheList(ManagerFieldActivity.class);
		tapRow("docs");
		// Inside a folder, the list starts with a "..." row that goes back up.
		assertEquals(new HashSet<>(Arrays.asList("...", "inner.docx")), shown());
		attach("inner.docx");
		assertEquals(Arrays.asList(new File(SDCARD, "docs/inner.docx").getPath()), attached());
	}

	@Test
	public void aResumedBrowserAttachesFromTheRootItShows() throws IOException {
		storage();
		openFromTheList(ManagerFieldActivity.class);
		tapRow("docs");
		// After pause and resume the browser shows the root again, and attaching must then use
		// that root, not the docs folder last visited.
		controller.pause().resume();
		assertEquals(new HashSet<>(Arrays.asList("AudioRecorder", "docs", "notes.TXT", "letter.doc")), shown());
		attach("notes.TXT");
		assertEquals(Arrays.asList(new File(SDCARD, "notes.TXT").getPath()), attached());
	}

	@Test
	public void unreadableStorageListsNothing() {
		data.registerAudio("a.mp3", 0, String.valueOf(System.currentTimeMillis()), "0");
		// Without the storage directory the browser lists nothing instead of failing.
		deleteTree(SDCARD);
		openFromTheList(ManagerFieldActivity.class);
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void tappingAFileLeavesTheFolderAsItIs() throws IOException {
		storage();
		openFromTheList(ManagerFieldActivity.class);
		tapRow("docs");
		// Tapping a file opens no folder, so "..." still leads from docs back to the root.
		tapRow("inner.docx");
		tapRow("...");
		assertEquals(new HashSet<>(Arrays.asList("AudioRecorder", "docs", "notes.TXT", "letter.doc")), shown());
	}

	private void swipe(String name) {
		// Advances the main looper by a second, so that work posted by earlier steps is done
		// before the gesture starts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		View row = row(name);
		float y = row.getTop() + row.getHeight() / 2f;
		long start = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, 1, y, 0));
		// Moves right in 20-pixel steps across the whole width of the list, all at one y, so the
		// row is dragged sideways past its full width.
		for (int x = 20; x <= list.getWidth(); x += 20)
			list.dispatchTouchEvent(MotionEvent.obtain(start, start + x, MotionEvent.ACTION_MOVE, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(start, start + 1000, MotionEvent.ACTION_UP, list.getWidth(), y, 0));
		// Two seconds of looper time let the row's removal finish before the database is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		settle();
	}

	@Test
	public void listsAttachmentsAndRemovesThemBySwiping() throws IOException {
		storage();
		String notes = new File(SDCARD, "notes.TXT").getPath();
		String letter = new File(SDCARD, "letter.doc").getPath();
		// The attachments are stored directly, so this test does not depend on the browser.
		data.registerFilesAttach("a.mp3", notes);
		data.registerFilesAttach("a.mp3", letter);
		openFromTheList(ListAttachedFiles.class);
		assertEquals(new HashSet<>(Arrays.asList(notes, letter)), shown());
		assertEquals(R.drawable.ic_field, shadowOf(row(notes).findViewById(R.id.icon_file_attached).getBackground()).getCreatedFromResId());
		assertOneAttachItem();

		shadowOf(screen).clickMenuItem(R.id.attach_item);
		// On this screen the attach item stores nothing; it opens the browser for the same
		// recording.
		Intent browse = shadowOf(screen).getNextStartedActivity();
		assertEquals(ManagerFieldActivity.class.getName(), browse.getComponent().getClassName());
		assertEquals("a.mp3", browse.getStringExtra("audioName"));

		swipe(notes);
		assertEquals(Arrays.asList(letter), attached());
		assertEquals(new HashSet<>(Arrays.asList(letter)), shown());
		swipe(letter);
		assertEquals(new ArrayList<String>(), attached());
		// Removing the last attachment sends the user back to Main's list of recordings.
		Intent back = shadowOf(screen).getNextStartedActivity();
		assertEquals(Main.class.getName(), back.getComponent().getClassName());
		assertEquals("1", back.getStringExtra("fragment"));
	}
}
