/*
 * Inflates the about layout and writes a fixed product prefix plus the installed package's version
 * name into its version label; the version is read from the package manager each time the view is
 * created.
 */
package com.alnorex.ezmeetup;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solravan.meeting.R;

/**
 * About pane of the settings list on large screens: the name and version that
 * AVerAboutActivity shows on phones.
 */
public class AVerAboutFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.aver_about_activity_layout, container, false);
		// Stays empty when the package lookup fails, so the label then shows only the prefix.
		String version = "";
		try {
			version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		((TextView) view.findViewById(R.id.labelViewVersionNumber)).setText("TRIUMPH Meeting " + version);
		return view;
	}
}
