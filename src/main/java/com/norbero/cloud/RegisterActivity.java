/*
 * Collects a new account's name, surname, mail, username and password, and sends them for
 * registration once both terms checkboxes are ticked and every field passes validation. The
 * request runs in an AsyncTask with screen rotation locked, and its numeric result selects the
 * message of a single result dialog. This activity is that dialog's button listener, and only the
 * success result uses the positive button, which closes the screen.
 */
package com.norbero.cloud;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.norbero.net.WebCloudClient;
import com.norbero.utils.Utils;

/**
 * Acts as the click listener for every result dialog button, so one onClick decides whether the
 * screen closes.
 */
public class RegisterActivity extends AppCompatActivity implements DialogInterface.OnClickListener {

	private ActionBar actionBar;
	private ProgressDialog waitDialog;
	/**
	 * Rebuilt on every register press; non-cancelable, so only its button closes it.
	 */
	private AlertDialog registerResultDialog;
	private MyApplication myApp;
	
	private EditText name;
	private EditText surname;
	private EditText mail;
	private EditText username;
	private EditText password;
	private EditText confirmPassword;
	private CheckBox checkBoxAgreeTerms;
	private CheckBox checkBoxPrivacyTerms;
	
	/**
	 * Kept for use as Context and click listener inside the anonymous task.
	 */
	private RegisterActivity activity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		activity = this;
		myApp = (MyApplication) getApplication();
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		actionBar = getSupportActionBar();
		actionBar.setTitle(getString(R.string.title_register_activity));
		actionBar.setHomeButtonEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
		// Non-cancelable, so the form cannot be used while the registration request runs.
		waitDialog = new ProgressDialog(this);
		waitDialog.setCancelable(false);
		waitDialog.setMessage(getString(R.string.please_wait));
		
		name = (EditText) findViewById(R.id.editNameRegister);
		surname = (EditText) findViewById(R.id.editSurnameRegister);
		mail = (EditText) findViewById(R.id.editMailRegister);
		username = (EditText) findViewById(R.id.editUsernameRegister);
		password = (EditText) findViewById(R.id.editPasswordRegister);
		confirmPassword = (EditText) findViewById(R.id.editConfirmPasswordRegister);
		checkBoxAgreeTerms = (CheckBox) findViewById(R.id.checkBoxRegisterAgree);
		checkBoxPrivacyTerms = (CheckBox) findViewById(R.id.checkBoxPrivacyAgree);
		
		// Each flavour picks its own terms link, and any other flavour gets the text dummy. The
		// link becomes an HTML anchor in the terms text below, and LinkMovementMethod makes it
		// tappable; the privacy text uses one string as both its href and its label.
		String termsLink;
		switch(myApp.getFlavour()){
			case NORBERO_CLOUD_FULL:
				termsLink = "urmetcloudfull://terms/of/use";
			break;
			case NORBERO_CLOUD_LITE:
				termsLink = "urmetcloudlite://terms/of/use";
			break;
			case NORBERO_CLOUD_NET:
				termsLink = "urmetcloudnet://terms/of/use";
			break;
			case ELKRON_CLOUD:
				termsLink = "elkroncloud://terms/of/use";
			break;
			case BITRONVIDEO_CLOUD:
				termsLink = "https://imprint.example/in-app/imprint.htm";
			break;
			default:
				termsLink = "dummy";
			break;
		}
		((TextView)findViewById(R.id.textViewRegisterAgreeClickable)).setText(Html.fromHtml(getString(R.string.agree_terms_0)+" <a href='"+(termsLink)+"'>"+getString(R.string.agree_terms_1)+"</a> "+getString(R.string.agree_terms_2)));
		((TextView)findViewById(R.id.textViewRegisterAgreeClickable)).setMovementMethod(LinkMovementMethod.getInstance());
		
