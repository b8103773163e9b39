package com.seltania.activity.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.seltania.MyApp;
import com.seltania.R;
import com.seltania.WSConstants;
import com.seltania.activity.PreFriendshipActivity;
import com.seltania.service.DataService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.eu.ledo.android.BaseActivity;
import org.eu.ledo.android.BaseFragment;
import org.eu.ledo.android.interfaces.IWSCallbacks;
import org.eu.ledo.android.widget.URLImageView;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * First step of the flow. It loads device contacts that have an email, asks the server which of
 * them are registered, and lets the user add the registered non-friends as friends. Every path
 * hands on the registered list and/or advances with onAddFriendsSkipButtonClick.
 */
public class PreFriendshipProspectListFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        AdapterView.OnItemClickListener, IWSCallbacks {

    public static PreFriendshipProspectListFragment newInstance() {
        return new PreFriendshipProspectListFragment();
    }
    private static final int[] TO_IDS = {
        android.R.id.text1
    };
    protected Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A reply can arrive after Skip has replaced this fragment and it is detached.
            if (getActivity() == null)
                return;
            BaseActivity.messageHandler(msg, PreFriendshipProspectListFragment.this);
        }
    };
    @SuppressLint("InlinedApi")
    private static final String[] FROM_COLUMNS = {
            Build.VERSION.SDK_INT
                    >= Build.VERSION_CODES.HONEYCOMB ? ContactsContract.Contacts.DISPLAY_NAME_PRIMARY : ContactsContract.Contacts.DISPLAY_NAME

    };

    /**
     * Blank and NULL addresses fail NOT LIKE '' and are left out.
     */
    private static final String SELECTION = ContactsContract.CommonDataKinds.Email.ADDRESS + " NOT LIKE ''";

    /**
     * Column 2 is the email address read in onLoadFinished.
     */
    private static final String[] PROJECTION = {
            ContactsContract.CommonDataKinds.Email._ID,
            Build.VERSION.SDK_INT
                    >= Build.VERSION_CODES.HONEYCOMB ? ContactsContract.Contacts.DISPLAY_NAME_PRIMARY : ContactsContract.Contacts.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Email.DATA };

    private SimpleCursorAdapter mCursorAdapter;
    ListView mContactsList;
    private List<JSONObject> registeredContacts = new ArrayList<JSONObject>();
    private List<JSONObject> selectedContacts = new ArrayList<JSONObject>();
    private List<JSONObject> notFriends = new ArrayList<JSONObject>();
    private CheckBox chkSelectAllNone;
    private Button btnContinue;

    private OnFragmentInteractionListener mListener;

    public PreFriendshipProspectListFragment() {

    }

    /**
     * Keeps select-all from changing the selection while a request runs.
     */
    @Override
    public void onShowProgress(boolean show) {
        chkSelectAllNone.setEnabled(!show);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_pre_friendship_prospect_list, container, false);

        mContactsList = (ListView) v.findViewById(R.id.contactlist);
        btnContinue = (Button) v.findViewById(R.id.btnContinue);
        chkSelectAllNone = (CheckBox) v.findViewById(R.id.chkSelectAllNone);
        v.findViewById(R.id.btnSkip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // List.toString puts each JSONObject's JSON text between brackets, separated by
                // commas, so the result parses as a JSON array. It is stored under
                // "registeredContactsJSON", the name the invite list reads back with "getData".
                Uri uri = Uri.fromParts("setData", "registeredContactsJSON", registeredContacts.toString());
                if (mListener != null) {
                    mListener.onFragmentInteraction(uri);
                    ((PreFriendshipActivity) getActivity()).onAddFriendsSkipButtonClick(null);
                }
            }
        });

        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONArray arr = new JSONArray();
                for (int i = 0; i < selectedContacts.size(); i++) {
                    arr.put(selectedContacts.get(i).optString("email"));
                }

                HashMap<String, String> params = new HashMap<String, String>();

                params.put("emails[]", arr.toString());

                DataService.addContactsAsFriends(getActivity(), handler, params);
            }
        });

        // Select-all copies the same JSONObject instances held in notFriends. contains and remove
        // depend on this because JSONObject does not override equals and so matches by identity.
        chkSelectAllNone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedContacts.clear();
                if (((CheckBox) v).isChecked()) {
                    selectedContacts.addAll(notFriends);
                }
                btnContinue.setEnabled(selectedContacts.size() > 0);
                // The list has no adapter until the server's reply.
                if (mContactsList.getAdapter() != null)
                    ((ArrayAdapter<JSONObject>) mContactsList.getAdapter()).notifyDataSetChanged();
            }
        });

        // This also fires on setChecked from onItemClick, so the button and rows refresh when a
        // tap changes the select-all state.
        chkSelectAllNone
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        btnContinue.setEnabled(selectedContacts.size() > 0);
                        if (mContactsList.getAdapter() != null)
                            ((ArrayAdapter<JSONObject>) mContactsList.getAdapter()).notifyDataSetChanged();
                    }
                });
        return v;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Starts the query
        return new CursorLoader(getActivity(), ContactsContract.CommonDataKinds.Email.CONTENT_URI, PROJECTION,
                SELECTION, null,
                null);

    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Every address, duplicates included, goes to the server in one "emails[]" JSON array. The
        // list rows come from the server's reply, not from this cursor.
        data.moveToFirst();
        JSONArray emailArray = new JSONArray();
        while (!data.isAfterLast()) {
            emailArray.put(data.getString(2));
            data.moveToNext();
        }

        HashMap<String, String> params = new HashMap<String, String>();

        params.put("emails[]", emailArray.toString());

        DataService.checkRegisteredContacts(getActivity(), handler, params);

        // The cursor adapter is never attached to the list. The rows come from the ArrayAdapter
        // built in onWSResponse.
        mCursorAdapter.swapCursor(data);

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Delete the reference to the cursor
        mCursorAdapter.swapCursor(null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ArrayAdapter<JSONObject> adapter = (ArrayAdapter<JSONObject>) parent.getAdapter();
        JSONObject item = adapter.getItem(position);
        if (selectedContacts.contains(item))
            selectedContacts.remove(item);
        else
            selectedContacts.add(item);

        // Select-all is checked only once every not-yet-friend is selected.
        chkSelectAllNone.setChecked(selectedContacts.size() == notFriends.size());

        btnContinue.setEnabled(selectedContacts.size() > 0);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The loader started here leads, once it finishes, to the server check.
        mContactsList = (ListView) getActivity().findViewById(R.id.contactlist);
        // Defines a SimpleCursorAdapter that holds the loaded contacts
        mCursorAdapter = new SimpleCursorAdapter(getActivity(), R.layout.pre_friendship_list_item, null,
                FROM_COLUMNS, TO_IDS, 0);

        // Initializes the loader and starts the query
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onWSStart(String title, String message) {
        ((BaseActivity) getActivity()).showProgress(true, message);

    }

    @Override
    public void onWSStart(String title, int message) {
        String msg = "";
        if (message > 0)
            msg = getString(message);
        ((BaseActivity) getActivity()).showProgress(true, msg);

    }

    @Override
    public void onWSResponse(final String action, String status, JSONObject result, Bundle reply) {
        if (action.equals("checkRegisteredContacts")) {
            JSONArray arr = result.optJSONArray("items");
            if (arr != null) {
                // An empty or missing items array means no registered contacts, and the step is
                // skipped. The step is also skipped when everyone is already a friend.
                if (arr.length() == 0) {
                    ((PreFriendshipActivity) getActivity()).onAddFriendsSkipButtonClick(null);
                } else {
                    // Each response replaces these lists (the loader delivers again when the
                    // contacts change).
                    registeredContacts = new ArrayList<JSONObject>();
                    notFriends = new ArrayList<JSONObject>();
                    // Each new list starts with nothing selected.
                    selectedContacts.clear();
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject item = arr.optJSONObject(i);
                        registeredContacts.add(item);
                        if (!item.optBoolean("isFriend"))
                            notFriends.add(arr.optJSONObject(i));
                    }
                    if (notFriends.size() == 0) {
                        // The invite list still needs the registered ones, to leave them out.
                        mListener.onFragmentInteraction(Uri.fromParts("setData", "registeredContactsJSON", registeredContacts.toString()));
                        ((PreFriendshipActivity) getActivity()).onAddFriendsSkipButtonClick(null);
                    } else {
                        ArrayAdapter<JSONObject> adapter = new ArrayAdapter<JSONObject>(getActivity(),
                                R.layout.pre_friendship_list_item, notFriends) {

                            @Override
                            public View getView(int position, View convertView, ViewGroup parent) {
                                View view = getActivity().getLayoutInflater()
                                        .inflate(R.layout.pre_friendship_list_item, null);
                                JSONObject item = getItem(position);
                                URLImageView imageView = (URLImageView) view.findViewById(R.id.imgUserAvatar);
                                // The item's avatar value is appended to the base URL from
                                // WSConstants.
                                imageView.setUrl(WSConstants.getBaseUrl((MyApp) getActivity().getApplication())
                                        + item.optString("avatar"));
                                ((TextView) view.findViewById(android.R.id.text1)).setText(item
                                        .optString("firstName") + " " + item.optString("lastName"));
                                view.findViewById(R.id.chkSelectContact).setVisibility(
                                        selectedContacts.contains(item) ? View.VISIBLE : View.INVISIBLE);
                                return view;
                            }
                        };

                        mContactsList.setAdapter(adapter);
                        mContactsList.setOnItemClickListener(this);

                        btnContinue.setEnabled(selectedContacts.size() > 0);

                    }
                }
            } else {
                ((PreFriendshipActivity) getActivity()).onAddFriendsSkipButtonClick(null);
            }
        } else if (action.equals("addContactsAsFriends")) {
            // After friends are added, the registered list is stored and the flow moves on, as
            // with Skip.
            Uri uri = Uri.fromParts("setData", "registeredContactsJSON", registeredContacts.toString());
            if (mListener != null) {
                mListener.onFragmentInteraction(uri);
                ((PreFriendshipActivity) getActivity()).onAddFriendsSkipButtonClick(null);
            }
        }
        // Progress is hidden only while the fragment is still attached to an activity.
        if (getActivity() != null)
            ((BaseActivity) getActivity()).showProgress(false);
    }

    @Override
    public void onWSError(final String action, String status, String errorMessage, final Bundle reply) {

        ((BaseActivity) getActivity()).onWSError(action, status, errorMessage, reply,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Takes the previous outcome's action, status and error entries out of the
                        // reply before it goes back to DataService.retry.
                        reply.remove("org.eu.ledo.android.param.ACTION");
                        reply.remove("org.eu.ledo.android.param.STATUS");
                        reply.remove("org.eu.ledo.android.param.ERROR");
                        DataService.retry(getActivity(), action, reply);

                    }
                }, null);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Each attach starts with an empty selection.
        selectedContacts = new ArrayList<JSONObject>();
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

}
