/*
 * Shows a user's profile (name, points, rank, avatar and team logos) and, when the profile belongs
 * to someone other than the signed-in user, sets up friendship and follow buttons from flags in
 * the profile JSON. The profile arrives either serialized in the arguments or from
 * DataService.fetchUserProfile. Fetch results come back through handler and
 * BaseActivity.messageHandler to onWSResponse, which renders into the stored baseView. Friend
 * actions use the same handler, and their responses trigger a fresh fetch and re-render. A
 * broadcast receiver, registered in onAttach and removed in onDetach, also refetches when the
 * friends list changes.
 */
package com.seltania.activity.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.seltania.MyApp;
import com.seltania.NotificationConstants;
import com.seltania.R;
import com.seltania.service.DataService;

import org.eu.ledo.android.BaseActivity;
import org.eu.ledo.android.BaseFragment;
import org.eu.ledo.android.interfaces.IWSCallbacks;
import org.eu.ledo.android.widget.URLImageView;
import org.json.JSONException;
import org.json.JSONObject;

public class UserProfileFragment extends BaseFragment implements IWSCallbacks {

	/**
	 * Argument keys; newInstance puts exactly one of the two into the bundle.
	 */
	private static final String ARG_USER = "JsonObjectUser";
	private static final String ARG_USER_SLUG = "userSlug";
	/**
	 * Non-null only when the arguments carried the full profile; null means onCreateView must
	 * fetch it by slug.
	 */
	private JSONObject user;
	/**
	 * Identifies the shown user for every fetch, whether initial, after an action or on broadcast.
	 */
	private String slug;

	private OnFragmentInteractionListener mListener;
	private View baseView;

	/**
	 * Built once on first attach and reused when the fragment is attached again.
	 */
	private IntentFilter myFilter;

	/**
	 * For the signed-in user's own slug (case-sensitive match), the cached MyApp.user JSON is
	 * passed so no network fetch is needed; any other slug is passed for a later fetch.
	 */
	public static UserProfileFragment newInstance(String slug) {
		UserProfileFragment fragment = new UserProfileFragment();
		Bundle args = new Bundle();
		if (MyApp.user.optString("slug").equals(slug))
			args.putString(ARG_USER, MyApp.user.toString());
		else
			args.putString(ARG_USER_SLUG, slug);
		fragment.setArguments(args);
		return fragment;
	}

	public UserProfileFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		MyApp.initTracker(getActivity(), this.toString());

