/*
 * Keeps one AmsipTask. StartAmsipLayer initialises it, opens the network with the chosen transport
 * and the direct-call port, sets b64kbps from the active network, optionally registers, and starts
 * the engine loop, which posts to mHandler. Each engine message is matched by cid to an AmsipCall
 * and becomes listener callbacks, ringtone or ringback, audio mode changes and sign-in results
 * posted to AVerAccountList. A call leaves mAmsipCalls on the engine's release event, through
 * earlyRelease once ended, or all at once in StopAmsipLayer.
 */
package com.alnorex.ezmeetup;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import com.beldanix.amsip.AmsipAccount;
import com.beldanix.amsip.AmsipTask;
import com.solravan.meeting.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs the SIP engine (AmsipTask): opens the local SIP port, signs in with the account that
 * AVerAccountList stored in the preferences, places and takes calls, and turns the engine's
 * events into AmsipCall updates for the screens.
 */
public class AmsipService extends Service implements IAmsipService {
	/**
	 * Set in onCreate and cleared in onDestroy, so getService returns null whenever no instance is
	 * running.
	 */
	private static AmsipService mAmsipService = null;
	/** True when the local SIP port could not be opened. */
	public static boolean PortErr = false;

	public int CPUnum = Runtime.getRuntime().availableProcessors();
	/** Video runs at 64 kbps on the current network, so the video screen goes audio only. */
	public boolean b64kbps = false;
	/** Set when the caller cancels an incoming call; PopupActivity consumes it. */
	public boolean bCallInCancel = false;

	private AmsipTask mAmsipTask = null;
	private final List<IAmsipServiceListener> mListeners = new CopyOnWriteArrayList<IAmsipServiceListener>();
	private final List<AmsipCall> mAmsipCalls = new CopyOnWriteArrayList<AmsipCall>();
	private final AmsipServiceBinder mBinder = new AmsipServiceBinder(this);
	/** The signed-in account, its registration id, its server (host:port) and route. */
	private AmsipAccount mAccount = null;
	/**
	 * Positive only while a registration started by register is live; StopAmsipLayer stops it only
	 * in that case.
	 */
	private int mRid = -1;
	private String mServer;
	private String mRoute;
	private MediaPlayer mPlayer = null;
	private Ringtone mRingtone = null;

