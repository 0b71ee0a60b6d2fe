/*
 * Robolectric tests that the app starts and that each of its screens opens. The first test
 * launches the app as the launcher would and waits for the page. It then checks that the service
 * is running, the splash screen is gone and the settings tab exists. The second test starts every
 * screen in turn from the page, with the extras that screen is given. It checks that some of the
 * screen's views exist and finishes the screen before opening the next.
 */
package com.alnorex.ezmeetup;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TabHost;

import com.solravan.meeting.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	private final Host host = new Host();

	@After
	public void tearDown() {
		host.shutdown();
	}

	@Test
	public void launcherReachesThePageWithTheServiceRunning() {
		host.launchApp();
		// Waits with a limit of 10000; by the time the page is on top, the splash screen must have
		// finished.
		host.waitUntil("the page", () -> host.top() instanceof PageActivity, 10000);
		assertNotNull(AmsipService.getService());
		assertNull(host.find(SplashActivity.class));
		TabHost tabs = (TabHost) host.top().findViewById(android.R.id.tabhost);
		assertNotNull(shadowOf(tabs).getSpecByTag(host.top().getString(R.string.aver_tab_setting)));
	}

	private void opens(Class<? extends Activity> screen, Intent extras, int... views) {
		// new Intent(extras) copies the given extras, and setClass uses the current top activity,
		// the page, as its context.
		Activity a = host.start(new Intent(extras).setClass(host.top(), screen));
		for (int id : views)
			assertNotNull(screen.getSimpleName() + " " + a.getResources().getResourceEntryName(id), a.findViewById(id));
		// Finished and pumped so the page is on top again for the next screen.
		a.finish();
		host.pump();
	}

	@Test
	public void everyScreenOfTheManifestOpensWithItsViews() {
		Ui.openPage(host);
		Intent none = new Intent();
		opens(AVerAccountContentPage.class, new Intent().putExtra("EDIT", false).putExtra("IP", "10.0.0.2:5060").putExtra("CallLogRowID", "1"),
				R.id.AccountNameEditText, R.id.save_button);
		opens(AVerAccountDelete.class, none, R.id.Account_list, R.id.menu_select_all);
		opens(AVerCallLogDelete.class, none, R.id.Account_list, R.id.menu_deselect_all);
		opens(AVerAboutActivity.class, none, R.id.labelViewVersionNumber, R.id.Quitbuttin);
		opens(AVerHelpActivity.class, none, R.id.webViewHelp, R.id.Quitbuttin);
		opens(AVerConfigurationActivity.class, none, R.id.aver_config_sip_port_value, R.id.menu_exit);
		opens(AVerConfigurationPreferenceActivity.class, none, android.R.id.list, R.id.popuplayout);
		opens(AVerCustomListActivity.class, new Intent().putExtra("target", "bandwidth3G"), R.id.list);
		opens(PopupActivity.class, none, R.id.PopupTextView, R.id.Answer, R.id.Hang);
		opens(AVerInCallActivity.class, new Intent().putExtra("outgoing", 1), R.id.TextView_status, R.id.ImageView_contactimage);
		opens(InVideoCallActivity.class, new Intent().putExtra("frontCamera", true).putExtra("MicOn", true).putExtra("OpenCamera", true),
				R.id.camera_preview2, R.id.Chronometer_duration, R.id.ControlBox);
		opens(AVerCallEndActivity.class, new Intent().putExtra("reason", "Call ended").putExtra("time", "00:05"),
				R.id.TextView_callTime, R.id.TextView_call_ended);
	}
}
