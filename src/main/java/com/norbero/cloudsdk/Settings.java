/*
 * Plain holder for a camera's settings as public, mutable fields; it has no methods of its own to
 * fill them, so other code assigns them. The constructor sets every int field to -1 and every
 * array to an empty array, while ready and error start false. So -1 is the value of any int field
 * no code has assigned yet. toString reports only the first ten fields, one per line.
 */
package com.norbero.cloudsdk;

public class Settings {
	public boolean ready;
	public boolean error;
	public int quality;
	public int orientation;
	public int recType;
	public int motionSensitivity;
	public int wifiEnc;
	public int wifiType;
	public int wifiSelected;
	public int soundAndVibration;
	public int[] wifiSsidState;
	public String[] wifiSsidStrings;
	public int[] wifiSsidSignal;
	public int[] wifiSsidEnc;
	public int nightExposureStatus;
	public int nightExposureValue;
	public int gpout;
	public int icr;
	public int gpinIdle;
	public int gpinEvent;
	public int pirEvent;
	public int audioEvent;
	public int gpinRecordEnabled;
	public int pirRecordEnabled;
	public int audioRecordEnabled;
	public int motionRecStream;
	public int gpinRecStream;
	public int pirRecStream;
	public int audioRecStream;
	public int preAlarm;
	public int postAlarmMotion;
	public int postAlarmGpin;
	public int postAlarmPir;
	public int postAlarmAudio;

	public Settings() {
		this.ready = false;
		this.error = false;
		this.quality = -1;
		this.orientation = -1;
		this.recType = -1;
		this.motionSensitivity = -1;
		this.wifiEnc = -1;
		this.wifiType = -1;
		this.wifiSelected = -1;
		this.soundAndVibration = -1;
		// Empty arrays rather than null let callers read length or iterate before anything is
		// stored.
		this.wifiSsidState = new int[]{};
		this.wifiSsidStrings = new String[]{};
		this.wifiSsidSignal = new int[]{};
		this.wifiSsidEnc = new int[]{};
		this.nightExposureStatus = -1;
		this.nightExposureValue = -1;
		this.gpout = -1;
		this.icr = -1;
		this.gpinIdle = -1;
		this.gpinEvent = -1;
		this.pirEvent = -1;
		this.audioEvent = -1;
		this.gpinRecordEnabled = -1;
		this.pirRecordEnabled = -1;
		this.audioRecordEnabled = -1;
		this.motionRecStream = -1;
		this.gpinRecStream = -1;
		this.pirRecStream = -1;
		this.audioRecStream = -1;
		this.preAlarm = -1;
		this.postAlarmMotion = -1;
		this.postAlarmGpin = -1;
		this.postAlarmPir = -1;
		this.postAlarmAudio = -1;
	}

	@Override
	public String toString() {
		// soundAndVibration is printed under the label Notification Mode; fields from
		// wifiSsidState onward are left out of this text.
		return "Ready state = " + ready + "\n" +
				"Error state = " + error + "\n" +
				"Quality = " + quality + "\n" +
				"Orientation = " + orientation + "\n" +
				"RecType = " + recType + "\n" +
				"Motion Sensitivity = " + motionSensitivity + "\n" +
				"WiFi Encryption = " + wifiEnc + "\n" +
				"WiFi Type = " + wifiType + "\n" +
				"WiFi Selected = " + wifiSelected + "\n" +
				"Notification Mode = " + soundAndVibration;
	}
}
