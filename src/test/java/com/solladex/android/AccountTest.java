/*
 * Drives the account screen and the connection check against a local FTP server, started fresh
 * from target/ftp for each test. The settings test opens the settings screen from the Account
 * fragment and checks the defaults stored on open. It then sets credentials and checks that
 * leaving the screen runs the check, schedules StoreJob and returns to Main. The check helper
 * stores credentials, starts myConnectionTestService and waits for it to end. The icon test feeds
 * account states through preferences and the sync_account broadcast.
 */
package com.solladex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.solladex.android.broadcast.StoreJob;
import com.solladex.android.data.AppPreferences;
import com.solladex.android.services.myConnectionTestService;

import org.apache.ftpserver.FtpServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.util.List;

public class AccountTest extends AppTestCase {

	private FtpServer server;
	/**
	 * app is assigned in AppTestCase, whose field initializers run before these.
	 */
	private final AppPreferences preferences = new AppPreferences(app);
	private final String account = app.getString(R.string.setting_account);

	@Before
	public void startServer() throws Exception {
		server = LocalFtps.start(new File("target/ftp"));
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private static void assertMain(Intent started, String fragment) {
		assertEquals(Main.class.getName(), started.getComponent().getClassName());
		assertEquals(fragment, started.getStringExtra("fragment"));
	}

	private String lastBroadcast() {
		List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
		return broadcasts.get(broadcasts.size() - 1).getAction();
	}

	@Test
	public void settingsTakeDefaultsAndLeavingSchedulesTheCleanupAndTheCheck() {
		Main main = openMain("2").get();
		main.findViewById(R.id.lnsetting).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(SettingNexusActivity.class.getName(), intent.getComponent().getClassName());
		ActivityController<SettingNexusActivity> settings = Robolectric.buildActivity(SettingNexusActivity.class, intent).setup();
		assertEquals("0", preferences.getValue("file"));
		assertEquals("0", preferences.getValue("days"));

		PreferenceFragment screen = (PreferenceFragment) settings.get().getFragmentManager().findFragmentById(android.R.id.content);
		((EditTextPreference) screen.findPreference("username")).setText(LocalFtps.USER);
		((EditTextPreference) screen.findPreference("password")).setText(LocalFtps.PASSWORD);
		settings.pause().stop();
		// Leaving the settings screen starts the check; state "1" is what correct credentials
		// produce in checksTheAccount.
		await(() -> preferences.getValue(account).equals("1"));

		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
		// 12 * 60 * 60 * 1000 = 43,200,000 ms, a twelve-hour repeat.
		assertEquals(12 * 60 * 60 * 1000L, alarm.getIntervalMs());
		assertEquals(StoreJob.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

		shadowOf(settings.get()).clickMenuItem(android.R.id.home);
		// The up arrow and the back key both lead to Main with fragment "2", the account screen.
		assertMain(shadowOf(settings.get()).getNextStartedActivity(), "2");
		settings.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertMain(shadowOf(settings.get()).getNextStartedActivity(), "2");
	}

	private String check(String username, String password) {
		preferences.saveValue("username", username);
		preferences.saveValue("password", password);
		app.startService(new Intent(app, myConnectionTestService.class));
		// Waits while the account state is "2", the state the icon test pairs with the sync icon.
		// After that the service must have sent sync_account and stopped itself.
		await(() -> !preferences.getValue(account).equals("2"));
		assertEquals("sync_account", lastBroadcast());
		assertFalse(running(myConnectionTestService.class));
		// The check closes the session it opened.
		await(() -> LocalFtps.connections(server) == 0);
		return preferences.getValue(account);
	}

	@Test
	public void checksTheAccount() {
		assertEquals("1", check(LocalFtps.USER, LocalFtps.PASSWORD));
		assertEquals("0", check(LocalFtps.USER, "wrong"));
		// Logins are counted after the two real attempts. The checks with a blank username or a
		// blank password must not add any, yet they still end with "0".
		int logins = LocalFtps.logins(server);
		assertEquals("0", check("", LocalFtps.PASSWORD));
		assertEquals("0", check(LocalFtps.USER, ""));
		assertEquals(logins, LocalFtps.logins(server));
	}

	private static int icon(Main main, int id) {
		return shadowOf(((ImageView) main.findViewById(id)).getBackground()).getCreatedFromResId();
	}

	@Test
	public void accountScreenShowsTheProfileAndTheAccountState() {
		Main main = openMain("2").get();
		assertEquals(app.getString(R.string.defaultProfileName), ((TextView) main.findViewById(R.id.txtprofile)).getText().toString());
		// No account state yet: the icons stay as they are.
		int shown = icon(main, R.id.statusaccount);
		app.sendBroadcast(new Intent("sync_account").putExtra("sycn", 1));
		settle();
		assertEquals(shown, icon(main, R.id.statusaccount));
		// Each state maps to the status and sync icons at the same index: "2" gives error and
		// sync, "0" gives error and add, and "1" gives ok and add.
		String[] states = {"2", "0", "1"};
		int[][] icons = {{R.drawable.icon_account_error, R.drawable.icon_sync}, {R.drawable.icon_account_error, R.drawable.ic_addacount},
				{R.drawable.icon_account_ok, R.drawable.ic_addacount}};
		for (int i = 0; i < states.length; i++) {
			preferences.saveValue(account, states[i]);
			app.sendBroadcast(new Intent("sync_account").putExtra("sycn", 1));
			settle();
			assertEquals(icons[i][0], icon(main, R.id.statusaccount));
			assertEquals(icons[i][1], icon(main, R.id.ic_state_sync));
		}

		preferences.saveValue("profilename", "Ana");
		// Reopening Main shows the saved profile name and the last state, "1", without any
		// broadcast.
		main = openMain("2").get();
		assertEquals("Ana", ((TextView) main.findViewById(R.id.txtprofile)).getText().toString());
		assertEquals(R.drawable.icon_account_ok, icon(main, R.id.statusaccount));
	}
}
