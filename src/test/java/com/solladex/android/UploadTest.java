/*
 * Uploads takes to the local FTPES server from LocalFtps and checks the bytes that reach its home
 * folder. Before each test the home is emptied and a server is started on it, with its credentials
 * and an enabled account stored in the preferences. After each test the server is stopped, so
 * every test gets a fresh server on the same port. Uploads start either from the recording screen
 * through saveAndUpload, or from the list screen, where check ticks rows and uploadFromTheList
 * confirms.
 */
package com.solladex.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.widget.ListView;

import com.solladex.android.data.AccessModel;
import com.solladex.android.data.AppPreferences;
import com.solladex.android.objects.Audio;

import org.apache.ftpserver.FtpServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

public class UploadTest extends AppTestCase {

	private static final File HOME = new File("target/ftp");
	private FtpServer server;
	private Main main;
	private final AccessModel data = new AccessModel(app);
	private final AppPreferences preferences = new AppPreferences(app);

	@Before
	public void startServer() throws Exception {
		// Cleared before the server starts, so files from an earlier test can't satisfy
		// assertUploaded or the empty-home check.
		deleteTree(HOME);
		server = LocalFtps.start(HOME);
		preferences.saveValue("username", LocalFtps.USER);
		preferences.saveValue("password", LocalFtps.PASSWORD);
		// The account setting "1" enables uploads; tests set "0" to see them refused.
		preferences.saveValue(app.getString(R.string.setting_account), "1");
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private void tap(int id) {
		main.findViewById(id).performClick();
		settle();
	}

	private void saveAndUpload() {
		main = openMain(null).get();
		tap(R.id.recordButton);
		sleep(1100);
		tap(R.id.uploadrecord);
		tapDialog(DialogInterface.BUTTON_POSITIVE);
	}

	private static void assertUploaded(File file) throws IOException {
		// Compares the whole contents with the file of the same name in the server home.
		assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(new File(HOME, file.getName()).toPath()));
	}

	@Test
	public void savesAndUploadsTheTake() throws IOException {
		saveAndUpload();
		// State "1" together with a total time means the take was both converted and uploaded.
		await(() -> data.listAudio().size() == 1 && data.listAudio().get(0).getState().equals("1")
				&& !data.listAudio().get(0).getTotalAudio().isEmpty());
		Audio audio = data.listAudio().get(0);
		assertTrue(audio.getUploaded().matches("\\d{13}"));
		assertUploaded(new File(AUDIO, audio.getName()));
		List<Notification> notifications = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
		String text = shadowOf(notifications.get(notifications.size() - 1)).getContentText().toString();
		// The latest notification names the uploaded file.
		assertEquals(audio.getName() + " " + app.getString(R.string.fileUploadCompleted), text);
	}

	@Test
	public void uploadNeedsTheAccountAndANetwork() {
		preferences.saveValue(app.getString(R.string.setting_account), "0");
		saveAndUpload();
		assertEquals(app.getString(R.string.ErrorConfig), ShadowToast.getTextOfLatestToast());
		// With the account off, the take is neither queued for conversion nor saved.
		assertTrue(data.listConvert().isEmpty());
		assertTrue(data.listAudio().isEmpty());

		// With no active network, upload shows a dialog about the connection instead.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		tap(R.id.uploadrecord);
		tapDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals(app.getString(R.string.uploadValidateInternet), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(data.listConvert().isEmpty());
	}

	private void check(String... names) {
		ListView list = (ListView) main.findViewById(R.id.list);
		// Rows exist only after populateItems. Each name must be text found in a row, whose
		// checkbox is then clicked.
		shadowOf(list).populateItems();
		for (String name : names)
			shadowOf(list).findItemContainingText(name).findViewById(R.id.ckselected).performClick();
	}

	/** Taps upload in the list's menu, then YES. */
	private void uploadFromTheList() {
		shadowOf(main).clickMenuItem(R.id.upload_item);
		settle();
		tapDialog(DialogInterface.BUTTON_POSITIVE);
	}

	/** Two recordings, the first with an attached document; the list open with both checked. */
	private File listWithAttachment(boolean attachmentThere) throws IOException {
		AUDIO.mkdirs();
		for (String name : new String[] {"first.mp3", "second.mp3"}) {
			// Each file's bytes are its own name, so assertUploaded can tell the files apart.
			Files.write(new File(AUDIO, name).toPath(), name.getBytes());
			data.registerAudio(name, 0, String.valueOf(System.currentTimeMillis()), "0");
		}
		File document = new File(SDCARD, "notes.txt");
		// Without this file, the attachment is still registered but points at nothing, so its
		// upload fails.
		if (attachmentThere)
			Files.write(document.toPath(), "notes".getBytes());
		data.registerFilesAttach("first.mp3", document.getPath());
		main = openMain("1").get();
		check("first.mp3", "second.mp3");
		uploadFromTheList();
		// The end of the upload is seen as the latest dialog closing; the callers' assertions rely
		// on the transfers being over by then.
		await(() -> !ShadowDialog.getLatestDialog().isShowing());
		return document;
	}

	@Test
	public void uploadsTheCheckedRecordingsWithTheirAttachments() throws IOException {
		File document = listWithAttachment(true);
		for (Audio audio : data.listAudio())
			assertEquals("1", audio.getState());
		assertUploaded(new File(AUDIO, "first.mp3"));
		assertUploaded(new File(AUDIO, "second.mp3"));
		assertUploaded(document);
		assertFalse(ShadowToast.showedToast(app.getString(R.string.listFileUploadFailed)));

		// A second upload from the list is refused once the account is turned off.
		preferences.saveValue(app.getString(R.string.setting_account), "0");
		uploadFromTheList();
		assertEquals(app.getString(R.string.ErrorConfig), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void showsTheFailureWhenAFileFailsToUpload() throws IOException {
		listWithAttachment(false);
		assertEquals(app.getString(R.string.listFileUploadFailed), ShadowToast.getTextOfLatestToast());
		// A missing attachment fails its own upload but not the others: second.mp3 still arrives.
		assertUploaded(new File(AUDIO, "second.mp3"));
	}

	@Test
	public void aFailedLoginOrNoNetworkUploadsNothingAndLeavesNoDialogOpen() throws IOException {
		// The server refuses this password, so every file in the batch fails.
		preferences.saveValue("password", "wrong");
		listWithAttachment(true);
		assertEquals(app.getString(R.string.listFileUploadFailed), ShadowToast.getTextOfLatestToast());

		preferences.saveValue("password", LocalFtps.PASSWORD);
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		check("first.mp3");
		uploadFromTheList();
		assertEquals(app.getString(R.string.uploadValidateInternet), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		for (Audio audio : data.listAudio())
			assertEquals("0", audio.getState());
		// Neither the refused login nor the offline attempt left a file on the server, and every
		// row stays not uploaded.
		assertEquals(0, HOME.list().length);
	}
}
