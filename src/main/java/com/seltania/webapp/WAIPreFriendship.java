/*
 * Lets JavaScript in a WebView open PreFriendshipActivity, passing the showSplash flag as an
 * intent extra; showSplash() is shorthand for show(true).
 */
package com.seltania.webapp;

import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.seltania.activity.PreFriendshipActivity;

public class WAIPreFriendship extends WebAppInterface {
	public WAIPreFriendship(Context context) {
		super(context);
	}

	@JavascriptInterface
	public void showSplash() {
		show(true);
	}
	
	@JavascriptInterface
	public void show(boolean showSplash) {
		Intent i = new Intent(mContext, PreFriendshipActivity.class).putExtra("showSplash", showSplash);
		mContext.startActivity(i);
	}

}
