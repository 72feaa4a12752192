/*
 * Hosts the main screen: a toolbar, a navigation drawer whose items pick one of four device-list
 * sections, and a container where changeFragment swaps in a DevicesFragment for the section stored
 * in the application object. loadLists fills the shared device list in a background task. It
 * authenticates to the cloud, adds the returned devices, registers for push messages and searches
 * the LAN, then refreshes the fragments. ExitAsync tears the device state down, either to log out
 * or, through restart, to reload it. The flags isLoading, isReloadingList and exited, together
 * with MyApplication.iotcLock, keep loads, restarts and exits from overlapping on the device SDK.
 * onNewIntent records which list and index a notification points at, and getIndexToScrollTo hands
 * that position out once to the matching fragment.
 */
package com.norbero.cloud;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.tutk.IOTC.IOTCAPIs;
import com.tutk.IOTC.st_LanSearchInfo;
import com.norbero.cloudsdk.CloudDevice;
import com.norbero.cloudsdk.Device;
import com.norbero.cloudsdk.Nvr;
import com.norbero.cloudsdk.TUTKTunnelWrap;
import com.norbero.net.WebCloudClient;
import com.norbero.nvr.NvrPlayerActivity;
import com.norbero.utils.Utils;
import com.norbero.view.MyNavigationView;

import java.util.List;

import org.json.JSONException;

public class MainActivity extends AppCompatActivity {

    /**
     * Sender id passed to gcm.register when the flavour is ELKRON_CLOUD; every other flavour that
     * registers uses GCM_SENDER_ID_NORBERO.
     */
    private static final String GCM_SENDER_ID_ELKRON = "YOUR_GCM_SENDER_ID_ELKRON";
    /**
     * Key of the push registration id in the "LoginActivity" preferences. An empty value means no
     * id is stored, which makes loadLists register anew; ExitAsync writes the empty value on
     * logout.
     */
    private static final String SH_PREFERENCES_GCM_REG_ID = "regid";
    private static final String GCM_SENDER_ID_NORBERO = "YOUR_GCM_SENDER_ID_NORBERO";

    /**
     * Section numbers shared with the drawer's setEnabled, changeTitle, setVisible, getTitle and
     * setChecked, and stored through myApp.setLastSection; changeFragment maps each of the four
     * public values to a fragment kind and shows nothing for any other.
     */
    public static final int TLC_MINE = 0;
    public static final int TLC_FRIEND = 1;
    public static final int NVR_MINE = 2;
    public static final int NVR_FRIEND = 3;
    private static final int MOSAIC = 4;


    /**
     * Intent extra keys read by onNewIntent. The caller extra names a device and, when present,
     * clears the notifications. The type extra is an int that defaults to 0. The device-type extra
     * picks the friends NVR list when it equals "nvr", ignoring case.
     */
    public static final String EXTRA_CALLER_NOTIFICATION = "it.csp.urmetplayer.CALLER_NOTIFICATION_MESSAGE";
    public static final String EXTRA_CAM_INDEX = "it.csp.urmetplayer.CAM_INDEX_MESSAGE";
    public static final String EXTRA_NOTIFICATION_TYPE = "it.csp.urmetplayer.NOTIFICATION_TYPE_MESSAGE";
    public static final String EXTRA_NOTIFICATION_DEV_TYPE = "it.csp.urmetplayer.NOTIFICATION_DEV_TYPE_MESSAGE";

    /**
     * Set while a blocking operation is under way and cleared when the wait dialog is dismissed;
     * exposed through isWaiting.
     */
    private boolean wait;

    private Toolbar toolbar;
    private ActionBar actionBar;
    private DrawerLayout drawerLayout;
    private MyNavigationView drawer;
    private ActionBarDrawerToggle drawerToggle;

    private MyApplication myApp;
    /**
     * Set once by the exit menu item and never cleared, so a second tap starts no second
     * ExitAsync, and later task completions leave the wait dialog up while the logout finishes.
     */
    private boolean exitPressed;
    private ProgressDialog waitDialog;
    /**
     * List object taken from myApp.getDevices in onCreate; onRestart walks it and getDevices hands
     * it out.
     */
    private List<CloudDevice> devices;
    /**
     * reloadOnRestart asks onRestart for a full restart when the activity next returns; it is set
     * before opening AddDeviceActivity and by a type-100 notification. isReloadingList marks a
     * restart-and-reload in progress, so actionReload starts no second one.
     */
    private boolean reloadOnRestart, isReloadingList;
    /**
     * Keeps loadLists from running twice; volatile because CheckAuthentication polls it from a
     * pool thread while the UI thread clears it in onPostExecute.
     */
    private volatile boolean isLoading;
    /**
     * System.nanoTime() at the last onStop, or 0 when no stop is pending; onRestart uses it to
     * measure the time spent stopped.
     */
    private long stopTime;

