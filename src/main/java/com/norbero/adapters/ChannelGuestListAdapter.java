/*
 * Shows one row per entry in a Boolean array of channel permissions. Each row is labelled with the
 * channel string plus its one-based position and has a switch set to that entry. Flipping a switch
 * writes the new state back into the same array, which getNewPermissions returns, so the caller
 * reads the edits from the array it passed in.
 */
package com.norbero.adapters;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.norbero.cloud.Guest;
import com.norbero.cloud.GuestsActivity;
import com.norbero.cloud.MyApplication;
import com.norbero.cloud.R;

public class ChannelGuestListAdapter extends ArrayAdapter<Boolean> {
	private GuestsActivity activity;

	private Boolean[] channelPermissions;

	private Guest guest;
	private MyApplication myApp;

	public ChannelGuestListAdapter(GuestsActivity context, int resource, Boolean[] objects, Guest guest) {
		super(context, resource, objects);

		activity = context;
		myApp = (MyApplication)activity.getApplication();

		channelPermissions = objects;

		this.guest = guest;
	}

	/**
	 * Rows report themselves disabled, so taps on a row aren't handled as item clicks; the switch
	 * inside it still responds.
	 */
	@Override
	public boolean isEnabled(int position) {
		return false;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.channels_guest_element, parent, false);

		TextView firstLine = (TextView)rowView.findViewById(R.id.channelGuestFirstLine);
		SwitchCompat switchEnabled = (SwitchCompat)rowView.findViewById(R.id.switchChannelGuestEnabled);

		firstLine.setText(getContext().getString(R.string.channel)+" "+(position+1));
		switchEnabled.setChecked(getItem(position));
		// The listener is attached after setChecked, so setting the initial state doesn't write to
		// the array. The final position is captured for each inflated row.
		switchEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				channelPermissions[position] = buttonView.isChecked();
			}
		});

		return rowView;
	}

	public Boolean[] getNewPermissions() {
		return channelPermissions;
	}
}
