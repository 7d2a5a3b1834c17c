// Stand-in part: the data set of the replacement content server (stubs/), loaded from
// stubs/server/data/*.json, with the state that requests change (comments, ratings, download
// counts, hot-word weights, added video parts), and the JSON shapes the app's parsers read
// (server-api.md §4). reset() in StubServer loads a fresh copy.
package stubserver;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static stubserver.Json.obj;

@SuppressWarnings("unchecked")
final class Catalogue {
    static final String C = StubServer.CONTENT;
    static final List<String> TYPES = List.of("soft", "game", "video", "picture");

    final Map<String, Object> site, config;
    final Map<String, Build.Apk> apks;
    final Map<String, List<Object>> navs = new HashMap<>();
    final Map<String, Map<String, Object>> items = new LinkedHashMap<>();
    final Map<String, Map<String, Object>> topics = new LinkedHashMap<>();
    final Map<String, List<Map<String, Object>>> comments = new HashMap<>(); // item id -> top level, newest first
    final Map<String, Map<String, Object>> commentById = new HashMap<>();
    final Map<String, Map<String, Long>> hot = new HashMap<>();
    final Map<String, Integer> lastRating = new HashMap<>(); // "itemId|name" -> stars
    int nextComment = 1;

    Catalogue(Path data, Map<String, Build.Apk> apks) throws Exception {
        this.apks = apks;
        for (String f : List.of("apps.json", "media.json")) {
            Map<String, Object> m = (Map<String, Object>) Json.parse(Files.readString(data.resolve(f)));
            for (Map.Entry<String, Object> e : ((Map<String, Object>) m.get("navs")).entrySet())
                navs.put(e.getKey(), (List<Object>) e.getValue());
            for (Object o : (List<Object>) m.get("items")) {
                Map<String, Object> it = (Map<String, Object>) o;
                String id = s(it, "id");
                it.put("rating_sum", num(it, "rating") * num(it, "rating_cnt"));
                List<Map<String, Object>> cs = new ArrayList<>();
                for (Object c : list(it, "comments")) cs.add(0, comment((Map<String, Object>) c, ""));
                comments.put(id, cs);
                items.put(id, it);
            }
        }
        site = (Map<String, Object>) Json.parse(Files.readString(data.resolve("site.json")));
        config = (Map<String, Object>) site.get("config");
        for (Object o : list(site, "topics")) topics.put(s((Map<String, Object>) o, "id"), (Map<String, Object>) o);
        for (Map.Entry<String, Object> e : ((Map<String, Object>) site.get("hot_words")).entrySet())
            hot.put(e.getKey(), new LinkedHashMap<>((Map<String, Long>) e.getValue()));
    }

    // ---- small accessors over the parsed JSON ----
    static String s(Map<String, Object> m, String k) { return m.get(k) == null ? "" : String.valueOf(m.get(k)); }

    static long num(Map<String, Object> m, String k) { return m.get(k) instanceof Number ? ((Number) m.get(k)).longValue() : 0; }

    static List<Object> list(Map<String, Object> m, String k) { return m.get(k) == null ? List.of() : (List<Object>) m.get(k); }

    static String img(String key) { return C + "/img/" + key + "?v=1"; }

