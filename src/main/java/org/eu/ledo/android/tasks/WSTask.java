/*
 * Runs one HTTP request on a background thread through RestClient and hands the parsed JSON value
 * back to the UsesTask that built the task. The caller sets useProgressDialog or a progress
 * callback first, then calls exec, which packs url, method, parameters, headers and ref into the
 * positional params array that doInBackground unpacks. Every task shares one DefaultHttpClient
 * kept in MyApplication.httpClient. On success the parent's onSuccess gets the value and ref. Both
 * completion and cancellation dismiss the dialog and call the callback's onComplete.
 */
package org.eu.ledo.android.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;

import org.apache.http.impl.client.DefaultHttpClient;
import org.eu.ledo.android.MyApplication;
import org.eu.ledo.android.R;
import org.eu.ledo.android.RequestMethod;
import org.eu.ledo.android.RestClient;
import org.json.JSONTokener;

public class WSTask extends AsyncTask<Object, Integer, Object[]> {

	public interface UsesTask {
		public void onSuccess(Object response, String ref);
		public void onCancel(Object response, String ref);
	}

	private UsesTask parent = null;
	private RestClient.HttpClientProgressCallback mCallback = null;
	public ProgressDialog pd = null;
	public Boolean useProgressDialog = false;
	public Boolean dismissProgressDialog = true;

	/**
	 * The parent must also be a Context, because it is cast to build the dialog; any other
	 * implementation throws ClassCastException here.
	 */
	public WSTask(UsesTask parent) {
		this.parent = parent;
		pd = new ProgressDialog((Context) parent);
		pd.setTitle(R.string.processing);
		pd.setMessage(((Context) parent).getString(R.string.please_wait));
		pd.setCancelable(true);
	}

	protected void onPreExecute() {
		// The dialog appears only if useProgressDialog was set before exec, since this runs right
		// before doInBackground.
		if (useProgressDialog) {
			pd.show();
		}
	}

	@Override
	protected Object[] doInBackground(Object... params) {
		String response;
		// The slot order is url, method, parameters, headers, ref; any slot after the url may be
		// absent or null.
		String url = (String) params[0];
		Object[] res = null;
		// The shared client is created on the first request and reused by later tasks.
		if (MyApplication.httpClient == null) {
			MyApplication.httpClient = new DefaultHttpClient();
		}
		RestClient client = new RestClient();
		client.setClient(MyApplication.httpClient);
		client.setUrl(url);
		if (mCallback != null) {
			client.setCallback(mCallback);
		}
		RequestMethod method = RequestMethod.GET;
		if (params.length>1 && params[1]!=null) {
			method = (RequestMethod) params[1];
		}
		if (params.length>2 && params[2]!=null) {
			HashMap<String, String> parameters = (HashMap<String, String>) params[2];
			Iterator<String> myVeryOwnIterator = parameters.keySet().iterator();
			while(myVeryOwnIterator.hasNext()) {
				String key = myVeryOwnIterator.next();
				String value = parameters.get(key);
				client.AddParam(key, value);
			}
		}

		if (params.length>3 && params[3]!=null) {
			HashMap<String, String> headers = (HashMap<String, String>) params[3];
			Iterator<String> myVeryOwnIterator = headers.keySet().iterator();
			while(myVeryOwnIterator.hasNext()) {
				String key = myVeryOwnIterator.next();
				String value = headers.get(key);
				client.AddHeader(key, value);
			}
		}
		String ref = null;
		if (params.length>4 && params[4]!=null) {
			ref = (String) params[4];
		}
		try {
			response = client.Execute(method);
			res = new Object[2];
			// nextValue returns whatever the first token is, so "{...}" gives a JSONObject and
			// "[...]" gives a JSONArray.
			res[0] = new JSONTokener(response).nextValue();
			res[1] = ref;
		} catch (Exception e) {
			Log.d("WS", "Client Error");
			// A network or parse failure returns null, so onPostExecute skips onSuccess and the
			// parent gets no notice.
			res = null;
			e.printStackTrace();
		}
		return res;
	}

	@Override
	protected void onPostExecute(Object[] result) {
		super.onPostExecute(result);
		dismissProgressDialog();
		// A non-null result always has two slots, the value and the ref.
		if (result!=null && result.length>0) {
			parent.onSuccess(result[0],(String) result[1]);
		}
		if (mCallback!=null) {
			mCallback.onComplete(null);
		}
	}

	@Override
	protected void onCancelled(Object[] result) {
		super.onCancelled(result);
		dismissProgressDialog();
		if (result!=null && result.length>0) {
			parent.onCancel(result[0],(String) result[1]);
		}
		if (mCallback!=null) {
			mCallback.onComplete(null);
		}
	}


	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		if (mCallback!=null) {
			// Progress is reported against a fixed total of 100, so the value is treated as a
			// percentage.
			mCallback.onProgressUpdate(100, values[0]);
		}
	}


	public void exec(String url, RequestMethod method) {
		exec(url, method, null, null, null);
	}

	public void exec(String url, RequestMethod method, HashMap<String, String> parameters) {
		exec(url, method, parameters, null, null);
	}

	public void exec(String url, RequestMethod method, HashMap<String, String> parameters, HashMap<String, String> headers) {
		exec(url, method, parameters, headers, null);
	}

	public void exec(String url, RequestMethod method, HashMap<String, String> parameters, HashMap<String, String> headers, String ref) {
		Log.d("WS", url);
		execute (url, method, parameters, headers, ref);
	}

	public void dismissProgressDialog() {
		// With dismissProgressDialog false the dialog stays open, and closing it is left to the
		// caller.
		if (dismissProgressDialog && pd.isShowing()) {
			pd.dismiss();	
		}
	}

	public void setCallback(RestClient.HttpClientProgressCallback callback) {
		mCallback = callback;
	}

}
