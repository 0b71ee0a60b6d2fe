/*
 * Shows the call history in a fragment and lets the user delete an entry, call it back or edit or
 * add its account through a dialog. onCreateView publishes the fragment in a static field, loads
 * the three call-status drawables that the delete adapter also uses, and starts loader 0 on the
 * host activity's loader manager, whose cursor is swapped into the list adapter. A tap on a row
 * looks up the linked account name and opens the action dialog. Each action reads the row again
 * from the list cursor by position.
 */
package com.alnorex.ezmeetup;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.solravan.meeting.R;

public class AVerCallLogList extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>
{
	public static final String AUTHORITY = "com.solravan.AVerCallLogList";
	private ListView mainList;
	private AVerCallLogListCursorAdapter mAdapter;
	public Drawable call_in = null;
	public Drawable call_out = null;
	public Drawable call_miss = null;
	private View rootView;
	/**
	 * Set in onCreateView; the delete adapter reads call_in, call_out and call_miss through it.
	 */
	public static AVerCallLogList mAVerCallLogList = null;
	private SharedPreferences mConfiguration;
	public static AVerCallLogList getAverCallLofList() 
	{
		return mAVerCallLogList ;
    }
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.aver_callloglist, container, false);
		mAVerCallLogList = this;
		// Passing false applies the XML defaults only the first time, so existing preference
		// values are kept.
		PreferenceManager.setDefaultValues(getActivity().getApplicationContext(), R.xml.aver_pref_config, false);
		mConfiguration = PreferenceManager.getDefaultSharedPreferences(getActivity());
		intit();
	    // The loader is registered on the activity's loader manager rather than the fragment's,
	    // under ID 0.
	    getActivity().getSupportLoaderManager().initLoader(0, null, this);
		return rootView;
	}
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		return new CursorLoader(getActivity(),
                                                 AVerCallLogTable.CONTENT_URI, AVerCallLogTable.PROJECTION, null, null,  null);
	}
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) 
	{
		mAdapter.swapCursor(data);
	}
	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
		mAdapter.swapCursor(null);
	}
	@Override
	public void onResume()
	{
		super.onResume(); 
		// Rebinds the visible rows on every resume, so they show what the adapter currently holds.
		mainList.invalidateViews();
	}
	@Override
	public void onPause() 
	{
		super.onPause();
	}
	private void intit()
	{
		// These drawables are public so the delete screen's adapter can use the same icons.
		call_in = getResources().getDrawable(R.drawable.call_in);
		call_out = getResources().getDrawable(R.drawable.call_out);
		call_miss = getResources().getDrawable(R.drawable.call_miss);
		mainList = (ListView) rootView.findViewById(R.id.AVerCallLog_list);
		// CallDate and CallTime fill Datetext and Timetext. The adapter starts with no cursor
		// until onLoadFinished.
		mAdapter = new AVerCallLogListCursorAdapter(getActivity(),
                R.layout.aver_callloglist_item, null,
                new String[] { "CallDate", "CallTime"},
                new int[] {R.id.Datetext, R.id.Timetext},
                "_id");
		mainList.setAdapter(mAdapter);
		mainList.setBackgroundColor(getResources().getColor(R.color.white));
		mainList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
	    	@Override
			public void onItemClick(AdapterView<?> parent, final View view,int position, long id) 
	    	{
	    		// For a cursor adapter, getItemAtPosition returns the cursor already moved to that
	    		// row.
	    		Cursor cursor = (Cursor)mainList.getItemAtPosition(position);
	    		final String CallLogRowID = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
	    		final String AccountrowID = cursor.getString(cursor.getColumnIndexOrThrow("CallAccountDB_ID"));
	    		final String IP = cursor.getString(cursor.getColumnIndexOrThrow("CallIP"));
	    		String accountString = "?";
	    		// "-1" means no linked account, so the dialog title stays "?".
	    		if(!AccountrowID.contentEquals("-1"))
	    		{
		    		ContentResolver cr = getActivity().getContentResolver();
		    		// Looks up the account by its row ID and reads its AccountName after moving to
		    		// the first match.
		    		Cursor mCursor = cr.query(AVerAccountTable.CONTENT_URI, AVerAccountTable.PROJECTION, "_id=?", new String[] { ""+ AccountrowID},null);
		    		mCursor.moveToFirst();
		    		accountString = mCursor.getString(mCursor.getColumnIndexOrThrow("AccountName"));
		    		mCursor.close();
	    		}
	    		LongPressListItemDialog(accountString,position,AccountrowID,IP,CallLogRowID);
			}
		});
		mainList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() 
	    {
     	    @Override
     	    public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id)
     	    {
     	    	// Returning true consumes long presses, so they do nothing and do not also count
     	    	// as a tap.
     	    	return true;
     	    }
     	});
	}
	/**
	 * Builds the per-entry dialog with delete, call and edit rows. Each row's click handler
	 * dismisses the dialog itself.
	 */
	public void LongPressListItemDialog(String account, final int position,final String AccountrowID,final String IP,final String CallLogRowID)
	{
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		final View item_view = inflater.inflate(R.layout.accountlist_dialog, null);
		LinearLayout deleteLayout = (LinearLayout) item_view.findViewById(R.id.Detele_Button);
		LinearLayout CallLayout = (LinearLayout) item_view.findViewById(R.id.Call_Button);
		LinearLayout EditLayout = (LinearLayout) item_view.findViewById(R.id.Edit_Button);
		TextView editTextView = (TextView) item_view.findViewById(R.id.EditTextView);
		editTextView.setText(getString(R.string.aver_edit_add));
		ContextThemeWrapper ctw = new ContextThemeWrapper( getActivity(), R.style.AVerCustomTheme);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ctw).setTitle(account)
	    .setView(item_view)
	    .setPositiveButton(R.string.aver_cancel,new DialogInterface.OnClickListener() 
	    { 
	    	public void onClick(DialogInterface dialoginterface, int i) 
	    	{ 
	    	} 
	    });
        final AlertDialog alertDialog = alertDialogBuilder.create();
        deleteLayout.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
				// Delete needs a second confirmation, so it opens that dialog and closes this one.
				ShowDeleteAlertDialog(account,position);
				alertDialog.dismiss();
			}
        });
        CallLayout.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
				// Calls back only when the entry's account matches the signed-in account row ID;
				// otherwise it asks the user to sign in first.
				if(AVerAccountList.SiginAccountRowID.contentEquals(AccountrowID))
				{
					// The address is read again from the cursor at this position when the user
					// taps, not taken from the captured IP.
					Cursor cursor = (Cursor)mainList.getItemAtPosition(position);
		    		String ServerID = cursor.getString(cursor.getColumnIndexOrThrow("CallIP"));
					AmsipService.getService().initiateOutgoingCall(ServerID);
				}
				else
				{
					ShowAlertDialog(getString(R.string.please_signin_account));
				}
				alertDialog.dismiss();
			}
        });
        EditLayout.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v)
			{
				Bundle nBundle = new Bundle();
				// Without a linked account, the edit page is opened in add mode with the call's IP
				// and log row ID. Otherwise it is opened in edit mode with the account's row ID.
				if(AccountrowID.contentEquals("-1"))
				{
					nBundle.putBoolean("EDIT", false);
					nBundle.putString("IP", IP);
					nBundle.putString("CallLogRowID", CallLogRowID);
				}
				else
				{
					nBundle.putBoolean("EDIT", true);
					nBundle.putString("ROWID", AccountrowID);
				}
				Intent intent = new Intent();
				intent.putExtras(nBundle);
				intent.setClass(getActivity(), AVerAccountContentPage.class);
				// When TitleLayout is present, the edit page is shown as a fragment in
				// edit_fragment and tab 2 is selected. Otherwise the intent built above starts a
				// separate AVerAccountContentPage activity.
				if(rootView.findViewById(R.id.TitleLayout)!=null)
				{
					PageActivity mPageActivity = PageActivity.getPageActivity();
					if(mPageActivity!=null) mPageActivity.setCurrentTab(2);
					AVerAccountContentFragment averAccountContentFragment = new AVerAccountContentFragment();
					PageActivity.getPageActivity().setAccountTitle(account);
					averAccountContentFragment.setArguments(nBundle);
					getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.edit_fragment, averAccountContentFragment).commit();
				}
				else
				{
					startActivity(intent);
				}
				alertDialog.dismiss();
			}
        });
	    alertDialog.show();
	}
	public void ShowAlertDialog(String reason) 
	{
        ContextThemeWrapper ctw = new ContextThemeWrapper( getActivity(), R.style.AVerCustomTheme);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ctw)
                .setMessage(reason)
                .setPositiveButton(R.string.aver_ok,
                        new DialogInterface.OnClickListener() 
                {
                    public void onClick(
                            DialogInterface dialoginterface, int i) 
                    {
						// Pressing OK switches the page to tab 2.
						PageActivity.getPageActivity().setCurrentTab(2);
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
	public void ShowDeleteAlertDialog(String account, final int position)
	{
        ContextThemeWrapper ctw = new ContextThemeWrapper( getActivity(), R.style.AVerCustomTheme);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ctw).setTitle(account)
                .setMessage(R.string.aver_account_delete_alert)
                .setPositiveButton(R.string.aver_ok,new DialogInterface.OnClickListener() 
                {
                    public void onClick(DialogInterface dialoginterface, int i) 
                    {
                    	// On OK, the row's _id is read from the list cursor at the captured
                    	// position, and that single call-log row is deleted through its URI.
                    	Cursor cursor = (Cursor)mainList.getItemAtPosition(position);
        	    		String rowId = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
        		    	Uri uri = Uri.parse(AVerCallLogTable.CONTENT_URI+"/"+rowId);
        		    	getActivity().getContentResolver().delete(uri, null, null);
                    }
                })
                .setNegativeButton(R.string.aver_cancel, new DialogInterface.OnClickListener() 
                {
					// Cancel does nothing except close the dialog.
					public void onClick(DialogInterface dialog, int which) 
					{
						
					}
				});
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
	}
	public void ShowPortOccupiedAlertDialog()
	{
        // Shows a message that only has an OK button, which does nothing else.
        ContextThemeWrapper ctw = new ContextThemeWrapper( getActivity(), R.style.AVerCustomTheme);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ctw)
                .setMessage(R.string.sip_port_occupied)
                .setPositiveButton(R.string.aver_ok,new DialogInterface.OnClickListener() 
                {
                    public void onClick(DialogInterface dialoginterface, int i) 
                    {

                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
	}
}
