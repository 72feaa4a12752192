/*
 * Wraps one native connection context for a device, opened through the RSIOSNet library. The
 * constructor starts the connection and keeps the returned handle in jctx; destroy stops it and
 * clears the handle. Once the handle is null, the getters return ERROR, -1 or null, and the
 * commands do nothing or return false. Commands check jctx and the CONNECTED status once without
 * the lock and again inside synchronized(this), so destroy cannot clear the handle between the
 * check and the native call. Stream data, alarms, connection changes and recording-query results
 * come back through RSNetListener.
 */
package com.norbero.cloudsdk;

import android.util.Log;

import java.nio.ByteBuffer;

public class RSNetWrap {
	/**
	 * Native handle; it is null after destroy, or when the native start gave none.
	 */
	private ByteBuffer jctx;
	private static final String TAG = "RSNet Wrapper";

	static {
		try {
			System.loadLibrary("RSIOSNet");
		} catch (UnsatisfiedLinkError ule) {
			Log.e(TAG, "loadLibrary(RSIOSNet), " + ule.getMessage());
		}
	}

	public RSNetWrap(String ip, int port, String username, String password, RSNetListener listener) {
		// The listener is passed to the native side along with the credentials; a failed start
		// shows up only as a null handle or as a status other than CONNECTED.
		jctx = nativeConnectionStart(ip, port, username, password, listener);
	}

	public void destroy() {
		if (jctx != null) {
			synchronized (this) {
				if (jctx != null) {
					// Stopping the context and nulling the handle both happen under the lock, so
					// two concurrent destroy calls stop the native context only once.
					nativeConnectionStop(jctx);
					jctx = null;
				}
			}
		}
	}

	public ConnectionStatus getConnectionStatus() {
		ConnectionStatus ret = ConnectionStatus.ERROR;

		if (jctx != null) {
			synchronized (this) {
				if (jctx != null) {
					// Native codes 0, 1 and 2 map to NOT_CONNECTED, CONNECTING and CONNECTED; any
					// other code, like a null handle, gives ERROR.
					switch (nativeGetConnectionStatus(jctx)) {
						case 0:
							ret = ConnectionStatus.NOT_CONNECTED;
							break;

						case 1:
							ret = ConnectionStatus.CONNECTING;
							break;

						case 2:
							ret = ConnectionStatus.CONNECTED;
							break;

						default:
							ret = ConnectionStatus.ERROR;
							break;
					}
				}
			}
		}

		return ret;
	}

	public int getChannels() {
		// -1 is returned when there is no handle.
		int ret = -1;

		if (jctx != null) {
			synchronized (this) {
				if (jctx != null) {
					ret = nativeGetDeviceChannels(jctx);
				}
			}
		}

		return ret;
	}

	/**
	 * Like getDeviceVersion and getProductName, this returns null when there is no handle.
	 */
	public String getDeviceVersion() {
		String ret = null;

		if (jctx != null) {
			synchronized (this) {
				if (jctx != null) {
					ret = nativeGetDeviceVersion(jctx);
				}
			}
		}

		return ret;
	}

	public String getDeviceName() {
		String ret = null;

		if (jctx != null) {
			synchronized (this) {
				if (jctx != null) {
					ret = nativeGetDeviceName(jctx);
				}
			}
		}

		return ret;
	}

	public String getProductName() {
		String ret = null;

		if (jctx != null) {
			synchronized (this) {
				if (jctx != null) {
					ret = nativeGetProductName(jctx);
				}
			}
		}

		return ret;
	}

	public boolean livePlay(int channel, StreamType stream_type, boolean with_audio) {
		boolean ret = false;
		// The status is checked again under the lock because it can change between the two checks;
		// getConnectionStatus takes the same monitor again, which Java's reentrant locks allow.
		if (jctx != null && getConnectionStatus() == ConnectionStatus.CONNECTED) {
			int st = 0;

			// Maps the stream types to native codes 0, 1 and 2 in declaration order, with 0 as the
			// fallback; a null stream_type throws NullPointerException at this switch.
			switch (stream_type) {
				case MAIN_STREAM:
					st = 0;
					break;
				case SUB_STREAM:
					st = 1;
					break;
				case MOBILE_STREAM:
					st = 2;
					break;
				default:
					st = 0;
					break;
			}

			synchronized (this) {
				if (jctx != null && getConnectionStatus() == ConnectionStatus.CONNECTED) {
					// The native call reports success with 0, and any other value gives false.
					ret = nativeLivePlay(jctx, channel, st, with_audio) == 0;
				}
			}
		}

		return ret;
	}

