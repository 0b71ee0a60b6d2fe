/*
 * Robolectric tests of the account list, the account form, the call log and their delete screens,
 * driven by clicks on the page that each test opens. Every test gets a fresh Host, which tearDown
 * shuts down. Results are read both from the lists on screen and from the account and call-log
 * content providers. Several tests set AVerAccountList's static sign-in fields by hand first,
 * because the list marks the signed-in row from them. Rows are awaited with waitForRows because
 * the lists reload after the data changes rather than at once.
 */
package com.alnorex.ezmeetup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.solravan.meeting.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Stored accounts and the call log: the lists, the account form and the delete screens. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
	/**
	 * JUnit creates a new instance for each test, so every test has its own Host.
	 */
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

	/**
	 * Looked up again on every call through the static currentInstance, so it always follows the
	 * current list fragment.
	 */
	private ListView accounts() {
		return Ui.list(AVerAccountList.currentInstance.getView(), R.id.Account_list);
	}

	private ListView callLog() {
		return Ui.list(AVerCallLogList.mAVerCallLogList.getView(), R.id.AVerCallLog_list);
	}

	private void waitForRows(final ListView list, final int rows) {
		// Polls, with a limit of 5000, until the adapter count equals rows; the first argument
		// names the wait, for example "2 rows".
		host.waitUntil(rows + " rows", () -> list.getAdapter().getCount() == rows, 5000);
	}

	private Activity openForm() {
		// Clicks the add button, then pumps so the form activity has started and is on top before
		// it is returned.
		AVerAccountList.currentInstance.getView().findViewById(R.id.ADDbutton).performClick();
		host.pump();
		assertTrue(host.top() instanceof AVerAccountContentPage);
		return host.top();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void addAccountThroughTheFormShowsItInTheList() {
		Activity form = openForm();
		// 0 is passed where the refusal test below passes the server-ID field, which that test
		// then fills by hand.
		Ui.fillAccountForm(form.getWindow().getDecorView(), 0);
		form.findViewById(R.id.save_button).performClick();
		host.pump();
		// Saving closes the form and returns to the page; the list and the stored port then show
		// the new account.
		assertTrue(form.isDestroyed());
		assertTrue(host.top() instanceof PageActivity);
		waitForRows(accounts(), 1);
		assertEquals("Office", ((TextView) Ui.row(accounts(), 0).findViewById(R.id.Title)).getText().toString());
		assertEquals("5070", Ui.first(AVerAccountTable.CONTENT_URI, "Port"));
	}

	@Test
	public void formRefusesAnEmptyOrUnsetField() {
		Activity form = openForm();
		Ui.fillAccountForm(form.getWindow().getDecorView(), R.id.ServerIDLayout);
		// This first save leaves the server ID unfilled, and a dialog asks for the settings to be
		// completed.
		form.findViewById(R.id.save_button).performClick();
		assertEquals(page.getString(R.string.aver_complete_setting), shadowOf(Ui.dialog()).getMessage().toString());
		// This second save has the server ID but an emptied account name: the form stays open and
		// nothing is stored.
		Ui.fill(form.getWindow().getDecorView(), R.id.ServerIDLayout, "8000");
		Ui.fill(form.getWindow().getDecorView(), R.id.AccountNameLayout, "");
		form.findViewById(R.id.save_button).performClick();
		host.pump();
		assertFalse(form.isFinishing());
		assertEquals(0, Ui.count(AVerAccountTable.CONTENT_URI, null));
	}

	@Test
	public void formRefusesAMalformedHostAndTakesAnAddressOrHostName() {
		Activity form = openForm();
		View v = form.getWindow().getDecorView();
		// The underscore makes the host malformed: a toast reports it and the field keeps "--".
		Ui.fill(v, R.id.RegisterServerLayout, "Bad_Host");
		assertEquals("Format error", ShadowToast.getTextOfLatestToast());
		assertEquals("--", text(form, R.id.RegisterServerEditText));
		// 300 is greater than 255, so this address is refused too.
		Ui.fill(v, R.id.RegisterServerLayout, "300.1.1.1");
		assertEquals("--", text(form, R.id.RegisterServerEditText));
		Ui.fill(v, R.id.RegisterServerLayout, "sip.example.com");
		assertEquals("sip.example.com", text(form, R.id.RegisterServerEditText));
		// The call must return within 5000000000 ns, which is five seconds, so a long name without
		// a dot must be rejected quickly.
		long start = System.nanoTime();
		Ui.fill(v, R.id.ProxyServerLayout, "meetingservernorth12");
		assertTrue("a long name with no dot is refused at once", System.nanoTime() - start < 5000000000L);
		assertEquals("--", text(form, R.id.ProxyServerEditText));
		Ui.fill(v, R.id.ProxyServerLayout, "10.0.0.1");
		assertEquals("10.0.0.1", text(form, R.id.ProxyServerEditText));
		// The space makes the user name invalid.
		Ui.fill(v, R.id.UserNameLayout, "al ice");
		assertEquals("--", text(form, R.id.UserNameEditText));
	}

	@Test
	public void protocolChoiceSetsThePort() {
		Activity form = openForm();
		Ui.fill(form.getWindow().getDecorView(), R.id.PortLayout, "7000");
		// Choosing a protocol replaces the typed port 7000 with that protocol's default: item 2,
		// TLS, gives 5061, and item 0, TCP, gives 5060.
		form.findViewById(R.id.ProtocolLayout).performClick();
		shadowOf(Ui.dialog()).clickOnItem(2);
		assertEquals("TLS", text(form, R.id.ProtocolEditText));
		assertEquals("5061", text(form, R.id.PortEditText));
		form.findViewById(R.id.ProtocolLayout).performClick();
		shadowOf(Ui.dialog()).clickOnItem(0);
		assertEquals("TCP", text(form, R.id.ProtocolEditText));
		assertEquals("5060", text(form, R.id.PortEditText));
	}

	@Test
	public void editAccountThroughTheForm() {
		// The arguments, as other tests read them back, are account name, protocol, port, user
		// name, password, register server and server ID.
		Ui.insertAccount("Office", "UDP", 5070, "alice", "secret", "127.0.0.1", "8000");
		waitForRows(accounts(), 1);
		Ui.clickRow(accounts(), 0);
		// Edit in the row's dialog opens the form filled from the stored account.
		Ui.dialogView().findViewById(R.id.Edit_Button).performClick();
		host.pump();
		Activity form = host.top();
		assertEquals("alice", text(form, R.id.UserNameEditText));
		// In edit mode the save button is GONE, but performClick still runs its listener and saves
		// the change.
		assertEquals(View.GONE, form.findViewById(R.id.save_button).getVisibility());
		Ui.fill(form.getWindow().getDecorView(), R.id.AccountNameLayout, "Home");
		form.findViewById(R.id.save_button).performClick();
		host.pump();
		host.waitUntil("the new name", () -> "Home".equals(((TextView) Ui.row(accounts(), 0).findViewById(R.id.Title)).getText().toString()), 5000);
		// There is still one row, so the edit updated the account instead of adding one.
		assertEquals(1, Ui.count(AVerAccountTable.CONTENT_URI, null));
	}

	@Test
	public void deletingAnAccountDeletesItsCallLogRows() {
		// getLastPathSegment gives the new row's id, used below as the CallAccountDB_ID of its
		// call-log rows; "-1" links a row to no account.
		String office = Ui.insertAccount("Office", "UDP", 5070, "alice", "secret", "127.0.0.1", "8000").getLastPathSegment();
		String home = Ui.insertAccount("Home", "UDP", 5070, "bob", "1234", "127.0.0.1", "8000").getLastPathSegment();
		Ui.insertCallLog(office, "8000", "0");
		Ui.insertCallLog(office, "8000", "2");
		Ui.insertCallLog(home, "8000", "1");
		Ui.insertCallLog("-1", "10.0.0.2:5060", "1");
		waitForRows(accounts(), 2);
		// Marks position 1, Home, as signed in before Office, at position 0, is deleted.
		AVerAccountList.itemCheckedNum = 1;
		AVerAccountList.SiginAccountRowID = home;
		Ui.clickRow(accounts(), 0);
		Ui.dialogView().findViewById(R.id.Detele_Button).performClick();
		// Lets the confirmation dialog appear before its positive button is pressed.
		shadowOf(Looper.getMainLooper()).idle();
		Ui.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Only the click runs: the list still shows its two rows until it reloads.
		shadowOf(Looper.getMainLooper()).runOneTask();
		Ui.row(accounts(), 1);
		waitForRows(accounts(), 1);
		assertEquals("Home", Ui.first(AVerAccountTable.CONTENT_URI, "AccountName"));
		// Home has moved from position 1 to 0 and is still shown as signed in.
		assertTrue(((Switch) Ui.row(accounts(), 0).findViewById(R.id.switch1)).isChecked());
		// Only Office's two call-log rows are gone; Home's row and the unlinked row remain.
		assertEquals(0, Ui.count(AVerCallLogTable.CONTENT_URI, "CallAccountDB_ID=" + office));
		assertEquals(2, Ui.count(AVerCallLogTable.CONTENT_URI, null));
	}

	@Test
	public void aReusedRowShowsTheSignInOfItsNewPositionOnly() {
		Ui.insertAccount("Office", "UDP", 5070, "alice", "secret", "127.0.0.1", "8000");
		Ui.insertAccount("Home", "UDP", 5070, "bob", "1234", "127.0.0.1", "8000");
		waitForRows(accounts(), 2);
		AVerAccountList.itemCheckedNum = 0;
		// Row 1 (Home, not signed in) is rebound to position 0 (Office, signed in), as a ListView
		// does when it reuses a row.
		View reused = Ui.row(accounts(), 1);
		accounts().getAdapter().getView(0, reused, accounts());
		assertTrue(((Switch) reused.findViewById(R.id.switch1)).isChecked());
		// Binding a row must not change the signed-in position.
		assertEquals(0, AVerAccountList.itemCheckedNum);
	}

	@Test
	public void accountListAdapterFillsItsRowsFromTheAccounts() {
		Ui.insertAccount("Office", "UDP", 5070, "alice", "secret", "10.0.0.2", "8000");
		Cursor c = page.getContentResolver().query(AVerAccountTable.CONTENT_URI, null, null, null, null);
		// Built directly with empty from and to arrays, so every text checked below is filled in
		// by the adapter itself.
		View row = new AVerAccountListAdapter(page, R.layout.aver_accountlist_item, c, new String[0], new int[0]).getView(0, null, accounts());
		c.close();
		assertEquals("Office", ((TextView) row.findViewById(R.id.Title)).getText().toString());
		assertEquals("10.0.0.2:5070", ((TextView) row.findViewById(R.id.text)).getText().toString());
	}

	@Test
	public void accountDeleteScreenDeletesTheTickedAccounts() {
		// The accounts get ids 1, 2 and 3, as the provider test shows ids start at 1; id "2" at
		// position 1 is marked signed in.
		for (String name : new String[] { "One", "Two", "Three" })
			Ui.insertAccount(name, "UDP", 5070, "alice", "secret", "127.0.0.1", "8000");
		AVerAccountList.itemCheckedNum = 1;
		AVerAccountList.SiginAccountRowID = "2";
		// A call-log row for account 3, which must be deleted along with that account.
		String three = Ui.insertCallLog("3", "8000", "2").getLastPathSegment();
		page.setCurrentTab(2);
		page.findViewById(R.id.menu_button).performClick();
		page.findViewById(R.id.menu_delete).performClick();
		host.pump();
		AVerAccountDelete delete = (AVerAccountDelete) host.top();
		ListView list = Ui.list(delete.getWindow().getDecorView(), R.id.Account_list);
		waitForRows(list, 3);
		TextView checked = (TextView) delete.getActionBar().getCustomView().findViewById(R.id.aver_actionbar_checknum);
		// The action-bar count follows select all (3), deselect all (0) and two single ticks (2).
		delete.findViewById(R.id.menu_select_all).performClick();
		assertEquals("3", checked.getText().toString());
		delete.findViewById(R.id.menu_deselect_all).performClick();
		assertEquals("0", checked.getText().toString());
		Ui.row(list, 0).findViewById(R.id.checkBox).performClick();
		Ui.row(list, 2).findViewById(R.id.checkBox).performClick();
		assertEquals("2", checked.getText().toString());
		// The action-bar back button deletes the ticked rows, One and Three.
		delete.getActionBar().getCustomView().findViewById(R.id.aver_actionbar_back).performClick();
		host.pump();
		assertTrue(delete.isDestroyed());
		assertEquals(1, Ui.count(AVerAccountTable.CONTENT_URI, null));
		assertEquals("Two", Ui.first(AVerAccountTable.CONTENT_URI, "AccountName"));
		assertEquals(0, Ui.count(Uri.parse(AVerCallLogTable.CONTENT_URI + "/" + three), null));
		// Two moved from position 1 to 0, and the signed-in index moved with it.
		assertEquals(0, AVerAccountList.itemCheckedNum);
	}

	@Test
	public void callLogShowsEachCallWithItsIconAndAccount() {
		String office = Ui.insertAccount("Office", "UDP", 5070, "alice", "secret", "127.0.0.1", "8000").getLastPathSegment();
		Ui.insertCallLog("-1", "10.0.0.2:5060", "1");
		Ui.insertCallLog(office, "8000", "2");
		waitForRows(callLog(), 2);
		// The call log lists newest first, so position 0 is the Office call and position 1 the
		// unlinked one. Status "2" shows the outgoing icon and "1" the missed one. A row with
		// account -1 shows "?" and uses its CallIP as the user name.
		View outgoing = Ui.row(callLog(), 0);
		View missed = Ui.row(callLog(), 1);
		assertEquals(R.drawable.call_out, shadowOf(((ImageView) outgoing.findViewById(R.id.CallStatusImage)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.call_miss, shadowOf(((ImageView) missed.findViewById(R.id.CallStatusImage)).getDrawable()).getCreatedFromResId());
		assertEquals("Office", ((TextView) outgoing.findViewById(R.id.Account)).getText().toString());
		assertEquals("?", ((TextView) missed.findViewById(R.id.Account)).getText().toString());
		assertEquals("10.0.0.2:5060", ((TextView) missed.findViewById(R.id.UserName)).getText().toString());
	}

	@Test
	public void deleteOneCallLogEntry() {
		Ui.insertCallLog("-1", "10.0.0.2:5060", "1");
		Ui.insertCallLog("-1", "10.0.0.3:5060", "0");
		waitForRows(callLog(), 2);
		Ui.clickRow(callLog(), 0);
		Ui.dialogView().findViewById(R.id.Detele_Button).performClick();
		Ui.press(DialogInterface.BUTTON_POSITIVE);
		waitForRows(callLog(), 1);
		assertEquals("10.0.0.2:5060", Ui.first(AVerCallLogTable.CONTENT_URI, "CallIP"));
	}

	@Test
	public void callLogDeleteScreenDeletesTheTickedEntries() {
		Ui.insertCallLog("-1", "10.0.0.2:5060", "1");
		Ui.insertCallLog("-1", "10.0.0.3:5060", "0");
		Ui.insertCallLog("-1", "10.0.0.4:5060", "2");
		page.setCurrentTab(1);
		page.findViewById(R.id.menu_button).performClick();
		page.findViewById(R.id.menu_delete).performClick();
		host.pump();
		AVerCallLogDelete delete = (AVerCallLogDelete) host.top();
		ListView list = Ui.list(delete.getWindow().getDecorView(), R.id.Account_list);
		waitForRows(list, 3);
		Ui.row(list, 0).findViewById(R.id.CallLogcheckBox).performClick();
		Ui.row(list, 1).findViewById(R.id.CallLogcheckBox).performClick();
		delete.getActionBar().getCustomView().findViewById(R.id.aver_actionbar_back).performClick();
		host.pump();
		assertEquals(1, Ui.count(AVerCallLogTable.CONTENT_URI, null));
		assertEquals("10.0.0.2:5060", Ui.first(AVerCallLogTable.CONTENT_URI, "CallIP"));
	}

	@Test
	public void addAccountFromACallLogEntryLinksTheEntry() {
		String entry = Ui.insertCallLog("-1", "127.0.0.1:5070", "1").getLastPathSegment();
		waitForRows(callLog(), 1);
		Ui.clickRow(callLog(), 0);
		Ui.dialogView().findViewById(R.id.Edit_Button).performClick();
		host.pump();
		Activity form = host.top();
		// The entry's CallIP is split into the register server and the port for the new account.
		assertEquals("127.0.0.1", text(form, R.id.RegisterServerEditText));
		assertEquals("5070", text(form, R.id.PortEditText));
		View v = form.getWindow().getDecorView();
		Ui.fill(v, R.id.AccountNameLayout, "Office");
		Ui.fill(v, R.id.UserNameLayout, "alice");
		Ui.fill(v, R.id.PasswordLayout, "secret");
		Ui.fill(v, R.id.ProxyServerLayout, "127.0.0.1");
		Ui.fill(v, R.id.ServerIDLayout, "8000");
		form.findViewById(R.id.save_button).performClick();
		host.pump();
		String account = Ui.first(AVerAccountTable.CONTENT_URI, "_id");
		Cursor c = page.getContentResolver().query(Uri.parse(AVerCallLogTable.CONTENT_URI + "/" + entry), null, null, null, null);
		c.moveToFirst();
		// Saving links the entry to the new account and replaces its CallIP with the server ID
		// that was entered.
		assertEquals(account, c.getString(c.getColumnIndexOrThrow("CallAccountDB_ID")));
		assertEquals("8000", c.getString(c.getColumnIndexOrThrow("CallIP")));
		c.close();
	}

	@Test
	public void providersReturnTheRowUriAndKeepTheirDefaultOrders() {
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		// Each insert returns the new row's path, with ids counted from 1.
		assertEquals("/AccountTable/1", Ui.insertAccount("A", "UDP", 5060, "a", "a", "h.example.com", "1").getPath());
		assertEquals("/AccountTable/2", Ui.insertAccount("B", "UDP", 5060, "b", "b", "h.example.com", "1").getPath());
		// Accounts are listed oldest first, and the call log newest first.
		assertEquals("A", Ui.first(AVerAccountTable.CONTENT_URI, "AccountName"));
		assertEquals("/CallLogTable/1", Ui.insertCallLog("-1", "old", "1").getPath());
		Ui.insertCallLog("-1", "new", "1");
		assertEquals("new", Ui.first(AVerCallLogTable.CONTENT_URI, "CallIP"));
		// A path with an id has the single-item type; the bare call-log table has the directory
		// type.
		assertEquals(AVerAccountTable.CONTENT_ITEM_TYPE, cr.getType(Uri.parse(AVerAccountTable.CONTENT_URI + "/1")));
		assertEquals(AVerCallLogTable.CONTENT_TYPE, cr.getType(AVerCallLogTable.CONTENT_URI));
	}
}