		if (getArguments() != null) {
			// A missing slug argument means the profile JSON was passed. If it fails to parse,
			// MyApp.user is used instead, and the slug is then read from it so later refetches
			// still work.
			slug = getArguments().getString(ARG_USER_SLUG);
			if (slug == null) {
				try {
					user = new JSONObject(getArguments().getString(ARG_USER));
				} catch (JSONException e) {
					user = MyApp.user;
				}
				slug = user.optString("slug");
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Stored in a field so that a later getUserProfile response can fill the same view.
		baseView = inflater.inflate(R.layout.fragment_user_profile, container,
				false);

		// With a passed profile, the view is filled at once; otherwise the blank layout is
		// returned and filled when the fetch answers.
		if (user != null) {
			baseView = renderView(user, baseView);
		} else {
			DataService.fetchUserProfile(getActivity(), handler, slug);
		}

		return baseView;
	}

	/**
	 * Forwards each service message to BaseActivity.messageHandler with this fragment as the
	 * callback target.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			BaseActivity.messageHandler(msg, UserProfileFragment.this);
		}
	};

	/**
	 * Called on the first render and again for each fetched profile, writing into the same view.
	 * Buttons are configured only for another user's profile; for one's own profile they keep the
	 * layout's defaults.
	 */
	private View renderView(final JSONObject user, View v) {
		// optString gives an empty string for a missing key, so the trim below turns a missing
		// first name plus "Smith" from " Smith" into "Smith".
		String fullName = user.optString("firstName") + " "
				+ user.optString("lastName");
		final JSONObject defaultTeam = user.optJSONObject("defaultTeam");
		final JSONObject nationalTeam = user.optJSONObject("nationalTeam");

		final Button btnAddRemoveFriend = (Button) v.findViewById(R.id.btnAddRemoveFriend);
		final Button btnFollowFriend = (Button) v.findViewById(R.id.btnFollowFriend);

		((TextView) v.findViewById(R.id.txtFullName)).setText(fullName.trim());
		((TextView) v.findViewById(R.id.txtUserPoints)).setText(user
				.optString("points"));
		((TextView) v.findViewById(R.id.txtUserRank)).setText(user
				.optString("rank") + "º");
		((URLImageView) v.findViewById(R.id.imgUserAvatar))
				.setUrl("http://www.app-server.example" + user.optString("avatar"));
		
		
		
		// Case-insensitive comparison with the signed-in user's slug decides whether friendship
		// controls apply.
		if (!user.optString("slug").equalsIgnoreCase(MyApp.user.optString("slug"))) {

			// Friends see both buttons: remove friend, and follow or unfollow.
			if (user.optBoolean("isFriend")) {
				btnAddRemoveFriend.setVisibility(View.VISIBLE);
				btnFollowFriend.setVisibility(View.VISIBLE);
				btnAddRemoveFriend.setText(getString(R.string.delete_friend));
				btnAddRemoveFriend.setEnabled(true);
				btnAddRemoveFriend.setTextColor(getResources().getColor(R.color.white));
				
				// optString turns a JSON boolean true into "true", so both boolean and string
				// values match here.
				if (user.optString("isFollowing").equals("true")) {
					btnFollowFriend.setText(getString(R.string.unfollow_friend));
					btnFollowFriend.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							DataService.unfollowFriend(getActivity(), handler,
									user.optInt("id"));
						}
					});
				} else {
					btnFollowFriend.setText(getString(R.string.follow_friend));
					btnFollowFriend.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							DataService.followFriend(getActivity(), handler,
									user.optInt("id"));
						}
					});
				}

				// Removing a friend needs confirmation; the null negative listener just dismisses
				// the dialog.
				btnAddRemoveFriend.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						new AlertDialog.Builder(getActivity())
								.setIcon(android.R.drawable.ic_dialog_alert)
								.setTitle(R.string.delete_friend)
								.setMessage(R.string.really_delete_friend)
								.setPositiveButton(
										R.string.yes,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog,
													int which) {
												DataService.deleteFriend(
														getActivity(), handler,
														user.optInt("id"));
											}
										}).setNegativeButton(R.string.no, null).show();
					}
				});

			} else {
				// Non-friends get a friendship request button, and the follow button is hidden.
				btnAddRemoveFriend.setVisibility(View.VISIBLE);
				btnFollowFriend.setVisibility(View.GONE);
				
				btnAddRemoveFriend.setText(getString(R.string.request_friendship));
				btnAddRemoveFriend.setEnabled(true);
				btnAddRemoveFriend.setTextColor(getResources().getColor(R.color.white));
				btnAddRemoveFriend.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						new AlertDialog.Builder(getActivity())
								.setIcon(android.R.drawable.ic_dialog_alert)
								.setTitle(R.string.request_friendship)
								.setMessage(R.string.really_request_friendship)
								.setPositiveButton(
										R.string.yes,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog,
													int which) {
												DataService.requestFriendship(
														getActivity(), handler,
														user.optInt("id"));
											}
										}).setNegativeButton(R.string.no, null).show();
					}
				});

				// A sent invite overrides the request button: it stays visible but disabled and
				// greyed out.
				if (user.optBoolean("inviteSent")) {

					btnAddRemoveFriend.setEnabled(false);
					btnAddRemoveFriend.setText(R.string.invite_sent);
					btnAddRemoveFriend.setTextColor(getResources().getColor(R.color.dark_grey));
				
				} else if(user.optBoolean("requestPending")){
					
					// A pending request from this user reuses both buttons as accept and decline,
					// replacing the request listener set above.
					btnFollowFriend.setVisibility(View.VISIBLE);
					btnAddRemoveFriend.setText(getString(R.string.accept_friendship_request));
					btnFollowFriend.setText(getString(R.string.delete_friendship_request));
					
					btnAddRemoveFriend.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							new AlertDialog.Builder(getActivity())
									.setIcon(android.R.drawable.ic_dialog_alert)
									.setTitle(R.string.accept_friendship_request)
									.setMessage(R.string.really_accept_friendship_request)
									.setPositiveButton(
											R.string.yes,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog,
														int which) {
													// true accepts the pending request.
													DataService.handleFriendship(
															getActivity(), handler,
															user.optInt("id"), true);
												}
											}).setNegativeButton(R.string.no, null).show();
						}
					});
					
					btnFollowFriend.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							new AlertDialog.Builder(getActivity())
									.setIcon(android.R.drawable.ic_dialog_alert)
									.setTitle(R.string.delete_friendship_request)
									.setMessage(R.string.really_delete_friendship_request)
									.setPositiveButton(
											R.string.yes,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog,
														int which) {
													// false declines the pending request.
													DataService.handleFriendship(
															getActivity(), handler,
															user.optInt("id"), false);
												}
											}).setNegativeButton(R.string.no, null).show();
						}
					});
				}
			}
		}
		
		// A logo is set only when the team object exists; otherwise the image keeps its layout
		// content.
		if (defaultTeam != null)
			((URLImageView) v.findViewById(R.id.imgUserHomeTeam))
					.setUrl("http://www.app-server.example" + defaultTeam.optString("logo"));
		if (nationalTeam != null)
			((URLImageView) v.findViewById(R.id.imgUserNationalTeam))
					.setUrl("http://www.app-server.example" + nationalTeam.optString("logo"));

		return v;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host activity must implement the listener, or attaching fails with a descriptive
			// ClassCastException.
			mListener = (OnFragmentInteractionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnFragmentInteractionListener");
		}

		if (myFilter == null) {
			myFilter = new IntentFilter();
			myFilter.addAction("com.seltania.action.UPDATE_FRIENDS_LIST");
		}
		// Registered on every attach and balanced by the unregister in onDetach, so the receiver
		// is never registered twice.
		getActivity().registerReceiver(myReceiver, myFilter);
	}

	private BroadcastReceiver myReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent i) {
			// Broadcasts are ignored while the fragment is not visible. Otherwise the
			// friend-request notification is cancelled and the profile is fetched again.
			if (i.getAction().equals("com.seltania.action.UPDATE_FRIENDS_LIST") && isVisible()) {
				((NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NotificationConstants.FRIEND_REQUEST_RECEIVED);
				DataService.fetchUserProfile(getActivity(), handler, slug);
			}
		}
	};

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
		// Pairs with the registration in onAttach.
		getActivity().unregisterReceiver(myReceiver);
	}

	@Override
	public void onWSStart(String title, String message) {
		// A blank message starts the call without a progress indicator.
		if (!message.trim().isEmpty())
			((BaseActivity) getActivity()).showProgress(true, message);
	}

	@Override
	public void onWSStart(String title, int message) {
		// A resource id of zero or less means no progress text, so nothing is shown.
		if (message > 0)
			((BaseActivity) getActivity()).showProgress(true, getString(message));
	}

	@Override
	public void onWSResponse(String action, String status, JSONObject data, Bundle reply) {
		// A fetched profile re-renders baseView in place. After any action, including these, the
		// progress indicator is hidden below.
		if (action.equals("getUserProfile")) {
			renderView(data.optJSONObject("user"), baseView);
		} else if(action.equals("requestFriendship")
				|| action.equals("deleteFriend")
				|| action.equals("unfollowFriend")
				|| action.equals("followFriend")){
			// After these actions the profile is fetched again, so the buttons show the new
			// friendship state once the getUserProfile response re-renders.
			DataService.fetchUserProfile(getActivity(), handler, slug);
		}
		
		((BaseActivity) getActivity()).showProgress(false);
		Log.d("ACTION :  ", action);
	}

	@Override
	public void onWSError(final String action, String status,
			String errorMessage, final Bundle reply) {
		((BaseActivity) getActivity()).onWSError(action, status, errorMessage,
				reply, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Removes the action, status and error entries from the reply bundle so
						// that DataService.retry receives only the remaining request values.
						reply.remove("org.eu.ledo.android.param.ACTION");
						reply.remove("org.eu.ledo.android.param.STATUS");
						reply.remove("org.eu.ledo.android.param.ERROR");
						DataService.retry(getActivity(), action, reply);
					}
				}, null);
	}

}
