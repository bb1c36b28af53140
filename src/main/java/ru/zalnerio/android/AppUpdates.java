/*
 * Fetches a signed update description for the user's channel, checks it with SignedProtocol.verify
 * and strict field rules, and caches the envelope in its own preferences. check fetches from the
 * network and cached re-parses the stored envelope; both produce an AppUpdates instance that newer
 * compares against the installed package. download streams the APK to a temporary file in the
 * cache, then checks its size, SHA-256, package name, version and signer against the description
 * before moving it into place. install then hands the file to the system package installer through
 * a content URI.
 */
package ru.zalnerio.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

final class AppUpdates {
    /**
     * parse requires the download url to be exactly this prefix plus /downloads/ plus the expected
     * filename.
     */
    static final String HOST = "https://updates.example";
    /**
     * Passed to SignedProtocol.verify together with the public key from the asset file.
     */
    static final String PURPOSE = "ZalneRio.Update.v1";
    static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    final String version;
    final String filename;
    final String url;
    final String sha256;
    final String notes;
    final long size;
    final long code;
    final String certificate;

    /**
     * Expects an object that parse has already checked; each get call throws if its key is
     * missing.
     */
    AppUpdates(JSONObject update) throws Exception {
        version = update.getString("version");
        filename = update.getString("filename");
        url = update.getString("url");
        sha256 = update.getString("sha256");
        notes = update.getString("notes");
        size = update.getLong("size");
        code = update.getLong("versionCode");
        certificate = update.getString("certificateSha256");
    }

