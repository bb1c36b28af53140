/*
 * Registers this installation with a remote device service, keeps its state in an encrypted file,
 * and reports runtime and device details. refresh drives the flow: it loads the state, records the
 * attempt, reads the bundled referral label once, gathers metadata, and verifies the signed
 * distribution asset. exchange then either activates (challenge, then activate) or sends a
 * heartbeat, signing each request with an Android Keystore EC key, and the verified license goes
 * back into the state. start and stop bracket foreground periods and add whole seconds to a
 * shared-preferences counter that seconds reads; all three share the static foreground and entered
 * fields under the class lock.
 */
package ru.zalnerio.android;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.StatFs;
import android.os.SystemClock;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class DeviceControl {
    /**
     * Sends body to path with the given headers and returns the parsed JSON reply; refresh passes
     * SignedProtocol::http, and exchange depends only on this interface.
     */
    interface Transport {
        JSONObject request(String path, JSONObject body, Map<String, String> headers) throws Exception;
    }

    /**
     * Keystore alias of the single signing key; identity looks it up on every run, so a changed
     * alias makes an already registered installation fail in identity instead of re-registering.
     */
    private static final String ALIAS = "zalnerio-device-control-v1";
    /**
     * Tasks submitted here run one at a time, in submission order, on one worker thread.
     */
    static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * Number of start calls not yet matched by stop; only the change from 0 to 1 opens a timing
     * span.
     */
    private static int foreground;
    /**
     * elapsedRealtime in milliseconds when the open span began, or -1 when no span is open;
     * seconds uses the sign to decide whether to add a live span.
     */
    private static long entered = -1L;

    static synchronized void start() {
        // elapsedRealtime is monotonic and ignores wall-clock changes; with start, start, stop the
        // count is 1 and the span keeps running.
        if (foreground++ == 0) entered = SystemClock.elapsedRealtime();
    }

    static synchronized void stop(Context context) {
        // A stop with the count already at 0 is ignored rather than driving it negative; only the
        // stop that brings the count to 0 closes the span.
        if (foreground <= 0 || --foreground != 0) return;
        // Integer division drops each span's sub-second remainder, e.g. 2 999 ms adds 2 seconds.
        long delta = Math.max(0L, (SystemClock.elapsedRealtime() - entered) / 1000L);
        SharedPreferences prefs = context.getSharedPreferences("device-runtime", Context.MODE_PRIVATE);
        // The read-add-write runs under the class lock, so concurrent stop and seconds calls in
        // this process don't interleave; apply persists asynchronously.
        prefs.edit().putLong("seconds", prefs.getLong("seconds", 0) + delta).apply();
        // Marks no span open, so seconds stops adding a live span.
        entered = -1L;
    }

    static synchronized long seconds(Context context) {
        long stored = context.getSharedPreferences("device-runtime", Context.MODE_PRIVATE).getLong("seconds", 0);
        long active = entered < 0 ? 0 : Math.max(0L, (SystemClock.elapsedRealtime() - entered) / 1000L);
        // Stored total plus the open span, capped at ten years (315 360 000 seconds) so an
        // oversized stored value is clipped.
        return Math.min(10L * 365L * 24L * 60L * 60L, stored + active);
    }

    /**
     * String heuristic for emulator builds: true if the fingerprint contains "generic" or
     * "emulator", or the model contains "sdk".
     */
    static boolean laboratory() {
        return Build.FINGERPRINT.contains("generic") || Build.MODEL.contains("sdk")
            || Build.FINGERPRINT.contains("emulator");
    }

    /**
     * A missing file yields an empty object, so a first run has no installation, referral,
     * lastAttempt or initialized flag; the context label passed to crypt is the same one save
     * uses.
     */
    static JSONObject state(Context context, Store store) throws Exception {
        File file = new File(context.getFilesDir(), "device-control.bin");
        if (!file.exists()) return new JSONObject();
        byte[] plain = Store.crypt(new AtomicFile(file).readFully(), store.key(), false, "device-control/v1");
        try {
            return SignedProtocol.json(new String(plain, StandardCharsets.UTF_8));
        }
        finally {
            // Zeroes the decrypted bytes even when parsing throws; the returned JSONObject still
            // holds the content.
            Arrays.fill(plain, (byte) 0);
        }
    }

    /**
     * startWrite writes to a separate file and finishWrite swaps it in, so an interrupted save
     * leaves the previous state readable.
     */
    static void save(Context context, Store store, JSONObject value) throws Exception {
        byte[] plain = value.toString().getBytes(StandardCharsets.UTF_8);
        try {
            byte[] encrypted = Store.crypt(plain, store.key(), true, "device-control/v1");
            AtomicFile file = new AtomicFile(new File(context.getFilesDir(), "device-control.bin"));
            java.io.FileOutputStream output = file.startWrite();
            try {
                output.write(encrypted);
                file.finishWrite(output);
            }
            catch (Exception exception) {
                // failWrite discards the partial file and keeps the old one; the exception still
                // reaches the caller.
                file.failWrite(output);
                throw exception;
            }
        }
        finally {Arrays.fill(plain, (byte) 0);}
    }

    /**
     * Returns the stored keystore pair, or makes a new one only when the state has no
     * installation. If the key is gone but an installation exists, it throws instead, because that
     * installation was activated with the old public key; the saved registration is left as it is.
     */
    static KeyPair identity(JSONObject state) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // AndroidKeyStore takes no stream or password; load(null) just opens it.
        keyStore.load(null);
        if (keyStore.containsAlias(ALIAS))
            return new KeyPair(keyStore.getCertificate(ALIAS).getPublicKey(),
                (PrivateKey) keyStore.getKey(ALIAS, null));
        if (!state.optString("installation").isEmpty())
            throw new GeneralSecurityException("Ключ устройства недоступен; сохранённая регистрация не заменена");
        // New key: P-256 EC, signing only, SHA-256 digest, matching the SHA256withECDSA used in
        // headers.
        KeyPairGenerator generator = KeyPairGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
        generator.initialize(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN)
            .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256).build());
        return generator.generateKeyPair();
    }

    /**
     * The signed message joins seven fields with newlines: a version tag, POST, the path,
     * installation id, timestamp, nonce, and a hash of request.toString(), so the body sent must
     * be that same serialization for the hash to correspond.
     */
    static Map<String, String> headers(String path, JSONObject request, String installation, KeyPair pair, long seconds) throws Exception {
        // seconds here is the Unix time in seconds that exchange receives as now, not the runtime
        // counter.
        String timestamp = Long.toString(seconds);
        // 24 random bytes per request; base64 of 24 bytes is 32 characters with no padding.
        String nonce = SignedProtocol.b64(random());
        String message = "ZalneRio.Request.v1\nPOST\n" + path + "\n" + installation + "\n"
            + timestamp + "\n" + nonce + "\n" + SignedProtocol.hash(request.toString().getBytes(StandardCharsets.UTF_8));
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(pair.getPrivate());
        signature.update(message.getBytes(StandardCharsets.UTF_8));
        Map<String, String> result = new HashMap<>();
        result.put("X-C2S-Installation", installation);
        result.put("X-C2S-Time", timestamp);
        result.put("X-C2S-Nonce", nonce);
        // Java returns ECDSA signatures DER-encoded; the header carries the derToRaw form,
        // base64-encoded.
        result.put("X-C2S-Signature", SignedProtocol.b64(SignedProtocol.derToRaw(signature.sign())));
        return result;
    }

    private static byte[] random() {byte[] value = new byte[24];new SecureRandom().nextBytes(value);return value;}

    /**
     * Works on a copy, so the caller's state is not modified. With no installation, it sends the
     * public key and distribution to challenge, then posts metadata plus key, distribution and
     * challenge to activate, signed under the public-key hash because no id exists yet; the reply
     * supplies the id. Otherwise it sends metadata as a heartbeat signed with the stored id.
     */
    static JSONObject exchange(JSONObject state, JSONObject metadata, JSONObject distribution, KeyPair pair,
        String serviceKey, Transport transport, long now) throws Exception {
        String installation = state.optString("installation");
        JSONObject response;
        if (installation.isEmpty()) {
            String publicKey = SignedProtocol.b64(pair.getPublic().getEncoded());
            JSONObject challenge = transport.request("/api/v1/challenge",
                new JSONObject().put("publicKey", publicKey).put("distribution", distribution), Collections.emptyMap());
            // Copies metadata through its string form so the activation fields don't land in the
            // caller's object.
            JSONObject activation = new JSONObject(metadata.toString())
                .put("publicKey", publicKey).put("distribution", distribution)
                .put("challenge", challenge.getString("challenge"));
            response = transport.request("/api/v1/activate", activation,
                headers("/api/v1/activate", activation, SignedProtocol.hash(pair.getPublic().getEncoded()), pair, now));
            installation = response.getString("installation");
        }
        else response = transport.request("/api/v1/heartbeat", metadata,
            headers("/api/v1/heartbeat", metadata, installation, pair, now));
        // verify checks the license signature for the expected tag under serviceKey and returns
        // the payload that the checks below read.
        JSONObject license = SignedProtocol.verify(response.getJSONObject("license").toString(),
            "ZalneRio.License.v1", serviceKey);
        // Requires the product name, a 32-character lowercase hex id equal to the license's,
        // expiresAt after now, issuedAt at most 300 s ahead, and a support code of C2S- plus 12
        // uppercase hex. With now 1000, expiresAt 1000 fails, issuedAt 1300 passes and 1301 fails.
        if (!license.getString("product").equals("zalnerio-android")
            || !installation.matches("[a-f0-9]{32}") || !license.getString("installation").equals(installation)
            || license.getLong("expiresAt") <= now || license.getLong("issuedAt") > now + 300
            || !license.getString("supportCode").matches("C2S-[A-F0-9]{12}"))
            throw new GeneralSecurityException("Ответ службы устройства не прошёл проверку");
        // lastSuccess is in milliseconds (now is seconds) because description builds a Date from
        // it; the stored license is the response object as received.
        return new JSONObject(state.toString())
            .put("installation", installation)
            .put("supportCode", license.getString("supportCode"))
            .put("license", response.getJSONObject("license"))
            .put("lastSuccess", now * 1000L).put("lastError", "");
    }

    /**
     * Control characters become spaces, then the result is trimmed and cut to max chars: "a\tb "
     * with max 2 becomes "a b", then "a ".
     */
    static String safe(String value, int max) {
        String result = value.replaceAll("[\\p{Cntrl}]", " ").trim();
        return result.substring(0, Math.min(result.length(), max));
    }

    /**
     * The record count comes from the local cards table, and is replaced by the mirror's records
     * count when the drive config is connected and has an accountHash.
     */
    static JSONObject metadata(Context context, Store store) throws Exception {
        JSONObject connection = DriveConfig.read(context, store);
        long records;
        try (Cursor cursor = store.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM cards", null)) {
            cursor.moveToFirst();
            records = cursor.getLong(0);
        }
        if (connection.optBoolean("connected") && !connection.optString("accountHash").isEmpty())
            try (WindowsMirror mirror = DrivePull.mirror(context, store, connection);
                Cursor cursor = mirror.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM records", null)) {
                cursor.moveToFirst();
                records = cursor.getLong(0);
            }
        // Only library.db and databases whose names start with windows-receive count toward bytes.
        long bytes = 0;
        for (String name : context.databaseList()) {
            File file = context.getDatabasePath(name);
            if (name.equals("library.db") || name.startsWith("windows-receive")) bytes += file.length();
        }
        String abi = Build.SUPPORTED_ABIS.length == 0 ? "unknown" : Build.SUPPORTED_ABIS[0];
        // Capped at 49 chars, then every character outside letters, digits, space, slash, dot,
        // underscore and hyphen becomes an underscore.
        String operatingSystem = safe("Android " + Build.VERSION.RELEASE + " API" + Build.VERSION.SDK_INT + " " + abi, 49)
            .replaceAll("[^A-Za-z0-9 /._-]", "_");
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memory);
        StatFs statFs = new StatFs(context.getFilesDir().getPath());
        // Collects at most 32 addresses from interfaces that are up and not loopback, skipping
        // loopback and link-local ones and cutting any %zone suffix; an error keeps what was
        // collected so far.
        JSONArray addresses = new JSONArray();
        try {
            for (java.util.Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
                interfaces.hasMoreElements() && addresses.length() < 32;) {
                NetworkInterface item = interfaces.nextElement();
                if (!item.isUp() || item.isLoopback()) continue;
                for (java.util.Enumeration<InetAddress> values = item.getInetAddresses();
                    values.hasMoreElements() && addresses.length() < 32;) {
                    InetAddress address = values.nextElement();
                    if (!address.isLoopbackAddress() && !address.isLinkLocalAddress())
                        addresses.put(address.getHostAddress().split("%")[0]);
                }
            }
        }
        catch (Exception ignored) {
        }
        // screen is "WxH @ P%" with P = density×100 rounded, e.g. density 2.75 gives 275%; cpu
        // uses SOC_MODEL on API 31+ and the primary ABI below that.
        return new JSONObject().put("version", AppUpdates.version(context))
            .put("os", operatingSystem).put("records", records).put("bytes", bytes)
            .put("computerName", safe(Build.MANUFACTURER + " " + Build.MODEL, 128))
            .put("userName", "Пользователь Android")
            .put("screen", metrics.widthPixels + "x" + metrics.heightPixels + " @ "
                + Math.round(metrics.density * 100) + "%")
            .put("cpu", safe((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? Build.SOC_MODEL : abi)
                + " · " + Runtime.getRuntime().availableProcessors() + " CPU", 256))
            .put("gpu", new JSONArray()).put("ramBytes", memory.totalMem)
            .put("disks", new JSONArray().put(new JSONObject()
                .put("model", "Внутреннее хранилище Android")
                .put("bytes", statFs.getTotalBytes())))
            .put("localAddresses", addresses).put("runtimeSeconds", seconds(context))
            .put("syncEmail", connection.optBoolean("connected")
                ? connection.optString("accountLabel") : "");
    }

    /**
     * Holds the class lock that start, stop and seconds also take for the whole network exchange;
     * metadata calls seconds again under this lock, which works because Java monitors are
     * reentrant.
     */
    static synchronized String refresh(Context context, Store store, boolean immediate) throws Exception {
        JSONObject state = state(context, store);
        // Unless immediate, a call within 300 000 ms (five minutes) of the last attempt returns
        // the cached description with no network call; a missing lastAttempt reads as 0, so the
        // first call proceeds.
        if (!immediate && System.currentTimeMillis() - state.optLong("lastAttempt") < 300000)
            return description(state);
        // Written to disk by whichever save runs next: the initialization save, the success save,
        // or the failure save.
        state.put("lastAttempt", System.currentTimeMillis());
        // On the first run the referral code comes from a bundled asset; a missing asset means an
        // empty label. A non-empty label that isn't 32 lowercase hex throws before initialized is
        // saved, so the next call reads it again.
        if (!state.optBoolean("initialized")) {
            String label = "";
            try {
                label = SignedProtocol.json(SignedProtocol.asset(context, "referral.json"))
                    .optString("code");
            }
            catch (java.io.FileNotFoundException ignored) {
            }
            if (!label.isEmpty() && !label.matches("[a-f0-9]{32}"))
                throw new IOException("Неверная метка дистрибутива");
            state.put("referral", label).put("initialized", true);
            // Saved at once, so the referral stays fixed even if the exchange below fails.
            save(context, store, state);
        }
        try {
            JSONObject metadata = metadata(context, store);
            if (!state.optString("referral").isEmpty())
                metadata.put("referral", state.getString("referral"));
            // The distribution asset must verify against the bundled release key before it is
            // sent; a failure goes to the catch below.
            JSONObject distribution = SignedProtocol.json(SignedProtocol.asset(context, "distribution.json"));
            SignedProtocol.verify(distribution.toString(), "ZalneRio.Distribution.v1",
                SignedProtocol.asset(context, "release-public.txt"));
            JSONObject updated = exchange(state, metadata, distribution, identity(state),
                SignedProtocol.asset(context, "license-public.txt"), SignedProtocol::http,
                System.currentTimeMillis() / 1000);
            save(context, store, updated);
            return description(updated);
        }
        catch (Exception exception) {
            state.put("lastError", "Служба устройства недоступна или ответ не прошёл проверку. Повторите позже; локальные данные сохранены.");
            save(context, store, state);
            throw exception;
        }
    }

    /**
     * Unregistered devices get a fixed message; otherwise the text gives the support code, the
     * last success time as dd.MM.yyyy HH:mm in the default time zone, and lastError on a new line
     * if present.
     */
    static String description(JSONObject state) {
        if (state.optString("supportCode").isEmpty())
            return "Устройство ещё не зарегистрировано на сервере.";
        return "Код устройства: " + state.optString("supportCode") + "\nПоследняя связь: "
            + new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.ROOT).format(new Date(state.optLong("lastSuccess")))
            + (state.optString("lastError").isEmpty() ? "" : "\n" + state.optString("lastError"));
    }
}
