/*
 * Checks that Main opens on the screen chosen by its argument, and that the side menu swaps the
 * fragment in frame_container. shown reads the fragment placed there, so each assertion sees what
 * the last transaction left after settle.
 */
package com.solladex.android;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.solladex.android.fragments.Account;
import com.solladex.android.fragments.ListAudio;
import com.solladex.android.fragments.Record;

import org.junit.Test;
import org.robolectric.Robolectric;

public class NavigationTest extends AppTestCase {

	private static Object shown(Activity main) {
		return main.getFragmentManager().findFragmentById(R.id.frame_container);
	}

	@Test
	public void opensOnTheChosenScreenAndMovesBetweenThem() {
		// null opens the recording screen, "1" the list and "2" the account screen.
		assertTrue(shown(openMain(null).get()) instanceof Record);
		assertTrue(shown(openMain("1").get()) instanceof ListAudio);
		Main main = openMain("2").get();
		assertTrue(shown(main) instanceof Account);

		ListView menu = (ListView) main.findViewById(R.id.list_slidermenu);
		Class<?>[] screens = {Record.class, ListAudio.class, Account.class};
		// The order 1, 0, 2 starts from the account screen, so every click must replace the shown
		// fragment. position also indexes screens, since the menu order is recording, list,
		// account.
		for (int position : new int[] {1, 0, 2}) {
			menu.performItemClick(null, position, position);
			settle();
			assertTrue(screens[position].isInstance(shown(main)));
		}
	}

	@Test
	public void otherScreensOpen() {
		// Passes when each activity builds through setup without throwing; both attachment screens
		// get an audio name through the audioName extra.
		Robolectric.buildActivity(SettingNexusActivity.class).setup();
		Intent attach = new Intent(app, ManagerFieldActivity.class).putExtra("audioName", "a.mp3");
		Robolectric.buildActivity(ManagerFieldActivity.class, attach).setup();
		Intent attached = new Intent(app, ListAttachedFiles.class).putExtra("audioName", "a.mp3");
		Robolectric.buildActivity(ListAttachedFiles.class, attached).setup();
		settle();
	}
}
