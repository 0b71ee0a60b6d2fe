/*
 * Runs the SIP account settings screen: it loads the account preferences, shows each stored value
 * as that preference's summary, and checks edits before they are saved. The server fields and the
 * user name are checked by format. If auto sign-in is on when a setting is edited, the re-login
 * dialog opens; its Cancel writes the old value back. That old value comes from savedKey and
 * savedValue, which the change listener fills just before. runmyDialog shows a blocking sign-in
 * progress dialog, and the myMessage handler closes it when arg1 reports success (0) or failure
 * (1). onCreate stores the newest instance in the static AccountPreferenceFragment so other code
 * can reach it.
 */
package com.alnorex.ezmeetup;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.support.v4.preference.PreferenceFragment;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.widget.Toast;

import com.solravan.meeting.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Settings screen for the SIP account. Each preference summary mirrors its stored value, the
 * password masked, while the screen is resumed. Sign-in progress and results arrive through the myMessage handler.
 */
public class AVerAccountPreferenceFragment extends  PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener{
	
	/**
	 * Root screen; every findPreference lookup and every summary read in onCreate goes through it
	 * and its SharedPreferences.
	 */
	PreferenceScreen mPS_main;	
	EditTextPreference mETP_account_name;
	ListPreference mLP_transport_protocol;
	EditTextPreference mETP_sip_port;
	EditTextPreference mETP_username;
	EditTextPreference mETP_password;
	EditTextPreference mETP_sip_address;
	EditTextPreference mETP_register_server;
	EditTextPreference mETP_proxy_server;
	SwitchPreference mCBP_auto_signin;
	private SharedPreferences mConfiguration;
	
	/**
	 * Static, so it outlives any one fragment instance; only the arg1 0 branch of myMessage reads
	 * and sets it, so the login-success dialog appears once per process.
	 */
	static Boolean bLoginSuccessed = false ;
	/**
	 * Set in onCreate to the most recently created instance.
	 */
	static AVerAccountPreferenceFragment AccountPreferenceFragment = null;
	/**
	 * Built with Handler's no-argument constructor, so it delivers messages on the Looper of the
	 * thread that creates the fragment.
	 */
	public  myMessage message = new myMessage();
	private ProgressDialog myDialog=null;
	
	SharedPreferences.Editor lEditor = null;
	/**
	 * savedValue and savedKey hold the value and key from before the most recent validated edit;
	 * only the re-login dialog's Cancel button reads them.
	 */
	String savedValue = null;
	String savedKey = null;
	
	/**
	 * Constant names match the preference keys exactly, because onSharedPreferenceChanged maps a
	 * key to its constant with valueOf.
	 */
	enum PreferenceName {
		aver_account_name,
		aver_transport_protocol,
		aver_sip_port,
		aver_username,
		aver_password,
		aver_sip_address,
		aver_register_server,
		aver_proxy_server,
		aver_auto_signin,
		aver_call,
		aver_pref_server_id,
	};

	@Override
  public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // The XML must be loaded before the findPreference calls below, and each cast must match the
      // element type in that XML.
      addPreferencesFromResource(R.xml.aver_pref_account);
      
      mPS_main = getPreferenceScreen();
      
      AccountPreferenceFragment = this;    
      mETP_account_name = (EditTextPreference) mPS_main.findPreference("aver_account_name");
      mLP_transport_protocol = (ListPreference) mPS_main.findPreference("aver_transport_protocol");
      mETP_sip_port = (EditTextPreference) mPS_main.findPreference("aver_sip_port");
      mETP_username = (EditTextPreference) mPS_main.findPreference("aver_username");
      mETP_password = (EditTextPreference) mPS_main.findPreference("aver_password");
      mETP_sip_address = (EditTextPreference) mPS_main.findPreference("aver_sip_address");
      mETP_register_server = (EditTextPreference) mPS_main.findPreference("aver_register_server");
      mETP_proxy_server = (EditTextPreference) mPS_main.findPreference("aver_proxy_server");
      mCBP_auto_signin =(SwitchPreference) mPS_main.findPreference("aver_auto_signin");

