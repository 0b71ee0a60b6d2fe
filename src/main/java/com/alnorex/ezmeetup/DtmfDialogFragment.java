/*
 * Inflates the keypad layout and handles clicks from the twelve key buttons and the quit button
 * itself. Each key press sends the button's text as a DTMF tone with duration 250 on the stored
 * cid through the service's AmsipTask.
 */
package com.alnorex.ezmeetup;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.beldanix.amsip.AmsipTask;
import com.solravan.meeting.R;

/**
 * Keypad dialog that sends each key pressed as a DTMF tone on the call it was opened for.
 */
public class DtmfDialogFragment extends DialogFragment implements View.OnClickListener {
	private static final int[] KEYS = { R.id.Dtmf0, R.id.Dtmf1, R.id.Dtmf2, R.id.Dtmf3, R.id.Dtmf4, R.id.Dtmf5,
			R.id.Dtmf6, R.id.Dtmf7, R.id.Dtmf8, R.id.Dtmf9, R.id.Dtmfp, R.id.Dtmfs };

	/**
	 * Only cid goes into the arguments; onClick reads it back from there, so it survives the
	 * dialog being recreated.
	 */
	public static DtmfDialogFragment newInstance(int cid, int did) {
		DtmfDialogFragment f = new DtmfDialogFragment();
		Bundle args = new Bundle();
		args.putInt("cid", cid);
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getDialog().setTitle(R.string.incall_dtmf_title);
		View v = inflater.inflate(R.layout.dtmf_layout, container, false);
		for (int key : KEYS)
			v.findViewById(key).setOnClickListener(this);
		v.findViewById(R.id.Dtmf_quit).setOnClickListener(this);
		return v;
	}

	public void onClick(View v) {
		// Quit dismisses the dialog without sending anything.
		if (v.getId() == R.id.Dtmf_quit) {
			dismiss();
			return;
		}
		IAmsipService _service = AmsipService.getService();
		// When the service or its task is gone, the key press does nothing.
		AmsipTask _amsipTask = _service == null ? null : _service.getAmsipTask();
		// The tone string is the button's label, so the layout's labels decide what is sent.
		if (_amsipTask != null)
			_amsipTask.amsessionsenddtmfwithduration(getArguments().getInt("cid"), ((Button) v).getText().toString(), 250);
	}
}
