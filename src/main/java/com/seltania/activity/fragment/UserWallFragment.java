/*
 * Shows a user's wall as a list of rows built from JSON items and lets the user post a comment on
 * it. Fetches go through DataService with the fragment's handler; replies come back via
 * BaseActivity.messageHandler into the IWSCallbacks methods here. On a "getUserWall" reply,
 * onWSResponse fills jsonObjectList and gives the ListView an adapter that builds each row with
 * getItemLayout. A "commentUserWall" reply puts the new comment at the top of that same list. Each
 * row keeps its JSON item as the view tag, so a tap can pass the item on to EventDetailActivity.
 */
package com.seltania.activity.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.seltania.MyApp;
import com.seltania.R;
import com.seltania.activity.EventDetailActivity;
import com.seltania.service.DataService;
import com.seltania.widget.ProfilePicture;

import java.util.ArrayList;
import java.util.List;

import org.eu.ledo.android.BaseActivity;
import org.eu.ledo.android.BaseFragment;
import org.eu.ledo.android.interfaces.IWSCallbacks;
import org.eu.ledo.android.widget.URLImageView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Needs the hosting activity to be a BaseActivity, since the progress and error calls cast
 * getActivity() to it.
 */
public class UserWallFragment extends BaseFragment implements IWSCallbacks {
    /**
     * Request code for EventDetailActivity. The activity starts it, so the result goes to the
     * activity, not to this fragment.
     */
    public static final int AFR_RETURN = 256;
    TextView txtWallComment;
    ListView listWall;
    SwipeRefreshLayout swipeView;
    Button btnWallComment;
    CheckedTextView chkNotifyFriends;
    private static final String MATCH_EVENT_START = "1H";
    private static final String MATCH_EVENT_END = "FT";
    private static final String MATCH_EVENT_FIRST_HALF_END = "HT";
    private static final String MATCH_EVENT_GOAL = "Goal";
    private static final String MATCH_EVENT_PENALTY_GOAL = "Penalty goal";
    private static final String MATCH_EVENT_PENALTY_SHOOTOUT_GOAL = "Penalty shootout goal";
    public static final String TYPE_MATCH_EVENT = "matchEvent";
    public static final String TYPE_COMMENT = "thread";
    public static final String TYPE_FRIEND_REQUEST = "friendRequest";
    public static final String TYPE_NEW_FRIEND = "friends";
    public static final String TYPE_CREATE_JOKE = "createJoke";
    public static final String TYPE_SHARE_JOKE = "shareJoke";
    public static final String TYPE_LIKE = "like";
    public static final String TYPE_DISLIKE = "dislike";
    /**
     * Backs the current adapter. ArrayAdapter keeps a reference to the list it is given, so later
     * inserts show up after notifyDataSetChanged.
     */
    private List<JSONObject> jsonObjectList = new ArrayList<JSONObject>();
    private static final String ARG_USER_SLUG = "argUserSlug";
    /**
     * Wall owner sent with every fetch and comment.
     */
    private String userSlug = null;

    public UserWallFragment() {
        // Required empty public constructor
    }

