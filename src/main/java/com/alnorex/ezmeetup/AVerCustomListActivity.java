/*
 * Shows a single-choice list of options for one call setting and saves the tapped option straight
 * into the default shared preferences. The "target" intent extra picks a TargetPage, and the
 * TargetPage fixes the title, the option array, the preference key and the fallback value.
 * onCreate reads the stored value to find which row to check, builds a custom action bar, then
 * fills the list. The click handler maps the row position back into the same option array and
 * commits it at once.
 */
package com.alnorex.ezmeetup;

import android.app.ActionBar;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.solravan.meeting.R;

import java.util.ArrayList;
import java.util.Arrays;

public class AVerCustomListActivity extends Activity {
	
	/**
	 * Constant names must match the "target" extra exactly, because onCreate turns the extra into
	 * a constant with valueOf.
	 */
	enum TargetPage
	{
		videoCodec,
		audioCodec,
		bandwidth3G,
		bandwidthWifi,
		transportProtocol
	}
	
	/**
	 * Row of the stored value within options, or -1 when the stored string is not one of the
	 * options.
	 */
	int selectedIndex;
	String title;
	/**
	 * Only the bandwidth and protocol pages set this; the codec pages fall back to an empty
	 * string, so an unset codec gives index -1.
	 */
	String defaultPrefValue;
	TargetPage targetPage;
	SharedPreferences mConfiguration;
	
	/**
	 * Row order on screen is the array order, and the click handler indexes these same arrays by
	 * position, so they must stay in step with options.
	 */
	String[] arrVideoCodec = { "H264", "H263" };
	String[] arrAudioCodec = { "G722", "PCMU", "PCMA" }; 
	/**
	 * Shared by both bandwidth pages, which differ only in preference key and default.
	 */
	String[] arrBandwidth = { "64Kbps", "128Kbps", "256Kbps", "512Kbps"};
	String[] arrTranspostProtocol = { "TCP", "UDP" };
	
	ArrayList options;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.aver_custom_list_activity);
		
		// With readAgain false, the XML defaults are applied only if they have never been applied,
		// so values the user already chose are kept.
		PreferenceManager.setDefaultValues(getApplicationContext(), R.xml.aver_pref_config, false);
		mConfiguration = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		String target = getIntent().getStringExtra("target");
		Toast.makeText(this, target, Toast.LENGTH_SHORT).show();
		
		// valueOf throws IllegalArgumentException for an unknown name and NullPointerException
		// when the extra is missing.
		targetPage = TargetPage.valueOf(target);
		
		// * get the newest preference by switch of target
		switch (targetPage) {
		case videoCodec:
			title = "Video codec";
			options = new ArrayList(Arrays.asList(arrVideoCodec));
			selectedIndex = options.indexOf(mConfiguration.getString("aver_videocodec", ""));
			break;
		case audioCodec:
			title = "Audio codec";
			options = new ArrayList(Arrays.asList(arrAudioCodec));
			selectedIndex = options.indexOf(mConfiguration.getString("aver_audiocodec", ""));
			break;
		case bandwidth3G:
			title = getResources().getString(R.string.aver_config_bandwidth_3g_title);
			defaultPrefValue = getResources().getString(R.string.default_3g_call_quality);
			options = new ArrayList(Arrays.asList(arrBandwidth));
			// Example: a stored "256Kbps" gives indexOf 2; a value outside arrBandwidth gives -1.
			String selectedValue = mConfiguration.getString("aver_bandwidth_3g", defaultPrefValue);
			selectedIndex = options.indexOf(selectedValue);
			break;
		case bandwidthWifi:
			title = getResources().getString(R.string.aver_config_bandwidth_wifi_title);
			defaultPrefValue = getResources().getString(R.string.default_wifi_call_quality);
			options = new ArrayList(Arrays.asList(arrBandwidth));
			selectedIndex = options.indexOf(mConfiguration.getString("aver_bandwidth_wifi", defaultPrefValue));
			break;
		case transportProtocol:
			title = getResources().getString(R.string.aver_config_transport_protocol_ip_directcall);
			defaultPrefValue = getResources().getString(R.string.default_network_settings_protocol);
			options = new ArrayList(Arrays.asList(arrTranspostProtocol));
			selectedIndex = options.indexOf(mConfiguration.getString("aver_transport_protocol_directcall", defaultPrefValue));
			break;

		default:
			break;
		}
		
		// start to create action bar
	    ActionBar actionBar = getActionBar();
		// The home icon and title are hidden so that only the inflated custom view shows.
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(false);
		View mCustomView = LayoutInflater.from(this).inflate(R.layout.aver_actionbar_layout, null);
		TextView mTitleTextView = (TextView)mCustomView.findViewById(R.id.aver_actionbar_title);
		mTitleTextView.setText(title);
		ImageButton btnBack = (ImageButton)mCustomView.findViewById(R.id.aver_actionbar_back);
		btnBack.setOnClickListener(actionbarBackListener);
		actionBar.setCustomView(mCustomView);
		actionBar.setDisplayShowCustomEnabled(true);
		
		// start to build option list
		final ListView listView = (ListView) findViewById(R.id.list); 
		ArrayAdapter arrayAdapter = new ArrayAdapter(getApplicationContext(), android.R.layout.simple_list_item_single_choice, options);
		listView.setAdapter(arrayAdapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {  
		    @Override  
		    public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) { 
		    	// ArrayAdapter uses the position as the item id, so a tap on the third row shows
		    	// "2,2".
		    	Toast.makeText(AVerCustomListActivity.this, (new StringBuilder()).append(position).append(",").append(id).toString() , Toast.LENGTH_SHORT).show();
		    	
		    	// save to preference with two value - "target name" and "selected value"
		    	String prefName = "";
		    	String prefValue = "";
		    	// The clicked row position is used directly as the index into the array for
		    	// this page.
		    	switch (targetPage) {
		    	case videoCodec:
		    		prefName = "aver_videocodec";
		    		prefValue = arrVideoCodec[position];
		    		break;
		    	case audioCodec:
		    		prefName = "aver_audiocodec";
		    		prefValue = arrAudioCodec[position];
		    		break;
		    	case bandwidth3G:
		    		prefName = "aver_bandwidth_3g";
		    		prefValue = arrBandwidth[position];
		    		break;
		    	case bandwidthWifi:
		    		prefName = "aver_bandwidth_wifi";
		    		prefValue = arrBandwidth[position];
		    		break;
		    	case transportProtocol:
		    		prefName = "aver_transport_protocol_directcall";
		    		prefValue = arrTranspostProtocol[position];
		    		break;
	
				default:
					break;
				}
		    	
		    	SharedPreferences.Editor lEditor = mConfiguration.edit();
				lEditor.putString(prefName, prefValue);
		    	// commit writes synchronously, so the value is stored before the handler returns.
		    	lEditor.commit();
		    }  
		});
		
		// Runs after the adapter is set, so the stored choice is marked and scrolled into view.
		listView.setItemChecked(selectedIndex, true);
		listView.setSelection(selectedIndex);
	}
	
	/**
	 * Leaving needs no save, because every choice was already committed on click.
	 */
	View.OnClickListener actionbarBackListener = new View.OnClickListener() {
		public void onClick(View paramView) {
			finish();
		}
		
	};
}
