/*
 * Runs the field checks of Utils on EditText views built from the test application's context, with
 * a passing and a failing input for each rule. A failing check is expected to return false and put
 * an error on the field, and a passing one to return true and clear that error, so the tests read
 * both the result and the field's error.
 */
package com.norbero.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import com.norbero.cloud.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Each call makes a new view with no error set, so no check can see an error left by another.
     */
    private EditText field(String text) {
        EditText e = new EditText(context);
        e.setText(text);
        return e;
    }

    @Test
    public void aFailedCheckSetsItsOwnErrorAndAPassedOneClearsIt() {
        // Text of only spaces is expected to fail and to show the empty-field message from the
        // app's strings as the error.
        EditText e = field("  ");
        assertFalse(Utils.checkEditText(context, e));
        assertEquals(context.getString(R.string.error_empty_field), e.getError().toString());
        // The same view is checked again after new text, so a later pass must remove the error the
        // failed check set.
        e.setText("x");
        assertTrue(Utils.checkEditText(context, e));
        assertNull(e.getError());
    }

    @Test
    public void eachFieldHasItsRule() {
        assertTrue(Utils.checkEditTextName(context, field("Anna Maria D'Angelo")));
        // A digit in a name is expected to fail, while spaces and an apostrophe pass.
        assertFalse(Utils.checkEditTextName(context, field("R2D2")));
        assertTrue(Utils.checkEditTextMail(context, field("anna@example.com")));
        assertFalse(Utils.checkEditTextMail(context, field("anna@")));
        assertTrue(Utils.checkEditTextUsername(context, field("anna.b_1")));
        assertFalse(Utils.checkEditTextUsername(context, field("an")));
        assertTrue(Utils.checkEditTextPassword(context, field("secret1")));
        // The five-character password fails where the seven-character one passes.
        assertFalse(Utils.checkEditTextPassword(context, field("short")));
        assertTrue(Utils.checkEditTextPin(context, field("1234")));
        assertFalse(Utils.checkEditTextPin(context, field("12 4")));
        assertTrue(Utils.checkEditTextServerPort(context, field("9000")));
        // 70000 is above 65535, the highest TCP port, and a text that is not a number fails as
        // well.
        assertFalse(Utils.checkEditTextServerPort(context, field("70000")));
        assertFalse(Utils.checkEditTextServerPort(context, field("port")));
    }

    @Test
    public void everyEventRecipientMustBeAnAddress() {
        assertTrue(Utils.checkEditTextServerMailInEvent(context, field("a@example.com; b@example.org")));
        // One entry that is not an address fails the whole list, and the field gets an error.
        EditText e = field("a@example.com, nobody");
        assertFalse(Utils.checkEditTextServerMailInEvent(context, e));
        assertNotNull(e.getError());
        assertFalse(Utils.checkEditTextSubjectBodyEmail(context, field("")));
        // The second string is 256 'x' characters, built by replacing the NULs of a new char
        // array, and is expected to fail like the empty one.
        assertFalse(Utils.checkEditTextSubjectBodyEmail(context, field(new String(new char[256]).replace('\0', 'x'))));
    }
}
