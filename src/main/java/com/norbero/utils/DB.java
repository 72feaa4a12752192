/*
 * Stores per-user device records, a mosaic grid layout and a few named settings in an SQLite
 * database whose file is named after the username saved in the LoginActivity preferences. The
 * connection lives in static fields shared by every DB instance. open() creates it for the first
 * client and counts clients; close() lowers the count and closes the helper when it reaches zero,
 * so each open must be paired with a close. Instance methods return -1, false or null when no
 * database is open. The static getters read columns from cursors returned by select or
 * selectMosaicLayout, positioned by the caller.
 */
package com.norbero.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

public class DB {
	// fields DB
	private static final String KEY_UID = "uid";
	private static final String KEY_DEVICE_TYPE = "deviceType";
	private static final String KEY_PASSWORD_LAN = "passwordLan";
	private static final String KEY_PASSWORD_WEB = "passwordWeb";
	private static final String KEY_PORT = "port";
	private static final String KEY_POSITION = "position";
	private static final String KEY_NAME = "name";
	private static final String KEY_DESCRIPTION = "description";
	private static final String KEY_OWNER = "owner";
	private static final String KEY_AUTHORIZED = "authorized";
	private static final String KEY_INVITED = "invited";
	private static final String KEY_ACL = "acl";
	private static final String KEY_ONWEBDB = "onWeb";
	private static final String KEY_ONLAN = "onLan";
	private static final String KEY_NOTIFICATION = "notificationMode";
	private static final String KEY_ALARMS_MOTION = "alarmsMotion";
	private static final String KEY_ALARMS_GPIN = "alarmsGpin";
	private static final String KEY_ALARMS_AUDIO = "alarmsAudio";
	private static final String KEY_ALARMS_PIR = "alarmsPir";
	private static final String KEY_APPLITE = "appLite";
	private static final String KEY_DEFAULT_STREAM = "defaultStream"; 
	// fields DB for grid mosaic layout
	private static final String KEY_CELL_ID = "cellId";
	private static final String KEY_CHANNEL = "channel";
	// fields DB for settings
	private static final String KEY_PARAM_NAME = "param";
	private static final String KEY_PARAM_VAL = "value";
	private static final String KEY_PUT_ON_CLOUD = "putOnCloud";
	// tables
	private static final String TABLE_DEVICES = "cloudDevices";
	private static final String TABLE_MOSAIC = "mosaicLayout";
	private static final String TABLE_SETTINGS = "settings";

	// static fields
	private static String DATABASE_NAME;
	/**
	 * Shared by all instances. It is null whenever no client is connected or the helper failed to
	 * open the file, and every method checks this before touching the database.
	 */
	private static SQLiteDatabase database = null;
	private static DBHelper dbHelper = null;
	/**
	 * Guards the open/close reference count and the static connection fields.
	 */
	private static Object lock = new Object();
	/**
	 * Counts open() calls not yet matched by close(). The connection is built when the count goes
	 * from 0 to 1 and torn down when it goes from 1 to 0.
	 */
	private static int clientsConnected = 0;

	private Context context;

	public DB(Context context) {
		this.context = context;
	}

	/**
	 * Only the first client resolves the database name and opens it; later clients just raise the
	 * count and share the same connection. Returns this so a call can be chained, as in new
	 * DB(ctx).open().
	 */
	public DB open() {
		synchronized(lock) { // for race condition
			if(clientsConnected == 0) {
				// user specific database
				SharedPreferences prefs = context.getSharedPreferences(
						"LoginActivity", Context.MODE_PRIVATE);
				// The file name follows the stored username, so switching user switches database;
				// for example, username user1 gives user1.db.
				String dbName = prefs.getString("username", "no_user");
				// skip if not user logged
				if(dbName.equals("")) {
					clientsConnected++;
					return null;
				}		
				// This must be set before DBHelper is built, because its constructor passes this
				// static name to SQLiteOpenHelper.
				DATABASE_NAME = dbName + ".db";

				// no clients depend on static fields, then new connection...
				if(dbHelper == null || database == null) {
					dbHelper = new DBHelper(context);
					try {
						database = dbHelper.getWritableDatabase(); // may call onCreate()
					} catch (SQLiteDiskIOException e) {
						database = null;
					} catch (SQLiteException e) {
						database = null;
					}
				}
			}
			// client actually connected to DB (+1)
			clientsConnected++;
			return this;
		}
	}

