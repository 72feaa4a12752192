/*
 * Drives the account screens (login, registration, password recovery, language choice, help,
 * contact and the user page) by calling their handlers directly, then waits on the main looper for
 * dialogs, new screens or the cloud's stored records. Answers arrive as alert dialogs, so
 * awaitDialog waits for one that is showing, is not a progress dialog and has a message other than
 * the last one read. The language test compares every string resource in both locales, then walks
 * the live screen, its menus and every layout and menu file inflated fresh, looking for text that
 * belongs only to the other language.
 */
package com.norbero.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.norbero.AppTest;
import com.norbero.Helper;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Callable;

public class AccountScreensTest extends AppTest {

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * previous is the message already read; the wait ends only on a different message, so pass
     * null for the first dialog, as no message equals null and any dialog then matches.
     */
    private static String awaitDialog(final String previous) {
        Helper.await("answer", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
                // ProgressDialog is an AlertDialog subclass, so it is excluded to keep waiting
                // past the busy dialog until the answer itself appears.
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
        // Both agreement boxes are still unticked, and the refusal is have_to_accept even though
        // the username is taken, so the agreement check is expected to come first.
        assertEquals(register.getString(R.string.have_to_accept), awaitDialog(null));
        ((CheckBox) register.findViewById(R.id.checkBoxRegisterAgree)).setChecked(true);
        ((CheckBox) register.findViewById(R.id.checkBoxPrivacyAgree)).setChecked(true);
        register.register(null);
        // The boxes are now ticked, but the username is already on the cloud; the previous message
        // is passed so that the old dialog, still showing, does not end the wait.
        assertEquals(register.getString(R.string.username_already_exists), awaitDialog(register.getString(R.string.have_to_accept)));
        type(register, R.id.editUsernameRegister, "giulia");
        register.register(null);
        // Only with a free username does registration pass, and the cloud then holds the account
        // under that username with the mail that was typed.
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
        // An unknown mail gets its own answer, password_recovery_unknown, instead of a reset.
        assertEquals(recovery.getString(R.string.password_recovery_unknown), awaitDialog(null));
        type(recovery, R.id.editTextRecoveryMail, "anna@example.com");
        recovery.sendRecovery(null);
        assertEquals(recovery.getString(R.string.password_recovery_sent), awaitDialog(recovery.getString(R.string.password_recovery_unknown)));
        // Index 0 being the known mail shows that the unknown one was never recorded as a reset.
        assertEquals("anna@example.com", cloud.passwordResets.get(0));
    }

    @Test
    public void theLanguageChangesFromLoginAndFromTheMainScreen() throws Exception {
        LoginActivity login = open(LoginActivity.class);
        login.onOptionsItemSelected(new RoboMenuItem(R.id.action_change_language));
        ChangeLanguageActivity fromLogin = follow(login, ChangeLanguageActivity.class);
        ListView languages = (ListView) fromLogin.findViewById(R.id.listViewLanguages);
        // Two languages are offered; the asserts that follow expect position 1 to be it and
        // position 0 to be en.
        assertEquals(2, languages.getCount());
        languages.performItemClick(null, 1, 1);
        assertEquals("it", app.getLanguage());
        // From login the choice leads to a new login screen, while from the main screen it comes
        // back as an activity result.
        assertSpeaks("it", follow(fromLogin, LoginActivity.class));

        MainActivity main = login("mario", "secret1");
        assertSpeaks("it", main);
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_change_language));
        // The intent is kept so the language screen can be opened with it and its result later
        // paired with it in receiveResult.
        Intent pick = shadowOf(main).getNextStartedActivity();
        ChangeLanguageActivity fromMain = open(ChangeLanguageActivity.class, pick);
        ((ListView) fromMain.findViewById(R.id.listViewLanguages)).performItemClick(null, 0, 0);
        assertEquals("en", app.getLanguage());
        assertEquals(Activity.RESULT_OK, shadowOf(fromMain).getResultCode());
        // The result is delivered by hand; on RESULT_OK the main screen must finish and start a
        // new main screen, which must then speak English.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, null);
        assertTrue(main.isFinishing());
        assertSpeaks("en", follow(main, MainActivity.class));
    }

    /**
     * The screen, its menus and drawer show the app's texts in the language, and they and every
     * other screen's layout and menu show no text that is only the other language's.
     */
    private void assertSpeaks(String language, Activity screen) throws Exception {
        // Idling first lets texts set by work posted after the screen opened be in place before
        // they are read.
        Helper.idle(200);
        Set<String> foreign = new HashSet<>(), own = new HashSet<>();
        // here is the language being checked and there the other one: en when checking it, and it
        // when checking en.
        Resources here = localized(language), there = localized(language.equals("it") ? "en" : "it");
        String strings = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("src/main/res/values/strings.xml")), "UTF-8");
        java.util.regex.Matcher name = java.util.regex.Pattern.compile("<string name=\"(\\w+)\"").matcher(strings);
        while (name.find()) {
            // Each name in the default strings.xml is looked up in R by reflection; a name missing
            // from R makes getField throw and fails the test.
            int id = R.string.class.getField(name.group(1)).getInt(null);
            String mine = here.getString(id), other = there.getString(id);
            // Only strings that differ between the locales count, so a text spelled the same in
            // both is neither own nor foreign and cannot fail either check.
            if (!mine.equals(other)) {
                foreign.add(other);
                own.add(mine);
            }
        }
        List<CharSequence> texts = new ArrayList<>();
        collect(screen.getWindow().getDecorView(), texts);
        collect(shadowOf(screen).getOptionsMenu(), texts);
        View drawer = screen.findViewById(R.id.drawer);
        if (drawer != null) {
            collect(((android.support.design.widget.NavigationView) drawer).getMenu(), texts);
        }
        boolean spoken = false;
        for (CharSequence t : texts) {
            // One own-language text anywhere on the screen is enough; a screen showing only texts
            // that are the same in both languages fails.
            spoken |= own.contains(t.toString());
        }
        assertTrue(screen + " shows no text of " + language, spoken);
        // The parent only supplies FrameLayout layout params to inflate; with attachToRoot false
        // nothing is attached to it.
        android.view.ViewGroup parent = new android.widget.FrameLayout(screen);
        // Layout and menu texts are added after the spoken check, so they count only toward the
        // foreign check; they are inflated in the screen's context and so resolve strings in its
        // locale.
        for (String file : new java.io.File("src/main/res/layout").list()) {
            int layout = R.layout.class.getField(file.replace(".xml", "")).getInt(null);
            collect(screen.getLayoutInflater().inflate(layout, parent, false), texts);
        }
        for (String file : new java.io.File("src/main/res/menu").list()) {
            android.widget.PopupMenu popup = new android.widget.PopupMenu(screen, parent);
            screen.getMenuInflater().inflate(R.menu.class.getField(file.replace(".xml", "")).getInt(null), popup.getMenu());
            collect(popup.getMenu(), texts);
        }
        for (CharSequence t : texts) {
            // Any collected text that exists only in the other language fails, naming the screen
            // and the text.
            assertFalse(screen + " in " + language + " shows " + t, foreign.contains(t.toString()));
        }
    }

    /**
     * Copies the app's configuration and changes only the locale, so the Resources returned differ
     * from the app's only in language.
     */
    private Resources localized(String language) {
        Configuration conf = new Configuration(app.getResources().getConfiguration());
        conf.setLocale(new Locale(language));
        return app.createConfigurationContext(conf).getResources();
    }

    /**
     * Gathers texts, hints, toggle on and off texts and content descriptions depth first;
     * visibility is not checked, so hidden views are checked too.
     */
    private static void collect(View view, List<CharSequence> texts) {
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText());
            if (((TextView) view).getHint() != null) {
                texts.add(((TextView) view).getHint());
            }
        }
        if (view instanceof ToggleButton) {
            texts.add(((ToggleButton) view).getTextOn());
            texts.add(((ToggleButton) view).getTextOff());
        }
        if (view.getContentDescription() != null) {
            texts.add(view.getContentDescription());
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collect(((android.view.ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static void collect(Menu menu, List<CharSequence> texts) {
        // A null menu adds nothing; only top-level item titles are read, and submenus are not
        // entered.
        for (int i = 0; menu != null && i < menu.size(); i++) {
            texts.add(menu.getItem(i).getTitle());
        }
    }

    @Test
    public void helpAndContactOpenTheirPages() {
        LoginActivity login = open(LoginActivity.class);
        login.onOptionsItemSelected(new RoboMenuItem(R.id.action_help));
        // Help is a screen of the app, while contact must hand off through ACTION_SENDTO with a
        // mailto URI.
        HelpActivity help = open(HelpActivity.class, shadowOf(login).getNextStartedActivity());
        assertEquals(help.getString(R.string.help_text), ((TextView) help.findViewById(R.id.textViewHelp)).getText().toString());
        login.onOptionsItemSelected(new RoboMenuItem(R.id.action_contact_us));
        Intent mail = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
    }

    @Test
    public void theUsersPageShowsAndSavesTheAccount() {
        MainActivity main = login("mario", "secret1");
        // Clicking the drawer header is how the user page is reached.
        main.findViewById(R.id.drawerHeaderUser).performClick();
        final UserActivity user = follow(main, UserActivity.class);
        // The fields are filled after the page opens, so the test waits for the stored mail before
        // typing, or the later fill could replace what was typed.
        Helper.await("account", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((EditText) user.findViewById(R.id.editTextUserMail)).getText().toString().equals("mario@example.com");
            }
        });
        type(user, R.id.editTextUserMail, "mario.rossi@example.com");
        type(user, R.id.editTextUserPassword, "secret7");
        user.save(null);
        // The page finishing is the sign that saving is done; the cloud's record is read only
        // after it.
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
