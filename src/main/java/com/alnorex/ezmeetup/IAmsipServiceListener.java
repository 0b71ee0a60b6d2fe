/*
 * For each call the callbacks come in order: new, then status updates, then remove; registration
 * events carry the registration id, server URI, status code and reason.
 */
package com.alnorex.ezmeetup;

/**
 * Receives call and registration events from AmsipService. A call keeps one AmsipCall object
 * from its new event to its remove event; a new event with null is the periodic refresh tick.
 */
public interface IAmsipServiceListener {
	void onNewAmsipCallEvent(AmsipCall call);
	void onRemoveAmsipCallEvent(AmsipCall call);
	void onStatusAmsipCallEvent(AmsipCall call);
	void onRegistrationEvent(int rid, String remote_uri, int code, String reason);
}
