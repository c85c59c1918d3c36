/*
 * Stand-in for the CDirecto backend server, which can't be had: a small HTTP server (the JDK's
 * com.sun.net.httpserver) on 127.0.0.1, written from what the app sends and reads. It answers the
 * login address (tag = login, recoverPassword, savepurchase), the register address (tag = register),
 * the reports address (action = ...) and serves uploaded files back under /files/. While it runs it
 * keeps users, groups, members, invitations, reports, transfers, saved places and plan figures in
 * memory and the uploaded files in a temporary directory; every reply is worked out from that data.
 * No e-mail can be sent: the mails the server would send are kept in a list (getSentMail).
 * Billing can't be had either: savepurchase always refuses, so no plan is ever bought.
 */
package ar.com.lorvedex.cdirecto.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class BackendServer {

    public static final String DEMO_EMAIL = "demo@demo-mail.example";
    public static final String DEMO_PASSWORD = "DEMO_PASSWORD";

    static class Plan {
        String name; int maxQuota, maxReports, maxGroups, maxGroupSubs, maxGroupMembers;
        boolean hdAllowed;
    }

    static class User {
        long uid; String name, email, password, numero, device, loggedSince; Plan plan;
        boolean allowNotifications, allowMobileUploads = true, allowMobileHdUploads;
    }

    static class Group {
        long id, owner; String name;
        Map<Long, Boolean> members = new LinkedHashMap<Long, Boolean>();   // uid -> may publish
        Map<String, Long> invitations = new LinkedHashMap<String, Long>(); // code -> invited uid
    }

    static class Report {
        long id, idParent = -1, idGroup = -1, owner, creator;
        int idType, rotation; double value; boolean isPublic, hd;
        String type, color, description, date, time, address, myLocation, gpsLocation, mapLocation;
        String picture, thumbnail, hdPicture, audio;
        Set<Long> groups = new LinkedHashSet<Long>();
    }

    static class Transfer { long idReport, uid, idGroup; String groupName, datetime; }

    static class Place { long id, uid; String name, address, location; }

    static class Reply extends LinkedHashMap<String, Object> {
        Reply put2(String k, Object v) { put(k, v); return this; }
    }

    /** A refused call: thrown by the checks, answered as success 0 with its code and message. */
    static class Refused extends Exception {
        final int code;
        Refused(int code, String message) { super(message); this.code = code; }
    }

    static class Part { String filename; byte[] data; }

    private HttpServer server;
    private ExecutorService executor;
    private File root;
    private final SecureRandom random = new SecureRandom();
    private final Plan freePlan = new Plan();
    private final Map<Long, User> users = new TreeMap<Long, User>();
    private final Map<Long, Group> groups = new TreeMap<Long, Group>();
    private final Map<Long, Report> reports = new TreeMap<Long, Report>();
    private final List<Transfer> transfers = new ArrayList<Transfer>();
    private final Map<Long, Place> places = new TreeMap<Long, Place>();
    private final List<String> sentMail = new ArrayList<String>();
    private long nextId = 1;

    public BackendServer() {
        freePlan.name = "Gratuito";
        freePlan.maxQuota = 50;
        freePlan.maxReports = 50;
        freePlan.maxGroups = 2;
        freePlan.maxGroupSubs = 3;
        freePlan.maxGroupMembers = 3;
        freePlan.hdAllowed = false;
        addUser("Usuario Demo", DEMO_EMAIL, DEMO_PASSWORD, "", "", false);
    }

    public synchronized void start(int port) throws IOException {
        root = Files.createTempDirectory("cdirecto-files").toFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/login", ex -> api(ex, "login"));
        server.createContext("/api/register", ex -> api(ex, "register"));
        server.createContext("/api/reports", ex -> api(ex, "reports"));
        server.createContext("/files/", this::serveFile);
        executor = Executors.newFixedThreadPool(4, r -> { Thread t = new Thread(r, "backend"); t.setDaemon(true); return t; });
        server.setExecutor(executor);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
        server = null;
        deleteTree(root);
    }

    public int getPort() { return server.getAddress().getPort(); }

    public String baseUrl() { return "http://127.0.0.1:" + getPort() + "/"; }

    /** The mails the real server would have sent ("to|subject|body"), newest last. */
    public synchronized List<String> getSentMail() { return new ArrayList<String>(sentMail); }

    public static void main(String[] args) throws IOException {
        final BackendServer backend = new BackendServer();
        backend.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        Runtime.getRuntime().addShutdownHook(new Thread(backend::stop));
        System.out.println("CDirecto backend stand-in on " + backend.baseUrl()
                + " (demo: " + DEMO_EMAIL + " / " + DEMO_PASSWORD + ")");
    }

    // ---------------------------------------------------------------- HTTP

    private void api(HttpExchange ex, String address) throws IOException {
        Reply reply;
        try {
            Map<String, String> p = new HashMap<String, String>();
            Map<String, Part> files = new HashMap<String, Part>();
            parseQuery(ex.getRequestURI().getRawQuery(), p);
            byte[] body = readAll(ex.getRequestBody());
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            if (ct != null && ct.toLowerCase().startsWith("multipart/form-data"))
                parseMultipart(body, ct, p, files);
            else
                parseQuery(new String(body, StandardCharsets.UTF_8), p);
            synchronized (this) {
                if (address.equals("login")) reply = login(p);
                else if (address.equals("register")) reply = register(p);
                else reply = reports(p, files);
            }
        } catch (Refused r) {
            reply = fail(r.code, r.getMessage());
        } catch (Exception e) {
            reply = fail(99, "Error del servidor: " + e);
        }
        byte[] out = json(reply).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    private void serveFile(HttpExchange ex) throws IOException {
        String rel = URLDecoder.decode(ex.getRequestURI().getRawPath().substring("/files/".length()), "UTF-8");
        File f = new File(root, rel).getCanonicalFile();
        boolean inside = f.getPath().startsWith(root.getCanonicalPath() + File.separator);
        byte[] data = inside && f.isFile() ? Files.readAllBytes(f.toPath()) : null;
        if (data == null) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        String name = f.getName().toLowerCase();
        ex.getResponseHeaders().set("Content-Type", name.endsWith(".jpg") || name.endsWith(".jpeg") ? "image/jpeg"
                : name.endsWith(".png") ? "image/png" : name.endsWith(".3gp") ? "audio/3gpp"
                : name.endsWith(".mp4") || name.endsWith(".m4a") ? "audio/mp4" : "application/octet-stream");
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(200, head ? -1 : data.length);
        if (!head) ex.getResponseBody().write(data);
        ex.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
        return b.toByteArray();
    }

    private static void parseQuery(String q, Map<String, String> p) throws IOException {
        if (q == null || q.isEmpty()) return;
        for (String pair : q.split("&")) {
            int i = pair.indexOf('=');
            if (i < 0) p.put(URLDecoder.decode(pair, "UTF-8"), "");
            else p.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
        }
    }

    private static final Pattern NAME = Pattern.compile("(?:^|;)\\s*name=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);

    /** multipart/form-data: the parts between the boundary lines, each with its own headers. */
    private static void parseMultipart(byte[] body, String contentType, Map<String, String> p, Map<String, Part> files) {
        String boundary = null;
        for (String s : contentType.split(";")) {
            s = s.trim();
            if (s.toLowerCase().startsWith("boundary=")) boundary = s.substring(9).replace("\"", "");
        }
        if (boundary == null) return;
        byte[] delim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] first = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, first, 0);
        if (pos < 0) return;
        pos += first.length;
        while (pos + 2 <= body.length && !(body[pos] == '-' && body[pos + 1] == '-')) {
            int headersStart = pos + 2;                          // skip the CRLF after the boundary
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            if (headersEnd < 0) return;
            int next = indexOf(body, delim, headersEnd + 4);
            if (next < 0) return;
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            String name = null, filename = null;
            for (String line : headers.split("\r\n")) {
                if (!line.toLowerCase().startsWith("content-disposition:")) continue;
                Matcher m = NAME.matcher(line.substring(line.indexOf(':') + 1));
                if (m.find()) name = m.group(1);
                m = FILENAME.matcher(line);
                if (m.find()) filename = m.group(1);
            }
            byte[] data = new byte[next - (headersEnd + 4)];
            System.arraycopy(body, headersEnd + 4, data, 0, data.length);
            if (name != null) {
                if (filename != null) {
                    Part part = new Part();
                    part.filename = filename;
                    part.data = data;
                    files.put(name, part);
                } else {
                    p.put(name, new String(data, StandardCharsets.UTF_8));
                }
            }
            pos = next + delim.length;
        }
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = from; i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- JSON

    static String json(Object o) {
        StringBuilder sb = new StringBuilder();
        write(sb, o);
        return sb.toString();
    }

    private static void write(StringBuilder sb, Object o) {
        if (o == null) {
            sb.append("null");
        } else if (o instanceof Map) {
            sb.append('{');
            boolean firstEntry = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                if (!firstEntry) sb.append(',');
                firstEntry = false;
                write(sb, String.valueOf(e.getKey()));
                sb.append(':');
                write(sb, e.getValue());
            }
            sb.append('}');
        } else if (o instanceof Collection) {
            sb.append('[');
            boolean firstItem = true;
            for (Object item : (Collection<?>) o) {
                if (!firstItem) sb.append(',');
                firstItem = false;
                write(sb, item);
            }
            sb.append(']');
        } else if (o instanceof Number) {
            sb.append(o);
        } else {
            sb.append('"');
            for (char c : o.toString().toCharArray()) {
                if (c == '"' || c == '\\') sb.append('\\').append(c);
                else if (c == '\n') sb.append("\\n");
                else if (c == '\r') sb.append("\\r");
                else if (c == '\t') sb.append("\\t");
                else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                else sb.append(c);
            }
            sb.append('"');
        }
    }

    private static Reply ok(String message) {
        return new Reply().put2("success", 1).put2("error", 0).put2("message", message);
    }

    private static Reply fail(int code, String message) {
        return new Reply().put2("success", 0).put2("error", code).put2("message", message);
    }

    private static String tf(boolean b) { return b ? "t" : "f"; }

    // ---------------------------------------------------------------- parameters

    private static String str(Map<String, String> p, String k) throws Refused {
        String v = p.get(k);
        if (v == null) throw new Refused(2, "Falta el dato " + k);
        return v;
    }

    private static long lng(Map<String, String> p, String k, long def) throws Refused {
        String v = p.get(k);
        if (v == null || v.trim().isEmpty()) return def;
        try {
            return (long) Double.parseDouble(v.trim());
        } catch (NumberFormatException e) {
            throw new Refused(2, "Dato no válido: " + k);
        }
    }

    private static double dbl(Map<String, String> p, String k) {
        try {
            return Double.parseDouble(p.get(k).trim().replace(',', '.'));
        } catch (Exception e) {
            return 0;
        }
    }

    private static boolean flag(Map<String, String> p, String k) {
        String v = p.get(k);
        return v != null && (v.equalsIgnoreCase("TRUE") || v.equals("t") || v.equals("1"));
    }

    private static boolean validEmail(String e) {
        return e != null && e.matches("[A-Za-z0-9+._%-]{1,256}@[A-Za-z0-9][A-Za-z0-9-]{0,64}(\\.[A-Za-z0-9][A-Za-z0-9-]{0,25})+");
    }

    private static String now(String format) { return new SimpleDateFormat(format).format(new Date()); }

    // ---------------------------------------------------------------- users

    private User addUser(String name, String email, String password, String numero, String device, boolean notifications) {
        User u = new User();
        u.uid = nextId++;
        u.name = name;
        u.email = email;
        u.password = password;
        u.numero = numero;
        u.device = device;
        u.allowNotifications = notifications;
        u.plan = freePlan;
        u.loggedSince = now("yyyy-MM-dd HH:mm:ss");
        users.put(u.uid, u);
        return u;
    }

    /** No mail can leave here: it is kept (getSentMail) and printed. */
    private void mail(String to, String subject, String body) {
        sentMail.add(to + "|" + subject + "|" + body);
        System.out.println("[correo] para " + to + ": " + subject + ": " + body);
    }

    private User userByEmail(String email) {
        for (User u : users.values()) if (u.email.equalsIgnoreCase(email.trim())) return u;
        return null;
    }

    private User auth(Map<String, String> p) throws Refused {
        User u = users.get(lng(p, "uid", -1));
        if (u == null || p.get("email") == null || !u.email.equalsIgnoreCase(p.get("email").trim()))
            throw new Refused(1, "Usuario no válido");
        return u;
    }

    private static Reply withUser(Reply r, User u) {
        Map<String, Object> o = new LinkedHashMap<String, Object>();
        o.put("name", u.name);
        o.put("email", u.email);
        o.put("unique_id", String.valueOf(u.uid));
        o.put("logged_since", u.loggedSince);
        o.put("allownotifications", tf(u.allowNotifications));
        o.put("allowmobileuploads", tf(u.allowMobileUploads));
        o.put("allowmobilehduploads", tf(u.allowMobileHdUploads));
        List<Object> list = new ArrayList<Object>();
        list.add(o);
        return r.put2("user", list);
    }

    private Reply login(Map<String, String> p) throws Refused {
        String tag = str(p, "tag");
        if (tag.equals("login")) {
            User u = userByEmail(str(p, "email"));
            if (u == null || !u.password.equals(str(p, "password")))
                throw new Refused(1, "Correo o contraseña incorrectos");
            return withUser(ok("¡Bienvenido %s!"), u);
        }
        if (tag.equals("recoverPassword")) {
            User u = userByEmail(str(p, "email"));
            if (u == null) throw new Refused(1, "El correo " + p.get("email") + " no está registrado en CDirecto");
            if (u.email.equals(DEMO_EMAIL)) throw new Refused(5, "La cuenta de demostración no puede cambiar su contraseña");
            StringBuilder pw = new StringBuilder();
            for (int i = 0; i < 10; i++) pw.append("abcdefghjkmnpqrstuvwxyz23456789".charAt(random.nextInt(31)));
            u.password = pw.toString();
            mail(u.email, "Tu nueva contraseña de CDirecto", "Tu nueva contraseña es " + u.password);
            return ok("Te enviamos un correo a %s con tu nueva contraseña");
        }
        if (tag.equals("savepurchase")) {
            auth(p);
            throw new Refused(20, "No se pudo verificar la compra: la facturación no está disponible. Tu plan no cambió.");
        }
        throw new Refused(99, "Pedido desconocido: " + tag);
    }

    private Reply register(Map<String, String> p) throws Refused {
        if (!"register".equals(p.get("tag"))) throw new Refused(99, "Pedido desconocido: " + p.get("tag"));
        String name = str(p, "name").trim(), email = str(p, "email").trim(), password = str(p, "password");
        if (!validEmail(email)) throw new Refused(3, "El correo no es válido");
        if (name.length() < 3) throw new Refused(3, "El nombre debe tener al menos 3 caracteres");
        if (password.length() < 8) throw new Refused(3, "La contraseña debe tener al menos 8 caracteres");
        if (userByEmail(email) != null) throw new Refused(2, "El correo " + email + " ya está registrado en CDirecto");
        User u = addUser(name, email, password, p.get("numero"), p.get("device"), flag(p, "allownotifications"));
        mail(u.email, "Bienvenido a CDirecto", "Hola " + u.name + ", tu cuenta quedó registrada.");
        return withUser(ok("Registro exitoso. Te enviamos un correo a %s"), u);
    }

    // ---------------------------------------------------------------- groups, reports: checks

    private Group group(long id) throws Refused {
        Group g = groups.get(id);
        if (g == null) throw new Refused(6, "Grupo no encontrado");
        return g;
    }

    private Group adminGroup(User u, long id) throws Refused {
        Group g = group(id);
        if (g.owner != u.uid) throw new Refused(6, "Grupo no encontrado entre los que administrás");
        return g;
    }

    private Report report(long id) throws Refused {
        Report r = reports.get(id);
        if (r == null) throw new Refused(5, "Reporte no encontrado");
        return r;
    }

    private Report ownReport(User u, long id) throws Refused {
        Report r = report(id);
        if (r.owner != u.uid) throw new Refused(10, "No sos el dueño de este reporte");
        return r;
    }

    private static boolean isMember(User u, Group g) { return g != null && (g.owner == u.uid || g.members.containsKey(u.uid)); }

    private boolean canPublishIn(User u, long idGroup) {
        Group g = groups.get(idGroup);
        return g != null && (g.owner == u.uid || Boolean.TRUE.equals(g.members.get(u.uid)));
    }

    private boolean canPublish(User u, Report r) {
        if (r.owner == u.uid || canPublishIn(u, r.idGroup)) return true;
        for (long g : r.groups) if (canPublishIn(u, g)) return true;
        return false;
    }

    private boolean canView(User u, Report r) {
        if (r.owner == u.uid || r.creator == u.uid || r.isPublic || isMember(u, groups.get(r.idGroup))) return true;
        for (long g : r.groups) if (isMember(u, groups.get(g))) return true;
        Report parent = reports.get(r.idParent);
        return parent != null && canView(u, parent);
    }

    /** Members counted against a group's limit: the joined ones and the pending invitations. */
    private static int memberCount(Group g) { return g.members.size() + g.invitations.size(); }

    private static Set<Long> parseGroups(String text) {
        Set<Long> set = new LinkedHashSet<Long>();
        if (text == null) return set;
        for (String s : text.replace("{", "").replace("}", "").split(",")) {
            try {
                long id = Long.parseLong(s.trim());
                if (id != -1) set.add(id);
            } catch (NumberFormatException ignored) {
            }
        }
        return set;
    }

    private String nameEmail(long uid) {
        User u = users.get(uid);
        return u == null ? null : u.name + "#" + u.email;
    }

    private Map<String, Object> reportJson(User u, Report r) {
        int subs = 0, transferCount = 0;
        double subsValue = 0;
        for (Report s : reports.values()) if (s.idParent == r.id) { subs++; subsValue += s.value; }
        for (Transfer t : transfers) if (t.idReport == r.id) transferCount++;
        StringBuilder ga = new StringBuilder();
        for (long g : r.groups) ga.append(ga.length() > 0 ? "," : "").append(g);
        Map<String, Object> o = new LinkedHashMap<String, Object>();
        o.put("idreport", r.id);
        o.put("idparent", r.idParent);
        o.put("idgroup", r.idGroup);
        o.put("idtype", r.idType);
        o.put("type", r.type);
        o.put("color", r.color);
        o.put("description", r.description);
        o.put("value", r.value);
        o.put("date", r.date);
        o.put("time", r.time);
        o.put("address", r.address);
        o.put("mylocation", r.myLocation);
        o.put("gpslocation", r.gpsLocation);
        o.put("maplocation", r.mapLocation);
        o.put("picture", r.picture);
        o.put("thumbnail", r.thumbnail);
        o.put("hdpicture", r.hdPicture);
        o.put("audio", r.audio);
        o.put("public", tf(r.isPublic));
        o.put("owner", tf(r.owner == u.uid));
        o.put("canpublish", tf(canPublish(u, r)));
        o.put("subreports", subs);
        o.put("subreportsvalue", subsValue);
        o.put("transfers", transferCount);
        o.put("creator", nameEmail(r.creator));
        o.put("ownername", nameEmail(r.owner));
        o.put("groupsarray", "{" + (ga.length() > 0 ? ga : "-1") + "}");
        return o;
    }

    private static Reply results(List<?> list) { return ok("").put2("results", list); }

    // ---------------------------------------------------------------- files and plan usage

    private long size(String rel) { return rel == null ? 0 : new File(root, rel).length(); }

    private static int ceilDiv(long a, long b) { return (int) ((a + b - 1) / b); }

    private Map<String, Object> features(User u) {
        Plan plan = u.plan;
        int reportCount = 0, audios = 0, pictures = 0, hds = 0;
        long audioBytes = 0, pictureBytes = 0, hdBytes = 0;
        for (Report r : reports.values()) {
            if (r.owner != u.uid) continue;
            reportCount++;
            if (r.audio != null) { audios++; audioBytes += size(r.audio); }
            if (r.picture != null) { pictures++; pictureBytes += size(r.picture); }
            if (r.hdPicture != null) { hds++; hdBytes += size(r.hdPicture); }
        }
        int ownedGroups = 0, subscriptions = 0, largestGroup = 0;
        for (Group g : groups.values()) {
            if (g.owner == u.uid) { ownedGroups++; largestGroup = Math.max(largestGroup, memberCount(g)); }
            else if (g.members.containsKey(u.uid)) subscriptions++;
        }
        int quota = ceilDiv(audioBytes + pictureBytes + hdBytes, 1024 * 1024);
        Map<String, Object> o = new LinkedHashMap<String, Object>();
        o.put("planname", plan.name);
        o.put("maxquota", plan.maxQuota);
        o.put("maxreports", plan.maxReports);
        o.put("hdallowed", tf(plan.hdAllowed));
        o.put("maxgroups", plan.maxGroups);
        o.put("maxgroupsubs", plan.maxGroupSubs);
        o.put("maxgroupmembers", plan.maxGroupMembers);
        o.put("maxchannels", 0);
        o.put("maxchannelsubs", 0);
        o.put("maxchannelmembers", 0);
        o.put("moderated", "f");
        o.put("permalink", "f");
        o.put("mailer", "f");
        o.put("webchannels", "f");
        o.put("exportreports", "f");
        o.put("alarms", "f");
        o.put("customtemplates", "f");
        o.put("gpsmandatory", "f");
        o.put("overquota", tf(quota >= plan.maxQuota));
        o.put("currentquota", quota);
        o.put("currentreports", reportCount);
        o.put("audiofiles", audios);
        o.put("currentaudioquota", ceilDiv(audioBytes, 1024));
        o.put("pictures", pictures);
        o.put("currentpicturequota", ceilDiv(pictureBytes, 1024));
        o.put("hdpictures", hds);
        o.put("currenthdpicturequota", ceilDiv(hdBytes, 1024));
        o.put("currentgroups", ownedGroups);
        o.put("currentgroupsubs", subscriptions);
        o.put("currentgroupmembers", largestGroup);
        return o;
    }

    private void deleteFile(String rel) {
        if (rel != null) new File(root, rel).delete();
    }

    private static void deleteTree(File f) {
        if (f == null) return;
        File[] children = f.listFiles();
        if (children != null) for (File c : children) deleteTree(c);
        f.delete();
    }

    /** A small JPEG (longest side 96 px) in base64; the file itself if unreadable but small; else null. */
    private static String thumbnail(byte[] data) {
        try {
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
            if (img != null) {
                double scale = Math.min(1.0, 96.0 / Math.max(img.getWidth(), img.getHeight()));
                int w = Math.max(1, (int) Math.round(img.getWidth() * scale));
                int h = Math.max(1, (int) Math.round(img.getHeight() * scale));
                BufferedImage small = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = small.createGraphics();
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g.drawImage(img, 0, 0, w, h, null);
                g.dispose();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                if (ImageIO.write(small, "jpg", out)) return Base64.getEncoder().encodeToString(out.toByteArray());
            }
        } catch (Throwable ignored) {
        }
        return data.length <= 16 * 1024 ? Base64.getEncoder().encodeToString(data) : null;
    }

    private Reply upload(User u, Map<String, String> p, Map<String, Part> files, String kind) throws Refused, IOException {
        Report r = report(lng(p, "idreport", -1));
        if (r.owner != u.uid && r.creator != u.uid) throw new Refused(10, "No sos el dueño de este reporte");
        Part part = files.get("uploadedfile");
        if (part == null || part.data.length == 0) throw new Refused(15, "No se recibió ningún archivo");
        if (kind.equals("hd") && !u.plan.hdAllowed) throw new Refused(16, "Tu plan no permite fotos HD");
        if ((Integer) features(u).get("currentquota") >= u.plan.maxQuota)
            throw new Refused(8, "Alcanzaste el espacio máximo de tu plan");
        String ext = part.filename.contains(".") ? part.filename.substring(part.filename.lastIndexOf('.') + 1).toLowerCase() : "";
        if (!ext.matches("[a-z0-9]{1,5}")) ext = kind.equals("audio") ? "3gp" : "jpg";
        String rel = "reports/" + r.id + "/" + kind + "_" + (nextId++) + "." + ext;
        File f = new File(root, rel);
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(part.data);
        out.close();
        if (kind.equals("picture")) {
            deleteFile(r.picture);
            r.picture = rel;
            r.thumbnail = thumbnail(part.data);
        } else if (kind.equals("audio")) {
            deleteFile(r.audio);
            r.audio = rel;
        } else {
            deleteFile(r.hdPicture);
            r.hdPicture = rel;
        }
        return ok("Archivo guardado").put2("filename", rel);
    }

    // ---------------------------------------------------------------- reports address

    private Reply reports(Map<String, String> p, Map<String, Part> files) throws Refused, IOException {
        String action = str(p, "action");
        User u = auth(p);
        List<Object> list = new ArrayList<Object>();
        switch (action) {
            case "getReports": {
                long idParent = lng(p, "idparent", -1), idGroup = lng(p, "idmygroup", -1);
                if (idParent != -1) {
                    if (!canView(u, report(idParent))) throw new Refused(5, "Reporte no encontrado");
                } else if (idGroup != -1 && !isMember(u, group(idGroup))) {
                    throw new Refused(6, "No sos miembro de ese grupo");
                }
                List<Report> found = new ArrayList<Report>();
                for (Report r : reports.values()) {
                    boolean match = idParent != -1 ? r.idParent == idParent
                            : r.idParent == -1 && (idGroup != -1 ? r.idGroup == idGroup || r.groups.contains(idGroup)
                                    : r.owner == u.uid && r.idGroup == -1);
                    if (match) found.add(0, r);                      // newest first
                }
                for (Report r : found) list.add(reportJson(u, r));
                return results(list);
            }
            case "getReport": {
                Report r = report(lng(p, "idreport", -1));
                if (!canView(u, r)) throw new Refused(5, "Reporte no encontrado");
                list.add(reportJson(u, r));
                return results(list);
            }
            case "saveReport":
                return saveReport(u, p);
            case "saveReportImage":
                return upload(u, p, files, "picture");
            case "saveReportAudio":
                return upload(u, p, files, "audio");
            case "saveReportImageHD":
                return upload(u, p, files, "hd");
            case "deleteReport": {
                deleteReport(ownReport(u, lng(p, "idreport", -1)));
                return ok("Reporte eliminado");
            }
            case "transferReport": {
                Report r = ownReport(u, lng(p, "idreport", -1));
                Group g = group(lng(p, "idgroup", -1));
                if (!canPublishIn(u, g.id)) throw new Refused(9, "No podés publicar en el grupo " + g.name);
                if (r.idGroup == g.id) throw new Refused(9, "El reporte ya está en el grupo " + g.name);
                Transfer t = new Transfer();
                t.idReport = r.id;
                t.uid = u.uid;
                t.idGroup = g.id;
                t.groupName = g.name;
                t.datetime = now("yyyy-MM-dd HH:mm");
                transfers.add(t);
                r.idGroup = g.id;
                r.owner = g.owner;
                return ok("Reporte transferido al grupo " + g.name);
            }
            case "deleteHDPicture": {
                Report r = ownReport(u, lng(p, "idreport", -1));
                if (r.hdPicture == null) throw new Refused(11, "El reporte no tiene foto HD");
                deleteFile(r.hdPicture);
                r.hdPicture = null;
                return ok("Foto HD eliminada");
            }
            case "setReportGroups": {
                Report r = ownReport(u, lng(p, "idreport", -1));
                Set<Long> set = parseGroups(str(p, "groupsarray"));
                for (long id : set) adminGroup(u, id);
                r.groups = set;
                return ok("Grupos del reporte actualizados");
            }
            case "getReportTransfers": {
                Report r = report(lng(p, "idreport", -1));
                if (!canView(u, r)) throw new Refused(5, "Reporte no encontrado");
                for (Transfer t : transfers) {
                    if (t.idReport != r.id) continue;
                    Map<String, Object> o = new LinkedHashMap<String, Object>();
                    o.put("idreport", t.idReport);
                    o.put("uid", t.uid);
                    o.put("idgroup", t.idGroup);
                    o.put("username", users.containsKey(t.uid) ? users.get(t.uid).name : null);
                    o.put("groupname", groups.containsKey(t.idGroup) ? groups.get(t.idGroup).name : t.groupName);
                    o.put("datetime", t.datetime);
                    list.add(o);
                }
                return results(list);
            }
            case "getUserProfile": {
                Map<String, Object> o = new LinkedHashMap<String, Object>();
                o.put("name", u.name);
                o.put("email", u.email);
                o.put("allownotifications", tf(u.allowNotifications));
                o.put("allowmobileuploads", tf(u.allowMobileUploads));
                o.put("allowmobilehduploads", tf(u.allowMobileHdUploads));
                o.put("numero", u.numero);
                o.put("orgname", null);
                o.put("active", "t");
                list.add(o);
                return results(list);
            }
            case "updateProfile": {
                String name = str(p, "name").trim(), password = p.get("password") == null ? "" : p.get("password");
                if (name.length() < 3) throw new Refused(3, "El nombre debe tener al menos 3 caracteres");
                if (!password.isEmpty() && password.length() < 8)
                    throw new Refused(3, "La contraseña debe tener al menos 8 caracteres");
                if (!password.isEmpty() && u.email.equals(DEMO_EMAIL) && !password.equals(u.password))
                    throw new Refused(5, "La cuenta de demostración no puede cambiar su contraseña");
                u.name = name;
                if (!password.isEmpty()) u.password = password;
                if (p.get("device") != null) u.device = p.get("device");
                if (p.get("numero") != null) u.numero = p.get("numero");
                u.allowNotifications = flag(p, "allownotifications");
                u.allowMobileUploads = flag(p, "allowmobileuploads");
                u.allowMobileHdUploads = flag(p, "allowmobilehduploads");
                return withUser(ok("Perfil actualizado"), u);
            }
            case "createGroup": {
                String name = str(p, "name").trim();
                if (name.length() < 5 || name.length() > 30) throw new Refused(3, "El nombre del grupo debe tener entre 5 y 30 caracteres");
                if ((Integer) features(u).get("currentgroups") >= u.plan.maxGroups)
                    throw new Refused(7, "Alcanzaste la cantidad máxima de grupos de tu plan");
                Group g = new Group();
                g.id = nextId++;
                g.owner = u.uid;
                g.name = name;
                groups.put(g.id, g);
                return ok("Grupo " + name + " creado").put2("idgroup", g.id);
            }
            case "deleteGroup": {
                Group g = adminGroup(u, lng(p, "idgroup", -1));
                groups.remove(g.id);
                for (Report r : reports.values()) {
                    if (r.idGroup == g.id) r.idGroup = -1;        // the admin keeps them as own reports
                    r.groups.remove(g.id);
                }
                return ok("Grupo " + g.name + " eliminado");
            }
            case "quitGroup": {
                Group g = group(lng(p, "idgroup", -1));
                if (!g.members.containsKey(u.uid)) throw new Refused(6, "No sos miembro del grupo " + g.name);
                g.members.remove(u.uid);
                return ok("Dejaste el grupo " + g.name);
            }
            case "inviteMemberGroup": {
                Group g = adminGroup(u, lng(p, "idgroup", -1));
                String memberEmail = str(p, "memberemail").trim();
                User m = userByEmail(memberEmail);
                if (m == null) throw new Refused(4, "%s no está registrado en CDirecto. ¿Querés invitarlo por correo?");
                if (m.uid == u.uid || g.members.containsKey(m.uid) || g.invitations.containsValue(m.uid))
                    throw new Refused(12, "%s ya es miembro del grupo o tiene una invitación pendiente");
                if (memberCount(g) >= u.plan.maxGroupMembers)
                    throw new Refused(7, "Alcanzaste la cantidad máxima de miembros por grupo de tu plan");
                String code;
                do code = Long.toString(Math.floorMod(random.nextLong(), 2176782336L), 36); while (findInvitation(code) != null);
                g.invitations.put(code, m.uid);
                mail(m.email, "Invitación a " + g.name, u.name + " te invitó al grupo " + g.name);
                return ok("Invitación enviada");
            }
            case "acceptMembership": {
                Group g = findInvitation(str(p, "invitationcode"));
                if (g == null || g.invitations.get(p.get("invitationcode")) != u.uid)
                    throw new Refused(13, "Invitación no válida");
                if ((Integer) features(u).get("currentgroupsubs") >= u.plan.maxGroupSubs)
                    throw new Refused(7, "Alcanzaste la cantidad máxima de grupos a los que podés suscribirte");
                g.invitations.remove(p.get("invitationcode"));
                g.members.put(u.uid, true);
                return ok("Te uniste al grupo " + g.name);
            }
            case "getGroupMembers": {
                Group g = adminGroup(u, lng(p, "idgroup", -1));
                for (Map.Entry<Long, Boolean> e : g.members.entrySet()) list.add(member(users.get(e.getKey()), e.getValue(), false));
                for (long uid : g.invitations.values()) list.add(member(users.get(uid), false, true));
                return results(list);
            }
            case "deleteGroupMember": {
                Group g = adminGroup(u, lng(p, "idgroup", -1));
                long idMember = lng(p, "idmember", -1);
                boolean removed = g.members.remove(idMember) != null | g.invitations.values().remove(idMember);
                if (!removed) throw new Refused(14, "Miembro no encontrado");
                return ok("Miembro eliminado");
            }
            case "setPublishPrivilege": {
                Group g = adminGroup(u, lng(p, "idgroup", -1));
                long idMember = lng(p, "idmember", -1);
                if (!g.members.containsKey(idMember)) throw new Refused(14, "Miembro no encontrado");
                g.members.put(idMember, flag(p, "canpublish"));
                return ok("Permiso actualizado");
            }
            case "getMyGroups": {
                for (Group g : groups.values()) {
                    if (isMember(u, g)) list.add(groupJson(u, g, "-1"));
                    for (Map.Entry<String, Long> e : g.invitations.entrySet())
                        if (e.getValue() == u.uid) list.add(groupJson(u, g, e.getKey()));
                }
                return results(list);
            }
            case "getMyLocations": {
                for (Place pl : places.values()) {
                    if (pl.uid != u.uid) continue;
                    Map<String, Object> o = new LinkedHashMap<String, Object>();
                    o.put("idmylocation", pl.id);
                    o.put("name", pl.name);
                    o.put("address", pl.address);
                    o.put("location", pl.location);
                    list.add(o);
                }
                return results(list);
            }
            case "saveMyLocation": {
                Place pl = new Place();
                pl.name = str(p, "name").trim();
                if (pl.name.isEmpty()) throw new Refused(3, "El lugar necesita un nombre");
                pl.id = nextId++;
                pl.uid = u.uid;
                pl.address = p.get("address");
                pl.location = p.get("location");
                places.put(pl.id, pl);
                return ok("Lugar guardado").put2("idmylocation", pl.id);
            }
            case "getAccountFeatures":
                list.add(features(u));
                return results(list);
            default:
                throw new Refused(99, "Acción desconocida: " + action);
        }
    }

    private Group findInvitation(String code) {
        for (Group g : groups.values()) if (g.invitations.containsKey(code)) return g;
        return null;
    }

    private static Map<String, Object> member(User m, boolean canPublish, boolean pending) {
        Map<String, Object> o = new LinkedHashMap<String, Object>();
        o.put("uid", m.uid);
        o.put("name", m.name);
        o.put("email", m.email);
        o.put("canpublish", tf(canPublish));
        o.put("pending", tf(pending));
        return o;
    }

    private Map<String, Object> groupJson(User u, Group g, String invitationCode) {
        boolean joined = invitationCode.equals("-1");
        Map<String, Object> o = new LinkedHashMap<String, Object>();
        o.put("idgroup", g.id);
        o.put("uid", String.valueOf(g.owner));
        o.put("idorg", 0);
        o.put("canpublish", tf(joined && canPublishIn(u, g.id)));
        o.put("name", g.name);
        o.put("corporative", "f");
        o.put("ownerid", g.owner);
        o.put("isadmin", tf(g.owner == u.uid));
        o.put("members", memberCount(g));
        o.put("invitationcode", invitationCode);
        return o;
    }

    private Reply saveReport(User u, Map<String, String> p) throws Refused {
        Report r = reports.get(lng(p, "idreport", -1));
        boolean isNew = r == null;
        if (!isNew && r.owner != u.uid && r.creator != u.uid) throw new Refused(10, "No sos el dueño de este reporte");
        long idParent = lng(p, "idparent", -1), idGroup = lng(p, "idgroup", -1);
        if (isNew) {
            Map<String, Object> f = features(u);
            if ((Integer) f.get("currentreports") >= u.plan.maxReports)
                throw new Refused(7, "Alcanzaste la cantidad máxima de reportes de tu plan");
            if ((Integer) f.get("currentquota") >= u.plan.maxQuota)
                throw new Refused(8, "Alcanzaste el espacio máximo de tu plan");
            if (idParent != -1) {
                Report parent = report(idParent);
                if (parent.idParent != -1 || !canView(u, parent) || !canPublish(u, parent))
                    throw new Refused(9, "No podés agregar sub-reportes a este reporte");
            } else if (idGroup != -1 && !canPublishIn(u, idGroup)) {
                throw new Refused(9, "No podés publicar en ese grupo");
            }
            r = new Report();
            r.id = nextId++;
            r.owner = u.uid;
            r.creator = u.uid;
            r.idParent = idParent;
            r.idGroup = idGroup;
        }
        r.idType = (int) lng(p, "idtype", 0);
        r.type = p.get("type");
        r.color = p.get("color");
        r.description = p.get("description");
        r.value = dbl(p, "value");
        r.date = p.get("date");
        r.time = p.get("time");
        r.address = p.get("address");
        r.myLocation = p.get("mylocation");
        r.gpsLocation = p.get("gpslocation");
        r.mapLocation = p.get("maplocation");
        r.isPublic = flag(p, "public");
        r.hd = flag(p, "hd");
        r.rotation = (int) lng(p, "rotation", 0);
        r.groups.clear();
        for (long g : parseGroups(p.get("groupsarray"))) if (groups.containsKey(g)) r.groups.add(g);
        reports.put(r.id, r);
        return ok(isNew ? "Reporte guardado" : "Reporte actualizado").put2("idreport", r.id);
    }

    private void deleteReport(Report r) {
        for (Report s : new ArrayList<Report>(reports.values())) if (s.idParent == r.id) deleteReport(s);
        deleteFile(r.picture);
        deleteFile(r.hdPicture);
        deleteFile(r.audio);
        reports.remove(r.id);
        for (int i = transfers.size() - 1; i >= 0; i--) if (transfers.get(i).idReport == r.id) transfers.remove(i);
    }
}
