/*
 * Runs the sign-in screen. It fills the name and password fields from saved preferences and loads
 * an announcement page into a WebView on each resume. On sign-in, a background task authenticates,
 * sends the user's language and copies the device list into the application object. The task
 * reports progress at 33, 66 and 100, and three error flags decide which toast or dialog follows a
 * failure. Connection and parse failures can lead to an offline sign-in, which, like loginHome,
 * marks the app offline, logs in and opens MainActivity. The activity itself is the click listener
 * for both dialogs it builds.
 */
package com.norbero.cloud;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.norbero.cloudsdk.CloudDevice;
import com.norbero.net.WebCloudClient;
import com.norbero.utils.Utils;

import org.json.JSONException;

public class LoginActivity extends AppCompatActivity implements DialogInterface.OnClickListener {

	/**
	 * Keys under which login writes the last user name, password and remember choice to the
	 * preferences file opened in onCreate.
	 */
	public final static String SH_PREFERENCES_USERNAME = "username";
	public final static String SH_PREFERENCES_PASSWORD = "password";
	public final static String SH_PREFERENCES_REMEMBER = "remember";

	private MyApplication myApp;
	private ProgressDialog progressDialog;
	private SharedPreferences sharedPreferences;
	private EditText username;
	private EditText password;
	/**
	 * Replaced by a new dialog on each connection or parse failure; only the latest one is
	 * referenced.
	 */
	private AlertDialog offlineLoginDialog;

