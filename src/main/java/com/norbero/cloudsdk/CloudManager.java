/*
 * Keeps one process-wide registry of devices keyed by UID, and loads the native libraries when the
 * class is first used. createDevice, deleteDevice and reset share a semaphore of 1000 permits.
 * Create and delete each try to take one permit without waiting, and they fail at once while a
 * reset is running. Reset takes all the permits, so no device is added or removed while it
 * disconnects every device and shuts down the P2P tunnel agent. The map is synchronized, and
 * listDevices also locks it while copying the values, as iterating a synchronized map's view
 * requires.
 */
package com.norbero.cloudsdk;

import android.os.AsyncTask;
import android.util.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

public class CloudManager {
	private static final int TOKENS = 1000;
	/**
	 * Reset takes all TOKENS permits at once, so every single tryAcquire fails until deinitialize
	 * gives them back.
	 */
	private Semaphore resetSem = new Semaphore(TOKENS);
	private Map<String, CloudDevice> devices = Collections.synchronizedMap(new HashMap<String, CloudDevice>());
	private static CloudManager me = null;

	static {
		// Each load failure is only logged, so the class still initializes even when a library is
		// missing.
		try {
			System.loadLibrary("ff");
		} catch(UnsatisfiedLinkError ule) {
			Log.e("CloudManager","loadLibrary(ff): " + ule.getMessage());
		}
		try {
			System.loadLibrary("P2PTunnelAPIs");
		} catch(UnsatisfiedLinkError ule) {
			Log.e("CloudManager","loadLibrary(P2PTunnelAPIs): " + ule.getMessage());
		}
		try {
			System.loadLibrary("aac-encoder");
		} catch(UnsatisfiedLinkError ule) {
			Log.e("CloudManager","loadLibrary(aac-encoder): " + ule.getMessage());
		}
	}

	private CloudManager() {

	}

	static synchronized public CloudManager getInstance() {
		if (me == null) {
			me = new CloudManager();
		}
		return me;
	}

	public Device createDevice(String uid, Device.DeviceType deviceType, String password, String name, String description, String position, int defaultStream, Device.StateChangeListener listener) {
		CloudDevice device = null;

		// Returns null instead of blocking while a reset holds the permits.
		if (!resetSem.tryAcquire()) {
			return null;
		}

		// A null UID creates nothing, and the method returns null after releasing its permit.
		if (uid != null) {
			CloudDevice previousDevice;

			// An already registered UID returns that device unchanged, and the other arguments are
			// ignored.
			device = devices.get(uid);
			if (device != null) {
				resetSem.release();
				return device;
			}
			device = new Camera(uid, password, Device.State.LOADING, name, description, position, defaultStream, true, true, false, true, true, 0, true, listener);
			// get and put are separate calls, so another thread may have inserted the same UID in
			// between; the displaced device is disconnected so that only the registered one stays
			// active.
			previousDevice = devices.put(uid, device);
			if (previousDevice != null) {
				previousDevice.disconnect();
			}
		}

		resetSem.release();
		return device;
	}

	public Device getDevice(String uid) {
		if (uid == null) {
			return null;
		}
		return devices.get(uid);
	}

	public Device[] listDevices() {
		Device[] devArray;

		synchronized (devices) {
			devArray = devices.values().toArray(new CloudDevice[0]);
		}
		return devArray;
	}

	public boolean deleteDevice(String uid) {
		if (!resetSem.tryAcquire()) {
			return false;
		}

		if (uid != null) {
			// Removing the device before disconnecting it means it is no longer listed while it
			// shuts down.
			CloudDevice dev = devices.remove(uid);
			if (dev != null) {
				dev.disconnect();
				resetSem.release();
				return true;
			}
		}

		resetSem.release();
		return false;
	}

	public interface DisconnectListener {
		public void onDisconnect();
	}

	private void deinitialize(DisconnectListener disconnectListener) {
		TUTKTunnelWrap.P2PTunnelAgentDeInitialize();

		// Returns the 1000 permits taken in reset, which lets createDevice and deleteDevice run
		// again.
		resetSem.release(TOKENS);

		if (disconnectListener != null) {
			disconnectListener.onDisconnect();
		}
	}

	public void reset(final DisconnectListener disconnectListener) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// Waits until every create or delete in progress has released its permit, then
				// holds all of them.
				resetSem.acquireUninterruptibly(TOKENS);

				Device[] devArray = listDevices();

				// The map is emptied before any device finishes disconnecting, and the copy in
				// devArray is what gets disconnected.
				devices.clear();

				if (devArray.length == 0) {
					deinitialize(disconnectListener);
				} else {
					// Counts the devices still to disconnect, and the callback that brings it to
					// zero runs deinitialize. Example: with 3 devices, the third DISCONNECTED
					// report decrements 1 to 0.
					final AtomicInteger devLength = new AtomicInteger(devArray.length);

					for (final Device dev : devArray) {
						if (dev != null) {
							// The state listener is replaced before disconnect is called, so a
							// DISCONNECTED report sent during the call is not missed.
							dev.setStateChangeListener(new Device.StateChangeListener() {
								@Override
								public void onStateChanged(Device device, Device.State state) {
									if (state == Device.State.DISCONNECTED) {
										if (devLength.decrementAndGet() == 0) {
											deinitialize(disconnectListener);
										}
									}
								}
							});
							((CloudDevice) dev).disconnect();
						} else {
							// A null entry counts as already disconnected, so the counter can
							// still reach zero.
							if (devLength.decrementAndGet() == 0) {
								deinitialize(disconnectListener);
							}
						}
					}
				}
				return null;
			}
		}.execute();
	}
}
