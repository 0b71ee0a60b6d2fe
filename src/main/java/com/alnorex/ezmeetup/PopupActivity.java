/*
 * Shows the incoming-call screen and turns the user's choice into a SIP answer or a rejection. The
 * service pushes calls in through onNewAmsipCallEvent, which adds to the shared call list, writes
 * a call-log row, shows the caller and arms a ring timeout. The accept paths, by button or by a
 * drag from the left, answer with 200, set the row's status to 0 and open AVerInCallActivity.
 * Decline, back, a drag from the right and the timeout go through TerminateCall with 603 or 408.
 * The surface draws the two slider bars, and touches are only handled while it exists.
 */
package com.alnorex.ezmeetup;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff.Mode;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldanix.amsip.AmsipTask;
import com.solravan.meeting.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PopupActivity extends FragmentActivity implements IAmsipServiceListener, SurfaceHolder.Callback {
    /**
     * Set in onCreate and cleared in onDestroy, so getActivity returns null once the popup is
     * gone.
     */
    private static PopupActivity mPopupActivity = null; // singleton instance of the call activity.
    /**
     * Calls reported by the service. It is a copy-on-write list, so the loops here iterate a
     * snapshot while onNewAmsipCallEvent adds from whatever thread delivers the event. It is null
     * after onDestroy.
     */
    private List<AmsipCall> mAmsipCalls = null; // register reference...
    TextView mTextView;
    TextView mAccountTextView;
    SurfaceView mSurfaceView;
    private ImageView AccetpButton;
    private ImageView DeclineButton;
    SurfaceHolder mSurfaceHolder;
    static Paint paint = new Paint();
    private Drawable mLeftDrawable;
    private Drawable mRightDrawable;
    /**
     * Set the first time the device is unlocked while the popup is up, so the receiver finishes
     * the activity only once.
     */
    public boolean unlock_has_been_done = false;
    /**
     * Tracks the surface between surfaceCreated and surfaceDestroyed; while it is false, touches
     * are swallowed without drawing, because lockCanvas needs a live surface.
     */
    boolean surfaceExists=false;

    /**
     * Id of the call-log row inserted for the ringing call, taken from the URI that the insert
     * returns; both accept paths append it to the table URI to update that row.
     */
    private String CallLogRowID = null;
    /**
     * Width in pixels of each slider bar at rest and the base for the two-bar-width touch zones;
     * the height is replaced by the surface height in surfaceCreated.
     */
    private int mDrawableWidth = 57;
    private int mDrawableHeight = 57;

    /**
     * These latches make decline, back and accept act at most once. TerminateCall sets AlreadyHang
     * and accepting, by button or drag, sets AlreadyAccept.
     */
    private boolean AlreadyHang = false;
    private boolean AlreadyAccept = false;

    /**
     * Runs mRingTimeoutTask on the thread that created the activity; onNewAmsipCallEvent re-arms
     * it and onDestroy cancels it.
     */
    private android.os.Handler mHandler = new android.os.Handler();
    /**
     * Fires when the ring time runs out: rejects the pending call with 408 and closes the popup.
     */
    private Runnable mRingTimeoutTask = new Runnable() {
		public void run() {       
			TerminateCall(408);
			finish();
        }
	};
            
	public static PopupActivity getActivity() {
		return mPopupActivity;
	}
	
	/**
	 * Answers, with StatusCode, the first call that has a positive cid, a state below 2 and the
	 * incoming flag, then asks the service for an early release; only that one call is answered.
	 * AlreadyHang is set before anything else, so decline and back become no-ops even when there
	 * is no service or no matching call.
	 */
	private void TerminateCall(int StatusCode){
    	AlreadyHang = true;
		IAmsipService _service = AmsipService.getService();
		if(_service!=null){
			AmsipTask _amsipTask = _service.getAmsipTask();
			if(_amsipTask!=null){				
				for( AmsipCall _pCall : mAmsipCalls ){
					if(_pCall.cid >0 ){
						if(_pCall.mState < 2){						
							if(_pCall.mIncomingCall){
								_amsipTask.amsessionanswer(_pCall.tid, _pCall.did, StatusCode, 0);
								AmsipService.getService().earlyRelease();
								break;
							}
						}
					}
				}
			}
		}
    }
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		Log.i("PopupActivity", "lifecycle // onCreate");
		
        super.onCreate(savedInstanceState);
        // Published here so getActivity returns this instance for the popup's lifetime.
        mPopupActivity = this;
		
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.ECLAIR) { 
            // Lets the popup wake the screen, keep it on and appear over the lock screen while the
            // call rings.
            getWindow().addFlags(
				  WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON	
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED );
        }
		
        if (isTablet(this)){
        	super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        // Unlocking the device closes the popup through unlockdone; the receiver is unregistered
        // in onDestroy.
        IntentFilter userunlock = new IntentFilter("android.intent.action.USER_PRESENT");
        registerReceiver(unlockdone,userunlock);
             
        if(mAmsipCalls == null)
			mAmsipCalls = new CopyOnWriteArrayList<AmsipCall>(); 
        setContentView(R.layout.aver_popup_layout);  
        mTextView = (TextView) findViewById(R.id.PopupTextView);
        mAccountTextView = (TextView) findViewById(R.id.SipAccountTextView);
        mSurfaceView = (SurfaceView) findViewById(R.id.surface_home);
        mSurfaceHolder = mSurfaceView.getHolder();
        // surfaceCreated and surfaceDestroyed drive surfaceExists and the first drawing of the
        // slider bars.
        mSurfaceHolder.addCallback(this);
        
        mLeftDrawable = getResources().getDrawable(R.drawable.green_shape);
        mRightDrawable = getResources().getDrawable(R.drawable.red_shape);
        
        DeclineButton = (ImageView) findViewById(R.id.Hang);
        AccetpButton = (ImageView) findViewById(R.id.Answer);
        DeclineButton.setOnClickListener(DeclineListener);
        AccetpButton.setOnClickListener(AcceptListener);
        
        // Slide-to-answer gesture. A press within two bar widths of the left edge starts an accept
        // drag, and one within two bar widths of the right edge starts a reject drag. A release
        // after the finger came within two bar widths of the far edge commits the drag; any other
        // release resets the bars.
        mSurfaceView.setOnTouchListener(new OnTouchListener() {       	
            private boolean hook_start = false;
            private boolean hang_start = false;
            private boolean hit_edge = false;
			@Override
			public boolean onTouch(View v, MotionEvent e) {
				if(surfaceExists==false)
				{
					return true;
				}
				
				int x_new;
				Canvas rCanvas;
				
				switch(e.getAction()) {
	                case MotionEvent.ACTION_DOWN:
	                    x_new = (int) e.getX();
	                    // With the default width of 57 and an 800-pixel surface, a press at x=50
	                    // (below 114) starts accept, a press at x=700 (above 686) starts reject,
	                    // and presses in between start nothing.
	                    if ( x_new < mDrawableWidth*2)
	                    	hook_start = true;
	                    else if (x_new > -mDrawableWidth*2 + mSurfaceView.getWidth())
	                    	hang_start = true;
	                    return true;
	
	                case MotionEvent.ACTION_MOVE:
	                    x_new = (int) e.getX();
	                
	                if(hook_start || hang_start )
	                {
	                	if(hook_start)
	                	{
	                		// hit_edge is recomputed on every move, so only the last move before
	                		// release counts. For an accept drag on an 800-pixel surface, x=700
	                		// gives 814 > 800 and arms the commit.
	                		if (x_new+mDrawableWidth*2 > mSurfaceView.getWidth())
	                			hit_edge = true;
	                		else
	                			hit_edge = false;
	                	}
	                	else if(hang_start)
	                	{
	                		if (x_new-mDrawableWidth*2 < 0)
	                			hit_edge = true;
	                		else
	                			hit_edge = false;
	                	}
	                	
	                	// Keeps the bar end inside the surface: half a bar is 28 pixels after
	                	// integer division, so x is clamped to 28 through width-28.
	                	if (x_new - mDrawableWidth/2 < 0)
	                    {
	                        x_new = mDrawableWidth/2;
	                    }
	                	 if (x_new + mDrawableWidth/2 > mSurfaceView.getWidth())
	                     {
	                		 x_new = mSurfaceView.getWidth() - mDrawableWidth/2;
	                     }           
	                	
	                    if (mSurfaceHolder != null) {
	                        rCanvas = mSurfaceHolder.lockCanvas();
	                        if (rCanvas != null) {
	                            // 画布背景色，刷新操作
	                            rCanvas.drawColor(Color.TRANSPARENT, Mode.CLEAR);
	                            //当前位置画图
	                            int posx = x_new - mDrawableWidth/2;
	                            int posh = 0;
	                            // The dragged bar stretches from its own edge to the finger. At
	                            // x=700, posx is 672, so the accept bar spans 0 to 729, and a
	                            // reject bar would span 672 to the surface width.
	                            if(hook_start)
	                            {
	                            	mLeftDrawable.setBounds(0, 0 + posh, mDrawableWidth + posx, mDrawableHeight + posh);
	                            	mLeftDrawable.draw(rCanvas);
	                            }
	                            if(hang_start)
	                            {
	                                mRightDrawable.setBounds(posx, 0 + posh, mSurfaceView.getWidth(), mDrawableHeight + posh);
	                                mRightDrawable.draw(rCanvas);
	                            }
	                            
	                            // 解锁
	                            mSurfaceHolder.unlockCanvasAndPost(rCanvas);

	                        }
	                    }
	                }
	                return true;
	                case MotionEvent.ACTION_UP:
	                	// Accept commit: answers the first pending incoming call with 200, sets
	                	// its call-log row to status 0 and opens AVerInCallActivity. The popup
	                	// finishes even if no call matched.
	                	if(hook_start && hit_edge)
	                	{
		                	for( AmsipCall _pCall : mAmsipCalls)
		                	{
		                		if(_pCall.cid > 0)
		                		{
		                			if(_pCall.mState < 2)
		                			{						
		                				if(_pCall.mIncomingCall)
		                				{
		                					{
		                						int ret = 0;
									
		                						AlreadyAccept = true;
		                						ret = _pCall.answer(200, 1);			
		                						IAmsipService _service = AmsipService.getService();
		                						// Audio switches from ringing to in-call only when
		                						// the service is up and answer reports success (ret
		                						// >= 0).
		                						if(_service!=null && ret >= 0)
		                						{
		                							_service.stopPlayer();
		                							_service.setSpeakerModeOff();
		                							_service.setAudioInCallMode();
		                						}
		                						
		                						// The row is updated whatever answer returned.
		                						ContentValues values = new ContentValues();
		                						values.put("CallStatus", "0" );
		                						getContentResolver().update( Uri.parse( AVerCallLogTable.CONTENT_URI + "/" + CallLogRowID), values, null , null );
		                						
		                						Intent intent = new Intent();
		                						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		                						intent.setClass( getApplicationContext(), AVerInCallActivity.class );
		                						startActivity( intent );
									
		                						break;	
		                					}
		                				}
		                			}
		                		}
		                	}
		                	
		                	finish();

		                    return true;
	                	}
	                	// Reject commit: rejects the call with 603 and closes the popup.
	                	if(hang_start && hit_edge)
	                	{
	                		TerminateCall(603);
	    					finish();
	    					
	    					return true;
	                	}
		            	
	                	// A release that does not commit clears the drag and redraws both bars at
	                	// their rest positions.
	                	hook_start = false;
	                	hang_start = false;
	                	
	                	//Draw back to default statue
	                    if (mSurfaceHolder != null) {
	                        rCanvas = mSurfaceHolder.lockCanvas();
	                        if (rCanvas != null) {
	                            // 画布背景色，刷新操作
	                            rCanvas.drawColor(Color.TRANSPARENT, Mode.CLEAR);
	                            
	                            int posx = 0;
                            	int posh = 0;
                            	
                            	//left ( Accept )
                            	mLeftDrawable.setBounds(0, 0 + posh, mDrawableWidth + posx, mDrawableHeight + posh);
                            	mLeftDrawable.draw(rCanvas);
	                                mRightDrawable.setBounds(-mDrawableWidth + mSurfaceView.getWidth(), 0 + posh, mSurfaceView.getWidth(), mDrawableHeight + posh);
	                                mRightDrawable.draw(rCanvas);
	                            
	                            
	                            // 解锁
	                            mSurfaceHolder.unlockCanvasAndPost(rCanvas);

	                        }
	                    }
	                return true;
	            }
				
				// Other actions, such as cancel, are not consumed and leave the drag state as it
				// is.
				return false;
			}
		});
        
        // Registration comes after the views and the list exist, since the call-event handlers use
        // them.
        IAmsipService _service = AmsipService.getService();

		if(_service!=null) {
			_service.addListener(this);
		}
		
		AlreadyHang = false;
		AlreadyAccept = false;

    }
    
    /**
     * Handles the unlock broadcast registered in onCreate and closes the popup on the first
     * unlock; it does not answer or reject the call.
     */
    BroadcastReceiver unlockdone = new BroadcastReceiver() {
    	public static final String present = "android.intent.action.USER_PRESENT";

        public void onReceive(Context context, Intent intent) {
        	if (intent.getAction().equals(present) ) {
        		if (!unlock_has_been_done)
        		{
        			Log.v("PopupActivity", "dismiss user present - sending to back");
        			unlock_has_been_done = true;
                	finish();
        		}
        	}
        }
    };
    
    private Button.OnClickListener DeclineListener = new Button.OnClickListener() {
		@Override
		public void onClick(View v) {
			// It also closes an open in-call screen.
			if(AlreadyHang != true && AlreadyAccept != true)
			{
				TerminateCall(603);
				finish();
				AVerInCallActivity mAVerInCallActivity = AVerInCallActivity.getActivity();
				if(mAVerInCallActivity != null)
					mAVerInCallActivity.finish();
			}		
		}    	
    };
    
    private Button.OnClickListener AcceptListener = new Button.OnClickListener() {
		@Override
		public void onClick(View v) {
			AVerCallEndActivity mAVerCallEndActivity = AVerCallEndActivity.getActivity();
			// Accept is ignored while either latch is set or while an in-call or call-end screen
			// is live.
			if(AlreadyAccept != true && AlreadyHang != true && AVerInCallActivity.getActivity() == null && mAVerCallEndActivity == null)
			{
				for( AmsipCall _pCall : mAmsipCalls)
            	{
            		if(_pCall.cid > 0)
    				{
    					if(_pCall.mState < 2)
    					{						
    						if(_pCall.mIncomingCall)
    						{
    							{
    								AlreadyAccept = true;
    								int ret = _pCall.answer(200, 1);			
    								IAmsipService _service = AmsipService.getService();
    								if(_service!=null && ret >= 0)
    								{
    									_service.stopPlayer();
    									_service.setSpeakerModeOff();
    									_service.setAudioInCallMode();
    								}
    						
    								// The row inserted when the call arrived is set to status 0
    								// whatever answer returned.
    								ContentResolver cr = getContentResolver();
    					    		Uri uri = Uri.parse( AVerCallLogTable.CONTENT_URI + "/" + CallLogRowID);
    					    		ContentValues values = new ContentValues();
    					    		values.put("CallStatus", "0" );
    					    		cr.update( uri, values, null , null );
    					    		
    					    		Intent intent = new Intent();
    					    		intent.setClass( getApplicationContext(), AVerInCallActivity.class );
    					    		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    					    		startActivity( intent );					    		
    					    				
    								break;	
    							}
    						}
    					}
    				}
            	}
            	
            	// Finishes even if the loop found no pending incoming call.
            	finish();
            	
            	return;
			}
			// Reached only when one of the accept conditions failed.
			Log.d("Tomas", "[Popup]CallEnd != null");
		}    	
    };

	@Override
    public void onResume() {
    	super.onResume();

    	Log.i("PopupActivity", "lifecycle // onResume");
    	
    	AmsipService mAmsipService = AmsipService.getService();
    	if(mAmsipService != null){
    		// A set bCallInCancel flag closes the popup as soon as it resumes; the flag is cleared
    		// so the next popup is not closed too.
    		if(mAmsipService.bCallInCancel){
    			mAmsipService.bCallInCancel = false;
    			mPopupActivity.finish();
    			Log.d("Tomas", "Force to close PopupActivity!!!!");
    		}else{
    			Log.d("Tomas", "[PopupActivity] onResume!!!!!");
    		}
    	}else{
    		Log.e("Tomas", "Error???????");
    	}
    
	}
    
    @Override 
    public void onPause() {
        super.onPause();

        Log.i("PopupActivity", "lifecycle // onPause");
    }
    
    /* Called at the end when Activity is about to be destroyed */
	@Override
	public void onDestroy() {
		// Clean singleton object
		mPopupActivity = null;
		
		// Cancels a pending ring timeout so it cannot reject or finish after the popup is gone.
		mHandler.removeCallbacks(mRingTimeoutTask);
		
		Log.i("PopupActivity", "lifecycle // onDestroy");
		
		unregisterReceiver(unlockdone);
		
		IAmsipService _service = AmsipService.getService();

	    if (_service != null) {
	        _service.removeListener(this);
	    }

	    mAmsipCalls.clear();
	    // Nulling the list makes runnables already queued by the call-event handlers return early.
	    mAmsipCalls=null;
	   
		super.onDestroy();
	}
	
	@Override
	public void onNewAmsipCallEvent(AmsipCall call) {
		if(call != null)
		{
			// The call is added on the calling thread; showing, logging and the timer are posted
			// to the UI thread because they touch views.
			mAmsipCalls.add(call);
	    	PopupActivity.this.runOnUiThread(new Runnable() {
	    		public void run() {
	    			if(mAmsipCalls == null)
	    				return;
	    			String[] AfterSplit;
	    			String[] AfterSplit2;
	    			String targeturi = null;
	    			boolean ISSERVER;
	    			// Only the first call with a positive cid, a state below 2 and the incoming
	    			// flag is shown and logged; the loop then breaks.
	    			for( AmsipCall _pCall : mAmsipCalls){
	    				if(_pCall.cid > 0)
	    				{
	    					if(_pCall.mState < 2)
	    					{						
	    						if(_pCall.mIncomingCall)
	    						{	
	    							SharedPreferences mConfiguration = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	    							// Strips the scheme and angle bracket from the remote URI. For
	    							// example, <sip:1001@host:5060> splits at the first colon into
	    							// 1001@host:5060>, then at > into 1001@host:5060, which is
	    							// shown with sip: in front. A URI without a colon is used
	    							// whole.
	    							AfterSplit2 = _pCall.mRemoteUri.split(":", 2);	    							
	    							AfterSplit2 = AfterSplit2[AfterSplit2.length > 1 ? 1 : 0].split(">", 2);
	    							targeturi = AfterSplit2[0];
	    			    			targeturi = "sip:"+targeturi;
	    							mTextView.setText(targeturi);

	    							// Cutting at the next colon leaves user@host, here 1001@host.
	    							// That is compared, ignoring case, with the configured server
	    							// id at the register server, or at the proxy server when no
	    							// register server is set.
	    							AfterSplit = AfterSplit2[0].split(":", 2);

	    							if(!"".equals(mConfiguration.getString("aver_register_server", "")))
	    							{
	    								ISSERVER = AfterSplit[0].equalsIgnoreCase((mConfiguration.getString("aver_pref_server_id", "")+"@"+mConfiguration.getString("aver_register_server", "")));
	    							}
	    							else
	    							{
	    								ISSERVER = AfterSplit[0].equalsIgnoreCase((mConfiguration.getString("aver_pref_server_id", "")+"@"+ mConfiguration.getString("aver_proxy_server", "")));
	    							}
	    							
	    							SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
									String date = sdf.format(new Date());
									SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm");
									String time = sdf2.format(new Date());
					        		ContentResolver cr = getContentResolver();
					        		ContentValues values = new ContentValues();

					        		// Splitting on @ gives the user part and the host part, here
					        		// 1001 and host:5060.
					        		String[] PathAfterSplit = AfterSplit2[0].split("@");
					        		
					        		// With auto sign-in on and a call from the configured server,
					        		// the account name is shown, the row is tied to the signed-in
					        		// account (or -1 when there is none) and CallIP holds the user
					        		// part. Otherwise the account is -1 and CallIP holds the host
					        		// part, or the whole string when there is no @.
					        		if((mConfiguration.getBoolean("aver_auto_signin", false))&&(ISSERVER))
					        		{			        							       		               
				        				mAccountTextView.setVisibility(View.VISIBLE);
					        			mAccountTextView.setText(mConfiguration.getString("aver_account_name", ""));
					            		if(AVerAccountList.SiginAccountRowID != null)
					            			values.put( "CallAccountDB_ID", AVerAccountList.SiginAccountRowID);	
					            		else
					            			values.put( "CallAccountDB_ID", "-1" );
					        			values.put( "CallIP", PathAfterSplit[0]);
					        		}			       
					        		else
					        		{		
					        			mAccountTextView.setVisibility(View.GONE);
				            			values.put( "CallAccountDB_ID", "-1" );
				            			
				            			values.put( "CallIP" , PathAfterSplit[PathAfterSplit.length > 1 ? 1 : 0] );					            			
					        		}
					        		values.put( "CallDate", date );
					        		values.put( "CallTime", time );
					        		values.put( "CallStatus", "1" );

					        		Uri uri = cr.insert(AVerCallLogTable.CONTENT_URI, values);
					        		
					        		// The row id is the third piece of the returned path split on
					        		// /. For /calllog/42 that is 42, because the leading slash
					        		// yields an empty first piece.
					        		String[] Rowid_AfterSplit = uri.getPath().split("/");
					        		CallLogRowID = Rowid_AfterSplit[2];
					        		
					        		// Any earlier timer is dropped, so a new call event restarts
					        		// the countdown instead of adding a second one.
					        		mHandler.removeCallbacks(mRingTimeoutTask);
									
									// Set Auto Miss Time
									long millis = 40000;
									
	        						// key_ringer_duration holds seconds; a value that does not
	        						// parse keeps the 40 s default.
	        						String val = mConfiguration.getString("key_ringer_duration", null);
	        						
	        						if(val != null)
	        						{
	        						    try{
	        						        millis = Integer.valueOf(val)*1000;
	        						    }
	        						    catch(Exception e)
	        						    {
	        						    }			
	        						}
		        						
	        						// Clamped to 10 through 180 s: a setting of 5 gives 5000 and
	        						// is raised to 10000, and 300 gives 300000 and is cut to
	        						// 180000.
	        						if(millis < 10000) millis = 10000; // min 10sec.
	        						if(millis > 180000) millis = 180000; // max 180sec
		        						
	        						mHandler.postDelayed(mRingTimeoutTask, millis); 	
	    			         					        		
					        		break;			            			
	    						}
	    					}
	    				}
	    			}			
	    		}
	    	});			
		}
	}

	@Override
	public void onRemoveAmsipCallEvent(AmsipCall call) {
    	PopupActivity.this.runOnUiThread(new Runnable() {
    		public void run() {
    	    	// onDestroy drops the list, so an event queued before it is ignored.
    	    	if(call != null && mAmsipCalls != null)
    	    	{
    	    		mAmsipCalls.remove(call);
    	    		// Removing the last call closes the popup, since nothing is left to answer.
    	    		if(mAmsipCalls.size() == 0)
    	    			finish();
    	    	}
    		}
    	});	
	}

	@Override
	public void onStatusAmsipCallEvent(AmsipCall call) {
		
	}

	@Override
	public void onRegistrationEvent(int rid, String remote_uri, int code,
			String reason) {
		
	}

	/**
	 * True for large and extra-large screen layouts; onCreate uses it to force landscape.
	 */
	public static boolean isTablet(Context context) {
       return (context.getResources().getConfiguration().screenLayout
               & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Enables touch handling and draws both bars at rest. The bar height is taken from the
		// surface, so the later drag drawings use the same height.
		surfaceExists = true;
		
		if (mSurfaceHolder != null) {
            final Canvas rCanvas = mSurfaceHolder.lockCanvas();
            if (rCanvas != null) {
                // 画布背景色，刷新操作
                rCanvas.drawColor(Color.TRANSPARENT, Mode.CLEAR);

                // 当前位置画图
                mDrawableHeight = mSurfaceView.getHeight();
                
                // The left bar spans 0 to 57 and the right bar spans width-57 to width, each at
                // the full surface height.
                int posx = 0;
            	int posh = 0;
            	
            	//left ( Accept )
            	mLeftDrawable.setBounds(0, 0 + posh, mDrawableWidth + posx, mDrawableHeight + posh);
            	mLeftDrawable.draw(rCanvas);
                	//right ( hang )
                    mRightDrawable.setBounds(-mDrawableWidth + mSurfaceView.getWidth(), 0 + posh, mSurfaceView.getWidth(), mDrawableHeight + posh);
                    mRightDrawable.draw(rCanvas);
                
                // 解锁
                mSurfaceHolder.unlockCanvasAndPost(rCanvas);

            }
        }
		
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Touches are swallowed from here until the surface is created again.
		surfaceExists = false;
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed. With neither latch set it rejects the call with 603 like the
		// decline button; otherwise it does nothing, so back never simply closes the ringing
		// popup.
		if (keyCode == KeyEvent.KEYCODE_BACK) {   
			if(AlreadyHang != true && AlreadyAccept != true)
			{
				TerminateCall(603);
				finish();
				AVerInCallActivity mAVerInCallActivity = AVerInCallActivity.getActivity();
				if(mAVerInCallActivity != null)
					mAVerInCallActivity.finish();
			}	
			
			return true; 
		} 
		else
		{			
			return super.onKeyDown(keyCode, event); 
		}		
	}
}
