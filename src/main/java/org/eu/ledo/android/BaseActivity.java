/*
 * Base activity giving subclasses a web-service task, a progress overlay, an optional location
 * client and shared error dialogs. messageHandler turns a task's status Message into onWSStart,
 * onWSResponse or onWSError calls on a callbacks object. The onWSError overloads here hide the
 * progress overlay and show an alert unless one is already showing. onSuccess and onCancel replace
 * the task with a new WSTask after each run. The location client is created, connected and
 * disconnected with the activity lifecycle only while needsLocation is true.
 */
package org.eu.ledo.android;

import static org.eu.ledo.android.Constants.NETWORK_ERROR;
import static org.eu.ledo.android.Constants.NO_NETWORK_ERROR;
import static org.eu.ledo.android.Constants.PARAM_ACTION;
import static org.eu.ledo.android.Constants.PARAM_ERROR;
import static org.eu.ledo.android.Constants.PARAM_MESSAGE;
import static org.eu.ledo.android.Constants.PARAM_RESULT;
import static org.eu.ledo.android.Constants.PARAM_STATUS;
import static org.eu.ledo.android.Constants.PARAM_TITLE;
import static org.eu.ledo.android.Constants.STATUS_TASK_DONE;
import static org.eu.ledo.android.Constants.STATUS_TASK_ERROR;
import static org.eu.ledo.android.Constants.STATUS_TASK_START;
import static org.eu.ledo.android.Constants.STATUS_TASK_UPDATE_DIALOG;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;

import java.lang.ref.WeakReference;

