package com.beldanix.amsip;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

/*
EVENT TYPE
 */
public class AmsipTask {

    /*
      registration
     */
    public static final int EXOSIP_REGISTRATION_SUCCESS = 0;
    /**
     * Event type values: m.what in amsipLoop carries the value returned by ameventgettype, so
     * these numbers must match it. -1 is taken by the periodic tick message and must not be reused
     * here.
     */
    public static final int EXOSIP_REGISTRATION_FAILURE = 1;
    /*
      call
     */
    public static final int EXOSIP_CALL_INVITE            = 2; /**< announce a new call */
    public static final int EXOSIP_CALL_REINVITE          = 3; /**< announce a new INVITE within call */
    public static final int EXOSIP_CALL_NOANSWER          = 4; /**< announce no answer within the timeout */
    public static final int EXOSIP_CALL_PROCEEDING        = 5; /**< announce processing by a remote app */
    public static final int EXOSIP_CALL_RINGING           = 6; /**< announce ringback */
    public static final int EXOSIP_CALL_ANSWERED          = 7; /**< announce start of call */
    public static final int EXOSIP_CALL_REDIRECTED        = 8; /**< announce a redirection */
    public static final int EXOSIP_CALL_REQUESTFAILURE    = 9; /**< announce a request failure */
    public static final int EXOSIP_CALL_SERVERFAILURE     = 10; /**< announce a server failure */
    public static final int EXOSIP_CALL_GLOBALFAILURE     = 11; /**< announce a global failure */
    public static final int EXOSIP_CALL_ACK               = 12; /**< ACK received for 200ok to INVITE */
    public static final int EXOSIP_CALL_CANCELLED         = 13; /**< announce that call has been cancelled */
    /*
      request
     */
    public static final int EXOSIP_CALL_MESSAGE_NEW        = 14; /**< announce new incoming request. */
    public static final int EXOSIP_CALL_MESSAGE_PROCEEDING = 15; /**< announce a 1xx for request. */
    public static final int EXOSIP_CALL_MESSAGE_ANSWERED   = 16; /**< announce a 2xx for request. */
    public static final int EXOSIP_CALL_MESSAGE_REDIRECTED = 17; /**< announce a redirection. */
    public static final int EXOSIP_CALL_MESSAGE_REQUESTFAILURE = 18; /**< announce a request failure. */
    public static final int EXOSIP_CALL_MESSAGE_SERVERFAILURE= 19; /**< announce a server failure. */
    public static final int EXOSIP_CALL_MESSAGE_GLOBALFAILURE= 20; /**< announce a global failure. */
    public static final int EXOSIP_CALL_CLOSED             = 21; /**< a BYE was received for this call */
    public static final int EXOSIP_CALL_RELEASED           = 22; /**< call context is cleared. */

    public static final int EXOSIP_MESSAGE_NEW        = 23; /**< announce new incoming MESSAGE. */
    public static final int EXOSIP_MESSAGE_PROCEEDING = 24; /**< announce a 1xx for request. */
    public static final int EXOSIP_MESSAGE_ANSWERED   = 25; /**< announce a 2xx for request. */
    public static final int EXOSIP_MESSAGE_REDIRECTED = 26; /**< announce a redirection. */
    public static final int EXOSIP_MESSAGE_REQUESTFAILURE = 27; /**< announce a request failure. */
    public static final int EXOSIP_MESSAGE_SERVERFAILURE  = 28; /**< announce a server failure. */
    public static final int EXOSIP_MESSAGE_GLOBALFAILURE  = 29; /**< announce a global failure. */

    /* subscription (over all ) */
    public static final int EXOSIP_SUBSCRIPTION_NOANSWER           = 30; /**< announce no answer */
    public static final int EXOSIP_SUBSCRIPTION_PROCEEDING         = 31;
    public static final int EXOSIP_SUBSCRIPTION_ANSWERED           = 32; /**< announce a 200ok  */
    public static final int EXOSIP_SUBSCRIPTION_REDIRECTED         = 33; /**< announce a redirection */
    public static final int EXOSIP_SUBSCRIPTION_REQUESTFAILURE     = 34; /**< announce a request failure */
    public static final int EXOSIP_SUBSCRIPTION_SERVERFAILURE      = 35; /**< announce a server failure */
    public static final int EXOSIP_SUBSCRIPTION_GLOBALFAILURE      = 36; /**< announce a global failure */
    public static final int EXOSIP_SUBSCRIPTION_NOTIFY             = 37; /**< announce a new NOTIFY request */

