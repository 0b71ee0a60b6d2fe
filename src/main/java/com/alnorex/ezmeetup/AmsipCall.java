/*
 * Keeps the engine's cid, did and tid for one call along with its state and display data, and
 * forwards actions to the shared AmsipTask: answer uses tid and did, startvideo uses did, the rest
 * use cid. Only answer, stop and startvideo change fields here; mMuted and mOnHold are set by the
 * screens.
 */
package com.alnorex.ezmeetup;

import android.graphics.drawable.Drawable;

import com.beldanix.amsip.AmsipTask;

/**
 * One call of the engine. mState: 0 trying, 1 ringing, 2 established, 3 ended. The service
 * updates the state from engine events; the screens write the display fields and the mute and
 * hold flags.
 */
public class AmsipCall {
	int cid;
	int did;
	int tid;
	int mState = 0;
	boolean mIncomingCall;
	String mRemoteUri;
	String mDisplayName;
	Drawable mContactImage;
	boolean mMuted = false;
	boolean mOnHold = false;
	boolean mVideoStarted = false;
	/** SystemClock.elapsedRealtime() when the call was established. */
	long established_date;

	private final AmsipTask mAmsipTask;

	AmsipCall(AmsipTask amsipTask, int cid, int did, boolean incoming, String remoteUri) {
		mAmsipTask = amsipTask;
		this.cid = cid;
		this.did = did;
		mIncomingCall = incoming;
		mRemoteUri = remoteUri;
	}

	/**
	 * Answers an incoming call that still rings; negative for any other call. A refusal
	 * (3xx and above) ends the call.
	 */
	public int answer(int statusCode, int video) {
		// e.g. an incoming call in state 1 may be answered; an outgoing call, or one already
		// established or ended, gets -1 without reaching the engine.
		if (!mIncomingCall || mState >= 2)
			return -1;
		int i = mAmsipTask.amsessionanswer(tid, did, statusCode, video);
		// The state moves to 3 only when the engine accepted a refusing code; an accepted code
		// below 300 leaves the state to later engine events.
		if (i == 0 && statusCode >= 300)
			mState = 3;
		return i;
	}

	public int stop() {
		int i = mAmsipTask.amsessionstop(cid, 0, 0);
		if (i == 0)
			mState = 3;
		return i;
	}

	public void hold(String holdMusicPath) {
		mAmsipTask.amsessionhold(cid, holdMusicPath);
	}

	public void offhold() {
		mAmsipTask.amsessionoffhold(cid);
	}

	public void mute() {
		mAmsipTask.amsessionmute(cid);
	}

	public void unmute() {
		mAmsipTask.amsessionunmute(cid);
	}

	public boolean isMuted() {
		return mMuted;
	}

	public boolean isOnHold() {
		return mOnHold;
	}

	public boolean isIncomingCall() {
		return mIncomingCall;
	}

	public int startvideo() {
		int i = mAmsipTask.amsessionaddvideo(did);
		if (i == 0)
			mVideoStarted = true;
		return i;
	}
}
