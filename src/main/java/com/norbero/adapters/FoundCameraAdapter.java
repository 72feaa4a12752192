/*
 * Lists cameras found while adding a device, with one inflated row per FoundCamera. Each row shows
 * the camera's name and UID, or only its UID. It shows one of two buttons, depending on whether
 * the camera is already on the web database. A tap on that button passes the row's camera to the
 * activity's clickAddCam or clickModifyCam.
 */
package com.norbero.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.norbero.cloud.AddDeviceFoundActivity;
import com.norbero.cloud.FoundCamera;
import com.norbero.cloud.R;

public class FoundCameraAdapter extends ArrayAdapter<FoundCamera> {
	private AddDeviceFoundActivity activity;

	public FoundCameraAdapter(Context context, int resource, FoundCamera[] objects) {
		super(context, resource, objects);

		// The cast requires the context to be an AddDeviceFoundActivity; any other context makes
		// construction throw ClassCastException.
		activity = (AddDeviceFoundActivity)context;
	}

	@Override
	public boolean isEnabled(int position) {
		return false;
	}

	/**
	 * A fresh row is inflated on every call and convertView is ignored, which is the case the lint
	 * suppression covers.
	 */
	@SuppressLint("ViewHolder")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.found_camera_element, parent, false);
		TextView firstLine = (TextView)rowView.findViewById(R.id.foundFirstLine);
		TextView secondLine = (TextView)rowView.findViewById(R.id.foundSecondLine);
		ImageButton addDeviceButton = (ImageButton)rowView.findViewById(R.id.imageButtonFoundAddCam);
		Button modifyCamButton = (Button)rowView.findViewById(R.id.buttonFoundModifyCam);

		final FoundCamera foundCamera = getItem(position);
		// The name is used only when the camera is on the web database and has a non-null,
		// non-empty name. For example, a camera that isn't on the web database shows only its UID,
		// even if it has a name, and the second line is left unset.
		if (foundCamera.isOnWebDb() && foundCamera.getName() != null && !foundCamera.getName().equals("")) {
			firstLine.setText(foundCamera.getName());
			secondLine.setText(foundCamera.getUID());
		} else {
			firstLine.setText(foundCamera.getUID());
		}
		// On the web database only the modify button stays visible; otherwise only the add button
		// stays visible.
		if (foundCamera.isOnWebDb())
			addDeviceButton.setVisibility(View.INVISIBLE);
		else
			modifyCamButton.setVisibility(View.INVISIBLE);

		addDeviceButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.clickAddCam(foundCamera);
			}
		});
		modifyCamButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.clickModifyCam(foundCamera);
			}
		});

		return rowView;
	}
}
