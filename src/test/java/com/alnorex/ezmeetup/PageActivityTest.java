/*
 * Tests the main page's tabs and pager, its popup menu and settings list, and the screens those
 * open, which save choices to the default SharedPreferences. The call screens are started directly
 * with host.start on top of the page, and their option menus are built in a RoboMenu and driven
 * through onOptionsItemSelected. The helper menu(tab, item) clicks a popup item, returns the
 * activity that came on top and finishes it, so each call starts again from the page. Every test
 * opens a fresh page and shuts the host down afterwards.
 */
package com.alnorex.ezmeetup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.beldanix.amsip.VideoOrientationCompatibility;
import com.solravan.meeting.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

/** The main page, its menus and settings list, and the call screens' menus and audio route. */
@RunWith(RobolectricTestRunner.class)
public class PageActivityTest {
	private final Host host = new Host();
	private PageActivity page;

	@Before
	public void setUp() {
		page = Ui.openPage(host);
	}

	@After
	public void tearDown() {
		host.shutdown();
	}

	@Test
	public void pageShowsFourTabsAndSwitchesThem() throws Exception {
		TabHost tabHost = (TabHost) page.findViewById(android.R.id.tabhost);
		ViewPager pager = (ViewPager) page.findViewById(R.id.viewpager);
		int[] labels = { R.string.aver_tab_dial, R.string.aver_tab_calllog, R.string.aver_tab_account, R.string.aver_tab_setting };
		for (int i = 0; i < 4; i++) {
			// Changing the tab must also move the pager, and moving the pager must move the tab
			// back.
			page.setCurrentTab(i);
			assertEquals(i, pager.getCurrentItem());
			assertEquals(page.getString(labels[i]), shadowOf(shadowOf(tabHost).getCurrentTabSpec()).getIndicatorLabel());
		}
		pager.setCurrentItem(1);
		assertEquals(1, tabHost.getCurrentTab());
		// setTab is called from another thread; its effect is checked only after pump has run the
		// main looper.
		Thread worker = new Thread(() -> page.setTab(0));
		worker.start();
		worker.join();
		host.pump();
		assertEquals(0, tabHost.getCurrentTab());
		assertEquals(0, pager.getCurrentItem());
	}

	private Activity menu(int tab, int item) {
		page.setCurrentTab(tab);
		page.findViewById(R.id.menu_button).performClick();
		assertEquals(View.VISIBLE, page.findViewById(R.id.pop_up_menu_linearLayout).getVisibility());
		page.findViewById(item).performClick();
		assertEquals(View.GONE, page.findViewById(R.id.pop_up_menu_linearLayout).getVisibility());
		host.pump();
		Activity opened = host.top();
		// Finishing the opened screen and pumping makes the page the top again for the next call.
		if (opened != page) {
			opened.finish();
			host.pump();
		}
		return opened;
	}

	@Test
	public void popupMenuOpensTheAddFormAndTheDeleteScreenOfTheListShown() {
		assertTrue(menu(2, R.id.menu_add) instanceof AVerAccountContentPage);
		assertTrue(menu(2, R.id.menu_delete) instanceof AVerAccountDelete);
		assertTrue(menu(1, R.id.menu_delete) instanceof AVerCallLogDelete);
		// Delete on the dial tab opens nothing, so the page stays on top.
		assertTrue(menu(0, R.id.menu_delete) == page);
	}

	@Test
	public void settingsListOpensConfigurationThenAbout() {
		ListView settings = Ui.settings(page);
		Ui.clickRow(settings, 0);
		host.pump();
		assertTrue(host.top() instanceof AVerConfigurationPreferenceActivity);
		// Finishing and pumping ends the configuration screen and resumes the page before the
		// second row is clicked.
		host.top().finish();
		host.pump();
		Ui.clickRow(settings, 1);
		host.pump();
		assertTrue(host.top() instanceof AVerAboutActivity);
		assertEquals("TRIUMPH Meeting 1.0", ((TextView) host.top().findViewById(R.id.labelViewVersionNumber)).getText().toString());
	}

