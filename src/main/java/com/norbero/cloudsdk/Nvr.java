package com.norbero.cloudsdk;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.AsyncTask;
import android.util.Log;

import com.tutk.IOTC.IOTCAPIs;
import com.tutk.IOTC.St_SInfo;

import it.csp.recmp4.MP4Recorder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

/**
 * Implementation of a CloudDevice for a NVR device (controlled from RsNetWrap)
 *
 */
public final class Nvr implements CloudDevice, RSNetWrap.RSNetListener {

    public static final String EXTRA_NVR_CHANNEL = "it.csp.urmetplayer.NVR_CHANNEL_MESSAGE";
    public static final String EXTRA_NVR_REC = "it.csp.urmetplayer.NVR_REC_MESSAGE";
    public static final String EXTRA_NVR_REC_DAY = "it.csp.urmetplayer.NVR_REC_DAY_MESSAGE";
    public static final String EXTRA_NVR_REC_MONTH = "it.csp.urmetplayer.NVR_REC_MONTH_MESSAGE";
    public static final String EXTRA_NVR_REC_YEAR = "it.csp.urmetplayer.NVR_REC_YEAR_MESSAGE";

    private static final String TAG = "NVR";
    
    private static final String USERNAME="admin";

    /**
     * Alias of the outer instance. Inside InitNvr `this` is the thread, so this field is what
     * run() locks on and passes to RSNetWrap as the listener.
     */
    private Nvr nvr=this;
    private RSNetWrap rsnet = null;
    
    private List<DeviceListener> deviceListeners;
    public interface QueryRecByMonthListener {
        void recByMonth(int yearUtc,int monthUtc,int dayBitmask);
    }
    private QueryRecByMonthListener queryRecByMonthListener;
    public interface QueryRecByDayListener {
        void recByDay(int type, int yearUtcStart, int monthUtcStart, int dayUtcStart,
                          int hourUtcStart, int minUtcStart, int secUtcStart, int yearUtcEnd,
                          int monthUtcEnd, int dayUtcEnd, int hourUtcEnd, int minUtcEnd,
                          int secUtcEnd);
    }
    private QueryRecByDayListener queryRecByDayListener;
    private VideoFrameTimestampListener videoFrameTimestampListener;
    private StateChangeListener stateChangeListener;
    /**
     * One decoder context per channel, set up when the state becomes READY. The array object
     * itself also serves as a lock.
     */
    private FFWrap[] jffctx;
    private int sid;
    private int localPort9000;
    private int remotePort;
    private String UID;
    private String PASSWORD;
    private String vendor;
    private String ip;
    private State state;
    private boolean authorized,owner,invited,lan,onWebDb,appLite;
    private int lastError;
    private boolean inAlarm;
    private long numberOfFramesRecorded;
    /**
     * These three timestamps are in microseconds of the device frame clock.
     */
    private long recFirstTimestamp;
    private long recPrevTimestamp;
    private long recElapsedTime;
    private boolean rec;
    private boolean discardFrame;
    private boolean discardRecFrame;
    private File videoRecFile;
    private FileOutputStream videoFos;
    private int fps;
    /**
     * Byte counts per window of about 2 s, not bits per second.
     */
    private int videoBps=0, audioBps=0;
    private long previousTimestampForKbps=0;
    private int lastSecBytes=0;
    private File audioRecFile;
    private FileOutputStream audioFos;

    /** For audio rendering */
    private AudioTrack audioTrack;
    private RSNetWrap.StreamType[] streamTypes;
    private ArrayList<Integer> portMapIdxs;
    private Calendar recToPlay;
    private int recChannel;
    private int audioChannel;
    private RSNetWrap.StreamType defaultStream;
    private ConnectionType connectionType;
    private String acl;
    private boolean noSaveThumbnail;
    private String name;
    private String description;
    private String position;
    private int[] width, height;

    /**
     * Constructs a new CloudDevice and try to get in state "ready" as soon as possible.
     *
     * @param uid Device UID
     * @param pwd Device password
     * @param port Device port
     * @param name nvr Name
     * @param description nvr description (can be empty)
     * @param position nvr position (can be empty)
     * @param defaultStream 0=main stream; 1=sub stream; 2=mobile stream  (default=2)
     * @param authorized is this nvr a shared nvr?
     * @param owner is this my nvr?
     * @param invited Is that Shared nvr present in my list from app startup?
     * @param acl ACL mask, string composed only with binary bits, each char set to 1, if the
     *            corresponding channel(0-n) is authorized.As an example if only channel 3 is activated,
     *            the acl mask will be "000100", if instead only the channel 4 is activated, the acl
     *            mask will be "0000100".
     * @param onWebDb Is this nvr included in the web db?
     * @param notificationMode nvr Notification Mode
     * @param appLite is this the lite version of the app?
     * @param cb Callback to call when the state change. To change a callback after instantiation
     *           use {@link #setStateChangeListener(Device.StateChangeListener)}
     */
    public Nvr(String uid, String pwd, int port, String name, String description, String position,
               int defaultStream, boolean authorized, boolean owner, boolean invited, String acl,
               boolean lan, boolean onWebDb, int notificationMode, boolean appLite, StateChangeListener cb) {
        stateChangeListener=cb;
        deviceListeners = Collections.synchronizedList(new ArrayList<DeviceListener>());
        sid=-1;
        localPort9000=9000;
        // A port of zero or below falls back to 9000.
        remotePort = port <=0 ? 9000 : port;
        UID=uid;
        PASSWORD=pwd;
        vendor="";
        ip="";
        this.authorized=authorized;
        this.owner=owner;
        this.invited=invited;
        this.acl=acl;
        this.lan=lan;
        this.onWebDb=onWebDb;
        this.name=name;
        this.description=description;
        this.position=position;
        inAlarm=false;
        this.appLite=appLite;
        
        switch(defaultStream) {
            case 0:
            	this.defaultStream=RSNetWrap.StreamType.MAIN_STREAM;
            	break;
            case 1:
            	this.defaultStream=RSNetWrap.StreamType.SUB_STREAM;
            	break;
            default:
            	this.defaultStream=RSNetWrap.StreamType.MOBILE_STREAM;
        }
        
        rec=false;
        // The state starts as null, so LOADING is always announced before ERROR or UNAUTHORIZED.
        setState(State.LOADING);
        if(!appLite) {
            setState(State.ERROR);
        } else {
            // A connection is started only for a shared device listed on the web db, or for a LAN
            // device with a non-empty password.
            if((this.authorized && isOnWebDb()) || (isLan() && (PASSWORD!=null && !PASSWORD.equals("")))) {
                new InitNvr().start();
            } else {
                setState(State.UNAUTHORIZED);
            }
        }
    }

