/*
 * Fragment form of the configuration preferences. It loads the same XML, shows stored values as
 * summaries and rejects user names containing anything but letters and digits. It sets the host
 * page activity's setting title in onCreate and onResume and clears it in onStop, so the title is
 * shown only while this fragment is started. Accepted edits are stored by the preference framework
 * and reflected in the summary, with no service reload requested here. onCreateView inflates the
 * fragment's own layout.
 */
package com.alnorex.ezmeetup;

import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.support.v4.preference.PreferenceFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.solravan.meeting.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AVerConfigurationPreferenceFragment extends
        PreferenceFragment implements Preference.OnPreferenceChangeListener
{
    PreferenceScreen mPS_main;
    /**
     * Set to the newest instance in onCreate.
     */
    static AVerConfigurationPreferenceFragment mConfigurationPreferenceFragment = null;
    Button QuitButton = null;
    RelativeLayout popuplayout = null;
    RelativeLayout actionbar_popuplayout = null;

    EditTextPreference mETP_sip_port;
    EditTextPreference mETP_user_name;
    ListPreference mLP_bandwidth_3g;
    ListPreference mLP_bandwidth_wifi;
    ListPreference mLP_transport_protocol;

    Boolean bPerferenceChanged = false;

    String title;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Sets the host's title before the preferences load. onStop clears it and onResume sets it
        // again.
        PageActivity.getPageActivity().setSettingTitle(
                getString(R.string.aver_title_config));
        addPreferencesFromResource(R.xml.aver_pref_config);

        mPS_main = getPreferenceScreen();

        mConfigurationPreferenceFragment = this;

        mLP_bandwidth_3g = (ListPreference) mPS_main
                .findPreference("aver_bandwidth_3g");

        mLP_bandwidth_wifi = (ListPreference) mPS_main
                .findPreference("aver_bandwidth_wifi");

        mLP_transport_protocol = (ListPreference) mPS_main
                .findPreference("aver_transport_protocol_directcall");

        // The keys must match aver_pref_config, and each cast must fit the type declared there.
        mETP_sip_port = (EditTextPreference) mPS_main
                .findPreference("aver_sip_port_directcall");

        mETP_user_name = (EditTextPreference) mPS_main
                .findPreference("aver_user_name_directcall");

        mLP_bandwidth_3g.setOnPreferenceChangeListener(this);

        mLP_bandwidth_wifi.setOnPreferenceChangeListener(this);

        mLP_transport_protocol.setOnPreferenceChangeListener(this);

        mETP_sip_port.setOnPreferenceChangeListener(this);

        mETP_user_name.setOnPreferenceChangeListener(this);

        // Used as the summary for any key with no stored value; list preferences show their stored
        // entry value.
        final String def = getString(R.string.aver_pref_default);

        mLP_bandwidth_3g.setSummary(mPS_main.getSharedPreferences()
                .getString("aver_bandwidth_3g", def));

        mLP_bandwidth_wifi.setSummary(mPS_main.getSharedPreferences()
                .getString("aver_bandwidth_wifi", def));

        mETP_sip_port.setSummary(mPS_main.getSharedPreferences().getString(
                "aver_sip_port_directcall", def));

        mLP_transport_protocol.setSummary(mPS_main.getSharedPreferences()
                .getString("aver_transport_protocol_directcall", def));

        mETP_user_name.setSummary(mPS_main.getSharedPreferences().getString(
                "aver_user_name_directcall", def));

    }

    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        // Define layout resource
        rootView = inflater.inflate(R.layout.aver_configuration_preference,
                container, false);
        // The false argument leaves attaching the view to the fragment's container.
        return rootView;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        Log.d("Fragment 1", "onDestroyView");
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Restores the title that onStop cleared when the fragment comes back.
        PageActivity.getPageActivity().setSettingTitle(getString(R.string.aver_title_config));

        // Reapplied on every resume, so the list background stays white.
        getListView().setBackgroundColor(getResources().getColor(R.color.white));
    }

    public static boolean checkIPHostName(String argIPHostName)
    {

        Pattern IpPattern = Pattern
                .compile("^(([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])\\.){3}([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])$");

        Pattern HostPattern = Pattern
                .compile("^([a-z0-9]+(-+[a-z0-9]+)*\\.)*[a-z0-9]+(-+[a-z0-9]+)*(\\.[a-z0-9]{2,7})+$");

        Matcher matcherIp = IpPattern.matcher(argIPHostName);
        Matcher matcherHost = HostPattern.matcher(argIPHostName);

        return (matcherIp.matches() || matcherHost.matches());

    }

    @Override
    public void onPause()
    {
        super.onPause();

    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Clearing the title here keeps it from showing while the host displays other content.
        PageActivity.getPageActivity().setSettingTitle("");
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue)
    {
        boolean lParseSettingValue = true;

        String argValue = newValue.toString();

        AmsipService.getService();
        if (preference.getKey().equals("aver_user_name_directcall"))
        {
            // Letters and digits only, and empty is allowed; for example "a.b" is rejected with a
            // toast.
            lParseSettingValue = argValue.matches("^[a-zA-Z0-9]*$");
        }

        if (lParseSettingValue)
        {
            preference.setSummary((CharSequence) newValue);
        }
        else
        {
            Toast.makeText(getActivity(), "Format error", Toast.LENGTH_SHORT)
                    .show();
        }

        // False keeps the old stored value and summary.
        return lParseSettingValue;
    }
}