    static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("app-updates", Context.MODE_PRIVATE);
    }

    /**
     * Any stored value other than "stable", including no value at all, means beta.
     */
    static String channel(Context ctx) {
        return prefs(ctx).getString("channel", "beta").equals("stable")
            ? "stable" : "beta";
    }

    // Compares up to four dot-separated numeric parts; missing parts count as zero.
    static int compare(String left, String right) {
        String[] l = left.split("\\.");
        String[] r = right.split("\\.");
        for (int i = 0; i < 4; i++) {
            int a = i < l.length ? Integer.parseInt(l[i]) : 0;
            int b = i < r.length ? Integer.parseInt(r[i]) : 0;
            if (a != b) return Integer.compare(a, b);
        }
        return 0;
    }

    /**
     * now is in seconds. A stable release is accepted on either channel, but a beta one only when
     * beta was requested. issuedAt may be at most 300 seconds ahead of now.
     */
    static AppUpdates parse(String envelope, String key, String requestedChannel, long now)
        throws Exception {
        JSONObject object = SignedProtocol.verify(envelope, PURPOSE, key);
        String version = object.getString("version");
        // The expected filename is derived from the version, so the filename and url fields must
        // agree with the signed version.
        String filename = "ZalneRio-" + version + "-android.apk";
        if (!object.getString("product").equals("zalnerio-android") ||
            !object.getString("architecture").equals("android") ||
            !object.getString("packageName").equals("ru.zalnerio.android") ||
            !(object.getString("channel").equals("stable") || requestedChannel.equals("beta") &&
                object.getString("channel").equals("beta")) ||
            !version.matches("[0-9]{1,5}\\.[0-9]{1,5}(?:\\.[0-9]{1,5}){0,2}") ||
            !object.getString("filename").equals(filename) ||
            !object.getString("url").equals(HOST + "/downloads/" + filename) ||
            !object.getString("sha256").matches("[a-f0-9]{64}") ||
            !object.getString("certificateSha256").matches("[a-f0-9]{64}") ||
            object.getLong("size") < 1 || object.getLong("size") > 200_000_000 ||
            object.getLong("versionCode") < 1 || object.getLong("versionCode") > 2_100_000_000 ||
            object.getLong("issuedAt") > now + 300 || object.getLong("issuedAt") < 1 ||
            object.getString("notes").length() > 6000)
            throw new GeneralSecurityException("Неверные параметры Android-обновления");
        return new AppUpdates(object);
    }

    /**
     * Returns null when nothing is cached. Otherwise the stored envelope is verified again against
     * the current channel, so a cached beta envelope throws once the channel is stable.
     */
    static AppUpdates cached(Context ctx) throws Exception {
        String envelope = prefs(ctx).getString("envelope", "");
        if (envelope.isEmpty()) return null;
        return parse(envelope, SignedProtocol.asset(ctx, "release-public.txt"),
            channel(ctx), System.currentTimeMillis() / 1000);
    }

    static AppUpdates check(Context ctx) throws Exception {
        String requestedChannel = channel(ctx);
        // The attempt time is recorded before the request, so it is stored even when the check
        // fails.
        prefs(ctx).edit().putLong("attempt", System.currentTimeMillis()).apply();
        JSONObject response = SignedProtocol.http("/api/v1/update/android/" +
            requestedChannel, null, Collections.emptyMap());
        // A null update becomes an empty envelope, which is saved below and clears the cached
        // envelope.
        String envelope = response.isNull("update") ? "" :
            response.getJSONObject("update").toString();
        AppUpdates available = envelope.isEmpty() ? null : parse(envelope,
            SignedProtocol.asset(ctx, "release-public.txt"), requestedChannel,
            System.currentTimeMillis() / 1000);
        // The channel is read again after the network call; if it changed meanwhile, the result is
        // discarded before anything is stored.
        if (!channel(ctx).equals(requestedChannel))
            throw new IOException("Канал изменён; повторите проверку");
        prefs(ctx).edit().putString("envelope", envelope)
            .putLong("success", System.currentTimeMillis()).apply();
        return available;
    }

    /**
     * getLongVersionCode on Android P and later; older releases only have the int field.
     */
    static long versionCode(PackageInfo info) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? info.getLongVersionCode() : info.versionCode;
    }

    static String version(Context ctx) {
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (Exception exception) {
            return "0.17";
        }
    }

    /**
     * Both the version name and the version code must be strictly higher than the installed ones;
     * any exception counts as not newer.
     */
    static boolean newer(Context ctx, AppUpdates update) {
        try {
            return update != null && compare(update.version, version(ctx)) > 0 &&
                update.code > versionCode(
                    ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0));
        } catch (Exception exception) {
            return false;
        }
    }

    static String certificate(PackageInfo info) throws Exception {
        Signature[] signatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
            info.signingInfo != null ?
            info.signingInfo.getApkContentsSigners() : info.signatures;
        // Exactly one signer is required; both no signer and several signers are rejected.
        if (signatures == null || signatures.length != 1)
            throw new GeneralSecurityException("Неизвестная подпись APK");
        return SignedProtocol.hash(signatures[0].toByteArray());
    }

    static String hex(byte[] value) {
        StringBuilder result = new StringBuilder();
        // %02x on a byte yields two lowercase digits, so -1 becomes "ff", matching the lowercase
        // hex that parse requires.
        for (byte item : value) result.append(String.format(Locale.ROOT, "%02x", item));
        return result.toString();
    }

    File download(Context ctx, AtomicBoolean cancelled) throws Exception {
        File directory = new File(ctx.getCacheDir(), "updates");
        if (!directory.exists() && !directory.mkdirs())
            throw new IOException("Нет места для обновления");
        // The data goes to a uniquely named temporary file and reaches the final name only after
        // every check passes.
        File part = File.createTempFile("receive-", ".part", directory);
        File destination = new File(directory, filename);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so any 3xx response fails the HTTP_OK check.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(15_000);
        try {
            // An unknown length (-1) is allowed; the size is then enforced while streaming.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK ||
                connection.getContentLengthLong() >= 0 &&
                connection.getContentLengthLong() != size)
                throw new IOException("Размер APK не совпадает");
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long copied = 0;
            long started = SystemClock.elapsedRealtime();
            try (InputStream input = connection.getInputStream();
                 FileOutputStream output = new FileOutputStream(part)) {
                byte[] buffer = new byte[64 * 1024];
                for (int count; (count = input.read(buffer)) != -1;) {
                    if (cancelled.get()) throw new CancellationException();
                    // The 120-second total limit is checked only after each read returns, so a
                    // stalled read is ended by the 15-second read timeout instead.
                    if (SystemClock.elapsedRealtime() - started > 120_000)
                        throw new IOException("Истекло время загрузки");
                    copied += count;
                    // Stops as soon as more bytes arrive than the description declares, without
                    // reading the rest.
                    if (copied > size)
                        throw new IOException("APK больше описания");
                    digest.update(buffer, 0, count);
                    output.write(buffer, 0, count);
                }
            }
            // A short file fails here even if no error occurred while reading.
            if (copied != size || !hex(digest.digest()).equals(sha256))
                throw new GeneralSecurityException("SHA256 APK не совпадает");
            // The downloaded package must match the signed description and be signed like this app.
            int signatureFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
            PackageInfo remote = ctx.getPackageManager().getPackageArchiveInfo(
                part.getPath(), signatureFlags);
            PackageInfo installed = ctx.getPackageManager().getPackageInfo(
                ctx.getPackageName(), signatureFlags);
            // The archive must match the package name, version name, version code and certificate
            // from the description, the installed app must carry that same certificate, and the
            // update must still be newer than what is installed.
            if (remote == null || !ctx.getPackageName().equals(remote.packageName) ||
                !version.equals(remote.versionName) || versionCode(remote) != code ||
                !certificate(remote).equals(certificate) ||
                !certificate(installed).equals(certificate) || !newer(ctx, this))
                throw new GeneralSecurityException(
                    "Пакет или подпись APK не совпадают с установленным приложением");
            // Last cancellation point; once the move has started the file is kept.
            if (cancelled.get()) throw new CancellationException();
            Files.move(part.toPath(), destination.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        } finally {
            connection.disconnect();
            // After a successful move the temporary file no longer exists; on any failure it is
            // deleted here.
            if (part.exists()) part.delete();
        }
        return destination;
    }

    /**
     * The URI uses the package name plus ".updates" as authority and the file name as path, and
     * the read grant lets the installer open it.
     */
    static void install(Activity activity, File file) {
        Uri uri = Uri.parse("content://" + activity.getPackageName() +
            ".updates/" + file.getName());
        activity.startActivity(new Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
    }
}
