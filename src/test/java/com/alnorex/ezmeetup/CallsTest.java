/*
 * Robolectric tests that sign in, call and take calls through the app's screens, against a
 * MeetingServer started on a free port for each test. setUp also moves the app's direct-call SIP
 * port to another free port and opens the page; tearDown shuts the host down before stopping the
 * server. Helpers insert an account that points at that server, dial from the keypad tab and wait
 * for dialogs or the call-end screen, with a limit of 15000 per wait. Results are checked on
 * screen, in the call-log provider, in the server's counters and in the events that the recorder
 * listener collects.
 */
package com.alnorex.ezmeetup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.solravan.meeting.R;
import com.solravan.stubs.MeetingServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowCamera;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Signing in and calling through the app, with the engine and meeting-server stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {
	private final Host host = new Host();
	private MeetingServer server;
	private int serverPort;
	private PageActivity page;
	/**
	 * Filled by recorder in the order the service calls it; tests compare both the exact entries
	 * and their order.
	 */
	private final List<String> events = new ArrayList<String>();

	/** Records what the service tells its listeners. */
	private final IAmsipServiceListener recorder = new IAmsipServiceListener() {
		public void onNewAmsipCallEvent(AmsipCall call) {
			// Null calls are skipped, so only real calls appear as "new <cid>".
			if (call != null)
				events.add("new " + call.cid);
		}

		public void onRemoveAmsipCallEvent(AmsipCall call) {
			events.add("remove " + call.cid);
		}

		public void onStatusAmsipCallEvent(AmsipCall call) {
			events.add("state " + call.mState);
		}

		public void onRegistrationEvent(int rid, String remote_uri, int code, String reason) {
			events.add("registration " + code);
		}
	};

	/** A port free for both UDP and TCP. */
	private static int freePort() throws IOException {
		// Asks the system for a TCP port, then binds UDP on the same number; if UDP is taken, the
		// loop tries again. Both sockets close before the number is returned.
		while (true) {
			try (ServerSocket tcp = new ServerSocket(0); DatagramSocket udp = new DatagramSocket(tcp.getLocalPort())) {
				return tcp.getLocalPort();
			} catch (IOException taken) {
			}
		}
	}

	@Before
	public void setUp() throws Exception {
		serverPort = freePort();
		server = new MeetingServer(serverPort, "stubs/meeting-users.txt");
		server.start();
		// Written before the page opens, so the app's own port is already set apart from the
		// server's.
		prefs().edit().putString("aver_sip_port_directcall", String.valueOf(freePort())).commit();
		page = Ui.openPage(host);
	}

	@After
	public void tearDown() {
		host.shutdown();
		server.stop();
	}

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication());
	}

	private String text(int id) {
		return page.getString(id);
	}

	private void waitFor(String what, java.util.function.BooleanSupplier condition) {
		host.waitUntil(what, condition, 15000);
	}

	private boolean dialogSays(int message) {
		// False when there is no dialog or it is not showing; otherwise compares its message with
		// the string resource.
		return Ui.dialog() != null && Ui.dialog().isShowing() && text(message).equals(shadowOf(Ui.dialog()).getMessage().toString());
	}

	private Switch signInSwitch(String password) {
		// Uses the server's port and server ID 8000; tab 2 holds the account list.
		Ui.insertAccount("Office", "UDP", serverPort, "alice", password, "127.0.0.1", "8000");
		page.setCurrentTab(2);
		final ListView accounts = Ui.list(AVerAccountList.currentInstance.getView(), R.id.Account_list);
		waitFor("the account", () -> accounts.getAdapter().getCount() == 1);
		Switch signIn = (Switch) Ui.row(accounts, 0).findViewById(R.id.switch1);
		// Turning the switch on starts the sign-in; the switch is returned so a test can turn it
		// off again.
		signIn.setChecked(true);
		return signIn;
	}

	private void signIn() {
		// alice123 is the password the successful sign-ins use; the wrong-password test uses
		// another.
		signInSwitch("alice123");
		waitFor("the sign-in", () -> dialogSays(R.string.aver_login_success));
	}

	private void dial(String target) {
		page.setCurrentTab(0);
		((EditText) page.findViewById(R.id.EditText_target)).setText(target);
		page.findViewById(R.id.Button_call).performClick();
		// Pumped so the in-call screen has started by the time dial returns.
		host.pump();
	}

	private String endReason() {
		waitFor("the call-end screen", () -> host.find(AVerCallEndActivity.class) != null);
		return ((TextView) host.find(AVerCallEndActivity.class).findViewById(R.id.TextView_call_ended)).getText().toString();
	}

	private void waitForCallScreensToClose() {
		waitFor("the call screens to close", () -> host.find(AVerCallEndActivity.class) == null
				&& host.find(AVerInCallActivity.class) == null && host.find(InVideoCallActivity.class) == null);
	}

	@Test
	public void signInAndSignOutWithTheAccountSwitch() {
		AmsipService.getService().addListener(recorder);
		Switch signIn = signInSwitch("alice123");
		waitFor("the sign-in", () -> dialogSays(R.string.aver_login_success));
		// Success gives registration code 200, fills the keypad target with the server ID and
		// records row id 1 as signed in. Turning the switch off unregisters and resets the id to
		// -1.
		assertTrue(server.isRegistered("alice"));
		assertTrue(events.contains("registration 200"));
		assertEquals("8000", ((EditText) page.findViewById(R.id.EditText_target)).getText().toString());
		assertEquals("1", AVerAccountList.SiginAccountRowID);
		signIn.setChecked(false);
		waitFor("the sign-out", () -> !server.isRegistered("alice"));
		assertEquals("-1", AVerAccountList.SiginAccountRowID);
	}

	@Test
	public void turningOnASecondAccountSignsItInWithItsOwnSuccessDialog() {
		signIn();
		// Closes the success dialog with its negative button; its positive button places a call,
		// as a later test shows.
		Ui.press(DialogInterface.BUTTON_NEGATIVE);
		Ui.insertAccount("Home", "UDP", serverPort, "bob", "bob456", "127.0.0.1", "8000");
		final ListView accounts = Ui.list(AVerAccountList.currentInstance.getView(), R.id.Account_list);
		waitFor("the second account", () -> accounts.getAdapter().getCount() == 2);
		((Switch) Ui.row(accounts, 1).findViewById(R.id.switch1)).setChecked(true);
		waitFor("the second sign-in", () -> server.isRegistered("bob") && dialogSays(R.string.aver_login_success));
		// The second row's id, 2, is now the signed-in account.
		assertEquals("2", AVerAccountList.SiginAccountRowID);
	}

	@Test
	public void signInWithAWrongPasswordShowsTheReasonAndTurnsTheSwitchOff() {
		signInSwitch("wrong");
		waitFor("the failure", () -> dialogSays(R.string.password_error));
		// After the failure no row is signed in and automatic sign-in is off; the default of true
		// makes this check fail if the setting was never written.
		assertEquals(-1, AVerAccountList.itemCheckedNum);
		assertFalse(prefs().getBoolean("aver_auto_signin", true));
		assertFalse(server.isRegistered("alice"));
	}

	@Test
	public void keypadCallIsAnsweredShowsVideoAndHangsUpHere() {
		AmsipService.getService().addListener(recorder);
		dial("127.0.0.1:" + serverPort);
		AVerInCallActivity inCall = host.find(AVerInCallActivity.class);
		final AmsipCall call = inCall.getCurrentCall();
		assertEquals("sip:127.0.0.1:" + serverPort, call.mRemoteUri);
		waitFor("the video screen", () -> host.top() instanceof InVideoCallActivity);
		assertEquals("new " + call.cid, events.get(0));
		// The new-call event is followed by states 0, 1 and 2, in that order.
		assertEquals("[state 0, state 1, state 2]", events.subList(1, 4).toString());
		// Status 2 marks an outgoing call, -1 means no account was signed in, and CallIP keeps the
		// dialled address.
		assertEquals("2", Ui.first(AVerCallLogTable.CONTENT_URI, "CallStatus"));
		assertEquals("127.0.0.1:" + serverPort, Ui.first(AVerCallLogTable.CONTENT_URI, "CallIP"));
		assertEquals("-1", Ui.first(AVerCallLogTable.CONTENT_URI, "CallAccountDB_ID"));

		// A listener added now hears of the call once.
		final List<AmsipCall> replayed = new ArrayList<AmsipCall>();
		AmsipService.getService().addListener(new IAmsipServiceListener() {
			public void onNewAmsipCallEvent(AmsipCall c) {
				if (c != null)
					replayed.add(c);
			}

			public void onRemoveAmsipCallEvent(AmsipCall c) {
			}

			public void onStatusAmsipCallEvent(AmsipCall c) {
			}

			public void onRegistrationEvent(int rid, String remote_uri, int code, String reason) {
			}
		});
		// Pumped so the replay reaches the new listener before the check.
		host.pump();
		assertEquals(1, replayed.size());
		assertSame(call, replayed.get(0));

		// Hang sends a BYE to the server, after which the call-end screen shows call_ended.
		host.top().findViewById(R.id.Hang).performClick();
		waitFor("the BYE", () -> server.byesReceived() == 1);
		assertEquals(text(R.string.call_ended), endReason());
		assertTrue(events.contains("remove " + call.cid));
		waitForCallScreensToClose();
		// Ending the call sends no second new-call event to the late listener.
		assertEquals(1, replayed.size());
	}

	@Test
	public void callEndedByTheFarSideShowsTheReason() throws Exception {
		dial("127.0.0.1:" + serverPort);
		waitFor("the video screen", () -> host.top() instanceof InVideoCallActivity);
		// The server itself ends its one answered call, and no incoming-call popup follows.
		assertEquals(1, server.hangUpAnsweredCalls());
		assertEquals(text(R.string.far_site_disconnected), endReason());
		waitForCallScreensToClose();
		assertNull(host.find(PopupActivity.class));
	}

	@Test
	public void videoFramePosterEndsWithTheVideoScreen() throws Exception {
		// A front camera is declared so the video screen opens it and mCamera is set.
		shadowOf(page.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true);
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(0, front);
		dial("127.0.0.1:" + serverPort);
		waitFor("the video screen", () -> host.top() instanceof InVideoCallActivity);
		InVideoCallActivity video = (InVideoCallActivity) host.top();
		// 460800 bytes is one 640x480 frame at 12 bits per pixel, the buffer size
		// VideoCameraPreview computes for that preview.
		shadowOf(video.mCamera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
		waitFor("the frame poster", () -> video.imagePosterHandler != null);
		// Kept before the hang-up so it can still be checked after the screen is gone.
		Thread poster = video.imagePoster;
		assertEquals(1, server.hangUpAnsweredCalls());
		waitForCallScreensToClose();
		// The poster thread must have stopped once the video screen closed.
		assertFalse(poster.isAlive());
	}

	@Test
	public void callToAnUnknownNumberEndsWithItsFailure() {
		// The server does not know 9999, so the call ends with call_failed.
		dial("9999@127.0.0.1:" + serverPort);
		assertEquals(text(R.string.call_failed), endReason());
		waitForCallScreensToClose();
	}

	@Test
	public void enterInTheTargetFieldCallsOnce() {
		page.setCurrentTab(0);
		EditText target = (EditText) page.findViewById(R.id.EditText_target);
		target.setText("127.0.0.1:" + serverPort);
		// Both key-down and key-up are sent, yet only one call, and so one call-log row, may
		// result.
		target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		host.pump();
		assertEquals(1, Ui.count(AVerCallLogTable.CONTENT_URI, null));
	}

	@Test
	public void callToAContactShowsItsName() {
		RoboCursor contact = new RoboCursor();
		contact.setColumnNames(Arrays.asList(ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME));
		contact.setResults(new Object[][] { { 1L, "Front desk" } });
		// A contact lookup for 8000 returns Front desk, which the in-call screen shows after sip:
		// in place of the number.
		shadowOf(page.getContentResolver()).setCursor(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, "8000"), contact);
		dial("8000@127.0.0.1:" + serverPort);
		TextView name = (TextView) host.find(AVerInCallActivity.class).findViewById(R.id.TextView_remoteuri);
		assertEquals("sip:Front desk", name.getText().toString());
	}

	@Test
	public void callFromTheSignedInAccountGoesToItsServer() {
		signIn();
		// The success dialog's positive button calls the account's server ID on the account's
		// server.
		Ui.press(DialogInterface.BUTTON_POSITIVE);
		host.pump();
		AVerInCallActivity inCall = host.find(AVerInCallActivity.class);
		assertEquals("sip:8000@127.0.0.1:" + serverPort, inCall.getCurrentCall().mRemoteUri);
		waitFor("the answer", () -> server.answeredCalls() == 1);
		// Logged against account 1 with the server ID as CallIP, unlike a direct call's -1 and
		// address.
		assertEquals("1", Ui.first(AVerCallLogTable.CONTENT_URI, "CallAccountDB_ID"));
		assertEquals("8000", Ui.first(AVerCallLogTable.CONTENT_URI, "CallIP"));
	}

	@Test
	public void callAgainFromTheCallLog() {
		Ui.insertCallLog("-1", "127.0.0.1:" + serverPort, "1");
		page.setCurrentTab(1);
		final ListView log = Ui.list(AVerCallLogList.mAVerCallLogList.getView(), R.id.AVerCallLog_list);
		waitFor("the entry", () -> log.getAdapter().getCount() == 1);
		Ui.clickRow(log, 0);
		// Call in the row's dialog redials the stored address.
		Ui.dialogView().findViewById(R.id.Call_Button).performClick();
		host.pump();
		assertNotNull(host.find(AVerInCallActivity.class));
		waitFor("the answer", () -> server.answeredCalls() == 1);
	}

	private PopupActivity incomingCall() throws Exception {
		signIn();
		// The server calls the signed-in user; the caller text fills in after the popup appears,
		// hence the second wait.
		server.callUser("alice");
		waitFor("the incoming-call popup", () -> host.top() instanceof PopupActivity);
		PopupActivity popup = (PopupActivity) host.top();
		waitFor("the caller", () -> ((TextView) popup.findViewById(R.id.PopupTextView)).getText().length() > 0);
		return popup;
	}

	@Test
	public void incomingCallIsAnsweredFromThePopup() throws Exception {
		PopupActivity popup = incomingCall();
		assertEquals("sip:8000@127.0.0.1:" + serverPort, ((TextView) popup.findViewById(R.id.PopupTextView)).getText().toString());
		// The popup shows the caller's URI and the account the call came in on.
		assertEquals("Office", ((TextView) popup.findViewById(R.id.SipAccountTextView)).getText().toString());
		popup.findViewById(R.id.Answer).performClick();
		waitFor("the video screen", () -> host.top() instanceof InVideoCallActivity);
		// Answering sends final status 200, and an answered incoming call is logged with status 0.
		assertEquals(200, server.finalStatusCode());
		assertTrue(popup.isDestroyed());
		assertEquals("0", Ui.first(AVerCallLogTable.CONTENT_URI, "CallStatus"));
		assertEquals("1", Ui.first(AVerCallLogTable.CONTENT_URI, "CallAccountDB_ID"));
		assertEquals("8000", Ui.first(AVerCallLogTable.CONTENT_URI, "CallIP"));
	}

	@Test
	public void incomingCallIsAnsweredByDraggingTheGreenShape() throws Exception {
		PopupActivity popup = incomingCall();
		SurfaceView slider = (SurfaceView) popup.findViewById(R.id.surface_home);
		// The fake surface holder never creates a surface by itself, so each registered callback's
		// surfaceCreated is called by hand.
		for (SurfaceHolder.Callback callback : shadowOf(slider).getFakeSurfaceHolder().getCallbacks())
			callback.surfaceCreated(slider.getHolder());
		int right = slider.getWidth() - 10;
		// Drags from x 10 to 10 pixels short of the right edge, at y 10.
		for (int[] touch : new int[][] { { MotionEvent.ACTION_DOWN, 10 }, { MotionEvent.ACTION_MOVE, right }, { MotionEvent.ACTION_UP, right } })
			slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, touch[0], touch[1], 10, 0));
		waitFor("the video screen", () -> host.top() instanceof InVideoCallActivity);
		assertEquals(200, server.finalStatusCode());
		assertEquals("0", Ui.first(AVerCallLogTable.CONTENT_URI, "CallStatus"));
	}

	@Test
	public void incomingCallIsDeclinedFromThePopup() throws Exception {
		PopupActivity popup = incomingCall();
		popup.findViewById(R.id.Hang).performClick();
		// Declining sends 603, and the refused call is logged with status 1, like a missed call.
		waitFor("the refusal", () -> server.finalStatusCode() == 603);
		host.pump();
		assertTrue(popup.isDestroyed());
		assertEquals("1", Ui.first(AVerCallLogTable.CONTENT_URI, "CallStatus"));
	}

	@Test
	public void unansweredIncomingCallTimesOut() throws Exception {
		// With a ringer duration of 10, the unanswered call ends with 408.
		prefs().edit().putString("key_ringer_duration", "10").commit();
		PopupActivity popup = incomingCall();
		waitFor("the timeout", () -> server.finalStatusCode() == 408);
		host.pump();
		assertTrue(popup.isDestroyed());
	}

	@Test
	public void incomingCallCancelledByTheCallerClosesThePopup() throws Exception {
		PopupActivity popup = incomingCall();
		// The caller cancels: the popup closes, the server sees 487 and the service marks the
		// incoming call as cancelled.
		assertTrue(server.cancelCall());
		waitFor("the popup to close", popup::isDestroyed);
		assertEquals(487, server.finalStatusCode());
		assertTrue(AmsipService.getService().bCallInCancel);
	}

	@Test
	public void configurationChangesApplyWhenTheScreenCloses() throws Exception {
		// The socket holds a UDP port for the whole test, so the app finds that port taken.
		try (DatagramSocket taken = new DatagramSocket()) {
			Ui.clickRow(Ui.settings(page), 0);
			host.pump();
			AVerConfigurationPreferenceActivity config = (AVerConfigurationPreferenceActivity) host.top();
			EditTextPreference port = (EditTextPreference) config.findPreference("aver_sip_port_directcall");
			String value = String.valueOf(taken.getLocalPort());
			// The change listener must accept the port before setText stores it.
			assertTrue(port.getOnPreferenceChangeListener().onPreferenceChange(port, value));
			port.setText(value);
			// Closing the screen applies the new port, which sets PortErr; dialling then shows
			// sip_port_occupied and opens no in-call screen.
			config.finish();
			host.pump();
			assertTrue(AmsipService.PortErr);
			dial("127.0.0.1:" + serverPort);
			assertTrue(dialogSays(R.string.sip_port_occupied));
			assertNull(host.find(AVerInCallActivity.class));
		}
	}

	@Test
	public void quitStopsTheService() {
		// Settings row 1 opens the about screen, whose quit button stops the service and closes
		// both screens.
		Ui.clickRow(Ui.settings(page), 1);
		host.pump();
		Activity about = host.top();
		about.findViewById(R.id.Quitbuttin).performClick();
		host.pump();
		assertNull(AmsipService.getService());
		assertTrue(page.isDestroyed());
		assertTrue(about.isDestroyed());
	}
}
