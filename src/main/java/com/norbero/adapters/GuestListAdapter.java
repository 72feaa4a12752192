/*
 * Lists the guests of the hosting GuestsActivity's device and turns each row's controls into cloud
 * calls. getView builds a fresh row for each position, wiring its switch and remove button to a
 * CloudCall and its channels button to the activity's dialog. A CloudCall shows the activity's
 * progress dialog when it is created and runs the request on a worker thread. Back on the main
 * thread it hides the dialog, then updates the local Guest, hands the activity a shorter array, or
 * asks it to reload all guests after an error.
 */
package com.norbero.adapters;

import android.os.AsyncTask;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.norbero.cloud.Guest;
import com.norbero.cloud.GuestsActivity;
import com.norbero.cloud.MyApplication;
import com.norbero.cloud.R;
import com.norbero.cloudsdk.Nvr;
import com.norbero.net.WebCloudClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The guests of a device: a switch lets each one see it or not, a button removes the guest, and
 * for an NVR another button opens the guest's channels.
 */
public class GuestListAdapter extends ArrayAdapter<Guest> {

    private GuestsActivity activity;
    private MyApplication myApp;
    private Guest[] guests;

    public GuestListAdapter(GuestsActivity activity, int resource, Guest[] guests) {
        super(activity, resource, guests);
        this.activity = activity;
        // Kept so that a removal can rebuild the list from the same Guest objects that getItem
        // returns.
        this.guests = guests;
        myApp = (MyApplication) activity.getApplication();
    }

    @Override
    public boolean isEnabled(int position) {
        // Whole rows never take clicks or selection; only the switch and buttons inside a row act.
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on each call and convertView is not reused, so no listener from an
        // earlier guest stays attached to it.
        View row = LayoutInflater.from(getContext()).inflate(R.layout.guests_list_element, parent, false);
        final Guest guest = getItem(position);
        ((TextView) row.findViewById(R.id.guestFirstLine)).setText(guest.name + " " + guest.surname);
        ((TextView) row.findViewById(R.id.guestSecondLine)).setText(guest.username);

        SwitchCompat enabled = (SwitchCompat) row.findViewById(R.id.switchGuestEnabled);
        // Set before the listener is attached, so showing the stored state does not start a cloud
        // call; only permission 1 shows as on.
        enabled.setChecked(guest.permission == 1);
        enabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, final boolean isChecked) {
                new CloudCall(guest, isChecked).execute();
            }
        });

        View channels = row.findViewById(R.id.buttonGuestChannels);
        channels.setVisibility(activity.getDevice() instanceof Nvr ? View.VISIBLE : View.GONE);
        channels.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.showChannelsDialog(guest);
            }
        });

        row.findViewById(R.id.buttonGuestRemove).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null permission makes the CloudCall remove the guest instead of setting a
                // permission.
                new CloudCall(guest, null).execute();
            }
        });
        return row;
    }

    /**
     * Sets the guest's permission, or removes the guest when permission is null. After a failure
     * the list is read again from the cloud, so it shows what the cloud holds.
     */
    private class CloudCall extends AsyncTask<Void, Void, Integer> {

        private Guest guest;
        private Boolean permission;

        CloudCall(Guest guest, Boolean permission) {
            this.guest = guest;
            this.permission = permission;
            // Runs on the main thread, since both listeners create the call there; onPostExecute
            // hides the dialog again.
            activity.showDialog();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            try {
                WebCloudClient client = myApp.getHttpsClient();
                String uid = activity.getDevice().getUID();
                return permission != null ? client.cloudSetCamPermission(uid, guest.guestId, permission)
                        : client.cloudRemoveGuest(uid, guest.guestId);
            } catch (Exception e) {
                // Any exception from the client reaches onPostExecute as the connection-error
                // code.
                return WebCloudClient.CONNECTION_ERROR;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            activity.hideDialog();
            if (result != 0) {
                // -1 shows the server's generic error; any other nonzero code, CONNECTION_ERROR
                // included, shows the connection error.
                Toast.makeText(myApp, result == -1 ? R.string.toast_server_generic_error : R.string.toast_connection_error,
                        Toast.LENGTH_LONG).show();
                activity.loadCameraGuests();
            } else if (permission != null) {
                // Keeps the local Guest in step, so a redrawn row shows the switch as it was just
                // set.
                guest.permission = permission ? 1 : 0;
            } else {
                // Arrays.asList is fixed-size, so it is copied into an ArrayList before removing;
                // remove matches by equals, which Guest leaves as identity, so it drops exactly
                // this row's object.
                List<Guest> left = new ArrayList<>(Arrays.asList(guests));
                left.remove(guest);
                activity.refreshGuestList(left.toArray(new Guest[0]));
            }
        }
    }
}
