/*
 * Lists the SIP accounts held in the account content provider and lets the user switch one of them
 * on at a time, which signs in with that account's settings. A CursorLoader feeds the rows into a
 * SimpleCursorAdapter whose per-row Switch reads and writes the static itemCheckedNum. SiginIn
 * copies the chosen row into shared preferences, records its row id and restarts the service
 * layer, while SiginOut clears auto sign-in and restarts it again. Sign-in results arrive through
 * myMessage, which closes the progress dialog and either shows the success dialog or undoes the
 * selection. onCreateView must run first, because it sets the preferences editor, the views and
 * the adapter that every other method uses.
 */
package com.alnorex.ezmeetup;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;

import com.solravan.meeting.R;

public class AVerAccountList extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>{
	
	public static final String AUTHORITY = "com.solravan.meeting";	
	/**
	 * Fetched once, when the fragment object is built, and shared by SiginIn and SiginOut.
	 */
	private IAmsipService _service = AmsipService.getService();
	private View rootView;	
	private SimpleCursorAdapter mAdapter;
	private Button MenuExitButton;
	private Button AddButton;	
	private ListView mainList;
	/**
	 * List position, not row id, of the switched-on row, or -1 for none; it is static, so every
	 * instance and every redraw sees the same value.
	 */
	public static int itemCheckedNum = -1;
	private SharedPreferences mConfiguration;	
	/**
	 * Static and replaced on each runmyDialog call; myMessage acts on a result only when it is
	 * non-null.
	 */
	private static ProgressDialog myDialog = null;
	/**
	 * Receives sign-in results: arg1 0 for success, 1 for failure.
	 */
	public myMessage message = new myMessage();
	private SharedPreferences.Editor editor = null;
	int test =0;
	/**
	 * Makes the login-success dialog appear only once per sign-in. SiginOut and turning on another
	 * row clear it.
	 */
	static Boolean bLoginSuccessed = false;
	/**
	 * The last instance to build its view; the delete dialog updates the selection through it.
	 */
	static AVerAccountList currentInstance = null;
	/**
	 * The "_id" of the signed-in row as text, or "-1" when nobody is signed in; it is compared by
	 * content, not by position.
	 */
	static String SiginAccountRowID = "-1";
	
	
	
	@Override
    public void onCreate(Bundle savedInstanceState){        	
        super.onCreate(savedInstanceState);
    }
         
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
           
        rootView = inflater.inflate(R.layout.aver_accountlist, container, false);
          
        // With readAgain false, the XML defaults are written only the first time, so values the
        // user or SiginIn saved are not overwritten.
        PreferenceManager.setDefaultValues(getActivity().getApplicationContext(), R.xml.aver_pref_config, false);     
     	mConfiguration = PreferenceManager.getDefaultSharedPreferences(getActivity());  
     	
     	currentInstance = this;
     	             	
     	// One editor shared by SiginIn and SiginOut; each of them commits its own changes.
     	editor = mConfiguration.edit();
     	
     	// findView must come before init, because init attaches listeners to the buttons and list
     	// that findView looks up.
     	findView();  
     	init();
     	
     	// Started after init, so mAdapter already exists when onLoadFinished swaps a cursor into
     	// it.
     	getActivity().getSupportLoaderManager().initLoader(1,null,this);
     	     	
