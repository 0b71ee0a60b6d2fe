/*
 * Binds account rows through SimpleCursorAdapter and adds a checkbox whose ticked state is looked
 * up by the row's id column, not kept in the recycled view. Clicks toggle one id, selectAll fills
 * or empties the list, and both report selection.size() to the current AVerAccountDelete.
 */
package com.alnorex.ezmeetup;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import java.util.ArrayList;

/**
 * Account rows with a checkbox for AVerAccountDelete. The ticked rows are kept by id in
 * selection, so they survive view reuse and cursor swaps; each change reports the count.
 */
public class AVerAccountDeleteCheckBoxCursorAdapter extends SimpleCursorAdapter {
	public ArrayList<Integer> selection = new ArrayList<Integer>();
	public boolean selectAll = false;
	private int mCheckBoxId;
	private String mIdColumn;

	public AVerAccountDeleteCheckBoxCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int checkBoxId, String idColumn) {
		super(context, layout, c, from, to);
		mCheckBoxId = checkBoxId;
		mIdColumn = idColumn;
	}

	public AVerAccountDeleteCheckBoxCursorAdapter getAdapter() {
		return this;
	}

	/**
	 * Moves the adapter's shared cursor to the position to read the id column, so the cursor's
	 * position afterwards is that row.
	 */
	private int rowId(int position) {
		Cursor cursor = getCursor();
		cursor.moveToPosition(position);
		return cursor.getInt(cursor.getColumnIndexOrThrow(mIdColumn));
	}

	/** Ticks every row, or, when all are ticked, none. */
	public void selectAll() {
		selection.clear();
		// Toggles on the flag, not on the list: e.g. with 3 rows and the flag false, all 3 ids are
		// added and 3 is reported; the next call clears and reports 0; with no rows the flag stays
		// false.
		selectAll = !selectAll && getCount() > 0;
		if (selectAll)
			for (int i = 0; i < getCount(); i++)
				selection.add(rowId(i));
		AVerAccountDelete.getAVerAccountDelete().ChangeCheckNum(selection.size());
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		CheckBox checkbox = (CheckBox) view.findViewById(mCheckBoxId);
		checkbox.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Integer id = rowId(position);
				// remove(Object) with the boxed Integer removes by value, not by index; when
				// nothing was removed the id was unticked, so it is added.
				if (!selection.remove(id))
					selection.add(id);
				AVerAccountDelete.getAVerAccountDelete().ChangeCheckNum(selection.size());
			}
		});
		checkbox.setChecked(selection.contains(rowId(position)));
		return view;
	}
}