    /**
     *
     * @return NVR
     */
    @Override
    public String getDeviceType() {
        return "nvr";
    }

    /**
     *
     * @return UID
     */
    @Override
    public String getUID() {
        return UID;
    }

    /**
     *
     * @return If device name is set returns that, otherwise the UID
     */
    @Override
    public String getName() {
        String n=UID;
        if(name!=null && !name.equals("")) {
            n=name;
        }
        return n;
    }

    /**
     * Set device name ONLY for this app instance, cloud will not be updated
     * @param name
     */
    @Override
    public void setName(String name) {
        this.name=name;
    }

    /**
     *
     * @return nvr description
     */
    @Override
    public String getDescription() {
        return description;
    }

    /**
     * Set device description ONLY for this app instance, cloud will not be updated
     * @param description
     */
    @Override
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     *
     * @return nvr position
     */
    @Override
    public String getPosition() {
        return position;
    }

    /**
     * Set device position description ONLY for this app instance, cloud will not be updated
     * @param position
     */
    @Override
    public void setPosition(String position) {
        this.position = position;
    }

    /**
     *
     * @return Connection type
     */
    @Override
    public ConnectionType getConnectionType() {
        return connectionType;
    }
    
    /**
     *
     * @return Connection mode
     */
    @Override
    public String getMode() {
		String mode="ND";
        if(connectionType==null) return mode;
        switch(connectionType) {
            case P2P:mode="P2P";break;
            case RELAY:mode="Relay";break;
            case LAN:mode="Lan";break;
        }
        return mode;
	}

    /**
     *
     * @return Number of connected Peers
     */
    @Override
    public int getConnectedPeers() {
        return 0;
    }
    
    /**
     *
     * @return Model name
     */
    @Override
    public String getModel() {
    	if(rsnet!=null) {
    		String dn = rsnet.getDeviceName(),pn= rsnet.getProductName();
        	if(dn!=null && pn!=null) {
            	return dn+" "+pn;
        	}
    	}
        return "";
    }

    /**
     *
     * @return Vendor
     */
    @Override
    public String getVendor() {
        return vendor;
    }

    /**
     *
     * @return Firmware version
     */
    @Override
    public String getVersion() {
    	if(rsnet!=null) {
        	String version = rsnet.getDeviceVersion();
        	if(version!=null) {
        		return version;
        	}
    	}
        return "";
    }

    /**
     *
     * @return Ip
     */
    @Override
    public String getIp() {
        return ip;
    }

    /**
     *
     * @return State
     */
    @Override
    public State getState() {
        return state;
    }

    /**
     * Mark device is not found on web db and should be removed
     */
    @Override
    public void setDeleted() {
        setState(State.DELETED);
    }

    /**
     * Get saved password, no need to connect to device
     * @return Saved device password
     */
    @Override
    public String getPassword() {
        return PASSWORD;
    }

    /**
     * Set new password ONLY for this app instance, device could not be updated
     * @param newPass
     */
    @Override
    public void setPassword(String newPass) {
        PASSWORD=newPass;
    }

    /**
     * Changing the password is not supported by this device: onError is always called.
     *
     * @param oldPass
     * @param newPass
     * @param cb
     */
    @Override
    public void changePassword(String oldPass, String newPass, DeviceOperationListener cb) {
        if(cb!=null) cb.onError();
    }

    /**
     *
     * @return true if nvr belong to this user (local nvrs are always mine)
     */
    @Override
    public boolean isMine() {
        // A LAN device missing from the web db counts as owned, whatever the owner flag says.
        if(isLan() && !isOnWebDb()) {
        	return true;
        } else {
        	return owner;
        }
    }

    @Override
    public void setMine(boolean mine) {
        owner=mine;
    }

    /**
     *
     * @return true if nvr is shared with this user
     */
    @Override
    public boolean isAuthorized() {
        return authorized;
    }

    /**
     * Update if this Shared nvr is present in the user list
     * @param authorized
     */
    @Override
    public void setAuthorized(boolean authorized) {
        this.authorized = authorized;
    }

    /**
     *
     * @return true if this Shared nvr is not present in the user shared nvr list
     */
    @Override
    public boolean isInvited() {
        return invited;
    }

    /**
     *
     * @return true if this nvr is discovered on the LAN
     */
    @Override
    public boolean isLan() {
        return lan;
    }

    @Override
    public void setLan(boolean lan) {
        this.lan=lan;
    }

    /**
     *
     * @return true if nvr is present on the web db
     */
    @Override
    public boolean isOnWebDb() {
        return onWebDb;
    }

    @Override
    public void setOnWebDb(boolean onWebDb) {
        this.onWebDb=onWebDb;
    }

    /**
     *
     * @return true if this nvr is attached to the lite version of the app, or false if this nvr
     *         is not shown on the app. Use this to filter nvrs in the app.
     */
    @Override
    public boolean isInAppLite() {
        return appLite;
    }

    /**
     * Change the visibility of the nvr into the lite version of the app
     * @param appLite
     */
    @Override
    public void setInAppLite(boolean appLite) {
        this.appLite = appLite;
    }

    /**
     *
     * @return true if an Alarm was received
     */
    @Override
    public boolean isInAlarm() {
        return inAlarm;
    }

    /**
     * Check if an alarm was generated on this nvr (on the lastest operation that requires a connection).
     * @return true if an Alarm was received
     */
    @Override
    public boolean testAlarm() {
        return inAlarm;
    }

