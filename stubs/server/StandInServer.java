/*
 * Stand-in (not the real service): a small working replacement of the remote web service that the
 * app talks to, for running and testing here. It is the JDK's HTTPS server with only the endpoints
 * the app calls (see README, "Stand-in web service (stubs/server)"): it checks passwords and bearer
 * tokens, serves users, mailboxes, item summaries and contents, branding, terminology, config,
 * tutor/coordinator lists, timesheet placements and dashboards from data.json, answers the
 * shortcode lookup with its own service root, and keeps what the app posts (responses, uploads,
 * blog entries, timesheet entries, logs, devices) in memory and serves it back on the next sync.
 * Its self-signed certificate (SAN localhost) is made by the JDK's keytool and
 * kept beside the trust store that the app's JVM is pointed at (javax.net.ssl.trustStore).
 */
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {

    static final String STORE_PASSWORD = "changeit";
    private static final Gson JSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
            .serializeNulls().disableHtmlEscaping().create();

    private final HttpsServer server;
    private final Path trustStore;
    private final int port;
    private boolean log;

    private final Map<String, Object> data;
    private final Map<String, Map<String, Object>> users = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final List<Item> items = new ArrayList<>();
    private final Map<String, Resource> resources = new HashMap<>();
    private final List<Map<String, Object>> uploads = new ArrayList<>();
    private final Map<String, Map<String, Object>> blogPosts = new LinkedHashMap<>();
    private final Map<String, List<Object>> posted = new HashMap<>();
    private final String seedTime = date(new Date());

    /** One mailbox item: its summary and content, seen by the listed users. */
    private static final class Item {
        List<Object> users;
        String mailbox;
        Map<String, Object> summary;
        Map<String, Object> content;
    }

    private static final class Resource {
        final byte[] bytes;
        final String type;

        Resource(byte[] bytes, String type) {
            this.bytes = bytes;
            this.type = type;
        }
    }

    /** Starts the service on 127.0.0.1:port (0 picks a free port). */
    public static StandInServer start(int port) throws Exception {
        Path dataFile = Paths.get(System.getProperty("server.data", "stubs/server/data.json"));
        Path trust = Paths.get(System.getProperty("server.trustStore", "target/server-trust.jks")).toAbsolutePath();
        return new StandInServer(dataFile, trust, port);
    }

    /**
     * java server.StandInServer [port | --keys]: port 8443, which also answers the lookup at the
     * app's ShortcodeLookupLocation (config.xml).
     */
    public static void main(String[] args) throws Exception {
        if (args.length > 0 && args[0].equals("--keys")) {
            // only the certificate and the trust store (the build makes them before the tests run)
            keyStore(Paths.get(System.getProperty("server.trustStore", "target/server-trust.jks")).toAbsolutePath());
            return;
        }
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        StandInServer s = start(port);
        s.log = true;
        System.out.println("Stand-in web service at " + s.root());
        System.out.println("App JVM settings: -Djavax.net.ssl.trustStore=" + s.trustStore() + " -Djavax.net.ssl.trustStorePassword=" + STORE_PASSWORD);
    }

    private StandInServer(Path dataFile, Path trustStore, int port) throws Exception {
        this.trustStore = trustStore;
        @SuppressWarnings("unchecked")
        Map<String, Object> d = (Map<String, Object>) parse(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8));
        data = d;
        load();

        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        // The JDK's TLS server sets up its named groups once per JVM from the providers; where
        // another one (Robolectric's Conscrypt) comes first that fails, so it is done without it.
        java.security.Provider first = java.security.Security.getProviders()[0];
        if (!first.getName().equals("SUN")) {
            java.security.Security.removeProvider(first.getName());
            SSLContext probe = SSLContext.getInstance("TLS", "SunJSSE");
            probe.init(null, null, null);
            probe.createSSLEngine();
            java.security.Security.insertProviderAt(first, 1);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keyStore(trustStore), STORE_PASSWORD.toCharArray());
        ssl.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
        this.port = server.getAddress().getPort();
    }

    public int port() {
        return port;
    }

    /** The service root the lookup hands out, e.g. https://localhost:8443 */
    public String root() {
        return "https://localhost:" + port;
    }

    /** The trust store (JKS, password "changeit") that holds this server's certificate. */
    public Path trustStore() {
        return trustStore;
    }

    /** What the app posted, by kind: responses, invitations, uploads, blog, blogUploads, timesheet, logs, devices, passwordResets. */
    public synchronized List<Object> posted(String kind) {
        return new ArrayList<>(posted.getOrDefault(kind, Collections.emptyList()));
    }

    public void stop() {
        server.stop(0);
    }

    // ---------------------------------------------------------------------------------------------
    // certificate

    /**
     * Loads the server key from server-keystore.p12 beside the trust store, or has keytool make
     * one (kept, so that a JVM that already trusts it keeps working), and writes the trust store.
     */
    private static synchronized KeyStore keyStore(Path trust) throws Exception {
        Path dir = trust.getParent();
        Files.createDirectories(dir);
        Path ks = dir.resolve("server-keystore.p12");
        try (FileChannel ch = FileChannel.open(dir.resolve("server-keystore.lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
             FileLock lock = ch.lock()) {
            KeyStore keys = null;
            if (Files.exists(ks)) {
                keys = KeyStore.getInstance("PKCS12");
                try (InputStream in = Files.newInputStream(ks)) {
                    keys.load(in, STORE_PASSWORD.toCharArray());
                    ((X509Certificate) keys.getCertificate("server")).checkValidity();
                } catch (Exception e) {
                    keys = null;
                }
            }
            if (keys == null) {
                Path tmp = dir.resolve("server-keystore." + UUID.randomUUID() + ".p12");
                Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                        "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                        "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                        "-keystore", tmp.toString(), "-storetype", "PKCS12",
                        "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD, "-noprompt")
                        .redirectErrorStream(true).start();
                String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0) {
                    throw new IOException("keytool failed: " + out);
                }
                Files.move(tmp, ks, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                keys = KeyStore.getInstance("PKCS12");
                try (InputStream in = Files.newInputStream(ks)) {
                    keys.load(in, STORE_PASSWORD.toCharArray());
                }
            }
            KeyStore trusted = KeyStore.getInstance("JKS");
            trusted.load(null, null);
            trusted.setCertificateEntry("stand-in-server", keys.getCertificate("server"));
            Path tmp = dir.resolve(trust.getFileName() + "." + UUID.randomUUID());
            try (OutputStream out = Files.newOutputStream(tmp)) {
                trusted.store(out, STORE_PASSWORD.toCharArray());
            }
            Files.move(tmp, trust, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            return keys;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // data

    @SuppressWarnings("unchecked")
    private void load() throws IOException {
        for (Object o : list(data.get("users"))) {
            Map<String, Object> u = (Map<String, Object>) o;
            users.put(str(u.get("id")), u);
        }
        for (Object o : list(data.get("items"))) {
            Map<String, Object> m = (Map<String, Object>) o;
            Item item = new Item();
            item.users = list(m.get("users"));
            item.mailbox = str(m.get("mailbox"));
            item.summary = map(m.get("summary"));
            item.content = m.containsKey("content") ? map(m.get("content")) : null;
            fillDates(item.summary, true);
            fillDates(map(item.summary.get("itemData")), false);
            if (item.content != null) {
                for (String k : new String[]{"id", "title", "description", "customText", "dateCreated", "dateUpdated"}) {
                    if (!item.content.containsKey(k) && item.summary.containsKey(k)) {
                        item.content.put(k, item.summary.get(k));
                    }
                }
            }
            items.add(item);
        }
        for (Map.Entry<String, Object> e : map(data.get("resources")).entrySet()) {
            Map<String, Object> r = map(e.getValue());
            if (r.containsKey("colour")) {
                resources.put(e.getKey(), new Resource(png(str(r.get("colour"))), "image/png"));
            } else {
                resources.put(e.getKey(), new Resource(str(r.get("text")).getBytes(StandardCharsets.UTF_8), "text/plain"));
            }
        }
        // earlier responses go through the same path as posted ones
        for (Object o : list(data.get("responses"))) {
            Map<String, Object> r = map(o);
            storeResponse(str(r.get("user")), str(r.get("mailbox")), map(r.get("body")));
        }
    }

    /** Dates left out or empty in the data are the start time, so that the first sync gets them. */
    private void fillDates(Map<String, Object> m, boolean summary) {
        for (String k : new String[]{"dateCreated", "dateUpdated", "dateSubmitted"}) {
            if ((summary && !m.containsKey(k) && !k.equals("dateSubmitted")) || "".equals(m.get(k))) {
                m.put(k, seedTime);
            }
        }
    }

    private static byte[] png(String colour) throws IOException {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.decode(colour).getRGB();
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private Map<String, Object> userJson(Map<String, Object> u) {
        Map<String, Object> m = new LinkedHashMap<>(u);
        m.remove("password");
        m.remove("mailboxes");
        m.remove("avatar");
        m.remove("dashboardIds");
        return m;
    }

    private boolean hasRole(Map<String, Object> u, String... roles) {
        for (String r : roles) {
            if (list(u.get("roles")).contains(r)) {
                return true;
            }
        }
        return false;
    }

    private Item item(String userID, String mailbox, String id) {
        for (Item i : items) {
            if (i.users.contains(userID) && i.mailbox.equals(mailbox) && id.equals(str(i.summary.get("id")))) {
                return i;
            }
        }
        return null;
    }

    private Item template(String userID, String id) {
        for (Item i : items) {
            if (i.users.contains(userID) && id.equals(str(i.summary.get("id"))) && i.content != null
                    && "AssessmentTest".equals(i.content.get("mailboxItemType"))) {
                return i;
            }
        }
        return null;
    }

    /**
     * Keeps a submitted response as an item of the given mailbox: its summary names the template
     * it answers, and each file answer is joined to its upload as "resourceId,filename".
     */
    private boolean storeResponse(String userID, String mailbox, Map<String, Object> body) {
        String id = str(body.get("id"));
        Item template = template(userID, str(body.get("allocatedAssessmentId")));
        if (id.isEmpty() || template == null) {
            return false;
        }
        Map<String, Object> content = map(parse(write(body)));
        for (Object r : list(map(content.get("result")).get("itemResults"))) {
            for (Object v : list(map(r).get("responseValues"))) {
                Map<String, Object> value = map(v);
                List<Object> values = list(value.get("values"));
                if (toLong(value.get("type")) != 2 || values.isEmpty() || str(values.get(0)).contains(",")) {
                    continue;
                }
                String fileName = str(values.get(0));
                Map<String, Object> upload = null;
                for (Map<String, Object> u : uploads) {
                    if (id.equals(u.get("itemId")) && fileName.equals(u.get("fileName"))
                            && (upload == null || str(u.get("contentId")).endsWith("_" + value.get("identifier")))) {
                        upload = u;
                    }
                }
                if (upload != null) {
                    value.put("values", new ArrayList<Object>(List.of(upload.get("resourceId") + "," + fileName)));
                }
            }
        }
        content.putIfAbsent("hiddenAssessmentItemIdentifiers", new ArrayList<>());
        content.put("observedStudentId", str(body.get("studentId")));
        String now = date(new Date());
        Map<String, Object> itemData = new LinkedHashMap<>();
        itemData.put("allocatedAssessmentId", template.summary.get("id"));
        itemData.put("allocatedAssessmentName", template.summary.get("title"));
        itemData.put("allocatedAssessmentDescription", template.summary.get("description"));
        itemData.put("assessorName", str(body.get("assessorName")));
        String submitted = str(body.get("dateSubmitted"));
        itemData.put("dateSubmitted", submitted.isEmpty() ? now : submitted);
        Map<String, Object> summary = new LinkedHashMap<>();
        summary.put("id", id);
        summary.put("title", template.summary.get("title"));
        summary.put("description", template.summary.get("description"));
        summary.put("status", 0);
        summary.put("dateCreated", now);
        summary.put("dateUpdated", now);
        summary.put("customText", "");
        summary.put("itemData", itemData);

        Item item = item(userID, mailbox, id);
        if (item == null) {
            item = new Item();
            item.users = new ArrayList<>(List.of(userID));
            item.mailbox = mailbox;
            items.add(item);
        }
        item.summary = summary;
        item.content = content;
        return true;
    }

    // ---------------------------------------------------------------------------------------------
    // requests

    private static final class Reply extends Exception {
        final int code;
        final byte[] body;
        final String type;
        String location;

        Reply(int code, Object json) {
            this(code, json == null ? null : write(json).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
        }

        Reply(int code, byte[] body, String type) {
            super(null, null, false, false);
            this.code = code;
            this.body = body;
            this.type = type;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            synchronized (this) {
                reply = route(ex, ex.getRequestMethod(), ex.getRequestURI().getRawPath(), ex.getRequestURI().getRawQuery(), body);
            }
        } catch (Reply r) {
            reply = r;
        } catch (RuntimeException e) {
            reply = new Reply(400, map("Message", "Bad request: " + e));
        }
        if (log) {
            System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + reply.code);
        }
        if (reply.type != null) {
            ex.getResponseHeaders().set("Content-Type", reply.type);
        }
        if (reply.location != null) {
            ex.getResponseHeaders().set("Location", reply.location);
        }
        if (reply.body == null || reply.body.length == 0) {
            ex.sendResponseHeaders(reply.code, -1);
        } else {
            ex.sendResponseHeaders(reply.code, reply.body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(reply.body);
            }
        }
        ex.close();
    }

    private Reply route(HttpExchange ex, String method, String path, String query, byte[] raw) throws Reply {
        String text = new String(raw, StandardCharsets.UTF_8);
        Matcher m;

        // calls made before login, without a token
        if (method.equals("GET") && path.equals("/lookup/service1.asmx/LookUp")) {
            return lookup(param(query, "srt"));
        }
        if (method.equals("POST") && path.equals("/api/Authentication/Authenticate")) {
            return authenticate(map(parse(text)));
        }
        if (path.equals("/mobileLogin")) {
            return mobileLogin(method, query, text);
        }
        if (method.equals("GET") && path.equals("/api/Users/ForgottenPassword/")) {
            return forgottenPassword(param(query, "email"));
        }
        if (method.equals("GET") && path.equals("/api/LoginProviders")) {
            if (!data.containsKey("loginProviders")) {
                throw new Reply(404, null);
            }
            return new Reply(200, data.get("loginProviders"));
        }

        String userID = authorized(ex);
        Map<String, Object> user = users.get(userID);

        if (method.equals("GET") && path.equals("/")) {
            return new Reply(200, null);
        }
        if (method.equals("DELETE") && path.equals("/api/Authentication/Token")) {
            tokens.remove(token(ex));
            return new Reply(200, null);
        }
        if (method.equals("GET") && path.equals("/api/Users/Current")) {
            Map<String, Object> u = userJson(user);
            u.put("dashboardIds", list(user.get("dashboardIds")));
            return new Reply(200, u);
        }
        if (method.equals("POST") && (m = match("/api/Users/([^/]+)/Devices/([^/]+)", path)) != null) {
            Map<String, Object> device = map(parse(text));
            device.put("userID", m.group(1));
            device.put("deviceId", m.group(2));
            keep("devices", device);
            return new Reply(200, null);
        }
        if (method.equals("GET") && path.equals("/api/Brandings/GetBranding")) {
            return new Reply(200, data.get("branding"));
        }
        if (method.equals("GET") && (m = match("/api/Brandings/GetLogo/([^/]+)", path)) != null) {
            return resource(m.group(1));
        }
        if (method.equals("GET") && path.equals("/api/Brandings/GetAvatar/")) {
            Map<String, Object> u = users.get(param(query, "id"));
            if (u == null || !u.containsKey("avatar")) {
                throw new Reply(404, null);
            }
            return resource(str(u.get("avatar")));
        }
        if (method.equals("GET") && path.equals("/api/Terminology")) {
            return new Reply(200, data.get("terminology"));
        }
        if (method.equals("GET") && path.equals("/api/Config/GetSettings")) {
            return new Reply(200, data.get("config"));
        }
        if (method.equals("GET") && path.equals("/api/TutorCoordinators")) {
            Map<String, Object> tutors = new LinkedHashMap<>();
            Map<String, Object> coordinators = new LinkedHashMap<>();
            for (Map<String, Object> u : users.values()) {
                if (u == user) {
                    continue;
                }
                if (hasRole(u, "Tutor", "Super-tutor")) {
                    tutors.put(str(u.get("id")), u.get("username"));
                }
                if (hasRole(u, "Coordinator")) {
                    coordinators.put(str(u.get("id")), u.get("username"));
                }
            }
            return new Reply(200, map("tutorList", tutors, "coordinatorList", coordinators));
        }
        if (method.equals("GET") && path.equals("/api/Mailboxes")) {
            List<Object> boxes = new ArrayList<>();
            for (Object type : list(user.get("mailboxes"))) {
                Map<String, Object> t = map(map(data.get("mailboxTypes")).get(str(type)));
                boxes.add(map("type", type, "name", str(t.get("name")), "description", str(t.get("description"))));
            }
            return new Reply(200, boxes);
        }
        if ((m = match("/api/Mailboxes/([^/]+)/Items/?", path)) != null) {
            return method.equals("GET") ? summaries(userID, m.group(1), param(query, "since")) : postItem(ex, userID, m.group(1), query, text);
        }
        if (method.equals("GET") && (m = match("/api/Mailboxes/([^/]+)/Items/([^/]+)", path)) != null) {
            Item item = item(userID, m.group(1), m.group(2));
            if (item == null || item.content == null) {
                throw new Reply(404, map("Message", "No such item"));
            }
            return new Reply(200, item.content);
        }
        if (method.equals("GET") && (m = match("/api/Mailboxes/([^/]+)/Items/([^/]+)/StreamedResources/([^/]+)", path)) != null) {
            return resource(m.group(3));
        }
        if (method.equals("POST") && (m = match("/api/Mailboxes/([^/]+)/Items/([^/]+)/StreamedResources/([^/]+)/?", path)) != null) {
            String fileName = param(query, "fileName");
            int comma = fileName.indexOf(',');
            String resourceId = store(ex, raw);
            Map<String, Object> upload = map("mailbox", m.group(1), "itemId", m.group(2), "contentId", fileName.substring(0, Math.max(comma, 0)),
                    "fileName", fileName.substring(comma + 1), "resourceId", resourceId, "userID", userID);
            uploads.add(upload);
            keep("uploads", upload);
            return new Reply(200, null);
        }
        if (method.equals("GET") && (m = match("/api/usergroups/([^/]+)", path)) != null) {
            return listFrom("groups", m.group(1));
        }
        if (method.equals("GET") && (m = match("/api/schemadetails/([^/]+)", path)) != null) {
            return listFrom("gradeSchemas", m.group(1));
        }
        if (method.equals("POST") && path.equals("/api/blog/add")) {
            return blogAdd(userID, list(parse(text)));
        }
        if (method.equals("POST") && (m = match("/api/blog/([^/]+)/uploadFile", path)) != null) {
            Map<String, Object> post = blogPosts.get(m.group(1));
            if (post == null || !userID.equals(post.get("UserID"))) {
                throw new Reply(404, null);
            }
            Map<String, Object> upload = map("BlogPostId", m.group(1), "fileName", param(query, "fileName"), "resourceId", store(ex, raw));
            post.put("attachment", upload);
            keep("blogUploads", upload);
            return new Reply(200, List.of("0000 - Success"));
        }
        if (method.equals("GET") && path.equals("/api/GetActivityTypes")) {
            return new Reply(200, timesheet(userID));
        }
        if (method.equals("POST") && (m = match("/api/SubmitTimeSheet/([^/]+)/([^/]+)/([^/]+)/([^/]+)/([^/]+)", path)) != null) {
            return timesheetEntry(userID, m, map(parse(text)));
        }
        if (method.equals("GET") && (m = match("/api/studentDashboard/getJson/([^/]+)/([^/]+)", path)) != null) {
            return dashboard(userID, m.group(1), m.group(2));
        }
        throw new Reply(404, map("Message", "No HTTP resource was found that matches the request URI"));
    }

    private Reply lookup(String shortcode) {
        boolean known = false;
        for (Object c : list(data.get("shortcodes"))) {
            known |= str(c).equalsIgnoreCase(shortcode);
        }
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + (known
                ? "<string xmlns=\"http://tempuri.org/\">" + root() + "</string>"
                : "<string xmlns=\"http://tempuri.org/\" />");
        return new Reply(200, xml.getBytes(StandardCharsets.UTF_8), "text/xml; charset=utf-8");
    }

    private Reply authenticate(Map<String, Object> body) throws Reply {
        if (!"password".equals(body.get("grant_type"))) {
            throw new Reply(400, map("error", "unsupported_grant_type"));
        }
        String userID = userWith(str(body.get("username")), str(body.get("password")));
        if (userID == null) {
            throw new Reply(401, map("error", "invalid_grant", "error_description", "The user name or password is incorrect."));
        }
        return new Reply(200, map("token", map("access_token", newToken(userID), "token_type", "bearer"), "user", userJson(users.get(userID))));
    }

    /** The id of the user with this user name (in any case) and password, or null. */
    private String userWith(String username, String password) {
        for (Map<String, Object> u : users.values()) {
            if (str(u.get("username")).equalsIgnoreCase(username) && str(u.get("password")).equals(password)) {
                return str(u.get("id"));
            }
        }
        return null;
    }

    private String newToken(String userID) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, userID);
        return token;
    }

    /**
     * A login provider's sign-in page, which the app opens in the browser (a plain stand-in for a
     * sign-in service): GET gives the form; POST checks the password as Authenticate does and sends
     * the browser back to the app at redirectUrl + "token?token=<a new token>", or gives the form
     * again with the refusal.
     */
    private Reply mobileLogin(String method, String query, String form) {
        if (!method.equals("POST")) {
            return signInPage(param(query, "redirectUrl"), "");
        }
        String redirectUrl = param(form, "redirectUrl");
        String userID = userWith(param(form, "username"), param(form, "password"));
        if (userID == null) {
            return signInPage(redirectUrl, "The user name or password is incorrect.");
        }
        Reply redirect = new Reply(302, null, null);
        redirect.location = redirectUrl + "token?token=" + newToken(userID);
        return redirect;
    }

    private static Reply signInPage(String redirectUrl, String refusal) {
        String html = "<!DOCTYPE html><html><head><title>Sign in</title></head><body><h1>Sign in</h1>"
                + (refusal.isEmpty() ? "" : "<p>" + refusal + "</p>")
                + "<form method=\"post\" action=\"/mobileLogin\">"
                + "<input type=\"hidden\" name=\"redirectUrl\" value=\"" + redirectUrl.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;") + "\">"
                + "<p><label>User name <input name=\"username\"></label></p>"
                + "<p><label>Password <input type=\"password\" name=\"password\"></label></p>"
                + "<p><button type=\"submit\">Sign in</button></p></form></body></html>";
        return new Reply(200, html.getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
    }

    private Reply forgottenPassword(String email) {
        for (Map<String, Object> u : users.values()) {
            if (!email.isEmpty() && str(u.get("email")).equalsIgnoreCase(email)) {
                keep("passwordResets", map("userID", u.get("id"), "email", email));
                return new Reply(200, "0000 - Success");
            }
        }
        return new Reply(200, "1003 - Unable to retrieve user with this email address");
    }

    private static String token(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        return h != null && h.startsWith("Bearer ") ? h.substring(7).trim() : "";
    }

    private String authorized(HttpExchange ex) throws Reply {
        String userID = tokens.get(token(ex));
        if (userID == null || !users.containsKey(userID)) {
            throw new Reply(401, map("Message", "Authorization has been denied for this request."));
        }
        return userID;
    }

    private Reply summaries(String userID, String mailbox, String since) throws Reply {
        Date from = null;
        if (!since.isEmpty()) {
            try {
                from = parseDate(since);
            } catch (ParseException e) {
                throw new Reply(400, map("Message", "Bad since: " + since));
            }
        }
        List<Object> result = new ArrayList<>();
        for (Item i : items) {
            if (!i.users.contains(userID) || !i.mailbox.equals(mailbox)) {
                continue;
            }
            try {
                if (from != null && parseDate(str(i.summary.get("dateUpdated"))).before(from)) {
                    continue;
                }
            } catch (ParseException e) {
                // an undated item is always sent
            }
            Map<String, Object> s = new LinkedHashMap<>(i.summary);
            if (s.containsKey("assessed")) {
                List<Object> assessed = new ArrayList<>();
                for (Object id : list(s.get("assessed"))) {
                    if (users.containsKey(str(id))) {
                        assessed.add(userJson(users.get(str(id))));
                    }
                }
                s.put("assessed", assessed);
            }
            result.add(s);
        }
        return new Reply(200, result);
    }

    private Reply postItem(HttpExchange ex, String userID, String mailbox, String query, String text) throws Reply {
        if (mailbox.equals("MyProgressError")) {
            keep("logs", map("userID", userID, "query", query == null ? "" : URLDecoder.decode(query, StandardCharsets.UTF_8), "body", parse(text)));
            return new Reply(200, null);
        }
        Map<String, Object> body = map(parse(text));
        if (mailbox.equals("MyProgressMsfAssessment")) {
            Item template = template(userID, str(body.get("AllocatedAssessmentId")));
            if (template == null || list(body.get("Emails")).size() < toLong(map(template.summary.get("itemData")).get("msfEmailAddresses"))) {
                throw new Reply(400, map("Message", "Unknown assessment or too few email addresses"));
            }
            body.put("userID", userID);
            keep("invitations", body);
            return new Reply(200, null);
        }
        if (!storeResponse(userID, mailbox, body)) {
            throw new Reply(404, map("Message", "Unknown allocatedAssessmentId"));
        }
        keep("responses", map("userID", userID, "mailbox", mailbox, "locationCode", str(ex.getRequestHeaders().getFirst("locationCode")), "body", body));
        Reply reply = new Reply(200, null);
        String hash = ex.getRequestHeaders().getFirst("app-hash-value");
        if (hash != null) {
            try {
                StringBuilder hex = new StringBuilder();
                for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                    hex.append(String.format("%02x", b));
                }
                ex.getResponseHeaders().set("hash-value", hex.toString());
            } catch (java.security.NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
        return reply;
    }

    /** Keeps the file part ("fileData") of a multipart upload, or the whole body, as a new resource. */
    private String store(HttpExchange ex, byte[] raw) {
        String type = str(ex.getRequestHeaders().getFirst("Content-Type"));
        byte[] bytes = raw;
        int b = type.indexOf("boundary=");
        if (b >= 0) {
            byte[] delim = ("--" + type.substring(b + 9).trim()).getBytes(StandardCharsets.ISO_8859_1);
            for (int pos = indexOf(raw, delim, 0), next; pos >= 0; pos = next) {
                next = indexOf(raw, delim, pos + delim.length);
                int head = indexOf(raw, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), pos);
                if (next < 0 || head < 0 || head > next) {
                    break;
                }
                if (new String(raw, pos, head - pos, StandardCharsets.ISO_8859_1).contains("name=\"fileData\"")) {
                    bytes = Arrays.copyOfRange(raw, head + 4, next - 2);
                    break;
                }
            }
        }
        String id = UUID.randomUUID().toString();
        resources.put(id, new Resource(bytes, "application/octet-stream"));
        return id;
    }

    private static int indexOf(byte[] in, byte[] what, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= in.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (in[i + j] != what[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private Reply resource(String id) throws Reply {
        Resource r = resources.get(id);
        if (r == null) {
            throw new Reply(404, null);
        }
        return new Reply(200, r.bytes, r.type);
    }

    private Reply listFrom(String key, String id) throws Reply {
        Object l = map(data.get(key)).get(id);
        if (l == null) {
            throw new Reply(404, null);
        }
        return new Reply(200, l);
    }

    private Reply blogAdd(String userID, List<Object> entries) throws Reply {
        List<Object> reply = new ArrayList<>(List.of("0000 - Success"));
        for (Object o : entries) {
            Map<String, Object> entry = map(o);
            if (!userID.equals(str(entry.get("UserID")))) {
                throw new Reply(403, List.of("1001 - Entry belongs to another user"));
            }
            String id = String.valueOf(blogPosts.size() + 1);
            entry.put("BlogPostId", id);
            blogPosts.put(id, entry);
            keep("blog", entry);
            if (!str(entry.get("FileName")).isEmpty()) {
                reply.add(write(map("BlogPostId", id)));
            }
        }
        return new Reply(200, reply);
    }

    private Map<String, Object> timesheet(String userID) {
        Map<String, Object> t = map(parse(write(data.get("timesheet"))));
        List<Object> placements = new ArrayList<>();
        for (Object o : list(t.get("placements"))) {
            Map<String, Object> p = map(o);
            if (list(p.remove("users")).contains(userID)) {
                placements.add(p);
            }
        }
        t.put("placements", placements);
        return t;
    }

    private Reply timesheetEntry(String userID, Matcher m, Map<String, Object> mentor) throws Reply {
        Map<String, Object> t = timesheet(userID);
        Map<String, Object> placement = null;
        for (Object p : list(t.get("placements"))) {
            if (m.group(1).equals(str(map(p).get("id")))) {
                placement = map(p);
            }
        }
        boolean activity = false;
        for (Object a : list(t.get("activityTypes"))) {
            activity |= m.group(3).equals(str(map(a).get("optionId")));
        }
        try {
            SimpleDateFormat f = new SimpleDateFormat("dd-MM-yyyy");
            f.setLenient(false);
            f.parse(m.group(5));
            if (!m.group(4).equals("na")) {
                Integer.parseInt(m.group(4));
            }
        } catch (ParseException | NumberFormatException e) {
            activity = false;
        }
        if (placement == null || !list(placement.get("locations")).contains(m.group(2)) || !activity) {
            throw new Reply(400, map("Message", "Unknown placement, location or activity, or bad minutes or date"));
        }
        keep("timesheet", map("userID", userID, "placementId", m.group(1), "locationId", m.group(2), "activityOptionId", m.group(3),
                "minutes", m.group(4), "date", m.group(5), "mentor", mentor));
        return new Reply(200, null);
    }

    /** A dashboard whose studentResponses count the user's responses to each target's remoteIds. */
    private Reply dashboard(String userID, String dashboardID, String studentID) throws Reply {
        Object d = map(data.get("dashboards")).get(dashboardID);
        if (d == null || !userID.equals(studentID) || !list(users.get(userID).get("dashboardIds")).contains(dashboardID)) {
            throw new Reply(404, null);
        }
        Map<String, Object> dash = map(parse(write(d)));
        for (Object w : list(dash.get("reportWidgets"))) {
            List<Object> done = new ArrayList<>();
            for (Object c : list(map(w).get("completionTargets"))) {
                List<Object> remoteIds = list(map(c).get("remoteIds"));
                int completed = 0;
                for (Item i : items) {
                    if (i.users.contains(userID) && remoteIds.contains(map(i.summary.get("itemData")).get("allocatedAssessmentId"))
                            && !"AssessmentTest".equals(i.content == null ? null : i.content.get("mailboxItemType"))) {
                        completed++;
                    }
                }
                done.add(map("completionTargetId", map(c).get("completionTargetId"), "completed", completed));
            }
            map(w).put("studentResponses", done);
        }
        return new Reply(200, dash);
    }

    // ---------------------------------------------------------------------------------------------
    // helpers

    private void keep(String kind, Object what) {
        posted.computeIfAbsent(kind, k -> new ArrayList<>()).add(what);
    }

    /** JSON as Gson reads it: objects into maps, arrays into lists, whole numbers into Long. */
    private static Object parse(String text) {
        return JSON.fromJson(text, Object.class);
    }

    private static String write(Object json) {
        return JSON.toJson(json);
    }

    private static Matcher match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    private static String param(String query, String name) {
        if (query != null) {
            for (String kv : query.split("&")) {
                if (kv.startsWith(name + "=")) {
                    return URLDecoder.decode(kv.substring(name.length() + 1).replace("+", "%2B"), StandardCharsets.UTF_8);
                }
            }
        }
        return "";
    }

    static String date(Date d) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(d);
    }

    /** Reads the API's dates, with or without the trailing Z, as UTC. */
    static Date parseDate(String s) throws ParseException {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.parse(s.endsWith("Z") ? s.substring(0, s.length() - 1) : s);
    }

    private static String str(Object o) {
        return o == null ? "" : String.valueOf(o);
    }

    private static long toLong(Object o) {
        return o instanceof Number ? ((Number) o).longValue() : 0;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object o) {
        return o instanceof List ? (List<Object>) o : new ArrayList<>();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>();
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return m;
    }
}
