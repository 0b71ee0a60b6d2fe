/*
 * Queries the phone lookup filter URI with the number, takes the first match's id and display
 * name, and opens that contact's photo stream by id. The returned ContactInfo always carries a
 * drawable.
 */
package com.alnorex.ezmeetup;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;

import com.beldanix.amsip.ContactInfo;
import com.solravan.meeting.R;

import java.io.InputStream;

/**
 * Looks a number up in the contacts: its display name and photo, or no name and the default
 * avatar when there is no such contact.
 */
public class ContactAccessor {
	private static final ContactAccessor sInstance = new ContactAccessor();

	public static ContactAccessor getInstance() {
		return sInstance;
	}

	public ContactInfo loadContactFromNumber(ContentResolver cr, Resources res, String number) {
		String name = null;
		Drawable image = null;
		// A null number skips the query; a null cursor is handled the same way, leaving the name
		// null.
		Cursor c = number == null ? null : cr.query(
				Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
				new String[] { ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);
		if (c != null) {
			if (c.moveToFirst()) {
				// When several contacts share the number, only the first row is used: column 1 is
				// the display name and column 0 the id used for the photo.
				name = c.getString(1);
				InputStream photo = ContactsContract.Contacts.openContactPhotoInputStream(cr,
						ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, c.getLong(0)));
				if (photo != null)
					image = Drawable.createFromStream(photo, null);
			}
			c.close();
		}
		// The avatar resource is used when there is no match, no photo stream, or the stream gives
		// no drawable.
		return new ContactInfo(name, image != null ? image : res.getDrawable(R.drawable.avatar));
	}
}
