/*
 * Holds the process-wide state shared by every screen: the in-memory device list, the local device
 * database, the cloud client, the Wi-Fi helper, the language settings and the chosen app flavour,
 * which is set once in onCreate from the package name. Callers write device rows through
 * addDevice, savePasswordForDevice and changeNotificationMode, and then call commit, which reads
 * every row back and brings the live device list in line with it. logIn uploads, on a background
 * thread, the rows marked while offline. exit disconnects each device and blocks until the list is
 * empty before shutting the tunnel agent down. Each database helper opens and closes the DB
 * itself, and reset leaves a flag set that only commit clears.
 */
package com.norbero.cloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import com.norbero.cloudsdk.Camera;
import com.norbero.cloudsdk.CloudDevice;
import com.norbero.cloudsdk.Device;
import com.norbero.cloudsdk.Nvr;
import com.norbero.cloudsdk.TUTKTunnelWrap;
import com.norbero.net.WebCloudClient;
import com.norbero.net.Wifi;
import com.norbero.utils.DB;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Semaphore;

public class MyApplication extends Application {

    /**
     * One value per packaged build; onCreate picks it by matching the package name exactly.
     */
    public enum AppFlavour {
        NORBERO_CLOUD_FULL, NORBERO_CLOUD_LITE, NORBERO_CLOUD_NET, ELKRON_CLOUD, BITRONVIDEO_CLOUD
    }

    /**
     * Keys for the language and country stored in the unnamed private preferences file that
     * onCreate opens.
     */
    private static final String SH_PREFERENCES_LANGUAGE = "language";
    private static final String SH_PREFERENCES_COUNTRY = "country";

    /**
     * Static, so every instance and thread shares one lock; onCreate creates it only if it is
     * still null, and exit holds it around the tunnel agent deinitialisation.
     */
    public static Object iotcLock;

    public static final int ORIENTATION_PORTRAIT_NORMAL = 1;
    public static final int ORIENTATION_LANDSCAPE_NORMAL = 3;
    public static final int ORIENTATION_LANDSCAPE_INVERTED = 4;

    static {
        // A load failure is only logged, so the class still initialises; any later native call
        // into this library would throw UnsatisfiedLinkError.
        try {
            System.loadLibrary("P2PTunnelAPIs");
        } catch (UnsatisfiedLinkError ule) {
            Log.e("Application", "loadLibrary(P2PTunnelAPIs), " + ule.getMessage());
        }
    }

    /**
     * Replaced by a new instance after reset; every method that uses it opens it first and closes
     * it afterwards.
     */
    private DB db;

    private Wifi wifi;
    /**
     * Live device objects built by commit from the database rows; lookups by UID go through
     * findDeviceInListByUid.
     */
    private List<CloudDevice> devices;
    private WebCloudClient httpsClient;
    /**
     * Null until setPassword runs, which makes getPassword fall back to the stored login
     * preference.
     */
    private String password;

    /**
     * Never negative, because setLastSection clamps it.
     */
    private int lastSection;
    private int lastIndex;
    /**
     * When true, savePasswordForDevice marks devices for upload and logIn skips the upload pass;
     * exit sets it back to false.
     */
    private boolean offline;
    /**
     * True from onCreate until the first logIn call.
     */
    private boolean firstLogIn;
    private SharedPreferences sharedPreferences;
    /**
     * Set by reset and cleared only at the end of commit, so a second reset before commit is
     * refused.
     */
    private boolean resettingDB;
    /**
     * Derived from the package name separately from flavour, and read only through the deprecated
     * accessors.
     */
    private boolean isLite;
    private boolean isElkron;
    private boolean isNet;
    /**
     * Stays null when the package name matches none of the switch cases.
     */
    private AppFlavour flavour;

    /**
     * Starts with zero permits, so exit's acquire blocks until the device list has emptied and a
     * release has run.
     */
    private static Semaphore sem;

