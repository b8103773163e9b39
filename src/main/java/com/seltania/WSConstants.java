/*
 * Collects the web service constants: request paths relative to BASE_URL, two login redirect route
 * names, task identifier strings, and the local database name and version. getBaseUrl builds the
 * host part and adds a locale segment only when MyApp's current locale differs from its default.
 * Paths start with "/" and BASE_URL has no trailing slash, so plain concatenation gives a
 * well-formed URL.
 */
package com.seltania;

import org.eu.ledo.android.Constants;

/**
 * Extends Constants from the shared library, so those members are also reachable through this
 * class.
 */
public class WSConstants extends Constants {
    /**
     * No trailing slash; getBaseUrl appends "/" plus a locale to it, and paths are appended after
     * that.
     */
    public static final String BASE_URL = "https://www.sportsapp.example";

    public static final String LOGIN = "/api/login/validate";
    public static final String LOGOUT = "/logout";
    /**
     * Ends with "/", unlike most paths, so anything appended directly becomes a further path
     * segment.
     */
    public static final String REGISTER = "/register/";
    public static final String TERMS_AND_CONDITIONS = "/privacy";
    public static final String GET_TOKEN = "/api/get-token";
    public static final String SEARCH_USER = "/api/find-friend";
    public static final String GET_FRIEND_REQUESTS = "/api/get-friend-requests";
    public static final String REQUEST_FRIENDSHIP = "/api/request-friendship";
    public static final String CHECK_REGISTERED_CONTACTS = "/api/contacts/check-registered";
    public static final String GET_MATCHES = "/api/get-matches";
    public static final String GET_MATCH_DETAILS = "/api/get-match";
    /**
     * A full absolute address over plain http, not a path, so it must not be joined onto
     * getBaseUrl.
     */
    public static final String PLAY_URL = "http://www.sportsapp.example/mobile-app-download";
    public static final String GET_MATCH_HEADER = "/api/get-match-header";
    public static final String GET_CONFIG = "/api/get-config";
    public static final String SET_CONFIG = "/api/set-config";
    public static final String GET_MOMENTUM = "/api/get-momentum";
    public static final String GET_JOKES = "/api/get-jokes";
    public static final String GET_JOKE = "/api/get-joke";
    public static final String LIKE_JOKE = "/api/like-joke";
    public static final String SHARE_JOKE = "/api/share-joke";
    public static final String COMMENT_USER_WALL= "/api/post-wall";
    public static final String COMMENT_JOKE = "/api/comment-joke";
    public static final String HANDLE_ANALYTICS= "/api/analytics/handle";
    public static final String HANDLE_FRIENDSHIP_REQUEST = "/api/handle-friend-request";
    public static final String VERSION_CHECK = "/api/version-check";
    /**
     * These two are route names, not paths; getCredentials sends them as "_target_path" and
     * "_failure_path".
     */
    public static final String LOGIN_OK_REDIRECT = "seltania_ws_default_loginok";
    public static final String LOGIN_ERROR_REDIRECT = "seltania_ws_default_loginerror";
    public static final String INVITE_CONTACTS = "/api/contacts/invite";
    /**
     * A static image path on the same host, not an API call.
     */
    public static final String LOGO = "/images/static/logo_seltania_square.jpg";
    public static final String UNFOLLOW_FRIEND = "/api/unfollow-friend";
    public static final String FOLLOW_FRIEND = "/api/follow-friend";
    public static final String ADD_CONTACTS_AS_FRIENDS = "/api/contacts/add-friends";
    public static final String DELETE_FRIEND = "/api/delete-friend";
    public static final String GET_FRIENDS = "/api/get-friends";
    /**
     * Trailing "/" as with REGISTER, so a value appended to it becomes the last path segment.
     */
    public static final String GET_USER_PROFILE = "/api/user/profile/";
    public static final String GET_USER_WALL = "/api/home/get-wall";
    public static final String GET_WALL_FEED = "/api/home/get-wall-feed";
    public static final String GET_SUGGESTED_FRIENDS = "/api/get-suggested-friends";
    public static final String GET_PERSONS = "/api/get-persons";
    public static final String GET_TEAMS = "/api/teams/all";
    public static final String GET_NATIONAL_TEAMS = "/api/teams/national";
    public static final String GET_LOCAL_TEAMS = "/api/teams/local";
    public static final String GET_VENUES = "/api/get-venue";
    public static final String GET_CITIES = "/api/get-cities";

    /**
     * The paths from here to COMMENT_THREAD follow the same leading-slash rule as those above.
     */
    public static final String GET_COMPETITIONS = "/api/competitions/all";
    public static final String GET_SEASONS = "/api/get-seasons";
    public static final String GET_ROUNDS  = "/api/get-rounds";
    public static final String GET_MATCH_COMMENTS = "/api/match-comments";
    public static final String COMMENT_MATCH = "/api/comment-match";
    public static final String GET_SCORERS = "/api/get-scorers";
    public static final String GET_RANKINGS= "/api/get-rankings";
    public static final String GET_AREAS = "/api/get-areas";
    public static final String GET_HOME_EVENT = "/api/home/get-home-event";
    public static final String GET_MEDIAFANPAGES = "/api/news/get-media-fanpages";
    public static final String ADD_MEDIAFANPAGES = "/api/news/add-media-fanpages";
    public static final String DEL_MEDIAFANPAGES = "/api/news/delete-media-fanpages";
    public static final String GET_ARTICLES = "/api/news/get-articles";
    public static final String GET_ARTICLE_DETAIL = "/api/news/detail";
    public static final String LIKE_ARTICLE = "/api/news/like-article";
    public static final String GET_THREADS = "/api/forum/get-threads";
    public static final String GET_THREAD =  "/api/get-thread";
    /**
     * "{route}" here and in REPORT_COMMENT is a literal placeholder; it must be replaced before
     * the path is used, or the braces are sent as written.
     */
    public static final String LIKE_COMMENT = "/api/{route}/like-comment";
    public static final String REPORT_COMMENT = "/api/{route}/report-comment";
    public static final String LIKE_THREAD = "/api/forum/like-thread";
    public static final String COMMENT_THREAD =  "/api/comment-thread";