	/**
	 * Lets the anonymous task and the web client pass the outer activity as Context and as dialog
	 * listener.
	 */
	private LoginActivity activity;
	private Toolbar toolbar;
	private ImageButton homeButton;

	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When the launcher starts the app again while a task already exists, this extra instance
		// finishes at once, so the user returns to the existing task.
		if(!isTaskRoot()){
			final Intent intent = getIntent();
			final String action = intent.getAction();
			if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && action != null && action.equals(Intent.ACTION_MAIN)) {
				finish();
				return;
			}
		}

		myApp = (MyApplication) getApplication();
		myApp.useLanguage();
		activity = this;

		setContentView(R.layout.activity_login);
		Utils.lockScreenRotation(this);
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// Mode 0 is MODE_PRIVATE.
		sharedPreferences = getSharedPreferences("LoginActivity", 0);

        // Progress dialog section
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);
		progressDialog.setMessage(getString(R.string.please_wait));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

		username = (EditText) findViewById(R.id.editTextLoginUsername);
		password = (EditText) findViewById(R.id.editTextLoginPassword);
		// Remember defaults to true, so on first launch both fields get the empty-string defaults.
		if (sharedPreferences.getBoolean(SH_PREFERENCES_REMEMBER, true)) {
			username.setText(sharedPreferences.getString(SH_PREFERENCES_USERNAME, ""));
			password.setText(sharedPreferences.getString(SH_PREFERENCES_PASSWORD, ""));
		}

		String versionName;
		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			versionName = "0.00";
		}
		final TextView appVersion = (TextView) findViewById(R.id.textViewAppVersion);
		appVersion.setText(getString(R.string.app_name) + " v." + versionName);

		homeButton = (ImageButton) findViewById(R.id.homeIcon);
		homeButton.setColorFilter(getResources().getColor(R.color.primaryColor), PorterDuff.Mode.MULTIPLY);

		webView = (WebView) findViewById(R.id.webViewAnnouncement);
		webView.setBackgroundColor(Color.TRANSPARENT);
		// Returning true only for ACTION_MOVE consumes drags, so the announcement cannot be
		// scrolled, while every other touch still reaches the WebView.
		webView.setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				return (motionEvent.getAction() == MotionEvent.ACTION_MOVE);
			}
		});
	}

	@Override
	protected void onResume() {
		myApp.useLanguage();
		// A new client each resume starts with its error flag false for this load. onPause hides
		// the view, and only onPageFinished makes it visible again.
		webView.setWebViewClient(new MyWebViewClient());
		// For language "it" and country "IT" this requests announcement_android.php?lang=it-IT
		// under the configured web_url.
		webView.loadUrl(getString(R.string.web_url) + "announcement_android.php?lang="
				+ myApp.getLanguage() + "-" + myApp.getCountry());
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		webView.setVisibility(View.GONE);
		// Clearing the cache and SSL choices makes the next resume fetch the page afresh.
		webView.clearCache(true);
		webView.clearSslPreferences();
	}

	public void register(View view) {
		Intent intent = new Intent(myApp, RegisterActivity.class);
		startActivity(intent);
	}

	public void passwordRecovery(View view) {
		Intent intent = new Intent(myApp, PasswordRecoveryActivity.class);
		startActivity(intent);
	}

	public void login(View view) {
		if (!Utils.checkEditText(this, username)) return;
		// Clears any offline mode left from an earlier offline sign-in before trying the server.
		myApp.setOffline(false);
		progressDialog.show();
		// Field values and the checkbox are read on the UI thread, because doInBackground must not
		// touch views.
		final String userString = username.getText().toString();
		final String passString = password.getText().toString();
		final CheckBox cb = (CheckBox) findViewById(R.id.checkBoxLoginRememberMe);
		final boolean remember = cb.isChecked();
		AsyncTask<Void, Integer, Boolean> task = new AsyncTask<Void, Integer, Boolean>() {

			// Set in doInBackground and read in onPostExecute; each failing path sets exactly one
			// of them.
			private boolean connectionError;
			private boolean jsonError;
			private boolean authError;

			@Override
			protected Boolean doInBackground(Void... params) {
				myApp.reset();
				connectionError = false;
				authError = false;
				jsonError = false;
				// Preferences are saved before the network call, so the name and remember choice
				// persist even when sign-in fails.
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putString(SH_PREFERENCES_USERNAME, userString);
				// The password is kept on the phone only when the user asked to be remembered.
				editor.putString(SH_PREFERENCES_PASSWORD, remember ? passString : "");
				// The session keeps the password whatever the remember choice.
				myApp.setPassword(passString);
				if (remember) {
					editor.putBoolean(SH_PREFERENCES_REMEMBER, true);
				} else {
					editor.putBoolean(SH_PREFERENCES_REMEMBER, false);
				}
				// commit writes synchronously, which is acceptable here because this runs on the
				// background thread.
				editor.commit();

				myApp.setLastSection(MainActivity.TLC_MINE);

				// 1st step
				publishProgress(33);
				CloudDevice[] result;
				try {
					WebCloudClient myClient = myApp.createHttpsClient();
					// A false return means the server refused the credentials, which is kept apart
					// from thrown errors so a different message is shown.
					if(!myClient.cloudAuth(userString, passString)) {
						authError = true;
						return false;
					}
					// 2nd step
					publishProgress(66);
					myClient.cloudUpdateUserLang(myApp.getLanguage() + "-" + myApp.getCountry());
					result = myClient.cloudMyDevList();
				} catch (JSONException e) {
					e.printStackTrace();
					jsonError = true;
					return false;
				} catch (Exception e) {
					e.printStackTrace();
					connectionError = true;
					return false;
				}
				// A null list still counts as success, with no devices added.
				if (result != null) {
					for (int i = 0; i < result.length; i++) {
						myApp.addDevice(
								result[i].getUID(),
								result[i].getDeviceType(),
								result[i].getPassword(),
								result[i].getPort(),
								result[i].getName(),
								result[i].getDescription(),
								result[i].getPosition(),
								result[i].isAuthorized(),
								result[i].isMine(),
								result[i].isInvited(),
								result[i].getAcl(),
								result[i].isInAppLite()
								);
					}
				}
				//3rd step
				publishProgress(100);
				return true;
			}

			@Override
			protected void onProgressUpdate(Integer... progress) {
				// For example, 66 sets the camera-download message and moves the bar to 66 of the
				// default maximum of 100.
				if (progress[0] == 33) {
					progressDialog.setMessage(getString(R.string.wait_authentication));
				} else if (progress[0] == 66) {
					progressDialog.setMessage(getString(R.string.wait_download_camera_data));
				} else if (progress[0] == 100) {
					progressDialog.setMessage(getString(R.string.done));
				}
				progressDialog.setProgress(progress[0]);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				// The dialog is dismissed on every outcome before any toast, dialog or new
				// activity appears.
				progressDialog.dismiss();
				if (result) {
					myApp.logIn();
					Intent intent = new Intent(myApp, MainActivity.class);
					startActivity(intent);
				} else if (authError) {
					Toast.makeText(myApp, getString(R.string.toast_unauthorized), Toast.LENGTH_LONG).show();
				} else if (connectionError) {
					// A null SSID is taken to mean there is no network, so only an OK message is
					// shown; otherwise the user may choose to continue offline.
					if (myApp.getWifi().getConnectedSSID() == null) {
						AlertDialog connectionNoneDialog = new AlertDialog.Builder(activity).create();
						connectionNoneDialog.setMessage(getString(R.string.connection_none));
						connectionNoneDialog.setCancelable(true);
						connectionNoneDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.dialog_OK), activity);
						connectionNoneDialog.show();
					} else {
						offlineLoginDialog = new AlertDialog.Builder(activity).create();
						offlineLoginDialog.setMessage(getString(R.string.offline_login_confirm));
						offlineLoginDialog.setCancelable(true);
						offlineLoginDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.dialog_OK), activity);
						offlineLoginDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.dialog_cancel), activity);
						offlineLoginDialog.show();
					}
				} else if (jsonError) {
					offlineLoginDialog = new AlertDialog.Builder(activity).create();
					offlineLoginDialog.setMessage(getString(R.string.offline_login_confirm));
					offlineLoginDialog.setCancelable(true);
					offlineLoginDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.dialog_OK), activity);
					offlineLoginDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.dialog_cancel), activity);
					offlineLoginDialog.show();
				}
				// Runs after success and after every failure alike.
				myApp.commit();
			}
		};
		task.execute();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.activity_login, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_change_language) {
			Intent intent = new Intent(this, ChangeLanguageActivity.class);
			startActivity(intent);
		} else if (id == R.id.action_help) {
			// One flavour gets no help at all, another opens a web page in the browser, and the
			// rest show HelpActivity.
			if (myApp.getFlavour() != MyApplication.AppFlavour.ELKRON_CLOUD) {
				Intent intent;
				if (myApp.getFlavour() == MyApplication.AppFlavour.BITRONVIDEO_CLOUD) {
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://help-portal.example/cloud/help.html"));
				} else {
					intent = new Intent(this, HelpActivity.class);
				}
				startActivity(intent);
			}
		} else if (id == R.id.action_contact_us) {
			Intent intent = new Intent(Intent.ACTION_SENDTO);
			// ACTION_SENDTO with the mailto URI opens a mail app addressed to customer service.
			intent.setData(myApp.getCustomerServiceMailto());
			startActivity(intent);
		} else {
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	/**
	 * Offline entry that skips the server entirely, using the same steps as the positive button of
	 * the offline dialog.
	 */
	public void loginHome(View view) {
		myApp.setOffline(true);
		myApp.logIn();
		myApp.setLastSection(MainActivity.TLC_MINE);
		Intent intent = new Intent(myApp, MainActivity.class);
		startActivity(intent);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Only the positive button does anything further; negative, neutral and cancel simply
		// close the dialog.
		dialog.dismiss();
		switch (which) {
			case AlertDialog.BUTTON_POSITIVE:
				myApp.setOffline(true);
				myApp.logIn();
				myApp.setLastSection(MainActivity.TLC_MINE);
				Intent intent = new Intent(myApp, MainActivity.class);
				startActivity(intent);
				break;
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The hardware menu key toggles the toolbar overflow, and returning true consumes the key.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (toolbar.isOverflowMenuShowing()) {
				toolbar.hideOverflowMenu();
			} else {
				toolbar.showOverflowMenu();
			}
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Keeps the announcement inert: keys and link navigation are swallowed, and any load or SSL
	 * error is recorded so the page stays hidden.
	 */
	private class MyWebViewClient extends WebViewClient {

		private boolean error;

		@Override
		public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
			return true;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true stops the WebView from following links, and nothing else opens them.
			return true;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			error = true;
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// Cancelling refuses to show the page when its certificate is rejected.
			handler.cancel();
			this.error = true;
			Toast.makeText(activity, "Invalid SSL certificate", Toast.LENGTH_LONG).show();
		}

		@SuppressLint("NewApi")
		@Override
		public void onPageFinished(WebView view, String url) {
			// The page is shown only if "not found" occurs fewer than twice: 0 or 1 matches make
			// it visible, while 2 or more keep it hidden.
			if (!error) {
				// Before Jelly Bean the synchronous findAll is used; later versions count
				// asynchronously and act only once isDoneCounting is true.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					if (webView.findAll("not found") < 2) {
						webView.setVisibility(View.VISIBLE);
					}
				} else {
					webView.setFindListener(new WebView.FindListener() {
						@Override
						public void onFindResultReceived(int activeMatchOrdinal, int numberOfMatches, boolean isDoneCounting) {
							if (isDoneCounting && numberOfMatches < 2) {
								webView.setVisibility(View.VISIBLE);
							}
						}
					});
					webView.findAllAsync("not found");
				}
			} else {
				// The view stays hidden after an error.
				Log.w("LoginActivity", "Cannot load announcement!");
			}
		}
	}
}