        return rootView;
    }
    
    @Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		
		// Loads every account row with the table's projection, with no filter and no sort order.
		return new CursorLoader(getActivity(),AVerAccountTable.CONTENT_URI,AVerAccountTable.PROJECTION,null,null,null);
		
	}
    
    @Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {		
		mAdapter.swapCursor(data);
	}
	
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Detaches the adapter so it no longer reads from a cursor that the loader is releasing.
		mAdapter.swapCursor(null);		
	}
    
        
    private void findView(){
    	    	    	
    	AddButton  = (Button) rootView.findViewById(R.id.ADDbutton);
        mainList = (ListView) rootView.findViewById(R.id.Account_list); 
    }
    
    private void init(){   	
        AddButton.setOnClickListener(AddPage);
        
    	// Starts with no cursor and flags 0, so rows appear only when onLoadFinished supplies the
    	// cursor; AccountName fills Title and UserName fills text.
    	mAdapter = new SimpleCursorAdapter( getActivity(), R.layout.aver_accountlist_item
							    		,null
							    		,new String[]{"AccountName" , "UserName"}
							    		,new int[]{ R.id.Title ,R.id.text },0 )
    	{    
    		public View getView(final int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                Switch checkBox = (Switch) view.findViewById(R.id.switch1);
                Log.d("Dana", "111...itemCheckedNum="+itemCheckedNum+", position="+position);
                // A reused row still holds the listener of its earlier position.
                checkBox.setOnCheckedChangeListener(null);
                // The switch state comes only from itemCheckedNum, so redrawing the list brings
                // every row in line with it.
                if (itemCheckedNum == position)
                {
                	checkBox.setChecked(true);
                }
                else
                {
                    checkBox.setChecked(false);
                }
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {	            	
                	@Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if(isChecked) {
                        	Log.d("Dana", "222...itemCheckedNum="+itemCheckedNum+", position="+position);
                            // Only switching on a row that is not already selected starts a
                            // sign-in.
                            if (itemCheckedNum != position)
                            {
                            	itemCheckedNum = position;
                            	// Cleared so the success dialog can appear for this new sign-in.
                            	bLoginSuccessed = false;
                            	Log.d("Dana","----Register----!!!!!!!!");
                            	SiginIn();
                            }
                        } else {	     
                        	Log.d("Dana", "333...itemCheckedNum="+itemCheckedNum+", position="+position);
                        	// Switching off a row that is not the selected one changes nothing
                        	// except the redraw.
                        	if (itemCheckedNum == position)
                        	{
                        		itemCheckedNum  = -1;
                        		Log.d("Dana","----UnRegister----!!!!!!!!");	                        
                        		SiginOut();
                			}
                        }
                        // Redraws every row, which turns off the previously selected switch; for
                        // example, if row 2 was on and row 4 is switched on, itemCheckedNum
                        // becomes 4 and the redraw sets row 2 to off while its listener is
                        // detached, so no SiginOut runs.
                        Message message = new Message();
                        message.what = 1;
                        handler.sendMessage(message);		
                    }
                });
                
                return view;
            }
        };       
        
        mainList.setAdapter(mAdapter);
        
        // Without the edit_fragment pane the layout is single-pane, and the list gets a white
        // background.
        if(rootView.findViewById(R.id.edit_fragment) == null){
    		        	
    		mainList.setBackgroundColor( getResources().getColor(R.color.white) );    		
    	}               

        mainList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {				

        		Cursor cursor = (Cursor) mainList.getItemAtPosition(position);
        		final String Account = cursor.getString(cursor.getColumnIndexOrThrow("AccountName"));
        		final String RowID = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
				        		
				// Two-pane layout: the editor opens beside the list in edit mode for this row;
				// single-pane shows the options dialog instead.
				if(rootView.findViewById(R.id.edit_fragment) != null){
					
					AVerAccountContentFragment averAccountContentFragment = new AVerAccountContentFragment();
        			
        			Bundle nBundle = new Bundle();
        			nBundle.putBoolean("EDIT", true);
        			nBundle.putString("ROWID", RowID);
        			averAccountContentFragment.setArguments(nBundle);
        			
        			getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.edit_fragment, averAccountContentFragment ).commit();
					
				}else{	
					LongPressListItemDialog(Account,position,RowID);
				}
				
			}
		});          
                

        mainList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {    		
        	
    		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id){  
    			Cursor cursor = (Cursor) mainList.getItemAtPosition(position);
    			final String Account = cursor.getString(cursor.getColumnIndexOrThrow("AccountName"));    			
    			final String RowID = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
    			
    			LongPressListItemDialog(Account,position,RowID);
    			    	            		
    			// Returning true consumes the long press, so no ordinary click follows it.
    			return true;
    		}
    	});        
    }
    
    /**
     * Requires itemCheckedNum to be a valid position in mainList, since the account settings are
     * read from that row.
     */
    public void SiginIn() {
    	
    	ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
  		NetworkInfo ni = cm.getActiveNetworkInfo();   					
  		// Without a connected network the selection is rolled back: the user is warned, signed
  		// out, the selection is cleared and the list redrawn so the switch turns off.
  		if (ni == null || ni.isConnected() == false)    		
  		{	    			
  			bLoginSuccessed = false;
  			ShowAlertDialog((String) getText(R.string.aver_no_network));
  			SiginOut();
  			itemCheckedNum = -1;
  			Message message = new Message();
            message.what = 1;
            handler.sendMessage(message);		
  		}        		
  		else
  		{
  			// The progress dialog stays up until myMessage reports a result or the user cancels.
  			runmyDialog();
	  		Cursor cursor = (Cursor) mainList.getItemAtPosition(itemCheckedNum);	  		
			editor.putBoolean("aver_auto_signin", true);			
			editor.putString("aver_account_name", cursor.getString(cursor.getColumnIndexOrThrow("AccountName")));
			
			editor.putString("aver_transport_protocol", cursor.getString(cursor.getColumnIndexOrThrow("Protocol")));
			editor.putString("aver_sip_port", cursor.getString(cursor.getColumnIndexOrThrow("Port")));
			editor.putString("aver_username", cursor.getString(cursor.getColumnIndexOrThrow("UserName")));
			editor.putString("aver_password", cursor.getString(cursor.getColumnIndexOrThrow("Password")));
			editor.putString("aver_register_server", cursor.getString(cursor.getColumnIndexOrThrow("RegisterServer")));	        			
			editor.putString("aver_proxy_server", cursor.getString(cursor.getColumnIndexOrThrow("ProxyServer")));
			editor.putString("aver_pref_server_id", cursor.getString(cursor.getColumnIndexOrThrow("ServerID")));
					        		  		  
			// Committed before the layer restart, so the new account settings are already saved
			// when the layer starts again.
			editor.commit();
			
			// Kept so the Call option and the delete dialog can tell which row is signed in.
			SiginAccountRowID = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
						
			// Stopping and then starting restarts the layer under the new settings.
			_service.StopAmsipLayer();
        	_service.StartAmsipLayer();
  		}
    }
    
    /**
     * Leaves itemCheckedNum alone; each caller clears it itself where needed.
     */
    public void SiginOut() {
		
		editor.putBoolean("aver_auto_signin", false);								
		editor.commit();
		_service.StopAmsipLayer();
		_service.StartAmsipLayer();
		
		SiginAccountRowID = "-1";
		bLoginSuccessed = false;
	}
       
    
    private View.OnClickListener AddPage = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {			
						
			// Two-pane opens an empty editor with no arguments, meaning a new account; single-pane
			// starts the editor activity instead.
			if(rootView.findViewById(R.id.edit_fragment) != null){
				
				AVerAccountContentFragment averAccountContentFragment = new AVerAccountContentFragment();
				getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.edit_fragment, averAccountContentFragment ).commit();
			}else{					
				Intent intent = new Intent();	        		
	    		intent.setClass(getActivity(), AVerAccountContentPage.class);	    		
				startActivity(intent);
			}
			
		}
	};
	
    /**
     * what 1 redraws the rows so the switches follow itemCheckedNum; what 2 shows the sign-in
     * progress dialog; other codes are ignored.
     */
    public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:   				
				mainList.invalidateViews();
				break;
			case 2: 		
				runmyDialog();
				break;
			}		
			super.handleMessage(msg);
		}
	};
	   
    /**
     * Success dialog: OK calls the server ID saved by SiginIn, or "-1" if none is stored; Cancel
     * only closes the dialog.
     */
    private void ShowAlertDialogAnd2Button() {
		ContextThemeWrapper ctw = new ContextThemeWrapper( getActivity(), R.style.AVerCustomTheme );
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ctw)
				.setMessage(R.string.aver_login_success)
				.setPositiveButton(R.string.aver_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								IAmsipService _service = AmsipService
										.getService();			        		       
			    				String ServerID =  mConfiguration.getString("aver_pref_server_id", "-1"); 
			    				_service.initiateOutgoingCall(ServerID);
							 }
						});
		alertDialogBuilder.setNegativeButton(R.string.aver_cancel,new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	} 
    
    /**
     * Options dialog for one row with Delete, Call and Edit; Edit is hidden in the two-pane
     * layout, where a plain click already opens the editor.
     */
    public void LongPressListItemDialog(final String account,final int position,final String rowID){
		
    	View item_view = LayoutInflater.from(getActivity()).inflate(R.layout.accountlist_dialog, null);
    	
    	final LinearLayout deleteLayout = (LinearLayout) item_view.findViewById(R.id.Detele_Button);
    	final LinearLayout CallLayout = (LinearLayout) item_view.findViewById(R.id.Call_Button);
    	final LinearLayout EditLayout = (LinearLayout) item_view.findViewById(R.id.Edit_Button);
    	    
    	if(rootView.findViewById(R.id.edit_fragment) != null){
    		EditLayout.setVisibility(View.GONE);
    	}
    	
		ContextThemeWrapper ctw = new ContextThemeWrapper( getActivity(), R.style.AVerCustomTheme );
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ctw)
										.setTitle(account)
										.setView(item_view)
				 			 			.setPositiveButton(R.string.aver_cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
																												
										
									}
								});		
					
	    final AlertDialog alertDialog = alertDialogBuilder.create(); 
	    
	    deleteLayout.setOnClickListener(new View.OnClickListener() {			
			
			@Override
			public void onClick(View v) {
				// Opens the delete confirmation and then closes this dialog.
				ShowDeleteAlertDialog(account,position);
				alertDialog.dismiss();
			}
		});
	    
	    CallLayout.setOnClickListener(new View.OnClickListener() {			
			
			@Override
			public void onClick(View v) {
				// A call is allowed only when this row's id matches the signed-in row id.
				if ( SiginAccountRowID.contentEquals(rowID ) )
				{
					Cursor cursor = (Cursor) mainList.getItemAtPosition(position);					
					final String ServerID = cursor.getString(cursor.getColumnIndexOrThrow("ServerID"));
					IAmsipService _service = AmsipService.getService();
					_service.initiateOutgoingCall(ServerID);
				}
				else		// not log in yet
				{
					ShowAlertDialog(getString(R.string.please_signin_account));
				}					
				alertDialog.dismiss();
			}
		});
	    
	    // Opens the editor activity in edit mode for this row.
	    EditLayout.setOnClickListener(new View.OnClickListener() {			
			
			@Override
			public void onClick(View v) {
				
				Bundle nBundle = new Bundle();
    			nBundle.putBoolean("EDIT", true);
    			nBundle.putString("ROWID", rowID);
    			
    			Intent intent = new Intent();
				intent.putExtras(nBundle);
	    		intent.setClass(getActivity(), AVerAccountContentPage.class);
	    		startActivity(intent);
				alertDialog.dismiss();				
			}
		});
	    	
	    alertDialog.show();    	
	}
    
    /**
     * Shows the given text with a single OK button that only closes the dialog.
     */
    public void ShowAlertDialog(String reason) {
		ContextThemeWrapper ctw = new ContextThemeWrapper( getActivity(), R.style.AVerCustomTheme );
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ctw)
				.setMessage(reason)
				.setPositiveButton(R.string.aver_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {

							}
						});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
    
    /**
     * Asks for confirmation before deleting the account at Position and its call log entries.
     */
    public void ShowDeleteAlertDialog(final String account,final int Position) {
    	
		ContextThemeWrapper ctw = new ContextThemeWrapper( getActivity(), R.style.AVerCustomTheme );
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ctw)
				.setTitle(account)
				.setMessage(R.string.aver_account_delete_alert)
				.setPositiveButton(R.string.aver_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {

								// The row is read again when OK is pressed, at the position the
								// dialog was opened for.
								Cursor cursor = (Cursor) mainList.getItemAtPosition(Position);	
								ContentResolver cr = getActivity().getContentResolver();       				
			    				final String rowId = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
			    				// Deleting the signed-in account signs out first; otherwise the
			    				// selection shifts, e.g. with row 3 on, deleting row 1 leaves row
			    				// 2 on, while deleting row 5 leaves it at 3.
			    				if (currentInstance.SiginAccountRowID.contentEquals(String.valueOf(rowId)))
			    				{
			    					currentInstance.SiginOut();
			    					currentInstance.itemCheckedNum = -1;
			    				}
			    				// Rows below the deleted one move up a place.
			    				else if (Position < currentInstance.itemCheckedNum)
			    					currentInstance.itemCheckedNum--;
			    				
			    				// Each row is deleted through its own URI, the table URI followed
			    				// by "/" and the row id.
			    				Uri uri = Uri.parse(AVerAccountTable.CONTENT_URI + "/" + rowId);
			    				getActivity().getContentResolver().delete(uri, null, null);
			    				
			    				// remove the call log entries that belong to the deleted account
			    				Cursor cursor2 = cr.query(AVerCallLogTable.CONTENT_URI, null , "CallAccountDB_ID="+rowId, null, null);
			    				cursor2.getCount();
			    				// Each call log row linked to the account is deleted one at a time
			    				// by its own "_id".
			    				while (cursor2.moveToNext()) {
			    					final String ID = cursor2.getString(cursor2.getColumnIndex("_id"));
									Uri uri2 = Uri
											.parse(AVerCallLogTable.CONTENT_URI + "/" + ID);
									cr.delete(uri2, null, null);
			    				}	
						
								cursor2.close();
							}
						});
		alertDialogBuilder.setNegativeButton(R.string.aver_cancel,new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
		
	}
    
    public void ShowPortOccupiedAlertDialog() {
    	
		ContextThemeWrapper ctw = new ContextThemeWrapper( getActivity(), R.style.AVerCustomTheme );
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ctw)
				.setMessage(R.string.sip_port_occupied)
				.setPositiveButton(R.string.aver_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {

							}
						});

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
    
    /**
     * Not cancelable, so only the Cancel button or the key listener below can end it other than a
     * result arriving in myMessage.
     */
    public void runmyDialog() {		
		myDialog = new ProgressDialog(getActivity());
		myDialog.setTitle(R.string.aver_please_wait);
		myDialog.setMessage(getString(R.string.aver_signing_in));
		myDialog.setIndeterminate(true);
		/* Back key cannot be escape */
		myDialog.setCancelable(false);
		myDialog.setButton("Cancel", new CancelButtonListener());
		myDialog.show();

		// Back is handled here and undoes the sign-in exactly as the Cancel button does.
		myDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				boolean result = false;

				switch (keyCode) {
				case KeyEvent.KEYCODE_BACK:
					Log.d("cancel", "!!!!!");
					SiginOut();
					myDialog.dismiss();
					itemCheckedNum = -1;
	    			Message message = new Message();
	                message.what = 1;
	                handler.sendMessage(message); 					
					result = true;
					break;
				}
				return result;
			}

		});
	}
    
    private class CancelButtonListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			Log.d("cancel", "!!!!!");
			SiginOut();
    		myDialog.dismiss();
    		itemCheckedNum = -1;
			Message message = new Message();
            message.what = 1;
            handler.sendMessage(message); 	
		}
	}

	    
    /**
     * Handles sign-in results by arg1: 0 means success and 1 means failure, with the failure text
     * in obj.
     */
    public class myMessage extends Handler {
    	
    	@Override
        public void handleMessage(Message msg) {
    		AmsipService.getService();
    		     		
    		switch(msg.arg1)
    		{
    			case 0:
    				
    				if(myDialog != null){
    					myDialog.dismiss();    					
    					// The success dialog appears only once per sign-in, because
    					// bLoginSuccessed is set right after it.
    					if (bLoginSuccessed == false) {
    						ShowAlertDialogAnd2Button();
    						String ServerID =  mConfiguration.getString("aver_pref_server_id", "-1");
    						// The ID goes to the keypad only when it does not contain "-1"; for
    						// example, "-1" itself, the default, is skipped.
    						if(ServerID.indexOf("-1") == -1)
    							AVerKeypadActivity.setEditText(ServerID);
    						bLoginSuccessed = true;	    							
    					}
    				}
    				
    				break;
    			case 1:
    				
    				// Failure: the selection is cleared, the reason is shown, the user is signed
    				// out and the list is redrawn so the switch turns off.
    				if(myDialog != null){    		
    					itemCheckedNum = -1;
    					ShowAlertDialog((String)msg.obj);
    					myDialog.dismiss();
						SiginOut();
						Message message = new Message();
		                message.what = 1;
		                handler.sendMessage(message);		
    				}
    				break;
    		}
    	}
    };
}
