// Stand-in part: the answers of the replacement servers (stubs/), computed from the
// Catalogue and the request: the API config (api.config.example), the content API, images, files
// and pages (content.example), the self-update check (updates.example) and the analytics upload
// (applog.example). Paths are listed in StubServer.
package stubserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static stubserver.Catalogue.C;
import static stubserver.Catalogue.list;
import static stubserver.Catalogue.num;
import static stubserver.Catalogue.page;
import static stubserver.Catalogue.s;
import static stubserver.Json.obj;

@SuppressWarnings("unchecked")
final class Routes {
    private Routes() {}

    static void handle(Req r, Catalogue c) throws IOException {
        switch (r.host) {
            case "api.config.example":
                if (r.path.equals("/search/config2")) { r.json(200, config(c)); return; }
                break;
            case "updates.example":
                if (r.path.equals("/device/appupd")) { r.json(200, selfUpdate(r, c)); return; }
                break;
            case "applog.example":
                if (r.path.equals("/applog")) { applog(r); return; }
                break;
            case "content.example":
                content(r, c);
                return;
            default:
        }
        r.error(404, "no such path on " + r.host);
    }

    // ---- api.config.example ----
    static Map<String, Object> config(Catalogue c) {
        Map<String, Object> data = obj("common", obj("home", "/api/home", "ads", "/api/ads", "hot_words", "/api/hotwords",
                "getid", "/api/getid", "appupd", "/api/appupd", "videoupd", "/api/videoupd", "eps", "/api/eps",
                "vsegs", "/api/vsegs", "pkgid", "", "related", ""));
        for (String t : Catalogue.TYPES) {
            String b = "/api/" + t + "/";
            data.put(t, obj("search", b + "search", "nav", b + "nav", "detail", b + "detail?", "commentlist", b + "comments",
                    "comment", b + "comment", "rate", b + "rate", "suggest", "", "dydetail", "", "navs", c.navs.get(t)));
        }
        data.put("topic", obj("topic_list", "/api/topics", "topic", "/api/topic", "cats", c.config.get("topic_cats")));
        Map<String, Object> x = c.config;
        return obj("apiver", StubServer.apiVer(), "errcode", 0, "clientver", "", "data", data,
                "extra", obj("api_hosts", List.of("content.example"), "file_hosts", List.of("content.example"),
                        "cache_time", num(x, "cache_time"), "thumb_cache_time", num(x, "thumb_cache_time"),
                        "thumb_connections", num(x, "thumb_connections"), "flashplayer_id", s(x, "flashplayer_id"),
                        "flashplugin_id", s(x, "flashplugin_id"), "voicesearch_id", s(x, "voicesearch_id")),
                "links", obj("weibo", C + "/weibo", "slide_logo_url", C + "/img/logo?x=1", "side_decoration_url", C + "/img/side?x=1",
                        "sns_wowsearch", "", "web_detail", ""));
    }

    // ---- updates.example ----
    static Map<String, Object> selfUpdate(Req r, Catalogue c) {
        StubServer.SELF_UPDATE.add(r.rawQuery);
        int vcode = r.i("vcode", -1);
        if (vcode < 0) return obj("errcode", 16, "errmsg", "bad vcode");
        for (Object o : list(c.site, "self_update")) {
            Map<String, Object> u = (Map<String, Object>) o;
            Build.Apk a = c.apks.get(s(u, "apk"));
            if (!s(u, "package").equals(r.p("package")) || a == null || a.vcode <= vcode) continue;
            return obj("errcode", 0, "data", obj("flag", vcode < num(u, "mandatory_below") ? "2" : "1",
                    "vcode", String.valueOf(a.vcode), "vname", a.vname, "url", C + "/files/apk/" + a.file, "checksum", a.md5,
                    "release_at", s(u, "release_at"), "relnote", s(u, "relnote"), "size", String.valueOf(a.bytes.length)));
        }
        return obj("errcode", 15, "errmsg", "no update");
    }

