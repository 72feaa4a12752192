/*
 * Defines the contract shared by all devices: identity and descriptive fields, connection state
 * and type, PTZ moves, and device-info lookup with a callback. State changes reach callers in two
 * ways. One is DeviceListener, of which several can be added and removed and which also carries a
 * channel. The other is the single deprecated StateChangeListener, which CloudManager.reset still
 * installs to learn when each device reaches DISCONNECTED.
 */
package com.norbero.cloudsdk;

public interface Device {
	
	public void reload();
	public void removeAllDeviceListeners();
	public void setPosition(String v);
	public void setDescription(String v);
	public void setName(String v);
	public void setPassword(String v);
	public void ptzCommand(int channel,PtzDirection dir);
	/**
	 * The result arrives later through DeviceInfoListener.onInfoReady rather than as a return
	 * value.
	 */
	public void getDevInfo(DeviceInfoListener listener);
	
	public String getDescription();
	public String getName();
	public String getPosition();
	public State getState();
	public String getUID();
	public String getIp();
	public String getModel();
	public String getVersion();
	public String getVendor();
	public ConnectionType getConnectionType();
	public int getConnectedPeers();

	public boolean addDeviceListener(DeviceListener listener);
	public boolean removeDeviceListener(DeviceListener listener);
	@Deprecated
	public void setStateChangeListener(StateChangeListener stateChangeListener);

	public enum DeviceType {
		CLOUD_CAMERA,
		;
	}

	public enum ConnectionType {
		P2P,
		RELAY,
		LAN,
		UNKNOWN,
	}

	/**
	 * CloudManager creates devices in LOADING, and its reset waits for DISCONNECTED;
	 * implementations set the other values.
	 */
	public enum State {
		LOADING,
		READY,
		WRONG_PASSWORD,
		WRONG_PORT,
		ERROR,
		UNAUTHORIZED,
		DISCONNECTING,
		DISCONNECTED,
		DELETED,
	}

	public enum PtzDirection {
		UP,
		DOWN,
		LEFT,
		RIGHT,
	}
	
	public boolean isPtz(int i);

	@Deprecated
	public interface StateChangeListener {
		public void onStateChanged(Device device, State state);
	}

	public interface DeviceListener {
		public boolean onStateChanged(Device device, int channel, State state);
		public boolean onAlarm(Device device, int channel, int alarmType);
	}

	public interface DeviceInfoListener {
		public void onInfoReady(String uid, String name, String description, String position, String model, String vendor, String version, int totalSpace, int freeSpace);
	}
}
