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
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.seltania.MyApp;
import com.seltania.NotificationConstants;
import com.seltania.R;
import com.seltania.service.DataService;
import com.seltania.widget.ProfilePicture;

import java.util.ArrayList;
import java.util.List;

import org.eu.ledo.android.BaseActivity;
import org.eu.ledo.android.BaseFragment;
import org.eu.ledo.android.interfaces.IWSCallbacks;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the user's friends and pending friend requests, reloading both when the page becomes
 * visible or an update broadcast arrives.
 */
public class FriendsListFragment extends BaseFragment implements IWSCallbacks {

    private OnFragmentInteractionListener mListener;
    private ListView listFriendRequests;
    private ListView listViewMyFriends;
    private List<JSONObject> listMyFriends = null;
    private TextView txtFriendsRequestCount;
    private TextView txtMyFriendsCount;
    private IntentFilter myFilter;
    private SwipeRefreshLayout swipeView;
    private LinearLayout frameFriendRequests;

    public static FriendsListFragment newInstance() {
        return new FriendsListFragment();
    }

    public FriendsListFragment() {
        // Required empty public constructor
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApp.initTracker(getActivity(), toString());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_friends_list, container, false);
        frameFriendRequests = (LinearLayout) v.findViewById(R.id.frameFriendRequests);
        listFriendRequests = (ListView) v.findViewById(R.id.listFriendRequests);
        txtMyFriendsCount = (TextView) v.findViewById(R.id.txtMyFriendsCount);
        txtFriendsRequestCount = (TextView) v.findViewById(R.id.txtFriendsRequestCount);
        listViewMyFriends = (ListView) v.findViewById(R.id.listMyFriends);

        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement OnFragmentInteractionListener; attaching to any
            // other activity fails here with a descriptive message.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        // The filter is built once and reused when the fragment is attached again.
        if(myFilter == null) {
            myFilter = new IntentFilter();
            myFilter.addAction("com.seltania.action.UPDATE_FRIENDS_LIST");
        }
        // Registered on every attach and unregistered in onDetach, so the two calls must stay
        // paired.
        getActivity().registerReceiver(myReceiver, myFilter);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        getActivity().unregisterReceiver(myReceiver);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Data is fetched only when the page becomes visible to the user, not when the view is
        // created.
        if(isVisibleToUser){
            DataService.fetchFriendRequests(getActivity(), handler);
            DataService.fetchFriends(getActivity(), handler);
        }
    }

    /**
     * Routes DataService result messages through BaseActivity.messageHandler to this fragment's
     * IWSCallbacks methods.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A reply can arrive after the user has left and the fragment is detached: there is no
            // activity left to show it in.
            if(getActivity() == null)
                return;
            BaseActivity.messageHandler(msg, FriendsListFragment.this);
        }
    };
    @Override
    public void onWSStart(String title, String dialog) {
        ((BaseActivity)getActivity()).showProgress(true, dialog);
    }

    @Override
    public void onWSStart(String title, int dialog_id) {
        String dialog = "";
        // A dialog_id of zero or less means no message resource, so the progress indicator shows
        // empty text.
        if(dialog_id > 0)
            dialog = getString(dialog_id);
        ((BaseActivity)getActivity()).showProgress(true, dialog);
    }

    @Override
    public void onWSResponse(String action, String status, JSONObject jsonObj,
                             Bundle reply) {


        // The action strings must match the names DataService reports for each request.
        if(action.equals("getFriends")) {
            // Each response builds a new list and adapter, replacing the previous contents
            // entirely.
            listMyFriends = new ArrayList<JSONObject>();
            JSONArray items = jsonObj.optJSONArray("items");
            for(int i = 0; i < items.length(); i++) {
                listMyFriends.add(i, items.optJSONObject(i));
            }
            txtMyFriendsCount.setVisibility(View.VISIBLE);
            // Shows the count in brackets, e.g. 3 items gives "(3)".
            txtMyFriendsCount.setText("(" + Integer.toString(items.length()) + ")");
            listViewMyFriends.setAdapter(new ArrayAdapter<JSONObject>(getActivity(),
                    R.layout.friend_list_item, listMyFriends) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    LayoutInflater inflater = (LayoutInflater) getActivity()
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View view = inflater.inflate(R.layout.friend_list_item, null);
                    final JSONObject item = getItem(position);
                    ProfilePicture profilePicture = (ProfilePicture) view.findViewById(R.id.profilePicture);
                    profilePicture.setUser(item);
                    // Tapping anywhere on the row acts like tapping the profile picture.
                    view.setOnClickListener(profilePicture.getOnClickListener());

                    TextView friendsName = (TextView) view.findViewById(R.id.text);
                    friendsName.setText(item.optString("firstName") + " " + item.optString("lastName"));
                    Button btnRemoveFriend = (Button) view.findViewById(R.id.btnDelete);
                    btnRemoveFriend.setVisibility(View.VISIBLE);
                    btnRemoveFriend.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new AlertDialog.Builder(getActivity())
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setTitle(R.string.delete_friend)
                                    .setMessage(R.string.really_delete_friend)
                                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The id is read from the captured row item when the
                                            // user confirms; optInt yields 0 if the field is
                                            // absent.
                                            DataService.deleteFriend(getActivity(), handler, item.optInt("id"));
                                        }

                                    })
                                    .setNegativeButton(R.string.no, null)
                                    .show();
                        }
                    });

                    return view;
                }
            });
        } else if(action.equals("getFriendRequests")) {
            List<JSONObject> jsonObjectList = new ArrayList<JSONObject>();
            JSONArray items = jsonObj.optJSONArray("items");
            // With no pending requests the whole requests section is hidden.
            if(items.length() > 0) {
                frameFriendRequests.setVisibility(View.VISIBLE);
                for(int i = 0; i < items.length(); i++) {
                    jsonObjectList.add(i, items.optJSONObject(i));
                }
                txtFriendsRequestCount.setVisibility(View.VISIBLE);
                txtFriendsRequestCount.setText("(" + Integer.toString(items.length()) + ")");
                listFriendRequests.setAdapter(new ArrayAdapter<JSONObject>(getActivity(),
                        R.layout.friend_list_item, jsonObjectList) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        LayoutInflater inflater = (LayoutInflater) getActivity()
                                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View view = inflater.inflate(R.layout.friend_list_item, null);
                        final JSONObject item = getItem(position);
                        ProfilePicture profilePicture = (ProfilePicture) view.findViewById(R.id.profilePicture);
                        profilePicture.setUser(item);
                        view.setOnClickListener(profilePicture.getOnClickListener());

                        TextView friendsName = (TextView) view.findViewById(R.id.text);
                        friendsName.setText(item.optString("firstName") + " " + item.optString("lastName"));
                        Button btnAcceptInvite = (Button) view.findViewById(R.id.btnAcceptInvite);
                        btnAcceptInvite.setVisibility(View.VISIBLE);
                        btnAcceptInvite.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                new AlertDialog.Builder(getActivity())
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .setTitle(R.string.accept_friendship_request)
                                        .setMessage(R.string.really_accept_friendship_request)
                                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                // true accepts the request; the delete button below
                                                // sends false to decline it.
                                                DataService.handleFriendship(getActivity(), handler, item.optInt("id"), true);
                                            }

                                        })
                                        .setNegativeButton(R.string.no, null)
                                        .show();
                            }
                        });
                        Button btnRemoveFriend = (Button) view.findViewById(R.id.btnDelete);
                        btnRemoveFriend.setVisibility(View.VISIBLE);
                        btnRemoveFriend.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                new AlertDialog.Builder(getActivity())
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .setTitle(R.string.delete_friendship_request)
                                        .setMessage(R.string.really_delete_friendship_request)
                                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                // false declines the request.
                                                DataService.handleFriendship(getActivity(), handler, item.optInt("id"), false);
                                            }

                                        })
                                        .setNegativeButton(R.string.no, null)
                                        .show();
                            }
                        });

                        return view;
                    }
                });
            } else {
                frameFriendRequests.setVisibility(View.GONE);
            }
        } else if(action.equals("deleteFriend")) {
            // After a deletion only the friends list is reloaded from the server.
            DataService.fetchFriends(getActivity(), handler);
        } else if(action.equals("handleFriendshipRequest")) {
            // Answering a request changes both lists, so both are reloaded.
            DataService.fetchFriendRequests(getActivity(), handler);
            DataService.fetchFriends(getActivity(), handler);
        }


        ((BaseActivity)getActivity()).showProgress(false);

    }

    private void removeFriend(JSONObject friendRequest) {
        // Falls back to a full reload when no adapter is set yet or no item is given.
        if(listViewMyFriends.getAdapter() == null || friendRequest == null) {
            DataService.fetchFriends(getActivity(), handler);
            return;
        }
        ArrayAdapter adapter = (ArrayAdapter) listViewMyFriends.getAdapter();
        for(int i = 0; i < adapter.getCount(); i++) {
            // org.json's JSONObject does not override equals, so only the same instance held by
            // the adapter matches.
            if(adapter.getItem(i).equals(friendRequest)) {
                adapter.remove(friendRequest);
                adapter.notifyDataSetChanged();
                break;
            }
        }
    }

    @Override
    public void onWSError(final String action, String status, String error,
                          final Bundle reply) {
        ((BaseActivity)getActivity()).showProgress(false);
        // Offers to resend the failed request or cancel.
        new AlertDialog.Builder(getActivity())
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.error_occurred)
                .setMessage(R.string.connection_error)
                .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The reply bundle carries the original request parameters plus these
                        // result keys; the keys are removed so the bundle can be resent as the
                        // request.
                        reply.remove("org.eu.ledo.android.param.ACTION");
                        reply.remove("org.eu.ledo.android.param.STATUS");
                        reply.remove("org.eu.ledo.android.param.ERROR");
                        DataService.retry(getActivity(), action, reply);
                    }

                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private BroadcastReceiver myReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the friends-list update action is handled here.
            if(intent.getAction().equals("com.seltania.action.UPDATE_FRIENDS_LIST")) {
                // Refreshes only while the fragment is visible, clearing the friend-request
                // notification before reloading both lists.
                if (isVisible()) {
                    NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel(NotificationConstants.FRIEND_REQUEST_RECEIVED);
                    DataService.fetchFriendRequests(getActivity(), handler);
                    DataService.fetchFriends(getActivity(), handler);
                }
            }
        }
    };
}