    /* notifications (over all )*/
    public static final int EXOSIP_IN_SUBSCRIPTION_NEW             = 38; /**< announce new incoming SUBSCRIBE. */
    public static final int EXOSIP_NOTIFICATION_NOANSWER           = 39; /**< announce no answer */
    public static final int EXOSIP_NOTIFICATION_PROCEEDING         = 40; /**< announce a 1xx */
    public static final int EXOSIP_NOTIFICATION_ANSWERED           = 41; /**< announce a 200ok */
    public static final int EXOSIP_NOTIFICATION_REDIRECTED         = 42; /**< announce a redirection */
    public static final int EXOSIP_NOTIFICATION_REQUESTFAILURE     = 43; /**< announce a request failure */
    public static final int EXOSIP_NOTIFICATION_SERVERFAILURE      = 44; /**< announce a server failure */
    public static final int EXOSIP_NOTIFICATION_GLOBALFAILURE      = 45; /**< announce a global failure */

    /**
     * Set true by start before the thread exists and cleared by the thread itself as its last
     * step; stop spins on it.
     */
    public volatile boolean thread_started=false;
    /* Loads the native library matching the CPU family and features on class initialization.
    */
    static {
        // cpuFamily stays 0 if CheckCpu cannot be used, which falls through to the plain vbyantisip
        // library below.
        int cpuFamily = 0;
        int features = 0;
        try {
            CheckCpu ccpu = new CheckCpu();
            cpuFamily = ccpu.getcpufamily();
            features = ccpu.getcpufeatures();
        } catch (Exception | UnsatisfiedLinkError e) {
            Log.i("AmsipTask", "problem loading checkcpu.so?");
            e.printStackTrace();
        }
        // Family 1 is handled as ARM and family 2 as x86; any other value loads the generic
        // library.
        if (cpuFamily == 1) {
            Log.i("AmsipTask", "CPU feature: " + features);
            // Feature bits mean different things per family: here 1, 2 and 4 are ARMv7, VFPv3 and
            // NEON.
            if ((features & 1) == 1)
                Log.i("AmsipTask", "CPU feature: ANDROID_CPU_ARM_FEATURE_ARMv7");
            if ((features & 2) == 2)
                Log.i("AmsipTask", "CPU feature: ANDROID_CPU_ARM_FEATURE_VFPv3");
            if ((features & 4) == 4)
                Log.i("AmsipTask", "CPU feature: ANDROID_CPU_ARM_FEATURE_NEON");
        }

        if (cpuFamily == 1) {
            try {
                // NEON is only used together with ARMv7; without ARMv7 the v5 build is chosen even
                // if bit 4 is set, e.g. features 5 gives v7a-neon, features 4 gives v5.
                if ((features & 1) == 1) {
                    if ((features & 4) == 4) {
                        System.loadLibrary("vbyantisip-v7a-neon");
                    } else {
                        System.loadLibrary("vbyantisip-v7a");
                    }
                } else {
                    System.loadLibrary("vbyantisip-v5");
                }
            } catch (Exception | UnsatisfiedLinkError e) {
                Log.i("AmsipTask", "problem loading arm vbyantisip?");
                e.printStackTrace();
            }
        } else {
            if (cpuFamily == 2) {
                Log.i("AmsipTask", "CPU feature: " + features);
                // For x86 the same bits mean SSSE3, POPCNT and MOVBE, but only logged; one x86
                // build is loaded regardless.
                if ((features & 1) == 1)
                    Log.i("AmsipTask", "CPU feature: ANDROID_CPU_X86_FEATURE_SSSE3");
                if ((features & 2) == 2)
                    Log.i("AmsipTask", "CPU feature: ANDROID_CPU_X86_FEATURE_POPCNT");
                if ((features & 4) == 4)
                    Log.i("AmsipTask", "CPU feature: ANDROID_CPU_X86_FEATURE_MOVBE");

                try {
                    System.loadLibrary("vbyantisip-x86");
                } catch (Exception | UnsatisfiedLinkError e) {
                    Log.i("AmsipTask", "problem loading x86 vbyantisip?");
                    e.printStackTrace();
                }
            } else {
                try {
                    System.loadLibrary("vbyantisip");
                } catch (Exception | UnsatisfiedLinkError e) {
                    Log.i("AmsipTask", "problem loading arm vbyantisip?");
                    e.printStackTrace();
                }
            }
        }

    }
    /**
     * Holds the most recently constructed instance; null until the first constructor call.
     */
    private static AmsipTask mAmsipTask = null;
    public static AmsipTask getAmsipTask() {
        return mAmsipTask;
    }


