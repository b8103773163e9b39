package com.seltania.webapp;

import android.content.Context;

/**
 * Base for WebView script bridges, holding the Context that subclasses use to start activities.
 */
public class WebAppInterface {
	protected Context mContext;

	/** Instantiate the interface and set the context */
	public WebAppInterface(Context c) {
		mContext = c;
	}
}
