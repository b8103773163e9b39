/*
 * Runs the app's startup screen, which either signs the user in or lets a new user pick a local
 * and a national team and join as a guest. onCreate checks Play Services and gets or registers a
 * push ID, then asks DataService for a version check, and each reply starts the next request:
 * version check, token, then a stored-credential login or the two team lists. Replies reach this
 * activity either through onSuccess, keyed by a reference string, or through the IWSCallbacks
 * methods, keyed by an action name. State is shared through static MyApp fields (extras, gcmId,
 * CSRF_TOKEN, user, locales) and through the two selected team ids that the OK button sends.
 */
package com.seltania.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.seltania.MyApp;
import com.seltania.R;
import com.seltania.WSConstants;
import com.seltania.service.DataService;
import com.seltania.service.DiacriticsStringAdapter;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.eu.ledo.android.BaseActivity;
import org.eu.ledo.android.MyApplication;
import org.eu.ledo.android.RequestMethod;
import org.eu.ledo.android.interfaces.IWSCallbacks;
import org.eu.ledo.android.widget.ProgressLayout;
import org.eu.ledo.android.widget.URLImageView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own click listener and web-service callback target, so every response, error and
 * button press lands in this one object.
 */
public class SelectTeamActivity extends BaseActivity implements View.OnClickListener, IWSCallbacks {

	/**
	 * Tells doLogin how to proceed: BASIC and ANONYMOUS post a request from here, while FACEBOOK
	 * hands off to MyLoginActivity. Its names, turned into strings, are also used as Bundle keys
	 * telling MyLoginActivity which mode to open in.
	 */
	public enum LoginType {
		BASIC,
		FACEBOOK,
		GOOGLE_PLUS,
		ANONYMOUS
	}

	/**
	 * showProgress switches between boxProgress and boxSelectTeams, so exactly one of them is
	 * visible at a time.
	 */
	ProgressLayout boxProgress;
	LinearLayout boxSelectTeams;
	Button btnSelectTeamOk;
	private GoogleCloudMessaging gcm;

	/**
	 * Push registration ID, read from preferences or filled by the background registration;
	 * doLogin and onClick send it as gcmId.
	 */
	private String regId;

