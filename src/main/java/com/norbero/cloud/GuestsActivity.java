/*
 * Shows the guest list of one cloud device and lets the user invite a guest or edit a guest's
 * access to each channel. onCreate picks the device by index, builds the list and its empty view,
 * then calls loadCameraGuests, which fetches guests through the application's HTTPS client in a
 * background task and installs a new GuestListAdapter. Every network call shares the one wait
 * dialog: it is shown before the task starts and dismissed in onPostExecute. Channel access moves
 * as a string of '1'/'0' characters, read from the server and written back padded to 16
 * characters.
 */
package com.norbero.cloud;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norbero.adapters.ChannelGuestListAdapter;
import com.norbero.adapters.GuestListAdapter;
import com.norbero.cloudsdk.CloudDevice;
import com.norbero.cloudsdk.Nvr;
import com.norbero.net.WebCloudClient;
import com.norbero.utils.Utils;

public class GuestsActivity extends AppCompatActivity {

	/**
	 * Index into the application's device list, saved back as the last index so a later launch
	 * without the extra reopens the same device.
	 */
	private int devIndex;
	/**
	 * Kept so anonymous listeners and tasks can reach the activity, since `this` inside them is
	 * the inner object.
	 */
	private GuestsActivity activity;
	private Toolbar toolbar;
	private ListView listView;
	private ProgressDialog waitDialog;
	private AppCompatDialog  channelsDialog;
	private MyApplication myApp;
	private CloudDevice device;
	/**
	 * Array currently shown, replaced as a whole on each load or refresh.
	 */
	private Guest[] guests;
	private GuestListAdapter guestListAdapter;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guests);
		Utils.lockScreenRotation(this);
		myApp = (MyApplication)getApplication();
		activity = this;

		Intent intent = getIntent();
		// With no extra, the application's last index is used; a negative extra falls back to it
		// too.
		devIndex = intent.getIntExtra(MainActivity.EXTRA_CAM_INDEX,myApp.getLastIndex());
		if(devIndex < 0){
			devIndex = myApp.getLastIndex();
		}
		device = myApp.getDevice(devIndex);
		// An index with no device closes the activity, and the return stops the rest of setup from
		// using a null device.
		if(device == null){
			finish();
			return;
		}
		// Stored only after the index has resolved to a real device.
		myApp.setLastIndex(devIndex);
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();

		actionBar.setHomeButtonEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(false);
		// Only the final call counts, so the up arrow shows; pressing it finishes the activity in
		// onOptionsItemSelected.
		actionBar.setDisplayHomeAsUpEnabled(true);

		if (device instanceof Nvr) {
			actionBar.setSubtitle(device.getName() + " - "+ getString(R.string.nvr));
		} else {
			actionBar.setSubtitle(device.getName() + " - " + getString(R.string.camera));
		}

		listView = (ListView) findViewById(R.id.listViewGuests);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated against the list's parent for layout params but not attached, then added by
		// hand so setEmptyView can swap it in while the adapter is empty.
		View emptyView = inflater.inflate(R.layout.list_empty_element, (ViewGroup) listView.getParent(), false);
		TextView tv = (TextView) emptyView.findViewById(R.id.textViewEmptyList);
		tv.setText(getString(R.string.empty_user_list));
		((ViewGroup) listView.getParent()).addView(emptyView);
		listView.setEmptyView(emptyView);
		// Not cancelable, so the user cannot act while a request runs; each task's onPostExecute
		// dismisses it.
		waitDialog = new ProgressDialog(this);
		waitDialog.setCancelable(false);
		waitDialog.setMessage(getString(R.string.please_wait));
		loadCameraGuests();
	}

	/**
	 * Runs on create and after a successful invite, passing the device UID as params[0]. Any
	 * exception leaves the result null, which shows a connection-error toast and keeps the
	 * previous list.
	 */
	public void loadCameraGuests(){
		waitDialog.show();
		new AsyncTask<String,Integer,Guest[]>(){

			@Override
			protected Guest[] doInBackground(String... params) {
				Guest[] guests = null;
				try {
					WebCloudClient myClient = myApp.getHttpsClient();
					guests = myClient.cloudGetCamGuests(params[0]);
				} catch(Exception e){}
				return guests;
			}

			@Override
			protected void onPostExecute(Guest[] result) {
				waitDialog.dismiss();
				if(result != null){
					guests = result;
					guestListAdapter = new GuestListAdapter(activity,R.layout.guests_list_element,guests);
					listView.setAdapter(guestListAdapter);
				} else {
					Toast.makeText(myApp, getString(R.string.toast_connection_error), Toast.LENGTH_LONG).show();
				}
			}
		}.execute(device.getUID());
	}

	public CloudDevice getDevice(){
		return device;
	}

	/**
	 * The null checks cover calls made before onCreate has created the dialog.
	 */
	public void showDialog(){
		if(waitDialog != null){
			waitDialog.show();
		}
	}

	public void hideDialog(){
		if(waitDialog != null){
			waitDialog.dismiss();
		}
	}

	/**
	 * Builds a fresh adapter from the given array rather than updating the existing one.
	 */
	public void refreshGuestList(Guest[] guestList){
		guests = guestList;
		guestListAdapter = new GuestListAdapter(activity,R.layout.guests_list_element,guests);
		listView.setAdapter(guestListAdapter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_guests, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean b = true;
		int id = item.getItemId();

		if (id == android.R.id.home) {
			finish();
		
		} else if (id == R.id.action_invite_guest) {

			// A new invite dialog is built each time the menu item is chosen.
			final AppCompatDialog inviteDialog = new AppCompatDialog(activity);
			inviteDialog.setContentView(R.layout.invite_guest_dialog);
			inviteDialog.setTitle(getString(R.string.invite_guest));
			inviteDialog.setCancelable(true);
			final EditText friendToInvite = (EditText) inviteDialog.findViewById(R.id.friendToInvite);
			final Button cancel = (Button) inviteDialog.findViewById(R.id.buttonCancel);
			cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					inviteDialog.dismiss();
				}
			});
			final Button invite = (Button) inviteDialog.findViewById(R.id.buttonInvite);
			invite.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The request is sent only when Utils.checkEditText accepts the field.
					if(Utils.checkEditText(activity,friendToInvite)){
						final String friend = friendToInvite.getText().toString();
						waitDialog.show();
						new AsyncTask<Void,Integer,Integer>(){

							@Override
							protected Integer doInBackground(Void... params) {
								// Starts as CONNECTION_ERROR so a thrown exception is reported as
								// a connection error.
								Integer resultCode = WebCloudClient.CONNECTION_ERROR;
								try {
									WebCloudClient myClient = myApp.getHttpsClient();
									resultCode = myClient.cloudInviteFriend(friend,device.getUID());
								} catch(Exception e){}
								return resultCode;
							}

							@Override
							protected void onPostExecute(Integer result) {
								// -1 means an invalid username and -2 an already invited one; both
								// keep the dialog open so the name can be changed. 0 closes the
								// dialog and reloads the guest list. Other codes show nothing.
								switch(result){
									case WebCloudClient.CONNECTION_ERROR:
										Toast.makeText(myApp,activity.getString(R.string.toast_connection_error),Toast.LENGTH_LONG).show();
										break;
									case -1:
										Toast.makeText(activity,activity.getString(R.string.guest_username_invalid),Toast.LENGTH_LONG).show();
										break;
									case -2:
										Toast.makeText(myApp,activity.getString(R.string.guest_username_already_invited),Toast.LENGTH_LONG).show();
										break;
									case 0:
										Toast.makeText(activity,activity.getString(R.string.invite_guest_done),Toast.LENGTH_LONG).show();
										inviteDialog.dismiss();
										loadCameraGuests();
									default:
										break;
								}
								waitDialog.dismiss();
							}
						}.execute();

					}
				}
			});
			// extra bottom padding on old platform versions
			if(Build.VERSION.SDK_INT < 13){
				RelativeLayout layoutButton = (RelativeLayout) inviteDialog.findViewById(R.id.relativeRoot);
				layoutButton.setPadding(0,0,0,48);
			}
			inviteDialog.show();

		} else {
			b = super.onOptionsItemSelected(item);
		}
		return b;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event){
		boolean b = true;
		// The menu key toggles the toolbar's overflow menu; all other keys go to the default
		// handling.
		if(keyCode == KeyEvent.KEYCODE_MENU){
			if(toolbar.isOverflowMenuShowing()){
				toolbar.hideOverflowMenu();
			} else {
				toolbar.showOverflowMenu();
			}
		} else {
			b = super.onKeyUp(keyCode, event);
		}
		return b;
	}


	/**
	 * Fetches the guest's ACL for this device, then builds a dialog with one checkable entry per
	 * channel. A null ACL shows only a connection-error toast.
	 */
	public void showChannelsDialog(final Guest guest){
		waitDialog.show();

		new AsyncTask<String,Integer,String>(){

			@Override
			protected String doInBackground(String... params) {
				String acl = null;
				try {
					WebCloudClient myClient = myApp.getHttpsClient();
					String uid = params[0];
					String guestname = params[1];
					acl = myClient.cloudGetGuestAcl(uid,guestname);
				} catch(Exception e) {}
				return acl;
			}

			@Override
			protected void onPostExecute(String result) {
				waitDialog.dismiss();
				if(result != null){
					channelsDialog = new AppCompatDialog(activity);
					channelsDialog.setContentView(R.layout.channels_guest_dialog);
					channelsDialog.setTitle(getString(R.string.channels_guest));
					channelsDialog.setCancelable(true);

					Nvr nvr = (Nvr)device;

					ListView list = (ListView) channelsDialog.findViewById(R.id.listViewGuestChannels);
					LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View emptyView = inflater.inflate(R.layout.list_empty_element, (ViewGroup) list.getParent(), false);
					TextView tv = (TextView) emptyView.findViewById(R.id.textViewEmptyList);
					tv.setText(getString(R.string.empty_channel_list));
					((ViewGroup) list.getParent()).addView(emptyView);
					list.setEmptyView(emptyView);

					// Stays null when the channel count is zero or less, so the list shows its
					// empty view and Apply only closes the dialog.
					ChannelGuestListAdapter cladapter = null;

					int channels = nvr.getChannels();

					if(channels > 0){
						// one '1'/'0' character per channel in the ACL string
						Boolean[] channelPermissions = new Boolean[channels];
						java.util.Arrays.fill(channelPermissions, Boolean.FALSE);
						for(int i = 0;i< channels;++i){
							try {
								// Each channel reads one character of the ACL, and only '1' grants
								// access. If the string is shorter than the channel count, an
								// error toast shows and the loop stops. The entries after that
								// stay without access.
								channelPermissions[i] = (result.charAt(i) == '1');
							} catch(IndexOutOfBoundsException e){
								Toast.makeText(myApp, getString(R.string.toast_connection_error), Toast.LENGTH_LONG).show();
								break;
							}
						}
						cladapter = new ChannelGuestListAdapter(activity,R.layout.channels_guest_dialog,channelPermissions,guest);
						list.setAdapter(cladapter);
					}

					final Button cancel = (Button) channelsDialog.findViewById(R.id.buttonCancel);
					cancel.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							channelsDialog.dismiss();
						}
					});
					// Final copy so the Apply listener can capture the adapter, because cladapter
					// is assigned more than once.
					final ChannelGuestListAdapter cladapter2 = cladapter;
					final Button apply = (Button) channelsDialog.findViewById(R.id.buttonApply);
					apply.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							if(cladapter2 != null){
								Boolean[] perms = cladapter2.getNewPermissions();
								String permString = "";
								// Builds one character per permission, for example [true, false,
								// true, false] gives "1010", which the loop below pads to
								// "1010000000000000". A string longer than 16 is left as is.
								for(int k=0;k<perms.length;++k) permString += ((perms[k].booleanValue())?"1":"0");
								// pad the ACL string to 16 channels
								while(permString.length() < 16) permString +="0";
								waitDialog.show();
								new AsyncTask<String,Integer,Integer>(){
									@Override
									protected Integer doInBackground(String... params){
										Integer resultCode = WebCloudClient.CONNECTION_ERROR;
										try {
											WebCloudClient myClient = myApp.getHttpsClient();
											// params[0] is the permission string passed to
											// execute.
											resultCode = myClient.cloudSetGuestAcl(device.getUID(),guest.username,params[0]);
										} catch(Exception e){}
										return resultCode;
									}
							
									@Override
									protected void onPostExecute(Integer result){
										// -1 reports that nothing changed, while CONNECTION_ERROR
										// and -2 both report a connection error; other codes show
										// nothing.
										switch(result){
											case -1:
												Toast.makeText(activity,activity.getString(R.string.no_changes_detected),Toast.LENGTH_LONG).show();
												break;
											case WebCloudClient.CONNECTION_ERROR:
											case -2:
												Toast.makeText(myApp,activity.getString(R.string.toast_connection_error),Toast.LENGTH_LONG).show();
												break;
											default:
												break;
										}
										waitDialog.dismiss();
									}
								}.execute(permString);
							}
							// The channels dialog closes as soon as Apply is pressed, whether or
							// not a request was started and before its result arrives.
							channelsDialog.dismiss();
						}
					});

					// Copies the dialog's current window attributes, then widens it to the full
					// width while keeping its height fitted to its content.
					WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
					lp.copyFrom(channelsDialog.getWindow().getAttributes());
					lp.width = WindowManager.LayoutParams.MATCH_PARENT;
					lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
					channelsDialog.getWindow().setAttributes(lp);

					// Same bottom padding as the invite dialog on old platform versions, applied
					// here to the button row layout.
					if(Build.VERSION.SDK_INT < 13){
						RelativeLayout layoutButton = (RelativeLayout) channelsDialog.findViewById(R.id.relativeLayoutButtons);
						layoutButton.setPadding(0,0,0,48);
					}
					channelsDialog.show();

				} else {
					Toast.makeText(myApp, getString(R.string.toast_connection_error), Toast.LENGTH_LONG).show();
				}
			}
		}.execute(device.getUID(),guest.username);

	}

}