    // ---- applog.example ----
    static void applog(Req r) throws IOException {
        if (!r.method.equals("POST")) { r.error(405, "POST data=<json>"); return; }
        String data = r.p("data");
        try {
            if (!(Json.parse(data) instanceof Map)) throw new IllegalArgumentException("not an object");
        } catch (RuntimeException e) {
            r.json(200, obj("errcode", "1", "errmsg", "bad data: " + e.getMessage()));
            return;
        }
        StubServer.ANALYTICS.add(data);
        r.json(200, obj("errcode", "0"));
    }

    // ---- content.example ----
    static void content(Req r, Catalogue c) throws IOException {
        String[] seg = r.path.substring(1).split("/");
        switch (seg[0]) {
            case "api": api(r, c, r.path.substring(5)); return;
            case "img": {
                String[] wh = r.p("size").split("x");
                int w = wh.length == 2 ? Integer.parseInt(wh[0]) : 200, h = wh.length == 2 ? Integer.parseInt(wh[1]) : 150;
                boolean jpg = r.p("format").startsWith("jp");
                r.file(Assets.image(r.path.substring(5), w, h, jpg ? "jpg" : "png"), jpg ? "image/jpeg" : "image/png");
                return;
            }
            case "files": files(r, c, seg); return;
            case "play": case "src": case "promo": case "share": case "topic": case "weibo":
                r.html("WowSearch stub: " + r.path.substring(1)); return;
            default: r.error(404, "no such path");
        }
    }

    static void files(Req r, Catalogue c, String[] seg) throws IOException {
        String name = seg[seg.length - 1];
        if (seg.length == 3 && seg[1].equals("apk")) {
            for (Build.Apk a : c.apks.values())
                if (a.file.equals(name)) {
                    if (r.ex.getRequestHeaders().getFirst("Range") == null)
                        for (Map<String, Object> it : c.items.values())
                            if (s(it, "apk").equals(a.name)) it.put("downloads", num(it, "downloads") + 1);
                    r.file(a.bytes, "application/vnd.android.package-archive");
                    return;
                }
        } else if (seg.length == 4 && seg[1].equals("pic")) {
            byte[] b = c.picture(seg[2], name.replaceFirst("\\.png$", ""));
            if (b != null) { r.file(b, "image/png"); return; }
        } else if (seg.length == 3 && seg[1].equals("demo") && c.item(null, name.replaceFirst("\\.mp4$", "")) != null) {
            r.file(Assets.media("demo/" + name), "video/mp4");
            return;
        } else if (seg.length == 6 && seg[1].equals("seg")) {   // /files/seg/<video>/<source>/<seq>/<no>.<format>
            Map<String, Object> it = c.item("video", seg[2]), src = it == null ? null : c.source(it, seg[3]);
            Map<String, Object> p = src == null ? null : c.part(src, seg[4]);
            String[] nf = name.split("\\.");
            if (p != null && nf.length == 2 && nf[1].equals(s(src, "format")) && nf[0].matches("\\d+")
                    && Integer.parseInt(nf[0]) >= 1 && Integer.parseInt(nf[0]) <= num(p, "segs")) {
                Map<String, Object> need = (Map<String, Object>) src.get("dheaders");
                if (need != null)
                    for (Map.Entry<String, Object> h : need.entrySet())
                        if (!String.valueOf(h.getValue()).equals(r.ex.getRequestHeaders().getFirst(h.getKey()))) {
                            r.error(403, "missing header " + h.getKey());
                            return;
                        }
                r.file(Assets.media(seg[2] + "/" + seg[3] + "/" + seg[4] + "/" + nf[0]), nf[1].equals("flv") ? "video/x-flv" : "video/mp4");
                return;
            }
        }
        r.error(404, "no such file");
    }

