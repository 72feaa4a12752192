/*
 * Shows the devices known to the application as a list from which the user picks one device and
 * channel for a mosaic cell, and returns that choice to the activity that started it. The starting
 * intent carries arrays of the uids and channels already in use, and onResume hands them to the
 * list adapter together with the current device list. A pick arrives through selectedItem, which
 * sets an OK result carrying the uid and channel and closes the screen. The Up button closes it
 * without setting a result.
 */
package com.norbero.nvr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.norbero.adapters.MosaicSelectionListAdapter;
import com.norbero.cloud.MyApplication;
import com.norbero.cloud.R;
import com.norbero.cloudsdk.CloudDevice;
import com.norbero.utils.Utils;

import java.util.List;

public class MosaicSelectionActivity extends AppCompatActivity {
	private ActionBar actionBar;
	private MyApplication myApp;
	private ListView listView;
	private MosaicSelectionListAdapter adapter;
	// uid channel already selected
	private String[] alreadySelectedUIDs;
	/**
	 * Both arrays are read from the starting intent in onCreate; each is null if the caller left
	 * that extra out.
	 */
	private int[] alreadySelectedChannels;
	@Override	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mosaic_selection);
		Utils.lockScreenRotation(this);
		myApp = (MyApplication) getApplication();

		Intent intent = getIntent();
		alreadySelectedUIDs = intent.getStringArrayExtra(NvrPlayerActivity.EXTRA_UID_ALREADY_USED);
		alreadySelectedChannels = intent.getIntArrayExtra(NvrPlayerActivity.EXTRA_CHANNEL_ALREADY_USED);

		// toolbar
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		// Get a support ActionBar corresponding to this toolbar
		actionBar = getSupportActionBar();
		// Enable the Up button
		actionBar.setHomeButtonEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		listView = (ListView) findViewById(R.id.listViewDevices);
        // empty view
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The parent is passed only so the inflated view gets fitting layout params. The view is
        // attached by hand just below, because setEmptyView only toggles the visibility of a view
        // that is already in the hierarchy.
        View emptyView = inflater.inflate(R.layout.list_empty_element, (ViewGroup) listView.getParent(), false);// third arg must be false!
        TextView tv = (TextView) emptyView.findViewById(R.id.textViewEmptyList);
		tv.setText(getString(R.string.empty_mosaic_selection_list));
		((ViewGroup) listView.getParent()).addView(emptyView);
		listView.setEmptyView(emptyView);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		List<CloudDevice> devices = myApp.getDevices();
		// The adapter is rebuilt on every resume, so the list follows the application's current
		// device list.
		adapter = new MosaicSelectionListAdapter(this, R.layout.list_mosaic_selection_element, devices, alreadySelectedUIDs, alreadySelectedChannels);
		listView.setAdapter(adapter);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {  
		switch(item.getItemId()) {
		case android.R.id.home:
			// No result is set here, so the caller receives the default canceled result.
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}   
	}
	
	/**
	 * Ends the selection; the caller reads the pick from extras keyed by the NvrPlayerActivity
	 * constants.
	 */
	public void selectedItem(String devUid, int devChannel) {
		Intent returnIntent = new Intent();
		returnIntent.putExtra(NvrPlayerActivity.EXTRA_UID_SELECTED, devUid);
		returnIntent.putExtra(NvrPlayerActivity.EXTRA_CHANNEL_SELECTED, devChannel);
		setResult(Activity.RESULT_OK, returnIntent);
		finish();
	}
}
