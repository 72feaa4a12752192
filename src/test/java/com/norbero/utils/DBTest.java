/*
 * Tests DB on its own. Before each test a username is stored in the LoginActivity preferences and
 * the database is opened; after each test it is closed. The tests check that a second insertDevice
 * with nulls keeps earlier values, what reset clears, the notification mode range, and that a
 * mosaic cell saved again is replaced.
 */
package com.norbero.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DBTest {

    private static final String UID = "AAAA1111BBBB2222CCCC";
    private DB db;

    @Before
    public void open() {
        Context context = RuntimeEnvironment.getApplication();
        // The username is set before the DB is constructed and opened.
        context.getSharedPreferences("LoginActivity", 0).edit().putString("username", "dbtest").commit();
        db = new DB(context).open();
    }

    @After
    public void close() {
        db.close();
    }

    /**
     * Returns the UID's first row and fails if there is none; the caller closes the cursor.
     */
    private Cursor row() {
        Cursor c = db.select(UID);
        assertTrue(c.moveToNext());
        return c;
    }

    @Test
    public void insertThenUpdateKeepsTheColumnsLeftNull() {
        db.insertDevice(UID, "tlc", null, "webpin", 9000, "Garden", "Back", "Door", true, true, false, null, true, false, true);
        // The same UID again: values left null keep what the first insert stored (type, position,
        // web password), while given ones replace or fill in (name Porch, lan password).
        db.insertDevice(UID, null, "lanpin", null, null, "Porch", null, null, null, null, null, null, null, true, null);
        Cursor c = row();
        assertEquals("tlc", DB.getDeviceType(c));
        assertEquals("Porch", DB.getName(c));
        assertEquals("Back", DB.getPosition(c));
        assertEquals("webpin", DB.getPasswordWeb(c));
        assertEquals("lanpin", DB.getPasswordLan(c));
        assertTrue(DB.getOnWeb(c) && DB.getOnLan(c) && DB.getOwner(c) && DB.getAppLite(c));
        // After these two inserts the test expects 3 for notification mode and -1 for default
        // stream.
        assertEquals(3, DB.getNotificationMode(c));
        assertEquals(-1, DB.getDefaultStream(c));
        c.close();
    }

    @Test
    public void resetClearsPresenceAndWebPasswordOnly() {
        db.insertDevice(UID, "nvr", "lan", "web", 9001, "N", null, null, true, true, false, "0101", true, true, true);
        // reset clears the presence flags and empties the web password to "", while the lan
        // password, ACL and port survive.
        db.reset();
        Cursor c = row();
        assertFalse(DB.getOnWeb(c) || DB.getOnLan(c));
        assertEquals("", DB.getPasswordWeb(c));
        assertEquals("lan", DB.getPasswordLan(c));
        assertEquals("0101", DB.getAcl(c));
        assertEquals(9001, DB.getPort(c));
        c.close();
    }

    @Test
    public void notificationModeOnlyZeroToThree() {
        db.insertDevice(UID, "tlc", null, null, null, null, null, null, null, null, null, null, true, null, true);
        // 4 is rejected with false and 1 accepted, and the row then reads 1.
        assertFalse(db.setNotificationMode(UID, 4));
        assertTrue(db.setNotificationMode(UID, 1));
        Cursor c = row();
        assertEquals(1, DB.getNotificationMode(c));
        c.close();
    }

    @Test
    public void aMosaicCellSavedAgainTakesTheNewDevice() {
        // The layout is emptied first, so only this test's cells can appear.
        db.deleteMosaicLayout();
        db.insertMosaicLayoutCell(3, UID, 1);
        // The second insert for cell 3 returns a positive result, and only one row remains,
        // holding the new UID and channel.
        assertTrue(db.insertMosaicLayoutCell(3, "NRBNVR00000000000001", 2) > 0);
        Cursor c = db.selectMosaicLayout();
        assertTrue(c.moveToNext());
        assertEquals(3, DB.getCellId(c));
        assertEquals("NRBNVR00000000000001", DB.getUid(c));
        assertEquals(2, DB.getChannel(c));
        assertFalse(c.moveToNext());
        c.close();
    }
}
