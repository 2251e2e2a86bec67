/*
 * BackendStandIn: a stand-in for the app's backend servers (api.example, media.example,
 * cdn.example), written for the tests and for starting the app locally. It is NOT part
 * of the app. Clients reach it through the JVM's http proxy setting
 * (http.proxyHost=127.0.0.1, http.proxyPort=<port>), so request lines carry absolute
 * URLs; requests are routed by the URI's path only, whatever the host.
 * Its data comes from the classpath resource /backend/data.txt (format described there).
 * Only the JDK is used.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

public class BackendStandIn {

    // ---- data model ----

    private record Category(String id, String name, String packageName) {}

    private record MoreApp(String id, String name, String packageName) {}

    private static final class Wallpaper {
        final String id;
        final String categoryId;
        final boolean uhd;
        final int ageDays; // whole days before "now"
        int views, downloads, favourites; // guarded by the BackendStandIn's lock

        Wallpaper(String id, String categoryId, boolean uhd, int ageDays, int views, int downloads, int favourites) {
            this.id = id;
            this.categoryId = categoryId;
            this.uhd = uhd;
            this.ageDays = ageDays;
            this.views = views;
            this.downloads = downloads;
            this.favourites = favourites;
        }
    }

    /** An answer: status, content type and body. */
    private record Response(int status, String contentType, byte[] body) {}

    private static final String JSON = "application/json; charset=utf-8";
    private static final String TEXT = "text/plain; charset=utf-8";

    // Categories and more apps never change after parsing; wallpapers' counts, the
    // version and the feedback do, and are guarded by "this".
    private final Map<String, Category> categories = new LinkedHashMap<>();
    private final Map<String, MoreApp> moreApps = new LinkedHashMap<>();
    private final Map<String, Wallpaper> wallpapers = new LinkedHashMap<>();
    private final List<String> feedback = new ArrayList<>();
    private int verCode;
    private String impUpdate = "no";

    /** Generated images by request path. */
    private final Map<String, byte[]> imageCache = new ConcurrentHashMap<>();

    private HttpServer server;
    private ExecutorService executor;

    // ---- construction ----

    /** Parses the line-based data (see data.txt for the format). */
    public BackendStandIn(String dataText) {
        String[] lines = dataText.split("\r?\n");
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|", -1);
            try {
                switch (f[0]) {
                    case "category" -> {
                        need(f, 4);
                        String pkg = f[3].trim().isEmpty() ? null : f[3].trim();
                        categories.put(f[1], new Category(f[1], f[2], pkg));
                    }
                    case "wallpaper" -> {
                        need(f, 8);
                        wallpapers.put(f[1], new Wallpaper(f[1], f[2], "yes".equals(f[3]),
                                Integer.parseInt(f[4]), Integer.parseInt(f[5]),
                                Integer.parseInt(f[6]), Integer.parseInt(f[7])));
                    }
                    case "moreapp" -> {
                        need(f, 4);
                        moreApps.put(f[1], new MoreApp(f[1], f[2], f[3]));
                    }
                    case "version" -> {
                        need(f, 3);
                        verCode = Integer.parseInt(f[1]);
                        impUpdate = f[2];
                    }
                    default -> throw new IllegalArgumentException("unknown record kind " + f[0]);
                }
            } catch (RuntimeException e) {
                throw new IllegalArgumentException("data line " + (i + 1) + ": " + e.getMessage(), e);
            }
        }
    }

    private static void need(String[] fields, int n) {
        if (fields.length != n) {
            throw new IllegalArgumentException("expected " + n + " fields, got " + fields.length);
        }
    }

    /** Loads the classpath resource /backend/data.txt. */
    public static BackendStandIn fromResource() {
        try (InputStream in = BackendStandIn.class.getResourceAsStream("/backend/data.txt")) {
            if (in == null) {
                throw new IllegalStateException("resource /backend/data.txt not found");
            }
            return new BackendStandIn(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // ---- server lifecycle ----

    /** Binds 127.0.0.1:port (0 = any free port), starts serving and returns the bound port. */
    public synchronized int start(int port) {
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
            executor = null;
        }
    }

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        BackendStandIn backend = fromResource();
        int bound = backend.start(port);
        System.out.println("Backend stand-in listening on 127.0.0.1:" + bound);
        Thread.currentThread().join(); // serve until the process is killed
    }

    // ---- state for tests ----

    /** Current "views", "downloads" or "favourites" count of a wallpaper. */
    public synchronized int count(String wallpaperId, String what) {
        Wallpaper w = wallpapers.get(wallpaperId);
        if (w == null) {
            throw new IllegalArgumentException("unknown wallpaper " + wallpaperId);
        }
        return switch (what) {
            case "views" -> w.views;
            case "downloads" -> w.downloads;
            case "favourites" -> w.favourites;
            default -> throw new IllegalArgumentException("unknown count " + what);
        };
    }

    /** Feedback texts received so far. */
    public synchronized List<String> feedback() {
        return List.copyOf(feedback);
    }

    /** Admin change of the latest version the data announces. */
    public synchronized void setVersion(int verCode, String impUpdate) {
        this.verCode = verCode;
        this.impUpdate = impUpdate;
    }

    // ---- HTTP handling ----

    private void handle(HttpExchange ex) {
        try {
            byte[] body = ex.getRequestBody().readAllBytes(); // always read the whole body first
            Response r;
            try {
                r = route(ex.getRequestURI(), body);
            } catch (Exception e) {
                r = text(500, "Internal error: " + e);
            }
            ex.getResponseHeaders().set("Content-Type", r.contentType());
            ex.sendResponseHeaders(r.status(), r.body().length == 0 ? -1 : r.body().length);
            if (r.body().length > 0) {
                ex.getResponseBody().write(r.body());
            }
        } catch (IOException e) {
            // the client went away; nothing more to do
        } finally {
            ex.close();
        }
    }

    private Response route(URI uri, byte[] body) throws IOException {
        String path = uri.getPath() == null ? "" : uri.getPath();
        // Form fields from the body (POST) and, leniently, from the query string.
        Map<String, String> p = new HashMap<>();
        parseForm(uri.getRawQuery(), p);
        parseForm(new String(body, StandardCharsets.UTF_8), p);

        switch (path) {
            case "/script/get_categories.php":
                return json(200, categoriesJson());
            case "/script/more_apps.php":
                return json(200, moreAppsJson());
            case "/script/get_gallery_array.php":
            case "/script/get_trending_order.php":
                return wallpaperList(p.get("sort"), w -> true);
            case "/script/get_info.php": {
                String cat = p.get("cat");
                return wallpaperList(p.get("sort"), w -> w.categoryId.equals(cat));
            }
            case "/script/get_dailyTopImage.php":
                return wallpaperList("todays", w -> true);
            case "/script/get_weeklyTopImage.php":
                return wallpaperList("weekly", w -> true);
            case "/script/increament/increment_viewcount.php":
                return increment(p.get("imagename"), "views");
            case "/script/increament/increment_favcount.php":
                return increment(p.get("imagename"), "favourites");
            case "/script/increament/increment_downloadcount.php":
                return increment(p.get("imagename"), "downloads");
            case "/script/ImageSize/fullHD_imagesize.php":
                return imageSize(p.get("imagename"), "/images/Full_HD/");
            case "/script/ImageSize/UHD_imagesize.php":
                return imageSize(p.get("imagename"), "/images/UHD/");
            case "/script/checkVersion.php":
                return json(200, versionJson());
            case "/script/user_feedback.php":
                return userFeedback(p.get("feedback"));
            default: {
                Response image = image(path);
                return image != null ? image : text(404, "Not found");
            }
        }
    }

    /** Adds the fields of an application/x-www-form-urlencoded string to the map. */
    private static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    // ---- script endpoints ----

    private String categoriesJson() {
        List<String> items = new ArrayList<>();
        for (Category c : categories.values()) {
            String item = "{\"id\":" + q(c.id()) + ",\"name\":" + q(c.name());
            if (c.packageName() != null) {
                item += ",\"package_name\":" + q(c.packageName());
            }
            items.add(item + "}");
        }
        return "[" + String.join(",", items) + "]";
    }

    private String moreAppsJson() {
        List<String> items = new ArrayList<>();
        for (MoreApp m : moreApps.values()) {
            items.add("{\"id\":" + q(m.id()) + ",\"name\":" + q(m.name())
                    + ",\"package_name\":" + q(m.packageName()) + "}");
        }
        return "[" + String.join(",", items) + "]";
    }

    private synchronized String versionJson() {
        return "[{\"ver_code\":" + q(String.valueOf(verCode)) + ",\"imp_update\":" + q(impUpdate) + "}]";
    }

    /**
     * The wallpapers passing the filter, selected and ordered by sort; a missing or unknown sort is a 400.
     * Time windows (ages are whole days): todays = age < 1, weekly = age <= 7, monthly = age <= 30,
     * 6months = age <= 182, yearly = age <= 365; windows are ordered by views, most first.
     * Ties are broken by id so that orders are well-defined.
     */
    private synchronized Response wallpaperList(String sort, Predicate<Wallpaper> filter) {
        if (sort == null) {
            return text(400, "Missing sort");
        }
        Comparator<Wallpaper> byViews = Comparator.comparingInt((Wallpaper w) -> -w.views);
        Comparator<Wallpaper> order;
        Predicate<Wallpaper> window = w -> true;
        boolean shuffle = false;
        switch (sort) {
            case "latest" -> order = Comparator.comparingInt(w -> w.ageDays);
            case "old" -> order = Comparator.comparingInt(w -> -w.ageDays);
            case "views" -> order = byViews;
            case "downloads" -> order = Comparator.comparingInt(w -> -w.downloads);
            case "favorites" -> order = Comparator.comparingInt(w -> -w.favourites);
            case "todays" -> { order = byViews; window = w -> w.ageDays < 1; }
            case "weekly" -> { order = byViews; window = w -> w.ageDays <= 7; }
            case "monthly" -> { order = byViews; window = w -> w.ageDays <= 30; }
            case "6months" -> { order = byViews; window = w -> w.ageDays <= 182; }
            case "yearly" -> { order = byViews; window = w -> w.ageDays <= 365; }
            case "random", "shuffle" -> { order = byViews; shuffle = true; }
            default -> { return text(400, "Unknown sort: " + sort); }
        }
        List<Wallpaper> list = new ArrayList<>();
        for (Wallpaper w : wallpapers.values()) {
            if (filter.test(w) && window.test(w)) {
                list.add(w);
            }
        }
        if (shuffle) {
            Collections.shuffle(list);
        } else {
            list.sort(order.thenComparing(w -> w.id));
        }
        List<String> items = new ArrayList<>();
        for (Wallpaper w : list) {
            Category c = categories.get(w.categoryId);
            items.add("{\"id\":" + q(w.id) + ",\"catname\":" + q(c == null ? "" : c.name())
                    + ",\"viewcount\":" + q(String.valueOf(w.views)) + ",\"uhd\":" + q(w.uhd ? "yes" : "no") + "}");
        }
        return json(200, "[" + String.join(",", items) + "]");
    }

    private synchronized Response increment(String id, String what) {
        Wallpaper w = id == null ? null : wallpapers.get(id);
        if (w == null) {
            return text(404, "Unknown image");
        }
        switch (what) {
            case "views" -> w.views++;
            case "downloads" -> w.downloads++;
            default -> w.favourites++;
        }
        return text(200, "OK");
    }

    /** Size of the image served under prefix + id + ".jpg", e.g. "1.2 MB"; "-1" when not offered. */
    private Response imageSize(String id, String prefix) throws IOException {
        if (id == null || !hasWallpaper(id, false)) {
            return text(404, "Unknown image");
        }
        Response image = image(prefix + id + ".jpg");
        return text(200, image == null ? "-1" : humanSize(image.body().length));
    }

    static String humanSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        if (bytes < 1024 * 1024) {
            return String.format(Locale.ROOT, "%.1f kB", bytes / 1024.0);
        }
        return String.format(Locale.ROOT, "%.1f MB", bytes / (1024.0 * 1024.0));
    }

    private synchronized Response userFeedback(String text) {
        if (text == null || text.isEmpty()) {
            return text(400, "Missing feedback");
        }
        feedback.add(text);
        return text(200, "OK");
    }

    // ---- images ----

    /** The image for a path, or null when the path is no image of a known id. */
    private Response image(String path) throws IOException {
        String id;
        if ((id = idIn(path, "/images/small/", ".jpg")) != null && hasWallpaper(id, false)) {
            return render(path, id, 360, 640, "jpeg");
        }
        if ((id = idIn(path, "/images/thumb/", ".jpg")) != null && hasWallpaper(id, false)) {
            return render(path, id, 540, 960, "jpeg");
        }
        if ((id = idIn(path, "/images/Full_HD/", ".jpg")) != null && hasWallpaper(id, false)) {
            return render(path, id, 1080, 1920, "jpeg");
        }
        if ((id = idIn(path, "/images/UHD/", ".jpg")) != null && hasWallpaper(id, true)) {
            return render(path, id, 2160, 3840, "jpeg");
        }
        if ((id = idIn(path, "/coverImages/", ".jpg")) != null && categories.containsKey(id)) {
            return render(path, id, 720, 360, "jpeg");
        }
        if ((id = idIn(path, "/more_apps/", ".png")) != null && moreApps.containsKey(id)) {
            return render(path, id, 192, 192, "png");
        }
        return null;
    }

    /** The part between prefix and suffix, or null when the path does not have that shape. */
    private static String idIn(String path, String prefix, String suffix) {
        if (!path.startsWith(prefix) || !path.endsWith(suffix) || path.length() <= prefix.length() + suffix.length()) {
            return null;
        }
        String id = path.substring(prefix.length(), path.length() - suffix.length());
        return id.contains("/") ? null : id;
    }

    private synchronized boolean hasWallpaper(String id, boolean needUhd) {
        Wallpaper w = wallpapers.get(id);
        return w != null && (!needUhd || w.uhd);
    }

    /** A solid-colour image, its colour derived from the id; generated once per path. */
    private Response render(String path, String id, int width, int height, String format) throws IOException {
        byte[] bytes = imageCache.get(path);
        if (bytes == null) {
            BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            int rgb = id.hashCode() * 0x9E3779B1 & 0xFFFFFF; // spread similar ids over distinct colours
            int[] row = new int[width];
            Arrays.fill(row, rgb);
            for (int y = 0; y < height; y++) {
                img.setRGB(0, y, width, 1, row, 0, width);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (!ImageIO.write(img, format, out)) {
                throw new IOException("no ImageIO writer for " + format);
            }
            bytes = out.toByteArray();
            imageCache.putIfAbsent(path, bytes);
            bytes = imageCache.get(path);
        }
        return new Response(200, "png".equals(format) ? "image/png" : "image/jpeg", bytes);
    }

    // ---- small helpers ----

    private static Response json(int status, String body) {
        return new Response(status, JSON, body.getBytes(StandardCharsets.UTF_8));
    }

    private static Response text(int status, String body) {
        return new Response(status, TEXT, body.getBytes(StandardCharsets.UTF_8));
    }

    /** A JSON string literal. */
    static String q(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"' -> b.append("\\\"");
                case '\\' -> b.append("\\\\");
                case '\n' -> b.append("\\n");
                case '\r' -> b.append("\\r");
                case '\t' -> b.append("\\t");
                default -> {
                    if (c < 0x20) {
                        b.append(String.format("\\u%04x", (int) c));
                    } else {
                        b.append(c);
                    }
                }
            }
        }
        return b.append('"').toString();
    }
}
