/*
 * Shows the settings as a list built from the settingListItems string array. Position 0 opens the
 * configuration screen and any other position opens About. When the inflated layout contains a
 * content_fragment container, the choice replaces the fragment there; otherwise a separate
 * activity is started with an explicit intent.
 */
package com.alnorex.ezmeetup;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.solravan.meeting.R;

public class AVerSettingListFragment extends Fragment {
	private View rootView;
	private ListView mainList;
	String[] settingListItems ;
	boolean isTablet =false;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.aver_setting_list, container, false);
		
		settingListItems = getResources().getStringArray(R.array.settingListItems);
		
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_list_item_1, settingListItems);
		
		mainList = (ListView) rootView.findViewById(R.id.SettingListView);
		mainList.setAdapter(adapter);
		mainList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			 public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent callIntent = new Intent();
				
				// isTablet is read at click time, so setting it after the listener is registered
				// still takes effect.
				if(position == 0){
					if(isTablet){
						Fragment newFragment = new AVerConfigurationPreferenceFragment(); 
						getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_fragment, newFragment).commit();
					}else{
						callIntent.setClass(getActivity(), AVerConfigurationPreferenceActivity.class);
						startActivity(callIntent);
					}
				} else {
					if(isTablet){
						Fragment newFragment = new AVerAboutFragment(); 
						getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_fragment, newFragment).commit();
					}else{
						callIntent.setClass(getActivity(), AVerAboutActivity.class);
						startActivity(callIntent);
					}
				} 

			}
		});
		
		// Whether this layout has a content_fragment view decides between in-place fragments and
		// separate activities.
		View isTabletFragmentContainer = rootView.findViewById(R.id.content_fragment);
		if (isTabletFragmentContainer != null) {
			isTablet=true;
		}
		return rootView;
	}

}