		((TextView)findViewById(R.id.textViewPrivacyAgreeClickable)).setText(Html.fromHtml(getString(R.string.privacy_terms_0)+" <a href='"+getString(R.string.privacy_terms_1)+"'>"+getString(R.string.privacy_terms_1)+"</a>"));
		((TextView)findViewById(R.id.textViewPrivacyAgreeClickable)).setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * Both checkboxes must be ticked; otherwise only the must-accept dialog is shown and no field
	 * is checked.
	 */
	public void register(View view){
		registerResultDialog = new AlertDialog.Builder(this).create();
		registerResultDialog.setCancelable(false);
		if(checkBoxAgreeTerms.isChecked() && checkBoxPrivacyTerms.isChecked())
		{
			// Every check runs instead of stopping at the first failure, so all bad fields are
			// reported in one pass: an invalid mail and mismatched passwords both clear ok.
			boolean ok = true;
			if(!Utils.checkEditTextName(this, name))
				ok = false;
			if(!Utils.checkEditTextName(this, surname))
				ok = false;
			if(!Utils.checkEditTextMail(this, mail))
				ok = false;
			if(!Utils.checkEditTextUsername(this, username))
				ok = false;
			if(!Utils.checkEditTextPassword(this, password))
				ok = false;
			
			// The confirmation must pass the basic check and also equal the password exactly, case
			// and spaces included.
			if(!Utils.checkEditText(this, confirmPassword))
				ok = false;
			if(!(password.getText().toString()).equals(confirmPassword.getText().toString())){
				ok=false;
				confirmPassword.setError(Html.fromHtml("<font color='red'>"+getString(R.string.password_repeat_wrong)+"</font>"));
			}
			if(ok){
				// Rotation stays locked until onPostExecute unlocks it; failed validation never
				// locks it.
				Utils.lockScreenRotation(this);
				waitDialog.show();
				// The texts are copied to final strings on the UI thread, so the background task
				// works on plain strings instead of reading the views.
				final String nameStr = name.getText().toString();
				final String surnameStr = surname.getText().toString();
				final String mailStr = mail.getText().toString();
				final String userStr = username.getText().toString();
				final String passStr = password.getText().toString();
				
				new AsyncTask<Object, Object, Integer>()
				{
	                    @Override
	                    protected Integer doInBackground(Object... params) {
	                    	int res;
	                        
	                        try {

	                            WebCloudClient myClient = new WebCloudClient(myApp);
	                            // The locale joins language and country with a dash, for example
	                            // "en" and "US" give "en-US".
	                            res = myClient.cloudRegister(nameStr, surnameStr, mailStr, userStr, passStr, myApp.getLanguage()+"-"+myApp.getCountry());
	                        } catch (Exception e) {
	                        	// Any exception is reported like a failed connection.
	                        	res = WebCloudClient.CONNECTION_ERROR;
	                        }
	                        return res;
	                    }

	                    @Override
	                    protected void onPostExecute(Integer result) {
	                    	waitDialog.dismiss();
	                    	// The answer is in, so the screen may turn again.
	                    	activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	                        // Only 0 gets the positive button, so only a successful registration
	                        // closes the screen once its dialog is confirmed; every other result
	                        // leaves the form open for correction.
	                        switch(result){
	                            case WebCloudClient.CONNECTION_ERROR:
	                            // -2 shares the connection-error message with CONNECTION_ERROR.
	                            case -2:
	                            	registerResultDialog.setMessage(getString(R.string.connection_error_check_and_retry));
		                            registerResultDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.dialog_OK), activity);
	                            break;
	                            case -1:
	                            	registerResultDialog.setMessage(getString(R.string.toast_server_generic_error));
	                            	registerResultDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.dialog_OK), activity);
		                        break;
	                            case 0:
	                            	registerResultDialog.setMessage(getString(R.string.almost_there_register));
	                            	registerResultDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.dialog_OK), activity);
		                        break;
	                            case 1:
	                            	registerResultDialog.setMessage(getString(R.string.mail_already_exists));
	                            	registerResultDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.dialog_OK), activity);
		                        break;
	                            case 2:
	                            	registerResultDialog.setMessage(getString(R.string.username_already_exists));
	                            	registerResultDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.dialog_OK), activity);
		                        break;
	                        }
	                        registerResultDialog.show();
	                    }
	            }.execute();
			}
		}
		else {
			// The dialog was created at the top of this method, so this branch only fills it in
			// and shows it.
			registerResultDialog.setMessage(getString(R.string.have_to_accept));
			registerResultDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.dialog_OK), this);
			registerResultDialog.show();
		}
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		// only the successful registration dialog uses the positive button
		if (which == DialogInterface.BUTTON_POSITIVE)
			finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow enabled in onCreate leaves the form without registering.
		switch (item.getItemId()) {
			case android.R.id.home:
                finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

}
