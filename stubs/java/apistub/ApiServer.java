/*
 * apistub.ApiServer: a stand-in for the film-database API server (and for its picture server),
 * used for running and testing the app here. It answers every `akce` that the app's api package sends
 * from data.json beside this class (read from the classpath) and serves the PNGs in img/.
 * Ratings, flags, comments and new accounts live in memory until it stops. Dates and "now" use the
 * system default time zone, as the app does; the TV schedule is laid on whatever date is asked.
 *
 * Run: java -cp <classes>:gson-2.10.1.jar apistub.ApiServer [port]   (0 = any free port)
 * In-process: ApiServer s = ApiServer.start(0); s.getPort(); s.stop();
 *
 * App preferences to set (PORT = the printed port):
 *   url_api          = http://127.0.0.1:PORT/api      (POST form and/or query string; GET works too)
 *   url_picture      = http://127.0.0.1:PORT/img/mn/  (posters, persons, and so the gallery too)
 *   url_picture_icon = http://127.0.0.1:PORT/img/mi/
 *   url_picture_list = http://127.0.0.1:PORT/img/ms/
 * A GET under /img/ is answered by its last path segment from img/ (/img/ms/p/poster1.png), an
 * unknown name by img/default.png. Station logos use a base hard-coded in the app
 * (Preferences.urlTVLogo); they reach this server only if that base is pointed at /img/tv/.
 *
 * Account: e-mail jan@example.cz, nick jan, password heslo123 (md5 6a284155906c26cbca20c53376bc63ac).
 * akce 39 registers accounts with a random password, printed on stdout.
 * Region codes (akce 15 kraj): praha, stredocesky, jihomoravsky, olomoucky.
 * List order, as the app's sort menus (res/menu/user_menu.xml) label it: akce 65: 0 newest first,
 * 1 oldest first, 2 the user's stars (highest), 3 lowest; akce 60/66: 0-1 added, 2-3 title (A-Z,
 * Z-A), 4-5 year (newest, oldest), 6-7 stars (highest, lowest), 8-9 medium (A-Z, Z-A).
 */
