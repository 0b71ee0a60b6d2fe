/*
 * Shows a help page in a WebView with a custom action bar, a loading dialog and a toggleable popup
 * menu. onCreate wires the action bar buttons and the popup, then sets a WebViewClient before
 * starting the load. The client keeps clicked links inside the view, closes the progress dialog
 * when a page finishes and shows a reused alert on load errors. The popup's quit button stops
 * AmsipService and closes both this activity and the one from PageActivity.getPageActivity().
 */
package com.alnorex.ezmeetup;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solravan.meeting.R;

public class AVerHelpActivity extends Activity {
	private final static String TAG = "AVerHelpActivity";

	private WebView webview = null;
	private Button QuitButton = null;
	/**
	 * Shown and hidden together with actionbar_popuplayout, keyed on this layout's visibility.
	 */
	private RelativeLayout popuplayout = null;
	
	private ProgressDialog progressBar;
	private Resources res;
	private RelativeLayout actionbar_popuplayout=null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aver_help_activity_layout);
		res = getResources();

		// create help action bar VIEW
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(false);
		View mCustomView = LayoutInflater.from(this).inflate(R.layout.aver_actionbar_layout, null);
		TextView mTitleTextView = (TextView)mCustomView.findViewById(R.id.aver_actionbar_title);
		actionbar_popuplayout = (RelativeLayout)mCustomView.findViewById(R.id.actionbar_popuplayout);
		// These two views come from the activity layout, not from the inflated action bar view.
		QuitButton = (Button)findViewById(R.id.Quitbuttin);
		popuplayout = (RelativeLayout)findViewById(R.id.popuplayout);
		
		mTitleTextView.setText(getResources().getString(R.string.aver_title_help));
		ImageButton btnBack = (ImageButton)mCustomView.findViewById(R.id.aver_actionbar_back);
		ImageButton btnOther=(ImageButton)mCustomView.findViewById(R.id.aver_actionbar_other);
		btnBack.setOnClickListener(actionbarBackListener);
		btnOther.setOnClickListener(actionbarOtherListener);
		QuitButton.setOnClickListener(QuitListener);	
		// The overlay shares the toggle listener, so tapping it closes the popup again.
		popuplayout.setOnClickListener(actionbarOtherListener);
		actionBar.setCustomView(mCustomView);
		actionBar.setDisplayShowCustomEnabled(true);
		// end of creating action bar
		


		// create WebView
		webview = (WebView)findViewById(R.id.webViewHelp);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		
		// Created once and reused for every load error, with the title and message reset each
		// time.
		final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		
		// Shown before loading starts and dismissed in onPageFinished; being cancelable, the user
		// can also close it.
		progressBar = ProgressDialog.show(this, res.getString(R.string.aver_title_help),res.getString(R.string.aver_msg_loading));
		progressBar.setCancelable(true);
		// create client
		webview.setWebViewClient(new WebViewClient() {
			@Override
			//When user click the link on webview, link will only run on webview
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.i(TAG, "Processing webview url click...");
				// Loading the URL here and returning true keeps navigation inside this WebView.
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				Log.i(TAG, "Finished loading URL: " + url);
				// The check avoids dismissing again when another page finishes or the user has
				// already cancelled the dialog.
				if (progressBar.isShowing()) {
					progressBar.dismiss();
				}
			}
				
			@Override
			public void onReceivedError(WebView view, int errorCode,
                                               String description, String failingUrl) {
				Log.e(TAG, "Error: " + description);
				alertDialog.setTitle(res.getString(R.string.aver_msg_error));
				alertDialog.setMessage(description);
				// The listener is empty; the button only closes the dialog.
				alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
	                }
	            });
				alertDialog.show();
			}

		}); 
		//  end of creating client

		// load url
		webview.loadUrl("https://www.vendor.example/help/ezm-settings.html");
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops any load in progress while the activity is not in the foreground.
		webview.stopLoading();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	View.OnClickListener actionbarBackListener = new View.OnClickListener() {
		public void onClick(View paramView) {
			finish();
		}
	};
	
	 View.OnClickListener actionbarOtherListener = new View.OnClickListener() {
		 public void onClick(View paramView) {
			// Any state other than GONE counts as open, so the next tap hides both layouts.
			if(popuplayout.getVisibility()==View.GONE)
			{
				popuplayout.setVisibility(View.VISIBLE);
				actionbar_popuplayout.setVisibility(View.VISIBLE);
			}else
			{
				popuplayout.setVisibility(View.GONE);
				actionbar_popuplayout.setVisibility(View.GONE);
			}
		}
	 };
	 
	 View.OnClickListener QuitListener=new View.OnClickListener() {
		
		@Override
		public void onClick(View paramView) {
			// The service is stopped before this activity and the page activity are finished.
			Intent serviceIntent = new Intent(Intent.ACTION_MAIN);
			serviceIntent.setClass(getApplicationContext(), AmsipService.class);
			stopService(serviceIntent);
			finish();
			PageActivity.getPageActivity().finish();
		}
	};
}
