/*
 * Builds the rows of a mosaic picker, each showing a device's name and position. A coloured
 * overlay's text and colour depend on authorization, app flavour, device state, and whether the
 * device is already in the mosaic. Tapping a plain device's row passes its UID and stream 0 to the
 * activity. Tapping an NVR row expands a list of channels, and tapping a free channel passes the
 * UID and channel index.
 */
package com.norbero.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norbero.cloud.MyApplication;
import com.norbero.cloud.R;
import com.norbero.cloudsdk.CloudDevice;
import com.norbero.cloudsdk.Device;
import com.norbero.cloudsdk.Nvr;
import com.norbero.nvr.MosaicSelectionActivity;
import com.norbero.utils.Utils;

import java.util.List;

public class MosaicSelectionListAdapter extends ArrayAdapter<CloudDevice> {
	private MosaicSelectionActivity activity;
	private MyApplication myApp;

	private String[] alreadySelectedUIDs;
	private int[] alreadySelectedChannels;

	/**
	 * Context must be a MosaicSelectionActivity because it is cast to one. selectedChannels[j]
	 * pairs with selectedUIDs[j], so selectedChannels must be at least as long as selectedUIDs.
	 */
	public MosaicSelectionListAdapter(Context context, int resource, List<CloudDevice> objects, String[] selectedUIDs, int[] selectedChannels) {
		super(context, resource, objects);

		activity = (MosaicSelectionActivity)context;
		myApp = (MyApplication)activity.getApplication();

		alreadySelectedUIDs = selectedUIDs;
		alreadySelectedChannels = selectedChannels;
	}

	@Override
	public boolean isEnabled(int position) {
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.list_mosaic_selection_element, parent, false);

		final CloudDevice device = getItem(position);
		boolean isNvr = (device instanceof Nvr);

		String uid = device.getUID();
		TextView firstLine = (TextView)rowView.findViewById(R.id.firstLine);
		firstLine.setText(device.getName());
		TextView secondLine = (TextView)rowView.findViewById(R.id.secondLine);
		secondLine.setText(device.getPosition());
		TextView overlay = (TextView)rowView.findViewById(R.id.overlay);
		// An empty listener makes the overlay clickable, so taps that land on it are consumed
		// there.
		overlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}});

		// The overlay cases are tried in order and the first match wins: unauthorized, outside the
		// Lite device set on the two limited flavours, not READY, an NVR on the Lite flavour, and
		// otherwise the already-in-mosaic marker.
		if (!device.isMine() && !device.isAuthorized()) {
			overlay.setBackgroundColor(Color.parseColor("#66ff8c00"));
			overlay.setText(getContext().getString(R.string.camera_unauthorized));
			overlay.setVisibility(View.VISIBLE);
		} else {
			if ((myApp.getFlavour() == MyApplication.AppFlavour.BITRONVIDEO_CLOUD ||
					myApp.getFlavour() == MyApplication.AppFlavour.NORBERO_CLOUD_LITE)
					&& !device.isInAppLite()) {
				overlay.setBackgroundColor(Color.parseColor("#AAAAB5AA"));
				overlay.setText(getContext().getString(R.string.over_max_device_number));
				overlay.setVisibility(View.VISIBLE);
			} else if (device.getState() != Device.State.READY) {
				overlay.setBackgroundColor(Color.parseColor("#66ff0000"));
				overlay.setText(getContext().getString(R.string.camera_not_working));
				overlay.setVisibility(View.VISIBLE);
			} else if (isNvr && myApp.getFlavour() == MyApplication.AppFlavour.NORBERO_CLOUD_LITE) {
				overlay.setBackgroundColor(Color.parseColor("#AAAAB5AA"));
				overlay.setText(getContext().getString(R.string.camera_only_full));
				overlay.setVisibility(View.VISIBLE);
			} else {
				overlay.setBackgroundColor(Color.parseColor("#6600aa00"));
				overlay.setText(getContext().getString(R.string.already_in_mosaic));
				// UIDs are compared case-insensitively. An NVR never gets this marker because its
				// selection is per channel. The overlay is made visible only when a UID matches.
				for (int i = 0; i < alreadySelectedUIDs.length; i++) {
					if (uid.equalsIgnoreCase(alreadySelectedUIDs[i]) && !isNvr) {
						overlay.setVisibility(View.VISIBLE);
						break;
					}
				}
			}
		}

		final LinearLayout channelList = (LinearLayout)rowView.findViewById(R.id.mosaicSelectionNvrChannels);
		if (!isNvr)
			rowView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.selectedItem(device.getUID(), device.getStream(0));
				}
			});
		else {
			// Channel entries are indented 72dp on the left and padded 16dp on the other sides,
			// converted to pixels for this activity.
			final int padding72 = Utils.dpToPx(72, activity);
			final int padding16 = Utils.dpToPx(16, activity);
			View.OnClickListener itemClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.selectedItem(device.getUID(), (Integer)(v.getTag()));
				}
			};
			for (int i = 0; i < ((Nvr)device).getChannels(); i++) {
				TextView channel = new TextView(activity);
				channel.setPadding(padding72, padding16, padding16, padding16);
				channel.setText(activity.getString(R.string.channel)+" "+(i+1));
				// The zero-based channel index is stored as the tag and read back by
				// itemClickListener, so one listener serves every free channel.
				channel.setTag(new Integer(i));
				int j;
				// Example: with selected UIDs {"abc","abc"} and channels {0,2}, channel 2 of NVR
				// "ABC" matches at j=1, so it is painted green and given an empty listener. If the
				// device isn't the user's and the channel's ACL is false, the first pass paints it
				// orange instead.
				for (j = 0; j < alreadySelectedUIDs.length; j++) {
					if (!device.isMine() && !((Nvr)device).getAcl(i)) {
						channel.setBackgroundColor(Color.parseColor("#66ff8c00"));
						channel.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {

							}});
						break;
					} else if (uid.equalsIgnoreCase(alreadySelectedUIDs[j]) && i == alreadySelectedChannels[j]) {
						channel.setBackgroundColor(Color.parseColor("#6600aa00"));
						channel.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {

							}});
						break;
					}
				}
				// j equals the array length only when no break happened; the channel then gets the
				// selecting listener.
				if (j == alreadySelectedUIDs.length)
					channel.setOnClickListener(itemClickListener);
				channelList.addView(channel);
			}
			rowView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Any visibility other than GONE, including INVISIBLE, collapses the channel
					// list.
					if (channelList.getVisibility() == View.GONE)
						channelList.setVisibility(View.VISIBLE);
					else
						channelList.setVisibility(View.GONE);
				}
			});
		}

		return rowView;
	}
}
