/*
 * Wraps an app's HTTPS form-POST calls to a cloud web API: account login and registration, device
 * listing and editing, guest sharing and access lists, notification settings, firmware checks and
 * push-token registration. Every public method URL-encodes its arguments into an
 * application/x-www-form-urlencoded body, sends it through post, and reads the reply as JSON. All
 * calls share one CookieManager. A successful response stores its Set-Cookie values there, and
 * every later request sends them back. That is why the auth calls, which replace the store, come
 * first in a session. Most methods report failure as CONNECTION_ERROR or null rather than
 * throwing.
 */
package com.norbero.net;

import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.norbero.cloud.CheckUidResult;
import com.norbero.cloud.Guest;
import com.norbero.cloud.MyApplication;
import com.norbero.cloud.R;
import com.norbero.cloudsdk.Camera;
import com.norbero.cloudsdk.CloudDevice;
import com.norbero.cloudsdk.Nvr;
import com.norbero.exceptions.ConnectionException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebCloudClient {
	/**
	 * Source of the API URLs, the app name and the build flavour, all read through resources or
	 * getters at call time.
	 */
	private MyApplication myApp;
	
	/**
	 * Cookie store shared by every request; replaced by cloudAuth and cloudIotcAuth, so cookies
	 * from an earlier login are dropped on re-authentication.
	 */
	private CookieManager cookieManager;
	
	private static final String TAG = "WebCloudClient";
	/**
	 * Static, so each new instance overwrites the value used by all instances.
	 */
	private static String userAgent;
	
	/**
	 * Builds the User-Agent as app name, version name and SDK level, e.g. "App/1.2 Android/30"; if
	 * the package lookup fails the version stays "0.00".
	 */
	public WebCloudClient(MyApplication app) {
		String myVersionName = "0.00";
		this.myApp = app;
		try {
			myVersionName = myApp.getPackageManager().getPackageInfo(myApp.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {}
		userAgent = myApp.getString(R.string.app_name);
		userAgent += "/" + myVersionName + " Android/" + Build.VERSION.SDK_INT;
		cookieManager = new CookieManager();
	}
	
	/**
	 * Returns the response body for HTTP 200, or null for any other status or when reading the
	 * status fails; errors while opening or writing the connection propagate as exceptions.
	 */
	private String post(String postData, String urlStr) throws IOException {
		String ret = null;

		URL url = new URL(urlStr);
		// The cast requires an https URL; for http the connection is not an HttpsURLConnection and
		// a ClassCastException propagates to the caller.
		HttpsURLConnection conn = (HttpsURLConnection)url.openConnection();
		
		// Joins all stored cookies as "name=value; " and trims the last two characters, so cookies
		// a=1 and b=2 give "a=1; b=2"; with none, an empty Cookie header is sent.
		List<HttpCookie> cookies = cookieManager.getCookieStore().getCookies();
		String cookie = "";
	    for (HttpCookie c : cookies) {
			cookie += c.getName() + "=" + c.getValue() + "; ";
		} if (cookie.length() > 2) cookie = cookie.substring(0, cookie.length()-2);
        conn.setRequestProperty("Cookie", cookie);

        // Enabling output and writing a body makes HttpURLConnection send a POST rather than a
        // GET.
        conn.setDoOutput(true);

		conn.setRequestProperty("User-Agent", userAgent);
	    conn.setRequestProperty("Connection", "close");
		
		// The body is sent with the platform default charset; since every value is URL-encoded, it
		// is ASCII anyway.
		OutputStream out = new BufferedOutputStream(conn.getOutputStream());
		out.write(postData.getBytes());
		out.flush();
		out.close();
		
		int responseCode;
		try {
			// getResponseCode is where the request is actually completed, so network failures
			// surface here and are turned into a null result.
			responseCode = conn.getResponseCode();
		}
		catch (IOException e) {
			// Logs only the last path segment: searching for "/" from length-2 skips a trailing
			// slash, so ".../iotc_connect/" logs "/iotc_connect/"; a URL with no slash makes
			// substring(-1) throw, which falls back to "unknown API".
			try { Log.w(TAG, "HTTP error for API " + urlStr.substring(urlStr.lastIndexOf("/", urlStr.length()-2))); }
			catch (Exception ex) { Log.w(TAG, "HTTP error for unknown API"); }
			return null;
		}

		if (responseCode == HttpURLConnection.HTTP_OK) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			InputStream in = new BufferedInputStream(conn.getInputStream());
			byte[] buffer = new byte[8192];
			int readed;
			while ((readed = in.read(buffer)) >= 0) {
				bytes.write(buffer, 0, readed);
			}
			in.close();
			// The whole body is decoded at once with the default charset, so no character is cut
			// between two reads.
			ret = bytes.toString();
			
			// Session cookies are stored only from 200 responses; other statuses leave the store
			// unchanged.
			Map<String,List<String>> headerFields = conn.getHeaderFields();
			List<String> cookiesHeader = headerFields.get("Set-Cookie");
			if (cookiesHeader != null) {
			    for (String cookieTmp : cookiesHeader) {
			    	// Only the first cookie parsed from each header is kept, and a null URI means
			    	// it is sent to every host this client posts to.
			    	cookieManager.getCookieStore().add(null, HttpCookie.parse(cookieTmp).get(0));
			    }
			}
			
			conn.disconnect();
		}
		else {
			try { Log.w(TAG, "HTTP " + responseCode + " for API " + urlStr.substring(urlStr.lastIndexOf("/", urlStr.length()-2))); }
			catch (Exception e) { Log.w(TAG, "HTTP " + responseCode + " for unknown API"); }
		}
		
		return ret;
	}
	
	/**
	 * Returned by the int-valued calls when the request, encoding or JSON parsing fails, kept
	 * apart from the server's own exit codes.
	 */
	public final static int CONNECTION_ERROR = -255;
	
	/**
	 * Returns the server's "exit_code" field. A thrown request, a null body from a non-200 reply,
	 * invalid JSON or a missing field all collapse to CONNECTION_ERROR.
	 */
	private int cloudPost(String postData, String URL) {
		String res;
		try {
			res = post(postData, URL);
		} catch (Exception e) { return CONNECTION_ERROR; }
		try {
			return new JSONObject(res).getInt("exit_code");
		} catch (JSONException | NullPointerException e) {}
		return CONNECTION_ERROR;
	}
	
	/**
	 * Any 200 reply counts as success; the body is not inspected, so the outcome depends on the
	 * status code and on the session cookie the server sets.
	 */
	public boolean cloudAuth(String user, String pass) throws ConnectionException {
		boolean result = false;

		// Starts with an empty store so the login request carries no old session.
		cookieManager = new CookieManager();
		
		String postData = "";
		try {
			postData += "httpd_username=" + URLEncoder.encode(user, "UTF-8");
			postData += "&httpd_password=" + URLEncoder.encode(pass, "UTF-8");
		} catch (UnsupportedEncodingException e) { return result; }
		String res;
		try {
			// Unlike most calls, I/O failure is rethrown as ConnectionException so the caller can
			// tell a network error from a rejected login.
			res = post(postData, myApp.getString(R.string.web_url));
		} catch (IOException e) {
			e.printStackTrace();
			throw new ConnectionException();
		}
		if (res != null)
			result = true;
		return result;
	}
	
	/**
	 * Three outcomes: exit code with device type, exit code with "" when no type is sent, or
	 * CONNECTION_ERROR with a null type for any failure.
	 */
	public CheckUidResult cloudCheckUid(String uid) {
		int result = CONNECTION_ERROR;
		String postData = "";
		try { postData += "new_uid=" + URLEncoder.encode(uid, "UTF-8"); }
		catch (UnsupportedEncodingException e) { return new CheckUidResult(result, null); }
		
		String res;
		try {
			res = post(postData, myApp.getString(R.string.checkuid));
		} catch (Exception e) { return new CheckUidResult(result, null); }
		
		try {
			JSONObject json = new JSONObject(res);
			if (json.has("exit_code")) {
				if (json.has("device_type")) {
					String deviceType = json.getString("device_type");
					return new CheckUidResult(json.getInt("exit_code"), deviceType);
				}
				else {
					return new CheckUidResult(json.getInt("exit_code"), "");
				}
			}
		} catch (JSONException | NullPointerException e) {}
		return new CheckUidResult(result, null);
	}
	
	public int cloudNewCam(String uid, String psw, String port, String name, String desc, String pos) {
		String postData = "";
		try {
			postData += "new_uid=" + URLEncoder.encode(uid, "UTF-8");
			postData += "&cam_psw=" + URLEncoder.encode(psw, "UTF-8");
			postData += "&nvr_port=" + URLEncoder.encode(port, "UTF-8");
			postData += "&cam_name=" + URLEncoder.encode(name, "UTF-8");
			postData += "&cam_desc=" + URLEncoder.encode(desc, "UTF-8");
			postData += "&cam_position=" + URLEncoder.encode(pos, "UTF-8");
		} catch (UnsupportedEncodingException e) { return CONNECTION_ERROR; }
		return cloudPost(postData, myApp.getString(R.string.newcam));
	}
	
	/**
	 * Returns null on any failure, including one malformed guest entry, so a partial list is never
	 * returned; an empty "guests" array gives a zero-length array.
	 */
	public Guest[] cloudGetCamGuests(String uid) {
		Guest[] ret = null;

		String postData = "";
		try { postData += "cam_uid=" + URLEncoder.encode(uid, "UTF-8"); }
		catch (UnsupportedEncodingException e) { return ret; }
		
		String res;
		try {
			res = post(postData, myApp.getString(R.string.getcamguests));
		} catch (Exception e) { return ret; }
		
		try {
			JSONArray guests = new JSONObject(res).getJSONArray("guests");
			ret = new Guest[guests.length()];
			for (int i=0; i<guests.length(); i++) {
				JSONObject g = guests.getJSONObject(i);
				ret[i] = new Guest(g.getInt("guest_id"), g.getString("guest"),
								   g.getString("guest_name"), g.getString("guest_surname"),
								   g.getInt("guest_permission"));
			}
		} catch (JSONException | NullPointerException e) { return null; }
		return ret;
	}
	
	/**
	 * Null when the request fails or the reply has no "acl" field.
	 */
	public String cloudGetGuestAcl(String uid, String user) {
		String result = null;
		
		String postData = "";
		try {
			postData += "uid=" + URLEncoder.encode(uid, "UTF-8");
			postData += "&user=" + URLEncoder.encode(user, "UTF-8");
		} catch (UnsupportedEncodingException e) { return result; }
		
		String res;
		try {
			res = post(postData, myApp.getString(R.string.get_dev_acl));
		} catch (Exception e) { return result; }
		
		try {
			JSONObject json = new JSONObject(res);
			if (json.has("acl"))
				result = json.getString("acl");
		} catch (JSONException | NullPointerException e) {}
		return result;
	}
	
	/**
	 * Result order is {push_status, mail_status}; if either field is absent, getInt throws, the
	 * exception is caught, and null is returned.
	 */
	public int[] cloudGetNotificationStatus(String uid) {
		int[] result = null;
		String postData = "";
		try { postData += "uid=" + URLEncoder.encode(uid, "UTF-8"); }
		catch (UnsupportedEncodingException e) { return result; }
		
		String res;
		try {
			res = post(postData, myApp.getString(R.string.checknotificationstatus));
		} catch (Exception e) { return result; }
		try {
			JSONObject json = new JSONObject(res);
			if (json.has("push_status") || json.has("mail_status")) {
				result = new int[]{json.getInt("push_status"), json.getInt("mail_status")};
			}
		} catch (JSONException | NullPointerException e) {}
		return result;
	}
	
	/**
	 * getString("email") throws when only "exit_code" is present; that is caught, so the result is
	 * then null.
	 */
	public String cloudGetUserInfo() {
		String result = null;
		String res;
		try {
			res = post("", myApp.getString(R.string.getuserinfo));
		} catch (Exception e) { return result; }
		try {
			JSONObject json = new JSONObject(res);
			if (json.has("email") || json.has("exit_code")) {
				result = json.getString("email");
			}
		} catch (JSONException | NullPointerException e) {}
		return result;
	}
	
	/**
	 * Unlike the other calls, failures propagate. A null body makes the JSONArray constructor
	 * throw, and so does any missing field in a device entry.
	 */
	public CloudDevice[] cloudMyDevList() throws IOException, JSONException {
		String res = post("", myApp.getString(R.string.mycamlist));
		JSONArray camlist = new JSONArray(res);
		CloudDevice[] ret = new CloudDevice[camlist.length()];
		for (int i=0; i<camlist.length(); i++) {
			JSONObject c = camlist.getJSONObject(i);
			String psw = "";
			boolean auth = false, owner = false, pendingInvitation = false;
			// Permission codes map as: 0 owner only, 1 owner with password, 3 password without
			// ownership, 4 pending invitation; any other value sets none of the flags and leaves
			// the password empty.
			int cam_permission = c.getInt("cam_permission");
			if (cam_permission == 1 || cam_permission == 3) {
				psw = c.getString("cam_psw");
				auth = true;
			}
			if (cam_permission == 0 || cam_permission == 1)
				owner = true;
			if (cam_permission == 4)
				pendingInvitation = true;
			// Entries whose "dev_type" is "nvr" become Nvr objects with a port; every other type
			// becomes a Camera.
			if (c.getString("dev_type") != null && c.getString("dev_type").equals("nvr")) {
				// The flag after the ACL-related arguments is true for any flavour except the two
				// listed; for those two it depends on the device's "app_lite" being 1, which is
				// only read in that case.
				ret[i] = new Nvr(c.getString("cam_uid"), psw, c.getInt("nvr_port"),
								 c.getString("cam_name"), c.getString("cam_desc"),
								 c.getString("cam_position"), 2, auth, owner, pendingInvitation,
								 c.getString("device_acl"), false, false, 0, (myApp.getFlavour() != MyApplication.AppFlavour.NORBERO_CLOUD_LITE && myApp.getFlavour() != MyApplication.AppFlavour.BITRONVIDEO_CLOUD) || c.getInt("app_lite") == 1, null);
			}
			else
				ret[i] = new Camera(c.getString("cam_uid"), psw, c.getString("cam_name"),
									c.getString("cam_desc"), c.getString("cam_position"), 0, auth, owner, pendingInvitation,
									(myApp.getFlavour() != MyApplication.AppFlavour.NORBERO_CLOUD_LITE && myApp.getFlavour() != MyApplication.AppFlavour.BITRONVIDEO_CLOUD) || c.getInt("app_lite") == 1, null);
		}
		return ret;
	}
	
	public int cloudPswReset(String mail) {
		String postData = "";
		try { postData += "mail=" + URLEncoder.encode(mail, "UTF-8"); }
		catch (UnsupportedEncodingException e) { return CONNECTION_ERROR; }
		return cloudPost(postData, myApp.getString(R.string.psw_reset));
	}
	
	public int cloudRegister(String name, String surname, String mail, String username, String psw, String lang)
	{
		String postData = "";
		try {
			postData += "name=" + URLEncoder.encode(name, "UTF-8");
			postData += "&surname=" + URLEncoder.encode(surname, "UTF-8");
			postData += "&mail=" + URLEncoder.encode(mail, "UTF-8");
			postData += "&username=" + URLEncoder.encode(username, "UTF-8");
			postData += "&password=" + URLEncoder.encode(psw, "UTF-8");
			postData += "&my_lang=" + URLEncoder.encode(lang, "UTF-8");
		} catch (UnsupportedEncodingException e) { return CONNECTION_ERROR; }
		return cloudPost(postData, myApp.getString(R.string.register));
	}
	
	public int cloudRemoveCamera(String uid) {
		String postData = "";
		try { postData += "cam_uid=" + URLEncoder.encode(uid, "UTF-8"); }
		catch (UnsupportedEncodingException e) { return CONNECTION_ERROR; }
		return cloudPost(postData, myApp.getString(R.string.removecam));
	}
	
	public int cloudRemoveGuest(String uid, int guestId) {
		String postData = "";
		try {
			postData += "cam_uid=" + URLEncoder.encode(uid, "UTF-8");
			postData += "&guest_id=" + URLEncoder.encode(guestId+"", "UTF-8");
		} catch (UnsupportedEncodingException e) { return CONNECTION_ERROR; }
		return cloudPost(postData, myApp.getString(R.string.removeguest));
	}
	
	public int cloudSetCamPermission(String uid, int guestId, Boolean camPermission) {
		String postData = "";
		try {
			postData += "cam_uid=" + URLEncoder.encode(uid, "UTF-8");
			postData += "&guest_id=" + URLEncoder.encode(guestId+"", "UTF-8");
			postData += "&action=" + URLEncoder.encode(camPermission.toString(), "UTF-8");
		} catch (UnsupportedEncodingException e) { return CONNECTION_ERROR; }
		return cloudPost(postData, myApp.getString(R.string.setcampermission));
	}
	
	public int cloudSetGuestAcl(String uid, String guestUsername, String acl) {
		String postData = "";
		try {
			postData += "uid=" + URLEncoder.encode(uid, "UTF-8");
			postData += "&user=" + URLEncoder.encode(guestUsername, "UTF-8");
			postData += "&new_acl=" + URLEncoder.encode(acl, "UTF-8");
		} catch (UnsupportedEncodingException e) { return CONNECTION_ERROR; }
		return cloudPost(postData, myApp.getString(R.string.update_dev_acl));
	}
	
	public int cloudUpdateCam(String uid, String param_id, String value) {
		String postData = "";
		try {
			postData += "param_id=" + URLEncoder.encode(param_id, "UTF-8");
			postData += "&value=" + URLEncoder.encode(value, "UTF-8");
			postData += "&cam_uid=" + URLEncoder.encode(uid, "UTF-8");
		} catch (UnsupportedEncodingException e) { return CONNECTION_ERROR; }
		return cloudPost(postData, myApp.getString(R.string.updatecam));
	}
	
	/**
	 * Turns the exit code into a boolean: 0 and unlisted codes give true, -1 gives false, and -2
	 * or CONNECTION_ERROR throw.
	 */
	public boolean cloudUpdateCamOrThrow (String UID, String code, String value) throws Exception {
		int ret = cloudUpdateCam(UID, code, value);
		switch (ret) {
			case 0:
				return true;
			case -1:
				return false;
			case -2:
			case CONNECTION_ERROR:
				throw new Exception();
			default:
				return true;
		}
	}
	
	public int cloudUpdateNotificationStatus(String uid, String param_id, int value) {
		String postData = "";
		try {
			postData += "uid=" + URLEncoder.encode(uid, "UTF-8");
			postData += "&type=" + URLEncoder.encode(param_id, "UTF-8");
			postData += "&new_status=" + URLEncoder.encode(value+"", "UTF-8");
		} catch (UnsupportedEncodingException e) { return CONNECTION_ERROR; }
		return cloudPost(postData, myApp.getString(R.string.setnotificationstatus));
	}
	
	public int cloudUpdateUser(String param_id, String value) {
		String postData = "";
		try {
			postData += "param_id=" + URLEncoder.encode(param_id, "UTF-8");
			postData += "&value=" + URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) { return CONNECTION_ERROR; }
		return cloudPost(postData, myApp.getString(R.string.updateuser));
	}
	
	public int cloudUpdateUserLang(String lang) {
		String postData = "";
		try {
			// The lowercase step runs after encoding, so it also applies to any percent escapes in
			// the encoded text.
			postData += "new_lang=" + URLEncoder.encode(lang, "UTF-8").toLowerCase();
		} catch (UnsupportedEncodingException e) { return CONNECTION_ERROR; }
		return cloudPost(postData, myApp.getString(R.string.updateuserlang));
	}
	
	public int cloudInviteFriend(String username, String cam_uid) {
		String postData = "";
		try {
			postData += "guest_user=" + URLEncoder.encode(username, "UTF-8");
			postData += "&uid=" + URLEncoder.encode(cam_uid, "UTF-8");
		} catch (UnsupportedEncodingException e) { return CONNECTION_ERROR; }
		return cloudPost(postData, myApp.getString(R.string.invite_guest_api));
	}
	
	public int cloudAcceptInvite(String cam_uid) {
		String postData = "";
		try {
			postData += "uid=" + URLEncoder.encode(cam_uid, "UTF-8");
		} catch (UnsupportedEncodingException e) { return CONNECTION_ERROR; }
		return cloudPost(postData, myApp.getString(R.string.accept_invite_api));
	}
	
	/**
	 * Returns the URL-decoded "last_fw_url" only when "upgrade_available" is 1; otherwise, or on
	 * any failure, returns null.
	 */
	public String cloudCheckFw(String cam_uid, int fw_version) {
		String lastFwUrl = null;
		String res;
		try {
			String postData = "uid=" + URLEncoder.encode(cam_uid, "UTF-8");
			// The version is an int, so it is appended without encoding.
			postData += "&fw_ver=" + fw_version;
			res = post(postData, myApp.getString(R.string.check_fw_api));
		} catch (Exception e) { return null; }
		try {
			JSONObject json = new JSONObject(res);
			if (json.getInt("upgrade_available") == 1) {
				lastFwUrl = json.getString("last_fw_url");
				lastFwUrl = URLDecoder.decode(lastFwUrl, "UTF-8");
			}
		} catch (JSONException | UnsupportedEncodingException | NullPointerException e) {}
		return lastFwUrl;
	}
	
	public int gcmRegister(String username, String regId) {
		String postData = "";
		try {
			postData += "my_username=" + URLEncoder.encode(username, "UTF-8");
			postData += "&reg_id=" + URLEncoder.encode(regId, "UTF-8");
			// The app name is sent as the application id, so the same token is registered per app
			// build.
			postData += "&appid=" + URLEncoder.encode(myApp.getString(R.string.app_name), "UTF-8");
		} catch (UnsupportedEncodingException e) { return CONNECTION_ERROR; }
		return cloudPost(postData, myApp.getString(R.string.gcm_register));
	}
	
	public int gcmUnregister(String regId) {
		String postData = "";
		try {
			postData += "reg_id=" + URLEncoder.encode(regId, "UTF-8");
			postData += "&appid=" + URLEncoder.encode(myApp.getString(R.string.app_name), "UTF-8");
		} catch (UnsupportedEncodingException e) { return CONNECTION_ERROR; }
		return cloudPost(postData, myApp.getString(R.string.gcm_unregister));
	}
	
	// IOTC
	
	@Deprecated
	public boolean cloudIotcAuth(String user, String pass) throws Exception {
		// Same flow as cloudAuth against a fixed host, but I/O failure is rethrown as a bare
		// Exception; replacing the store here also discards any cloud session cookie.
		boolean result = false;

		cookieManager = new CookieManager();
		
		String postData = "";
		try {
			postData += "httpd_username=" + URLEncoder.encode(user, "UTF-8");
			postData += "&httpd_password=" + URLEncoder.encode(pass, "UTF-8");
		} catch (UnsupportedEncodingException e) { return result; }
		String res;
		try {
			res = post(postData, "https://iotc-tool.example/tool/index.php");
		} catch (IOException e) {
			throw new Exception();
		}
		if (res != null)
			result = true;
		return result;
	}
	
	/**
	 * Returns the raw response body without parsing, or null on failure or a non-200 reply.
	 */
	public String cloudIotcGetServers() {
		String postData = "";
		String res;
		try {
			res = post(postData, "https://iotc-tool.example/tool/webapi/private/index.php/client_getIoTc_servers/");
		} catch (Exception e) {
			Log.e("HTTP", "Post exception");
			return null;
		}
		// The full server list is written to the debug log.
		Log.d("HTTP", "Servers: " + res);
		return res;
	}
	
	/**
	 * Sends the client's ICE SDP for a device uid and returns the device's SDP from "ice_sdp_dev",
	 * or null on any failure.
	 */
	public String cloudIotcConnect(String uid, String sdp) {
		String result = null;
		String postData = "";
		try {
			postData += "uid=" + URLEncoder.encode(uid, "UTF-8");
			postData += "&ice_sdp_cli=" + URLEncoder.encode(sdp, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Log.e("HTTP", "Cannot encode!");
			return result;
		}
		// The encoded body, including the SDP, is written to the debug log before sending.
		Log.d("HTTP", "post data: " + postData);
		String res;
		try {
			res = post(postData, "https://iotc-tool.example/tool/webapi/private/index.php/iotc_connect/");
		} catch (Exception e) {
			Log.e("HTTP", "Post exception");
			return result;
		}
		Log.d("HTTP", "Connect: " + res);
		try {
			result = new JSONObject(res).getString("ice_sdp_dev");
		} catch (JSONException | NullPointerException e) {}
		return result;
	}
	
}
