/*
 * Presents the configuration preferences from XML, showing each of five preferences' stored value
 * as its summary and checking edits in onPreferenceChange. An accepted edit sets a flag, and from
 * then on onPause asks the running SIP service to reload its configuration, so changes apply once
 * the screen is left or covered. A custom action bar offers back, a pop-up toggle and an exit
 * button that stops the service and closes the page activity. checkIPHostName is a static test for
 * a dotted IPv4 address or a lowercase host name.
 */
package com.alnorex.ezmeetup;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solravan.meeting.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AVerConfigurationPreferenceActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener{
	PreferenceScreen mPS_main;
	/**
	 * Set to the newest instance in onCreate.
	 */
	static AVerConfigurationPreferenceActivity mConfigurationPreferenceActivity = null;
	Button QuitButton = null;
	RelativeLayout popuplayout = null;
	RelativeLayout actionbar_popuplayout = null;
	
	EditTextPreference mETP_sip_port;
	EditTextPreference mETP_user_name;
	ListPreference mLP_bandwidth_3g;
	ListPreference mLP_bandwidth_wifi;
	ListPreference mLP_transport_protocol;
	
	/**
	 * Set by any accepted change and never reset in this class, so every later onPause of this
	 * instance calls changeConfig again.
	 */
	Boolean bPerferenceChanged = false;
	
	String title;
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        
        addPreferencesFromResource(R.xml.aver_pref_config);
        
		// PreferenceActivity needs this layout to hold a ListView with id android:id/list for the
		// preferences to appear in.
		setContentView(R.layout.aver_configuration_preference);
		
        mPS_main = getPreferenceScreen();
        
        mConfigurationPreferenceActivity = this;
        
        // These keys must match the keys in aver_pref_config, and each cast must match the
        // preference type declared there.
        mLP_bandwidth_3g = (ListPreference) mPS_main.findPreference("aver_bandwidth_3g");
        
        mLP_bandwidth_wifi = (ListPreference) mPS_main.findPreference("aver_bandwidth_wifi");
        
        mLP_transport_protocol = (ListPreference) mPS_main.findPreference("aver_transport_protocol_directcall");
        
        mETP_sip_port = (EditTextPreference) mPS_main.findPreference("aver_sip_port_directcall");
        
        mETP_user_name = (EditTextPreference) mPS_main.findPreference("aver_user_name_directcall");
        
        
        
        // Routing all five preferences through onPreferenceChange is what keeps their summaries
        // current and sets the change flag.
        mLP_bandwidth_3g.setOnPreferenceChangeListener(this);
        
        mLP_bandwidth_wifi.setOnPreferenceChangeListener(this);
        
        mLP_transport_protocol.setOnPreferenceChangeListener(this);
        
        mETP_sip_port.setOnPreferenceChangeListener(this);
        
        mETP_user_name.setOnPreferenceChangeListener(this);

        // Shown as the summary when a key has no stored value.
        final String def = getString(R.string.aver_pref_default);
        
        // A ListPreference stores the entry value, so this summary shows that value rather than
        // its label.
        mLP_bandwidth_3g.setSummary(mPS_main.getSharedPreferences().getString("aver_bandwidth_3g", def));
        
        mLP_bandwidth_wifi.setSummary(mPS_main.getSharedPreferences().getString("aver_bandwidth_wifi", def));
        
        mETP_sip_port.setSummary(mPS_main.getSharedPreferences().getString("aver_sip_port_directcall", def));
        
        mLP_transport_protocol.setSummary(mPS_main.getSharedPreferences().getString("aver_transport_protocol_directcall", def));
        
        mETP_user_name.setSummary(mPS_main.getSharedPreferences().getString("aver_user_name_directcall", def));
        
      
        final ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        View mCustomView = LayoutInflater.from(this).inflate(R.layout.aver_actionbar_layout, null);
        TextView mTitleTextView = (TextView) mCustomView.findViewById(R.id.aver_actionbar_title);
        actionbar_popuplayout = (RelativeLayout)mCustomView.findViewById(R.id.actionbar_popuplayout);
        QuitButton=(Button) findViewById( R.id.Quitbuttin);
        popuplayout=(RelativeLayout)  findViewById(R.id.popuplayout); 
        mTitleTextView.setText(getResources().getString(R.string.aver_title_config));
        ImageButton btnBack = (ImageButton) mCustomView.findViewById(R.id.aver_actionbar_back);
        ImageButton btnOther = (ImageButton) mCustomView.findViewById(R.id.aver_actionbar_other);
        btnBack.setOnClickListener(actionbarBackListener);
        btnOther.setOnClickListener(actionbarOtherListener);
        QuitButton.setOnClickListener(QuitListener);
        // The pop-up layout is only tappable while visible, so tapping it hides it again.
        popuplayout.setOnClickListener(actionbarOtherListener);
        actionBar.setCustomView(mCustomView);
		actionBar.setDisplayShowCustomEnabled(true);

    }
	
	View.OnClickListener actionbarBackListener = new View.OnClickListener() {
	    public void onClick(View v) {   	
	    	AVerConfigurationPreferenceActivity.this.finish();
	    }
	};
	View.OnClickListener actionbarOtherListener = new View.OnClickListener() {
	    
	     public void onClick(View v) {
		     // popuplayout alone decides the state, and the action bar part always follows it.
		     if(popuplayout.getVisibility()==View.GONE){
		    	 popuplayout.setVisibility(View.VISIBLE);
		    	 actionbar_popuplayout.setVisibility(View.VISIBLE);
		     }else{
		    	 popuplayout.setVisibility(View.GONE);
		    	 actionbar_popuplayout.setVisibility(View.GONE);
		     }
	}
	};
	View.OnClickListener QuitListener = new View.OnClickListener() {
	    public void onClick(View v) {   	
	    	Intent intent = new Intent(Intent.ACTION_MAIN); 
	    	intent.setClass(getApplicationContext(), AmsipService.class);
	    	stopService(intent);	    	
	    	AVerConfigurationPreferenceActivity.this.finish();
	    	PageActivity.getPageActivity().finish();
	    }
	};

    @Override
    public void onResume() 
    {
	super.onResume();

	// Reapplied on every resume, so the list background stays white after returning to the screen.
	getListView().setBackgroundColor(getResources().getColor(R.color.white));
    }  
    
    public static boolean checkIPHostName(String argIPHostName)
    {
    	
      Pattern IpPattern = Pattern.compile("^(([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])\\.){3}([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])$");
      
      Pattern HostPattern = Pattern.compile("^([a-z0-9]+(-+[a-z0-9]+)*\\.)*[a-z0-9]+(-+[a-z0-9]+)*(\\.[a-z0-9]{2,7})+$");
      
      Matcher matcherIp = IpPattern.matcher(argIPHostName);
      Matcher matcherHost = HostPattern.matcher(argIPHostName);
      
      return (matcherIp.matches() || matcherHost.matches());
      
    }
	    
	@Override
    public void onPause() 
	{
		// changeConfig runs before super.onPause, and its result is only logged.
		if (bPerferenceChanged)
		{
			int lChangeResult = AmsipService.getService().changeConfig();
			Log.d("Peter", "[AVerConfigurationPreferenceActivity]: onPause("+lChangeResult+")");
		}

		super.onPause();
		
	}
	
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue)
	{
		boolean lParseSettingValue = true;
		String argValue = newValue.toString();

		AmsipService.getService();
		if (preference.getKey().equals("aver_user_name_directcall"))
		{
			// Only the user name is checked: letters and digits only, with the empty string
			// allowed by the star. For example, "john_1" is rejected. Every other key is accepted
			// as given.
			lParseSettingValue = argValue.matches("^[a-zA-Z0-9]*$");
		}

		if ( lParseSettingValue )
		{
			// The cast holds because list and text preferences pass their new value as a String.
			preference.setSummary((CharSequence) newValue);
		
			bPerferenceChanged = true;
		}
		else
		{
			Toast.makeText(this ,"Format error", Toast.LENGTH_SHORT).show();
		}
		
		// Returning false makes the preference framework keep the old stored value.
		return lParseSettingValue;
	}
}
