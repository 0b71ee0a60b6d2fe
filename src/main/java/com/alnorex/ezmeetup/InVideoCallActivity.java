package com.alnorex.ezmeetup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.beldanix.amsip.AmsipTask;
import com.beldanix.amsip.AudioInput;
import com.beldanix.amsip.AudioOutput;
import com.beldanix.amsip.VideoOrientationCompatibility;
import com.beldanix.amsip.video.VideoCameraPreview;
import com.solravan.meeting.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * Registered with the service as an IAmsipServiceListener in onCreate and removed in onDestroy;
 * only onStatusAmsipCallEvent does any work.
 */
public class InVideoCallActivity extends Activity implements IAmsipServiceListener{
	private static final String mTag = "InVideoCallActivity";
	/**
	 * Holds the UI thread priority saved in onResume, so onPause can restore it after the activity
	 * drops it to the lowest level.
	 */
	private int oldpriority = -4;
	/**
	 * Call id read from the launching intent's "did" extra. It stays -1 when there are no extras,
	 * and the speaker and audio restart in onCreate run only when it is positive.
	 */
	private int did = -1;
	private VideoCameraPreview mPreview;
	SurfaceView remoteView;
	Camera mCamera;
	private List<AmsipCall> mAmsipCalls = null;
	boolean mPrivacy = false;
	/**
	 * Makes hangUpOnLinkLoss turn speaker mode off only once, and then cleared.
	 */
	private boolean speaker_mode = true;
	/**
	 * Wall-clock time of the last ACTION_DOWN. updateTimer measures the control bar's idle time
	 * from it, and its starting value of 0 makes the bar hide on the first tick unless the user
	 * has touched the screen.
	 */
	private long nTouchTime = 0;
	/**
	 * Set in intit from the inverted "OpenCamera" extra. A missing extra reads as false, so the
	 * camera starts closed.
	 */
	private boolean bCloseCamera = false;
	/**
	 * Copied from the service in onCreate. When true, the local preview starts hidden and swipes
	 * flip hideLoacl without sending the message that would show it again.
	 */
	private boolean b64kbps = false;
	private Handler TimeHandler = new Handler();
	private Handler detectTimeHandler = new Handler();
	private Handler reStartCameraHandler = new Handler();
	
	// For controlbar ////////////////////
	private ImageView MicBtn;
	private ImageView HangBtn;
    private ImageView OffCameraBtn;
    private ImageView SwitchCameraBtn;
    private RelativeLayout ControlLayout;
    private Chronometer mChronometer_duration;
    private ImageView MicImage;
    private ImageView CameraImage;
    private ImageView DotLeft;
    private ImageView DotRight;
    private ImageView CameraDisable;
    private TextView AudioOnlyText;		
	///////////////////////////////////////
    
    private HeadsetPlugReceiver headsetPlugReceiver;
    
    /**
     * Static handle returned by getActivity(). Set at the start of onCreate and cleared in
     * onDestroy, so callers get null once the activity is gone.
     */
    private static InVideoCallActivity mInVideoCallActivity = null;

    /**
     * Handled by myMessage on the main thread: what 0 shows the local preview and what 1 hides it.
     * The dot buttons, swipes and intit all send through it.
     */
    private static myMessage  previewHandler = null;
    private float downX = 0;  
    private float downY=0; 
    private float upX = 0;  
    private float upY = 0;
    private RelativeLayout.LayoutParams tmpparams = null;
    private int mStat_nb_outgoing_image = 0;
	/**
	 * The worker thread that writes frames to the loopback socket. It is created lazily by the
	 * first preview frame and dropped in onPause.
	 */
	AsyncImagePoster imagePoster;
	/**
	 * Assigned from inside AsyncImagePoster.run on the poster thread. It stays null until that
	 * thread has prepared its Looper, and until then the preview callback drops frames.
	 */
	ImageHandler imagePosterHandler = null;
	/**
	 * True while the local self-view is hidden. The privacy branches check it so they don't show
	 * CameraDisable or move the preview back while it is hidden.
	 */
	private Boolean hideLoacl = false;
	/**
	 * Counts consecutive failed link checks in detectConnect. stopDetectConnect sets it to -999,
	 * and a negative value makes the poll stop rescheduling itself.
	 */
	private int nDisconnect = 0;
	
	/**
	 * Frame counter used only on platforms up to DONUT, where just every 15th frame is processed.
	 */
	int drop = 0;
	
    /**
     * Preview width, height, format and byte length, cached from the first frame. A width of 0,
     * set by resetCameraFormat, makes the next frame read them again from the camera parameters.
     */
    int mCurrentWidth;
	int mCurrentHeight;
	int mCurrentFormat;
	int mCurrentLength;
	
	/**
	 * Sum of per-frame fps samples over a 200-callback window in the preview callback; it is
	 * averaged and bucketed at the end of the window.
	 */
	private float meanFps = 0;
	
	private long curTime;
	private long prevTime;	
	private long deltaTime;
	double aproxFps = 0;	
    private int count_previewcallback;

    private int video_orientation = -1; // to trace the last change of orientation to handle changes.
    /**
     * Self-view rotation in degrees (0, 90, 180 or 270), set by setCameraOrientation on tablets
     * and forced to 0 on other devices in onResume. It is added to the camera's sensor orientation
     * to get orientationResult.
     */
    private int rotate_selfview = -1;
    
    /**
     * Private "settings" preferences; they hold the measured "local_fps" written by the preview
     * callback and read on touch.
     */
    private SharedPreferences mSP;
    private SharedPreferences.Editor mEditor;
    /**
     * Static, so the chosen camera outlives one instance and is read by the static
     * AsyncImagePoster. onCreate resets it to true, and intit sets it false when the "frontCamera"
     * extra is false or missing.
     */
    static boolean useFrontFacingCamera = true;
	int numberOfCameras;
	int frontFacingCameraId;
	/**
	 * Pool with capacity 2 that the preview callback takes frame holders from and the poster
	 * thread puts them back into. The callback seeds it with one object, so at most one frame is
	 * in flight and frames arriving meanwhile are dropped.
	 */
	BlockingQueue<AsyncImageObject> available_object;
	/**
	 * Static stream over the bundled still image that AsyncImagePoster reads once when it starts;
	 * it is reopened in onCreate and onResume and nulled in onPause.
	 */
	static InputStream is = null;

    VideoOrientationCompatibility videoOrientationCompatibility;
 
    /**
     * Static clockwise display rotation for the tablet camera, stored by the camera-reopen paths.
     * The poster thread divides it by 90 to get the rotation byte of each frame.
     */
    static int orientationResult = 0;
    /**
     * Static device rotation index 0 to 3, set alongside rotate_selfview in setCameraOrientation
     * and advanced by the image-rotation menu item.
     */
    static int deviceOrientation = 3;
    static boolean vertical = false;
    
    // For control bar /////////////////////////////////
    private View.OnClickListener MicBtnListener = new View.OnClickListener() {   
    	public void onClick(View v) {
        	
        	MicController();
    	}
    };
    private boolean bHang = false;
    private View.OnClickListener HangBtnListener = new View.OnClickListener() {   
    	public void onClick(View v) {
    		// Set before the guard, so setCameraOrientation stops reopening the camera once the
    		// user has asked to hang up, even if the call was already ended elsewhere.
    		bHang = true;
    		// Runs only while the call activity exists and has not already hung up, so a second
    		// tap does nothing.
    		if( AVerInCallActivity.getActivity() != null && !AVerInCallActivity.getActivity().get_AlreadyHang() )
    		{
	    		// Disables the other controls so mute, switch or camera-off can't act on a call
	    		// that is being torn down.
	    		MicBtn.setClickable(false);
	        	SwitchCameraBtn.setClickable(false);
	        	OffCameraBtn.setClickable(false);
	        	
	        	AVerInCallActivity.getActivity().hang();
	        	
	    		AmsipService.getService().earlyRelease();
	    		mChronometer_duration.stop();
	    		// Saves the chronometer text before the notify thread runs, so the call activity
	    		// can show the final duration.
	    		AVerInCallActivity.duration_time = mChronometer_duration.getText().toString();
	    		// NotifyAverInCall may sleep while it waits for the call activity, so it runs on
	    		// its own thread and not on the UI thread.
	    		Thread thread = new Thread(NotifyAverInCall);
	    		thread.start();
    		}
    	}
    };
    
    private View.OnClickListener dotLeftListener = new View.OnClickListener() {   
    	public void onClick(View v) {
    		 // Shows the self-view only when it is hidden; when it is already visible no message
    		 // is sent.
    		 Message mNTStatus = previewHandler.obtainMessage();
		    	if ( hideLoacl) {
			   		hideLoacl = !hideLoacl;
			   		mNTStatus.what = 0;
			       	previewHandler.sendMessage(mNTStatus);
		    	}
    	}
    };
    
    private View.OnClickListener dotLRightListener = new View.OnClickListener() {
    	
    	// Hides the self-view only when it is visible, and posts what 1 to previewHandler to do
    	// the view changes.
    	public void onClick(View v) {
    		 Message mNTStatus = previewHandler.obtainMessage();
		    	if ( !hideLoacl) {
			   		hideLoacl = !hideLoacl;
			   		mNTStatus.what = 1;
			       	previewHandler.sendMessage(mNTStatus);
		    	}
    	}
    };
    
    private View.OnClickListener OffCameraBtnListener = new View.OnClickListener() {   
    	public void onClick(View v) {
        	OffCameraController();
    	}
    };
    
    private View.OnClickListener SwitchCameraBtnListener = new View.OnClickListener() {   
    	public void onClick(View v) {
    		SwitchCameraController();
    	}
    };
    
    /**
     * Reposts itself every second from onCreate until onDestroy removes it, and hides the control
     * bar once 6 whole seconds have passed since the last touch.
     */
    private Runnable updateTimer = new Runnable() {  
    	  
	  public void run() {
	   
		  Long spentTime = System.currentTimeMillis() - nTouchTime;
	            // Integer division truncates, so for example 5999 ms gives 5 and the bar stays
	            // visible until the next tick.
	            long seconds = (spentTime/1000) ;  
	            if (seconds >= 6) {
	            	ControlLayout.setVisibility(View.GONE);
	            }
	  
	      TimeHandler.postDelayed(this, 1000);  
	  }  
	};
	
	private Runnable NotifyAverInCall = new Runnable() {
		public void run() {
			
    		// The message's obj carries the "call ended" text for the call activity's handler to
    		// show.
    		Message message = new Message();
	        message.obj = getText(R.string.call_ended);
	        AVerInCallActivity mAVerInCallActivity = null;
	        // wait until the call activity is available
	        while( mAVerInCallActivity == null )
	        {
	        	mAVerInCallActivity = AVerInCallActivity.getActivity();
	        	try {
	        		Thread.sleep(1000);
	        	} catch (InterruptedException e) {
	        		e.printStackTrace();
	        	}
	        }
	        mAVerInCallActivity.message.sendMessage(message);
		}
	};
	
