/*
 * Shows the splash layout as an About page with two text views whose HTML-formatted strings carry
 * tappable links.
 */
package com.alnorex.ezmeetup;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solravan.meeting.R;

public class AboutActivity extends Fragment {
	private TextView mTextView_link;
	private TextView mTextView_licenselink;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	        return inflater.inflate(R.layout.splash_layout, null);
	}	
	
	/**
	 * Views are looked up here because getView only returns the view after onCreateView has
	 * returned it.
	 */
	public void onActivityCreated(Bundle savedInstanceState) {
	        super.onActivityCreated(savedInstanceState);
	        

	    	mTextView_link=(TextView) getView().findViewById(R.id.TextView_link);
	        // Without LinkMovementMethod the link spans from Html.fromHtml would render but not
	        // respond to taps.
	        mTextView_link.setMovementMethod(LinkMovementMethod.getInstance());
	        mTextView_link.setText(Html.fromHtml(getString(R.string.visit_us)));
	        
	        mTextView_licenselink=(TextView)getView().findViewById(R.id.TextView_licencelink);
	        mTextView_licenselink.setMovementMethod(LinkMovementMethod.getInstance());
	        mTextView_licenselink.setText(Html.fromHtml(getString(R.string.licenselink)));
	}
	
	public void onDestroy(){
		super.onDestroy();
	}
}
