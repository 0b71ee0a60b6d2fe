/*
 * Drives the in-call screen for SIP calls: it keeps a list of AmsipCall objects reported by the
 * shared AmsipService and shows one of them, picked by active_cid, as the primary call. While the
 * fragment is resumed it is registered as a service listener. Call events are reposted onto the UI
 * thread through PageActivity, where they add, drop or redraw calls via updateCallInfo. Button
 * clicks in onClick act on the call returned by getCurrentCall and switch audio mode, speaker,
 * mute, hold, DTMF and video. A proximity sensor, or a proximity wake lock when no sensor exists,
 * blanks the screen during live calls; turnOnProximitySensor and turnOffProximitySensor drive
 * whichever one onCreate set up.
 */
package com.alnorex.ezmeetup;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beldanix.amsip.AmsipTask;
import com.beldanix.amsip.AudioCompatibility;
import com.beldanix.amsip.AudioInput;
import com.beldanix.amsip.AudioOutput;
import com.beldanix.amsip.ContactInfo;
import com.solravan.meeting.R;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class InCallActivity extends Fragment implements
    OnClickListener,
    SensorEventListener,
    IAmsipServiceListener {

	/**
	 * Calls shown by this screen, in arrival order. It is created empty in onResume and set to
	 * null in onPause, so it exists only while the fragment is resumed; the posted event handlers
	 * check for null for that reason.
	 */
	private List<AmsipCall> mAmsipCalls = null;
	/**
	 * cid of the primary call, or -1 when none is chosen; getCurrentCall repairs it when it names
	 * a call that is no longer in the list.
	 */
	int active_cid = -1;

	private ImageView mImageView_contactimage = null;

	private TextView    mTextView_remoteuri  		= null;
	private TextView    mTextView_status     		= null;
	private Chronometer mChronometer_duration 		= null;

	private TextView    mTextView_lossrate   		= null;
	private TextView    mTextView_uploadrate 		= null;
	private TextView    mTextView_downloadrate 		= null;

	private ImageButton mButton_back    	= null;
	private ImageButton mButton_call    	= null;
	private ImageButton mButton_hang    	= null;

	private Button	   	mButton_speaker 	= null;
	private Button      mButton_hold    	= null;
	private Button      mButton_dtmf    	= null;
	private Button      mButton_mute    	= null;
	private ImageButton mButton_next    	= null;
	
	/**
	 * Used only when no proximity Sensor exists. It is created with reference counting off, so a
	 * single release undoes it.
	 */
	private WakeLock    mProximityWakeLock  = null;
    private SensorManager mSensorManager   = null;
    private Sensor      mSensor            = null;

	/**
	 * Gate for onSensorChanged: the sensor listener stays registered from onCreate to onDestroy,
	 * and readings are ignored unless this is true.
	 */
	private boolean     mSensorEnabled      = false;

	static final int DIALOG_DTMF = 0;

	private Button      mButton_dtmf0 = null;
	private Button      mButton_dtmf1 = null;
	private Button      mButton_dtmf2 = null;
	private Button      mButton_dtmf3 = null;
	private Button      mButton_dtmf4 = null;
	private Button      mButton_dtmf5 = null;
	private Button      mButton_dtmf6 = null;
	private Button      mButton_dtmf7 = null;
	private Button      mButton_dtmf8 = null;
	private Button      mButton_dtmf9 = null;
	private Button      mButton_dtmfp = null;
	private Button      mButton_dtmfs = null;

	private ImageButton mButton_dtmfquit = null;
	
	/**
	 * Builds the DTMF keypad dialog from dtmf_layout and routes every key, plus the quit button,
	 * to this fragment's onClick; it returns null for any id other than DIALOG_DTMF.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
		case DIALOG_DTMF:
			dialog = new Dialog(getActivity().getApplicationContext());
			dialog.setContentView(R.layout.dtmf_layout);
			dialog.setTitle(getString(R.string.incall_dtmf_title));
			
			// Dialog Buttons
			mButton_dtmf0 = (Button)dialog.findViewById(R.id.Dtmf0);
			mButton_dtmf0.setOnClickListener(this);
			mButton_dtmf1 = (Button)dialog.findViewById(R.id.Dtmf1);
			mButton_dtmf1.setOnClickListener(this);
			mButton_dtmf2 = (Button)dialog.findViewById(R.id.Dtmf2);
			mButton_dtmf2.setOnClickListener(this);
			mButton_dtmf3 = (Button)dialog.findViewById(R.id.Dtmf3);
			mButton_dtmf3.setOnClickListener(this);
			mButton_dtmf4 = (Button)dialog.findViewById(R.id.Dtmf4);
			mButton_dtmf4.setOnClickListener(this);
			mButton_dtmf5 = (Button)dialog.findViewById(R.id.Dtmf5);
			mButton_dtmf5.setOnClickListener(this);
			mButton_dtmf6 = (Button)dialog.findViewById(R.id.Dtmf6);
			mButton_dtmf6.setOnClickListener(this);
			mButton_dtmf7 = (Button)dialog.findViewById(R.id.Dtmf7);
			mButton_dtmf7.setOnClickListener(this);
			mButton_dtmf8 = (Button)dialog.findViewById(R.id.Dtmf8);
			mButton_dtmf8.setOnClickListener(this);
			mButton_dtmf9 = (Button)dialog.findViewById(R.id.Dtmf9);
			mButton_dtmf9.setOnClickListener(this);
			mButton_dtmfp = (Button)dialog.findViewById(R.id.Dtmfp);
			mButton_dtmfp.setOnClickListener(this);
			mButton_dtmfs = (Button)dialog.findViewById(R.id.Dtmfs);
			mButton_dtmfs.setOnClickListener(this);
			mButton_dtmfquit = (ImageButton)dialog.findViewById(R.id.Dtmf_quit);
			mButton_dtmfquit.setOnClickListener(this);
			break;
		default:
			dialog = null;
		}
		return dialog;
	}	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i("InCallActivity", "lifecycle // onCreate");
		super.onCreate(savedInstanceState);

	    PowerManager pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);

		// listen for proximity sensor event
		mSensorEnabled   = false;
		mSensorManager = (SensorManager)getActivity().getSystemService(Context.SENSOR_SERVICE);
		// A real proximity sensor is preferred; its listener is registered here for the fragment's
		// whole lifetime and unregistered in onDestroy.
		mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		if( mSensor != null )
		{
			mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_UI);
			Log.i("AmsipService", "proximity sensor detected (Sensor.TYPE_PROXIMITY)");
		}
		else
		{
			// Nulling the manager makes onDestroy skip unregisterListener, since nothing was
			// registered.
			mSensorManager = null;

			try {
				// Without a sensor, a PowerManager method and constant are reached by reflection;
				// any failure, such as a missing method or field, lands in the catch below and
				// leaves the screen with no proximity support.
				Method method = pm.getClass().getDeclaredMethod("getSupportedWakeLockFlags");
				int flags = (Integer) method.invoke(pm);

				Log.i("AmsipService", ">>> Flags supported : " + flags);

				int wake_PROXIMITY_SCREEN_OFF_WAKE_LOCK = (Integer) PowerManager.class.getDeclaredField("PROXIMITY_SCREEN_OFF_WAKE_LOCK").get(null);

				// The wake lock is created only when the proximity flag bit is among the supported
				// flags.
				if ((flags & wake_PROXIMITY_SCREEN_OFF_WAKE_LOCK) != 0x0) {
					// proximity sensor supported?
					Log.i("AmsipService", "proximity sensor detected (PROXIMITY_SCREEN_OFF_WAKE_LOCK)");
					mProximityWakeLock = pm.newWakeLock(wake_PROXIMITY_SCREEN_OFF_WAKE_LOCK, "AmsipService");
					mProximityWakeLock.setReferenceCounted(false);
				}
				else
				{
					Log.i("AmsipService", "NO proximity sensor detected (1)");
				}
			} catch(Exception e) {
				mProximityWakeLock = null;
				Log.i("AmsipService", "NO proximity sensor detected (2)");
			}
		}

		active_cid = -1;
		
		// Needed so that onCreateOptionsMenu is called and adds the Bluetooth toggle.
		setHasOptionsMenu(true);
	}
	

	@Override
	public void onResume() {
		Log.i("InCallActivity", "lifecycle // onResume");
		super.onResume();

		// !!!! set stream option of the activity !!!!
		getActivity().setVolumeControlStream(AudioCompatibility.mAudiomanager_stream_type);

		// onPause nulled the list, so each resume starts with an empty call list; calls come back
		// only through new service events.
		if( mAmsipCalls == null )
			mAmsipCalls         = new ArrayList<AmsipCall>();
		
		active_cid = -1;

		// Registering here and unregistering in onPause means service events reach this fragment
		// only while it is resumed.
		IAmsipService _service = AmsipService.getService();
        if( _service != null )
        {
    		_service.addListener(this);
        }

		if( mAmsipCalls.size() > 0 )
		{
			Log.i("InCallActivity", "lifecycle // onResume: active call pending");
		}
		else
		{
			Log.i("InCallActivity", "lifecycle // onResume: no active call pending");
			// With an empty list, updateCallInfo ignores its argument and resets every widget to
			// the idle look; the views exist because onActivityCreated runs before onResume.
			updateCallInfo(null);
		}

		// if current call is active, enable proximity service to detect and power off screen
		// when proximity sensor is active
		for( AmsipCall _pCall : mAmsipCalls ) 
		{		
			// mState 2 is the established state, as updateCallInfo shows; the call also needs a
			// dialog id above 0.
			if( _pCall.did > 0 && _pCall.mState == 2 )
			{
				turnOnProximitySensor();
				break;
			}
		}			
	}

	@Override
	public void onPause() {
		Log.i("InCallActivity", "lifecycle // onPause");
		
        IAmsipService _service = AmsipService.getService();
        if( _service != null )
        {
    		_service.removeListener(this);
        }

		// hang up the Dtmf dialog?
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		// The tag must match the one used when the DTMF dialog is shown in onClick.
		DialogFragment prev = (DialogFragment) getFragmentManager().findFragmentByTag("Send Dtmf");
		if (prev != null) {
			Log.i("InCallActivity", "lifecycle // onPause: removing dtmf dialog component");
			ft.remove(prev);
			prev.dismiss();
		}		
		// Committed even when no dialog was found; an empty transaction changes nothing.
		ft.commit();

		// Dropping the list ends this screen's view of calls until the next onResume.
		mAmsipCalls.clear();
		mAmsipCalls = null;

		Log.i("InCallActivity", "lifecycle // onPause");

		// switch off proximity sensor detection
		turnOffProximitySensor();

		// restore the default volume control stream
		getActivity().setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);

		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		Log.i("InCallActivity", "lifecycle // onDestroy");

		// turnOffProximitySensor reads mSensor and mProximityWakeLock, so it must run before
		// mSensor is cleared below.
		turnOffProximitySensor();

		if( mSensorManager != null )
		{
			mSensorManager.unregisterListener(this);
		}
		mSensor       = null;
		mSensorManager = null;
		
		super.onDestroy();
	}

	@Override
	public View onCreateView(
			LayoutInflater inflater, 
			ViewGroup container, 
			Bundle savedInstanceState) {

		return inflater.inflate(R.layout.incall_layout, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.i("InCallActivity", "lifecycle // onActivityCreated");
		super.onActivityCreated(savedInstanceState);

		mButton_back            = (ImageButton)getView().findViewById(R.id.ImageButton_back);
		mButton_next            = (ImageButton)getView().findViewById(R.id.ImageButton_next);
		// Back and next stay hidden until updateCallInfo finds at least two calls that are not yet
		// disconnected.
		mButton_back.setVisibility(View.GONE);
		mButton_next.setVisibility(View.GONE);

		mTextView_remoteuri    = (TextView)getView().findViewById(R.id.TextView_remoteuri);
		mTextView_status       = (TextView)getView().findViewById(R.id.TextView_status);
		mChronometer_duration  = (Chronometer)getView().findViewById(R.id.Chronometer_duration);

		mTextView_lossrate     = (TextView)getView().findViewById(R.id.TextView_lossrate);
		mTextView_uploadrate   = (TextView)getView().findViewById(R.id.TextView_uploadrate);
		mTextView_downloadrate = (TextView)getView().findViewById(R.id.TextView_downloadrate);

		mButton_call    = (ImageButton)getView().findViewById(R.id.Button_call);
		mButton_hang    = (ImageButton)getView().findViewById(R.id.Button_hang);
		mButton_dtmf    = (Button)getView().findViewById(R.id.Button_dtmf);
		mButton_mute    = (Button)getView().findViewById(R.id.Button_mute);
		mButton_hold    = (Button)getView().findViewById(R.id.Button_hold);
		mButton_speaker = (Button)getView().findViewById(R.id.Button_speaker);

		mButton_call.setOnClickListener(this);
		mButton_hang.setOnClickListener(this);
		mButton_dtmf.setOnClickListener(this);
		mButton_mute.setOnClickListener(this);
		mButton_hold.setOnClickListener(this);
		mButton_speaker.setOnClickListener(this);

		mImageView_contactimage = (ImageView)getView().findViewById(R.id.ImageView_contactimage);
	}



	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	    inflater.inflate(R.menu.menu_togglebluetooth, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId())
	    {
	        // Check which checkbox was clicked
	        case R.id.menu_togglebluetooth:
	            IAmsipService _service = AmsipService.getService();
		        if( _service != null )
		        {
	   				_service.toggleBluetoothSupport();
		        }
	            // Returns true even when the service is unavailable, so the menu item is always
	            // treated as handled.
	            return true;
	    }
	    return false;
	}

	/**
	 * Static, so the speaker state outlives any single fragment instance; each place that switches
	 * the service speaker also updates this flag and the speaker icon.
	 */
	static boolean speaker_mode = false;

	/**
	 * Resolves the primary call. A positive active_cid is looked up by cid; if it is gone,
	 * active_cid becomes -1 and the first call with cid above 0 and state below 3 wins, else the
	 * first call with cid above 0 even if disconnected. For example, with calls [cid 4 state 3,
	 * cid 9 state 2] and active_cid 6, the lookup fails and cid 9 is chosen. Any other
	 * non-positive active_cid returns null.
	 */
	private AmsipCall getCurrentCall() {
		if( active_cid > 0 )
		{
			for( AmsipCall _pCall : mAmsipCalls ) 
			{		
				if( _pCall.cid == active_cid )
				{
					return _pCall;
				}
			}
			// cid is not used anymore! this was an old cid (from a previous call)
			active_cid = -1;
		}
		if( active_cid == -1)
		{
			// truely initial state! no call... get first in!
			for( AmsipCall _pCall : mAmsipCalls ) 
			{		
				if( _pCall.cid > 0 && _pCall.mState < 3 )
				{
					active_cid = _pCall.cid;
					return _pCall;
				}
			}
			for( AmsipCall _pCall : mAmsipCalls ) 
			{		
				if( _pCall.cid > 0 )
				{
					active_cid = _pCall.cid;
					return _pCall;
				}
			}
		}
		return null;
	}

	@Override
	public void onClick(View v) {

		// should not happen
		if( mAmsipCalls == null )
		{
			Log.e("AmsipService", "mAmsipCalls==null // This is not supposed to happen?");
			return;
		}
		for( AmsipCall _pCall : mAmsipCalls ) 
		{		
			if( _pCall.cid > 0 )
			{
				Log.i("AmsipService", "pCall : [cid:"+_pCall.cid+"|did:"+_pCall.did+"|state:"+_pCall.mState+"]");
			}
		}
		// With no current call, only cleanup runs: if some call is still below state 3, speaker,
		// player and audio mode are reset and blanking stops, then the screen is cleared.
		AmsipCall pCall = getCurrentCall();
		if( pCall == null )
		{
			// some buttons should still work:
			int nbcall = 0;
			for( AmsipCall _pCall : mAmsipCalls ) {		
				if( _pCall.cid > 0 && _pCall.mState < 3 )
				{
					nbcall++;
					break;
				}
			}
			if( nbcall > 0 )
			{
				IAmsipService _service = AmsipService.getService();
		        if( _service != null )
		        {
					if( speaker_mode )
					{
						_service.setSpeakerModeOff();
				        mButton_speaker.setCompoundDrawablesWithIntrinsicBounds(null,null,null,getResources().getDrawable(R.drawable.icon_off)); 
						speaker_mode = false;
					}
					_service.stopPlayer();
		        	_service.setAudioNormalMode();
		        }
		        turnOffProximitySensor();
			}
			active_cid = -1;
			updateCallInfo(null);
			return;
		}

		// *****mButton_call*****
		if( v == mButton_call ) {

			// States 0 and 1 are not yet answered: the call button answers with SIP code 200 and,
			// on success (a non-negative return), switches audio to in-call mode, forces the
			// speaker off and enables proximity blanking.
			if( pCall.cid > 0 && pCall.mState < 2 )
			{
				int i = pCall.answer(200, 1);

				updateCallInfo(pCall);

				IAmsipService _service = AmsipService.getService();
		        if( _service != null )
		        {
					if( i >= 0 )
					{
						_service.stopPlayer();
		        		_service.setAudioInCallMode();

		        		if( speaker_mode == true )
		        		{
							_service.setSpeakerModeOff();
				            mButton_speaker.setCompoundDrawablesWithIntrinsicBounds(null,null,null,getResources().getDrawable(R.drawable.icon_off)); 
							speaker_mode = false;
						}
					}
		        }

				if( i >= 0 )
				{
					turnOnProximitySensor();
				}

			}
			else if( pCall.cid > 0 && pCall.mState == 2 )
			{
				// start video if only audio is active!
				Log.i("AmsipService", "starting video");
				// Video is started at most once per call; the video screen opens only if
				// mVideoStarted is true afterwards, and only above API level 4 (DONUT).
				if( pCall.mVideoStarted == false )
				{
					Log.i("AmsipService", "starting video2");
					pCall.startvideo();
				}
				
				if( android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.DONUT )
				{
					if ( pCall.mVideoStarted)
					{
						Intent i = new Intent(Intent.ACTION_MAIN);
						i.setClass(getActivity().getApplicationContext(), InVideoCallActivity.class);
						if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB )
						{
							i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						}

						Bundle bundle = new Bundle();
				        // The video screen receives the dialog id, not the cid.
				        bundle.putInt("did", pCall.did);
				        i.putExtras(bundle);

					    getActivity().startActivity(i);
					}
				}
			}

		}
		else
		// *****mButton_dtmf*****
		if( v == mButton_dtmf ) {
			// DTMF is offered only on an established call; an earlier dialog with the same tag is
			// removed first so only one is shown, and the transaction is added to the back stack.
			if( pCall.cid > 0 && pCall.mState == 2 )
			{
				FragmentTransaction ft = getFragmentManager().beginTransaction();
			    Fragment prev = getFragmentManager().findFragmentByTag("Send Dtmf");
			    if (prev != null) {
			        ft.remove(prev);
			    }
			    ft.addToBackStack(null);
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

			    // Create and show the dialog.
			    DialogFragment newFragment = DtmfDialogFragment.newInstance(pCall.cid, pCall.did);
			    newFragment.show(ft, "Send Dtmf");
			}
		}
		else
		{
			IAmsipService _service = AmsipService.getService();

			// *****mButton_hang*****
			if( v == mButton_hang ) {
				// Before the call is answered, hanging up declines it with SIP code 486 (busy
				// here); if that fails, stop() is tried instead.
				if( pCall.cid > 0 && pCall.mState < 2 )
				{
					// cancel before answered...
					if( _service != null )
					{
						_service.stopPlayer();
					}
					
					int i = pCall.answer(486, 1);
					if( i < 0 )
					{
						i = pCall.stop();
					}
					if( i >= 0 )
					{
						// This loop has no break, so active_cid ends on the last listed call below
						// state 3; getCurrentCall had already set it to pCall.cid, which stays if
						// none qualifies. With [cid 5, cid 7] both live and cid 5 hung up,
						// active_cid becomes 7 and the audio reset below is skipped.
						for( AmsipCall _pCall : mAmsipCalls ) 
						{		
							if( _pCall.cid > 0 && _pCall.mState < 3 )
							{
								active_cid = _pCall.cid;
							}
						}
						// Normal audio mode returns and blanking stops only when active_cid still
						// names the call being ended.
						if( active_cid == pCall.cid )
						{
			 		        if( _service != null )
					        {
					 			if( speaker_mode == true )
								{
									_service.setSpeakerModeOff();
							        mButton_speaker.setCompoundDrawablesWithIntrinsicBounds(null,null,null,getResources().getDrawable(R.drawable.icon_off)); 
									speaker_mode = false;
								}
					 			_service.stopPlayer();
					 			_service.setAudioNormalMode();
					         }
					         turnOffProximitySensor();
					         // STOP SPEAKER AND AUDIO PLAYER / NORMAL MODE
						}
					}
					if( i >= 0 )
					{
						updateCallInfo(pCall);
					}
				}
				else
				if( pCall.cid > 0 && pCall.mState == 2 )
				{
					// hang up established call...
					if( _service != null )
					{
						_service.stopPlayer();
					}
					
					// An established call is ended with stop(); the follow-up steps match the
					// unanswered case above.
					int i = pCall.stop();
					if( i >= 0 )
					{
						for( AmsipCall _pCall : mAmsipCalls ) 
						{		
							if( _pCall.cid > 0 && _pCall.mState < 3 )
							{
								active_cid = _pCall.cid;
							}
						}
						if( active_cid == pCall.cid )
						{
			 		        if( _service != null )
					        {
					 			if( speaker_mode == true )
								{
									_service.setSpeakerModeOff();
							        mButton_speaker.setCompoundDrawablesWithIntrinsicBounds(null,null,null,getResources().getDrawable(R.drawable.icon_off)); 
									speaker_mode = false;
								}
					 			_service.stopPlayer();
					 			_service.setAudioNormalMode();
					         }
					         turnOffProximitySensor();
					         // STOP SPEAKER AND AUDIO PLAYER / NORMAL MODE
						}
					}
					if( i >= 0 )
					{
						updateCallInfo(pCall);
					}
				}
				else
				{
					// For a disconnected call the button only stops the player.
					if( _service != null )
					{
						_service.stopPlayer();
					}
				}
			}
			else
			// *****mButton_mute*****
			if( v == mButton_mute ) {
				if( pCall.cid > 0 && pCall.mState == 2 )
				{
					// mMuted is kept beside the engine state so that updateCallInfo can redraw the
					// icon when this call is shown again.
					if( pCall.isMuted() )
					{
						pCall.unmute();
						pCall.mMuted = false;
			            mButton_mute.setCompoundDrawablesWithIntrinsicBounds(null,null,null,getResources().getDrawable(R.drawable.icon_off)); 
					}
					else
					{
						pCall.mute();
						pCall.mMuted = true;
				        mButton_mute.setCompoundDrawablesWithIntrinsicBounds(null,null,null,getResources().getDrawable(R.drawable.icon_on)); 
					}
				}
			}
			else
			// *****mButton_hold*****
			if( v == mButton_hold ) {
				if( pCall.cid > 0 && pCall.mState == 2 )
				{
					// Hold music is looked for at rings/holdmusic.wav under the app files
					// directory; the path is passed to hold() whether or not the file exists, and
					// existence is only logged.
					String path = getActivity().getApplication().getApplicationContext().getFilesDir().getAbsolutePath();
					Log.i("AmsipService", path);
					path += "/rings";
					File file = new File(path, "holdmusic.wav");
					
					if( file.exists() )
					{
						Log.i("AmsipService", "holdmusic.wav exist!");
					}
					
					if( pCall.isOnHold() )
					{
						pCall.offhold();
						pCall.mOnHold = false;
				        mButton_hold.setCompoundDrawablesWithIntrinsicBounds(null,null,null,getResources().getDrawable(R.drawable.icon_off)); 
					}
					else
					{
						pCall.hold(file.getAbsolutePath());
						pCall.mOnHold = true;
				        mButton_hold.setCompoundDrawablesWithIntrinsicBounds(null,null,null,getResources().getDrawable(R.drawable.icon_on)); 
					}
				}
			}
			else
			// *****mButton_speaker*****
			if( v == mButton_speaker )
			{		 
		        IAmsipService _service2 = AmsipService.getService();
		        if( _service2 != null )
		        {
					// The speaker toggles once if any call is not yet disconnected. With no such
					// call, nothing changes.
					for( AmsipCall _pCall : mAmsipCalls ) 
					{		
						if( _pCall.cid > 0 && _pCall.mState <= 2 )
						{
							if( speaker_mode == true )
							{
								_service2.setSpeakerModeOff();
								// Both audio restart flags are raised after every speaker change,
								// on or off.
								AudioInput.restart = true;
								AudioOutput.restart = true;
						        mButton_speaker.setCompoundDrawablesWithIntrinsicBounds(null,null,null,getResources().getDrawable(R.drawable.icon_off)); 
								speaker_mode = false;
							}
							else
							{
								_service2.setSpeakerModeOn();
								AudioInput.restart = true;
								AudioOutput.restart = true;
								speaker_mode = true;
						        mButton_speaker.setCompoundDrawablesWithIntrinsicBounds(null,null,null,getResources().getDrawable(R.drawable.icon_on)); 
							}
							break;
						}
					}
		        }
			}
		}
	}
	
	/**
	 * Refreshes the bandwidth and loss labels for the first call with cid above 0 and state up to
	 * 2; it runs when a null call event arrives. Figures are read only when that call has a
	 * positive did, otherwise zeros are shown. For example, an upload of 12.5 reads "up: 12.50
	 * Kb/s" and a loss of 1.5 reads "loss: 1.50%".
	 */
	public void onUpdateUi() {
		
        IAmsipService _service = AmsipService.getService();
        if( _service != null )
        {
			AmsipTask _amsipTask = _service.getAmsipTask();
			if( _amsipTask != null )
			{
				AmsipCall active_call = null;

				for( AmsipCall _pCall : mAmsipCalls ) 
				{		
					if( _pCall.cid > 0 && _pCall.mState <= 2 )
					{
						active_call = _pCall;
						break;
					}
				}
					
				// read call info from call
				if( active_call != null && active_call.cid > 0 && active_call.did > 0 )
				{
					float d;
					d = _amsipTask.amsessiongetaudiouploadbandwidth(active_call.did);
					mTextView_uploadrate.setText(String.format("up: %.02f Kb/s", d));
					d = _amsipTask.amsessiongetaudiodownloadbandwidth(active_call.did);
					mTextView_downloadrate.setText(String.format("down: %.02f Kb/s", d));
					d = _amsipTask.amsessiongetaudiopacketloss(active_call.did);
					mTextView_lossrate.setText(String.format("loss: %.2f%%", d));		
				}
				else
				{
					mTextView_uploadrate.setText("up: 0.00Kb/s");
					mTextView_downloadrate.setText("down: 0.00Kb/s");
					mTextView_lossrate.setText("loss: 00%");
				}
			}
		}
	}

	/**
	 * Fills mDisplayName and mContactImage from the device contacts, looked up by the user part of
	 * the remote URI as returned by amurigetusername. Without the service or its task, the raw
	 * remote URI and the default avatar are used. A missing or empty contact name also falls back
	 * to the remote URI.
	 */
	private void fillContactInfoFromNumber(AmsipCall pCall)
	{
		IAmsipService _service = AmsipService.getService();

		if( _service == null )
		{
			pCall.mDisplayName = pCall.mRemoteUri;
	        pCall.mContactImage = getResources().getDrawable(R.drawable.avatar);
	        return;
		}

		AmsipTask _amsipTask = _service.getAmsipTask();
		if( _amsipTask == null )
		{
			pCall.mDisplayName = pCall.mRemoteUri;
	        pCall.mContactImage = getResources().getDrawable(R.drawable.avatar);
	        return;
		}

		String number;
		String remote = pCall.mRemoteUri;
		
		number = _amsipTask.amurigetusername(remote);

		if( android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ECLAIR )
		{
			ContactAccessor mContactAccessor = ContactAccessor.getInstance();
			ContactInfo contactInfo = mContactAccessor.loadContactFromNumber(
					getActivity().getContentResolver(),
					getResources(),
					number);

			pCall.mContactImage = contactInfo.getContactImage();
			pCall.mDisplayName   = contactInfo.getDisplayName();
			if( pCall.mDisplayName == null || pCall.mDisplayName.length() == 0 )
				pCall.mDisplayName = pCall.mRemoteUri;

		}
		else
		{
			ContactAccessor mContactAccessor = ContactAccessor.getInstance();
			ContactInfo contactInfo = mContactAccessor.loadContactFromNumber(
					getActivity().getContentResolver(),
					getResources(),
					number);
			pCall.mContactImage = contactInfo.getContactImage();
			pCall.mDisplayName  = contactInfo.getDisplayName();
			if( pCall.mDisplayName == null || pCall.mDisplayName.length() == 0 )
				pCall.mDisplayName = pCall.mRemoteUri;
		}
	}
	
	/**
	 * Redraws the screen for one call, or resets it when the list is empty. Only the primary call,
	 * whose cid equals active_cid, is drawn; any other call only affects the visibility of back
	 * and next. Contact data is looked up while mDisplayName is still null, so normally once per
	 * call.
	 */
	public void updateCallInfo(AmsipCall call)
	{
		if( mAmsipCalls.size() == 0 )
		{
			IAmsipService _service = AmsipService.getService();
			if( _service != null && speaker_mode == true )
			{
				_service.setSpeakerModeOff();
	            mButton_speaker.setCompoundDrawablesWithIntrinsicBounds(null,null,null,getResources().getDrawable(R.drawable.icon_off)); 
			}
			// No more active call!
			speaker_mode = false;
			
			mTextView_remoteuri.setTextSize(25);
			mTextView_remoteuri.setText("");

			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN)
			  mImageView_contactimage.setBackgroundDrawable(null);
			else
			  mImageView_contactimage.setBackground(null);

			mTextView_status.setTextSize(25);
			mTextView_status.setText("");

			mChronometer_duration.setTextSize(25);
			mChronometer_duration.setText("00:00");

			mButton_back.setVisibility(View.GONE);
			mButton_next.setVisibility(View.GONE);

			mButton_mute.setCompoundDrawablesWithIntrinsicBounds(null,null,null,getResources().getDrawable(R.drawable.icon_off)); 
			mButton_hold.setCompoundDrawablesWithIntrinsicBounds(null,null,null,getResources().getDrawable(R.drawable.icon_off)); 
			mButton_speaker.setCompoundDrawablesWithIntrinsicBounds(null,null,null,getResources().getDrawable(R.drawable.icon_off)); 
	        
			mButton_call.setImageDrawable(getResources().getDrawable(R.drawable.icon_call));
			
		}
		else
		{
			int count_active = 0;
			// Back and next are shown only when at least two calls are below state 3.
			if( mAmsipCalls.size() > 1 )
			{
				for( AmsipCall _pCall : mAmsipCalls ) 
				{		
					if( _pCall.cid > 0 && _pCall.mState < 3 )
					{
						count_active++;
					}
				}
				if( count_active > 1 )
				{
					mButton_back.setVisibility(View.VISIBLE);
					mButton_next.setVisibility(View.VISIBLE);
				}
			}
			if( call == null || call.cid != active_cid )
			{
				// If multiple call,... this call is not the primary one.
				// at some point, the primary call will be terminated, then,
				// this call will becomes primary!
				return;
			}
			
			// Any exception from the contact lookup falls back to the remote URI and the default
			// avatar instead of aborting the redraw.
			if( call.mDisplayName == null )
			{
				try {
					fillContactInfoFromNumber(call);
				} catch (Exception e) {
					e.printStackTrace();
					call.mDisplayName = call.mRemoteUri;
					call.mContactImage = getResources().getDrawable(R.drawable.avatar);
				}
			}

			// fill displayname with details which are deduced from mRemoteUri?
			if( call.mDisplayName == null )
			{
				call.mDisplayName = call.mRemoteUri;
			}

			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN)
			  mImageView_contactimage.setBackgroundDrawable(call.mContactImage);
			else
			  mImageView_contactimage.setBackground(call.mContactImage);

			// adapt text size...
			mTextView_remoteuri.setTextSize(25);
			mTextView_remoteuri.setText(call.mDisplayName);

			// getTextSize returns pixels. The loop shrinks the text one step at a time until the
			// measured name fits the view width or the size reaches 10. Before layout the width is
			// 0, so 200 is used instead.
			float textSize       = mTextView_remoteuri.getTextSize();
			float textAreaWidth  = mTextView_remoteuri.getWidth();
			if( textAreaWidth == 0 )
				textAreaWidth = 200; // initial state! size is not defined yet...

			while (mTextView_remoteuri.getPaint().measureText(call.mDisplayName) > textAreaWidth
					&& textSize > 10f) {
				mTextView_remoteuri.setTextSize(--textSize);
			}
			// adapt text size... done

			if( call.isIncomingCall() )
			{
				// Incoming calls below state 2 show the incoming label; outgoing calls show trying
				// at state 0 and ringing at state 1.
				if( call.mState < 2 )
				{
					mTextView_status.setText(getString(R.string.incoming_call));
				}
			}
			else
			{
				if( call.mState < 1 )
					mTextView_status.setText(getString(R.string.state_trying));
				else
				if( call.mState < 2 )
					mTextView_status.setText(getString(R.string.state_ringing));
			}
			if( call.mState == 2 )
			{
				mTextView_status.setText(getString(R.string.state_established));
				// Chronometer counts from a base on the SystemClock.elapsedRealtime() clock, so
				// established_date is taken as such a timestamp and the timer shows the time since
				// the call was established.
				mChronometer_duration.setBase(call.established_date);
				mChronometer_duration.start();
			}
			else
			if( call.mState >= 3 )
			{
				mTextView_status.setText(getString(R.string.state_disconnected));

				// stop timer
				mChronometer_duration.stop();
			}
			
			// adapt text size for status text...
			textSize      = mTextView_status.getTextSize();
			// Same shrink loop as above, applied to whichever status text was just set.
			textAreaWidth = mTextView_status.getWidth();
			if( textAreaWidth == 0 )
				textAreaWidth = 200; // initial state! size is not defined yet...
			while (mTextView_status.getPaint().measureText(mTextView_status.getText().toString()) > textAreaWidth
					&& textSize > 10f) {
				mTextView_status.setTextSize(--textSize);
			}
			// adapt text size for status text... done

			
			// check for checked "mute"
			if( !call.mMuted )
			{
	            mButton_mute.setCompoundDrawablesWithIntrinsicBounds(null,null,null,getResources().getDrawable(R.drawable.icon_off)); 
			}
			else
			{
	            mButton_mute.setCompoundDrawablesWithIntrinsicBounds(null,null,null,getResources().getDrawable(R.drawable.icon_on)); 
			}

			// check for checked "hold"
			if( !call.mOnHold )
			{
	            mButton_hold.setCompoundDrawablesWithIntrinsicBounds(null,null,null,getResources().getDrawable(R.drawable.icon_off)); 
			}
			else
			{
	            mButton_hold.setCompoundDrawablesWithIntrinsicBounds(null,null,null,getResources().getDrawable(R.drawable.icon_on)); 
			}

			// established call: the call button switches to video
			if( call.mState == 2 )
				mButton_call.setImageDrawable(getResources().getDrawable(R.drawable.icon_video));
			else
				mButton_call.setImageDrawable(getResources().getDrawable(R.drawable.icon_call));
		}
	}

	/**
	 * Posts the event onto the UI thread of the current PageActivity; with no PageActivity the
	 * event is only logged. A null call only refreshes the statistics labels.
	 */
	@Override
	public void onNewAmsipCallEvent(AmsipCall call) {
		PageActivity pageActivity = PageActivity.getPageActivity();
		
		if( pageActivity == null )
		{
			Log.e("InCallActivity", "pageActivity is null for onNewAmsipCallEvent event?");
		}
		else
		{
		    pageActivity.runOnUiThread(new Runnable() {
	    		@Override
		    	public void run() {
					// onPause drops the list, so an event queued before it is ignored.
					if( mAmsipCalls == null )
						return;
					if(call != null) {
						for( AmsipCall _pCall : mAmsipCalls ) 
						{		
							// A call already listed with the same cid and did is not added a
							// second time.
							if( _pCall.cid == call.cid && _pCall.did == call.did )
							{
					            Log.e("AmsipService", "Adding twice the same call on InCallActivity");
					            return;
							}
						}

						// Proximity blanking starts for established calls and for outgoing calls;
						// an incoming call that is not yet established leaves it off.
						if( call.mState == 2 )
						{
							turnOnProximitySensor();
						}
						else
						if( call.mIncomingCall == false )
						{
							turnOnProximitySensor();
						}
						
						mAmsipCalls.add(call);
						// The newest call becomes primary and replaces any earlier one on screen.
						active_cid = call.cid;

						updateCallInfo(call);
					}
					else {
						onUpdateUi();
					}
				}
		    });
		}
	}

	@Override
	public void onRemoveAmsipCallEvent(AmsipCall call) {
		Log.e("InCallActivity", "onRemoveAmsipCallEvent");
		PageActivity pageActivity = PageActivity.getPageActivity();
		
		if( pageActivity == null )
		{
			Log.e("InCallActivity", "pageActivity is null for onRemoveAmsipCallEvent event?");
		}
		else
		{
		    pageActivity.runOnUiThread(new Runnable() {
	    		@Override
		    	public void run() {
					if( call != null && mAmsipCalls != null )
					{
						mAmsipCalls.remove(call);

						if( active_cid == call.cid )
						{
							// The first remaining call not yet disconnected takes the removed
							// call's place. With none, getCurrentCall below drops the removed cid.
							for( AmsipCall _pCall : mAmsipCalls ) 
							{		
								if( _pCall.cid > 0 && _pCall.mState < 3 )
								{
									active_cid = _pCall.cid;
									break;
								}
							}
						}

						// cancel primary call from Ui?
						if( active_cid != -1 )
						{
							updateCallInfo(getCurrentCall());
						}

						// An empty list turns blanking off; otherwise it is turned on if a call is
						// established or is an outgoing call at state 1. While calls remain it is
						// not turned off here.
						if( mAmsipCalls.size() == 0 )
						{
							turnOffProximitySensor();
						}
						else
						{
							for( AmsipCall _pCall : mAmsipCalls ) 
							{		
								if( _pCall.cid > 0 && (_pCall.mState == 2 || (_pCall.mState == 1 && _pCall.isIncomingCall() == false) ) )
								{
									// proximity needed?
									turnOnProximitySensor();
									break;
								}
							}
						}
					}
				}
		    });
        	// Like the list update above, these tab switches run on the UI thread, after it.
        	PageActivity mPageActivity = PageActivity.getPageActivity();
        	mPageActivity.setTab(1);
        	mPageActivity.setTab(0);
		}
	}

	
	@Override
	public void onStatusAmsipCallEvent(AmsipCall call) {
		PageActivity pageActivity = PageActivity.getPageActivity();
		
		if( pageActivity == null )
		{
			Log.e("InCallActivity", "pageActivity is null for onRemoveAmsipCallEvent event?");
		}
		else
		{
		    pageActivity.runOnUiThread(new Runnable() {
	    		@Override
		    	public void run() {
					if( call != null && mAmsipCalls != null )
					{
						updateCallInfo(call);
					}
				}
		    });
		}
	}

	/**
	 * Registration results are not shown on this screen.
	 */
	@Override
	public void onRegistrationEvent(int rid, String remoteUri, int code, String reason) {
	}

	/**
	 * Undoes turnOnProximitySensor for whichever mechanism onCreate set up: with a sensor it
	 * closes the gate and restores the page; with the wake lock it releases it if held. Exceptions
	 * from the wake lock are swallowed. Calling it when blanking is already off only restores the
	 * page again.
	 */
	public void turnOffProximitySensor()
	{
		if( mSensor != null )
		{
			mSensorEnabled   = false;
			turnScreenOn(); // just in case the screen has been deactivated already!
		}
		else if(mProximityWakeLock != null)
	    {
			try {

				if( mProximityWakeLock != null && mProximityWakeLock.isHeld())
					mProximityWakeLock.release();
			} catch (Exception e) {
				
			}
	    }
	}

	/**
	 * With a sensor, only the gate is opened and the blanking happens in onSensorChanged. With the
	 * wake lock, acquiring it lets the system turn the screen off on proximity; it is acquired
	 * only when not already held.
	 */
	public void turnOnProximitySensor()
	{
		if( mSensor != null )
		{
			mSensorEnabled   = true;
		}
		else if(mProximityWakeLock != null)
	    {
			try {
				if( mProximityWakeLock != null && mProximityWakeLock.isHeld() == false)
					mProximityWakeLock.acquire();
			} catch (Exception e) {
				
			}
	    }
	}

	/**
	 * The screen is not really powered off: turnScreenOff hides page_layout and enters fullscreen,
	 * and this method reverses both. Exceptions, such as when the fragment has no activity and
	 * getActivity() returns null, are only printed.
	 */
	private void turnScreenOn()
	{
		try { // just in case the screen has been deactivated already!
			FragmentActivity pActivity = getActivity();
			LinearLayout pLayoutCtrl = (LinearLayout)pActivity.findViewById(R.id.page_layout);
			pLayoutCtrl.setVisibility(View.VISIBLE);

			// leave fullscreen
			Window pW = pActivity.getWindow();
			pW.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			pW.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Counterpart of turnScreenOn, with the same handling of errors.
	 */
	private void turnScreenOff()
	{
		try {
			FragmentActivity pActivity = getActivity();
			LinearLayout pLayoutCtrl = (LinearLayout)pActivity.findViewById(R.id.page_layout);
			pLayoutCtrl.setVisibility(View.INVISIBLE);

			// switch to fullscreen
			Window pW = pActivity.getWindow();
			pW.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			pW.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * Acts only while the gate is open. A reading below the sensor's maximum range counts as near:
	 * with a range of 5.0, a value of 0.0 blanks the page and a value of 5.0 restores it. Near
	 * also forces the speaker off and raises the audio restart flags.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		if( mSensorEnabled )
		{
			float   farValue = mSensor.getMaximumRange();
	        if (event.values[0] < farValue) {
	            // near

	            Log.i("AmsipService", "onSensorChanged: active");
	            
    			turnScreenOff();

    			IAmsipService _service = AmsipService.getService();
		        if( _service != null && speaker_mode == true )
		        {
					_service.setSpeakerModeOff();
					AudioInput.restart = true;
					AudioOutput.restart = true;
					speaker_mode = false;
			        mButton_speaker.setCompoundDrawablesWithIntrinsicBounds(null,null,null,getResources().getDrawable(R.drawable.icon_off)); 
		        }
	        } else {
	            // far
	            
	            Log.i("AmsipService", "onSensorChanged: inactive");
	            
	            this.turnScreenOn(); // just in case the screen has been deactivated already!
	        }
		}
	}
}
