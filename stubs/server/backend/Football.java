/*
 * Stand-in for the app's backend, which can't be had: the football part of the replacement
 * server. Match state (fixture, playing, played), visible events, scores, seasons, rounds and
 * weeks, the home header, standings and scorers are all computed from the stored matches and the
 * current time.
 */
package backend;

import backend.Store.Competition;
import backend.Store.Event;
import backend.Store.Match;
import backend.Store.Round;
import backend.Store.Season;
import backend.Store.Team;
import backend.Store.User;
import backend.Store.Week;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Football {
    /** A match counts as played this long after kick-off. */
    static final long MATCH_LENGTH = 115 * 60000L;

    private final Store s;
    private final long now;

    Football(Store store, long now) {
        this.s = store;
        this.now = now;
    }

    // ---- state of one match ----

    String status(Match m) {
        if (m.statusOverride != null) return m.statusOverride;
        if (now < m.kickoff) return "fixture";
        return now < m.kickoff + MATCH_LENGTH ? "playing" : "played";
    }

    boolean played(Match m) {
        return "played".equals(status(m));
    }

    /** Minute of play shown for a playing match: 45 in the break, 90 at most. */
    int minute(Match m) {
        long e = (now - m.kickoff) / 60000L;
        if (e <= 45) return (int) Math.max(1, e);
        if (e <= 60) return 45;
        return (int) Math.min(90, e - 15);
    }

    String period(Match m) {
        String st = status(m);
        if ("played".equals(st)) return "FT";
        if (!"playing".equals(st)) return "fixture".equals(st) ? "" : st.toUpperCase();
        long e = (now - m.kickoff) / 60000L;
        return e <= 45 ? "1H" : e <= 60 ? "HT" : "2H";
    }

    /** Events that have happened by now; shoot-out goals only once the match is over. */
    List<Event> visible(Match m, List<Event> events) {
        String st = status(m);
        List<Event> out = new ArrayList<Event>();
        if ("fixture".equals(st)) return out;
        int minute = "playing".equals(st) ? minute(m) : Integer.MAX_VALUE;
        for (Event e : events) {
            if ("PSG".equalsIgnoreCase(e.type) && !"played".equals(st)) continue;
            if (e.time <= minute) out.add(e);
        }
        return out;
    }

    /** {local, visitor}: G and PG for the scorer's side, OG for the other side; PSG not counted. */
    int[] score(Match m) {
        int[] sc = new int[2];
        for (Event g : visible(m, m.goals)) {
            String t = g.type.toUpperCase();
            if (t.equals("G") || t.equals("PG")) sc[g.local ? 0 : 1]++;
            else if (t.equals("OG")) sc[g.local ? 1 : 0]++;
        }
        return sc;
    }

    /** Shoot-out goals {local, visitor}, or null without a shoot-out. */
    int[] shootout(Match m) {
        int[] sc = new int[2];
        boolean any = false;
        for (Event g : visible(m, m.goals)) {
            if ("PSG".equalsIgnoreCase(g.type)) {
                sc[g.local ? 0 : 1]++;
                any = true;
            }
        }
        return any ? sc : null;
    }

    boolean hasVideos(Match m) {
        if (played(m) && m.video != null && !m.video.isEmpty()) return true;
        for (Event g : visible(m, m.goals)) if (g.video != null) return true;
        return false;
    }

    // ---- JSON of a match ----

    JSONObject matchJson(Match m, boolean withComments, User viewer) throws JSONException {
        int[] sc = score(m);
        String st = status(m);
        JSONObject o = new JSONObject();
        o.put("id", m.id).put("date", Store.gmt(m.kickoff)).put("timestamp", m.kickoff / 1000L)
                .put("status", new JSONObject().put("name", st)).put("period", period(m))
                .put("venue", m.venue).put("fullTimeScoreA", sc[0]).put("fullTimeScoreB", sc[1])
                .put("localTeam", side(m, true)).put("visitorTeam", side(m, false))
                .put("hasVideos", hasVideos(m)).put("video", played(m) && m.video != null ? m.video : "")
                .put("week", m.week).put("commentsCount", m.comments.size());
        if ("playing".equals(st)) o.put("minute", minute(m));
        if (m.round != null) {
            o.put("round", new JSONObject().put("slug", m.round.slug).put("name", m.round.name));
            Competition c = m.round.season.competition;
            o.put("competition", new JSONObject().put("slug", c.slug).put("name", c.name).put("logo", c.logo));
        }
        if (m.group != null) o.put("group", m.group);
        if (m.momentum != null) o.put("momentumId", m.momentum.intValue());
        if (withComments) o.put("comments", s.commentsJson(m.comments, viewer));
        return o;
    }

    private JSONObject side(Match m, boolean local) throws JSONException {
        Team t = local ? m.local : m.visitor;
        String logo = Store.logo(t);
        JSONArray goals = new JSONArray(), cards = new JSONArray(), formation = new JSONArray(), subs = new JSONArray();
        for (Event g : visible(m, m.goals)) {
            if (g.local != local) continue;
            JSONObject j = new JSONObject().put("type", g.type).put("time", g.time).put("player", g.player).put("logo", logo);
            if (g.video != null) j.put("video", g.video);
            if (g.videoPreview != null) j.put("videoPreview", g.videoPreview);
            goals.put(j);
        }
        for (Event c : visible(m, m.cards)) {
            if (c.local == local) cards.put(new JSONObject().put("type", c.type).put("time", c.time).put("player", c.player).put("logo", logo));
        }
        for (Event c : visible(m, m.subs)) {
            if (c.local == local) subs.put(new JSONObject().put("type", "SUB").put("time", c.time)
                    .put("player", c.playerIn + " por " + c.player).put("in", c.playerIn).put("out", c.player).put("logo", logo));
        }
        if (!"fixture".equals(status(m))) {
            for (int i = 0; i < Math.min(11, t.players.size()); i++) {
                formation.put(new JSONObject().put("player", t.players.get(i)).put("number", i + 1).put("logo", logo));
            }
        }
        return new JSONObject().put("id", t.id).put("name", t.name).put("slug", t.slug).put("logo", logo)
                .put("goals", goals).put("cards", cards).put("formation", formation).put("substitutions", subs);
    }

    // ---- competitions, seasons, rounds, weeks ----

    List<Match> matchesOf(Round r) {
        List<Match> out = new ArrayList<Match>();
        for (Match m : s.matches.values()) if (m.round == r) out.add(m);
        sortByKickoff(out);
        return out;
    }

    List<Match> matchesOf(Season season) {
        List<Match> out = new ArrayList<Match>();
        for (Round r : season.rounds) out.addAll(matchesOf(r));
        return out;
    }

    List<Match> matchesOf(Round r, int week) {
        List<Match> out = new ArrayList<Match>();
        for (Match m : matchesOf(r)) if (m.week == week) out.add(m);
        return out;
    }

    /** The first week with a match not yet played, else the last week; 0 for a round without weeks. */
    int currentWeek(Round r) {
        if (r.weeks.isEmpty()) return 0;
        for (Week w : r.weeks) for (Match m : matchesOf(r, w.id)) if (!played(m)) return w.id;
        return r.weeks.get(r.weeks.size() - 1).id;
    }

    Round currentRound(Season season) {
        for (Round r : season.rounds) for (Match m : matchesOf(r)) if (!played(m)) return r;
        return season.rounds.isEmpty() ? null : season.rounds.get(season.rounds.size() - 1);
    }

    Season currentSeason(Competition c) {
        return c.seasons.isEmpty() ? null : c.seasons.get(c.seasons.size() - 1);
    }

    Competition competition(String slug) {
        for (Competition c : s.competitions) if (c.slug.equals(slug)) return c;
        return null;
    }

    Season season(String slug) {
        for (Competition c : s.competitions) {
            if (c.slug.equals(slug)) return currentSeason(c);
            for (Season se : c.seasons) if (se.slug.equals(slug)) return se;
        }
        return null;
    }

    /** A round slug, or a season or competition slug meaning its current round. */
    Round round(String slug) {
        if (s.rounds.containsKey(slug)) return s.rounds.get(slug);
        Season se = season(slug);
        return se == null ? null : currentRound(se);
    }

    JSONArray weeksJson(Round r, int selected) throws JSONException {
        JSONArray a = new JSONArray();
        for (Week w : r.weeks) {
            a.put(new JSONObject().put("id", w.id).put("name", w.name).put("week", w.id).put("slug", r.slug)
                    .put("type", "week").put("current", w.id == selected));
        }
        return a;
    }

    JSONArray matchesJson(List<Match> list, User viewer) throws JSONException {
        JSONArray a = new JSONArray();
        for (Match m : list) a.put(matchJson(m, false, viewer));
        return a;
    }

    JSONObject roundJson(Round r, boolean current, User viewer) throws JSONException {
        int week = currentWeek(r);
        List<Match> shown = r.weeks.isEmpty() ? matchesOf(r) : matchesOf(r, week);
        return new JSONObject().put("name", r.name).put("slug", r.slug).put("type", "round").put("current", current)
                .put("weeks", weeksJson(r, week)).put("matches", matchesJson(shown, viewer))
                .put("hasGroups", !r.groups.isEmpty());
    }

    // ---- home header ----

    /** [last played (type -1) or null, playing (type 0) or next (type 1)] for the viewer's club; all matches fill a gap. */
    JSONArray header(User viewer) throws JSONException {
        Match[] club = viewer == null || viewer.team == null ? new Match[2] : lastAndNext(viewer.team);
        Match[] all = lastAndNext(null);
        Match last = club[0] != null ? club[0] : all[0];
        Match next = club[1] != null ? club[1] : all[1];
        JSONArray items = new JSONArray();
        items.put(last != null ? matchJson(last, false, viewer).put("type", -1) : JSONObject.NULL);
        if (next != null) items.put(matchJson(next, false, viewer).put("type", "playing".equals(status(next)) ? 0 : 1));
        return items;
    }

    /** {latest played, playing-or-earliest upcoming} among the team's matches (any team when null). */
    private Match[] lastAndNext(Team team) {
        Match last = null, next = null;
        for (Match m : s.matches.values()) {
            if (team != null && m.local != team && m.visitor != team) continue;
            String st = status(m);
            if ("played".equals(st)) {
                if (last == null || m.kickoff > last.kickoff) last = m;
            } else if ("playing".equals(st) || "fixture".equals(st)) {
                boolean nextPlaying = next != null && "playing".equals(status(next));
                if (next == null || ("playing".equals(st) && !nextPlaying)
                        || ("playing".equals(st) == nextPlaying && m.kickoff < next.kickoff)) next = m;
            }
        }
        return new Match[]{last, next};
    }

    // ---- standings and scorers ----

    static final class Row {
        Team team;
        String group;
        int played, won, draw, lost, goalsFor, goalsAgainst;

        int points() {
            return won * 3 + draw;
        }
    }

    /** Standings from the played matches of a round, per group when the round has groups; knockout rounds have none. */
    List<Row> standings(Round r) {
        Map<String, Row> rows = new LinkedHashMap<String, Row>();
        for (Match m : matchesOf(r)) {
            Row a = row(rows, m.local, m.group), b = row(rows, m.visitor, m.group);
            if (!played(m)) continue;
            int[] sc = score(m);
            a.played++;
            b.played++;
            a.goalsFor += sc[0];
            a.goalsAgainst += sc[1];
            b.goalsFor += sc[1];
            b.goalsAgainst += sc[0];
            if (sc[0] > sc[1]) { a.won++; b.lost++; }
            else if (sc[0] < sc[1]) { b.won++; a.lost++; }
            else { a.draw++; b.draw++; }
        }
        List<Row> list = new ArrayList<Row>(rows.values());
        Collections.sort(list, new Comparator<Row>() {
            public int compare(Row x, Row y) {
                int c = String.valueOf(x.group).compareTo(String.valueOf(y.group));
                if (c != 0) return c;
                if (x.points() != y.points()) return y.points() - x.points();
                int dx = x.goalsFor - x.goalsAgainst, dy = y.goalsFor - y.goalsAgainst;
                if (dx != dy) return dy - dx;
                if (x.goalsFor != y.goalsFor) return y.goalsFor - x.goalsFor;
                return x.team.name.compareTo(y.team.name);
            }
        });
        return list;
    }

    private static Row row(Map<String, Row> rows, Team t, String group) {
        String key = group + "/" + t.id;
        Row r = rows.get(key);
        if (r == null) {
            r = new Row();
            r.team = t;
            r.group = group;
            rows.put(key, r);
        }
        return r;
    }

    JSONObject rankings(Round r) throws JSONException {
        JSONArray items = new JSONArray();
        boolean grouped = !r.groups.isEmpty();
        int pos = 0;
        String group = null;
        // A knockout round has no table of its own: the app then asks for its group round.
        for (Row row : r.groupsRound != null ? new ArrayList<Row>() : standings(r)) {
            pos = (group == null ? row.group == null : group.equals(row.group)) ? pos + 1 : 1;
            group = row.group;
            JSONObject o = new JSONObject().put("position", pos).put("text", row.team.name).put("teamId", row.team.id)
                    .put("slug", row.team.slug).put("logo", Store.logo(row.team)).put("played", row.played)
                    .put("won", row.won).put("draw", row.draw).put("lost", row.lost).put("goals_for", row.goalsFor)
                    .put("goals_against", row.goalsAgainst).put("goal_diff", row.goalsFor - row.goalsAgainst)
                    .put("points", row.points()).put("isSeparator", false).put("hasGroup", grouped);
            if (grouped) o.put("group", row.group);
            items.put(o);
        }
        JSONObject res = new JSONObject().put("error", false).put("items", items).put("hasGroup", grouped)
                .put("round", new JSONObject().put("slug", r.slug).put("name", r.name));
        res.put("groupsRoundSlug", items.length() == 0 && r.groupsRound != null ? r.groupsRound : "");
        return res;
    }

    /** Goals (G, PG) per player over the season of the round; own goals and shoot-outs don't count. */
    JSONArray scorers(Round r) throws JSONException {
        final Map<String, int[]> goals = new LinkedHashMap<String, int[]>();
        final Map<String, Team> teamOf = new LinkedHashMap<String, Team>();
        for (Match m : matchesOf(r.season)) {
            for (Event g : visible(m, m.goals)) {
                String t = g.type.toUpperCase();
                if (!t.equals("G") && !t.equals("PG")) continue;
                Team team = g.local ? m.local : m.visitor;
                String key = g.player + "\n" + team.id;
                if (!goals.containsKey(key)) goals.put(key, new int[1]);
                goals.get(key)[0]++;
                teamOf.put(key, team);
            }
        }
        List<String> keys = new ArrayList<String>(goals.keySet());
        Collections.sort(keys, new Comparator<String>() {
            public int compare(String a, String b) {
                int c = goals.get(b)[0] - goals.get(a)[0];
                return c != 0 ? c : a.compareTo(b);
            }
        });
        JSONArray items = new JSONArray();
        for (String k : keys) {
            Team t = teamOf.get(k);
            String player = k.substring(0, k.indexOf('\n'));
            items.put(new JSONObject().put("text", player).put("player", player).put("team", t.name)
                    .put("teamId", t.id).put("logo", Store.logo(t)).put("goals", goals.get(k)[0]));
        }
        return items;
    }

    // ---- wall events of a user's club ----

    /** Kick-off, goals of the club and full time of the club's last two started matches. */
    List<Object[]> wallEvents(User u) throws JSONException {
        List<Object[]> out = new ArrayList<Object[]>();
        if (u.team == null) return out;
        List<Match> started = new ArrayList<Match>();
        for (Match m : s.matches.values()) {
            if ((m.local == u.team || m.visitor == u.team) && !"fixture".equals(status(m))) started.add(m);
        }
        sortByKickoff(started);
        Collections.reverse(started);
        for (Match m : started.subList(0, Math.min(2, started.size()))) {
            JSONObject info = wallMatchInfo(m);
            out.add(new Object[]{m.kickoff, wallEvent(m, info, "1H", m.id * 100)});
            int n = 1;
            for (Event g : visible(m, m.goals)) {
                String t = g.type.toUpperCase();
                boolean forLocal = t.equals("OG") ? !g.local : g.local;
                if ((forLocal ? m.local : m.visitor) != u.team || t.equals("PSG")) continue;
                String name = t.equals("PG") ? "Penalty goal" : "Goal";
                long at = m.kickoff + (g.time + (g.time > 45 ? 15 : 0)) * 60000L;
                out.add(new Object[]{at, wallEvent(m, info, name, m.id * 100 + n++)
                        .put("myTeam", u.team.name).put("minute", g.time).put("player", g.player)});
            }
            if (played(m)) out.add(new Object[]{m.kickoff + MATCH_LENGTH, wallEvent(m, info, "FT", m.id * 100 + 99)});
        }
        return out;
    }

    private JSONObject wallMatchInfo(Match m) throws JSONException {
        int[] sc = score(m);
        int[] pen = played(m) ? shootout(m) : null;
        JSONObject local = new JSONObject().put("id", m.local.id).put("name", m.local.name).put("score", sc[0])
                .put("penalty", pen == null ? JSONObject.NULL : (Object) pen[0])
                .put("logo", new JSONObject().put("url", Store.logo(m.local)));
        JSONObject visitor = new JSONObject().put("id", m.visitor.id).put("name", m.visitor.name).put("score", sc[1])
                .put("penalty", pen == null ? JSONObject.NULL : (Object) pen[1])
                .put("logo", new JSONObject().put("url", Store.logo(m.visitor)));
        return new JSONObject().put("localTeam", local).put("visitorTeam", visitor);
    }

    private JSONObject wallEvent(Match m, JSONObject info, String name, int id) throws JSONException {
        JSONObject o = new JSONObject().put("type", "matchEvent").put("name", name).put("id", id).put("match", m.id)
                .put("objId", m.id).put("matchInfo", new JSONObject(info.toString()));
        if (m.momentum != null) o.put("momentumId", m.momentum.intValue());
        return o;
    }

    static void sortByKickoff(List<Match> list) {
        Collections.sort(list, new Comparator<Match>() {
            public int compare(Match a, Match b) {
                return a.kickoff != b.kickoff ? Long.compare(a.kickoff, b.kickoff) : a.id - b.id;
            }
        });
    }
}