    /**
     * Task identifiers are camelCase names, not paths; they don't pair one-to-one with the paths
     * above, e.g. the three login tasks against the one LOGIN path.
     */
    public static final String TASK_BASIC_LOGIN = "basicLogin";
    public static final String TASK_ANONYMOUS_LOGIN = "anonymousLogin";
    public static final String TASK_FACEBOOK_LOGIN = "facebookLogin";
    public static final String TASK_GET_TOKEN = "getToken";
    public static final String TASK_SEARCH_USER = "searchUser";
    public static final String TASK_GET_FRIEND_REQUESTS = "getFriendRequests";
    public static final String TASK_REQUEST_FRIENDSHIP = "requestFriendship";
    public static final String TASK_CHECK_VERSION = "checkVersion";
    public static final String TASK_CHECK_REGISTERED_CONTACTS = "checkRegisteredContacts";
    public static final String TASK_GET_MATCHES = "getMatches";
    public static final String TASK_GET_ROUNDS= "getRounds";
    public static final String TASK_GET_MATCH_DETAILS = "getMatchDetails";
    public static final String TASK_GET_MATCH_HEADER = "getMatchHeader";
    public static final String TASK_MOMENTUM_DETAIL = "requestMomentumDetail";
    public static final String TASK_JOKE_DETAIL = "requestJokeDetail";
    public static final String TASK_THREAD_DETAIL = "requestThreadDetail";
    public static final String TASK_GET_JOKES = "getJokes";
    public static final String TASK_LIKE_JOKE = "likeJoke";
    public static final String TASK_SHARE_JOKE = "shareJoke";
    public static final String TASK_COMMENT_USER_WALL = "commentUserWall";
    public static final String TASK_COMMENT_JOKE = "commentJoke";
    /**
     * Same name as DataService.handleAnalytics, which AnalyticsCampaignTrackingReceiver calls with
     * "gcmId" and "data".
     */
    public static final String TASK_HANDLE_ANALYTICS= "handleAnalytics";
    public static final String TASK_HANDLE_FRIENDSHIP_REQUEST = "handleFriendshipRequest";
    public static final String TASK_INVITE_CONTACTS = "inviteContacts";
    public static final String TASK_UNFOLLOW_FRIEND = "unfollowFriend";
    public static final String TASK_FOLLOW_FRIEND = "followFriend";
    public static final String TASK_GET_USER_PROFILE = "getUserProfile";
    public static final String TASK_GET_SUGGESTED_FRIENDS = "getSuggestedFriends";
    public static final String TASK_ADD_CONTACTS_AS_FRIENDS = "addContactsAsFriends";
    public static final String TASK_DELETE_FRIEND = "deleteFriend";
    public static final String TASK_GET_FRIENDS = "getFriends";
    public static final String TASK_GET_USER_WALL = "getUserWall";
    public static final String TASK_GET_WALL_FEED = "getWallFeed";
    public static final String TASK_GET_NATIONAL_TEAMS = "getNationalTeams";
    public static final String TASK_GET_LOCAL_TEAMS = "getLocalTeams";
    public static final String TASK_GET_COMPETITIONS = "getCompetitions";
    public static final String TASK_GET_SEASONS = "getSeasons";
    public static final String TASK_GET_MATCH_COMMENTS = "getMatchComments";
    public static final String TASK_COMMENT_MATCH = "commentMatch";
    public static final String TASK_GET_SCORERS = "getScorers";
    public static final String TASK_GET_RANKINGS= "getRankings";
    public static final String TASK_GET_AREAS = "getAreas";
    public static final String TASK_GET_CITIES = "getCities";
    public static final String TASK_GET_GAMEWEEKS = "getGameWeeks";
    public static final String TASK_GET_HOME_EVENT = "getHomeEvent";
    /**
     * The value is "mediaFanpages" without a "get" prefix, so compare against this constant rather
     * than a string built from its name.
     */
    public static final String TASK_GET_MEDIAFANPAGES = "mediaFanpages";
    public static final String TASK_ADD_MEDIAFANPAGES = "addMediaFanpages";
    public static final String TASK_DEL_MEDIAFANPAGES = "delMediaFanpages";
    public static final String TASK_GET_ARTICLES = "getArticles";
    public static final String TASK_GET_ARTICLE_DETAIL = "getArticleDetail";
    public static final String TASK_LIKE_ARTICLE = "likeArticle";
    public static final String TASK_GET_THREADS = "getThreads";
    public static final String TASK_LIKE_COMMENT = "likeComment";
    public static final String TASK_REPORT_COMMENT = "reportComment";
    public static final String TASK_LIKE_THREAD = "likeThread";
    public static final String TASK_COMMENT_THREAD = "commentThread";

    /**
     * Name and version of the app's local database; these two values take no part in building
     * URLs.
     */
    public static final String DB_NAME = "main.db";
    public static final int DB_VERSION = 1;

    public static String getBaseUrl(MyApp application) {
        // getLocale is called up to twice, so a change in MyApp.locales between the calls could
        // give a mismatched result; e.g. default "es_AR" with locale "en_US" gives BASE_URL +
        // "/en_US", and "es_AR" gives BASE_URL.
        return !application.getDefaultLocale().equals(application.getLocale()) ? BASE_URL + "/" + application.getLocale() : BASE_URL;
    }
}
