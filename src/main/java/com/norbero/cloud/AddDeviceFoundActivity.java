/*
 * Searches the local network for devices in the background through the IOTC library and lists the
 * ones the local database can look up. onCreate starts SearchLan at once. Its background step
 * decodes each found UID, builds a FoundCamera marked as on the LAN and adds it to foundCameras,
 * and onPostExecute then hands that list to FoundCameraAdapter. clickAddCam returns the chosen
 * UID, PIN and host AP flag to AddDeviceActivity as the result, while clickModifyCam opens
 * AddDeviceWiFiActivity and keeps this screen open.
 */
package com.norbero.cloud;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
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

import com.tutk.IOTC.IOTCAPIs;
import com.tutk.IOTC.st_LanSearchInfo;
import com.norbero.adapters.FoundCameraAdapter;
import com.norbero.cloudsdk.TUTKTunnelWrap;
import com.norbero.utils.DB;
import com.norbero.utils.Utils;

import java.util.ArrayList;

public class AddDeviceFoundActivity extends AppCompatActivity {

    private MyApplication myApp;
    private ActionBar actionBar;

    private Activity activity;

    private ListView listView;

    /**
     * Filled only on the background thread and read in onPostExecute, after the background step
     * has returned.
     */
    private ArrayList<FoundCamera> foundCameras;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_cam_found);
        Utils.lockScreenRotation(this);

        activity = this;

        myApp = (MyApplication) getApplication();
        // Setting toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        actionBar.setTitle(getString(R.string.title_add_device_activity));
        actionBar.setHomeButtonEnabled(false); // disable the button
        actionBar.setDisplayHomeAsUpEnabled(false); // remove the left caret
        actionBar.setDisplayHomeAsUpEnabled(true); // show the left caret
        // End setting toolbar

        listView = (ListView) findViewById(R.id.listViewCamFound);
        // The empty-state view is added to the list's parent and registered as the list's empty
        // view, so it shows while the list has no entries.
        LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View emptyView = inflater.inflate(R.layout.list_empty_element, null, false);
        ((ViewGroup) listView.getParent()).addView(emptyView);
        listView.setEmptyView(emptyView);
        ((TextView) emptyView.findViewById(R.id.textViewEmptyList)).setText(R.string.empty_found_device_list);

        foundCameras = new ArrayList<FoundCamera>();

        new SearchLan().execute();
    }

    /**
     * Sends the RESULT_OK that AddDeviceActivity reads for request code 1. The host AP flag is the
     * inverse of isOnLan.
     */
    public void clickAddCam(FoundCamera foundCamera){
        Intent intent = new Intent();
        intent.putExtra(AddDeviceActivity.EXTRA_INSERT_CAM_UID, foundCamera.getUID());
        intent.putExtra(AddDeviceActivity.EXTRA_INSERT_CAM_PSW, foundCamera.getPassword());
        intent.putExtra(AddDeviceActivity.EXTRA_INSERT_CAM_IN_HOST_AP, !foundCamera.isOnLan());
        this.setResult(RESULT_OK, intent);
        finish();
    }

    public void clickModifyCam(FoundCamera foundCamera){
        Intent intent = new Intent(this, AddDeviceWiFiActivity.class);
        intent.putExtra(AddDeviceActivity.EXTRA_INSERT_CAM_UID, foundCamera.getUID());
        intent.putExtra(AddDeviceActivity.EXTRA_INSERT_CAM_IN_HOST_AP, !foundCamera.isOnLan());
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res;
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                res = true;
                break;
            default:
                res = super.onOptionsItemSelected(item);
                break;
        }
        return res;
    }

    private class SearchLan extends AsyncTask<Void, Integer, Void> {
        private ProgressDialog progressDialog;
        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.show();
        }
        @Override
        protected Void doInBackground(Void... params) {
            st_LanSearchInfo[] lanSearchInfo;
            int[] numCamFound = new int[1];
            int ret;

            // Each IOTC call is made while holding MyApplication.iotcLock, so it does not run at
            // the same time as other code that uses the same lock.
            synchronized (MyApplication.iotcLock) {
                ret = TUTKTunnelWrap.P2PTunnelAgentInitialize(300);
            }

            // Only these two return codes lead to a search; any other code returns with an empty
            // list.
            if (ret == 0 || ret == -3) {
                synchronized (MyApplication.iotcLock) {
                    // numCamFound is a one-element out-parameter that receives the number of
                    // results, and the loop reads only that many entries from the returned array.
                    lanSearchInfo = IOTCAPIs.IOTC_Lan_Search(numCamFound, 5000);
                }

                String uid;
                DB db = new DB(myApp).open();
                for (int i = 0; i < numCamFound[0]; i++) {
                    uid = "";
                    for (int j = 0; j < lanSearchInfo[i].UID.length; j++) {
                        // Each byte of the UID array becomes one char, across the array's full
                        // length. The padding after the UID is trimmed below.
                        uid += (char) lanSearchInfo[i].UID[j];
                    }
                    uid = uid.trim();
                    // A device is kept when the lookup returns a non-null cursor. The cursor is
                    // closed right after the FoundCamera is built, so FoundCamera must read it
                    // inside its constructor.
                    Cursor cr = db.select(uid);
                    if (cr != null) {
                        foundCameras.add(new FoundCamera(uid, true, cr));
                        cr.close();
                    }
                }
                db.close();

            }
            return null;
        }
        @Override
        protected void onPostExecute(Void aVoid) {
            // The adapter gets an array copy of the list, and the progress dialog is closed only
            // after the list is set.
            FoundCameraAdapter foundCameraAdapter = new FoundCameraAdapter(activity, R.layout.found_camera_element, foundCameras.toArray(new FoundCamera[0]));
            listView.setAdapter(foundCameraAdapter);
            progressDialog.dismiss();
        }
    }
}
