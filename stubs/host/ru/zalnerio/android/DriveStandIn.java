// Stand-in for Google Drive (not product code): the Drive v3 REST calls that DriveReadOnly makes,
// served on 127.0.0.1 from one folder of this machine, which plays the library folder the Windows
// program made (it carries appProperties zalnerioRoot=v3, so DriveReadOnly.folders() finds it).
// Its regular files are the folder's files; files moved into its ".Trash" subfolder are trashed,
// deleted files are removed. Ids are hashes of the folder path and the file name. Every change
// token is a snapshot of the folder's state, and changes are the difference between a token's
// snapshot and the folder now. Only tokens issued by the sign-in stand-in are accepted.
package ru.zalnerio.android;

import com.google.android.gms.auth.api.identity.AuthorizationClient;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Answers each request from a fresh scan of the folder, one request at a time. Unlike Drive, it
 * ignores the fields parameter, so every file always comes back with all of its metadata.
 */
public final class DriveStandIn {
    static final String FOLDER = "application/vnd.google-apps.folder";
    static final String FOLDERS_QUERY = "trashed=false and mimeType='application/vnd.google-apps.folder' and (appProperties has { key='zalnerioRoot' and value='v3' } or name='ZalneRio')";
    private final File folder; private final String permissionId, email, folderId, tokens = UUID.randomUUID().toString().replace("-", "");
    private final Map<String, Map<String, JSONObject>> snapshots = new HashMap<>(); private HttpServer server;

    private DriveStandIn(File folder, String permissionId, String email) throws IOException { this.folder = folder.getCanonicalFile(); this.permissionId = permissionId; this.email = email; folderId = id("folder:" + this.folder.getPath()); }