	/**
	 * Posted 3 s after onResume: it releases any open camera and opens the chosen one again, which
	 * restarts the preview after the earlier open in onResume.
	 */
	private Runnable reStartCamera = new Runnable() {  
    	  
		  public void run() {
			if( mCamera != null )
			{
				// Clearing the callback before stopPreview stops frames from reaching
				// mPreviewCallback while the camera is being released; resetCameraFormat then
				// makes the next frame re-read its size.
				mCamera.setPreviewCallback(null);
				mCamera.stopPreview();
				mPreview.setCamera(null);
				mCamera.release();
				mCamera = null;
				resetCameraFormat();
			}
				
			mCamera = FindFrontFacingCamera();
			if (mCamera != null) {
		   	      if( isTablet( InVideoCallActivity.getActivity() ) )
		    		{
	    	    		Camera.CameraInfo info = new Camera.CameraInfo();
	    				Camera.getCameraInfo(frontFacingCameraId, info);
	    	    		// Adds the sensor mounting angle to the screen rotation, then mirrors the
	    	    		// sum. For example, a sensor at 270 and rotate_selfview 0 give 270, then
	    	    		// (360-270)%360 = 90.
	    	    		orientationResult = (info.orientation + rotate_selfview) % 360;
	    	    		orientationResult = (360 - orientationResult) % 360;
	    	    		mCamera.setDisplayOrientation(orientationResult);
		    		}
				  mPreview.switchCamera( mCamera );
				  try {
			          mCamera.startPreview();
			      } catch (Exception exception) {
			          Log.e(mTag, "Exception caused by startPreview()", exception);
				  }
			}
		  }
	};
	 
	/**
	 * Link watchdog, posted once a second from onCreate. It stops rescheduling when the service or
	 * its task is missing, when stopped, or after hanging up.
	 */
	private Runnable detectConnect = new Runnable()  
	{  
	  public void run() 
	  {  
		  IAmsipService _service = AmsipService.getService();
	  	  if (_service != null) 
	  	  {
	  			AmsipTask _amsipTask =  _service.getAmsipTask();
	  			if (_amsipTask != null) 
	  			{
		  			// A non-zero result counts as a failed check; a zero result resets the failure
		  			// count.
		  			int detectResult = AmsipTask.getAmsipTask().amconnectdetect();
		  			// A negative count, set to -999 by stopDetectConnect, means monitoring was
		  			// stopped, so the check only logs and does not repost.
		  			if( nDisconnect < 0 )
		  			{
		  				Log.d("Peter","nDisconnect == -999");
		  			}
		  			else if( detectResult != 0)
		  			{
		  				nDisconnect++;
		  			
		  				// The 30th failure in a row, about 30 seconds at one check per second,
		  				// ends the call and does not repost.
		  				if( nDisconnect == 30 )
		  				{
		  					//hang
		  					hangUpOnLinkLoss();
		  				}
		  				else
		  					detectTimeHandler.postDelayed(this, 1000);
		  			}
		  			else
		  			{
		  				nDisconnect = 0;
		  				detectTimeHandler.postDelayed(this, 1000);
		  			}
	  			}
	  		}
	  }  
	};
	///////////////////////////////////////////////////////////////////////
	
	private void resetCameraFormat() {
		// A zero width makes the next preview frame read size and format from the camera again;
		// each camera release calls this so a different camera's size is picked up.
		mCurrentWidth=0;
		mCurrentHeight=0;
		mCurrentFormat=0;
		mCurrentLength=0;
	}
	
    /**
     * Sets up the views, the preview callback and the camera ids, then starts the timers and
     * registers with the service; the camera itself is opened later in onResume.
     */
    @SuppressWarnings("deprecation")
	@Override
    protected void onCreate(Bundle savedInstanceState) {    	
        mInVideoCallActivity = this;
        did = -1;
    	Log.i(mTag , "lifecycle // onCreate"); 
        Log.i("Peter" , "[InVideoCallActivity]onCreate"); 
        super.onCreate(savedInstanceState);
        useFrontFacingCamera=true;
        
        prevTime = 0; // for cpu
        count_previewcallback = 0;
        meanFps = 0;

    	/* Save parameters */
        mSP= getActivity().getSharedPreferences("settings", MODE_PRIVATE);
		mEditor = mSP.edit();
        
        // Read before intit, which uses it to decide whether the self-view starts hidden.
        b64kbps = AmsipService.getService().b64kbps;
        // previewHandler is static and replaced on each onCreate, so it targets the newest instance's views.
        previewHandler = new myMessage();
        mStat_nb_outgoing_image = 0;
        
        // Loads the still image from the class loader; AsyncImagePoster later reads it and sends
        // it in place of camera frames while privacy is on.
        String path = "res/drawable/nocameraimage_yuv.yuv";
		is = getClassLoader().getResourceAsStream(path);        
		SharedPreferences mConfiguration = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		int video_orientation = mConfiguration.getInt("key_video_orientation",-1);
		// Only landscape and portrait are kept from the saved "key_video_orientation" preference;
		// any other stored value becomes -1.
		if (video_orientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE && video_orientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
		{
			video_orientation = -1;
		}
        if( video_orientation == -1 )
        {
        	if( Build.DEVICE.toUpperCase(Locale.US).startsWith("GT-I9000") ) {
        	}
        	if( Build.DEVICE.toUpperCase(Locale.US).startsWith("SHW-M110S") ) {
        	}
        }
        

        // Large screens follow the sensor and track rotation through MyOrientationEventListener;
        // other devices are held in landscape.
        if( isTablet( this ) )
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        else
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

   	 	
        videoOrientationCompatibility = new VideoOrientationCompatibility(mConfiguration);
        
        if (getIntent().getExtras() != null) {
            // A missing "did" key reads as 0, which skips the audio setup below that requires did
            // > 0.
            did = getIntent().getExtras().getInt("did");
        }
        
        requestWindowFeature(Window.FEATURE_PROGRESS);        
        
        Window w = getWindow();
        
        // Keep screen on
        if ((w.getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0) {
        	w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);        
        }
        setContentView(R.layout.video_camera);

        mPreview = (VideoCameraPreview) findViewById(R.id.camera_preview2);   
        mPreview.setHide(false);
        
        remoteView = (SurfaceView) findViewById(R.id.video_view2);
		remoteView.setId(1);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) remoteView.getLayoutParams();
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) remoteView.getLayoutParams();
		
		mChronometer_duration = (Chronometer) findViewById(R.id.Chronometer_duration);
		remoteView.setLayoutParams(params);
		
		// Clears any cached frame size, so the first frame after setup reads the real preview
		// parameters.
		resetCameraFormat();
		mPreview.setPreviewCallback(mPreviewCallback);
        // The camera count must be set before the front camera id is looked up, because
        // GingerBread_getFrontFacingCameraId loops up to numberOfCameras.
        numberOfCameras = GingerBread_getNumberOfCamerasMethod();
        frontFacingCameraId = GingerBread_getFrontFacingCameraId();
        Log.e("camera numberOfCameras = "+numberOfCameras ,"frontFacingCameraId = "+frontFacingCameraId );
        
        // For control bar/////////////////////////////
        processViews();		// Get View Items
		processController();	// Get Controller
        ///////////////////////////////////////////////
        detectTimeHandler.postDelayed(detectConnect, 1000);
        
        // Starts the one-second loop that auto-hides the control bar.
        TimeHandler.postDelayed(updateTimer, 1000);
        IAmsipService _service = AmsipService.getService();
  	  	if (_service != null )
  	  	{
	  		// For a real call id, routes audio to the speaker, asks audio input and output to
	  		// restart, and unmutes both the current call and the capture flag.
	  		if( did > 0 )
	  		{
	  			_service.setSpeakerModeOn();
		  		AudioInput.restart = true;
				AudioOutput.restart = true;
				AudioInput.stop = false;
				
				AmsipCall pCall = AVerInCallActivity.getActivity().getCurrentCall();
		        if(pCall!=null)
		        	pCall.mMuted = false;
				AudioInput.muted = false;
	  		}
  	  	}
  	  	
  	  	if( _service != null )
	  		_service.addListener(this);
  	  	
  	  	// Registered here and unregistered in onDestroy, so each onCreate must be matched by one
  	  	// onDestroy.
  	  	registerHeadsetPlugReceiver();
  	  	