    /**
     * This instance, for use inside anonymous listeners and tasks where this names the inner
     * object.
     */
    private MainActivity activity;

    /**
     * One dialog reused for every relogin prompt; the connection listener sets its message and
     * buttons again on each click.
     */
    private AlertDialog reloginDialog;

    /**
     * Set under MyApplication.iotcLock right after myApp.exit() runs, and cleared again before a
     * reload. The loading task checks it under the same lock before each SDK or device step, so it
     * stops rather than touch state that has been torn down.
     */
    private boolean exited;

    /**
     * Set when a section is picked in the drawer, so the fragment swap waits until onDrawerClosed
     * runs after the drawer has closed.
     */
    private boolean changeFragmentOnDrawerClosed;

    /**
     * Read lazily from myApp.hasDrawerBeenOpenedByUser; null means not read yet.
     * drawerIsAutoOpened marks an open started by onResume, so that open is not counted as the
     * user's.
     */
    private Boolean hasDrawerBeenOpened;
    private boolean drawerIsAutoOpened;

    /**
     * Pending scroll target set by onNewIntent, with both fields -1 when none is pending;
     * getIndexToScrollTo consumes it.
     */
    private int indexToScrollTo;
    private int listToScroll;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        exited = false;
        listToScroll = -1;
        indexToScrollTo=-1;
        myApp = (MyApplication) getApplication();
        myApp.useLanguage();
        activity = this;
        Utils.lockScreenRotation(this);
        setContentView(R.layout.activity_main);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();

        drawerLayout = (DrawerLayout) findViewById(R.id.drawerMainLayout);
        drawer = (MyNavigationView) findViewById(R.id.drawer);

        // Offline, the two friends sections are disabled and the two mine sections take the home
        // titles.
        if(myApp.isOffline()) {
            actionBar.setTitle(getString(R.string.tlc_home));
            drawer.setEnabled(TLC_FRIEND,false);
            drawer.changeTitle(TLC_MINE,getString(R.string.tlc_home));
            drawer.setEnabled(NVR_FRIEND,false);
            drawer.changeTitle(NVR_MINE,getString(R.string.nvr_home));
        } else {
            actionBar.setTitle(getString(R.string.my_tlc));
        }