	/** Receives the engine loop's messages on the main thread. */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message m) {
			onAmsipEvent(m);
		}
	};

	public static AmsipService getService() {
		return mAmsipService;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mAmsipService = this;
		StartAmsipLayer();
	}

	@Override
	public void onDestroy() {
		StopAmsipLayer();
		mAmsipService = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	public void StartAmsipLayer() {
		if (mAmsipTask == null)
			mAmsipTask = new AmsipTask();
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
		boolean signin = p.getBoolean("aver_auto_signin", false);
		// The direct-call transport is the default; with auto sign-in the account's transport
		// replaces it, and the default stays when that is unset.
		String transport = p.getString("aver_transport_protocol_directcall", getString(R.string.default_network_settings_protocol));
		if (signin)
			transport = p.getString("aver_transport_protocol", transport);
		// The port always comes from the direct-call setting; an unparsable value leaves 0.
		int port = 0;
		try {
			port = Integer.parseInt(p.getString("aver_sip_port_directcall", getString(R.string.default_network_settings_port)));
		} catch (NumberFormatException e) {
		}
		mAmsipTask.aminit(0);
		// Any nonzero result marks the port as failed, and register then reports that instead of
		// signing in.
		PortErr = mAmsipTask.amnetworkstart(transport, port) != 0;

		NetworkInfo ni = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// With no active network the mobile key is used; e.g. on Wi-Fi the aver_bandwidth_wifi
		// value must equal 64Kbps to set the flag.
		String bandwidthKey = (ni != null && ni.getType() == ConnectivityManager.TYPE_WIFI) ? "aver_bandwidth_wifi" : "aver_bandwidth_3g";
		b64kbps = "64Kbps".equals(p.getString(bandwidthKey, ""));

		if (signin)
			register(p);
		mAmsipTask.start(mHandler);
	}

	private void register(SharedPreferences p) {
		if (PortErr) {
			postSignIn(1, getString(R.string.sip_port_occupied));
			return;
		}
		AmsipAccount account = new AmsipAccount();
		account.setProxy(p.getString("aver_proxy_server", ""));
		account.setRegistrar(p.getString("aver_register_server", ""));
		account.setUserid(p.getString("aver_username", ""));
		account.setPasswd(p.getString("aver_password", ""));
		account.setTransport(p.getString("aver_transport_protocol", ""));
		if (!account.isDefined()) {
			postSignIn(1, getString(R.string.sign_in_failed));
			return;
		}
		// The account's port is the server's port.
		String port = ":" + p.getString("aver_sip_port", "5060");
		// e.g. registrar r, proxy p and sip port 5070 give server r:5070 and route sip:p:5070;lr;
		// when getRegistrar is null, the proxy host stands in.
		mServer = (account.getRegistrar() != null ? account.getRegistrar() : account.getProxy()) + port;
		mRoute = "sip:" + account.getProxy() + port + ";lr";
		mAccount = account;
		mAmsipTask.amoptionsetpassword(account.getPasswd(), account.getUserid(), account.getUserid());
		mRid = mAmsipTask.amregisterstart("sip:" + mServer, account.getIdentity(), account.getUserid(), account.getRegisterInterval());
		if (mRid <= 0)
			postSignIn(1, getString(R.string.sign_in_failed));
	}

	public void StopAmsipLayer() {
		if (mAmsipTask == null)
			return;
		if (mRid > 0)
			mAmsipTask.amregisterstop(mRid);
		mRid = -1;
		mAccount = null;
		mAmsipTask.stop();
		// Events still queued belong to the engine that amquit ends.
		mHandler.removeCallbacksAndMessages(null);
		mAmsipTask.amquit();
		// Every remaining call is marked ended and removed with a remove event, since the queued
		// engine events were just discarded.
		for (AmsipCall call : mAmsipCalls) {
			call.mState = 3;
			release(call);
		}
		stopPlayer();
	}

	/** Reads the configuration again by restarting the layer; negative when the port failed. */
	public int changeConfig() {
		// Stop runs before start, so the previous registration and engine are shut down before the
		// settings are read again.
		StopAmsipLayer();
		StartAmsipLayer();
		return PortErr ? -1 : 0;
	}

	/**
	 * Calls target: a user at the account's server when signed in, else host[:port] directly.
	 */
	public int initiateOutgoingCall(String target) {
		if (mAmsipTask == null)
			return -1;
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
		// Signed in means mAccount is set; register sets it, and a failed registration event or
		// StopAmsipLayer clears it.
		boolean signedIn = mAccount != null;
		String to, from, route = null;
		if (signedIn) {
			// e.g. target 100 with server r:5070 gives sip:100@r:5070, routed via mRoute; without
			// sign-in, target host:5062 gives sip:host:5062.
			to = "sip:" + target + "@" + mServer;
			from = mAccount.getIdentity();
			route = mRoute;
		} else {
			to = "sip:" + target;
			from = "sip:" + p.getString("aver_user_name_directcall", getString(R.string.default_user_name));
		}
		int cid = mAmsipTask.amsessionstartwithvideo(to, from, "", route);
		// A nonpositive cid is returned as is, and no call object, screen or log row is created.
		if (cid <= 0) {
			Log.e("AmsipService", "call to " + to + " failed: " + cid);
			return cid;
		}
		AmsipCall call = new AmsipCall(mAmsipTask, cid, 0, false, to);
		mAmsipCalls.add(call);
		for (IAmsipServiceListener l : mListeners)
			l.onNewAmsipCallEvent(call);

		Intent intent = new Intent(this, AVerInCallActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("outgoing", 1);
		startActivity(intent);

		Date now = new Date();
		ContentValues values = new ContentValues();
		// The log row holds the signed-in account's row id, or -1 for a direct call, the dialed
		// target, the local date and time, and status 2; the provider's notification makes the
		// call log reload.
		values.put("CallAccountDB_ID", signedIn ? AVerAccountList.SiginAccountRowID : "-1");
		values.put("CallIP", target);
		values.put("CallDate", new SimpleDateFormat("yyyy/MM/dd").format(now));
		values.put("CallTime", new SimpleDateFormat("HH:mm").format(now));
		values.put("CallStatus", "2");
		getContentResolver().insert(AVerCallLogTable.CONTENT_URI, values);
		return cid;
	}

	private void onAmsipEvent(Message m) {
		// Message -1 carries no engine event, so it is forwarded as a new event with null and
		// returns before the release at the end.
		if (m.what == -1) {
			for (IAmsipServiceListener l : mListeners)
				l.onNewAmsipCallEvent(null);
			return;
		}
		long evt = (Long) m.obj;
		AmsipCall call = null;
		// arg1 is the cid; with no match call stays null, which update and end ignore.
		for (AmsipCall c : mAmsipCalls)
			if (c.cid == m.arg1)
				call = c;
		switch (m.what) {
		case AmsipTask.EXOSIP_REGISTRATION_SUCCESS:
		case AmsipTask.EXOSIP_REGISTRATION_FAILURE:
			int code = mAmsipTask.ameventgetstatuscode(evt);
			for (IAmsipServiceListener l : mListeners)
				l.onRegistrationEvent(mAmsipTask.ameventgetrid(evt), "sip:" + mServer, code, mAmsipTask.ameventgetreason(evt));
			// Failure also clears mRid and mAccount, so later calls dial directly; 401 or 403 maps
			// to password_error, 408 to nm_network_error, and anything else to sign_in_failed.
			if (m.what == AmsipTask.EXOSIP_REGISTRATION_SUCCESS) {
				postSignIn(0, null);
			} else {
				mRid = -1;
				mAccount = null;
				postSignIn(1, getString(code == 401 || code == 403 ? R.string.password_error
						: code == 408 ? R.string.nm_network_error : R.string.sign_in_failed));
			}
			break;
		case AmsipTask.EXOSIP_CALL_INVITE:
			call = new AmsipCall(mAmsipTask, m.arg1, m.arg2, true, uriOf(mAmsipTask.ameventgetrequestheader(evt, "From", 0)));
			call.tid = mAmsipTask.ameventgettid(evt);
			call.mState = 1;
			// Cleared for each new incoming call so that a cancel from an earlier call is not read
			// by the new popup.
			bCallInCancel = false;
			mAmsipCalls.add(call);
			// Answered at once with 180 and no video; the final answer comes later through
			// AmsipCall.answer, using the tid saved above.
			mAmsipTask.amsessionanswer(call.tid, call.did, 180, 0);
			mRingtone = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
			if (mRingtone != null)
				mRingtone.play();
			Intent intent = new Intent(this, PopupActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			for (IAmsipServiceListener l : mListeners)
				l.onNewAmsipCallEvent(call);
			break;
		case AmsipTask.EXOSIP_CALL_PROCEEDING:
			update(call, m.arg2, 0);
			break;
		case AmsipTask.EXOSIP_CALL_RINGING:
			// mPlayer stays set until stopPlayer, so repeated ringing events start only one
			// ringback.
			if (call != null && mPlayer == null) {
				mPlayer = MediaPlayer.create(this, R.raw.ringback);
				if (mPlayer != null) {
					mPlayer.setLooping(true);
					mPlayer.start();
				}
			}
			update(call, m.arg2, 1);
			break;
		case AmsipTask.EXOSIP_CALL_ANSWERED:
		case AmsipTask.EXOSIP_CALL_ACK:
			if (call != null) {
				// Both the answer event and the ACK come here, so if both arrive the later one
				// sets established_date.
				call.established_date = SystemClock.elapsedRealtime();
				stopPlayer();
				setAudioInCallMode();
			}
			update(call, m.arg2, 2);
			break;
		case AmsipTask.EXOSIP_CALL_NOANSWER:
		case AmsipTask.EXOSIP_CALL_REDIRECTED:
		case AmsipTask.EXOSIP_CALL_REQUESTFAILURE:
		case AmsipTask.EXOSIP_CALL_SERVERFAILURE:
		case AmsipTask.EXOSIP_CALL_GLOBALFAILURE:
			int status = mAmsipTask.ameventgetstatuscode(evt);
			// e.g. 486 or 600 gives far_site_isbusynow, 603 gives far_site_declined, a no-answer
			// event or 408 or 480 gives no_response, and anything else gives call_failed.
			end(call, getString(status == 486 || status == 600 ? R.string.far_site_isbusynow
					: status == 603 ? R.string.far_site_declined
					: m.what == AmsipTask.EXOSIP_CALL_NOANSWER || status == 408 || status == 480 ? R.string.no_response
					: R.string.call_failed));
			break;
		case AmsipTask.EXOSIP_CALL_CLOSED:
			end(call, getString(R.string.far_site_disconnected));
			break;
		case AmsipTask.EXOSIP_CALL_CANCELLED:
			// end gets no reason, so the in-call screen receives no message; PopupActivity reads
			// this flag instead.
			bCallInCancel = true;
			end(call, null);
			break;
		case AmsipTask.EXOSIP_CALL_RELEASED:
			// A call in state 3 stays listed until this event or earlyRelease removes it.
			if (call != null)
				release(call);
			break;
		}
		mAmsipTask.ameventrelease(evt);
	}

	private void update(AmsipCall call, int did, int state) {
		if (call == null)
			return;
		if (did > 0)
			call.did = did;
		call.mState = state;
		for (IAmsipServiceListener l : mListeners)
			l.onStatusAmsipCallEvent(call);
	}

	/**
	 * The far side ended the call: the screens get the status first, then the in-call screen the
	 * reason that opens the call-end screen. A call already ended here is left alone.
	 */
	private void end(AmsipCall call, String reason) {
		// The state check makes end run once per call: e.g. a closed event after a local stop,
		// with the call already in state 3, does nothing.
		if (call == null || call.mState >= 3)
			return;
		update(call, 0, 3);
		stopPlayer();
		setAudioNormalMode();
		AVerInCallActivity inCall = AVerInCallActivity.getActivity();
		if (reason != null && inCall != null)
			inCall.message.obtainMessage(0, reason).sendToTarget();
	}

	private void release(AmsipCall call) {
		mAmsipCalls.remove(call);
		for (IAmsipServiceListener l : mListeners)
			l.onRemoveAmsipCallEvent(call);
	}

	/** Drops the calls that ended here without waiting for the engine to release them. */
	public void earlyRelease() {
		stopPlayer();
		for (AmsipCall call : mAmsipCalls)
			if (call.mState >= 3)
				release(call);
		if (mAmsipCalls.isEmpty())
			setAudioNormalMode();
	}

	/** Last step of the call-end screen's worker thread. */
	public void releaseThread() {
		earlyRelease();
	}

	private void postSignIn(int result, String reason) {
		if (AVerAccountList.currentInstance != null)
			AVerAccountList.currentInstance.message.obtainMessage(0, result, 0, reason).sendToTarget();
	}

	/** "Bob" &lt;sip:100@host:5060&gt;;tag=1 gives sip:100@host:5060. */
	static String uriOf(String header) {
		// Without angle brackets, parameters after the first semicolon are cut off, e.g.
		// sip:100@host;tag=1 gives sip:100@host.
		if (header == null)
			return "";
		int lt = header.indexOf('<');
		if (lt >= 0)
			return header.substring(lt + 1, header.indexOf('>', lt));
		int semi = header.indexOf(';');
		return (semi < 0 ? header : header.substring(0, semi)).trim();
	}

	/**
	 * Synchronized because releaseThread reaches it through earlyRelease on the call-end screen's
	 * worker thread, while events call it on the main thread.
	 */
	public synchronized void stopPlayer() {
		if (mRingtone != null) {
			mRingtone.stop();
			mRingtone = null;
		}
		if (mPlayer != null) {
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
		}
	}

	private AudioManager audio() {
		return (AudioManager) getSystemService(Context.AUDIO_SERVICE);
	}

	public void setSpeakerModeOn() {
		audio().setSpeakerphoneOn(true);
	}

	public void setSpeakerModeOff() {
		audio().setSpeakerphoneOn(false);
	}

	public void setAudioInCallMode() {
		audio().setMode(AudioManager.MODE_IN_COMMUNICATION);
	}

	public void setAudioNormalMode() {
		audio().setMode(AudioManager.MODE_NORMAL);
	}

	public void toggleBluetoothSupport() {
		AudioManager am = audio();
		if (am.isBluetoothScoOn()) {
			am.setBluetoothScoOn(false);
			am.stopBluetoothSco();
		} else {
			am.startBluetoothSco();
			am.setBluetoothScoOn(true);
		}
	}

	public AmsipTask getAmsipTask() {
		return mAmsipTask;
	}

	/** Tells the new listener of every call that already exists, once each. */
	public void addListener(IAmsipServiceListener l) {
		mListeners.add(l);
		// A screen that binds mid-call still gets a new event for each existing call, and only the
		// new listener receives this replay.
		for (AmsipCall call : mAmsipCalls)
			l.onNewAmsipCallEvent(call);
	}

	public void removeListener(IAmsipServiceListener l) {
		mListeners.remove(l);
	}
}