    static String now() { return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()); }

    private Map<String, Object> comment(Map<String, Object> c, String parent) {
        String id = "c" + nextComment++;
        Map<String, Object> out = obj("id", id, "parent_id", parent, "updated_at", s(c, "updated_at"), "name", s(c, "name"),
                "rating", num(c, "rating"), "comment", s(c, "comment"), "replies", new ArrayList<>());
        for (Object r : list(c, "replies")) ((List<Object>) out.get("replies")).add(comment((Map<String, Object>) r, id));
        commentById.put(id, out);
        return out;
    }

    // ---- items ----
    List<Map<String, Object>> ofType(String type, String nav) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> it : items.values())
            if (s(it, "type").equals(type) && (nav == null || s(it, "nav").equals(nav))) out.add(it);
        return out;
    }

    Map<String, Object> item(String type, String id) {
        Map<String, Object> it = items.get(id);
        return it != null && (type == null || s(it, "type").equals(type)) ? it : null;
    }

    int rating(Map<String, Object> it) {
        long n = num(it, "rating_cnt");
        return n == 0 ? 0 : (int) Math.round(((Number) it.get("rating_sum")).doubleValue() / n);
    }

    Build.Apk apk(Map<String, Object> it) { return apks.get(s(it, "apk")); }

    Map<String, Object> itemJson(Map<String, Object> it) {
        String id = s(it, "id"), type = s(it, "type");
        Map<String, Object> o = obj("id", id, "type", type, "name", s(it, "name"), "intro", s(it, "intro"),
                "thumb", img(type + "/" + id), "category", s(it, "category"), "tag", s(it, "tags"),
                "updated_at", s(it, "updated_at"), "src_url", "", "src_clickable", 0, "rating", rating(it),
                "rating_cnt", num(it, "rating_cnt"), "downloads", num(it, "downloads"),
                "related_url", C + "/api/" + type + "/related?id=" + id, "new", Boolean.TRUE.equals(it.get("fresh")) ? 1 : 0);
        if (type.equals("soft") || type.equals("game")) {
            Build.Apk a = apk(it);
            o.put("package", a == null ? "" : a.pkg);
            o.put("version_code", a == null ? 0 : a.vcode);
            o.put("version_name", a == null ? "" : a.vname);
            o.put("urls", a == null ? List.of() : List.of(C + "/files/apk/" + a.file));
            o.put("filename", a == null ? "" : a.file);
            o.put("filesize", a == null ? "" : String.format("%.1f KB", a.bytes.length / 1024.0));
            o.put("format", "apk");
            o.put("author", s(it, "author"));
            o.put("editor_words", s(it, "editor_words"));
            o.put("share_url", C + "/share/" + id);
            o.put("status", 0);
            o.put("fee", 0);
            o.put("hd", 0);
            List<String> shots = new ArrayList<>();
            for (int k = 1; k <= num(it, "screenshots"); k++) shots.add(img("shot/" + id + "/" + k));
            o.put("screenshots", shots);
            if (Boolean.TRUE.equals(it.get("demo"))) {
                o.put("demo_screenshot", img("demo/" + id));
                o.put("demo_url", C + "/files/demo/" + id + ".mp4");
                o.put("demo_webplay_url", C + "/play/demo/" + id);
                o.put("demo_local_play", true);
            }
            List<Object> reviews = new ArrayList<>();
            int k = 1;
            for (Object r : list(it, "reviews"))
                reviews.add(obj("title", s((Map<String, Object>) r, "title"), "summary", s((Map<String, Object>) r, "summary"),
                        "url", C + "/play/review/" + id + "/" + k++));
            o.put("reviews", reviews);
        } else {
            List<Object> sources = new ArrayList<>();
            int max = 0, count = 0;
            for (Object so : list(it, "sources")) {
                Map<String, Object> src = (Map<String, Object>) so;
                sources.add(obj("id", s(src, "id"), "name", s(src, "name")));
                count = Math.max(count, list(src, "parts").size());
                for (Object p : list(src, "parts")) max = Math.max(max, (int) num((Map<String, Object>) p, "seq"));
            }
            o.put("sources", sources);
            if (type.equals("video")) {
                for (String k : List.of("release_date", "duration", "writer", "director", "artist")) o.put(k, s(it, k));
                o.put("episodes", count);
                o.put("maxseq", String.valueOf(max));
                o.put("fresh", Boolean.TRUE.equals(it.get("fresh")));
            } else o.put("filesize", count + " pictures");
        }
        return o;
    }

    // ---- parts and segments ----
    Map<String, Object> source(Map<String, Object> it, String src) {
        for (Object so : list(it, "sources")) if (s((Map<String, Object>) so, "id").equals(src)) return (Map<String, Object>) so;
        return null;
    }

    Map<String, Object> part(Map<String, Object> source, String seq) {
        for (Object p : list(source, "parts")) if (s((Map<String, Object>) p, "seq").equals(seq)) return (Map<String, Object>) p;
        return null;
    }

    static int maxSeq(Map<String, Object> source) {
        int max = 0;
        for (Object p : list(source, "parts")) max = Math.max(max, (int) num((Map<String, Object>) p, "seq"));
        return max;
    }

    List<Map<String, Object>> segs(Map<String, Object> it, Map<String, Object> src, Map<String, Object> part) {
        List<Map<String, Object>> out = new ArrayList<>();
        String base = s(it, "id") + "/" + s(src, "id") + "/" + s(part, "seq") + "/";
        for (int no = 1; no <= num(part, "segs"); no++) {
            int size = Assets.mediaSize(base + no);
            out.add(obj("no", no, "name", base.replace('/', '_') + no, "filesize", size, "duration", size / 800.0,
                    "url", C + "/files/seg/" + base + no + "." + s(src, "format")));
        }
        return out;
    }

    byte[] picture(String id, String seq) {
        Map<String, Object> it = item("picture", id), src = it == null ? null : (Map<String, Object>) list(it, "sources").get(0);
        Map<String, Object> p = src == null ? null : part(src, seq);
        return p == null ? null : Assets.image("pic/" + id + "/" + seq, (int) num(p, "w"), (int) num(p, "h"), "png");
    }

    Map<String, Object> partJson(Map<String, Object> it, Map<String, Object> src, Map<String, Object> p) {
        String id = s(it, "id"), seq = s(p, "seq");
        Map<String, Object> o = obj("seq", seq, "name", s(p, "name"), "desc", s(it, "name") + " - " + s(p, "name"),
                "thumb", img(s(it, "type") + "/" + id + "/" + seq), "m3u8_url", "", "local_play", false);
        if (s(it, "type").equals("video")) {
            long size = 0;
            for (Map<String, Object> sg : segs(it, src, p)) size += num(sg, "filesize");
            String key = id + "/" + s(src, "id") + "/" + seq;
            o.put("src_url", C + "/src/" + key);
            o.put("play_url", C + "/play/" + key);
            o.put("downloadable", Boolean.TRUE.equals(src.get("downloadable")));
            o.put("fresh", num(p, "seq") == maxSeq(src));
            o.put("filesize", size);
            o.put("format", s(src, "format"));
        } else {
            o.put("src_url", "");
            o.put("play_url", "");
            o.put("downloadable", true);
            o.put("fresh", false);
            o.put("download_url", C + "/files/pic/" + id + "/" + seq + ".png");
            o.put("filesize", picture(id, seq).length);
            o.put("filename", id + "_" + seq + ".png");
            o.put("format", "png");
        }
        return o;
    }

    /** Adds a newer part to the first source of a video (a new episode is published); returns its seq. */
    int addPart(String videoId) {
        Map<String, Object> it = item("video", videoId);
        if (it == null) throw new IllegalArgumentException("no video " + videoId);
        Map<String, Object> src = (Map<String, Object>) list(it, "sources").get(0);
        int seq = maxSeq(src) + 1;
        ((List<Object>) src.get("parts")).add(obj("seq", (long) seq, "name", "Episode " + seq, "segs", 1L));
        it.put("fresh", true);
        it.put("updated_at", now().substring(0, 10));
        return seq;
    }

    // ---- topics, promotions, comments ----
    Map<String, Object> topicJson(Map<String, Object> t) {
        return obj("id", s(t, "id"), "type", s(t, "type"), "name", s(t, "name"), "desc", s(t, "desc"),
                "img", img("topic/" + s(t, "id")), "published_at", s(t, "published_at"),
                "count", String.valueOf(list(t, "items").size()), "share_url", C + "/topic/" + s(t, "id"), "new", num(t, "new"));
    }

    List<Object> promotions(String place) {
        List<Object> out = new ArrayList<>();
        for (Object o : list(site, "promotions")) {
            Map<String, Object> p = (Map<String, Object>) o;
            if (list(p, "places").contains(place))
                out.add(obj("img", img("promo/" + s(p, "id")), "type", s(p, "type"), "name", s(p, "name"),
                        "new", num(p, "new"), "action", p.get("action")));
        }
        return out;
    }

    Map<String, Object> addComment(String itemId, String parent, String name, String text) {
        Integer stars = lastRating.get(itemId + "|" + name);
        Map<String, Object> c = comment(obj("name", name, "comment", text, "updated_at", now(), "rating", (long) (stars == null ? 0 : stars)), parent);
        if (parent.isEmpty()) comments.get(itemId).add(0, c);
        else ((List<Object>) commentById.get(parent).get("replies")).add(c);
        return c;
    }

    void rate(Map<String, Object> it, String name, int stars) {
        it.put("rating_sum", ((Number) it.get("rating_sum")).doubleValue() + stars);
        it.put("rating_cnt", num(it, "rating_cnt") + 1);
        lastRating.put(s(it, "id") + "|" + name, stars);
    }

    List<String> hotWords(String type, int limit) {
        List<Map.Entry<String, Long>> l = new ArrayList<>(hot.getOrDefault(type, Map.of()).entrySet());
        l.sort((a, b) -> Long.compare(b.getValue(), a.getValue())); // stable: ties keep the data order
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, Long> e : l.subList(0, Math.min(Math.max(limit, 0), l.size()))) out.add(e.getKey());
        return out;
    }

    void searched(String type, String query) {
        hot.computeIfAbsent(type, k -> new LinkedHashMap<>()).merge(query, 1L, Long::sum);
    }

    static <T> List<T> page(List<T> all, int start, int limit) {
        if (start < 0 || limit <= 0 || start >= all.size()) return Collections.emptyList();
        return all.subList(start, Math.min(all.size(), start + limit));
    }
}
