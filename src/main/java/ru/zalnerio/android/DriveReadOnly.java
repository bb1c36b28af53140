/*
 * Reads Google Drive without changing it: it checks the signed-in account, finds library folders,
 * lists a folder's children page by page, and fetches package files into an in-memory map backed
 * by a disk cache. All network access goes through Transport, and Https implements it with a
 * bearer token and a whitelist of routes. downloadEntries filters file names, enforces a total
 * size budget, derives cache file names, and runs load on a small thread pool through a completion
 * service. The cached, downloaded and downloadedBytes counters are reset at the start of each
 * downloadEntries call and updated only on the calling thread.
 */
package ru.zalnerio.android;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

final class DriveReadOnly {
    /**
     * OAuth scope string for read-only Drive access.
     */
    static final String SCOPE = "https://www.googleapis.com/auth/drive.readonly";

    /**
     * get must return the whole body and fail once it exceeds maxBytes. The default download
     * buffers the full body through get, checks stop once, and then writes the file. cancelPending
     * does nothing unless a transport overrides it.
     */
    interface Transport { default void download(String path, File target, int maxBytes, Stop stop) throws Exception { byte[] bytes = get(path, maxBytes); stop.check(); Files.write(target.toPath(), bytes); } default void cancelPending() {} byte[] get(String path, int maxBytes) throws Exception; }
    /**
     * Implementations abort work by throwing from check. Callers invoke it between steps, so a
     * stop takes effect at the next check, not instantly.
     */
    interface Stop { void check() throws Exception; }
    interface Progress { void show(String text); }

    /**
     * These counters describe the most recent downloadEntries run and are meaningful only after it
     * returns.
     */
    int cached;
    int downloaded;
    long downloadedBytes;
    private final Transport http;
    private final Progress progress;
    void stage(String text) { progress.show(text); }
    /**
     * Uses a Progress that discards every stage message.
     */
    DriveReadOnly(Transport http) { this(http, text -> {}); }
    DriveReadOnly(Transport http, Progress progress) { this.http = http; this.progress = progress; }

    /**
     * Caps every JSON response at 4 << 20 = 4,194,304 bytes and decodes it as UTF-8.
     */
    JSONObject json(String path) throws Exception { return new JSONObject(new String(http.get(path, 4 << 20), StandardCharsets.UTF_8)); }
    static String enc(String value) throws Exception { return URLEncoder.encode(value, "UTF-8"); }
    /**
     * Asks only for permissionId and emailAddress. A missing or empty permissionId counts as a
     * failed check, not as an anonymous user.
     */
    JSONObject account() throws Exception { stage("Проверка аккаунта Google"); JSONObject u = json("about?fields=user(permissionId,emailAddress)").getJSONObject("user"); if (u.optString("permissionId").isEmpty()) throw new IOException("Не удалось проверить аккаунт Google"); return u; }
    /**
     * A folder matches either by the zalnerioRoot=v3 app property or by its name. list throws
     * rather than truncating when more than 100 folders match.
     */
    JSONArray folders() throws Exception { stage("Поиск библиотеки ZalneRio"); return list("trashed=false and mimeType='application/vnd.google-apps.folder' and (appProperties has { key='zalnerioRoot' and value='v3' } or name='ZalneRio')", 100); }

    /**
     * The token starts empty, so the first request carries no pageToken. The loop ends when a page
     * has no nextPageToken, because optString yields an empty string for it. A repeated id across
     * pages throws. The limit is checked after each add, so with maximum 100 the 101st item
     * throws.
     */
    JSONArray list(String query, int maximum) throws Exception {
        JSONArray files = new JSONArray(); Set<String> ids = new HashSet<>(); String token = "";
        do {
            String path = "files?spaces=drive&pageSize=1000&fields=" + enc("nextPageToken,files(id,name,size,md5Checksum,modifiedTime,parents,trashed,mimeType)") +
                    "&q=" + enc(query) + (token.isEmpty() ? "" : "&pageToken=" + enc(token));
            stage("Получение списка файлов · найдено " + files.length());
            JSONObject page = json(path); JSONArray batch = page.getJSONArray("files");
            for (int i = 0; i < batch.length(); i++) { JSONObject item = batch.getJSONObject(i); if (!ids.add(item.getString("id"))) throw new IOException("Drive вернул повтор объекта"); files.put(item); if (files.length() > maximum) throw new IOException("Слишком много объектов для одного приёма"); }
            token = page.optString("nextPageToken");
        } while (!token.isEmpty());
        return files;
    }

