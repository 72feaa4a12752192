package com.norbero.cloud;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.norbero.adapters.DeviceListAdapter;
import com.norbero.cloudsdk.CloudDevice;
import com.norbero.cloudsdk.Device;

import java.util.ArrayList;
import java.util.List;

/**
 * One section of the main screen: the user's or the friends' cameras or NVRs. Rows follow the
 * devices' states; pulling the list down reloads it.
 */
public class DevicesFragment extends Fragment implements Device.DeviceListener {

    private MainActivity activity;
    private boolean friends, nvr;
    private DeviceListAdapter adapter;
    /**
     * The devices as the list shows them: a copy of the application's list, in the same order,
     * renewed on the main thread only, as a ListView requires.
     */
    private final List<CloudDevice> rows = new ArrayList<>();
    private SwipeRefreshLayout refresh;

    public void setActivity(MainActivity activity) {
        this.activity = activity;
    }

    public void setFriendsFragment() {
        friends = true;
    }

    public void setNVRFragment() {
        nvr = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (activity == null) {
            activity = (MainActivity) getActivity();
        }
        ListView list = new ListView(activity);
        rows.addAll(activity.getDevices());
        adapter = new DeviceListAdapter(activity, R.layout.list_camera_element, rows, friends, nvr);
        list.setAdapter(adapter);
        int section = nvr ? (friends ? MainActivity.NVR_FRIEND : MainActivity.NVR_MINE)
                : (friends ? MainActivity.TLC_FRIEND : MainActivity.TLC_MINE);
        int index = activity.getIndexToScrollTo(section);
        if (index >= 0) {
            list.setSelection(index);
        }
        for (CloudDevice device : activity.getDevices().toArray(new CloudDevice[0])) {
            device.addDeviceListener(this);
        }

        refresh = new SwipeRefreshLayout(activity);
        refresh.addView(list);
        refresh.setRefreshing(activity.isWaiting());
        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                activity.actionReload();
            }
        });
        return refresh;
    }

    @Override
    public void onDestroyView() {
        for (CloudDevice device : activity.getDevices().toArray(new CloudDevice[0])) {
            device.removeDeviceListener(this);
        }
        adapter = null;
        super.onDestroyView();
    }

    /**
     * Shows the application's device list as it is now, and follows the devices added since.
     */
    public void notifyDataSetChanged() {
        if (adapter != null) {
            rows.clear();
            rows.addAll(activity.getDevices());
            for (CloudDevice device : rows) {
                device.removeDeviceListener(this);
                device.addDeviceListener(this);
            }
            adapter.notifyDataSetChanged();
        }
        if (refresh != null) {
            refresh.setRefreshing(activity.isWaiting());
        }
    }

    /** After the change under way, as MyApplication.commit() replacing a device, is done. */
    private void refreshLater() {
        if (activity != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public boolean onStateChanged(Device device, int channel, Device.State state) {
        refreshLater();
        return false;
    }

    @Override
    public boolean onAlarm(Device device, int channel, int alarmType) {
        refreshLater();
        return false;
    }
}