    /**
     * Remove the alarm status
     */
    @Override
    public void removeAlarm() {
        inAlarm=false;
    }

    /**
     *
     * @return Remote port of the device
     */
    @Override
    public int getPort() {
        return remotePort;
    }

    @Override
    public void setPort(int port) {
        this.remotePort = port <=0 ? 9000 : port;
    }

    @Override
    public int getGpout() {
        return 0;
    }

    @Override
    public void setGpout(int gpout) {

    }

    @Override
    public int getIcrLed() {
        return 0;
    }

    @Override
    public void setIcrLed(int icrLed) {

    }

    @Override
    public int getAutoIris() {
        return 0;
    }

    @Override
    public void setAutoIris(int autoIris) {

    }

    @Override
    public int getExposure() {
        return 0;
    }

    @Override
    public void setExposure(int exposure) {

    }

    @Override
    public int getNightExposure() {
        return 0;
    }

    @Override
    public void setNightExposure(int nightExposure) {

    }

    @Override
    public int getQuality() {
        return 0;
    }

    @Override
    public void setQuality(int quality) {

    }

    @Override
    public int getMaxGain() {
        return 0;
    }

    @Override
    public void setMaxGain(int maxGain) {

    }

    /**
     * Settings are not supported by this device.
     * @return always null
     */
    @Override
    public Settings getSettings() {
        return null;
    }

    /**
     * Is this nvr ptz?
     * @param channel
     * @return true for PTZ support. To check if this function call has effect check if this device
     * is connected.
     */
    @Override
    public boolean isPtz(int channel) {
        return true;
    }

