/*
 * Builds the rows of a device list: each CloudDevice either becomes a full camera or NVR row or,
 * if it fails the adapter's filter, a placeholder row. getView picks the row kind and fills the
 * name, position, connection icon and the guests and settings buttons. For a device that is not
 * READY it adds a coloured overlay whose text and click action depend on the app flavour and the
 * device state. It then passes the row to getNvrView or getCameraView for the type-specific
 * widgets. Alarm state comes from both the device and the local DB, and removeAlarm clears both
 * when the device's play or settings screen opens. Delete and invite-accept actions run the web
 * client on AsyncTasks and then update the application, this adapter and the DB.
 */
package com.norbero.adapters;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.norbero.cloud.AddDeviceActivity;
import com.norbero.cloud.ChangePinActivity;
import com.norbero.cloud.GuestsActivity;
import com.norbero.cloud.MainActivity;
import com.norbero.cloud.MyApplication;
import com.norbero.cloud.R;
import com.norbero.cloud.RecordingsActivity;
import com.norbero.cloud.SimplifiedSettingsActivity;
import com.norbero.cloud.VideoActivity;
import com.norbero.cloudsdk.CloudDevice;
import com.norbero.cloudsdk.Device;
import com.norbero.cloudsdk.Nvr;
import com.norbero.net.WebCloudClient;
import com.norbero.nvr.NvrChannelsActivity;
import com.norbero.utils.DB;

import java.util.List;

/**
 * Rows are drawn from the list passed to the constructor, and the list position is also the index
 * put into every launched Intent as EXTRA_CAM_INDEX.
 */
public class DeviceListAdapter extends ArrayAdapter<CloudDevice> {
	
	/**
	 * onlyFriends selects devices not owned by the user (otherwise owned ones), and nvr selects
	 * devices whose type string is "nvr" (otherwise every other type).
	 */
	private boolean onlyFriends, nvr, isEmpty;
	private MyApplication myApp;
	private MainActivity activity;
	/**
	 * The delete and invite flows share this field, and each task dismisses whatever dialog the
	 * field holds when the task finishes.
	 */
	private ProgressDialog waitDialog;
	/**
	 * Holds this adapter so the anonymous task classes can call remove on it, because inside those
	 * classes plain `this` means the task or listener.
	 */
	private DeviceListAdapter adapter;

	public DeviceListAdapter(Context context, int textViewResourceId,List<CloudDevice> objects, boolean onlyFriends, boolean nvr) {
		super(context, textViewResourceId, objects);
		// The context must be a MainActivity; any other Context makes this cast throw
		// ClassCastException when the adapter is built.
		activity = (MainActivity)context;
		myApp = (MyApplication) activity.getApplication();
		this.onlyFriends = onlyFriends;
		this.nvr = nvr;
		// Starts true, again at every change of the list, and is set false once a real row is
		// rendered. The last position shows the "empty list" message only if no real row was
		// rendered before it, so the result depends on the order in which rows are built.
		isEmpty = true;
		adapter = this;
	}

	@Override
	public void notifyDataSetChanged() {
		// Reset before the superclass triggers a redraw, so the rows built by that redraw decide
		// again whether the list is empty.
		isEmpty = true;
		super.notifyDataSetChanged();
	}

	@Override
	public boolean isEnabled(int position) {
		// No row is selectable as a list item; all interaction goes through the buttons and
		// overlays inside each row.
		return false;
	}
	
