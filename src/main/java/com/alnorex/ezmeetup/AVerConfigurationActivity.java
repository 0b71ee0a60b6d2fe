/*
 * Shows a configuration screen whose rows either open a list picker activity or, for the
 * direct-call SIP port, a text dialog that saves the preference in place. The port is read from
 * the default shared preferences in onCreate and kept in the port field and in the on-screen
 * value. Confirming the dialog updates the stored value, the field and the label together. A
 * custom action bar has a back button and a button that shows or hides a pop-up menu. The menu's
 * exit button stops the SIP service and closes both this activity and the page activity.
 */
package com.alnorex.ezmeetup;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solravan.meeting.R;

public class AVerConfigurationActivity extends Activity {
	private LinearLayout MenuLinearLayout;
	private SharedPreferences mConfiguration;

	private TextView tvSipPort;
	private String port;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aver_configuration_activity_layout);
		// set default value
		PreferenceManager.setDefaultValues(getApplicationContext(), R.xml.aver_pref_config, false);
		mConfiguration = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// "0000" is used only when the key has neither a stored value nor an XML default.
		port = mConfiguration.getString("aver_sip_port_directcall", "0000");
		tvSipPort = (TextView) findViewById(R.id.aver_config_sip_port_value);
		tvSipPort.setText(port);

		final ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(false);
		View mCustomView = LayoutInflater.from(this).inflate(R.layout.aver_actionbar_layout, null);
		TextView mTitleTextView = (TextView) mCustomView.findViewById(R.id.aver_actionbar_title);
		mTitleTextView.setText("Configuration");

		ImageButton btnBack = (ImageButton) mCustomView.findViewById(R.id.aver_actionbar_back);
		ImageButton otherButton = (ImageButton) mCustomView.findViewById(R.id.aver_actionbar_other);
		otherButton.setOnClickListener(actionbarOtherListener);
		btnBack.setOnClickListener(actionbarBackListener);
		actionBar.setCustomView(mCustomView);
		actionBar.setDisplayShowCustomEnabled(true);
		Button quitButton = (Button) findViewById(R.id.menu_exit);
		quitButton.setOnClickListener(QuitListener);

		MenuLinearLayout = (LinearLayout) AVerConfigurationActivity.this.findViewById(R.id.pop_up_menu);

		LinearLayout llBandwidth3G = (LinearLayout) findViewById(R.id.aver_config_3g_bandwidth_linearlayout);
		LinearLayout llBandwidthWifi = (LinearLayout) findViewById(R.id.aver_config_wifi_bandwidth_linearlayout);
		LinearLayout llSipPort = (LinearLayout) findViewById(R.id.aver_config_sip_port_ip_directcall);
		LinearLayout llTransportProtocol = (LinearLayout) findViewById(R.id.aver_config_transport_protocol_ip_directcall);

		llBandwidth3G.setOnClickListener(layoutlistener);
		llBandwidthWifi.setOnClickListener(layoutlistener);
		llSipPort.setOnClickListener(layoutlistener);
		llTransportProtocol.setOnClickListener(layoutlistener);
	}

	/**
	 * Shared by the four rows wired in onCreate; each row's tag decides what happens.
	 */
	View.OnClickListener layoutlistener = new View.OnClickListener() {
		public void onClick(View v) {
			Bundle bundle = new Bundle();
			Intent intent = new Intent();
			// Every row given this listener must carry a String tag, since equals is called on it.
			String target = (String) v.getTag();

			// Matching tags are renamed to the target key handed to the list activity; any tag not
			// listed falls through to transportProtocol.
			if (target.equals("tag_videocodec"))
				target = "videoCodec";
			else if (target.equals("tag_audiocodec"))
				target = "audioCodec";
			else if (target.equals("tag_bandwidth_3g"))
				target = "bandwidth3G";
			else if (target.equals("tag_bandwidth_wifi"))
				target = "bandwidthWifi";
			else if (target.equals("tag_sip_port_ip_directcall"))
			{
				// The port is edited in a dialog on this screen, and the return skips starting the
				// list activity.
				showDialog();
				return;
			}
			else
				target = "transportProtocol";

			bundle.putString("target", target);
			intent.putExtras(bundle);
			intent.setClass(AVerConfigurationActivity.this, AVerCustomListActivity.class);
			AVerConfigurationActivity.this.startActivity(intent);
		}
	};

	/**
	 * Prompts for the direct-call SIP port, starting with the value last read or saved.
	 */
	void showDialog() {
		String title = getResources().getString(R.string.aver_config_sip_port_ip_directcall);
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle(title);
		final EditText input = new EditText(this);
		// The input starts from the port field, which holds the value read in onCreate or the last
		// one saved by this dialog.
		input.setText(port);
		b.setView(input);
		b.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String result = input.getText().toString();
				SharedPreferences.Editor lEditor = mConfiguration.edit();
				lEditor.putString("aver_sip_port_directcall", result);
				// The text is stored as typed, so an empty entry saves an empty string. commit
				// writes before the field and label are updated, so all three then agree.
				lEditor.commit();
				port = result;
				tvSipPort.setText(result);
			}
		});
		// A null listener lets CANCEL just dismiss the dialog, leaving the stored port unchanged.
		b.setNegativeButton("CANCEL", null);
		b.create().show();
	}

	View.OnClickListener actionbarBackListener = new View.OnClickListener() {
		public void onClick(View v) {
			AVerConfigurationActivity.this.finish();
		}
	};

	View.OnClickListener QuitListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.setClass(getApplicationContext(), AmsipService.class);
			// The service is stopped before either activity finishes; the page activity is reached
			// through its static accessor.
			stopService(intent);
			AVerConfigurationActivity.this.finish();
			PageActivity.getPageActivity().finish();
		}
	};

	View.OnClickListener actionbarOtherListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Any state other than VISIBLE, including INVISIBLE, counts as hidden, so the menu is
			// then shown.
			if (MenuLinearLayout.getVisibility() == View.VISIBLE) {
				MenuLinearLayout.setVisibility(View.GONE);
			} else {
				MenuLinearLayout.setVisibility(View.VISIBLE);
			}
		}
	};
}
