/*
 * Shows the stored call log as a checkable list in its own activity and deletes whichever rows the
 * user has checked. onCreate builds the list and its AVerCallLogDeleteCursorAdapter, then the
 * custom action bar, then publishes the instance in a static field, and only then starts loader 0,
 * whose call-log cursor is swapped into the adapter. The adapter keeps the checked row IDs and
 * reports the count back through the static instance, so the action bar counter must exist before
 * any row can be checked. The action bar back button deletes every checked row and closes the
 * screen, and a popup menu toggles select-all.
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
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solravan.meeting.R;

public class AVerCallLogDelete extends FragmentActivity implements LoaderManager.LoaderCallbacks<Object>
{
	/**
	 * Set in onCreate so the adapter can reach this screen and update the counter; it is null
	 * until then.
	 */
	public static AVerCallLogDelete mAverCallLogDelete = null;
	View mLineView = null;
	TextView checkNum = null;
	private ListView mainList;
	private AVerCallLogDeleteCursorAdapter mAdapter;
	RelativeLayout popupMenuLayout = null;
	RelativeLayout ActionbarPopupMenuLayout = null;
	Button selectAllBtn = null;
	Button deselectAllBtn = null;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aver_account_delete);
		if (findViewById(R.id.frameLayout) != null)
		{
			// Only the layout variant that contains frameLayout forces landscape.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); 
		}
		init();
	    Actionbarintit();
		mAverCallLogDelete = this;
		getSupportLoaderManager().initLoader(0, null, this);
	}
	public static AVerCallLogDelete getAVerCallLogDelete() 
	{
		return mAverCallLogDelete ;
    }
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
		// Nothing is checked at first, so only "select all" can be pressed.
		deselectAllBtn.setClickable(false);
		mainList = (ListView) findViewById(R.id.Account_list);
		// The adapter starts with no cursor until the loader delivers one. Its CallTime column
		// fills Timetext, and the checkbox ID and "_id" column tell it where the checkbox is and
		// which column holds the row ID.
		mAdapter = new AVerCallLogDeleteCursorAdapter(this,
                R.layout.aver_calllogdelete_item, null,
                new String[] { "CallTime"},
                new int[] {R.id.Timetext},
                R.id.CallLogcheckBox, "_id" );
		mainList.setAdapter(mAdapter);
		// The same frameLayout test picks a white list background for the other layout variant.
		if(findViewById(R.id.frameLayout) == null)
		{
			mainList.setBackgroundColor(getResources().getColor(R.color.white));
		}
		popupMenuLayout.setOnClickListener(popupMenuClickListener);
	}
	@Override
	public void onLoadFinished(Loader<Object> loader, Object data) 
	{
		// The loader owns the cursor, so swapCursor only hands the adapter the new one without
		// closing the old one.
		mAdapter.swapCursor((Cursor) data);
	}
	@Override
	public Loader<Object> onCreateLoader(int id, Bundle args) 
	{
		// CursorLoader is a Loader<Cursor>, and Java generics are not covariant, so it goes
		// through the raw type to fit this class's Loader<Object> callbacks.
		return (Loader<Object>) (Loader) new CursorLoader(this,
										 AVerCallLogTable.CONTENT_URI, AVerCallLogTable.PROJECTION, null, null,  null);
	}
	@Override
	public void onLoaderReset(Loader<Object> loader) 
	{
		// Dropping the cursor on reset keeps the adapter from reading a cursor the loader is about
		// to close.
		mAdapter.swapCursor(null);
	}
	private void Actionbarintit()
    {
    	final ActionBar actionBar = getActionBar();
    	actionBar.setDisplayShowHomeEnabled(false);
    	actionBar.setDisplayShowTitleEnabled(false);
    	actionBar.setDisplayHomeAsUpEnabled(false);
		View mCustomView = LayoutInflater.from(this)
				.inflate(R.layout.aver_delete_actionbar_layout, null);
		mLineView = mCustomView.findViewById(R.id.aver_actionbar_line);
		// The counter shows how many rows are checked; the adapter updates it through
		// ChangeCheckNum.
		checkNum = (TextView)mCustomView.findViewById(R.id.aver_actionbar_checknum);
		checkNum.setVisibility(View.VISIBLE);
		mLineView.setVisibility(View.VISIBLE);
		TextView mTitleTextView = (TextView) mCustomView.findViewById(R.id.aver_actionbar_title);
		mTitleTextView.setText(getResources().getString(R.string.aver_delete));
		ImageButton btnBack = (ImageButton) mCustomView.findViewById(R.id.aver_actionbar_back);
		ImageButton btnOther = (ImageButton) mCustomView.findViewById(R.id.aver_actionbar_other);
		ActionbarPopupMenuLayout = (RelativeLayout)mCustomView.findViewById(R.id.actionbar_popuplayout);
		// The back button is the delete action: it deletes the checked rows and then finishes.
		btnBack.setOnClickListener(Delete);
		btnOther.setOnClickListener(otherClickListener);
		actionBar.setCustomView(mCustomView);
		actionBar.setDisplayShowCustomEnabled(true);
    }
	/**
	 * Each checked row ID is appended to the table URI and deleted one by one. For example, ID 7
	 * becomes CONTENT_URI + "/7". With nothing checked, the loop does nothing and the screen just
	 * closes.
	 */
	private View.OnClickListener Delete = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v)
		{
			ContentResolver cr = getContentResolver();
			for(int i = 0;i<mAdapter.getAdapter().selection.size();i++)
			{
				int RowID = mAdapter.getAdapter().selection.get(i);
				Uri uri = Uri.parse(AVerCallLogTable.CONTENT_URI+"/"+RowID);
				cr.delete(uri, null, null);
			}
			finish();
        }
	};
	/**
	 * A tap on the dimmed page area closes both halves of the popup menu.
	 */
	private View.OnClickListener popupMenuClickListener = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v)
		{
			if(popupMenuLayout.getVisibility() == View.VISIBLE)
			{
				popupMenuLayout.setVisibility(View.GONE);
				ActionbarPopupMenuLayout.setVisibility(View.GONE);
			}
        }
	};
	/**
	 * The page overlay and the action bar popup are always shown or hidden together, so they stay
	 * in step.
	 */
	private View.OnClickListener otherClickListener = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v)
		{
			if(popupMenuLayout.getVisibility() == View.GONE)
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
	/**
	 * Both menu buttons share this listener, and selectAll() toggles, so each press flips the
	 * state. Afterwards the buttons are re-enabled or greyed from the adapter's flag. For example,
	 * with nothing checked, a press checks every row, greys "select all" and enables "deselect
	 * all". With an empty cursor the flag stays false, so "select all" stays active.
	 */
	private View.OnClickListener selectAlListener = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v)
		{
			mAdapter.getAdapter().selectAll();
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
			// Redraws the visible rows so their checkboxes are rebound from the updated selection
			// list.
			mainList.invalidateViews();
			popupMenuLayout.setVisibility(View.GONE);
			ActionbarPopupMenuLayout.setVisibility(View.GONE);
        }
	};
	/**
	 * Stops AmsipService and closes both this screen and the PageActivity instance.
	 */
	private View.OnClickListener ExitListener = new View.OnClickListener() 
	{
		@Override
		public void onClick(final View v)
		{
			Intent intent = new Intent(Intent.ACTION_MAIN);
	        intent.setClass(getApplicationContext(), AmsipService.class);
	        stopService(intent);
	        finish();
	        PageActivity.getPageActivity().finish();
        }
	};
}
