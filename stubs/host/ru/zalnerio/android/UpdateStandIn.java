// Host side, not product code: a stand-in for the update server at https://api.example
// (/api/v1/update/android/<channel>) and https://updates.example (/downloads/<file>), on 127.0.0.1
// over plain HTTP; DeviceServiceStandIn answers the device service on the same server.
// Layout of the folder given to start: one sub-folder per channel (beta, stable), each holding one
// ZalneRio-<version>-android.apk (the version is read from the file name) and an update.properties
// beside it (UTF-8) with versionCode=, certificateSha256= (64 lowercase hex of the signer
// certificate) and notes=. A channel folder with no APK answers {"update":null}. Size and sha256 are
// computed from the APK on every request, and the description is signed with the release key (its
// public half is src/main/assets/release-public.txt; the private half lives only here). Downloads
// serve the APK of that name from any channel folder.
package ru.zalnerio.android;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Properties;

import org.json.JSONObject;

final class UpdateStandIn {
    /** The release key's private half (PKCS#8, unpadded URL-safe Base64). */
    private static final String KEY = "MEECAQAwEwYHKoZIzj0CAQYIKoZIzj0DAQcEJzAlAgEBBCAYpidJXz0dZt9Oosrpm-rpNdX7QwBYkjM9WUqwKpt7Cw";
    interface Body { byte[] get() throws Exception; }
    private final HttpServer server;
    private final File folder;

    private UpdateStandIn(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/v1/update/android/", exchange -> answer(exchange, () -> description(exchange.getRequestURI().getPath().substring(23))));
        server.createContext("/downloads/", exchange -> answer(exchange, () -> apk(exchange.getRequestURI().getPath().substring(11))));
        DeviceServiceStandIn.install(server);
        server.start();
    }

    /** Starts the server and routes api.example and updates.example to it. */
    static UpdateStandIn start(File folder) throws IOException {
        UpdateStandIn standIn = new UpdateStandIn(folder);
        Host.route("api.example", standIn.server.getAddress().getPort());
        Host.route("updates.example", standIn.server.getAddress().getPort());
        return standIn;
    }

    void stop() { server.stop(0); }

    private byte[] description(String channel) throws Exception {
        File[] apks = new File(folder, channel).listFiles((dir, name) -> name.matches("ZalneRio-.+-android\\.apk"));
        if (apks == null || apks.length == 0) return "{\"update\":null}".getBytes(StandardCharsets.UTF_8);
        String name = apks[0].getName();
        byte[] bytes = Files.readAllBytes(apks[0].toPath());
        Properties about = new Properties();
        try (Reader reader = Files.newBufferedReader(new File(apks[0].getParentFile(), "update.properties").toPath())) { about.load(reader); }
        JSONObject update = new JSONObject().put("product", "zalnerio-android").put("architecture", "android")
            .put("packageName", "ru.zalnerio.android").put("channel", channel).put("version", name.substring(9, name.length() - 12))
            .put("filename", name).put("url", AppUpdates.HOST + "/downloads/" + name).put("size", bytes.length)
            .put("sha256", AppUpdates.hex(MessageDigest.getInstance("SHA-256").digest(bytes)))
            .put("versionCode", Long.parseLong(about.getProperty("versionCode"))).put("certificateSha256", about.getProperty("certificateSha256"))
            .put("notes", about.getProperty("notes", "")).put("issuedAt", System.currentTimeMillis() / 1000);
        return new JSONObject().put("update", sign(AppUpdates.PURPOSE, update)).toString().getBytes(StandardCharsets.UTF_8);
    }

    private byte[] apk(String name) throws IOException {
        for (File channel : folder.listFiles(File::isDirectory))
            if (Arrays.asList(channel.list()).contains(name)) return Files.readAllBytes(new File(channel, name).toPath());
        return null;
    }

    /** The envelope SignedProtocol.verify reads: the payload as Base64 text, signed as "purpose.payload" with a raw r||s signature. */
    static JSONObject sign(String purpose, JSONObject payload) throws Exception {
        String text = SignedProtocol.b64(payload.toString().getBytes(StandardCharsets.UTF_8));
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(SignedProtocol.un64(KEY))));
        signature.update((purpose + "." + text).getBytes(StandardCharsets.UTF_8));
        return new JSONObject().put("purpose", purpose).put("payload", text)
            .put("signature", SignedProtocol.b64(SignedProtocol.derToRaw(signature.sign())));
    }

    /** A null body answers 404, a failure 500. */
    static void answer(HttpExchange exchange, Body body) throws IOException {
        byte[] bytes;
        int status = 200;
        try { bytes = body.get(); } catch (Exception failure) { bytes = String.valueOf(failure).getBytes(StandardCharsets.UTF_8); status = 500; }
        if (bytes == null) { bytes = new byte[0]; status = 404; }
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream output = exchange.getResponseBody()) { output.write(bytes); }
    }
}