    /**
     * With a null slug no arguments are set, and onCreate then falls back to the logged-in user's
     * slug.
     */
    public static UserWallFragment newInstance(String userSlug) {
        UserWallFragment fragment = new UserWallFragment();
        if (userSlug != null) {
            Bundle args = new Bundle();
            args.putString(ARG_USER_SLUG, userSlug);
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApp.initTracker(getActivity(), this.toString());
        if (getArguments() != null) {
            // Arguments exist only when newInstance got a slug, so this branch shows someone
            // else's wall.
            userSlug = getArguments().getString(ARG_USER_SLUG);
        } else {
            // optString gives an empty string rather than null when the key is missing.
            userSlug = MyApp.user.optString("slug");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater , ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        LinearLayout v = (LinearLayout) inflater.inflate(R.layout.fragment_user_wall, container, false);
        txtWallComment = (TextView) v.findViewById(R.id.txtWallComment);
        listWall = (ListView) v.findViewById(R.id.listWall);
        swipeView = (SwipeRefreshLayout) v.findViewById(R.id.swipeUserWall);
        btnWallComment = (Button) v.findViewById(R.id.btnWallComment);
        chkNotifyFriends = (CheckedTextView) v.findViewById(R.id.chkNotifyFriends);

        // Sets the colours of the pull-to-refresh spinner.
        swipeView.setColorScheme(R.color.orange, R.color.light_blue, R.color.white, R.color.grey);
        swipeView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner stays on until onWSResponse turns it off at the end of any reply.
                swipeView.setRefreshing(true);
                if (userSlug != null) {
                    DataService.fetchUserWall(getActivity(), handler, userSlug);
                } else {
                    DataService.fetchThreads(getActivity(), handler, null);
                }
            }
        });
        chkNotifyFriends.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // CheckedTextView does not toggle itself on click, so the checked state is flipped
                // by hand here.
                if (chkNotifyFriends.isChecked()) {
                    chkNotifyFriends.setChecked(false);
                } else {
                    chkNotifyFriends.setChecked(true);
                }
            }
        });
        listWall.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                // The tag is the JSON item that getItemLayout set on the row. It is sent as a
                // string in the "item" extra.
                JSONObject item = (JSONObject) view.getTag();
                Context context = getActivity();
                Intent i = new Intent(context , EventDetailActivity.class);
                Log.d("JSON", item.toString());
                i.putExtra("item" , item.toString());
                getActivity().startActivityForResult(i, AFR_RETURN);
            }
        });
        btnWallComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = txtWallComment.getText().toString().trim();
                Boolean notifyFriends = chkNotifyFriends.isChecked();
                // Only non-blank text is posted; for example, "  " trims to length 0 and sends
                // nothing. The field is cleared either way.
                if (text.length() > 0) {
                    DataService.commentWall(getActivity(), handler, userSlug, text, notifyFriends);
                }
                txtWallComment.setText("");
            }
        });
        return v;
    }

    /**
     * Refetches every time the page becomes visible, so switching back to this page reloads the
     * wall.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Each time this fragment becomes visible to the user we fetch the data
        if (isVisibleToUser) {
            if (userSlug != null) {
                DataService.fetchUserWall(getActivity(), handler, userSlug);
            } else {
                DataService.fetchUserWall(getActivity(), handler);
            }
        }
    }

    /**
     * Hands each service message to BaseActivity.messageHandler with this fragment as the
     * callbacks target, which leads to the onWS* methods below.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            BaseActivity.messageHandler(msg, UserWallFragment.this);
        }
    };

    /**
     * Picks a layout by the item's "type" and fills it. It returns null for friend requests and
     * for unknown types, and sets the item as the tag on every view it does return.
     */
    public View getItemLayout(JSONObject item){

        View itemView = null;
        String itemType = item.optString("type");
        String itemName = item.optString("name");

        LayoutInflater vi = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Match events all use one layout. The event "name" (1H, FT, HT or a goal kind) decides
        // which parts are shown and what text they hold.
        if (itemType.equals(TYPE_MATCH_EVENT)) {
            JSONObject matchInfo = item.optJSONObject("matchInfo");
            JSONObject localTeam = matchInfo.optJSONObject("localTeam");
            JSONObject visitorTeam = matchInfo.optJSONObject("visitorTeam");
            itemView = vi.inflate(R.layout.item_wall_match_started, null);

            // Goal rows show only the scoring side, so the top block and the visitor's name and
            // logo are hidden. Other events show both teams.
            if (itemName.equals(MATCH_EVENT_GOAL) || itemName.equals(MATCH_EVENT_PENALTY_GOAL) || itemName.equals(MATCH_EVENT_PENALTY_SHOOTOUT_GOAL)) {
                itemView.findViewById(R.id.topLayout).setVisibility(View.GONE);
                itemView.findViewById(R.id.visitorName).setVisibility(View.GONE);
                itemView.findViewById(R.id.visitorTeam).setVisibility(View.GONE);
            } else {
                ((TextView)itemView.findViewById(R.id.localName)).setText(localTeam.optString("name"));
                ((TextView)itemView.findViewById(R.id.visitorName)).setText(visitorTeam.optString("name"));
                ((URLImageView)itemView.findViewById(R.id.localTeam)).setUrl("http://www.app.example" + localTeam.optJSONObject("logo").optString("url"));
                ((URLImageView)itemView.findViewById(R.id.visitorTeam)).setUrl("http://www.app.example" + visitorTeam.optJSONObject("logo").optString("url"));
            }

            // HT falls through all the branches below and keeps only the team names and logos
            // filled in above.
            if (itemName.equals(MATCH_EVENT_START)) {
                String texto = getString(R.string.match_start);
                ((TextView) itemView.findViewById(R.id.texto)).setText(texto);
                ((TextView) itemView.findViewById(R.id.txtGoles)).setText("VS");
                ((TextView) itemView.findViewById(R.id.txtPenales)).setText("");
            } else if (itemName.equals(MATCH_EVENT_END)) {
                String texto = getString(R.string.match_end);
                // For example, scores 2 and 1 with penalties 4 and 3 give "2 - 1" and "(4 - 3)".
                String goles = localTeam.optString("score") + " - " + visitorTeam.optString("score");
                String penales = "(" + localTeam.optString("penalty") + " - " + visitorTeam.optString("penalty") + ")";

                ((TextView) itemView.findViewById(R.id.texto)).setText(texto);
                ((TextView) itemView.findViewById(R.id.txtGoles)).setText(goles);
                // When both penalty values read as the text null, the penalty line is left blank
                // instead of showing "(null - null)".
                if (penales.equals("(null - null)")) {
                    ((TextView) itemView.findViewById(R.id.txtPenales)).setText("");
                } else{
                    ((TextView) itemView.findViewById(R.id.txtPenales)).setText(penales);
                }
            }  else if (itemName.equals(MATCH_EVENT_GOAL) || itemName.equals(MATCH_EVENT_PENALTY_GOAL) || itemName.equals(MATCH_EVENT_PENALTY_SHOOTOUT_GOAL)) {
                String texto;
                // A plain goal and both penalty kinds differ only in their template. "[equipo]" is
                // replaced by the item's myTeam.
                if (itemName.equals(MATCH_EVENT_GOAL)) {
                    texto = getString(R.string.match_goal).replace("[equipo]", item.optString("myTeam"));
                } else {
                    texto = getString(R.string.match_goal_penalty).replace("[equipo]", item.optString("myTeam"));
                }
                // Minute then scorer, for example minute 43 and player P give "43' P".
                String player = item.optString("minute") + "' " + item.optString("player");

                ((TextView) itemView.findViewById(R.id.texto)).setText("");
                TextView tvGoles = (TextView) itemView.findViewById(R.id.txtGoles);
                tvGoles.setText(texto);
                // Goal text goes into the score and penalty fields, which are then left-aligned
                // because they now hold sentences.
                tvGoles.setGravity(Gravity.LEFT);
                TextView tvPlayer = (TextView) itemView.findViewById(R.id.txtPenales);
                tvPlayer.setText(player);
                tvPlayer.setGravity(Gravity.LEFT);
                // The scoring team always goes into the local slot. When myTeam matches the
                // visitor's name, the visitor's logo and name are shown there instead.
                if (item.optString("myTeam").equals(visitorTeam.optString("name"))) {
                    ((URLImageView) itemView.findViewById(R.id.localTeam)).setUrl("http://www.app.example" + visitorTeam.optJSONObject("logo").optString("url"));
                    ((TextView) itemView.findViewById(R.id.localName)).setText(visitorTeam.optString("name"));
                } else {
                    ((TextView) itemView.findViewById(R.id.localName)).setText(localTeam.optString("name"));
                    ((URLImageView) itemView.findViewById(R.id.localTeam)).setUrl("http://www.app.example" + localTeam.optJSONObject("logo").optString("url"));
                }
            }
        } else if (itemType.equals(TYPE_COMMENT)) {

            // A wall comment shows its author line, the message and the reply count from
            // "replies".
            itemView = vi.inflate(R.layout.item_muro_comment, null);
            String userSays = getString(R.string.user_says).replace("[usuario]", item.optString("originalUserName"));
            String message = item.optString("message");

            ((TextView)itemView.findViewById(R.id.txtTitulo)).setText(userSays);
            ((TextView)itemView.findViewById(R.id.txtComentario)).setText(message);
            ((TextView)itemView.findViewById(R.id.countComments)).setText(getString(R.string.number_answers).replace("[nro]", item.optString("replies")));

            // Puts together a user object from the item's original-user fields for the profile
            // picture widget. A JSONException only gets logged, and the row still shows without a
            // picture.
            JSONObject user = new JSONObject();
            try {
                user.put("id", item.optString("originalUserTeamId"));
                user.put("avatar", "/user-pics/" + item.optString("originalUserId") + ".png");
                user.put("slug", item.optString("originalUserSlug"));
                JSONObject defaultTeam = new JSONObject();
                defaultTeam.put("logo", "/bundles/appweb/img/team-logos/128px/" + item.optString("originalUserTeamId") + ".png");
                user.put("defaultTeam", defaultTeam);
                ProfilePicture profilePicture = (ProfilePicture) itemView.findViewById(R.id.profilePicture);
                profilePicture.setUser(user);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else if (itemType.equals(TYPE_FRIEND_REQUEST)) {
            // Friend requests get no view on the wall
        } else if (itemType.equals(TYPE_NEW_FRIEND)) {
            // Friendship rows name both users and show the first user's picture and team logo.
            itemView = vi.inflate(R.layout.item_muro_friendaccepted, null);
            String userSays = getString(R.string.user_is_now_friend).replace("[usuario1]", item.optString("originalUserName")).replace("[usuario2]", item.optString("otherUserName"));
            ((TextView)itemView.findViewById(R.id.txtTitulo)).setText(userSays);
            ((URLImageView)itemView.findViewById(R.id.friendThumbnail)).setUrl("http://www.app.example/user-pics/" + item.optString("originalUserId") + ".png");
            ((URLImageView)itemView.findViewById(R.id.teamThumbnail)).setUrl("http://www.app.example/bundles/appweb/img/team-logos/128px/" + item.optString("originalUserTeamId") + ".png");
        } else if (itemType.equals(TYPE_CREATE_JOKE) || itemType.equals(TYPE_SHARE_JOKE)) {
            itemView = vi.inflate(R.layout.item_muro_jokethreads, null);
            String userSays;
            // A created joke needs only the author. A shared joke chooses among four texts by
            // comparing the logged-in user, the sharer and the creator.
            if (itemType.equals(TYPE_CREATE_JOKE)) {
                userSays = getString(R.string.user_created_a_joke).replace("[usuario]", item.optString("originalUserName"));
            } else {
                int loggedUser = MyApp.user.optInt("id");
                int sharingUser = item.optInt("originalUserId");
                int creatorUser = item.optInt("creatorId");

                // For example, logged-in 5, sharer 5 and creator 9 give "you shared joke of user",
                // with the creator's name filled in. Logged-in 5, sharer 7 and creator 7 give
                // "user shared own joke".
                if (loggedUser == sharingUser) {
                    if (loggedUser == creatorUser) {
                        userSays = getString(R.string.you_shared_your_joke);
                    } else {
                        userSays = getString(R.string.you_shared_joke_of_user).replace("[usuario2]", item.optString("creatorUserName"));
                    }
                } else {
                    if (sharingUser == creatorUser) {
                        userSays = getString(R.string.user_shared_own_joke).replace("[usuario1]", item.optString("originalUserName"));
                    } else {
                        userSays = getString(R.string.user_shared_joke_from_user).replace("[usuario1]", item.optString("originalUserName")).replace("[usuario2]", item.optString("creatorUserName"));
                    }
                }
            }
            ((TextView)itemView.findViewById(R.id.txtTitulo)).setText(userSays);
            ((TextView)itemView.findViewById(R.id.txtJokeTitle)).setText(item.optString("jokeTitle"));
            ((URLImageView)itemView.findViewById(R.id.friendThumbnail)).setUrl("http://www.app.example/user-pics/" + item.optString("originalUserId") + ".png");
            ((URLImageView)itemView.findViewById(R.id.teamThumbnail)).setUrl("http://www.app.example/bundles/appweb/img/team-logos/128px/" + item.optString("originalUserTeamId") + ".png");
            ((URLImageView)itemView.findViewById(R.id.jokeImage)).setUrl("http://www.app.example" + item.optString("jokeURL"));
        } else if (itemType.equals(TYPE_LIKE) || itemType.equals(TYPE_DISLIKE)) {
            // Likes and dislikes reuse the friendship layout for the title and the two thumbnails.
            itemView = vi.inflate(R.layout.item_muro_friendaccepted, null);
            // Each of the three known entity class names is mapped to a localized noun. Any other
            // objType goes into the text as it is.
            String tipoObjeto = item.optString("objType");
            if (tipoObjeto.equals("Seltania\\BaseBundle\\Entity\\JokeLike")) {
                tipoObjeto = getString(R.string.joke);
            }
            if (tipoObjeto.equals("Seltania\\BaseBundle\\Entity\\CommentLike")) {
                tipoObjeto = getString(R.string.comment);
            }
            if (tipoObjeto.equals("Seltania\\BaseBundle\\Entity\\ThreadLike")) {
                tipoObjeto = getString(R.string.thread);
            }
            // The item type picks the like or dislike template, then the user name and object noun
            // are filled in.
            String userSays = getString((itemType.equals(TYPE_LIKE))?R.string.user_likes_your_object:R.string.userDislikes).replace("[usuario]", item.optString("originalUserName")).replace("[object]", tipoObjeto);
            ((TextView)itemView.findViewById(R.id.txtTitulo)).setText(userSays);
            ((URLImageView)itemView.findViewById(R.id.friendThumbnail)).setUrl("http://www.app.example/user-pics/" + item.optString("originalUserId") + ".png");
            ((URLImageView)itemView.findViewById(R.id.teamThumbnail)).setUrl("http://www.app.example/bundles/appweb/img/team-logos/128px/" + item.optString("originalUserTeamId") + ".png");
        }

        // Rows with no layout are left untagged here. The adapter puts an empty view in their
        // place.
        if (itemView != null) {
            itemView.setTag(item);
        }
        return itemView;
    }

    @Override
    public void onWSStart(String title, String message) {
        // Progress is shown only when there is a non-blank message to show.
        if (!message.trim().isEmpty()) {
            ((BaseActivity) getActivity()).showProgress(true, message);
        }
    }

    @Override
    public void onWSStart(String title, int message) {
        // A positive value is taken as a string resource id. Zero or less shows no progress.
        if (message > 0 ) {
            ((BaseActivity) getActivity()).showProgress(true, getString(message));
        }
    }

    @Override
    public void onWSResponse(String action, String status, JSONObject result, Bundle reply) {
        // A wall fetch rebuilds the list from the reply's "items" array and sets a new adapter,
        // replacing whatever was shown.
        if (action.equals("getUserWall")) {
            jsonObjectList = new ArrayList<JSONObject>();
            JSONArray items = result.optJSONArray("items");
            for(int i=0;i<items.length();i++){
                jsonObjectList.add(i, items.optJSONObject(i));
            }

            // The layout id passed here goes unused, because getView builds every row itself
            // through getItemLayout.
            ArrayAdapter<JSONObject> adapter = new ArrayAdapter<JSONObject>(getActivity(), R.layout.navigation_drawer_item, jsonObjectList) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View itemView = getItemLayout(getItem(position));
                    // Friend requests and unknown types get no layout; they get an empty row of
                    // no height, with no item to open.
                    if (itemView == null) {
                        // A bare View shows nothing, so friend requests and unknown types take up
                        // no room in the list.
                        itemView = new View(getActivity());
                    }
                    return itemView;
                }
            };

            listWall.setAdapter(adapter);
        } else if (action.equals("commentUserWall")) {
            JSONObject comment = null;
            try {
                comment = new JSONObject(result.optString("item"));
                jsonObjectList.add(0, comment);
                // This is the adapter from the last wall fetch, which shares jsonObjectList with
                // this method.
                ArrayAdapter<JSONObject> adapter = (ArrayAdapter<JSONObject>) listWall.getAdapter();
                adapter.notifyDataSetChanged();
                txtWallComment.setText("");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Runs for every reply action, ending both the pull-to-refresh spinner and the progress
        // display.
        swipeView.setRefreshing(false);
        ((BaseActivity) getActivity()).showProgress(false);
    }

    /**
     * Error display is passed to BaseActivity. The listener given here runs the retry.
     */
    @Override
    public void onWSError(final String action, String status, String errorMessage, final Bundle reply) {
        ((BaseActivity) getActivity()).onWSError(action, status, errorMessage, reply,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Takes the action, status and error entries out of reply before it goes
                        // back to DataService.retry with the failed action.
                        reply.remove("org.eu.ledo.android.param.ACTION");
                        reply.remove("org.eu.ledo.android.param.STATUS");
                        reply.remove("org.eu.ledo.android.param.ERROR");
                        DataService.retry(getActivity(), action, reply);
                    }}, null);
    }
}
