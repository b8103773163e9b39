/*
 * Stand-in for the app's backend, which can't be had: the request router of the replacement
 * server, one method per endpoint group. Every answer is computed from the stored data and the
 * request. Success bodies carry "error": false; failures "error": true and a Spanish
 * "errorMessage"; a call that needs a session and has none answers "notLoggedIn": true, which
 * makes the app go back to its start screen and log in again.
 */
package backend;

import backend.Backend.Request;
import backend.Store.Article;
import backend.Store.Comment;
import backend.Store.Competition;
import backend.Store.Joke;
import backend.Store.Match;
import backend.Store.Round;
import backend.Store.Season;
import backend.Store.Share;
import backend.Store.Source;
import backend.Store.Team;
import backend.Store.User;
import backend.Store.WallThread;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Each instance answers the one Request it was built with, and handle() sends it to exactly one
 * handler method. Every handler builds its reply from ok(), fail() or notLoggedIn() and changes
 * the Store maps and lists in place. The clock value is fixed at construction, so every timestamp
 * written while answering one request is the same "now".
 */
final class Api {
    /**
     * Jokes per page in jokes(). With 10 matching jokes, page 2 covers indexes 8 and 9, and
     * hasMore is false because 12 is not below 10.
     */
    static final int JOKES_PAGE = 4;
    /**
     * Prefix of the "objType" that wallItems puts on like items, e.g. ENTITY + "ThreadLike". The
     * doubled backslashes are Java escapes, so the string holds single backslashes.
     */
    static final String ENTITY = "Seltania\\BaseBundle\\Entity\\";
    /**
     * Source of the session token in token(). Two nextLong values in hex give at most 32
     * characters.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Store s;
    private final Football f;
    private final Request r;
    private final long now;

    Api(Store store, Request request, long now) {
        this.s = store;
        this.r = request;
        this.now = now;
        // Football gets the same store and clock value, so its current season, round and week are
        // judged at the same instant the handlers use.
        this.f = new Football(store, now);
    }

    /** Null when no route matches (the server answers 404). */
    JSONObject handle() throws JSONException {
        // Order matters here. The three top-level routes are tested first. Every other path must
        // start with "api" and have a second segment, or it gets null (404). After that, most
        // routes are chosen by the second segment, and some also by the third.
        List<String> p = r.segments;
        if (p.isEmpty()) return null;
        if (p.get(0).equals("register")) return register();
        if (p.get(0).equals("logout")) return logout();
        // seg(1) is used instead of p.get(1), so a path with only "v2.2" falls through without
        // throwing.
        if (p.get(0).equals("v2.2") && "me".equals(seg(1))) return facebookMe();
        if (!p.get(0).equals("api") || p.size() < 2) return null;
        // b is null when only /api/<a> was sent, and handlers that take it treat null as missing.
        String a = p.get(1), b = seg(2);
        // These two are matched on the third segment before the second is looked at, so
        // /api/<anything>/like-comment/<id>/<value> reaches likeComment. The size check only needs
        // the id segment: for /api/x/like-comment/12, value is seg(4) == null, and the like is
        // toggled.
        if (p.size() >= 4 && "like-comment".equals(b)) return likeComment(seg(3), seg(4));
        if (p.size() >= 4 && "report-comment".equals(b)) return reportComment(seg(3));
        if (a.equals("version-check")) return versionCheck();
        if (a.equals("get-token")) return token();
        if (a.equals("login") || a.equals("login_check")) return login();
        if (a.equals("register")) return register();
        // The third segment is an optional day in yyyy-MM-dd form. Any other kind than local,
        // national or all makes teams() return null.
        if (a.equals("teams")) return teams(b, seg(3));
        if (a.equals("competitions")) return competitions();
        if (a.equals("get-seasons")) return seasons(b);
        if (a.equals("get-rounds")) return rounds(b);
        if (a.equals("get-matches")) return matches(b, seg(3));
        if (a.equals("get-match")) return match(b);
        if (a.equals("match-comments")) return matchComments(b);
        if (a.equals("comment-match")) return commentMatch();
        // viewer() may be null here, and the header is still built for an anonymous caller.
        if (a.equals("get-match-header")) return ok().put("items", f.header(viewer()));
        if (a.equals("get-momentum")) return momentum(b);
        if (a.equals("get-rankings")) return rankings(b);
        if (a.equals("get-scorers")) return scorers(b);
        if (a.equals("get-jokes")) return jokes(b, seg(3));
        if (a.equals("get-joke")) return joke(b);
        if (a.equals("like-joke")) return likeJoke(b);
        if (a.equals("comment-joke")) return commentJoke();
        if (a.equals("share-joke")) return shareJoke();
        if (a.equals("find-friend")) return findFriend();
        if (a.equals("get-friends")) return friends();
        if (a.equals("get-friend-requests")) return friendRequests();
        if (a.equals("get-suggested-friends")) return suggestedFriends();
        if (a.equals("request-friendship")) return requestFriendship();
        if (a.equals("handle-friend-request")) return handleFriendRequest();
        if (a.equals("delete-friend")) return deleteFriend();
        if (a.equals("follow-friend")) return follow(true);
        if (a.equals("unfollow-friend")) return follow(false);
        // These routes need both segments to match. For example, /api/home alone reaches no
        // handler and ends in null.
        if (a.equals("user") && "profile".equals(b)) return profile(seg(3));
        if (a.equals("home") && "get-wall".equals(b)) return wall(seg(3));
        if (a.equals("home") && "get-wall-feed".equals(b)) return wallFeed(seg(3));
        if (a.equals("home") && "get-home-event".equals(b)) return homeEvent();
        if (a.equals("post-wall")) return postWall();
        if (a.equals("get-thread")) return thread(b);
        if (a.equals("comment-thread")) return commentThread();
        if (a.equals("forum") && "get-threads".equals(b)) return threads(seg(3));
        if (a.equals("forum") && "like-thread".equals(b)) return likeThread(seg(3), seg(4));
        if (a.equals("news")) return news(b);
        if (a.equals("contacts")) return contacts(b);
        if (a.equals("analytics") && "handle".equals(b)) return analytics();
        return null;
    }

    // ---- helpers ----

    private String seg(int i) {
        // An index past the end gives null instead of throwing, so optional trailing segments read
        // as null.
        return i < r.segments.size() ? r.segments.get(i) : null;
    }

    static JSONObject ok() throws JSONException {
        // Base of every success reply. Callers chain further put calls onto the object it returns.
        return new JSONObject().put("error", false);
    }

    static JSONObject fail(String message) throws JSONException {
        return new JSONObject().put("error", true).put("errorMessage", message);
    }

    private static JSONObject notLoggedIn() throws JSONException {
        // Still carries "error": true and the message from fail(), with the extra flag added.
        return fail("Debe iniciar sesión para continuar.").put("notLoggedIn", true);
    }

