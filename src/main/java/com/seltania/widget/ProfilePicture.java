/*
 * Compound view showing a user's avatar and, when present, their default team's logo, each loaded
 * by a URLImageView from a path on the site host. setUser fills both images and installs a click
 * listener that opens the user's profile fragment in the hosting activity's container.
 * getOnClickListener hands that same listener to other views.
 */
package com.seltania.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.seltania.R;
import com.seltania.activity.fragment.UserProfileTabbedFragment;

import org.eu.ledo.android.BaseActivity;
import org.eu.ledo.android.widget.URLImageView;
import org.json.JSONObject;

public class ProfilePicture extends RelativeLayout {
	private URLImageView avatar = null;
	private URLImageView team = null;
	private BaseActivity context = null;
	private OnClickListener onClickListener = null;
	
	public ProfilePicture(Context context) {
		super(context);
		init(context);
	}

	public ProfilePicture(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ProfilePicture(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// attachToRoot true places the layout's views directly inside this RelativeLayout, so the
		// findViewById calls below find them.
		li.inflate(R.layout.profile_picture, this, true);
		avatar = (URLImageView) findViewById(R.id.friendThumbnail);
		team = (URLImageView) findViewById(R.id.teamThumbnail);
		// The layout editor's context is not a BaseActivity, so the cast runs only outside edit
		// mode.
		if (!isInEditMode()) {
			this.context = (BaseActivity) context;
		}
		
	}

	public void setAvatarUrl(String url) {
		avatar.setUrl(url);
	}

	public void setTeamUrl(String url) {
		team.setUrl(url);
	}
	
	public void setUser(final JSONObject user) {
		setAvatarUrl("http://www.appsite.example" + user.optString("avatar"));

		JSONObject defaultTeam = user.optJSONObject("defaultTeam");
		if (defaultTeam != null) {
			setTeamUrl("http://www.appsite.example" + defaultTeam.optString("logo"));
		}

		onClickListener = new OnClickListener() {

			@Override
			public void onClick(View v) {

				UserProfileTabbedFragment newFragment;
				// With a "nationalTeam" key the whole user object is passed; otherwise only its
				// "slug" string.
				if (user.has("nationalTeam")) {
					newFragment = UserProfileTabbedFragment.newInstance(user);
				} else {
					newFragment = UserProfileTabbedFragment.newInstance(user.optString("slug"));
				}

				context.getSupportFragmentManager().beginTransaction().replace(R.id.container, newFragment).commit();
			}
		};
		setOnClickListener(onClickListener);
	}
	
	
	public OnClickListener getOnClickListener() {
		return onClickListener;
	}
}
