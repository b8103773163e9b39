/*
 * Shows a paged, pull-to-refresh list of jokes for a competition chosen in a spinner, and lets the
 * user like, share, comment on and open each joke. Loading starts with a competitions request; its
 * reply fills the spinner, and selecting an item requests page 0 of that competition's jokes.
 * Every web-service reply comes back through the handler to BaseActivity.messageHandler and then
 * to the IWSCallbacks methods here, which dispatch on the action name. Page 0 rebuilds the list
 * with a trailing placeholder drawn as a "more" button, and later pages are inserted before it.
 * The fields currentPage, currentCompetition, lastPage, selectedJoke and textLikesLiked carry
 * state between a click or request and the reply or activity result that follows it.
 */
package com.seltania.activity.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.seltania.MyApp;
import com.seltania.R;
import com.seltania.activity.EventDetailActivity;
import com.seltania.activity.MyLoginActivity;
import com.seltania.activity.SelectFriendsActivity;
import com.seltania.service.DataService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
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

/**
 * Implements IWSCallbacks so that DataService replies can be routed back here. The host activity
 * is cast to BaseActivity for progress and error dialogs, and it must also implement
 * OnFragmentInteractionListener.
 */
public class HumorListFragment extends BaseFragment implements IWSCallbacks {
    /**
     * Set in onAttach and cleared in onDetach. handleFetchCompetitions uses it to ask the host for
     * the preselected competition slug.
     */
    private OnFragmentInteractionListener mListener;
    /**
     * Zero means the next jokes reply rebuilds the list; any other value means it is appended. A
     * "more" click increments it, and refresh, a new competition selection or a successful login
     * set it back to 0.
     */
    private int currentPage = 0;
    /**
     * The slug passed to every fetchJokes call. It starts as the host's answer in
     * handleFetchCompetitions and is replaced whenever the spinner selection changes.
     */
    private String currentCompetition;
    private Spinner competitionList;
    private ListView listView;
    /**
     * The adapter's backing list, holding the jokes in order. When page 0 had items, it also ends
     * with an empty JSONObject drawn as the "more" row. The adapter holds this same list, so
     * in-place inserts show after notifyDataSetChanged.
     */
    private List<JSONObject> jsonObjectList;
    private ImageButton likeButton;
    /**
     * The likes-count view of the most recently pressed like button. The likeJoke reply writes the
     * server's count into it.
     */
    private TextView textLikesLiked;
    private SwipeRefreshLayout swipeView;
    /**
     * Slug of the joke whose send button was pressed. It is read when SelectFriendsActivity
     * returns and cleared once the share request is made.
     */
    private String selectedJoke;
    /** The items of the last jokes reply. An empty page disables "more". */
    private JSONArray lastPage;
    /**
     * Request code for MyLoginActivity, kept distinct from SEND_JOKE (513) so onActivityResult can
     * tell the two flows apart.
     */
    private final static int DO_LOGIN = 999;

    /**
     * DataService posts its messages here. BaseActivity.messageHandler turns each one into a call
     * to onWSStart, onWSResponse or onWSError on this fragment. A Handler built with no arguments
     * is bound to the looper of the thread that constructs the fragment.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            BaseActivity.messageHandler(msg, HumorListFragment.this);
        }
    };

    /**
     * Creates the fragment with no arguments; all of its state comes from web-service replies.
     */
    public static HumorListFragment newInstance() {
        return new HumorListFragment();
    }

