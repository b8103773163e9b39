/*
 * Builds a vertical layout with a horizontal progress bar above a centered message, and lets a
 * RestClient drive the bar as its progress callback. initProgress sets the text and puts the bar
 * back into indeterminate mode. onProgressUpdate and onComplete change the bar only through post,
 * because RestClient calls them on the thread running the request rather than the view's thread.
 */
package org.eu.ledo.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.eu.ledo.android.RestClient;

/**
 * A spinner with a message. As a progress callback it shows how much of a download has arrived.
 */
public class ProgressLayout extends LinearLayout implements RestClient.HttpClientProgressCallback {
	private final ProgressBar bar;
	private final TextView message;

	public ProgressLayout(Context context) {
		this(context, null);
	}

	public ProgressLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);
		bar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		bar.setIndeterminate(true);
		addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		message = new TextView(context);
		message.setGravity(Gravity.CENTER);
		message.setTextColor(0xFF424242);
		addView(message, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	public void initProgress(String text) {
		message.setText(text);
		bar.setIndeterminate(true);
	}

	public void initProgress(int textResId) {
		initProgress(getContext().getString(textResId));
	}

	@Override
	public void onProgressUpdate(final long total, final long partial) {
		// Requests report from their own thread.
		post(new Runnable() {
			@Override
			public void run() {
				// A total of zero or less, as when the response gives no content length, keeps the
				// bar spinning; otherwise, for a total of 20000 with 8192 read, the bar shows
				// about 41 percent.
				bar.setIndeterminate(total <= 0);
				bar.setMax((int) total);
				bar.setProgress((int) partial);
			}
		});
	}

	@Override
	public void onComplete(Object result) {
		post(new Runnable() {
			@Override
			public void run() {
				bar.setIndeterminate(true);
			}
		});
	}
}
