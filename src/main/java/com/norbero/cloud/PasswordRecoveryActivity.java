/*
 * Takes an e-mail address, sends it to the cloud's password reset on a background task, then
 * reports the result in a dialog. The screen closes only after a successful request, once the
 * dialog's OK is pressed; after a failure it stays open for another try.
 */
package com.norbero.cloud;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.norbero.net.WebCloudClient;
import com.norbero.utils.Utils;

/**
 * Asks the cloud to send a password reset to the account's e-mail.
 */
public class PasswordRecoveryActivity extends AppCompatActivity {

    private MyApplication myApp;
    private EditText mail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myApp = (MyApplication) getApplication();
        setContentView(R.layout.activity_password_recovery);
        Utils.lockScreenRotation(this);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(R.string.title_password_recovery_activity);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mail = (EditText) findViewById(R.id.editTextRecoveryMail);
    }

    /**
     * Public with a single View parameter, the form of a layout onClick handler; nothing is sent
     * when the address fails Utils.checkEditTextMail.
     */
    public void sendRecovery(View view) {
        if (!Utils.checkEditTextMail(this, mail)) {
            return;
        }
        // Trimmed, so spaces typed around the address are not sent.
        final String address = mail.getText().toString().trim();
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                return new WebCloudClient(myApp).cloudPswReset(address);
            }

            @Override
            protected void onPostExecute(final Integer result) {
                // 0 means the reset was sent, -1 an unknown address, and any other code a
                // connection problem.
                int message = result == 0 ? R.string.password_recovery_sent : result == -1
                        ? R.string.password_recovery_unknown : R.string.connection_error_check_and_retry;
                new AlertDialog.Builder(PasswordRecoveryActivity.this).setMessage(message)
                        .setPositiveButton(R.string.dialog_OK, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The dialog closes on OK in every case, but the screen itself
                                // closes only on success.
                                if (result == 0) {
                                    finish();
                                }
                            }
                        }).show();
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
