/*
 * Shows a splash screen while making sure AmsipService is running, then replaces itself with
 * PageActivity. Each launch turns auto sign-in off and sets the signed-in account id to -1. If the
 * service already exists, the exit is posted at once. Otherwise the service is started and bound,
 * this activity listens for registration, and the exit comes after 3 s, on a 2xx registration or
 * on the first tap, whichever comes first.
 */
package com.alnorex.ezmeetup;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.TextView;

import com.solravan.meeting.R;

public class SplashActivity extends Activity implements IAmsipServiceListener {

    /**
     * Delay in milliseconds before the splash leaves on its own when the service had to be
     * started.
     */
    protected int _splashTime = 3000;
    protected Handler _exitHandler = null;
    protected Runnable _exitRunnable = null;
    
    private ServiceConnection connection;
    
    private TextView mTextView_link;	
    private TextView mTextView_licenselink;	
    
    SharedPreferences mConfiguration;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {  
		Log.i("SplashActivity", "lifecycle // onCreate");
        
		super.onCreate(savedInstanceState);
        setContentView(R.layout.aver_splash_layout);
        
        // Fills in preference defaults from the XML before the stored values are read; auto
        // sign-in is then forced off whatever the saved setting.
        PreferenceManager.setDefaultValues(getApplicationContext(), R.xml.aver_pref_config, false);
    	mConfiguration = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    	SharedPreferences.Editor editor = mConfiguration.edit();
        editor.putBoolean("aver_auto_signin", false);
        editor.commit();
        AVerAccountList.SiginAccountRowID = "-1";
		
    if (isTablet(this))
    	super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		_exitRunnable = new Runnable() {
	    	@Override
	    	public void run() {
	    		exitSplash();
	    	}
		};
		
        _exitHandler = new Handler();
        
        // hook for internet registration notification
        IAmsipService _service = AmsipService.getService();
        if(_service != null)
        {
        	// Posted with no delay rather than called directly, so the exit runs after onCreate
        	// returns.
        	_exitHandler.postDelayed(_exitRunnable, 0);
        }
        else
        {
	    	_exitHandler.postDelayed(_exitRunnable, _splashTime);
			
			// start service
			Intent intent = new Intent(this, AmsipService.class);
			startService(intent);

			// bind service and register as listener
			connection = new ServiceConnection() {
			    public void onServiceConnected(ComponentName className, IBinder service) {
			        Log.i("AmsipService", "Connected!");
			        IAmsipService _service = ((AmsipServiceBinder) service).getService();
			        _service.addListener(SplashActivity.this);
			    }
			
			    public void onServiceDisconnected(ComponentName className) {
			        Log.i("AmsipService", "Disconnected!");
			    }
			};
			bindService(intent, connection, Context.BIND_AUTO_CREATE);
		}
    }    


	@Override public void onDestroy() {

		Log.i("SplashActivity", "lifecycle // onDestroy");
				
		super.onDestroy();
		
	    IAmsipService _service = AmsipService.getService();

	    if (_service != null) {
	        _service.removeListener(this);
	    }
	    
	    // Cancels a pending timed exit and releases the binding made in onCreate. connection stays
	    // null when the service already existed, so nothing is unbound in that case.
	    _exitHandler.removeCallbacks(_exitRunnable);

	    // unbind
	    if(connection != null) {
		    unbindService(connection);
		    connection = null;
	    }
	}
	
	
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
	    // A tap cancels the timer and leaves at once.
	    if (event.getAction() == MotionEvent.ACTION_DOWN) {
	    	_exitHandler.removeCallbacks(_exitRunnable);
    		exitSplash();
	    }
	    return true;
	}

  	
    private void exitSplash() {

		Log.i("SplashActivity", "lifecycle // exitSplash");

		// A second tap or a registration after the first exit opens nothing more.
		if (isFinishing())
			return;
    	finish();
		Intent intent = new Intent();
		intent.setClass( this, PageActivity.class );
		startActivity( intent );
    }
    
    
    
    
    
	@Override
	public void onNewAmsipCallEvent(AmsipCall call) {}

	@Override
	public void onRemoveAmsipCallEvent(AmsipCall call) {}
	
	@Override
	public void onStatusAmsipCallEvent(AmsipCall call) {}
	
	
	
    public static boolean isTablet(Context context) {
    	return (context.getResources().getConfiguration().screenLayout
    			& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
	
	
	
	@Override
	public void onRegistrationEvent(int rid, String remote_uri, final int code, String reason) {
		// Posts to the UI thread, where the handler and finish run. Only codes 200 through 299 end
		// the splash; other codes leave the timer running.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (code >= 200 && code < 300)
				{
					_exitHandler.removeCallbacks(_exitRunnable);
					exitSplash();
				}
			}
		});
	}
	
}