  		// A summary shows the stored text, or the default string if the key has never been saved.
  		String defaultValue = getString(R.string.aver_pref_default);
    	mETP_account_name.setSummary(mPS_main.getSharedPreferences().getString("aver_account_name", defaultValue));
    	mLP_transport_protocol.setSummary(mPS_main.getSharedPreferences().getString("aver_transport_protocol", defaultValue));
    	mETP_sip_port.setSummary(mPS_main.getSharedPreferences().getString("aver_sip_port", defaultValue));
    	mETP_username.setSummary(mPS_main.getSharedPreferences().getString("aver_username", defaultValue));
    	// A stored password shows as one "*" a character.
    	String password = mPS_main.getSharedPreferences().getString("aver_password", null);
    	mETP_password.setSummary(password == null ? defaultValue : password.replaceAll(".", "*"));
    	mETP_sip_address.setSummary(mPS_main.getSharedPreferences().getString("aver_sip_address", defaultValue));
    	mETP_register_server.setSummary(mPS_main.getSharedPreferences().getString("aver_register_server", defaultValue));
    	mETP_proxy_server.setSummary(mPS_main.getSharedPreferences().getString("aver_proxy_server", defaultValue));    	
    	mCBP_auto_signin.setSummary(mPS_main.getSharedPreferences().getBoolean("aver_auto_signin",false) ? R.string.aver_pref_auto_signin_on : R.string.aver_pref_auto_signin_off);
    	// Every setting but the switch goes through the validating listener.
    	for (int i = 0; i < mPS_main.getPreferenceCount(); i++)
    		if (mPS_main.getPreference(i) != mCBP_auto_signin)
    			mPS_main.getPreference(i).setOnPreferenceChangeListener(preferenceChangeListener);
    	
