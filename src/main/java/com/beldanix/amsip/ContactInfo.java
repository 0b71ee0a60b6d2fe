/*
 * An immutable pair of a contact's display name and picture, set once by the constructor; both
 * getters return exactly what was passed, including null.
 */
package com.beldanix.amsip;

import android.graphics.drawable.Drawable;

/**
 * A contact's display name (null when not found) and picture.
 */
public class ContactInfo {
	private final String mDisplayName;
	private final Drawable mContactImage;

	public ContactInfo(String displayName, Drawable contactImage) {
		mDisplayName = displayName;
		mContactImage = contactImage;
	}

	public String getDisplayName() {
		return mDisplayName;
	}

	public Drawable getContactImage() {
		return mContactImage;
	}
}