	@Test
	public void configurationScreenReopensOnTheSavedPortAndCodecPagesSaveTheirChoice() {
		Activity config = host.start(new Intent(page, AVerConfigurationActivity.class));
		// The row opens an input dialog; after OK, opening it again must show the saved value.
		config.findViewById(R.id.aver_config_sip_port_ip_directcall).performClick();
		((EditText) Ui.dialogView()).setText("5080");
		Ui.press(DialogInterface.BUTTON_POSITIVE);
		config.findViewById(R.id.aver_config_sip_port_ip_directcall).performClick();
		assertEquals("5080", ((EditText) Ui.dialogView()).getText().toString());
		// Each entry gives the target extra, the preference key and the value of the list's first
		// row.
		String[][] pages = { { "videoCodec", "aver_videocodec", "H264" }, { "audioCodec", "aver_audiocodec", "G722" } };
		for (String[] p : pages) {
			Activity list = host.start(new Intent(page, AVerCustomListActivity.class).putExtra("target", p[0]));
			Ui.clickRow(Ui.list(list.getWindow().getDecorView(), R.id.list), 0);
			assertEquals(p[2], PreferenceManager.getDefaultSharedPreferences(page).getString(p[1], null));
		}
	}

	/** The options menu the screen creates. */
	private static Menu menu(Activity screen) {
		Menu menu = new RoboMenu(screen);
		// onCreateOptionsMenu must return true, since a screen that returns false shows no menu.
		assertTrue(screen.onCreateOptionsMenu(menu));
		return menu;
	}

	private Activity videoScreen() {
		return host.start(new Intent(page, InVideoCallActivity.class));
	}

	@Test
	public void videoMenuItemsReachTheirHandlers() {
		Activity video = videoScreen();
		Menu menu = menu(video);
		assertNotNull(menu.findItem(R.id.menu_restartvideo));
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(page);
		assertTrue(video.onOptionsItemSelected(menu.findItem(R.id.menu_toggleorientation)));
		// -1 marks a missing key, so the assertion also proves the toggle stored a value.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, prefs.getInt("key_video_orientation", -1));
		assertTrue(video.onOptionsItemSelected(menu.findItem(R.id.menu_exit)));
		assertTrue(video.isFinishing());
	}

	@Test
	public void selfViewRotationIsKeptPerOrientationAndCamera() {
		Activity video = videoScreen();
		Menu menu = menu(video);
		// Two display toggles and one image toggle, all with the back camera, leave it at 180 and
		// 1 in landscape, while portrait and the front camera stay at 0.
		video.onOptionsItemSelected(menu.findItem(R.id.menu_togglerotateselfviewdisplay));
		video.onOptionsItemSelected(menu.findItem(R.id.menu_togglerotateselfviewdisplay));
		video.onOptionsItemSelected(menu.findItem(R.id.menu_togglerotateselfviewimage));
		// A new VideoOrientationCompatibility over the same preferences proves the values were
		// saved, not just kept in memory.
		VideoOrientationCompatibility rotations = new VideoOrientationCompatibility(PreferenceManager.getDefaultSharedPreferences(page));
		int landscape = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		// This machine has no front camera, so the back camera's values moved.
		assertEquals(180, rotations.getDisplayRotation(landscape, false));
		assertEquals(1, rotations.getImageRotation(landscape, false));
		assertEquals(0, rotations.getDisplayRotation(landscape, true));
		assertEquals(0, rotations.getDisplayRotation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, false));
		// Setting the front camera's value must leave the back camera's 180 untouched.
		rotations.setDisplayRotation(landscape, true, 270);
		assertEquals(270, rotations.getDisplayRotation(landscape, true));
		assertEquals(180, rotations.getDisplayRotation(landscape, false));
	}

	@Test
	public void headsetPlugMovesTheSoundOffTheSpeakerAndBack() {
		videoScreen();
		AudioManager audio = (AudioManager) page.getSystemService(Context.AUDIO_SERVICE);
		// State 0 means unplugged and must turn the speaker on; state 1 must turn it off, each
		// checked after pump delivers the broadcast.
		page.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
		host.pump();
		assertTrue(audio.isSpeakerphoneOn());
		page.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		host.pump();
		assertFalse(audio.isSpeakerphoneOn());
	}

	@Test
	public void inCallBluetoothItemTogglesBluetoothAudio() {
		Activity inCall = host.start(new Intent(page, AVerInCallActivity.class));
		AudioManager audio = (AudioManager) page.getSystemService(Context.AUDIO_SERVICE);
		Menu menu = menu(inCall);
		// The same item turns Bluetooth SCO audio on and, pressed again, off.
		assertTrue(inCall.onOptionsItemSelected(menu.findItem(R.id.menu_togglebluetooth)));
		assertTrue(audio.isBluetoothScoOn());
		inCall.onOptionsItemSelected(menu.findItem(R.id.menu_togglebluetooth));
		assertFalse(audio.isBluetoothScoOn());
	}
}
