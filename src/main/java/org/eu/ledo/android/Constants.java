/*
 * String keys and values shared by the web-service task and its message handling: Bundle parameter
 * names, task status values, error codes and intent extra names. Each is a namespaced string
 * compared with equals, so only its exact text matters.
 */
package org.eu.ledo.android;

public class Constants {
	//WSTask intents
	public final static String PARAM_ACTION = "org.eu.ledo.android.param.ACTION";
	/**
	 * PARAM keys name Bundle entries; BaseActivity.messageHandler reads ACTION, STATUS, TITLE and
	 * RESULT as strings and MESSAGE as an int.
	 */
	public final static String PARAM_HASHMAP = "org.eu.ledo.android.param.HASHMAP";
	public final static String PARAM_MESSAGE = "org.eu.ledo.android.param.MESSAGE";
	public final static String PARAM_STATUS = "org.eu.ledo.android.param.STATUS";
	public final static String PARAM_TYPE = "org.eu.ledo.android.param.TYPE";
	public final static String PARAM_RESULT = "org.eu.ledo.android.param.RESULT";
	public final static String PARAM_TITLE = "org.eu.ledo.android.param.TITLE";
	public final static String PARAM_ERROR = "org.eu.ledo.android.param.ERROR";

	//WSTask statuses
	public final static String STATUS_TASK_START = "org.eu.ledo.android.status.TASK_START";
	/**
	 * START and UPDATE_DIALOG lead to the same onWSStart call.
	 */
	public final static String STATUS_TASK_UPDATE_DIALOG = "org.eu.ledo.android.TASK_UPDATE_DIALOG";
	public final static String STATUS_TASK_DONE = "org.eu.ledo.android.TASK_DONE";
	public final static String STATUS_TASK_ERROR = "org.eu.ledo.android.TASK_ERROR";
	
	// Errors
	public final static String NO_NETWORK_ERROR = "org.eu.ledo.android.error.NO_NETWORK";
	/**
	 * Either this or NO_NETWORK_ERROR in PARAM_ERROR makes onWSError show the no-connection
	 * dialog.
	 */
	public final static String NETWORK_ERROR = "org.eu.ledo.android.error.NETWORK";
	public final static String NO_ACCOUNT_ERROR = "org.eu.ledo.android.error.NO_ACCOUNT";
	public final static String LOGIN_ERROR = "org.eu.ledo.android.error.LOGIN";
	public final static String UNKNOWN_ERROR = "org.eu.ledo.android.error.UNKNOWN";
	public final static String SERVER_ERROR = "org.eu.ledo.android.error.SERVER";
	
	// Extras
	public final static String EXTRA_MESSENGER = "org.eu.ledo.android.extra.MESSENGER";
	public final static String EXTRA_NOTIFY = "org.eu.ledo.android.extra.NOTIFY";
	public final static String EXTRA_TEXT = "org.eu.ledo.android.extra.TEXT";
	public final static String EXTRA_TEXT2 = "org.eu.ledo.android.extra.TEXT2";
	public final static String EXTRA_SLUG = "org.eu.ledo.android.extra.SLUG";
	public final static String EXTRA_ID = "org.eu.ledo.android.extra.ID";
}
