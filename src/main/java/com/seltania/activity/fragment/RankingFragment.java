/*
 * Shows the standings table for the round slug that the host activity reports. It refetches only
 * when that slug changes or when the user pulls to refresh. Requests go through DataService with
 * this fragment's handler, and their replies come back through the IWSCallbacks methods.
 * onWSResponse refills the shared list field in place, inserting a separator row before each new
 * group when the first item is marked hasGroup, and then reattaches the single adapter built in
 * onCreate. The host must implement OnFragmentInteractionListener, which onAttach enforces and
 * which setUserVisibleHint and the refresh listener rely on.
 */
package com.seltania.activity.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.seltania.MyApp;
import com.seltania.R;
import com.seltania.service.DataService;

import java.util.ArrayList;
import java.util.List;

import org.eu.ledo.android.BaseActivity;
import org.eu.ledo.android.BaseFragment;
import org.eu.ledo.android.interfaces.IWSCallbacks;
import org.eu.ledo.android.widget.URLImageView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class RankingFragment extends BaseFragment implements IWSCallbacks
{
    /**
     * Host activity, set in onAttach and cleared in onDetach; it is asked for the current round
     * slug through a getData Uri.
     */
    private OnFragmentInteractionListener mListener;
    SwipeRefreshLayout swipeView;
    ListView rankingsList;
    /**
     * Round slug last fetched from setUserVisibleHint, compared with the host's current slug to
     * skip repeat fetches; pull-to-refresh does not update it.
     */
    String selectedRoundSlug = "";
    /**
     * Built once in onCreate over list, so refilling list and reattaching this adapter is enough
     * to refresh the rows.
     */
    ArrayAdapter<JSONObject> rankingAdapter;
    /**
     * Rows in display order: team objects from the server plus separator objects built here that
     * carry only text and isSeparator.
     */
    List<JSONObject> list = new ArrayList<JSONObject>();
    /**
     * Group names already given a separator during the current rebuild; its size is the number of
     * separators inserted so far.
     */
    List<String> groupsList = new ArrayList<String>();

    /**
     * DataService is given this handler; each message is passed to BaseActivity.messageHandler
     * with this fragment, which implements the callbacks below.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            BaseActivity.messageHandler(msg, RankingFragment.this);
        }
    };


    /**
     * The arguments Bundle is empty and onCreate reads nothing from it.
     */
    public static RankingFragment newInstance() {
        RankingFragment fragment = new RankingFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public RankingFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApp.initTracker(getActivity(), this.toString());
        if (getArguments() != null) {

        }
        rankingAdapter =new ArrayAdapter<JSONObject>(getActivity(), R.layout.rankings_item, list)
        {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Inflates a fresh row for every position instead of reusing convertView.
                // Separator objects get the group layout with only their text, and other rows get
                // the team layout filled from logo, text, won, draw, lost, played, goal_diff and
                // points, each shown as empty text when absent.
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                LinearLayout l;
                JSONObject obj = getItem(position);
                if(obj.optBoolean("isSeparator"))
                {
                    l = (LinearLayout) inflater.inflate(R.layout.rankings_group_separator_item, null);
                    TextView text = (TextView) l.findViewById(R.id.text);
                    text.append(obj.optString("text"));
                }
                else
                {
                    // The logo field is a path appended to a fixed site prefix.
                    l = (LinearLayout) inflater.inflate(R.layout.rankings_item, null);
                    ((URLImageView) l.findViewById(R.id.icon)).setUrl("http://www.sportsapp.example" + obj.optString("logo"));
                    ((TextView) l.findViewById(R.id.text)).setText(obj.optString("text"));
                    ((TextView) l.findViewById(R.id.won)).setText(obj.optString("won"));
                    ((TextView) l.findViewById(R.id.draw)).setText(obj.optString("draw"));
                    ((TextView) l.findViewById(R.id.lost)).setText(obj.optString("lost"));
                    ((TextView) l.findViewById(R.id.played)).setText(obj.optString("played"));
                    ((TextView) l.findViewById(R.id.goal_diff)).setText(obj.optString("goal_diff"));
                    ((TextView) l.findViewById(R.id.points)).setText(obj.optString("points"));
                }
                return l;
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_ranking, container, false);
        rankingsList = (ListView) v.findViewById(R.id.scorersList);
        swipeView = (SwipeRefreshLayout) v.findViewById(R.id.swipeScorers);
        swipeView.setColorScheme(R.color.orange, R.color.light_blue, R.color.white, R.color.grey);
        swipeView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Asks the host for the current round and fetches it without touching
                // selectedRoundSlug; the spinner is stopped in onWSResponse or onWSError.
                swipeView.setRefreshing(true);
                Uri uri = Uri.fromParts("getData", "roundSlug", "");
                String slug = (String) mListener.onFragmentInteraction(uri);
                DataService.fetchRankings(getActivity(), handler, slug);
            }
        });
        return v;
    }

    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Any exception is dropped, for example when this runs before onAttach while mListener is
        // still null, or before onCreateView has set rankingsList.
        try {
            if (isVisibleToUser) {
                Uri uri = Uri.fromParts("getData", "roundSlug", "");
                String slug = (String) mListener.onFragmentInteraction(uri);
                // Fetches only when the host's round differs from the one last fetched. Otherwise
                // it makes sure the list has the existing adapter, which a ListView recreated
                // since the last response lacks.
                if(!slug.equals(selectedRoundSlug))
                {
                    selectedRoundSlug = slug;
                    DataService.fetchRankings(getActivity(), handler, slug);
                }
                else
                {
                    if(rankingsList.getAdapter() == null)
                    	rankingsList.setAdapter(rankingAdapter);
                }
            }
        }
        catch (Exception ignored){}
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails fast with a clearer message when the host does not implement the listener.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onWSStart(String title, String message) {
        // Progress is shown only for a non-blank message.
        if (!message.trim().isEmpty())
            ((BaseActivity) getActivity()).showProgress(true, message);
    }

    @Override
    public void onWSStart(String title, int messageRes) {
        // Progress is shown only for a positive string resource id.
        if (messageRes > 0)
            ((BaseActivity) getActivity()).showProgress(true, getString(messageRes));
    }

    @Override
    public void onWSResponse(final String action, String status, JSONObject result, Bundle reply) {
        // Only getRankings replies rebuild the table, but every reply ends by stopping the refresh
        // spinner and hiding progress.
        if (action.equals("getRankings")){
            JSONObject res = null;
            try {
                // The payload is parsed again from the RESULT string in the reply bundle rather
                // than taken from the result argument.
                res = (JSONObject) new JSONTokener(reply.getString("org.eu.ledo.android.param.RESULT")).nextValue();
                // error defaults to true, so a payload without that key counts as a failure and
                // leaves the current rows untouched.
                if(!res.optBoolean("error", true))
                {
                    JSONArray items = res.optJSONArray("items");
                    list.clear();
                    groupsList.clear();
                    // Grouping is decided by the first item alone. Both lists were cleared just
                    // above, so a refetch does not append to the old rows.
                    if(items.length()> 0 && items.optJSONObject(0).optBoolean("hasGroup"))
                    {
                        // Insert a separator row before the first item of each group
                        for(int i=0;i<items.length();i++) {
                            JSONObject jsonObject = items.optJSONObject(i);
                            // Before each step, list holds groupsList.size() + i entries, so every
                            // add index is the end of the list. For example, items A(g1), B(g1),
                            // C(g2) give separator g1 at 0, A at 1, B at 2, separator g2 at 3 and
                            // C at 4.
                            if (groupsList.contains(jsonObject.optString("group")))
                                list.add(groupsList.size() + i,jsonObject);
                            else {
                                JSONObject objectSeparator = new JSONObject();
                                // Separator text is the group name with every "Group" removed, so
                                // "Group A" gives " A"; an item without a group field gets a
                                // separator with empty text.
                                String text = jsonObject.optString("group").replace("Group", "");
                                objectSeparator.put("text", text);
                                objectSeparator.put("isSeparator", true);
                                list.add(groupsList.size() + i, objectSeparator);
                                groupsList.add(jsonObject.optString("group"));
                                list.add(groupsList.size() + i, jsonObject);
                            }
                        }
                    }
                    else if(items.length()> 0)
                    {
                        for(int i=0;i<items.length();i++) {
                            JSONObject jsonObject = items.optJSONObject(i);
                            // Ungrouped items are copied in server order.
                            list.add(i,jsonObject);
                        }
                    }
                    else if(!result.optString("groupsRoundSlug").equals("")) {
                    	DataService.fetchRankings(getActivity(), handler, result.optString("groupsRoundSlug"));
                    }
                    // The adapter is reattached even when the list is empty, so the previous rows
                    // disappear from the screen.
                    rankingsList.setAdapter(rankingAdapter);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        swipeView.setRefreshing(false);
        ((BaseActivity)getActivity()).showProgress(false);
    }

    @Override
    public void onWSError(final String action, final String status, String errorMessage, final Bundle reply) {
        // Stops the spinner and lets the activity report the error. Its retry action removes the
        // action, status and error entries from the reply bundle and resends it with the same
        // action through DataService.retry.
        swipeView.setRefreshing(false);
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

    /**
     * Returns true when any trimmed entry contains search as a substring; an empty list gives
     * false.
     */
    private boolean searchInList(List<String> list , String search){
        for (String str : list) {
            if(str.trim().contains(search))
                return true;
        }
        return false;
    }

}
