/*
 * Shows the detail screen for one item, chosen by the "type" argument: a wall thread, a joke or a
 * match. onCreate starts the matching DataService request. For a match whose data already came in
 * the arguments, it passes that bundle to the handler instead. The handler passes every message to
 * BaseActivity.messageHandler with this fragment as the callbacks object. onWSResponse builds the
 * views: a ListView holding the thread or joke and its comments, or a match header and detail
 * block inserted into the activity's container. Comment, like and share actions call DataService
 * again, and anonymous users are first sent to login, with onActivityResult taking over when login
 * returns.
 */
package com.seltania.activity.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.felipecsl.gifimageview.library.GifImageView;
import com.seltania.MyApp;
import com.seltania.R;
import com.seltania.activity.EventDetailActivity;
import com.seltania.activity.MainActivity;
import com.seltania.activity.MyLoginActivity;
import com.seltania.activity.SelectFriendsActivity;
import com.seltania.database.enums.MatchStatus;
import com.seltania.service.DataService;
import com.seltania.util.GifDataDownloader;
import com.seltania.widget.ProfilePicture;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.eu.ledo.android.BaseActivity;
import org.eu.ledo.android.BaseFragment;
import org.eu.ledo.android.MyApplication;
import org.eu.ledo.android.interfaces.IWSCallbacks;
import org.eu.ledo.android.widget.URLImageView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IWSCallbacks, so DataService replies that reach the handler come back to onWSStart,
 * onWSResponse and onWSError, which update the progress indicator and build or patch the views.
 */
public class EventDetailFragment extends BaseFragment implements IWSCallbacks {

    /**
     * Request code for the friend picker that shares a joke. It must stay different from
     * MainActivity.DO_LOGIN, which is the login request code.
     */
    public static final int EVENT_DETAIL_FRAGMENT = 0x200;
    private BaseFragment.OnFragmentInteractionListener mListener;
    /**
     * Assigned in onCreateView only when the inflated layout is not scroll_layout, and filled by
     * onWSResponse for thread and joke replies.
     */
    private ListView listView;
    List<JSONObject> jsonObjectList = new ArrayList<JSONObject>();
    /**
     * Holds the text and match id that an anonymous user typed into the match comment editor, so
     * onActivityResult can post it after login returns RESULT_OK; stays null until that happens.
     */
    private JSONObject commentData;
    /**
     * Set by getMatchDetailView and stays null for thread and joke screens, which is why onStart
     * and onStop check it before starting or stopping the animation.
     */
    private GifImageView gifBanner;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them; all
     * state arrives through the arguments bundle instead.
     */
    public EventDetailFragment() {
    }

    /**
     * The bundle becomes the fragment arguments, read later under keys such as "type", "layout",
     * "threadId", "jokeSlug", "matchId", "momentumId", "showComments" and "showVideos".
     */
    public static EventDetailFragment newInstance(Bundle data) {
        EventDetailFragment fragment = new EventDetailFragment();
        fragment.setArguments(data);
        return fragment;
    }

