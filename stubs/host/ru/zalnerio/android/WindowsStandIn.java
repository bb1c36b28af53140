// Stand-in, not product code: plays the Windows desktop program's part. From a plain JSON
// description it writes the exchange files into one folder the way the app reads them
// (WindowsEnvelope, WindowsMirror.receive/receiveArchive, SyncIntegrity, VaultReceive).
// Command line: WindowsStandIn <description.json> <folder>
//
// Description:
// {"password": "exchange password",
//  "device": "32 lowercase hex (optional: the folder's existing c2s3-k device, else a new one)",
//  "cards": [{"Id": "optional; default from the device and the card's position in the list",
//             "Title": "", "Text": "", "Folder": "a/b", "Tags": ["x", "y"] or "x, y", "Favorite": true,
//             "Revision": "optional", ...any other card field, passed as given...,
//             "Files": [{"name": "a.png", "mime": "image/png", "path": "file on disk" | "base64": "..."}]}],
//  "catalog": [{"Kind": "folder"|"tag"|"filter"|"set"|"view"|"order", "Name": "...", "Fields": {"Color": "#ff0000"}}],
//  "vault": "path to a .kdbx file (optional)"}
// Filled in: card Revision, Clock, Created, Updated, Files[] {Id, Name, Size, Sha256, Mime};
// catalog ids (CatalogChanges.id), cells {Value, Revision, Device, Clock} and "@alive": true.
//
// Writing again into the same folder adds to it, as the program does: the device key file stays,
// old packets stay, and only cards that are new, changed, or carry another Revision go into a new
// text packet (Clock[device] one higher, so the new version wins). Attachment blobs are named by
// content and written once; a changed catalog gets a new full catalog packet; a changed vault file
// gets a new vault packet. Nothing is removed: cards or catalog objects left out of the
// description stay as they were delivered.
package ru.zalnerio.android;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WindowsStandIn {
    private WindowsStandIn() { }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) { System.err.println("WindowsStandIn <description.json> <folder>"); System.exit(2); }
        write(new JSONObject(new String(Files.readAllBytes(new File(args[0]).toPath()), StandardCharsets.UTF_8)), new File(args[1]));
    }

    static void write(JSONObject description, File folder) throws Exception {
        if (!folder.isDirectory() && !folder.mkdirs()) throw new java.io.IOException("No folder " + folder);
        String password = description.getString("password");
        File[] keys = list(folder, "c2s3-k-[a-f0-9]{32}\\.key");
        String device = description.optString("device", keys.length > 0 ? keys[0].getName().substring(7, 39) : random(16));
        File keyFile = new File(folder, "c2s3-k-" + device + ".key");
        byte[] key;
        if (keyFile.exists()) key = unlock(password, read(keyFile));
        else { key = bytes(32); put(keyFile, lock(password, key)); }
        JSONArray cards = description.optJSONArray("cards");
        if (cards != null) cards(cards, folder, device, key);
        JSONArray catalog = description.optJSONArray("catalog");
        if (catalog != null) catalog(catalog, folder, device, password);
        if (!description.optString("vault").isEmpty()) vault(read(new File(description.getString("vault"))), folder, device, password);
    }

    private static void cards(JSONArray given, File folder, String device, byte[] key) throws Exception {
        // The newest version already delivered of each card, by this device's clock.
        Map<String, JSONObject> sent = new HashMap<>();
        for (File packet : list(folder, "c2s3-p-" + device + "-[a-f0-9]{32}\\.bin")) {
            JSONArray old = new JSONObject(new String(open(key, packet.getName(), read(packet)), StandardCharsets.UTF_8)).getJSONArray("Cards");
            for (int i = 0; i < old.length(); i++) { JSONObject c = old.getJSONObject(i), before = sent.get(c.getString("Id"));
                if (before == null || tick(c, device) > tick(before, device)) sent.put(c.getString("Id"), c); }
        }
        JSONArray out = new JSONArray();
        for (int i = 0; i < given.length(); i++) {
            JSONObject g = given.getJSONObject(i), card = new JSONObject().put("Title", "").put("Text", "");
            card.put("Id", g.optString("Id", hex(sha256((device + "/card/" + i).getBytes(StandardCharsets.UTF_8))).substring(0, 32).toLowerCase()));
            for (Iterator<String> k = g.keys(); k.hasNext(); ) { String name = k.next(); if (!name.equals("Files") && !name.equals("Tags")) card.put(name, g.get(name)); }
            Object tags = g.opt("Tags");
            if (tags instanceof JSONArray) { StringBuilder s = new StringBuilder(); for (int t = 0; t < ((JSONArray) tags).length(); t++) s.append(t > 0 ? ", " : "").append(((JSONArray) tags).getString(t)); card.put("Tags", s.toString()); }
            else if (tags != null) card.put("Tags", tags);
            JSONArray files = g.optJSONArray("Files");
            if (files != null) {
                JSONArray links = new JSONArray();
                for (int f = 0; f < files.length(); f++) {
                    JSONObject file = files.getJSONObject(f);
                    byte[] body = file.has("path") ? read(new File(file.getString("path"))) : Base64.getDecoder().decode(file.getString("base64"));
                    String sha = hex(sha256(body)), id = sha.substring(0, 32).toLowerCase();
                    File blob = new File(folder, "c2s3-b-" + device + "-" + id + ".bin");
                    if (!blob.exists()) put(blob, seal(key, blob.getName(), body));
                    links.put(new JSONObject().put("Id", id).put("Name", file.optString("name")).put("Size", body.length).put("Sha256", sha).put("Mime", file.optString("mime", "application/octet-stream")));
                }
                card.put("Files", links);
            }
            JSONObject before = sent.get(card.getString("Id"));
            if (before != null && (g.has("Revision") ? g.getString("Revision").equals(before.getString("Revision")) : same(card, before))) continue;
            String now = Instant.now().toString();
            if (!card.has("Revision")) card.put("Revision", random(16));
            if (!card.has("Clock")) card.put("Clock", (before == null ? new JSONObject() : new JSONObject(before.getJSONObject("Clock").toString())).put(device, before == null ? 1 : tick(before, device) + 1));
            if (!card.has("Created")) card.put("Created", before == null ? now : before.optString("Created", now));
            if (!card.has("Updated")) card.put("Updated", now);
            out.put(card);
        }
        // A text packet holds 1 to 128 cards.
        for (int start = 0; start < out.length(); start += 128) {
            JSONArray part = new JSONArray();
            for (int i = start; i < Math.min(out.length(), start + 128); i++) part.put(out.get(i));
            String id = random(16), name = "c2s3-p-" + device + "-" + id + ".bin";
            byte[] plain = new JSONObject().put("Format", "ZalneRio").put("Version", 3).put("Device", device).put("Id", id).put("Cards", part).toString().getBytes(StandardCharsets.UTF_8);
            put(new File(folder, name), seal(key, name, plain));
        }
    }

    private static long tick(JSONObject card, String device) { JSONObject clock = card.optJSONObject("Clock"); return clock == null ? 0 : clock.optLong(device); }

    /** Same content once the fields filled in here are left out (unless the description gave them). */
    private static boolean same(JSONObject card, JSONObject before) throws Exception {
        JSONObject old = new JSONObject(before.toString());
        for (String name : new String[] {"Revision", "Clock", "Created", "Updated"}) if (!card.has(name)) old.remove(name);
        return CardVersions.canonical(old).equals(CardVersions.canonical(card));
    }

    private static void catalog(JSONArray given, File folder, String device, String password) throws Exception {
        TreeMap<String, JSONObject> objects = new TreeMap<>();
        long clock = 0;
        for (File packet : list(folder, "c2s3-m-" + device + "-[A-F0-9]{64}\\.bin")) {
            JSONObject old = new JSONObject(new String(unlock(password, read(packet)), StandardCharsets.UTF_8)).getJSONObject("Objects");
            for (Iterator<String> ids = old.keys(); ids.hasNext(); ) {
                String id = ids.next(); JSONObject in = old.getJSONObject(id), have = objects.get(id);
                if (have == null) objects.put(id, have = new JSONObject().put("Kind", in.getString("Kind")).put("Name", in.getString("Name")).put("Fields", new JSONObject()));
                for (Iterator<String> f = in.getJSONObject("Fields").keys(); f.hasNext(); ) {
                    String field = f.next(); JSONObject cell = in.getJSONObject("Fields").getJSONObject(field), current = have.getJSONObject("Fields").optJSONObject(field);
                    clock = Math.max(clock, cell.getLong("Revision"));
                    if (current == null || cell.getLong("Revision") > current.getLong("Revision")) have.getJSONObject("Fields").put(field, cell);
                }
            }
        }
        boolean changed = false;
        for (int i = 0; i < given.length(); i++) {
            JSONObject g = given.getJSONObject(i);
            String kind = g.getString("Kind"), name = g.getString("Name"), id = CatalogChanges.id(kind, name);
            JSONObject have = objects.get(id);
            if (have == null) objects.put(id, have = new JSONObject().put("Kind", kind).put("Name", name).put("Fields", new JSONObject()));
            JSONObject values = g.has("Fields") ? new JSONObject(g.getJSONObject("Fields").toString()) : new JSONObject();
            if (!values.has("@alive")) values.put("@alive", true);
            for (String field : CatalogChanges.keys(values)) {
                JSONObject current = have.getJSONObject("Fields").optJSONObject(field);
                if (current != null && CardVersions.canonical(current.get("Value")).equals(CardVersions.canonical(values.get(field)))) continue;
                JSONObject vector = current == null ? new JSONObject() : new JSONObject(current.getJSONObject("Clock").toString());
                have.getJSONObject("Fields").put(field, new JSONObject().put("Value", values.get(field)).put("Revision", ++clock).put("Device", device).put("Clock", vector.put(device, clock)));
                changed = true;
            }
        }
        if (!changed) return;
        JSONObject all = new JSONObject();
        for (Map.Entry<String, JSONObject> e : objects.entrySet()) all.put(e.getKey(), e.getValue());
        byte[] plain = new JSONObject().put("Version", 1).put("Objects", all).toString().getBytes(StandardCharsets.UTF_8);
        put(new File(folder, "c2s3-m-" + device + "-" + hex(sha256(plain)) + ".bin"), lock(password, plain));
    }

    private static void vault(byte[] kdbx, File folder, String device, String password) throws Exception {
        File[] identities = list(folder, "c2sv1-i-[a-f0-9]{32}\\.key");
        JSONObject identity;
        if (identities.length > 0) identity = new JSONObject(new String(unlock(password, read(identities[0])), StandardCharsets.UTF_8));
        else {
            identity = new JSONObject().put("Version", 1).put("Library", random(16)).put("Vault", random(16)).put("Key", Base64.getEncoder().encodeToString(bytes(32)));
            put(new File(folder, "c2sv1-i-" + identity.getString("Vault") + ".key"), lock(password, identity.toString().getBytes(StandardCharsets.UTF_8)));
        }
        String library = identity.getString("Library"), vault = identity.getString("Vault"), id = hex(sha256(kdbx)).substring(0, 32).toLowerCase();
        byte[] key = Base64.getDecoder().decode(identity.getString("Key"));
        // Packets are named by content, so an unchanged vault file adds nothing.
        if (list(folder, "c2sv1-p-" + vault + "-[a-f0-9]{32}-[0-9]{18}-" + id + "\\.bin").length > 0) return;
        String name = "c2sv1-p-" + vault + "-" + device + "-" + String.format("%018d", System.currentTimeMillis()) + "-" + id + ".bin";
        String packet = new JSONObject().put("LibraryId", library).put("VaultId", vault).put("PacketId", id)
                .put("Bytes", Base64.getEncoder().encodeToString(seal(key, "ZalneRio/vault-kdbx/v1/" + library + "/" + vault + "/" + id, kdbx))).toString();
        // The MAC covers the Packet text exactly as written (one line, so no indent to strip).
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        mac.update(("ZalneRio/vault-file/v1/" + name + "\n").getBytes(StandardCharsets.UTF_8));
        String auth = hex(mac.doFinal(packet.getBytes(StandardCharsets.UTF_8)));
        put(new File(folder, name), ("{\"Packet\":" + packet + ",\"Authentication\":\"" + auth + "\"}").getBytes(StandardCharsets.UTF_8));
    }

    // E(K, aad, m) = nonce[12] | tag[16] | ciphertext, AES-256-GCM.
    static byte[] seal(byte[] key, String aad, byte[] plain) throws Exception {
        byte[] nonce = bytes(12);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
        cipher.updateAAD(aad.getBytes(StandardCharsets.UTF_8));
        byte[] sealed = cipher.doFinal(plain), out = new byte[28 + plain.length];
        System.arraycopy(nonce, 0, out, 0, 12);
        System.arraycopy(sealed, plain.length, out, 12, 16);
        System.arraycopy(sealed, 0, out, 28, plain.length);
        return out;
    }

    static byte[] open(byte[] key, String aad, byte[] box) throws Exception {
        byte[] sealed = new byte[box.length - 12];
        System.arraycopy(box, 28, sealed, 0, box.length - 28);
        System.arraycopy(box, 12, sealed, box.length - 28, 16);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, Arrays.copyOf(box, 12)));
        cipher.updateAAD(aad.getBytes(StandardCharsets.UTF_8));
        return cipher.doFinal(sealed);
    }

    private static final byte[] MAGIC = "C2SENC01".getBytes(StandardCharsets.US_ASCII);
    private static final String LABEL = "ZalneRio/password-envelope/v1";

    // PE(pw, m) = magic[8] | salt[32] | E(PBKDF2-HMAC-SHA256(pw, salt, 600000, 32), label, m).
    static byte[] lock(String password, byte[] plain) throws Exception {
        byte[] salt = bytes(32), body = seal(derive(password, salt), LABEL, plain), out = new byte[40 + body.length];
        System.arraycopy(MAGIC, 0, out, 0, 8);
        System.arraycopy(salt, 0, out, 8, 32);
        System.arraycopy(body, 0, out, 40, body.length);
        return out;
    }

    static byte[] unlock(String password, byte[] box) throws Exception {
        return open(derive(password, Arrays.copyOfRange(box, 8, 40)), LABEL, Arrays.copyOfRange(box, 40, box.length));
    }

    private static byte[] derive(String password, byte[] salt) throws Exception {
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(new PBEKeySpec(password.toCharArray(), salt, 600_000, 256)).getEncoded();
    }

    private static byte[] bytes(int n) { byte[] b = new byte[n]; new SecureRandom().nextBytes(b); return b; }
    private static String random(int n) { return hex(bytes(n)).toLowerCase(); }
    private static String hex(byte[] b) { return HexFormat.of().withUpperCase().formatHex(b); }
    private static byte[] sha256(byte[] b) throws Exception { return MessageDigest.getInstance("SHA-256").digest(b); }
    private static byte[] read(File f) throws Exception { return Files.readAllBytes(f.toPath()); }

    private static File[] list(File folder, String pattern) {
        File[] found = folder.listFiles((dir, name) -> name.matches(pattern));
        if (found == null) return new File[0];
        Arrays.sort(found);
        return found;
    }

    /** Whole files only: written aside under a name no reader takes, then moved into place. */
    private static void put(File target, byte[] body) throws Exception {
        File part = new File(target.getParentFile(), ".part-" + target.getName());
        Files.write(part.toPath(), body);
        Files.move(part.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    }
}