	/**
	 * Request code passed to the Play Services error dialog; onActivityResult has no case for it.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_team);

		// Stores the launch extras statically so that every path that later starts MainActivity
		// can pass them on.
		MyApp.extras = getIntent().getExtras();
		if (MyApp.extras != null) {
			Log.d("SelectTeamActivity", MyApp.extras.toString());
		}

        btnSelectTeamOk = (Button)findViewById(R.id.btnSelectTeamOk);
		boxSelectTeams = (LinearLayout)findViewById(R.id.boxSelectTeams);
		boxProgress = (ProgressLayout)findViewById(R.id.boxProgress);

		TextView txtTerms = (TextView)findViewById(R.id.terms_and_conditions);
		// Turns the terms label into a link to the privacy page under the configured base URL;
		// LinkMovementMethod on the next line makes the link respond to taps.
		txtTerms.setText(Html.fromHtml("<a href=\"" + WSConstants.getBaseUrl((MyApp)getApplication()) + "/privacy\">" + getString(R.string.terms_and_conditions) + "</a>"));
		txtTerms.setMovementMethod(LinkMovementMethod.getInstance());

		// The drop-down width of both team pickers is set to the full screen width in pixels.
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		int screenWidth = displaymetrics.widthPixels;

		((AutoCompleteTextView)findViewById(R.id.txtHomeTeam)).setDropDownWidth(screenWidth);
		((AutoCompleteTextView)findViewById(R.id.txtNationalTeam)).setDropDownWidth(screenWidth);

		//Check if Google Play Services is available and continue
		if (checkPlayServices()) {
			// An empty ID means there is no stored registration or it was stored under a different
			// app version, so a new registration must finish before the version check starts.
			gcm = GoogleCloudMessaging.getInstance(this);
			regId = getRegistrationId(this);

			if (regId.isEmpty()) {
				// gcm.register blocks on the network, so it runs off the main thread;
				// onPostExecute then continues on the main thread, where the progress UI may be
				// changed.
				new AsyncTask<Object, Integer, Boolean>() {
					@Override
					protected Boolean doInBackground(Object... objects) {
						boolean ok = true;
						try {
							regId = gcm.register(getString(R.string.gcm_sender_id));
							MyApp.gcmId = regId;

							// Saves the app version next to the ID so that getRegistrationId can
							// reject this ID after an update.
							MyApplication.sharedPrefs.edit()
								.putString("PROPERTY_REG_ID", regId)
								.putInt("PROPERTY_APP_VERSION", MyApplication.getAppVersion(SelectTeamActivity.this))
								.commit();
						} catch (IOException e) {
							ok = false;
							e.printStackTrace();
						}

						return ok;
					}

					@Override
					protected void onPostExecute(Boolean registered) {
						super.onPostExecute(registered);
						// If registration failed, the connection-error toast is shown and the
						// activity closes without checking the version.
						if (registered) {
							showProgress(true, R.string.checking_app_version);
							DataService.checkVersion(SelectTeamActivity.this, handler);
						} else {
							dataException(null);
						}
					}
				}.execute();
			} else {
				showProgress(true, R.string.checking_app_version);
				DataService.checkVersion(this, handler);
			}
		}
	}

    /**
     * Handles responses to requests started through the inherited task, branching on the reference
     * string passed to task.exec. A null result is treated as a connection error and closes the
     * screen.
     */
    @Override
    public void onSuccess(Object result, String reference) {
        super.onSuccess(result, reference);

        // Points the task's progress callback at boxProgress before any branch can start a
        // follow-up request.
        task.setCallback(boxProgress);

		if (result == null) {
			dataException(null);
		} else if (reference.equals("checkVersion")) {
			try {
				// getInt throws JSONException when minVersion or locales is missing; that case
				// shows the connection-error toast and closes the screen.
				int minVersion = ((JSONObject)result).getInt("minVersion");
				int version = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
				JSONArray locales = ((JSONObject) result).getJSONArray("locales");

				// Example: minVersion 12 with installed versionCode 10 shows the update dialog and
				// returns, so no token request is made.
				if (minVersion > version) {
					new AlertDialog.Builder(this)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(R.string.app_too_old)
						.setMessage(R.string.wish_to_update_now)
						.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								final String appPackageName = getPackageName();
								try {
									startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
								} catch (android.content.ActivityNotFoundException anfe) {
									startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
								}
								finish();
							}
						})
						.setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						})
						.show();
					return;
				} else {
					// add(i, …) inserts at index i, so entries already in MyApp.locales move
					// behind the new ones instead of being replaced.
					for (int i = 0; i < locales.length(); i++) {
						MyApp.locales.add(i, locales.getString(i));
					}

					String locale = ((MyApp)getApplication()).getLocale();
					MyApplication.sharedPrefs.edit().putString("locale", locale).commit();

					showProgress(false);
				}
			} catch (PackageManager.NameNotFoundException e) {
				showProgress(false);
			} catch (JSONException e) {
				showProgress(false);
				Toast.makeText(this, R.string.connection_error, Toast.LENGTH_LONG).show();
				finish();
				return;
			}

			// Also reached after NameNotFoundException, so a missing package info still leads on
			// to the token request.
			showProgress(true, R.string.getting_credentials);
			task.exec("http://www.teamapp.example/api/get-token", RequestMethod.GET, null, null, "getToken");
		} else if (reference.equals("getToken")) {
			try {
				// The token is kept in MyApp.CSRF_TOKEN, and doLogin later sends it as
				// _csrf_token.
				MyApp.CSRF_TOKEN = ((JSONObject)result).getString("token");
				Log.d("WS", "Token received");

				HashMap<String, String> params = new HashMap<String, String>();
				HashMap<String, String> cred = ((MyApp) getApplication()).getCredentials();
				String username = cred.get("mail");
				String password = cred.get("pass");
				String fbId = cred.get("fbId");
				String fbToken = cred.get("fbToken");

				// With no stored e-mail the user is new, so the team lists are loaded for guest
				// sign-up instead of logging in.
				if (username == null || username.isEmpty()) {
					// No credentials. Get national teams!
					showProgress(true, R.string.getting_national_teams);
					Log.d("WS", "NationalTeams Request");
					task.exec("http://www.teamapp.example/api/teams/national", RequestMethod.GET, null, null, "getNationalTeams");
				} else {
					task.pd.setMessage(getString(R.string.performing_login));
					params.put("_username", username);
					params.put("_submit", "Ok");

					// A non-empty password picks BASIC; otherwise a full Facebook id and token
					// pair picks FACEBOOK. If neither applies, no request follows.
					if (password != null && !password.isEmpty()) {
						params.put("_password", password);
						doLogin(params, LoginType.BASIC);
					} else if (fbId != null && !fbId.isEmpty() && fbToken != null && !fbToken.isEmpty()) {
						doLogin(params, LoginType.FACEBOOK);
					}
				}
			} catch (JSONException e) {
				dataException(e);
			}
		} else if (reference.equals("getNationalTeams")) {

		} else if (reference.equals("getLocalTeams")) {
			showProgress(false);
		} else if (reference.equals("anonymousLogin")) {
			try {
				if (!( (JSONObject)result ).getBoolean("error")) {
					MyApp.user = ((JSONObject) result).getJSONObject("user");
					MyApp.initTracker(this);

					String username = MyApp.user.getString("email");
					String password = username.substring(0, username.indexOf("@"));

					MyApplication.sharedPrefs.edit()
						.putString("email", username)
						.putString("password", password)
						.commit();

					Intent i = new Intent(this, MainActivity.class);
					if (MyApp.extras != null) {
						i.putExtras(MyApp.extras);
					}
					// MainActivity starts with request code 0, and onActivityResult closes this
					// screen if that activity returns RESULT_OK.
					startActivityForResult(i, 0);
					finish();
				}
			} catch (JSONException e) {
				dataException(e);
			}
		} else if (reference.equals("basicLogin")) {
			try {
				// If the server reports an error for the stored credentials, the screen falls back
				// to the team lists for guest sign-up.
				if (!( (JSONObject)result ).getBoolean("error")) {
					MyApp.user = ((JSONObject) result).getJSONObject("user");
					MyApp.initTracker(this);
					Intent i = new Intent(this, MainActivity.class);
					if (MyApp.extras != null) {
						i.putExtras(MyApp.extras);
					}
					startActivityForResult(i, 0);
					finish();
				} else {
					showProgress(true, R.string.getting_national_teams);
					task.exec("http://www.teamapp.example/api/teams/national", RequestMethod.GET, null, null, "getNationalTeams");
				}
			} catch (JSONException e) {
				dataException(e);
			}
		} else if (reference.equals("facebookLogin")) {
			try {
				if (!( (JSONObject)result ).getBoolean("error")) {
					MyApp.user = ((JSONObject) result).getJSONObject("user");
					MyApp.initTracker(this);
					Intent i = new Intent(this, MainActivity.class);
					if (MyApp.extras != null) {
						i.putExtras(MyApp.extras);
					}
					startActivityForResult(i, 0);
				}
			} catch (JSONException e) {
				dataException(e);
			}
		}
	}

	/**
	 * Adds the fields every login shares to the caller's map, then starts the request that fits
	 * the type. The _target_path and _failure_path values are route names that go to the server
	 * with the form.
	 */
	public void doLogin(HashMap<String, String> params, LoginType type) {
		String locale = ((MyApp)getApplication()).getLocale();
		params.put("_csrf_token", MyApp.CSRF_TOKEN);
		params.put("gcmId", this.regId);
		// getRawOffset is in milliseconds and ignores daylight saving, so dividing by 60000 gives
		// minutes: UTC+1 gives 3600000 / 60000 = "60", and UTC−3:30 gives "-210".
		params.put("userTimeZone", Integer.toString(Calendar.getInstance().getTimeZone().getRawOffset() / 60000));
		params.put("locale", locale);
		params.put("_target_path", "seltania_ws_default_loginok");
		params.put("_failure_path", "seltania_ws_default_loginerror");
		params.put("is_mobile", "1");

		RequestMethod method = RequestMethod.POST;
		String msgProgress = null;

		// GOOGLE_PLUS matches none of the branches, so msgProgress stays null but the request is
		// still sent.
		if (type.equals(LoginType.BASIC)) {
			msgProgress = getString(R.string.performing_login);
		} else if (type.equals(LoginType.FACEBOOK)) {
			// Facebook login is finished by MyLoginActivity under request code 1; the shared
			// fields added above are not sent from here in this case.
			Intent i = new Intent(SelectTeamActivity.this, MyLoginActivity.class);
			Bundle b = new Bundle();
			b.putBoolean(String.valueOf(LoginType.FACEBOOK), true);
			i.putExtras(b);
			startActivityForResult(i, 1);
			return;
		} else if (type.equals(LoginType.ANONYMOUS)) {
			msgProgress = getString(R.string.logging_in_as_guest);
		}

		showProgress(true, msgProgress);

		// The reply comes back through handler with the login action name that onWSResponse and
		// onWSError branch on.
		DataService.doLogin(this, handler, params, type);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.btnSelectTeamOk:
				// Guest sign-up sends the personal fields as empty strings and fills only the two
				// chosen team ids and the push ID.
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("name", "");
				params.put("surname", "");
				params.put("pass", "");
				params.put("repeatpass", "");
				params.put("mail", "");
				params.put("fbid", "");
				params.put("fbtoken", "");
				// Both ids start at 0 and become positive only once a team is picked, and the
				// button is enabled only when both are above 0.
				params.put("fan", Integer.toString(localTeamId));
				params.put("countryfan", Integer.toString(nationalTeamId));
				params.put("gcmId", this.regId);

				doLogin(params, LoginType.ANONYMOUS);
				break;

			// Opens MyLoginActivity in BASIC mode with request code 1, the same code the Facebook
			// path uses.
			case R.id.btnLogin:
				Intent i = new Intent(this, MyLoginActivity.class);
				Bundle b = new Bundle();
				b.putBoolean(String.valueOf(LoginType.BASIC), true);
				i.putExtras(b);
				startActivityForResult(i, 1);
				break;
		}
	}

	/**
	 * Sets the message from a string resource before showing or hiding the box.
	 */
	public void showProgress(boolean show, int message) {
		boxProgress.initProgress(message);
		showProgress(show);
	}

	@Override
	public void showProgress(boolean show, String message) {
		boxProgress.initProgress(message);
		showProgress(show);
	}

	/**
	 * Hides the team pickers while a request runs and shows them again when it ends.
	 */
	@Override
	public void showProgress(boolean show) {
		if (show) {
			boxProgress.setVisibility(View.VISIBLE);
			boxSelectTeams.setVisibility(View.GONE);
		} else {
			boxProgress.setVisibility(View.GONE);
			boxSelectTeams.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Only RESULT_OK is handled; any other result leaves this screen open as it is.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			Intent i;
			switch (requestCode) {
				// Code 0 means MainActivity finished successfully, so this screen closes too.
				case 0:
					finish();
					break;

				// Code 1 means MyLoginActivity logged the user in, so MainActivity is opened with
				// the launch extras and this screen closes.
				case 1:
					i = new Intent(this, MainActivity.class);
					if (MyApp.extras != null) {
						i.putExtras(MyApp.extras);
					}
					startActivityForResult(i, 0);

					finish();
					break;
			}
		}
	}


	/**
	 * Check the device to make sure it has the Google Play Services APK. If
	 * it doesn't, display a dialog that allows users to download the APK from
	 * the Google Play Store or enable it in the device's system settings.
	 */
	private boolean checkPlayServices() {
		// A user-recoverable problem shows Google's dialog and keeps the screen open, an
		// unsupported device closes it, and in both cases onCreate skips registration and the
		// version check.
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				Log.i("GOOGLE_PLAY_SERVICES", "This device is not supported.");
				finish();
			}
			return false;
		}
		return true;
	}


	/**
	 * Gets the current registration ID for application on GCM service, if there is one.
	 *
	 * @return registration ID, or empty string if there is no existing
	 *         registration ID.
	 */
	private String getRegistrationId(Context context) {
		// Uses the application-wide preferences; the context argument is used only to read the
		// current app version.
		SharedPreferences prefs = MyApplication.sharedPrefs;
		String registrationId = prefs.getString("PROPERTY_REG_ID", "");

		if (registrationId.isEmpty()) {
			return "";
		}
		// Check if app was updated; if so, it must clear the registration ID
		// since the existing regID is not guaranteed to work with the new
		// app version.
		int registeredVersion = prefs.getInt("PROPERTY_APP_VERSION", Integer.MIN_VALUE);
		// Integer.MIN_VALUE is the default when no version was stored, so an ID saved without a
		// version never matches. Example: stored 5 and current 6 returns "", which makes onCreate
		// register again.
		int currentVersion = MyApplication.getAppVersion(context);
		if (registeredVersion != currentVersion) {
			return "";
		}

		return registrationId;
	}

	/**
	 * Shared failure path: logs the cause when there is one, shows the connection-error toast and
	 * closes the screen.
	 */
	private void dataException(Exception e) {
		if (e != null) {
			e.printStackTrace();
		}
		Toast.makeText(this, R.string.connection_error, Toast.LENGTH_LONG).show();
		finish();
	}

	/**
	 * Receives DataService replies on the main thread and passes each message, together with this
	 * activity, to the inherited messageHandler.
	 */
	protected Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			messageHandler(msg, SelectTeamActivity.this);
		}
	};

	/**
	 * The four list pairs for national and local teams are not read or written anywhere in this
	 * class; the adapters get the JSON arrays directly.
	 */
	List<JSONObject> nationalTeams = new ArrayList<JSONObject>();
	List<String> nationalTeamNames = new ArrayList<String>();
	List<String> nationalTeamLogos = new ArrayList<String>();
	List<Integer> nationalTeamIds = new ArrayList<Integer>();

	List<JSONObject> localTeams = new ArrayList<JSONObject>();
	List<String> localTeamNames = new ArrayList<String>();
	List<String> localTeamLogos = new ArrayList<String>();
	List<Integer> localTeamIds = new ArrayList<Integer>();

	/**
	 * Ids of the teams picked in the two drop-downs; 0 means none has been picked yet.
	 */
	int localTeamId = 0;
	int nationalTeamId = 0;

	/**
	 * Handles the same chain of steps as onSuccess, but for requests sent through DataService; the
	 * handle methods start the next request themselves.
	 */
	@Override
	public void onWSResponse(String action, String status, JSONObject obj, Bundle data) {
		if (action.equals("checkVersion")) {
			handleVersionCheck(obj);
		} else if (action.equals("getToken")) {
			handleGetToken(obj);
		} else if (action.equals("getNationalTeams")) {
			handleGetNationalTeams(obj);
		} else if (action.equals("getLocalTeams")) {
			handleGetLocalTeams(obj);
			// The splash view is hidden only once local teams arrive, which is the last request in
			// the team-loading chain.
			findViewById(R.id.splashScreen).setVisibility(View.GONE);
		} else if (action.equals("anonymousLogin")) {
			// optJSONObject gives null when "user" is absent, so the email read on the next line
			// expects the reply to contain a user.
			MyApp.user = obj.optJSONObject("user");
			MyApp.initTracker(this);

			String username = MyApp.user.optString("email");
			String password = username.substring(0, username.indexOf("@"));

			MyApplication.sharedPrefs.edit()
					.putString("email", username)
					.putString("password", password)
					.commit();
			Intent i = new Intent(this, MainActivity.class);
			if (MyApp.extras != null) {
				i.putExtras(MyApp.extras);
			}
			startActivityForResult(i, 0);
			finish();
		} else if (action.equals("basicLogin")) {
			MyApp.user = obj.optJSONObject("user");
			MyApp.initTracker(this);

			Intent i = new Intent(this, MainActivity.class);
			if (MyApp.extras != null) {
				i.putExtras(MyApp.extras);
			}
			startActivityForResult(i, 0);
			finish();
		} else if (action.equals("facebookLogin")) {
			MyApp.user = obj.optJSONObject("user");
			MyApp.initTracker(this);

			Intent i = new Intent(this, MainActivity.class);
			if (MyApp.extras != null) {
				i.putExtras(MyApp.extras);
			}
			startActivityForResult(i, 0);
		}
	}

	/**
	 * A failed login of any kind falls back to loading the team lists before the base class shows
	 * its error dialog.
	 */
	@Override
	public void onWSError(String action, String status, String error, final Bundle data) {
		if (
				action.equals("basicLogin") ||
						action.equals("facebookLogin") ||
						action.equals("anonymousLogin")
		) {
			// No valid credentials!
			showProgress(true, R.string.getting_national_teams);
			DataService.fetchNationalTeams(this, handler);
		}

		// The base class gets three listeners: retry resends the same action, cancel closes the
		// screen with RESULT_CANCELED, and exit just closes it.
		super.onWSError(action, status, error, data,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						// Removes the keys that describe the failed call so that only the original
						// request parameters go back to DataService.retry.
						data.remove("org.eu.ledo.android.param.ACTION");
						data.remove("org.eu.ledo.android.param.STATUS");
						data.remove("org.eu.ledo.android.param.ERROR");

						DataService.retry(SelectTeamActivity.this, action, data);
					}
				},
				// Cancel button listener.
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						setResult(Activity.RESULT_CANCELED);
						finish();
					}
				},
				// Exit button listener.
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						finish();
					}
				}
		);
	}
	/**
	 * Consumes the menu key by returning true, so no options menu opens on this screen; other keys
	 * go to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return keyCode == KeyEvent.KEYCODE_MENU ?
				true :
				super.onKeyDown(keyCode, event);
	}

	/**
	 * A non-blank message is preferred; the title is shown only if the message is blank.
	 */
	@Override
	public void onWSStart(String title, String message) {
		if (!message.trim().isEmpty()) {
			showProgress(true, message);
		} else if (title != null) {
			showProgress(true, title);
		}
	}

	/**
	 * Zero or less means no message resource was given, so the title is shown instead, if there is
	 * one.
	 */
	@Override
	public void onWSStart(String title, int message) {
		if (message > 0) {
			showProgress(true, message);
		} else if (title != null) {
			showProgress(true, title);
		}
	}

	/**
	 * Handles the version check when it arrives through DataService. Unlike the onSuccess path,
	 * missing fields do not throw: optInt gives minVersion 0 when it is absent, so the version
	 * test passes.
	 */
	private void handleVersionCheck(JSONObject response) {
		int minVersion = response.optInt("minVersion");
		// Used only if the package lookup below throws NameNotFoundException.
		int version = 1448894836; // Fallback when the package info is unavailable
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		JSONArray locales = response.optJSONArray("locales");

		((MyApp)getApplication()).setDefaultLocale(response.optString("defaultLocale"));


		// Each dialog button closes this screen, and no token request is made on this path.
		if (minVersion > version) {
			new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.app_too_old)
				.setMessage(R.string.wish_to_update_now)
				.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						final String appPackageName = getPackageName();
						try {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
						} catch (android.content.ActivityNotFoundException anfe) {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
						}
						finish();
					}
				})
				.setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
				.show();
		} else {
			for (int i = 0; i < locales.length(); i++) {
				MyApp.locales.add(i, locales.optString(i));
			}

			String locale = ((MyApp) getApplication()).getLocale();
			MyApplication.sharedPrefs.edit().putString("locale", locale).commit();

			showProgress(false);

			// The token request is sent only after locales and the locale preference are stored,
			// so any later login sends the saved locale.
			DataService.getToken(this, handler);
		}
	}

	/**
	 * Same credential decision as the getToken branch of onSuccess, but the team lists are
	 * requested through DataService.
	 */
	private void handleGetToken(JSONObject response) {
		MyApp.CSRF_TOKEN = response.optString("token");
		Log.d("WS", "Token received");

		HashMap<String, String> params = new HashMap<String, String>();
		HashMap<String, String> cred = ((MyApp) getApplication()).getCredentials();
		String username = cred.get("mail");
		String password = cred.get("pass");
		String fbId = cred.get("fbId");
		String fbToken = cred.get("fbToken");

		// No stored e-mail leads to the guest flow: national teams first, then local teams from
		// handleGetNationalTeams.
		if (username == null || username.isEmpty()) {
			// No credentials. Get national teams!
			showProgress(true, R.string.getting_national_teams);
			DataService.fetchNationalTeams(this, handler);
		} else {
			task.pd.setMessage(getString(R.string.performing_login));
			params.put("_username", username);
			params.put("_submit", "Ok");

			if (password != null && !password.isEmpty()) {
				params.put("_password", password);
				doLogin(params, LoginType.BASIC);
			} else if (fbId != null && !fbId.isEmpty() && fbToken != null && !fbToken.isEmpty()) {
				doLogin(params, LoginType.FACEBOOK);
			}
		}
	}

	/**
	 * Fills the national-team picker with the "items" array and then requests local teams, so the
	 * two lists always load one after the other.
	 */
	private void handleGetNationalTeams(JSONObject response) {
		final JSONArray teams = response.optJSONArray("items");

		showProgress(true, R.string.processing_national_teams);
		// The adapter is built from the raw JSON array, and the click listener reads the JSON team
		// object at the tapped position.
		final DiacriticsStringAdapter<String> adapter = new DiacriticsStringAdapter<String>(this,
				R.layout.spinner_with_logo_item,
				android.R.id.text1,
				teams,
				R.id.icon);

		final AutoCompleteTextView txtNationalTeam = (AutoCompleteTextView) findViewById(R.id.txtNationalTeam);
		txtNationalTeam.setAdapter(adapter);
		txtNationalTeam.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				JSONObject selectedTeam = adapter.getItem(position);

				if (selectedTeam != null) {
					txtNationalTeam.setText(selectedTeam.optString("name"));
					String logo = "http://www.teamapp.example" + selectedTeam.optString("logo");
					// optInt gives 0 when "id" is missing, which keeps the OK button disabled.
					nationalTeamId = selectedTeam.optInt("id");

					((URLImageView) findViewById(R.id.imgNationalTeam)).setUrl(logo);
					((Button) findViewById(R.id.btnSelectTeamOk)).setEnabled(localTeamId > 0 && nationalTeamId > 0);

					// Example: localTeamId 0 and nationalTeamId 7 gives !(true || false), which is
					// false, so the button stays disabled until a local team is picked.
					btnSelectTeamOk.setEnabled( !(localTeamId <= 0 || nationalTeamId <= 0) );
					MyApp.hideKeyboard(SelectTeamActivity.this);
				}
			}
		});

		// The progress message changes to the local-team step while that request runs.
		showProgress(true, R.string.getting_local_teams);
		DataService.fetchLocalTeams(this, handler);
	}

	/**
	 * Fills the local-team picker, the last step of the team-loading chain, then hides the
	 * progress box so the user can choose.
	 */
	private void handleGetLocalTeams(JSONObject response) {
		final JSONArray teams = response.optJSONArray("items");

		showProgress(true, R.string.processing_local_teams);

		final DiacriticsStringAdapter<String> adapter = new DiacriticsStringAdapter<String>(this,
				R.layout.spinner_with_logo_item,
				android.R.id.text1,
				teams,
				R.id.icon);

		final AutoCompleteTextView txtLocalTeam = (AutoCompleteTextView) findViewById(R.id.txtHomeTeam);
		final AutoCompleteTextView txtNationalTeam = (AutoCompleteTextView) findViewById(R.id.txtNationalTeam);

		txtLocalTeam.setAdapter(adapter);
		txtLocalTeam.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				JSONObject selectedTeam = adapter.getItem(position);

				if (selectedTeam != null) {
					txtLocalTeam.setText(selectedTeam.optString("name"));
					String logo = "http://www.teamapp.example" + selectedTeam.optString("logo");
					localTeamId = selectedTeam.optInt("id");

					((URLImageView) findViewById(R.id.imgHomeTeam)).setUrl(logo);
					((Button) findViewById(R.id.btnSelectTeamOk)).setEnabled(localTeamId > 0 && nationalTeamId > 0);
					btnSelectTeamOk.setEnabled( !(localTeamId <= 0 || nationalTeamId <= 0) );
					// After a local team is picked, focus moves to the national-team field,
					// guiding the user to the second choice.
					txtNationalTeam.requestFocus();
				}
			}
		});

		// Reveals boxSelectTeams. The OK button stays disabled until both ids are above 0.
		showProgress(false);
	}
}