    /**
     * Created without a Looper argument, so it is bound to the thread that constructs the
     * fragment; every message is handed to BaseActivity.messageHandler with this fragment as the
     * callbacks object.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            BaseActivity.messageHandler(msg, EventDetailFragment.this);
        }
    };

    /**
     * Static so the list adapter, the match comment pane and the commentMatch reply can all build
     * comment rows the same way. A comment carrying a "user" object shows that user's
     * ProfilePicture; otherwise the user and team thumbnails load from "userUrl" and "teamLogo",
     * each appended to the portal base address.
     */
    public static View getViewFromComment(Context context, JSONObject comment) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Service.LAYOUT_INFLATER_SERVICE);
        View convertView = inflater.inflate(R.layout.item_muro_comment, null);

        // The shared item_muro_comment layout has a comment counter, which is hidden for every
        // single comment row.
        convertView.findViewById(R.id.countComments).setVisibility(View.GONE);

        if (comment.has("user")) {
            ProfilePicture profilePicture = (ProfilePicture) convertView.findViewById(R.id.profilePicture);
            // The null check lets this work with layouts that have no profilePicture view; the
            // comment is then shown without a picture.
            if (profilePicture != null) {
                profilePicture.setUser(comment.optJSONObject("user"));
            }
        } else {
            ((URLImageView) convertView.findViewById(R.id.friendThumbnail)).setUrl("http://www.portal.example" + comment.optString("userUrl"));
            ((URLImageView) convertView.findViewById(R.id.teamThumbnail)).setUrl("http://www.portal.example" + comment.optString("teamLogo"));
        }

        ((TextView) convertView.findViewById(R.id.txtTitulo)).setText(context.getString(R.string.user_says).replace("[usuario]", comment.optString("userName")));
        ((TextView) convertView.findViewById(R.id.txtComentario)).setText(comment.optString("text"));
        return convertView;
    }

    /**
     * Static builder for the scoreboard header. The score comes from "fullTimeScoreA" and
     * "fullTimeScoreB", and the goal lists are read only to count shootout goals. The match status
     * is taken from the "status" object's name when present. Otherwise it is derived from "period"
     * and the match date: for example, no status with period "FT" gives PLAYED, an empty period
     * gives FIXTURE, and any other period gives SUSPENDED for a past date or POSTPONED for a
     * future one.
     */
    public static View getMatchHeaderView(Context context, JSONObject match){
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Service.LAYOUT_INFLATER_SERVICE);
        View convertView = inflater.inflate(R.layout.match_list_header, null);

        JSONObject localTeam = match.optJSONObject("localTeam");
        JSONObject visitorTeam = match.optJSONObject("visitorTeam");

        String period = match.optString("period", "");
        JSONObject oStatus = match.optJSONObject("status");

        MatchStatus matchStatus;

        // Weekday name plus date and time in the device locale; used for the date line of
        // SUSPENDED and FIXTURE matches.
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE dd/MM/yyyy HH:mm", Locale.getDefault());
        Date date = null;
        try {
            // If parsing fails, the stack trace is printed and date stays null.
            date = MyApp.parseGMTDate(match.optString("date"));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Date now = new Date();

        // instanceof is false for null too, so a missing "status" key takes the derivation branch.
        if (oStatus instanceof JSONObject) {
            // the status name identifies the corresponding enum value
            matchStatus = MatchStatus.valueOf(oStatus.optString("name").toUpperCase());
        } else {
            // set default value
            matchStatus = MatchStatus.PLAYING;
            // Period rules: an empty or missing period means the match has not started, and "FT"
            // means it is finished. Any other period value compares the date with now; a date
            // exactly equal to now keeps the PLAYING default.
            if (period.equals("")) {
                matchStatus = MatchStatus.FIXTURE;
            } else if (period.equals("FT")) {
                matchStatus = MatchStatus.PLAYED;
            } else {
                if (date.compareTo(now) < 0) {
                    matchStatus = MatchStatus.SUSPENDED;
                } else if (date.compareTo(now) > 0){
                    matchStatus = MatchStatus.POSTPONED;
                }
            }
        }

        // Compares the simple class name, so the venue row appears only when the context's own
        // class is named EventDetailActivity, not for subclasses with other names.
        if (context.getClass().getSimpleName().equals("EventDetailActivity")) {
            TextView txtMatchVenue = (TextView) convertView.findViewById(R.id.txtMatchVenue);
            txtMatchVenue.setText(match.optString("venue"));
            convertView.findViewById(R.id.containerMatchVenu).setVisibility(View.VISIBLE);
        }

        URLImageView imgLocalTeam = (URLImageView) convertView.findViewById(R.id.imgLocalTeam);
        URLImageView imgVisitorTeam = (URLImageView) convertView.findViewById(R.id.imgVisitorTeam);
        // Logo paths are relative and are appended to the portal base address. Both team objects
        // must be present, since optJSONObject returns null for a missing key.
        imgLocalTeam.setUrl("http://www.portal.example" + localTeam.optString("logo"));
        imgVisitorTeam.setUrl("http://www.portal.example" + visitorTeam.optString("logo"));

        TextView txtLocalTeam = (TextView) convertView.findViewById(R.id.txtLocalTeam);
        TextView txtVisitorTeam = (TextView) convertView.findViewById(R.id.txtVisitorTeam);

        txtLocalTeam.setText(localTeam.optString("name"));
        txtVisitorTeam.setText(visitorTeam.optString("name"));

        JSONArray localTeamGoals = localTeam.optJSONArray("goals");
        JSONArray visitorTeamGoals = visitorTeam.optJSONArray("goals");

        // optInt gives 0 for a missing score, so an unplayed match without these fields reads 0-0.
        int matchLocalTeamScore = match.optInt("fullTimeScoreA");
        int matchVisitorTeamScore = match.optInt("fullTimeScoreB");
        int localTeamPenaltyShootoutGoals = 0; // penalty shootouts made
        int visitorTeamPenaltyShootoutGoals = 0; // penalty shootouts received


        // Only shootout goals (type "PSG") are counted here, because normal, penalty and own goals
        // are already part of the full time score. For example, local goals G, PSG, PSG and
        // visitor goals PSG give a shootout line of (2-1), while the main score still comes from
        // the full time fields.
        if (localTeamGoals != null && localTeamGoals.length() > 0 || visitorTeamGoals != null && visitorTeamGoals.length() > 0) {
            for (int i = 0; localTeamGoals != null && i < localTeamGoals.length(); i++){
                JSONObject goal = localTeamGoals.optJSONObject(i);
                // Types are uppercased first, so "psg" counts the same as "PSG".
                String goalType = goal.optString("type").toUpperCase();
                if (goalType.equals("G") || goalType.equals("PG")){
                    // already part of the full time score
                } else if (goalType.equals("OG")){
                    // already part of the full time score
                } else if (goalType.equals("PSG")){
                    localTeamPenaltyShootoutGoals++;
                }
            }

            for (int i = 0; visitorTeamGoals != null && i < visitorTeamGoals.length(); i++){
                JSONObject goal = visitorTeamGoals.optJSONObject(i);
                String goalType = goal.optString("type").toUpperCase();
                if (goalType.equals("G") || goalType.equals("PG")){
                    // already part of the full time score
                } else if (goalType.equals("OG")){
                    // already part of the full time score
                } else if (goalType.equals("PSG")){
                    visitorTeamPenaltyShootoutGoals++;
                }
            }
        }

        // In this header layout the score is written into the txtEventDescription view.
        TextView txtMatchScore = (TextView) convertView.findViewById(R.id.txtEventDescription);

        // POSTPONED and any other status fall through to the default branch, so the header then
        // shows only team names, logos and, inside EventDetailActivity, the venue.
        switch(matchStatus) {
            case PLAYED:
                // A finished match shows the "ended" label and the score. The shootout line and
                // its label appear only when either side scored a shootout goal.
                if (localTeamPenaltyShootoutGoals > 0 || visitorTeamPenaltyShootoutGoals > 0) {
                    TextView txtMatchPenaltyScore = (TextView) convertView.findViewById(R.id.txtMatchPenaltyScore);
                    TextView txtPenalties = (TextView) convertView.findViewById(R.id.txtPenalties);

                    txtMatchPenaltyScore.setVisibility(View.VISIBLE);
                    txtPenalties.setVisibility(View.VISIBLE);

                    // Formatted as "(local-visitor)", for example 5 and 4 shootout goals give
                    // "(5-4)".
                    txtMatchPenaltyScore.setText("(" + Integer.toString(localTeamPenaltyShootoutGoals) + "-" + Integer.toString(visitorTeamPenaltyShootoutGoals) + ")");
                }
                TextView txtEnded = (TextView) convertView.findViewById(R.id.txtEnded);
                txtEnded.setText(context.getString(R.string.ended));
                txtEnded.setVisibility(View.VISIBLE);

                txtMatchScore.setText(Integer.toString(matchLocalTeamScore) + "-" + Integer.toString(matchVisitorTeamScore));
                break;
            // A live match shows the playing marker instead of the ended label, with the same
            // optional shootout line.
            case PLAYING:
                if (localTeamPenaltyShootoutGoals > 0 || visitorTeamPenaltyShootoutGoals > 0) {
                    TextView txtMatchPenaltyScore = (TextView) convertView.findViewById(R.id.txtMatchPenaltyScore);
                    TextView txtPenalties = (TextView) convertView.findViewById(R.id.txtPenalties);

                    txtMatchPenaltyScore.setVisibility(View.VISIBLE);
                    txtPenalties.setVisibility(View.VISIBLE);

                    txtMatchPenaltyScore.setText("(" + Integer.toString(localTeamPenaltyShootoutGoals) + "-" + Integer.toString(visitorTeamPenaltyShootoutGoals) + ")");
                }

                TextView txtPlaying = (TextView) convertView.findViewById(R.id.txtPlaying);
                txtPlaying.setVisibility(View.VISIBLE);

                txtMatchScore = (TextView) convertView.findViewById(R.id.txtEventDescription);
                txtMatchScore.setText(Integer.toString(matchLocalTeamScore) + "-" + Integer.toString(matchVisitorTeamScore));

                break;
            // A suspended match reuses the ended label with the suspended text. Its date goes into
            // the shootout score view, which has no shootout content in this state.
            case SUSPENDED:
                TextView txtSuspended = (TextView) convertView.findViewById(R.id.txtEnded);
                txtSuspended.setText(context.getString(R.string.suspended));
                txtSuspended.setVisibility(View.VISIBLE);

                txtMatchScore.setText(Integer.toString(matchLocalTeamScore) + "-" + Integer.toString(matchVisitorTeamScore));

                TextView txtMatchPenaltyScore = (TextView) convertView.findViewById(R.id.txtMatchPenaltyScore);
                txtMatchPenaltyScore.setVisibility(View.VISIBLE);
                txtMatchPenaltyScore.setText(sdf.format(date));
                break;
            // A fixture shows only the formatted kick-off date; the score view is left untouched.
            case FIXTURE:
                TextView txtMatchDate = (TextView) convertView.findViewById(R.id.txtMatchDate);
                txtMatchDate.setText(sdf.format(date));
                txtMatchDate.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }

        return convertView;
    }

    /**
     * Builds the match detail block with three panes: the detail sections, the comment list with
     * its editor, and the goal videos. The buttonDetails, buttonComment and buttonVideos buttons
     * switch between the panes. showVideos wins over showComments when choosing the pane shown
     * first, and the detail list is shown only when neither is set. It also stores gifBanner and
     * commentsArray in fields, which onStart, onStop, the send button and the commentMatch reply
     * rely on.
     */
    private View getMatchDetailView(final JSONObject match, boolean showComments, boolean showVideos){
        final Context context = getActivity();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Service.LAYOUT_INFLATER_SERVICE);

        final View convertView = inflater.inflate(R.layout.match_list_detail, null);

        final JSONObject localTeam = match.optJSONObject("localTeam");
        final JSONObject visitorTeam = match.optJSONObject("visitorTeam");

        // Kept in a field so onStart and onStop can resume and pause the banner animation with the
        // fragment.
        gifBanner = (GifImageView) convertView.findViewById(R.id.matchDetailBanner);
        gifBanner.setVisibility(View.VISIBLE);
        // The banner starts animating only once GifDataDownloader delivers the bytes in
        // onPostExecute.
        new GifDataDownloader() {
            @Override
            protected void onPostExecute(byte[] bytes) {
                gifBanner.setBytes(bytes);
                gifBanner.startAnimation();
            }
        }.execute("http://www.media.example/push/lasn2i/banner.gif");
        gifBanner.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String url = "https://www.sponsor.example/";
                // A mailto: link would open a chooser of ACTION_SENDTO apps; any other link opens
                // with ACTION_VIEW.
                if (url.startsWith("mailto:")) {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_SENDTO);
                    intent.setData(uri);
                    startActivity(Intent.createChooser(intent, ""));
                } else {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(browserIntent);
                }
            }
        });

        LinearLayout listMatchDetail = (LinearLayout) convertView.findViewById(R.id.listMatchDetail);
        // The detail sections are the initial pane only when neither the comments pane nor the
        // videos pane was requested.
        listMatchDetail.setVisibility(showComments || showVideos ? View.GONE : View.VISIBLE);

        JSONArray localTeamGoals = localTeam.optJSONArray("goals");
        JSONArray visitorTeamGoals = visitorTeam.optJSONArray("goals");

        // Collects every goal, local team first and then visitor, whose "video" string is
        // non-empty; these become the rows of the videos pane.
        List<JSONObject> oVideos = new ArrayList<JSONObject>();
        int matchLocalTeamScore = 0;
        int matchVisitorTeamScore = 0;
        int localTeamPenaltyShootoutGoals = 0; // penalty shootouts made
        int visitorTeamPenaltyShootoutGoals = 0; // penalty shootouts received


        // Both teams need a "goals" array, possibly empty, because optJSONArray returns null for a
        // missing key. The same holds for "cards", "formation" and "substitutions" below.
        if (localTeamGoals.length() > 0 || visitorTeamGoals.length() > 0) {
            for (int i = 0; i < localTeamGoals.length(); i++){
                JSONObject goal = localTeamGoals.optJSONObject(i);
                String goalType = goal.optString("type").toUpperCase();
                if (goalType.equals("G") || goalType.equals("PG")){
                    matchLocalTeamScore++;
                } else if (goalType.equals("OG")){
                    matchVisitorTeamScore++;
                } else if (goalType.equals("PSG")){
                    localTeamPenaltyShootoutGoals++;
                }

                try {
                    // optString returns an empty string when "video" is missing, so goals without
                    // a video are not added.
                    if (!goal.optString("video").isEmpty()) {
                        Uri.parse(goal.optString("video"));
                        oVideos.add(goal);
                    }
                } catch(NullPointerException ne) {}
            }

            for (int i = 0; i < visitorTeamGoals.length(); i++){
                JSONObject goal = visitorTeamGoals.optJSONObject(i);
                String goalType = goal.optString("type").toUpperCase();
                if (goalType.equals("G") || goalType.equals("PG")){
                    matchVisitorTeamScore++;
                } else if (goalType.equals("OG")){
                    matchLocalTeamScore++;
                } else if (goalType.equals("PSG")){
                    visitorTeamPenaltyShootoutGoals++;
                }

                try {
                    if (!goal.optString("video").isEmpty()) {
                        Uri.parse(goal.optString("video"));
                        oVideos.add(goal);
                    }
                } catch(NullPointerException ne) {}
            }

            // Goals are listed with their minute and team logo, and own goals are moved to the
            // benefiting side's column by parseDetailCollection.
            LinearLayout parsedDetail = parseDetailCollection(localTeamGoals, visitorTeamGoals, context.getString(R.string.goals), true, true);
            if (parsedDetail != null) {
                listMatchDetail.addView(parsedDetail);
            }
        }

        JSONArray localTeamCards = localTeam.optJSONArray("cards");
        JSONArray visitorTeamCards = visitorTeam.optJSONArray("cards");
        if (localTeamCards.length() > 0 || visitorTeamCards.length() > 0) {
            // Cards use the same layout as goals: minute, player and logo.
            LinearLayout parsedDetail = parseDetailCollection(localTeamCards, visitorTeamCards, context.getString(R.string.cards), true, true);
            if (parsedDetail != null) {
                listMatchDetail.addView(parsedDetail);
            }
        }

        JSONArray localTeamFormation = localTeam.optJSONArray("formation");
        JSONArray visitorTeamFormation = visitorTeam.optJSONArray("formation");
        if (localTeamFormation.length() > 0 || visitorTeamFormation.length() > 0) {
            // The line-up passes withTime false, so players are listed by name only, with their
            // logo.
            LinearLayout parsedDetail = parseDetailCollection(localTeamFormation, visitorTeamFormation, context.getString(R.string.players), false, true);
            if (parsedDetail != null) {
                listMatchDetail.addView(parsedDetail);
            }
        }

        JSONArray localTeamSubstitutions = localTeam.optJSONArray("substitutions");
        JSONArray visitorTeamSubstitutions = visitorTeam.optJSONArray("substitutions");
        if (localTeamSubstitutions.length() > 0 || visitorTeamSubstitutions.length() > 0) {
            // Substitutions are shown with minute and logo, like goals and cards.
            LinearLayout parsedDetail = parseDetailCollection(localTeamSubstitutions, visitorTeamSubstitutions, context.getString(R.string.substitutions), true, true);
            if (parsedDetail != null) {
                listMatchDetail.addView(parsedDetail);
            }
        }

        // Comments:
        final LinearLayout comments = new LinearLayout(context);
        // The id matters: onActivityResult and the commentMatch reply both find this container by
        // R.id.comments to reach the editor or insert a new comment.
        comments.setId(R.id.comments);
        comments.setOrientation(LinearLayout.VERTICAL);
        // The comments pane is shown first only when it was requested and videos were not.
        comments.setVisibility(showComments && !showVideos ? View.VISIBLE : View.GONE);

        // Videos:
        final LinearLayout videoList = (LinearLayout) inflater.inflate(R.layout.match_videos_list, null);
        videoList.setVisibility(showVideos ? View.VISIBLE : View.GONE);


        // The full match button appears only when the match carries a non-empty "video" link,
        // which it opens with ACTION_VIEW.
        videoList.findViewById(R.id.buttonViewMatch).setVisibility(match.has("video") && match.optString("video").length() > 0 ? View.VISIBLE : View.GONE);
        videoList.findViewById(R.id.buttonViewMatch).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(match.optString("video")));
                startActivity(browserIntent);
            }

        });

        // Rows alternate background colour by index: for three videos the rows are light grey,
        // white, light grey.
        for (int i = 0; i < oVideos.size(); i++) {
            final JSONObject item = oVideos.get(i);

            View v = inflater.inflate(R.layout.match_videos_item, null);

            if (i % 2 == 0) {
                v.setBackgroundColor(getResources().getColor(R.color.light_grey));
            } else {
                v.setBackgroundColor(getResources().getColor(R.color.white));
            }

            // The preview image is set only when the key exists and its value is not null.
            if (item.has("videoPreview") && item.opt("videoPreview") != null) {
                ((URLImageView)v.findViewById(R.id.videoPreview)).setUrl(item.optString("videoPreview"));
            }

            String eventDescription = "";
            // Types are compared as given here, without uppercasing; other types leave the
            // description empty.
            if (item.optString("type").equals("G") || item.optString("type").equals("PG") || item.optString("type").equals("OG") || item.optString("type").equals("PSG")) {
                boolean isLocalTeam;
                // The goal belongs to the local team when MyApplication.JSONArrayIndexOf finds the
                // same object in the local goals array; otherwise the visitor's name is used.
                if (MyApplication.JSONArrayIndexOf(localTeamGoals, item) > -1){
                    isLocalTeam = true;
                } else {
                    isLocalTeam = false;
                }

                // The %team% placeholder in goal_event is replaced by the scoring team's name.
                eventDescription = getString(R.string.goal_event).replace("%team%", isLocalTeam ? localTeam.optString("name") : visitorTeam.optString("name"));
            }

            ((TextView)v.findViewById(R.id.txtEventDescription)).setText(eventDescription);
            ((TextView)v.findViewById(R.id.txtEventDetail)).setText(item.optString("time") + "' " + item.optString("player"));

            // Tapping the row and tapping its play button both open the goal's video link with
            // ACTION_VIEW.
            v.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(item.optString("video")));
                    startActivity(browserIntent);
                }
            });

            v.findViewById(R.id.buttonPlayVideo).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(item.optString("video")));
                    startActivity(browserIntent);
                }
            });

            videoList.addView(v);
        }

        // Each of the three buttons shows its own pane and hides the other two, so exactly one
        // pane is visible after any tap.
        convertView.findViewById(R.id.buttonDetails).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                convertView.findViewById(R.id.listMatchDetail).setVisibility(View.VISIBLE);
                videoList.setVisibility(View.GONE);
                comments.setVisibility(View.GONE);
            }
        });
        convertView.findViewById(R.id.buttonComment).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                convertView.findViewById(R.id.listMatchDetail).setVisibility(View.GONE);
                videoList.setVisibility(View.GONE);
                comments.setVisibility(View.VISIBLE);
            }
        });
        // optBoolean returns false when "hasVideos" is missing, so the videos button stays
        // disabled.
        convertView.findViewById(R.id.buttonVideos).setEnabled(match.optBoolean("hasVideos"));
        convertView.findViewById(R.id.buttonVideos).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                convertView.findViewById(R.id.listMatchDetail).setVisibility(View.GONE);
                videoList.setVisibility(View.VISIBLE);
                comments.setVisibility(View.GONE);
            }
        });

        // Comments:
        View commentEdit = inflater.inflate(R.layout.fragment_object_detail, null);

        comments.addView(commentEdit);
        // Stored in a field so the duplicate check and the commentMatch reply work on the same
        // list. The match must carry a "comments" array, since optJSONArray returns null for a
        // missing key.
        commentsArray = match.optJSONArray("comments");
        for (int i = 0; i < commentsArray.length(); i++) {
            final JSONObject item = commentsArray.optJSONObject(i);
            // Entries that are not JSON objects give null from optJSONObject and are skipped.
            if (item != null) {
                View commentView = getViewFromComment(getActivity(), item);
                comments.addView(commentView);
            }
        }

        // optInt yields 0 when the match has no "id".
        final int matchId = match.optInt("id");
        comments.findViewById(R.id.buttonSend).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Anonymous users keep the text in commentData and go to login with request code
                // DO_LOGIN. onActivityResult posts the comment once login returns RESULT_OK.
                if (MyApp.isAnonymous()) {
                    EditText editComment = (EditText) comments.findViewById(R.id.editComment);
                    String commentText = editComment.getText().toString();
                    commentData = new JSONObject();
                    try {
                        commentData.put("matchId", matchId);
                        commentData.put("comment", commentText);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    editComment.setText("");
                    Intent intent = new Intent(getActivity(), MyLoginActivity.class);
                    startActivityForResult(intent, MainActivity.DO_LOGIN);
                } else {

                    // Logged-in path: the text is trimmed, then rejected with an alert when it is
                    // empty or repeats the user's latest comment. Otherwise the editor is cleared
                    // and the comment is posted.
                    EditText editComment = (EditText)comments.findViewById(R.id.editComment);
                    String commentText = editComment.getText().toString().trim();
                    // For example, if the user's newest comment on this match reads "Great goal"
                    // and they send "Great goal " again, the trimmed text matches and the post is
                    // refused.
                    Boolean repetido = IsRecentCommentEqualsUserLastComment(commentText, commentsArray);
                    if (commentText.length() == 0 || repetido) {
                        // When the text is a duplicate, that message is shown; otherwise the text
                        // was empty.
                        String errMessage = repetido ? (String)getText(R.string.error_lastCommentDuplicated) : (String)getText(R.string.error_emptyMessage);
                        new AlertDialog.Builder(getActivity())
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setTitle(R.string.error_occurred)
                                .setMessage(errMessage)
                                .setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Pressing OK clears the editor so the refused text is not
                                        // sent again by accident.
                                        EditText editComment = (EditText)comments.findViewById(R.id.editComment);
                                        editComment.setText("");
                                    }
                                })
                                .show();
                    } else {
                        editComment.setText("");
                        // The reply comes back to onWSResponse as "commentMatch", which adds the
                        // new comment to the list and to commentsArray.
                        DataService.commentMatch(getActivity(), handler, matchId, commentText);
                    }
                }
            }

            // Scans from index 0 and stops at the first comment whose user id equals MyApp.user's
            // id. Replies to commentMatch are prepended, so that first hit is the user's newest
            // known comment. A JSONException while reading either id also ends the scan. The
            // method returns true only when a comment by the user was found and its text equals
            // the new text.
            private boolean IsRecentCommentEqualsUserLastComment(String newComment, JSONArray comments){
                String lastUserComment = "";
                //Busco el último comentario del usuario de esta sesión para analizarlo
                for (int i = 0; i < comments.length(); i++){
                    JSONObject comment = comments.optJSONObject(i);
                    if (comment != null && comment.optJSONObject("user") != null){
                        try {
                            if (MyApp.user.getInt("id") == comment.optJSONObject("user").getInt("id")){
                                lastUserComment = comment.optString("text");
                                break;
                            }
                        } catch (JSONException ex){
                            break;
                        }
                    }
                }
                return lastUserComment != "" && lastUserComment.equals(newComment);
            }
        });
        ((LinearLayout)convertView).addView(comments);
        ((LinearLayout)convertView).addView(videoList);
        return convertView;
    }

    /**
     * Shorthand that lists entries with their minute and without a logo.
     */
    private LinearLayout parseDetailCollection(JSONArray arrayLocal, JSONArray arrayVisitor, String title){
        return parseDetailCollection(arrayLocal, arrayVisitor, title, true);
    }

    /**
     * Shorthand that keeps withTime as given and shows no logo.
     */
    private LinearLayout parseDetailCollection(JSONArray arrayLocal, JSONArray arrayVisitor, String title, boolean withTime){
        return parseDetailCollection(arrayLocal, arrayVisitor, title, withTime, false);
    }

    /**
     * Builds a titled two-column section, local entries on one side and visitor entries on the
     * other, and returns null when both arrays are empty. Entries of type "OG" go into the
     * opposite column with the short own-goal label, because an own goal counts for the other
     * team. For example, a local entry at minute 40 for player B with type OG appears in the
     * visitor column as "40' B" plus the own-goal label.
     */
    private LinearLayout parseDetailCollection(JSONArray arrayLocal, JSONArray arrayVisitor, String title, boolean withTime, boolean withLogo){
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Service.LAYOUT_INFLATER_SERVICE);

        LinearLayout layout = null;

        // Both arrays are read before the null checks below, so callers must pass non-null arrays,
        // empty if needed.
        if (arrayLocal.length() > 0 || arrayVisitor.length() > 0) {
            layout = (LinearLayout) inflater.inflate(R.layout.match_list_detail_data, null);
            TextView t = (TextView) layout.findViewById(R.id.txtDataTitle);
            t.setText(title);

            if (arrayLocal != null && arrayLocal.length() > 0) {
                LinearLayout listLocal = (LinearLayout) layout.findViewById(R.id.listDataLocal);
                for (int i = 0; i < arrayLocal.length(); i++) {
                    JSONObject item = arrayLocal.optJSONObject(i);

                    // The type is uppercased before the comparison, so "og" is also moved to the
                    // other column.
                    if (!item.optString("type").toUpperCase().equals("OG")) {
                        View v = inflater.inflate(R.layout.detail_data_item, null);

                        String text = item.optString("player");

                        // With withTime the text becomes minute, apostrophe and player, for
                        // example "23' Smith"; without it, only the player name.
                        if (withTime) {
                            text = item.optString("time") +"' " + item.optString("player");
                        }

                        if (item.optString("type").equals("OG")) {
                            text += " (" + getString(R.string.own_goal_short) + ")";
                        }

                        ((TextView)v.findViewById(R.id.text)).setText(text);

                        // Item logos are relative paths appended to the portal base address.
                        // Without withLogo the icon view is hidden so the text takes its place.
                        if (withLogo) {
                            String url = "http://www.portal.example" + item.optString("logo");
                            ((URLImageView)v.findViewById(R.id.icon)).setUrl(url);
                        } else {
                            v.findViewById(R.id.icon).setVisibility(View.GONE);
                        }

                        listLocal.addView(v);
                    } else {
                        // An own goal listed under the local team is shown in the visitor column.
                        LinearLayout listVisitor = (LinearLayout) layout.findViewById(R.id.listDataVisitor);

                        View v = inflater.inflate(R.layout.detail_data_item, null);

                        String text = item.optString("player");

                        if (withTime) {
                            text = item.optString("time") +"' " + item.optString("player");
                        }

                        if (item.optString("type").toUpperCase().equals("OG")) {
                            text += " (" + getString(R.string.own_goal_short) + ")";
                        }

                        ((TextView)v.findViewById(R.id.text)).setText(text);

                        if (withLogo) {
                            String url = "http://www.portal.example" + item.optString("logo");
                            ((URLImageView)v.findViewById(R.id.icon)).setUrl(url);
                        } else {
                            v.findViewById(R.id.icon).setVisibility(View.GONE);
                        }

                        listVisitor.addView(v);
                    }
                }
            }
            // Mirror of the local loop: visitor entries fill the visitor column, and visitor own
            // goals move to the local column.
            if (arrayVisitor != null && arrayVisitor.length() > 0) {
                LinearLayout listVisitor = (LinearLayout) layout.findViewById(R.id.listDataVisitor);
                for (int i = 0; i < arrayVisitor.length(); i++) {
                    JSONObject item = arrayVisitor.optJSONObject(i);

                    if (!item.optString("type").toUpperCase().equals("OG")) {
                        View v = inflater.inflate(R.layout.detail_data_item, null);

                        String text = item.optString("player");

                        if (withTime) {
                            text = item.optString("time") + "' " + item.optString("player");
                        }

                        if (item.optString("type").equals("OG")) {
                            text += " (" + getString(R.string.own_goal_short) + ")";
                        }

                        ((TextView) v.findViewById(R.id.text)).setText(text);

                        if (withLogo) {
                            String url = "http://www.portal.example" + item.optString("logo");
                            ((URLImageView) v.findViewById(R.id.icon)).setUrl(url);
                        } else {
                            v.findViewById(R.id.icon).setVisibility(View.GONE);
                        }

                        listVisitor.addView(v);
                    } else {
                        // An own goal listed under the visitor team is shown in the local column.
                        LinearLayout listLocal = (LinearLayout) layout.findViewById(R.id.listDataLocal);

                        View v = inflater.inflate(R.layout.detail_data_item, null);

                        String text = item.optString("player");

                        if (withTime) {
                            text = item.optString("time") +"' " + item.optString("player");
                        }

                        if (item.optString("type").toUpperCase().equals("OG")) {
                            text += " (" + getString(R.string.own_goal_short) + ")";
                        }

                        ((TextView)v.findViewById(R.id.text)).setText(text);

                        if (withLogo) {
                            String url = "http://www.portal.example" + item.optString("logo");
                            ((URLImageView)v.findViewById(R.id.icon)).setUrl(url);
                        } else {
                            v.findViewById(R.id.icon).setVisibility(View.GONE);
                        }

                        listLocal.addView(v);
                    }
                }
            }
        }

        // Callers add the section only when this is not null.
        return layout;
    }

    /**
     * Comments of the current match, newest first once a reply is prepended; replaced with a new
     * array on each successful commentMatch.
     */
    private JSONArray commentsArray;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Chooses the initial request from the "type" argument, which is also a layout resource
        // id. A missing type reads as 0 and matches no case, so nothing is fetched.
        super.onCreate(savedInstanceState);

        // Registers this screen with MyApp.initTracker, using the fragment's toString as the name.
        MyApp.initTracker(getActivity(), this.toString());

        final Bundle data = getArguments();
        switch(data.getInt("type")){
            case R.layout.item_big_image:
                DataService.fetchJokeDetail(getActivity(), handler, data.getString("jokeSlug"));
                break;
            case R.layout.item_muro_comment:
                DataService.fetchThreadDetail(getActivity(), handler, data.getInt("threadId"));
                break;
            case R.layout.scroll_layout:
                // A match is fetched by "matchId" only when the arguments carry none of
                // "comments", "localTeam" or "visitorTeam". Otherwise the arguments already hold
                // the match data.
                if (!data.containsKey("comments")
                        && !data.containsKey("localTeam")
                        && !data.containsKey("visitorTeam")){
                    DataService.fetchMatchDetails(getActivity(), handler, data.getInt("matchId"));
                }
                else
                {
                    // The arguments are wrapped in a Message and handled at once on this thread,
                    // skipping the message queue. This runs during onCreate, before onCreateView
                    // has built this fragment's view.
                    Message msg = new Message();
                    msg.setData(data);
                    handler.handleMessage(msg);
                }
                break;
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Bundle data = getArguments();
        final View view = inflater.inflate(data.getInt("layout"), container, false);
        if (data.getInt("layout") != R.layout.scroll_layout) {
            listView = (ListView) view.findViewById(R.id.listView);
            view.findViewById(R.id.buttonSend).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The raw, untrimmed text must be non-empty before anything happens.
                    if (((EditText)view.findViewById(R.id.editComment)).length() > 0) {
                        if (MyApp.isAnonymous()) {
                            // No commentData is stored on this path, so after login
                            // onActivityResult does not post this text.
                            Intent intent = new Intent(getActivity(), MyLoginActivity.class);
                            startActivityForResult(intent, MainActivity.DO_LOGIN);
                        } else {
                            EditText editComment = (EditText) view.findViewById(R.id.editComment);
                            String commentText = editComment.getText().toString();
                            // The "type" argument decides the target. The replies "commentThread"
                            // and "commentJoke" make onWSResponse fetch the detail again, which
                            // redraws the list with the new comment.
                            switch (data.getInt("type")) {
                                case R.layout.item_muro_comment:
                                    DataService.commentThread(getActivity(), handler, data.getInt("threadId"), commentText);
                                    break;
                                case R.layout.item_big_image:
                                    DataService.commentJoke(getActivity(), handler, data.getString("jokeSlug"), commentText);
                                    break;
                            }
                            // Cleared only after the request is issued, and only for logged-in
                            // users.
                            editComment.setText("");
                        }
                    }
                }
            });
        }
        else{
            // The optional "momentumId" leads to a "requestMomentumDetail" reply, which swaps the
            // GIF banner for an image banner with a text message.
            if (data.containsKey("momentumId"))
            {
                DataService.fetchMomentumData(getActivity(), handler, data.getInt("momentumId"));
            }

        }
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK, such as a cancelled login or friend picker, are ignored.
        if(resultCode == Activity.RESULT_OK){
            switch (requestCode){
                case EVENT_DETAIL_FRAGMENT:
                    try {
                        // The picker returns a JSON array string of friend objects, and only their
                        // ids are sent, in the same order. For example, friends with ids 5 and 9
                        // become "[5,9]" for shareJoke.
                        JSONArray selectedFriendsArray = new JSONArray(data.getExtras().getString("selectedFriends"));
                        JSONArray usersIdsArray = new JSONArray();
                        for (int i = 0; i < selectedFriendsArray.length(); i++){
                            usersIdsArray.put(((JSONObject) selectedFriendsArray.get(i)).getInt("id"));
                        }

                        DataService.shareJoke(getActivity(), handler, getArguments().getString("jokeSlug"),  usersIdsArray.toString());

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The debug log line is written whether or not the share request was built.
                    Log.d("onActivityResult","OK");
                    break;
                case MainActivity.DO_LOGIN:
                    // intentar comentar después de loguearse
                    if(commentData != null && commentData.has("matchId")){
                        EditText editComment = (EditText) ((LinearLayout)this.getActivity().findViewById(R.id.comments)).findViewById(R.id.editComment);
                        String commentText = commentData.optString("comment");
                        int matchId = commentData.optInt("matchId");
                        // The stored text is posted for the stored match id, and the
                        // "commentMatch" reply inserts it into the comments pane.
                        DataService.commentMatch(this.getActivity(), handler, matchId, commentText);
                    } else if (getArguments().getInt("type") == R.layout.item_big_image) {
                        // A joke is fetched again, so the like shown is the user's own.
                        DataService.fetchJokeDetail(getActivity(), handler, getArguments().getString("jokeSlug"));
                    }
                    break;
            }
        }
    }

    @Override
    public void onWSStart(String title, String message) {
        if (getActivity() instanceof EventDetailActivity){
            ((EventDetailActivity)getActivity()).loadingFlag = true;
        }
        ((BaseActivity) getActivity()).showProgress(true, message);
    }

    @Override
    public void onWSStart(String title, int messageId) {
        if (getActivity() instanceof EventDetailActivity){
            ((EventDetailActivity)getActivity()).loadingFlag = true;
        }
        ((BaseActivity) getActivity()).showProgress(true, getString(messageId));
    }

    @Override
    public void onWSResponse(String action, String status, final JSONObject result, final Bundle reply) {

        if (action.equals("requestThreadDetail") || action.equals("requestJokeDetail")) {

            // Thread and joke replies hold the item under "items", with its comments in a
            // "comments" array that must be present.
            final JSONObject resp = result.optJSONObject("items");

            // Row 0 is the thread or joke itself and rows 1 to n are its comments; for example,
            // three comments give four rows.
            List<JSONObject> jsonObjectList = new ArrayList<JSONObject>();
            jsonObjectList.add(0, resp);

            JSONArray items = resp.optJSONArray("comments");
            // Captured for the joke header's comment counter.
            final int commentsCount = items.length();
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                jsonObjectList.add(i + 1, item);
            }
            // A new adapter is set on every reply, so refetching after a comment redraws the whole
            // list. getView ignores convertView and inflates a fresh row each time.
            listView.setAdapter(new ArrayAdapter<JSONObject>(getActivity(), R.layout.item_muro_comment, jsonObjectList) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Service.LAYOUT_INFLATER_SERVICE);

                    View view;

                    // Comment rows use the shared builder, so they look the same as match
                    // comments.
                    if (position > 0) {
                        view = getViewFromComment(getActivity(), getItem(position));
                    } else {
                        Bundle data = getArguments();
                        // The "type" argument doubles as the layout resource for row 0, and the
                        // switch below fills the views that layout has.
                        view = inflater.inflate(data.getInt("type"), null);
                        switch (data.getInt("type")) {
                            case R.layout.item_muro_comment:
                                view.findViewById(R.id.countComments).setVisibility(View.GONE);

                                ((URLImageView) view.findViewById(R.id.friendThumbnail)).setUrl("http://www.portal.example" + resp.optString("userUrl"));
                                ((URLImageView) view.findViewById(R.id.teamThumbnail)).setUrl("http://www.portal.example" + resp.optString("teamLogo"));
                                ((TextView) view.findViewById(R.id.txtTitulo)).setText(getString(R.string.user_says).replace("[usuario]", resp.optString("userName")));
                                ((TextView) view.findViewById(R.id.txtComentario)).setText(resp.optString("text"));
                                break;
                            case R.layout.item_big_image:

                                ((URLImageView) view.findViewById(R.id.friendThumbnail)).setUrl("http://www.portal.example" + resp.optString("userUrl"));
                                ((URLImageView) view.findViewById(R.id.teamThumbnail)).setUrl("http://www.portal.example" + resp.optString("teamLogo"));
                                ((ImageView) view.findViewById(R.id.likesIcon)).setColorFilter(getResources().getColor(R.color.orange_icon_button), PorterDuff.Mode.MULTIPLY);
                                ((ImageView) view.findViewById(R.id.commentsIcon)).setColorFilter(getResources().getColor(R.color.orange_icon_button), PorterDuff.Mode.MULTIPLY);

                                ((TextView) view.findViewById(R.id.txtUsuario)).setText(getString(R.string.created_by_user).replace("[usuario]", resp.optString("userName")));
                                ((TextView) view.findViewById(R.id.jokeDetailTitle)).setText(resp.optString("titulo"));
                                ((TextView) view.findViewById(R.id.jokeCommentsCount)).setText("" + commentsCount);
                                view.findViewById(R.id.jokeDetailTitle).setVisibility(View.VISIBLE);
                                view.findViewById(R.id.shareJokeContainer).setVisibility(View.GONE);
                                URLImageView jokeImage = (URLImageView) view.findViewById(R.id.imageDetailJokeFull);
                                jokeImage.setUrl("http://www.portal.example" + resp.optString("imageUrl"));
                                jokeImage.setVisibility(View.VISIBLE);

                                final ImageButton like = ((ImageButton) view.findViewById(R.id.buttonLike));
                                final TextView likesCount = (TextView) view.findViewById(R.id.jokeLikesCount);
                                likesCount.setText("" + resp.optInt("likes"));
                                try {
                                    // getBoolean throws when "liked" is missing or not a boolean;
                                    // the exception is logged, and the button keeps its untinted
                                    // look and no tag.
                                    if(resp.getBoolean("liked")) {
                                        like.setColorFilter(getResources().getColor(R.color.orange_icon_button), PorterDuff.Mode.MULTIPLY);
                                        likesCount.setTextColor(getResources().getColor(R.color.orange_icon_button));
                                        // The "1" or "0" tag records the liked state that the
                                        // click handler below reads and flips.
                                        like.setTag("1");
                                    }
                                    else{
                                        like.setColorFilter(getResources().getColor(R.color.dark_grey), PorterDuff.Mode.MULTIPLY);
                                        likesCount.setTextColor(getResources().getColor(R.color.dark_grey));
                                        like.setTag("0");
                                    }
                                } catch (Exception ex){
                                    String mensaje = ex.getMessage().toString();
                                    Log.e("ERROR", mensaje);
                                }
                                // Anonymous users go to login, and onActivityResult then fetches
                                // the joke again. Logged-in users send likeJoke and the button
                                // flips colour and tag at once. The "likeJoke" reply then sets the
                                // count from the server.
                                like.setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (MyApp.isAnonymous()) {
                                            Intent intent = new Intent(getActivity(), MyLoginActivity.class);
                                            startActivityForResult(intent, MainActivity.DO_LOGIN);
                                        } else {
                                            DataService.likeJoke(getActivity(), handler, getArguments().getString("jokeSlug"));

                                            ImageButton btnLike = (ImageButton) v;
                                            if (btnLike.getTag().equals("0")) {
                                                like.setColorFilter(getResources().getColor(R.color.orange_icon_button), PorterDuff.Mode.MULTIPLY);
                                                likesCount.setTextColor(getResources().getColor(R.color.orange_icon_button));
                                                like.setTag("1");
                                            }
                                            else
                                            {
                                                like.setColorFilter(getResources().getColor(R.color.dark_grey), PorterDuff.Mode.MULTIPLY);
                                                likesCount.setTextColor(getResources().getColor(R.color.dark_grey));
                                                like.setTag("0");
                                            }

                                        }
                                    }
                                });
                                ((ImageButton) view.findViewById(R.id.buttonSend)).setColorFilter(getResources().getColor(R.color.orange_icon_button), PorterDuff.Mode.MULTIPLY);
                                // For jokes the send button shares with friends rather than
                                // sending a comment. It calls startActivityForResult on this
                                // fragment so the picker's result comes back to this fragment's
                                // onActivityResult with EVENT_DETAIL_FRAGMENT.
                                view.findViewById(R.id.buttonSend).setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (MyApp.isAnonymous()) {
                                            Intent intent = new Intent(getActivity(), MyLoginActivity.class);
                                            startActivityForResult(intent, MainActivity.DO_LOGIN);
                                        }
                                        else {
                                            Intent intentFriends = new Intent(getActivity(), SelectFriendsActivity.class);
                                            EventDetailFragment.this.startActivityForResult(intentFriends, EVENT_DETAIL_FRAGMENT);
                                        }
                                    }
                                });
                                // Jokes have no separate comment button in this header.
                                view.findViewById(R.id.buttonComment).setVisibility(View.GONE);

                                final ImageButton btnDownload = (ImageButton) view.findViewById(R.id.btnDownload);
                                btnDownload.setVisibility(View.VISIBLE);
                                btnDownload.setColorFilter(getResources().getColor(R.color.orange_icon_button), PorterDuff.Mode.MULTIPLY);

                                btnDownload.setOnClickListener(new OnClickListener() {
                                                                   @Override
                                                                   public void onClick(View v) {
                                                                       // The image is looked up in the activity by id and
                                                                       // saved through HumorListFragment.saveImage.
                                                                       URLImageView imageView = (URLImageView)getActivity().findViewById(R.id.imageDetailJokeFull);
                                                                       HumorListFragment.saveImage(getActivity(), imageView);
                                                                   }
                                                               }
                                );

                                ImageButton btnShare = (ImageButton) view.findViewById(R.id.jokeBtnShare);
                                btnShare.setColorFilter(getResources().getColor(R.color.orange_icon_button), PorterDuff.Mode.MULTIPLY);
                                // The reply item is kept on the button so the click handler can
                                // read its "text" as the share subject.
                                btnShare.setTag(resp);
                                btnShare.setOnClickListener(new OnClickListener() {
                                                                @Override
                                                                public void onClick(View v) {
                                                                    // The shared link is the joke's public page, built
                                                                    // from the "jokeSlug" argument.
                                                                    String jokeUrl = "http://www.portal.example/humor/detail/" + getArguments().getString("jokeSlug");
                                                                    Intent sendIntent = new Intent();
                                                                    sendIntent.setAction(Intent.ACTION_SEND);
                                                                    sendIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                                                                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, ((JSONObject)v.getTag()).optString("text"));
                                                                    sendIntent.putExtra(Intent.EXTRA_TEXT, jokeUrl);
                                                                    sendIntent.setType("text/plain");
                                                                    startActivity(Intent.createChooser(sendIntent, getString(R.string.send)));
                                                                }
                                                            }
                                );
                                break;
                        }
                    }
                    return view;
                }
            });

        } else if (action.equals("commentThread")) {
            // After a thread comment succeeds, the thread is fetched again so the list shows the
            // new comment.
            DataService.fetchThreadDetail(getActivity(), handler, getArguments().getInt("threadId"));

        } else if (action.equals("commentJoke")) {
            // After a joke comment succeeds, the joke is fetched again so the list and counters
            // update.
            DataService.fetchJokeDetail(getActivity(), handler, getArguments().getString("jokeSlug"));
        } else if (action.equals("likeJoke")) {
            ((TextView) getActivity().findViewById(R.id.jokeLikesCount)).setText("" + result.optInt("likes"));
        } else if (action.equals("getMatchDetails")) {
            // The header goes at index 0 and the detail block at index 1 of the activity's
            // R.id.layout container. showComments and showVideos count as set when their keys
            // exist, whatever their values.
            JSONObject item = result.optJSONObject("item");

            View header = getMatchHeaderView(getActivity(), item);
            View detail = getMatchDetailView(item, getArguments().containsKey("showComments"), getArguments().containsKey("showVideos"));

            LinearLayout ll = (LinearLayout)getActivity().findViewById(R.id.layout);
            ll.addView(header, 0);
            ll.addView(detail, 1);

            //Asigno el evento al botón de humor:
            detail.findViewById(R.id.btnJoke).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The joke button ends this screen with RESULT_OK and a "showJokes" flag, so
                    // the caller can switch to the joke list.
                    Bundle conData = new Bundle();
                    conData.putBoolean("showJokes", true);
                    Intent intent = new Intent();
                    intent.putExtras(conData);
                    EventDetailFragment.this.getActivity().setResult(Activity.RESULT_OK, intent);
                    EventDetailFragment.this.getActivity().finish();
                }
            });
        } else if (action.equals("commentMatch")){
            // The new comment is prepended, so the duplicate check finds the user's newest comment
            // first.
            final JSONObject item = result.optJSONObject("item");
            JSONArray newComment = new JSONArray();
            newComment.put(item);
            try {
                commentsArray = concatenateArrays(newComment, commentsArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            View comment = getViewFromComment(getActivity(), item);
            if (item.has("user")) {
                ProfilePicture profilePicture = (ProfilePicture) comment.findViewById(R.id.profilePicture);
                if (profilePicture != null) {
                    profilePicture.setUser(item.optJSONObject("user"));
                }
            }

            // Index 1 places the new comment directly under the editor, which is child 0 of the
            // comments pane.
            LinearLayout comments = (LinearLayout)(this.getView()).findViewById(R.id.comments);
            comments.addView(comment, 1);

        } else if (action.equals("requestMomentumDetail")){

            // A momentum reply replaces the GIF banner with an image banner and shows its
            // "message" in the ad text view; these views are looked up in the activity by id.
            final JSONObject item = result.optJSONObject("item");

            TextView textAd = (TextView) getActivity().findViewById(R.id.textAd);
            textAd.setText(item.optString("message"));
            textAd.setVisibility(View.VISIBLE);
            getActivity().findViewById(R.id.matchDetailBanner).setVisibility(View.GONE);
            URLImageView imgBanner = (URLImageView) getActivity().findViewById(R.id.imgBanner);
            imgBanner.setVisibility(View.VISIBLE);
            imgBanner.setUrl(item.optString("banner"));
            imgBanner.setTag(item.optString("link"));
        }

        ((BaseActivity) getActivity()).showProgress(false);
        // Cleared after every reply so the host knows no request is running.
        if (getActivity() instanceof EventDetailActivity){
            ((EventDetailActivity) getActivity()).loadingFlag = false;
        }
    }

    /**
     * Returns a new array holding first's items and then second's; neither input is changed. For
     * example, [c3] and [c1, c2] give [c3, c1, c2]. Both arguments must be non-null.
     */
    private JSONArray concatenateArrays (JSONArray first, JSONArray second) throws JSONException {
        JSONArray result = new JSONArray();
        for (int i = 0; i < first.length(); i++) {
            result.put(first.get(i));
        }

        for (int i = 0; i < second.length(); i++) {
            result.put(second.get(i));
        }

        return result;
    }

    @Override
    public void onWSError(final String action, String status, String error, final Bundle reply) {
        ((BaseActivity)getActivity()).showProgress(false);
        if (getActivity() instanceof EventDetailActivity){
            ((EventDetailActivity)getActivity()).loadingFlag = false;
        }
        new AlertDialog.Builder(getActivity()).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.error_occurred)
                .setMessage(R.string.connection_error)
                .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Retry removes the action, status and error entries from the reply bundle
                        // and hands the rest to DataService.retry with the same action; Cancel
                        // only closes the dialog.
                        reply.remove("org.eu.ledo.android.param.ACTION");
                        reply.remove("org.eu.ledo.android.param.STATUS");
                        reply.remove("org.eu.ledo.android.param.ERROR");

                        DataService.retry(getActivity(), action, reply);
                    }
                }).setNegativeButton(R.string.cancel, null).show();
    }

    @Override
    public void onStart(){
        // Resumes the banner animation when the fragment becomes visible again; gifBanner is null
        // until a match detail view exists.
        super.onStart();
        if (gifBanner != null) {
            gifBanner.startAnimation();
        }
    }

    @Override
    public void onStop(){
        // Pauses the banner animation while the fragment is not visible.
        super.onStop();
        if (gifBanner != null) {
            gifBanner.stopAnimation();
        }
    }

}
