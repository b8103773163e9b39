/*
 * Stand-in for the app's backend, which can't be had: the in-memory data of the replacement
 * server. It is loaded from stubs/server/data.json (teams, competitions, matches, users,
 * friendships, wall threads, jokes, news sources and articles) and changed by the requests.
 * Times in the data file are offsets from the moment the data is loaded, so there is always a
 * played, a playing and an upcoming match.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Store {

    static final class Team {
        int id, gsmId;
        String name, slug, type, officialName, shortName, tlaName, venue;
        JSONObject names;
        long updated;
        List<String> players = new ArrayList<String>();
    }

    static final class Week {
        int id;
        String name;
    }

    static final class Round {
        String slug, name, groupsRound;
        List<Week> weeks = new ArrayList<Week>();
        List<String> groups = new ArrayList<String>();
        Season season;
    }

    static final class Season {
        String slug, name;
        List<Round> rounds = new ArrayList<Round>();
        Competition competition;
    }

    static final class Competition {
        String slug, name, logo;
        boolean current;
        List<Season> seasons = new ArrayList<Season>();
    }

    /** A match event (goal, card or substitution) as written in the data file. */
    static final class Event {
        boolean local;
        String type, player, playerIn, video, videoPreview;
        int time;
    }

    static final class Match {
        int id, week;
        Integer momentum;
        Round round;
        String group, venue, video, statusOverride;
        Team local, visitor;
        long kickoff;
        List<Event> goals = new ArrayList<Event>();
        List<Event> cards = new ArrayList<Event>();
        List<Event> subs = new ArrayList<Event>();
        List<Comment> comments = new ArrayList<Comment>();
    }

    static final class Comment {
        int id, user;
        String text;
        long at;
        Map<Integer, Long> likes = new LinkedHashMap<Integer, Long>();
    }

    static final class User {
        int id, points;
        String email, password, firstName, lastName, slug, socialId, pushId;
        Team team, nationalTeam;
        /** Followed news sources; null until the user saves a choice. */
        LinkedHashSet<Integer> media;

        boolean anonymous() {
            return email != null && email.endsWith("@anonymous");
        }

        String fullName() {
            return (firstName + " " + lastName).trim();
        }
    }

    static final class WallThread {
        int id, wall, author;
        String text;
        long at;
        Map<Integer, Long> likes = new LinkedHashMap<Integer, Long>();
        List<Comment> comments = new ArrayList<Comment>();
    }

    static final class Joke {
        int id, author;
        String slug, competition, title, text, image;
        long at;
        Map<Integer, Long> likes = new LinkedHashMap<Integer, Long>();
        List<Comment> comments = new ArrayList<Comment>();
    }

    static final class Share {
        String joke;
        int from;
        List<Integer> to = new ArrayList<Integer>();
        long at;
        boolean seed;
    }

    static final class Source {
        int id, country;
        String name, avatar;
    }

    static final class Article {
        int id, source;
        String slug, title, description, body, image;
        long at;
        Map<Integer, Long> likes = new LinkedHashMap<Integer, Long>();
    }

    /** Load time: every offset in the data file is relative to it. */
    final long base;
    final JSONObject version;
    final Map<Integer, Team> teams = new LinkedHashMap<Integer, Team>();
    final List<Competition> competitions = new ArrayList<Competition>();
    final Map<String, Round> rounds = new LinkedHashMap<String, Round>();
    final Map<Integer, Match> matches = new LinkedHashMap<Integer, Match>();
    final Map<Integer, JSONObject> momentums = new LinkedHashMap<Integer, JSONObject>();
    final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
    /** Friendship "a-b" (a &lt; b) to the time it began. */
    final Map<String, Long> friendships = new LinkedHashMap<String, Long>();
    /** "follower>followed". */
    final Set<String> follows = new LinkedHashSet<String>();
    /** Pending friend request "from>to" to the time it was sent. */
    final Map<String, Long> requests = new LinkedHashMap<String, Long>();
    final Map<Integer, WallThread> threads = new LinkedHashMap<Integer, WallThread>();
    final List<Joke> jokes = new ArrayList<Joke>();
    final List<Share> shares = new ArrayList<Share>();
    final Map<Integer, JSONObject> countries = new LinkedHashMap<Integer, JSONObject>();
    final Map<Integer, Source> sources = new LinkedHashMap<Integer, Source>();
    final List<Article> articles = new ArrayList<Article>();
    /** Every comment (match, joke, thread) by id, for comment likes and reports. */
    final Map<Integer, Comment> comments = new HashMap<Integer, Comment>();
    final List<String[]> reports = new ArrayList<String[]>();
    /** Analytics calls: {push id, referrer, user id}. */
    final List<String[]> analytics = new ArrayList<String[]>();
    /** Invitations: {inviter id, e-mail}. */
    final List<String[]> invites = new ArrayList<String[]>();
    private int nextId = 1000;

    Store(JSONObject d, long now) throws JSONException {
        base = now;
        version = d.getJSONObject("version");
        JSONArray a = d.getJSONArray("teams");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Team t = new Team();
            t.id = o.getInt("id");
            t.gsmId = o.optInt("gsmId");
            t.name = o.getString("name");
            t.slug = o.getString("slug");
            t.type = o.getString("teamType").toLowerCase(Locale.ROOT);
            t.officialName = o.optString("officialName", t.name);
            t.shortName = o.optString("shortName", t.name);
            t.tlaName = o.optString("tlaName", "");
            t.names = o.optJSONObject("names");
            t.updated = time(o.optString("updated", "-30d00:00"));
            JSONArray p = o.optJSONArray("players");
            for (int k = 0; p != null && k < p.length(); k++) t.players.add(p.getString(k));
            teams.put(t.id, t);
        }
        a = d.getJSONArray("competitions");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Competition c = new Competition();
            c.slug = o.getString("slug");
            c.name = o.getString("name");
            c.logo = o.optString("logo", "/bundles/appweb/img/competitions/" + c.slug + ".png");
            c.current = o.optBoolean("current");
            JSONArray ss = o.getJSONArray("seasons");
            for (int j = 0; j < ss.length(); j++) {
                JSONObject so = ss.getJSONObject(j);
                Season s = new Season();
                s.slug = so.getString("slug");
                s.name = so.getString("name");
                s.competition = c;
                JSONArray rs = so.getJSONArray("rounds");
                for (int k = 0; k < rs.length(); k++) {
                    JSONObject ro = rs.getJSONObject(k);
                    Round r = new Round();
                    r.slug = ro.getString("slug");
                    r.name = ro.getString("name");
                    r.groupsRound = ro.optString("groupsRound", null);
                    r.season = s;
                    JSONArray ws = ro.optJSONArray("weeks");
                    for (int w = 0; ws != null && w < ws.length(); w++) {
                        Week wk = new Week();
                        wk.id = ws.getJSONObject(w).getInt("id");
                        wk.name = ws.getJSONObject(w).getString("name");
                        r.weeks.add(wk);
                    }
                    JSONArray gs = ro.optJSONArray("groups");
                    for (int g = 0; gs != null && g < gs.length(); g++) r.groups.add(gs.getString(g));
                    s.rounds.add(r);
                    rounds.put(r.slug, r);
                }
                c.seasons.add(s);
            }
            competitions.add(c);
        }
        a = d.getJSONArray("users");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            User u = new User();
            u.id = o.getInt("id");
            u.email = o.getString("email");
            u.password = o.isNull("password") ? null : o.optString("password", null);
            u.socialId = o.isNull("socialId") ? null : o.optString("socialId", null);
            u.firstName = o.getString("firstName");
            u.lastName = o.optString("lastName", "");
            u.slug = o.getString("slug");
            u.team = teams.get(o.getInt("team"));
            u.nationalTeam = teams.get(o.getInt("nationalTeam"));
            u.points = o.optInt("points");
            JSONArray m = o.optJSONArray("mediaFanpages");
            if (m != null) {
                u.media = new LinkedHashSet<Integer>();
                for (int k = 0; k < m.length(); k++) u.media.add(m.getInt(k));
            }
            users.put(u.id, u);
        }
        a = d.getJSONArray("matches");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Match m = new Match();
            m.id = o.getInt("id");
            m.round = rounds.get(o.getString("round"));
            m.week = o.optInt("week", 0);
            m.group = o.optString("group", null);
            m.local = teams.get(o.getInt("local"));
            m.visitor = teams.get(o.getInt("visitor"));
            m.kickoff = time(o.getString("start"));
            m.venue = o.optString("venue", "");
            m.video = o.optString("video", "");
            m.statusOverride = o.optString("status", null);
            m.momentum = o.has("momentum") ? Integer.valueOf(o.getInt("momentum")) : null;
            m.goals = events(o.optJSONArray("goals"));
            m.cards = events(o.optJSONArray("cards"));
            m.subs = events(o.optJSONArray("substitutions"));
            m.comments = comments(o.optJSONArray("comments"));
            matches.put(m.id, m);
        }
        a = d.getJSONArray("momentums");
        for (int i = 0; i < a.length(); i++) momentums.put(a.getJSONObject(i).getInt("id"), a.getJSONObject(i));
        a = d.getJSONArray("friends");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            friendships.put(pair(o.getInt("a"), o.getInt("b")), time(o.getString("since")));
        }
        a = d.getJSONArray("follows");
        for (int i = 0; i < a.length(); i++) follows.add(a.getJSONArray(i).getInt(0) + ">" + a.getJSONArray(i).getInt(1));
        a = d.getJSONArray("requests");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            requests.put(o.getInt("from") + ">" + o.getInt("to"), time(o.getString("at")));
        }
        a = d.getJSONArray("threads");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            WallThread t = new WallThread();
            t.id = o.getInt("id");
            t.wall = o.getInt("wall");
            t.author = o.getInt("author");
            t.text = o.getString("text");
            t.at = time(o.getString("at"));
            seedLikes(t.likes, o.optJSONArray("likes"), t.at);
            t.comments = comments(o.optJSONArray("comments"));
            threads.put(t.id, t);
        }
        a = d.getJSONArray("jokes");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Joke j = new Joke();
            j.id = o.getInt("id");
            j.slug = o.getString("slug");
            j.competition = o.getString("competition");
            j.author = o.getInt("author");
            j.title = o.getString("title");
            j.text = o.optString("text", j.title);
            j.image = o.getString("image");
            j.at = time(o.getString("at"));
            seedLikes(j.likes, o.optJSONArray("likes"), j.at);
            j.comments = comments(o.optJSONArray("comments"));
            jokes.add(j);
        }
        a = d.getJSONArray("jokeShares");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Share s = new Share();
            s.joke = o.getString("joke");
            s.from = o.getInt("from");
            for (int k = 0; k < o.getJSONArray("to").length(); k++) s.to.add(o.getJSONArray("to").getInt(k));
            s.at = time(o.getString("at"));
            s.seed = true;
            shares.add(s);
        }
        a = d.getJSONArray("countries");
        for (int i = 0; i < a.length(); i++) countries.put(a.getJSONObject(i).getInt("id"), a.getJSONObject(i));
        a = d.getJSONArray("sources");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Source s = new Source();
            s.id = o.getInt("id");
            s.name = o.getString("name");
            s.country = o.getInt("country");
            s.avatar = o.optString("avatar", "/uploads/media/" + s.id + ".png");
            sources.put(s.id, s);
        }
        a = d.getJSONArray("articles");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Article r = new Article();
            r.id = o.getInt("id");
            r.slug = o.getString("slug");
            r.source = o.getInt("source");
            r.title = o.getString("title");
            r.description = o.optString("description", "");
            r.body = o.optString("body", "");
            r.image = o.isNull("image") ? null : o.optString("image", null);
            r.at = time(o.getString("at"));
            seedLikes(r.likes, o.optJSONArray("likes"), r.at);
            articles.add(r);
        }
        for (User u : users.values()) nextId = Math.max(nextId, u.id + 1);
        for (WallThread t : threads.values()) nextId = Math.max(nextId, t.id + 1);
        for (Joke j : jokes) nextId = Math.max(nextId, j.id + 1);
    }

    static Store load(long now) {
        try {
            return new Store(new JSONObject(readData()), now);
        } catch (JSONException e) {
            throw new IllegalStateException("bad backend data file: " + e.getMessage(), e);
        }
    }

    /** backend.data property, then stubs/server/data.json or data.json in the working directory, then the class path. */
    private static String readData() {
        try {
            String[] candidates = {System.getProperty("backend.data"), "stubs/server/data.json", "data.json"};
            for (String c : candidates) {
                if (c != null && new File(c).isFile()) return read(new FileInputStream(c));
            }
            InputStream in = Store.class.getResourceAsStream("/backend/data.json");
            if (in == null) in = Store.class.getResourceAsStream("data.json");
            if (in != null) return read(in);
        } catch (java.io.IOException e) {
            throw new IllegalStateException("cannot read backend data file", e);
        }
        throw new IllegalStateException("backend data file not found: set -Dbackend.data=.../stubs/server/data.json");
    }

    private static String read(InputStream in) throws java.io.IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return new String(out.toByteArray(), "UTF-8");
        } finally {
            in.close();
        }
    }

    private static final Pattern DAY_OFFSET = Pattern.compile("([+-]?\\d+)d(\\d{1,2}):(\\d{2})");
    private static final Pattern SHORT_OFFSET = Pattern.compile("([+-]?\\d+)([mh])");

    /** "-9d18:00": nine days before the load day at 18:00 GMT; "-40m" / "+3h": minutes or hours from load time. */
    long time(String offset) {
        Matcher m = DAY_OFFSET.matcher(offset.trim());
        if (m.matches()) {
            long day = 86400000L;
            long midnight = base - Math.floorMod(base, day);
            return midnight + Long.parseLong(m.group(1).replace("+", "")) * day
                    + (Integer.parseInt(m.group(2)) * 60L + Integer.parseInt(m.group(3))) * 60000L;
        }
        m = SHORT_OFFSET.matcher(offset.trim());
        if (m.matches()) {
            long n = Long.parseLong(m.group(1).replace("+", ""));
            return base + n * ("h".equals(m.group(2)) ? 3600000L : 60000L);
        }
        throw new IllegalArgumentException("bad time offset in data file: " + offset);
    }

    private List<Event> events(JSONArray a) throws JSONException {
        List<Event> list = new ArrayList<Event>();
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Event e = new Event();
            e.local = "local".equals(o.getString("side"));
            e.type = o.optString("type", "SUB");
            e.time = o.getInt("time");
            e.player = o.has("out") ? o.getString("out") : o.getString("player");
            e.playerIn = o.optString("in", null);
            e.video = o.optString("video", null);
            e.videoPreview = o.optString("videoPreview", null);
            list.add(e);
        }
        return list;
    }

    /** Comments are kept newest first, the order the app shows them in. */
    private List<Comment> comments(JSONArray a) throws JSONException {
        List<Comment> list = new ArrayList<Comment>();
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            list.add(newComment(o.getInt("user"), o.getString("text"), time(o.getString("at"))));
        }
        java.util.Collections.sort(list, new java.util.Comparator<Comment>() {
            public int compare(Comment x, Comment y) {
                return Long.compare(y.at, x.at);
            }
        });
        return list;
    }

    private static void seedLikes(Map<Integer, Long> likes, JSONArray a, long after) throws JSONException {
        for (int i = 0; a != null && i < a.length(); i++) likes.put(a.getInt(i), after + (i + 1) * 3600000L);
    }

    Comment newComment(int user, String text, long at) {
        Comment c = new Comment();
        c.id = nextId();
        c.user = user;
        c.text = text;
        c.at = at;
        comments.put(c.id, c);
        return c;
    }

    int nextId() {
        return nextId++;
    }

    // ---- relations ----

    static String pair(int a, int b) {
        return Math.min(a, b) + "-" + Math.max(a, b);
    }

    boolean friends(int a, int b) {
        return friendships.containsKey(pair(a, b));
    }

    List<Integer> friendIds(int u) {
        List<Integer> ids = new ArrayList<Integer>();
        for (String k : friendships.keySet()) {
            String[] p = k.split("-");
            int a = Integer.parseInt(p[0]), b = Integer.parseInt(p[1]);
            if (a == u) ids.add(b);
            else if (b == u) ids.add(a);
        }
        return ids;
    }

    User userBySlug(String slug) {
        for (User u : users.values()) if (u.slug.equalsIgnoreCase(slug)) return u;
        return null;
    }

    User userByEmail(String email) {
        for (User u : users.values()) if (u.email.equalsIgnoreCase(email.trim())) return u;
        return null;
    }

    Joke joke(String slug) {
        for (Joke j : jokes) if (j.slug.equals(slug)) return j;
        return null;
    }

    Article article(String slug) {
        for (Article a : articles) if (a.slug.equals(slug)) return a;
        return null;
    }

    /** 1 + the number of users with more points. */
    int rank(User u) {
        int r = 1;
        for (User o : users.values()) if (o.points > u.points) r++;
        return r;
    }

    // ---- shared JSON shapes ----

    static String logo(Team t) {
        return "/bundles/appweb/img/team-logos/128px/" + t.id + ".png";
    }

    static String avatar(User u) {
        return "/user-pics/" + u.id + ".png";
    }

    String teamName(Team t, String lang) {
        if (lang != null && t.names != null && t.names.has(lang)) return t.names.optString(lang);
        return t.name;
    }

    JSONObject teamRef(Team t) throws JSONException {
        JSONObject o = new JSONObject();
        if (t == null) return o;
        o.put("id", t.id).put("name", t.name).put("logo", logo(t)).put("slug", t.slug);
        return o;
    }

    JSONObject teamFull(Team t, String lang) throws JSONException {
        return new JSONObject().put("id", t.id).put("name", teamName(t, lang)).put("logo", logo(t))
                .put("slug", t.slug).put("teamType", t.type).put("officialName", t.officialName)
                .put("shortName", t.shortName).put("tlaName", t.tlaName).put("gsmId", t.gsmId)
                .put("updated", day(t.updated));
    }

    /** A user as other people see it, with the viewer's relation to it (viewer may be null). */
    JSONObject userJson(User u, User viewer) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", u.id).put("firstName", u.firstName).put("lastName", u.lastName).put("name", u.fullName())
                .put("slug", u.slug).put("avatar", avatar(u)).put("points", u.points).put("rank", rank(u))
                .put("defaultTeam", teamRef(u.team)).put("nationalTeam", teamRef(u.nationalTeam))
                .put("friendsCount", friendIds(u.id).size());
        if (viewer != null && viewer.id != u.id) {
            o.put("isFriend", friends(viewer.id, u.id))
                    .put("isFollowing", follows.contains(viewer.id + ">" + u.id))
                    .put("inviteSent", requests.containsKey(viewer.id + ">" + u.id))
                    .put("requestPending", requests.containsKey(u.id + ">" + viewer.id));
        } else {
            o.put("isFriend", false).put("isFollowing", false).put("inviteSent", false).put("requestPending", false);
        }
        return o;
    }

    /** The logged-in user's own object (login replies). */
    JSONObject ownUserJson(User u) throws JSONException {
        JSONObject o = userJson(u, null);
        o.put("email", u.email).put("anonymous", u.anonymous());
        if (u.socialId != null) o.put("socialId", u.socialId);
        o.put("mediaFanpages", sourcesJson(u.media == null ? new LinkedHashSet<Integer>() : u.media, u));
        return o;
    }

    /** A comment as the app reads it: user object plus userName/userUrl/teamLogo/text. */
    JSONObject commentJson(Comment c, User viewer) throws JSONException {
        User u = users.get(c.user);
        return new JSONObject().put("id", c.id).put("text", c.text).put("date", gmt(c.at))
                .put("user", userJson(u, viewer)).put("userName", u.fullName()).put("userUrl", avatar(u))
                .put("userSlug", u.slug).put("teamLogo", u.team == null ? "" : logo(u.team))
                .put("likes", c.likes.size()).put("liked", viewer != null && c.likes.containsKey(viewer.id));
    }

    JSONArray commentsJson(List<Comment> list, User viewer) throws JSONException {
        JSONArray a = new JSONArray();
        for (Comment c : list) a.put(commentJson(c, viewer));
        return a;
    }

    JSONObject sourceJson(Source s, User viewer) throws JSONException {
        JSONObject c = countries.get(s.country);
        return new JSONObject().put("id", s.id).put("name", s.name).put("avatar", s.avatar)
                .put("area", c == null ? "" : c.optString("name")).put("countryId", s.country)
                .put("followed", viewer != null && viewer.media != null && viewer.media.contains(s.id));
    }

    JSONArray sourcesJson(Set<Integer> ids, User viewer) throws JSONException {
        JSONArray a = new JSONArray();
        for (Integer id : ids) if (sources.containsKey(id)) a.put(sourceJson(sources.get(id), viewer));
        return a;
    }

    // ---- dates ----

    /** The date format the app's parseGMTDate reads, e.g. 2026-12-13T18:00:00+0000. */
    static String gmt(long t) {
        return format("yyyy-MM-dd'T'HH:mm:ssZ", t);
    }

    static String plain(long t) {
        return format("yyyy-MM-dd HH:mm:ss", t);
    }

    static String day(long t) {
        return format("yyyy-MM-dd", t);
    }

    private static String format(String pattern, long t) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date(t));
    }

    /** Lower case without accents, for searches. */
    static String fold(String s) {
        return Normalizer.normalize(s == null ? "" : s, Normalizer.Form.NFD).replaceAll("\\p{M}", "")
                .toLowerCase(Locale.ROOT).trim();
    }

    static Set<Integer> ids(String list) {
        Set<Integer> out = new LinkedHashSet<Integer>();
        if (list == null) return out;
        for (String p : list.split("[^0-9]+")) if (!p.isEmpty()) out.add(Integer.valueOf(p));
        return out;
    }

    static Set<Integer> keysOf(Map<Integer, Long> m) {
        return new HashSet<Integer>(m.keySet());
    }
}
