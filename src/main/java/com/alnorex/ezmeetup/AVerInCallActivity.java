/*
 * Runs the in-call screen of a SIP call. It registers with AmsipService as a listener and keeps a
 * local list of AmsipCall objects. New, remove and status events are posted onto the UI thread
 * through PageActivity and then redrawn as remote URI, status text and audio bandwidth figures.
 * For outgoing calls a local camera preview is shown on a SurfaceView. Once a call reaches state 2
 * and its video has started, the camera is released and InVideoCallActivity is launched with the
 * call's did and the mic and camera toggles. Hanging up, by button or Back, runs hang() and then
 * posts to callStatusHandler, which opens AVerCallEndActivity with the reason and duration_time.
 */
package com.alnorex.ezmeetup;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.beldanix.amsip.AmsipTask;
import com.beldanix.amsip.AudioCompatibility;
import com.beldanix.amsip.AudioInput;
import com.beldanix.amsip.AudioOutput;
import com.beldanix.amsip.ContactInfo;
import com.beldanix.amsip.video.VideoCameraPreview;
import com.solravan.meeting.R;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class AVerInCallActivity extends Activity implements SensorEventListener, IAmsipServiceListener {
	private TextView mTextView_remoteuri; 
	private TextView mTextView_SipAccount;
	private TextView mTextView_status;
	
	private TextView mTextView_Call_status;
	private TextView mTextView_callTime;
	/**
	 * Set in onCreate and cleared in onDestroy, so getActivity() returns null whenever no in-call
	 * screen exists; hang() relies on that check.
	 */
	private static AVerInCallActivity mAVerInCallActivity = null;
	/**
	 * Sent as the "time" extra to the end screen; within this class it is only ever reset to
	 * "00:00", by Init.
	 */
	public static String duration_time = "00:00";

	/**
	 * Created in onResume, filled by onNewAmsipCallEvent, and cleared and set to null in
	 * onDestroy; every reader here returns early or does nothing while it is null.
	 */
	private List<AmsipCall> mAmsipCalls = null;
	/**
	 * The cid of the call whose details are shown; -1 means none is chosen yet, and getCurrentCall
	 * then picks one.
	 */
	int active_cid = -1;
	
	private ImageButton mButton_back;
	private ImageButton mButton_next;
	private ImageButton mButton_dtmfquit;
	
	private Button mButton_dtmfp;
	private Button mButton_dtmfs;
	private Button mButton_dtmf0;
	private Button mButton_dtmf1;
	private Button mButton_dtmf2;
	private Button mButton_dtmf3;
	private Button mButton_dtmf4;
	private Button mButton_dtmf5;
	private Button mButton_dtmf6;
	private Button mButton_dtmf7;
	private Button mButton_dtmf8;
	private Button mButton_dtmf9;
	private TextView mTextView_lossrate;
	private TextView mTextView_uploadrate;
	private TextView mTextView_downloadrate;
	/**
	 * Static, so the value is shared by every instance of this screen; each place that clears it
	 * also calls setSpeakerModeOff on the service when it was true.
	 */
	static boolean speaker_mode = false;
	
	/**
	 * Used only when no proximity Sensor exists; turnOnProximitySensor acquires it and
	 * turnOffProximitySensor releases it.
	 */
	private PowerManager.WakeLock mProximityWakeLock = null;
	private SensorManager mSensorManager = null;
	private Sensor mSensor = null;
	/**
	 * The sensor listener stays registered from onCreate to onDestroy, so this flag alone decides
	 * whether onSensorChanged reacts.
	 */
	private boolean mSensorEnabled = false;
	/**
	 * Read from the "outgoing" extra; only the value 1 lets surfaceChanged open the local camera
	 * preview, and 0 is the default when the extra is absent.
	 */
	private int isOutgoing = 0;
	Camera camera;
	private SurfaceView sView;
	private SurfaceHolder surfaceHodler;
	int screenWidth, screenHeight;
	boolean isPreview = false;
	/**
	 * Set in onPause once the video screen has been launched; from then on updateCallInfo skips
	 * answering and video start for this instance.
	 */
	private boolean bVideoCall = false;
	/**
	 * Set just before InVideoCallActivity is started, so neither onResume nor updateCallInfo
	 * launches it a second time, and surfaceChanged stops reopening the camera; only Init resets
	 * it.
	 */
	private boolean gotoVideo = false;
	private ImageView mButton_Hang;
	
	public boolean get_AlreadyHang(){ return AlreadyHang; }
	private ImageView mButton_Mic;
	private ImageView mButton_SwitchCamera;
	private ImageView mButton_OffOnCamera;
	private LinearLayout CallinLayout;
	private RelativeLayout CancellLayout;
	
	/**
	 * These three toggles are passed as extras to InVideoCallActivity so the video screen starts
	 * in the same state.
	 */
	private boolean bfrontCamera = true;		//default is front camera
	private boolean bMicOn = true;				//true Mic open or  close
	private boolean bOpenCamera = true;	//true Camera is open or  close
	private SharedPreferences mConfiguration;
	private SharedPreferences mSP;
	/**
	 * Loaded from "aver_auto_signin" in onCreate; when true, updateCallInfo also shows the
	 * configured account name.
	 */
	private boolean bsigin = false;
	/**
	 * Set at the very start of hang(), so a second Hang click does nothing, and Back after hanging
	 * up is passed on to the system instead of hanging up again.
	 */
	private boolean AlreadyHang = false;
	private ImageView CameraDisableView;
	
	/**
	 * Handler built on the thread that constructs the activity, so handleMessage runs on the UI
	 * thread; msg.obj carries the end reason. It opens the end screen and finishes any live
	 * InVideoCallActivity, but does not finish this activity.
	 */
	public class callStatusHandler extends Handler {
        @Override
        public void handleMessage(Message msg){
        	Log.e("AVerInCallactivity", "lifecycle //callStatusHandler");
	    	Bundle reason_bundle = new Bundle();
	    	reason_bundle.putString("reason", (String)msg.obj);
	    	reason_bundle.putString("time", duration_time);
	    	Intent toEnd = new Intent();
	    	toEnd.setClass(AVerInCallActivity.this, AVerCallEndActivity.class);
		    toEnd.putExtras(reason_bundle);         
	    	startActivity(toEnd);
	    	if(InVideoCallActivity.getActivity()!=null)
	    		InVideoCallActivity.getActivity().finish();
	    	
        }
	}              
	public callStatusHandler message = new callStatusHandler();
	
	static final int DIALOG_DTMF = 0;
	@Override
	protected Dialog onCreateDialog(int id) {
	    // Only DIALOG_DTMF builds a dialog, from the dtmf_layout; any other id returns null.
	    Dialog dialog;
	    switch(id) {
	    case DIALOG_DTMF:
	        dialog = new Dialog(getApplicationContext());
	        dialog.setContentView(R.layout.dtmf_layout);
	        dialog.setTitle(getString(R.string.incall_dtmf_title));
	        
	        // These layout lookups use the activity's own view tree, not the dialog's.
	        CallinLayout = (LinearLayout)findViewById(R.id.CallinLayout);
	        CancellLayout = (RelativeLayout)findViewById(R.id.CancellLayout);
	        break;
	    default:
	        dialog = null;
	        break;
	    }
	    return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i("InCallActivity", "lifecycle // onCreate");
		// The layout must be set before Init, because Init looks up every view and attaches the
		// click listeners.
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.aver_incall_layout);
				
		AVerInCallActivity.mAVerInCallActivity = this;
		mSP = getActivity().getSharedPreferences("settings",Activity.MODE_PRIVATE);
		// Tablets are locked to landscape; initCamera relies on this when it uses a display angle
		// of 0 there.
		if(isTablet(this))
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		mConfiguration = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// With readAgain set to false, the XML defaults are written only if they were never
		// applied before, so the getBoolean below sees the configured default on first run.
		PreferenceManager.setDefaultValues(getApplicationContext(), R.xml.aver_pref_config, false);
		bsigin = mConfiguration.getBoolean("aver_auto_signin", false);
		PowerManager pManager = (PowerManager) getSystemService(android.content.Context.POWER_SERVICE);
		// With no extras, isOutgoing stays 0 and the preview is never opened by surfaceChanged.
		Bundle bundle = getIntent().getExtras();
		if(bundle != null)
		{
			isOutgoing = bundle.getInt("outgoing");
		}
		bVideoCall = false;
		mSensorEnabled = false;
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		if (mSensor != null) {
			// The listener is registered for the whole life of the activity; mSensorEnabled
			// decides whether events matter.
			mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_UI);
			Log.i("AmsipService", "proximity sensor detected (Sensor.TYPE_PROXIMITY)");
		} else {
			// Cleared so onDestroy skips unregistering; from here on, proximity handling uses only
			// the wake lock or nothing.
			mSensorManager = null;
			try {
				// getSupportedWakeLockFlags and PROXIMITY_SCREEN_OFF_WAKE_LOCK are reached by
				// reflection; if either is missing, the catch below leaves the wake lock null.
				Method isWakeLockLevelSupportedMethod = pManager.getClass().getDeclaredMethod("getSupportedWakeLockFlags");
				int flags = (Integer) isWakeLockLevelSupportedMethod.invoke(pManager);
				Log.i("AmsipService", ">>> Flags supported : "+ flags);
	
				Field f =  PowerManager.class.getDeclaredField("PROXIMITY_SCREEN_OFF_WAKE_LOCK");
				int fieldWakeLock = (Integer)f.get(null);
	
				// The wake lock is created only when the proximity flag bit is among the supported
				// flags; for example, a flags value without that bit set falls to the "NO
				// proximity sensor" branch.
				if((fieldWakeLock & flags) != 0){
					Log.i("AmsipService", "proximity sensor detected (PROXIMITY_SCREEN_OFF_WAKE_LOCK)");
					mProximityWakeLock = pManager.newWakeLock(fieldWakeLock, "AmsipService");
					// Without reference counting, one release undoes any number of acquires; the
					// on/off methods also check isHeld before acting.
					mProximityWakeLock.setReferenceCounted(false);
				} else {
					Log.i("AmsipService", "NO proximity sensor detected (1)");
				}
			} catch (Exception e) {
				mProximityWakeLock = null;
				Log.i("AmsipService", "NO proximity sensor detected (2)");
			}
		}

		// -1 forces getCurrentCall to search the list for an active call.
		active_cid = -1;
		
		Init();
		AlreadyHang = false;
	}
	
	public static AVerInCallActivity getActivity(){
		return mAVerInCallActivity;
	}
	
    /**
     * Only flips the flag and the icon; the flag reaches the call only as the "MicOn" extra handed
     * to the video screen.
     */
    private View.OnClickListener MicBtnListener = new View.OnClickListener() {
    	@Override
    	public void onClick(View v) {
    		bMicOn = !bMicOn;
    		if(!bMicOn)
    			mButton_Mic.setImageResource(R.drawable.microphone_mute);
    		else
    			mButton_Mic.setImageResource(R.drawable.microphone);
    	}
    };
    /**
     * The end screen is opened even when hang() returns non-zero; earlyRelease is requested on the
     * service only for a 0 result.
     */
    private View.OnClickListener HangBtnListener = new View.OnClickListener() {
    	@Override
    	public void onClick(View v) {
        	if(!AlreadyHang)
        	{
        		int result = hang();
        		if(result == 0)
        			AmsipService.getService().earlyRelease();
        		Message m = new Message();
        		m.obj = getText(R.string.call_ended);
        		message.sendMessage(m);	
        	}
    	}
    };
    /**
     * initCamera releases the current camera before opening the other one, so only one is held at
     * a time.
     */
    private View.OnClickListener SwitchCameraBtnListener = new View.OnClickListener() {
    	@Override
    	public void onClick(View v) {
    		bfrontCamera = !bfrontCamera;
    		initCamera();
    	}
    };
    /**
     * Hiding the SurfaceView destroys its surface, and surfaceDestroyed then releases the camera;
     * showing it again recreates the surface, and surfaceChanged reopens the camera for outgoing
     * calls.
     */
    private View.OnClickListener OffOnCameraBtnListener = new View.OnClickListener() {
    	@Override
    	public void onClick(View v) {
    		bOpenCamera = !bOpenCamera;
    		if(bOpenCamera)
    		{
    			mButton_OffOnCamera.setImageResource(R.drawable.camera);
    			sView.setVisibility(View.VISIBLE);
    			CameraDisableView.setVisibility(View.GONE);
    			
    		}	
    		else 
    		{
    			mButton_OffOnCamera.setImageResource(R.drawable.camera_close);
    			sView.setVisibility(View.GONE);
    			CameraDisableView.setVisibility(View.VISIBLE);
    		}
    	}
    };
    
    /**
     * Any open camera is released first, so at most one Camera is held. The front camera gets one
     * retry after 500 ms, because open throws RuntimeException while the device is busy; a rear
     * camera that fails to open shows the same error at once.
     * Orientation is 90 on phones and 0 on tablets, since tablets are locked to landscape.
     */
    private void initCamera(){
    	if(camera != null)
    	{
    		camera.stopPreview();
    		camera.release();
    		camera = null;
    		isPreview = false;
    	}
    	// The camera is opened only when no preview is running; the block below then sets up and
    	// starts the preview on the opened camera.
    	if(!isPreview){
        	int angle = 90;
        	if(isTablet(this))
        		angle = 0;
        	if (bfrontCamera){
            	try{
         		   camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_FRONT);
                   camera.setDisplayOrientation(angle);
            	}catch (RuntimeException e){
            		// retry once after a short delay
            		try{
                	   Thread.sleep(500);
                       android.util.Log.e("Peter","[AVerInCall]second open Camera");
                       camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_FRONT);
                       camera.setDisplayOrientation(angle);
            		}catch(Exception sube)
            		{
            			android.util.Log.e("Peter","[AVerInCall]fail to open camera");
            			Toast.makeText(getApplicationContext(), "Open Camera error", Toast.LENGTH_SHORT).show();
            			sube.printStackTrace();
            			camera = null;
            		}
            		
            	}
        	}
        	else{
        		   // The rear choice opens camera id 0 directly, with no retry.
        		   int cameraId = 0; 
        		   try{
        			   camera = Camera.open(cameraId);
        			   camera.setDisplayOrientation(angle);
        		   }catch (RuntimeException e){
        			   Toast.makeText(getApplicationContext(), "Open Camera error", Toast.LENGTH_SHORT).show();
        			   camera = null;
        		   }
        	}
        	
        }
        if(!isPreview && camera != null) {
           Camera.Parameters parameters = camera.getParameters();
           if (bfrontCamera){
                parameters.setPreviewSize(screenWidth, screenHeight);
           }else{
                parameters.setPreviewSize(screenWidth, screenHeight);
           }
           parameters.setPreviewFpsRange(4, 10);
           parameters.set("camera-id",2);
           parameters.setPictureFormat(ImageFormat.JPEG);
           parameters.set("jpeg-quality", 85);
           parameters.setPictureSize(screenWidth, screenHeight);

           
           try {
               // setPreviewDisplay has to come before startPreview; if it throws IOException, the
               // error is only printed and the preview is started anyway.
               camera.setPreviewDisplay(surfaceHodler);
               
           } catch (IOException e) {
               e.printStackTrace();
           }
           camera.startPreview();
           isPreview = true;
           // "local_fps" from the "settings" preferences; 0, which is also the default when unset,
           // means automatic mode. For example, 15 disables the source size converter and sets the
           // encoder to 15 fps, while 0 on a multi-core device runs resizeDecision once.
           float fps = mSP.getFloat("local_fps",0);
           android.util.Log.d("Peter","fps="+fps);

           if (fps == 0){
        	   int cpucount = AmsipService.getService().CPUnum;
	           if(cpucount > 1){
		           // addConverter guards resizeDecision so that reopening the camera, for example
		           // after a switch, does not run it again.
		           if(VideoCameraPreview.addConverter == false){
		        	   VideoCameraPreview.resizeDecision(camera);
		        	   android.util.Log.d("Peter", "[Peter]resizeDecision");
		           }else{
		        	   android.util.Log.d("Peter", "[AVerInCall]Already set resize");
		           }
	           }
	           else
	        	   android.util.Log.e("Peter", "[AVerInCall]The single core device");
           }
           else{		// local fps configured
        	   	   // A fixed fps turns the size converter off and clears addConverter, so a later
        	   	   // switch to automatic mode will run resizeDecision again.
        	   	   AmsipTask.getAmsipTask().setsourcesizeconverter(0);
        	   	   AmsipTask.getAmsipTask().setencfps(fps);
	        	   VideoCameraPreview.addConverter = false;
	        	   android.util.Log.i("Peter", "not addConverter");
           }
        } 
    }
	@Override
	public void onResume() {
		Log.i("InCallActivity", "lifecycle // onResume");
		super.onResume();
		// The hardware volume keys control the in-call audio stream while this screen is shown;
		// onPause puts back the default stream.
		setVolumeControlStream(AudioCompatibility.mAudiomanager_stream_type);
		// onPause released the camera, so the preview flag is cleared to let initCamera open it
		// again.
		isPreview = false;
		if (mAmsipCalls == null)
        	mAmsipCalls = new ArrayList<AmsipCall>();
		active_cid = -1;
		
		/* set listener for events on call state - on ended - on onhold */
		IAmsipService _service = AmsipService.getService();
		// The listener is added on every resume but removed only in onDestroy.
		if (_service != null)
			_service.addListener(this);

		/* check if there is a pending call */
		if (mAmsipCalls.size() > 0)
			Log.i("InCallActivity", "lifecycle // onResume: active call pending");
		else {
			Log.i("InCallActivity", "lifecycle // onResume: no active call pending");
			/* if service was running but no pending call */
			updateCallInfo(null);
		}
		
		// For each connected call (did > 0, state 2): turn on proximity handling, start video if
		// not started, and once video runs, hand off to the video screen at most once per
		// gotoVideo cycle.
		for (AmsipCall _pCall : mAmsipCalls) {
			if (_pCall.did > 0 && _pCall.mState == 2) {
				turnOnProximitySensor();
				Log.i("AmsipService","starting video");
				if (_pCall.mVideoStarted == false) { Log.i("AmsipService","starting video2"); _pCall.startvideo(); }
			    if(Build.VERSION.SDK_INT > Build.VERSION_CODES.DONUT && _pCall.mVideoStarted && gotoVideo==false)    
				{
					Intent intent_inVideo = new Intent("android.intent.action.MAIN");
		            intent_inVideo.setClass(this, InVideoCallActivity.class);
		            // FLAG_ACTIVITY_CLEAR_TOP reuses an existing InVideoCallActivity in the task
		            // and clears the activities above it, instead of stacking a second copy.
		            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
		            	intent_inVideo.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		            Bundle bundle = new Bundle();
		    		bundle.putInt("did", _pCall.did);
		    		bundle.putBoolean("frontCamera", bfrontCamera);
		    		bundle.putBoolean("MicOn", bMicOn);
		    		bundle.putBoolean("OpenCamera", bOpenCamera);
		    		intent_inVideo.putExtras(bundle);
		    		
		    		// The local camera is released before the video screen starts, so it is free
		    		// for that screen to open.
		    		if(camera != null){
		    			if(isPreview) 
		    			{
		    				camera.stopPreview();
		    			}
		    			
		    			camera.release();
		    			camera = null;
		    			isPreview = false;
	        		}
		    		gotoVideo = true;
		            startActivity(intent_inVideo); 
				}
			}
		}
		// Called for its side effect only: active_cid is set again from the list.
		getCurrentCall();
		Log.e("onResume",""+bVideoCall+"");
	}

	@Override
	public void onPause() {
		Log.i("InCallActivity", "lifecycle // onPause");
		Log.i("InCallActivity", "lifecycle // onPause");
		// Proximity handling and the camera are dropped while the screen is not in the foreground;
		// onResume turns them back on for established calls.
		turnOffProximitySensor();
		setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
		if(camera != null){
			camera.stopPreview();
			camera.release();
			camera = null;
			isPreview = false;
		}
		// Once the video screen has been launched, this instance stops answering calls and
		// starting video in updateCallInfo.
		if(gotoVideo)	bVideoCall = true;
		super.onPause();
		
	}

	@Override
	public void onDestroy() {
		Log.i("InCallActivity", "lifecycle // onDestroy");
		
		// The listener is removed and the list released before the static reference is cleared, so
		// events stop reaching an instance that is going away.
		turnOffProximitySensor();
		
		IAmsipService _service = AmsipService.getService();
		if (_service != null)
			_service.removeListener(this);
		
		if (mAmsipCalls != null) {
			mAmsipCalls.clear();
			mAmsipCalls = null;
		}
		
		if (mSensorManager != null)
			mSensorManager.unregisterListener(this);
		mSensor = null;
		mSensorManager = null;
		
		mAVerInCallActivity = null;
		super.onDestroy();
	}
	
	
	
	public void Init() {
		// gotoVideo is reset here, so a new instance may launch the video screen again.
		gotoVideo = false;
		
		mButton_back = (ImageButton)findViewById(R.id.ImageButton_back);
		mButton_next = (ImageButton)findViewById(R.id.ImageButton_next);

		// Back and next stay hidden until updateCallInfo counts more than one active call.
		mButton_back.setVisibility(View.GONE);
		mButton_next.setVisibility(View.GONE);

    	mTextView_remoteuri = (TextView) findViewById(R.id.TextView_remoteuri);
    	mTextView_SipAccount = (TextView) findViewById(R.id.TextView_SipAccount);
    	mTextView_status = (TextView) findViewById(R.id.TextView_status);

    	mTextView_lossrate = (TextView) findViewById(R.id.TextView_lossrate);
    	mTextView_uploadrate = (TextView) findViewById(R.id.TextView_uploadrate);
        mTextView_downloadrate = (TextView) findViewById(R.id.TextView_downloadrate);
        mTextView_callTime = (TextView) findViewById(R.id.TextView_callTime);
        mTextView_Call_status = (TextView) findViewById(R.id.TextView_call_ended);
        
        mButton_Hang = (ImageView) findViewById(R.id.Button_Hang);
        mButton_Mic = (ImageView) findViewById(R.id.Button_Mic);
        mButton_SwitchCamera = (ImageView) findViewById(R.id.Button_switch_camera);
        mButton_OffOnCamera = (ImageView) findViewById(R.id.Button_OffOnCamera);
        CameraDisableView = (ImageView) findViewById(R.id.camera_disable);
        mButton_Hang.setOnClickListener(HangBtnListener);
        mButton_Mic.setOnClickListener(MicBtnListener);
        mButton_SwitchCamera.setOnClickListener(SwitchCameraBtnListener);
        mButton_OffOnCamera.setOnClickListener(OffOnCameraBtnListener);
        
        CallinLayout = (LinearLayout)findViewById(R.id.CallinLayout);
        CancellLayout = (RelativeLayout)findViewById(R.id.CancellLayout);
   
        duration_time = "00:00";
        
		sView = (SurfaceView) this.findViewById(R.id.ImageView_contactimage);
		// SURFACE_TYPE_PUSH_BUFFERS is needed for camera preview on older Android versions; newer
		// versions set it on their own and ignore the call.
		sView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			
		surfaceHodler = sView.getHolder();
		// The camera is released whenever the surface goes away or is recreated; it is opened only
		// in surfaceChanged, and only for an outgoing call not yet handed to the video screen, so
		// incoming calls never show a local preview here.
		surfaceHodler.addCallback(new SurfaceHolder.Callback() {

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
            	if(camera !=null) {
            		if(isPreview)
            		{
            			camera.stopPreview();
            		}
            		camera.release();
            		camera = null;
            		isPreview = false;
            	}
            }
            
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
            	if(camera !=null) {
            		if(isPreview)
            		{
            			camera.stopPreview();
            		}
            		camera.release();
            		camera = null;
            	}
            }
            @Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height_) {
		    	if (isOutgoing == 1 && gotoVideo == false)
		    		{
		    		Log.i("InCallActivity", "lifecycle // initCamera");
		    		initCamera();
		    		}
            }
            
           
        });
		
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_togglebluetooth, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_togglebluetooth:
			{
				IAmsipService _service = AmsipService.getService();
				if (_service != null)
					_service.toggleBluetoothSupport();
				return true;
			}
		}
		return false;
	}
	
	
	
	/**
	 * Returns the call to display and keeps active_cid in step. A cid still in the list wins.
	 * Otherwise the first call with cid > 0 and state below 3 is taken, and failing that, the
	 * first call with cid > 0. For example, with [cid 5 state 3, cid 7 state 2] and active_cid -1,
	 * cid 7 is chosen. With only [cid 5 state 3], cid 5 is returned. It returns null when the list
	 * is null or holds no positive cid.
	 */
	public AmsipCall getCurrentCall() {
		if (mAmsipCalls == null) {
			return null;
		}
		
		/* first check if that call is still in the Call Map */
		if (active_cid > 0) {
			for (AmsipCall pCall : mAmsipCalls) {
				if (pCall.cid == active_cid) return pCall;
			}
			// The stored cid left the list, so the search below chooses again.
			active_cid = -1;
		}
		
		/* this cid has to be found in Calls Map */
		if (active_cid == -1) {
			//search the cid that is in state below MS_STATE_TERMINATED (meaning active)
			for (AmsipCall pCall : mAmsipCalls) {
				if (pCall.cid > 0 && pCall.mState < 3) {
					active_cid = pCall.cid;
					return pCall;
				}
			}

			/* else, take the first call with a valid cid */
			for (AmsipCall pCall : mAmsipCalls) {
				if (pCall.cid > 0) {
					active_cid = pCall.cid;
					return pCall;
				}
			}
		}
		
		return null;
	}
    /**
     * Called when a call event carries no call. It shows audio bandwidth and loss for the first
     * call with cid > 0 and state up to 2. Zeros are shown when there is no such call or it has no
     * dialog id yet. For example, 12.5 gives "up: 12.50 Kb/s" and a loss of 3 gives "loss: 3.00%".
     */
    public void onUpdateUi() {
    	IAmsipService _service = AmsipService.getService();
		if (_service == null)
			return;
		
		AmsipTask _amsipTask = _service.getAmsipTask();
		if (_amsipTask == null)
			return;
    	
		if (mAmsipCalls == null)
			return;

		AmsipCall pCall = null;
    	for (AmsipCall _pCall : mAmsipCalls) {
    		if ((_pCall.cid > 0) && (_pCall.mState <= 2)) {
    			pCall = _pCall;
    			break;
    		}
    	}
    	
    	if (pCall == null || pCall.cid <= 0 || pCall.did <= 0) {
    		mTextView_uploadrate.setText("up: 0.00Kb/s");
        	mTextView_downloadrate.setText("down: 0.00Kb/s");
        	mTextView_lossrate.setText("loss: 00%");
        	
    		return;
    	}

    	float tempvalue1 = _amsipTask.amsessiongetaudiouploadbandwidth(pCall.did);
		mTextView_uploadrate.setText(String.format("up: %.02f Kb/s", tempvalue1));
    	
		tempvalue1 = _amsipTask.amsessiongetaudiodownloadbandwidth(pCall.did);
		mTextView_downloadrate.setText(String.format("down: %.02f Kb/s", tempvalue1));
		
		tempvalue1 = _amsipTask.amsessiongetaudiopacketloss(pCall.did);
		mTextView_lossrate.setText(String.format("loss: %.2f%%", tempvalue1));
    }
    
	/**
	 * Fills mDisplayName and mContactImage of the call. Without the service or its task, it uses
	 * the remote URI and the default avatar. Otherwise it takes the user part of the remote URI
	 * and looks it up in the contacts, falling back to the remote URI when the name is null or
	 * empty.
	 */
	private void fillContactInfoFromNumber(AmsipCall pCall) {
    	IAmsipService _service = AmsipService.getService();
		if (_service == null) {
			pCall.mDisplayName = pCall.mRemoteUri;
	        pCall.mContactImage = getResources().getDrawable(R.drawable.avatar);
			return;
		}
		
		AmsipTask _amsipTask = _service.getAmsipTask();
		if (_amsipTask == null) {
			pCall.mDisplayName = pCall.mRemoteUri;
	        pCall.mContactImage = getResources().getDrawable(R.drawable.avatar);
			return;
		}
		
	    /* get the number first */
	    String number = _amsipTask.amurigetusername(pCall.mRemoteUri);
	  if( Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR )
		{	
			ContactAccessor mContactAccessor = ContactAccessor.getInstance();
			ContactInfo contactInfo = mContactAccessor.loadContactFromNumber(getContentResolver(), getResources(), number);
	        pCall.mContactImage = contactInfo.getContactImage();
	    	pCall.mDisplayName = contactInfo.getDisplayName();
		
	    	if (pCall.mDisplayName == null || pCall.mDisplayName.length() == 0) {
	    		pCall.mDisplayName = pCall.mRemoteUri;
	    	}
		}
		else
		{
		
	    	ContactAccessor mContactAccessor = ContactAccessor.getInstance();
	    	ContactInfo contactInfo = mContactAccessor.loadContactFromNumber(getContentResolver(), getResources(), number);
	        pCall.mContactImage = contactInfo.getContactImage();
	    	pCall.mDisplayName = contactInfo.getDisplayName();
		
	    	if (pCall.mDisplayName == null || pCall.mDisplayName.length() == 0) {
	    		pCall.mDisplayName = pCall.mRemoteUri;
	    	}
		}
    }
    
	
    /* EVENTS */
    
	public void updateCallInfo(AmsipCall pCall) {
		if (mAmsipCalls != null) {
		
		int call_size = mAmsipCalls.size();
		
		// With no calls left, speaker mode is switched off and the status text is cleared.
		if (call_size == 0) {
			IAmsipService _service = AmsipService.getService();
			if (_service != null && speaker_mode == true)
				_service.setSpeakerModeOff();
			speaker_mode = false;
			mTextView_status.setTextSize(25);
			mTextView_status.setText("");
			
			mButton_back.setVisibility(View.GONE);
        	mButton_next.setVisibility(View.GONE);
		} else {
			
			if (call_size > 1) {
    			int count_active = 0;
    			for (AmsipCall _pCall : mAmsipCalls) {
    				// Counts calls still below state 3; the navigation buttons appear only when at
    				// least two are counted.
    				if (_pCall.cid > 0 && _pCall.mState < 3)       // if this call is not in the terminated or released state
    					count_active++;
    			}
    			if (count_active > 1) {
    				mButton_back.setVisibility(View.VISIBLE);
    				mButton_next.setVisibility(View.VISIBLE);
    			}
    		}
			
			/* cid displayed in textview is the one stored in active_cid */
			if (pCall == null || pCall.cid != active_cid)
				return;
				// Contact data is looked up only once per call, while the display name is still
				// null; if the lookup throws, the remote URI and default avatar are used.
				if(pCall.mDisplayName == null) {
					try {
    					fillContactInfoFromNumber(pCall);
            		} catch (Exception e) {
            			e.printStackTrace();
						pCall.mDisplayName = pCall.mRemoteUri;
				        pCall.mContactImage = getResources().getDrawable(R.drawable.avatar);
            		}
				}
				if(pCall.mDisplayName == null) {
					pCall.mDisplayName = pCall.mRemoteUri;
				}
				String URI ;
				String Account = "";
				// The URI text is built the same way in both branches; only the account label
				// depends on bsigin.
				if(bsigin)
				{
					// Whatever follows the first colon gets the "sip:" prefix. For example,
					// "sip:100@pbx" becomes "100@pbx" and then "sip:100@pbx" again; a contact's
					// name with no colon, "Bob", becomes "sip:Bob".
					URI = pCall.mDisplayName.substring(pCall.mDisplayName.indexOf(':') + 1);
					
					URI = "sip:"+URI;
					Account = mConfiguration.getString("aver_account_name", "");
				}
				else
				{
					URI = pCall.mDisplayName.substring(pCall.mDisplayName.indexOf(':') + 1);
					URI = "sip:"+URI;
				}
				mTextView_remoteuri.setText(URI);
				mTextView_SipAccount.setText(Account);
				// The status text follows the state: an incoming call below 2 is "incoming"; an
				// outgoing call shows trying at 0 and ringing at 1; 2 is established and 3 or more
				// disconnected.
				if (pCall.isIncomingCall()) {
					if (pCall.mState < 2) mTextView_status.setText(getString(R.string.incoming_call));
				} else {
					if (pCall.mState < 1) mTextView_status.setText(getString(R.string.state_trying));
					else if (pCall.mState < 2) mTextView_status.setText(getString(R.string.state_ringing));
				}

				if (pCall.mState == 2) {
    				mTextView_status.setText(getString(R.string.state_established));
    				
    				// From here the call from getCurrentCall is used, and it can differ from the
    				// call passed in. If that call is still below state 2, it is answered. If it
    				// is established, its video is started and the video screen is launched.
    				pCall = getCurrentCall();
					if(!bVideoCall){
	    		   		/* if it is ringing => answer call */ 
	    				if (pCall.cid > 0 && pCall.mState < 2) {
	    					// Answers with SIP 200 OK and redraws; for a result of 0 or more,
	    					// ringing stops, audio goes to in-call mode, speaker mode is cleared
	    					// and proximity handling is turned on.
	    					int i = pCall.answer(200, 1);
	    					updateCallInfo(pCall);
	    					IAmsipService _service = AmsipService.getService();
	    					if ( _service != null && i >= 0 )
	    					{
	    						_service.stopPlayer();
	    						_service.setAudioInCallMode();
	    					
	    						if (speaker_mode == true)
	    						{
	    							_service.setSpeakerModeOff();
	    							speaker_mode = false;
	    						}
	    					}
	    					if(i>=0)
	    					{
	    						turnOnProximitySensor();
	    					}
	    					
	    				} else if (pCall.cid > 0 && pCall.mState == 2) {
	    					Log.i("AmsipService","starting video");
	    					if (pCall.mVideoStarted == false) 
	    					{
	    						Log.i("AmsipService","starting video2");
	    						int i = pCall.startvideo();
	    						// A result of -3 makes it fetch the current call again and redraw;
	    						// the launch check below then reads mVideoStarted of that fetched
	    						// call.
	    						if(i == -3)
	    						{
	    							pCall = getCurrentCall();
	    							updateCallInfo(pCall);
	    						}	
	    						Log.i("Peter", "[AVerInCall]starting video OK");
	    					}	
	        				if(Build.VERSION.SDK_INT > Build.VERSION_CODES.DONUT && pCall.mVideoStarted)
	        				{
	        					Log.d("gotoVideo",""+gotoVideo+"gotoVideo");
	        					// Checking gotoVideo keeps repeated status events from launching
	        					// the video screen more than once.
	        					if(gotoVideo==false){
	        						Intent intent_inVideo = new Intent("android.intent.action.MAIN");
		        		            intent_inVideo.setClass(this, InVideoCallActivity.class);
		        		            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
		        		            	intent_inVideo.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        		            Bundle bundle = new Bundle();
		        		    		bundle.putInt("did", pCall.did);
		        		    		bundle.putBoolean("frontCamera", bfrontCamera);
		        		    		bundle.putBoolean("MicOn", bMicOn);
		        		    		bundle.putBoolean("OpenCamera", bOpenCamera);
		        		    		intent_inVideo.putExtras(bundle);
		        		    		
		        		    		// The camera is released before the video screen starts, as in
		        		    		// onResume, but isPreview is left as it is here.
		        		    		if(camera != null){
		        		    			Log.i("Peter", "[AVerInCall]stop camera");
		        		    			if(isPreview) 
		        		    				camera.stopPreview();
		        		    			camera.release();
		        		    			camera = null;
		        	        		}
		        		    		gotoVideo = true;
		        		            startActivity(intent_inVideo); 
		        		            Log.i("Peter", "[AVerInCall]startActivity(InVideoCallActivity)");
	        					}
	        				}
	    				}
					} //!bVideoCall
    				
    			} else if (pCall.mState >= 3){
    				mTextView_status.setText(getString(R.string.state_disconnected));
    			}
				
		}
		}
	}
	
	/* from IAmsipServiceListener */
	@Override
	public void onNewAmsipCallEvent(final AmsipCall pCall) {
		PageActivity pPageActivity = PageActivity.getPageActivity();
        if (pPageActivity == null) {
        	Log.e("InCallActivity", "pageActivity is null for onNewAmsipCallEvent event?");
            return;
        }
        
        pPageActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	if (pCall == null)
            		onUpdateUi();
            	else {
            		if (mAmsipCalls != null) {
            			// check that call does not already exists in map
            			for (AmsipCall _pCall : mAmsipCalls) {
            				if ((_pCall.cid == pCall.cid) && (_pCall.did == pCall.did)) {
    	                		Log.e("AmsipService", "Adding twice the same call on InCallActivity");
            					return;
            				}
            			}
            			
    	                // Proximity handling is turned on for an established call or any outgoing
    	                // call, so an incoming call that is still ringing leaves it off.
    	                if (pCall.mState == 2)
    	                	turnOnProximitySensor();	// to the check if the screen has to be off or on
    	                else if (pCall.mIncomingCall == false) {
    	                	// normal situation for outgoing call
    	                	turnOnProximitySensor();	// to the check if the screen has to be off or on
    	                	
    	                }
    	                
                		mAmsipCalls.add(pCall);
    	                // The newest call becomes the one on display.
    	                active_cid = pCall.cid;
    	                updateCallInfo(pCall);		// update new call that is being added to list
    	        	}
            	}
            }
        });
	}

	@Override
	public void onRemoveAmsipCallEvent(final AmsipCall pCall) {
		Log.e("InCallActivity", "onRemoveAmsipCallEvent");
		
		PageActivity pPageActivity = PageActivity.getPageActivity();
        if (pPageActivity == null) {
        	Log.e("InCallActivity", "pageActivity is null for onRemoveAmsipCallEvent event?");
            return;
        }
        
        pPageActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (pCall == null || mAmsipCalls == null)
                    return;
                
                mAmsipCalls.remove(pCall);
                if (active_cid == pCall.cid) {
        			// this cid has to be found in Calls Map
        			for (AmsipCall _pCall : mAmsipCalls) {
        				if (_pCall.cid == pCall.cid) {
        					if (_pCall.mState < 3) {
        						active_cid = pCall.cid;
        						break;
        					}
        				}
        			}
                }
                
                // updateCallInfo redraws only if the removed call's cid still equals active_cid.
                if (active_cid != -1) {
                	updateCallInfo(pCall);
                }
                
                // With no calls left, proximity handling is turned off; otherwise it is turned on
                // when any call is established or an outgoing call is at state 1.
                if (mAmsipCalls.size() == 0) {
                	// check if there is a standby or active call?
                	turnOffProximitySensor();
                } else {
                	// check if there is a standby or active call?
                	for (AmsipCall _pCall : mAmsipCalls) {
                		if (_pCall.cid > 0 && _pCall.mState == 2) turnOnProximitySensor();
                		else if (_pCall.cid > 0 && _pCall.mState == 1) {
                			if (_pCall.isIncomingCall() == false)
                				turnOnProximitySensor();
                		}
                	}
                }
            }
        });
	}

	@Override
	public void onStatusAmsipCallEvent(final AmsipCall pCall) {
        PageActivity pPageActivity = PageActivity.getPageActivity();
        if (pPageActivity == null) {
        	Log.e("InCallActivity", "pageActivity is null for onRemoveAmsipCallEvent event?");
            return;
        }
        
        pPageActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (pCall != null) updateCallInfo(pCall);
            }
        });
	}

	@Override
	public void onRegistrationEvent(int rid, String remoteUri, int code, String reason) {
	}
	
    /* PROXIMITY SENSOR */
    
	public void turnOffProximitySensor() {
		// With a Sensor, only the flag is cleared; with the wake lock, it is released if held, and
		// any exception is ignored.
		if (mSensor != null) {
			mSensorEnabled = false;
			turnScreenOn();
		} else if (mProximityWakeLock != null) {
			try {
				if (mProximityWakeLock != null && mProximityWakeLock.isHeld())
					mProximityWakeLock.release();
			} catch (Exception ex) {
			}
		}
	}
	
	public void turnOnProximitySensor() {
		// With a Sensor, events start to count; with the wake lock, it is acquired only if not
		// already held.
		if (mSensor != null) {
			mSensorEnabled = true;
		} else if (mProximityWakeLock != null) {
			try {
				if (mProximityWakeLock != null && !mProximityWakeLock.isHeld())
					mProximityWakeLock.acquire();
			} catch (Exception ex) {
			}
		}
	}
	
    private void turnScreenOn() {
    }
    private void turnScreenOff() {
    }
    
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) { }

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (mSensorEnabled == false) return;
		
		float maximumRange = mSensor.getMaximumRange();	
		if (event.values[0] < maximumRange) {
			Log.i("AmsipService", "onSensorChanged: active");
	    	turnScreenOff();
			IAmsipService _service = AmsipService.getService();
			if (_service != null && speaker_mode == true)
			{
				_service.setSpeakerModeOff();
				AudioInput.restart = true;
				AudioOutput.restart = true;
				
				speaker_mode = false;
			}
		} else {
			Log.i("AmsipService", "onSensorChanged: inactive");
			turnScreenOn();
		}
	}

	/**
	 * Ends the current call and returns 0 on success, -999 when no instance exists, or the result
	 * of stop() when that is tried.
	 */
	int hang(){
		int result = -999;
		// Set before anything else, so the Hang button and Back ignore later presses even if this
		// attempt fails.
		AlreadyHang = true;
		if(getActivity()!=null)
		{
			AmsipCall pCall = getCurrentCall();
    		// The local camera is released before the call is ended.
    		if(camera != null)
    		{
    			if(isPreview) 
    			{
    				camera.stopPreview();
    			}
    			
    			camera.release();
    			camera = null;
    		}
    		if (pCall != null) {
    			/* if it is ringing => reject call */
    			if (pCall.cid > 0 && pCall.mState < 2) {
    				IAmsipService _service = AmsipService.getService();	
    				if (_service != null)
    					_service.stopPlayer();
    				// A call still ringing is rejected with SIP 486 Busy Here; if the reject
    				// fails, stop() is tried and its result returned.
    				int i = pCall.answer(486, 1);
    				if (i < 0)
    				{
    					result = pCall.stop();
    					Log.i("Peter", "[mState<2]stop("+result+"),state="+pCall.mState);
    					return result;
    				} else if (i == 0) {
    					/* set next active cid after removed */
    					for (AmsipCall _pCall : mAmsipCalls) {
    						if (_pCall.cid > 0 && _pCall.mState < 3)
    							active_cid = _pCall.cid;
    					}
    					// Only when no other call took over are speaker, player, audio mode and
    					// proximity handling reset.
    					if (active_cid == pCall.cid) {
    						if (_service != null) {
    							if (speaker_mode == true) {
    								_service.setSpeakerModeOff();
    								speaker_mode = false;
    							}
    							_service.stopPlayer();
    							_service.setAudioNormalMode();
    						}
    						turnOffProximitySensor();
    					}
    				}
    				result = 0;
    				// A positive reject result still returns 0, but skips the cleanup and the
    				// redraw.
    				if (i == 0)
    					updateCallInfo(pCall);
    				return result;
    				
    			} else if (pCall.cid > 0 && pCall.mState == 2) {
    				IAmsipService _service = AmsipService.getService();
    				if (_service != null)
    					_service.stopPlayer();
    				// An established call is stopped; on 0, the same cleanup as above is done and
    				// the screen is redrawn.
    				result = pCall.stop();
    				Log.i("Peter", "[mState=2]stop("+result+")");
    				if (result == 0) {
	    				/* set next active cid after removed */
	    				for (AmsipCall _pCall : mAmsipCalls) {
	    					if (_pCall.cid > 0 && _pCall.mState < 3)
	    						active_cid = _pCall.cid;
	    				}
	    				if (active_cid == pCall.cid) {
	    					if (_service != null) {
	    						if (speaker_mode == true) {
	    							_service.setSpeakerModeOff();
	    							speaker_mode = false;
	    						}
	    						_service.stopPlayer();
	    						_service.setAudioNormalMode();
	    					}
	    					turnOffProximitySensor();
	    				}
	    				result = 0;
    				}	
    				if (result == 0)
    					updateCallInfo(pCall);
    				return result;
    			}
    		}
    		// stop player anyway
    		IAmsipService _service = AmsipService.getService();
    		if (_service != null)
    			_service.stopPlayer();
    		result = 0;
		}
		else
		{
			Log.e("Peter", "AVerInCallActivity not exist");
			return -999;
		}
		return result;
	}
	
	
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
    	boolean stop = true;
    	// The first Back press hangs up and consumes the key; once hung up, Back returns false so
    	// the system handles it.
    	if (keyCode == KeyEvent.KEYCODE_BACK)
    	{
    		if(!AlreadyHang)
    		{
        		int result = hang();
    			if(result == 0)
    			{
    				AmsipService.getService().earlyRelease();
    			}
    			Message m = new Message();
        		m.obj = getText(R.string.call_ended);
        		message.sendMessage(m);
    		}
    		else
    			stop = false;
    	}
		else
			stop = super.onKeyDown(keyCode, event);
		return stop;
	}
    /**
     * Large and extra-large screens count as tablets; for example, SCREENLAYOUT_SIZE_LARGE (3)
     * gives true and SCREENLAYOUT_SIZE_NORMAL (2) gives false.
     */
    public static boolean isTablet(Context context) {
        return ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE);
    }
}
