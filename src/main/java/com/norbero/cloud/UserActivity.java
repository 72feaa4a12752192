/*
 * Shows the signed-in user's name and edits the account's e-mail and, optionally, its password on
 * the cloud. onCreate fetches the current e-mail in a background task and fills the field, or
 * shows a connection error toast when the fetch throws. save checks the fields, then sends the
 * e-mail and, only if that update returns 0, the password. On success it keeps the app's session
 * password and the remembered login password in step, then closes the screen.
 */
package com.norbero.cloud;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.norbero.net.WebCloudClient;
import com.norbero.utils.Utils;

/**
 * The user's cloud account: the username, and the e-mail and password, which can be changed.
 */
public class UserActivity extends AppCompatActivity {

    /** Cloud parameter ids of the account. */
    private static final String PARAM_MAIL = "0x01";
    private static final String PARAM_PASSWORD = "0x02";

    private MyApplication myApp;
    private EditText mail, password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myApp = (MyApplication) getApplication();
        setContentView(R.layout.activity_user);
        Utils.lockScreenRotation(this);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(R.string.title_user_activity);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((TextView) findViewById(R.id.textViewUser)).setText(myApp.getUsername());
        mail = (EditText) findViewById(R.id.editTextUserMail);
        password = (EditText) findViewById(R.id.editTextUserPassword);

        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    // Any exception, network or otherwise, becomes null, which onPostExecute
                    // reports as a connection error and leaves the e-mail field empty.
                    return myApp.getHttpsClient().cloudGetUserInfo();
                } catch (Exception e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String result) {
                if (result != null) {
                    mail.setText(result);
                } else {
                    Toast.makeText(myApp, R.string.toast_connection_error, Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    /**
     * Sends the e-mail, and the password when one is typed.
     */
    public void save(View view) {
        // An empty password field skips its check, so only a valid e-mail is needed to save, and
        // the password then stays as it is.
        if (!Utils.checkEditTextMail(this, mail)
                || (password.length() > 0 && !Utils.checkEditTextPassword(this, password))) {
            return;
        }
        // Values are read on the UI thread and captured as finals, because the background task
        // must not read the EditTexts itself.
        final String newMail = mail.getText().toString().trim();
        final String newPassword = password.getText().toString();
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                try {
                    WebCloudClient client = myApp.getHttpsClient();
                    int result = client.cloudUpdateUser(PARAM_MAIL, newMail);
                    // A rejected e-mail update ends the task here, so the password is never sent
                    // after an e-mail failure, and its code is the one reported.
                    if (result == 0 && !newPassword.isEmpty()) {
                        result = client.cloudUpdateUser(PARAM_PASSWORD, newPassword);
                        if (result == 0) {
                            // The session's password, and the remembered one, must follow, or
                            // the next sign-in fails.
                            myApp.setPassword(newPassword);
                            SharedPreferences login = getSharedPreferences("LoginActivity", 0);
                            // The default true means that when no remember flag was ever stored,
                            // the new password is still written to the login preferences.
                            if (login.getBoolean(LoginActivity.SH_PREFERENCES_REMEMBER, true)) {
                                login.edit().putString(LoginActivity.SH_PREFERENCES_PASSWORD, newPassword).commit();
                            }
                        }
                    }
                    return result;
                } catch (Exception e) {
                    // Exceptions map to CONNECTION_ERROR, which the result check below handles
                    // apart from the server's -1.
                    return WebCloudClient.CONNECTION_ERROR;
                }
            }

            @Override
            protected void onPostExecute(Integer result) {
                // Code 0 reports success and closes the screen, -1 shows the server error, and any
                // other code shows the connection error toast.
                Toast.makeText(myApp, result == 0 ? R.string.user_saved : result == -1
                        ? R.string.toast_server_generic_error : R.string.toast_connection_error, Toast.LENGTH_LONG).show();
                if (result == 0) {
                    finish();
                }
            }
        }.execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