    public AmsipTask()
    {
        mAmsipTask=this;
    }

    /**
     * Static, so the handler from the latest start call serves every instance.
     */
    private static Handler mainActivityEventHandler;
    
    /* VARIOUS */

    public native int aminit(int mode);
    public native int amreset(int flags);
    public native int amquit();

    public native int amexecuteuri(String uri, String method, String body, String type, String group);

    public native int amconnectdetect();

    /* NETWORK */
    public native int amnetworkstart(String interface1, int version);
    public native int amnetworkmasquerade(String interface1, int version);
    public native String amnetworkgetnatinfo(String interface1, int version);

    /* CALL */
    public native int amsessionstart(String to, String from, String subject, String route);
    public native int amsessionstartwithvideo(String to, String from, String subject, String route);
    public native int amsessionsenddtmfwithduration(int callId, String dtmfs, int duration);
    public native int amsessionsendrtpdtmf(int callId, String dtmfs);
    public native int amsessionsendinbanddtmf(int callId, String dtmfs);
    public native int amsessionstop(int callId, int localHold, int localTransfer);
    public native int amsessionrefer(int callId, String referTo, String referredBy);
    public native int amsessionhold(int callId, String iplocal);
    public native int amsessionoffhold(int callId);
    public native int amsessionmute(int callId);
    public native int amsessionunmute(int callId);
    public native int amsessionstopvideo(int callId);
    public native int amsessionaddvideo(int callId);
    public native int amsessionanswer(int callId, int statuscode, int videoDirection, int camera);
    public native int amsessionanswerrequest(int callId, int videoDirection, int camera);
    public native float amsessiongetaudiouploadbandwidth(int callId);
    public native float amsessiongetaudiodownloadbandwidth(int callId);
    public native float amsessiongetaudiopacketloss(int callId);
    public native float amsessiongetvideouploadbandwidth(int callId);
    public native float amsessiongetvideodownloadbandwidth(int callId);
    public native float amsessiongetvideopacketloss(int callId);
    public native int amsessionadaptvideobitrate(int callId, int bandwidth);
	
    /* EVENTS */
    public native long ameventwait(int sel,int timeout);
    public native long ameventget();
    /**
     * These accessors take the nonzero event pointer returned by ameventwait or ameventget.
     */
    public native int ameventgettype(long evt);
    public native int ameventgetstatuscode(long evt);
	public native int ammessagegetrequestaudiortpdirection(long evt);
	public native int ammessagegetrequestvideortpdirection(long evt);
	public native int ammessagegetresponsevideortpdirection(long evt);

    public native int ameventgetcid(long evt);
    public native int ameventgetdid(long evt);
    public native String ameventgetreason(long evt);
    public native String ameventgetmethod(long evt);
    public native int ameventgetsid(long evt);
    public native int ameventgetrid(long evt);
    public native int ameventgetnid(long evt);
    public native int ameventgettid(long evt);
    public native byte[] ameventgetrequestbody(long evt,int position);
    public native String ameventgetrequestheader(long evt,String hname,int position);
    public native String ameventgetresponseheader(long evt,String hname,int position);
    public native void ameventrelease(long evt);

    public native int setvideodisplay(Object display);
    public native void setsourcesizeconverter(int mode);