	public void close() {
		synchronized(lock) {
			clientsConnected--;
			// last client, close the DBHelper...
			if(clientsConnected == 0) {
				if(dbHelper != null) {
					dbHelper.close(); // database automatic closed
				}
				// Clearing both fields makes the next open() at count 0 build a fresh helper
				// instead of reusing a closed one.
				dbHelper = null;
				database = null; // useful for next reconnection!
			}
		}
	}

	/**
	 * Upserts a device row. Only non-null arguments become columns, so an update leaves the other
	 * columns unchanged. Returns the new row id on insert, the number of updated rows when the uid
	 * already exists (for example 1), or -1.
	 */
	public long insertDevice(String uid, String type, String passwordLan, String passwordWeb, Integer port, String name, String position, String description, Boolean authorized, Boolean owner, Boolean invited, String acl, Boolean onWeb, Boolean onLan, Boolean lite) {
		long res;
		if(database == null) {
			return -1;
		}
		// validate parameters
		if(uid == null) return -1;
		ContentValues initialValues = createContentValues(uid, type, passwordLan, passwordWeb, port, name, position, description, authorized, owner, invited, acl, onWeb, onLan, lite);
		try {
			// insertOrThrow fails on a conflict with the uid primary key, which sends an existing
			// device to the update branch.
			res = database.insertOrThrow(TABLE_DEVICES, null, initialValues);
		} catch(SQLException ee) { // uid already exists, update
			res = database.update(TABLE_DEVICES, initialValues, KEY_UID + "=?", new String[]{uid});
		}
		return res; // if Sql error -1 received
	}

	public Cursor select(String deviceUid) { //spec. device or all device (if deviceUid = null)
		if(database == null) {
			return null;
		}
		if(deviceUid != null) { // spec. device
			// Both branches fetch the same column list, so the static getters below work on either
			// cursor.
			return database.query(TABLE_DEVICES, new String[] {KEY_UID, KEY_DEVICE_TYPE, KEY_PASSWORD_LAN, KEY_PASSWORD_WEB, KEY_PORT, KEY_NAME, KEY_POSITION, KEY_DESCRIPTION, KEY_AUTHORIZED, KEY_OWNER, KEY_INVITED, KEY_ACL, KEY_ONWEBDB, KEY_ONLAN, KEY_NOTIFICATION, KEY_ALARMS_MOTION, KEY_ALARMS_GPIN, KEY_ALARMS_AUDIO, KEY_ALARMS_PIR, KEY_APPLITE, KEY_DEFAULT_STREAM, KEY_PUT_ON_CLOUD}, KEY_UID + "=?", new String[]{deviceUid}, null, null, null);		 
		} else { // all device
			return database.query(TABLE_DEVICES, new String[] {KEY_UID, KEY_DEVICE_TYPE, KEY_PASSWORD_LAN, KEY_PASSWORD_WEB, KEY_PORT, KEY_NAME, KEY_POSITION, KEY_DESCRIPTION, KEY_AUTHORIZED, KEY_OWNER, KEY_INVITED, KEY_ACL, KEY_ONWEBDB, KEY_ONLAN, KEY_NOTIFICATION, KEY_ALARMS_MOTION, KEY_ALARMS_GPIN, KEY_ALARMS_AUDIO, KEY_ALARMS_PIR, KEY_APPLITE, KEY_DEFAULT_STREAM, KEY_PUT_ON_CLOUD}, null, null, null, null, null);		 
		}
	}

	public boolean setPasswordLan(String uid, String psw) {
		if(database == null) {
			return false;	
		}
		// Through createContentValues only the uid and the LAN password are set, so no other
		// column is touched. Returns false if no row has this uid.
		ContentValues initVal = createContentValues(uid, null, psw, null, null, null, null, null, null, null, null, null, null, null, null);
		return database.update(TABLE_DEVICES, initVal, KEY_UID + "=?", new String[]{uid}) > 0;
	}

