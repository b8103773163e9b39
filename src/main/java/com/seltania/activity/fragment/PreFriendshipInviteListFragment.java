package com.seltania.activity.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;

import com.seltania.R;
import com.seltania.service.DataService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.eu.ledo.android.BaseActivity;
import org.eu.ledo.android.BaseFragment;
import org.eu.ledo.android.interfaces.IWSCallbacks;
import org.eu.ledo.android.widget.URLImageView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Lists device contacts with an email address that are not registered yet. The user picks some of
 * them and the picked addresses are sent as invites. The selection holds email strings taken from
 * column 3 of the cursor.
 */
public class PreFriendshipInviteListFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        AdapterView.OnItemClickListener, IWSCallbacks {
    /**
     * Paired with FROM_COLUMNS: the single display-name column is bound into the row's text1 view.
     */
    private static final int[] TO_IDS = {
        android.R.id.text1
    };
    /**
     * Passes each service message to BaseActivity.messageHandler, with this fragment as the
     * IWSCallbacks target.
     */
    protected Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            BaseActivity.messageHandler(msg, PreFriendshipInviteListFragment.this);
        }
    };
    /**
     * Must name the same column as PROJECTION so the adapter finds it in the cursor.
     * DISPLAY_NAME_PRIMARY exists only from HONEYCOMB.
     */
    @SuppressLint("InlinedApi")
    private static final String[] FROM_COLUMNS = {
            Build.VERSION.SDK_INT
                    >= Build.VERSION_CODES.HONEYCOMB ? ContactsContract.Contacts.DISPLAY_NAME_PRIMARY : ContactsContract.Contacts.DISPLAY_NAME

    };

    /**
     * LIKE '' has no wildcards, so it matches only the empty string and blank addresses are
     * dropped. A NULL address makes NOT LIKE yield NULL, so those rows are dropped too.
     */
    private static final String SELECTION = ContactsContract.CommonDataKinds.Email.ADDRESS + " NOT LIKE ''";

    /**
     * Code reads this by index: 0 id, 1 name, 2 photo id, 3 email address, 4 thumbnail URI.
     */
    private static final String[] PROJECTION = {
            ContactsContract.CommonDataKinds.Email._ID,
            Build.VERSION.SDK_INT
                    >= Build.VERSION_CODES.HONEYCOMB ? ContactsContract.Contacts.DISPLAY_NAME_PRIMARY : ContactsContract.Contacts.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Email.PHOTO_ID, ContactsContract.CommonDataKinds.Email.DATA,
            ContactsContract.CommonDataKinds.Email.PHOTO_THUMBNAIL_URI };

    private SimpleCursorAdapter mCursorAdapter;
    private ListView mContactsList;
    private CheckBox chkSelectAllNone;
    private ArrayList<String> notRegistered;
    private Button btnContinue;
    private ArrayList<String> registeredContacts = new ArrayList<String>();
    private List<String> selectedContacts = new ArrayList<String>();

    private OnFragmentInteractionListener mListener;

    public PreFriendshipInviteListFragment() {

    }

    public PreFriendshipInviteListFragment newInstance() {
        return new PreFriendshipInviteListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_pre_friendship_invite_list, container, false);

        mContactsList = (ListView) v.findViewById(R.id.contactlist);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        prepareData();
        ((SimpleCursorAdapter) mContactsList.getAdapter()).notifyDataSetChanged();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must implement the listener, otherwise attaching fails with a message naming
        // the activity.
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

    // Sets up the controls and queries the contacts that are not registered yet
    public void prepareData() {

        // The "getData" scheme with "registeredContactsJSON" asks the listener for the JSON text
        // the prospect list stored under that name with "setData".
        Uri uri = Uri.fromParts("getData", "registeredContactsJSON", null);
        mContactsList = (ListView) getActivity().findViewById(R.id.contactlist);
        chkSelectAllNone = (CheckBox) getActivity().findViewById(R.id.chkSelectAllNone);

        // Checking selects every email in the current cursor, and unchecking leaves the selection
        // empty. Continue stays enabled only while something is selected.
        chkSelectAllNone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedContacts.clear();
                if (((CheckBox) v).isChecked()) {
                    Cursor cursor = ((SimpleCursorAdapter) mContactsList.getAdapter()).getCursor();
                    for (int i = 0; i < cursor.getCount(); i++) {
                        cursor.moveToPosition(i);
                        selectedContacts.add(cursor.getString(3));
                    }
                }
                btnContinue.setEnabled(selectedContacts.size() > 0);
                mCursorAdapter.notifyDataSetChanged();
            }
        });

        btnContinue = (Button) getActivity().findViewById(R.id.btnContinue);
        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONArray arr = new JSONArray();
                for (int i = 0; i < selectedContacts.size(); i++) {
                    arr.put(selectedContacts.get(i));
                }

                HashMap<String, String> params = new HashMap<String, String>();

                params.put("emails[]", arr.toString());

                DataService.inviteContacts(getActivity(), handler, params);
            }
        });

        String selection;

        // Initializes the loader and starts the query

        if (mListener != null) {
            String value = (String) mListener.onFragmentInteraction(uri);
            Bundle bundle = new Bundle();
            try {
                // A null reply counts as no registered contacts.
                JSONArray arr = value == null ? new JSONArray() : (JSONArray) new JSONTokener(value).nextValue();
                String emails = "''";
                if (registeredContacts == null) {
                    registeredContacts = new ArrayList<String>();
                }
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject item = arr.optJSONObject(i);
                    registeredContacts.add(item.optString("email"));
                    // sqlEscapeString wraps the address in single quotes and doubles any quote
                    // inside it, so each address stays one SQL literal.
                    emails += ", " + DatabaseUtils.sqlEscapeString(item.optString("email"));
                }

                if (emails.trim().substring(0, 1).contains(","))
                    emails = emails.substring(1);
                // A row shows its check mark only when its email is selected. When the contact has
                // no thumbnail URI, the row shows the watermark icon instead.
                mCursorAdapter = new SimpleCursorAdapter(getActivity(), R.layout.pre_friendship_list_item, null,
                        FROM_COLUMNS, TO_IDS, 0) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View view = super.getView(position, convertView, parent);

                        String item = ((Cursor) getItem(position)).getString(3);
                        if (selectedContacts.contains(item))
                            view.findViewById(R.id.chkSelectContact).setVisibility(View.VISIBLE);
                        else
                            view.findViewById(R.id.chkSelectContact).setVisibility(View.INVISIBLE);

                        String photo = ((Cursor) getItem(position)).getString(4);
                        if (photo != null) {
                            Uri uri = Uri.parse(photo);
                            ((URLImageView) view.findViewById(R.id.imgUserAvatar)).setImageURI(uri);
                        } else {
                            Bitmap icon = BitmapFactory.decodeResource(getResources(),
                                    R.drawable.user_icon_watermark);
                            ((URLImageView) view.findViewById(R.id.imgUserAvatar)).setImageBitmap(icon);
                        }
                        return view;
                    }
                };
                mContactsList.setAdapter(mCursorAdapter);
                mContactsList.setOnItemClickListener(this);

                // Adds the exclusion of every registered address on top of the non-blank rule.
                selection = SELECTION + " AND " + ContactsContract.CommonDataKinds.Email.DATA
                        + " NOT IN (" + emails + ")";

                // onCreateLoader reads this key. If parsing failed, the bundle stays empty and the
                // plain SELECTION is used.
                bundle.putString("SELECTION", selection);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // initLoader reuses an existing loader with id 0 and then ignores this bundle, so a
            // changed selection does not requery.
            getLoaderManager().initLoader(0, bundle, this);
            mCursorAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onWSStart(String title, String message) {
        ((BaseActivity) getActivity()).showProgress(true, message);
    }

    @Override
    public void onWSStart(String title, int message) {
        // A resource id of 0 or below means no message text.
        String msg = "";
        if (message > 0)
            msg = getString(message);
        ((BaseActivity) getActivity()).showProgress(true, msg);
    }

    @Override
    public void onWSResponse(String action, String status, JSONObject result, Bundle reply) {

        if (action.equals("inviteContacts")) {

            ((BaseActivity) getActivity()).showProgress(false);

            // On success, the dialog's button finishes the hosting activity.
            AlertDialog.Builder alertDB = new AlertDialog.Builder(getActivity())
            .setIcon(R.drawable.abc_ic_cab_done_holo_light)
            .setTitle(getString(R.string.invites_send))
            .setMessage(getString(R.string.invites_send_text))
            .setPositiveButton(getString(R.string.login), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    getActivity().finish();
                }

            });
            alertDB.show();

        }

    }

    @Override
    public void onWSError(final String action, final String status, String errorMessage, final Bundle reply) {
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
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Starts the query
        String filter = args.getString("SELECTION");
        // From HONEYCOMB on, results sort by display_name.
        return new CursorLoader(getActivity(), ContactsContract.CommonDataKinds.Email.CONTENT_URI, PROJECTION,
                filter != null && filter.length() > 0 ? filter : SELECTION, null,
                Build.VERSION.SDK_INT
                        >= Build.VERSION_CODES.HONEYCOMB ? "display_name" : ""
                        + ContactsContract.CommonDataKinds.Email.DISPLAY_NAME_PRIMARY + " ASC, " + ContactsContract.CommonDataKinds.Email.ADDRESS + " ASC");

    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Put the result Cursor in the adapter for the ListView
        mCursorAdapter.swapCursor(data);
        data.moveToFirst();
        notRegistered = new ArrayList<String>();
        while (!data.isAfterLast()) {
            notRegistered.add(data.getString(2));
            data.moveToNext();
        }
        mCursorAdapter.notifyDataSetChanged();

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Delete the reference to the cursor
        mCursorAdapter.swapCursor(null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        SimpleCursorAdapter adapter = (SimpleCursorAdapter) parent.getAdapter();
        Cursor cursor = adapter.getCursor();
        cursor.moveToPosition(position);
        String item = cursor.getString(3);

        // Tapping a row toggles its email in the selection. Select-all is checked only when every
        // listed row is selected.
        if (selectedContacts.contains(item))
            selectedContacts.remove(item);
        else
            selectedContacts.add(item);
        btnContinue.setEnabled(selectedContacts.size() > 0);
        chkSelectAllNone.setChecked(selectedContacts.size() == mContactsList.getCount());
        adapter.notifyDataSetChanged();
    }

}