    static {
        sem = new Semaphore(0);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // isLite is true for every package except the three named here, which includes builds
        // whose flavour is not the lite one.
        isLite = (!this.getPackageName().equals("com.norbero.cloud_full") && !this.getPackageName().equals("com.elkron.cloud") && !this.getPackageName().equals("com.norbero.cloudnet"));
        isElkron = this.getPackageName().equals("com.elkron.cloud");
        isNet = this.getPackageName().equals("com.norbero.cloudnet");

        switch (this.getPackageName()) {
            case "com.norbero.cloud_full":
                flavour = AppFlavour.NORBERO_CLOUD_FULL;
                break;
            case "com.norbero.cloudnet":
                flavour = AppFlavour.NORBERO_CLOUD_NET;
                break;
            case "com.norbero.cloudlite":
                flavour = AppFlavour.NORBERO_CLOUD_LITE;
                break;
            case "com.norbero.bvcloud":
                flavour = AppFlavour.BITRONVIDEO_CLOUD;
                break;
            case "com.elkron.cloud":
                flavour = AppFlavour.ELKRON_CLOUD;
                break;
        }

        Log.i("MyApplication", "Starting app: " + flavour);

        // Kept across repeated onCreate calls in one process because the field is static and only
        // set while null.
        if (iotcLock == null) {
            iotcLock = new Object();
        }

        // The preferences must exist before getLanguage or getCountry runs, since both read them.
        sharedPreferences = this.getSharedPreferences("", MODE_PRIVATE);

        // Each single call on the list is synchronized. findDeviceInListByUid also holds the
        // list's own lock across its loop.
        devices = Collections.synchronizedList(new ArrayList<CloudDevice>());

        db = new DB(this);
        resettingDB = false;

        wifi = new Wifi(this);

        // Defaults for the UI position: the first device, and the section constant taken from
        // MainActivity.
        setLastIndex(0);
        setLastSection(MainActivity.TLC_MINE);

        setOffline(false);

        firstLogIn = true;

        // This flavour switches on a process-wide mode in the Camera class before any device is
        // created.
        if (getFlavour() == AppFlavour.BITRONVIDEO_CLOUD) {
            Camera.setBView(true);
        }

    }

    /**
     * Chooses a mailto URI by flavour; flavours without a case of their own fall to the default
     * address.
     */
    public Uri getCustomerServiceMailto() {
        Uri uri;
        switch (getFlavour()) {
            case ELKRON_CLOUD:
                uri = Uri.parse("mailto:Brand Two Customer Service<support@brand-two.example>");
                break;
            case BITRONVIDEO_CLOUD:
                uri = Uri.parse("mailto:Customer Service<support@brand-three.example>");
                break;
            default:
                uri = Uri.parse("mailto:Brand One Customer Service<support@brand-one.example>");
        }

        return uri;
    }

    /**
     * Does nothing when context is null; otherwise shows a yes/no dialog whose texts come from the
     * activity's resources.
     */
    public static void showAlertBuyFull(final Activity context) {
        if (context != null) {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Both buttons dismiss the dialog first; only the positive one then opens the
                    // store listing through an ACTION_VIEW intent.
                    switch (which) {
                        case AlertDialog.BUTTON_POSITIVE:
                            Uri marketUri = Uri.parse("market://details?id=com.norbero.cloud_full");
                            Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
                            context.startActivity(marketIntent);
                            break;
                        case AlertDialog.BUTTON_NEGATIVE:
                            break;
                    }
                }
            };