	public String getPasswordLan(String uid) { // not global, but specific
		String pw = "";
		// read data
		Cursor cursor = select(uid);
		// An unknown uid or no open database gives an empty string; a stored null column comes
		// back as null from getString.
		if(cursor != null && cursor.moveToNext()) { // device present in db
			pw = cursor.getString(cursor.getColumnIndex(KEY_PASSWORD_LAN));
			cursor.close();
		} else {
			if(cursor != null) cursor.close();
			pw = "";
		}
		return pw;
	}

	/**
	 * The static readers expect a cursor from select() that has already been moved onto a row.
	 */
	public static String getUid(Cursor cursor) {
		return (cursor.getString(cursor.getColumnIndex(KEY_UID)));
	}

	public static String getDeviceType(Cursor cursor) {
		return (cursor.getString(cursor.getColumnIndex(KEY_DEVICE_TYPE)));
	}

	public static String getPasswordLan(Cursor cursor) {
		return (cursor.getString(cursor.getColumnIndex(KEY_PASSWORD_LAN)));
	}

	public static String getPasswordWeb(Cursor cursor) {
		return (cursor.getString(cursor.getColumnIndex(KEY_PASSWORD_WEB)));
	}

	public static int getPort(Cursor cursor) {
		return (cursor.getInt(cursor.getColumnIndex(KEY_PORT)));
	}

	public static String getName(Cursor cursor) {
		return (cursor.getString(cursor.getColumnIndex(KEY_NAME)));
	}

	public boolean setName(String uid, String name) {
		if(database == null) {
			return false;
		}
		ContentValues initVal = new ContentValues();
		initVal.put(KEY_NAME, name);
		return database.update(TABLE_DEVICES, initVal, KEY_UID + "=?", new String[]{uid}) > 0;
	}

	public static String getPosition(Cursor cursor) {
		return (cursor.getString(cursor.getColumnIndex(KEY_POSITION)));
	}

	public boolean setPosition(String uid, String position) {
		if(database == null) {
			return false;
		}
		ContentValues initVal = new ContentValues();
		initVal.put(KEY_POSITION, position);
		return database.update(TABLE_DEVICES, initVal, KEY_UID + "=?", new String[]{uid}) > 0;
	}

	public static String getDescription(Cursor cursor) {
		return (cursor.getString(cursor.getColumnIndex(KEY_DESCRIPTION)));
	}

	public boolean setDescription(String uid, String description) {
		if(database == null) {
			return false;
		}
		ContentValues initVal = new ContentValues();
		initVal.put(KEY_DESCRIPTION, description);
		return database.update(TABLE_DEVICES, initVal, KEY_UID + "=?", new String[]{uid}) > 0;
	}

	/**
	 * ContentValues writes boolean columns as 1 or 0, so only the text "1" reads as true; a null
	 * column reads as false.
	 */
	public static boolean getAuthorized(Cursor cursor) {
		String val = cursor.getString(cursor.getColumnIndex(KEY_AUTHORIZED));
		if(val == null) return false;
		else return val.equals("1");
	}

	public static boolean getOwner(Cursor cursor) {
		String val = cursor.getString(cursor.getColumnIndex(KEY_OWNER));
		if(val == null) return false;
		else return val.equals("1");
	}

	public static boolean getInvited(Cursor cursor) {
		String val = cursor.getString(cursor.getColumnIndex(KEY_INVITED));
		if(val == null) return false;
		else return val.equals("1");
	}

	public static boolean getOnWeb(Cursor cursor) {
		String val = cursor.getString(cursor.getColumnIndex(KEY_ONWEBDB));
		if(val == null) return false;
		else return val.equals("1");
	}

	public static boolean getOnLan(Cursor cursor) {
		String val = cursor.getString(cursor.getColumnIndex(KEY_ONLAN));
		if(val == null) return false;
		else return val.equals("1");
	}

	public static boolean getAppLite(Cursor cursor) {
		String val = cursor.getString(cursor.getColumnIndex(KEY_APPLITE));
		if(val == null) return false;
		else return val.equals("1");
	}

	public static String getAcl(Cursor cursor) {
		return (cursor.getString(cursor.getColumnIndex(KEY_ACL)));
	}

