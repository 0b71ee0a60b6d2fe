/*
 * Static helpers shared by the tests: opening the main page, working the latest alert dialog,
 * filling forms, clicking list rows, and writing and reading the app's providers through the
 * application's ContentResolver. The dialog helpers act on whichever alert dialog was created
 * last, so they belong right after the click that opened it.
 */
package com.alnorex.ezmeetup;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.solravan.meeting.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** What the tests do on the screens and in the providers. */
final class Ui {
	private Ui() {
	}

	/**
	 * Launches the app and waits for the main page with its four tab fragments. The sign-in
	 * state that a new process starts with is set first, since tests share one process.
	 */
	static PageActivity openPage(final Host host) {
		// These statics survive from earlier tests in the same process, so they are reset before
		// launch.
		AVerAccountList.itemCheckedNum = -1;
		AVerAccountList.bLoginSuccessed = false;
		host.launchApp();
		// The wait also requires both list fragments to belong to this page, since their static
		// fields can still hold an earlier test's fragments.
		host.waitUntil("the main page", () -> host.top() instanceof PageActivity
				&& AVerAccountList.currentInstance != null && AVerAccountList.currentInstance.getActivity() == host.top()
				&& AVerCallLogList.mAVerCallLogList != null && AVerCallLogList.mAVerCallLogList.getActivity() == host.top(), 10000);
		return (PageActivity) host.top();
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static View dialogView() {
		return shadowOf(dialog()).getView();
	}

	/** Presses a dialog button; the dialog delivers the click through the main looper. */
	static void press(int button) {
		dialog().getButton(button).performClick();
		// Idling the looper makes sure the click handler has run when press returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens a form row's input dialog, types text and presses OK. */
	static void fill(View form, int rowId, String text) {
		form.findViewById(rowId).performClick();
		((EditText) dialogView()).setText(text);
		press(DialogInterface.BUTTON_POSITIVE);
	}

	/** The settings tab's list. */
	static ListView settings(PageActivity page) {
		// The tag follows FragmentPagerAdapter's "android:switcher:<pager id>:<position>" form;
		// position 3 is the settings tab.
		return list(page.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":3").getView(),
				R.id.SettingListView);
	}

	/** Fills every field of the account form but the skipped row; the protocol keeps its choice. */
	static void fillAccountForm(View form, int skippedRow) {
		int[] rows = { R.id.AccountNameLayout, R.id.UserNameLayout, R.id.PasswordLayout, R.id.RegisterServerLayout,
				R.id.ProxyServerLayout, R.id.ServerIDLayout, R.id.PortLayout };
		String[] values = { "Office", "alice", "secret", "127.0.0.1", "127.0.0.1", "8000", "5070" };
		// rows and values are parallel; Android resource ids are never 0, so fillAccountForm(form,
		// 0) fills all seven rows.
		for (int i = 0; i < rows.length; i++)
			if (rows[i] != skippedRow)
				fill(form, rows[i], values[i]);
	}

	static ListView list(View root, int id) {
		return (ListView) root.findViewById(id);
	}

	static View row(ListView list, int position) {
		// Builds a new row view from the adapter instead of taking a child of the list, so it
		// works without a layout pass.
		return list.getAdapter().getView(position, null, list);
	}

	static void clickRow(ListView list, int position) {
		// Passes the adapter's id for the position, so the list's click listener sees the same id
		// a real tap would.
		list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
	}

	static Uri insertAccount(String name, String protocol, int port, String user, String password, String server, String serverId) {
		ContentValues v = new ContentValues();
		v.put("AccountName", name);
		v.put("Protocol", protocol);
		v.put("Port", port);
		v.put("UserName", user);
		v.put("Password", password);
		v.put("RegisterServer", server);
		v.put("ProxyServer", server);
		v.put("ServerID", serverId);
		return RuntimeEnvironment.getApplication().getContentResolver().insert(AVerAccountTable.CONTENT_URI, v);
	}

	static Uri insertCallLog(String accountId, String ip, String status) {
		ContentValues v = new ContentValues();
		v.put("CallAccountDB_ID", accountId);
		v.put("CallIP", ip);
		v.put("CallDate", "2026/12/16");
		v.put("CallTime", "10:00");
		v.put("CallStatus", status);
		return RuntimeEnvironment.getApplication().getContentResolver().insert(AVerCallLogTable.CONTENT_URI, v);
	}

	static int count(Uri uri, String selection) {
		// A null selection counts every row of the table.
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, selection, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	/** The first row's column of the table, in its default order. */
	static String first(Uri uri, String column) {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null);
		c.moveToFirst();
		String value = c.getString(c.getColumnIndexOrThrow(column));
		c.close();
		return value;
	}
}