    static void api(Req r, Catalogue c, String p) throws IOException {
        Map<String, Object> out;
        switch (p) {
            case "getid": out = obj("data", obj("unid", StubServer.newUnid())); break;
            case "home": out = home(c); break;
            case "ads": out = obj("data", obj("top", c.promotions(r.p("type") + "/top"), "side", c.promotions(r.p("type") + "/side"))); break;
            case "hotwords": out = obj("data", c.hotWords(r.p("type"), r.i("limit", 36))); break;
            case "eps": out = eps(r, c); break;
            case "vsegs": out = vsegs(r, c); break;
            case "topics": {
                List<Object> all = new ArrayList<>();
                for (Map<String, Object> t : c.topics.values())
                    if (r.p("type").isEmpty() || s(t, "type").equals(r.p("type"))) all.add(c.topicJson(t));
                int ps = r.i("ps", 10);
                out = obj("data", page(all, (r.i("p", 1) - 1) * ps, ps), "extra", obj("total", all.size()));
                break;
            }
            case "topic": out = topic(r, c); break;
            case "appupd": out = appupd(r, c); break;
            case "videoupd": out = videoupd(r, c); break;
            default: {
                String[] tp = p.split("/");
                out = tp.length == 2 && Catalogue.TYPES.contains(tp[0]) ? resource(r, c, tp[0], tp[1]) : null;
            }
        }
        if (out == null) { r.error(404, "not found: " + r.path + "?" + r.rawQuery); return; }
        if (out.containsKey("errcode")) { r.json(400, out); return; }
        if (StubServer.apiVerInContent()) out.put("apiver", StubServer.apiVer());
        r.json(200, out);
    }

    static Map<String, Object> home(Catalogue c) {
        List<Object> commends = new ArrayList<>(), topics = new ArrayList<>();
        for (Map<String, Object> t : c.topics.values()) topics.add(c.topicJson(t));
        for (Object o : list(c.site, "commends")) {
            Map<String, Object> w = (Map<String, Object>) o;
            String type = s(w, "type"), sort = s(w, "sort");
            List<Map<String, Object>> its = new ArrayList<>();
            if (w.containsKey("topic")) for (Object id : list(c.topics.get(s(w, "topic")), "items")) its.add(c.items.get(id));
            else {
                its = c.ofType(type, null);
                its.sort((a, b) -> sort.equals("updated_at") ? s(b, sort).compareTo(s(a, sort))
                        : sort.equals("rating") ? c.rating(b) - c.rating(a) : Long.compare(num(b, sort), num(a, sort)));
            }
            List<Object> items = new ArrayList<>();
            for (Map<String, Object> it : page(its, 0, (int) num(w, "limit"))) items.add(c.itemJson(it));
            Map<String, Object> cm = obj("name", s(w, "name"), "type", type);
            if (w.containsKey("more")) cm.put("more", w.get("more"));
            cm.put("items", items);
            commends.add(cm);
        }
        return obj("ads", c.promotions("home/carousel"), "data", obj("topics", topics, "commends", commends));
    }

    static Map<String, Object> listReply(Catalogue c, List<Map<String, Object>> all, int start, int limit) {
        List<Object> data = new ArrayList<>();
        for (Map<String, Object> it : page(all, start, limit)) data.add(c.itemJson(it));
        return obj("data", data, "extra", obj("total", all.size(), "start", start, "oor", start >= all.size() && !all.isEmpty() ? 1 : 0));
    }