    /* EZ VIDEO */
    public native void setmaxresolution(int max);
    public native int setencfps(float fps);

    /* EZAMR OPTIONS */ 
    public native int amcodecinfomodify(int codecid, int payloadtype, String fmtp, int rate, int maxrate, int channels);
    public native int amcodecattrmodify(int codecid, int attr);
    
    /* EZVIDEO OPTIONS */    
    public native int amvideocodecinfomodify(int codecid, int payloadtype, String fmtp, int rate, int maxrate, int channels);
    public native int amvideocodecattrmodify(int codecid, int attr);
    public native int getvdoencfmt();

    /* EZ OPTIONS */
    public native int amoptionsettlscertificate(String certificate, String privatekey);
    public native int amoptionsetacceptedtypes(String acceptedtypes);
    public native int amoptionsetsupportedextensions(String extensions);
	public native int amoptionsetuseragent(String useragent);
	public native int amoptionsetipv4forgateway(String newip);
	public native int amoptionsetrate(int ptime);
	public native int amoptionenablekeepalive(int ptime);
	public native int amoptionenablesessiontimers(int enable);
	public native int amoptionenableoptionnalencryption(int crypto);
	public native int amoptionsetdnscapabilities(int mode);
	public native int amoptionadddnscache(String hostname, String ip);
	

    public native String amoptiongetversion();
    public native int amoptionloadplugins(String path);
    public native int amoptionsetinitialaudioport(int port);
    public native int amoptionsetallowedmethods(String methods);
    public native int amoptionsetjittermode(int mode);
    public native int amoptionsetaudioprofile(String audioprofile);
    public native int amoptionsetudpftpprofile(String audioprofile);
    public native int amoptionsetvideoprofile(String videoprofile);
    public native int amoptionsettextprofile(String textprofile);
    public native int amoptionsetpassword(String password, String login, String userid);

    public native int amoptionsetdscpvalue(int dscp);
    public native int amoptionsetvideodscp(int dscp);
    public native int amoptionsetaudiodscp(int dscp);
    public native int amoptionsetudpftpdscp(int dscp);
    public native int amoptionsettextdscp(int dscp);

    /* FILTERS */
    public native int amoptionenablefilter(String filtername);
    public native int amoptiondisablefilter(String filtername);

    public native int amoptionsetvolumegain(float vol_mic, float vol_play);
    public native int amoptionenableagc(int agc_filter, int targetlevel_dbfs,int compressiongain_db);
    public native int amoptionenableechocanceller(int echo_filter, int echo_state, int echo_ahead);
    public native int amoptionenablehalfduplex(int halfduplex, int halfduplex_delay, int halfduplex_speakmic);
    public native int amoptionenablewebrtcapm(int enable, int delay, int routingmode, int gating, int ec, int dereverberation, int digitnr, int denoise, int analoggain, int analoglevel, int highpass);
    public native int amoptionenablerport(int enablerport);

    public native int amoptionsetecholimitation(int mec, float mic_gain, float spk_gain, float noise_gain, int delay);
    
    /* SOUNDCARD */
    public native int amoptionselectinsoundcard(int card);
    public native int amoptionselectoutsoundcard(int card);
    public native int amoptionsetvolumeinsoundcard(int card, int volume);
    public native int amoptionsetmuteinsoundcard(int card, int volume);
    public native int amoptiongetvolumeinsoundcard(int card);

    public native int amoptionsetvolumeoutsoundcard(int card, int out, int volume);
    public native int amoptionsetmuteoutsoundcard(int card, int out, int volume);
    public native int amoptiongetvolumeoutsoundcard(int card, int out);

    /* MESSAGE */

    public native int ammessagesend(String to, String type, String body, String route, String subject);
    public native int ammessageanswer(int statuscode, int tid);

    /* REGISTRATION */

    public native int amregisterstart(String to, String from, String userid, int expire);
    public native int amregisterstop(int rid);
    public native int amregisterrefresh(int rid, int expire);

    public native String amurigetusername(String input);
    public native String amurigetdisplayname(String input);
    public native String amurigetdomain(String input);


    public native void registeraudio();
	
