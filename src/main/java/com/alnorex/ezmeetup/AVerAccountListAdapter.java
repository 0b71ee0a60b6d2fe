/*
 * Shows accounts in a list, but takes each row's text from AVerAccount objects read from the
 * cursor in the constructor instead of from the cursor itself. The title shows the account name,
 * and the second line shows the proxy server and port.
 */
package com.alnorex.ezmeetup;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solravan.meeting.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Fills each row from the account list, read from the cursor when the adapter is made, rather than
 * from the cursor.
 */
public class AVerAccountListAdapter extends SimpleCursorAdapter  {
	
	/**
	 * Filled once in the constructor; later changes to the cursor do not reach it.
	 */
	private List<AVerAccount> account ;
	private int viewResouceId;
	private boolean prefDebugMode;
	private Context context;	

	public AVerAccountListAdapter(Context context, int textViewResourceId,
			Cursor cursor, String[] from, int[] to){
		super(context,textViewResourceId,cursor,from,to);
		
		this.context = context;
		viewResouceId = textViewResourceId;
		account = new ArrayList<AVerAccount>();
		// Reads from wherever the cursor currently points up to its end; a null cursor leaves the
		// list empty.
		while (cursor != null && cursor.moveToNext())
			account.add(new AVerAccount(cursor.getString(cursor.getColumnIndexOrThrow("AccountName")),
					cursor.getString(cursor.getColumnIndexOrThrow("Protocol")), cursor.getString(cursor.getColumnIndexOrThrow("Port")),
					cursor.getString(cursor.getColumnIndexOrThrow("UserName")), cursor.getString(cursor.getColumnIndexOrThrow("Password")),
					cursor.getString(cursor.getColumnIndexOrThrow("RegisterServer")), cursor.getString(cursor.getColumnIndexOrThrow("ProxyServer")),
					cursor.getString(cursor.getColumnIndexOrThrow("ServerID"))));
	}	
	
	/**
	 * Reuses convertView when it is given and indexes the list by position, so position must stay
	 * below the number of rows read in the constructor.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {		
		
		View v = null;		
		if (convertView == null) {

			LayoutInflater inflater = LayoutInflater.from(context);
			v = inflater.inflate(viewResouceId, parent, false);
		} else {
			v = convertView;
		}		
		
		Log.d("AVerAccountListAdapter", String.valueOf(position));
		
		TextView tvAccountName = (TextView) v.findViewById(R.id.Title);
		TextView tvServer = (TextView) v
				.findViewById(R.id.text);
				
		tvAccountName.setText(account.get(position).getACCOUNTNAME());
		// A proxy server "A" with port "5060" shows as "A:5060".
		tvServer.setText(account.get(position).getProxyServer()+":"+account.get(position).getPORT());

		return v;
	}

	
}
