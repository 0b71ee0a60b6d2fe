/*
 * Shows a dial pad over a camera preview and turns the typed address into an outgoing call through
 * AmsipService. Digit buttons insert at the cursor of one static EditText. The call button and the
 * Enter or Go editor action dial only when there is text, a service and a connected network. A
 * number given to setTargetUri while the fragment is not resumed is held in static mContactNumber
 * and written by onResume. Holding delete starts MyThread, which posts to MessageHandler every 150
 * ms so each deletion happens on the handler's thread. The camera is opened from surfaceChanged
 * and released when the surface is created or destroyed.
 */
package com.alnorex.ezmeetup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solravan.meeting.R;

import java.io.IOException;

public class AVerKeypadActivity extends Fragment implements View.OnClickListener , View.OnLongClickListener {
	/**
	 * Set in onCreate and cleared in onDestroy, so getMainActivity returns null before creation
	 * and after destruction.
	 */
	private static AVerKeypadActivity keypadActivity;
	/**
	 * Static so the static setEditText can reach it; it stays null until onActivityCreated assigns
	 * it, and every method that writes to it depends on that having run.
	 */
	private static EditText mEditText_target;
	/**
	 * Pending number: set by setTargetUri, written into the field by onResume or at once if
	 * resumed, then reset to null so it is applied only once.
	 */
	private static String mContactNumber ;

	private ImageButton mButton_call;
	private ImageButton mButton_delete;
	private Button mButton_dialpad0, mButton_dialpad1, mButton_dialpad2, mButton_dialpad3, mButton_dialpad4, 
				   mButton_dialpad5, mButton_dialpad6, mButton_dialpad7, mButton_dialpad8, mButton_dialpad9, 
				   mButton_dialpadp, mButton_dialpads;
	
	private LinearLayout mdeleteLayout;
	private View rootView;
	private SurfaceView sView;
	/**
	 * Held from surfaceChanged until the surface is destroyed; null while no camera is open.
	 */
	Camera camera;
	private boolean bfrontCamera=true;
	/**
	 * Used as both the preview size and the picture size in initCamera.
	 */
	int screenWidth, screenHeight;
	boolean isPreview = false;
	private SurfaceHolder surfaceHodler;
	private boolean bKeypad = false;
	/**
	 * True from a long press on delete until the click that follows the release; MyThread keeps
	 * repeating while it stays true.
	 */
	private Boolean ONLONGCLICKDOWN = false;
	/**
	 * Set by MessageHandler when the cursor reaches the start of the text, which ends MyThread's
	 * loop.
	 */
	private Boolean StrNull = false;
	
	
    /**
     * Created in a field initializer, so the handler binds to the looper of the thread that
     * constructs the fragment, and its messages are handled there rather than on MyThread.
     */
    public MessageHandler message = new MessageHandler();

	
	/**
	 * Static entry point that writes the number at once and drops any pending one, so a later
	 * onResume cannot overwrite it.
	 */
	static void setEditText(String number) {
		mEditText_target.setText(number);
		mContactNumber = null ;
	}
	
	/**
	 * Needs sView from onStart; true hides with INVISIBLE, which keeps the preview's space in the
	 * layout.
	 */
	public void setCameraVisibility(boolean bHide) {
		if (bHide)
			sView.setVisibility(View.INVISIBLE);
		else
			sView.setVisibility(View.VISIBLE);
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i("MainActivity", "lifecycle // onCreate");
        
        super.onCreate(savedInstanceState);
        // The field is static, so clearing it here drops a number queued for an earlier instance.
        mContactNumber = null;
        keypadActivity = this;
    }
	
	@Override
	public void onDestroy(){
		Log.i("MainActivity", "lifecycle // onDestroy");
		keypadActivity = null;
		super.onDestroy();
	}
	