	/**
	 * Clears the alarm in both places that getCameraView checks: the device object and the alarm
	 * counters stored in the DB under the device UID.
	 */
	private void removeAlarm(CloudDevice device) {
		// Gestione allarme
		device.removeAlarm();
		DB db = (new DB(myApp)).open();
		db.resetAlarms(device.getUID());
		db.close();
	}
	
	
	/**
	 * Fills the camera-only widgets of the row that getView has already inflated and filled;
	 * convertView here is that fresh row, not a recycled view.
	 */
	public View getCameraView(final int position, View convertView, ViewGroup parent, final CloudDevice device) {
		// Recuper info allarme dal db
		boolean dbInAlarm = false;
		// Any failure while reading the DB is swallowed and leaves dbInAlarm false, so a DB error
		// only hides the alarm icons.
		try {
			DB db = (new DB(myApp)).open();
			Cursor c = db.select(device.getUID());
			if (c!=null) {
				if (c.moveToNext()) {
					// The device counts as in alarm when either counter, read with argument 1 or
					// with argument 8, is above zero.
					dbInAlarm = (DB.getAlarms(c, 1) > 0 || DB.getAlarms(c, 8) > 0);
				}
				c.close();
			}
			db.close();
		}
		catch (Exception ex) { }
		// A final copy lets the click listeners capture the value; it stays fixed at the moment
		// the row was built.
		final boolean isDbInAlarm = dbInAlarm;
		
		// Extract widgets from view
		final ImageButton recordings = (ImageButton) convertView.findViewById(R.id.button_recordings);
		final ImageButton play = (ImageButton) convertView.findViewById(R.id.cameraPlay);
		final ImageView thumbnail = (ImageView) convertView.findViewById(R.id.cameraThumbnail);
		final ImageView recStatus = (ImageView) convertView.findViewById(R.id.cameraRecordingStatus);
		
		// Settings listeners
        recordings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The Lite flavour shows a purchase prompt instead of opening the recordings
				// screen.
				if (myApp.getFlavour() == MyApplication.AppFlavour.NORBERO_CLOUD_LITE)
					MyApplication.showAlertBuyFull(activity);
				else {
					Intent intent = new Intent(getContext(), RecordingsActivity.class);
					intent.putExtra(MainActivity.EXTRA_CAM_INDEX, position);
					// The alarm is tested before removeAlarm clears it, so the recordings screen
					// is told to search events only if an alarm existed when the row was drawn or
					// when the button was tapped.
					if (device.isInAlarm() || isDbInAlarm)
						intent.putExtra(RecordingsActivity.EXTRA_SEARCH_EVENTS_NOW, true);
					removeAlarm(device);
    				getContext().startActivity(intent);
				}
			}
        });
        
        play.setOnClickListener(new View.OnClickListener() {
			@Override
			public synchronized void onClick(View view) {
				removeAlarm(device);
				Intent intent = new Intent(getContext(), VideoActivity.class);
    			intent.putExtra(MainActivity.EXTRA_CAM_INDEX, position);
    			getContext().startActivity(intent);
			}
        });

		// Imposto la registrazione in corso
		if (device.isInAlarm() || isDbInAlarm) {
			recStatus.setImageResource(R.drawable.ic_alarm);
			recordings.setImageResource(R.drawable.ic_recordings_red);
		}
		else {
			if (device.getSettings() != null) {
				// Only recType values 0 to 5 set an icon; any other value, or missing settings,
				// leaves recStatus as the layout defines it.
				switch (device.getSettings().recType) {
				case 0:
					recStatus.setImageResource(R.drawable.eye);
					break;
				case 1:
					recStatus.setImageResource(R.drawable.rec);
					break;
				case 2:
					recStatus.setImageResource(R.drawable.motion);
					break;	
				case 3:
					recStatus.setImageResource(R.drawable.alarm);
					break;
				case 4:
					recStatus.setImageResource(R.drawable.pir);
					break;
				case 5:
					recStatus.setImageResource(R.drawable.audio_detection);
					break;
				}
			}
		}
		
		// Imposto la thumbnail
		Bitmap thumb = BitmapFactory.decodeFile(getContext().getExternalCacheDir().getAbsolutePath()+"/"+device.getUID()+".jpg");
		if(thumb != null)
			thumbnail.setImageBitmap(thumb);
		
		return convertView;
	}
	
	
	/**
	 * Fills the NVR-only widgets: the channel count is shown only when above zero, and play opens
	 * the channel list instead of a video.
	 */
	public View getNvrView(final int position, View convertView, ViewGroup parent, final CloudDevice device) {
		
		// Imposto il numero di canali
		final int channels = device.getChannels();
		if (channels > 0) {
			TextView nvrChannels = (TextView) convertView.findViewById(R.id.nvrChannels);
			nvrChannels.setText(""+channels);
			nvrChannels.setVisibility(View.VISIBLE);
		}
		
		// Aggiungo il listener per aprire la lista dei canali
		ImageButton play = (ImageButton) convertView.findViewById(R.id.cameraPlay);
		play.setOnClickListener(new View.OnClickListener() {
			@Override
			public synchronized void onClick(View view) {
				removeAlarm(device);
				Intent intent = new Intent(getContext(), NvrChannelsActivity.class);
    			intent.putExtra(MainActivity.EXTRA_CAM_INDEX, position);
    			Context ctx = getContext();
    			// Started for a result with request code 1 so MainActivity receives a callback
    			// when the channel list closes.
    			if (ctx instanceof MainActivity)
    				((MainActivity)ctx).startActivityForResult(intent, 1);
    			else
    				getContext().startActivity(intent);
			}
        });
		
		return convertView;
	}
	
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = null;
        
        // Dispositivo corrente
        CloudDevice dev = null;
        // If the list shrank since the count was read, the redraw is requested and device stays
        // null, which gives a placeholder row below.
        try {
        	dev = getItem(position);
        }
        catch (IndexOutOfBoundsException ex) {
        	notifyDataSetChanged();
		}
        // A row is a placeholder when the device is null or fails the owner or type filter. One
        // exception applies: in the owned list, an UNAUTHORIZED device that is on LAN and not on
        // the web DB is always shown. Example: onlyFriends=false, nvr=false, and a device not
        // owned, UNAUTHORIZED, LAN-only. The filter part is true, but the exception makes the
        // whole condition false, so the row is built. A null device is checked first, so the other
        // tests never run on null.
        final CloudDevice device = dev;
		
        // Fake item
        if (device == null || 
        		((onlyFriends && device.isMine()) || 
        		(!onlyFriends && !device.isMine()) ||
        		(nvr && !device.getDeviceType().equals("nvr")) ||
        		(!nvr && device.getDeviceType().equals("nvr"))) &&
        		!(!onlyFriends && device.getState() == Device.State.UNAUTHORIZED && device.isLan() && !device.isOnWebDb())
        	) 
        {
        	
        	// Check if empty
        	if (position==getCount()-1 && isEmpty)
            	rowView = inflater.inflate(R.layout.list_empty_element, parent, false);
        	else
        		rowView = inflater.inflate(R.layout.null_element, parent, false);
        	
        	// Check for nvr empty
        	if (position==getCount()-1 && isEmpty && nvr)
        		((TextView)rowView.findViewById(R.id.textViewEmptyList)).setText(R.string.empty_nvr_list);
        	
        	// For the NVR list, the empty-list row's text is replaced with the NVR-specific
        	// message above.
        	return rowView;
        }
        
        // Ho almeno una telecamera
        isEmpty = false;
        
        // Inflate new view
        if (device instanceof Nvr)
        	rowView = inflater.inflate(R.layout.list_nvr_element, parent, false);
        else
        	rowView = inflater.inflate(R.layout.list_camera_element, parent, false);
        
		// Imposto le informazioni nel widget
		TextView positionText = (TextView)rowView.findViewById(R.id.secondLine);
        // The layouts for camera and NVR rows both provide firstLine and secondLine, which hold
        // the name and the position.
        TextView nameText = (TextView)rowView.findViewById(R.id.firstLine);
        nameText.setText(device.getName());
        positionText.setText(device.getPosition());
	
        // Imposto connessione remota o LAN
    	final ImageButton connection = (ImageButton)rowView.findViewById(R.id.connectionType);
    	// LAN plus web DB shows the combined icon. LAN only shows the LAN icon, which becomes an
    	// add-to-account button unless the app is offline. A non-LAN device keeps the layout's
    	// icon.
    	if (device.isLan()) {
        	if (device.isOnWebDb())
        		connection.setImageResource(R.drawable.connection_lan_world);
        	else {
        		connection.setImageResource(R.drawable.connection_lan);
        		
        		// Aggiungo il listener per aggiungere in lista
        		if (!myApp.isOffline()) {
	    			connection.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// The UID and the device's current password are passed so
							// AddDeviceActivity can register the LAN-discovered device on the
							// account.
							Intent intent = new Intent(getContext(), AddDeviceActivity.class);
				    		intent.putExtra(AddDeviceActivity.EXTRA_INSERT_CAM_UID, device.getUID());
				    		intent.putExtra(AddDeviceActivity.EXTRA_INSERT_CAM_PSW, device.getPassword());
				    		getContext().startActivity(intent);
						}
		        	});
	    			connection.setClickable(true);
        		}
        	}
        }
        // The tint is applied whichever icon was set above, including the layout default.
        connection.setColorFilter(getContext().getResources().getColor(R.color.primaryColor), PorterDuff.Mode.MULTIPLY);
    	
    	// Settings listeners
        final ImageButton guests = (ImageButton)rowView.findViewById(R.id.button_guests);
        // Guest management is offered only for owned devices registered on the web DB. Otherwise
        // the button gets no listener, is made non-clickable and its background is faded to alpha
        // 60 of 255.
        if (device.isMine() && device.isOnWebDb()) { 
        	guests.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(getContext(), GuestsActivity.class);
					intent.putExtra(MainActivity.EXTRA_CAM_INDEX, position);
					getContext().startActivity(intent);
				}
        	});
        }
        else {
        	guests.setClickable(false);
	    	guests.getBackground().setAlpha(60);
        }
        
        final ImageButton settings = (ImageButton) rowView.findViewById(R.id.button_settings);
		// Opening settings also clears the alarm, like the play button.
		settings.setOnClickListener(new View.OnClickListener() {
			@Override
			public synchronized void onClick(View view) {
				removeAlarm(device);
				Intent intent = new Intent(getContext(), SimplifiedSettingsActivity.class);
    			intent.putExtra(MainActivity.EXTRA_CAM_INDEX, position);
    			getContext().startActivity(intent);
			}
        });
		
		// Imposto lo stato della telecamera
		if (device.getState() != Device.State.READY) {
			// Recupero i widget dell'overlay
			final ImageButton recordings = (ImageButton) rowView.findViewById(R.id.button_recordings);
			// Only non-READY devices reach this block; READY rows skip the overlay and go straight
			// to the type-specific view.
			final ImageButton play = (ImageButton) rowView.findViewById(R.id.cameraPlay);
			final ImageView recStatus = (ImageView) rowView.findViewById(R.id.cameraRecordingStatus);
			final ImageButton overlayX = (ImageButton) rowView.findViewById(R.id.overlayX);
			final ImageButton overlayI = (ImageButton) rowView.findViewById(R.id.overlayI);
			final Button overlay = (Button) rowView.findViewById(R.id.overlay);
			final Button overlayText = (Button) rowView.findViewById(R.id.overlayText);
			overlay.setVisibility(View.VISIBLE);
			
			// Z-order buttons (over 21)
			if (Build.VERSION.SDK_INT >= 21) {
				overlayI.setZ(99);
				overlayX.setZ(100);
			}
			
			// Dialog to delete camera
			final View.OnClickListener deleteClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
	    			// The delete confirmation; OK starts the delete task, and Cancel only closes
	    			// the dialog.
	    			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
	        		    @Override
	        		    public void onClick(DialogInterface dialog, int which) {

	        		    	// One time
	        		    	dialog.dismiss();
	        				
	        		        switch (which){
	        		        case DialogInterface.BUTTON_POSITIVE:
	        		        	
	        		        	// AsyncTask to delete
	        		        	waitDialog = new ProgressDialog(getContext());
	        					// Cancelling the wait dialog only hides it; the task keeps running
	        					// and still applies its result.
	        					waitDialog.setCancelable(true);
	        					waitDialog.setMessage(myApp.getString(R.string.please_wait));
	        					waitDialog.show();
	        					AsyncTask<Void, Integer, Integer> deleteTask = new AsyncTask<Void, Integer, Integer>() {
	        						@Override
	        						protected Integer doInBackground(Void... uselessParams) {
	        							int ret = 0;
	        							// A device not on the web DB skips the server call and ret
	        							// stays 0, so only the local removal below runs.
	        							if (device.isOnWebDb()) {
		        							try {
		        								WebCloudClient myClient = myApp.getHttpsClient();
		        								ret = myClient.cloudRemoveCamera(device.getUID());
		        							}
		        							catch (Exception e) {
		        								ret = WebCloudClient.CONNECTION_ERROR;
		        							}
	        							}
	        							return ret;
	        						}
	        						@Override
	        						protected void onPostExecute(Integer ret) {
	        							if (waitDialog != null)
	        								waitDialog.dismiss();
	        							// 0 stops the device and removes it from the app, this
	        							// adapter and the DB. -1 shows a generic error but still
	        							// reaches commit. -2 and CONNECTION_ERROR show a
	        							// connection error and return before commit. Any other
	        							// code reaches commit with nothing else done.
	        							switch (ret) {
	        							case 0:
	        								device.stop();
	        								myApp.removeDevice(device);
	        								// ArrayAdapter.remove notifies the list by default,
	        								// which runs the override above and resets isEmpty
	        								// before the rows are rebuilt.
	        								adapter.remove(device);
	        								DB db = (new DB(myApp)).open();
	        								db.deleteDevice(device.getUID());
	        								db.close();
	        								break; // OK
	        							case -1:
	        								Toast.makeText(myApp, myApp.getString(R.string.toast_server_generic_error), Toast.LENGTH_LONG).show();
	        								break;
	        							case -2:
	        							case WebCloudClient.CONNECTION_ERROR:
	        								Toast.makeText(myApp, myApp.getString(R.string.toast_connection_error), Toast.LENGTH_LONG).show();
	        								return;
	        							}
	        							myApp.commit();
	        						}    						    
	        			        };
	        			        deleteTask.execute();
	        		            break;
	        		        case DialogInterface.BUTTON_NEGATIVE:
	        		        	break;
	        		        }
	        		     }
	        		};
	        		// Show alert
	        		AlertDialog deleteDialog = new AlertDialog.Builder(getContext()).create();
				    deleteDialog.setCancelable(true);
				    // The message follows the adapter's nvr flag, not the type of the device being
				    // deleted.
				    if (nvr)
				    	deleteDialog.setMessage(myApp.getString(R.string.confirm_delete_nvr));
				    else
				    	deleteDialog.setMessage(myApp.getString(R.string.confirm_delete_cam));
				    deleteDialog.setButton(DialogInterface.BUTTON_POSITIVE, myApp.getString(R.string.dialog_OK), dialogClickListener);
				    deleteDialog.setButton(DialogInterface.BUTTON_NEGATIVE, myApp.getString(R.string.dialog_cancel), dialogClickListener);
				    deleteDialog.show();
				}
			};
			
			// In the Lite flavour, a device not allowed in Lite gets a greyed overlay offering the
			// full app plus the X delete button, and the per-state switch below is skipped.
			if (myApp.getFlavour() == MyApplication.AppFlavour.NORBERO_CLOUD_LITE && !device.isInAppLite()) {
				// X button to delete
				overlayX.setVisibility(View.VISIBLE);
				overlayX.setOnClickListener(deleteClickListener);
				overlay.setBackgroundColor(Color.parseColor("#AAAAB5AA"));
				overlay.setText(getContext().getString(R.string.camera_only_full));
				overlay.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
		        		    @Override
		        		    public void onClick(DialogInterface dialog, int which) {
		        		    	
		        		    	// One time
		        		    	dialog.dismiss();
		        		    	
		        		        switch (which){
		        		        case DialogInterface.BUTTON_POSITIVE:
		        		        	// Yes opens the store page of the full app through an
		        		        	// ACTION_VIEW intent.
		        		        	Uri marketUri = Uri.parse("market://details?id=com.norbero.cloud_full");
		        		        	Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
		        		    		getContext().startActivity(marketIntent);
		        		            break;
		        		        case DialogInterface.BUTTON_NEGATIVE:
		        		        	break;
		        		        }
		        		     }
		        		};
		        		AlertDialog buyFull = new AlertDialog.Builder(activity).create();
		        		buyFull.setMessage(getContext().getString(R.string.camera_number_limited));
		        		buyFull.setButton(DialogInterface.BUTTON_POSITIVE, getContext().getString(R.string.dialog_yes), listener);
		        		buyFull.setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(R.string.dialog_no), listener);
		        		buyFull.show();
					}
				});
			}
			else if (myApp.getFlavour() == MyApplication.AppFlavour.BITRONVIDEO_CLOUD && !device.isInAppLite()) {
				// X button to delete
				overlayX.setVisibility(View.VISIBLE);
				// Same X-plus-grey overlay as the Lite case but with an over-limit message and no
				// click action; here too the state switch is skipped.
				overlayX.setOnClickListener(deleteClickListener);
				overlay.setBackgroundColor(Color.parseColor("#AAAAB5AA"));
				overlay.setText(getContext().getString(R.string.over_max_device_number));
			}
			else {
				
				switch (device.getState()) {
				
				case WRONG_PASSWORD:
						
					// Imposto il messaggio di errore password errata
					overlay.setBackgroundColor(Color.parseColor("#66ffff00"));
					overlay.setText(getContext().getString(R.string.camera_wrong_password));
					// Only the owner gets a tap action that opens the password entry screen; a
					// shared device offers just the X button.
					if (device.isMine()) {
						overlay.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (device.isMine()) {
									Intent intent = new Intent(getContext(), ChangePinActivity.class);
									intent.putExtra(MainActivity.EXTRA_CAM_INDEX, position);
									// The flag asks ChangePinActivity to insert the current
									// password rather than change it.
									intent.putExtra(ChangePinActivity.EXTRA_NOT_CHANGE_BUT_INSERT, true);
									getContext().startActivity(intent);
								}
							}
						});
					}
					
				    // X button to delete
				    overlayX.setVisibility(View.VISIBLE);
				    overlayX.setOnClickListener(deleteClickListener);
						
					// Disabilito i pulsanti
					if (recStatus != null)
						recStatus.setVisibility(View.INVISIBLE);
					if (recordings != null)
						recordings.setEnabled(false);
					// Settings and play are disabled so a device with a wrong password cannot be
					// opened; delete stays possible through X.
					settings.setEnabled(false);
					play.setEnabled(false);
					break;
					
				case WRONG_PORT:
					
					// Imposto il messaggio di errore port errata
					overlay.setBackgroundColor(Color.parseColor("#66ffff00"));
					overlay.setText(getContext().getString(R.string.device_wrong_port));
					if (device.isMine()) {
						overlay.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (device.isMine()) {
									// Lancio la schermata di reset porta
									Intent intent = new Intent(getContext(), ChangePinActivity.class);
									intent.putExtra(MainActivity.EXTRA_CAM_INDEX, position);
									// EXTRA_SET_PORT opens the same screen in port-entry mode.
									intent.putExtra(ChangePinActivity.EXTRA_SET_PORT, true);
									getContext().startActivity(intent);
								}
							}
						});
					}
						
				    // X button to delete
				    overlayX.setVisibility(View.VISIBLE);
				    overlayX.setOnClickListener(deleteClickListener);
						
					// Disabilito i pulsanti
					if (recStatus != null)
						recStatus.setVisibility(View.INVISIBLE);
					if (recordings != null)
						recordings.setEnabled(false);
					settings.setEnabled(false);
					play.setEnabled(false);
					break;
					

				case UNAUTHORIZED:
					// Non autorizzato
					// Disabilito settings e recordings
					if (recordings != null)
						recordings.setEnabled(false);
					// For every UNAUTHORIZED case the three action buttons stay disabled,
					// including the invited and LAN-retry branches below.
					settings.setEnabled(false);
					play.setEnabled(false);
					
				    // Se sono su lan e non sul web-db provo la password che c'è sul db
					if (device.isLan() && !device.isOnWebDb()) {
						
						// Ho una password LAN?
						DB db = (new DB(getContext())).open();
						// A LAN-only device may have a password stored locally from earlier; a
						// null or empty result counts as no password.
						String passInDb = db.getPasswordLan(device.getUID());
						db.close();
						
						// Connettiti
						if (passInDb != null && !passInDb.equals("")) { 
							// The stored password is applied and the device reloads; break then
							// skips the missing-password overlay and the X button for this render.
							device.setPassword(passInDb);
							device.reload();
							break;
						}
		
				    	// Missing password
				    	overlay.setBackgroundColor(Color.parseColor("#663366ff"));
				    	overlay.setText(getContext().getString(R.string.camera_missing_password));
				    	overlay.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Lancio la schermata di inserimento password e porta
								Intent intent = new Intent(getContext(), ChangePinActivity.class);
								intent.putExtra(MainActivity.EXTRA_CAM_INDEX, position);
								intent.putExtra(ChangePinActivity.EXTRA_NOT_CHANGE_BUT_INSERT, true);
								intent.putExtra(ChangePinActivity.EXTRA_SET_PORT, true);
								getContext().startActivity(intent);
							}
						});
						// Returning here skips getCameraView and getNvrView, so this row gets no
						// play or recordings listener and no thumbnail; the overlay tap leads to
						// entering both the password and the port.
						return rowView;
				    	
					}
					
					// Imposto il messaggio di invito
					if (device.isInvited()) {
						// An invited device offers accepting the invitation through a yes/no
						// dialog, and the X button still removes it.
						overlay.setBackgroundColor(Color.parseColor("#663366ff"));
				    	overlay.setText(getContext().getString(R.string.invited));
				    	DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
		        		    @Override
		        		    public void onClick(DialogInterface dialog, int which) {
		        		    	dialog.dismiss();
		        		        switch (which){
		        		        case DialogInterface.BUTTON_POSITIVE:
		        		        	
		        		        	// AsyncTask to invite
		        		        	waitDialog = new ProgressDialog(getContext());
		            				waitDialog.setCancelable(true);
		            				waitDialog.setMessage(myApp.getString(R.string.please_wait));
		            				waitDialog.show();
		            				AsyncTask<Void, Integer, Integer> inviteTask = new AsyncTask<Void, Integer, Integer>() {
		            					@Override
		            					protected Integer doInBackground(Void... uselessParams) {
		            						int ret = 0;
		            						try {
		            							WebCloudClient myClient = myApp.getHttpsClient();
		            							ret = myClient.cloudAcceptInvite(device.getUID());
		            						}
		            						catch (Exception e) {
		            							ret = WebCloudClient.CONNECTION_ERROR;
		            						}
		            						return ret;
		            					}
		            					@Override
		            					protected void onPostExecute(Integer ret) {
		            						// Only 0 restarts MainActivity so the accepted device
		            						// reloads; -1 and CONNECTION_ERROR show toasts, other
		            						// codes do nothing, and the wait dialog is dismissed
		            						// in every case.
		            						switch (ret) {
		            						case 0:
		            							// Invito accettato, ricarico la main activity
		            							if (activity != null)
		            								activity.restart(false);
		            							break; // OK
		            						case -1:
		            							Toast.makeText(myApp, myApp.getString(R.string.toast_server_generic_error), Toast.LENGTH_LONG).show();
		            							break;
		            						case WebCloudClient.CONNECTION_ERROR:
		            							Toast.makeText(myApp, myApp.getString(R.string.toast_connection_error), Toast.LENGTH_LONG).show();
		            							break;
		            						}
		            						if (waitDialog != null)
		            							waitDialog.dismiss();
		            					}    						    
		            			    };
		            			    inviteTask.execute();
		        		        	
		        		        	break;
		        		        case DialogInterface.BUTTON_NEGATIVE:
		        		        	break;
		        		        }
		        		     }
		        		};
				    	overlay.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
				    			// Show alert
				    			AlertDialog invitationConfirm = new AlertDialog.Builder(activity).create();
					    	    invitationConfirm.setMessage(getContext().getString(R.string.accept_invite));
					    	    invitationConfirm.setButton(DialogInterface.BUTTON_POSITIVE, getContext().getString(R.string.dialog_yes), listener);
					    	    invitationConfirm.setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(R.string.dialog_no), listener);
					    	    invitationConfirm.show();
							}
						});

				    	// X button to delete
				    	overlayX.setVisibility(View.VISIBLE);
				    	overlayX.setOnClickListener(deleteClickListener);
				    	
						// Disabilito i pulsanti
						if (recStatus != null)
							recStatus.setVisibility(View.INVISIBLE);
						break;
					}
				    	
			    	// Not invited
			    	overlay.setBackgroundColor(Color.parseColor("#66ff8c00"));
			    	overlay.setText(getContext().getString(R.string.camera_unauthorized));
					// An empty listener keeps the overlay clickable, so a tap on it does nothing.
					overlay.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
						}
					});

				    // X button to delete
				    overlayX.setVisibility(View.VISIBLE);
				    overlayX.setOnClickListener(deleteClickListener);
			    	
					// Disabilito i pulsanti
					if (recStatus != null)
						recStatus.setVisibility(View.INVISIBLE);
					break;
					

				// The overlay itself is made non-clickable; the reload action sits on overlayText,
				// which is shown only in this state.
				case ERROR:
					// Imposto lo sfondo di errore
					overlay.setBackgroundColor(Color.parseColor("#66ff0000"));
					overlay.setClickable(false);
					
					// Imposto il messaggio di errore, un click ricarica il dispositivo
					overlayText.setText(getContext().getString(R.string.camera_not_working));
					overlayText.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public synchronized void onClick(View v) {
							// Reload asks the device to reconnect; the row changes only when the
							// list is drawn again.
							device.reload();
						}
					});
					overlayText.setVisibility(View.VISIBLE);

				    // X button to delete
				    overlayX.setVisibility(View.VISIBLE);
				    overlayX.setOnClickListener(deleteClickListener);

				    // Info button to error code
				    overlayI.setVisibility(View.VISIBLE);
				    overlayI.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {

				    		AlertDialog info = new AlertDialog.Builder(activity).create();
				    		info.setTitle(device.getName());
				    		// The info dialog lists the device details and the numeric error code
				    		// with its text from MyApplication.strerror.
				    		info.setMessage("UID: "+device.getUID()+
				    				"\n"+activity.getString(R.string.camera_description)+": "+device.getDescription()+
				    				"\n"+activity.getString(R.string.camera_position)+": "+device.getPosition()+
				    				"\n"+activity.getString(R.string.camera_model)+": "+device.getModel()+
				    				"\n"+activity.getString(R.string.camera_vendor)+": "+device.getVendor()+
				    				"\n"+activity.getString(R.string.camera_version)+": "+device.getVersion()+
				    				"\n"+activity.getString(R.string.error_code)+": "+device.getErrorCode()+" ("+MyApplication.strerror(activity, device.getErrorCode())+")");
				    		info.show();
						}
					});

						
					// Disabilito i pulsanti
					if (recStatus != null)
						recStatus.setVisibility(View.INVISIBLE);
					if (recordings != null)
						recordings.setEnabled(false);
					settings.setEnabled(false);
					play.setEnabled(false);
					break;
					
				    // Se sono nel processo di inizializzazione
				case LOADING:
				case DISCONNECTING:
				case DISCONNECTED:
					// While connecting or disconnecting, a dark overlay shows the loading text;
					// the action buttons are not disabled here.
					overlay.setBackgroundColor(Color.parseColor("#66000000"));
					overlay.setText(getContext().getString(R.string.camera_loading));
					overlay.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
						}
					});
					break;
					
				default:
					// Any other non-READY state discards the built row and shows an empty
					// placeholder.
					return inflater.inflate(R.layout.null_element, parent, false);
					
				} // End switch status
			}
		}
		
		// The final view is chosen by the runtime class Nvr, not by the adapter's nvr flag.
		if (device instanceof Nvr)
			return getNvrView(position, rowView, parent, device);
		else
			return getCameraView(position, rowView, parent, device);
	}
	
}