    static Map<String, Object> resource(Req r, Catalogue c, String type, String op) {
        boolean paged = r.q.containsKey("p");
        int ps = r.i("ps", 10), start = paged ? (r.i("p", 1) - 1) * ps : r.i("start", 0), limit = paged ? ps : r.i("limit", 20);
        if (op.equals("nav")) {
            Map<String, Object> out = listReply(c, c.ofType(type, r.q.containsKey("nav_id") ? r.p("nav_id") : null), start, limit);
            if (r.p("ads").equals("1")) out.put("ads", c.promotions(type + "/page"));
            return out;
        }
        if (op.equals("search")) {
            String query = r.p("q").trim().toLowerCase();
            List<Map<String, Object>> hits = new ArrayList<>();
            for (Map<String, Object> it : query.isEmpty() ? List.<Map<String, Object>>of() : c.ofType(type, null)) {
                String hay = String.join(" ", s(it, "name"), s(it, "intro"), s(it, "tags"), s(it, "category"), s(it, "author"),
                        s(it, "director"), s(it, "artist"), c.apk(it) == null ? "" : c.apk(it).pkg).toLowerCase();
                boolean all = true;
                for (String w : query.split("\\s+")) all &= hay.contains(w);
                if (all) hits.add(it);
            }
            if (start == 0 && !hits.isEmpty()) c.searched(type, query);
            Map<String, Object> out = listReply(c, hits, start, limit);
            for (Object o : (List<Object>) out.get("data")) {
                Map<String, Object> j = (Map<String, Object>) o;
                for (String k : List.of("name", "intro")) {
                    String v = s(j, k);
                    for (String w : query.split("\\s+")) {
                        int at = v.toLowerCase().indexOf(w);
                        if (at >= 0) v = v.substring(0, at) + "<b>" + v.substring(at, at + w.length()) + "</b>" + v.substring(at + w.length());
                    }
                    j.put(k + "_hl", v);
                }
            }
            return out;
        }
        Map<String, Object> it = c.item(type, r.p("id"));
        if (it == null) return null;
        String id = s(it, "id");
        switch (op) {
            case "detail": {
                Map<String, Object> d = c.itemJson(it);
                d.put("visible_top", true); // the detail pages' top block: icon, name and (pictures) the download button
                return obj("data", d);
            }
            case "related": {
                List<Map<String, Object>> rel = new ArrayList<>(), rest = new ArrayList<>();
                for (Map<String, Object> o : c.ofType(type, null))
                    if (o != it) (s(o, "nav").equals(s(it, "nav")) ? rel : rest).add(o);
                rel.addAll(rest);
                return listReply(c, rel, start, limit);
            }
            case "comments": return obj("data", page(c.comments.get(id), start, limit));
            case "comment": {
                String parent = r.p("parent_id");
                if (!parent.isEmpty() && !c.commentById.containsKey(parent)) return obj("errcode", 404, "errmsg", "no comment " + parent);
                Map<String, Object> cm = c.addComment(id, parent, r.p("name"), r.p("comment"));
                StubServer.COMMENTS.add(Map.of("type", type, "id", id, "parent_id", parent, "comment", r.p("comment"),
                        "name", r.p("name"), "version_code", r.p("version_code"), "cid", s(cm, "id")));
                return obj("data", obj("id", s(cm, "id")));
            }
            case "rate": {
                int stars = r.i("rating", 0);
                if (stars < 1 || stars > 5) return obj("errcode", 400, "errmsg", "rating must be 1-5");
                c.rate(it, r.p("name"), stars);
                StubServer.RATINGS.add(Map.of("type", type, "id", id, "rating", String.valueOf(stars), "name", r.p("name"),
                        "version_code", r.p("version_code")));
                return obj("data", obj("rating", c.rating(it), "rating_cnt", num(it, "rating_cnt")));
            }
            default: return null;
        }
    }

    static Map<String, Object> eps(Req r, Catalogue c) {
        Map<String, Object> it = c.item(r.p("type"), r.p("id")), src = it == null ? null : c.source(it, r.p("src"));
        List<Object> parts = new ArrayList<>();
        if (src != null) for (Object p : list(src, "parts")) parts.add(c.partJson(it, src, (Map<String, Object>) p));
        if (r.p("asc").equals("0")) java.util.Collections.reverse(parts);
        return obj("data", parts);
    }