    @Override
    public void onResume() {
    	Log.i("MainActivity", "lifecycle // onResume");
            
    	super.onResume();
    	// Applies a number queued by setTargetUri while the fragment was not resumed; an empty
    	// string is not written.
    	if (mContactNumber != null && mContactNumber.length() >0)
    	{
    		Log.i("MainActivity", "onActivityCreated -> " + mContactNumber);
        
    		mEditText_target.setText(mContactNumber);
    		// Cleared after use so a later resume does not reset what the user has typed since.
    		mContactNumber = null ;
    	}
    }
    
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
    	Log.i("MainActivity", "lifecycle // onCreateView");
    	
    	// The root view is reused; detach it from a previous parent before returning it
    	if (rootView == null) {
    		rootView = inflater.inflate(R.layout.aver_keypad_layout, null);
    	}
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null)
        	parent.removeView(rootView);
      
        return rootView;
    }
    
    @Override
    public void onDestroyView() {
    	super.onDestroyView();
    }
    
    @Override
    public void onPause(){
    	super.onPause();
    }

    @Override
    public void onDetach() {
    	super.onDetach();
    }
    
    @SuppressWarnings("deprecation")
	@Override
    public void onStart() {
    	super.onStart();
    	
    	// The root view is reused, so its surface gets the callback on the first start only.
    	if (sView == null && rootView.findViewById(R.id.keypad_camera) != null) {
			sView = (SurfaceView) rootView.findViewById(R.id.keypad_camera);
			// The push-buffer type lets older platform versions show a camera preview on this
			// surface; the suppressed deprecation warning comes from this call.
			sView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			surfaceHodler =sView.getHolder(); 
			surfaceHodler.addCallback(new SurfaceHolder.Callback() {
				
				@Override
				public void surfaceDestroyed(SurfaceHolder arg0) {
	
					// Releasing the camera when the surface goes away frees it for other apps, and
					// resetting isPreview lets the next initCamera start a new preview.
					if (camera != null) {
						camera.stopPreview();
						camera.release();
						camera = null;
						isPreview = false;
					}
				}
				
				@Override
				public void surfaceCreated(SurfaceHolder arg0) {
					// A camera left from an earlier surface is released here, so the
					// surfaceChanged call that follows creation opens a fresh one bound to the new
					// surface.
					if (camera != null) {
						camera.stopPreview();
						camera.release();
						camera = null;
						isPreview = false;
					}

				}
				
				@Override
				public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2, int arg3) {
					// Runs after creation and on every size change; the null check keeps resizes
					// from reopening a camera that is already previewing.
					if (camera == null)	initCamera();		
				}
			});
		}
    }
    
    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
    	Log.i("MainActivity", "lifecycle // onActivityCreated");
    	
		super.onActivityCreated(savedInstanceState);
		
		// Runs each time the host activity is created, so the listeners below are bound again to
		// the reused views.
		mEditText_target=(EditText) getView().findViewById(R.id.EditText_target);

		mEditText_target.setOnEditorActionListener (new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// IME_NULL comes from the Enter key and IME_ACTION_GO from the soft keyboard's Go,
				// or from the Enter key where the platform sends the field's action for it.
				// Both hide the keyboard, then dial only when there is text, a service and a
				// connected network. Returning true consumes the action even when nothing is
				// dialled. The Enter key reports its press and its release; only the press dials.
				if (event != null && event.getAction() != KeyEvent.ACTION_DOWN) {
					return true;
				}
				if (actionId == EditorInfo.IME_NULL) {
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mEditText_target.getWindowToken(), 0);
					if (mEditText_target.getText().length() == 0) {
						return true;
					}
					IAmsipService _service = AmsipService.getService();
					if (_service == null) {
						return true;
					}
					ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
					NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		
					if ((networkInfo != null	&& networkInfo.isConnected())) {
						_service.initiateOutgoingCall(mEditText_target.getText().toString());
					} else {
						AVerAccountList.currentInstance.ShowAlertDialog((String)getText(R.string.aver_no_network));
					}
					return true;
				}else if (actionId == EditorInfo.IME_ACTION_GO) {
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mEditText_target.getWindowToken(), 0);
					if (mEditText_target.getText().length() == 0) {
						return true;
					}
					IAmsipService _service = AmsipService.getService();
					if (_service == null) {
						return true;
					}
					ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
					NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		
					if ((networkInfo != null	&& networkInfo.isConnected())) {
						_service.initiateOutgoingCall(mEditText_target.getText().toString());
					} else {
						AVerAccountList.currentInstance.ShowAlertDialog((String)getText(R.string.aver_no_network));
					}
					return true;
				}
				
				return false;
			}
			
		});
		mEditText_target.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mEditText_target.getText().length() != 0){
					// Tapping clears the field only when its text is exactly the
					// keypad_texteditinfo string; any other text is kept as typed.
					if(0 == mEditText_target.getText().toString().compareTo(getString(R.string.keypad_texteditinfo))){
						mEditText_target.setText("");
					}
				}
				
			}
		});
		mEditText_target.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                   // Takes focus on touch; returning false leaves the EditText's own touch
                   // handling to place the cursor and open the keyboard.
                   v.requestFocusFromTouch(); 
                    return false;

     }  
 });
		
		
		mButton_call = (ImageButton) getView().findViewById(R.id.Button_call);
		mButton_delete = (ImageButton) getView().findViewById(R.id.Button_delete);
		mButton_dialpad0 = (Button) getView().findViewById(R.id.Dialpad0);
		mButton_dialpad1 = (Button) getView().findViewById(R.id.Dialpad1);
		mButton_dialpad2 = (Button) getView().findViewById(R.id.Dialpad2);
		mButton_dialpad3 = (Button) getView().findViewById(R.id.Dialpad3);
		mButton_dialpad4 = (Button) getView().findViewById(R.id.Dialpad4);
		mButton_dialpad5 = (Button) getView().findViewById(R.id.Dialpad5);
		mButton_dialpad6 = (Button) getView().findViewById(R.id.Dialpad6);
		mButton_dialpad7 = (Button) getView().findViewById(R.id.Dialpad7);
		mButton_dialpad8 = (Button) getView().findViewById(R.id.Dialpad8);
		mButton_dialpad9 = (Button) getView().findViewById(R.id.Dialpad9);
		mButton_dialpad0 = (Button) getView().findViewById(R.id.Dialpad0);
		mButton_dialpadp = (Button) getView().findViewById(R.id.Dialpadp);
		mButton_dialpads = (Button) getView().findViewById(R.id.Dialpads);
		mdeleteLayout = (LinearLayout) getView().findViewById(R.id.Button_delete_layout);
	
		
		// The fragment is the single listener for all buttons; onClick tells them apart by
		// comparing the view with each field.
		mButton_call.setOnClickListener(this);
		mButton_delete.setOnClickListener(this);
		mButton_delete.setOnLongClickListener(this);
		
		// The delete layout gets the same click and long-click handling as the delete button, so a
		// touch anywhere in it deletes.
		mdeleteLayout.setOnClickListener(this);
		mdeleteLayout.setOnLongClickListener(this);
		mButton_dialpad0.setOnClickListener(this);
		mButton_dialpad1.setOnClickListener(this);
		mButton_dialpad2.setOnClickListener(this);
		mButton_dialpad3.setOnClickListener(this);
		mButton_dialpad4.setOnClickListener(this);
		mButton_dialpad5.setOnClickListener(this);
		mButton_dialpad6.setOnClickListener(this);
		mButton_dialpad7.setOnClickListener(this);
		mButton_dialpad8.setOnClickListener(this);
		mButton_dialpad9.setOnClickListener(this);
		mButton_dialpad0.setOnClickListener(this);
		mButton_dialpadp.setOnClickListener(this);
		mButton_dialpads.setOnClickListener(this);
		
	
	}
    
    /**
     * Inserts at the cursor rather than the end: with "123" and the cursor after "1", pressing 9
     * gives "1923". A field holding only the keypad_texteditinfo string is emptied first, so that
     * text is replaced, not extended.
     */
    public void appendToEditText(CharSequence seq) {
    	if(mEditText_target.getText().length() > 0){
	    	if(0 == mEditText_target.getText().toString().compareTo(getString(R.string.keypad_texteditinfo))){
	    		mEditText_target.setText("");
	   		}
	    }
		int st =  mEditText_target.getSelectionStart();
		mEditText_target.getText().insert(st, seq);
	}

	@Override
	public void onClick(View v) {
		// Dials only with non-empty text, a running service and no port error; unlike the editor
		// action, this path also stops on AmsipService.PortErr and shows the port dialog instead
		// of checking the network.
		if (v == mButton_call) { 
			if (mEditText_target.getText().length() ==0){
				return;
			}
			IAmsipService _service = AmsipService.getService();
			if (_service == null) {
				return;
			}
			if(AmsipService.PortErr){
				AVerAccountList.currentInstance.ShowPortOccupiedAlertDialog();
				return;
			}
			ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
	
			if ((networkInfo != null	&& networkInfo.isConnected())) {
				_service.initiateOutgoingCall(mEditText_target.getText().toString());
			} else {
				AVerAccountList.currentInstance.ShowAlertDialog((String)getText(R.string.aver_no_network));
			}
		}
		
		// A plain tap removes the character before the cursor, so "123" with the cursor at 3
		// becomes "12", and at position 0 nothing is removed. After a long press this click
		// arrives on release, skips the delete and clears ONLONGCLICKDOWN, which stops MyThread.
		if ((v == mButton_delete) || (v == mdeleteLayout)) {
		  if (!ONLONGCLICKDOWN) {
			  int st =  mEditText_target.getSelectionStart();
		
			  if (st > 0)
				  mEditText_target.getText().delete(st-1, st);
		   }
		  ONLONGCLICKDOWN = false;
		}
		
		
		// mButton_dialpadp inserts a dot and mButton_dialpads a hash; the call and delete views
		// match none of these branches and insert nothing.
		if ((v == mButton_dialpad0)) {
			appendToEditText("0");
		} else if ((v == mButton_dialpad1)) {
			appendToEditText("1");
		} else if ((v == mButton_dialpad2)) {
			appendToEditText("2");
		} else if ((v == mButton_dialpad3)) {
			appendToEditText("3");
		} else if ((v == mButton_dialpad4)) {
			appendToEditText("4");
		} else if ((v == mButton_dialpad5)) {
			appendToEditText("5");
		} else if ((v == mButton_dialpad6)) {
			appendToEditText("6");
		} else if ((v == mButton_dialpad7)) {
			appendToEditText("7");
		} else if ((v == mButton_dialpad8)) {
			appendToEditText("8");
		} else if ((v == mButton_dialpad9)) {
			appendToEditText("9");
		} else if ((v == mButton_dialpadp)) {
			appendToEditText(".");
		} else if ((v == mButton_dialpads)) {
			appendToEditText("#");
		}
		
	}
	
	
	@Override
	public boolean onLongClick(View v) {
		// Holding delete keeps removing characters until release or empty text
		if ((v == mButton_delete) || (v == mdeleteLayout)) {
			// Set before the thread starts so its first loop check passes.
			ONLONGCLICKDOWN = true;
		    new Thread(new MyThread()).start();
		}

		// Returning false leaves the press unhandled, so the platform still sends a click when the
		// finger lifts; that click is what ends the repeat.
		return false;
	}
	
	/**
	 * Returns the most recently created instance, or null once it has been destroyed.
	 */
	public static AVerKeypadActivity getMainActivity() {
    	return keypadActivity;
    }

	/**
	 * Stores the number; when resumed it is written at once and cleared, otherwise onResume writes
	 * it later. Null or empty values never reach the field.
	 */
	public void setTargetUri(String uri) {
		mContactNumber = uri;
	
    	if (this.isResumed()) {
			if (mContactNumber != null && mContactNumber.length() >0) {
        		mEditText_target.setText(mContactNumber);
                mContactNumber = null ;
            }		
    	}
	}
	
	@SuppressLint("HandlerLeak")
	public class MessageHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
                  int st =  mEditText_target.getSelectionStart();
                  if (st > 0)
                	  mEditText_target.getText().delete(st-1, st);
                  else
                	  StrNull = true;
        }
    }

	/**
	 * Loops while the long press lasts and text remains, sleeping 150 ms before each message, so
	 * about six or seven characters are removed per second. StrNull is reset first so an earlier
	 * run that reached the start does not stop this one at once. An interrupted sleep is ignored
	 * and the message is still sent.
	 */
	class MyThread implements Runnable {
		  @Override
        public void run(){
		  
			  StrNull = false;
			  
			  while(true)
			  {
				  if (!(ONLONGCLICKDOWN && !StrNull) )
				      break;
				  try {
					      Thread.sleep(150);
				  } catch(Exception e) {}
                  Message msg = new Message();
				  message.sendMessage(msg);
			
			  }	
		  } 
	}
	
	/**
	 * toggleSoftInput flips the keyboard's state, so calling this while the keyboard is already
	 * shown hides it.
	 */
	public void OpenKeyBoard(Context ctx)   // 打开软键盘
	{
	     InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
	     imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
	 }

	/**
	 * Also a toggle, so the result depends on whether the keyboard is showing when it is called.
	 */
	public void CloseKeyBoard(Context ctx) { //关闭软键盘
	    InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
	    imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY,0);
	}

	private void initCamera()//初始化camera
	{
		// Any held camera is stopped and released first, so each call starts from a closed camera.
		if(camera!=null)
		{
			camera.stopPreview();
			camera.release();
			camera=null;
			isPreview = false;
		}    
		
		if(isPreview) return;
		
		// The front camera gets one retry after 500 ms if opening throws; if that fails too, a
		// toast is shown and camera stays null, so the preview setup below is skipped. The back
		// camera has no retry, so its failure propagates to surfaceChanged.
		if (bfrontCamera) {
			try {
				camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_FRONT);
				camera.setDisplayOrientation(0);
			} catch (RuntimeException runtimeException) //First fail. try again
			{
				try {
					Thread.sleep(500); 
					Log.e("Rowan", "[AVerInCall]" + "second open Camera");
					camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_FRONT);
					camera.setDisplayOrientation(0);
				} catch (Exception e) {
					Log.e("Rowan", "[AVerInCall]fail to open camera");
					Toast.makeText(this.getActivity().getApplicationContext(), "Open Camera error", Toast.LENGTH_SHORT).show();
					e.printStackTrace();
					camera = null;
				}
	
			}
		} else {
			camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
			camera.setDisplayOrientation(0);
		}
		
		if (isPreview == false && camera != null) {
		
			Camera.Parameters parameters = camera.getParameters();
	        parameters.setPreviewSize(screenWidth, screenHeight);
	        parameters.setPreviewFpsRange(4,10);
	        int picture_width=screenWidth, picture_height=screenHeight;
	
	        parameters.set("camera-id", 2);
	        parameters.setPictureFormat(ImageFormat.JPEG);
	        parameters.set("jpeg-quality", 85);
	        parameters.setPictureSize(picture_width, picture_height);
	
	        try {
	        	// Binds the preview to the holder saved in onStart; an IOException is only logged
	        	// and the preview is still started.
	        	camera.setPreviewDisplay(surfaceHodler);
	        } catch (IOException e1) {
	        	e1.printStackTrace();
	        }
	
	        camera.startPreview();
	        isPreview = true;
		}
	}
}
