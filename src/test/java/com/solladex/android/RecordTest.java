/*
 * Drives the recording screen of Main through its buttons and checks the files and counters that
 * result. tap clicks a view by id and lets the app settle, and record presses the record button
 * twice around a sleep, while take expects exactly one file of an extension in AUDIO. Samples are
 * little-endian shorts, which peak reads to find the loudest one in a byte range. idleFor advances
 * the main looper's clock, which moves playback on in exact steps.
 */
package com.solladex.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solladex.android.services.myPlayService;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

public class RecordTest extends AppTestCase {

	/**
	 * Bytes in one second of take: RATE samples of two bytes each, one channel.
	 */
	private static final int SECOND = RATE * 2;
	private Main main;

	private void tap(int id) {
		main.findViewById(id).performClick();
		settle();
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	/** Records for about the given time, then pauses. */
	private void record(long millis) {
		tap(R.id.recordButton);
		sleep(millis);
		tap(R.id.recordButton);
	}

	private static File take(String extension) {
		// Fails unless exactly one file ends with the extension, so a leftover or duplicated take
		// shows up here.
		File[] files = AUDIO.listFiles((dir, name) -> name.endsWith(extension));
		assertEquals(1, files.length);
		return files[0];
	}

	private static int seconds(String time) {
		// Reads "mm:ss" by position: "01:05" gives 1 * 60 + 5 = 65.
		return Integer.parseInt(time.substring(0, 2)) * 60 + Integer.parseInt(time.substring(3));
	}

	private static short peak(byte[] pcm, int from, int to) {
		ByteBuffer samples = ByteBuffer.wrap(pcm, from, to - from).order(ByteOrder.LITTLE_ENDIAN);
		short peak = 0;
		// Reads whole shorts only; a trailing odd byte is left unread.
		while (samples.remaining() > 1)
			peak = (short) Math.max(peak, Math.abs(samples.getShort()));
		return peak;
	}

	private int playButton() {
		// The play button shows its state through its background, so the resource the background
		// was made from tells play from pause.
		return shadowOf(main.findViewById(R.id.playButton).getBackground()).getCreatedFromResId();
	}

	private void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		settle();
	}

	@Test
	public void recordsPausesAndAppends() throws IOException {
		main = openMain(null).get();
		record(1600);
		byte[] raw = Files.readAllBytes(take(".raw").toPath());
		// Counter and file length may differ by up to 1.5 s, since the counter ticks once per
		// started second while the file holds what was captured.
		assertEquals(seconds(text(R.id.time_record)), raw.length / (double) SECOND, 1.5);
		assertEquals(text(R.id.time_record), text(R.id.time_total));
		// The base class's input is loud enough that the take peaks above 7000.
		assertTrue(peak(raw, 0, raw.length) > 7000);

		byte[] wav = Files.readAllBytes(take(".wav").toPath());
		ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
		// Canonical 44-byte WAV header: RIFF at 0, WAVE at 8, sample rate at 24, the data tag at
		// 36 and its length at 40. The PCM follows it and must equal the raw take.
		assertEquals("RIFFWAVEdata", new String(wav, 0, 4) + new String(wav, 8, 4) + new String(wav, 36, 4));
		assertEquals(RATE, header.getInt(24));
		assertEquals(raw.length, header.getInt(40));
		assertArrayEquals(raw, Arrays.copyOfRange(wav, 44, wav.length));

		record(1200);
		byte[] appended = Files.readAllBytes(take(".raw").toPath());
		// Appending 1.2 s must add at least one second of bytes and leave the first part untouched
		// as a prefix.
		assertTrue(appended.length >= raw.length + SECOND);
		assertArrayEquals(raw, Arrays.copyOf(appended, raw.length));
		// One tick at the start of each second of each part; the paused part's counter has ended.
		assertEquals("00:04", text(R.id.time_record));
	}

	@Test
	public void recordsOverTheTakeFromThePlayedSecond() throws IOException {
		main = openMain(null).get();
		record(3100);
		tap(R.id.playButton);
		idleFor(1000);
		tap(R.id.playButton);
		// One second of playback reads 00:02, since the counter ticks at 0 s and 1 s; the next
		// recording starts at that second.
		int from = seconds(text(R.id.time_play));
		assertEquals(2, from);

		// A quieter input tells the two parts apart. Before byte 2 * SECOND the old tone peaks
		// above 7000, and after it the new one stays under 2100.
		amplitude = 2000;
		record(1100);
		byte[] raw = Files.readAllBytes(take(".raw").toPath());
		assertTrue(peak(raw, 0, from * SECOND) > 7000);
		assertTrue(peak(raw, from * SECOND, raw.length) < 2100);
		// With from = 2 and 1.1 s recorded, the take must end between 3 and 4 seconds of bytes.
		// Appending to the 3.1 s take would pass 4 s, so the new audio replaced what followed the
		// played second.
		assertTrue(raw.length >= (from + 1) * SECOND && raw.length < (from + 2) * SECOND);
		assertEquals(from + 2, seconds(text(R.id.time_record)), 1);
	}

