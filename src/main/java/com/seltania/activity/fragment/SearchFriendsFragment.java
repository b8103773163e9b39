/*
 * Lets the user search for other users by name and send friendship requests from the results. A
 * search runs from the keyboard action, from the search button, or whenever the page becomes
 * visible, and only when the trimmed text is longer than two characters. Each searchUser reply
 * replaces the list adapter. Rows show a state button based on isFriend or inviteSent, or a send
 * button that asks for confirmation before calling DataService.requestFriendship. A reply for any
 * other action, for example after a friendship request, reruns the current search.
 */
package com.seltania.activity.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.seltania.MyApp;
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
 * Fragment for searching users and sending friendship requests.
 * Use the {@link SearchFriendsFragment#newInstance} factory method to
 * create an instance of this fragment.
 *
 */
public class SearchFriendsFragment extends BaseFragment implements IWSCallbacks {


    /**
     * Holds the search text; its view keeps the layout id txtComment.
     */
    private TextView txtSearch;
    /**
     * Result list; it gets a new adapter for every searchUser reply.
     */
    private ListView listSearchFriends;

    /**
     * DataService is given this handler; each message is passed to BaseActivity.messageHandler
     * with this fragment, which implements the callbacks below.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            BaseActivity.messageHandler(msg, SearchFriendsFragment.this);
        }
    };

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment SearchFriendsFragment.
     */
    public static SearchFriendsFragment newInstance() {
        // No arguments are set, since the fragment reads no configuration.
        return new SearchFriendsFragment();
    }
    public SearchFriendsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApp.initTracker(getActivity(), this.toString());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_search_friends, container, false);

        txtSearch = (TextView) v.findViewById(R.id.txtComment);
        txtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Treats three action ids as a submit: R.id.txtComment, IME_NULL (sent for the
                // Enter key) and IME_ACTION_SEARCH. Returning true consumes the event, and other
                // actions fall through to default handling.
                if (actionId == R.id.txtComment || actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchUser();
                    return true;
                }
                return false;
            }
        });

        // Touches on the parent container hide the soft keyboard; returning false lets the touch
        // continue to its normal handling.
        container.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                MyApp.hideKeyboard((BaseActivity)getActivity());
                return false;
            }
        });
        listSearchFriends = (ListView) v.findViewById(R.id.listSearchFriends);
        ImageButton btnSearch = (ImageButton) v.findViewById(R.id.btnSearch);
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchUser();
            }
        });
        return v;
    }
    public void searchUser(){
        // For example, "  ab " trims to "ab" and sends nothing, while "abc" starts a search; text
        // that is too short leaves the current results on screen.
        String text = txtSearch.getText().toString().trim();
        if(text.length() > 2)
            DataService.searchUser(getActivity(), handler, text);
    }

    /**
     * Re-runs the current search each time the page becomes visible. Exceptions are dropped,
     * including one raised when txtSearch is not yet set.
     */
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        try {
            if (isVisibleToUser) {
                searchUser();
            }
        }
        catch (Exception ignored){}
    }

    @Override
    public void onWSStart(String title, String message) {
        if (!message.trim().isEmpty())
            ((BaseActivity) getActivity()).showProgress(true, message);
    }

    @Override
    public void onWSStart(String title, int messageRes) {
        if (messageRes > 0)
            ((BaseActivity) getActivity()).showProgress(true, getString(messageRes));
    }

    @Override
    public void onWSResponse(String action, String status, JSONObject result, Bundle reply) {
        // The keyboard is hidden for every reply, and progress is hidden at the end whichever
        // action replied.
        MyApp.hideKeyboard((BaseActivity) getActivity());
        if (action.equals("searchUser")){
            List<JSONObject> jsonObjectList = new ArrayList<JSONObject>();
            // Results are copied into a new list in server order.
            JSONArray items = result.optJSONArray("items");
            for (int i=0; i<items.length(); i++) {
                jsonObjectList.add(i, items.optJSONObject(i));
            }

            listSearchFriends.setAdapter(new ArrayAdapter<JSONObject>(getActivity(), R.layout.friend_list_item, jsonObjectList)
            {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // Builds each row from scratch. The name is firstName and lastName joined by a
                    // space, and the ProfilePicture receives the whole user object.
                    LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                    View v = inflater.inflate(R.layout.friend_list_item, null);
                    final JSONObject item = getItem(position);
                    TextView txtName = (TextView) v.findViewById(R.id.text);
                    txtName.setText(item.optString("firstName") + " " + item.optString("lastName"));
                    ProfilePicture pictureView = (ProfilePicture) v.findViewById(R.id.profilePicture);
                    pictureView.setUser(item);
                    // The checks run in order, so isFriend takes priority over inviteSent, and
                    // exactly one of the three buttons is made visible.
                    if(item.optBoolean("isFriend"))
                    {
                        v.findViewById(R.id.btnAcceptInvite).setVisibility(View.VISIBLE);
                    }
                    else if(item.optBoolean("inviteSent"))
                    {
                        v.findViewById(R.id.btnInviteSent).setVisibility(View.VISIBLE);
                    }
                    else {
                        Button btnSendInvite = (Button) v.findViewById(R.id.btnSendInvite);
                        btnSendInvite.setVisibility(View.VISIBLE);
                        btnSendInvite.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Asks for confirmation first. Yes sends the request with the
                                // user's id (optInt gives 0 when id is absent), and No just closes
                                // the dialog.
                                new AlertDialog.Builder(getActivity())
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .setTitle(R.string.request_friendship)
                                        .setMessage(R.string.really_request_friendship)
                                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                DataService.requestFriendship(getActivity(), handler, item.optInt("id"));
                                            }
                                        })
                                        .setNegativeButton(R.string.no, null)
                                        .show();
                            }
                        });
                    }
                    return v;
                }
            });
        }
        else{
            // Any other action reruns the search with the current text.
            searchUser();
        }
        ((BaseActivity)getActivity()).showProgress(false);
    }

    @Override
    public void onWSError(final String action, final String status, String errorMessage, final Bundle reply) {
        ((BaseActivity)getActivity()).onWSError(action, status, errorMessage, reply, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                reply.remove("org.eu.ledo.android.param.ACTION");
                reply.remove("org.eu.ledo.android.param.STATUS");
                reply.remove("org.eu.ledo.android.param.ERROR");
                DataService.retry(getActivity(), action, reply);
            }
        }, null);
    }

}