    static Map<String, Object> vsegs(Req r, Catalogue c) {
        String url = r.raw("url"), prefix = C + "/src/";
        String[] k = url.startsWith(prefix) ? url.substring(prefix.length()).split("/") : new String[0];
        Map<String, Object> it = k.length == 3 ? c.item("video", k[0]) : null, src = it == null ? null : c.source(it, k[1]);
        Map<String, Object> p = src == null ? null : c.part(src, k[2]);
        if (p == null) return null;
        List<Map<String, Object>> segs = c.segs(it, src, p);
        long size = 0;
        double dur = 0;
        for (Map<String, Object> sg : segs) { size += num(sg, "filesize"); dur += (Double) sg.get("duration"); }
        Map<String, Object> d = obj("name", s(p, "name"), "filesize", size, "duration", dur, "format", s(src, "format"), "age", 3600);
        if (src.containsKey("dheaders")) d.put("dheaders", src.get("dheaders"));
        d.put("segs", segs);
        return obj("data", d);
    }

    static Map<String, Object> topic(Req r, Catalogue c) {
        Map<String, Object> t = c.topics.get(r.p("topic_id"));
        if (t == null) return null;
        List<Object> items = new ArrayList<>(), related = new ArrayList<>(), other = new ArrayList<>();
        for (Object id : list(t, "items")) items.add(c.itemJson(c.items.get(id)));
        for (Map<String, Object> o : c.topics.values())
            if (o != t) (s(o, "type").equals(s(t, "type")) ? related : other).add(c.topicJson(o));
        related.addAll(other);
        return obj("data", obj("topic", c.topicJson(t), "items", items, "related_topics", page(related, 0, 3)));
    }

    static Map<String, Object> appupd(Req r, Catalogue c) {
        StubServer.APPUPD.add(r.p("packages"));
        List<Object> out = new ArrayList<>();
        try {
            for (Object o : (List<Object>) Json.parse(r.p("packages"))) {
                List<Object> pv = (List<Object>) o;
                long have = Long.parseLong(String.valueOf(pv.get(1)));
                for (Map<String, Object> it : c.items.values()) {
                    Build.Apk a = c.apk(it);
                    if (a != null && a.pkg.equals(pv.get(0)) && a.vcode > have)
                        out.add(obj("id", s(it, "id"), "type", s(it, "type"), "package", a.pkg,
                                "version_code", a.vcode, "version_name", a.vname));
                }
            }
        } catch (RuntimeException e) {
            return obj("errcode", 400, "errmsg", "packages=[[\"pkg\",versionCode],...] expected: " + e);
        }
        return obj("data", obj("update_list", out));
    }

    static Map<String, Object> videoupd(Req r, Catalogue c) {
        StubServer.VIDEOUPD.add(r.p("videos"));
        List<Object> out = new ArrayList<>();
        try {
            for (Object o : (List<Object>) Json.parse(r.p("videos"))) {
                List<Object> vs = (List<Object>) o;
                Map<String, Object> it = c.item("video", String.valueOf(vs.get(0))), best = null, bestSrc = null;
                long seen = Long.parseLong(String.valueOf(vs.get(1)));
                for (Object so : it == null ? List.of() : list(it, "sources"))
                    for (Object po : list((Map<String, Object>) so, "parts")) {
                        Map<String, Object> p = (Map<String, Object>) po;
                        if (num(p, "seq") > seen && (best == null || num(p, "seq") > num(best, "seq"))) { best = p; bestSrc = (Map<String, Object>) so; }
                    }
                if (best != null)
                    out.add(obj("id", s(it, "id"), "source_id", s(bestSrc, "id"), "last_seq", s(best, "seq"), "last_name", s(best, "name")));
            }
        } catch (RuntimeException e) {
            return obj("errcode", 400, "errmsg", "videos=[[\"id\",lastSeq],...] expected: " + e);
        }
        return obj("data", obj("update_list", out));
    }
}
