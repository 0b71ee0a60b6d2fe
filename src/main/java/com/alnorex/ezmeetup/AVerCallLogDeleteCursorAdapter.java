/*
 * Binds call-log cursor rows to list items with a checkbox, and keeps the checked rows as a public
 * list of row IDs that AVerCallLogDelete reads when it deletes. Every checkbox tap and every
 * selectAll() call pushes the new count to AVerCallLogDelete through its static instance, so that
 * screen must be created first. getView also sets a call-status icon, taking the drawables from
 * the AVerCallLogList static instance, and fills in the linked account name.
 */
package com.alnorex.ezmeetup;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.solravan.meeting.R;

import java.util.ArrayList;

public class AVerCallLogDeleteCursorAdapter extends SimpleCursorAdapter 
{
	/**
	 * Holds row IDs as Integer objects, not list positions, so entries survive cursor reloads. The
	 * list is shared with the activity.
	 */
	public ArrayList<Integer> selection = new ArrayList<Integer>();
	/**
	 * Tracks whether the last selectAll() call checked everything; a single checkbox tap does not
	 * change it.
	 */
	public boolean selectAll = false;
	private AVerAccountDBHelper mDbHelper = null;
	private int mCheckBoxId = 0;
	private String mIdColumn;

	Context Viewcontext;
	public AVerCallLogDeleteCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to,int checkBoxId,String idColumn) 
	{
		super(context, layout, c, from, to);
		mIdColumn = idColumn;
		mCheckBoxId = checkBoxId;
		Viewcontext = context;
		mDbHelper = new AVerAccountDBHelper(context);
	}
	public AVerCallLogDeleteCursorAdapter getAdapter() 
	{
        return this;
    }
	@Override
    public int getCount() 
	{
        return super.getCount();
    }
	@Override
	public Object getItem(int position) 
	{
		return super.getItem(position);
	}
	@Override
	public long getItemId(int position) 
	{
		return super.getItemId(position);
	}
	public void selectAll()
	{
		// Toggles between checking every row and clearing all checks.
		if (!selectAll) 
		{
			Cursor cursor = getCursor();
			int rows_num = cursor.getCount();
			// With an empty cursor nothing is added, and the flag stays false.
			if (rows_num != 0) 
			{
				cursor.moveToFirst();
				for (int i = 0; i < rows_num; i++) 
				{
					int rowId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
					// Skips IDs already checked by hand, so there are no duplicates. For example,
					// selection [4] with cursor IDs 3, 4 and 5 becomes [4, 3, 5].
					if (selection.indexOf(rowId) == -1) 
					{
						selection.add(rowId);
					}
					cursor.moveToNext();
				}
				selectAll = true;
			}
		}
		else
		{
			// Clearing also drops rows that were checked one by one.
			selection.clear();
			selectAll = false;
		}
		AVerCallLogDelete.getAVerCallLogDelete().ChangeCheckNum(selection.size());
	}
	@Override
    public View getView(final int position, View convertView, ViewGroup parent) 
	{
		View view = super.getView(position, convertView, parent);
		TextView title = (TextView) view.findViewById(R.id.Account);
		TextView text = (TextView) view.findViewById(R.id.UserName);
		ImageView CallStatusImage = (ImageView) view.findViewById(R.id.CallStatusImage);
		Cursor cursor = getCursor();
		// Moves the shared cursor back to this row before reading the extra columns.
		cursor.moveToPosition(position);
    	String accountId = cursor.getString(cursor.getColumnIndexOrThrow("CallAccountDB_ID"));
    	String IP = cursor.getString(cursor.getColumnIndexOrThrow("CallIP"));
    	// CallStatus is stored as text and parsed. 0 selects the call_in icon, 1 call_miss and 2
    	// call_out; any other value sets no icon.
    	int CallStatus = Integer.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("CallStatus")));
    	if(CallStatus == 0)
    	{
    		CallStatusImage.setImageDrawable(AVerCallLogList.getAverCallLofList().call_in);
    	}
    	else if(CallStatus == 1)
    	{
    		CallStatusImage.setImageDrawable(AVerCallLogList.getAverCallLofList().call_miss);
    	}
    	else if(CallStatus == 2)
    	{
    		CallStatusImage.setImageDrawable(AVerCallLogList.getAverCallLofList().call_out);
    	}
    	// An account ID of "-1" means the call has no linked account, so the title shows "?".
    	if(!accountId.contentEquals("-1"))
    	{
    		ContentResolver cr = Viewcontext.getContentResolver();
    		Uri uri = Uri.parse(AVerAccountTable.CONTENT_URI + "/" +accountId);
    		Cursor mCursor = mDbHelper.get(accountId);
    		// Reads AccountName from the helper's cursor and closes that cursor right away.
    		String accountString = mCursor.getString(mCursor.getColumnIndexOrThrow("AccountName"));
    		mCursor.close();
    		title.setText(accountString);
    		text.setText(IP);
    	}
    	else
    	{	
    		title.setText("?");
    		text.setText(IP);
    	}
		CheckBox checkbox = (CheckBox) view.findViewById(mCheckBoxId);
		// A new listener is set on each bind because list views are recycled, and each listener
		// must capture this row's position.
		checkbox.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				Cursor cursor = getCursor();
				cursor.moveToPosition(position);
				int rowId = cursor.getInt(cursor.getColumnIndexOrThrow(mIdColumn));
				// index is an int, so remove(index) below removes by list position rather than by
				// the Integer value.
				int index = selection.indexOf(rowId);
				if(index!=-1)
				{
					selection.remove(index);
					AVerCallLogDelete.getAVerCallLogDelete().ChangeCheckNum(selection.size());
				}
				else
				{
					selection.add(rowId);
					AVerCallLogDelete.getAVerCallLogDelete().ChangeCheckNum(selection.size());
				}
			}
		});
		// Sets the check state from the selection list on every bind, so a recycled view never
		// keeps another row's checkmark.
		Cursor positionCursor = getCursor();
    	positionCursor.moveToPosition(position);
		int rowId = positionCursor.getInt(positionCursor.getColumnIndexOrThrow(mIdColumn));
		if(selection.indexOf(rowId)!=-1)
		{
			checkbox.setChecked(true);
		}
		else
		{
			checkbox.setChecked(false);
		}
		return view;
	}
	ArrayList<Integer> getSelectedItems() 
    {
        // Returns the live list, so callers see, and can change, the adapter's own selection.
        return selection;
    }
}