	@Test
	public void playsPausesSeeksAndStopsAtTheEnd() {
		main = openMain(null).get();
		record(3100);
		SeekBar seekBar = (SeekBar) main.findViewById(R.id.seekProgressBar);
		tap(R.id.playButton);
		assertEquals(R.drawable.btn_pause_e, playButton());
		idleFor(2000);
		// Two seconds of play read 00:03 by the same tick rule, while the seek bar counts
		// milliseconds.
		assertEquals("00:03", text(R.id.time_play));
		assertEquals(2000, seekBar.getProgress());
		int max = seekBar.getMax();
		// The bar's maximum is the take's length in milliseconds: 3.1 s of bytes gives about 3100.
		assertEquals(take(".raw").length() * 1000 / SECOND, max, 1);

		tap(R.id.playButton);
		assertEquals(R.drawable.btn_play, playButton());
		idleFor(2000);
		// While paused the clock advances but the position holds.
		assertEquals(2000, seekBar.getProgress());

		tap(R.id.rewindButton);
		assertEquals("00:00", text(R.id.time_play));
		assertEquals(0, seekBar.getProgress());
		tap(R.id.forwardButton);
		assertEquals("00:05", text(R.id.time_play));
		assertEquals(max, seekBar.getProgress());
		tap(R.id.rewindButton);
		tap(R.id.playButton);
		idleFor(1000);
		assertEquals(R.drawable.btn_pause_e, playButton());
		assertEquals(1000, seekBar.getProgress(), 100);

		// Idling for the whole length runs past the end, after which the screen shows the play
		// icon and position zero again.
		idleFor(max);
		assertEquals(R.drawable.btn_play, playButton());
		assertEquals("00:00", text(R.id.time_play));
		assertEquals(0, seekBar.getProgress());
	}

	@Test
	public void aDialogAnsweredNoLeavesPlayToStartThePlayer() {
		main = openMain(null).get();
		record(1100);
		for (int button : new int[] {R.id.newrecord, R.id.saverecord, R.id.uploadrecord}) {
			tap(button);
			tapDialog(DialogInterface.BUTTON_NEGATIVE);
			tap(R.id.playButton);
			// After each NO the take must still play, and the service must stop on its own once
			// the 1.1 s take ends within the 2 s idle.
			assertTrue(running(myPlayService.class));
			idleFor(2000);
			assertFalse(running(myPlayService.class));
		}
	}

	@Test
	public void discardsTheTake() {
		main = openMain(null).get();
		record(1100);
		tap(R.id.newrecord);
		tapDialog(DialogInterface.BUTTON_POSITIVE);
		// YES leaves AUDIO empty, not just without the raw file.
		assertEquals(0, AUDIO.list().length);
		assertEquals("00:00", text(R.id.time_record));
		assertEquals("00:00", text(R.id.time_total));
	}

	@Test
	public void keepsAnUnfinishedTakeWhenLeavingTheScreen() throws IOException {
		ActivityController<Main> controller = openMain(null);
		main = controller.get();
		record(2100);
		String time = text(R.id.time_record);
		long length = take(".raw").length();
		String name = take(".raw").getName();

		// A full pause, resume and stop cycle must release the wake lock and keep the unfinished
		// take for the next start.
		controller.pause().resume().pause().stop();
		settle();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		controller.start().resume();
		settle();
		assertEquals(time, text(R.id.time_record));
		assertEquals(time, text(R.id.time_total));

		record(1100);
		// The restored take is appended to, not restarted: it gains at least one more second of
		// bytes.
		assertTrue(take(".raw").length() >= length + SECOND);
		assertEquals(seconds(time) + 2, seconds(text(R.id.time_record)), 1);

		// Once the restored take is discarded, the next one has names of its own.
		tap(R.id.newrecord);
		tapDialog(DialogInterface.BUTTON_POSITIVE);
		record(1100);
		assertNotEquals(name, take(".raw").getName());
	}
}
