/*
 * Runs the app's server requests on a background worker and reports their progress to the screen
 * that asked for them. Each static starter puts three things into an intent: an action name, a
 * Messenger wrapping the caller's Handler, and the request's values. onHandleIntent picks the
 * branch for that action, builds the address and parameters, and usually calls handleFetch, which
 * runs WSCall, passes team lists through dbHandler and posts start and done bundles through
 * sendMessage. Failed requests fall through to one error report at the end of onHandleIntent. For
 * the length of each intent, a connectivity receiver watches for lost connectivity and aborts the
 * shared static RestClient.
 */
package com.seltania.service;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.seltania.MyApp;
import com.seltania.R;
import com.seltania.WSConstants;
import com.seltania.activity.SelectTeamActivity;
import com.seltania.database.util.MyDBHandler;
import com.seltania.database.util.TeamHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.impl.client.DefaultHttpClient;
import org.eu.ledo.android.MyApplication;
import org.eu.ledo.android.RequestMethod;
import org.eu.ledo.android.RestClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class DataService extends IntentService {
    /**
     * Each action name pairs one static starter below with one branch of onHandleIntent, so adding
     * or renaming one means changing both sides. An action that matches no branch sends no
     * request; its response stays null and it ends in the shared error report.
     */
    private static final String ACTION_HANDLE_ANALYTICS = "com.seltania.action.HANDLE_ANALYTICS";
    private static final String ACTION_CHECK_REGISTERED_CONTACTS = "com.seltania.action.CHECK_REGISTERED_CONTACTS";
    private static final String ACTION_ADD_CONTACTS_AS_FRIENDS = "com.seltania.action.ADD_CONTACTS_AS_FRIENDS";
    private static final String ACTION_INVITE_CONTACTS = "com.seltania.action.INVITE_CONTACTS";

    private static final String ACTION_CHECK_VERSION = "com.seltania.action.CHECK_VERSION";
    private static final String ACTION_DO_LOGIN = "com.seltania.action.DO_LOGIN";
    private static final String ACTION_GET_TOKEN = "com.seltania.action.GET_TOKEN";
    private static final String ACTION_GET_MATCH_HEADER = "com.seltania.action.GET_MATCH_HEADER";
    private static final String ACTION_GET_HOME_EVENT = "com.seltania.action.GET_HOME_EVENT";
    private static final String ACTION_GET_WALL_FEED = "com.seltania.action.GET_WALL_FEED";
    private static final String ACTION_FETCH_USER_PROFILE = "com.seltania.action.FETCH_USER_PROFILE";
    private static final String ACTION_FETCH_LOCAL_TEAMS = "com.seltania.action.FETCH_LOCAL_TEAMS";
    private static final String ACTION_FETCH_NATIONAL_TEAMS = "com.seltania.action.FETCH_NATIONAL_TEAMS";
    private static final String ACTION_FETCH_COMPETITIONS = "com.seltania.action.FETCH_COMPETITIONS";
    private static final String ACTION_FETCH_SEASONS = "com.seltania.action.FETCH_SEASONS";
    private static final String ACTION_FETCH_ROUNDS = "com.seltania.action.FETCH_ROUNDS";
    private static final String ACTION_FETCH_MATCHES = "com.seltania.action.FETCH_MATCHES";
    private static final String ACTION_FETCH_RANKINGS = "com.seltania.action.FETCH_RANKINGS";
    private static final String ACTION_FETCH_SCORERS = "com.seltania.action.FETCH_SCORERS";
    private static final String ACTION_FETCH_JOKES = "com.seltania.action.FETCH_JOKES";
    private static final String ACTION_FETCH_JOKE_DETAIL = "com.seltania.action.FETCH_JOKE";
    private static final String ACTION_FETCH_FRIENDS = "com.seltania.action.FETCH_FRIENDS";
    private static final String ACTION_FETCH_FRIEND_REQUESTS = "com.seltania.action.FETCH_FRIEND_REQUESTS";
    private static final String ACTION_FETCH_SUGGESTED_FRIENDS = "com.seltania.action.FETCH_SUGGESTED_FRIENDS";
    private static final String ACTION_FETCH_USER_WALL = "com.seltania.action.FETCH_USER_WALL";
    private static final String ACTION_FETCH_THREAD_COMMENTS = "com.seltania.action.FETCH_THREAD_COMMENTS";
    private static final String ACTION_FETCH_MATCH_DETAILS = "com.seltania.action.FETCH_MATCH_DETAILS";
    private static final String ACTION_FETCH_MATCH_COMMENTS = "com.seltania.action.FETCH_MATCH_COMMENTS";
    private static final String ACTION_SEARCH_USER = "com.seltania.action.SEARCH_USER";
    private static final String ACTION_REQUEST_FRIENDSHIP = "com.seltania.action.REQUEST_FRIENDSHIP";
    /**
     * This is the only public action name, so code outside this class can build a
     * friendship-answer intent itself instead of calling handleFriendship.
     */
    public static final String ACTION_HANDLE_FRIENDSHIP_REQUEST = "com.seltania.action.HANDLE_FRIENDSHIP_REQUEST";
    private static final String ACTION_DELETE_FRIEND = "com.seltania.action.DELETE_FRIEND";
    private static final String ACTION_FOLLOW_FRIEND = "com.seltania.action.FOLLOW_FRIEND";
    private static final String ACTION_UNFOLLOW_FRIEND = "com.seltania.action.UNFOLLOW_FRIEND";
    private static final String ACTION_COMMENT_USER_WALL = "com.seltania.action.COMMENT_USER_WALL";
    private static final String ACTION_COMMENT_THREAD = "com.seltania.action.COMMENT_THREAD";
    private static final String ACTION_COMMENT_JOKE = "com.seltania.action.ACTION_COMMENT_JOKE";
    private static final String ACTION_COMMENT_MATCH = "com.seltania.action.ACTION_COMMENT_MATCH";
    private static final String ACTION_LIKE_JOKE = "com.seltania.action.ACTION_LIKE_JOKE";
    private static final String ACTION_SHARE_JOKE = "com.seltania.action.ACTION_SHARE_JOKE";
    private static final String ACTION_MOMENTUM_DATA = "com.seltania.action.ACTION_MOMENTUM_DATA";
    private static final String ACTION_GET_MEDIAFANPAGES = "com.seltania.action.GET_MEDIAFANPAGES";
    private static final String ACTION_ADD_MEDIAFANPAGES = "com.seltania.action.ADD_MEDIAFANPAGES";
    private static final String ACTION_DEL_MEDIAFANPAGES = "com.seltania.action.DEL_MEDIAFANPAGES";
    private static final String ACTION_GET_ARTICLES = "com.seltania.action.GET_ARTICLES";
    private static final String ACTION_GET_ARTICLE_DETAIL = "com.seltania.action.GET_ARTICLE_DETAIL";
    private static final String ACTION_LIKE_ARTICLE = "com.seltania.action.LIKE_ARTICLE";
    private static final String ACTION_GET_THREADS = "com.seltania.action.GET_THREADS";
    private static final String ACTION_LIKE_THREAD = "com.seltania.action.LIKE_THREAD";
    private static final String ACTION_LIKE_COMMENT = "com.seltania.action.LIKE_COMMENT";
    private static final String ACTION_REPORT_COMMENT = "com.seltania.action.REPORT_COMMENT";

    /**
     * Kept static so the connectivity receiver can reach whichever client WSCall created last.
     * Each WSCall replaces it with a new RestClient.
     */
    private static RestClient client;
    /**
     * Rebuilt on every intent in onHandleIntent, just before the receiver is registered with it.
     */
    private IntentFilter myFilter;

    /**
     * This flag is set by the connectivity receiver and cleared at the start of each intent, so
     * only a failed task whose request was aborted is reported as NO_NETWORK.
     */
    private boolean abortedConnection = false;

    // Aborts the running request when the device loses connectivity
    protected BroadcastReceiver connectivityChangeReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isConnected = ((MyApplication) DataService.this.getApplication()).isConnected();
            // Only a loss of connectivity acts here. A change that leaves the device connected
            // leaves both the flag and the request alone.
            if(!isConnected){
                abortedConnection = true;
                // client stays null until the first WSCall in this process, so a drop before any
                // request only sets the flag.
                if(client != null){
                    client.abortRequest();
                }
            }
        }
    };

    /**
     * IntentService uses this name for its worker thread. All intents below are handled on that
     * thread, one at a time, in the order they arrive.
     */
    public DataService() {
        super("DataService");
    }

    /**
     * Replaced from each intent's extras before any branch runs. The start, done and error
     * messages all go through it, so with intents handled one at a time it refers to the caller of
     * the intent in progress.
     */
    private Messenger messenger=null;

    /**
     * The login type travels as its enum name and is turned back into a LoginType with valueOf in
     * onHandleIntent. The params map goes in as a Serializable extra, and the handler adds device
     * fields to it before it is posted.
     */
    public static void doLogin(Context context, Handler callback, HashMap<String, String> params, SelectTeamActivity.LoginType loginType){
        Intent intent = new Intent(context, DataService.class).setAction(ACTION_DO_LOGIN).putExtra(
                "org.eu.ledo.android.extra.MESSENGER", new Messenger(callback)).putExtra("org.eu.ledo.android.param.HASHMAP", params).putExtra("org.eu.ledo.android.param.TYPE", loginType.name());
        context.startService(intent);
    }

    /**
     * The caller's map is forwarded unchanged as the POST parameters of the analytics call.
     */
    public static void handleAnalytics(Context context, Handler callback, HashMap<String, String> params) {
        Intent intent = new Intent(context, DataService.class).setAction(ACTION_HANDLE_ANALYTICS).putExtra(
                "org.eu.ledo.android.extra.MESSENGER", new Messenger(callback)).putExtra("org.eu.ledo.android.param.HASHMAP", params);
        context.startService(intent);
    }

    /**
     * The map's keys become POST parameters. A key ending in "[]" whose value is JSON array text
     * is split by WSCall into one parameter per element.
     */
    public static void checkRegisteredContacts(Context context, Handler callback, HashMap<String, String> params) {
        Intent intent = new Intent(context, DataService.class).setAction(ACTION_CHECK_REGISTERED_CONTACTS).putExtra(
                "org.eu.ledo.android.extra.MESSENGER", new Messenger(callback)).putExtra("org.eu.ledo.android.param.HASHMAP", params);
        context.startService(intent);
    }

    /**
     * The map is posted as given. See WSCall for how array-valued keys are split into repeated
     * parameters.
     */
    public static void addContactsAsFriends(Context context, Handler callback, HashMap<String, String> params) {
        Intent intent = new Intent(context, DataService.class).setAction(ACTION_ADD_CONTACTS_AS_FRIENDS).putExtra(
                "org.eu.ledo.android.extra.MESSENGER", new Messenger(callback)).putExtra("org.eu.ledo.android.param.HASHMAP", params);
        context.startService(intent);
    }

    /**
     * The reply arrives as a TASK_DONE bundle whose action is the task name inviteContacts, not
     * this intent's action name.
     */
    public static void inviteContacts(Context context, Handler callback, HashMap<String, String> params) {
        Intent intent = new Intent(context, DataService.class).setAction(ACTION_INVITE_CONTACTS).putExtra(
                "org.eu.ledo.android.extra.MESSENGER", new Messenger(callback)).putExtra("org.eu.ledo.android.param.HASHMAP", params);
        context.startService(intent);
    }

    /**
     * Only the messenger travels. A failure comes back as TASK_ERROR carrying this intent's full
     * action name, while success comes back as TASK_DONE named checkVersion, so listeners must
     * match both forms.
     */
    public static void checkVersion(Context context, Handler callback) {
        Intent intent = new Intent(context, DataService.class).setAction(ACTION_CHECK_VERSION).putExtra(
                "org.eu.ledo.android.extra.MESSENGER", new Messenger(callback));
        context.startService(intent);
    }

    /**
     * No request values are sent. The address is the WSConstants base URL with the token path
     * appended.
     */
    public static void getToken(Context context, Handler callback) {
        Intent intent = new Intent(context, DataService.class).setAction(ACTION_GET_TOKEN).putExtra(
                "org.eu.ledo.android.extra.MESSENGER", new Messenger(callback));
        context.startService(intent);
    }
    /**
     * The slug is read back with getString and trimmed before the request is chosen, so it must
     * not be null. A blank slug returns an error result without any request.
     */
    public static void fetchUserProfile(Context context, Handler callback, String slug) {
        Intent intent = new Intent(context, DataService.class).setAction(ACTION_FETCH_USER_PROFILE)
                .putExtra("org.eu.ledo.android.extra.MESSENGER", new Messenger(callback))
                .putExtra("org.eu.ledo.android.extra.SLUG", slug);
        context.startService(intent);
    }
    /**
     * Only the messenger travels. onHandleIntent uses stored preferences to decide whether to ask
     * for the whole list or only changes since the last update.
     */
    public static void fetchLocalTeams(Context context, Handler callback) {
        Intent intent = new Intent(context, DataService.class).setAction(ACTION_FETCH_LOCAL_TEAMS)
                .putExtra("org.eu.ledo.android.extra.MESSENGER", new Messenger(callback));
        context.startService(intent);
    }
    /**
     * Works like fetchLocalTeams, but keyed on the national preference entries and the rows whose
     * team_type is national.
     */
    public static void fetchNationalTeams(Context context, Handler callback) {
        Intent intent = new Intent(context, DataService.class).setAction(ACTION_FETCH_NATIONAL_TEAMS)
                .putExtra("org.eu.ledo.android.extra.MESSENGER", new Messenger(callback));
        context.startService(intent);
    }
    /**
     * Requests the full competition list. Nothing is cached or merged for this action.
     */
    public static void fetchCompetitions(Context context, Handler callback) {
        Intent intent = new Intent(context, DataService.class).setAction(ACTION_FETCH_COMPETITIONS)
                .putExtra("org.eu.ledo.android.extra.MESSENGER", new Messenger(callback));
        context.startService(intent);
    }

    /**
     * The competition slug becomes the last path segment of the seasons address. A blank slug
     * sends nothing and the caller gets an error result instead.
     */
    public static void fetchSeasons(Context context, Handler callback, String slug) {
        Intent intent = new Intent(context, DataService.class).setAction(ACTION_FETCH_SEASONS)
                .putExtra("org.eu.ledo.android.extra.MESSENGER", new Messenger(callback))
                .putExtra("org.eu.ledo.android.extra.SLUG", slug);
        context.startService(intent);
    }
    /**
     * Same rules as fetchSeasons, applied to the rounds address.
     */
    public static void fetchRounds(Context context, Handler callback, String slug) {
        Intent intent = new Intent(context, DataService.class).setAction(ACTION_FETCH_ROUNDS)
                .putExtra("org.eu.ledo.android.extra.MESSENGER", new Messenger(callback))
                .putExtra("org.eu.ledo.android.extra.SLUG", slug);
        context.startService(intent);
    }

    /**
     * week travels as an int extra under the ID key and is read back with getInt. For example,
     * slug "a" with week 3 gives the path get-matches/a/3.
     */
    public static void fetchMatches(Context context, Handler callback, String slug, int week) {
        Intent intent = new Intent(context, DataService.class).setAction(ACTION_FETCH_MATCHES)
                .putExtra("org.eu.ledo.android.extra.MESSENGER", new Messenger(callback))
                .putExtra("org.eu.ledo.android.extra.SLUG", slug)
                .putExtra("org.eu.ledo.android.extra.ID", week);
        context.startService(intent);
    }

    /**
     * A blank slug ends with an error result and no request, like the other slug-based fetches.
     */
    public static void fetchRankings(Context context, Handler callback, String slug) {
        Intent intent = new Intent(context, DataService.class).setAction(ACTION_FETCH_RANKINGS)
                .putExtra("org.eu.ledo.android.extra.MESSENGER", new Messenger(callback))
                .putExtra("org.eu.ledo.android.extra.SLUG", slug);
        context.startService(intent);
    }

    /**
     * Unlike fetchMatches, the ID is stored as a String here because the handler reads it with
     * getString. Bundle.getString returns null for a key that holds an int, so the types on both
     * sides must match.
     */
    public static void fetchMatchDetails(Context context, Handler callback, int matchId) {
        Intent intent = new Intent(context, DataService.class).setAction(ACTION_FETCH_MATCH_DETAILS)
                .putExtra("org.eu.ledo.android.extra.MESSENGER", new Messenger(callback))
                .putExtra("org.eu.ledo.android.extra.ID", Integer.toString(matchId));
        context.startService(intent);
    }

    /**
     * The match id travels as a String and is read back with getString for the comments path.
     */
    public static void fetchMatchComments(Context context, Handler callback, int matchId) {
        Intent intent = new Intent(context, DataService.class).setAction(ACTION_FETCH_MATCH_COMMENTS)
                .putExtra("org.eu.ledo.android.extra.MESSENGER", new Messenger(callback))
                .putExtra("org.eu.ledo.android.extra.ID", Integer.toString(matchId));
        context.startService(intent);
    }

    /**
     * A blank round slug sends no request at all. The caller then gets only the generic error
     * report, with no start or done message.
     */
    public static void fetchScorers(Context context, Handler callback, String roundSlug) {
        Intent intent = new Intent(context, DataService.class).setAction(ACTION_FETCH_SCORERS)
                .putExtra("org.eu.ledo.android.extra.MESSENGER", new Messenger(callback))
                .putExtra("org.eu.ledo.android.extra.SLUG", roundSlug);
        context.startService(intent);
    }

    /**
     * page goes as an int under ID. As with fetchScorers, a blank slug sends nothing.
     */
    public static void fetchJokes(Context context, Handler callback, String slug, int page) {
        Intent intent = new Intent(context, DataService.class).setAction(ACTION_FETCH_JOKES)
                .putExtra("org.eu.ledo.android.extra.MESSENGER", new Messenger(callback))
                .putExtra("org.eu.ledo.android.extra.SLUG", slug)
                .putExtra("org.eu.ledo.android.extra.ID", page);
        context.startService(intent);
    }

    /**
     * The search text is posted as the single "text" parameter.
     */
    public static void searchUser(Context context, Handler callback, String text) {
        Intent intent = new Intent(context, DataService.class).setAction(ACTION_SEARCH_USER)
                .putExtra("org.eu.ledo.android.extra.MESSENGER", new Messenger(callback))
                .putExtra("org.eu.ledo.android.extra.TEXT", text);
        context.startService(intent);
    }

    /**
     * Only the messenger travels; no user id is sent with this request.
     */
    public static void fetchFriends(Context context, Handler callback) {
        Intent intent = new Intent(context, DataService.class).setAction(ACTION_FETCH_FRIENDS)
                .putExtra("org.eu.ledo.android.extra.MESSENGER", new Messenger(callback));
        context.startService(intent);
    }

    /**
     * Only the messenger travels, and the reply is posted as getFriendRequests.
     */
    public static void fetchFriendRequests(Context context, Handler callback) {
        Intent intent = new Intent(context, DataService.class).setAction(ACTION_FETCH_FRIEND_REQUESTS)
                .putExtra("org.eu.ledo.android.extra.MESSENGER", new Messenger(callback));
        context.startService(intent);
    }

    /**
     * Only the messenger travels, and the reply is posted as getSuggestedFriends.
     */
    public static void fetchSuggestedFriends(Context context, Handler callback) {
        Intent intent = new Intent(context, DataService.class).setAction(ACTION_FETCH_SUGGESTED_FRIENDS)
                .putExtra("org.eu.ledo.android.extra.MESSENGER", new Messenger(callback));
        context.startService(intent);
    }

    /**
     * Passing null makes onHandleIntent use the plain wall address, since it appends a slug only
     * when the slug is non-null and not blank.
     */
    public static void fetchUserWall(Context context, Handler callback) {
        DataService.fetchUserWall(context, callback, null);
    }

    /**
     * A non-blank userSlug is appended as the last path segment of the wall address.
     */
    public static void fetchUserWall(Context context, Handler callback, String userSlug) {
        Intent intent = new Intent(context, DataService.class).setAction(ACTION_FETCH_USER_WALL)
                .putExtra("org.eu.ledo.android.extra.MESSENGER", new Messenger(callback))
                .putExtra("org.eu.ledo.android.extra.SLUG", userSlug);
        context.startService(intent);
    }

    /**
     * threadId must be non-null because toString is called on it here. It travels as a String
     * under ID.
     */
    public static void fetchThreadDetail(Context context, Handler callback, Integer threadId) {
        Intent intent = new Intent(context, DataService.class).setAction(ACTION_FETCH_THREAD_COMMENTS)
                .putExtra("org.eu.ledo.android.extra.MESSENGER", new Messenger(callback))
                .putExtra("org.eu.ledo.android.extra.ID", threadId.toString());
        context.startService(intent);
    }
    /**
     * The slug is appended to the joke address without the blank check the list fetches apply.
     */
    public static void fetchJokeDetail(Context context, Handler callback, String jokeSlug) {
        Intent intent = new Intent(context, DataService.class).setAction(ACTION_FETCH_JOKE_DETAIL)
                .putExtra("org.eu.ledo.android.extra.MESSENGER", new Messenger(callback))
                .putExtra("org.eu.ledo.android.extra.SLUG", jokeSlug);
        context.startService(intent);
    }



    /**
     * The user id is sent as a String and becomes the friend_id POST parameter.
     */
    public static void deleteFriend(Context context, Handler callback, int userId) {
        Intent intent = new Intent(context, DataService.class).setAction(ACTION_DELETE_FRIEND)
                .putExtra("org.eu.ledo.android.extra.MESSENGER", new Messenger(callback))
                .putExtra("org.eu.ledo.android.extra.ID", Integer.toString(userId));
        context.startService(intent);
    }

    /**
     * Uses the same extras as deleteFriend and is posted as friend_id to the friendship request
     * address.
     */
    public static void requestFriendship(Context context, Handler callback, int userId) {
        Intent intent = new Intent(context, DataService.class).setAction(ACTION_REQUEST_FRIENDSHIP)
                .putExtra("org.eu.ledo.android.extra.MESSENGER", new Messenger(callback))
                .putExtra("org.eu.ledo.android.extra.ID", Integer.toString(userId));
        context.startService(intent);
    }

    /**
     * accept is turned into "1" or "0" under the NOTIFY key, and the handler posts it as state;
     * for example, true gives state=1. accept must be non-null because it is unboxed here.
     */
    public static void handleFriendship(Context context, Handler callback, int userId, Boolean accept) {
        Intent intent = new Intent(context, DataService.class).setAction(ACTION_HANDLE_FRIENDSHIP_REQUEST)
                .putExtra("org.eu.ledo.android.extra.MESSENGER", new Messenger(callback))
                .putExtra("org.eu.ledo.android.extra.ID", Integer.toString(userId))
                .putExtra("org.eu.ledo.android.extra.NOTIFY", Integer.toString(accept ? 1 : 0));
        context.startService(intent);
    }

    /**
     * The id is sent as a String friend_id to the unfollow address.
     */
    public static void unfollowFriend(Context context, Handler callback, int userId) {
        Intent intent = new Intent(context, DataService.class).setAction(ACTION_UNFOLLOW_FRIEND)
                .putExtra("org.eu.ledo.android.extra.MESSENGER", new Messenger(callback))
                .putExtra("org.eu.ledo.android.extra.ID", Integer.toString(userId));
        context.startService(intent);
    }

    /**
     * The id is sent as a String friend_id to the follow address.
     */
    public static void followFriend(Context context, Handler callback, int userId) {
        Intent intent = new Intent(context, DataService.class).setAction(ACTION_FOLLOW_FRIEND)
                .putExtra("org.eu.ledo.android.extra.MESSENGER", new Messenger(callback))
                .putExtra("org.eu.ledo.android.extra.ID", Integer.toString(userId));
        context.startService(intent);
    }

    /**
     * notifyFriends becomes "1" or "0" and is posted as notify, alongside wallOwner from the slug
     * and message from the text. It must be non-null because it is unboxed.
     */
    public static void commentWall(Context context, Handler callback, String userSlug, String message, Boolean notifyFriends) {
        Intent intent = new Intent(context, DataService.class).setAction(ACTION_COMMENT_USER_WALL)
                .putExtra("org.eu.ledo.android.extra.MESSENGER", new Messenger(callback))
                .putExtra("org.eu.ledo.android.extra.SLUG", userSlug)
                .putExtra("org.eu.ledo.android.extra.TEXT", message)
                .putExtra("org.eu.ledo.android.extra.NOTIFY", Integer.toString(notifyFriends ? 1 : 0));
        context.startService(intent);
    }

    /**
     * threadId travels as a String and is posted as thread_id; message is posted as text.
     */
    public static void commentThread(Context context, Handler callback, int threadId, String message) {
        Intent intent = new Intent(context, DataService.class).setAction(ACTION_COMMENT_THREAD)
                .putExtra("org.eu.ledo.android.extra.MESSENGER", new Messenger(callback))
                .putExtra("org.eu.ledo.android.extra.ID", Integer.toString(threadId))
                .putExtra("org.eu.ledo.android.extra.TEXT", message);
        context.startService(intent);
    }
    /**
     * The slug and message are posted as jokeSlug and text.
     */
    public static void commentJoke(Context context, Handler callback, String jokeSlug, String message) {
        Intent intent = new Intent(context, DataService.class).setAction(ACTION_COMMENT_JOKE)
                .putExtra("org.eu.ledo.android.extra.MESSENGER", new Messenger(callback))
                .putExtra("org.eu.ledo.android.extra.SLUG", jokeSlug)
                .putExtra("org.eu.ledo.android.extra.TEXT", message);
        context.startService(intent);
    }

    /**
     * matchId travels as a String and is posted as matchId, with the message posted as text.
     */
    public static void commentMatch(Context context, Handler callback, int matchId, String message) {
        Intent intent = new Intent(context, DataService.class).setAction(ACTION_COMMENT_MATCH)
                .putExtra("org.eu.ledo.android.extra.MESSENGER", new Messenger(callback))
                .putExtra("org.eu.ledo.android.extra.ID", Integer.toString(matchId))
                .putExtra("org.eu.ledo.android.extra.TEXT", message);
        context.startService(intent);
    }

    /**
     * The slug is appended to the like address and sent as a GET with no parameters.
     */
    public static void likeJoke(Context context, Handler callback, String jokeSlug) {
        Intent intent = new Intent(context, DataService.class).setAction(ACTION_LIKE_JOKE)
                .putExtra("org.eu.ledo.android.extra.MESSENGER", new Messenger(callback))
                .putExtra("org.eu.ledo.android.extra.SLUG", jokeSlug);
        context.startService(intent);
    }

    /**
     * The friends string rides under the NOTIFY key and is posted as receivers. Its format is left
     * to the caller and the server.
     */
    public static void shareJoke(Context context, Handler callback, String jokeSlug, String friends) {
        Intent intent = new Intent(context, DataService.class).setAction(ACTION_SHARE_JOKE)
                .putExtra("org.eu.ledo.android.extra.MESSENGER", new Messenger(callback))
                .putExtra("org.eu.ledo.android.extra.SLUG", jokeSlug)
                .putExtra("org.eu.ledo.android.extra.NOTIFY", friends);
        context.startService(intent);
    }

    /**
     * momentumId is an int extra, read with getInt and appended to the momentum address.
     */
    public static void fetchMomentumData(Context context, Handler callback, int momentumId) {
        Intent intent = new Intent(context, DataService.class).setAction(ACTION_MOMENTUM_DATA)
                .putExtra("org.eu.ledo.android.extra.MESSENGER", new Messenger(callback))
                .putExtra("org.eu.ledo.android.extra.ID", momentumId);
        context.startService(intent);
    }

    /**
     * Only the messenger travels, and the reply is posted as mediaFanpages.
     */
    public static void fetchMediaFanpages(Context context, Handler callback) {
        Intent intent = new Intent(context, DataService.class).setAction(ACTION_GET_MEDIAFANPAGES)
                .putExtra("org.eu.ledo.android.extra.MESSENGER", new Messenger(callback));
        context.startService(intent);
    }

    /**
     * medios goes under TEXT and is posted as addmfp; delMedios goes under TEXT2 and is posted as
     * removemfp. Both lists are sent in one POST.
     */
    public static void addMediaFanpages(Context context, Handler callback, String medios, String delMedios) {
        Intent intent = new Intent(context, DataService.class).setAction(ACTION_ADD_MEDIAFANPAGES)
                .putExtra("org.eu.ledo.android.extra.TEXT", medios)
                .putExtra("org.eu.ledo.android.extra.TEXT2", delMedios)
                .putExtra("org.eu.ledo.android.extra.MESSENGER", new Messenger(callback));
        context.startService(intent);
    }

    /**
     * medios becomes the last path segment of the delete address, and the request is a GET.
     */
    public static void delMediaFanpages(Context context, Handler callback, String medios, String userSlug) {
        Intent intent = new Intent(context, DataService.class).setAction(ACTION_DEL_MEDIAFANPAGES)
                .putExtra("org.eu.ledo.android.extra.TEXT", medios)
                .putExtra("org.eu.ledo.android.extra.SLUG", userSlug)
                .putExtra("org.eu.ledo.android.extra.MESSENGER", new Messenger(callback));
        context.startService(intent);
    }


    /**
     * offset is an int under ID and medios a String under TEXT. Both are placed in the path of the
     * articles address.
     */
    public static void fetchArticles(Context context, Handler callback, String medios, int offset) {
        Intent intent = new Intent(context, DataService.class).setAction(ACTION_GET_ARTICLES)
                .putExtra("org.eu.ledo.android.extra.TEXT", medios)
                .putExtra("org.eu.ledo.android.extra.ID", offset)
                .putExtra("org.eu.ledo.android.extra.MESSENGER", new Messenger(callback));
        context.startService(intent);
    }

    /**
     * The slug is appended to the article detail address.
     */
    public static void fetchArticleDetail(Context context, Handler callback, String slug) {
        Intent intent = new Intent(context, DataService.class).setAction(ACTION_GET_ARTICLE_DETAIL)
                .putExtra("org.eu.ledo.android.extra.SLUG", slug)
                .putExtra("org.eu.ledo.android.extra.MESSENGER", new Messenger(callback));
        context.startService(intent);
    }
    /**
     * slug and value are posted as the slug and value parameters.
     */
    public static void likeArticle(Context context, Handler callback, String slug, String value) {
        Intent intent = new Intent(context, DataService.class).setAction(ACTION_LIKE_ARTICLE)
                .putExtra("org.eu.ledo.android.extra.SLUG", slug)
                .putExtra("org.eu.ledo.android.extra.TEXT", value)
                .putExtra("org.eu.ledo.android.extra.MESSENGER", new Messenger(callback));
        context.startService(intent);
    }

    /**
     * Only the messenger travels, and the reply is posted as getMatchHeader.
     */
    public static void fetchMatchHeader(Context context, Handler callback) {
        Intent intent = new Intent(context, DataService.class).setAction(ACTION_GET_MATCH_HEADER)
                .putExtra("org.eu.ledo.android.extra.MESSENGER", new Messenger(callback));
        context.startService(intent);
    }
    /**
     * Only the messenger travels, and the reply is posted as getHomeEvent.
     */
    public static void fetchHomeEvent(Context context, Handler callback){
        Intent intent = new Intent(context, DataService.class).setAction(ACTION_GET_HOME_EVENT)
                .putExtra("org.eu.ledo.android.extra.MESSENGER", new Messenger(callback));
        context.startService(intent);
    }
    /**
     * id is an int. Zero or more is appended to the feed address, while a negative id asks for the
     * plain address. For example, 5 gives get-wall-feed/5 and -1 gives get-wall-feed.
     */
    public static void fetchWallFeed(Context context, Handler callback, int id){
        Intent intent = new Intent(context, DataService.class).setAction(ACTION_GET_WALL_FEED)
                .putExtra("org.eu.ledo.android.extra.ID", id)
                .putExtra("org.eu.ledo.android.extra.MESSENGER", new Messenger(callback));
        context.startService(intent);
    }
    /**
     * A null or blank slug asks for the plain thread list; otherwise the slug is appended.
     */
    public static void fetchThreads(Context context, Handler callback, String slug){
        Intent intent = new Intent(context, DataService.class).setAction(ACTION_GET_THREADS)
                .putExtra("org.eu.ledo.android.extra.MESSENGER", new Messenger(callback))
                .putExtra("org.eu.ledo.android.extra.SLUG", slug);
        context.startService(intent);
    }
    /**
     * id and value become path segments and the POST has no body. For example, thread 7 with value
     * "1" posts to like-thread/7/1.
     */
    public static void likeThread(Context context, Handler callback, int id, String value){
        Intent intent = new Intent(context, DataService.class).setAction(ACTION_LIKE_THREAD)
                .putExtra("org.eu.ledo.android.extra.ID", id)
                .putExtra("org.eu.ledo.android.extra.TEXT", value)
                .putExtra("org.eu.ledo.android.extra.MESSENGER", new Messenger(callback));
        context.startService(intent);
    }
    /**
     * route fills the {route} slot of the address and travels under the param.ACTION key. For
     * example, route "forum", id 12 and value "1" give /api/forum/like-comment/12/1.
     */
    public static void likeComment(Context context, Handler callback, String route,  int id, String value){
        Intent intent = new Intent(context, DataService.class).setAction(ACTION_LIKE_COMMENT)
                .putExtra("org.eu.ledo.android.extra.ID", id)
                .putExtra("org.eu.ledo.android.extra.TEXT", value)
                .putExtra("org.eu.ledo.android.param.ACTION", route)
                .putExtra("org.eu.ledo.android.extra.MESSENGER", new Messenger(callback));
        context.startService(intent);
    }
    /**
     * Works like likeComment without a value. For example, route "forum" and id 12 give
     * /api/forum/report-comment/12.
     */
    public static void reportComment(Context context, Handler callback, String route,  int id){
        Intent intent = new Intent(context, DataService.class).setAction(ACTION_REPORT_COMMENT)
                .putExtra("org.eu.ledo.android.extra.ID", id)
                .putExtra("org.eu.ledo.android.param.ACTION", route)
                .putExtra("org.eu.ledo.android.extra.MESSENGER", new Messenger(callback));
        context.startService(intent);
    }


    /**
     * Starts the service with any action and a caller-supplied extras bundle. The bundle must hold
     * the messenger and every key that action's branch reads, stored in the same types.
     */
    public static void retry(Context context, String action, Bundle extras){
       Intent intent = new Intent(context, DataService.class)
                .setAction(action)
                .putExtras(extras);

        context.startService(intent);
    }

    /**
     * Runs one HTTP request and blocks until the reply arrives. It returns a JSONObject when the
     * body parses as one, the raw text when it parses as anything else, and null when executing or
     * parsing throws. handleFetch calls it on the IntentService worker.
     */
    public static Object WSCall(String url, RequestMethod method, HashMap<String, String> params,
                                HashMap<String, String> headers) {
        // One HTTP client is kept in a static field of the application class and reused by every
        // call. It is created only the first time it is needed.
        if(MyApplication.httpClient == null){
            MyApplication.httpClient = new DefaultHttpClient();
        }


        // A fresh RestClient per call replaces the static one, and that static one is what the
        // connectivity receiver aborts.
        DataService.client = new RestClient();
        client.setClient(MyApplication.httpClient);
        client.setUrl(url);
        if (params != null) {
            // Each map entry becomes one request parameter. HashMap iteration gives no fixed
            // order, so parameters are added in no particular sequence.
            Iterator<String> myVeryOwnIterator = params.keySet().iterator();
            while (myVeryOwnIterator.hasNext()) {
                String key = myVeryOwnIterator.next();
                String value = params.get(key);
                // Keys ending in "[]" carry a JSON array; each element is sent as its own parameter
                if (key.substring(key.length() - 2).equals("[]")) {
                    try {
                        // For example, key "ids[]" with value "[4,9]" adds two parameters, both
                        // named ids[], with values 4 and 9; the key keeps its brackets. If the
                        // value is not JSON array text, the cast or the parse throws and no
                        // parameter is added for that key.
                        JSONArray arr = (JSONArray) new JSONTokener(value).nextValue();
                        for (int i = 0; i < arr.length(); i++) {
                            client.AddParam(key, arr.getString(i));
                        }
                    } catch (Exception e) {

                    }
                } else {
                    client.AddParam(key, value);
                }
            }
        }

        // Headers are copied one to one, without the array handling used for parameters.
        if (headers != null) {
            Iterator<String> myVeryOwnIterator = headers.keySet().iterator();
            while (myVeryOwnIterator.hasNext()) {
                String key = myVeryOwnIterator.next();
                String value = headers.get(key);
                client.AddHeader(key, value);
            }
        }

        Object result = null;
        try {
            // Any exception while executing or parsing is caught below and leaves result null.
            // handleFetch reports a null result as a network error.
            String resultString = client.Execute(method);

            Log.d("WS", "Response length: " + resultString.length());

            // A body that parses to a JSON array or a bare number is not an object, so the raw
            // text is returned instead. handleFetch treats any text result as a server error.
            result = new JSONTokener(resultString).nextValue();
            if(!(result instanceof JSONObject)){
                result = resultString;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Reset on every intent, so a drop during an earlier request does not mark this one as
        // NO_NETWORK.
        abortedConnection = false;
        // The receiver lives only while this intent is handled and is unregistered at the end of
        // the method, so drops between intents are not tracked.
        myFilter = new IntentFilter();
        myFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(connectivityChangeReceiver, myFilter);

        if (intent != null) {
            String action = intent.getAction();
            Bundle bundle = intent.getExtras();
            // slug is null for actions whose starter sets no SLUG extra. Only the branches that
            // use a slug read this local.
            String slug = bundle.getString("org.eu.ledo.android.extra.SLUG");
            // A caller can include notificationId to dismiss a notification when its request
            // starts. -1 is the default that means none was given.
            int notificationId = bundle.getInt("notificationId", -1);
            if(notificationId != -1){
                NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                nm.cancel(notificationId);
            }

            JSONObject response = null;
            if (bundle != null) {
                // This must be set before any branch runs, because handleFetch's start and done
                // messages and the final error report are all sent through this field.
                messenger = (Messenger)bundle.get("org.eu.ledo.android.extra.MESSENGER");
                if (ACTION_DO_LOGIN.equals(action)) {
                    // valueOf throws if the TYPE extra is missing or names no LoginType constant,
                    // so this action expects the extras doLogin builds.
                    SelectTeamActivity.LoginType loginType = SelectTeamActivity.LoginType.valueOf(bundle.getString("org.eu.ledo.android.param.TYPE"));
                    HashMap<String, String> params = (HashMap<String, String>)bundle.get("org.eu.ledo.android.param.HASHMAP");
                    // These defaults apply to any login type not matched below: an empty task
                    // name, the empty-string message and the register address.
                    String task = "";
                    int message = R.string.empty_string;
                    String taskUrl = WSConstants.getBaseUrl((MyApp) getApplication()) + "/register/";
                    boolean doLogin = true;
                    // Guest login keeps the register address and only changes the task name and
                    // the progress text.
                    if (loginType.equals(SelectTeamActivity.LoginType.ANONYMOUS)) {
                        task = "anonymousLogin";
                        message = R.string.logging_in_as_guest;
                    }
                    if (loginType.equals(SelectTeamActivity.LoginType.FACEBOOK)) {
                        task = "facebookLogin";
                    }
                    // Basic login is the only type that changes the address, to the credential
                    // validation path.
                    if (loginType.equals(SelectTeamActivity.LoginType.BASIC)) {
                        task = "basicLogin";
                        taskUrl = WSConstants.getBaseUrl((MyApp) getApplication()) + "/api/login/validate";
                    }

                    // The map taken from the intent is changed in place. isOEM becomes "1" with
                    // the returned value in OEM when one is found; otherwise isOEM is "0" and no
                    // OEM key is added.
                    String oem = ((MyApplication)getApplication()).getFirstClasspathInstalledPackage("com.seltania.udechile.oem");
                    if(oem != null){
                        params.put("isOEM", "1");
                        params.put("OEM", oem);
                    }else{
                        params.put("isOEM", "0");
                    }
                    // deviceName is added for every login type before the POST.
                    params.put("deviceName", ((MyApplication)getApplication()).getDeviceName());
                    if (doLogin) {
                        response = handleFetch(task, message, taskUrl,
                                RequestMethod.POST, params, null);
                    }
                } else if(ACTION_CHECK_VERSION.equals(action)){
                    // This uses a fixed absolute address instead of the WSConstants base, so
                    // changing the base URL does not move the version check.
                    response = handleFetch("checkVersion", R.string.checking_app_version, "http://www.sample-vendor.example/api/version-check",
                            RequestMethod.GET, null, null);
                } else if (ACTION_GET_TOKEN.equals(action)) {
                    response = handleFetch("getToken", R.string.getting_credentials, WSConstants.getBaseUrl((MyApp)getApplication()) + "/api/get-token",
                            RequestMethod.GET, null, null);
                } else if (ACTION_FETCH_USER_PROFILE.equals(action)) {
                    // With a blank slug no request is made, and the caller receives a done bundle
                    // whose result text holds error true.
                    if(slug.trim().isEmpty()){
                        endTask("getUserProfile", "{error: true}");
                    }else{
                        response = handleFetch("getUserProfile", R.string.getting_user_profile, WSConstants.getBaseUrl((MyApp)getApplication()) + "/api/user/profile/" + slug,
                                RequestMethod.GET, null, null);
                    }
                } else if (ACTION_FETCH_LOCAL_TEAMS.equals(action)) {
                    // Local teams are fetched incrementally. While the language matches the one
                    // stored with the last fetch, the saved update stamp is added to the path so
                    // only newer entries are asked for.
                    String url = WSConstants.getBaseUrl((MyApp)getApplication()) + "/api/teams/local";
                    String lastUpdate = MyApplication.sharedPrefs.getString("lastupdate_localTeam", "");
                    String currentLang = getResources().getConfiguration().locale.getLanguage();
                    String oldLang = MyApplication.sharedPrefs.getString( "localTeamsLanguage", "");
                    // For example, stored and current language "es" with stamp S give an address
                    // ending in /api/teams/local/S?lang=es. If the stamp was removed and no fetch
                    // has succeeded since, the path ends in a bare slash.
                    if(currentLang.equals(oldLang)){
                        url = url + "/" + lastUpdate;
                    }else{
                        // On a language change, the stored language is replaced, the stamp is
                        // dropped and every club row is deleted. The next reply then holds the
                        // full list in the new language, with no rows left from the old one. A
                        // device whose language was never stored also takes this path.
                        MyApplication.sharedPrefs.edit().putString("localTeamsLanguage", currentLang).remove("lastupdate_localTeam").commit();
                        HashMap<String, String> params = new HashMap<String, String>();
                        params.put("team_type", "club");
                        TeamHelper th = MyDBHandler.getTeamHelper(this);
                        th.delete(params);
                    }
                    // The lang query is always added, after the optional stamp segment.
                    response = handleFetch("getLocalTeams", R.string.getting_local_teams, url + "?lang=" + currentLang,
                            RequestMethod.GET, null, null);
                } else if (ACTION_FETCH_NATIONAL_TEAMS.equals(action)) {
                    // This mirrors the local-team branch using the national preference keys and
                    // rows whose team_type is national. The two caches keep separate stamps and
                    // languages.
                    String url = WSConstants.getBaseUrl((MyApp)getApplication()) + "/api/teams/national";
                    String lastUpdate = MyApplication.sharedPrefs.getString("lastupdate_nationalTeam", "");
                    String currentLang = getResources().getConfiguration().locale.getLanguage();
                    String oldLang = MyApplication.sharedPrefs.getString( "nationalTeamsLanguage", "");
                    if(currentLang.equals(oldLang)){
                        url = url + "/" + lastUpdate;
                    }else{
                        // Only rows whose team_type is national are deleted here, so the club
                        // cache survives a language change handled by this branch.
                        MyApplication.sharedPrefs.edit().putString("nationalTeamsLanguage", currentLang).remove("lastupdate_nationalTeam").commit();
                        HashMap<String, String> params = new HashMap<String, String>();
                        params.put("team_type", "national");
                        TeamHelper th = MyDBHandler.getTeamHelper(this);
                        th.delete(params);
                    }
                    response = handleFetch("getNationalTeams", R.string.getting_national_teams, url + "?lang=" + currentLang,
                            RequestMethod.GET, null, null);
                } else if (ACTION_FETCH_COMPETITIONS.equals(action)) {
                    String url = WSConstants.getBaseUrl((MyApp)getApplication()) + "/api/competitions/all";
                    // The competitions list is passed straight through, because dbHandler changes
                    // only the two team tasks.
                    response = handleFetch("getCompetitions", R.string.getting_competitions, url,
                            RequestMethod.GET, null, null);
                } else if (ACTION_FETCH_SEASONS.equals(action)) {
                    if(slug.trim().isEmpty()){
                        endTask("getSeasons", "{error: true}");
                    }else{
                        // The slug is checked for blank before any request, like every slug-based
                        // fetch in this chain.
                        response = handleFetch("getSeasons", R.string.getting_rounds, WSConstants.getBaseUrl((MyApp)getApplication()) + "/api/get-seasons/" + slug,
                                RequestMethod.GET, null, null);
                    }
                } else if (ACTION_FETCH_ROUNDS.equals(action)) {
                    if(slug.trim().isEmpty()){
                        endTask("getRounds", "{error: true}");
                    }else{
                        response = handleFetch("getRounds", R.string.getting_rounds, WSConstants.getBaseUrl((MyApp)getApplication()) + "/api/get-rounds/" + slug,
                                RequestMethod.GET, null, null);
                    }
                } else if (ACTION_FETCH_MATCHES.equals(action)) {
                    if(slug.trim().isEmpty()){
                        endTask("getMatches", "{error: true}");
                    }else{
                        // The week is read only after the slug check and defaults to 0 when the
                        // int extra is missing.
                        int week = bundle.getInt("org.eu.ledo.android.extra.ID");
                        response = handleFetch("getMatches", R.string.getting_matches, WSConstants.getBaseUrl((MyApp)getApplication()) + "/api/get-matches/" + slug + "/" + week,
                                RequestMethod.GET, null, null);
                    }
                }else if (ACTION_FETCH_RANKINGS.equals(action)) {
                    if(slug.trim().isEmpty()){
                        endTask("getRankings", "{error: true}");
                    }else{
                        response = handleFetch("getRankings", R.string.getting_rankings, WSConstants.getBaseUrl((MyApp)getApplication()) + "/api/get-rankings/" + slug,
                                RequestMethod.GET, null, null);
                    }
                } else if (ACTION_FETCH_MATCH_DETAILS.equals(action)) {
                    // The ID is read as a String, which matches how fetchMatchDetails stores it.
                    response = handleFetch("getMatchDetails", R.string.getting_match_details, WSConstants.getBaseUrl((MyApp)getApplication()) + "/api/get-match/" + bundle.getString("org.eu.ledo.android.extra.ID"),
                            RequestMethod.GET, null, null);
                } else if (ACTION_FETCH_MATCH_COMMENTS.equals(action)) {
                    response = handleFetch("getMatchComments", R.string.getting_match_comments, WSConstants.getBaseUrl((MyApp)getApplication()) + "/api/match-comments/" + bundle.getString("org.eu.ledo.android.extra.ID"),
                            RequestMethod.GET, null, null);
                } else if (ACTION_FETCH_SCORERS.equals(action)) {
                    // With a blank slug nothing is sent, response stays null and the shared error
                    // report runs.
                    if(!slug.trim().isEmpty()) {
                        response = handleFetch("getScorers", R.string.getting_scorers, WSConstants.getBaseUrl((MyApp) getApplication()) + "/api/get-scorers/" + slug,
                                RequestMethod.GET, null, null);
                    }
                } else if (ACTION_FETCH_JOKES.equals(action)) {
                    if(!slug.trim().isEmpty()) {
                        // page defaults to 0 when the extra is absent and is appended after the
                        // slug.
                        int page = bundle.getInt("org.eu.ledo.android.extra.ID");
                        response = handleFetch("getJokes", R.string.getting_jokes, WSConstants.getBaseUrl((MyApp) getApplication()) + "/api/get-jokes/" + slug + "/" + page,
                                RequestMethod.GET, null, null);
                    }
                } else if (ACTION_SEARCH_USER.equals(action)) {
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("text", bundle.getString("org.eu.ledo.android.extra.TEXT"));

                    // The search text is posted under "text"; a null text is passed on into the
                    // params map.
                    response = handleFetch("searchUser", R.string.searching_users, WSConstants.getBaseUrl((MyApp)getApplication()) + "/api/find-friend",
                            RequestMethod.POST, params, null);
                } else if (ACTION_FETCH_FRIENDS.equals(action)) {

                    response = handleFetch("getFriends", R.string.getting_friends, WSConstants.getBaseUrl((MyApp)getApplication()) + "/api/get-friends",
                            RequestMethod.GET, null, null);
                } else if (ACTION_FETCH_FRIEND_REQUESTS.equals(action)) {
                    response = handleFetch("getFriendRequests", R.string.getting_friend_requests, WSConstants.getBaseUrl((MyApp)getApplication()) + "/api/get-friend-requests",
                            RequestMethod.GET, null, null);
                } else if (ACTION_FETCH_SUGGESTED_FRIENDS.equals(action)) {
                    response = handleFetch("getSuggestedFriends", R.string.getting_suggested_friends, WSConstants.getBaseUrl((MyApp)getApplication()) + "/api/get-suggested-friends",
                            RequestMethod.GET, null, null);
                } else if (ACTION_FETCH_USER_WALL.equals(action)) {
                    // The slug is appended only when it is non-null and non-blank; the
                    // one-argument fetchUserWall passes null.
                    String url = WSConstants.getBaseUrl((MyApp)getApplication()) + "/api/home/get-wall";
                    if(slug != null && slug.trim().length() > 0){
                        url = url + "/" + slug;
                    }
                    response = handleFetch("getUserWall", R.string.getting_user_wall_events, url,
                            RequestMethod.GET, null, null);
                } else if (ACTION_FETCH_THREAD_COMMENTS.equals(action)) {
                    // The ID comes from fetchThreadDetail as a String. The caller matches the
                    // reply by the task name requestThreadDetail.
                    String url = WSConstants.getBaseUrl((MyApp)getApplication()) + "/api/get-thread/" + bundle.getString("org.eu.ledo.android.extra.ID");
                    response = handleFetch("requestThreadDetail", R.string.getting_user_wall_events, url,
                            RequestMethod.GET, null, null);
                } else if (ACTION_FETCH_JOKE_DETAIL.equals(action)) {
                    // The slug is taken straight from the extras, with no blank check.
                    String url = WSConstants.getBaseUrl((MyApp)getApplication()) + "/api/get-joke/" + bundle.getString("org.eu.ledo.android.extra.SLUG");
                    response = handleFetch("requestJokeDetail", R.string.getting_joke, url,
                            RequestMethod.GET, null, null);
                } else if (ACTION_DELETE_FRIEND.equals(action)) {
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("friend_id", bundle.getString("org.eu.ledo.android.extra.ID"));
                    response = handleFetch("deleteFriend", R.string.deleting, WSConstants.getBaseUrl((MyApp)getApplication()) + "/api/delete-friend",
                            RequestMethod.POST, params, null);
                } else if (ACTION_REQUEST_FRIENDSHIP.equals(action)) {
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("friend_id", bundle.getString("org.eu.ledo.android.extra.ID"));
                    response = handleFetch("requestFriendship", R.string.loading, WSConstants.getBaseUrl((MyApp)getApplication()) + "/api/request-friendship",
                            RequestMethod.POST, params, null);
                } else if (ACTION_HANDLE_FRIENDSHIP_REQUEST.equals(action)) {
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("friend_id", bundle.getString("org.eu.ledo.android.extra.ID"));
                    params.put("state", bundle.getString("org.eu.ledo.android.extra.NOTIFY"));
                    response = handleFetch("handleFriendshipRequest", R.string.loading, WSConstants.getBaseUrl((MyApp)getApplication()) + "/api/handle-friend-request",
                            RequestMethod.POST, params, null);
                    // The broadcast is sent after the request returns, whatever its outcome, so
                    // listeners refresh their friend list even when the answer failed.
                    sendBroadcast(new Intent().setAction( "com.seltania.action.UPDATE_FRIENDS_LIST" ));
                } else if (ACTION_UNFOLLOW_FRIEND.equals(action)) {
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("friend_id", bundle.getString("org.eu.ledo.android.extra.ID"));
                    response = handleFetch("unfollowFriend", R.string.loading, WSConstants.getBaseUrl((MyApp)getApplication()) + "/api/unfollow-friend",
                            RequestMethod.POST, params, null);
                } else if (ACTION_FOLLOW_FRIEND.equals(action)) {
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("friend_id", bundle.getString("org.eu.ledo.android.extra.ID"));
                    response = handleFetch("followFriend", R.string.loading, WSConstants.getBaseUrl((MyApp)getApplication()) + "/api/follow-friend",
                            RequestMethod.POST, params, null);
                } else if (ACTION_COMMENT_USER_WALL.equals(action)) {
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("wallOwner", bundle.getString("org.eu.ledo.android.extra.SLUG"));
                    params.put("message", bundle.getString("org.eu.ledo.android.extra.TEXT"));
                    params.put("notify", bundle.getString("org.eu.ledo.android.extra.NOTIFY"));
                    response = handleFetch("commentUserWall", R.string.commenting, WSConstants.getBaseUrl((MyApp)getApplication()) + "/api/post-wall",
                            RequestMethod.POST, params, null);
                } else if (ACTION_COMMENT_THREAD.equals(action)) {
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("thread_id", bundle.getString("org.eu.ledo.android.extra.ID"));
                    params.put("text", bundle.getString("org.eu.ledo.android.extra.TEXT"));
                    response = handleFetch("commentThread", R.string.commenting, WSConstants.getBaseUrl((MyApp)getApplication()) + "/api/comment-thread",
                            RequestMethod.POST, params, null);
                } else if (ACTION_LIKE_JOKE.equals(action)) {
                    // The like is a GET, with the slug as the last path segment.
                    response = handleFetch("likeJoke", R.string.loading, WSConstants.getBaseUrl((MyApp)getApplication()) + "/api/like-joke/" + bundle.getString("org.eu.ledo.android.extra.SLUG"),
                            RequestMethod.GET, null, null);
                } else if (ACTION_COMMENT_JOKE.equals(action)) {
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("jokeSlug", bundle.getString("org.eu.ledo.android.extra.SLUG"));
                    params.put("text", bundle.getString("org.eu.ledo.android.extra.TEXT"));
                    response = handleFetch("commentJoke", R.string.commenting, WSConstants.getBaseUrl((MyApp)getApplication()) + "/api/comment-joke",
                            RequestMethod.POST, params, null);
                } else if (ACTION_SHARE_JOKE.equals(action)) {
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("jokeSlug", bundle.getString("org.eu.ledo.android.extra.SLUG"));

                    // The NOTIFY extra carries the receivers string for this action, unlike the
                    // wall comment where it carries "1" or "0".
                    params.put("receivers", bundle.getString("org.eu.ledo.android.extra.NOTIFY"));
                    response = handleFetch("shareJoke", R.string.sharing, WSConstants.getBaseUrl((MyApp)getApplication()) + "/api/share-joke",
                            RequestMethod.POST, params, null);
                } else if (ACTION_MOMENTUM_DATA.equals(action)) {
                    // getInt returns 0 when the extra is missing, so a missing id asks for
                    // get-momentum/0.
                    String url = WSConstants.getBaseUrl((MyApp)getApplication()) + "/api/get-momentum/" + bundle.getInt("org.eu.ledo.android.extra.ID");
                    response = handleFetch("requestMomentumDetail", R.string.getting_momentum, url,
                            RequestMethod.GET, null, null);
                } else if (ACTION_COMMENT_MATCH.equals(action)) {
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("matchId", bundle.getString("org.eu.ledo.android.extra.ID"));
                    params.put("text", bundle.getString("org.eu.ledo.android.extra.TEXT"));
                    response = handleFetch("commentMatch", R.string.commenting, WSConstants.getBaseUrl((MyApp)getApplication()) + "/api/comment-match",
                            RequestMethod.POST, params, null);
                } else if (ACTION_GET_MEDIAFANPAGES.equals(action)) {

                    response = handleFetch("mediaFanpages", R.string.getting_medios, WSConstants.getBaseUrl((MyApp)getApplication()) + "/api/news/get-media-fanpages",
                            RequestMethod.GET, null, null);
                } else if (ACTION_ADD_MEDIAFANPAGES.equals(action)) {

                    HashMap<String, String> params = new HashMap<String, String>();
                    // TEXT2 becomes removemfp and TEXT becomes addmfp, matching the order of the
                    // arguments to addMediaFanpages.
                    params.put("removemfp", bundle.getString("org.eu.ledo.android.extra.TEXT2"));
                    params.put("addmfp", bundle.getString("org.eu.ledo.android.extra.TEXT"));

                    response = handleFetch("addMediaFanpages", R.string.saving_medios, WSConstants.getBaseUrl((MyApp)getApplication()) + "/api/news/add-media-fanpages",
                            RequestMethod.POST, params, null);
                } else if (ACTION_DEL_MEDIAFANPAGES.equals(action)) {
                    response = handleFetch("delMediaFanpages", R.string.del_medio, WSConstants.getBaseUrl((MyApp)getApplication()) + "/api/news/delete-media-fanpages/" + bundle.getString("org.eu.ledo.android.extra.TEXT"),
                            RequestMethod.GET, null, null);
                } else if (ACTION_GET_ARTICLES.equals(action)) {

                    // The int offset and the medios text are joined into the path; the segments
                    // between them are passed as written.
                    response = handleFetch("getArticles", R.string.get_articles, WSConstants.getBaseUrl((MyApp)getApplication()) + "/api/news/get-articles/" + bundle.getInt("org.eu.ledo.android.extra.ID") + "/6/%23/" + bundle.getString("org.eu.ledo.android.extra.TEXT"),
                            RequestMethod.GET, null, null);
                } else if (ACTION_GET_ARTICLE_DETAIL.equals(action)) {
                    response = handleFetch("getArticleDetail", R.string.get_article, WSConstants.getBaseUrl((MyApp) getApplication()) + "/api/news/detail/" + bundle.getString("org.eu.ledo.android.extra.SLUG"),
                            RequestMethod.GET, null, null);
                } else if (ACTION_LIKE_ARTICLE.equals(action)) {
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("slug", bundle.getString("org.eu.ledo.android.extra.SLUG"));
                    params.put("value", bundle.getString("org.eu.ledo.android.extra.TEXT"));
                    response = handleFetch("likeArticle", R.string.loading, WSConstants.getBaseUrl((MyApp) getApplication()) + "/api/news/like-article",
                            RequestMethod.POST, params, null);
                } else if (ACTION_HANDLE_ANALYTICS.equals(action)) {
                    // The analytics and contact branches post the caller's map unchanged. A
                    // missing map gives null params, and WSCall then adds no parameters.
                    HashMap<String, String> params = (HashMap<String, String>)bundle.get("org.eu.ledo.android.param.HASHMAP");
                    response = handleFetch("handleAnalytics", R.string.loading, WSConstants.getBaseUrl((MyApp) getApplication()) + "/api/analytics/handle",
                            RequestMethod.POST, params, null);
                } else if (ACTION_CHECK_REGISTERED_CONTACTS.equals(action)) {
                    HashMap<String, String> params = (HashMap<String, String>)bundle.get("org.eu.ledo.android.param.HASHMAP");
                    response = handleFetch("checkRegisteredContacts", R.string.loading, WSConstants.getBaseUrl((MyApp) getApplication()) + "/api/contacts/check-registered",
                            RequestMethod.POST, params, null);
                } else if (ACTION_ADD_CONTACTS_AS_FRIENDS.equals(action)) {
                    HashMap<String, String> params = (HashMap<String, String>)bundle.get("org.eu.ledo.android.param.HASHMAP");
                    response = handleFetch("addContactsAsFriends", R.string.loading, WSConstants.getBaseUrl((MyApp) getApplication()) + "/api/contacts/add-friends",
                            RequestMethod.POST, params, null);
                } else if (ACTION_INVITE_CONTACTS.equals(action)) {
                    HashMap<String, String> params = (HashMap<String, String>)bundle.get("org.eu.ledo.android.param.HASHMAP");
                    response = handleFetch("inviteContacts", R.string.loading, WSConstants.getBaseUrl((MyApp) getApplication()) + "/api/contacts/invite",
                            RequestMethod.POST, params, null);
                } else if (ACTION_GET_MATCH_HEADER.equals(action)) {
                    response = handleFetch("getMatchHeader", R.string.getting_match_details, WSConstants.getBaseUrl((MyApp)getApplication()) + "/api/get-match-header",
                            RequestMethod.GET, null, null);
                } else if (ACTION_GET_HOME_EVENT.equals(action)) {
                    response = handleFetch("getHomeEvent", R.string.get_article, WSConstants.getBaseUrl((MyApp) getApplication()) + "/api/home/get-home-event",
                            RequestMethod.GET, null, null);
                } else if (ACTION_GET_WALL_FEED.equals(action)) {
                    int id =  bundle.getInt("org.eu.ledo.android.extra.ID");
                    String url = WSConstants.getBaseUrl((MyApp)getApplication()) + "/api/home/get-wall-feed";
                    // A missing extra reads as 0, which counts as present and appends /0.
                    if(id >= 0){
                        url = url + "/" + id;
                    }
                    response = handleFetch("getWallFeed", R.string.loading, url,
                            RequestMethod.GET, null, null);
                } else if (ACTION_GET_THREADS.equals(action)) {
                    String url = WSConstants.getBaseUrl((MyApp)getApplication()) + "/api/forum/get-threads";
                    if(slug != null && slug.trim().length() > 0){
                        url = url + "/" + slug;
                    }
                    response = handleFetch("getThreads", R.string.loading, url,
                            RequestMethod.GET, null, null);
                } else if (ACTION_LIKE_THREAD.equals(action)) {
                    int id =  bundle.getInt("org.eu.ledo.android.extra.ID");
                    String value =  bundle.getString("org.eu.ledo.android.extra.TEXT");
                    // String concatenation turns a null value into the text "null" in the path.
                    String url = WSConstants.getBaseUrl((MyApp)getApplication()) + "/api/forum/like-thread/" + id +"/" + value;
                    response = handleFetch("likeThread", R.string.loading, url,
                            RequestMethod.POST, null, null);
                } else if (ACTION_LIKE_COMMENT.equals(action)) {
                    int id =  bundle.getInt("org.eu.ledo.android.extra.ID");
                    String route =  bundle.getString("org.eu.ledo.android.param.ACTION");
                    String value =  bundle.getString("org.eu.ledo.android.extra.TEXT");
                    // replace runs on the literal template before it is joined to the base URL, so
                    // only that template's {route} is filled. A null route makes replace throw.
                    String url = WSConstants.getBaseUrl((MyApp)getApplication()) + "/api/{route}/like-comment".replace("{route}", route) + "/" + id + "/" + value;
                    response = handleFetch("likeComment", R.string.loading, url,
                            RequestMethod.POST, null, null);
                } else if (ACTION_REPORT_COMMENT.equals(action)) {
                    int id =  bundle.getInt("org.eu.ledo.android.extra.ID");
                    String route =  bundle.getString("org.eu.ledo.android.param.ACTION");
                    String url = WSConstants.getBaseUrl((MyApp)getApplication()) + "/api/{route}/report-comment".replace("{route}", route) + "/" + id;
                    response = handleFetch("reportComment", R.string.loading, url,
                            RequestMethod.POST, null, null);
                }
                // A reply counts as success only when it holds error set to false. optBoolean
                // defaults to true, so a reply with no error key is reported as a failure.
                if (response == null || response.optBoolean("error", true)) {
                    // A reply flagged notLoggedIn sends the user to the login screen instead of
                    // sending an error message. FLAG_ACTIVITY_NEW_TASK is needed to start an
                    // activity from a service.
                    if(response != null && response.has("notLoggedIn")){
                        startActivity(new Intent(this, SelectTeamActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }else{
                        // The error code is chosen by priority: UNKNOWN, replaced by the reply's
                        // errorType, replaced by NO_NETWORK when connectivity dropped during this
                        // intent or is down now. For example, when offline, handleFetch returns
                        // the NETWORK type and the isConnected check then turns it into
                        // NO_NETWORK.
                        bundle.putString("org.eu.ledo.android.param.ERROR", "org.eu.ledo.android.error.UNKNOWN");
                        if (response != null && !response.optString("errorType").isEmpty()) {
                            bundle.putString("org.eu.ledo.android.param.ERROR", response.optString("errorType"));
                        }
                        if (this.abortedConnection || !((MyApp) this.getApplication()).isConnected()) {
                            bundle.putString("org.eu.ledo.android.param.ERROR", "org.eu.ledo.android.error.NO_NETWORK");
                        }
                        // The error bundle is the intent's own extras with ERROR, STATUS and
                        // ACTION set on it, so it also carries the request's other extras. Its
                        // ACTION is the intent's action name, not the task name used in start and
                        // done messages.
                        bundle.putString("org.eu.ledo.android.param.STATUS", "org.eu.ledo.android.TASK_ERROR");
                        bundle.putString("org.eu.ledo.android.param.ACTION", action);
                        sendMessage(bundle);
                    }
                }
            }
        }

        // This pairs with the registration at the top of the method and also runs when the intent
        // was null.
        unregisterReceiver(connectivityChangeReceiver);
    }

    /**
     * Sends a start message and runs WSCall only when the app reports a connection. A parsed
     * object goes through dbHandler and is posted as done. A text result or null becomes an error
     * object with the SERVER or NETWORK type, and no done message is sent for it.
     */
    public JSONObject handleFetch(String action, int message, String url,
                             RequestMethod method, HashMap<String, String> params,
                             HashMap<String, String> headers) {
        startTask(action, message);
        Object result = null;
        Log.d("IntentService", url);
        // When offline, result stays null, so the NETWORK error is returned without any request
        // being made.
        if(((MyApp)this.getApplication()).isConnected()){
            result = DataService.WSCall(url, method, params, headers);
        }
        JSONObject object;
        if(result instanceof JSONObject){
            // Only this path sends a done message, and the result crosses as JSON text from
            // toString.
            JSONObject wsOutput = dbHandler(action, (JSONObject) result);
            endTask(action, wsOutput.toString());
            object = wsOutput;
        }else{
            if(result instanceof String){
                try {
                    // org.json accepts the unquoted keys in these literals, so each parses to an
                    // object with error true and an errorType string.
                    return new JSONObject("{ error: true, errorType: \"org.eu.ledo.android.error.SERVER\" }");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // null covers both the offline case and an exception caught inside WSCall.
            if(result == null){
                try {
                    return new JSONObject("{ error: true, errorType: \"org.eu.ledo.android.error.NETWORK\" }");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // This is reached only when building one of the error objects above throws.
            try {
                object = new JSONObject("{ error: true }");
            } catch (JSONException e) {
                e.printStackTrace();
                object = null;
            }
        }
        return object;
    }

    // Stores fetched teams locally and merges them with the ones already in the database
    private JSONObject dbHandler(String action, JSONObject result) {
        // The yyyy-MM-dd stamp is saved as the last-update value that the next incremental team
        // fetch appends to its path.
        String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        if(action.equals("getLocalTeams") || action.equals("getNationalTeams")){
            try{
                HashMap<String, String> params;
                if(action.equals("getLocalTeams")){
                    // The stamp is written before the merge and only when the reply parsed as an
                    // object, so a failed fetch keeps the previous stamp.
                    MyApplication.sharedPrefs.edit().putString("lastupdate_localTeam", date).commit();
                    params = new HashMap<String, String>();
                    params.put("team_type", "club");
                }else{
                    MyApplication.sharedPrefs.edit().putString("lastupdate_nationalTeam", date).commit();
                    params = new HashMap<String, String>();
                    params.put("team_type", "national");
                }
                TeamHelper th = MyDBHandler.getTeamHelper(this);
                // Existing rows are read before the new ones are stored, so the merged list holds
                // old rows first, then the fetched ones. For example, 40 stored and 3 fetched give
                // items of length 43 and count 43.
                JSONArray dbTeams = th.jsonFindBy(params, null, 0, 0);
                // optJSONArray returns null when items is missing or not an array, and concatArray
                // skips null inputs.
                JSONArray teams = result.optJSONArray("items");
                th.store(teams);
                JSONArray fullTeams = concatArray(dbTeams, teams);
                // The reply the caller gets therefore holds every cached team of that type, not
                // only what the server sent.
                result.remove("items");
                result.put("items", fullTeams);
                result.remove("count");
                result.put("count", fullTeams.length());
            }catch (JSONException e) {
                // A JSON error leaves the reply partly rewritten, but it is still returned.
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Messages for a null messenger are dropped. A remote failure, such as a caller that has gone
     * away, is logged and does not stop the worker.
     */
    private void sendMessage(Bundle b){
        if(messenger != null){
            Message msg = Message.obtain();
            try{
                msg.setData(b);
                messenger.send(msg);
            }catch (DeadObjectException e){
                // DeadObjectException is a subclass of RemoteException, so it has to be caught
                // first for this block to compile.
                Log.i("Error", String.valueOf(e.getMessage()));
            }catch (RemoteException e) {
                Log.i("Error", String.valueOf(e.getMessage()));
            }
        }
    }

    /**
     * The start bundle carries the task name and a string resource id that the caller can use for
     * progress text.
     */
    private void startTask(String action, int message){
        Bundle bundle = new Bundle();
        bundle.putString("org.eu.ledo.android.param.ACTION", action);
        // The status strings use different namespaces: start uses the .status. segment, while done
        // and error do not. Listeners must compare the exact strings.
        bundle.putString("org.eu.ledo.android.param.STATUS", "org.eu.ledo.android.status.TASK_START");
        bundle.putInt("org.eu.ledo.android.param.MESSAGE", message);

        sendMessage(bundle);
    }

    /**
     * result is JSON text, not an object, so receivers parse it again.
     */
    private void endTask(String action, String result){
        Bundle bundle = new Bundle();
        bundle.putString("org.eu.ledo.android.param.ACTION", action);
        bundle.putString("org.eu.ledo.android.param.STATUS", "org.eu.ledo.android.TASK_DONE");
        bundle.putString("org.eu.ledo.android.param.RESULT", result);

        sendMessage(bundle);
    }

    /**
     * Copies elements in argument order into a new array and skips null arguments. For example,
     * [a,b], null and [c] give [a,b,c].
     */
    public JSONArray concatArray(JSONArray... arrs)
            throws JSONException {
        JSONArray result = new JSONArray();
        for (JSONArray arr : arrs) {
            if(arr != null){
                for (int i = 0; i < arr.length(); i++) {
                    result.put(arr.get(i));
                }
            }
        }
        return result;
    }

    /**
     * Enables exactly one of two launcher aliases based on the drawable id; any other id disables
     * both. DONT_KILL_APP keeps the app's own process running while the components change.
     */
    private void setIcon(int icon) {
        PackageManager pm = this.getPackageManager();
        ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);

        pm.setComponentEnabledSetting(new ComponentName(this, "com.seltania.udechile.MainLauncher"),
                icon == R.drawable.ic_launcher ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

        pm.setComponentEnabledSetting(new ComponentName(this, "com.seltania.udechile.BGHLauncher"),
                icon == R.drawable.seltania_login ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

        // Restart the launchers so the new icon shows up
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_HOME);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // This finds every activity that answers the home intent, that is, the installed
        // launchers.
        List<ResolveInfo> resolves = pm.queryIntentActivities (i, 0);
        for(ResolveInfo res : resolves)
        {
            if (res.activityInfo != null) {
                // killBackgroundProcesses affects only background processes and needs the
                // KILL_BACKGROUND_PROCESSES permission.
                am.killBackgroundProcesses(res.activityInfo.packageName);
            }
        }
    }
}
