/*
 * Extends Device with the operations of a cloud camera: live and recorded video per channel
 * through FFWrap players, speaker and audio, alarm state, image values such as exposure and gain,
 * per-index stream sizes, and local recording. Nested listener interfaces carry back results that
 * arrive later, for recording queries, password changes and stream switches. CloudManager builds
 * instances as Camera objects and ends them through disconnect. Its reset only finishes once each
 * device reports DISCONNECTED through its state listener.
 */
package com.norbero.cloudsdk;

import android.content.Context;

public interface CloudDevice extends Device {
	public int MAX_DEVICES = 100;
	
	public interface QueryRecListener {
		void onRecReady();
	}
	
	public interface DeviceOperationListener {
		void onSuccess();
		void onError();
	}
	
	public interface ChangeStreamListener {
		void onStreamChanged();
	}

	public String getPassword();
	public boolean isOnWebDb();
	public boolean isInvited();
	public boolean isMine();
	
	/**
	 * Start and stop take the same FFWrap player and channel arguments, so a caller that starts a
	 * stream must keep both to stop it.
	 */
	public boolean startVideoStream(FFWrap player, int channel);
	public void startSpeaker();
	public void stopSpeaker();
	public void stopVideoStream(FFWrap player, int channel);

	public boolean testAlarm();
	public boolean isInAlarm();
	public void removeAlarm();
	
	/**
	 * The outcome is reported only through DeviceOperationListener's onSuccess or onError, not as
	 * a return value.
	 */
	public void changePassword(String old_pass, String new_pass, DeviceOperationListener listener);

	public String getMode();
	public String getDeviceType();
	public int getExposure();
	public int getNightExposure();
	public int getIcrLed();
	public int getGpout();
	public String getAcl();
	public int getMaxGain();
	public int getErrorCode();
	
	public void setExposure(int exposure);
	public void setNightExposure(int night_exposure);
	public void setIcrLed(int icr_led);
	public void setGpout(int gpout);
	public void setMaxGain(int maxgain);
	
	public void setMine(boolean v);
	public void setOnWebDb(boolean v);
	public void setDeleted();
	
	public void miniReload();
	
	public Settings getSettings();
	
	public boolean isLan();
	public void setLan(boolean v);
	
	public int getPort();
	public void setPort(int port);
	
	public void stop();
	
	public void exit();
	
	/**
	 * CloudManager calls this when a device is deleted, replaced by createDevice, or reset; during
	 * reset a device counts as finished only when it reports Device.State.DISCONNECTED, so an
	 * implementation must report that state after disconnecting.
	 */
	public void disconnect();

	public boolean isInAppLite();
	public void setInAppLite(boolean v);
	
	public boolean isAuthorized();
	public void setAuthorized(boolean v);
	
	public void startRecording(Context ctx, int index);
	public void stopRecording(Context ctx, String filename, VideoListener listener);
	
	public void setVideoFrameTimestampListener(VideoFrameTimestampListener listener);
	public interface VideoFrameTimestampListener {
		public void onFrameReceived(int year,int month,int day,int hour,int minute,int second);
	}
	
	public void prepareVideoPlayback(int year,int month,int day,int hour,int minute,int second);

	public long getRecLastSeenFrame();
	public void setRecLastSeenFrame(long sec);

	public int getQuality();
	public void setQuality(int quality);
	public int getBps();
	public int getFps();
	public void setFps(int fps);
	public int getAutoIris();
	public void setAutoIris(int auto_iris);

	public int getChannels();
	public int getWidth(int i);
	public int getHeight(int i);
	public void setWidth(int i,int width);
	public void setHeight(int i,int height);
	
	public int getStream(int i);
	/**
	 * The result of the switch is delivered through ChangeStreamListener rather than returned.
	 */
	public void changeStream(int i,int new_stream,ChangeStreamListener listener);

	public void startAudio(int i);
	public void stopAudio();
	
	public void cancelRecording();
	public void pauseVideoRec();
}