	public boolean setNotificationMode(String uid, int val) {
		if(database == null) {
			return false;
		}
		// check params
		if(uid == null || uid.length() != 20) return false;
		// Accepts only uids of exactly 20 characters and modes 0 to 3; the mode is stored as text.
		if(val > 3 || val < 0) return false;
		ContentValues initVal = new ContentValues();
		initVal.put(KEY_NOTIFICATION, "" + val);
		return database.update(TABLE_DEVICES, initVal, KEY_UID + "=?", new String[]{uid}) > 0;
	}

	public static int getNotificationMode(Cursor cursor) {
		String val = cursor.getString(cursor.getColumnIndex(KEY_NOTIFICATION));
		// A mode that was never set reads as 3, for example on a device inserted through
		// insertDevice, which does not write this column.
		if(val == null) return 3;
		else return Integer.parseInt(val);
	}

	/**
	 * Reads the current counter for the type through select, then writes it back plus one; for
	 * example, a stored motion count of 2 with type 4 becomes 3. Types 1 and 4 share the motion
	 * counter, and any type other than 1, 4, 8 or 64 is rejected.
	 */
	public boolean addAlarm(String uid, int type) {
		if(database == null) {
			return false;
		}
		// check params
		if(uid == null || uid.length() != 20) return false;
		if(type != 1 && 
				type != 8 &&
				type != 4 &&
				type != 64) {
			return false;
		}			
		// val before adding new alarm
		int count = 0;
		Cursor c = select(uid);
		if(c != null && c.moveToNext()) { // ok dvr present
			count = getAlarms(c, type);
		}
		// If the device is missing, count stays 0 and the update below matches no row, so the
		// method returns false.
		if(c != null) c.close();
		// update val alarm
		ContentValues initVal = new ContentValues();
		if(type == 1 || type == 4) {
			initVal.put(KEY_ALARMS_MOTION, ++count);
		} else if(type == 8) {
			initVal.put(KEY_ALARMS_GPIN, ++count);
		} else if(type == 64) {
			initVal.put(KEY_ALARMS_AUDIO, ++count);
		}
		return database.update(TABLE_DEVICES, initVal, KEY_UID + "=?", new String[]{uid}) > 0;
	}

	/**
	 * Zeroes the motion, gpin and audio counters; the pir column is not part of the reset.
	 */
	public boolean resetAlarms(String uid) {
		if(database == null) {
			return false;
		}
		// check params
		if(uid == null || uid.length() != 20) return false;
		// reset all
		ContentValues initVal = new ContentValues();
		initVal.put(KEY_ALARMS_MOTION, 0);
		initVal.put(KEY_ALARMS_GPIN, 0);
		initVal.put(KEY_ALARMS_AUDIO, 0);
		return database.update(TABLE_DEVICES, initVal, KEY_UID + "=?", new String[]{uid}) > 0;
	}

	/**
	 * Maps the type to a column the same way addAlarm does; an unknown type or a read error gives
	 * 0.
	 */
	public static int getAlarms(Cursor cursor, int type) {
		int count = 0;
		try {
			if(type == 1 || type == 4) {
				count = cursor.getInt(cursor.getColumnIndex(KEY_ALARMS_MOTION));
			} else if(type == 8) {
				count = cursor.getInt(cursor.getColumnIndex(KEY_ALARMS_GPIN));
			} else if(type == 64) {
				count = cursor.getInt(cursor.getColumnIndex(KEY_ALARMS_AUDIO));
			}
		} catch(Exception ex) {
			count = 0;
		}
		return count;
	}

	/**
	 * Returns 0 only on a read error; a row that took the table default holds -1.
	 */
	public static int getDefaultStream(Cursor cursor) {
		try {
			return cursor.getInt(cursor.getColumnIndex(KEY_DEFAULT_STREAM));
		} catch(Exception ex) {
			return 0;
		}
	}

	public boolean setDefaultStream(String uid, int def) {
		if(database == null) {
			return false;
		}
		ContentValues initVal = new ContentValues();
		initVal.put(KEY_DEFAULT_STREAM, def);
		return database.update(TABLE_DEVICES, initVal, KEY_UID + "=?", new String[]{uid}) > 0;
	}
	
	public static boolean getPutOnCloud(Cursor cursor) {
		String val = cursor.getString(cursor.getColumnIndex(KEY_PUT_ON_CLOUD));
		if(val == null) return false;
		else return val.equals("1");
	}

