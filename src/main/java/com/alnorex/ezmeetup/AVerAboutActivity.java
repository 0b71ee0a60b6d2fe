/*
 * Shows an about screen with the installed package's version name, under a custom action bar that
 * has a back button and a popup toggle. onCreate inflates the action bar layout on its own, looks
 * up views in both that layout and the page, wires the three listeners, and only then installs the
 * custom view. The popup appears as two layouts, one in the action bar and one in the page, and
 * the toggle listener always sets both to the same visibility. The quit listener stops
 * AmsipService, then finishes this activity and the one returned by
 * PageActivity.getPageActivity().
 */
package com.alnorex.ezmeetup;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solravan.meeting.R;

public class AVerAboutActivity extends Activity {

	private static final String TAG = "AVerAboutActivity";
	private Resources res;

	private Button QuitButton = null;
	private RelativeLayout popuplayout = null;
	private RelativeLayout actionbar_popuplayout = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aver_about_activity_layout);

		res = getResources();

		PackageManager packageManager = getPackageManager();
		PackageInfo packInfo = null;

		try {
			// Flags value 0 requests no extra package details, because only versionName is read
			// below.
			packInfo = packageManager.getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		ActionBar actionBar = getActionBar();

		// The default home, title and up elements are hidden so that the custom view is the only
		// content in the action bar.
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(false);

		// The layout is inflated with no parent, so its views must be found through mCustomView;
		// findViewById on the activity searches only the content layout.
		View mCustomView = LayoutInflater.from(this).inflate(
				R.layout.aver_actionbar_layout, null);

		TextView mTitleTextView = (TextView) mCustomView
				.findViewById(R.id.aver_actionbar_title);

		TextView mVersionTextView = (TextView) findViewById(R.id.labelViewVersionNumber);
		mVersionTextView.setText("TRIUMPH Meeting " + packInfo.versionName);

		actionbar_popuplayout = (RelativeLayout) mCustomView
				.findViewById(R.id.actionbar_popuplayout);

		QuitButton = (Button) findViewById(R.id.Quitbuttin);
		popuplayout = (RelativeLayout) findViewById(R.id.popuplayout);

		mTitleTextView.setText(getResources().getString(R.string.aver_title_about));

		ImageButton btnBack = (ImageButton) mCustomView
				.findViewById(R.id.aver_actionbar_back);

		ImageButton btnOther = (ImageButton) mCustomView
				.findViewById(R.id.aver_actionbar_other);

		btnBack.setOnClickListener(actionbarBackListener);
		btnOther.setOnClickListener(actionbarOtherListener);
		QuitButton.setOnClickListener(QuitListener);
		// The page-level popup area runs the same toggle, so tapping the open popup closes it.
		popuplayout.setOnClickListener(actionbarOtherListener);

		actionBar.setCustomView(mCustomView);
		// Without this flag the custom view set just above would stay hidden.
		actionBar.setDisplayShowCustomEnabled(true);

	}

	@Override
	public void onDestroy() {

		super.onDestroy();

	}

	View.OnClickListener actionbarBackListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			finish();
		}

	};

	// Toggles the popup menu shown from the action bar
	View.OnClickListener actionbarOtherListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Only GONE counts as closed, so an INVISIBLE popup is treated as open and both
			// layouts are set to GONE.
			if (popuplayout.getVisibility() == View.GONE) {
				popuplayout.setVisibility(View.VISIBLE);
				actionbar_popuplayout.setVisibility(View.VISIBLE);

			} else {
				popuplayout.setVisibility(View.GONE);
				actionbar_popuplayout.setVisibility(View.GONE);
			}
		}

	};
	
	// Stops the background service and closes the app's pages
	View.OnClickListener QuitListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			Intent serviceIntent = new Intent(Intent.ACTION_MAIN);
			// setClass names the component, which makes this an explicit intent for the service.
			serviceIntent.setClass(AVerAboutActivity.this.getApplicationContext(), AmsipService.class);
			stopService(serviceIntent);
			finish();
			// finish() only schedules this activity to close, so this call still runs afterwards.
			PageActivity.getPageActivity().finish();
		}
	};

}