    /**
     * Size must lie between 1 byte and 360 << 20 = 377,487,360 bytes. That upper bound fits in an
     * int, so the cast cannot overflow.
     */
    void downloadTo(JSONObject item, File archive, Stop stop) throws Exception {
        long size = item.getLong("size"); if (size < 1 || size > 360L << 20) throw new IOException("Недопустимый размер архива");
        http.download("files/" + item.getString("id") + "?alt=media", archive, (int) size, stop);
    }

    /**
     * One accepted package file. cache is its fingerprinted path inside the cache directory.
     */
    private static final class Item { String id, name, md5; long size; File cache; }
    /**
     * network records whether the bytes came from Drive, so the caller can count network and cache
     * hits separately.
     */
    private static final class Loaded { final Item item; final byte[] bytes; final boolean network; Loaded(Item item, byte[] bytes, boolean network) { this.item = item; this.bytes = bytes; this.network = network; } }

    private Loaded load(Item item, Stop stop) throws Exception {
        // An existing cache file counts as a hit. Its length must equal the size Drive reports, or
        // the cache is treated as corrupt rather than silently re-fetched.
        stop.check(); boolean network = !item.cache.exists(); byte[] bytes;
        if (!network) { if (item.cache.length() != item.size) throw new IOException("Повреждён кэш: размер файла"); bytes = Files.readAllBytes(item.cache.toPath()); }
        else bytes = http.get("files/" + item.id + "?alt=media", (int) item.size);
        stop.check(); if (bytes.length != item.size) throw new IOException("Неполная загрузка файла");
        // The MD5 check runs only when Drive supplied a checksum. An empty md5Checksum skips it,
        // and the length check above still applies.
        if (!item.md5.isEmpty() && !hex(MessageDigest.getInstance("MD5").digest(bytes)).equalsIgnoreCase(item.md5)) throw new IOException("Контрольная сумма Drive не совпадает");
        // Bytes go to a temp file in the cache directory, are synced, then renamed over the cache
        // name. A cache file therefore appears only with complete, verified content. A stop before
        // the rename leaves no cache entry, and the temp file is deleted.
        if (network) { File partial = File.createTempFile("download-", ".partial", item.cache.getParentFile()); try { try (FileOutputStream out = new FileOutputStream(partial)) { out.write(bytes); out.getFD().sync(); } stop.check(); if (!partial.renameTo(item.cache)) throw new IOException("Не удалось подтвердить кэш-файл"); } finally { partial.delete(); } }
        return new Loaded(item, bytes, network);
    }