	public native int registermsh264mediaencoder(int value);
	
    public native int registermsh264mediadecoder(int value);
    
	
	public native int amoptionenablesymmetricrtp(int value);
	public native int amoptionenablestunserver(String host, int port);
	public native int amoptionenableturnserver(String host, int port);
	

    private Thread taskThread;
    private volatile boolean  running=false;

    /**
     * Nothing happens unless start has run; otherwise the snapshot is false and the method returns
     * at once.
     */
    public void stop() 
    {
    	final boolean is_thread_started = thread_started;
    	
    	if (is_thread_started)
        {    	
	        // disable condition just for case when will be called start() second time ...
	    	running = false;
			
	        if (taskThread != null) {
	            try {
					// The loop checks running once per ameventwait call of up to 200 ms, so it
					// normally ends well within this one-second join.
					taskThread.join(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}  
	           taskThread = null;
	        }

	        // The thread clears thread_started only after posting the UI callback, so leaving this
	        // loop means that post is done.
	        while (thread_started) 
	        {   // busy-wait until the background thread has finished
	        }
			
        }
    }


   /**
    * Ignored while running is true, so a second call before stop neither replaces the handler nor
    * starts another thread.
    */
   public void start(Handler _mainActivityEventHandler) {
	   if (running == false) {
		   running = true;
		   thread_started = true;
		   // Must be set before the thread starts, because amsipLoop sends to it without a null
		   // check.
		   mainActivityEventHandler = _mainActivityEventHandler;
		   // A Handler allows you to send and process Message and Runnable objects associated with a thread's MessageQueue.
		   // Each Handler instance is associated with a single thread and that thread's message queue.
		   // When you create a new Handler it is bound to the thread/message queue of the thread that is creating it -- from that point on,
		   //	it will deliver messages and runnables to that message queue and execute them as they come out of the message queue.
		   final Handler uiThreadCallback = new Handler();

		   final Runnable runInUIThread = new Runnable() {
				   @Override
				   public void run() {
					   _showInUI();
				   }
			   };

		   // Order matters: run the loop, post the callback, then clear thread_started, which
		   // releases the spin in stop.
		   taskThread = new Thread() {
			   public void run() {
				   amsipLoop();

				   // post a calback to _showInUI to the UI thread
				   uiThreadCallback.post(runInUIThread);
				   thread_started = false;
			   }
		   };
		   taskThread.start();
	   }
    }
    
    private void amsipLoop()
    {
		Log.i(this.getClass().getSimpleName(), "background task - start");
		
		int counter = 0;
		int wait = 0;
		
		while (running)
		{
			counter++;

			// Tick message every 15 iterations: with no events each iteration waits up to 200 ms,
			// so 15 × 200 ms gives one tick about every 3 s; events make ticks come sooner.
			if (counter % 15 == 0) { 
				Message m = Message.obtain();
				// what, arg1 and arg2 are all -1, which no event type uses, so the handler can
				// tell a tick apart.
				m.what = -1;
				m.arg1 = -1;
				m.arg2 = -1;
				mainActivityEventHandler.sendMessage(m);
				// Resetting keeps counter small; the modulo test alone would behave the same.
				counter=0;
			}

			
			wait=200;
			// Blocks up to 200 ms here, which bounds how long stop waits for the loop to notice
			// running is false.
			long eventPtrLong = ameventwait(0,wait); // event pointer, or 0 if nothing arrived
			
			if (eventPtrLong != 0L)
			{	
				int type = ameventgettype(eventPtrLong);
				Message m = Message.obtain();
				m.what =type;
				// arg1 and arg2 carry the call id and dialog id so the handler can route the event
				// without touching the pointer.
				m.arg1 =ameventgetcid(eventPtrLong);
				m.arg2 =ameventgetdid(eventPtrLong);
				// Autoboxed to Long; this loop never calls ameventrelease on it, so the message
				// receiver holds the only reference to the event.
				m.obj = eventPtrLong;
				mainActivityEventHandler.sendMessage(m);
			}
		}
		
		Log.i(this.getClass().getSimpleName(), "background task - end");
    }
    
    private void _showInUI()
    {
    }
 
};