	public boolean setPutOnCloud(String uid, boolean putOnCloud) {
		if(database == null) {
			return false;
		}
		ContentValues initVal = new ContentValues();
		initVal.put(KEY_PUT_ON_CLOUD, putOnCloud);
		return database.update(TABLE_DEVICES, initVal, KEY_UID + "=?", new String[]{uid}) > 0;
	}

	/**
	 * Returns the number of deleted rows, which is 0 for an unknown uid, or -1 when no database is
	 * open or the uid is null.
	 */
	public int deleteDevice(String uid) {
		if(database == null) {
			return -1;
		}
		// validate parameters
		if(uid == null) return -1;
		return database.delete(TABLE_DEVICES, KEY_UID + "=?", new String[]{uid});
	}

	public void reset() {
		if(database == null) {
			return;
		}
		// clear web/lan status and web password of all devices
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_ONWEBDB, false);
		initialValues.put(KEY_ONLAN, false);
		initialValues.put(KEY_PASSWORD_WEB, "");
		// The null where clause applies this to every row; the device rows themselves are kept.
		database.update(TABLE_DEVICES, initialValues, null, null);
	}

	/*----- PRIVATE -----*/

	private ContentValues createContentValues(String uid, String type, String passwordLan, String passwordWeb, Integer port, String name, String position, String description, Boolean authorized, Boolean owner, Boolean invited, String acl, Boolean onWeb, Boolean onLan, Boolean lite) {
		// Builds values for insertDevice and setPasswordLan. The uid is always included, and each
		// other column only when its argument is non-null.
		ContentValues result = new ContentValues();
		result.put(KEY_UID, uid);
		if(type != null) result.put(KEY_DEVICE_TYPE, type);
		if(passwordLan != null) result.put(KEY_PASSWORD_LAN, passwordLan);
		if(passwordWeb != null) result.put(KEY_PASSWORD_WEB, passwordWeb);
		if(port != null) result.put(KEY_PORT, port);
		if(name != null) result.put(KEY_NAME, name);
		if(position != null) result.put(KEY_POSITION, position);
		if(description != null) result.put(KEY_DESCRIPTION, description);
		if(authorized != null) result.put(KEY_AUTHORIZED, authorized);
		if(owner != null) result.put(KEY_OWNER, owner);
		if(invited != null) result.put(KEY_INVITED, invited);
		if(acl != null) result.put(KEY_ACL, acl);
		if(onWeb != null) result.put(KEY_ONWEBDB, onWeb);
		if(onLan != null) result.put(KEY_ONLAN, onLan);
		if(lite != null) result.put(KEY_APPLITE, lite);
		return result;
	}

	/*----- LAYOUT MOSAIC FUNC. DB-----*/
	public long insertMosaicLayoutCell(int cell, String uid, int channel) {
		// Upserts one mosaic cell keyed by cell id, so a second call for the same cell replaces
		// its uid and channel.
		long res;
		if(database == null) {
			return -1;
		}
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_UID, uid);
		initialValues.put(KEY_CELL_ID, cell);
		initialValues.put(KEY_CHANNEL, channel);
		
		try {
			res = database.insertOrThrow(TABLE_MOSAIC, null, initialValues);
		} catch(SQLException ee) { // cell already exists
			// The update matches on the cell id, the table's primary key, so at most one row
			// changes.
			res = database.update(TABLE_MOSAIC, initialValues, KEY_CELL_ID + "=?", new String[]{"" + cell});
		}
		return res; // if Sql error -1 received
	}
	
	/**
	 * Wraps a batch of calls, such as writing every mosaic cell, so they commit together.
	 */
	public void beginTransaction() {
		if(database == null) {
			return;
		}
		database.beginTransaction();
	}
	
	public void endTransaction() {
		if(database == null) {
			return;
		}
		// Marks success unconditionally, so everything done since beginTransaction is committed
		// once endTransaction runs.
		database.setTransactionSuccessful();
		database.endTransaction();
	}

	public Cursor selectMosaicLayout() {
		if(database == null) {
			return null;
		}
		return database.query(TABLE_MOSAIC, new String[] {KEY_CELL_ID, KEY_UID, KEY_CHANNEL}, null, null, null, null, null);		 
	}

	public static int getCellId(Cursor cursor) {
		// Cell id and channel are read as text and parsed to int.
		return Integer.parseInt(cursor.getString(cursor.getColumnIndex(KEY_CELL_ID)));
	}

	public static int getChannel(Cursor cursor) {
		return Integer.parseInt(cursor.getString(cursor.getColumnIndex(KEY_CHANNEL)));
	}

	public long deleteMosaicLayout() {
		// Clears every cell row and returns the number removed, or -1 on an SQL error or when no
		// database is open.
		long res = -1;
		if(database == null) {
			return -1;
		}
		try {
			res = database.delete(TABLE_MOSAIC, null, null);
		} catch(SQLException ee) {
			res = -1;
		}
		return res; // if Sql error -1 received
	}
	
	/*----- SETTINGS DB-----*/
	public long insertSettingsMosaicLayout(int val) {
		// Stores the number of mosaic cells as a text value under a fixed parameter name. If the
		// name already exists, it falls back from insert to update, the same way devices do.
		long res;
		if(database == null) {
			return -1;
		}
		ContentValues initialValues = new ContentValues();
		String val_str = "MosaicCells";
		initialValues.put(KEY_PARAM_NAME, val_str); // fixed param name
		initialValues.put(KEY_PARAM_VAL, "" + val);
		try {
			res = database.insertOrThrow(TABLE_SETTINGS, null, initialValues);
		} catch(SQLException ee) { // param already exists
			res = database.update(TABLE_SETTINGS, initialValues, KEY_PARAM_NAME + "=?", new String[]{val_str});
		}
		return res; // if Sql error -1 received
	}
	
	public int getSettingsMosaicLayout() {
		// -1 means no open database, no stored value, or a value that is not a number.
		int val = -1;
		if(database == null) {
			return val;
		}
		String val_str = "MosaicCells";
		Cursor cursor = database.query(TABLE_SETTINGS, new String[] {KEY_PARAM_VAL}, KEY_PARAM_NAME + "=?", new String[]{val_str}, null, null, null);		 
		if(cursor != null && cursor.moveToNext()) { // param present in db
			try {
				val = Integer.parseInt(cursor.getString(cursor.getColumnIndex(KEY_PARAM_VAL)));
			} catch(NumberFormatException e) {
				val = -1;
			}
			cursor.close();
		} else {
			if(cursor != null) cursor.close();	
		}
		return val;
	}

	
	// return row id if inserted, otherwise number of updated rows (-1 on error)
	public long insertSettingsDrawerOpened() {
		long res;
		if(database == null) {
			return -1;
		}
		ContentValues initialValues = new ContentValues();
		String val_str = "DrawerOpened";
		initialValues.put(KEY_PARAM_NAME, val_str); // fixed param name
		// Always writes 1, the only value hasDrawerBeenOpened treats as opened.
		initialValues.put(KEY_PARAM_VAL, "" + 1);
		try {
			res = database.insertOrThrow(TABLE_SETTINGS, null, initialValues);
		} catch(SQLException ee) { // already exists
			res = database.update(TABLE_SETTINGS, initialValues, KEY_PARAM_NAME + "=?", new String[]{val_str});
		}
		return res; // if Sql error -1 received
	}
	
	// return true if the drawer has already been opened
	public boolean hasDrawerBeenOpened() {
		int val = 0;
		if(database == null) {
			return false;
		}
		String val_str = "DrawerOpened";
		Cursor cursor = database.query(TABLE_SETTINGS, new String[] {KEY_PARAM_VAL}, KEY_PARAM_NAME + "=?", new String[]{val_str}, null, null, null);		 
		if(cursor != null && cursor.moveToNext()) { // param present in db
			try {
				val = Integer.parseInt(cursor.getString(cursor.getColumnIndex(KEY_PARAM_VAL)));
			} catch(NumberFormatException e) {
				val = 0;
			}
			cursor.close();
		} else {
			if(cursor != null) cursor.close();	
		}
		// An absent row, a closed database or a non-numeric value all read as not opened.
		return val==1;
	}

	/*----- DATABASE VER.-----*/
	private static final int DATABASE_VERSION = 17;

	/*---- PRIVATE CLASS -----*/
	private class DBHelper extends SQLiteOpenHelper {
		public DBHelper(Context context) {
			// DATABASE_NAME is read once here, so this helper keeps the file chosen in open() even
			// if the static field changes later.
			super(context, DATABASE_NAME, null, DATABASE_VERSION); // DATABASE_NAME static field
		}

		/**
		 * KEY_UID is the primary key, which gives insertDevice its conflict-then-update behaviour.
		 * Port defaults to 9000, defaultStream to -1 and putOnCloud to 0.
		 */
		private static final String DATABASE_CREATE_TABLE_DEVICES = "CREATE TABLE "+ TABLE_DEVICES +" (" + KEY_UID + " TEXT primary key" +
				", " + KEY_DEVICE_TYPE + " TEXT" +
				", " + KEY_PASSWORD_LAN + " TEXT" +
				", " + KEY_PASSWORD_WEB + " TEXT" + 
				", " + KEY_PORT + " NUMERIC DEFAULT 9000" +
				", " + KEY_NAME + " TEXT" +
				", " + KEY_POSITION + " TEXT" +
				", " + KEY_DESCRIPTION + " TEXT" +
				", " + KEY_AUTHORIZED + " NUMERIC" +
				", " + KEY_OWNER + " NUMERIC" +
				", " + KEY_INVITED + " NUMERIC" +
				", " + KEY_ACL + " TEXT" +
				", " + KEY_ONLAN + " NUMERIC" +	
				", " + KEY_ONWEBDB + " NUMERIC" +
				", " + KEY_NOTIFICATION + " TEXT" +
				", " + KEY_ALARMS_MOTION + " NUMERIC" +
				", " + KEY_ALARMS_GPIN + " NUMERIC" +
				", " + KEY_ALARMS_AUDIO + " NUMERIC" +
				", " + KEY_ALARMS_PIR + " NUMERIC" +
				", " + KEY_APPLITE + " NUMERIC" +
				", " + KEY_DEFAULT_STREAM + " NUMERIC DEFAULT -1" +
				", " + KEY_PUT_ON_CLOUD + " NUMERIC DEFAULT 0" +
				");";
		/**
		 * One row per cell, keyed by cell id.
		 */
		private static final String DATABASE_CREATE_TABLE_MOSAIC = "CREATE TABLE "+ TABLE_MOSAIC +" (" + 
				KEY_CELL_ID + " NUMERIC primary key" +
				", " + KEY_UID + " TEXT" +
				", " + KEY_CHANNEL + " NUMERIC" +
				");";
		/**
		 * A key-value table holding named settings such as the mosaic cell count and the drawer
		 * flag.
		 */
		private static final String DATABASE_CREATE_TABLE_SETTINGS = "CREATE TABLE "+ TABLE_SETTINGS +" (" + 
				KEY_PARAM_NAME + " TEXT primary key" +
				", " + KEY_PARAM_VAL + " TEXT" +
				");";
				
		private static final String DATABASE_DROP_TABLE_DEVICES = "DROP TABLE IF EXISTS " + TABLE_DEVICES;
		private static final String DATABASE_DROP_TABLE_MOSAIC = "DROP TABLE IF EXISTS " + TABLE_MOSAIC;
		private static final String DATABASE_DROP_TABLE_SETTINGS = "DROP TABLE IF EXISTS " + TABLE_SETTINGS;
		
		@Override
		public void onCreate(SQLiteDatabase db) { 
			// Runs only when the file has no schema yet, from getWritableDatabase in open().
			db.execSQL(DATABASE_CREATE_TABLE_DEVICES);
			db.execSQL(DATABASE_CREATE_TABLE_MOSAIC); 
			db.execSQL(DATABASE_CREATE_TABLE_SETTINGS);
		}

		// method callback from Helper
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Any version change discards all stored devices, layout and settings instead of
			// migrating them.
			db.execSQL(DATABASE_DROP_TABLE_DEVICES);
			db.execSQL(DATABASE_DROP_TABLE_MOSAIC);
			db.execSQL(DATABASE_DROP_TABLE_SETTINGS);
			// old version
			db.execSQL("DROP TABLE IF EXISTS cameras");
			onCreate(db);
		}
	}

}
