/*
 * Shows every saved account from AVerAccountTable in a checkbox list so the user can pick accounts
 * to remove. A CursorLoader started in onCreate feeds the list adapter, and the adapter's
 * selection holds the chosen row ids. A custom action-bar view shows the checked count and opens a
 * popup with select-all and deselect-all buttons. Its back button deletes each selected account
 * and that account's call log rows, updates the signed-in state kept in AVerAccountList, and
 * closes the screen.
 */
package com.alnorex.ezmeetup;

import android.app.ActionBar;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solravan.meeting.R;

public class AVerAccountDelete extends FragmentActivity implements LoaderManager.LoaderCallbacks<Object>
{
	public static AVerAccountDelete mAverAccountDelete = null ;
	private AVerAccountDeleteCheckBoxCursorAdapter mAdapter;
	private ListView mainList;
	View mLineView = null;
	/**
	 * Lives in the custom action bar, so ChangeCheckNum works only after Actionbarintit has set
	 * it.
	 */
	TextView checkNum = null; 
	RelativeLayout popupMenuLayout = null;
	
	/**
	 * Shown and hidden together with popupMenuLayout by every popup listener.
	 */
	RelativeLayout ActionbarPopupMenuLayout = null;
	Button selectAllBtn = null;
	Button deselectAllBtn = null ;
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aver_account_delete);
        // The layout variant decides whether frameLayout exists; when it does, the screen is
        // locked to landscape and init keeps the list's own background.
        if (findViewById(R.id.frameLayout) != null) {
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        // init must run before initLoader, because the loader callbacks swap cursors into
        // mAdapter.
        init();
        Actionbarintit();
        // Other classes reach this activity through getAVerAccountDelete(), which returns the last
        // instance created until it is destroyed.
        mAverAccountDelete = this ;
        getSupportLoaderManager().initLoader(0, null, this);
    }
    @Override
    protected void onDestroy()
    {
    	super.onDestroy();
    	mAverAccountDelete = null;
    }
    public static AVerAccountDelete getAVerAccountDelete()
    {
    	return mAverAccountDelete ;
    }
    
    /**
     * Shows how many rows are checked, as a plain number in the action bar.
     */
    public void ChangeCheckNum(int num)
    {
    	checkNum.setText(String.valueOf(num));
    }
    void init()
    {
    	popupMenuLayout = (RelativeLayout)findViewById(R.id.pop_up_menu_layout);
        selectAllBtn = (Button)findViewById(R.id.menu_select_all);
        selectAllBtn.setOnClickListener(selectAlListener);
        
        deselectAllBtn = (Button)findViewById(R.id.menu_deselect_all);
        deselectAllBtn.setOnClickListener(selectAlListener);
        // Nothing is selected at first, so only select-all starts enabled.
        deselectAllBtn.setClickable(false);
    	
        
    	mainList = (ListView)findViewById(R.id.Account_list);
    	// The adapter starts with no cursor until the loader delivers one. It shows AccountName
    	// and UserName in Title and text and keys each checkbox by the _id column.
    	mAdapter = new AVerAccountDeleteCheckBoxCursorAdapter(this, R.layout.aver_account_deleteitem, null,
    			new String[] { "AccountName", "UserName"},
    			new int[] { R.id.Title, R.id.text },R.id.checkBox,"_id");
    	
    	mainList.setAdapter(mAdapter);
        if (findViewById(R.id.frameLayout) == null) {
        	mainList.setBackgroundColor(getResources().getColor(R.color.white));
        }
        
       
        popupMenuLayout.setOnClickListener(popupMenuClickListener);
        
    }
	@Override
	public void onLoadFinished(Loader<Object> arg0, Object data) 
	{
		// The loader owns the cursor, so swapCursor is used because it does not close the old one.
		mAdapter.swapCursor((Cursor)data);
		
	}
	@Override
	public Loader<Object> onCreateLoader(int arg0, Bundle arg1) {
		// With no selection, arguments or sort order, every account row is loaded.
		CursorLoader cl=new CursorLoader(this,AVerAccountTable.CONTENT_URI, 
				AVerAccountTable.PROJECTION, null, null, null);
		// CursorLoader is a Loader<Cursor>, so it must pass through the raw Loader type to match
		// Loader<Object>.
		return (Loader<Object>) (Loader) cl;
	}
	@Override
	public void onLoaderReset(Loader<Object> arg0) {
		// Drops the adapter's reference before the loader closes the cursor.
		mAdapter.swapCursor(null);
		
	}
	private void Actionbarintit() 
	{
		
		ActionBar actionBar = getActionBar();
		
		// Hides the standard home, title and up parts so the custom view fills the bar.
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		
		actionBar.setDisplayHomeAsUpEnabled(false);
		LayoutInflater li = LayoutInflater.from(this);
		View mCustomView = null;
		mCustomView = li.inflate(R.layout.aver_delete_actionbar_layout, null);
		
		mLineView = mCustomView.findViewById(R.id.aver_actionbar_line);
		
		checkNum = (TextView)mCustomView.findViewById(R.id.aver_actionbar_checknum);	
		checkNum.setVisibility(View.VISIBLE);
		mLineView.setVisibility(View.VISIBLE);
		
		
		TextView mTitleTextView = (TextView) mCustomView.findViewById(R.id.aver_actionbar_title);
		mTitleTextView.setText(this.getResources().getString(R.string.aver_delete));
		
		ImageButton btnBack = (ImageButton)mCustomView.findViewById(R.id.aver_actionbar_back);
		ImageButton btnOther = (ImageButton)mCustomView.findViewById(R.id.aver_actionbar_other);
		ActionbarPopupMenuLayout  = (RelativeLayout)mCustomView.findViewById(R.id.actionbar_popuplayout);
		
		// Leaving through the back button runs the delete of the selected rows.
		btnBack.setOnClickListener(Delete);
		btnOther.setOnClickListener(otherClickListener);
		actionBar.setCustomView(mCustomView);
		actionBar.setDisplayShowCustomEnabled(true);
		
	}
	// Deletes the selected accounts together with their call log entries
	private OnClickListener Delete = new OnClickListener() {
		
		@Override
		public void onClick(View v) 
		{
			ContentResolver cr = getContentResolver();
			
			int RowID ;
			for(int i =0 ; i < mAdapter.getAdapter().selection.size() ; i++)
			{
				RowID = mAdapter.getAdapter().selection.get(i);
				Uri uri=Uri.parse(AVerAccountTable.CONTENT_URI+"/"+RowID);
				// Deleting the signed-in row signs out and sets itemCheckedNum to -1 for no
				// checked row. For example, with row 5 signed in, deleting rows 2 and 3 lowers
				// itemCheckedNum by 2.
				if(AVerAccountList.SiginAccountRowID.contentEquals(String.valueOf(RowID)))
				{
					AVerAccountList.currentInstance.SiginOut();
					AVerAccountList.itemCheckedNum = -1 ;
				}
				// Rows are listed by id, so the signed-in row moves up for each deleted row above it.
				else if (RowID < Integer.parseInt(AVerAccountList.SiginAccountRowID))
					AVerAccountList.itemCheckedNum-- ;
				cr.delete(uri, null, null);
				// Call log rows whose CallAccountDB_ID matches the deleted account are removed one
				// by one through their own _id URIs.
				Cursor cursor = cr.query(AVerCallLogTable.CONTENT_URI, null, "CallAccountDB_ID="+RowID, null,null);
				
				cursor.getCount();
				while(cursor.moveToNext())
				{
					String ID = cursor.getString(cursor.getColumnIndex("_id"));
					Uri CallUri=Uri.parse(AVerCallLogTable.CONTENT_URI+"/"+ID);
					cr.delete(CallUri, null, null);
					
				}
				cursor.close();
			}
			
			// Runs only after every selected row and its call log rows are deleted.
			finish();
			
		}
	};
	private OnClickListener popupMenuClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) 
		{
			// A tap on the popup backdrop only closes the popup; it never opens it.
			if(popupMenuLayout.getVisibility() == View.VISIBLE )
			{
				popupMenuLayout.setVisibility(View.GONE);
				ActionbarPopupMenuLayout.setVisibility(View.GONE);
			}
			
		}
	};
	
	private OnClickListener otherClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) 
		{
			// Toggles the screen popup and the action-bar popup as a pair.
			if(popupMenuLayout.getVisibility() == View.GONE )
			{
				popupMenuLayout.setVisibility(View.VISIBLE);
				ActionbarPopupMenuLayout.setVisibility(View.VISIBLE);
			}
			else
			{
				popupMenuLayout.setVisibility(View.GONE);
				ActionbarPopupMenuLayout.setVisibility(View.GONE);
			}
			
		}
	};
	
	
	
	private OnClickListener selectAlListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) 
		{
			mAdapter.getAdapter().selectAll();
			// Both buttons share this listener, so the adapter's selectAll flag after the call
			// sets which button is enabled. When everything is selected, only deselect-all stays
			// usable.
			if(mAdapter.getAdapter().selectAll)
			{
				selectAllBtn.setClickable(false);
				selectAllBtn.setTextColor(getResources().getColor(R.color.gray));
				
				deselectAllBtn.setClickable(true);
				deselectAllBtn.setTextColor(Color.BLACK);
			}
			else
			{
				selectAllBtn.setClickable(true);
				selectAllBtn.setTextColor(Color.BLACK);
				
				deselectAllBtn.setClickable(false);
				deselectAllBtn.setTextColor(getResources().getColor(R.color.gray));
			}
			// Redraws the visible rows so their checkboxes show the new selection without
			// reloading the cursor.
			mainList.invalidateViews();
			popupMenuLayout.setVisibility(View.GONE);
			ActionbarPopupMenuLayout.setVisibility(View.GONE);
			
		}
	};
	private OnClickListener ExitListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent i = new Intent(Intent.ACTION_MAIN);
			i.setClass(getApplicationContext(), AmsipService.class);
			stopService(i);
			finish();
			
			PageActivity.getPageActivity().finish();
		}
	};
    
}
