// Host side, not product code: a stand-in for the update server at https://api.example
// (/api/v1/update/android/<channel>) and https://updates.example (/downloads/<file>), on 127.0.0.1
// over plain HTTP; DeviceServiceStandIn answers the device service on the same server.
// Layout of the folder given to start: one sub-folder per channel (beta, stable), each holding an
// update.properties (UTF-8) with version=, versionCode=, notes= and, to try a package signed by
// another key, signer=other. A channel folder without it answers {"update":null}. When the channel
// is asked for and its ZalneRio-<version>-android.apk is missing, the stand-in builds that package
// beside update.properties: aapt makes it from a manifest with package ru.zalnerio.android and that
// versionName and versionCode, and it gets a JAR (v1) signature by the key named by signer=
// (release by default) in stubs/host/apk-signing.p12 (PKCS#12, password "stand-in"; the release
// key is the one the installed app is signed with, see Host). It prints the built file's size and
// SHA-256. Size and sha256 are computed from the APK on every request, certificateSha256 from the
// release certificate, and the description is signed with the release key of update descriptions
// (its public half is src/main/assets/release-public.txt; the private half lives only here).
// Downloads serve the APK of that name from any channel folder.
package ru.zalnerio.android;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Properties;
import java.util.zip.ZipFile;

import jdk.security.jarsigner.JarSigner;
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
        File properties = new File(new File(folder, channel), "update.properties");
        if (!properties.isFile()) return "{\"update\":null}".getBytes(StandardCharsets.UTF_8);
        Properties about = new Properties();
        try (Reader reader = Files.newBufferedReader(properties.toPath())) { about.load(reader); }
        File apk = build(properties.getParentFile(), about);
        String name = apk.getName();
        byte[] bytes = Files.readAllBytes(apk.toPath());
        JSONObject update = new JSONObject().put("product", "zalnerio-android").put("architecture", "android")
            .put("packageName", "ru.zalnerio.android").put("channel", channel).put("version", about.getProperty("version"))
            .put("filename", name).put("url", AppUpdates.HOST + "/downloads/" + name).put("size", bytes.length)
            .put("sha256", SignedProtocol.hash(bytes))
            .put("versionCode", Long.parseLong(about.getProperty("versionCode")))
            .put("certificateSha256", SignedProtocol.hash(key("release").getCertificate().getEncoded()))
            .put("notes", about.getProperty("notes", "")).put("issuedAt", System.currentTimeMillis() / 1000);
        return new JSONObject().put("update", sign(AppUpdates.PURPOSE, update)).toString().getBytes(StandardCharsets.UTF_8);
    }

    /** The channel's package: built with aapt and signed when missing. */
    private static File build(File channel, Properties about) throws Exception {
        File apk = new File(channel, "ZalneRio-" + about.getProperty("version") + "-android.apk");
        if (apk.exists()) return apk;
        File work = Files.createTempDirectory("apk").toFile(), manifest = new File(work, "AndroidManifest.xml"), unsigned = new File(work, "unsigned.apk");
        Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"ru.zalnerio.android\" android:versionCode=\""
            + about.getProperty("versionCode") + "\" android:versionName=\"" + about.getProperty("version") + "\"/>\n").getBytes(StandardCharsets.UTF_8));
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", unsigned.getPath())
            .redirectErrorStream(true).start();
        String output = new String(aapt.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (aapt.waitFor() != 0) throw new IOException("aapt: " + output);
        String signer = about.getProperty("signer", "release");
        try (ZipFile zip = new ZipFile(unsigned); OutputStream out = new FileOutputStream(apk)) { new JarSigner.Builder(key(signer)).build().sign(zip, out); }
        for (File file : new File[] {manifest, unsigned, work}) file.delete();
        byte[] bytes = Files.readAllBytes(apk.toPath());
        System.out.println("(update stand-in built " + channel.getName() + "/" + apk.getName() + ": " + bytes.length + " bytes, SHA-256 "
            + SignedProtocol.hash(bytes) + ", signed by " + signer + ")");
        return apk;
    }

    /** A key of stubs/host/apk-signing.p12: "release" (the app's) or "other". */
    static KeyStore.PrivateKeyEntry key(String alias) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream("stubs/host/apk-signing.p12")) { store.load(input, "stand-in".toCharArray()); }
        KeyStore.Entry entry = store.getEntry(alias, new KeyStore.PasswordProtection("stand-in".toCharArray()));
        if (entry == null) throw new IllegalArgumentException("No key " + alias + " in stubs/host/apk-signing.p12");
        return (KeyStore.PrivateKeyEntry) entry;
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