            AlertDialog buyFull = new AlertDialog.Builder(context).create();
            buyFull.setMessage(context.getString(R.string.buy_full));
            buyFull.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.dialog_yes), dialogClickListener);
            buyFull.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.dialog_no), dialogClickListener);
            buyFull.show();
        }
    }

    public AppFlavour getFlavour() {
        return flavour;
    }

    /**
     * Returns true for a lite build even when context is null, in which case no dialog is shown;
     * for any other build it returns false and shows nothing.
     */
    @Deprecated
    public boolean isLite(final Activity context) {
        boolean ret = false;
        if (isLite()) {

            if (context != null) {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        switch (which) {
                            case AlertDialog.BUTTON_POSITIVE:
                                Uri marketUri = Uri.parse("market://details?id=com.norbero.cloud_full");
                                Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
                                context.startActivity(marketIntent);
                                break;
                            case AlertDialog.BUTTON_NEGATIVE:
                                break;
                        }
                    }
                };

                AlertDialog buyFull = new AlertDialog.Builder(context).create();
                // Unlike showAlertBuyFull, these texts are read from the application's resources
                // rather than from the activity.
                buyFull.setMessage(getString(R.string.buy_full));
                buyFull.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.dialog_yes), dialogClickListener);
                buyFull.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.dialog_no), dialogClickListener);
                buyFull.show();
            }

            ret = true;
        }

        return ret;
    }

    @Deprecated
    public boolean isLite() {
        return isLite;
    }

    @Deprecated
    public boolean isElkron() {
        return isElkron;
    }

    @Deprecated
    public boolean isNet() {
        return isNet;
    }

    public String getAppName() {
        return getString(R.string.app_name);
    }

    /**
     * Read from the "LoginActivity" preferences file; an empty string comes back when nothing was
     * stored.
     */
    public String getUsername() {
        return getSharedPreferences("LoginActivity", MODE_PRIVATE).getString("username", "");
    }

    /**
     * The password of this session's login, or the remembered one when no login ran yet.
     */
    public String getPassword() {
        return password != null ? password : getSharedPreferences("LoginActivity", MODE_PRIVATE).getString("password", "");
    }

    /**
     * Passing null makes getPassword read the stored preference again.
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * The synchronized list itself is returned, so a caller that loops over it must hold its lock,
     * as findDeviceInListByUid does.
     */
    public List<CloudDevice> getDevices() {
        return devices;
    }

    public int getNumberOfDevices() {
        return devices.size();
    }

    /**
     * Returns null when index is at or beyond the list size.
     */
    public CloudDevice getDevice(int index) {
        CloudDevice rit = null;
        if (index < getNumberOfDevices()) {
            rit = devices.get(index);
        }
        return rit;
    }

    /**
     * Returns null for an out-of-range index or a non-camera device; lastIndex is updated only
     * when a camera is found.
     */
    public Camera getCamera(int index) {
        CloudDevice cd;
        Camera cam = null;

        if (index < getNumberOfDevices()) {
            cd = devices.get(index);
            if (cd instanceof Camera) {
                cam = (Camera) cd;
                setLastIndex(index);
            }
        }
        return cam;
    }

    public CloudDevice getDevice(String uid) {
        return findDeviceInListByUid(uid);
    }

    /**
     * Looks the UID up and returns the device only when it is a Camera, otherwise null.
     */
    public Camera getCamera(String uid) {
        CloudDevice cd = this.findDeviceInListByUid(uid);
        return cd instanceof Camera ? (Camera) cd : null;
    }

    public int getLastIndex() {
        return lastIndex;
    }

    public void setLastIndex(int lastIndex) {
        this.lastIndex = lastIndex;
    }

    public boolean isOffline() {
        return offline;
    }

    public void setOffline(boolean off) {
        offline = off;
    }

    /**
     * Writes one device row; the same password goes to the LAN column when onLan is true and to
     * the web column otherwise, so it lands in the web column when onLan is null or false.
     */
    public void addDevice(String uid, String type, String password, Integer port, String name, String description, String position, Boolean auth, Boolean owner, Boolean invited, String acl, Boolean onWeb, Boolean onLan, boolean inApp) {

        db.open();
        if (onLan != null && onLan) {
            db.insertDevice(uid, type, password, null, port, name, position, description, auth, owner, invited, acl, onWeb, onLan, inApp);
        } else {
            db.insertDevice(uid, type, null, password, port, name, position, description, auth, owner, invited, acl, onWeb, onLan, inApp);
        }
        db.close();
    }

    /**
     * Calls the full form with onWeb true and onLan null, so the password is stored as the web
     * password.
     */
    public void addDevice(String uid, String type, String password, Integer port, String name, String description, String position, Boolean auth, Boolean owner, Boolean invited, String acl, boolean inApp) {
        this.addDevice(uid, type, password, port, name, description, position, auth, owner, invited, acl, true, null, inApp);
    }

    /**
     * The device is flagged as deleted before it leaves the list, so code still holding a
     * reference can see it is gone.
     */
    public void removeDevice(int index) {
        CloudDevice cd = devices.get(index);
        cd.setDeleted();
        devices.remove(index);
    }

    /**
     * A null argument skips the flag and is still passed to remove; the return value is whether
     * the list held the device.
     */
    public boolean removeDevice(CloudDevice cd) {
        if (cd != null) {
            cd.setDeleted();
        }
        return devices.remove(cd);
    }

    /**
     * Returns false and does nothing while an earlier reset has not yet been followed by commit.
     * Otherwise it clears the database and then replaces the DB object with a new one.
     */
    public boolean reset() {
        boolean ret = true;

        if (resettingDB)
            ret = false;
        else {
            resettingDB = true;
            db.open();
            db.reset();
            db.close();
            db = new DB(this);
        }
        return ret;
    }

    /**
     * Reconciles the live list with every database row. A row with neither the web nor the LAN
     * flag removes its device; a new flagged row creates one; a row whose type string no longer
     * matches the device's rebuilds it; any other match just refreshes the fields. The refreshed
     * fields come from the row rather than from the device.
     */
    public void commit() {
        CloudDevice device;
        String uid;
        boolean newOnLan, newOnWeb, newInAppLite;
        String devType, password;
        db.open();
        // A null selection argument is passed here to read every row.
        Cursor cu = db.select(null);

        while (cu.moveToNext()) {
            uid = DB.getUid(cu);
            newOnWeb = DB.getOnWeb(cu);
            newOnLan = DB.getOnLan(cu);
            newInAppLite = DB.getAppLite(cu);
            devType = DB.getDeviceType(cu);

            device = findDeviceInListByUid(uid);
            // The device is stopped before removal so it does not keep running after it leaves the
            // list.
            if (device != null && !newOnWeb && !newOnLan) {
                device.stop();
                removeDevice(device);
            } else if (device == null && (newOnWeb || newOnLan)) {
                // The web password wins when both flags are set; the LAN password is used only for
                // a LAN-only row.
                password = "";
                if (newOnWeb) {
                    password = DB.getPasswordWeb(cu);
                } else if (newOnLan) {
                    password = DB.getPasswordLan(cu);
                }

                // Only the type string "nvr" builds an Nvr; a null or any other type builds a
                // Camera in the LOADING state. For an Nvr, the in-app flag is forced true in every
                // flavour except the lite one.
                if (DB.getDeviceType(cu) != null && DB.getDeviceType(cu).equals("nvr")) {
                    device = new Nvr(uid, password, DB.getPort(cu), DB.getName(cu),
                            DB.getDescription(cu), DB.getPosition(cu), DB.getDefaultStream(cu),
                            DB.getAuthorized(cu), DB.getOwner(cu), DB.getInvited(cu), DB.getAcl(cu),
                            DB.getOnLan(cu), DB.getOnWeb(cu), DB.getNotificationMode(cu),
                            getFlavour() != AppFlavour.NORBERO_CLOUD_LITE || DB.getAppLite(cu),
                            null);
                } else {
                    device = new Camera(uid, password, Device.State.LOADING, DB.getName(cu),
                            DB.getDescription(cu), DB.getPosition(cu), DB.getDefaultStream(cu),
                            DB.getAuthorized(cu), DB.getOwner(cu), DB.getInvited(cu),
                            DB.getOnLan(cu), DB.getOnWeb(cu), DB.getNotificationMode(cu),
                            DB.getAppLite(cu), null);
                }

                devices.add(device);
            } else if (device != null && (devType == null || !devType.equals(device.getDeviceType()))) {
                // Reached only when at least one flag is set, because the first branch already
                // handled rows with neither; a null type also counts as a mismatch, so such a
                // device is rebuilt as a Camera.
                device.stop();
                removeDevice(device);

                password = "";
                if (newOnWeb) {
                    password = DB.getPasswordWeb(cu);
                } else if (newOnLan) {
                    password = DB.getPasswordLan(cu);
                }

                if (DB.getDeviceType(cu) != null && DB.getDeviceType(cu).equals("nvr")) {
                    device = new Nvr(uid, password, DB.getPort(cu), DB.getName(cu),
                            DB.getDescription(cu), DB.getPosition(cu), DB.getDefaultStream(cu),
                            DB.getAuthorized(cu), DB.getOwner(cu), DB.getInvited(cu), DB.getAcl(cu),
                            DB.getOnLan(cu), DB.getOnWeb(cu), DB.getNotificationMode(cu),
                            getFlavour() != AppFlavour.NORBERO_CLOUD_LITE || DB.getAppLite(cu),
                            null);
                } else {
                    device = new Camera(uid, password, Device.State.LOADING, DB.getName(cu),
                            DB.getDescription(cu), DB.getPosition(cu), DB.getDefaultStream(cu),
                            DB.getAuthorized(cu), DB.getOwner(cu), DB.getInvited(cu),
                            DB.getOnLan(cu), DB.getOnWeb(cu), DB.getNotificationMode(cu),
                            DB.getAppLite(cu), null);
                }

                devices.add(device);
            } else if (device != null) {
                // Decides whether the device must restart after its fields change.
                boolean newInfo = false;
                // A restart is needed when authorisation, the LAN flag or the web flag changed and
                // the device was not already both authorised and on the web. Example: an
                // authorised device already on the web whose LAN flag flips gives true && (false
                // || false) = false, so there is no restart; an unauthorised device that becomes
                // authorised gives true && true, so it restarts.
                if ((device.isAuthorized() != DB.getAuthorized(cu) || device.isLan() != DB
                        .getOnLan(cu) || device.isOnWebDb() != DB.getOnWeb(cu))
                        && (!device.isAuthorized() || !device
                        .isOnWebDb())) {
                    newInfo = true;
                }
                // In the lite flavour, a change of the in-app flag also forces a restart.
                if (getFlavour() == AppFlavour.NORBERO_CLOUD_LITE && device
                        .isInAppLite() != newInAppLite) {
                    device.setInAppLite(newInAppLite);
                    newInfo = true;
                }

                device.setName(DB.getName(cu));
                device.setDescription(DB.getDescription(cu));
                device.setPosition(DB.getPosition(cu));
                device.setAuthorized(DB.getAuthorized(cu));
                device.setMine(DB.getOwner(cu));
                device.setLan(newOnLan);
                device.setOnWebDb(newOnWeb);
                device.setPort(DB.getPort(cu));
                // The password is refreshed only for authorised devices, and only from the web
                // column, using the flag just copied from the row.
                if (device.isAuthorized()) {
                    device.setPassword(DB.getPasswordWeb(cu));
                }

                // stop runs before reload, so the device is restarted with the updated fields.
                if (newInfo) {
                    device.stop();
                    device.reload();
                }
            }

        }

        if (cu != null) {
            cu.close();
        }
        db.close();
        // Clearing the flag here lets the next reset run.
        resettingDB = false;
    }

    /**
     * Stores pwd as the LAN password. When offline, it also marks the row for upload so the next
     * logIn sends it to the cloud, and tells the user it was saved locally.
     */
    public boolean savePasswordForDevice(final String uid, String pwd) {
        db.open();
        boolean ret = db.setPasswordLan(uid, pwd);
        if (isOffline()) {
            db.setPutOnCloud(uid, true);

            // Posting to the main looper lets the toast show whatever thread calls this method.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run() {

                    Toast.makeText(getApplicationContext(), R.string.device_saved_locally, Toast
                            .LENGTH_LONG).show();
                }
            });
        }
        db.close();
        return ret;
    }

    /**
     * Returns whatever the DB reports for the update.
     */
    public boolean changeNotificationMode(String uid, int mode) {
        db.open();
        boolean ret = db.setNotificationMode(uid, mode);
        db.close();
        return ret;
    }

    /**
     * Always builds a new client and makes it the one that getHttpsClient returns from now on.
     */
    public WebCloudClient createHttpsClient() throws Exception {
        httpsClient = new WebCloudClient(this);
        return httpsClient;
    }

    /**
     * Builds the client on first use only; later calls return the same instance until
     * createHttpsClient replaces it.
     */
    public WebCloudClient getHttpsClient() throws Exception {
        if (httpsClient == null) {
            httpsClient = new WebCloudClient(this);
        }
        return httpsClient;
    }

    /**
     * Rebuilt here only if the field is null; onCreate sets it at startup.
     */
    public Wifi getWifi() {
        if (wifi == null) {
            wifi = new Wifi(this);
        }
        return wifi;
    }

    /**
     * Synchronized, so two exit calls cannot run at once; the caller's thread blocks in acquire
     * until every device has left the list.
     */
    public synchronized void exit() {
        // A snapshot array is used because the listeners below remove devices from the list while
        // this loop is still running.
        CloudDevice[] devs = devices.toArray(new CloudDevice[0]);
        // With no devices, nobody would ever release the semaphore, so the permit is given here
        // before acquire.
        if (devs.length == 0) {
            sem.release();
        } else {
            for (int i = 0; i < devs.length; i++) {
                final CloudDevice cd = devs[i];
                // Each device receives the listener before disconnect is called, so its state
                // change cannot be missed.
                cd.addDeviceListener(new Device.DeviceListener() {
                    @Override
                    public boolean onStateChanged(Device device, int channel, Device.State state) {
                        // Only a DISCONNECTED or ERROR state takes the device out of the list;
                        // other states leave it in.
                        if (state == Device.State.DISCONNECTED || state == Device.State.ERROR) {
                            removeDevice((CloudDevice) device);
                            device.removeAllDeviceListeners();
                        }
                        // The permit is released when the last device has gone, which wakes the
                        // acquire below.
                        if (devices.size() == 0) {
                            sem.release();
                        }
                        return false;
                    }

                    @Override
                    public boolean onAlarm(Device device, int channel, int alarmType) {
                        return false;
                    }
                });

                cd.disconnect();
            }
        }

        // An interrupt is only printed and shutdown goes on, so the tunnel agent can be torn down
        // while devices remain in the list.
        try {
            sem.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Tunnel teardown happens after all devices are gone and under the shared lock.
        synchronized (iotcLock) {
            TUTKTunnelWrap.P2PTunnelAgentDeInitialize();
        }

        setOffline(false);
    }

    /**
     * Runs the upload of rows marked while offline on a new thread, so the caller returns at once.
     */
    public void logIn() {
        // Cleared before the thread starts, so isFirstLogIn returns false from this call onward.
        firstLogIn = false;

        new Thread() {
            public void run() {
                boolean addedDevice = false;
                if (!isOffline()) {
                    db.open();

                    Cursor cu = db.select(null);
                    while (cu.moveToNext()) {
                        // Offline is checked again for each row, so going offline partway through
                        // stops later uploads and keeps their marks.
                        if (!isOffline() && DB.getPutOnCloud(cu)) {
                            // Rows already on the web need no upload; their mark is cleared right
                            // away.
                            if (!DB.getOnWeb(cu)) {
                                try {
                                    WebCloudClient myclient = getHttpsClient();
                                    String name = DB.getName(cu);
                                    String desc = DB.getDescription(cu);
                                    String pos = DB.getPosition(cu);
                                    // The port is sent as text, and null names, descriptions and
                                    // positions are sent as empty strings.
                                    int result = myclient.cloudNewCam(DB.getUid(cu), DB.getPasswordLan
                                            (cu), "" + DB.getPort(cu),
                                            name != null ? name : "",
                                            desc != null ? desc : "",
                                            pos != null ? pos : "");
                                    // Any non-negative result counts as added; only
                                    // CONNECTION_ERROR keeps the mark, so any other negative
                                    // result clears it without adding.
                                    if (result >= 0) {
                                        addedDevice = true;
                                    } else if (result == WebCloudClient.CONNECTION_ERROR) {
                                        continue;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    continue;
                                }
                            }
                            // The mark is cleared when the cloud answered, or when the row was
                            // already on the web. An upload that could not reach the cloud keeps
                            // its mark and is tried again on a later login.
                            db.setPutOnCloud(DB.getUid(cu), false);
                        }
                    }
                    cu.close();
                    db.close();
                }

                // At most one toast is shown, however many rows were uploaded, and it is posted to
                // the main looper because this is a background thread.
                if (addedDevice) {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        public void run() {

                            Toast.makeText(getApplicationContext(), R.string
                                    .local_device_auto_add, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Reads a flag stored in the database, not in preferences.
     */
    public boolean hasDrawerBeenOpenedByUser() {
        db.open();
        boolean ret = db.hasDrawerBeenOpened();
        db.close();
        return ret;
    }

    public void setDrawerBeenOpened() {
        db.open();
        db.insertSettingsDrawerOpened();
        db.close();
    }

    public boolean isFirstLogIn() {
        return firstLogIn;
    }

    /**
     * Applies the stored language and country to the application's resources; callers see the
     * change only in resources loaded after this call.
     */
    public void useLanguage() {
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = new Locale(getLanguage(), getCountry());
        res.updateConfiguration(conf, dm);
    }

    /**
     * When no language is stored, the current configuration's language is saved and returned. From
     * then on later system language changes no longer apply here until setLanguage is called.
     */
    public String getLanguage() {
        String language = sharedPreferences.getString(SH_PREFERENCES_LANGUAGE, "");
        if (language.equals("")) {
            Resources res = getResources();
            Configuration conf = res.getConfiguration();
            language = conf.locale.getLanguage();
            setLanguage(language);
        }
        return language;
    }

    /**
     * Works like getLanguage: an empty stored value is replaced by the current configuration's
     * country and saved.
     */
    public String getCountry() {
        String country = sharedPreferences.getString(SH_PREFERENCES_COUNTRY, "");
        if (country.equals("")) {
            Resources res = getResources();
            Configuration conf = res.getConfiguration();
            country = conf.locale.getCountry();
            setCountry(country);
        }
        return country;
    }

    /**
     * commit writes synchronously, so a getLanguage call right afterwards sees the new value.
     */
    public void setLanguage(String lCode) {
        SharedPreferences.Editor prefsEd = sharedPreferences.edit();
        prefsEd.putString(SH_PREFERENCES_LANGUAGE, lCode);
        prefsEd.commit();
    }

    public void setCountry(String cCode) {
        SharedPreferences.Editor prefsEd = sharedPreferences.edit();
        prefsEd.putString(SH_PREFERENCES_COUNTRY, cCode);
        prefsEd.commit();
    }

    /**
     * True only when external storage reports the mounted state; a read-only mount counts as
     * false.
     */
    public boolean isSDCardIn() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Negative values are clamped to 0, so -3 becomes 0 and 2 stays 2.
     */
    public void setLastSection(int lastSection) {
        this.lastSection = (lastSection < 0) ? 0 : lastSection;
    }

    public int getLastSection() {
        return lastSection;
    }

    /**
     * Returns the first device whose UID equals uid, or null. A null uid matches nothing, since
     * equals is called on the device's UID.
     */
    private CloudDevice findDeviceInListByUid(String uid) {
        CloudDevice rtn = null;
        // The list is held while it is read, so no other thread removes a device in between.
        synchronized (devices) {
            for (int i = 0; i < devices.size(); i++) {
                if (devices.get(i).getUID().equals(uid)) {
                    rtn = devices.get(i);
                    break;
                }
            }
        }
        return rtn;
    }

    /**
     * Maps a status code to a localised message. A null context gives "Error". Any code without a
     * case, such as -9, -21 or 42, falls to the default and gets the same text as code 0.
     */
    public static String strerror(Context c, int code) {
        String ret;
        if (c == null) {
            ret = "Error";
        } else {
            switch (code) {
                case 0:
                    ret = c.getString(R.string.IOTC_ER_NoERROR);
                    break;
                case -1:
                    ret = c.getString(R.string.IOTC_ER_SERVER_NOT_RESPONSE);
                    break;
                case -2:
                    ret = c.getString(R.string.IOTC_ER_FAIL_RESOLVE_HOSTNAME);
                    break;
                case -3:
                    ret = c.getString(R.string.IOTC_ER_ALREADY_INITIALIZED);
                    break;
                case -4:
                    ret = c.getString(R.string.IOTC_ER_FAIL_CREATE_MUTEX);
                    break;
                case -5:
                    ret = c.getString(R.string.IOTC_ER_FAIL_CREATE_THREAD);
                    break;
                case -6:
                    ret = c.getString(R.string.IOTC_ER_FAIL_CREATE_SOCKET);
                    break;
                case -7:
                    ret = c.getString(R.string.IOTC_ER_FAIL_SOCKET_OPT);
                    break;
                case -8:
                    ret = c.getString(R.string.IOTC_ER_FAIL_SOCKET_BIND);
                    break;
                case -10:
                    ret = c.getString(R.string.IOTC_ER_UNLICENSE);
                    break;
                case -11:
                    ret = c.getString(R.string.IOTC_ER_LOGIN_ALREADY_CALLED);
                    break;
                case -12:
                    ret = c.getString(R.string.IOTC_ER_NOT_INITIALIZED);
                    break;
                case -13:
                    ret = c.getString(R.string.IOTC_ER_TIMEOUT);
                    break;
                case -14:
                    ret = c.getString(R.string.IOTC_ER_INVALID_SID);
                    break;
                case -15:
                    ret = c.getString(R.string.IOTC_ER_UNKNOWN_DEVICE);
                    break;
                case -16:
                    ret = c.getString(R.string.IOTC_ER_FAIL_GET_LOCAL_IP);
                    break;
                case -17:
                    ret = c.getString(R.string.IOTC_ER_LISTEN_ALREADY_CALLED);
                    break;
                case -18:
                    ret = c.getString(R.string.IOTC_ER_EXCEED_MAX_SESSION);
                    break;
                case -19:
                    ret = c.getString(R.string.IOTC_ER_CAN_NOT_FIND_DEVICE);
                    break;
                case -20:
                    ret = c.getString(R.string.IOTC_ER_CONNECT_IS_CALLING);
                    break;
                case -22:
                    ret = c.getString(R.string.IOTC_ER_SESSION_CLOSE_BY_REMOTE);
                    break;
                case -23:
                    ret = c.getString(R.string.IOTC_ER_REMOTE_TIMEOUT_DISCONNECT);
                    break;
                case -24:
                    ret = c.getString(R.string.IOTC_ER_DEVICE_NOT_LISTENING);
                    break;
                case -26:
                    ret = c.getString(R.string.IOTC_ER_CH_NOT_ON);
                    break;
                case -27:
                    ret = c.getString(R.string.IOTC_ER_FAIL_CONNECT_SEARCH);
                    break;
                case -28:
                    ret = c.getString(R.string.IOTC_ER_MASTER_TOO_FEW);
                    break;
                case -29:
                    ret = c.getString(R.string.IOTC_ER_AES_CERTIFY_FAIL);
                    break;
                case -31:
                    ret = c.getString(R.string.IOTC_ER_SESSION_NO_FREE_CHANNEL);
                    break;
                case -32:
                    ret = c.getString(R.string.IOTC_ER_TCP_TRAVEL_FAILED);
                    break;
                case -33:
                    ret = c.getString(R.string.IOTC_ER_TCP_CONNECT_TO_SERVER_FAILED);
                    break;
                case -34:
                    ret = c.getString(R.string.IOTC_ER_CLIENT_NOT_SECURE_MODE);
                    break;
                case -35:
                    ret = c.getString(R.string.IOTC_ER_CLIENT_SECURE_MODE);
                    break;
                case -36:
                    ret = c.getString(R.string.IOTC_ER_DEVICE_NOT_SECURE_MODE);
                    break;
                case -37:
                    ret = c.getString(R.string.IOTC_ER_DEVICE_SECURE_MODE);
                    break;
                case -38:
                    ret = c.getString(R.string.IOTC_ER_INVALID_MODE);
                    break;
                case -39:
                    ret = c.getString(R.string.IOTC_ER_EXIT_LISTEN);
                    break;
                case -40:
                    ret = c.getString(R.string.IOTC_ER_NO_PERMISSION);
                    break;
                case -41:
                    ret = c.getString(R.string.IOTC_ER_NETWORK_UNREACHABLE);
                    break;
                case -42:
                    ret = c.getString(R.string.IOTC_ER_FAIL_SETUP_RELAY);
                    break;
                case -43:
                    ret = c.getString(R.string.IOTC_ER_NOT_SUPPORT_RELAY);
                    break;
                case -44:
                    ret = c.getString(R.string.IOTC_ER_NO_SERVER_LIST);
                    break;
                case -45:
                    ret = c.getString(R.string.IOTC_ER_DEVICE_MULTI_LOGIN);
                    break;
                case -46:
                    ret = c.getString(R.string.IOTC_ER_INVALID_ARG);
                    break;
                // These two positive codes come from a separate code space and are mapped to the
                // wrong-password and max-session messages.
                case 104:
                    ret = c.getString(R.string.camera_wrong_password);
                    break;
                case 108:
                    ret = c.getString(R.string.IOTC_ER_EXCEED_MAX_SESSION);
                    break;
                // The -20000 to -20022 range maps onto the AV_ER_ string resources, one code per
                // resource.
                case -20022:
                    ret = c.getString(R.string.AV_ER_SENDIOCTRL_EXIT);
                    break;
                case -20021:
                    ret = c.getString(R.string.AV_ER_SENDIOCTRL_ALREADY_CALLED);
                    break;
                case -20020:
                    ret = c.getString(R.string.AV_ER_CLIENT_NOT_SUPPORT);
                    break;
                case -20019:
                    ret = c.getString(R.string.AV_ER_NOT_INITIALIZED);
                    break;
                case -20018:
                    ret = c.getString(R.string.AV_ER_CLIENT_EXIT);
                    break;
                case -20017:
                    ret = c.getString(R.string.AV_ER_SERVER_EXIT);
                    break;
                case -20016:
                    ret = c.getString(R.string.AV_ER_REMOTE_TIMEOUT_DISCONNECT);
                    break;
                case -20015:
                    ret = c.getString(R.string.AV_ER_SESSION_CLOSE_BY_REMOTE);
                    break;
                case -20014:
                    ret = c.getString(R.string.AV_ER_LOSED_THIS_FRAME);
                    break;
                case -20013:
                    ret = c.getString(R.string.AV_ER_INCOMPLETE_FRAME);
                    break;
                case -20012:
                    ret = c.getString(R.string.AV_ER_DATA_NOREADY);
                    break;
                case -20011:
                    ret = c.getString(R.string.AV_ER_TIMEOUT);
                    break;
                case -20010:
                    ret = c.getString(R.string.AV_ER_INVALID_SID);
                    break;
                case -20009:
                    ret = c.getString(R.string.AV_ER_WRONG_VIEWACCorPWD);
                    break;
                case -20008:
                    ret = c.getString(R.string.AV_ER_CLIENT_NO_AVLOGIN);
                    break;
                case -20007:
                    ret = c.getString(R.string.AV_ER_SERV_NO_RESPONSE);
                    break;
                case -20006:
                    ret = c.getString(R.string.AV_ER_EXCEED_MAX_SIZE);
                    break;
                case -20005:
                    ret = c.getString(R.string.AV_ER_EXCEED_MAX_ALARM);
                    break;
                case -20004:
                    ret = c.getString(R.string.AV_ER_FAIL_CREATE_THREAD);
                    break;
                case -20003:
                    ret = c.getString(R.string.AV_ER_MEM_INSUFF);
                    break;
                case -20002:
                    ret = c.getString(R.string.AV_ER_EXCEED_MAX_CHANNEL);
                    break;
                case -20001:
                    ret = c.getString(R.string.AV_ER_BUFPARA_MAXSIZE_INSUFF);
                    break;
                case -20000:
                    ret = c.getString(R.string.AV_ER_INVALID_ARG);
                    break;
                default:
                    ret = c.getString(R.string.IOTC_ER_NoERROR);
                    break;
            }
        }

        return ret;
    }
}
