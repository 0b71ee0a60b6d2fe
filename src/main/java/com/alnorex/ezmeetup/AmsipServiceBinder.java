/*
 * Holds the running AmsipService so a client bound in the same process can call it directly
 * through getService.
 */
package com.alnorex.ezmeetup;

import android.os.Binder;

/**
 * Local binder handed to clients of AmsipService.
 */
public class AmsipServiceBinder extends Binder {
	private final AmsipService mService;

	AmsipServiceBinder(AmsipService service) {
		mService = service;
	}

	public AmsipService getService() {
		return mService;
	}
}