package apistub;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.Collator;
import java.text.Normalizer;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.stream.Collectors;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class ApiServer {
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd.MM.yyyy"), TIME = DateTimeFormatter.ofPattern("HH:mm");
    static final String[] DAYS = {"pondělí", "úterý", "středa", "čtvrtek", "pátek", "sobota", "neděle"};
    /** Filmography labels (akce 6) of the job elements of akce 2. */
    static final Map<String, String> JOBS = Map.of("director", "Režie", "actor", "Hraje", "performer", "Účinkuje",
            "voice", "Mluví", "dabing", "Dabing", "music", "Hudba", "camera", "Kamera", "editing", "Střih",
            "scriptwriter", "Scénář", "storie", "Námět");
    static final Set<String> USER_AKCE = Set.of("40", "41", "50", "51", "52", "53", "60", "62", "65", "66");

    /** An account; films maps a film id to {stars 0-10, seen, want}. */
    static final class User {
        int id; String email, nick, md5;
        final LinkedHashMap<Integer, int[]> films = new LinkedHashMap<>();
        final List<JsonObject> library = new ArrayList<>(), dvd = new ArrayList<>();
        int[] state(int film) { return films.getOrDefault(film, new int[3]); }
    }
    /** A comment; user 0 = from the data file, with its own rating. */
    static final class Cmt { int id, film, user, rating; String nick, date, title, text; }
    /** One broadcast: a schedule entry laid on a date. */
    record Prog(int id, JsonObject st, LocalDateTime start, LocalDateTime end, JsonObject film, String title, int type) {}

    private final JsonObject data;
    private final Map<Integer, JsonObject> films = new LinkedHashMap<>(), episodes = new HashMap<>(),
            persons = new LinkedHashMap<>(), stations = new LinkedHashMap<>(), cinemas = new LinkedHashMap<>();
    private final List<User> users = new ArrayList<>();
    private final List<Cmt> comments = new ArrayList<>();
    private int nextId = 9100;
    private final HttpServer http;
    private final String base;

    public static ApiServer start(int port) throws IOException { return new ApiServer(port); }
    public int getPort() { return http.getAddress().getPort(); }
    public void stop() { http.stop(0); }

    public static void main(String[] args) throws IOException {
        ApiServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("apistub: port " + s.getPort() + ", API " + s.base + "/api, pictures " + s.base + "/img/");
        System.out.println("  prefs: url_api=" + s.base + "/api url_picture=" + s.base + "/img/mn/ url_picture_icon="
                + s.base + "/img/mi/ url_picture_list=" + s.base + "/img/ms/");
    }

    private ApiServer(int port) throws IOException {
        try (InputStream in = ApiServer.class.getResourceAsStream("data.json")) {
            if (in == null) throw new FileNotFoundException("apistub/data.json is not on the classpath");
            data = JsonParser.parseReader(new InputStreamReader(in, UTF_8)).getAsJsonObject();
        }
        Map.of("films", films, "persons", persons, "stations", stations, "cinemas", cinemas)
                .forEach((k, m) -> objs(data, k).forEach(o -> m.put(n(o, "id"), o)));
        int pos = 0;
        for (JsonObject st : stations.values()) st.addProperty("pos", pos++);
        for (JsonObject f : films.values()) for (JsonObject e : objs(f, "episodes")) episodes.put(n(e, "id"), e);
        for (JsonObject o : objs(data, "comments")) {
            Cmt c = new Cmt();
            c.id = n(o, "id"); c.film = n(o, "film"); c.rating = n(o, "rating");
            c.nick = s(o, "nick"); c.date = s(o, "date"); c.title = s(o, "title"); c.text = s(o, "text");
            comments.add(c);
        }
        for (JsonObject o : objs(data, "users")) {
            User u = new User();
            u.id = n(o, "id"); u.email = s(o, "email"); u.nick = s(o, "nick"); u.md5 = s(o, "md5");
            for (JsonElement e : arr(o, "films")) {
                JsonArray a = e.getAsJsonArray();
                u.films.put(a.get(0).getAsInt(), new int[]{a.get(1).getAsInt(), a.get(2).getAsInt(), a.get(3).getAsInt()});
            }
            u.library.addAll(objs(o, "library")); u.dvd.addAll(objs(o, "dvd"));
            users.add(u);
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        base = "http://127.0.0.1:" + getPort();
        http.createContext("/", this::handle);
        http.start();
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/img/")) {
                byte[] png = picture(path.substring(path.lastIndexOf('/') + 1));
                send(ex, 200, "image/png", png != null ? png : picture("default.png"));
                return;
            }
            Map<String, String> p = params(ex);
            String reply;
            try {
                synchronized (this) { reply = api(p, ex.getRequestHeaders().getFirst("Date")); }
            } catch (RuntimeException e) {   // the app takes a page ending in </html> as a server error
                e.printStackTrace();
                send(ex, 500, "text/html; charset=utf-8", "<html><body>Server error</body></html>".getBytes(UTF_8));
                return;
            }
            send(ex, 200, (reply.startsWith("<") ? "text/xml" : "text/plain") + "; charset=utf-8", reply.getBytes(UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, ex.getRequestMethod().equals("HEAD") ? -1 : body.length);
        if (!ex.getRequestMethod().equals("HEAD")) ex.getResponseBody().write(body);
    }

    private static byte[] picture(String name) throws IOException {
        if (!name.matches("[\\w.-]+")) return null;
        try (InputStream in = ApiServer.class.getResourceAsStream("img/" + name)) { return in == null ? null : in.readAllBytes(); }
    }

    /** Query string and form body merged (the app's URL mode and form mode); base64=1 texts decoded. */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        for (String s : new String[]{ex.getRequestURI().getRawQuery(), new String(ex.getRequestBody().readAllBytes(), UTF_8)}) {
            if (s != null && !s.isEmpty()) for (String pair : s.split("&")) {
                int i = pair.indexOf('=');
                if (i != 0 && !pair.isEmpty()) p.put(urldec(i < 0 ? pair : pair.substring(0, i)), i < 0 ? "" : urldec(pair.substring(i + 1)));
            }
        }
        if ("1".equals(p.get("base64")))
            for (String k : List.of("hledat", "search", "title", "text")) p.computeIfPresent(k, (k2, v) -> unbase64(v));
        return p;
    }

    private static String urldec(String s) {
        try { return URLDecoder.decode(s, UTF_8); } catch (IllegalArgumentException e) { return s; }
    }

    /** Base64 of UTF-8 text; whitespace, a '+' turned into a space, URL-safe letters and missing padding are tolerated. */
    private static String unbase64(String v) {
        String s = v.replace(' ', '+').replaceAll("\\s", "").replace('-', '+').replace('_', '/').replaceAll("=+$", "");
        try { return new String(Base64.getDecoder().decode(s), UTF_8); } catch (IllegalArgumentException e) { return v; }
    }

    // ---------------------------------------------------------------- dispatch

    private String api(Map<String, String> p, String dateHeader) {
        String a = p.getOrDefault("akce", "");
        if (USER_AKCE.contains(a)) {
            String email = p.getOrDefault("email", "");
            User u = users.stream().filter(x -> x.email.equalsIgnoreCase(email)).findFirst().orElse(null);
            if (u == null) return "Error;Spatny email";
            if (!userkey(email, u.md5, epochSeconds(dateHeader)).equals(p.get("userkey"))) return "Error;Spatny userkey";
            return switch (a) {
                case "41" -> "OK";
                case "40" -> userFilm(u, num(p.get("film")));
                case "50", "51", "52" -> setState(a, u, p);
                case "53" -> comment(u, p);
                default -> userList(a, u, p);
            };
        }
        return switch (a) {
            case "1" -> searchFilms(p);
            case "2" -> filmDetail(p);
            case "3" -> photos(num(p.get("id")));
            case "5" -> searchPersons(p);
            case "6" -> personDetail(num(p.get("id")));
            case "10" -> stationList();
            case "11" -> programme(p);
            case "12" -> runningNow(p);
            case "13" -> since(num(p.get("od")));
            case "14" -> tips();
            case "15" -> towns(p.getOrDefault("kraj", ""));
            case "16", "28" -> cinemaList(a, p);
            case "18" -> cinemaDetail(num(p.get("id")));
            case "19" -> premieres(num(p.get("typ")));
            case "20" -> favouriteCinemas(p);
            case "39" -> register(p);
            default -> "<root/>";
        };
    }

    // ---------------------------------------------------------------- films and persons

    /** A film or an episode. */
    private JsonObject film(int id) { return films.containsKey(id) ? films.get(id) : episodes.get(id); }

    private String searchFilms(Map<String, String> p) {
        String q = fold(p.getOrDefault("hledat", "")).trim();
        X x = new X().open("root");
        if (!q.isEmpty()) films.values().stream().filter(f -> fold(s(f, "title"), s(f, "orig_title"), s(f, "next_title")).contains(q))
                .limit(limit(p, 30)).forEach(f -> filmFields(x.open("film"), f, false).close("film"));
        return x.close("root").toString();
    }

    private X filmFields(X x, JsonObject f, boolean full) {
        x.of(f, "id", "title", "orig_title", "next_title", "year").el("url", base + "/film/" + s(f, "id") + ".html")
                .of(f, "rating", "rating_count", "image");
        return !full ? x : x.of(f, "length").each("country", f).each("genre", f).el("fotogalerie", arr(f, "photos").size())
                .of(f, "info", "motto").el("premiera", premiere(f));
    }

    private String filmDetail(Map<String, String> p) {
        int id = num(p.get("id"));
        JsonObject f = film(id);
        if (f == null) return "<root/>";
        X x = filmFields(new X().open("root"), f, true);
        for (JsonElement v : arr(f, "video")) {
            JsonArray a = v.getAsJsonArray();
            x.open("video").el("thumbnail", base + "/img/video/" + a.get(0).getAsString())
                    .el("stream", base + "/img/video/" + a.get(1).getAsString()).close("video");
        }
        for (JsonElement e : arr(f, "credits")) {
            JsonArray c = e.getAsJsonArray();
            String job = c.get(0).getAsString();
            JsonObject per = persons.get(c.get(1).getAsInt());
            x.open(job).of(per, "id", "name", "lastname").el("nick", c.size() > 2 ? c.get(2).getAsString() : null).of(per, "image").close(job);
        }
        List<Cmt> cs = comments.stream().filter(c -> c.film == id).collect(Collectors.toList());
        Collections.reverse(cs);   // newest first; the app keeps 12
        for (Cmt c : cs.subList(0, Math.min(12, cs.size())))
            x.open("comment").el("id", c.id).el("user", c.nick).el("rating", rating(c) > 0 ? rating(c) : null)
                    .el("date", c.date).el("title", c.title).el("text", c.text).close("comment");
        for (Prog g : runsOf(id, 8)) tv(x, g);
        for (JsonObject c : cinemasShowing(p.get("kina"), id)) x.open("cinema").of(c, "id", "name", "city", "adress", "web").close("cinema");
        objs(f, "episodes").stream().sorted(Comparator.comparingInt((JsonObject e) -> n(e, "serie")).thenComparingInt(e -> n(e, "dil")))
                .forEach(e -> x.open("epizoda").of(e, "id", "title", "orig_title", "year", "rating", "image", "serie", "dil").close("epizoda"));
        return x.close("root").toString();
    }

    private String photos(int id) {
        X x = new X().open("root");
        for (JsonElement e : films.containsKey(id) ? arr(films.get(id), "photos") : new JsonArray()) {
            JsonArray a = e.getAsJsonArray();
            x.open("foto").el("image", a.get(0).getAsString()).el("author", a.get(1).getAsString())
                    .el("source", a.get(2).getAsString()).el("actors", a.get(3).getAsString()).close("foto");
        }
        return x.close("root").toString();
    }

    private X personFields(X x, JsonObject o) {
        LocalDate born = date(s(o, "birthday")), died = date(s(o, "death"));
        return x.of(o, "id", "name", "lastname", "image", "birthday", "death", "info", "nationality")
                .el("age", born == null ? null : Period.between(born, died != null ? died : LocalDate.now()).getYears())
                .of(o, "profession");
    }

    private String searchPersons(Map<String, String> p) {
        String q = fold(p.getOrDefault("hledat", "")).trim();
        X x = new X().open("root");
        if (!q.isEmpty()) persons.values().stream()
                .filter(o -> fold(s(o, "name") + " " + s(o, "lastname"), s(o, "lastname") + " " + s(o, "name")).contains(q))
                .limit(limit(p, 30)).forEach(o -> personFields(x.open("actor"), o).close("actor"));
        return x.close("root").toString();
    }

    private String personDetail(int id) {
        JsonObject o = persons.get(id);
        if (o == null) return "<root/>";
        X x = personFields(new X().open("root"), o);
        films.values().stream().sorted(Comparator.comparingInt((JsonObject f) -> -n(f, "year"))).forEach(f -> {
            List<JsonArray> jobs = new ArrayList<>();
            for (JsonElement e : arr(f, "credits")) if (e.getAsJsonArray().get(1).getAsInt() == id) jobs.add(e.getAsJsonArray());
            if (jobs.isEmpty()) return;
            x.open("film").of(f, "id", "title", "orig_title", "year", "rating", "image");
            for (JsonArray j : jobs)
                x.open("job").el("title", JOBS.get(j.get(0).getAsString())).el("nick", j.size() > 2 ? j.get(2).getAsString() : null).close("job");
            x.close("film");
        });
        return x.close("root").toString();
    }

    /** Films in `premieres` premiere on that week's Thursday; others have the text of the data file. */
    private String premiere(JsonObject f) {
        for (JsonElement e : data.getAsJsonArray("premieres"))
            if (e.getAsJsonArray().get(0).getAsInt() == n(f, "id")) return thursday(e.getAsJsonArray().get(1).getAsInt()).format(DATE);
        return s(f, "premiera");
    }

    private static LocalDate thursday(int weeks) { return LocalDate.now().with(DayOfWeek.THURSDAY).plusWeeks(weeks); }

    // ---------------------------------------------------------------- television

    /** Broadcast day d of a station: its schedule from the first time on d until that time on d+1. */
    private List<Prog> day(JsonObject st, LocalDate d) {
        JsonArray sched = data.getAsJsonObject("days").getAsJsonArray(s(st, "day"));
        LocalTime first = LocalTime.parse(sched.get(0).getAsJsonArray().get(0).getAsString());
        List<LocalDateTime> starts = new ArrayList<>();
        for (JsonElement e : sched) {
            LocalTime t = LocalTime.parse(e.getAsJsonArray().get(0).getAsString());
            starts.add((t.isBefore(first) ? d.plusDays(1) : d).atTime(t));
        }
        starts.add(d.plusDays(1).atTime(first));
        List<Prog> out = new ArrayList<>();
        for (int i = 0; i < sched.size(); i++) {
            JsonArray e = sched.get(i).getAsJsonArray();
            JsonObject film = null;
            String title;
            int type = e.size() > 2 ? e.get(2).getAsInt() : 2;
            if (e.get(1).isJsonArray()) {   // a film picked by date and station, not the one just before
                JsonArray ids = e.get(1).getAsJsonArray();
                int k = Math.floorMod(d.toEpochDay() + n(st, "pos") + i, ids.size());
                if (!out.isEmpty() && ids.get(k).getAsInt() == filmId(out.get(out.size() - 1))) k = (k + 1) % ids.size();
                film = films.get(ids.get(k).getAsInt());
                title = s(film, "title");
            } else title = e.get(1).getAsString();
            int id = Math.floorMod(d.toEpochDay(), 20000) * 100000 + n(st, "id") * 100 + i;   // stable: also idt and the reminder id
            out.add(new Prog(id, st, starts.get(i), starts.get(i + 1), film, title, type));
        }
        return out;
    }

    /** Broadcast days from the day before `from` to `days` days after it, in time order. */
    private List<Prog> progs(JsonObject st, LocalDate from, int days) {
        List<Prog> l = new ArrayList<>();
        for (int d = -1; d <= days; d++) l.addAll(day(st, from.plusDays(d)));
        return l;
    }

    private static int filmId(Prog g) { return g.film() == null ? 0 : n(g.film(), "id"); }

    private static String note(Prog g) {
        JsonObject f = g.film();
        return f == null ? null : String.join(" / ", strs(f, "genre")) + ", " + String.join(" / ", strs(f, "country")) + " " + s(f, "year");
    }

    /** The original title, or for a series the episode of that date. */
    private static String caption(Prog g) {
        JsonObject f = g.film();
        if (f == null) return null;
        List<JsonObject> eps = objs(f, "episodes");
        if (eps.isEmpty()) return s(f, "orig_title");
        JsonObject e = eps.get(Math.floorMod(g.start().toLocalDate().toEpochDay(), eps.size()));
        return s(e, "title") + ", " + s(e, "serie") + ". řada, " + s(e, "dil") + ". díl";
    }

    private static String span(Prog g) { return g.start().format(TIME) + " - " + g.end().format(TIME); }

    private void tv(X x, Prog g) {
        x.open("tv").of(g.st(), "id").el("idt", g.id()).of(g.st(), "name").el("image", s(g.st(), "logo")).el("note", note(g))
                .el("startdate", g.start().format(DATE)).el("starttime", g.start().format(TIME))
                .el("enddate", g.end().format(DATE)).el("endtime", g.end().format(TIME)).close("tv");
    }

    /** Broadcasts of a film in the coming 7 days that have not ended, at most max. */
    private List<Prog> runsOf(int filmId, int max) {
        LocalDateTime now = LocalDateTime.now();
        return stations.values().stream().flatMap(st -> progs(st, now.toLocalDate(), 7).stream())
                .filter(g -> filmId(g) == filmId && g.end().isAfter(now)).sorted(Comparator.comparing(Prog::start))
                .limit(max).collect(Collectors.toList());
    }

    private String stationList() {
        X x = new X().open("root");
        for (JsonObject st : stations.values()) x.open("tv").of(st, "id", "name", "logo").close("tv");
        return x.close("root").toString();
    }

    private String programme(Map<String, String> p) {
        LocalDate d = isoDate(p.get("datum"));
        X x = new X().open("root");
        for (int id : ids(p.get("all"))) {
            if (!stations.containsKey(id)) continue;
            x.raw("<station id=\"" + id + "\">");
            for (Prog g : day(stations.get(id), d)) {
                JsonObject f = g.film() == null ? new JsonObject() : g.film();
                x.open("programme").el("id", g.id()).el("startdate", g.start().format(DATE)).el("starttime", g.start().format(TIME))
                        .el("enddate", g.end().format(DATE)).el("endtime", g.end().format(TIME)).el("film", filmId(g))
                        .of(f, "rating").el("title", g.title()).of(f, "year", "image").el("note", note(g)).el("caption", caption(g))
                        .el("type", g.type()).close("programme");
            }
            x.close("station");
        }
        return x.close("root").toString();
    }

    private String runningNow(Map<String, String> p) {
        LocalDateTime now = LocalDateTime.now();
        X x = new X().open("root");
        for (JsonObject st : stations.values()) {
            if (p.containsKey("id") && num(p.get("id")) != n(st, "id")) continue;
            List<Prog> l = progs(st, now.toLocalDate(), 1);
            for (int i = 0; i < l.size(); i++) {
                Prog g = l.get(i);
                if (g.start().isAfter(now) || !g.end().isAfter(now)) continue;
                long len = Duration.between(g.start(), g.end()).toMinutes(), done = Duration.between(g.start(), now).toMinutes();
                x.open("tv").of(st, "id", "name", "logo").el("film", filmId(g)).el("title", g.title())
                        .of(g.film() == null ? new JsonObject() : g.film(), "year").el("time", span(g)).el("state", done * 100 / Math.max(1, len));
                for (int k = 1; k <= 2 && i + k < l.size(); k++) x.el("cas" + k, l.get(i + k).start().format(TIME)).el("title" + k, l.get(i + k).title());
                x.close("tv");
                break;
            }
        }
        return x.close("root").toString();
    }

    /** The first two broadcasts of each station starting from hour `od` (0-5 after 6:00 = the coming night). */
    private String since(int od) {
        LocalDateTime now = LocalDateTime.now();
        if (od < 0 || od > 23) od = now.getHour();
        LocalDateTime from = now.toLocalDate().atTime(od, 0).plusDays(od < 6 && now.getHour() >= 6 ? 1 : 0);
        X x = new X().open("root");
        for (JsonObject st : stations.values()) {
            List<Prog> l = progs(st, now.toLocalDate(), 1).stream().filter(g -> !g.start().isBefore(from)).limit(2).collect(Collectors.toList());
            x.open("tv").el("tv_id", s(st, "id")).el("name", s(st, "name")).el("tv_logo", s(st, "logo"));
            for (int k = 1; k <= 2; k++) {
                Prog g = k <= l.size() ? l.get(k - 1) : null;
                x.el("film_" + k, g == null ? 0 : filmId(g)).el("title_" + k, g == null ? null : g.title())
                        .el("film_" + k + "_year", g == null || g.film() == null ? 0 : n(g.film(), "year"))
                        .el("starttime_" + k, g == null ? null : g.start().format(TIME));
            }
            x.close("tv");
        }
        return x.close("root").toString();
    }

    /** Tips: each day from today to today+6, the 4 best-rated different films starting from 18:00. */
    private String tips() {
        X x = new X().open("root");
        for (int d = 0; d < 7; d++) {
            LocalDate day = LocalDate.now().plusDays(d);
            Map<Integer, Prog> best = new LinkedHashMap<>();
            stations.values().stream().flatMap(st -> day(st, day).stream())
                    .filter(g -> g.type() == 2 && g.start().toLocalDate().equals(day) && g.start().getHour() >= 18 && n(g.film(), "rating") >= 700)
                    .sorted(Comparator.comparingInt((Prog g) -> -n(g.film(), "rating")).thenComparing(Prog::start))
                    .forEach(g -> best.putIfAbsent(filmId(g), g));
            best.values().stream().limit(4).sorted(Comparator.comparing(Prog::start)).forEach(g -> x.open("tv")
                    .of(g.st(), "id", "name", "logo").el("startdate", g.start().format(DATE)).el("time", span(g))
                    .open("film").of(g.film(), "id", "title", "year", "rating", "image").close("film").close("tv"));
        }
        return x.close("root").toString();
    }

    // ---------------------------------------------------------------- cinemas

    /** The shows [film, times, ISO weekdays?] of a cinema on a date. */
    private static List<JsonArray> shows(JsonObject c, LocalDate d) {
        List<JsonArray> r = new ArrayList<>();
        for (JsonElement e : arr(c, "shows")) {
            JsonArray a = e.getAsJsonArray();
            if (a.size() < 3 || a.get(2).getAsString().contains(String.valueOf(d.getDayOfWeek().getValue()))) r.add(a);
        }
        return r;
    }

    /** The cinemas among `kina` showing the film in the coming 7 days. */
    private List<JsonObject> cinemasShowing(String kina, int filmId) {
        List<JsonObject> r = new ArrayList<>();
        for (int id : ids(kina)) {
            JsonObject c = cinemas.get(id);
            for (int d = 0; c != null && d < 7; d++)
                if (shows(c, LocalDate.now().plusDays(d)).stream().anyMatch(a -> a.get(0).getAsInt() == filmId)) { r.add(c); break; }
        }
        return r;
    }

    private String towns(String kraj) {
        X x = new X().open("root");
        for (JsonElement e : arr(data.getAsJsonObject("regions"), kraj)) {
            String url = e.getAsJsonArray().get(0).getAsString();
            x.open("city").el("url", url).el("name", e.getAsJsonArray().get(1).getAsString())
                    .el("count", cinemas.values().stream().filter(c -> url.equals(s(c, "town"))).count()).close("city");
        }
        return x.close("root").toString();
    }

    /** akce 16: the cinemas of town `obec`; akce 28: those within `radius` km of lat/lon, nearest first. */
    private String cinemaList(String a, Map<String, String> p) {
        boolean town = a.equals("16");
        double lat = dbl(p.get("lat")), lon = dbl(p.get("lon")), radius = p.containsKey("radius") ? dbl(p.get("radius")) : 40;
        X x = new X().open("root");
        cinemas.values().stream().filter(c -> town ? s(c, "town").equals(p.get("obec")) : km(c, lat, lon) <= radius)
                .sorted(Comparator.comparingDouble(c -> town ? 0 : km(c, lat, lon)))
                .forEach(c -> x.open("kino").of(c, "id", "url", "name", "city", "adress")
                        .el("km", town ? null : String.format(Locale.ROOT, "%.1f", km(c, lat, lon))).of(c, "lat", "lon").close("kino"));
        return x.close("root").toString();
    }

    private static double km(JsonObject c, double lat, double lon) {
        double la1 = Math.toRadians(lat), la2 = Math.toRadians(c.get("lat").getAsDouble());
        double h = Math.pow(Math.sin((la2 - la1) / 2), 2)
                + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(Math.toRadians(c.get("lon").getAsDouble() - lon) / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(h));
    }

    /** A `<films>` element of akce 18/19 (title in `<film>`). */
    private X cinemaFilm(X x, JsonObject f, LocalDate d, String times) {
        return x.open("films").of(f, "id").el("film", s(f, "title")).el("orig_film", s(f, "orig_title")).of(f, "year")
                .each("genre", f).of(f, "rating", "image").el("date", d.format(DATE)).el("day", DAYS[d.getDayOfWeek().getValue() - 1])
                .el("time", times).close("films");
    }

    private String cinemaDetail(int id) {
        JsonObject c = cinemas.get(id);
        if (c == null) return "<root/>";
        X x = new X().raw("<root id=\"" + id + "\" lat=\"" + s(c, "lat") + "\" lon=\"" + s(c, "lon") + "\">");
        for (int d = 0; d < 7; d++) {
            LocalDate day = LocalDate.now().plusDays(d);
            for (JsonArray a : shows(c, day)) cinemaFilm(x, films.get(a.get(0).getAsInt()), day, a.get(1).getAsString());
        }
        return x.close("root").toString();
    }

    /** typ 1 last week, 2 this week, 3 next week, 0 all premiered in the last four weeks. */
    private String premieres(int typ) {
        X x = new X().open("root");
        List<JsonArray> l = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("premieres")) {
            int w = e.getAsJsonArray().get(1).getAsInt();
            if (typ == 0 ? w <= 0 && w >= -3 : w == new int[]{0, -1, 0, 1}[Math.floorMod(typ, 4)]) l.add(e.getAsJsonArray());
        }
        l.sort(Comparator.comparingInt(a -> a.get(1).getAsInt()));
        for (JsonArray a : l) cinemaFilm(x, films.get(a.get(0).getAsInt()), thursday(a.get(1).getAsInt()), null);
        return x.close("root").toString();
    }

    private String favouriteCinemas(Map<String, String> p) {
        LocalDate d = isoDate(p.get("datum"));
        X x = new X().open("root");
        for (int id : ids(p.get("kina"))) {
            JsonObject c = cinemas.get(id);
            if (c == null) continue;
            x.open("cinema").of(c, "id", "url", "name", "city", "adress", "web");
            for (JsonArray a : shows(c, d)) {
                JsonObject f = films.get(a.get(0).getAsInt());
                x.open("film").of(f, "id", "title").el("orig_film", s(f, "orig_title")).of(f, "year").each("genre", f)
                        .of(f, "rating", "image").el("start", a.get(1).getAsString()).close("film");
            }
            x.close("cinema");
        }
        return x.close("root").toString();
    }

    // ---------------------------------------------------------------- users

    /** userkey as UserT.getUserHash builds it; ts = the request's Date header in epoch seconds. */
    static String userkey(String email, String md5pass, long ts) {
        String t = String.valueOf(ts), h1 = md5(md5(t) + "cz" + email + "fdb"), h2 = md5("cz" + t + "fdbmobile" + md5pass);
        return h1.substring(0, 8) + h2.substring(6, 14) + h2.substring(11, 19) + h1.substring(8, 16);
    }

    private static long epochSeconds(String rfc1123) {
        try { return ZonedDateTime.parse(rfc1123.trim(), DateTimeFormatter.RFC_1123_DATE_TIME).toEpochSecond(); }
        catch (RuntimeException e) { return -1; }
    }

    private String register(Map<String, String> p) {
        String nick = p.getOrDefault("login", "").trim(), email = p.getOrDefault("email", "").trim();
        if (nick.isEmpty() || !email.matches("[^@\\s;]+@[^@\\s;]+\\.[^@\\s;]+")) return "Error;1;Zadejte přezdívku a platný e-mail.";
        if (users.stream().anyMatch(u -> u.email.equalsIgnoreCase(email))) return "Error;2;Tento e-mail je už registrován.";
        if (users.stream().anyMatch(u -> u.nick.equalsIgnoreCase(nick))) return "Error;3;Tato přezdívka je už obsazena.";
        SecureRandom rnd = new SecureRandom();
        StringBuilder pw = new StringBuilder();
        for (int i = 0; i < 8; i++) pw.append("abcdefghjkmnpqrstuvwxyz23456789".charAt(rnd.nextInt(31)));
        User u = new User();
        u.id = nextId++; u.email = email; u.nick = nick; u.md5 = md5(pw.toString());
        users.add(u);
        System.out.println("apistub: registered " + nick + " <" + email + ">, password " + pw);
        return "OK;" + u.md5;
    }

    private Cmt commentOf(User u, int film) {
        return comments.stream().filter(c -> c.user == u.id && c.film == film).findFirst().orElse(null);
    }

    /** A comment's rating: the author's stars for the film. */
    private int rating(Cmt c) {
        return c.user == 0 ? c.rating : users.stream().filter(u -> u.id == c.user).findFirst().map(u -> u.state(c.film)[0]).orElse(0);
    }

    private String userFilm(User u, int film) {
        int[] st = u.state(film);
        Cmt c = commentOf(u, film);
        X x = new X().open("root").el("hodnoceni", st[0]).el("videt", st[2]).el("videl", st[1]);
        if (c != null) x.open("comment").el("id", c.id).el("user_id", u.id).el("nick", c.nick).el("title", c.title)
                .el("text", c.text).el("date", c.date).close("comment");
        return x.close("root").toString();
    }

    /** akce 50 star=0..10 → N#/E#/D#; 51 videl, 52 videt = 0|1 → V#state. */
    private String setState(String a, User u, Map<String, String> p) {
        int film = num(p.get("film")), slot = a.charAt(1) - '0', v = num(p.get(new String[]{"star", "videl", "videt"}[slot]));
        if (film(film) == null) return "Error;Neznamy film";
        if (v < 0 || v > (slot == 0 ? 10 : 1)) return "Error;Spatna hodnota";
        int[] st = u.films.computeIfAbsent(film, k -> new int[3]);
        int old = st[slot];
        st[slot] = v;
        return slot > 0 ? "V#" + v : (v == 0 ? "D#" : old == 0 ? "N#" : "E#") + v;
    }

    /** akce 53 co=add|edit|del; one comment per user and film (add on an existing one edits it). */
    private String comment(User u, Map<String, String> p) {
        int film = num(p.get("film")), idk = num(p.get("idk"));
        String co = p.getOrDefault("co", "");
        Cmt c = commentOf(u, film);
        if (co.equals("del")) {
            if (c == null || c.id != idk) return "Error;Komentar nenalezen";
            comments.remove(c);
            return "D#" + idk;
        }
        if (film(film) == null || !co.equals("add") && (!co.equals("edit") || c == null || c.id != idk)) return "<root/>";
        if (c == null) {
            c = new Cmt();
            c.id = nextId++; c.film = film; c.user = u.id; c.nick = u.nick;
            comments.add(c);
        }
        c.title = p.getOrDefault("title", ""); c.text = p.getOrDefault("text", ""); c.date = LocalDate.now().format(DATE);
        return new X().open("root").open("comment").el("id", c.id).el("nick", c.nick).el("title", c.title).el("text", c.text)
                .el("date", c.date).el("rating", rating(c) > 0 ? rating(c) : null).close("comment").close("root").toString();
    }

    /** akce 65 seen, 62 want, 60 film library, 66 DVD: filtered by `search`, sorted by `order`, paged by from/limit. */
    private String userList(String a, User u, Map<String, String> p) {
        boolean lib = a.equals("60") || a.equals("66");
        List<JsonObject> items = new ArrayList<>(a.equals("60") ? u.library : a.equals("66") ? u.dvd : List.of());
        if (!lib) u.films.forEach((film, st) -> {
            if (st[a.equals("65") ? 1 : 2] == 1) { JsonObject o = new JsonObject(); o.addProperty("film", film); items.add(o); }
        });
        String q = fold(p.getOrDefault("search", "")).trim();
        items.removeIf(o -> film(n(o, "film")) == null || !fold(s(film(n(o, "film")), "title"), s(film(n(o, "film")), "orig_title")).contains(q));
        Collections.reverse(items);   // newest first
        int order = Math.floorMod(num(p.get("order")), a.equals("65") ? 4 : 10);
        Comparator<JsonObject> cmp = switch ((a.equals("65") ? "dr" : "dnyrm").charAt(order / 2)) {
            case 'n' -> Comparator.comparing(o -> s(film(n(o, "film")), "title"), Collator.getInstance(new Locale("cs")));
            case 'y' -> Comparator.comparingInt(o -> -n(film(n(o, "film")), "year"));
            case 'r' -> Comparator.comparingInt(o -> -u.state(n(o, "film"))[0]);
            case 'm' -> Comparator.comparing(o -> String.valueOf(s(o, "medium")));
            default -> null;
        };
        if (cmp != null) items.sort(cmp);
        if (order % 2 == 1) Collections.reverse(items);
        int from = Math.min(Math.max(0, num(p.get("from"))), items.size());
        X x = new X().raw("<root count=\"" + items.size() + "\">");
        for (JsonObject o : items.subList(from, Math.min(from + limit(p, 15), items.size()))) {
            JsonObject f = film(n(o, "film"));
            int id = n(f, "id");
            int[] st = u.state(id);
            x.open("film").el("film_id", id).of(f, "title", "orig_title", "image", "year");
            if (!lib) {
                x.el("rating", st[0]).el("videt", st[2]).el("videl", st[1]).el("comment", commentOf(u, id) != null ? 1 : 0);
                if (a.equals("62")) {
                    for (Prog g : runsOf(id, 3)) tv(x, g);
                    for (JsonObject c : cinemasShowing(p.get("kina"), id)) x.open("cinema").of(c, "id", "name", "city", "adress", "web").close("cinema");
                }
            } else {
                if (a.equals("66")) x.el("genres", String.join(" / ", strs(f, "genre")));   // 60 reads only <genre>
                else x.each("genre", f);
                x.of(o, "medium", "edice", "status", "pujceno", "komu", "type", "number", "sound", "titles", "notice", "visible_notice", "shlednuto");
            }
            x.close("film");
        }
        return x.close("root").toString();
    }

    // ---------------------------------------------------------------- helpers

    /** XML text; an element whose value is null or empty is left out, so the app keeps its default. */
    static final class X {
        final StringBuilder b = new StringBuilder();
        X raw(String s) { b.append(s); return this; }
        X open(String tag) { b.append('<').append(tag).append('>'); return this; }
        X close(String tag) { b.append("</").append(tag).append('>'); return this; }
        X el(String tag, Object v) {
            String s = v == null ? "" : v.toString();
            return s.isEmpty() ? this : open(tag).raw(s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")).close(tag);
        }
        /** The named fields of o, each as an element of the same name. */
        X of(JsonObject o, String... keys) { for (String k : keys) el(k, s(o, k)); return this; }
        X each(String tag, JsonObject o) { for (String s : strs(o, tag)) el(tag, s); return this; }
        @Override public String toString() { return b.toString(); }
    }

    static String s(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static int n(JsonObject o, String k) { return num(s(o, k)); }

    static int num(String v) {
        try { return Integer.parseInt(v.trim()); } catch (RuntimeException e) { return 0; }
    }

    static double dbl(String v) {
        try { return Double.parseDouble(v.trim()); } catch (RuntimeException e) { return 0; }
    }

    static int limit(Map<String, String> p, int def) { return num(p.get("limit")) > 0 ? num(p.get("limit")) : def; }

    static JsonArray arr(JsonObject o, String k) { return o != null && o.has(k) ? o.getAsJsonArray(k) : new JsonArray(); }

    static List<JsonObject> objs(JsonObject o, String k) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonElement e : arr(o, k)) l.add(e.getAsJsonObject());
        return l;
    }

    static List<String> strs(JsonObject o, String k) {
        List<String> l = new ArrayList<>();
        for (JsonElement e : arr(o, k)) l.add(e.getAsString());
        return l;
    }

    static List<Integer> ids(String csv) {
        List<Integer> l = new ArrayList<>();
        if (csv != null) for (String s : csv.split(",")) if (num(s) > 0) l.add(num(s));
        return l;
    }

    static LocalDate date(String ddMMyyyy) {
        try { return LocalDate.parse(ddMMyyyy, DATE); } catch (RuntimeException e) { return null; }
    }

    static LocalDate isoDate(String yyyyMMdd) {
        try { return LocalDate.parse(yyyyMMdd.trim()); } catch (RuntimeException e) { return LocalDate.now(); }
    }

    /** The texts (nulls left out) on lines, lower case without diacritics: for case- and accent-insensitive search. */
    static String fold(String... texts) {
        String s = Arrays.stream(texts).filter(Objects::nonNull).collect(Collectors.joining("\n"));
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(UTF_8))) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }
}