    public HumorListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers tracking for this screen, using the fragment's toString() as its label.
        MyApp.initTracker(getActivity(), toString());
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_humor_list, container, false);

        this.competitionList = (Spinner)view.findViewById(R.id.spinnerCompetition);
        this.listView = (ListView)view.findViewById(R.id.listView);
        swipeView = (SwipeRefreshLayout) view.findViewById(R.id.swipeMatches);
        // setColorScheme takes color resource ids, which the refresh spinner cycles through in the
        // given order.
        swipeView.setColorScheme(R.color.orange,
                R.color.light_blue,
                R.color.white,
                R.color.grey);
        // Pull-to-refresh resets the page to 0, so the reply rebuilds the list instead of
        // appending. The indicator is switched off at the end of handleFetchJokes.
        this.swipeView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeView.setRefreshing(true);

                currentPage = 0;
                DataService.fetchJokes(getActivity(), handler, currentCompetition, currentPage);
            }
        });

        // Only the competitions are requested here; jokes are requested once the spinner reports a
        // selection, after handleFetchCompetitions has filled it.
        DataService.fetchCompetitions(getActivity(), handler);
        return view;
    }

    /**
     * Request code for SelectFriendsActivity, started by a joke's send button.
     */
    public static final int SEND_JOKE = 513;

    /**
     * Handles the two flows this fragment starts for a result: picking friends to share a joke
     * with, and logging in from an anonymous account.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("SendJoke", "ActivityResult");
        JSONArray usersIds;
        if(requestCode == SEND_JOKE) {
            if(resultCode == Activity.RESULT_OK) {
                try {
                    // The "selectedFriends" extra is a JSON array string of friend objects, and
                    // only their "id" values are kept. For example, [{"id":4},{"id":9}] becomes
                    // [4,9], which is sent as the string "[4,9]".
                    JSONArray selectedFriends = new JSONArray(data.getExtras().getString("selectedFriends"));
                    usersIds = new JSONArray();
                    for(int i = 0;i<selectedFriends.length();i++) {
                        usersIds.put(((JSONObject)selectedFriends.get(i)).getInt("id"));
                    }

                    Log.d("Selected Joke", "" + this.selectedJoke);
                    Log.d("Friend count", "" + usersIds.length());

                    // A share is sent only when a joke was picked and at least one friend was
                    // chosen. Clearing selectedJoke means a later result without a new send click
                    // shares nothing.
                    if ((this.selectedJoke != null) && (usersIds.length() > 0)) {
                        DataService.shareJoke(this.getActivity(), this.handler, this.selectedJoke, usersIds.toString());
                        this.selectedJoke = null;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // A cancelled or failed pick is only logged, and selectedJoke keeps its value
                // until the next send click overwrites it.
                Log.e("SendJoke", "ResultCode: " + resultCode);
            }
        } else if (requestCode == DO_LOGIN && resultCode == Activity.RESULT_OK) {
            // Logged in: the first page is fetched again, so the likes are the user's own.
            currentPage = 0;
            DataService.fetchJokes(getActivity(), handler, currentCompetition, currentPage);
        } else {
            Log.d("SendJoke", "RequestCode: " + requestCode);
        }
    }

    /**
     * Fails fast with a descriptive ClassCastException when the host activity lacks the listener
     * interface, which handleFetchCompetitions depends on.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference to the activity once the fragment leaves it.
        mListener = null;
    }

    /**
     * Besides showing the progress message, this hides the "no jokes" alert so it shows again only
     * if the next page-0 reply is empty.
     */
    @Override
    public void onWSStart(String title, String message) {
        ((BaseActivity) getActivity()).showProgress(true, message);
        getView().findViewById(R.id.alertHumorNoJokes).setVisibility(View.GONE);
    }

    @Override
    public void onWSStart(String title, int message) {
        ((BaseActivity) getActivity()).showProgress(true, getString(message));
        getView().findViewById(R.id.alertHumorNoJokes).setVisibility(View.GONE);
    }

    /**
     * Dispatches on the action name. The progress indicator is hidden after every action,
     * including names not handled here.
     */
    @Override
    public void onWSResponse(String action, String status, JSONObject reply, Bundle extra) {
        if (action.equals("getCompetitions")) {
            handleFetchCompetitions(reply);
        } else if (action.equals("getJokes")) {
            this.handleFetchJokes(reply);
        } else if (action.equals("likeJoke")) {
            // optBoolean defaults to true, so a reply without an "error" key counts as a failure
            // and leaves the count text unchanged. The icon color was already flipped in the click
            // handler.
            if (!reply.optBoolean("error", true)) {
                this.textLikesLiked.setText("" + reply.optInt("likes"));
            }
        } else if (action.equals("shareJoke")) {
            Toast.makeText(this.getActivity(), R.string.joke_sent, Toast.LENGTH_LONG).show();
        }

        ((BaseActivity) getActivity()).showProgress(false);
    }

    /**
     * Page 0 replaces the whole list and adapter; any later page is inserted into the existing
     * list.
     */
    private void handleFetchJokes(JSONObject reply) {
        // The reply is kept as lastPage so the "more" row can tell whether the latest page was
        // empty.
        final JSONArray items = reply.optJSONArray("items");
        this.lastPage = items;

        if(this.currentPage == 0) {
            this.jsonObjectList = new ArrayList<JSONObject>();

            for(int i = 0;i<items.length();i++) {
                this.jsonObjectList.add(i, items.optJSONObject(i));
            }

            // The placeholder is added only when the page has items. For example, 3 jokes give a
            // list of size 4, with jokes at positions 0 to 2 and the "more" row at position 3. An
            // empty page 0 shows the "no jokes" alert instead.
            if (items.length() > 0) {
                // Placeholder entry rendered as the "more" button row
                JSONObject buttonMore = new JSONObject();

                this.jsonObjectList.add(buttonMore);
            } else {
                getView().findViewById(R.id.alertHumorNoJokes).setVisibility(View.VISIBLE);
            }

            // A new adapter is built for each page 0, and every getView call inflates a fresh row
            // rather than reusing convertView.
            ArrayAdapter arrayAdapter = new ArrayAdapter<JSONObject>(this.getActivity(), R.layout.item_big_image, this.jsonObjectList) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View view;
                    JSONObject resp;

                    // Every position except the last is a joke row. With size 4, positions 0 to 2
                    // are jokes and position 3 is the "more" button.
                    if(position < jsonObjectList.size() - 1) {
                        view = inflater.inflate(R.layout.item_big_image, null);
                        resp = this.getItem(position);

                        ((URLImageView)view.findViewById(R.id.friendThumbnail)).setUrl("http://www.app-host.example" + resp.optString("userUrl"));
                        ((URLImageView)view.findViewById(R.id.teamThumbnail)).setUrl("http://www.app-host.example" + resp.optString("teamLogo"));
                        // The download and share buttons of the shared item layout are hidden in
                        // this list.
                        view.findViewById(R.id.btnDownload).setVisibility(View.GONE);
                        view.findViewById(R.id.jokeBtnShare).setVisibility(View.GONE);
                        ((ImageButton)view.findViewById(R.id.buttonSend)).setColorFilter(getResources().getColor(R.color.orange_icon_button), PorterDuff.Mode.MULTIPLY);
                        ((ImageView)view.findViewById(R.id.likesIcon)).setColorFilter(getResources().getColor(R.color.orange_icon_button), PorterDuff.Mode.MULTIPLY);
                        ((ImageView)view.findViewById(R.id.commentsIcon)).setColorFilter(getResources().getColor(R.color.orange_icon_button), PorterDuff.Mode.MULTIPLY);
                        ((TextView)view.findViewById(R.id.txtUsuario)).setText(getString(R.string.created_by_user).replace("[usuario]", resp.optString("userName")));
                        ((TextView)view.findViewById(R.id.txtTitulo)).setText(resp.optString("titulo"));

                        // Each image URL is the fixed host prefix joined with the item's relative
                        // path. The big image is tagged with the "titulo" text.
                        URLImageView imageView = (URLImageView)view.findViewById(R.id.bigImage);
                        ImageButton like;
                        TextView likesCount;
                        ImageButton send;
                        ImageButton comment;
                        LinearLayout jokeContainer;

                        imageView.setUrl("http://www.app-host.example" + resp.optString("imageUrl"));
                        imageView.setTag(resp.optString("titulo"));

                        like = (ImageButton)view.findViewById(R.id.buttonLike);
                        likesCount = (TextView)view.findViewById(R.id.jokeLikesCount);
                        send = (ImageButton)view.findViewById(R.id.buttonSend);
                        comment = (ImageButton)view.findViewById(R.id.buttonComment);

                        jokeContainer = (LinearLayout)view.findViewById(R.id.jokeImageBtn);

                        comment.setColorFilter(getResources().getColor(R.color.orange_icon_button), PorterDuff.Mode.MULTIPLY);

                        // getInt throws when "comments" is missing or not a number. In that case
                        // the whole comments-count container is hidden instead of showing a
                        // number.
                        try {
                            int comments = resp.getInt("comments");

                            ((TextView) view.findViewById(R.id.jokeCommentsCount)).setText(String.valueOf(comments));
                        } catch (JSONException e) {
                            view.findViewById(R.id.jokeCommentsCountContainer).setVisibility(View.GONE);
                        }

                        // The tag is the same JSONObject held in jsonObjectList, so "liked" values
                        // written through it remain when the row is redrawn.
                        like.setTag(resp);
                        likesCount.setText("" + (resp.optInt("likes")));

                        // The initial color comes from "liked": orange when true, dark grey when
                        // false. If the key is missing, getBoolean throws, the error is logged and
                        // the icon keeps its layout color.
                        try {
                            if (resp.getBoolean("liked") == true) {
                                like.setColorFilter(getResources().getColor(R.color.orange_icon_button), PorterDuff.Mode.MULTIPLY);
                                likesCount.setTextColor(getResources().getColor(R.color.orange_icon_button));

                                ((JSONObject)like.getTag()).put("liked", true);
                            } else {
                                like.setColorFilter(getResources().getColor(R.color.dark_grey), PorterDuff.Mode.MULTIPLY);
                                likesCount.setTextColor(getResources().getColor(R.color.dark_grey));

                                ((JSONObject)like.getTag()).put("liked", false);
                            }
                        } catch (Exception e) {
                            Log.e("ERROR", e.getMessage().toString());
                        }

                        // Both the like and send buttons send accounts whose email ends with
                        // "@anonymous" to login. The like request for any other account is made
                        // here.
                        like.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Accounts whose email ends with "@anonymous" are sent to login
                                // instead of liking. The DO_LOGIN result reloads the first page.
                                if (MyApp.user.optString("email").endsWith("@anonymous")) {
                                    startActivityForResult(new Intent(getActivity(), MyLoginActivity.class), HumorListFragment.DO_LOGIN);
                                } else {
                                    ImageButton thisButton = (ImageButton) v;

                                    // These are remembered so the likeJoke reply, handled in
                                    // onWSResponse, can update this row's count.
                                    likeButton = thisButton;
                                    textLikesLiked = likesCount;

                                    try {
                                        String jokeSlug = ((JSONObject) thisButton.getTag()).getString("jokeSlug");

                                        // The request is sent first and the look is flipped at
                                        // once: "liked" false becomes orange and true, and true
                                        // becomes grey and false. The number itself changes only
                                        // when the reply arrives.
                                        DataService.likeJoke(getActivity(), handler, jokeSlug);

                                        if (((JSONObject) thisButton.getTag()).getBoolean("liked") == false) {
                                            thisButton.setColorFilter(getResources().getColor(R.color.orange_icon_button), PorterDuff.Mode.MULTIPLY);
                                            likesCount.setTextColor(getResources().getColor(R.color.orange_icon_button));
                                            ((JSONObject) thisButton.getTag()).put("liked", true);
                                        } else {
                                            thisButton.setColorFilter(getResources().getColor(R.color.dark_grey), PorterDuff.Mode.MULTIPLY);
                                            likesCount.setTextColor(getResources().getColor(R.color.dark_grey));
                                            ((JSONObject) thisButton.getTag()).put("liked", false);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                        // The send button carries the joke slug as a plain string, which the click
                        // copies into selectedJoke.
                        send.setTag(resp.optString("jokeSlug"));
                        send.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (MyApp.user.optString("email").endsWith("@anonymous")) {
                                    startActivityForResult(new Intent(getActivity(), MyLoginActivity.class), HumorListFragment.DO_LOGIN);
                                } else {
                                    // selectedJoke must be set before SelectFriendsActivity
                                    // starts, because onActivityResult reads it when the friend
                                    // list returns.
                                    HumorListFragment.this.selectedJoke = v.getTag().toString();
                                    Log.d("SendJoke", "onClick: " + HumorListFragment.this.selectedJoke);

                                    Intent intent = new Intent(getActivity(), SelectFriendsActivity.class);

                                    startActivityForResult(intent, SEND_JOKE);
                                }
                            }
                        });

                        // Opens EventDetailActivity with an "item" extra shaped as
                        // {"type":"createJoke","joke":<jokeSlug>}.
                        comment.setTag(resp);
                        comment.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(getActivity(), EventDetailActivity.class);

                                JSONObject item = (JSONObject)v.getTag();

                                JSONObject jItem = new JSONObject();

                                try {
                                    jItem.put("type", "createJoke");
                                    jItem.put("joke", item.optString("jokeSlug"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                intent.putExtra("item", jItem.toString());

                                startActivity(intent);
                            }
                        });

                        jokeContainer.setTag(resp);
                        // Tapping the image area opens the same detail screen, with the same extra
                        // as the comment button.
                        jokeContainer.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Log.d("HOLA", "SOY UN CLICK");

                                Intent intent = new Intent(getActivity(), EventDetailActivity.class);

                                JSONObject item = (JSONObject)v.getTag();

                                JSONObject jItem = new JSONObject();

                                try {
                                    jItem.put("type", "createJoke");
                                    jItem.put("joke", item.optString("jokeSlug"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                intent.putExtra("item", jItem.toString());

                                startActivity(intent);
                            }
                        });
                    } else {
                        // The last position renders the "more" button from a separate layout.
                        view = inflater.inflate(R.layout.item_button, null);

                        Button more = (Button)view.findViewById(R.id.buttonMore);
                        more.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // A page above 0 makes handleFetchJokes take the insert branch
                                // when the reply comes back.
                                currentPage += 1;
                                DataService.fetchJokes(getActivity(), handler, currentCompetition, currentPage);
                            }
                        });

                        // The button is disabled when the latest page was empty. For example, if
                        // page 2 returns no items, nothing is inserted, notifyDataSetChanged
                        // redraws the row, and lastPage.length() == 0 disables it.
                        if(lastPage.length() == 0) {
                            more.setEnabled(false);
                        }
                    }

                    return view;
                }
            };
            this.listView.setAdapter(arrayAdapter);
        } else {
            // Insert the new page before the trailing "more" button entry
            int offset = this.jsonObjectList.size() - 1;

            for(int i = 0;i<items.length();i++) {
                this.jsonObjectList.add(offset + i, items.optJSONObject(i));
            }

            ((ArrayAdapter)this.listView.getAdapter()).notifyDataSetChanged();
        }

        // Ends the pull-to-refresh animation for both the rebuild and the insert path.
        swipeView.setRefreshing(false);
    }

    /**
     * Fills the spinner with competition names and logos, and picks the initial selection.
     */
    private void handleFetchCompetitions(JSONObject reply) {
        final JSONArray items;
        List<HashMap<String, String>> comp = new ArrayList<HashMap<String, String>>();
        items = reply.optJSONArray("items");
        int selectedComp = 0;
        // The host is queried through the listener with the URI "getData:competitionSlug", and its
        // answer is cast to String as the preselected slug.
        Uri uri = Uri.fromParts("getData", "competitionSlug", null);
        this.currentCompetition = (String)this.mListener.onFragmentInteraction(uri);

        for(int i = 0;i<items.length();i++) {
            HashMap<String, String> item = new HashMap<String, String>();
            JSONObject competition = items.optJSONObject(i);

            // The map keys are resource ids converted to strings. text1 holds the name and icon
            // holds the full logo URL.
            item.put(Integer.toString(android.R.id.text1), competition.optString("name"));
            item.put(Integer.toString(R.id.icon), "http://www.app-host.example" + competition.optString("logo"));

            comp.add(i, item);

            // The selection ends up on the last index whose slug matches the host's slug or whose
            // "current" flag is true, and defaults to 0. For example, with items [a, b(current),
            // c] and host slug "c", b sets 1 and then c sets 2.
            if(competition.optString("slug").equals(currentCompetition) || competition.optBoolean("current") == true) {
                selectedComp = i;
            }
        }

        String[] from = {Integer.toString(android.R.id.text1)};
        int[] to = {android.R.id.text1};

        // The from/to arrays bind only the name. Overriding both getView and getDropDownView with
        // getCustomView makes the closed spinner and its drop-down show the logo as well.
        SimpleAdapter adapter = new SimpleAdapter(getActivity(), comp, R.layout.spinner_with_logo_item, from, to) {
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                return this.getCustomView(position, convertView, parent);
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                return this.getCustomView(position, convertView, parent);
            }

            public View getCustomView(int position, View convertView, ViewGroup parent) {
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // A new view is inflated on every call, and convertView is not used.
                View v = inflater.inflate(R.layout.spinner_with_logo_item, null);
                URLImageView imageView = (URLImageView)v.findViewById(R.id.icon);

                imageView.setUrl(comp.get(position).get(Integer.toString(R.id.icon)));

                TextView t = (TextView) v.findViewById(android.R.id.text1);

                t.setText(comp.get(position).get(Integer.toString(android.R.id.text1)));

                return v;
            }
        };

        this.competitionList.setAdapter(adapter);
        // Selecting a competition resets the page to 0, so the jokes reply rebuilds the list.
        this.competitionList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                JSONObject competition = items.optJSONObject(position);

                // optJSONObject returns null for a position without an object, and the instanceof
                // check skips the fetch in that case.
                if (competition instanceof JSONObject) {
                    currentPage = 0;
                    currentCompetition = competition.optString("slug");
                    DataService.fetchJokes(getActivity(), handler, competition.optString("slug"), currentPage);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Setting the selection makes the spinner report it through the listener above, which
        // starts the first jokes request.
        this.competitionList.setSelection(selectedComp);
    }

    /**
     * Errors are shown through the host's dialog, and the positive button's click listener does
     * nothing.
     */
    @Override
    public void onWSError(String action, String status, String errorMessage, Bundle reply) {
        ((BaseActivity) getActivity()).onWSError(action, status, errorMessage, reply, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        }, null);
    }

    /**
     * Asks for confirmation first, then writes the image as a JPEG at quality 90 into a
     * "Seltania" folder on external storage. The file name comes from the image view.
     */
    public static void saveImage(final Context context, final URLImageView imageView) {
        // The bitmap is read when saveImage is called, not when the user confirms.
        final Bitmap img = imageView.getImageBitmap();

        new AlertDialog.Builder(context).setIcon(android.R.drawable.ic_dialog_info).setTitle(R.string.humor).setMessage(R.string.save_image).setPositiveButton(R.string.yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // mkdirs creates any missing parent folders and leaves an existing folder
                        // as it is.
                        File wallpaperDirectory = new File(Environment.getExternalStorageDirectory().getPath() + "/Seltania/");
                        wallpaperDirectory.mkdirs();
                        String fileName = imageView.getFileName();
                        File outputFile = new File(wallpaperDirectory, fileName);

                        try {
                            FileOutputStream fos = new FileOutputStream(outputFile);

                            // The inner finally closes the stream whether or not compressing or
                            // flushing succeeds.
                            try {
                                img.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                                fos.flush();
                            } finally {
                                fos.close();
                            }

                            // Let the media scanner pick up the saved image
                            Uri uri = Uri.fromFile(outputFile);
                            // Broadcasting the file URI asks the media scanner to index the new
                            // image so galleries can list it.
                            Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);

                            context.sendBroadcast(scanFileIntent);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            return;
                        }

                        // Reached only when the image was written.
                        Toast.makeText(context, context.getString(R.string.image_saved), Toast.LENGTH_LONG).show();
                    }}).setNegativeButton(R.string.no, null).show();
    }
}