    /**
     * Move the ptz in the given direction for 750 ms.
     * @param channel
     * @param direction
     */
    @Override
    public void ptzCommand(int channel, PtzDirection direction) {
        // Only owned devices accept PTZ commands. The move starts and then stops 750 ms later,
        // with the connection checked before each command.
        if(isMine()) {
            RSNetWrap.RSNetPtzDirection dir=null;
            switch (direction) {
                case UP:
                    dir = RSNetWrap.RSNetPtzDirection.UP;
                    break;
                case DOWN:
                    dir = RSNetWrap.RSNetPtzDirection.DOWN;
                    break;
                case LEFT:
                    dir = RSNetWrap.RSNetPtzDirection.LEFT;
                    break;
                case RIGHT:
                    dir = RSNetWrap.RSNetPtzDirection.RIGHT;
                    break;
            }
            final RSNetWrap.RSNetPtzDirection fDir=dir;
            final int ch=channel;
            //Stream the command on another thread
            AsyncTask<Void, Void, Void> ptz=new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    if(rsnet!=null && rsnet.getConnectionStatus()== RSNetWrap.ConnectionStatus.CONNECTED) {
                        rsnet.ptzMove(ch, true, fDir);
                    }
                    try {
                        Thread.sleep(750);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if(rsnet!=null && rsnet.getConnectionStatus()== RSNetWrap.ConnectionStatus.CONNECTED) {
                        rsnet.ptzMove(ch, false, fDir);
                    }
                    return null;
                }

            };
            ptz.execute();
        }
    }

    /**
     * @param channel
     * @return  0 Main stream (High resolution)
     *          1 Sub stream (Low resolution)
     *          2 Mobile stream (Mobile resolution)
     *         -1 Undefined stream (the device is not ready)
     */
    @Override
    public int getStream(int channel) {
        int stream=-1;
        if(channel>=0 && channel<getChannels()) {
            switch(streamTypes[channel]) {
                case SUB_STREAM:
                	stream=1;
                	break;
                case MOBILE_STREAM:
                	stream=2;
                	break;
                default:
                	stream=0;
            }
        }
        return stream;
    }
    
    /**
     * If this method is called when the device is not ready, it return 0.
     * @param channel
     * @return video width in pixel
     */
    @Override
    public int getWidth(int channel) {
        int w=0;
        // Only the upper bound is checked; channel must not be negative.
        if(width!=null && width.length>channel) {
            w=width[channel];
        }
        return w;
    }

    /**
     * Get and update video width. It is used to check what is effectively rendered in the textureView
     * if you use the MediaCodec to render the video stream.
     * @param channel
     * @param width
     */
    @Override
    public void setWidth(int channel, int width) {
        if(this.width!=null && this.width.length>channel) {
            this.width[channel]=width;
        }
    }

    /**
     * If this method is called when the device is not ready, it return 0.
     * @param channel
     * @return video height in pixel
     */
    @Override
    public int getHeight(int channel) {
        int h=0;
        if(height!=null && height.length>channel) {
            h=height[channel];
        }
        return h;
    }

    /**
     * Get and update video height. It is used to check what is effectively rendered in the textureView
     * if you use the MediaCodec to render the video stream.
     * @param channel
     * @param height
     */
    @Override
    public void setHeight(int channel, int height) {
        if(this.height!=null && this.height.length>channel) {
            this.height[channel]=height;
        }
    }

    /**
     * @return  fps of the video stream, as set with {@link #setFps(int)}
     */
    @Override
    public int getFps() {
        return fps;
    }

    @Override
    public void setFps(int fps) {
        this.fps = fps;
    }

    @Override
    public int getBps() {
        // Both counters hold bytes from a window of about 2 s, so halving gives bytes per second.
        // Example: 500000 bytes in a window gives 250000.
        return (videoBps/2) + (audioBps/2);
    }

    @Override
    public long getRecLastSeenFrame() {
        return 0;
    }

    @Override
    public void setRecLastSeenFrame(long recLastSeenFrame) {

    }

    @Override
    public void stop() {

    }

    /**
     * Reload the nvr. If KO gets state ERROR which should be considered final.
     */
    @Override
    public void reload() {
        if(!isInAppLite()) {
            setState(State.ERROR);
        } else {
            setState(State.LOADING);
            AsyncTask<Void,Void,Void> task=new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    // exit() runs off the main thread. onPostExecute then re-checks the same
                    // conditions as the constructor.
                    exit();
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    if((authorized && isOnWebDb()) || (isLan() && (PASSWORD!=null && !PASSWORD.equals("")))) {
                        new InitNvr().start();
                    } else {
                        setState(State.UNAUTHORIZED);
                    }
                }
            };
            task.execute();
        }
    }

    private synchronized void setState(State s) {
        // While DISCONNECTING, only DISCONNECTED is accepted. This keeps ERROR or LOADING raised
        // by callbacks during exit() from replacing the disconnect sequence. Listeners are
        // notified only on a real change, and they run while this object's monitor is held.
        if(this.state!=State.DISCONNECTING || s==State.DISCONNECTED) {
            State oldState=this.state;
            this.state=s;
            if(stateChangeListener!=null && s!=oldState) {
                stateChangeListener.onStateChanged(this, state);
            }
            // Copy list to avoid concurrency issues.
            if (deviceListeners != null && s != oldState) {
                // Iterates over a snapshot, so a listener may add or remove listeners during the
                // callback. Device listeners receive -1 as the channel.
                DeviceListener[] deviceListenerCopy = deviceListeners.toArray(new DeviceListener[0]);
                for (int i = 0; i < deviceListenerCopy.length; ++i)
                    deviceListenerCopy[i].onStateChanged(this, -1, state);
            }
        }
    }

    @Override
    public boolean addDeviceListener(DeviceListener deviceListener) {
        if (deviceListener != null)
            return deviceListeners.add(deviceListener);
        else
            return false;
    }

    @Override
    public boolean removeDeviceListener(DeviceListener deviceListener) {
        if (deviceListener != null)
            return deviceListeners.remove(deviceListener);
        else
            return false;
    }

    @Override
    public void removeAllDeviceListeners() {
        deviceListeners.clear();
    }

    /**
     * Set a new callback for state changed
     * @param stateChangeListener
     */
    @Override
    public void setStateChangeListener(StateChangeListener stateChangeListener) {
        this.stateChangeListener=stateChangeListener;
    }

    /**
     * Since this CloudDevice does not provide a miniReload operation, it is equal to reload().
     */
    @Override
    public void miniReload() {
    	reload();
	}

    /**
     * Disconnect the nvr
     */
    @Override
    public void disconnect() {
        // DISCONNECTING blocks other transitions during exit(), so the final state is always
        // DISCONNECTED.
        setState(State.DISCONNECTING);
        exit();
        setState(State.DISCONNECTED);
    }

    /**
     * Destroy all the resources related to the nvr
     */
    @Override
    public void exit() {
        TUTKTunnelWrap.P2PTunnelAgentStopConnect(getUID());
        // Same lock as the connection attempt in InitNvr.run(), so teardown waits for that attempt
        // to finish. The stop-connect call above is issued before taking this lock.
        synchronized(nvr) {
            if(rsnet!=null) {
                rsnet.destroy();
                rsnet=null;
            }
            if(portMapIdxs!=null) {
                // Every mapping index is removed from the list as it is stopped, leaving the list
                // empty.
                while(portMapIdxs.size()>0){
                    TUTKTunnelWrap.P2PTunnelAgentStopPortMapping(portMapIdxs.remove(0));
                }
            }
            if(sid>=0) {
                TUTKTunnelWrap.P2PTunnelAgentDisconnect(sid);
                // -1 marks that no tunnel session is open, which keeps a second exit() from
                // disconnecting twice.
                sid=-1;
            }
        }
    }

    /**
     * Direct callback from the library, do not block in it. The uSec frame timestamp
     * is used to compute the fps of the MP4 recording.
     */
    @Override
    public void videoCB(int channel, byte[] frame, char codecType, long uSec) {
        videoCB(channel, frame, codecType);
        if(rec) {
            // A recording is timed in segments, all values in microseconds. A new segment opens on
            // the first frame, when the timestamp goes backwards, or after a gap of more than 2 s
            // (2000000 µs). The closed segment's span is added to recElapsedTime, so pauses are
            // not counted. Example: a segment from 1000000 to 5000000 followed by a frame at
            // 9000000 adds 4000000 and restarts at 9000000. On the first frame both timestamps are
            // 0, so nothing is added.
            if (recPrevTimestamp == 0 || uSec - recPrevTimestamp < 0 || uSec - recPrevTimestamp > 2000000l) {
                recElapsedTime += recPrevTimestamp - recFirstTimestamp;
                recFirstTimestamp = uSec;
            }
            recPrevTimestamp = uSec;
        }
        VideoFrameTimestampListener listener = videoFrameTimestampListener;
        if (listener != null) {
            // Microseconds to milliseconds. The month is passed 1-12, as prepareVideoPlayback
            // takes it.
            uSec /= 1000l;
            Calendar utcCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            utcCalendar.setTimeInMillis(uSec);
            listener.onFrameReceived(utcCalendar.get(Calendar.YEAR),
                    utcCalendar.get(Calendar.MONTH)+1, utcCalendar.get(Calendar.DAY_OF_MONTH),
                    utcCalendar.get(Calendar.HOUR_OF_DAY), utcCalendar.get(Calendar.MINUTE),
                    utcCalendar.get(Calendar.SECOND));
        }
    }

    /**
     * Direct callback from the library, do not block in it
     * @param channel
     * @param frame
     * @param codecType
     */
    private void videoCB(int channel, byte[] frame, char codecType) {
        // Bytes are summed over windows of about 2 s, counted by System.nanoTime(). At each window
        // end the sum moves to videoBps and the frame that crossed the boundary starts the next
        // sum. The very first frame always ends a window, because previousTimestampForKbps starts
        // at 0, so videoBps starts at 0.
        if(System.nanoTime()-previousTimestampForKbps>2000000000l){
            previousTimestampForKbps=System.nanoTime();
            videoBps=lastSecBytes;
            lastSecBytes=frame.length;
        } else {
            lastSecBytes+=frame.length;
        }
        if(codecType=='I') {
            discardFrame = false;
        }
        if(!discardFrame) {
            // The jffctx array object is also the lock shared with startVideoStream and
            // stopVideoStream, so a context cannot be detached while a frame is being submitted to
            // it.
            synchronized (jffctx) {
                if (jffctx[channel] != null) {
                    discardFrame = !jffctx[channel].submitFrame(frame);
                }
            }
        }
        if(rec && recChannel==channel) {
            if (discardRecFrame && codecType=='I') {
                discardRecFrame = false;
            }
            if(!discardRecFrame) {
                FileOutputStream fos=videoFos;
                if(fos!=null) {
                    try {
                        fos.write(frame,0,frame.length);
                        numberOfFramesRecorded++;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Decode 8 bit u-law samples to 16 bit little endian PCM
     */
    static byte[] ulawDecode(byte[] ulawData) {
        byte[] pcm16Data=new byte[ulawData.length*2];
        byte pcm16_b=0,mask=0;
        short pcm16=0;
        for(int i=0;i<ulawData.length;i++) {
            // Each u-law byte is stored inverted. After flipping it, bit 7 is the sign, bits 4-6
            // the exponent and bits 0-3 the mantissa. Example: 0xFF decodes to 0. 0x00 decodes to
            // -((1<<12)|(0xF<<8)|(1<<7)) + 33 = -8031.
            byte number=(byte)(ulawData[i]^0xFF);
            if((number&0x80) != 0) {
               number&=~0x80;
               mask=(byte)0xFF;
            } else {
                mask=0x00;
            }
            // The exponent 0-7 becomes a shift of 5-12. The bias of 33 subtracted below cancels
            // the implicit leading bit and half step, so the smallest code gives 0.
            byte position = (byte)( (((number & 0xF0) >> 4) + 5) );
            pcm16 = (short)( ( (1 << position) | ((number & 0x0F) << (position - 4))
                    |(1 << (position - 5))) - 33);
            if(mask!=0) pcm16=(short)(-pcm16);
            // The sample is written low byte first, which is the little-endian 16-bit PCM that the
            // 8000 Hz mono AudioTrack in startAudio expects. The output is always twice the input
            // length.
            pcm16_b=(byte)pcm16;
            pcm16Data[i*2]=pcm16_b;
            pcm16_b=(byte)(pcm16>>8);
            pcm16Data[i*2+1]=pcm16_b;
        }
        return pcm16Data;
    }

    /**
     * Direct callback from the library, do not block in it
     * @param channel
     * @param frame
     */
    @Override
    public void audioCB(int channel, byte[] frame) {
        // The field is read once, so a stopAudio that clears it during this callback does not
        // change the track used below. Audio is both played and recorded only for audioChannel,
        // and only while a track exists.
        AudioTrack at=audioTrack;
        if(at!=null && audioChannel==channel) {
            byte [] pcm16Data=ulawDecode(frame);
            at.write(pcm16Data, 0, pcm16Data.length);
            if(rec && recChannel==channel) {
                FileOutputStream fos=audioFos;
                if(fos!=null) {
                    try {
                        fos.write(pcm16Data,0,pcm16Data.length);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Set the date and time of the next recording to play. After this call you need to started playing
     * calling startVideoStream(). If this method is NOT called the live stream is played.
     * @param recToPlayYearUtc
     * @param recToPlayMonthUtc 1-12
     * @param recToPlayDay of the month
     * @param recToPlayHourUtc 0-23
     * @param recToPlayMinuteUtc
     * @param recToPlaySecondUtc
     */
    @Override
    public void prepareVideoPlayback(int recToPlayYearUtc, int recToPlayMonthUtc, int recToPlayDay,
                                     int recToPlayHourUtc, int recToPlayMinuteUtc, int recToPlaySecondUtc) {
        recToPlay=Calendar.getInstance();
        // The month is stored 0-based. Fields are set and read back in the same default zone, so
        // they pass through unchanged, except a local time inside a daylight-saving gap, which the
        // lenient Calendar shifts.
        recToPlay.set(recToPlayYearUtc, recToPlayMonthUtc - 1, recToPlayDay, recToPlayHourUtc, recToPlayMinuteUtc, recToPlaySecondUtc);
        noSaveThumbnail=true;
    }

    /**
     * Move while playing a recording.
     * @param channel
     * @param recToMoveYearUtc
     * @param recToMoveMonthUtc
     * @param recToMoveDay
     * @param recToMoveHourUtc
     * @param recToMoveMinuteUtc
     * @param recToMoveSecondUtc
     */
    public void moveVideoPlayback(int channel,int recToMoveYearUtc, int recToMoveMonthUtc, int recToMoveDay,
                                  int recToMoveHourUtc, int recToMoveMinuteUtc, int recToMoveSecondUtc){
        if (rsnet != null && rsnet.getConnectionStatus() == RSNetWrap.ConnectionStatus.CONNECTED) {
            rsnet.recMove(channel, recToMoveYearUtc, recToMoveMonthUtc, recToMoveDay, recToMoveHourUtc,
                    recToMoveMinuteUtc, recToMoveSecondUtc);
        }
    }

    /**
     * Start a video stream. You need to render the video stream after this call by using the
     * {@link FFWrap}
     * @param ctx
     * @param channel
     */
    @Override
    public boolean startVideoStream(FFWrap ctx, int channel) {
        boolean started=false;
        // Owners may open any channel. Shared users may open only channels whose ACL character is
        // '1'.
        if(channel>=0 && channel<getChannels() && (isMine() || (isAuthorized() && getAcl(channel)))) {
            synchronized (jffctx) {
                // Only one context per channel. A second start on the same channel returns false
                // and leaves the running stream untouched.
                if (jffctx[channel] == null) {
                    jffctx[channel] = ctx;
                } else {
                    return started;
                }
            }
            if(rsnet!=null && rsnet.getConnectionStatus()== RSNetWrap.ConnectionStatus.CONNECTED) {
                if(recToPlay==null) {
                    if (rsnet.livePlay(channel, streamTypes[channel], true)) {
                        started = true;
                    }
                } else {
                    // The Calendar month is 0-based, so +1 restores the 1-12 value. The result of
                    // recPlay is not checked; started becomes true once the call is issued.
                    rsnet.recPlay(channel,-1,recToPlay.get(Calendar.YEAR),
                            recToPlay.get(Calendar.MONTH)+1,recToPlay.get(Calendar.DAY_OF_MONTH),
                            recToPlay.get(Calendar.HOUR_OF_DAY),recToPlay.get(Calendar.MINUTE),
                            recToPlay.get(Calendar.SECOND));
                    started=true;
                }
            } else if(rsnet.getConnectionStatus()== RSNetWrap.ConnectionStatus.ERROR) {
                reload();
            }
        }
        return started;
    }

    /**
     * Stop a video stream
     * @param ctx
     * @param channel
     */
    @Override
    public void stopVideoStream(FFWrap ctx, int channel) {
        synchronized (jffctx) {
            if(channel>=0 && channel<getChannels() && jffctx[channel]!=null) {
                jffctx[channel] = null;
            } else {
                return;
            }
        }
        if(rsnet!=null && rsnet.getConnectionStatus()== RSNetWrap.ConnectionStatus.CONNECTED) {
            if(recToPlay==null) {
                rsnet.liveStop(channel);
            } else {
                // Clearing the playback time makes the next start a live stream again.
                recToPlay=null;
                rsnet.recStop(channel);
            }
            if(channel==audioChannel) {
                stopAudio();
            }
        }
    }

    /**
     * Set the video stream to play on this device instance
     * @param stream 0 Main stream (High resolution), 1 Sub stream (Low resolution),
     *               2 Mobile stream (Mobile resolution)
     * @param cb
     */
    @Override
    public void changeStream(int channel, int stream, ChangeStreamListener cb) {
        // Only the stored type changes. It takes effect at the next livePlay in startVideoStream.
        // The callback runs even when the channel is out of range.
        if(streamTypes!=null && streamTypes.length>channel) {
            switch (stream) {
                case 1:
                    streamTypes[channel] = RSNetWrap.StreamType.SUB_STREAM;
                    break;
                case 2:
                    streamTypes[channel] = RSNetWrap.StreamType.MOBILE_STREAM;
                    break;
                default:
                    streamTypes[channel] = RSNetWrap.StreamType.MAIN_STREAM;
            }
        }
        if(cb!=null) {
            cb.onStreamChanged();
        }
    }

    /**
     * Begin to save the video stream to a temporary file. The temporary file however is saved only
     * if {@link #stopRecording(Context, String, VideoListener)} is called.
     */
    @Override
    public void startRecording(Context context, int channel) {
        try {
            File recDir = context.getExternalCacheDir();
            videoRecFile = File.createTempFile("videoRaw", "h264", recDir);
            videoFos = new FileOutputStream(videoRecFile);
            // An audio file is created only if audio is playing when the recording starts.
            audioRecFile = null;
            if(audioTrack!=null) {
                audioRecFile = File.createTempFile("audioRaw", "pcm", recDir);
                audioFos = new FileOutputStream(audioRecFile);
            }
            recChannel=channel;
            numberOfFramesRecorded = 0l;
            discardRecFrame = true;
            recFirstTimestamp = 0l;
            recPrevTimestamp = 0l;
            recElapsedTime = 0l;
            // rec is set last, so callbacks do not write before the files and counters are ready.
            rec=true;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Interrupt the recording without saving the file.
     */
    @Override
    public void cancelRecording() {
        // rec is cleared first, so callbacks stop writing before the streams close. A write
        // already in progress that meets a closed stream throws, and the callback catches it.
        rec=false;
        try {
            if(videoFos!=null) {
                videoFos.close();
                videoFos = null;
            }
            if(videoRecFile!=null) {
                videoRecFile.delete();
                videoRecFile=null;
            }
            if(audioFos!=null) {
                audioFos.close();
                audioFos = null;
            }
            if(audioRecFile!=null) {
                audioRecFile.delete();
                audioRecFile=null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Save the MP4 recording, at this point the temporary file creation started with {@link #startRecording(Context, int)}
     * will be finalized.
     */
    @Override
    public void stopRecording(Context cont, String saveTo, VideoListener videoListener) {
        rec=false;
        long fps;
        try {
            if(videoFos!=null) {
                videoFos.close();
                videoFos=null;
            }
            if(audioFos!=null) {
                audioFos.close();
                audioFos=null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Closes the last open segment before fps is computed, in the same way videoCB closes a
        // segment on a gap.
        recElapsedTime += recPrevTimestamp - recFirstTimestamp;
        // recElapsedTime is in microseconds, so the divisor is in milliseconds, and the result is
        // frames per second times 1000. Example: 300 frames over 10000000 µs gives 300000000 /
        // 10000 = 30000. Below 1 ms the divisor is 0; the double division then gives infinity and
        // Math.round returns Long.MAX_VALUE.
        fps = Math.round((double)(numberOfFramesRecorded * 1000000l) / (recElapsedTime / 1000l));
        MP4Recorder mp4Recorder =
                new MP4Recorder(cont, saveTo, videoListener, videoRecFile, audioRecFile, UID, fps);
        mp4Recorder.start();
    }
    
    /**
     * Start the audio rendering of the stream
     */
    @Override
    public void startAudio(int channel) {
        audioChannel=channel;
        // 8000 Hz, mono, 16 bit is the format of the data ulawDecode produces, with one decoded
        // sample per received byte.
        AudioTrack at = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, AudioTrack.getMinBufferSize(8000,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT), AudioTrack.MODE_STREAM);
        at.play();
        audioTrack=at;
    }

    /**
     * Stop the audio rendering of the stream
     */
    @Override
    public void stopAudio() {
        AudioTrack at=audioTrack;
        // The field is cleared before the track is released, so later audio callbacks see null and
        // skip playback.
        audioTrack=null;
        if(at!=null) {
            at.flush();
            at.stop();
            at.release();
        }
    }

    @Override
    public void startSpeaker() {

    }

    @Override
    public void stopSpeaker() {

    }

    @Override
    public void pauseVideoRec() {

    }

    /**
     * If connect detects an error this method can be used to check this error, otherwise returns 0
     * @return lastError
     */
    @Override
    public int getErrorCode() {
        return lastError;
    }

    /**
     * Callback for the alarms generated by the device
     * @param alarmType Type of alarm started on the device
     * @param alarmChannel
     */
    @Override
    public void alarmCB(int alarmType, int alarmChannel){
        Log.i(TAG+" "+UID, "Alarm "+alarmType+" from channel "+alarmChannel);
        if (deviceListeners != null) {
            DeviceListener[] deviceListenerCopy = deviceListeners.toArray(new DeviceListener[0]);
            for (int i = 0; i < deviceListenerCopy.length; ++i)
                deviceListenerCopy[i].onAlarm(this, alarmChannel, alarmType);
        }
    }

    /**
     * Callback for the connection state of the device
     * @param state connection state code of the library
     */
    @Override
    public void connectionCB(int state){
        // Every code is stored, including success and ignored codes, so getErrorCode returns the
        // most recent library code.
        lastError=state;
        switch(state) {
            case 0:
            case 1:
            case 100:{
                setState(State.LOADING);
                break;
            }
            case 101:{
                int chs=rsnet.getChannels();
                // A connected device reporting no channels is treated as a failure and torn down.
                if(chs<=0) {
                    setState(State.ERROR);
                    exit();
                    break;
                }
                // An existing array is kept because it is the lock object used by videoCB,
                // startVideoStream and stopVideoStream. All entries are cleared, so contexts
                // attached before a reconnect are dropped.
                if(jffctx==null) {
                    jffctx=new FFWrap[chs];
                }
                for(int i = 0; i< jffctx.length; i++) {
                    jffctx[i]=null;
                }
                streamTypes=new RSNetWrap.StreamType[chs];
                width=new int[chs];
                height=new int[chs];
                for (int i = 0; i< streamTypes.length; i++) {
                    streamTypes[i]=defaultStream;
                }
                recToPlay=null;
                setState(State.READY);
                break;
            }
            case 104:{
                setState(State.WRONG_PASSWORD);
                break;
            }
            case 105:{
                setState(State.WRONG_PORT);
                break;
            }
            // These codes leave the state unchanged. Any code not listed falls to default, which
            // is ERROR and teardown.
            case 201:
            case 202:
            case 203:
            case 204:
            case 300:
            case 301:
            case 303:
            case 304:
            case 305:
                break;
            default:{
                setState(State.ERROR);
                exit();
                break;
            }
        }
    }

    /**
     * Callback for the days with videos on a month. The search
     * results are sent back using the callback set by setQueryRecByMonthListener
     * @param yeaUtc Year in UTC
     * @param monthUtc Month in UTC
     * @param daysBitmask Set at 1 each bit corresponding to a day of the month with at least a video of the month
     */
    @Override
    public void queryRecByMonthCB(int yeaUtc, int monthUtc, int daysBitmask) {
        if (queryRecByMonthListener != null) {
            queryRecByMonthListener.recByMonth(yeaUtc, monthUtc, daysBitmask);
        }
    }

    /**
     * Search for days with videos on a month. The results are sent to the listener set with
     * {@link #setQueryRecByMonthListener(Nvr.QueryRecByMonthListener)}
     *
     * @param channel
     * @param queryContinuous if true the query will look for continuous videos
     * @param queryAlarms if true the query will look for alarm videos
     * @param yearUtc Year in UTC
     * @param monthUtc Month in UTC
     */
    public void queryRecByMonth(int channel, boolean queryContinuous, boolean queryAlarms,
                                int yearUtc, int monthUtc) {
        if (rsnet != null) {
            // The month query takes a channel bitmask. Example: channel 3 becomes 8. The day query
            // below takes the plain channel number.
            rsnet.queryRecByMonth(1 << channel, queryContinuous, queryAlarms, yearUtc, monthUtc);
        }
    }

    /**
     * Search for the duration of each video on a day. The results are sent to the listener set with
     * {@link #setQueryRecByDayListener(QueryRecByDayListener)}
     *
     * @param channel
     * @param queryContinuous if true the query will look for continuous videos
     * @param queryAlarms if true the query will look for alarm videos
     * @param yearUtc Year in UTC
     * @param monthUtc Month in UTC
     * @param dayUtc Day in UTC
     */
    public void queryRecByDay(int channel,boolean queryContinuous, boolean queryAlarms,
                              int yearUtc, int monthUtc, int dayUtc){
        if (rsnet != null) {
            rsnet.queryRecByDay(channel, queryContinuous, queryAlarms, yearUtc, monthUtc, dayUtc);
        }
    }

    /**
     * Callback for the duration of each video on a day
     * @param type recording type
     * @param yeaUtcSrt Start recording year in UTC
     * @param monSrt Start recording month in UTC
     * @param daySrt Start recording day in UTC
     * @param hourSrt Start recording hour in UTC
     * @param minSrt Start recording minute in UTC
     * @param secSrt Start recording second in UTC
     * @param yeaUtcStp Stop recording year in UTC
     * @param monStp Stop recording month in UTC
     * @param dayStp Stop recording day in UTC
     * @param hourStp Stop recording hour in UTC
     * @param minStp Stop recording minute in UTC
     * @param secStp Stop recording second in UTC
     */
    @Override
    public void queryRecByDayCB(int type, int yeaUtcSrt, int monSrt, int daySrt, int hourSrt, int minSrt,
                                int secSrt, int yeaUtcStp, int monStp, int dayStp, int hourStp,
                                int minStp, int secStp){
        if (queryRecByDayListener != null) {
            queryRecByDayListener.recByDay(type, yeaUtcSrt, monSrt, daySrt, hourSrt, minSrt, secSrt,
                    yeaUtcStp, monStp, dayStp, hourStp, minStp, secStp);
        }
	}

    /**
     * Number of channels of the device. This method return -1 if the device is not READY
     *
     * @return Number of channels n
     */
    @Override
    public int getChannels(){
        // -1 when no connection object exists, which makes every channel range check fail.
        return rsnet != null ? rsnet.getChannels() : -1;
    }

    /**
     * Get the acl
     *
     * @param channel The channel to check
     * @return the permission of this shared user to view the specified channel
     */
    public boolean getAcl(int channel){
        boolean visible=false;
        if(acl!=null) {
            byte[] aclByte = acl.getBytes();
            // One character per channel, index 0 first. Example: "000100" allows only channel 3.
            // The result is always false while no channels are known.
            if(channel >= 0 && getChannels() > channel && aclByte.length>channel) {
                if(aclByte[channel]==(char)'1') {
                    visible=true;
                }
            }
        }
        return visible;
    }

    /**
     * The access control list of a shared nvr is a string containing each permission (0/1) for
     * each channel of the nvr.
     *
     * @return The access control list of a shared nvr is a string containing each permissions (0/1) for
     * each channel of the nvr.
     */
    @Override
    public String getAcl() {
        return acl;
    }

    /**
     * Set the access control list of a shared nvr
     *
     * @param acl The access control list to set
     */
    public void setAcl(String acl) {
        this.acl = acl;
    }

    /**
     * Set the listener for results from {@link #queryRecByMonth(int, boolean, boolean, int, int)}
     *
     * @param queryRecByMonthListener
     */
    public void setQueryRecByMonthListener(QueryRecByMonthListener queryRecByMonthListener) {
        this.queryRecByMonthListener = queryRecByMonthListener;
    }

    /**
     * Set the listener for results from {@link #queryRecByDay(int, boolean, boolean, int, int, int)}
     *
     * @param queryRecByDayListener
     */
    public void setQueryRecByDayListener(QueryRecByDayListener queryRecByDayListener) {
        this.queryRecByDayListener = queryRecByDayListener;
    }

    /**
     * Set the listener for receive video timestamp (each frame receive a callback)
     * @param videoFrameTimestampListener
     */
    @Override
    public void setVideoFrameTimestampListener(VideoFrameTimestampListener videoFrameTimestampListener) {
        this.videoFrameTimestampListener = videoFrameTimestampListener;
    }

    /**
     * Host device information for the site
     * @param callback
     */
    @Override
    public void getDevInfo(DeviceInfoListener callback) {
        if(callback!=null) {
            callback.onInfoReady(UID, name, description, position, getModel(), getVendor(), getVersion(), 0, 0);
        }
    }

    private class InitNvr extends Thread {
        /**
         * Alternative connection through an IotcWrap port mapping
         */
        private void testIotc() {
            final IotcWrap iotcWrap = new IotcWrap();
            iotcWrap.connect(getUID(), new IotcWrap.IotcWrapListener() {
                @Override
                public void onStatusChanged(String status, String connectionType, String remoteIp) {
                    Log.i("IotcWrap", "[" + getUID() + "] " + status + " connection " + connectionType);
                    if (status.equalsIgnoreCase("ready")) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        boolean mapped;
                        do {
                            mapped = iotcWrap.portMap(localPort9000, remotePort, IotcWrap.Protocol.TCP);
                            if (mapped) {
                                break;
                            } else {
                                localPort9000++;
                            }
                        } while (localPort9000 < 9100);
                        if (mapped) {
                            rsnet = new RSNetWrap("127.0.0.1", localPort9000,
                                    USERNAME, getPassword(), nvr);
                        } else {
                            setState(Nvr.State.ERROR);
                            iotcWrap.disconnect();
                        }
                    } else if (status.equalsIgnoreCase("failed") || status.equalsIgnoreCase("timeout")) {
                        setState(Nvr.State.ERROR);
                        iotcWrap.disconnect();
                    }
                }
            });
        }

        @Override
        public void run() {
            // Leftover indices are only logged. Replacing the list makes them unreachable for
            // exit().
            if(portMapIdxs!=null && portMapIdxs.size()>0) {
                Log.e(TAG+" "+UID, "There are uncleaned port map! Did you disconnect nvr correctly?");
            }
            portMapIdxs = new ArrayList<>();
            synchronized (nvr) {
                // Only 0 and -3 let the connection proceed. Any other result is stored in
                // lastError with state ERROR.
                int ret = TUTKTunnelWrap.P2PTunnelAgentInitialize(300);
                if (ret == 0 || ret == -3) {
                    sid = TUTKTunnelWrap.P2PTunnelAgentConnect(getUID());
                    if (sid >= 0) {
                        St_SInfo sInfo = new St_SInfo();
                        IOTCAPIs.IOTC_Session_Check(sid, sInfo);
                        switch (sInfo.Mode) {
                            case 0:
                                connectionType = ConnectionType.P2P;
                                break;
                            case 1:
                                connectionType = ConnectionType.RELAY;
                                break;
                            case 2:
                                connectionType = ConnectionType.LAN;
                                break;
                            default:
                                connectionType = ConnectionType.UNKNOWN;
                        }
                        String myip = "";
                        // RemoteIP is a zero-terminated byte array, copied one character per byte.
                        for (int i = 0; i < sInfo.RemoteIP.length && sInfo.RemoteIP[i] != 0; i++) {
                            myip += (char) sInfo.RemoteIP[i];
                        }
                        ip = myip;
                        int idx;
                        // Try the next local port while the current one is already in use
                        do {
                            idx = TUTKTunnelWrap.P2PTunnelAgentPortMapping(sid, localPort9000, remotePort);
                            if (idx != -30002) {
                                break;
                            } else {
                                localPort9000++;
                            }
                        } while (localPort9000 < 9100);
                        if (idx < 0) {
                            // On failure lastError holds the result of the disconnect call, not
                            // the mapping result.
                            ret = TUTKTunnelWrap.P2PTunnelAgentDisconnect(sid);
                            setState(Nvr.State.ERROR);
                            lastError = ret;
                        } else {
                            portMapIdxs.add(idx);
                            // The NVR is reached through the local end of the tunnel. Its
                            // callbacks are delivered to this Nvr.
                            rsnet = new RSNetWrap("127.0.0.1", localPort9000,
                                    USERNAME, getPassword(), nvr);
                        }
                    } else {
                        setState(Nvr.State.ERROR);
                        lastError = sid;
                    }
                } else {
                    setState(Nvr.State.ERROR);
                    lastError = ret;
                }
            }
        }
    }
    
}