    /**
     * Uses the largest parallelism downloadEntries accepts.
     */
    Map<String, byte[]> download(String importId, File cacheDir, Stop stop) throws Exception { return download(importId, cacheDir, stop, 4); }
    Map<String, byte[]> download(String importId, File cacheDir, Stop stop, int parallel) throws Exception {
        // The id is spliced into a single-quoted Drive query, so only letters, digits, '_' and '-'
        // are allowed and a quote can never appear.
        if (!importId.matches("[A-Za-z0-9_-]{1,512}")) throw new IOException("Некорректная папка Drive");
        // The listing cap of 5000 matches the file-count limit in downloadEntries.
        stop.check(); return downloadEntries(list("trashed=false and '" + importId + "' in parents", 5000), cacheDir, stop, parallel);
    }
    Map<String, byte[]> downloadEntries(JSONArray files, File cacheDir, Stop stop, int parallel) throws Exception {
        // Parallelism must be 1 to 4, and at most 5000 entries are accepted.
        if (parallel < 1 || parallel > 4) throw new IOException("Недопустимая параллельность");
        if (files.length() > 5000) throw new IOException("Слишком много файлов"); stop.check(); if (!cacheDir.exists() && !cacheDir.mkdirs()) throw new IOException("Не удалось открыть кэш Drive");
        // total accumulates the sizes of accepted items for the shared 64 MiB budget.
        List<Item> items = new ArrayList<>(); downloaded = 0; cached = 0; downloadedBytes = 0; long total = 0;
        // The cache file name carries a fingerprint of id, checksum, modification time and size
        for (int i = 0; i < files.length(); i++) { stop.check(); JSONObject object = files.getJSONObject(i); String name = object.optString("name"); if (!name.matches("c2s3-[kpbm]-[a-fA-F0-9-]+\\.(bin|key)")) continue; Item item = new Item(); item.name = name; item.id = object.getString("id"); if (!item.id.matches("[A-Za-z0-9_-]{1,512}")) throw new IOException("Некорректный ID Drive"); try { item.size = Long.parseLong(object.getString("size")); } catch (Exception e) { throw new IOException("Drive не сообщил размер пакета"); } if (item.size <= 0 || item.size > (64 << 20) || item.size + total > (64 << 20)) throw new IOException("Предел приёма 64 МиБ; исходные файлы сохранены"); total += item.size; item.md5 = object.optString("md5Checksum"); String fingerprint = WindowsMirror.hash((item.id + "|" + item.md5 + "|" + object.optString("modifiedTime") + "|" + item.size).getBytes(StandardCharsets.UTF_8)); item.cache = new File(cacheDir, name + "." + fingerprint + ".cache"); items.add(item); }
        // With no matching files, the method returns an empty map without starting a pool.
        Map<String, byte[]> out = new HashMap<>(); if (items.isEmpty()) return out;
        // innerStop aborts a worker when the main loop has given up (cancelled flag or interrupt)
        // as well as when the caller's Stop fires. The loop below first submits min(parallel, n)
        // tasks and then submits one more per completion, so at most parallel loads run at once.
        ExecutorService pool = Executors.newFixedThreadPool(parallel); CompletionService<Loaded> tasks = new ExecutorCompletionService<>(pool); List<Future<Loaded>> pending = new ArrayList<>(); int next = 0; int done = 0; long lastUpdate = 0; AtomicBoolean cancelled = new AtomicBoolean(); Stop innerStop = () -> { if (cancelled.get() || Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Получение отменено"); stop.check(); };
        // The 100 ms poll lets stop.check run regularly while waiting. An ExecutionException is
        // unwrapped to its cause, and a non-Exception cause is wrapped in IOException. Two files
        // with the same name are accepted only when their bytes are identical. Progress is
        // throttled to one message per 150 ms, and the final count is always shown. On any failure
        // the code sets cancelled, interrupts every task, shuts the pool down, disconnects open
        // connections, waits up to one second, and rethrows.
        try { while (next < Math.min(parallel, items.size())) { Item item = items.get(next++); pending.add(tasks.submit(() -> load(item, innerStop))); } while (done < items.size()) { stop.check(); Future<Loaded> finished = tasks.poll(100, TimeUnit.MILLISECONDS); if (finished == null) continue; Loaded result; try { result = finished.get(); } catch (ExecutionException failure) { Throwable cause = failure.getCause(); throw cause instanceof Exception ? (Exception) cause : new IOException("Ошибка загрузки", cause); } done++; if (result.network) { downloaded++; downloadedBytes += result.bytes.length; } else cached++; byte[] duplicate = out.put(result.item.name, result.bytes); if (duplicate != null && !Arrays.equals(duplicate, result.bytes)) throw new IOException("Разные файлы с одним именем; приём остановлен"); long time = System.nanoTime(); if (time - lastUpdate > 150_000_000L || done == items.size()) { lastUpdate = time; stage("Получено " + done + " из " + items.size() + " · сеть " + downloaded + ", кэш " + cached + " · " + downloadedBytes / 1024 + " КиБ"); } if (next < items.size()) { Item item = items.get(next++); pending.add(tasks.submit(() -> load(item, innerStop))); } } stop.check(); } catch (Throwable failure) { cancelled.set(true); for (Future<Loaded> task : pending) task.cancel(true); pool.shutdownNow(); http.cancelPending(); try { pool.awaitTermination(1, TimeUnit.SECONDS); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); } throw failure; }
        // On success every task has already finished, so this teardown mainly releases the pool
        // threads and any leftover connections.
        cancelled.set(true); for (Future<Loaded> task : pending) task.cancel(true); pool.shutdownNow(); http.cancelPending(); try { pool.awaitTermination(1, TimeUnit.SECONDS); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
        return out;
    }
    /**
     * Emits two lowercase hex digits per byte. The mask removes the sign, so -1 becomes "ff".
     */
    static String hex(byte[] data) { StringBuilder builder = new StringBuilder(); for (byte value : data) builder.append(String.format(Locale.ROOT, "%02x", value & 255)); return builder.toString(); }

    /**
     * Sends GETs to the Drive v3 REST base URL. active holds open connections so that
     * cancelPending, called from another thread, can disconnect them mid-read.
     */
    static final class Https implements Transport {
        private final String token; private final Set<HttpURLConnection> active = ConcurrentHashMap.newKeySet(); Https(String token) { if (token == null || token.isEmpty()) throw new IllegalArgumentException("Нет доступа Google"); this.token = token; }
        @Override public void cancelPending() { for (HttpURLConnection connection : active) connection.disconnect(); }
        @Override public byte[] get(String path, int maximum) throws Exception {
            // safePath drops the query, so the ".." test below applies to the route only and query
            // values may contain dots.
            int query = path.indexOf('?'); String safePath = query < 0 ? path : path.substring(0, query);
            // Only file listing, media or field reads of one id, changes, and about are allowed.
            // Anything else is rejected before any connection opens.
            if ((!path.startsWith("files?") && !path.matches("files/[a-zA-Z0-9_-]+\\?alt=media") && !path.matches("files/[a-zA-Z0-9_-]+\\?fields=.*") && !path.startsWith("changes?") && !path.startsWith("changes/startPageToken?") && !path.startsWith("about?")) || safePath.contains("..") || path.contains("://")) throw new IOException("Запрещённый маршрут Drive");
            // Redirects are not followed, and timeouts are 10 s to connect and 15 s per read.
            HttpURLConnection connection = (HttpURLConnection) new URL("https://www.googleapis.com/drive/v3/" + path).openConnection(); active.add(connection); connection.setRequestMethod("GET"); connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(10000); connection.setReadTimeout(15000); connection.setRequestProperty("Authorization", "Bearer " + token);
            try {
                // A declared length above the limit is rejected early. An unknown length (-1)
                // passes, and the streaming check below then enforces the limit.
                int status = connection.getResponseCode(); if (status != HttpURLConnection.HTTP_OK) throw new HttpError(status); if (connection.getContentLengthLong() > maximum) throw new IOException("Размер файла превышает предел приёма");
                // Checking the interrupt once per 8 KiB chunk lets shutdownNow stop a worker. The
                // response is rejected as soon as the buffered size exceeds maximum.
                try (InputStream in = connection.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) { byte[] buffer = new byte[8192]; int count; while ((count = in.read(buffer)) != -1) { if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException(); out.write(buffer, 0, count); if (out.size() > maximum) throw new IOException("Слишком большой ответ Drive"); } return out.toByteArray(); }
            } finally { active.remove(connection); connection.disconnect(); }
        }
        /**
         * Streams straight to the target in 64 KiB chunks and checks stop before each write. This
         * accepts only the media route, not the other routes get allows.
         */
        @Override public void download(String path, File target, int maximum, Stop stop) throws Exception {
            if (!path.matches("files/[A-Za-z0-9_-]+\\?alt=media")) throw new IOException("Запрещённый маршрут Drive");
            HttpURLConnection connection = (HttpURLConnection) new URL("https://www.googleapis.com/drive/v3/" + path).openConnection(); active.add(connection); connection.setRequestMethod("GET"); connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(10000); connection.setReadTimeout(15000); connection.setRequestProperty("Authorization", "Bearer " + token);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new HttpError(connection.getResponseCode()); if (connection.getContentLengthLong() > maximum) throw new IOException("Слишком большой файл");
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) { byte[] buffer = new byte[65536]; long total = 0; int count; while ((count = in.read(buffer)) != -1) { stop.check(); total += count; if (total > maximum) throw new IOException("Превышен размер файла"); out.write(buffer, 0, count); } }
            } finally { active.remove(connection); connection.disconnect(); }
        }
    }
    /**
     * Carries the numeric HTTP status alongside the message.
     */
    static final class HttpError extends IOException { final int status; HttpError(int status) { super("Google Drive: HTTP " + status); this.status = status; } }
}
