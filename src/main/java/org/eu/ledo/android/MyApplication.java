package org.eu.ledo.android;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.client.HttpClient;
import org.json.JSONArray;

/**
 * Application base: the shared preferences, the one HTTP client every request shares (it keeps
 * the session cookie), the shared progress dialog and small helpers used by the screens.
 */
public class MyApplication extends Application {
	/**
	 * The default preferences, so a preference screen writes into the same store.
	 */
	public static SharedPreferences sharedPrefs;
	/**
	 * Created on first use by the callers and shared by all requests.
	 */
	public static HttpClient httpClient;
	public static ProgressDialog progressDialog;

	@Override
	public void onCreate() {
		super.onCreate();
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
	}

	public boolean isConnected() {
		NetworkInfo info = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * The first installed package whose name starts with the prefix, or null.
	 */
	public String getFirstClasspathInstalledPackage(String prefix) {
		for (PackageInfo info : getPackageManager().getInstalledPackages(0)) {
			if (info.packageName.startsWith(prefix)) {
				return info.packageName;
			}
		}
		return null;
	}

	public String getDeviceName() {
		return Build.MODEL.startsWith(Build.MANUFACTURER) ? Build.MODEL : Build.MANUFACTURER + " " + Build.MODEL;
	}

	public static int getAppVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	public static void showProgressDialog() {
		if (progressDialog != null && !progressDialog.isShowing()) {
			progressDialog.show();
		}
	}

	public static void hideProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	public static void hideKeyboard(Activity activity) {
		View view = activity == null ? null : activity.getCurrentFocus();
		if (view != null) {
			((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * Parses a server date such as "2015-06-01T18:30:00+0000", read in GMT.
	 */
	public static Date parseGMTDate(String date) throws ParseException {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.parse(date);
	}

	/**
	 * The index of that very object in the array, or -1.
	 */
	public static int JSONArrayIndexOf(JSONArray array, Object item) {
		for (int i = 0; array != null && i < array.length(); i++) {
			if (array.opt(i) == item) {
				return i;
			}
		}
		return -1;
	}
}
