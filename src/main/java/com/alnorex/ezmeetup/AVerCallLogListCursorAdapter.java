/*
 * Binds call-log cursor rows to list items. The base adapter fills the mapped views first, and
 * getView then sets the status icon and the account line itself. The status picks one of three
 * drawables held by the call-log list screen. The account id is looked up through the account
 * database helper to show the account name above the stored IP. The cursor given to the
 * constructor must carry the call-log columns named in the call-log table class.
 */
package com.alnorex.ezmeetup;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solravan.meeting.R;

import java.util.ArrayList;

public class AVerCallLogListCursorAdapter extends SimpleCursorAdapter 
{
    /**
     * Positions marked by the user; getSelectedItems returns this same list, so callers change it
     * in place.
     */
    public ArrayList <Integer> selection = new ArrayList <Integer>();
    public boolean selectAll=false;
    /**
     * Built once in the constructor and queried once per bound row that has an account id.
     */
    private AVerAccountDBHelper mDbHelper = null;
    private String mIdColumn;
    Context Viewcontext;
    public AVerCallLogListCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, String idColumn) 
    {
    super(context, layout, c, from, to);
    mIdColumn = idColumn;
    Viewcontext=context;
    mDbHelper = new AVerAccountDBHelper(context);
    }


    public AVerCallLogListCursorAdapter getAdapter()
    {
    	return this;
    }

    @Override
    public int getCount() {
		return super.getCount();
	}

	@Override
	public Object getItem(int position) {
		return super.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return super.getItemId(position);
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
    {
		View view = super.getView(position, convertView, parent);
		
	    TextView title = (TextView)view.findViewById(R.id.Account);
	    TextView text = (TextView)view.findViewById(R.id.UserName);
	    ImageView CallStatusImage=(ImageView) view.findViewById(R.id.CallStatusImage);

	    // The base adapter has already bound the row, so the cursor is moved back to this position
	    // before the columns below are read.
	    Cursor cursor = getCursor();
	    cursor.moveToPosition(position);
	   
	    String accountId=cursor.getString(cursor.getColumnIndexOrThrow(AVerCallLogTable.KEY_ACCOUNT_ID));
	    String IP=cursor.getString(cursor.getColumnIndexOrThrow(AVerCallLogTable.KEY_USERNAME));
	    // The status column is read as text and parsed, so a non-numeric value throws
	    // NumberFormatException. 0, 1 and 2 pick the incoming, missed and outgoing icons; any
	    // other value sets no image here.
	    int CallStatus=Integer.valueOf(cursor.getString(cursor.getColumnIndexOrThrow(AVerCallLogTable.KEY_STATUS)));
       
	    if(CallStatus==0){
	    	CallStatusImage.setImageDrawable(AVerCallLogList.getAverCallLofList().call_in);
	    }else if(CallStatus==1){
	    	CallStatusImage.setImageDrawable(AVerCallLogList.getAverCallLofList().call_miss);
	    }else if(CallStatus==2){
		    CallStatusImage.setImageDrawable(AVerCallLogList.getAverCallLofList().call_out);
	    }
	   
	   // "-1" marks a row without an account, which is shown as "?" with just the IP.
	   if(!accountId.contentEquals("-1"))
	   {
		   
	    ContentResolver resolver = Viewcontext.getContentResolver();
        Uri uri = Uri.parse(AVerAccountTable.CONTENT_URI + "/" + accountId);
        Cursor mCursor = mDbHelper.get(accountId);
       // Throws if the helper's cursor lacks an AccountName column; that cursor is closed after
       // its value is read.
       int num=mCursor.getColumnIndexOrThrow("AccountName");
      // The row may belong to an account deleted a moment ago, before the list reloads.
      String  accountString = mCursor.getCount() > 0 ? mCursor.getString(num) : "?";
       
        title.setText(accountString);
        text.setText(IP);
        mCursor.close();
	   }else{
		   title.setText("?");
		   text.setText(IP);
		   }
		return view;
		
	}
	
	
    ArrayList <Integer> getSelectedItems()
    {
	return selection;
    }
}
