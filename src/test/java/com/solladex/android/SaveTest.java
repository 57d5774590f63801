/*
 * Covers turning a take into an MP3 and recording it in the app's data. The first two tests go
 * through Main's save button and its dialogs. The others write a raw file themselves, register it
 * with registerConvert and start myConvertService directly, naming the raw file in the extra keyed
 * by rawFileName. saved waits for the conversion to finish, which shows as a single audio row
 * whose total time is filled.
 */
package com.solladex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.solladex.android.data.AccessModel;
import com.solladex.android.data.AppPreferences;
import com.solladex.android.objects.Audio;
import com.solladex.android.services.myConvertService;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

public class SaveTest extends AppTestCase {

	private Main main;
	private final AccessModel data = new AccessModel(app);

	private void tap(int id) {
		main.findViewById(id).performClick();
		settle();
	}

	/** Waits for the one recording's row to get its total time. */
	private Audio saved() {
		await(() -> data.listAudio().size() == 1 && !data.listAudio().get(0).getTotalAudio().isEmpty());
		return data.listAudio().get(0);
	}

	@Test
	public void savesTheTakeAsMp3UnderAnAutomaticName() {
		main = openMain(null).get();
		tap(R.id.saverecord);
		// With nothing recorded, save opens no dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		tap(R.id.recordButton);
		sleep(2100);
		tap(R.id.saverecord);
		tapDialog(DialogInterface.BUTTON_POSITIVE);
		Audio audio = saved();

		// Without a name preference the file is named by 13 digits, and the date uses the same
		// form. State "0" marks the file as not uploaded; UploadTest expects "1" after an upload.
		assertTrue(audio.getName().matches("\\d{13}\\.mp3"));
		assertEquals("0", audio.getState());
		assertTrue(audio.getDate().matches("\\d{13}"));
		// A 2.1 s take reads 00:03, since the counter ticks at each started second.
		assertEquals("00:03", audio.getTotalAudio());
		// Only the MP3 is left in AUDIO, so the take's raw and WAV files are gone, and the convert
		// queue is empty.
		assertEquals(Arrays.asList(audio.getName()), Arrays.asList(AUDIO.list()));
		assertTrue(data.listConvert().isEmpty());
		assertEquals(app.getString(R.string.messageSaveFile) + " " + audio.getName(), ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(intent -> "Converted".equals(intent.getAction())
				&& app.getString(R.string.statusconvert).equals(intent.getStringExtra("statusConv"))));
	}

	@Test
	public void asksForTheNameWhenSetTo() {
		// Setting the "file" preference to "1" makes save ask for a name after YES.
		new AppPreferences(app).saveValue("file", "1");
		main = openMain(null).get();
		tap(R.id.recordButton);
		sleep(1100);
		tap(R.id.saverecord);
		tapDialog(DialogInterface.BUTTON_POSITIVE);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(prompt).getView()).setText("my note");
		tapDialog(DialogInterface.BUTTON_POSITIVE);
		// The space in the typed name becomes an underscore.
		assertEquals("my_note.mp3", saved().getName());
		assertTrue(new File(AUDIO, "my_note.mp3").isFile());
	}

	@Test
	public void keepsAnMp3ThePlayerCantOpenWithoutItsTime() throws IOException {
		AUDIO.mkdirs();
		// One second of silence: RATE * 2 bytes of zero samples.
		Files.write(new File(AUDIO, "tone.raw").toPath(), new byte[RATE * 2]);
		data.registerConvert("tone", "tone.raw", 0, 0);
		// Makes the shadow media player throw when it opens tone.mp3, so the file's length can't
		// be read.
		ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.parse(new File(AUDIO, "tone.mp3").getPath())), new IOException("broken"));
		app.startService(new Intent(app, myConvertService.class).putExtra(app.getString(R.string.rawFileName), "tone.raw"));
		await(() -> ShadowToast.showedToast(app.getString(R.string.messageSaveFile) + " tone.mp3"));
		assertEquals("tone.mp3", data.listAudio().get(0).getName());
		// The file is still saved and listed, with an empty total time.
		assertEquals("", data.listAudio().get(0).getTotalAudio());
	}

	@Test
	public void writesValidFramesOfTheTakesLength() throws IOException {
		AUDIO.mkdirs();
		ByteBuffer pcm = ByteBuffer.allocate(2 * RATE * 2).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < 2 * RATE; i++)
			pcm.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / RATE)));
		try (FileOutputStream raw = new FileOutputStream(new File(AUDIO, "tone.raw"))) {
			raw.write(pcm.array());
		}
		data.registerConvert("tone", "tone.raw", 0, 0);
		app.startService(new Intent(app, myConvertService.class).putExtra(app.getString(R.string.rawFileName), "tone.raw"));
		assertEquals("tone.mp3", saved().getName());

		byte[] mp3 = Files.readAllBytes(new File(AUDIO, "tone.mp3").toPath());
		int frames = 0;
		int position = 0;
		while (position < mp3.length) {
			// MPEG-1 Layer III without CRC, 64 kbps, 44.1 kHz, mono
			assertEquals(0xFFFB, ((mp3[position] & 0xff) << 8) | (mp3[position + 1] & 0xff));
			// Byte 2 holds the bitrate index and sample-rate bits; the mask drops the padding and
			// private bits.
			assertEquals(0x50, mp3[position + 2] & 0xfc);
			// In byte 3, the top two bits give the channel mode.
			assertEquals(0xc0, mp3[position + 3] & 0xc0);
			// Frame length is 144 * bitrate / rate plus the padding bit: 144 * 64000 / 44100 = 208
			// in integer division, so each frame has 208 or 209 bytes.
			position += 144 * 64000 / RATE + ((mp3[position + 2] >> 1) & 1);
			frames++;
		}
		// The walk must land exactly on the file's end, so no tag or partial frame trails the
		// audio.
		assertEquals(mp3.length, position);
		// Each frame carries 1152 samples. Two seconds at 44.1 kHz is 88200 samples, about 76.6
		// frames, so 77 frames give about 2.01 s.
		assertEquals(2.0, frames * 1152.0 / RATE, 0.1);
	}
}
