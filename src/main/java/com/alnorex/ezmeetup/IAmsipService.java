/*
 * Lets screens and receivers drive the calling service, obtained through AmsipService.getService,
 * without using the class directly: engine, calls, audio routing, listeners.
 */
package com.alnorex.ezmeetup;

import com.beldanix.amsip.AmsipTask;

/**
 * What the screens ask of the calling service.
 */
public interface IAmsipService {
	void StartAmsipLayer();
	void StopAmsipLayer();
	int initiateOutgoingCall(String target);
	void stopPlayer();
	void setSpeakerModeOn();
	void setSpeakerModeOff();
	void setAudioInCallMode();
	void setAudioNormalMode();
	void toggleBluetoothSupport();
	AmsipTask getAmsipTask();
	void addListener(IAmsipServiceListener l);
	void removeListener(IAmsipServiceListener l);
}