    	// With readAgain set to false, the defaults from aver_pref_config are applied only if they
    	// have not been applied before. mConfiguration is the store that the Cancel path writes
    	// to.
    	PreferenceManager.setDefaultValues(getActivity().getApplicationContext(), R.xml.aver_pref_config, false);
    	mConfiguration = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
  }
    
  	@Override
	public void onResume() {
  		super.onResume(); 
  		// Paints the preference list white each time the screen resumes.
  		getListView().setBackgroundColor(getResources().getColor(R.color.white));  		
  		// Paired with the unregister in onPause, so summaries track changes only while the screen
  		// is visible; onCreate covers values saved before then.
  		mPS_main.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	 }
	@Override
  	public void onPause() {
  		super.onPause(); 
  		mPS_main.getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
  	 }
  	 
 	private Preference.OnPreferenceChangeListener  preferenceChangeListener = new Preference.OnPreferenceChangeListener () {
 	    // Returning false rejects the edit and leaves the stored value as it was.
 	    public boolean onPreferenceChange(Preference preference, Object newValue) {
 	    	boolean isPass = true;
 	    	String editValue = newValue.toString();
 	    	
	    	// The listener runs before the new value is saved, so this read still returns the old
	    	// value, or "--" if none was stored.
	    	savedValue = preference.getSharedPreferences().getString(preference.getKey(), "--");
	    	savedKey = preference.getKey();
	    	
 	    	// The dialog opens without blocking; this method carries on and returns its check
 	    	// result at once. A valid value is saved before the user chooses, which is why Cancel
 	    	// has to write savedValue back.
 	    	if ( mCBP_auto_signin.isChecked() && !preference.getKey().equals("aver_auto_signin") ) {
 	    		ShowReLoginDialogAnd2Button();
 			}
 	    	
			if(preference.getKey().equals("aver_register_server")||preference.getKey().equals("aver_proxy_server"))
			{
				// an empty register server is allowed
				if(preference.getKey().equals("aver_register_server") && editValue.isEmpty()){
					isPass = true;
				}
				else{
					isPass = checkIPHostName(editValue);
			    	if(isPass == false)
			    	{
			    		Toast.makeText(getActivity(), "Format error", Toast.LENGTH_SHORT).show(); 
 	    			}
				}
			}			 	    	

			if(preference.getKey().equals("aver_username"))
			{
				 // Letters and digits only. The * lets an empty name through, and "bob_1" is
				 // rejected because of the underscore.
				 Pattern p = Pattern.compile("^[a-zA-Z0-9]*$");
				 isPass = p.matcher(editValue).matches();
				 if(isPass == false)
				 {
					 Toast.makeText(getActivity(), "Format error", Toast.LENGTH_SHORT).show(); 
				 }				
			}

 	        return isPass;
 	    } 
 	};

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Keys with no matching constant throw here. aver_call falls through to default and
		// updates nothing.
		PreferenceName prefName = PreferenceName.valueOf(key);
		String defaultValue = getString(R.string.aver_pref_default);
		switch (prefName) {
		case aver_account_name:
			mETP_account_name.setSummary(sharedPreferences.getString(key, defaultValue));
			break;			
		case aver_transport_protocol:
	    	// These two cases read from mPS_main's SharedPreferences rather than the
	    	// sharedPreferences parameter.
	    	mLP_transport_protocol.setSummary(mPS_main.getSharedPreferences().getString(key, defaultValue));
			break;
		case aver_sip_port:
	    	mETP_sip_port.setSummary(mPS_main.getSharedPreferences().getString(key, defaultValue));		        			
			break;
		case aver_username:
			mETP_username.setSummary(sharedPreferences.getString(key, defaultValue));			        			
			break;
		case aver_password:
			// Masks the value with one "*" per character, for example "abc" becomes "***". If the
			// key is missing, the default string is masked too.
			mETP_password.setSummary(sharedPreferences.getString(key, defaultValue).replaceAll(".", "*"));		        			
			break;
		case aver_sip_address:
			mETP_sip_address.setSummary(sharedPreferences.getString(key, defaultValue));		        			
			break;
		case aver_register_server:
			mETP_register_server.setSummary(sharedPreferences.getString(key, defaultValue));		        			
			break;
		case aver_proxy_server:
			mETP_proxy_server.setSummary(sharedPreferences.getString(key, defaultValue));		        			
			break;
		case aver_auto_signin:
			mCBP_auto_signin.setSummary(sharedPreferences.getBoolean(key, false) ? R.string.aver_pref_auto_signin_on : R.string.aver_pref_auto_signin_off);
			break;
		case aver_pref_server_id:
			mETP_proxy_server.setSummary(sharedPreferences.getString(key, defaultValue));		        			
			break;
		default:
			break;
		}
	}
  	/**
  	 * Shows an indeterminate progress dialog that can be closed only by its Cancel button, the
  	 * back key, or myMessage. Both user exits also switch auto sign-in off. myMessage checks
  	 * myDialog for null, so it acts only after this method has run once.
  	 */
  	public void runmyDialog(){
		myDialog = new ProgressDialog(getActivity());
		myDialog.setTitle(R.string.aver_please_wait);
		myDialog.setMessage(getString(R.string.aver_signing_in));
		
		myDialog.setIndeterminate(true);
		// Because the dialog is not cancelable, back no longer closes it, and the key listener
		// below handles back itself. Returning true consumes the key.
		myDialog.setCancelable(false);
		/*
		 * cancel
		 */
		myDialog.setButton("Cancel", new CancelButtonListener());
		
		myDialog.show();
		
  		myDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
  			@Override
  			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
  		    
  				if (keyCode == KeyEvent.KEYCODE_BACK) {
  					Log.d("cancel","!!!!!");
  					mCBP_auto_signin.setSummary(R.string.aver_pref_auto_signin_off);
  					mCBP_auto_signin.setChecked(false);
  					myDialog.dismiss();
  					return true;
  				}
  				return false;
  			}
  		});  		
  	}
  	/**
  	 * Success dialog: OK places an outgoing call through AmsipService to the SIP address text, or
  	 * shows a toast if that text is null.
  	 */
  	private void ShowAlertDialogAnd2Button()
	 {	
		ContextThemeWrapper ctw = new ContextThemeWrapper( getActivity(), R.style.AVerCustomTheme );				

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ctw)
		.setMessage(R.string.aver_login_success)
		.setPositiveButton(R.string.aver_ok,new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialoginterface, int i) {
			IAmsipService _service = AmsipService.getService();
			// perform action when OK button is pressed
			if(mETP_sip_address.getText() != null)
				_service.initiateOutgoingCall(mETP_sip_address.getText().toString());
			else
				Toast.makeText(getActivity(), "SIP ID is empty", Toast.LENGTH_SHORT).show(); 
			}
		})
		.setNegativeButton(R.string.aver_cancel, new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialoginterface, int i) {
			}
		});			
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
	/**
	 * Asks how to handle an edit made while auto sign-in is on. OK keeps the edit and switches
	 * auto sign-in off; Cancel restores the value captured by the change listener.
	 */
	private void ShowReLoginDialogAnd2Button()
	 {	
		ContextThemeWrapper ctw = new ContextThemeWrapper( getActivity(), R.style.AVerCustomTheme );				

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ctw)
		.setMessage(R.string.aver_siginout_change)
		.setPositiveButton(R.string.aver_ok,new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialoginterface, int i) {
				mCBP_auto_signin.setSummary(R.string.aver_pref_auto_signin_off);
				mCBP_auto_signin.setChecked(false);
			}
		})

		.setNegativeButton(R.string.aver_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialoginterface, int i) {
			// perform action when Cancel button is pressed: restore the old value
				SharedPreferences.Editor lEditor = mConfiguration.edit();
		    	lEditor.putString(savedKey, savedValue);
		    	lEditor.commit();
		    	// The password is skipped here so its summary is never set to the unmasked text.
		    	if (!savedKey.equals("aver_password"))
		    		mPS_main.findPreference(savedKey).setSummary(savedValue);
		    	// Updates the preference's own state as well: transport protocol is a
		    	// ListPreference and every other listened key is an EditTextPreference, so the
		    	// cast follows the key.
		    	if (!savedKey.equals("aver_transport_protocol"))
		    		((EditTextPreference)mPS_main.findPreference(savedKey)).setText(savedValue);
		    	else
		    		((ListPreference)mPS_main.findPreference(savedKey)).setValue(savedValue);
			}
		});			
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}	
  	
    /**
     * Shows the failure reason that myMessage passes in from msg.obj, with a single OK button that
     * only closes the dialog.
     */
    private void ShowAlertDialog(String reason)
   	{
   		ContextThemeWrapper ctw = new ContextThemeWrapper( getActivity(), R.style.AVerCustomTheme );
   		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ctw)
   		.setMessage(reason)
   		.setPositiveButton(R.string.aver_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialoginterface, int i) {
				}
			});
   		AlertDialog alertDialog = alertDialogBuilder.create();
   		alertDialog.show();	

   	}
    /**
     * Public, so other code can raise it; OK only closes the dialog.
     */
    public void ShowNoNetworkAlertDialog()
    {
      	ContextThemeWrapper ctw = new ContextThemeWrapper( getActivity(), R.style.AVerCustomTheme );
	    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ctw)
	    .setMessage(R.string.aver_no_network)
	    .setPositiveButton(R.string.aver_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialoginterface, int i) {
				}
			});
	    AlertDialog alertDialog = alertDialogBuilder.create();
	    alertDialog.show();			
	    
    } 	
    /**
     * Public single-button notice; OK only closes the dialog.
     */
    public void ShowNoCompleteAlertDialog()
    {
      	ContextThemeWrapper ctw = new ContextThemeWrapper( getActivity(), R.style.AVerCustomTheme );
	    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ctw)
	    .setMessage(R.string.aver_complete_setting)
	    .setPositiveButton(R.string.aver_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialoginterface, int i) {

				}
			});
	    AlertDialog alertDialog = alertDialogBuilder.create();
	    alertDialog.show();			
	    
    } 	    
    /**
     * Public single-button notice; OK only closes the dialog.
     */
    public void ShowPortOccupiedAlertDialog()
    {
      	ContextThemeWrapper ctw = new ContextThemeWrapper( getActivity(), R.style.AVerCustomTheme );
	    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ctw)
	    .setMessage(R.string.sip_port_occupied)
	    .setPositiveButton(R.string.aver_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialoginterface, int i) {

				}
			});
	    AlertDialog alertDialog = alertDialogBuilder.create();
	    alertDialog.show();			
	    
    }     
    // accepts a dotted IPv4 address or a host name
    public static boolean checkIPHostName(String input){ 
    	Pattern IpPattern = Pattern.compile("^(([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])\\.){3}([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])$");
    	Pattern HostPattern = Pattern.compile("^([a-z0-9]+(-+[a-z0-9]+)*\\.)*[a-z0-9]+(-+[a-z0-9]+)*(\\.[a-z0-9]{2,7})+$");
    	Matcher matcherIp = IpPattern.matcher(input);
    	Matcher matcherHost = HostPattern.matcher(input);
    	return matcherIp.matches() || matcherHost.matches();  
    }   
    
    /**
     * Same steps as the back-key path in runmyDialog: auto sign-in off, then the progress dialog
     * dismissed.
     */
    private class CancelButtonListener 
	implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int which) {

			Log.d("cancel","!!!!!");
			mCBP_auto_signin.setSummary(R.string.aver_pref_auto_signin_off);
			mCBP_auto_signin.setChecked(false);
			myDialog.dismiss();
		}
	}    
	
	public  class myMessage extends Handler {
	 	@Override
		public void handleMessage(Message msg) {
	 		AmsipService.getService();

			switch (msg.arg1) {
			case 0:
					// registration done
					if (myDialog != null){					
						 myDialog.dismiss();
						if (bLoginSuccessed == false)
						{
							ShowAlertDialogAnd2Button();
							bLoginSuccessed = true;
						}	
					}					
					break;
			case 1:
					// registration failed
					if (myDialog != null){
						mCBP_auto_signin.setSummary(R.string.aver_pref_auto_signin_off);
						mCBP_auto_signin.setChecked(false);
						myDialog.dismiss();
						ShowAlertDialog((String) msg.obj);
					}					
					break;
			default:
					break;
			}
		}

	}
}
