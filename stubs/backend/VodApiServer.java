/*
 * VodApiServer: a stand-in for the app's backend server (ApiConstants.apiBaseUrl), which cannot be had.
 *
 * A small HTTPS server bound to 127.0.0.1 that answers the actions the app calls (POST /vodapi.php with a
 * form body, XML answers; the contract is /work/shared/API.md) from a local data file (vod-data.txt beside
 * this file) and from in-memory state kept only while it runs: users, anonymous device users, linked
 * devices, credits, subscriptions, rentals, watch lists, ratings, bookmarks and issued playback tokens.
 * It also serves what its answers point at: placeholder images (GET /img/NAME.png from img/ beside the
 * data file), HLS playlists (GET /hls/ID.m3u8, the full one only with a token issued for that movie)
 * and a placeholder file for the DRM download URL (GET /dl/ID.mlv), whose plain first line
 * "MLV CONTENT_ID RUNTIME_MS" (the movie's id and runtime) the DRM runtime stand-in reads. Only the JDK is used.
 *
 * Run:        java stubs/backend/VodApiServer.java PORT DATAFILE      (PORT 0 = a free port; it prints it)
 * In-process: HttpsServer s = backend.VodApiServer.start(0, Path.of("stubs/backend/vod-data.txt"));
 *             int port = s.getAddress().getPort(); ... s.stop(0);
 * TLS:        PKCS12 keystore from -Dvod.keystore (default target/cert/server.p12), password from
 *             -Dvod.storepass (default changeit); make one with stubs/backend/make-cert.sh DIR.
 * Play key:   the googlePlayBase64EncodedPublicKey it hands out is -Dvod.playKey when set (the host sets
 *             the billing stand-in's key), else the data file's play_public_key.
 *
 * Rules it keeps: a full-length playback token, a licence token and a DRM download need a current
 * rental/ownership of the title or an active subscription (day passes count as one); a preview token is
 * always given. Renting or owning costs the title's price / own_price in credits; price 0 titles are free.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class VodApiServer {

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: java VodApiServer.java PORT DATAFILE");
            System.exit(2);
        }
        HttpsServer server = start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("VodApiServer listening on https://127.0.0.1:" + server.getAddress().getPort()
                + "/vodapi.php");
        System.out.println("port " + server.getAddress().getPort());
        System.out.flush();
        Thread.currentThread().join();
    }

    /** Starts the server on 127.0.0.1:port (0 = a free port; read it from getAddress().getPort()). */
    public static HttpsServer start(int port, Path dataFile) throws Exception {
        Catalog catalog = Catalog.load(dataFile);
        Path imgDir = dataFile.toAbsolutePath().getParent().resolve("img");
        Api api = new Api(catalog, imgDir);

        String keystore = System.getProperty("vod.keystore", "target/cert/server.p12");
        char[] pass = System.getProperty("vod.storepass", "changeit").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(keystore))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(
                new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", api::handle);
        server.setExecutor(Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "vod-api");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        return server;
    }

    // ------------------------------------------------------------------ data file

    /** One "[type id]" section of the data file; a key given on several lines keeps every line. */
    static final class Section {
        final String type, id;
        final Map<String, List<String>> values = new LinkedHashMap<>();

        Section(String type, String id) { this.type = type; this.id = id; }

        String get(String key) {
            List<String> l = values.get(key);
            if (l == null) throw new IllegalArgumentException("[" + type + " " + id + "] lacks " + key);
            return l.get(l.size() - 1);
        }

        String get(String key, String def) { return values.containsKey(key) ? get(key) : def; }

        List<String> lines(String key) { return values.getOrDefault(key, List.of()); }

        List<String> list(String key) {
            List<String> out = new ArrayList<>();
            for (String line : lines(key))
                for (String part : line.split(","))
                    if (!part.isBlank()) out.add(part.trim());
            return out;
        }

        double num(String key) { return Double.parseDouble(get(key)); }

        int integer(String key) { return Integer.parseInt(get(key)); }
    }

    static final class Movie {
        String id, title, synopsis, leafId, quality, releaseDate, ageRating, image;
        double price, ownPrice, starRating;
        int runtime, previewLength, rentalLength;
        List<String> actors, directors, genres;
        List<String[]> media = new ArrayList<>(); // {quality, bitrate}

        boolean premium() { return price > 0 || ownPrice > 0; }
    }

    static final class Category {
        String id, title, description;
        List<Leaf> leaves = new ArrayList<>();
        List<String[]> entries = new ArrayList<>(); // "entry = KIND TEXT" lines: {kind, text}
    }

    static final class Leaf {
        String id, title, categoryId;
    }

    static final class Group { // a tag or a channel
        String id, name, description, image;
        List<String> movies;
    }

    static final class Product {
        String id, type, name, duration;
        int count;
        boolean forSale;
    }

    static final class Catalog {
        final Map<String, String> settings = new HashMap<>();
        final Map<String, Movie> movies = new LinkedHashMap<>();
        final Map<String, Category> categories = new LinkedHashMap<>();
        final Map<String, Leaf> leaves = new LinkedHashMap<>();
        final Map<String, Group> tags = new LinkedHashMap<>();
        final Map<String, Group> channels = new LinkedHashMap<>();
        final Map<String, Product> products = new LinkedHashMap<>();
        final List<Section> users = new ArrayList<>();
        final Map<String, Section> activations = new HashMap<>();
        final Map<String, Section> deepLinks = new HashMap<>();

        static Catalog load(Path file) throws Exception {
            List<Section> sections = new ArrayList<>();
            Section current = null;
            int lineNo = 0;
            for (String raw : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                lineNo++;
                String line = raw.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                if (line.startsWith("[") && line.endsWith("]")) {
                    String[] head = line.substring(1, line.length() - 1).trim().split("\\s+", 2);
                    current = new Section(head[0], head.length > 1 ? head[1] : "");
                    sections.add(current);
                    continue;
                }
                int eq = line.indexOf('=');
                if (current == null || eq < 0)
                    throw new IllegalArgumentException(file + ":" + lineNo + ": expected [type id] or key = value");
                current.values.computeIfAbsent(line.substring(0, eq).trim(), k -> new ArrayList<>())
                        .add(line.substring(eq + 1).trim());
            }
            Catalog c = new Catalog();
            for (Section s : sections) {
                switch (s.type) {
                    case "settings":
                        s.values.forEach((k, v) -> c.settings.put(k, v.get(v.size() - 1)));
                        break;
                    case "user":
                        c.users.add(s);
                        break;
                    case "category": {
                        Category cat = new Category();
                        cat.id = s.id;
                        cat.title = s.get("title");
                        cat.description = s.get("description", "");
                        for (String leafLine : s.lines("leaf")) {
                            String[] parts = leafLine.split("\\s+", 2);
                            Leaf leaf = new Leaf();
                            leaf.id = parts[0];
                            leaf.title = parts.length > 1 ? parts[1] : parts[0];
                            leaf.categoryId = cat.id;
                            cat.leaves.add(leaf);
                            c.leaves.put(leaf.id, leaf);
                        }
                        for (String entry : s.lines("entry")) cat.entries.add(entry.split("\\s+", 2));
                        c.categories.put(cat.id, cat);
                        break;
                    }
                    case "movie": {
                        if (!s.id.matches("[A-Za-z0-9-]+"))
                            throw new IllegalArgumentException("movie id must be letters, digits or '-': " + s.id);
                        Movie m = new Movie();
                        m.id = s.id;
                        m.title = s.get("title");
                        m.synopsis = s.get("synopsis");
                        m.leafId = s.get("leaf");
                        m.quality = s.get("quality");
                        m.releaseDate = s.get("release_date");
                        m.ageRating = s.get("age_rating");
                        m.image = s.get("image");
                        m.price = s.num("price");
                        m.ownPrice = s.num("own_price");
                        m.starRating = s.num("star_rating");
                        m.runtime = s.integer("runtime");
                        m.previewLength = s.integer("preview_length");
                        m.rentalLength = s.integer("rental_length");
                        m.actors = s.list("actors");
                        m.directors = s.list("directors");
                        m.genres = s.list("genres");
                        for (String media : s.lines("media")) m.media.add(media.split("\\s+", 2));
                        if (m.media.isEmpty()) throw new IllegalArgumentException("movie " + m.id + " needs a media line");
                        c.movies.put(m.id, m);
                        break;
                    }
                    case "tag":
                    case "channel": {
                        Group g = new Group();
                        g.id = s.id;
                        g.name = s.type.equals("tag") ? s.get("label") : s.get("name");
                        g.description = s.get("description", "");
                        g.image = s.get("image", "channel");
                        g.movies = s.list("movies");
                        (s.type.equals("tag") ? c.tags : c.channels).put(g.id, g);
                        break;
                    }
                    case "product": {
                        Product p = new Product();
                        p.id = s.id;
                        p.type = s.get("type");
                        p.name = s.get("name");
                        p.duration = s.get("duration", "");
                        p.count = s.integer("count");
                        p.forSale = Boolean.parseBoolean(s.get("for_sale", "true"));
                        c.products.put(p.id, p);
                        break;
                    }
                    case "activation":
                        c.activations.put(s.id, s);
                        break;
                    case "deeplink":
                        c.deepLinks.put(s.id, s);
                        break;
                    default:
                        throw new IllegalArgumentException("unknown section [" + s.type + "]");
                }
            }
            for (Category cg : c.categories.values())
                for (String[] e : cg.entries)
                    if (e.length < 2 || e[0].equals("AllTitles") && !c.leaves.containsKey(e[1]))
                        throw new IllegalArgumentException("category " + cg.id + ": entry needs KIND TEXT (AllTitles: a leaf id)");
            for (Movie m : c.movies.values())
                if (!c.leaves.containsKey(m.leafId))
                    throw new IllegalArgumentException("movie " + m.id + " names unknown leaf " + m.leafId);
            return c;
        }

        String setting(String key) { return settings.getOrDefault(key, ""); }
    }

    // ------------------------------------------------------------------ run-time state

    static final class User {
        String id, userName, password, firstName = "", lastName = "", email = "";
        boolean anonymous;
        double credits;
        Instant subscriptionEnd;      // null = never had one
        String subscriptionProvider = "";
        final Set<String> watchList = new LinkedHashSet<>();
        final Map<String, Double> ratings = new HashMap<>();
        final Map<String, Instant> rentals = new HashMap<>(); // movie -> end (Instant.MAX = owned)
        final Map<String, Integer> bookmarks = new HashMap<>();

        boolean subscribed(Instant now) { return subscriptionEnd != null && subscriptionEnd.isAfter(now); }

        boolean rented(String movieId, Instant now) {
            Instant end = rentals.get(movieId);
            return end != null && end.isAfter(now);
        }
    }

    static final class Token {
        final String userId, movieId;
        final boolean full;
        final Instant expires;

        Token(String userId, String movieId, boolean full, Instant expires) {
            this.userId = userId; this.movieId = movieId; this.full = full; this.expires = expires;
        }
    }

    // ------------------------------------------------------------------ the API

    static final class Api {
        static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);
        static final Pattern HLS = Pattern.compile("/hls/(preview_)?([A-Za-z0-9-]+)(?:_(\\d+)\\.ts|\\.m3u8)");
        static final Pattern DL = Pattern.compile("/dl/([A-Za-z0-9-]+)\\.mlv");
        static final Pattern IMG = Pattern.compile("/img/([A-Za-z0-9_-]+)\\.png");
        static final int SEGMENT_SECONDS = 60;

        final Catalog cat;
        final Path imgDir;
        final SecureRandom random = new SecureRandom();
        final Map<String, User> users = new LinkedHashMap<>();
        final Map<String, String> deviceLinks = new HashMap<>();   // device serial -> user id
        final Map<String, String> anonymousBySerial = new HashMap<>();
        final Map<String, Token> tokens = new HashMap<>();
        final Set<String> usedReceipts = new HashSet<>();
        int nextUserId = 1000, nextSession = 1;

        Api(Catalog cat, Path imgDir) {
            this.cat = cat;
            this.imgDir = imgDir;
            for (Section s : cat.users) {
                User u = new User();
                u.id = s.id;
                u.userName = s.get("username");
                u.password = s.get("password");
                u.firstName = s.get("first", "");
                u.lastName = s.get("last", "");
                u.email = s.get("email", "");
                users.put(u.id, u);
            }
        }

        void handle(HttpExchange ex) {
            try {
                String path = ex.getRequestURI().getPath();
                String method = ex.getRequestMethod();
                if (path.equals("/vodapi.php")) {
                    if (!method.equals("POST")) { send(ex, 405, "text/plain", "POST only\n"); return; }
                    String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                    String xml;
                    synchronized (this) { xml = answer(parseForm(body), host(ex)); }
                    if (xml == null) send(ex, 400, "text/plain", "unknown action\n");
                    else send(ex, 200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml + "\n");
                    return;
                }
                if (!method.equals("GET")) { send(ex, 405, "text/plain", "GET only\n"); return; }
                Matcher m;
                if ((m = IMG.matcher(path)).matches()) {
                    Path png = imgDir.resolve(m.group(1) + ".png");
                    if (Files.isRegularFile(png)) send(ex, 200, "image/png", Files.readAllBytes(png));
                    else send(ex, 404, "text/plain", "no such image\n");
                } else if ((m = HLS.matcher(path)).matches()) {
                    synchronized (this) { serveHls(ex, m.group(1) != null, m.group(2), m.group(3)); }
                } else if ((m = DL.matcher(path)).matches() && cat.movies.containsKey(m.group(1))) {
                    Movie movie = cat.movies.get(m.group(1));
                    send(ex, 200, "application/octet-stream", ("MLV " + movie.id + " " + movie.runtime * 1000L
                            + "\nencrypted placeholder\n").getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 404, "text/plain", "not found\n");
                }
            } catch (Exception e) {
                e.printStackTrace();
                try { send(ex, 500, "text/plain", "error\n"); } catch (Exception ignored) { }
            } finally {
                ex.close();
            }
        }

        /** Splits on '&', then at the first '='; URL-decodes, keeping the raw text if that fails. Last key wins. */
        static Map<String, String> parseForm(String body) {
            Map<String, String> p = new HashMap<>();
            for (String pair : body.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String key = decode(eq < 0 ? pair : pair.substring(0, eq));
                String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
                if (key.equalsIgnoreCase("searchscope")) key = "searchscope"; // sent as searchscope and SearchScope
                p.put(key, value);
            }
            return p;
        }

        static String decode(String s) {
            try {
                return URLDecoder.decode(s, StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                return s;
            }
        }

        static String host(HttpExchange ex) {
            String h = ex.getRequestHeaders().getFirst("Host");
            if (h == null || !h.matches("[A-Za-z0-9.:\\[\\]-]+"))
                h = "127.0.0.1:" + ex.getLocalAddress().getPort();
            return h;
        }

        /** The XML answer for one action, or null for an unknown action (HTTP 400). */
        String answer(Map<String, String> p, String host) {
            String action = p.getOrDefault("action", "");
            Instant now = Instant.now();
            User user = users.get(p.getOrDefault("UserId", ""));
            Movie movie = cat.movies.get(p.getOrDefault("MovieId", ""));
            switch (action) {
                case "GetCategories": return categories();
                case "GetMovies": {
                    boolean watchList = "-2".equals(p.getOrDefault("subcatid", p.getOrDefault("catid", "")));
                    return items(feed(p, user, now), user, host, now, watchList);
                }
                case "GetMoviesResultCount": return "<r><count>" + feed(p, user, now).size() + "</count></r>";
                case "CheckLinkedAndPortalSubscriptionStatus": return accountInfo(p, host, now);
                case "GetDeviceActivationInstruction": return activation(p.getOrDefault("ScreenId", ""));
                case "IsValidUserNameAndPassword":
                    return result(signIn(p.getOrDefault("UserName", ""), p.getOrDefault("Password", "")) != null);
                case "LinkDevice": return linkDevice(p);
                case "UnLinkDevice": {
                    String serial = p.getOrDefault("DeviceSerialNumber", "");
                    boolean ok = user != null && user.id.equals(deviceLinks.get(serial));
                    if (ok) deviceLinks.remove(serial);
                    return result(ok);
                }
                case "RateMovie": {
                    double rating = parseNumber(p.get("Rating"), -1);
                    boolean ok = user != null && movie != null && rating >= 0 && rating <= 10;
                    if (ok) user.ratings.put(movie.id, rating);
                    return result(ok);
                }
                case "AddMovieToWatchList":
                case "RemoveMovieFromWatchList": {
                    boolean ok = user != null && movie != null;
                    if (ok && action.startsWith("Add")) user.watchList.add(movie.id);
                    else if (ok) user.watchList.remove(movie.id);
                    return result(ok);
                }
                case "IsInUserWatchList": return result(user != null && movie != null && user.watchList.contains(movie.id));
                case "GetUserCredits": return "<r><functionResult>" + num(user == null ? 0 : user.credits) + "</functionResult></r>";
                case "RentMovie": return result(rent(user, movie, "true".equalsIgnoreCase(p.get("IsOwn")), now));
                case "GetRentedMovieHoursToExpiration": {
                    long hours = 0;
                    if (user != null && movie != null && user.rented(movie.id, now)) {
                        Instant end = user.rentals.get(movie.id);
                        hours = end.equals(Instant.MAX) ? 876000 : (Duration.between(now, end).toMinutes() + 59) / 60;
                    }
                    return "<r><functionResult>" + hours + "</functionResult></r>";
                }
                case "GetTimeStampedAuthenticationToken": {
                    boolean preview = !"false".equalsIgnoreCase(p.getOrDefault("IsPreview", "true"));
                    if (movie == null || (!preview && !mayWatch(user, movie, now)))
                        return "<r><functionResult>false</functionResult><token></token></r>";
                    String tok = hex(16);
                    Instant expires = now.plus(Duration.ofHours(6));
                    tokens.put(tok, new Token(user == null ? "" : user.id, movie.id, !preview, expires));
                    return "<r><functionResult>true</functionResult><token>" + esc("tok=" + tok + "&exp=" + expires.getEpochSecond())
                            + "</token></r>";
                }
                case "GetMovieBookmarkPosition": {
                    int pos = user == null || movie == null ? 0 : user.bookmarks.getOrDefault(movie.id, 0);
                    return "<r><functionResult>" + pos + "</functionResult></r>";
                }
                case "AddWatchEvent": {
                    String session = p.getOrDefault("ClientSessionId", "");
                    if (session.isEmpty()) session = "S" + (nextSession++);
                    double pos = parseNumber(p.get("PositionSeconds"), -1);
                    boolean ok = user != null && movie != null && pos >= 0;
                    if (ok) user.bookmarks.put(movie.id, (int) pos);
                    return "<r><functionResult>" + ok + "</functionResult><clientSessionId>" + esc(session)
                            + "</clientSessionId></r>";
                }
                case "GetMovieStreamUrl":
                    return "<r><streamUrl>" + (movie == null ? "" : esc(streamUrl(host, movie, movie.media.get(0),
                            !mayWatch(user, movie, now)))) + "</streamUrl></r>";
                case "GetAndroidProductIds": return products();
                case "SaveInAppPurchasedCredits":
                case "SaveInAppPurchasedDayPass": return saveCreditsOrDayPass(p, action.endsWith("DayPass"), now);
                case "SaveInAppPurchasedSubscription": return saveSubscription(p, now);
                case "GetBuyWelcomeMenu":
                    return "<r><directcarrierbillingmenu>" + esc(cat.setting("menu_carrier")) + "</directcarrierbillingmenu><inappbuymenu>"
                            + esc(cat.setting("menu_in_app")) + "</inappbuymenu><onlinebuymenu>" + esc(cat.setting("menu_online"))
                            + "</onlinebuymenu></r>";
                case "GetTags": {
                    StringBuilder sb = new StringBuilder("<tags>");
                    for (Group g : cat.tags.values())
                        sb.append("<tag id=\"").append(esc(g.id)).append("\" occurrance=\"").append(g.movies.size()).append("\">")
                                .append(esc(g.name)).append("</tag>");
                    return sb.append("</tags>").toString();
                }
                case "GetChannels": {
                    StringBuilder sb = new StringBuilder("<channels>");
                    for (Group g : cat.channels.values()) {
                        String img = esc(imageUrl(host, g.image));
                        sb.append("<channel id=\"").append(esc(g.id)).append("\" description=\"").append(esc(g.description))
                                .append("\" imageUrl=\"").append(img).append("\" menuImageUrl=\"").append(img).append("\">")
                                .append(esc(g.name)).append("</channel>");
                    }
                    return sb.append("</channels>").toString();
                }
                case "GetSearchEngineDeepLinkResult": return deepLink(p.getOrDefault("UrlFromDeepLink", ""));
                case "DownloadDrmEncryptedMovie": {
                    boolean ok = movie != null && mayWatch(user, movie, now)
                            && Boolean.parseBoolean(cat.setting("downloading_enabled"));
                    String url = movie == null ? "" : "https://" + host + "/dl/" + movie.id + ".mlv";
                    return "<r><status>" + (ok ? "ready" : "denied") + "</status><displayMessage>" + !ok
                            + "</displayMessage><messageTitle>" + (ok ? "" : "Download not available")
                            + "</messageTitle><message>" + (ok ? "" : "Rent or own this title, or subscribe, to download it.")
                            + "</message><encryptedMovieUrl>" + esc(URLEncoder.encode(url, StandardCharsets.UTF_8))
                            + "</encryptedMovieUrl><fileSizeMb>"
                            + String.format(Locale.ROOT, "%.1f", movie == null ? 0.0 : movie.runtime * 0.14)
                            + "</fileSizeMb></r>";
                }
                case "GetLicenseAcquisitionActionToken": {
                    if (movie == null || !mayWatch(user, movie, now))
                        return "<r><functionResult>false</functionResult><displayMessage>true</displayMessage>"
                                + "<messageTitle>No licence</messageTitle><message>Rent or own this title, or subscribe, to get a licence."
                                + "</message><payLoad></payLoad></r>";
                    String payload = "<LicenseToken user=\"" + esc(user.id) + "\" movie=\"" + esc(movie.id) + "\" token=\""
                            + hex(8) + "\" expires=\"" + now.plus(Duration.ofDays(2)).getEpochSecond() + "\"/>";
                    return "<r><functionResult>true</functionResult><displayMessage>false</displayMessage><messageTitle></messageTitle>"
                            + "<message></message><payLoad>"
                            + Base64.getEncoder().encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + "</payLoad></r>";
                }
                default:
                    return null;
            }
        }

        // ---- catalogue and feeds

        String categories() {
            StringBuilder sb = new StringBuilder("<categories>");
            for (Category c : cat.categories.values()) {
                String feed = c.leaves.isEmpty() && c.id.startsWith("-") ? "action=GetMovies&subcatid=" + c.id
                        : "action=GetMovies&catid=" + c.id;
                sb.append("<category id=\"").append(esc(c.id)).append("\" title=\"").append(esc(c.title))
                        .append("\" feed=\"").append(esc(feed)).append("\" description=\"").append(esc(c.description)).append("\">");
                for (Leaf l : c.leaves)
                    sb.append("<categoryLeaf id=\"").append(esc(l.id)).append("\" title=\"").append(esc(l.title))
                            .append("\" feed=\"").append(esc("action=GetMovies&subcatid=" + l.id)).append("\" description=\"\"/>");
                sb.append("</category>");
            }
            return sb.append("</categories>").toString();
        }

        /**
         * The entries of a GetMovies feed: Movie items; a catid feed starts with the category's Leaf items (contentType
         * AllTitles) and its data-file entries in file order (an AllTitles entry as its Leaf, another kind as {kind, title}).
         */
        List<Object> feed(Map<String, String> p, User user, Instant now) {
            String subcat = p.getOrDefault("subcatid", ""), catId = p.getOrDefault("catid", "");
            if (subcat.isEmpty() && catId.startsWith("-")) subcat = catId;
            List<Object> out = new ArrayList<>();
            if (subcat.equals("-4")) {
                out.addAll(search(p));
            } else if (subcat.equals("-2")) {
                if (user != null) for (String id : user.watchList) out.add(cat.movies.get(id));
            } else if (subcat.equals("-5")) {
                if (user != null)
                    for (Movie m : cat.movies.values()) if (user.rented(m.id, now)) out.add(m);
            } else if (!subcat.isEmpty()) {
                for (Movie m : cat.movies.values()) if (m.leafId.equals(subcat)) out.add(m);
            } else if (!catId.isEmpty()) {
                Category c = cat.categories.get(catId);
                if (c != null) {
                    out.addAll(c.leaves);
                    for (String[] e : c.entries) out.add(e[0].equals("AllTitles") ? cat.leaves.get(e[1]) : e);
                    for (Movie m : cat.movies.values()) if (cat.leaves.get(m.leafId).categoryId.equals(catId)) out.add(m);
                }
            } else if (p.containsKey("movieid")) { // deep-link movie feed
                Movie m = cat.movies.get(p.get("movieid"));
                if (m != null) out.add(m);
            }
            return out;
        }

        /**
         * subcatid=-4 searches. The id a caller sends decides first (channelid: the channel's titles, tagid: the
         * tag's titles, movieid: the titles of that movie's leaf / story line); without one, the scope decides:
         * 3 / 4 / 8 look the channel / tag / leaf up by the searchtext, 2 matches the term in title, synopsis or
         * genres, and 1 (or any other) matches every word of the text in title, synopsis, actors, directors, genres.
         */
        List<Movie> search(Map<String, String> p) {
            String scope = p.getOrDefault("searchscope", "1").trim();
            String text = p.getOrDefault("searchtext", "").trim().toLowerCase(Locale.ROOT);
            String channelId = p.getOrDefault("channelid", ""), tagId = p.getOrDefault("tagid", ""),
                    movieId = p.getOrDefault("movieid", "");
            List<Movie> out = new ArrayList<>();
            if (!channelId.isEmpty() || scope.equals("3")) {
                Group g = !channelId.isEmpty() ? cat.channels.get(channelId) : byName(cat.channels, text);
                if (g != null) for (String id : g.movies) if (cat.movies.containsKey(id)) out.add(cat.movies.get(id));
            } else if (!tagId.isEmpty() || scope.equals("4")) {
                Group g = !tagId.isEmpty() ? cat.tags.get(tagId) : byName(cat.tags, text);
                if (g != null) for (String id : g.movies) if (cat.movies.containsKey(id)) out.add(cat.movies.get(id));
            } else if (!movieId.isEmpty() || scope.equals("8")) {
                String leafId = null;
                if (cat.movies.containsKey(movieId)) leafId = cat.movies.get(movieId).leafId;
                else for (Leaf l : cat.leaves.values()) if (l.title.equalsIgnoreCase(text)) leafId = l.id;
                for (Movie m : cat.movies.values()) if (m.leafId.equals(leafId)) out.add(m);
            } else if (!text.isEmpty()) {
                String[] words = text.split("\\s+");
                for (Movie m : cat.movies.values()) {
                    String hay = scope.equals("2")
                            ? m.title + "\n" + m.synopsis + "\n" + String.join("\n", m.genres)
                            : m.title + "\n" + m.synopsis + "\n" + String.join("\n", m.actors) + "\n"
                                    + String.join("\n", m.directors) + "\n" + String.join("\n", m.genres);
                    hay = hay.toLowerCase(Locale.ROOT);
                    boolean all = true;
                    if (scope.equals("2")) all = hay.contains(text);
                    else for (String w : words) all &= hay.contains(w);
                    if (all) out.add(m);
                }
            }
            return out;
        }

        static Group byName(Map<String, Group> groups, String lowerName) {
            for (Group g : groups.values()) if (g.name.equalsIgnoreCase(lowerName)) return g;
            return null;
        }

        /** Item XML; in the watch-list feed (-2) every movie carries subCategoryId="-2", as the app expects. */
        String items(List<Object> entries, User user, String host, Instant now, boolean watchListFeed) {
            StringBuilder sb = new StringBuilder("<items>");
            for (Object o : entries) {
                if (o instanceof Leaf) {
                    Leaf l = (Leaf) o;
                    linkItem(sb, host, "action=GetMovies&subcatid=" + l.id, l.id, l.title,
                            cat.categories.get(l.categoryId).title + ": " + l.title, "AllTitles");
                    continue;
                }
                if (o instanceof String[]) { // a MoreTitles, Settings or Search entry: its kind and the title shown
                    String[] e = (String[]) o;
                    linkItem(sb, host, null, e[0], e[1], e[1], e[0]);
                    continue;
                }
                Movie m = (Movie) o;
                Leaf leaf = cat.leaves.get(m.leafId);
                String subId = watchListFeed ? "-2" : leaf.id;
                String subName = watchListFeed && cat.categories.containsKey("-2") ? cat.categories.get("-2").title : leaf.title;
                boolean rented = user != null && user.rented(m.id, now);
                boolean preview = !mayWatch(user, m, now);
                String img = esc(imageUrl(host, m.image));
                sb.append("<item sdImg=\"").append(img).append("\" hdImg=\"").append(img).append("\" subCategoryName=\"")
                        .append(esc(subName)).append("\" subCategoryId=\"").append(esc(subId)).append("\">");
                el(sb, "contentId", m.id);
                el(sb, "title", m.title);
                el(sb, "synopsis", m.synopsis);
                el(sb, "contentType", "movie");
                el(sb, "contentQuality", m.quality);
                el(sb, "starRating", num(m.starRating));
                el(sb, "userStarRating", num(user == null ? 0 : user.ratings.getOrDefault(m.id, 0.0)));
                el(sb, "runtime", Integer.toString(m.runtime));
                el(sb, "price", num(m.price));
                el(sb, "own_price", num(m.ownPrice));
                el(sb, "price_display", m.price > 0 ? num(m.price) + " credits" : "Free");
                el(sb, "with_costs", m.price > 0 ? "1" : "0");
                el(sb, "rented", rented ? "1" : "0");
                el(sb, "rental_length", Integer.toString(m.rentalLength));
                el(sb, "preview_length", Integer.toString(m.previewLength));
                el(sb, "is_preview", preview ? "1" : "0");
                el(sb, "is_premium", m.premium() ? "1" : "0");
                el(sb, "releaseDate", m.releaseDate);
                el(sb, "ageRating", m.ageRating);
                for (String a : m.actors) el(sb, "actors", a);
                for (String d : m.directors) el(sb, "directors", d);
                for (String g : m.genres) el(sb, "genres", g);
                for (String[] media : m.media) {
                    sb.append("<media>");
                    el(sb, "streamQuality", media[0]);
                    el(sb, "streamBitrate", media.length > 1 ? media[1] : "0");
                    el(sb, "streamUrl", streamUrl(host, m, media, preview));
                    sb.append("</media>");
                }
                sb.append("</item>");
            }
            return sb.append("</items>").toString();
        }

        /** An item that is no title: a leaf's AllTitles link (with its feed) or a data-file entry (feed null). */
        void linkItem(StringBuilder sb, String host, String feed, String id, String title, String synopsis, String type) {
            String img = esc(imageUrl(host, "poster"));
            sb.append("<item sdImg=\"").append(img).append("\" hdImg=\"").append(img).append('"');
            if (feed != null) sb.append(" feed=\"").append(esc(feed)).append('"');
            sb.append('>');
            el(sb, "contentId", id);
            el(sb, "title", title);
            el(sb, "synopsis", synopsis);
            el(sb, "contentType", type);
            sb.append("</item>");
        }

        // ---- accounts and devices

        User anonymousFor(String serial) {
            String id = anonymousBySerial.get(serial);
            if (id == null) {
                User u = new User();
                u.id = id = Integer.toString(nextUserId++);
                u.anonymous = true;
                u.userName = "guest" + u.id;
                users.put(id, u);
                anonymousBySerial.put(serial, id);
            }
            return users.get(id);
        }

        User signIn(String name, String password) {
            for (User u : users.values())
                if (!u.anonymous && u.userName.equals(name) && u.password.equals(password)) return u;
            return null;
        }

        String accountInfo(Map<String, String> p, String host, Instant now) {
            String serial = p.getOrDefault("DeviceSerialNumber", "");
            String linkedId = deviceLinks.get(serial);
            User u = linkedId != null ? users.get(linkedId) : anonymousFor(serial);
            boolean linked = linkedId != null, active = u.subscribed(now);
            StringBuilder sb = new StringBuilder("<r>");
            el(sb, "googlePlayBase64EncodedPublicKey", System.getProperty("vod.playKey", cat.setting("play_public_key")));
            el(sb, "linkedResult", Boolean.toString(linked));
            el(sb, "portalSubscriptionResult", Boolean.toString(active));
            el(sb, "subscriptionExpireDate", DATE.format(u.subscriptionEnd == null ? Instant.EPOCH : u.subscriptionEnd));
            el(sb, "subscriptionProvider", u.subscriptionProvider);
            el(sb, "isAnonymousUser", Boolean.toString(u.anonymous));
            el(sb, "errorMessageId", !active && u.subscriptionEnd != null ? "100" : "0"); // 100 = subscription ran out
            el(sb, "activeMessage", active ? "Subscription active until " + DATE.format(u.subscriptionEnd) : "");
            el(sb, "firstName", u.firstName);
            el(sb, "lastName", u.lastName);
            el(sb, "email", u.email);
            el(sb, "userid", u.id);
            el(sb, "username", u.userName);
            el(sb, "welcomeImageUrl", imageUrl(host, cat.setting("welcome_image")));
            el(sb, "welcomeImageMovieSearchTerm", cat.setting("welcome_search_term"));
            el(sb, "spotlightImageUrl", imageUrl(host, cat.setting("spotlight_image")));
            el(sb, "spotlightSearchTerm", cat.setting("spotlight_search_term"));
            el(sb, "enableAllSupport", Boolean.toString(linked));
            el(sb, "enableOnlyFaqSupport", Boolean.toString(!linked));
            el(sb, "downloadingEnabled", Boolean.toString(Boolean.parseBoolean(cat.setting("downloading_enabled"))));
            el(sb, "androidSubTitle", cat.setting("android_subtitle"));
            return sb.append("</r>").toString();
        }

        /**
         * Links the device serial to the account named by UserName/Password. After an in-app purchase on an
         * unlinked device the app sends the serial as UserName and Password: that call turns the device's
         * anonymous user (who holds the purchase) into an account named by the serial and links the device to
         * it, so nothing bought is lost. With AnonymousSelleVikUserId, that anonymous user's credits, rentals,
         * subscription, watch list, ratings and bookmarks move into the signed-in account.
         */
        String linkDevice(Map<String, String> p) {
            String name = p.getOrDefault("UserName", ""), password = p.getOrDefault("Password", "");
            String serial = p.getOrDefault("DeviceSerialNumber", "");
            User u = signIn(name, password);
            if (u == null && !serial.isEmpty() && name.equals(serial) && password.equals(serial)) {
                u = anonymousFor(serial);
                u.anonymous = false;
                u.userName = serial;
                u.password = serial;
                anonymousBySerial.remove(serial); // after an unlink the device gets a fresh anonymous user
            }
            if (u == null)
                return "<r><functionResult>false</functionResult><registrationCode></registrationCode><userId></userId></r>";
            return linkTo(u, serial, users.get(p.getOrDefault("AnonymousSelleVikUserId", "")));
        }

        String linkTo(User u, String serial, User anon) {
            if (anon != null && anon.anonymous && anon != u) {
                u.credits += anon.credits;
                anon.credits = 0;
                anon.rentals.forEach((k, v) -> u.rentals.merge(k, v, (a, b) -> a.isAfter(b) ? a : b));
                if (anon.subscriptionEnd != null && (u.subscriptionEnd == null || anon.subscriptionEnd.isAfter(u.subscriptionEnd))) {
                    u.subscriptionEnd = anon.subscriptionEnd;
                    u.subscriptionProvider = anon.subscriptionProvider;
                }
                u.watchList.addAll(anon.watchList);
                anon.ratings.forEach(u.ratings::putIfAbsent);
                anon.bookmarks.forEach(u.bookmarks::putIfAbsent);
                anon.rentals.clear();
                anon.subscriptionEnd = null;
            }
            deviceLinks.put(serial, u.id);
            return "<r><functionResult>true</functionResult><registrationCode>RC" + esc(u.id) + "-"
                    + Integer.toHexString(serial.hashCode() & 0xfffff).toUpperCase(Locale.ROOT)
                    + "</registrationCode><userId>" + esc(u.id) + "</userId></r>";
        }

        // ---- entitlement, rentals, purchases

        static boolean mayWatch(User u, Movie m, Instant now) {
            return u != null && (u.rented(m.id, now) || u.subscribed(now));
        }

        static boolean rent(User u, Movie m, boolean own, Instant now) {
            if (u == null || m == null) return false;
            if (Instant.MAX.equals(u.rentals.get(m.id))) return true;          // already owned
            if (!own && u.rented(m.id, now)) return true;                      // already rented, no second charge
            if (own && m.ownPrice <= 0 && m.price > 0) return false;           // not sold to own
            double cost = own ? m.ownPrice : m.price;
            if (u.credits < cost) return false;
            u.credits -= cost;
            u.rentals.put(m.id, own ? Instant.MAX : now.plus(Duration.ofHours(m.rentalLength)));
            return true;
        }

        /** The buyer: the UserId sent, else the user of the device serial. */
        User buyer(Map<String, String> p) {
            User u = users.get(p.getOrDefault("UserId", ""));
            String serial = p.getOrDefault("DeviceSerialNumber", "");
            if (u == null && deviceLinks.containsKey(serial)) u = users.get(deviceLinks.get(serial));
            if (u == null && anonymousBySerial.containsKey(serial)) u = users.get(anonymousBySerial.get(serial));
            return u;
        }

        static String receipt(Map<String, String> p) {
            String r = p.getOrDefault("ReceiptDataString", "");
            return r.isEmpty() ? p.getOrDefault("AppStoreTransactionId", "") : r;
        }

        /** errorCode: 0 ok, 30 receipt already fulfilled, 50 no such user, 80 invalid payment (unknown product, no receipt). */
        String saveCreditsOrDayPass(Map<String, String> p, boolean dayPass, Instant now) {
            User u = buyer(p);
            Product prod = cat.products.get(p.getOrDefault("AppStoreProductItemId", "").trim());
            String receipt = receipt(p);
            int code;
            if (u == null) code = 50;
            else if (prod == null || !prod.type.equals(dayPass ? "daypass" : "credits") || receipt.isEmpty()) code = 80;
            else if (usedReceipts.contains(receipt)) code = 30;
            else {
                code = 0;
                usedReceipts.add(receipt);
                double amount = parseNumber(p.get("PurchasedCredits"), prod.count);
                if (amount <= 0) amount = prod.count;
                if (dayPass) {
                    Instant from = u.subscribed(now) ? u.subscriptionEnd : now;
                    u.subscriptionEnd = from.plus(Duration.ofHours(24 * (long) amount));
                    u.subscriptionProvider = "Day pass";
                } else {
                    u.credits += amount;
                }
            }
            return "<r><functionResult>" + (code == 0) + "</functionResult><selleVikUserId>" + (u == null ? "" : esc(u.id))
                    + "</selleVikUserId><errorCode>" + code + "</errorCode><universalCredits>"
                    + num(u == null ? 0 : u.credits) + "</universalCredits></r>";
        }

        /** messageCode: 0 ok, 20 already fulfilled (not a restore), 50 no such user, 80 invalid payment. */
        String saveSubscription(Map<String, String> p, Instant now) {
            User u = buyer(p);
            Product prod = cat.products.get(p.getOrDefault("AppStoreProductItemId", "").trim());
            String receipt = receipt(p);
            boolean restore = "true".equalsIgnoreCase(p.get("IsRestored"));
            boolean renewal = u != null && u.subscribed(now);
            int code;
            String message = "";
            if (u == null) { code = 50; message = "Link this device to an account first."; }
            else if (prod == null || !prod.type.equals("subscription") || receipt.isEmpty()) { code = 80; message = "The payment could not be verified."; }
            else if (usedReceipts.contains(receipt)) {
                code = restore ? 0 : 20;
                renewal = false;
            } else {
                code = 0;
                usedReceipts.add(receipt);
                Instant from = u.subscribed(now) ? u.subscriptionEnd : now;
                u.subscriptionEnd = from.plus(Duration.ofDays(prod.count));
                u.subscriptionProvider = "Google Play";
            }
            return "<r><functionResult>" + (code == 0) + "</functionResult><selleVikUserId>" + (u == null ? "" : esc(u.id))
                    + "</selleVikUserId><isRenewal>" + (code == 0 && renewal) + "</isRenewal><messageCode>" + code
                    + "</messageCode><apiMessage>" + esc(message) + "</apiMessage><isDisplayApiMessage>" + !message.isEmpty()
                    + "</isDisplayApiMessage><isFinishTransaction>" + (code == 0 || code == 20) + "</isFinishTransaction></r>";
        }

        String products() {
            StringBuilder sb = new StringBuilder("<products>");
            for (Product p : cat.products.values())
                if (p.type.equals("subscription"))
                    sb.append("<subscriptionproductitem duration=\"").append(esc(p.duration)).append("\" itemname=\"")
                            .append(esc(p.name)).append("\" displayforsale=\"").append(p.forSale).append("\">")
                            .append(esc(p.id)).append("</subscriptionproductitem>");
            sb.append("<salesfaq question=\"").append(esc(cat.setting("sales_faq_question"))).append("\">")
                    .append(esc(cat.setting("sales_faq_answer"))).append("</salesfaq>");
            for (String type : new String[] {"daypass", "credits"})
                for (Product p : cat.products.values())
                    if (p.type.equals(type)) {
                        String el = type.equals("daypass") ? "daypassproductitem" : "creditproductitem";
                        sb.append('<').append(el).append(" count=\"").append(p.count).append("\" itemname=\"")
                                .append(esc(p.name)).append("\" displayforsale=\"").append(p.forSale).append("\">")
                                .append(esc(p.id)).append("</").append(el).append('>');
                    }
            return sb.append("</products>").toString();
        }

        // ---- small content answers

        String activation(String screenId) {
            Section s = cat.activations.get(screenId.trim());
            StringBuilder sb = new StringBuilder("<r>");
            el(sb, "title", s == null ? "" : s.get("title", ""));
            if (s != null) for (String para : s.lines("paragraph")) el(sb, "paragraph", para);
            return sb.append("</r>").toString();
        }

        String deepLink(String url) {
            String path = url.trim();
            try {
                if (path.contains("://")) path = URI.create(path).getPath();
            } catch (IllegalArgumentException e) {
                path = path.replaceFirst("^[a-zA-Z][a-zA-Z0-9+.-]*://[^/]*", "");
            }
            if (path == null || path.isEmpty()) path = "/";
            int cut = path.indexOf('?');
            if (cut >= 0) path = path.substring(0, cut);
            if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
            Section s = cat.deepLinks.get(path);
            StringBuilder sb = new StringBuilder("<r>");
            el(sb, "functionResult", Boolean.toString(s != null));
            el(sb, "deepLinkScreenType", s == null ? "1" : s.get("screen"));
            el(sb, "movieFeed", s == null ? "" : URLEncoder.encode(s.get("feed", ""), StandardCharsets.UTF_8));
            el(sb, "screenTitle", s == null ? "" : s.get("title", ""));
            return sb.append("</r>").toString();
        }

        // ---- streams

        static String imageUrl(String host, String name) { return "https://" + host + "/img/" + name + ".png"; }

        /** A preview URL is the full URL with "preview_" before the file name; both carry a '?'. */
        static String streamUrl(String host, Movie m, String[] media, boolean preview) {
            return "https://" + host + "/hls/" + (preview ? "preview_" : "") + m.id + ".m3u8?v=1&q="
                    + media[0].toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
        }

        void serveHls(HttpExchange ex, boolean preview, String movieId, String segment) throws Exception {
            Movie m = cat.movies.get(movieId);
            String query = ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery();
            if (m == null) { send(ex, 404, "text/plain", "no such movie\n"); return; }
            if (!preview) {
                Token t = tokens.get(parseForm(query).getOrDefault("tok", ""));
                if (t == null || !t.full || !t.movieId.equals(movieId) || t.expires.isBefore(Instant.now())) {
                    send(ex, 403, "text/plain", "a full-length stream needs a token issued for this movie\n");
                    return;
                }
            }
            if (segment != null) { // one MPEG-TS null packet per segment
                byte[] ts = new byte[188];
                java.util.Arrays.fill(ts, (byte) 0xFF);
                ts[0] = 0x47; ts[1] = 0x1F; ts[2] = (byte) 0xFF; ts[3] = 0x10;
                send(ex, 200, "video/mp2t", ts);
                return;
            }
            int length = preview ? m.previewLength : m.runtime;
            StringBuilder sb = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + SEGMENT_SECONDS
                    + "\n#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-PLAYLIST-TYPE:VOD\n");
            for (int i = 0, left = length; left > 0; i++, left -= SEGMENT_SECONDS)
                sb.append("#EXTINF:").append(Math.min(left, SEGMENT_SECONDS)).append(".0,\n")
                        .append(preview ? "preview_" : "").append(m.id).append('_').append(i).append(".ts")
                        .append(query.isEmpty() ? "" : "?" + query).append('\n');
            sb.append("#EXT-X-ENDLIST\n");
            send(ex, 200, "application/vnd.apple.mpegurl", sb.toString());
        }

        // ---- helpers

        String hex(int bytes) {
            byte[] b = new byte[bytes];
            random.nextBytes(b);
            StringBuilder sb = new StringBuilder();
            for (byte x : b) sb.append(String.format("%02x", x));
            return sb.toString();
        }

        static String result(boolean ok) { return "<r><functionResult>" + ok + "</functionResult></r>"; }

        static double parseNumber(String s, double def) {
            try {
                return s == null ? def : Double.parseDouble(s.trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }

        static String num(double d) {
            return BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
        }

        static void el(StringBuilder sb, String name, String text) {
            sb.append('<').append(name).append('>').append(esc(text)).append("</").append(name).append('>');
        }

        static String esc(String s) {
            StringBuilder sb = new StringBuilder(s.length());
            for (char c : s.toCharArray()) {
                switch (c) {
                    case '&': sb.append("&amp;"); break;
                    case '<': sb.append("&lt;"); break;
                    case '>': sb.append("&gt;"); break;
                    case '"': sb.append("&quot;"); break;
                    case '\'': sb.append("&apos;"); break;
                    default: sb.append(c);
                }
            }
            return sb.toString();
        }

        static void send(HttpExchange ex, int status, String type, String body) throws Exception {
            send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
        }

        static void send(HttpExchange ex, int status, String type, byte[] body) throws Exception {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            if (body.length > 0) ex.getResponseBody().write(body);
        }
    }
}
