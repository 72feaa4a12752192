package com.norbero.cloudsdk;

import android.os.SystemClock;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date, time, time zone and daylight saving settings of a camera. The clock keeps running from the
 * moment the object is built, so getDateAndTime shows the camera's current time without a new read.
 * Months are 1-12 and DST days count from 0 = Sunday.
 */
public class DateTimeCam {

    private int syncType;
    private Calendar dateTime;
    private long builtAt;
    private boolean dstEnabled;
    private int timeZoneIndex;
    private int dstStartWeek, dstStartDay, dstStartMonth, dstStartHour;
    private int dstEndWeek, dstEndDay, dstEndMonth, dstEndHour;

    public DateTimeCam(int syncType, int year, int month, int day, int hour, int minute, int second,
                       boolean dstEnabled, int timeZoneIndex, int dstStartWeek, int dstStartDay,
                       int dstStartMonth, int dstStartHour, int dstEndWeek, int dstEndDay,
                       int dstEndMonth, int dstEndHour) {
        this.syncType = syncType;
        // The camera's wall clock is kept as fields in a fixed zone, so no offset is applied.
        dateTime = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        dateTime.clear();
        dateTime.set(year, month - 1, day, hour, minute, second);
        builtAt = SystemClock.elapsedRealtime();
        this.dstEnabled = dstEnabled;
        this.timeZoneIndex = timeZoneIndex;
        this.dstStartWeek = dstStartWeek;
        this.dstStartDay = dstStartDay;
        this.dstStartMonth = dstStartMonth;
        this.dstStartHour = dstStartHour;
        this.dstEndWeek = dstEndWeek;
        this.dstEndDay = dstEndDay;
        this.dstEndMonth = dstEndMonth;
        this.dstEndHour = dstEndHour;
    }

    /**
     * The camera's time now: the time read plus the time passed since.
     */
    public String getDateAndTime() {
        SimpleDateFormat format = new SimpleDateFormat("d/M/yyyy H:mm:ss", Locale.US);
        format.setTimeZone(dateTime.getTimeZone());
        return format.format(dateTime.getTimeInMillis() + SystemClock.elapsedRealtime() - builtAt);
    }

    /**
     * The date and time as set or read, 1-12 for the month: year, month, day, hour, minute, second.
     */
    public int[] getFields() {
        return new int[]{dateTime.get(Calendar.YEAR), dateTime.get(Calendar.MONTH) + 1,
                dateTime.get(Calendar.DAY_OF_MONTH), dateTime.get(Calendar.HOUR_OF_DAY),
                dateTime.get(Calendar.MINUTE), dateTime.get(Calendar.SECOND)};
    }

    public int getSyncType() {
        return syncType;
    }

    public boolean isDSTenabled() {
        return dstEnabled;
    }

    public int getTimeZoneIndex() {
        return timeZoneIndex;
    }

    public int getDstStartWeek() {
        return dstStartWeek;
    }

    public int getDstStartDay() {
        return dstStartDay;
    }

    public int getDstStartMonth() {
        return dstStartMonth;
    }

    public int getDstStartHour() {
        return dstStartHour;
    }

    public int getDstEndWeek() {
        return dstEndWeek;
    }

    public int getDstEndDay() {
        return dstEndDay;
    }

    public int getDstEndMonth() {
        return dstEndMonth;
    }

    public int getDstEndHour() {
        return dstEndHour;
    }
}
