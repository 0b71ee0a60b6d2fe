/*
 * Handles headset plug broadcasts: a state extra of 1 turns the speakerphone off, any other value
 * turns it on, and then the library's audio input and output are flagged to restart.
 */
package com.alnorex.ezmeetup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.beldanix.amsip.AudioInput;
import com.beldanix.amsip.AudioOutput;

/**
 * During a video call: a plugged headset takes the sound off the speaker, unplugging it puts the
 * sound back on the speaker.
 */
public class HeadsetPlugReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		IAmsipService _service = AmsipService.getService();
		// Broadcasts without the state extra, or with no service running, change nothing.
		if (_service == null || !intent.hasExtra("state"))
			return;
		if (intent.getIntExtra("state", 0) == 1)
			_service.setSpeakerModeOff();
		else
			_service.setSpeakerModeOn();
		AudioInput.restart = true;
		AudioOutput.restart = true;
	}
}
