package com.norbero.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.norbero.AppTest;
import com.norbero.Helper;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

public class AccountScreensTest extends AppTest {

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String awaitDialog(final String previous) {
        Helper.await("answer", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
                return d != null && d.isShowing() && !(d instanceof android.app.ProgressDialog)
                        && !shadowOf(d).getMessage().toString().equals(previous);
            }
        });
        return shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString();
    }

    @Test
    public void registeringCreatesTheAccountOnceItsNamesAreFree() {
        LoginActivity login = open(LoginActivity.class);
        login.register(null);
        RegisterActivity register = follow(login, RegisterActivity.class);
        type(register, R.id.editNameRegister, "Giulia");
        type(register, R.id.editSurnameRegister, "Neri");
        type(register, R.id.editMailRegister, "giulia@example.com");
        type(register, R.id.editUsernameRegister, "mario");
        type(register, R.id.editPasswordRegister, "secret9");
        type(register, R.id.editConfirmPasswordRegister, "secret9");
        register.register(null);
        assertEquals(register.getString(R.string.have_to_accept), awaitDialog(null));
        ((CheckBox) register.findViewById(R.id.checkBoxRegisterAgree)).setChecked(true);
        ((CheckBox) register.findViewById(R.id.checkBoxPrivacyAgree)).setChecked(true);
        register.register(null);
        assertEquals(register.getString(R.string.username_already_exists), awaitDialog(register.getString(R.string.have_to_accept)));
        type(register, R.id.editUsernameRegister, "giulia");
        register.register(null);
        assertEquals(register.getString(R.string.almost_there_register), awaitDialog(register.getString(R.string.username_already_exists)));
        assertEquals("giulia@example.com", cloud.users.get("giulia").mail);
    }

    @Test
    public void aForgottenPasswordIsResetByMail() {
        LoginActivity login = open(LoginActivity.class);
        login.passwordRecovery(null);
        PasswordRecoveryActivity recovery = follow(login, PasswordRecoveryActivity.class);
        type(recovery, R.id.editTextRecoveryMail, "nobody@example.com");
        recovery.sendRecovery(null);
        assertEquals(recovery.getString(R.string.password_recovery_unknown), awaitDialog(null));
        type(recovery, R.id.editTextRecoveryMail, "anna@example.com");
        recovery.sendRecovery(null);
        assertEquals(recovery.getString(R.string.password_recovery_sent), awaitDialog(recovery.getString(R.string.password_recovery_unknown)));
        assertEquals("anna@example.com", cloud.passwordResets.get(0));
    }

    @Test
    public void theLanguageChangesFromLoginAndFromTheMainScreen() {
        LoginActivity login = open(LoginActivity.class);
        login.onOptionsItemSelected(new RoboMenuItem(R.id.action_change_language));
        ChangeLanguageActivity fromLogin = follow(login, ChangeLanguageActivity.class);
        ListView languages = (ListView) fromLogin.findViewById(R.id.listViewLanguages);
        languages.performItemClick(null, 1, 1);
        assertEquals("it", app.getLanguage());
        assertEquals(LoginActivity.class.getName(), shadowOf(fromLogin).getNextStartedActivity().getComponent().getClassName());

        MainActivity main = login("mario", "secret1");
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_change_language));
        Intent pick = shadowOf(main).getNextStartedActivity();
        ChangeLanguageActivity fromMain = open(ChangeLanguageActivity.class, pick);
        ((ListView) fromMain.findViewById(R.id.listViewLanguages)).performItemClick(null, 3, 3);
        assertEquals("de", app.getLanguage());
        assertEquals(Activity.RESULT_OK, shadowOf(fromMain).getResultCode());
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, null);
        assertTrue(main.isFinishing());
    }

    @Test
    public void helpAndContactOpenTheirPages() {
        LoginActivity login = open(LoginActivity.class);
        login.onOptionsItemSelected(new RoboMenuItem(R.id.action_help));
        open(HelpActivity.class, shadowOf(login).getNextStartedActivity());
        login.onOptionsItemSelected(new RoboMenuItem(R.id.action_contact_us));
        Intent mail = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
    }

    @Test
    public void theUsersPageShowsAndSavesTheAccount() {
        MainActivity main = login("mario", "secret1");
        main.findViewById(R.id.drawerHeaderUser).performClick();
        final UserActivity user = follow(main, UserActivity.class);
        Helper.await("account", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((EditText) user.findViewById(R.id.editTextUserMail)).getText().toString().equals("mario@example.com");
            }
        });
        type(user, R.id.editTextUserMail, "mario.rossi@example.com");
        type(user, R.id.editTextUserPassword, "secret7");
        user.save(null);
        Helper.await("saved", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return user.isFinishing();
            }
        });
        assertEquals("mario.rossi@example.com", cloud.users.get("mario").mail);
        assertEquals("secret7", cloud.users.get("mario").password);
    }
}
