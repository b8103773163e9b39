/*
 * Shows the top scorers for the round slug that the host activity reports, fetched through
 * DataService with this fragment's handler. Becoming visible fetches only when the host's round
 * differs from the last one fetched, while pull-to-refresh always fetches. Each getScorers reply
 * builds a new list and a new adapter, with a logo, a name and a goal count per row. The host must
 * implement OnFragmentInteractionListener, which onAttach checks.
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
import org.json.JSONObject;

public class ScorersFragment extends BaseFragment implements IWSCallbacks
{
    private OnFragmentInteractionListener mListener;
    SwipeRefreshLayout swipeView;
    ListView scorersList;
    /**
     * Round slug last fetched from setUserVisibleHint; pull-to-refresh leaves it unchanged.
     */
    String selectedRoundSlug = "";

    /**
     * DataService is given this handler; each message is passed to BaseActivity.messageHandler
     * with this fragment, which implements the callbacks below.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            BaseActivity.messageHandler(msg, ScorersFragment.this);
        }
    };


    public static ScorersFragment newInstance() {
        ScorersFragment fragment = new ScorersFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public ScorersFragment() {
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
        View v = inflater.inflate(R.layout.fragment_scorers, container, false);
        scorersList = (ListView) v.findViewById(R.id.scorersList);
        swipeView = (SwipeRefreshLayout) v.findViewById(R.id.swipeScorers);
        swipeView.setColorScheme(R.color.orange, R.color.light_blue, R.color.white, R.color.grey);
        swipeView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Asks the host for both the competition and the round slug, then fetches by
                // round; the spinner is stopped in onWSResponse.
                swipeView.setRefreshing(true);
                Uri uri = Uri.fromParts("getData", "competitionSlug", "");
                String competitionSlug = (String) mListener.onFragmentInteraction(uri);
                uri = Uri.fromParts("getData", "roundSlug", "");
                String roundSlug = (String) mListener.onFragmentInteraction(uri);
                DataService.fetchScorers(getActivity(), handler, roundSlug);
            }
        });
        return v;
    }

    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Reads the slugs from the host, so it needs mListener set by onAttach. If the round
        // equals the last one fetched, the current rows stay as they are.
        if (isVisibleToUser) {
            Uri uri = Uri.fromParts("getData", "competitionSlug", "");
            String competitionSlug = (String) mListener.onFragmentInteraction(uri);
            uri = Uri.fromParts("getData", "roundSlug", "");
            String roundSlug = (String) mListener.onFragmentInteraction(uri);
            if(!roundSlug.equals(selectedRoundSlug))
            {
                selectedRoundSlug = roundSlug;
                DataService.fetchScorers(getActivity(), handler, roundSlug);
            }
        }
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
        // Cleared so the detached host is no longer referenced.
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
    public void onWSResponse(String action, String status, JSONObject result, Bundle reply) {
        // Items are read straight from the result argument and kept in server order, and each
        // reply replaces the adapter. Replies for other actions only stop the spinner and hide
        // progress.
        if(action.equals("getScorers")) {
            JSONArray items = result.optJSONArray("items");
            final List<JSONObject> list = new ArrayList<JSONObject>();
            for (int i = 0; i < items.length(); i++) {
                JSONObject jsonObject = items.optJSONObject(i);
                list.add(i, jsonObject);
            }
            scorersList.setAdapter(new ArrayAdapter<JSONObject>(getActivity(), R.layout.scorers_item, list) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // A new row is inflated on every call; the logo path is appended to a fixed
                    // site prefix, and absent fields show as empty text.
                    LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                    LinearLayout l = (LinearLayout) inflater.inflate(R.layout.scorers_item, null);

                    JSONObject obj = getItem(position);
                    ((URLImageView) l.findViewById(R.id.icon)).setUrl("http://www.sportsapp.example" + obj.optString("logo"));
                    ((TextView) l.findViewById(R.id.text)).setText(obj.optString("text"));
                    ((TextView) l.findViewById(R.id.goals)).setText(obj.optString("goals"));
                    return l;
                }
            });
        }
        swipeView.setRefreshing(false);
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
