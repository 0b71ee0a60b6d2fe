/*
 * Launches the whole app under Robolectric against a MeetingServer on port 5070 loaded from a
 * users file, and prints the screen reached. It waits up to 15000 ms for a PageActivity to be the
 * top, then joins the labels of the tabs it finds with " | ". The host is shut down before the
 * server is stopped.
 */
package com.alnorex.ezmeetup;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TabHost;

import com.solravan.meeting.R;

import com.solravan.stubs.MeetingServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTabHost;


/**
 * Starts the app under Robolectric as the launcher does, with the meeting-server stand-in on
 * 127.0.0.1:5070, waits for the main page and prints the screen reached.
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		MeetingServer server = new MeetingServer(5070, "stubs/meeting-users.txt");
		server.start();
		Host host = new Host();
		host.launchApp();
		host.waitUntil("the main page", () -> host.top() instanceof PageActivity, 15000);
		Activity page = host.top();
		// Robolectric's TabHost keeps the tabs without drawing them; their specs hold the labels.
		ShadowTabHost tabs = shadowOf((TabHost) page.findViewById(android.R.id.tabhost));
		StringBuilder labels = new StringBuilder();
		for (int label : new int[] { R.string.aver_tab_dial, R.string.aver_tab_calllog, R.string.aver_tab_account, R.string.aver_tab_setting })
			if (tabs.getSpecByTag(page.getString(label)) != null)
				labels.append(labels.length() == 0 ? "" : " | ").append(shadowOf(tabs.getSpecByTag(page.getString(label))).getIndicatorLabel());
		System.out.println("Reached " + page.getClass().getSimpleName() + ", tabs: " + labels);
		host.shutdown();
		server.stop();
	}
}
