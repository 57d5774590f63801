/*
 * Every test starts from an emptied target/sdcard set as external storage, with a tone amplitude
 * of 8000. Tests act through openMain and call settle after each step, so main-thread work and the
 * services the app started or stopped run before the next assertion. await repeats settle until a
 * condition holds. The services map is the only record of which service controllers are alive.
 */
package com.solladex.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.nineoldandroids.animation.ValueAnimator;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Runs the app as a user would under Robolectric, with the device's stand-ins: a microphone that
 * gives a tone at the sample rate's pace, and a media decoder that takes the duration from the file.
 * It also plays the system's part for services: it creates, starts and destroys those the app asks for.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	protected static final File SDCARD = new File("target/sdcard").getAbsoluteFile();
	protected static final File AUDIO = new File(SDCARD, "AudioRecorder");
	/**
	 * Must agree with the app's RECORDER_SAMPLERATE, or the pacing here and the WAV durations from
	 * durationOf stop matching what the recorder writes.
	 */
	protected static final int RATE = 44100;

	/** The microphone's tone amplitude, which a test may change between takes. */
	protected static volatile short amplitude;

	protected final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Keyed by class name, so a second start of a running service reuses its controller and only
	 * runs another startCommand.
	 */
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

	@Before
	public void standIns() {
		// Robolectric empties the main looper between tests, but nineoldandroids keeps the main
		// thread's running animations, and would wait for a frame message that is gone.
		ValueAnimator.clearAllAnimations();
		deleteTree(SDCARD);
		SDCARD.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(SDCARD.toPath());
		amplitude = 8000;
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			private final long start = System.nanoTime();
			private long samples;

			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				// Fills whole 16-bit samples of a 440 Hz sine, low byte first; an odd trailing
				// byte is left as it was.
				for (int i = 0; i + 1 < size; i += 2, samples++) {
					short value = (short) (amplitude * Math.sin(2 * Math.PI * 440 * samples / RATE));
					data[offset + i] = (byte) value;
					data[offset + i + 1] = (byte) (value >> 8);
				}
				// Sleeps until wall-clock time catches up with the samples handed out, so the
				// stream runs in real time: after 44100 samples, a read returns no earlier than
				// one second after the start.
				long due = samples * 1_000_000_000L / RATE - (System.nanoTime() - start);
				if (due > 0)
					sleep(due / 1_000_000);
				// Always reports the whole request as read.
				return size;
			}
		});
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(durationOf(source), 0));
	}

	/** WAV: its PCM at the sample rate; MP3: 64 kbps, the rate the app encodes at. */
	private static int durationOf(DataSource source) {
		try {
			Field field = DataSource.class.getDeclaredField("dataSource");
			field.setAccessible(true);
			File file = new File(((String) field.get(source)).replace("file://", ""));
			// Worked example: a WAV of 44 + 88200 bytes lasts 88200 * 1000 / 88200 = 1000 ms, and
			// an 8000-byte MP3 lasts 8000 / 8 = 1000 ms, because 64 kbps is 8 bytes per ms.
			return (int) (file.getName().endsWith(".wav") ? (file.length() - 44) * 1000 / (RATE * 2) : file.length() / 8);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Opens Main from the launcher intent, with the "fragment" extra when one is given. */
	protected ActivityController<Main> openMain(String fragment) {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		if (fragment != null)
			intent.putExtra("fragment", fragment);
		ActivityController<Main> main = Robolectric.buildActivity(Main.class, intent).setup();
		settle();
		return main;
	}

	/** Runs what is due on the main thread and the services that the app started or stopped. */
	@SuppressWarnings({"unchecked", "rawtypes"})
	protected void settle() {
		ShadowApplication system = shadowOf(app);
		// Five rounds let chained work run through, such as a service that broadcasts and makes
		// the UI start another; a chain longer than five hops is not followed.
		for (int round = 0; round < 5; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent;
			// Stops run before starts within a round, so a stop and then a start in the same round
			// leave a new instance.
			while ((intent = system.getNextStoppedService()) != null) {
				ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
				if (service != null)
					service.destroy();
			}
			while ((intent = system.getNextStartedService()) != null) {
				String name = intent.getComponent().getClassName();
				ServiceController service = services.get(name);
				try {
					if (service == null)
						services.put(name, service = Robolectric.buildService((Class) Class.forName(name), intent).create());
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
				service.withIntent(intent).startCommand(0, 1);
			}
			// Services that called stopSelf are destroyed and dropped here, and running() reports
			// on what is left.
			services.values().removeIf(service -> {
				if (!shadowOf(service.get()).isStoppedBySelf())
					return false;
				service.destroy();
				return true;
			});
		}
	}

	protected boolean running(Class<? extends Service> service) {
		return services.containsKey(service.getName());
	}

	/** Settles until the condition holds, for at most 30 s. */
	protected void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30_000;
		// settled runs settle before each test of the condition, so even a condition that is
		// already true gets one settle.
		while (settled(condition) && System.currentTimeMillis() < end)
			sleep(50);
		// This last check reads the condition once more without settling, so a timeout throws only
		// if the condition still fails.
		if (!condition.getAsBoolean())
			throw new AssertionError("condition not reached in time");
	}

	private boolean settled(BooleanSupplier condition) {
		settle();
		return !condition.getAsBoolean();
	}

	/** Taps a button of the dialog that shows now. */
	protected void tapDialog(int which) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(which).performClick();
		settle();
	}

	protected static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	protected static void deleteTree(File file) {
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				deleteTree(child);
		// Children go first because File.delete removes only empty directories; a missing file
		// just returns false.
		file.delete();
	}
}