import org.eu.ledo.android.interfaces.IWSCallbacks;
import org.eu.ledo.android.tasks.WSTask;
import org.eu.ledo.android.widget.ProgressLayout;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class BaseActivity extends ActionBarActivity implements DialogInterface.OnCancelListener,
		GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener,
		WSTask.UsesTask {

	protected LocationClient mLocationClient;
	private Location lastLocation = null;
	/**
	 * mLocationClient exists only if this was true when onCreate ran; every location call checks
	 * it again.
	 */
	private boolean needsLocation = false;

	protected WSTask task;
	/**
	 * Static, so one dialog is shared by all activities. An error dialog already showing anywhere
	 * suppresses new ones. Held weakly, so it keeps no finished activity reachable.
	 */
	public static WeakReference<AlertDialog> dialog = null;
	protected ProgressLayout boxProgress;
	View boxProgressContainer;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		task = new WSTask(this);

		// Verfies if the user has location aquisition
		// turned on.
		if(needsLocation) {
			mLocationClient = new LocationClient(this, this, this);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Connect the client.
		if(needsLocation) {
			mLocationClient.connect();
		}
	}

	@Override
	protected void onStop() {
		MyApplication.hideProgressDialog();
		// Disconnecting the client invalidates it.
		if(needsLocation) {
			mLocationClient.disconnect();
		}
		super.onStop();
	}

	/**
	 * As a dialog's cancel listener, cancelling the dialog cancels the running task with
	 * interruption allowed.
	 */
	public void onCancel(DialogInterface dialog) {
		task.cancel(true);
	}

	@Override
	public void onConnected(Bundle dataBundle) {
		if(needsLocation) {
			setLastLocation(mLocationClient.getLastLocation());
		}
	}

	@Override
	public void onDisconnected() {
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
	}
	
	public void setLastLocation(Location lastLocation) {
		this.lastLocation = lastLocation;
	}
	
	public void onSuccess(Object result, String reference) {
	    task = new WSTask(this);
	}
	
	public void onCancel(Object result, String reference) {
		task = new WSTask(this);
	}
	
	public Location getLastLocation() {
		// Refreshes from the client while it is connected; otherwise returns the cached value,
		// null if none was ever set.
		if(mLocationClient != null && mLocationClient.isConnected()) {
			setLastLocation(mLocationClient.getLastLocation());
		}
		return lastLocation;
	}
	
	public void showProgress(boolean show) {
		// The overlay is looked up on each call, so a repeated show adds no second overlay and
		// hide finds the current one.
		boxProgressContainer = findViewById(R.id.boxProgressContainer);
		if (show) {
			if (boxProgressContainer == null) {
				boxProgressContainer = getLayoutInflater().inflate(R.layout.progress_overlay,
						(ViewGroup) findViewById(android.R.id.content));
		    }
			boxProgress = (ProgressLayout) findViewById(R.id.boxProgress);
			

		} else {
			if (boxProgressContainer != null) {
				((ViewGroup) boxProgressContainer.getParent()).removeView(boxProgressContainer);
		    }
			boxProgressContainer = null;
		}
	}
	
	public void showProgress(boolean show, String msg) {
		showProgress(show);
		if (show && boxProgress != null && msg != null) {
			boxProgress.initProgress(msg);
		}
	}
	
	/**
	 * Status decides the callback: START and UPDATE_DIALOG pass the title and the int message id
	 * to onWSStart, DONE parses PARAM_RESULT, and ERROR reports with no text. Any other status is
	 * ignored.
	 */
	public static void messageHandler(Message msg, IWSCallbacks mCallbacks) {
		
		Bundle reply = msg.getData();
		String action = reply.getString(PARAM_ACTION);
		
		String status = reply.getString(PARAM_STATUS);
		int message = reply.getInt(PARAM_MESSAGE);
		String title = reply.getString(PARAM_TITLE);
		
		
		
		if (status.equals(STATUS_TASK_START) || status.equals(STATUS_TASK_UPDATE_DIALOG)) {

			mCallbacks.onWSStart(title, message);

		} else if (status.equals(STATUS_TASK_DONE)) {

			try {

				JSONObject result = (JSONObject) new JSONTokener(reply.getString(PARAM_RESULT)).nextValue();

				// A missing "error" key counts as an error: {"error":false,...} goes to
				// onWSResponse, while {"items":[]} goes to onWSError, with a null message unless
				// "errorMessage" is set.
				if (result.optBoolean("error", true)) {

					String error = result.optString("errorMessage", null);

					mCallbacks.onWSError(action, status, error, reply);

				} else {
					mCallbacks.onWSResponse(action, status, result, reply);
				}

			} catch (JSONException e) {
				e.printStackTrace();
				// Result text that fails to parse is reported like a task error, with no message.
				mCallbacks.onWSError(action, status, null, reply);
			}

		} else if (status.equals(STATUS_TASK_ERROR)) {

			mCallbacks.onWSError(action, status, null, reply);

		}
	}
	
	public void onWSError(String action, String status, String errorText, Bundle reply,
			DialogInterface.OnClickListener ok, DialogInterface.OnClickListener cancel) {

		// Passes no network-error listener, so the no-connection dialog's button only dismisses
		// it.
		onWSError(action, status, errorText, reply, ok, cancel, null);
	}
	
	public void onWSError(String action, String status, String errorText, Bundle reply,
			DialogInterface.OnClickListener ok, DialogInterface.OnClickListener cancel, DialogInterface.OnClickListener networkErr) {

		showProgress(false);
		
		// The static weak reference lets one visible dialog, from any activity, block new ones; a
		// collected or dismissed dialog allows the next.
		AlertDialog shown = dialog == null ? null : dialog.get();
		if (shown == null || !shown.isShowing()) {

			String error = reply.getString(PARAM_ERROR);
			
			// The reply's PARAM_ERROR, not errorText, selects the fixed no-connection dialog;
			// other failures show errorText with retry and cancel.
			if (error != null && (error.equals(NO_NETWORK_ERROR) || error.equals(NETWORK_ERROR))) {

				dialog = new WeakReference<AlertDialog>(new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(R.string.error_occurred).setMessage(R.string.no_connection_error)
						.setPositiveButton(R.string.accept, networkErr).show());
			} else {

				dialog = new WeakReference<AlertDialog>(new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(R.string.error_occurred).setMessage(errorText)
						.setPositiveButton(R.string.retry, ok).setNegativeButton(R.string.cancel, cancel).show());
			}
		}
	}
}
