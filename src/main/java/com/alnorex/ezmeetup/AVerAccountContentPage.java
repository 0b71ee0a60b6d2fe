/*
 * Finishes this activity through a hierarchy listener that is set on the content frame before the
 * form fragment is added into that same frame, with the intent's extras as its arguments.
 */
package com.alnorex.ezmeetup;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Phone screen of the account form. The intent's extras (EDIT, ROWID, IP, CallLogRowID) become
 * the form's arguments; the form removes itself on Save or Cancel and the page closes with it.
 */
public class AVerAccountContentPage extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The listener reacts to the removal of any direct child of the content frame, so whenever
		// the form's view leaves the frame, the activity closes.
		ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
		content.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
			public void onChildViewAdded(View parent, View child) {
			}

			public void onChildViewRemoved(View parent, View child) {
				finish();
			}
		});
		// After recreation the fragment manager restores the form by itself, so adding it again
		// would put a second form in the frame.
		if (savedInstanceState == null) {
			AVerAccountContentFragment form = new AVerAccountContentFragment();
			form.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, form).commit();
		}
	}
}