	public boolean liveStop(int channel) {
		boolean ret = false;

		if (jctx != null && getConnectionStatus() == ConnectionStatus.CONNECTED) {
			synchronized (this) {
				if (jctx != null && getConnectionStatus() == ConnectionStatus.CONNECTED) {
					// The native return value is ignored, so true only means the stop was issued
					// while connected.
					nativeLiveStop(jctx, channel);
					ret = true;
				}
			}
		}

		return ret;
	}

	public void queryRecByMonth(int channel, boolean continuous, boolean alarms, int year, int month) {
		if (jctx != null && getConnectionStatus() == ConnectionStatus.CONNECTED) {
			synchronized (this) {
				if (jctx != null && getConnectionStatus() == ConnectionStatus.CONNECTED) {
					// Nothing is returned, even when not connected; results arrive through
					// RSNetListener.queryRecByMonthCB.
					nativeQueryRecByMonth(jctx, channel, continuous, alarms, year, month);
				}
			}
		}
	}

	public void queryRecByDay(int channel, boolean continuous, boolean alarms, int year, int month, int day) {
		if (jctx != null && getConnectionStatus() == ConnectionStatus.CONNECTED) {
			synchronized (this) {
				if (jctx != null && getConnectionStatus() == ConnectionStatus.CONNECTED) {
					// Results come through queryRecByDayCB, which carries a type plus a start and
					// an end date and time.
					nativeQueryRecByDay(jctx, channel, continuous, alarms, year, month, day);
				}
			}
		}
	}

	/**
	 * Start playing a recording
	 *
	 * @return true if all is ok, false otherwise
	 */
	public boolean recPlay(int channel, int stream_type, int year, int month, int day, int hour, int minute, int second) {
		// Unlike livePlay, stream_type goes to native code as a raw int, with no mapping from
		// StreamType.
		boolean ret = false;

		if (jctx != null && getConnectionStatus() == ConnectionStatus.CONNECTED) {
			synchronized (this) {
				if (jctx != null && getConnectionStatus() == ConnectionStatus.CONNECTED) {
					ret = nativeRecPlay(jctx, channel, stream_type, year, month, day, hour, minute, second) == 0;
				}
			}
		}

		return ret;
	}

	public boolean recStop(int channel) {
		boolean ret = false;

		if (jctx != null && getConnectionStatus() == ConnectionStatus.CONNECTED) {
			synchronized (this) {
				if (jctx != null && getConnectionStatus() == ConnectionStatus.CONNECTED) {
					// As in liveStop, true only means the stop command was issued.
					nativeRecStop(jctx, channel);
					ret = true;
				}
			}
		}

		return ret;
	}

	public boolean recMove(int channel, int year, int month, int day, int hour, int minute, int second) {
		boolean ret = false;

		if (jctx != null && getConnectionStatus() == ConnectionStatus.CONNECTED) {
			synchronized (this) {
				if (jctx != null && getConnectionStatus() == ConnectionStatus.CONNECTED) {
					// The native call returns nothing, so true only means the move was issued
					// while connected.
					nativeRecMove(jctx, channel, year, month, day, hour, minute, second);
					ret = true;
				}
			}
		}

		return ret;
	}

