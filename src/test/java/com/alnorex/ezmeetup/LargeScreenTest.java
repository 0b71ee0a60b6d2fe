/*
 * Checks the two-pane branches of the main page under the "large" qualifier, where forms and
 * settings appear as fragments beside the lists instead of as new activities. Each test opens a
 * fresh page through Ui.openPage, drives a tab, and looks up the fragment in the edit_fragment or
 * content_fragment pane. pane pumps the host first, so transactions and work queued by a click are
 * done before the lookup. tearDown shuts the host down so the next test starts without open
 * activities.
 */
package com.alnorex.ezmeetup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.support.v4.app.Fragment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.solravan.meeting.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The two-pane branches that the large-screen layouts turn on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "large")
public class LargeScreenTest {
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

	private Fragment pane(int id) {
		// Fragment transactions committed by a click run on the main looper, so the pane is read
		// only after pump.
		host.pump();
		return page.getSupportFragmentManager().findFragmentById(id);
	}

	private String text(int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	private ListView accounts() {
		// Goes through the static currentInstance, which openPage has waited to belong to this
		// page.
		return Ui.list(AVerAccountList.currentInstance.getView(), R.id.Account_list);
	}

	@Test
	public void accountFormOpensBesideTheListAndSaves() {
		page.setCurrentTab(2);
		AVerAccountList.currentInstance.getView().findViewById(R.id.ADDbutton).performClick();
		assertTrue(pane(R.id.edit_fragment) instanceof AVerAccountContentFragment);
		assertEquals(page.getString(R.string.aver_account_add), text(R.id.title_text));
		View form = pane(R.id.edit_fragment).getView();
		Ui.fillAccountForm(form, 0);
		form.findViewById(R.id.save_button).performClick();
		// Saving removes the form pane and clears the title.
		assertNull(pane(R.id.edit_fragment));
		assertEquals("", text(R.id.title_text));
		// The list is filled from the provider after saving, so the test waits for the row instead
		// of asserting at once.
		host.waitUntil("the new account", () -> accounts().getAdapter().getCount() == 1, 5000);
	}

	@Test
	public void tappingAnAccountEditsItBesideTheList() {
		// The account is inserted before the tab opens so the list loads it.
		Ui.insertAccount("Office", "UDP", 5070, "alice", "secret", "127.0.0.1", "8000");
		page.setCurrentTab(2);
		host.waitUntil("the account", () -> accounts().getAdapter().getCount() == 1, 5000);
		Ui.clickRow(accounts(), 0);
		View form = pane(R.id.edit_fragment).getView();
		assertEquals("alice", ((TextView) form.findViewById(R.id.UserNameEditText)).getText().toString());
		assertEquals("Office", text(R.id.title_text));
	}

	@Test
	public void callLogEntryOpensTheAccountFormOnTheAccountsTab() {
		// The entry's CallIP holds host and port, which the form is expected to show in separate
		// fields.
		Ui.insertCallLog("-1", "127.0.0.1:5070", "1");
		page.setCurrentTab(1);
		ListView log = Ui.list(AVerCallLogList.mAVerCallLogList.getView(), R.id.AVerCallLog_list);
		host.waitUntil("the entry", () -> log.getAdapter().getCount() == 1, 5000);
		Ui.clickRow(log, 0);
		// The entry's dialog offers an Edit button that leads to the account form.
		Ui.dialogView().findViewById(R.id.Edit_Button).performClick();
		View form = pane(R.id.edit_fragment).getView();
		// Opening the form from the call log also switches to the accounts tab, index 2.
		assertEquals(2, ((android.widget.TabHost) page.findViewById(android.R.id.tabhost)).getCurrentTab());
		assertEquals("127.0.0.1", ((TextView) form.findViewById(R.id.RegisterServerEditText)).getText().toString());
		assertEquals("5070", ((TextView) form.findViewById(R.id.PortEditText)).getText().toString());
	}

	@Test
	public void configurationAndAboutOpenInTheSettingsPane() {
		page.setCurrentTab(3);
		ListView settings = Ui.settings(page);
		Ui.clickRow(settings, 0);
		assertTrue(pane(R.id.content_fragment) instanceof AVerConfigurationPreferenceFragment);
		assertEquals(page.getString(R.string.aver_title_config), text(R.id.title_text));
		ListView preferences = (ListView) pane(R.id.content_fragment).getView().findViewById(android.R.id.list);
		assertEquals(5, preferences.getAdapter().getCount());
		// The same settings list swaps the pane's fragment instead of starting a new screen.
		Ui.clickRow(settings, 1);
		assertTrue(pane(R.id.content_fragment) instanceof AVerAboutFragment);
		assertEquals("TRIUMPH Meeting 1.0", text(R.id.labelViewVersionNumber));
		// No activity was started, so the page is still the top.
		assertEquals(host.top(), page);
	}

	@Test
	public void deleteScreenTurnsToLandscape() {
		Activity delete = host.start(new Intent(page, AVerAccountDelete.class));
		// The orientation is requested when the screen is created, before any user action.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, delete.getRequestedOrientation());
	}

	@Test
	public void keypadShowsTheFrontCameraWhenItsSurfaceIsReady() {
		SurfaceView preview = (SurfaceView) page.findViewById(R.id.keypad_camera);
		SurfaceHolder holder = preview.getHolder();
		// Robolectric's fake surface never reports changes itself, so each registered callback
		// gets surfaceChanged at 640 by 480 to start the preview.
		for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks())
			callback.surfaceChanged(holder, 0, 640, 480);
		assertTrue(shadowOf(AVerKeypadActivity.getMainActivity().camera).isPreviewing());
	}
}