  	  	// Must run after processViews, since it changes the views that processViews looks up.
  	  	intit();
  	  	if( isTablet( this ) )
  	  	{
  			// Only tablets get the listener; onResume and onPause enable and disable it under the
  			// same isTablet check.
  			myOrientationEventListener = new MyOrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL);
  	  	}
    }
    
    /**
     * Returns the most recently created instance, or null after onDestroy; the poster thread and
     * the runnables use it.
     */
    static public InVideoCallActivity getActivity(){
        return mInVideoCallActivity;
    }
    
    // For controlbar ////////////////////////////////////////////////////////////
    private void processViews() {
    	// Looks up the control bar views from R.layout.video_camera; it must run after
    	// setContentView or every lookup returns null.
    	MicBtn = (ImageView)findViewById(R.id.Mic);
    	HangBtn = (ImageView)findViewById(R.id.Hang);
        OffCameraBtn = (ImageView)findViewById(R.id.OffCamera);
        SwitchCameraBtn = (ImageView)findViewById(R.id.SwitchCamera);
        ControlLayout = (RelativeLayout)findViewById(R.id.ControlBox);
        MicImage = (ImageView)findViewById(R.id.MicImage);
        CameraImage = (ImageView)findViewById(R.id.CameraImage);
        DotLeft = (ImageView)findViewById(R.id.dotLeft);
        DotRight = (ImageView)findViewById(R.id.dotRight);
        CameraDisable = (ImageView)findViewById(R.id.camera_disable);
        AudioOnlyText = (TextView)findViewById(R.id.AudioOnlyText);
    }
    
    /**
     * Wires each control to its listener; it depends on processViews having filled every field
     * first.
     */
    private void processController() {
    	MicBtn.setOnClickListener(MicBtnListener);
    	HangBtn.setOnClickListener(HangBtnListener);
        OffCameraBtn.setOnClickListener(OffCameraBtnListener);
    	SwitchCameraBtn.setOnClickListener(SwitchCameraBtnListener);
    	DotLeft.setOnClickListener(dotLeftListener);
    	DotRight.setOnClickListener(dotLRightListener);
    }
   
    private void intit() {
    	
    	// In low-bitrate mode the audio-only label is shown and the self-view is hidden through
    	// previewHandler.
    	if( b64kbps )
    	{
    		AudioOnlyText.setVisibility(View.VISIBLE);
    		Message mNTStatus = previewHandler.obtainMessage();
    		mNTStatus.what = 1;
	       	previewHandler.sendMessage(mNTStatus);
		    
    	}
		if ( getIntent().getExtras() != null ) {
			Bundle bundle =  getIntent().getExtras();
			try 
			{
				// getBoolean returns false for a missing key, so a launch without "OpenCamera"
				// starts with the camera off.
				bCloseCamera = !bundle.getBoolean("OpenCamera");
			} 
			catch (Exception e)
			{
				// On failure, waits 500 ms and reads the extra once more, then falls back to
				// leaving the camera on.
				try
				{
					Thread.sleep(500);
					Log.e("Peter" , "[InVideoCallActivity]bCloseCamera error(1)");
					bCloseCamera = !bundle.getBoolean("OpenCamera");
				}
				catch (Exception sube) 
				{
					Log.e("Peter" , "[InVideoCallActivity]bCloseCamera error(2)"); 
					sube.printStackTrace();
					bCloseCamera = false;
				}
			}
	        // Same privacy state as OffCameraController turning the camera off: the camera keeps
	        // running but its preview is moved off-screen, and the poster sends the still image
	        // instead of frames.
	        if(bCloseCamera){
	        	mPrivacy = true;
	        	OffCameraBtn.setImageResource(R.drawable.camera_close);
	        	CameraImage.setVisibility(View.VISIBLE);
	        	// Moves the preview's first child 100000 px down, out of view, without stopping
	        	// the camera.
	        	mPreview.getChildAt(0).setY(100000);
	        	if(!hideLoacl)
	        	   CameraDisable.setVisibility(View.VISIBLE);
	        }
	        if(!bundle.getBoolean("frontCamera")){
	        	useFrontFacingCamera = false;
	        }
	        // A false or missing "MicOn" extra toggles mute once, starting from the unmuted state
	        // set in onCreate.
	        if(!bundle.getBoolean("MicOn")){
	        	MicController();
	        }
		}
		// Starts the call duration from the current elapsed time; stopCallDurationTimer and the
		// hang-up paths read its text later.
		mChronometer_duration.setBase(SystemClock.elapsedRealtime());
		mChronometer_duration.start();
    }
    
	/**
	 * Flips mute on the call activity's current call and on the global AudioInput flag together,
	 * and updates the icons to match. The current call must not be null.
	 */
	private void MicController() {   	
		AmsipCall pCall = AVerInCallActivity.getActivity().getCurrentCall();
	    if(pCall.isMuted()) {
	    	pCall.mMuted = false;
	    	AudioInput.muted = false;
	    	MicImage.setVisibility(View.GONE);
	    	MicBtn.setImageResource(R.drawable.microphone); 
	    }   
	    else {
	    	pCall.mMuted = true;
	    	AudioInput.muted = true;
	    	MicBtn.setImageResource(R.drawable.microphone_mute); 
	    	MicImage.setVisibility(View.VISIBLE);
	    }
	}
	/**
	 * Toggles mPrivacy. The camera keeps capturing either way; the poster thread reads mPrivacy
	 * for each frame and sends the still image while it is true.
	 */
	private void OffCameraController(){
		if(!mPrivacy){
        	mPrivacy = true;
        	OffCameraBtn.setImageResource(R.drawable.camera_close);
        	CameraImage.setVisibility(View.VISIBLE);
        	// Moves the self-view off-screen and leaves the camera open; switching back restores Y
        	// only if the user hasn't hidden the self-view.
        	mPreview.getChildAt(0).setY(100000);
        	if(!hideLoacl)
        	   CameraDisable.setVisibility(View.VISIBLE);
        }
        else{
        	mPrivacy = false; 
        	OffCameraBtn.setImageResource(R.drawable.camera); 
        	CameraImage.setVisibility(View.GONE);
        	CameraDisable.setVisibility(View.GONE);
        	if(!hideLoacl)
        	   mPreview.getChildAt(0).setY(0);
        }
	}
	/**
	 * Shows a dialog when there is no camera or only one; otherwise releases the current camera,
	 * flips useFrontFacingCamera and opens the other camera through FindFrontFacingCamera.
	 */
	private void SwitchCameraController() {   	
	   
		if( numberOfCameras <= 0 ) {
			try {
			     AlertDialog.Builder builder = new AlertDialog.Builder(this);
			     builder.setMessage("You don't have any camera")	     
			                .setNeutralButton("Close", null); 
			     AlertDialog alert = builder.create();
			      alert.show(); 
			} catch (Exception exception) {
				Log.e(mTag, "Exception raised", exception);
			}  
		}
		else 
		if( numberOfCameras <= 1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD  ) {    		
			// The single-camera dialog applies only on GINGERBREAD and later; older platforms fall
			// through and try the switch anyway.
			try {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
			    builder.setMessage("Only ONE camera")	     
			               .setNeutralButton("Close", null); 
			    AlertDialog alert = builder.create();
			    alert.show(); 
			} catch (Exception exception) {
				Log.e(mTag, "Exception raised", exception);
			}
		}
		else {    
		
			// The current camera has to be released before the other one can be opened.
			if( mCamera != null )
			{
				mCamera.setPreviewCallback(null);
				mCamera.stopPreview();
				mPreview.setCamera(null);
				mCamera.release();
				mCamera = null;
				resetCameraFormat();
			}
				
	    		if( useFrontFacingCamera )
	    			useFrontFacingCamera = false;
	    		else
	    			useFrontFacingCamera = true;
	    		
	    		mCamera = FindFrontFacingCamera();
	    		if (mCamera != null) {
	    			 // Tablets compute the mirrored display angle from the sensor orientation;
	    			 // other devices use rotate_selfview directly, which onResume sets to 0.
	    			 if( isTablet( getActivity() ) )
	    	    		{
	    		    		Camera.CameraInfo info = new Camera.CameraInfo();
	    		    		Camera.getCameraInfo(frontFacingCameraId, info);
	    		    		orientationResult = (info.orientation + rotate_selfview) % 360;
	    		    		orientationResult = (360 - orientationResult) % 360;
	    		    		mCamera.setDisplayOrientation( orientationResult );
	    	    		}
	    			 else
	    				 mCamera.setDisplayOrientation( rotate_selfview );
	    			 
	    			  mPreview.switchCamera( mCamera );
	                     try {
	               	      mCamera.startPreview();
	               	      } catch (Exception exception) {
	               	      Log.e(mTag, "Exception caused by startPreview()", exception);
	            	  }
	    		}
		}
	}
    ////////////////////////////////////////////////////////////////////////////////
	
    @Override
    protected void onStart() {
        super.onStart();
        
        Log.i(mTag , "lifecycle // onStart");   
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	Log.i(mTag , "lifecycle // onResume"); 

    	mStat_nb_outgoing_image = 0;
    	
    	// Saves the UI thread's priority and drops it to the lowest level while the call is in the
    	// foreground; onPause restores it.
    	oldpriority = android.os.Process.getThreadPriority(android.os.Process.myTid());
    	android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
	    
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        
        if ( mPreview != null ) { 
	        // Counts the cameras again if onCreate found none or no front camera.
	        if( numberOfCameras == 0 || frontFacingCameraId == -1 ) {
	        	numberOfCameras = GingerBread_getNumberOfCamerasMethod();
	    		frontFacingCameraId = GingerBread_getFrontFacingCameraId();
	        }
	        Log.e("camera numberOfCameras = "+numberOfCameras ,"frontFacingCameraId = "+frontFacingCameraId );
        
	        // Opens the chosen camera and attaches it to the preview view; reStartCamera opens it
	        // again 3 s later.
	        mCamera = FindFrontFacingCamera();
        	 if ( mCamera != null ) {	
        		 	mPreview.setCamera(mCamera);
        	 }
        	 
        	 // On tablets, setCameraOrientation may release and reopen the camera if the display
        	 // rotation changed.
        	 if( isTablet( this ) )
        	 {
        		 setCameraOrientation();
        	 }
        	 else
        	 {	
 				rotate_selfview = 0;
        	 }

     	// Removed again in onPause, so a pause within 3 s cancels the restart.
     	reStartCameraHandler.postDelayed(reStartCamera,3000);
        
     	
        // Reopens the still-image stream, because onPause set `is` to null; a poster thread
        // started after resume reads it.
        String path = "res/drawable/nocameraimage_yuv.yuv";
		is = getClassLoader().getResourceAsStream(path);
		
		// The listener exists only on tablets, created in onCreate.
		if( isTablet( this ) )
     	{
    	 	if (myOrientationEventListener.canDetectOrientation() == true)
    	 	{
    	 		myOrientationEventListener.enable();
    	 	} 
    	 	else
    	 	{
    	 		Toast.makeText(this, "Can't Detect Orientation!", Toast.LENGTH_LONG).show();
    	 	}
     	}
        }
    }
    
    @Override
    protected void onPause() {
    	Log.i(mTag , "lifecycle // onPause");   	
    	// Restores the thread priority saved in onResume before the base onPause.
    	android.os.Process.setThreadPriority(oldpriority);
    	
    	super.onPause();
    	// The poster is stopped before the camera is released: its loop ends on the -1 message.
    	// The join below waits up to 1 s before the socket is closed.
    	if (imagePoster != null) {
    		imagePoster.stopthread();
    		if (imagePosterHandler != null)
    			imagePosterHandler.sendEmptyMessage(-1);
    	}
    	// Same release order as the other paths: remove the callback, stop the preview, detach it
    	// from the view, release the camera, then forget the cached frame format.
    	if( mCamera != null )
    	{
    		Log.i(mTag , "lifecycle // onPause release mCamera");   
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mPreview.setCamera(null);
			mCamera.release();
			mCamera = null;	
			resetCameraFormat();
    	}
    	
    	if( isTablet( this ) )
    	{
    		myOrientationEventListener.disable();
    	}
    	
    	if( imagePoster != null )
    	{
    		try {
    			imagePoster.join(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
    		imagePoster.releaseressource();
    		imagePoster = null;
    	}

    	// Dropping pending messages loses any frame holders they carried. If the pool is then
    	// empty, a fresh holder is added so the next poster can still get frames.
    	if (imagePosterHandler != null) 
    	{
        	Log.e(mTag , "available_object checking for message in the queue"); 	
            imagePosterHandler.removeCallbacksAndMessages(null);
            if( available_object != null &&  available_object.peek() == null )
            {
            	Log.e(mTag , "available_object.peek shows an empty BlockingQueue: Object was lost during stop");
            	AsyncImageObject obj = new AsyncImageObject();
            	boolean added = available_object.add(obj);
            	if( added == false )
            		Log.e(mTag , "available_object.add failure");
            }
    	}
        imagePosterHandler = null;
        IAmsipService _service = AmsipService.getService();
  	  	if (_service != null )
  	  	{
  	  		// Turns the speaker off and flags audio input and output to restart.
  	  		_service.setSpeakerModeOff();
  	  		AudioInput.restart = true;
			AudioOutput.restart = true;
  	  	}
        is = null;
        if( reStartCameraHandler != null )
        {
        	reStartCameraHandler.removeCallbacks(reStartCamera);
        }
        
    }    
    
    @Override
    protected void onDestroy() {
    	Log.i(mTag , "lifecycle // onDestroy");   
    	// Cleared first, so static callers see null while the activity is torn down.
    	mInVideoCallActivity = null;
    	
    	stopCallDurationTimer();
		// Sets the failure counter negative, so a detectConnect run already queued will not
		// reschedule itself.
		stopDetectConnect();
		
		AudioInput.stop = false;
  	  
  	  	IAmsipService _service = AmsipService.getService();
  	  	if (_service != null) {
  	  		_service.removeListener(this);		
  	  	}

        if (TimeHandler != null) 
        {
            TimeHandler.removeCallbacks(updateTimer);
        }
        if (detectTimeHandler != null) {
        	detectTimeHandler.removeCallbacks(detectConnect);
        }
        if( myOrientationEventListener != null )
		{
        	myOrientationEventListener.disable(); 
        	myOrientationEventListener = null;
		}
        // Pairs with registerHeadsetPlugReceiver in onCreate.
        unregisterReceiver(headsetPlugReceiver);
    
    	super.onDestroy();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Builds the options menu from two resources: menu_video and then menu_exit.
    	getMenuInflater().inflate(R.menu.menu_video, menu);
    	getMenuInflater().inflate(R.menu.menu_exit, menu);
    	return true;
    }

    /**
     * Handles the options menu: exit, restarting video on the current call, orientation toggle,
     * camera switch, privacy, and cycling the stored display or image rotation.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
    	case R.id.menu_exit:
			finish();
			break;
		case R.id.menu_restartvideo:
			{
				IAmsipService _service = AmsipService.getService();
				if( _service == null) {
					return false;
				}
				AmsipTask _amsipTask =  _service.getAmsipTask();
				if( _amsipTask == null) {
					return false;
				}
				// Asks the signalling task to add video to the session with the current call id.
				_amsipTask.amsessionaddvideo( did ); //current callid
			}
			break;
		case R.id.menu_toggleorientation:
			{
				SharedPreferences mConfiguration = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				
				// Flips between landscape and portrait; any other requested orientation, such as
				// the tablet sensor mode, becomes landscape. The choice is saved to
				// "key_video_orientation" before it is applied.
				int video_orientation = getRequestedOrientation();
				if (video_orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
					video_orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				} else if (video_orientation ==ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
					video_orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				} else {
					video_orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				}
				SharedPreferences.Editor lEditor = mConfiguration.edit();
				lEditor.putInt("key_video_orientation", video_orientation );
				lEditor.commit();
				
				setRequestedOrientation(video_orientation);
			}
			break;
		case R.id.menu_switchcamera:
			{
		    	
				if( numberOfCameras <= 0 ) {
	    			try {
	    			     AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    			     builder.setMessage("You don't have any camera")	     
	    			                .setNeutralButton("Close", null); 
	    			     AlertDialog alert = builder.create();
	    			      alert.show(); 
	    			} catch (Exception exception) {
	    				Log.e(mTag, "Exception raised", exception);
	    			}
	    		} else
		    	if( numberOfCameras <= 1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD  ) {
	    			try {
	    			     AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    			     builder.setMessage("Only ONE camera")	     
	    			                .setNeutralButton("Close", null); 
	    			     AlertDialog alert = builder.create();
	    			      alert.show(); 
	    			} catch (Exception exception) {
	    				Log.e(mTag, "Exception raised", exception);
	    			}
	    		}
	    		else {    
				
						 // Same release-and-reopen as SwitchCameraController, except that it
						 // always uses rotate_selfview for the display orientation, even on
						 // tablets.
						 if( mCamera != null )
						{
							mCamera.setPreviewCallback(null);
							mCamera.stopPreview();
							mPreview.setCamera(null);
							mCamera.release();
							mCamera = null;
							resetCameraFormat();
						}
							
				    		if( useFrontFacingCamera )
				    			useFrontFacingCamera = false;
				    		else
				    			useFrontFacingCamera = true;
				    		
				    		mCamera = FindFrontFacingCamera();
				    		if (mCamera != null) {	
				    			 
								mCamera.setDisplayOrientation( rotate_selfview );
				    			 
				    			  mPreview.switchCamera( mCamera );
			                     try {
					      	      mCamera.startPreview();
					      	      } catch (Exception exception) {
					      	      Log.e(mTag, "Exception caused by startPreview()", exception);
					      	  }
				    		}
	    		}
			}
			break;
		case R.id.menu_toggleprivacy:
			{
				// Only flips the flag, which the poster thread reads per frame; the buttons and
				// the preview position are left unchanged.
				if (!mPrivacy) {
					mPrivacy = true;
				} else {
					mPrivacy = false; 
				}
			}
			break;
		case R.id.menu_togglerotateselfviewdisplay:
			{
				Integer rotate_selfview_display;
				try {
					// The stored rotation is looked up per pair of requested orientation and
					// front-camera use; the front camera counts only when a front id was found.
					rotate_selfview_display = videoOrientationCompatibility.getDisplayRotation(getRequestedOrientation(), (useFrontFacingCamera && frontFacingCameraId != -1));
				} catch (Exception exception) {
					Log.e(mTag, "Exception raised", exception);
					break;
				}
				// Any value outside 0, 90, 180 and 270 is reset to 0, which the cycle below then
				// turns into 90.
				if (rotate_selfview_display != 0 &&
					rotate_selfview_display != 90 &&
					rotate_selfview_display != 180 &&
					rotate_selfview_display != 270) rotate_selfview_display = 0;
	
					// Steps 90 degrees clockwise; 270 wraps to 0.
					if (rotate_selfview_display == 0) {
						rotate_selfview_display = 90;
					} else if (rotate_selfview_display == 90) {
						rotate_selfview_display = 180;
					} else if (rotate_selfview_display == 180) {
						rotate_selfview_display = 270;
					} else if (rotate_selfview_display == 270) {
						rotate_selfview_display = 0;
					}
				videoOrientationCompatibility.setDisplayRotation(getRequestedOrientation(), (useFrontFacingCamera && frontFacingCameraId != -1), rotate_selfview_display);
	
				 // Reopens the camera so GingerBread_openCamera applies the newly stored display
				 // rotation.
				 if( mCamera != null )
					{
						mCamera.setPreviewCallback(null);
						mCamera.stopPreview();
						mPreview.setCamera(null);
						mCamera.release();
						mCamera = null;
						resetCameraFormat();
					}
						
				
		    		mCamera = FindFrontFacingCamera();
		    		if (mCamera != null) {	
		    			 mCamera.setDisplayOrientation( rotate_selfview );
		    			 mPreview.switchCamera( mCamera );
	                     try {
			      	      mCamera.startPreview();
			      	      } catch (Exception exception) {
			      	      Log.e(mTag, "Exception caused by startPreview()", exception);
			      	  }
		    		}
			}
			break;
		case R.id.menu_togglerotateselfviewimage:
			{
				Integer rotate_selfview_image;
				try {
					rotate_selfview_image = videoOrientationCompatibility.getImageRotation(getRequestedOrientation(), (useFrontFacingCamera && frontFacingCameraId != -1));
				} catch (Exception exception) {
					Log.e(mTag, "Exception raised", exception);
					break;
				}
					
				// Image rotation is an index from 0 to 3; an invalid value becomes 0 before the
				// step. For example, 3 becomes 4, which wraps to 0.
				if (rotate_selfview_image != 0 &&
					rotate_selfview_image != 1 &&
					rotate_selfview_image != 2 &&
					rotate_selfview_image != 3) rotate_selfview_image = 0;
				rotate_selfview_image+=1;
				if (rotate_selfview_image > 3) rotate_selfview_image = 0;
				
				// The static deviceOrientation index is advanced and wrapped the same way.
				if (deviceOrientation != 0 &&
						deviceOrientation != 1 &&
						deviceOrientation != 2 &&
						deviceOrientation != 3) deviceOrientation = 0;
				deviceOrientation+=1;
				if (deviceOrientation > 3) deviceOrientation = 0;	
						
				// Only the stored image rotation is saved; the poster thread reads it for each
				// frame on non-tablet devices.
				videoOrientationCompatibility.setImageRotation(getRequestedOrientation(), (useFrontFacingCamera && frontFacingCameraId != -1), rotate_selfview_image);
			}
			break;
		default:
			return false;
		}
		return true;
    }
                
    /**
     * Base type for the poster thread's frame handler; it lets the activity hold that handler in a
     * typed field.
     */
    static class ImageHandler extends Handler {
    }
    
    /**
     * Created in onCreate on the main thread, so its handleMessage runs there and may change
     * views.
     */
    class myMessage extends Handler {
	    
  	    public void handleMessage(Message msg) { // define in the main thread
  	    	switch (msg.what) {
  	    	// Shows the self-view, then moves it back off-screen right away if privacy is on, so
  	    	// the camera-disabled overlay shows in its place.
  	    	case 0:   //  In this time , hideLoacl is false
  	    		mPreview.setHide(false);
  	    		mPreview.getChildAt(0).setY(0);
  	    		if(mPrivacy)
  	    			mPreview.getChildAt(0).setY(100000);
  	    		DotLeft.setImageResource(R.drawable.ico_doton);
  	    		DotRight.setImageResource(R.drawable.ico_dotoff);
  	    	    if(mPrivacy)
  	    	        CameraDisable.setVisibility(View.VISIBLE);
  	    		break;
  	    	// Hides the self-view and its camera-disabled overlay and switches the dot indicators.
  	    	case 1:   // In this time , hideLoacl is true
  	    		mPreview.getChildAt(0).setY(100000);
  	    		mPreview.setHide(true);
  	    		if(mPrivacy)
  	    		   CameraDisable.setVisibility(View.GONE);
  	    		DotLeft.setImageResource(R.drawable.ico_dotoff);
  	    		DotRight.setImageResource(R.drawable.ico_doton);
  	    		break;
  	    	default:
  	    	}
  	        
  	    }
    }
    
    /**
     * Returns 0 without any camera feature and 1 by default when one exists; on GINGERBREAD and
     * later, Camera.getNumberOfCameras is called through reflection, and the default 1 stays if
     * that fails.
     */
    private int GingerBread_getNumberOfCamerasMethod() {
    	int cameraCount = 0;
		PackageManager pm = getPackageManager();
		if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)
				|| pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
			cameraCount=1;
			if (Build.VERSION.SDK_INT >=Build.VERSION_CODES.GINGERBREAD) {    	
			  	
				try {
					Class<?> cameraClass = Class.forName("android.hardware.Camera");
					Method getNumberOfCamerasMethod = cameraClass.getMethod("getNumberOfCameras");
					if( getNumberOfCamerasMethod != null )
						cameraCount = (int)getNumberOfCamerasMethod.invoke( (Object)null, (Object[])null ); 
				} catch (ClassNotFoundException e) {
					Log.e(mTag, "ClassNotFoundException"+e.getLocalizedMessage());
				}
				catch (NoSuchMethodException e) {
					Log.e(mTag, "NoSuchMethodException"+e.getLocalizedMessage());
				} catch (IllegalAccessException e) {
					Log.e(mTag, "IllegalAccessException"+e.getLocalizedMessage());
				} catch (InvocationTargetException e) {
					Log.e(mTag, "InvocationTargetException"+e.getLocalizedMessage());
				} catch (SecurityException e) {
					Log.e(mTag, "SecurityException"+e.getLocalizedMessage());
				}
			}
		}
		return cameraCount;
    }
    
    /**
     * Returns the index of the first front-facing camera, or 0 when there is only one camera
     * whichever way it faces, or -1 when none is found or reflection fails. numberOfCameras must
     * already be set.
     */
    private int GingerBread_getFrontFacingCameraId() {
		PackageManager pm = getPackageManager();
		if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)
				|| pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
			if (Build.VERSION.SDK_INT >=Build.VERSION_CODES.GINGERBREAD) {
				try {
					Class<?> cameraClass = Class.forName("android.hardware.Camera");
					Object cameraInfo = null;
					Field field =null;
					Class<?> cameraInfoClass = Class.forName("android.hardware.Camera$CameraInfo");
					if( cameraInfoClass != null )
						cameraInfo = cameraInfoClass.newInstance();
					if( cameraInfo != null )
						field = cameraInfo.getClass().getField("facing");
					Method getCameraInfoMethod = cameraClass.getMethod("getCameraInfo",int.class, cameraInfoClass);
										
					if( getCameraInfoMethod != null && cameraInfoClass != null && field != null) 
					{
						// Reuses one CameraInfo instance, filling it for each index and reading
						// its "facing" field.
						for( int camIdx=0; camIdx < numberOfCameras; camIdx++ )
		        		{
							getCameraInfoMethod.invoke( (Object)null, camIdx, cameraInfo );
							
		        			int facing;
			        		facing = field.getInt(cameraInfo);
			        		if( facing == Camera.CameraInfo.CAMERA_FACING_FRONT || numberOfCameras == 1)
			        		{
		    	        		  try {
				        			// Only checks that Camera.open(int) exists; the camera is not
				        			// opened here.
				        			Method cameraOpenMethod = cameraClass.getMethod("open", int.class);
				        			if (cameraOpenMethod != null) {
				        			return camIdx;
				        			}
				        		} catch (RuntimeException e) {
		                        	Log.e(mTag, "Camera failed to open: " + e.getLocalizedMessage());
		        				}
			        		}
		        		}
					}
				} catch (ClassNotFoundException e) {
					Log.e(mTag, "ClassNotFoundException"+e.getLocalizedMessage());
				} catch (NoSuchMethodException e) {
					Log.e(mTag, "NoSuchMethodException"+e.getLocalizedMessage());
				} catch (NoSuchFieldException e) {
					Log.e(mTag, "NoSuchFieldException"+e.getLocalizedMessage());
				} catch (IllegalAccessException e) {
					Log.e(mTag, "IllegalAccessException"+e.getLocalizedMessage());
				} catch (InvocationTargetException e) {
					Log.e(mTag, "InvocationTargetException"+e.getLocalizedMessage());
				}
				catch (InstantiationException e) {
					Log.e(mTag, "InstantiationException"+e.getLocalizedMessage());
				} catch (SecurityException e) {
					Log.e(mTag, "SecurityException"+e.getLocalizedMessage());
				}
			}
		}
    	return -1;
	}

    /**
     * Opens the camera at cameraId through reflection and applies the stored display rotation for
     * the current requested orientation. The front-camera key is true when cameraId equals
     * frontFacingCameraId. Any failure is logged and null is returned.
     */
    private Camera GingerBread_openCamera(int cameraId) {
    	Camera camera = null;
		PackageManager pm = getPackageManager();
		if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)
				|| pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
			if (Build.VERSION.SDK_INT >=Build.VERSION_CODES.GINGERBREAD) {    	
				try {
					Class c = Class.forName("android.hardware.Camera");
					try {
						Class<?> cameraClass = (Class<?>) c;
						Method cameraOpenMethod = cameraClass.getMethod("open",int.class);
						if (cameraOpenMethod != null) {
							camera = (Camera)cameraOpenMethod.invoke((Object)null, cameraId);
						}
						if (camera != null) {
							Method cameraSetDisplayOrientation = cameraClass.getMethod("setDisplayOrientation",int.class);
							if (cameraSetDisplayOrientation != null) {
						 		// The rotation comes from videoOrientationCompatibility, which the
						 		// rotate-selfview-display menu item writes.
						 		cameraSetDisplayOrientation.invoke(camera, videoOrientationCompatibility.getDisplayRotation(getRequestedOrientation(), frontFacingCameraId == cameraId));
							}
						}
					} catch (RuntimeException e) {
						Log.e(mTag, "Camera failed to open: " + e.getLocalizedMessage());
					}
				} catch (ClassNotFoundException e) {
					Log.e(mTag, "ClassNotFoundException"+e.getLocalizedMessage());
				} catch (NoSuchMethodException e) {
					Log.e(mTag, "NoSuchMethodException"+e.getLocalizedMessage());
				} catch (IllegalAccessException e) {
					Log.e(mTag, "IllegalAccessException"+e.getLocalizedMessage());
				} catch (InvocationTargetException e) {
					Log.e(mTag, "InvocationTargetException"+e.getLocalizedMessage());
				} catch (SecurityException e) {
					Log.e(mTag, "SecurityException"+e.getLocalizedMessage());
				}
			}
		}
    	return camera;
    }
    
    /**
     * Opens the camera chosen by useFrontFacingCamera. On GINGERBREAD and later it returns as soon
     * as GingerBread_openCamera is called. Older platforms try vendor front-camera classes, then
     * fall back to Camera.open. It returns null when no camera is available or opening throws.
     */
    private Camera FindFrontFacingCamera() {
		PackageManager pm = getPackageManager();
		Camera camera = null;
		Camera mCamera = null;
		//Check condition
		if ( numberOfCameras >= 1 
				&& ( ( (Build.VERSION.SDK_INT >=Build.VERSION_CODES.GINGERBREAD) && ( pm.hasSystemFeature(PackageManager.FEATURE_CAMERA) || pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT) ) ) 
				   	|| ( (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) && ( pm.hasSystemFeature(PackageManager.FEATURE_CAMERA) ) ) )
			) {  
			
			try {
	
					// The local mCamera hides the field; on older platforms it collects the result
					// of each probe until one returns a camera.
					if( useFrontFacingCamera ) {
				        
			    
				if (Build.VERSION.SDK_INT >=Build.VERSION_CODES.GINGERBREAD) {
					// The result is returned even if null; the fallback to the other camera below
					// does not run in that case.
					return GingerBread_openCamera(frontFacingCameraId);
				} else {
					// Each of the three probes below runs only while nothing has been found yet,
					// and any exception leaves the local null.
					mCamera = null;
					// test htc camera
					if( mCamera == null) {
						try {
							Class<?> cameraClass = Class.forName("android.hardware.HtcFrontFacingCamera");
							Method getFrontCameraMethod = cameraClass.getDeclaredMethod("getCamera");
							mCamera = (Camera) getFrontCameraMethod.invoke((Object)null, (Object[])null); 
							Log.i(mTag, "camera selected: android.hardware.HtcFrontFacingCamera");
						} catch (Exception nosuchmethodexception) {
							mCamera = null;					
						}
					}
					// also test sprint camera
					if ( mCamera == null ) {
						try {
							Class<?> cameraClass = Class.forName("com.sprint.hardware.twinCamDevice.FrontFacingCamera");
							Method getFrontCameraMethod = cameraClass.getDeclaredMethod("getFrontFacingCamera");
							mCamera = (Camera) getFrontCameraMethod.invoke((Object)null, (Object[])null); 
							Log.i(mTag, "camera selected: com.sprint.hardware.twinCamDevice.FrontFacingCamera");
						} catch (Exception nosuchmethodexception) {
							mCamera = null;					
						}
					}
					if ( mCamera == null ) {
						try {
							Class<?> cameraClass = Class.forName("android.hardware.CameraSlave");
							Method getFrontCameraMethod = cameraClass.getDeclaredMethod("open");
							mCamera = (Camera) getFrontCameraMethod.invoke((Object)null, (Object[])null); 
							Log.i(mTag, "camera selected: android.hardware.CameraSlave");
						} catch (Exception nosuchmethodexception) {
							mCamera = null;					
						}
					}
					
				}
	          }
			
					if (mCamera == null ) {
						if (Build.VERSION.SDK_INT >=Build.VERSION_CODES.GINGERBREAD) {
							// Opens the camera after the front one, wrapping around. For example,
							// front id 1 of 2 opens 0, and a front id of -1 also opens 0.
							return GingerBread_openCamera( (frontFacingCameraId + 1) % numberOfCameras );
						} else {
							// Opens the default camera; if the front camera was wanted, it then
							// tries a switch method found by reflection, or else a camera-id
							// parameter chosen by device name prefix.
							mCamera = Camera.open();
							if( useFrontFacingCamera ) {
								Method lDualCameraSwitchMethod = null;
								try {
									Class<?> lcameraClass = Class.forName("android.hardware.Camera");
									lDualCameraSwitchMethod = lcameraClass.getMethod("DualCameraSwitch",int.class);
								} catch (Exception exception) {
									lDualCameraSwitchMethod = null;
								}
								
								if( lDualCameraSwitchMethod != null) {
									lDualCameraSwitchMethod.invoke(mCamera,1);
									Log.i(mTag, "camera selected: android.hardware.Camera");
								} else if( Build.DEVICE.toUpperCase(Locale.US).startsWith("GT-") || Build.DEVICE.toUpperCase(Locale.US).startsWith("SHW-") ) {
									// Samsung devices: select the front camera through a parameter
									Camera.Parameters parameters = mCamera.getParameters();
									parameters.set("camera-id", 2);
									mCamera.setParameters(parameters);
									Log.i(mTag, "camera selected: camera-id 2 as parameter");
								}
							}
						}	
					}	
					
			} catch (Exception exception) {
				// Releases any camera opened before the failure, so it isn't left held.
				exception.printStackTrace();
				if (mCamera != null) {
					mCamera.release();
				}
				mCamera = null;
			}
			camera = mCamera;
		}
		
		return camera;
    }

	
	/**
	 * Horizontal swipes longer than 60 px show or hide the self-view. Shorter horizontal moves,
	 * taps and vertical swipes toggle the control bar.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)  {  
		
		float x = event.getX();  
        float y = event.getY();  
        switch(event.getAction()){  
        case MotionEvent.ACTION_DOWN: 
        	{
        		Log.d("Peter" , "Fps="+mSP.getFloat("local_fps", 0f));
        		
                //getx,gety  
                this.downX = event.getX();  
                this.downY = event.getY();
                // Each press resets the idle time that updateTimer measures before hiding the bar.
                RecordTouchTime();
        	}
            break;  
        case MotionEvent.ACTION_UP:  
        	//getx,gety  
             this.upX = event.getX();  
             this.upY = event.getY();  
             
             //get Orientation  	              
             float dx = Math.abs(upX - downX);  
             // The angle above horizontal in whole degrees comes from asin(dy/distance). For
             // example, dx 80 and dy 30 give distance of about 85.4 and an angle of about 21, so
             // this is a horizontal swipe.
             float dy = Math.abs(upY - downY);  
             double distance =Math.sqrt(dx*dx+dy*dy);  
             
             // For a tap, dx and dy are 0, so 0/0 is NaN and rounds to 0. Neither upX < downX nor
             // upX > downX holds, so a tap ends in the vertical branch and toggles the bar.
             int jiaodu =Math.round((float) (Math.asin( dy / distance) /Math.PI*180) );    
             
             //right slide | left slide  
             if(upX<downX&&jiaodu<=45)  
             {  
            	 Log.d("onTouchEvent-ACTION_UP", jiaodu + "");   
                 // Past 60 px the gesture flips hideLoacl and sends the matching show or hide
                 // message, but not in low-bitrate mode, where the flag flips alone.
                 if(distance>60)
                 {  
                	 hideLoacl = !hideLoacl;
                	 Message mNTStatus = previewHandler.obtainMessage();
                	  
                	 if( hideLoacl )
                		mNTStatus.what = 1;
                     else
                	    mNTStatus.what = 0;
                    if ( !b64kbps ) 
                    	previewHandler.sendMessage(mNTStatus);
                 }  
                 else
                 {
                	 controlbar();
                	 
                 }
                 
            }                      
            else if(upX>downX&&jiaodu<=45){ 
                  Log.d("onTouchEvent-ACTION_UP", jiaodu + "");   
                  if(distance>60)
                  {
                	hideLoacl = !hideLoacl;  
                	Message mNTStatus = previewHandler.obtainMessage();
                	
                	if( hideLoacl )
                		mNTStatus.what = 1;
                    else
                	    mNTStatus.what = 0;

                	if ( !b64kbps )
                		previewHandler.sendMessage(mNTStatus);
                	   
                  }                 
                  else
                  {
                	 controlbar();
                  }          
            }  
            //up slide | down slide
            else {	
               // Vertical swipes, at more than 45 degrees, and taps land here.
               controlbar();
            }   
            break;  
          }
        
            return true;
        }  
		
		/**
		 * Toggles the bar. updateTimer may hide it again within a second if the last touch was 6
		 * seconds ago.
		 */
		private void controlbar(){
        	if (ControlLayout.getVisibility() != View.VISIBLE ) {
        		ControlLayout.setVisibility(View.VISIBLE);
        	} else {
        		ControlLayout.setVisibility(View.GONE);
        	}
		}

		/**
		 * Called on every ACTION_DOWN.
		 */
		private void RecordTouchTime(){//Record users touch
			nTouchTime = System.currentTimeMillis();
		}

		public void onNewAmsipCallEvent(AmsipCall call) {
			
		}

		public void onRemoveAmsipCallEvent(AmsipCall call) {
			
		}

		/**
		 * For this activity's call, once its state reaches 3 or higher, saves the current duration
		 * text for the call activity.
		 */
		public void onStatusAmsipCallEvent(AmsipCall call) {
			if ((did == call.did)&&(call.mState>=3)){
				AVerInCallActivity.duration_time = mChronometer_duration.getText().toString();
			}
			
		}
		public void onRegistrationEvent(int rid, String remote_uri, int code,
				String reason) {
			
		}
	/////////////////
		
		 
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			 // Back does not leave the call directly; it shows a confirmation dialog that ends the
			 // call.
			 switch (keyCode) {
			 case KeyEvent.KEYCODE_BACK:
				 ShowExitCallDialog();
				 return true;
			 default:
			 return super.onKeyDown(keyCode, event);
			 }
			 }
			 
			
			 /**
			  * Asks for confirmation. OK runs the same hang-up sequence as the hang button, except
			  * that the controls are not disabled; Cancel does nothing.
			  */
			 private void ShowExitCallDialog()
			 {
			 ContextThemeWrapper ctw = new ContextThemeWrapper( this, R.style.AVerCustomTheme );
			 AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ctw)
			 .setMessage(R.string.aver_exit_call)
			 .setPositiveButton(R.string.aver_ok,
			 new DialogInterface.OnClickListener() {
			  
			 public void onClick(DialogInterface dialoginterface, int i)
			 {
				 bHang = true;
				 if( AVerInCallActivity.getActivity() != null && !AVerInCallActivity.getActivity().get_AlreadyHang() )
	    		{
				 	AVerInCallActivity.getActivity().hang();
	        	
		    		AmsipService.getService().earlyRelease();
		    		mChronometer_duration.stop();
		    		AVerInCallActivity.duration_time = mChronometer_duration.getText().toString();
		    		Thread thread = new Thread(NotifyAverInCall);
		    		thread.start();
	    		}
			 }
			 
			 })
			 .setNegativeButton(R.string.aver_cancel,
			 new DialogInterface.OnClickListener() {
			  
			 public void onClick(DialogInterface dialoginterface, int i)
			 {
				 
			 }
			 });
			 AlertDialog alertDialog = null;
			 alertDialog = alertDialogBuilder.create();
			 alertDialog.show();
			 }   
		
    /**
     * Ends the call after the link watchdog gives up. It hangs up, restores the audio mode, stops
     * the proximity sensor and the timer, and sends the far-side-disconnect text to the call
     * activity's handler. The call activity must exist.
     */
    public void hangUpOnLinkLoss(){
    	AVerInCallActivity.getActivity().hang();
    	
    	IAmsipService _service = AmsipService.getService();
		if( _service != null )
		{
	        // speaker_mode makes sure the speaker is switched off only once here.
	        if( speaker_mode )
	        {
	      	   _service.setSpeakerModeOff();
	      	   speaker_mode = false;
	     	 
	         }
	        _service.stopPlayer();
			_service.setAudioNormalMode();
		}
		
		AVerInCallActivity.getActivity().turnOffProximitySensor();
    	AmsipService.getService().earlyRelease();
		mChronometer_duration.stop();
		AVerInCallActivity.duration_time = mChronometer_duration.getText().toString();
		Message message = new Message();
        message.obj = getText(R.string.far_side_network_disconnect);
        AVerInCallActivity.getActivity().message.sendMessage(message);
    }
    
	/**
	 * Freezes the duration and copies its text for the call activity; onDestroy calls it.
	 */
	public void stopCallDurationTimer() {
		mChronometer_duration.stop();
		AVerInCallActivity.duration_time = mChronometer_duration.getText().toString();
	}
		
	/**
	 * The value -999 is negative, which detectConnect treats as "stopped", so any check already
	 * queued ends without reposting.
	 */
	public void stopDetectConnect(){
		nDisconnect = -999;
	}
	
    /**
     * Reusable holder for one frame's bytes, passed from the preview callback to the poster thread
     * and returned to available_object after use.
     */
    public class AsyncImageObject {
    	public AsyncImageObject(){
       	   size =0;
           data = null;
    	}
    	
        public AsyncImageObject(byte[]  _data, int _size) {
        	size = _size;
            data = new byte[size];
            System.arraycopy( _data, 0, data, 0, size );
        }
        
        /**
         * Reallocates only when the length changes, so frames of a fixed size reuse one array. If
         * _data is shorter than _size, arraycopy throws, and the preview callback catches that.
         */
        public void update_image(byte[]  _data, int _size) {
        	if( size != _size || data == null) {
        		data = new byte[_size];
        	}
        	size = _size;
            System.arraycopy( _data, 0, data, 0, size );
        }
            
        int size=0;
        byte[] data=null;	
    }
    
    public void onConfigurationChanged(android.content.res.Configuration newConfig){

        super.onConfigurationChanged(newConfig);
        
        Log.e("Orientation","onConfigurationChanged");
	}
    
    /**
     * Runs once for each preview frame. It measures the frame rate once, reads the frame size,
     * copies the frame into a pooled holder and sends it to the poster thread. Every exit path
     * hands the buffer back with addCallbackBuffer on FROYO and later.
     */
    private final Camera.PreviewCallback mPreviewCallback = new Camera.PreviewCallback() {
        public void onPreviewFrame(byte[] data, Camera camera) {
        	

 /******* cpu info *********/
        	if( AmsipService.getService().CPUnum > 1 ) {
        		// The frame rate is measured only on multi-core devices and only until a non-zero
        		// "local_fps" is stored.
        		if(mSP.getFloat("local_fps", 0f) == 0 ) {
					
					curTime = System.currentTimeMillis();
					deltaTime = (curTime - prevTime);
			        if( deltaTime != 0 ) {
						aproxFps = 1000.0 / deltaTime;
						}
			        prevTime = curTime;
			        // Callback 0 is skipped because prevTime starts at 0; callbacks 1 to 200 are
			        // summed, and at 200 the sum is averaged.
			        if( count_previewcallback > 0 && count_previewcallback <= 200 ) {
			        	meanFps += aproxFps; 
			        	Log.d("Peter" ,"aproxFps="+aproxFps);
			        	if (count_previewcallback %200 == 0) {
				        	meanFps /= 200;
					        // Rounds the mean into a fixed rate: for example, a mean of 24.3
					        // becomes 25 and 7.5 becomes 7. The value is saved only if it is
					        // higher than the one stored.
					        if( meanFps >= 28 ) {
					        	meanFps = 30;
					        } else if( meanFps >= 23 ) {
					        	meanFps = 25;
					        } else if( meanFps >= 18 ) {
					        	meanFps = 20;
					        } else if( meanFps >= 13 ) {
					        	meanFps = 15;
					        } else if( meanFps >= 8 ) {
					        	meanFps = 10;
					        } else {
					        	meanFps = 7;
					        }
					        
					        if(mSP.getFloat("local_fps", 0f) < meanFps) {
						        mEditor.putFloat("local_fps", meanFps);
						        mEditor.commit();
					        }
					        count_previewcallback = 0;
					        meanFps = 0;
			        	}
			        }
			       count_previewcallback++;
        		}
        	}
      
/**************************/
        	if( Build.VERSION.SDK_INT <= Build.VERSION_CODES.DONUT ) {
        		// Up to DONUT, 14 of every 15 frames are dropped before any other work.
        		drop++;
        		if( drop%15 != 0 ) {
        			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO ) {
        				camera.addCallbackBuffer(data);
        			}
        			return;
        		}
        	}
        	
            if (data == null) {
            	Log.i(mTag, "Empty data provided");            	
            } else {
               	mStat_nb_outgoing_image++;
            	if (mStat_nb_outgoing_image % 100 == 0) {
            		Log.i(mTag, "stat: nb_outgoing_image=" + mStat_nb_outgoing_image);
            	}
/**************************/            	
            	if( mCurrentWidth == 0 ) {
      	            // Runs once per camera: after resetCameraFormat, the first frame caches size
      	            // and format; if the parameters can't be read, the frame is dropped.
      	            try {
      			    	Camera.Parameters mParameters = camera.getParameters();
      			    	Camera.Size mCurrentSize = mParameters.getPreviewSize();
      		    	    mCurrentWidth = mCurrentSize.width;
      		    	    mCurrentHeight = mCurrentSize.height;  
      			    	mCurrentFormat = mParameters.getPreviewFormat();
      		    	} catch (Exception _setException ) {
      		    		Log.i(mTag, "camera is most probably in a wrong state"); 
      		    		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO ) {
      		        		camera.addCallbackBuffer(data);
      		        	}
      		        	return;
      		    	}
	    	
           	        // Frames not in NV21 are dropped and the cache is cleared, so the check runs
           	        // again on the next frame.
           	        if( mCurrentFormat != ImageFormat.NV21 ) {
           	            	mCurrentWidth = 0;
           	            	mCurrentHeight = 0;
           	            	mCurrentFormat = 0;
           	            	mCurrentLength = 0;
           	            	
           	            	if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO ) {
           	            		camera.addCallbackBuffer(data);
           	            	}
           	            	return;
           	            }
           	        
           	        if( Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR_MR1 ) {
           	        	// NV21 uses 12 bits per pixel. For example, 640x480 gives 640*480*12/8 =
           	        	// 460800 bytes.
           	        	mCurrentLength = mCurrentWidth * mCurrentHeight * 12 / 8;
           	        } else {
           	        	try {
           	        		Class<?> cameraClass = Class.forName("android.graphics.ImageFormat");
           	        		Method getBitsPerPixelMethod = cameraClass.getMethod("getBitsPerPixel", int.class);
           	        		if( getBitsPerPixelMethod != null ) {
           	        			// From ECLAIR_MR1 onward the bits per pixel come from
           	        			// ImageFormat.getBitsPerPixel through reflection; if that fails,
           	        			// mCurrentLength keeps its old value.
           	        			mCurrentLength = mCurrentWidth * mCurrentHeight * (int)getBitsPerPixelMethod.invoke(null, mCurrentFormat ) / 8;
           	        		}
           	        	} catch (ClassNotFoundException e) {
           					Log.e(mTag, "ClassNotFoundException"+e.getLocalizedMessage());
           				} catch (NoSuchMethodException e) {
           					Log.e(mTag, "NoSuchMethodException"+e.getLocalizedMessage());
           				} catch (IllegalAccessException e) {
           					Log.e(mTag, "IllegalAccessException"+e.getLocalizedMessage());
           				} catch (InvocationTargetException e) {
           					Log.e(mTag, "InvocationTargetException"+e.getLocalizedMessage());
           				} catch (SecurityException e) {
           					Log.e(mTag, "SecurityException"+e.getLocalizedMessage());
           				}
           	        	
           	        }
           	    }
           	        if (imagePoster == null) {
           	        	// The pool and the poster thread are created together on the first frame
           	        	// after a pause, and the pool gets one holder.
           	        	available_object = new ArrayBlockingQueue<AsyncImageObject>(2);
           	   		AsyncImageObject obj = new AsyncImageObject();
           	   		boolean added = available_object.add(obj);
           	   		if( added == false )
           	   			Log.e(mTag , "available_object.add failure");
           	   		
           	        	imagePoster = new AsyncImagePoster(InVideoCallActivity.this);
           	        	imagePoster.start();
           	        }
           	     /**************************/    
           	        if (imagePosterHandler == null) {
           	        	// Until the poster thread has set imagePosterHandler, frames are only
           	        	// returned to the camera.
           	        	if( Build.VERSION.SDK_INT >=Build.VERSION_CODES.FROYO )
           	        		camera.addCallbackBuffer(data);
           	  	} else {
           	  		// poll does not block; if the only holder is still with the poster thread,
           	  		// this frame is dropped.
           	  		AsyncImageObject lAsyncImageObject = available_object.poll();
           	  		
           	  		if( lAsyncImageObject == null ) {
           	  			Log.e(mTag , "available_object is empty?");
           	  			if( Build.VERSION.SDK_INT >=Build.VERSION_CODES.FROYO ) {
           	   			camera.addCallbackBuffer(data);
           	  			}
           	  			return;
           	  		}
           	  		try {
           	  			// Copies the frame so the camera buffer can be reused at once; if the copy
           	  			// fails, the holder goes back to the pool and the frame is dropped.
           	  			lAsyncImageObject.update_image(data, mCurrentLength);
           	  		} catch (Exception e) {
           	  			Log.e(mTag , "Failed to copy data into lAsyncImageObject -- Exception:"+e.getMessage() ); 
           	  			boolean offered = available_object.offer(lAsyncImageObject);
           				if( !offered ) {
           					Log.i(mTag, "available_object.offer // bug");
           				}
           	  			if( Build.VERSION.SDK_INT >=Build.VERSION_CODES.FROYO ) {
           	   			camera.addCallbackBuffer(data);
           	  			}
           	  			return;
           	  		}
           	   		// `what` carries a frame type code chosen from the platform version, the
           	   		// format and the device model; the poster thread writes it as one header byte.
           	   		Message m = Message.obtain();
           	   		if( Build.VERSION.SDK_INT <= Build.VERSION_CODES.DONUT ) {
               				m.what = 8;
           	   		} else if( mCurrentFormat == ImageFormat.NV21 ) {
               			if( Build.MODEL.equalsIgnoreCase("Titanium") )
               				m.what = 9;
               			else
               				m.what = 8;
               		} else if( mCurrentFormat == ImageFormat.YUY2 ) {
               			m.what = 6;
               		}
           	   		// Width and height travel in arg1 and arg2; the holder in obj is returned to
           	   		// the pool by the poster thread.
           	   		m.arg1 = mCurrentWidth;
           	   		m.arg2 = mCurrentHeight;
           	  		m.obj = lAsyncImageObject;
           	   		imagePosterHandler.sendMessage(m);
           	   		if( Build.VERSION.SDK_INT >=Build.VERSION_CODES.FROYO ) {
               			camera.addCallbackBuffer(data);
               		}
           	   	}
            }
        }
    };
    
    /**
     * Listens for wired headset plug and unplug broadcasts until onDestroy unregisters the
     * receiver.
     */
    private void registerHeadsetPlugReceiver() {
		headsetPlugReceiver = new HeadsetPlugReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
		registerReceiver(headsetPlugReceiver, intentFilter);
	}

	
	/**
	 * Looper thread that owns the loopback socket. Each frame message is written as a 10-byte
	 * header and the pixel data, and message -1 ends the loop. It reaches the activity through a
	 * weak reference.
	 */
	static class AsyncImagePoster extends Thread{
		final WeakReference<InVideoCallActivity> myWeakRef;
		OutputStream mRemoteVideoSenderStream = null;
		Socket  mRemoteVideoSender = null;
		int countImagePosted = 0;
		
		public AsyncImagePoster( InVideoCallActivity activity) {
			this.myWeakRef = new WeakReference<InVideoCallActivity>(activity);
		}
       
        boolean imagePosterRunning=false;
        
        /**
         * Only clears the flag; messages that arrive afterwards are not written, and the -1
         * message is what quits the looper.
         */
        public void stopthread() {
        	imagePosterRunning = false;
        }

        /**
         * Called from onPause after join: closes the socket and drops the weak reference and the
         * buffers.
         */
        public void releaseressource(){
			if( mRemoteVideoSender != null ) {
				try {
					mRemoteVideoSender.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				mRemoteVideoSender = null;
			}
			myWeakRef.clear(); //Extra precaution
			bytesStaticImage = null;
			bSize = null;
			
        }
        
        /**
         * Scratch buffer for the header fields, reused for each write.
         */
        byte[] bSize = new byte[4];
        final void connect() {
        	if( mRemoteVideoSender == null ) {
        		try {
        			mRemoteVideoSender = new Socket(InetAddress.getByName("127.0.0.1"), 5676);
        		} catch (IOException e1) {
        			e1.printStackTrace();
        			mRemoteVideoSender = null;
        		}
        	}
        	if( mRemoteVideoSender != null ) {
        		if( mRemoteVideoSender != null ) {
        			try {
						mRemoteVideoSenderStream = mRemoteVideoSender.getOutputStream();
					} catch (IOException e) {
						e.printStackTrace();
						mRemoteVideoSenderStream = null;
						try {
							mRemoteVideoSender.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
						mRemoteVideoSender = null;
					}
        		}
        	}
        }
        
      /**
       * The still image sent while privacy is on, loaded once per thread from `is`.
       */
      byte[] bytesStaticImage = null;
      YuvImage yuvImage = null;
      
        /**
         * Loads the still image, prepares a Looper, installs the frame handler on the activity,
         * connects and then loops until message -1.
         */
        public void run() {
        	if( bytesStaticImage == null ) {
        		// static image sent while the camera is off
        		ByteArrayOutputStream outSteam = new ByteArrayOutputStream();
        		// A single read into a 1 MiB buffer; it is then wrapped as a 640x480 YUY2 image.
        		byte[] buffer = new byte[1024*1024];
        		try {
					is.read(buffer);
				} catch (Exception e) {
					e.printStackTrace();
				}
        		yuvImage = new YuvImage( buffer, ImageFormat.YUY2, 640, 480, null);
        		bytesStaticImage = yuvImage.getYuvData();    
        	}
            // imagePosterHandler must be built after prepare, so it binds to this thread's Looper.
            Looper.prepare();
            final InVideoCallActivity activity = myWeakRef.get();
  
            // The preview callback keeps dropping frames until this assignment runs, because it
            // checks for a null handler.
            activity.imagePosterHandler = new ImageHandler() {
                public void handleMessage(Message msg) {        	  
					final InVideoCallActivity activity = myWeakRef.get();
					AsyncImageObject lAsyncImageObject = null;
                	
                	// The -1 stop message carries no holder, so obj is read only for frame
                	// messages.
                	if( msg.what != -1 ) {
	                	 lAsyncImageObject = (AsyncImageObject)msg.obj;
                	}
                	// Frames are written only while running; if no stream can be opened, the
                	// holder goes back to the pool and the frame is dropped.
                	if( imagePosterRunning == true && msg.what != -1 ) {
                		if (mRemoteVideoSenderStream == null) {
                			connect();
                		}
                		if( mRemoteVideoSenderStream == null) {
                			if (lAsyncImageObject != null) {
    						boolean offered = activity.available_object.offer(lAsyncImageObject);
    						if( !offered ) {
    							Log.i(mTag, "available_object.offer // bug");
    						}
                			}
    					return;
                		}
                		// do the write
                		countImagePosted++;
                		if (lAsyncImageObject != null ) {

                			
                			int width = msg.arg1;
                			int height = msg.arg2;
                			int size = lAsyncImageObject.size;                				                			
                			int rotate_selfview_image = 0;
              			
                			// mPrivacy is read once, so the header and the payload of a frame
                			// agree. With privacy on, size becomes 640*480*3 = 921600 and the type
                			// byte 0.
                			boolean currentPrivacy = activity.mPrivacy;
                			if( currentPrivacy ) {
                				width = yuvImage.getWidth();
                				height = yuvImage.getHeight();
                				size = width * height * 3;
                				msg.what = 0;
    						} else {
    							if( !isTablet( InVideoCallActivity.getActivity() ) ) {
				                	rotate_selfview_image = activity.videoOrientationCompatibility.getImageRotation(
				    						activity.getRequestedOrientation(),
				    						(useFrontFacingCamera && activity.frontFacingCameraId != -1));
    							} else {
    								// On tablets, the rotation index is orientationResult / 90,
    								// with 1 and 3 swapped through |x-4|. For example, 90 gives 1,
    								// then 3; with the back camera a second |x-4| gives 1.
    								rotate_selfview_image = (orientationResult / 90);
    								
    								if( rotate_selfview_image == 1 || rotate_selfview_image == 3) {
		                				rotate_selfview_image = Math.abs(rotate_selfview_image-4);
		                			}
    								
		                			if( !useFrontFacingCamera ) {	
		                				rotate_selfview_image = Math.abs(rotate_selfview_image-4);
		                			}	                			
    							}
    						}  
                			// Header in little-endian order: 4 bytes size, 1 byte type, 1 byte
                			// rotation, 2 bytes width, 2 bytes height. For example, 460800 is
                			// written as 00 08 07 00 and width 640 as 80 02.
                			try {
                				bSize[0]= (byte)size;
                				bSize[1]= (byte)(size >>> 8);
                				bSize[2]= (byte)(size >>> 16);
                				bSize[3]= (byte)(size >>> 24);
                				mRemoteVideoSenderStream.write(bSize, 0, 4);
                				bSize[0]= (byte)(msg.what);
                				bSize[1]= (byte)(rotate_selfview_image);
                				mRemoteVideoSenderStream.write(bSize, 0, 2);
                				bSize[0]= (byte)width;
                				bSize[1]= (byte)(width >>> 8);
                				mRemoteVideoSenderStream.write(bSize, 0, 2);
                				bSize[0]= (byte)height;
                				bSize[1]= (byte)(height >>> 8);
                				mRemoteVideoSenderStream.write(bSize, 0, 2);
                				if( currentPrivacy) {
                					mRemoteVideoSenderStream.write(bytesStaticImage, 0, size);
                				} else {
                					mRemoteVideoSenderStream.write(lAsyncImageObject.data, 0, size);	
                				}                					
                			} catch (NullPointerException e) {
                				// On any write error, the socket is closed and both fields are
                				// nulled, so the next frame reconnects through connect().
                				Log.i(mTag, "Disconnected from filter");
                				mRemoteVideoSenderStream = null;
                				try {
                					mRemoteVideoSender.close();
        						} catch (Exception e1) {
        							e1.printStackTrace();
        						}
        						mRemoteVideoSender = null;
                			} catch (Exception e) {
                				Log.i(mTag, "Disconnected from filter");
                				mRemoteVideoSenderStream = null;
                				try {
                					mRemoteVideoSender.close();
        						} catch (Exception e1) {
        							e1.printStackTrace();
        						}
        						mRemoteVideoSender = null;
                			}
                			// The holder returns to the pool whether or not the write succeeded,
                			// so the preview callback can use it again.
                			boolean offered = activity.available_object.offer(lAsyncImageObject);
    						if( !offered ) {
    							Log.i(mTag, "available_object.offer // bug");
    						}
                		}
                	
                	}
                	else {
                	    // Stops this thread's Looper, so Looper.loop in run returns and the thread
                	    // ends; onPause waits for that with join.
                	    if( Looper.myLooper() != null ) {
                	    	Looper.myLooper().quit();
                	    }
                	    if( getLooper() != null ) {
                	    	getLooper().quit();
                	    }
                	   
                	    
                	    if( lAsyncImageObject != null ) {
    						boolean offered = activity.available_object.offer(lAsyncImageObject);
    						if( !offered ) {
    							Log.i(mTag, "available_object.offer // bug");
    						}
                	    }
                	}
                }
            };
            // The handler is installed before the first connect and before the loop starts.
            countImagePosted = 0;
            imagePosterRunning=true;
            connect();
            Looper.loop();
        }

    }
	
	/**
	 * True for large and extra-large screen layouts; a null context counts as not a tablet.
	 */
	public static boolean isTablet(Context context) {
	    return context != null && (context.getResources().getConfiguration().screenLayout
	            & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
	
	/**
	 * Runs when the display rotation differs from the last one recorded. On tablets, before the
	 * user hangs up, it maps the rotation to degrees, updates the preview and reopens the camera
	 * with the mirrored display angle.
	 */
	private void setCameraOrientation()
	{
		// If it's tablet adjust the orientation value in order to have the video in the correct orientation
		if(getWindowManager().getDefaultDisplay().getRotation() != video_orientation  )
		{
			// The first check compares against video_orientation, which starts at -1, so the first
			// call always gets here. bHang stops camera reopening once a hang-up has started.
			if(isTablet( this ) && !bHang)
	        {
				// Records the Surface.ROTATION_ constant, so sensor events at the same rotation
				// return at the first check.
				video_orientation = getWindowManager().getDefaultDisplay().getRotation();
	
				switch (video_orientation) 
				{
				    // Each case changes state only if the degree value actually changed, and sets
				    // orientationChanged so the camera is reopened.
				    case Surface.ROTATION_0:
				    	if( rotate_selfview != 0 )
				    	{
				    		rotate_selfview = 0;
				    		deviceOrientation = 0;
				    		mPreview.setRotateValue(0);
				    		orientationChanged = true;
				    		Log.e("Orientation","ROTATION_0");
				    	}
				    	
			        	break;
				    case Surface.ROTATION_90:
				    	if( rotate_selfview != 90 )
				    	{
				    		rotate_selfview = 90;
				    		deviceOrientation = 1;
				    		mPreview.setRotateValue(90);
				    		orientationChanged = true;
				    		Log.e("Orientation","ROTATION_90");
				    	}
				        break;
				    case Surface.ROTATION_180:
				    	if( rotate_selfview != 180 )
				    	{
				    		rotate_selfview = 180;
				    		deviceOrientation = 2;
				    		mPreview.setRotateValue(180);
				    		orientationChanged = true;
				    		Log.e("Orientation","ROTATION_180");
				    	}
				        break;
				    case Surface.ROTATION_270:
				    	if( rotate_selfview != 270 )
				    	{
				    		rotate_selfview = 270;
				    		deviceOrientation = 3;
				    		mPreview.setRotateValue(270);
				    		orientationChanged = true;
				    		Log.e("Orientation","ROTATION_270");
				    	}
				        break;
				    default:  // Should not happen
				    	rotate_selfview = 0;
				    	orientationChanged = false;
				    	Log.e("Orientation","default");
				        break;
				}
		
				// The camera is reopened only for a changed rotation, using the angle computed
				// from the front camera's sensor orientation.
				if( orientationChanged )
				{
					 if( mCamera != null )
					 {
						mCamera.setPreviewCallback(null);
						mCamera.stopPreview();
						mPreview.setCamera(null);
						mCamera.release();
						mCamera = null;
						resetCameraFormat();
					 }
					 
					 Camera.CameraInfo info = new Camera.CameraInfo();
	 	    		 Camera.getCameraInfo(frontFacingCameraId, info);
	 	    		 // Same mirror formula as reStartCamera. For example, a sensor at 270 and
	 	    		 // rotate_selfview 90 give (360-0)%360 = 0.
	 	    		 orientationResult = (info.orientation + rotate_selfview) % 360;
	 	    		 orientationResult = (360 - orientationResult) % 360;
	 	    		 
	 	    		 mCamera = FindFrontFacingCamera();
	 	    		 if (mCamera != null) {	
	 	    			 mCamera.setDisplayOrientation( orientationResult );
	 	    			 mPreview.switchCamera( mCamera );
	 	                 try {
	 	                    mCamera.startPreview();
	 	                    Log.e("Orientation","mCamera.startPreview()");
	 	           	      } catch (Exception exception) {
		 	           	      Log.e(mTag, "Exception caused by startPreview()", exception);
	        	      }
	 	    		}
		  		     	  
		    	} // if( orientationChanged )
		  		}
		}
	}
    
    /*************************/	
	boolean orientationChanged =false;
	
	int displayOrientation=0;
    MyOrientationEventListener myOrientationEventListener =null;

    	
    	/**
    	 * Created only on tablets; every known orientation reading calls setCameraOrientation,
    	 * which returns early unless the display rotation changed.
    	 */
    	class MyOrientationEventListener extends OrientationEventListener {
         public MyOrientationEventListener(Context context, int rate) {
                 super(context, rate);
         }

         /**
          * ORIENTATION_UNKNOWN readings, for example with the device lying flat, are ignored.
          */
         public void onOrientationChanged(int orientation) {
        	 if (orientation != ORIENTATION_UNKNOWN)
             {
        		 setCameraOrientation(); 
             }
         }
	}
	/*************************/	
}
