/*
 * Stand-in for the third-party "android-support-v4-preferencefragment" library, which no
 * registry serves: a support-library Fragment that shows a preference screen in the ListView
 * @android:id/list of its view. Only the members the app's two subclasses use.
 */
package android.support.v4.preference;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * Shows preferences in a plain ListView: a screen added before onActivityCreated is bound there
 * once, later additions are never rebound, and no lifecycle events or activity results reach the
 * PreferenceManager.
 */
public abstract class PreferenceFragment extends Fragment {
	private static final int FIRST_REQUEST_CODE = 100;
	private PreferenceManager mPreferenceManager;
	private PreferenceScreen mPreferenceScreen;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPreferenceManager = new PreferenceManager(getActivity(), FIRST_REQUEST_CODE);
	}

	/** Subclasses that inflate their own layout give it a ListView @android:id/list. */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ListView list = new ListView(getActivity());
		list.setId(android.R.id.list);
		return list;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (mPreferenceScreen != null)
			mPreferenceScreen.bind(getListView());
	}

	public void addPreferencesFromResource(int preferencesResId) {
		mPreferenceScreen = mPreferenceManager.inflateFromResource(getActivity(), preferencesResId, mPreferenceScreen);
	}

	public PreferenceScreen getPreferenceScreen() {
		return mPreferenceScreen;
	}

	public ListView getListView() {
		return (ListView) getView().findViewById(android.R.id.list);
	}
}