	/**
	 * Send PTZ command
	 *
	 * @param channel
	 * @param start
	 * @param direction
	 * @return true if all is ok, false otherwise
	 */
	public boolean ptzMove(int channel, boolean start, RSNetPtzDirection direction) {
		boolean ret = false;
		int stop = 0;
		int dir = 0;

		// The native side takes a stop flag: start true sends 0 and false sends 1, so the same
		// method both begins and ends a move.
		if (start) {
			stop = 0;
		} else {
			stop = 1;
		}

		// Directions map to 1 through 4 in declaration order; a null direction throws
		// NullPointerException here, before any connection check.
		switch (direction) {
			case UP:
				dir = 1;
				break;
			case DOWN:
				dir = 2;
				break;
			case LEFT:
				dir = 3;
				break;
			case RIGHT:
				dir = 4;
				break;
			default:
				break;
		}

		if (jctx != null && getConnectionStatus() == ConnectionStatus.CONNECTED) {
			synchronized (this) {
				if (jctx != null && getConnectionStatus() == ConnectionStatus.CONNECTED) {
					// Unlike the other commands, this one returns the native boolean result
					// directly.
					ret = nativePtz(jctx, channel, stop, dir);
				}
			}
		}

		return ret;
	}

	/**
	 * Only livePlay takes this enum; recPlay takes a plain int instead.
	 */
	public enum StreamType {
		/**
		 * Main stream
		 */
		MAIN_STREAM,

		/**
		 * Sub stream
		 */
		SUB_STREAM,

		/**
		 * Mobile stream
		 */
		MOBILE_STREAM;
	}

	public enum ConnectionStatus {
		/**
		 * The device is not connected.
		 */
		NOT_CONNECTED,

		/**
		 * The device is connecting
		 */
		CONNECTING,

		/**
		 * The device is connected
		 */
		CONNECTED,

		/**
		 * There is some errors.
		 */
		ERROR;
	}

	public enum RSNetPtzDirection {
		/**
		 * Go up
		 */
		UP,
		/**
		 * Go down
		 */
		DOWN,

		/**
		 * Go left
		 */
		LEFT,

		/**
		 * Go right
		 */
		RIGHT;
	}

	/**
	 * Implemented by the caller and handed to nativeConnectionStart through the constructor, so
	 * the native side delivers all data and events through it.
	 */
	public interface RSNetListener {
		void audioCB(int channel, byte[] buffer);

		void videoCB(int channel, byte[] buffer, char frame_type, long timestamp);

		void connectionCB(int status);

		void alarmCB(int type, int channel);

		void queryRecByMonthCB(int year, int month, int daysBitmask);

		void queryRecByDayCB(int type, int yearStart, int monthStart, int dayStart, int hourStart, int minuteStart, int secondStart,
		                     int yearEnd, int monthEnd, int dayEnd, int hourEnd, int minuteEnd, int secondEnd);
	}

	private native ByteBuffer nativeConnectionStart(String ip, int port, String username, String password, RSNetListener listener);
	private native void nativeConnectionStop(ByteBuffer jctx);
	private native int nativeGetConnectionStatus(ByteBuffer jctx);
	private native int nativeGetDeviceChannels(ByteBuffer jctx);
	private native String nativeGetDeviceVersion(ByteBuffer jctx);
	private native String nativeGetDeviceName(ByteBuffer jctx);
	private native String nativeGetProductName(ByteBuffer jctx);
	private native int nativeTest(ByteBuffer jctx);
	private native int nativeLivePlay(ByteBuffer jctx, int channel, int stream_type, boolean with_audio);
	private native int nativeLiveStop(ByteBuffer jctx, int channel);
	private native ByteBuffer nativeQueryRecByMonth(ByteBuffer jctx, int channel, boolean continuous, boolean alarms, int year, int month);
	private native ByteBuffer nativeQueryRecByDay(ByteBuffer jctx, int channel, boolean continuous, boolean alarms, int year, int month, int day);
	private native void nativeQueryRecStop(ByteBuffer jctx, ByteBuffer jrec_query);
	private native int nativeRecPlay(ByteBuffer jctx, int channel, int stream_type, int year, int month, int day, int hour, int minute, int second);
	private native int nativeRecStop(ByteBuffer jctx, int channel);
	private native void nativeRecMove(ByteBuffer jctx, int channel, int year, int month, int day, int hour, int minute, int second);
	private native boolean nativePtz(ByteBuffer jctx,int channel,int stop,int direction);

}