    static DriveStandIn start(File folder, String permissionId, String email) throws IOException {
        DriveStandIn drive = new DriveStandIn(folder, permissionId, email);
        drive.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0); drive.server.createContext("/drive/v3/", drive::handle); drive.server.start();
        Host.route("www.googleapis.com", drive.server.getAddress().getPort()); return drive;
    }
    String folderId() { return folderId; }
    void stop() { server.stop(0); }

    static String id(String text) { try { return DriveReadOnly.hex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))).substring(0, 33); } catch (Exception e) { throw new IllegalStateException(e); } }
    static String time(long millis) { SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT); f.setTimeZone(TimeZone.getTimeZone("UTC")); return f.format(new Date(millis)); }

    /** The folder now: id -> Drive metadata (the folder itself included while it exists), sorted by id. */
    private TreeMap<String, JSONObject> state() throws Exception {
        TreeMap<String, JSONObject> out = new TreeMap<>(); if (!folder.isDirectory()) return out;
        out.put(folderId, new JSONObject().put("id", folderId).put("name", folder.getName()).put("mimeType", FOLDER).put("trashed", false));
        // Only regular files directly in the folder or in .Trash appear here. Subfolders, which
        // Drive would list as children of the folder, are left out.
        for (File dir : new File[] {new File(folder, ".Trash"), folder}) { File[] files = dir.listFiles(); if (files != null) for (File f : files) if (f.isFile()) {
            byte[] bytes = Files.readAllBytes(f.toPath()); String mime = URLConnection.guessContentTypeFromName(f.getName());
            out.put(id(folderId + "/" + f.getName()), new JSONObject().put("id", id(folderId + "/" + f.getName())).put("name", f.getName()).put("size", Long.toString(bytes.length))
                    .put("md5Checksum", DriveReadOnly.hex(MessageDigest.getInstance("MD5").digest(bytes))).put("modifiedTime", time(f.lastModified()))
                    .put("parents", new JSONArray().put(folderId)).put("trashed", dir != folder).put("mimeType", mime == null ? "application/octet-stream" : mime)); } }
        return out;
    }
    private String token(Map<String, JSONObject> state) { String t = tokens + "-" + snapshots.size(); snapshots.put(t, state); return t; }

    private synchronized void handle(HttpExchange x) throws IOException {
        try {
            String auth = x.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("Bearer ") || !AuthorizationClient.issued(auth.substring(7))) { send(x, 401, error(401, "Invalid Credentials")); return; }
            // Only GET is served here, so any call that Drive accepts with another method gets
            // 405.
            if (!x.getRequestMethod().equals("GET")) { send(x, 405, error(405, "Method not allowed")); return; }
            String path = x.getRequestURI().getRawPath().substring("/drive/v3/".length()); Map<String, String> q = new HashMap<>();
            String raw = x.getRequestURI().getRawQuery(); if (raw != null) for (String part : raw.split("&")) { int eq = part.indexOf('='); q.put(URLDecoder.decode(eq < 0 ? part : part.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(part.substring(eq + 1), "UTF-8")); }
            int pageSize = Math.max(1, Math.min(1000, Integer.parseInt(q.getOrDefault("pageSize", "100"))));
            if (path.equals("about")) send(x, 200, new JSONObject().put("user", new JSONObject().put("permissionId", permissionId).put("emailAddress", email)));
            else if (path.equals("changes/startPageToken")) send(x, 200, new JSONObject().put("startPageToken", token(state())));
            else if (path.equals("changes")) {
                Map<String, JSONObject> old = snapshots.get(q.getOrDefault("pageToken", "")); if (old == null) { send(x, 410, error(410, "Invalid page token")); return; }
                TreeMap<String, JSONObject> now = state(), after = new TreeMap<>(old); JSONArray changes = new JSONArray(); List<String> ids = new ArrayList<>(now.keySet());
                for (String id : old.keySet()) if (!now.containsKey(id)) ids.add(id);
                for (String id : ids) { JSONObject f = now.get(id); if (f != null && f.toString().equals(String.valueOf(old.get(id)))) continue;
                    if (changes.length() == pageSize) { changes(x, changes, "nextPageToken", token(after)); return; }
                    changes.put(f == null ? new JSONObject().put("fileId", id).put("removed", true) : new JSONObject().put("fileId", id).put("removed", false).put("file", f));
                    if (f == null) after.remove(id); else after.put(id, f); }
                changes(x, changes, "newStartPageToken", token(now));
            } else if (path.equals("files")) {
                // Only these two exact query strings are understood. Any other query, which Drive
                // would evaluate, gets 400 here.
                String query = q.getOrDefault("q", ""); List<JSONObject> found = new ArrayList<>(); java.util.regex.Matcher m = java.util.regex.Pattern.compile("trashed=false and '([A-Za-z0-9_-]+)' in parents").matcher(query);
                if (query.equals(FOLDERS_QUERY)) { JSONObject root = state().get(folderId); if (root != null) found.add(root); }
                else if (m.matches()) { for (JSONObject f : state().values()) if (!f.getBoolean("trashed") && DriveDelta.parent(f, m.group(1))) found.add(f); }
                else { send(x, 400, error(400, "Invalid Value")); return; }
                int from = q.containsKey("pageToken") ? Integer.parseInt(q.get("pageToken")) : 0, to = Math.min(found.size(), from + pageSize);
                JSONObject page = new JSONObject().put("files", new JSONArray(found.subList(from, to))); if (to < found.size()) page.put("nextPageToken", Integer.toString(to)); send(x, 200, page);
            } else if (path.matches("files/[A-Za-z0-9_-]+")) {
                String id = path.substring(6); JSONObject f = state().get(id); if (f == null) { send(x, 404, error(404, "File not found: " + id)); return; }
                if (!"media".equals(q.get("alt"))) { send(x, 200, f); return; }
                if (f.getString("mimeType").equals(FOLDER)) { send(x, 403, error(403, "Only files with binary content can be downloaded")); return; }
                send(x, 200, Files.readAllBytes(new File(f.getBoolean("trashed") ? new File(folder, ".Trash") : folder, f.getString("name")).toPath()), "application/octet-stream");
            } else send(x, 404, error(404, "Not found"));
        } catch (Exception e) { send(x, 500, e.toString().getBytes(StandardCharsets.UTF_8), "text/plain"); }
    }
    private static void changes(HttpExchange x, JSONArray changes, String key, String token) throws Exception { send(x, 200, new JSONObject().put("changes", changes).put(key, token)); }
    /**
     * Drive's error bodies also carry a list of errors. This one holds only the code and the
     * message.
     */
    private static JSONObject error(int code, String message) throws Exception { return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message)); }
    private static void send(HttpExchange x, int status, JSONObject body) throws IOException { send(x, status, body.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=UTF-8"); }
    private static void send(HttpExchange x, int status, byte[] body, String type) throws IOException { x.getResponseHeaders().set("Content-Type", type); x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length); try (OutputStream out = x.getResponseBody()) { out.write(body); } }
}
