/*
 * Shows the end-of-call screen with the call time and reason taken from the intent extras, then
 * starts a background thread that closes the call screens. The thread switches the page activity
 * to its first tab and waits three seconds. It then stops the in-call activity's current call if
 * that call is in state 4, finishes the call activities and service thread, and finishes this
 * screen. The back key is swallowed, so that thread is the only way out.
 */
package com.alnorex.ezmeetup;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.TextView;
import android.widget.Toast;

import com.solravan.meeting.R;

public class AVerCallEndActivity extends Activity{
	/**
	 * Set in onCreate and cleared in onDestroy, so getActivity returns the live screen or null.
	 */
	private static AVerCallEndActivity mAVerCallEndActivity;
	private TextView mTextView_callTime;
	private TextView mTextView_Call_status;
	private Boolean bThreadStartBoolean = false;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aver_endcall_layout);
    	// Large and extra-large screens are forced to landscape; the check avoids asking again
    	// when landscape is already requested.
    	if(isTablet(this) && this.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
    		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    	
        Log.i("Morgan","AVerCallEndActivity / onCreate");
        mAVerCallEndActivity = this;
        
        mTextView_callTime = (TextView)findViewById(R.id.TextView_callTime);
        mTextView_Call_status = (TextView)findViewById(R.id.TextView_call_ended);
        String Calltime = null;
        String reason = null;
       	Bundle bundle = null;
            /* read content of bundle */
       	bundle = this.getIntent().getExtras();
       	// Expects string extras "time" and "reason".
       	Calltime = bundle.getString("time");
       	reason = bundle.getString("reason");   
       	    
        // call time
        mTextView_callTime.setText(Calltime);
        // call status
        mTextView_Call_status.setText(reason);
        
		// The flag is an instance field, so each new instance starts exactly one closing thread.
		if(bThreadStartBoolean == false)
		{
			new Thread(NotifyFinish).start();
			bThreadStartBoolean = true;	
		}
    }
	@Override
	public void onDestroy() {
		mAVerCallEndActivity = null;
		super.onDestroy();
	}
	
    public static AVerCallEndActivity getActivity() {
        return mAVerCallEndActivity;
    }
    /**
     * Back is consumed and does nothing; every other key gets the default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {    
        switch(keyCode) {
        case KeyEvent.KEYCODE_BACK:  
		   return true;
        default:
            return super.onKeyDown(keyCode, event);
		}
	 }	    
	private Runnable NotifyFinish = new Runnable() {

		@Override
		public void run() {
			Log.i("AVerCallEndActivity", "lifecycle // NotifyFinish");
			PageActivity pageActivity;
			// Creating a Toast needs a Looper on the calling thread, and this is a background
			// thread.
			Looper.prepare();
			Toast.makeText(AVerCallEndActivity.this, "sleep", Toast.LENGTH_SHORT)
					.show();
			pageActivity = PageActivity.getPageActivity();
			if(pageActivity!=null)
			{
				pageActivity.setTab(0);
			}
			try {
				// Keeps the end-of-call screen visible for about three seconds before closing.
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			if (AVerInCallActivity.getActivity() != null) {
				AmsipCall pCall = AVerInCallActivity.getActivity().getCurrentCall();

				if (pCall != null) {
					int iTryTimes = 0;

					// keep stopping the call while it is still in state 4
					while (pCall.mState == 4) {
						Log.e("Morgan", "mState == 4??????????");

						try {
							// Each pass waits 200 ms. The loop also ends once stop() moves mState
							// off 4; otherwise up to 10 counted retries add about 2 seconds of
							// waiting.
							Thread.sleep(200);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						int iRes = 0;
						iRes = pCall.stop();
						Log.e("Morgan", "[CallEnd]mState == 4,stop(" + iRes
								+ ")," + iTryTimes);

						// -999 gives up. Any other failure but -6 retries and counts the attempt.
						// Success, -6, or a 10th counted attempt triggers early release and ends
						// the loop.
						if (iRes < 0 && iRes != -6 && iTryTimes != 10) {
							if (iRes == -999) {
								break;
							} else {
								iTryTimes++;

								continue;
							}
						} else {
							AmsipService.getService().earlyRelease();

							break;
						}
					}
				}

				// The in-call screen is finished whether or not it had a current call.
				AVerInCallActivity.getActivity().finish();
			}

			if (AmsipService.getService() != null) {
				AmsipService.getService().releaseThread();
			}

			 if(InVideoCallActivity.getActivity() != null)
			 InVideoCallActivity.getActivity().finish();

			// Finishes this screen last, after the other call screens.
			AVerCallEndActivity.this.finish();
		}
    	};
    	
    public static boolean isTablet(Context context) {
          // The mask isolates the screen-size bits; LARGE (3) and XLARGE (4) count as a tablet,
          // while NORMAL (2) does not.
          return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
          
    }  
}