        // Created once here; the connection click listener below sets it up again and shows it
        // each time.
        reloginDialog = new AlertDialog.Builder(this).create();
        drawer.init(R.layout.drawer_header, myApp.getAppName(), myApp.getUsername(), myApp.isOffline());
        // Connection entry in the drawer: once the user confirms, CheckAuthentication
        // re-authenticates and, on success, restart(true) tears down and reloads the device list.
        drawer.setOnConnectionClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawer(drawer);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if(which== DialogInterface.BUTTON_POSITIVE){
                            wait = true;
                            // THREAD_POOL_EXECUTOR is used instead of execute(), so the task's
                            // polling of isLoading does not hold up the default serial executor
                            // that a running loadLists needs in order to finish.
                            new CheckAuthentication().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }
                };
                reloginDialog.setMessage(getString(R.string.relogin_confirm));
                reloginDialog.setCancelable(true);
                reloginDialog.setButton(DialogInterface.BUTTON_POSITIVE,getString(R.string.dialog_OK),clickListener);
                reloginDialog.setButton(DialogInterface.BUTTON_NEGATIVE,getString(R.string.dialog_cancel),clickListener);
                reloginDialog.show();
            }
        });
        // The user header opens UserActivity only when online; offline a tap does nothing.
        drawer.setOnUserClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!myApp.isOffline()) {
                    drawerLayout.closeDrawer(drawer);
                    Intent intent = new Intent(activity, UserActivity.class);
                    startActivity(intent);
                }
            }
        });
        // The four section items only record the section and flag a change; the fragment is
        // swapped later, in onDrawerClosed. Under NORBERO_CLOUD_LITE the NVR items show the
        // buy-full alert instead. Mosaic starts NvrPlayerActivity and returns early without
        // changing the section.
        drawer.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {

            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                switch(menuItem.getItemId()) {
                    case R.id.navigation_item_mine:
                        myApp.setLastSection(TLC_MINE);
                        changeFragmentOnDrawerClosed = true;
                        break;
                    case R.id.navigation_item_friends:
                        myApp.setLastSection(TLC_FRIEND);
                        changeFragmentOnDrawerClosed = true;
                        break;
                    case R.id.navigation_item_my_nvr:
                        if(myApp.getFlavour() == MyApplication.AppFlavour.NORBERO_CLOUD_LITE) {
                           MyApplication.showAlertBuyFull(activity);
                        } else {
                            myApp.setLastSection(NVR_MINE);
                            changeFragmentOnDrawerClosed = true;
                        }
                        break;
                    case R.id.navigation_item_friends_nvr:
                        if(myApp.getFlavour() == MyApplication.AppFlavour.NORBERO_CLOUD_LITE) {
                            MyApplication.showAlertBuyFull(activity);
                        } else {
                            myApp.setLastSection(NVR_FRIEND);
                            changeFragmentOnDrawerClosed = true;
                        }
                        break;
                    case R.id.navigation_item_mosaic:
                        drawerLayout.closeDrawer(drawer);
                        Intent intent = new Intent(activity, NvrPlayerActivity.class);
                        startActivity(intent);
                        return true;
                }
                // False only for a blocked NVR item in the lite flavour, which then leaves the
                // drawer open and the title and checked item unchanged. For example, a lite user
                // tapping the mine NVR item gets only the alert, while tapping the friends item
                // sets the title, closes the drawer and checks the item.
                if(myApp.getFlavour() != MyApplication.AppFlavour.NORBERO_CLOUD_LITE ||
                        (menuItem.getItemId() != R.id.navigation_item_my_nvr && menuItem.getItemId() != R.id.navigation_item_friends_nvr)) {
                    actionBar.setTitle(menuItem.getTitle());
                    drawerLayout.closeDrawer(drawer);
                    menuItem.setChecked(true);
                }
                return true;
            }
        });

        // The two string ids are the open and close content descriptions that the toggle requires
        // for accessibility.
        drawerToggle = new ActionBarDrawerToggle(this,drawerLayout,toolbar, R.string.dialog_yes, R.string.dialog_no) {

            @Override
            public void onDrawerClosed(View v) {
                super.onDrawerClosed(v);
                // The flag is cleared before changeFragment, so a later close with no new pick
                // does not rebuild the fragment; passing true selects the fade animation.
                if(changeFragmentOnDrawerClosed) {
                    changeFragmentOnDrawerClosed = false;
                    changeFragment(myApp.getLastSection(),true);
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);

                if(hasDrawerBeenOpened == null) {
                    hasDrawerBeenOpened = myApp.hasDrawerBeenOpenedByUser();
                }

                // Only an open made by the user is stored. An auto-open from onResume has
                // drawerIsAutoOpened set, which skips the marking, and the flag is reset here so
                // the next open counts.
                if(!drawerIsAutoOpened && !hasDrawerBeenOpened) {
                    hasDrawerBeenOpened = true;
                    myApp.setDrawerBeenOpened();
                }

                drawerIsAutoOpened = false;
            }
        };
        drawerToggle.setDrawerIndicatorEnabled(true);
        drawerLayout.setDrawerListener(drawerToggle);

        devices = myApp.getDevices();

        // Shared progress dialog: ExitAsync shows it, loadLists and CheckAuthentication dismiss
        // it, and restart and the exit path set whether it can be cancelled.
        waitDialog = new ProgressDialog(this);
        waitDialog.setCancelable(true);
        waitDialog.setMessage(getString(R.string.please_wait));

        // The BITRONVIDEO_CLOUD flavour hides both NVR sections.
        if(myApp.getFlavour() == MyApplication.AppFlavour.BITRONVIDEO_CLOUD) {
            drawer.setVisible(NVR_MINE,false);
            drawer.setVisible(NVR_FRIEND,false);
        }

        // wait is set although the dialog is not shown here; onPostExecute of loadLists clears it
        // unless an exit is in progress.
        wait = true;

        reloadOnRestart = false;
        isLoading = false;
        isReloadingList = false;

        // First load of the device list; when it finishes it shows the saved section through
        // changeFragment.
        loadLists();

        askStoragePermission();
    }

    /**
     * Requests WRITE_EXTERNAL_STORAGE with request code 0 when it is not granted yet, first
     * showing a rationale dialog when the platform says one is needed; the request goes out only
     * after that dialog's OK.
     */
    void askStoragePermission() {
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final AlertDialog storageAccessAlert = new AlertDialog.Builder(activity).create();
                storageAccessAlert.setCancelable(true);
                storageAccessAlert.setMessage(getString(R.string.storage_permission_rationale));
                storageAccessAlert.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.dialog_OK),new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                    }
                });
                storageAccessAlert.show();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
            }
        }
    }

    /**
     * Builds a fresh DevicesFragment for the section and replaces the mainActivityList container
     * with it. Each shown case calls setActivity first; the friends and NVR cases add
     * setFriendsFragment or setNVRFragment, and NVR_FRIEND adds both. NVR sections under
     * NORBERO_CLOUD_LITE, and unknown numbers, null both locals, so nothing is committed.
     */
    private void changeFragment(int section, boolean isDrawerOpen) {
        DevicesFragment newFragment = new DevicesFragment();
        FragmentManager fragmentManager = getSupportFragmentManager();
        switch(section) {
            case TLC_MINE:
                newFragment.setActivity(activity);
                break;
            case TLC_FRIEND:
                newFragment.setActivity(activity);
                newFragment.setFriendsFragment();
                break;
            case NVR_MINE:
                if(myApp.getFlavour() == MyApplication.AppFlavour.NORBERO_CLOUD_LITE) {
                    newFragment = null;
                    fragmentManager = null;
                } else {
                    newFragment.setActivity(activity);
                    newFragment.setNVRFragment();
                }
                break;
            case NVR_FRIEND:
                if(myApp.getFlavour() == MyApplication.AppFlavour.NORBERO_CLOUD_LITE) {
                    newFragment = null;
                    fragmentManager = null;
                } else {
                    newFragment.setActivity(activity);
                    newFragment.setNVRFragment();
                    newFragment.setFriendsFragment();
                }
                break;
            default:
                newFragment = null;
                fragmentManager = null;
                break;
        }

        // commitAllowingStateLoss lets a swap from an async onPostExecute go through after the
        // state has been saved, though the change is then lost if the activity is recreated;
        // isDestroyed stops a commit on a destroyed manager.
        if (fragmentManager!=null && newFragment!=null && !fragmentManager.isDestroyed()) {
            if(isDrawerOpen) {
                fragmentManager.beginTransaction().setCustomAnimations(R.anim.fade_in,R.anim.fade_out).replace(R.id.mainActivityList, newFragment).commitAllowingStateLoss();
            } else {
                fragmentManager.beginTransaction().replace(R.id.mainActivityList, newFragment).commitAllowingStateLoss();
            }
        }
    }

    public List<CloudDevice> getDevices() {
        return devices;
    }

    /**
     * A pending reloadOnRestart wins and triggers a full restart(false). Otherwise, if the
     * activity was stopped for more than 30 whole seconds, every non-null device in ERROR state is
     * reloaded. For example, 45 s gives 45·10^9/10^9 = 45 > 30 and reloads, while 30.9 s truncates
     * to 30 and does not.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        myApp.useLanguage();
        if (reloadOnRestart) {
            // Set before the restart, so a reload tapped meanwhile is ignored by actionReload.
            isReloadingList = true;
            restart(false);
            reloadOnRestart = false;
        } else if(stopTime!=0 && ((System.nanoTime() - stopTime)/1000000000) > 30){
            for (CloudDevice dev : devices) {
                if (dev != null && dev.getState() == Device.State.ERROR) {
                    dev.reload();
                }
            }
        }
        // Cleared after each use, so 0 again means no stop is pending.
        stopTime = 0;
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopTime = System.nanoTime();
    }

    @Override
    protected void onDestroy() {
        // Dismissed before destruction, so the dialog is not left attached to a destroyed window.
        if(waitDialog!=null) {
            waitDialog.dismiss();
            wait = false;
        }
        super.onDestroy();
    }

    /**
     * Shows the saved section again each time the activity returns, falling back to TLC_MINE when
     * the lite flavour meets a saved NVR section, then syncs the title and the checked drawer
     * item. If the user has never opened the drawer, it is opened 500 ms later and marked as
     * auto-opened, so onDrawerOpened does not store it as the user's.
     */
    @Override
    protected void onResume(){
        super.onResume();
        if(myApp.getFlavour() == MyApplication.AppFlavour.NORBERO_CLOUD_LITE &&
                (myApp.getLastSection() == NVR_MINE || myApp.getLastSection() == NVR_FRIEND)) {
            myApp.setLastSection(TLC_MINE);
        }
        changeFragment(myApp.getLastSection(),false);
        String sectionTitle = drawer.getTitle(myApp.getLastSection());
        if(sectionTitle != null) {
            actionBar.setTitle(sectionTitle);
        }
        drawer.setChecked(myApp.getLastSection());

        if(hasDrawerBeenOpened == null) {
            hasDrawerBeenOpened = myApp.hasDrawerBeenOpenedByUser();
        }

        if(!hasDrawerBeenOpened) {
            drawerLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    drawerIsAutoOpened = true;
                    drawerLayout.openDrawer(drawer);
                }
            }, 500);
        }
    }

    /**
     * Request 0 is the language screen: on success the activity relaunches itself with its own
     * intent, so every view is rebuilt in the new language. Request 1 re-runs CheckAuthentication
     * on success.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode==0 && resultCode == RESULT_OK){
            myApp.useLanguage();
            Intent intent = getIntent();
            finish();
            startActivity(intent);
        }else if(requestCode==1 && resultCode == RESULT_OK){
            wait = true;
            new CheckAuthentication().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Maps a notification intent to a list and a position. A non-null caller extra cancels all of
     * the app's notifications, not just the one that fired. Type 100 always targets a friends list
     * and asks for a full restart at the next onRestart. Otherwise a known device picks its list
     * from isMine and from being an Nvr; for example, a friend's camera gives TLC_FRIEND and an
     * owned Nvr gives NVR_MINE.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        String notificationToDestroy = intent.getStringExtra(EXTRA_CALLER_NOTIFICATION);
        int notificationtype = intent.getIntExtra(EXTRA_NOTIFICATION_TYPE,0);
        if(notificationToDestroy != null) {
            NotificationManager mNotificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.cancelAll();
        }

        CloudDevice deviceWhichCalledMe = myApp.getDevice(notificationToDestroy);
        if(notificationtype==100) {
            reloadOnRestart = true;
            String deviceType = intent.getStringExtra(EXTRA_NOTIFICATION_DEV_TYPE);
            int listNum = TLC_FRIEND;
            if(deviceType != null && deviceType.equalsIgnoreCase("nvr")) {
                listNum = NVR_FRIEND;
            }
            // A device missing from the list makes indexOf return -1, which getIndexToScrollTo
            // later hands out as no position.
            indexToScrollTo = myApp.getDevices().indexOf(deviceWhichCalledMe);
            listToScroll = listNum;
            // Storing the section makes the next onResume show this list.
            myApp.setLastSection(listToScroll);
        } else if(deviceWhichCalledMe != null) {
            int listNum = -1;
            if (deviceWhichCalledMe.isMine()) {
                if(deviceWhichCalledMe instanceof Nvr) {
                    listNum = NVR_MINE;
                } else {
                    listNum = TLC_MINE;
                }
            } else {
                if(deviceWhichCalledMe instanceof Nvr) {
                    listNum = NVR_FRIEND;
                } else {
                    listNum = TLC_FRIEND;
                }
            }

            indexToScrollTo = myApp.getDevices().indexOf(deviceWhichCalledMe);
            listToScroll = listNum;
            myApp.setLastSection(listToScroll);
        }
    }

    /**
     * One-shot: only a call whose list number matches listToScroll gets the stored index, and both
     * fields then reset to -1. For example, after a notification for index 3 in NVR_FRIEND,
     * getIndexToScrollTo(NVR_FRIEND) returns 3 and a second call returns -1.
     */
    public int getIndexToScrollTo(int listNum) {
        int res = -1;
        if(listNum == listToScroll) {
            res = indexToScrollTo;
            indexToScrollTo = -1;
            listToScroll = -1;
        }

        return res;
    }

    /**
     * Back closes an open drawer, and otherwise sends the task to the background instead of
     * finishing the activity. Menu toggles the toolbar's overflow menu. Both keys report true, as
     * handled.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean result = true;
        if(keyCode == KeyEvent.KEYCODE_BACK){
            if(drawerLayout.isDrawerVisible(drawer)) {
                drawerLayout.closeDrawer(drawer);
            } else {
                moveTaskToBack(true);
            }
        }else if(keyCode == KeyEvent.KEYCODE_MENU){
            if(toolbar.isOverflowMenuShowing()) {
                toolbar.hideOverflowMenu();
            } else {
                toolbar.showOverflowMenu();
            }
        } else {
            result = super.onKeyUp(keyCode, event);
        }
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Offline mode inflates its own menu resource.
        if(myApp.isOffline()) {
            getMenuInflater().inflate(R.menu.activity_main_offline, menu);
        } else {
            getMenuInflater().inflate(R.menu.activity_main, menu);
        }
        return true;
    }

    public boolean isWaiting(){
        return wait;
    }

    /**
     * Online, it starts restart(false) unless a load or a reload is already running, so repeated
     * taps become one. Offline, it calls loadLists directly with no teardown.
     */
    public void actionReload() {
        if(!myApp.isOffline()) {
            if(!isLoading && !isReloadingList) {
                isReloadingList = true;
                restart(false);
            }
        } else {
            wait = true;
            loadLists();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int id = item.getItemId();

        // The drawer toggle consumes its own home button first; the item id is dispatched only
        // otherwise.
        if (!drawerToggle.onOptionsItemSelected(item)) {
            switch(id){
                case R.id.action_add_camera:
                    if(!myApp.isOffline()) {
                        // Sets reloadOnRestart, so the list is rebuilt when the user comes back
                        // from adding a device.
                        reloadOnRestart = true;
                        Intent intent = new Intent(this, AddDeviceActivity.class);
                        startActivity(intent);
                    }
                    break;
                case R.id.action_exit:
                    // exitPressed makes exit one-shot, and the non-cancellable dialog keeps the
                    // logout from being dismissed by the user.
                    if (!exitPressed) {
                        exitPressed = true;
                        waitDialog.setCancelable(false);
                        wait = true;
                        new ExitAsync(true).execute();
                    }
                    break;
                case R.id.action_change_language: {
                    Intent intent = new Intent(this, ChangeLanguageActivity.class);
                    intent.putExtra(ChangeLanguageActivity.EXTRA_IS_MAIN_ACTIVITY, true);
                    // Request code 0 is handled in onActivityResult, which relaunches the
                    // activity.
                    startActivityForResult(intent, 0);
                    break;
                }
                case R.id.action_help:
                    // ELKRON_CLOUD offers no help; BITRONVIDEO_CLOUD opens a web page through
                    // ACTION_VIEW, and the other flavours open HelpActivity.
                    if(myApp.getFlavour() != MyApplication.AppFlavour.ELKRON_CLOUD) {
                        Intent intent;
                        if (myApp.getFlavour() == MyApplication.AppFlavour.BITRONVIDEO_CLOUD) {
                            intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("https://help.example/cloud/help.html"));
                        }else{
                            intent = new Intent(this, HelpActivity.class);
                        }
                        startActivity(intent);
                    }
                    break;
                case R.id.action_contact_us: {
                    Intent intent = new Intent(Intent.ACTION_SENDTO);
                    intent.setData(myApp.getCustomerServiceMailto());
                    startActivity(intent);
                    break;
                }
                default:
                    result = super.onOptionsItemSelected(item);
                    break;
            }
        }
        return result;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Synced after the state is restored, so the toggle icon matches whether the drawer is
        // open.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwarded so the toggle updates its drawable for the new configuration.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Runs one load at a time: isLoading is set on the UI thread before the task starts and
     * cleared in onPostExecute. In the background, myApp.reset() must succeed first. Online, the
     * task authenticates, adds each cloud device under iotcLock and registers for push. With a
     * connected SSID it initialises the tunnel agent and adds each device the LAN search finds. It
     * then commits under the lock unless exited; an early return skips the commit, but
     * onPostExecute still runs.
     */
    public void loadLists(){
        if(!isLoading) {
            isLoading = true;
            new AsyncTask<Void, Integer, Void>() {

                // uid is rebuilt for each device found; pushError makes onPostExecute show the
                // push toast.
                private String uid;
                private boolean pushError;

                @Override
                protected Void doInBackground(Void... params) {
                    // When reset returns false nothing is loaded, and only the UI refresh in
                    // onPostExecute happens.
                    if (myApp.reset()) {
                        if(!myApp.isOffline()) {
                            CloudDevice result[] = null;
                            SharedPreferences settings = getSharedPreferences("LoginActivity", 0);

                            // The password is the one of this session. Any exception leaves
                            // result null, so no cloud devices are added, but push registration
                            // and the LAN search still run.
                            String username = settings.getString("username", "");
                            String password = myApp.getPassword();

                            try {
                                WebCloudClient myClient = myApp.createHttpsClient();
                                myClient.cloudAuth(username, password);
                                result = myClient.cloudMyDevList();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // Each add takes iotcLock and checks exited again, so an ExitAsync
                            // that ran myApp.exit() between two adds ends the loop before the next
                            // add.
                            if(result != null) {
                                for (int i=0;i<result.length;i++) {
                                    synchronized(MyApplication.iotcLock) {
                                        if(exited) {
                                            return null;
                                        }
                                        myApp.addDevice(result[i].getUID(), result[i].getDeviceType(), result[i].getPassword(), result[i].getPort(),result[i].getName(), result[i].getDescription(), result[i].getPosition(), result[i].isAuthorized(), result[i].isMine(),result[i].isInvited(), result[i].getAcl(), result[i].isInAppLite());
                                    }
                                }
                            }

                            // Push registration is skipped for the NORBERO_CLOUD_LITE and
                            // BITRONVIDEO_CLOUD flavours.
                            if(!(myApp.getFlavour() == MyApplication.AppFlavour.NORBERO_CLOUD_LITE || myApp.getFlavour() == MyApplication.AppFlavour.BITRONVIDEO_CLOUD || myApp.isOffline())) {
                                if (checkPlayServices()) {
                                    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(activity);
                                    // A stored id is reused and only sent to the server again,
                                    // while an empty one is first obtained from gcm.register with
                                    // the flavour's sender id. The id is saved only when
                                    // gcmRegister returns 0, so after a failure a new id stays
                                    // unsaved and the next load registers again.
                                    String regid = settings.getString(SH_PREFERENCES_GCM_REG_ID, "");
                                    if (regid.equals("")) {
                                        try {
                                            if (myApp.getFlavour() == MyApplication.AppFlavour.ELKRON_CLOUD)
                                                regid = gcm.register(GCM_SENDER_ID_ELKRON);
                                            else
                                                regid = gcm.register(GCM_SENDER_ID_NORBERO);
                                            WebCloudClient myClient = myApp.getHttpsClient();

                                            if(myClient.gcmRegister(username, regid) == 0) {
                                                SharedPreferences.Editor editor = settings.edit();
                                                editor.putString(SH_PREFERENCES_GCM_REG_ID, regid);
                                                editor.commit();
                                                pushError = false;
                                            } else {
                                                pushError = true;
                                            }
                                        } catch (Exception ex) {
                                            pushError = true;
                                        } finally {
                                            // close runs in finally, so the GCM instance is
                                            // released whether registration succeeded or threw.
                                            gcm.close();
                                        }
                                    } else {
                                        try {
                                            WebCloudClient myClient = myApp.getHttpsClient();

                                            if(myClient.gcmRegister(username, regid) == 0) {
                                                SharedPreferences.Editor editor = settings.edit();
                                                editor.putString(SH_PREFERENCES_GCM_REG_ID, regid);
                                                editor.commit();
                                                pushError = false;
                                            } else {
                                                pushError = true;
                                            }
                                        } catch (Exception ex) {
                                            pushError = true;
                                        }
                                    }
                                }else{
                                    // Missing Play services count as a push error;
                                    // checkPlayServices may also have posted a resolution dialog.
                                    pushError = true;
                                }
                            }
                        }

                        // The LAN search runs, online or offline, only when getWifi() reports a
                        // connected SSID.
                        if(myApp.getWifi().getConnectedSSID() != null) {
                            int iRet;
                            synchronized(MyApplication.iotcLock) { //Blocco sulle operazioni sull'SDK TUTK
                                if (exited) {
                                    return null;
                                }
                                iRet = TUTKTunnelWrap.P2PTunnelAgentInitialize(300);
                            }

                            // -3: tunnel agent already initialized
                            if (iRet != 0 && iRet != -3) {
                                return null;
                            }
                            // numCamFound is a one-element array that the search fills with the
                            // number of results; the loop reads that many entries.
                            int[] numCamFound = new int[1];
                            st_LanSearchInfo[] LanSearchResult;
                            synchronized (MyApplication.iotcLock) {
                                if (exited) {
                                    return null;
                                }
                                LanSearchResult = IOTCAPIs.IOTC_Lan_Search(numCamFound, 2000);
                            }

                            // Each byte of a result's UID buffer is appended as a char, and the
                            // device is added with only the UID set.
                            for (int i = 0; i < numCamFound[0]; i++) {
                                uid = "";
                                for (int j = 0; j < LanSearchResult[i].UID.length; j++)
                                    uid = uid + (char) LanSearchResult[i].UID[j];
                                // The buffer's null padding after the UID is dropped.
                                uid = uid.trim();
                                myApp.addDevice(uid, null, null, null, null, null, null, null, null, null, null,null, true,true);
                            }
                        }
                        // The commit happens only if no exit ran meanwhile, so a torn-down
                        // application is not written back.
                        synchronized(MyApplication.iotcLock) { //Blocco sulle operazioni sull'SDK TUTK
                            if (!exited) {
                                myApp.commit();
                            }
                        }
                    }
                    return null;

                }

                // Runs on the UI thread: every fragment is told its data changed, the wait dialog
                // is dismissed unless an exit is in progress, and both load flags are cleared. The
                // current section's fragment is then rebuilt unless the activity is finishing.
                @Override
                protected void onPostExecute(Void result) {
                    List<Fragment> frags = getSupportFragmentManager().getFragments();
                    for(int i = 0; i < frags.size(); i++) {
                        DevicesFragment df = (DevicesFragment) frags.get(i);
                        if(df != null) {
                            df.notifyDataSetChanged();
                        }
                    }
                    if(waitDialog != null && !exitPressed) {
                        waitDialog.dismiss();
                        wait = false;
                        waitDialog.setCancelable(true);
                    }
                    isLoading = false;
                    isReloadingList = false;
                    if(pushError) {
                        Toast.makeText(myApp,getString(R.string.push_registration_error),Toast.LENGTH_LONG).show();
                    }
                    // Skips the fragment commit on an activity that is finishing, as after the
                    // exit path's finish().
                    if(!isFinishing()) {
                        changeFragment(myApp.getLastSection(),false);
                    }
                }

            }.execute();
        }
    }

    public boolean isLoading() {
        return isLoading;
    }

    /**
     * Returns true only when Google Play services report SUCCESS. It is called from the loading
     * task's background thread, so the error dialog for a user-resolvable problem is posted to the
     * UI thread; both failure cases return false.
     */
    private boolean checkPlayServices() {
        final GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        final int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if(apiAvailability.isUserResolvableError(resultCode)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        apiAvailability.getErrorDialog(activity,resultCode,9000).show();
                    }
                });
            }
            return false;
        }
        return true;
    }

    /**
     * Tears down the device state with ExitAsync(false), whose onPostExecute then reloads. An
     * offline session is switched online, logged in and the activity relaunched; an online one
     * calls loadLists. cancelable only sets whether an already showing wait dialog may be
     * dismissed, because ExitAsync(false) does not show it.
     */
    public void restart(boolean cancelable) {
        if(waitDialog!=null) {
            waitDialog.setCancelable(cancelable);
            wait = true;
        }
        new ExitAsync(false).execute();
    }

    /**
     * Re-authenticates with the stored username and this session's password and returns a code for
     * onPostExecute: -2 when cloudAuth returns false, -1 when anything throws, and 0 on success
     * once no load is running.
     */
    private class CheckAuthentication extends AsyncTask<Void,Void,Integer>{

        @Override
        protected Integer doInBackground(Void... params) {
            SharedPreferences settings = getSharedPreferences("LoginActivity", 0);

            String username = settings.getString("username", "");
            String password = myApp.getPassword();

            try {
                WebCloudClient myClient = myApp.createHttpsClient();
                if(!myClient.cloudAuth(username,password)) {
                    return -2;
                }
            } catch (Exception ex) {
                return -1;
            }

            // Waits until a running loadLists clears isLoading, so restart(true) never overlaps a
            // load. This task runs apart from the serial executor, where that load may be queued.
            while(isLoading) {
                SystemClock.sleep(100);
            }

            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // -2 offers only an OK button, which logs out through ExitAsync(true); -1 only
            // informs; 0 restarts with a cancellable dialog. Both error cases dismiss the wait
            // dialog unless an exit is running.
            switch (result) {
                case -2: //Problema di autenticazione
                    AlertDialog loginFailed = new AlertDialog.Builder(activity).create();
                    loginFailed.setCancelable(true);
                    loginFailed.setMessage(getString(R.string.relogin_unauthorized));
                    loginFailed.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.dialog_OK), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            wait = true;
                            new ExitAsync(true).execute();
                        }
                    });
                    loginFailed.show();
                    if(waitDialog != null && !exitPressed) {
                        waitDialog.dismiss();
                        wait = false;
                    }
                    break;
                case -1: //Problemi di connessione
                    AlertDialog connectionFailed = new AlertDialog.Builder(activity).create();
                    connectionFailed.setCancelable(true);
                    connectionFailed.setMessage(getString(R.string.connection_error_check_and_retry));
                    connectionFailed.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.dialog_OK), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    connectionFailed.show();
                    if(waitDialog != null && !exitPressed) {
                        waitDialog.dismiss();
                        wait = false;
                    }
                    break;
                case 0: //Autorizzazione avvenuta
                    restart(true);
                    break;
            }
        }
    }

    /**
     * Has two modes. With doExit, the constructor shows a non-cancellable wait dialog, the stored
     * push id is cleared, and afterwards LoginActivity starts on a cleared task and this activity
     * finishes. Without it, the teardown is followed by a reload. In both modes myApp.exit() and
     * exited = true happen together under iotcLock, so the loading task sees them as one step.
     */
    private class ExitAsync extends AsyncTask<Void,Void,Void> {

        private boolean doExit;
        private boolean wasOffline;

        protected ExitAsync(boolean doExit) {
            this.doExit = doExit;
            // Captured at construction on the UI thread, before the teardown, and read in
            // onPostExecute to pick the reload path.
            wasOffline = myApp.isOffline();
            if(doExit) {
                if (waitDialog != null) {
                    waitDialog.setCancelable(false);
                    waitDialog.show();
                }
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            if(doExit) {
                SharedPreferences settings = getSharedPreferences("LoginActivity", 0);
                // Clearing the stored id makes the next loadLists after login register for push
                // again.
                String regid = settings.getString(SH_PREFERENCES_GCM_REG_ID, "");
                if (!regid.equals("")) {
                    SharedPreferences.Editor edit = settings.edit();
                    edit.putString(SH_PREFERENCES_GCM_REG_ID, "");
                    edit.commit();
                }
            }

            synchronized(MyApplication.iotcLock) { //Blocco sulle operazioni sull'SDK TUTK
                myApp.exit();
                exited = true;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void results) {
            // The fragments are refreshed so their lists reflect the torn-down state.
            List<Fragment> frags = getSupportFragmentManager().getFragments();
            for(int i = 0; i < frags.size(); i++) {
                DevicesFragment df = (DevicesFragment) frags.get(i);
                if(df != null) {
                    df.notifyDataSetChanged();
                }
            }

            if(doExit) {
                Intent intent = new Intent(myApp, LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            } else {
                // exited is cleared under the lock before reloading, so the new load is not
                // stopped at its first check.
                synchronized(MyApplication.iotcLock) {
                    exited = false;
                }

                // An offline session becomes online through setOffline(false) and logIn, and the
                // activity relaunches with its own intent so onCreate loads everything again.
                if(wasOffline) {
                    myApp.setOffline(false);
                    myApp.logIn();
                    Intent intent = getIntent();
                    finish();
                    startActivity(intent);
                } else {
                    loadLists();
                }
            }
        }
    }
}