    private User viewer() {
        Backend.Session se = r.session(false);
        // A missing session, a session with no user id, or an id no longer in s.users all give
        // null. Handlers treat null as not logged in.
        return se == null || se.userId == null ? null : s.users.get(se.userId);
    }

    private static int toInt(String v, int dflt) {
        try {
            // Whitespace is trimmed first. " 7 " gives 7, while null, "" and "7a" give dflt,
            // because parseInt throws on them.
            return v == null ? dflt : Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    private static boolean empty(String v) {
        // A parameter holding the text "null", with or without spaces around it, counts the same
        // as a missing or blank one.
        return v == null || v.trim().isEmpty() || v.trim().equals("null");
    }

    private static JSONArray usersJson(List<User> list, User viewer, Store s) throws JSONException {
        JSONArray a = new JSONArray();
        // Keeps the list's order; each user is rendered as the given viewer sees them.
        for (User u : list) a.put(s.userJson(u, viewer));
        return a;
    }

    private static void sortByName(List<User> list) {
        Collections.sort(list, new Comparator<User>() {
            public int compare(User a, User b) {
                // Compares Store.fold of the full names, not the raw strings.
                return Store.fold(a.fullName()).compareTo(Store.fold(b.fullName()));
            }
        });
    }

    /** value "1" likes, "0" unlikes, anything else toggles. Returns whether it is now liked. */
    private boolean setLike(Map<Integer, Long> likes, int user, String value) {
        // Worked case: if user 5 is in likes and value is null, like becomes false and the entry
        // is removed. If value is "1" and the user already liked, the put below is skipped, so the
        // first timestamp stays.
        boolean like = "1".equals(value) ? true : "0".equals(value) ? false : !likes.containsKey(user);
        // Keeping the first timestamp matters because wallItems dates each like item by this
        // value.
        if (like && !likes.containsKey(user)) likes.put(user, now);
        if (!like) likes.remove(user);
        return like;
    }

    // ---- start-up, sessions, login ----

    private JSONObject versionCheck() throws JSONException {
        // A backend.minVersion system property overrides the stored minVersion, and with neither
        // the minimum is 1. s.version must hold a "locales" array, or getJSONArray throws
        // JSONException. defaultLocale falls back to es_AR.
        int min = Integer.getInteger("backend.minVersion", s.version.optInt("minVersion", 1));
        return ok().put("minVersion", min).put("locales", s.version.getJSONArray("locales"))
                .put("defaultLocale", s.version.optString("defaultLocale", "es_AR"));
    }

    private JSONObject token() throws JSONException {
        Backend.Session se = r.session(true);
        // The token is made once per session and then reused. login() and register() compare
        // _csrf_token against it, so a client must call get-token before either.
        if (se.token == null) se.token = Long.toHexString(RANDOM.nextLong()) + Long.toHexString(RANDOM.nextLong());
        return ok().put("token", se.token);
    }

    private boolean csrfValid() {
        Backend.Session se = r.session(false);
        String t = r.param("_csrf_token");
        // False when there is no session, no token has been issued yet, or the parameter is
        // missing, since equals(null) is false.
        return se != null && se.token != null && se.token.equals(t);
    }

    private JSONObject loggedIn(User u, boolean created) throws JSONException {
        // Storing the id in the request's session is what lets viewer() find this user on later
        // calls.
        r.session(true).userId = u.id;
        String gcm = r.param("gcmId");
        // A non-empty gcmId replaces the stored push id; an empty or missing one leaves it
        // unchanged.
        if (!empty(gcm)) u.pushId = gcm;
        return ok().put("user", s.ownUserJson(u)).put("created", created);
    }

    private JSONObject login() throws JSONException {
        if (!csrfValid()) return fail("La sesión expiró. Vuelva a intentarlo.");
        String email = r.param("_username");
        String pass = r.param("_password");
        // The password is compared with equals. Accounts created without a password, such as
        // social-network ones, have a null password and always fail here. Guests can log in with
        // invitado{id}@anonymous and invitado{id}, as newUser sets them.
        User u = empty(email) ? null : s.userByEmail(email);
        if (u == null || u.password == null || !u.password.equals(pass)) {
            return fail("El e-mail o la contraseña son incorrectos.");
        }
        return loggedIn(u, false);
    }

    /**
     * Stand-in for Facebook's Graph API "me" (the SDK's version segment, graph.facebook.com): the
     * user of the access token, with an id and a name computed from it (the same token, the same id).
     */
    private JSONObject facebookMe() throws JSONException {
        String token = r.param("access_token");
        // This error object has the Graph API's shape, not the ok()/fail() shape used elsewhere.
        if (empty(token)) {
            return new JSONObject().put("error", new JSONObject().put("type", "OAuthException").put("code", 2500)
                    .put("message", "An active access token must be used to query information about the current user."));
        }
        // The hash is masked to 32 unsigned bits and offset, so the id lies between 100000000000
        // and 100004294967295. The name takes the last four digits: id 100000012345 gives "Usuario
        // de Facebook 2345".
        long id = 100000000000L + (token.hashCode() & 0xffffffffL);
        return new JSONObject().put("id", Long.toString(id)).put("name", "Usuario de Facebook " + id % 10000);
    }

    /** Guest registration (fan/countryfan), e-mail registration (mail/pass) or social-network login (fbid/fbtoken, the app's names). */
    private JSONObject register() throws JSONException {
        if (!csrfValid()) return fail("La sesión expiró. Vuelva a intentarlo.");
        // Both spellings are accepted, and the lower-case one wins when it is non-empty.
        String fbId = r.param("fbid") != null && !empty(r.param("fbid")) ? r.param("fbid") : r.param("fbId");
        String fbToken = !empty(r.param("fbtoken")) ? r.param("fbtoken") : r.param("fbToken");
        String mail = r.param("mail"), pass = r.param("pass");
        Team fan = s.teams.get(toInt(r.param("fan"), -1));
        Team country = s.teams.get(toInt(r.param("countryfan"), -1));
        // A team of the wrong kind is dropped; for example, a national team sent as fan becomes
        // null.
        if (fan != null && !"club".equals(fan.type)) fan = null;
        if (country != null && !"national".equals(country.type)) country = null;
        // The social path goes in order: an account that already has this social id, then an
        // account with this e-mail (which gets the id linked), then a new account.
        if (!empty(fbId)) {
            if (empty(fbToken)) return fail("No se pudo validar la cuenta de la red social.");
            // Linear scan of all users; the first one with a matching socialId wins.
            for (User u : s.users.values()) if (fbId.equals(u.socialId)) return loggedIn(u, false);
            User u = empty(mail) ? null : s.userByEmail(mail);
            if (u != null) {
                u.socialId = fbId;
                return loggedIn(u, false);
            }
            // Without a mail the account gets fb{id}@users.example and a null password. Without a
            // name it gets "Usuario".
            u = newUser(empty(r.param("name")) ? "Usuario" : r.param("name"), r.param("surname"),
                    empty(mail) ? "fb" + fbId + "@users.example" : mail.trim(), null, fan, country);
            u.socialId = fbId;
            return loggedIn(u, true);
        }
        if (!empty(mail) && !empty(pass)) {
            // repeatpass is only checked when it is sent; leaving it out skips the comparison.
            if (!empty(r.param("repeatpass")) && !pass.equals(r.param("repeatpass"))) {
                return fail("Las contraseñas no coinciden.");
            }
            if (s.userByEmail(mail) != null) return fail("El e-mail ya está registrado.");
            // The default name is the mail's text before '@', at least one character long. "ana@x"
            // gives "ana". "@x" and "ana" both fall back to the first character, "@" and "a".
            return loggedIn(newUser(empty(r.param("name")) ? mail.substring(0, Math.max(1, mail.indexOf('@'))) : r.param("name"),
                    r.param("surname"), mail.trim(), pass, fan, country), true);
        }
        // The guest path is the only one left, and it needs both a valid club and a valid national
        // team. A request with nothing usable fails here.
        if (fan == null || country == null) return fail("Debe elegir su equipo y su selección.");
        User u = newUser("Invitado", "", null, null, fan, country);
        return loggedIn(u, true);
    }

    /** A null e-mail makes a guest: invitado{id}@anonymous, whose password is the part before '@'. */
    private User newUser(String first, String last, String email, String pass, Team fan, Team country) {
        User u = new User();
        // Users draw their ids from the same s.nextId() sequence as wall threads.
        u.id = s.nextId();
        u.firstName = first.trim();
        // A surname sent as the text "null" becomes an empty surname.
        u.lastName = last == null || last.equals("null") ? "" : last.trim();
        if (email == null) {
            u.email = "invitado" + u.id + "@anonymous";
            u.password = "invitado" + u.id;
        } else {
            u.email = email;
            u.password = pass;
        }
        // Runs of characters outside a-z and 0-9 become '-', and a leading or trailing '-' is cut.
        // A folded name "ana maria" becomes "ana-maria".
        String slug = Store.fold(u.fullName()).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
        // A slug that is taken, empty, or belongs to a guest gets the id appended. For user 42, a
        // taken "ana-maria" becomes "ana-maria-42", and an empty slug becomes "usuario-42".
        if (slug.isEmpty() || s.userBySlug(slug) != null || email == null) slug = (slug.isEmpty() ? "usuario" : slug) + "-" + u.id;
        u.slug = slug;
        // Without a chosen team, the first team of that type in s.teams iteration order is used,
        // or null if there is none.
        u.team = fan != null ? fan : firstTeam("club");
        u.nationalTeam = country != null ? country : firstTeam("national");
        // The user becomes visible to lookups only from this put on.
        s.users.put(u.id, u);
        return u;
    }

    private Team firstTeam(String type) {
        for (Team t : s.teams.values()) if (t.type.equals(type)) return t;
        return null;
    }

    private JSONObject logout() throws JSONException {
        Backend.Session se = r.session(false);
        // Only the user is cleared; the session and its token stay, so a later login needs no new
        // get-token.
        if (se != null) se.userId = null;
        return ok();
    }

    // ---- teams and competitions ----

    /** Teams changed after the date in the path (yyyy-MM-dd; none = all), names in ?lang=. */
    private JSONObject teams(String kind, String since) throws JSONException {
        // local maps to club teams, national to national teams, and all to every type. Any other
        // kind leaves type null and is rejected just below.
        String type = "local".equals(kind) ? "club" : "national".equals(kind) ? "national" : null;
        if (type == null && !"all".equals(kind)) return null;
        // Any since that is not in the yyyy-MM-dd pattern returns every team. Otherwise the day
        // strings are compared as text, and strictly greater, so a team updated on that very day
        // is left out.
        boolean all = since == null || !since.matches("\\d{4}-\\d{2}-\\d{2}");
        String lang = r.param("lang");
        final List<Team> list = new ArrayList<Team>();
        for (Team t : s.teams.values()) {
            if ((type == null || type.equals(t.type)) && (all || Store.day(t.updated).compareTo(since) > 0)) list.add(t);
        }
        JSONArray items = new JSONArray();
        List<JSONObject> sorted = new ArrayList<JSONObject>();
        for (Team t : list) sorted.add(s.teamFull(t, lang));
        // Sorted on the "name" that teamFull produced for the requested lang, so the order follows
        // the language shown.
        Collections.sort(sorted, new Comparator<JSONObject>() {
            public int compare(JSONObject a, JSONObject b) {
                return Store.fold(a.optString("name")).compareTo(Store.fold(b.optString("name")));
            }
        });
        for (JSONObject o : sorted) items.put(o);
        // lastUpdate is today's day string, in the same form the since segment accepts.
        return ok().put("items", items).put("count", items.length()).put("lastUpdate", Store.day(now));
    }

    private JSONObject competitions() throws JSONException {
        JSONArray items = new JSONArray();
        for (Competition c : s.competitions) {
            Season se = f.currentSeason(c);
            Round rd = se == null ? null : f.currentRound(se);
            // org.json's put with a null value removes the key, so a competition without a current
            // season or round simply lacks those keys.
            items.put(new JSONObject().put("name", c.name).put("slug", c.slug).put("logo", c.logo)
                    .put("current", c.current).put("currentSeason", se == null ? null : se.slug)
                    .put("currentRound", rd == null ? null : rd.slug));
        }
        return ok().put("items", items);
    }

    private JSONObject seasons(String slug) throws JSONException {
        // The slug may name a season or a competition. A season is tried first, and its
        // competition is used.
        Season cur = slug == null ? null : f.season(slug);
        Competition c = cur != null ? cur.competition : f.competition(slug);
        if (c == null) return fail("La competición no existe.");
        JSONArray items = new JSONArray();
        for (Season se : c.seasons) {
            items.put(new JSONObject().put("name", se.name).put("slug", se.slug).put("type", "season")
                    .put("current", se == f.currentSeason(c)).put("weeks", new JSONArray()).put("matches", new JSONArray()));
        }
        return ok().put("items", items).put("competition", new JSONObject().put("slug", c.slug).put("name", c.name));
    }

    private JSONObject rounds(String slug) throws JSONException {
        Season se = slug == null ? null : f.season(slug);
        if (se == null) return fail("La temporada no existe.");
        Round current = f.currentRound(se);
        JSONArray items = new JSONArray();
        // Only the round that is identical to currentRound is flagged as current.
        for (Round rd : se.rounds) items.put(f.roundJson(rd, rd == current, viewer()));
        return ok().put("items", items).put("season", new JSONObject().put("slug", se.slug).put("name", se.name));
    }

    /** Week -1 (or 0) means the round's current week; a round without weeks lists all its matches. */
    private JSONObject matches(String slug, String weekArg) throws JSONException {
        Round rd = slug == null ? null : f.round(slug);
        if (rd == null) return fail("La fase no existe.");
        JSONObject res = ok().put("round", new JSONObject().put("slug", rd.slug).put("name", rd.name));
        // A round with no weeks lists all its matches and sends no "weeks" or "week" keys.
        if (rd.weeks.isEmpty()) return res.put("items", f.matchesJson(f.matchesOf(rd), viewer()));
        int week = toInt(weekArg, -1);
        // A missing week, -1 or 0 all become the round's current week, because toInt defaults to
        // -1.
        if (week <= 0) week = f.currentWeek(rd);
        return res.put("items", f.matchesJson(f.matchesOf(rd, week), viewer())).put("weeks", f.weeksJson(rd, week))
                .put("week", week);
    }

    private Match matchById(String id) {
        // The path text is parsed to an integer key, and unparsable text becomes -1.
        return s.matches.get(toInt(id, -1));
    }

    private JSONObject match(String id) throws JSONException {
        Match m = matchById(id);
        if (m == null) return fail("El partido no existe.");
        return ok().put("item", f.matchJson(m, true, viewer()));
    }

    private JSONObject matchComments(String id) throws JSONException {
        Match m = matchById(id);
        if (m == null) return fail("El partido no existe.");
        return ok().put("items", s.commentsJson(m.comments, viewer())).put("count", m.comments.size());
    }

    private JSONObject commentMatch() throws JSONException {
        User v = viewer();
        if (v == null) return notLoggedIn();
        Match m = matchById(r.param("matchId"));
        if (m == null) return fail("El partido no existe.");
        String text = r.param("text");
        if (empty(text)) return fail("El comentario no puede estar vacío.");
        Comment c = s.newComment(v.id, text.trim(), now);
        // Inserted at index 0, so comment lists stay newest first without sorting. Jokes and
        // threads do the same.
        m.comments.add(0, c);
        return ok().put("item", s.commentJson(c, v)).put("count", m.comments.size());
    }

    private JSONObject momentum(String id) throws JSONException {
        JSONObject mo = s.momentums.get(toInt(id, -1));
        if (mo == null) return fail("La promoción no existe.");
        // A copy made through toString, so adding "match" leaves the stored momentum unchanged.
        JSONObject item = new JSONObject(mo.toString());
        // If several matches point at this momentum, the last one in iteration order ends up in
        // "match".
        for (Match m : s.matches.values()) if (m.momentum != null && m.momentum.intValue() == mo.optInt("id")) item.put("match", m.id);
        return ok().put("item", item);
    }

    private JSONObject rankings(String slug) throws JSONException {
        Round rd = slug == null ? null : f.round(slug);
        // The reply is whatever f.rankings builds, not an ok() wrapper made here.
        return rd == null ? fail("La fase no existe.") : f.rankings(rd);
    }

    private JSONObject scorers(String slug) throws JSONException {
        Round rd = slug == null ? null : f.round(slug);
        return rd == null ? fail("La fase no existe.") : ok().put("items", f.scorers(rd));
    }

    // ---- humour ----

    private JSONObject jokeJson(Joke j, User viewer, boolean detail) throws JSONException {
        User a = s.users.get(j.author);
        // titulo/title and jokeSlug/slug carry the same values. "comments" is the full comment
        // array in detail mode and only a count otherwise.
        return new JSONObject().put("id", j.id).put("jokeSlug", j.slug).put("slug", j.slug).put("titulo", j.title)
                .put("title", j.title).put("text", j.text).put("imageUrl", j.image).put("userName", a.fullName())
                .put("userUrl", Store.avatar(a)).put("userSlug", a.slug).put("userId", a.id)
                .put("teamLogo", a.team == null ? "" : Store.logo(a.team)).put("likes", j.likes.size())
                .put("liked", viewer != null && j.likes.containsKey(viewer.id)).put("competition", j.competition)
                .put("date", Store.gmt(j.at)).put("commentsCount", j.comments.size())
                .put("comments", detail ? (Object) s.commentsJson(j.comments, viewer) : (Object) j.comments.size());
    }

    /** Page 0 first, JOKES_PAGE jokes a page, newest first. */
    private JSONObject jokes(String competition, String pageArg) throws JSONException {
        if (competition == null) return fail("La competición no existe.");
        List<Joke> list = new ArrayList<Joke>();
        // Matches on exact equality of the competition text.
        for (Joke j : s.jokes) if (j.competition.equals(competition)) list.add(j);
        Collections.sort(list, new Comparator<Joke>() {
            public int compare(Joke a, Joke b) {
                // Comparing b before a gives newest first.
                return Long.compare(b.at, a.at);
            }
        });
        // A negative or unparsable page becomes 0. A page past the end gives empty items, and
        // hasMore is false.
        int page = Math.max(0, toInt(pageArg, 0));
        JSONArray items = new JSONArray();
        User v = viewer();
        for (int i = page * JOKES_PAGE; i < Math.min(list.size(), (page + 1) * JOKES_PAGE); i++) items.put(jokeJson(list.get(i), v, false));
        return ok().put("items", items).put("page", page).put("count", list.size())
                .put("hasMore", (page + 1) * JOKES_PAGE < list.size());
    }

    private JSONObject joke(String slug) throws JSONException {
        Joke j = slug == null ? null : s.joke(slug);
        // Even the single joke goes under "items".
        return j == null ? fail("El chiste no existe.") : ok().put("items", jokeJson(j, viewer(), true));
    }

    private JSONObject likeJoke(String slug) throws JSONException {
        User v = viewer();
        if (v == null) return notLoggedIn();
        Joke j = slug == null ? null : s.joke(slug);
        if (j == null) return fail("El chiste no existe.");
        boolean liked = setLike(j.likes, v.id, r.param("value"));
        return ok().put("likes", j.likes.size()).put("liked", liked);
    }

    private JSONObject commentJoke() throws JSONException {
        User v = viewer();
        if (v == null) return notLoggedIn();
        // String.valueOf(null) gives "null", so a missing jokeSlug is looked up as that text
        // instead of passing null.
        Joke j = s.joke(String.valueOf(r.param("jokeSlug")));
        if (j == null) return fail("El chiste no existe.");
        if (empty(r.param("text"))) return fail("El comentario no puede estar vacío.");
        Comment c = s.newComment(v.id, r.param("text").trim(), now);
        j.comments.add(0, c);
        return ok().put("item", s.commentJson(c, v)).put("count", j.comments.size());
    }

    /** receivers is the JSON array text of user ids, e.g. "[3,7]". */
    private JSONObject shareJoke() throws JSONException {
        User v = viewer();
        if (v == null) return notLoggedIn();
        Joke j = s.joke(String.valueOf(r.param("jokeSlug")));
        if (j == null) return fail("El chiste no existe.");
        Share sh = new Share();
        sh.joke = j.slug;
        sh.from = v.id;
        sh.at = now;
        // Unknown ids and the viewer's own id are dropped. Viewer 3 sending "[3,7,99]" with no
        // user 99 gives to = [7].
        for (Integer id : Store.ids(r.param("receivers"))) if (s.users.containsKey(id) && id != v.id) sh.to.add(id);
        // Nothing is stored when no valid receiver is left.
        if (sh.to.isEmpty()) return fail("Elija al menos un amigo.");
        s.shares.add(sh);
        return ok().put("receivers", new JSONArray(sh.to));
    }

    // ---- friends ----

    private JSONObject findFriend() throws JSONException {
        User v = viewer();
        if (v == null) return notLoggedIn();
        String q = Store.fold(r.param("text"));
        List<User> found = new ArrayList<User>();
        for (User u : s.users.values()) {
            // An empty query matches nobody. The viewer and guest accounts are never listed.
            if (u.id != v.id && !u.anonymous() && !q.isEmpty() && Store.fold(u.fullName()).contains(q)) found.add(u);
        }
        sortByName(found);
        return ok().put("items", usersJson(found, v, s)).put("count", found.size());
    }

    private JSONObject friends() throws JSONException {
        User v = viewer();
        if (v == null) return notLoggedIn();
        List<User> list = new ArrayList<User>();
        for (Integer id : s.friendIds(v.id)) list.add(s.users.get(id));
        sortByName(list);
        return ok().put("items", usersJson(list, v, s)).put("count", list.size());
    }

    private JSONObject friendRequests() throws JSONException {
        User v = viewer();
        if (v == null) return notLoggedIn();
        List<User> list = new ArrayList<User>();
        for (String k : s.requests.keySet()) {
            // Request keys are "from>to". Only requests addressed to the viewer are kept, in
            // s.requests iteration order, unsorted.
            String[] p = k.split(">");
            if (Integer.parseInt(p[1]) == v.id) list.add(s.users.get(Integer.valueOf(p[0])));
        }
        return ok().put("items", usersJson(list, v, s)).put("count", list.size());
    }

    /** Friends of friends, then fans of the same club; never friends, pending ones or guests. */
    private JSONObject suggestedFriends() throws JSONException {
        User v = viewer();
        if (v == null) return notLoggedIn();
        Set<User> out = new LinkedHashSet<User>();
        // The LinkedHashSet keeps first-seen order and drops duplicates, so friends of friends
        // come before club fans. u.team == v.team compares identity.
        for (Integer f1 : s.friendIds(v.id)) for (Integer f2 : s.friendIds(f1)) out.add(s.users.get(f2));
        for (User u : s.users.values()) if (u.team == v.team) out.add(u);
        List<User> list = new ArrayList<User>();
        // Removes the viewer, current friends, guests and anyone with a pending request in either
        // direction.
        for (User u : out) {
            if (u.id != v.id && !u.anonymous() && !s.friends(v.id, u.id) && !s.requests.containsKey(v.id + ">" + u.id)
                    && !s.requests.containsKey(u.id + ">" + v.id)) list.add(u);
        }
        return ok().put("items", usersJson(list, v, s)).put("count", list.size());
    }

    private void befriend(int a, int b) {
        // Clears both request directions, records the friendship at now under Store.pair, and
        // makes each user follow the other.
        s.requests.remove(a + ">" + b);
        s.requests.remove(b + ">" + a);
        s.friendships.put(Store.pair(a, b), now);
        s.follows.add(a + ">" + b);
        s.follows.add(b + ">" + a);
    }

    /** Asking someone who already asked you makes you friends. */
    private JSONObject requestFriendship() throws JSONException {
        User v = viewer();
        if (v == null) return notLoggedIn();
        User o = s.users.get(toInt(r.param("friend_id"), -1));
        if (o == null) return fail("El usuario no existe.");
        if (o.id == v.id) return fail("No puede enviarse una solicitud a sí mismo.");
        if (s.friends(v.id, o.id)) return fail("Ya son amigos.");
        // If o already asked v, this accepts instead. Otherwise a request is added only when none
        // is pending, so an existing one keeps its first timestamp.
        if (s.requests.containsKey(o.id + ">" + v.id)) befriend(v.id, o.id);
        else if (!s.requests.containsKey(v.id + ">" + o.id)) s.requests.put(v.id + ">" + o.id, now);
        return ok().put("user", s.userJson(o, v));
    }

    /** friend_id is the user who asked; state 1 accepts, 0 rejects. */
    private JSONObject handleFriendRequest() throws JSONException {
        User v = viewer();
        if (v == null) return notLoggedIn();
        User o = s.users.get(toInt(r.param("friend_id"), -1));
        // Only a request the other user sent to the viewer (key o>v) counts.
        if (o == null || !s.requests.containsKey(o.id + ">" + v.id)) return fail("No hay una solicitud pendiente de ese usuario.");
        // Any state other than "1", including a missing one, rejects.
        if ("1".equals(r.param("state"))) befriend(v.id, o.id);
        else s.requests.remove(o.id + ">" + v.id);
        return ok().put("user", s.userJson(o, v));
    }

    /** Ends a friendship, or withdraws/declines a pending request between the two. */
    private JSONObject deleteFriend() throws JSONException {
        User v = viewer();
        if (v == null) return notLoggedIn();
        User o = s.users.get(toInt(r.param("friend_id"), -1));
        if (o == null) return fail("El usuario no existe.");
        // Each |= still runs its removal, so all three records are cleared. The call fails only
        // when none of them existed.
        boolean changed = s.friendships.remove(Store.pair(v.id, o.id)) != null;
        changed |= s.requests.remove(v.id + ">" + o.id) != null;
        changed |= s.requests.remove(o.id + ">" + v.id) != null;
        if (!changed) return fail("No son amigos.");
        // Follows are dropped in both directions, since befriend made them mutual.
        s.follows.remove(v.id + ">" + o.id);
        s.follows.remove(o.id + ">" + v.id);
        return ok().put("user", s.userJson(o, v));
    }

    private JSONObject follow(boolean on) throws JSONException {
        User v = viewer();
        if (v == null) return notLoggedIn();
        User o = s.users.get(toInt(r.param("friend_id"), -1));
        if (o == null) return fail("El usuario no existe.");
        // Unfollowing works on anyone, but following needs a friendship.
        if (on && !s.friends(v.id, o.id)) return fail("Solo puede seguir a sus amigos.");
        if (on) s.follows.add(v.id + ">" + o.id);
        else s.follows.remove(v.id + ">" + o.id);
        return ok().put("user", s.userJson(o, v));
    }

    private JSONObject profile(String slug) throws JSONException {
        User u = slug == null ? null : s.userBySlug(slug);
        if (u == null) return fail("El usuario no existe.");
        User v = viewer();
        // Only the owner's own profile gets ownUserJson; everyone else gets userJson as seen by
        // the viewer.
        return ok().put("user", v != null && v.id == u.id ? s.ownUserJson(u) : s.userJson(u, v));
    }

    // ---- walls and threads ----

    private JSONObject userRef(JSONObject o, String prefix, User u) throws JSONException {
        // With prefix "originalUser" this writes originalUserId, originalUserName,
        // originalUserSlug and originalUserTeamId. A user with no team gets team id 0.
        return o.put(prefix + "Id", u.id).put(prefix + "Name", u.fullName()).put(prefix + "Slug", u.slug)
                .put(prefix + "TeamId", u.team == null ? 0 : u.team.id);
    }

    private JSONObject threadItem(WallThread t) throws JSONException {
        JSONObject o = new JSONObject().put("type", "thread").put("id", t.id).put("objId", t.id).put("message", t.text)
                .put("replies", t.comments.size()).put("likes", t.likes.size()).put("date", Store.gmt(t.at));
        userRef(o, "originalUser", s.users.get(t.author));
        // Every thread item names both the author and the wall owner.
        return userRef(o, "wallOwner", s.users.get(t.wall));
    }

    private JSONObject jokeItem(String type, Joke j, User actor) throws JSONException {
        User creator = s.users.get(j.author);
        JSONObject o = new JSONObject().put("type", type).put("id", j.id).put("objId", j.id).put("joke", j.slug)
                .put("jokeTitle", j.title).put("jokeURL", j.image).put("creatorId", creator.id)
                .put("creatorUserName", creator.fullName());
        return userRef(o, "originalUser", actor);
    }

    /** Everything that happened on a user's wall, newest first: posts, friendships, requests to him, jokes, likes, club matches. */
    private JSONArray wallItems(User owner) throws JSONException {
        // Each entry is {Long timestamp, JSONObject item}. sortedItems orders by the timestamp and
        // stamps it into "date".
        List<Object[]> e = new ArrayList<Object[]>();
        for (WallThread t : s.threads.values()) {
            // Threads on the owner's wall show as posts. Threads the owner wrote, on any wall, add
            // one like item per like, dated by the like's time.
            if (t.wall == owner.id) e.add(new Object[]{t.at, threadItem(t)});
            if (t.author == owner.id) {
                for (Map.Entry<Integer, Long> l : t.likes.entrySet()) {
                    JSONObject o = new JSONObject().put("type", "like").put("id", t.id).put("objId", t.id)
                            .put("objType", ENTITY + "ThreadLike");
                    e.add(new Object[]{l.getValue(), userRef(o, "originalUser", s.users.get(l.getKey()))});
                }
            }
        }
        for (Map.Entry<String, Long> fr : s.friendships.entrySet()) {
            // Friendship keys are "a-b", from Store.pair. The side that is not the owner becomes
            // the "other" user.
            String[] p = fr.getKey().split("-");
            int a = Integer.parseInt(p[0]), b = Integer.parseInt(p[1]);
            if (a != owner.id && b != owner.id) continue;
            User other = s.users.get(a == owner.id ? b : a);
            JSONObject o = new JSONObject().put("type", "friends").put("id", other.id).put("objId", other.id)
                    .put("otherUserId", other.id).put("otherUserName", other.fullName()).put("otherUserSlug", other.slug);
            e.add(new Object[]{fr.getValue(), userRef(o, "originalUser", owner)});
        }
        for (Map.Entry<String, Long> rq : s.requests.entrySet()) {
            String[] p = rq.getKey().split(">");
            // Only requests addressed to the owner appear, and they are attributed to the sender.
            if (Integer.parseInt(p[1]) != owner.id) continue;
            JSONObject o = new JSONObject().put("type", "friendRequest").put("id", Integer.parseInt(p[0]));
            e.add(new Object[]{rq.getValue(), userRef(o, "originalUser", s.users.get(Integer.valueOf(p[0])))});
        }
        for (Joke j : s.jokes) {
            if (j.author != owner.id) continue;
            e.add(new Object[]{j.at, jokeItem("createJoke", j, owner)});
            for (Map.Entry<Integer, Long> l : j.likes.entrySet()) {
                JSONObject o = new JSONObject().put("type", "like").put("id", j.id).put("objId", j.id).put("objSlug", j.slug)
                        .put("objType", ENTITY + "JokeLike");
                e.add(new Object[]{l.getValue(), userRef(o, "originalUser", s.users.get(l.getKey()))});
            }
        }
        for (Share sh : s.shares) {
            // Shares the owner sent or received. A share whose joke no longer exists is skipped.
            if (sh.from != owner.id && !sh.to.contains(owner.id)) continue;
            Joke j = s.joke(sh.joke);
            if (j != null) e.add(new Object[]{sh.at, jokeItem("shareJoke", j, s.users.get(sh.from))});
        }
        // Football adds its own {timestamp, item} entries for this owner.
        e.addAll(f.wallEvents(owner));
        // Only the 40 newest items are kept.
        return sortedItems(e, 40);
    }

    private static JSONArray sortedItems(List<Object[]> e, int max) throws JSONException {
        Collections.sort(e, new Comparator<Object[]>() {
            public int compare(Object[] a, Object[] b) {
                // Every first element must be a Long, or the cast throws ClassCastException.
                return Long.compare((Long) b[0], (Long) a[0]);
            }
        });
        JSONArray items = new JSONArray();
        for (int i = 0; i < Math.min(max, e.size()); i++) {
            // "date" is written onto the item object itself, overwriting any date it already had.
            items.put(((JSONObject) e.get(i)[1]).put("date", Store.gmt((Long) e.get(i)[0])));
        }
        return items;
    }

    private JSONObject wall(String slug) throws JSONException {
        User owner;
        if (empty(slug)) {
            owner = viewer();
            if (owner == null) return notLoggedIn();
        } else {
            owner = s.userBySlug(slug);
            if (owner == null) return fail("El usuario no existe.");
        }
        // "user" is rendered for the viewer, who may be null.
        return ok().put("items", wallItems(owner)).put("user", s.userJson(owner, viewer()));
    }

    /** The viewer's wall merged with the friends' walls, 20 items a page (page in the path). */
    private JSONObject wallFeed(String pageArg) throws JSONException {
        User v = viewer();
        if (v == null) return notLoggedIn();
        List<User> people = new ArrayList<User>();
        people.add(v);
        for (Integer id : s.friendIds(v.id)) people.add(s.users.get(id));
        // Keyed on type, name, id and originalUserId, so an event shown on both the viewer's and a
        // friend's wall, such as their friendship, appears once.
        Map<String, Object[]> unique = new LinkedHashMap<String, Object[]>();
        for (User u : people) {
            JSONArray items = wallItems(u);
            for (int i = 0; i < items.length(); i++) {
                JSONObject o = items.getJSONObject(i);
                String key = o.optString("type") + "/" + o.optString("name") + "/" + o.optString("id") + "/" + o.optString("originalUserId");
                // Items carry only the text date, so it is parsed back to milliseconds for
                // sorting. Text that does not parse gives 0 and sorts last. Each wall was already
                // cut to 40 before merging.
                unique.put(key, new Object[]{parse(o.optString("date")), o});
            }
        }
        JSONArray all = sortedItems(new ArrayList<Object[]>(unique.values()), Integer.MAX_VALUE);
        int page = Math.max(0, toInt(pageArg, 0));
        JSONArray items = new JSONArray();
        // Page 0 covers items 0 to 19 and page 1 covers 20 to 39. count is the merged total.
        for (int i = page * 20; i < Math.min(all.length(), page * 20 + 20); i++) items.put(all.get(i));
        return ok().put("items", items).put("page", page).put("count", all.length());
    }

    private static long parse(String gmt) {
        try {
            // The pattern must match the text Store.gmt produces, or every date parses to 0.
            java.text.SimpleDateFormat fmt = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", java.util.Locale.US);
            return fmt.parse(gmt).getTime();
        } catch (java.text.ParseException e) {
            return 0;
        }
    }

    private JSONObject homeEvent() throws JSONException {
        JSONArray h = f.header(viewer());
        // The second header entry, or JSON null when the header has fewer than two entries.
        return ok().put("item", h.length() > 1 ? h.get(1) : JSONObject.NULL);
    }

    private JSONObject postWall() throws JSONException {
        User v = viewer();
        if (v == null) return notLoggedIn();
        // wallOwner is a slug; without one the viewer posts on their own wall.
        User owner = empty(r.param("wallOwner")) ? v : s.userBySlug(r.param("wallOwner").trim());
        if (owner == null) return fail("El usuario no existe.");
        String text = r.param("message");
        if (empty(text)) return fail("El mensaje no puede estar vacío.");
        WallThread t = new WallThread();
        t.id = s.nextId();
        t.wall = owner.id;
        t.author = v.id;
        t.text = text.trim();
        t.at = now;
        s.threads.put(t.id, t);
        // "notified" only echoes the notify parameter; nothing else is done with it.
        return ok().put("item", threadItem(t).put("date", Store.gmt(now))).put("notified", "1".equals(r.param("notify")));
    }

    private JSONObject thread(String id) throws JSONException {
        WallThread t = s.threads.get(toInt(id, -1));
        if (t == null) return fail("La publicación no existe.");
        User a = s.users.get(t.author);
        User v = viewer();
        JSONObject o = threadItem(t).put("userName", a.fullName()).put("userUrl", Store.avatar(a)).put("userSlug", a.slug)
                .put("teamLogo", a.team == null ? "" : Store.logo(a.team)).put("text", t.text)
                .put("liked", v != null && t.likes.containsKey(v.id)).put("comments", s.commentsJson(t.comments, v));
        return ok().put("items", o);
    }

    private JSONObject commentThread() throws JSONException {
        User v = viewer();
        if (v == null) return notLoggedIn();
        WallThread t = s.threads.get(toInt(r.param("thread_id"), -1));
        if (t == null) return fail("La publicación no existe.");
        if (empty(r.param("text"))) return fail("El comentario no puede estar vacío.");
        Comment c = s.newComment(v.id, r.param("text").trim(), now);
        t.comments.add(0, c);
        return ok().put("item", s.commentJson(c, v)).put("replies", t.comments.size());
    }

    private JSONObject threads(String slug) throws JSONException {
        // Without a slug, threads from every wall are returned, all of them, newest first.
        User owner = empty(slug) ? null : s.userBySlug(slug);
        if (!empty(slug) && owner == null) return fail("El usuario no existe.");
        List<Object[]> e = new ArrayList<Object[]>();
        for (WallThread t : s.threads.values()) if (owner == null || t.wall == owner.id) e.add(new Object[]{t.at, threadItem(t)});
        return ok().put("items", sortedItems(e, Integer.MAX_VALUE));
    }

    private JSONObject likeThread(String id, String value) throws JSONException {
        User v = viewer();
        if (v == null) return notLoggedIn();
        WallThread t = s.threads.get(toInt(id, -1));
        if (t == null) return fail("La publicación no existe.");
        boolean liked = setLike(t.likes, v.id, value);
        return ok().put("likes", t.likes.size()).put("liked", liked);
    }

    private JSONObject likeComment(String id, String value) throws JSONException {
        User v = viewer();
        if (v == null) return notLoggedIn();
        Comment c = s.comments.get(toInt(id, -1));
        if (c == null) return fail("El comentario no existe.");
        boolean liked = setLike(c.likes, v.id, value);
        return ok().put("likes", c.likes.size()).put("liked", liked);
    }

    private JSONObject reportComment(String id) throws JSONException {
        User v = viewer();
        if (v == null) return notLoggedIn();
        Comment c = s.comments.get(toInt(id, -1));
        if (c == null) return fail("El comentario no existe.");
        // Reports are appended with no duplicate check, so reporting twice adds two rows.
        s.reports.add(new String[]{String.valueOf(c.id), String.valueOf(v.id)});
        return ok();
    }

    // ---- news ----

    private JSONObject news(String action) throws JSONException {
        User v = viewer();
        // Only get-media-fanpages, get-articles and detail work without a session; the three
        // actions below need one.
        if ("get-media-fanpages".equals(action)) {
            JSONArray medios = new JSONArray(), paises = new JSONArray();
            for (Source so : s.sources.values()) medios.put(s.sourceJson(so, v));
            for (JSONObject c : s.countries.values()) paises.put(new JSONObject(c.toString()));
            return ok().put("items", new JSONObject().put("medios", medios).put("paises", paises));
        }
        if ("get-articles".equals(action)) return articles();
        if ("detail".equals(action)) return article(seg(3));
        if (v == null && ("add-media-fanpages".equals(action) || "delete-media-fanpages".equals(action)
                || "like-article".equals(action))) return notLoggedIn();
        if ("add-media-fanpages".equals(action)) {
            // Works on a copy: it adds addmfp, removes removemfp and keeps only ids that exist in
            // s.sources. With media {1,2}, addmfp "[3,9]", removemfp "[1]" and sources {1,2,3},
            // the result is {2,3}.
            Set<Integer> media = v.media == null ? new LinkedHashSet<Integer>() : new LinkedHashSet<Integer>(v.media);
            media.addAll(Store.ids(r.param("addmfp")));
            media.removeAll(Store.ids(r.param("removemfp")));
            media.retainAll(s.sources.keySet());
            v.media = new LinkedHashSet<Integer>(media);
            return ok().put("items", s.sourcesJson(v.media, v));
        }
        if ("delete-media-fanpages".equals(action)) {
            // The ids come from the path's fourth segment, not from a parameter.
            if (v.media != null) v.media.removeAll(Store.ids(seg(3)));
            return ok().put("items", s.sourcesJson(v.media == null ? new LinkedHashSet<Integer>() : v.media, v));
        }
        if ("like-article".equals(action)) {
            // A missing slug is looked up as the text "null".
            Article a = s.article(String.valueOf(r.param("slug")));
            if (a == null) return fail("La noticia no existe.");
            boolean liked = setLike(a.likes, v.id, r.param("value"));
            // This endpoint reports "like" as 1 or 0, not as the boolean "liked" the other like
            // routes use.
            return ok().put("like", liked ? 1 : 0).put("likes", a.likes.size());
        }
        return null;
    }

    private JSONObject fanpage(Source so) throws JSONException {
        JSONObject c = s.countries.get(so.country);
        // "area" is the country's name, or "" when the country is unknown.
        return new JSONObject().put("id", so.id).put("name", so.name).put("avatar", so.avatar)
                .put("area", c == null ? "" : c.optString("name"));
    }

    /**
     * /api/news/get-articles/{offset}/{limit}[/#/{ids}] ('#' sent as %23). Without ids the viewer's
     * saved sources are used (all sources without any).
     */
    private JSONObject articles() throws JSONException {
        User v = viewer();
        // Defaults are offset 0 and limit 6, and a limit of zero or below also becomes 6.
        int offset = Math.max(0, toInt(seg(3), 0)), limit = toInt(seg(4), 6);
        if (limit <= 0) limit = 6;
        StringBuilder rest = new StringBuilder();
        // Every segment from index 5 on, including the '#' marker, is joined with spaces and
        // parsed by Store.ids.
        for (int i = 5; i < r.segments.size(); i++) rest.append(' ').append(r.segments.get(i));
        Set<Integer> wanted = Store.ids(rest.toString());
        // Explicit ids win, then the viewer's saved sources. An empty set, such as a viewer who
        // saved none, matches all articles.
        if (wanted.isEmpty() && v != null && v.media != null) wanted = v.media;
        List<Article> list = new ArrayList<Article>();
        for (Article a : s.articles) if (wanted.isEmpty() || wanted.contains(a.source)) list.add(a);
        Collections.sort(list, new Comparator<Article>() {
            public int compare(Article a, Article b) {
                return Long.compare(b.at, a.at);
            }
        });
        JSONArray items = new JSONArray();
        for (int i = offset; i < Math.min(list.size(), offset + limit); i++) {
            Article a = list.get(i);
            Source so = s.sources.get(a.source);
            // The article's source must exist in s.sources, since so is used without a null check
            // here and just below.
            JSONObject fp = fanpage(so);
            items.put(new JSONObject().put("id", a.id).put("slug", a.slug).put("title", a.title)
                    .put("description", a.description).put("image", a.image == null ? JSONObject.NULL : a.image)
                    .put("published", Store.gmt(a.at)).put("fanpage", fp)
                    .put("feed", new JSONObject().put("id", so.id).put("sourceName", so.name + " RSS").put("fanpage", fp))
                    .put("likes", a.likes.size()).put("like", v != null && a.likes.containsKey(v.id) ? 1 : 0));
        }
        return ok().put("items", items).put("offset", offset).put("limit", limit).put("count", list.size());
    }

    private JSONObject article(String slug) throws JSONException {
        Article a = slug == null ? null : s.article(slug);
        if (a == null) return fail("La noticia no existe.");
        User v = viewer();
        Source so = s.sources.get(a.source);
        JSONObject item = new JSONObject().put("id", a.id).put("slug", a.slug).put("title", a.title)
                .put("description", a.description).put("body", a.body).put("image", a.image == null ? JSONObject.NULL : a.image)
                .put("published", new JSONObject().put("date", Store.plain(a.at)).put("timezone_type", 3).put("timezone", "UTC"))
                .put("feed", new JSONObject().put("id", so.id).put("sourceName", so.name + " RSS").put("fanpage", fanpage(so)))
                .put("like", v != null && a.likes.containsKey(v.id) ? 1 : 0).put("likes", a.likes.size());
        return ok().put("item", item);
    }

    // ---- contacts and analytics ----

    private List<String> emails() {
        List<String> out = new ArrayList<String>();
        for (String key : new String[]{"emails[]", "emails"}) {
            for (String e : r.params(key)) if (!empty(e) && !out.contains(e.trim().toLowerCase())) out.add(e.trim().toLowerCase());
        }
        return out;
    }

    private JSONObject contacts(String action) throws JSONException {
        User v = viewer();
        if (v == null) return notLoggedIn();
        if ("check-registered".equals(action)) {
            JSONArray items = new JSONArray();
            for (String e : emails()) {
                User u = s.userByEmail(e);
                // Skips the viewer, guests and unknown addresses, and adds the e-mail to each
                // match.
                if (u != null && u.id != v.id && !u.anonymous()) items.put(s.userJson(u, v).put("email", u.email));
            }
            return ok().put("items", items).put("count", items.length());
        }
        if ("add-friends".equals(action)) {
            int n = 0;
            for (String e : emails()) {
                User u = s.userByEmail(e);
                if (u == null || u.id == v.id || u.anonymous() || s.friends(v.id, u.id)) continue;
                // Like requestFriendship, but a pending v>u request is re-put with a new
                // timestamp. n counts both new requests and accepted ones.
                if (s.requests.containsKey(u.id + ">" + v.id)) befriend(v.id, u.id);
                else s.requests.put(v.id + ">" + u.id, now);
                n++;
            }
            return ok().put("requested", n);
        }
        if ("invite".equals(action)) {
            List<String> list = emails();
            // Each address is recorded with the inviter's id, whether or not it is already
            // registered.
            for (String e : list) s.invites.add(new String[]{String.valueOf(v.id), e});
            return ok().put("invited", list.size());
        }
        return null;
    }

    /** data is the URL-encoded install referrer; it is kept decoded. */
    private JSONObject analytics() throws JSONException {
        String data = r.param("data");
        String referrer = data;
        try {
            // URLDecoder throws IllegalArgumentException on a bad escape, and the catch then keeps
            // the raw text.
            if (data != null) referrer = URLDecoder.decode(data, "UTF-8");
        } catch (Exception e) {
            referrer = data;
        }
        User v = viewer();
        String gcm = r.param("gcmId");
        if (v != null && !empty(gcm)) v.pushId = gcm;
        // One row per call: gcmId, the decoded referrer, and the user id or null.
        s.analytics.add(new String[]{gcm, referrer, v == null ? null : String.valueOf(v.id)});
        return ok();
    }
}
