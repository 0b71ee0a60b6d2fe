/*
 * Shows a form for one account record (account name, protocol, port, user id, password, register
 * server, proxy server, server id) and writes it through the ContentResolver to AVerAccountTable,
 * either updating an existing row or inserting a new one. The fragment's arguments choose the
 * mode: "EDIT" with "ROWID" loads that row, "IP" prefills a new account taken from a call log
 * entry, and no arguments gives an empty new account. Each field's row opens a dialog, and
 * accepting it writes the value into the row's TextView and reveals the Save and Cancel buttons.
 * Save checks every text field, then inserts or updates and removes the fragment. When an account
 * is added from a call log entry, the new account id is also written back into that call log row.
 */
package com.alnorex.ezmeetup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solravan.meeting.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AVerAccountContentFragment extends Fragment {
	private View v;
	/**
	 * Holds this fragment, set in onCreate, so the Save and Cancel listeners can pass it to a
	 * remove transaction.
	 */
	private Fragment ContentFragment;
	private TextView AccountName;
	private TextView Port;
	private TextView Protocoltext;
	private TextView userid;
	private TextView password;
	private TextView RegisterServer;
	private TextView ProxyServer;
	private TextView ServerID;
	private TextView AccountNameTitle;
	private TextView ProctocolTitle;
	private TextView PortTitle;
	private TextView useridTitle;
	private TextView passwordTitle;
	private TextView RegisterServerTitle;
	private TextView ProxyServerTitle;
	private TextView ServerIDTitle;
	private Button 	SaveButton;
	private Button	CancelButton;
	private ArrayAdapter<String> listAdapter;
	private LinearLayout accountNameLayout = null;
	private LinearLayout ProtocolLayout = null;
	private LinearLayout PortLayout = null;
	private LinearLayout useridLayout = null;
	private LinearLayout passwordLayout = null;
	private LinearLayout RegisterServerLayout = null;
	private LinearLayout ProxyServerLayout = null;
	private LinearLayout ServerIDLayout = null;
	
	private RelativeLayout actionbar_popuplayout = null;
	private Bundle nBundle = null;
	/**
	 * The _id of the row being edited, read from the cursor in fillData; ModifyAccount appends it
	 * to the content URI, so it is set only in edit mode.
	 */
	private String RowID = null;
	/**
	 * Chooses update (true) or insert (false) when Save is pressed.
	 */
	private boolean bModify = false;
	/**
	 * Set only when the fragment was opened with an "IP" argument; AddAccount then also updates
	 * the call log row named by "CallLogRowID".
	 */
	private boolean bCallLogAdd = false;
	/**
	 * Index into list_transport_protocol that the protocol dialog preselects; it starts at 0, and
	 * fillData and each choice in the dialog move it.
	 */
	private int clickItem = 0;
	
	private View.OnClickListener Add_EditClickListener = new View.OnClickListener()
	{
		public void onClick(View v) {
			// A field counts as incomplete if it is empty or contains "--" anywhere, so "a--b" is
			// rejected as well; the protocol text is not part of this check.
			if (AccountName.getText().toString().isEmpty() ||
					Port.getText().toString().isEmpty() ||
					userid.getText().toString().isEmpty() ||
					password.getText().toString().isEmpty() ||
					RegisterServer.getText().toString().isEmpty() ||
					ProxyServer.getText().toString().isEmpty() ||
					ServerID.getText().toString().isEmpty() ||
					AccountName.getText().toString().indexOf("--") != -1 ||
					Port.getText().toString().toString().indexOf("--")!= -1 ||
					userid.getText().toString().toString().indexOf("--") != -1 ||
					password.getText().toString().toString().indexOf("--")!= -1 ||
					RegisterServer.getText().toString().toString().indexOf("--") != -1 ||
					ProxyServer.getText().toString().toString().indexOf("--") != -1 ||
                    ServerID.getText().toString().toString().indexOf("--")!= -1) {
				ShowNoCompleteAlertDialog();
			} else {
					// The write comes before the remove transaction because AddAccount and
					// ModifyAccount reach the ContentResolver through getActivity().
					if (bModify) {
						ModifyAccount();
					} else 	AddAccount();
					
					getActivity().getSupportFragmentManager().beginTransaction()
							.remove(ContentFragment).commit();
			}
		}  
	};

	private View.OnClickListener CancelClickListener = new View.OnClickListener()
	{
		public void onClick(View v) {
			// Leaves without writing, so any values changed through the dialogs are dropped.
			getActivity().getSupportFragmentManager().beginTransaction()
					.remove(ContentFragment).commit();
		}  
	};
	
	private View.OnClickListener AccountNameListener = new View.OnClickListener()
	{
		public void onClick(View v) {
			showDialog(AccountNameTitle.getText().toString(),AccountName.getText().toString(),AccountName, 0);
		}  
	};
	
	
	private View.OnClickListener ProtocolListener = new View.OnClickListener()
	{
		public void onClick(View v) {
			// The protocol row opens a single-choice list instead of a text dialog, and the
			// returned dialog is not kept.
			onCreateDialogSingleChoice();
		}
	};
	
	private View.OnClickListener PortListener = new View.OnClickListener()
	{
		public void onClick(View v) {
			showDialog(PortTitle.getText().toString(),Port.getText().toString(),Port, 2);
		}  
	};
	
	private View.OnClickListener useridListener = new View.OnClickListener()
	{
		public void onClick(View v) {
			showDialog(useridTitle.getText().toString(),userid.getText().toString(),userid, 3);
		}  
	};
	private View.OnClickListener passwordListener = new View.OnClickListener()
	{
		public void onClick(View v) {
			showDialog(passwordTitle.getText().toString(),password.getText().toString(),password, 0);
		}  
	};
	
	private View.OnClickListener RegisterServerListener = new View.OnClickListener()
	{
		public void onClick(View v) {
			showDialog(RegisterServerTitle.getText().toString(),RegisterServer.getText().toString(),RegisterServer, 1);
		}  
	};
	
	private View.OnClickListener ProxyServerListener = new View.OnClickListener()
	{
		public void onClick(View v) {
			showDialog(ProxyServerTitle.getText().toString(),ProxyServer.getText().toString(),ProxyServer, 1);
		}  
	};
	
	private View.OnClickListener ServerIDListener = new View.OnClickListener()
	{
		public void onClick(View v) {
			showDialog(ServerIDTitle.getText().toString(),ServerID.getText().toString(),ServerID, 0);
		}  
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Stored here because the listeners cannot use "this" to refer to the fragment.
		ContentFragment = this;
	}
	
	@Override
	public void onStop(){
		super.onStop();	
	}
	
	@Override
	public void onDestroyView(){
		super.onDestroyView();
		// Clears the account title that onActivityCreated or fillData set, but only while the page
		// activity is present.
		if (PageActivity.getPageActivity() != null)
			PageActivity.getPageActivity().setAccountTitle("");
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		nBundle = getArguments();

		// The views are looked up here because v is inflated in onCreateView, which runs before
		// this method; setListensers must follow findViews or it would meet null layouts.
		findViews();
		setListensers();
		
		if ( nBundle != null) {
			// In edit mode Save and Cancel start hidden and only appear after a dialog has been
			// accepted, so an untouched record cannot be saved again.
			if (nBundle.getBoolean("EDIT")){
				//Show content data & button disable
				fillData();
				//Cancel / Save Button
				SaveButton.setVisibility(View.GONE);
				CancelButton.setVisibility(View.GONE);
				bModify= true;
			} else {
				PageActivity.getPageActivity().setAccountTitle(getString(R.string.aver_account_add));
				// Without "EDIT", the bundle is read for "IP" to prefill the new account.
				final String IP = nBundle.getString("IP");
				if (IP.contains(":")) {
					String[] split = IP.split(":");
					RegisterServer.setText(split[0]);
					Port.setText(split[1]);
				} else {
					RegisterServer.setText(IP);
				}

				bModify= false;
				bCallLogAdd =true;
				
			}
		} else {
			// With no arguments the form starts as a plain new account, and bCallLogAdd stays
			// false.
			PageActivity.getPageActivity().setAccountTitle(getString(R.string.aver_account_add));
			bModify= false;
		}
		
	}
	
	@Override
	public void onStart(){
		super.onStart();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflate the layout for this fragment
		v = inflater.inflate(R.layout.aver_account_content, container, false);
		return v;
	}
	
	private void fillData() {
		// Reads the record whose _id equals the "ROWID" argument and copies each column into its
		// TextView; the cursor is moved to its first row without checking the result.
		final String rowID = nBundle.getString("ROWID");
        ContentResolver contentResolver = this.getActivity().getContentResolver();
        Cursor cursor = contentResolver.query(AVerAccountTable.CONTENT_URI, AVerAccountTable.PROJECTION, "_id=?", new String[]{rowID+""}, null);

        cursor.moveToFirst();
        RowID = cursor.getString(cursor
						.getColumnIndexOrThrow("_id"));
        AccountName.setText(cursor.getString(cursor
						.getColumnIndexOrThrow("AccountName")));
        // The account title is set from the loaded name, and onDestroyView clears it again.
        PageActivity.getPageActivity().setAccountTitle(AccountName.getText().toString());
        String tempProtocolString = cursor.getString(cursor
				.getColumnIndexOrThrow("Protocol"));
        
        String[] array = getResources().getStringArray(R.array.list_transport_protocol);
        
        // Finds the stored protocol in the resource array to show it and to preselect it in the
        // protocol dialog; if nothing matches, the TextView keeps its layout text and clickItem
        // stays 0.
        for(int i=0; i<array.length; i++) {
        	if (tempProtocolString.equals(array[i])) {
        		Protocoltext.setText(array[i]);
        		clickItem = i;
        		break;
        	}
        }
        
        Port.setText(cursor.getString(cursor
				.getColumnIndexOrThrow("Port")));
        userid.setText(cursor.getString(cursor
				.getColumnIndexOrThrow("UserName")));
        password.setText(cursor.getString(cursor
				.getColumnIndexOrThrow("Password")));
        RegisterServer.setText(cursor.getString(cursor
				.getColumnIndexOrThrow("RegisterServer")));
        ProxyServer.setText(cursor.getString(cursor
				.getColumnIndexOrThrow("ProxyServer")));
        ServerID.setText(cursor.getString(cursor
				.getColumnIndexOrThrow("ServerID")));
        // The cursor is closed only after every column has been read.
        cursor.close();
	}
	
	private void findViews(){
		// All lookups go through v, the root inflated in onCreateView.
		AccountName = (TextView)v.findViewById(R.id.AccountNameEditText);
		Port = (TextView)v.findViewById(R.id.PortEditText);
		Protocoltext= (TextView)v.findViewById(R.id.ProtocolEditText);
		userid= (TextView)v.findViewById(R.id.UserNameEditText);
		password= (TextView)v.findViewById(R.id.PasswordeditText);
		RegisterServer= (TextView)v.findViewById(R.id.RegisterServerEditText);
		ProxyServer= (TextView)v.findViewById(R.id.ProxyServerEditText);
		ServerID= (TextView)v.findViewById(R.id.ServerIDEditText);
		AccountNameTitle= (TextView)v.findViewById(R.id.AccountNameTextView);
		ProctocolTitle= (TextView)v.findViewById(R.id.ProtocolTextView);
		PortTitle= (TextView)v.findViewById(R.id.PortTextView);
		useridTitle= (TextView)v.findViewById(R.id.UserNameTextView);
		passwordTitle= (TextView)v.findViewById(R.id.PasswordTextView);
		RegisterServerTitle= (TextView)v.findViewById(R.id.RegisterServerTextView);
		ProxyServerTitle= (TextView)v.findViewById(R.id.ProxyServerTextView);
		ServerIDTitle= (TextView)v.findViewById(R.id.ServerIDTextView);
		
		accountNameLayout = (LinearLayout)v.findViewById(R.id.AccountNameLayout);
		ProtocolLayout = (LinearLayout)v.findViewById(R.id.ProtocolLayout);
		PortLayout = (LinearLayout)v.findViewById(R.id.PortLayout);
		useridLayout = (LinearLayout)v.findViewById(R.id.UserNameLayout);
		passwordLayout = (LinearLayout)v.findViewById(R.id.PasswordLayout);
		RegisterServerLayout = (LinearLayout)v.findViewById(R.id.RegisterServerLayout);
		ProxyServerLayout = (LinearLayout)v.findViewById(R.id.ProxyServerLayout);
		ServerIDLayout = (LinearLayout)v.findViewById(R.id.ServerIDLayout);
		SaveButton = (Button)v.findViewById(R.id.save_button);
		CancelButton = (Button)v.findViewById(R.id.cancel_button);
	}
	
	private void setListensers(){
		accountNameLayout.setOnClickListener(AccountNameListener);
		ProtocolLayout.setOnClickListener(ProtocolListener);
		PortLayout.setOnClickListener(PortListener);
		useridLayout.setOnClickListener(useridListener);
		passwordLayout.setOnClickListener(passwordListener);
		RegisterServerLayout.setOnClickListener(RegisterServerListener);
		ProxyServerLayout.setOnClickListener(ProxyServerListener);
		ServerIDLayout.setOnClickListener(ServerIDListener);
		SaveButton.setOnClickListener(Add_EditClickListener);
		CancelButton.setOnClickListener(CancelClickListener);
	}
	

	/**
	 * Inserts a new row built from the current TextView values; the port is stored as an Integer
	 * parsed from its text.
	 */
	private void AddAccount(){
		ContentResolver cr = this.getActivity().getContentResolver();
        ContentValues values = new ContentValues();
        values.put("AccountName", AccountName.getText().toString());
        values.put("Protocol", Protocoltext.getText().toString());
        values.put("Port", Integer.valueOf(Port.getText().toString()));
        values.put("UserName" ,userid.getText().toString());
        values.put("Password", password.getText().toString());
        values.put("RegisterServer", RegisterServer.getText().toString());
        values.put("ProxyServer", ProxyServer.getText().toString());
        values.put("ServerID", ServerID.getText().toString());

        //rowId is new Uri
        Uri AccountUri = cr.insert(AVerAccountTable.CONTENT_URI, values);
        
        // The new row's id is taken as the third piece of the returned URI path split on "/", so a
        // path like "/accounts/7" gives "", "accounts", "7" and AccountID[2] is "7"; this relies
        // on exactly one path segment before the id.
        String[] AccountID = AccountUri.getPath().split("/");
        
        if (bCallLogAdd) {
            String CallLogRowID = nBundle.getString("CallLogRowID");
            // Links the call log row to the new account by storing its id in CallAccountDB_ID and
            // the server id as CallIP.
            Uri uri = Uri.parse(AVerCallLogTable.CONTENT_URI + "/" + CallLogRowID);
            ContentValues CallLogvalues = new ContentValues();
            CallLogvalues.put("CallAccountDB_ID", AccountID[2]);
            CallLogvalues.put("CallIP", ServerID.getText().toString());
            cr.update(uri, CallLogvalues, null, null);
        }
			
	}
	
	private void ModifyAccount(){
		ContentResolver cr = this.getActivity().getContentResolver();
		// Addresses the edited row by appending RowID to the table URI, so the update passes no
		// selection.
		Uri uri = Uri.parse(AVerAccountTable.CONTENT_URI +"/"+RowID);
		ContentValues values = new ContentValues();
		values.put("AccountName", AccountName.getText().toString());
		values.put("Protocol", Protocoltext.getText().toString());
        values.put("Port", Integer.valueOf(Port.getText().toString()));
        values.put("UserName" ,userid.getText().toString());
        values.put("Password", password.getText().toString());
        values.put("RegisterServer", RegisterServer.getText().toString());
        values.put("ProxyServer", ProxyServer.getText().toString());
        values.put("ServerID", ServerID.getText().toString());

        cr.update(uri, values, null, null);

	}

    /**
     * The type argument sets how the input is read: 2 uses a number keypad, 1 must pass
     * checkIPHostName, 3 must be letters and digits only, and 0 or any other value is taken as
     * typed.
     */
    private void showDialog(String title, String text, final TextView textview,final int type) {
        AlertDialog.Builder editDialog = new AlertDialog.Builder(getActivity());
        editDialog.setTitle(title);
        final EditText editText = new EditText(getActivity());
        editText.setSingleLine();
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus(); 

        // The port is always prefilled, while other fields are prefilled only when their text has
        // no "--", so such a value opens as an empty box.
        if (type == 2) {
        	editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        	editText.setText(text);
        } else {
        	if (text.indexOf("--") ==-1)
        		editText.setText(text);
        }
        	
        editDialog.setView(editText);
        
        editDialog.setNegativeButton(getString(R.string.aver_cancel),
        	new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface arg0,int arg1) {
        			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
					  Context.INPUT_METHOD_SERVICE);
        			 // The keyboard is hidden on both buttons because the dialog opens it on show.
        			 imm.hideSoftInputFromWindow(editText.getWindowToken(), 0); 
        		}
        	});
        
        editDialog.setPositiveButton(getString(R.string.aver_ok),
        	new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface arg0, int arg1) {
        			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
					  Context.INPUT_METHOD_SERVICE);
        			imm.hideSoftInputFromWindow(editText.getWindowToken(), 0); 
                    // A value that fails its check shows "Format error" and leaves the TextView
                    // unchanged; the empty string passes type 3 because its pattern uses "*".
                    if (type == 1) {
                        boolean isPass = checkIPHostName(editText.getText().toString());                       
                        if (isPass) {
                            textview.setText(editText.getText().toString());
                        } else {
                            Toast.makeText(getActivity(), "Format error", Toast.LENGTH_SHORT ).show();
                        }
                    } else if (type == 3) {
                        boolean isPass = editText.getText().toString().matches("^[a-zA-Z0-9]*$"); 
                        if  (isPass) {
                            textview.setText(editText.getText().toString());
                        } else {
                            Toast.makeText(getActivity(), "Format error", Toast.LENGTH_SHORT ).show();
                        }
                    }                 
                    else                       
        			    textview.setText(editText.getText().toString());
        			
        				// Save and Cancel become visible after every OK, even when the entered
        				// value was rejected above.
        				SaveButton.setVisibility(View.VISIBLE);
        				CancelButton.setVisibility(View.VISIBLE);
        		}
        	});
        
        AlertDialog dialog = editDialog.create();
        // Makes the keyboard open as soon as the dialog appears, since the EditText has requested
        // focus.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }
    
    /**
     * Tells the user that the form is incomplete; its OK button has an empty handler, so pressing
     * it only closes the dialog.
     */
    public void ShowNoCompleteAlertDialog(){
		
		ContextThemeWrapper ctw = new ContextThemeWrapper(getActivity(), R.style.AVerCustomTheme);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ctw)
		.setMessage(R.string.aver_complete_setting)
		.setPositiveButton(R.string.aver_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialoginterface, int i) {
					}
				});
        
        AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
     
	}
    
    /**
     * Offers the protocol choices from list_transport_protocol with clickItem preselected; picking
     * one sets the protocol text, overwrites the port with its default, shows Save and Cancel, and
     * closes the list.
     */
    public Dialog onCreateDialogSingleChoice() {
    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        String[] array = getResources().getStringArray(R.array.list_transport_protocol);
        
        
        builder.setTitle("Protocol")
               .setSingleChoiceItems(array, clickItem, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					    switch (which) {
					    case 0:
					         // The text written here comes from these literals, not from the array
					         // entries, so index 0 shows "TCP" whatever the array holds.
					         Protocoltext.setText("TCP");
					         Port.setText("5060");
					         clickItem = 0;
					         break;
					    case 1:
					         Protocoltext.setText("UDP");
					         Port.setText("5060");
					         clickItem = 1;
					         break;
					    case 2:
							 Protocoltext.setText("TLS");
							 // TLS gets port 5061, while TCP and UDP both get 5060; any port typed
							 // earlier is replaced.
							 Port.setText("5061");
							 clickItem = 2;
							 break;
					    }
					    
	        			SaveButton.setVisibility(View.VISIBLE);
	        			CancelButton.setVisibility(View.VISIBLE);
					    // An index above 2 leaves the protocol text and port unchanged but still
					    // reveals the buttons and closes the list.
					    dialog.dismiss();
					
				}
		})
               .setNegativeButton(getString(R.string.aver_cancel),
                       new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {                       
                   }
               });

        return builder.show();
    }

    public static boolean checkIPHostName(String input) {

        Pattern IpPattern = Pattern.compile("^(([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])\\.){3}([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])$"); //judge ip address pattern.
        // Host labels are lowercase letters or digits, with hyphens allowed only between them, and
        // at least one dot and a final label of 2 to 7 characters are required: "sip.example.com"
        // passes, but "localhost" and "Sip.example.com" fail.
        Pattern HostPattern = Pattern.compile("^([a-z0-9]+(-+[a-z0-9]+)*\\.)*[a-z0-9]+(-+[a-z0-9]+)*(\\.[a-z0-9]{2,7})+$");//judge domain name pattern.

        Matcher matcherIp = IpPattern.matcher(input);
        Matcher matcherHost = HostPattern.matcher(input);

        // Each matcher must match the whole input, so any surrounding whitespace makes the check
        // fail.
        if (matcherIp.matches() || matcherHost.matches())
            return true;
        else
            return false;
    }
	
}
