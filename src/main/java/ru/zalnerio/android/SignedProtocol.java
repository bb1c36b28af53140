/*
 * Helpers for a signed JSON exchange: strict URL-safe Base64, bounded stream reading, a strict
 * JSON parser, conversion between raw and DER ECDSA signatures, envelope verification and a
 * size-capped HTTPS call. verify parses the envelope with json, checks the key, converts the raw
 * signature with rawToDer, then parses the decoded payload with json again. http reads its
 * response through read and json. No state is kept between calls.
 */
package ru.zalnerio.android;

import android.content.Context;
import android.util.Base64;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class SignedProtocol {
    /**
     * Accepts only the unpadded URL-safe alphabet, so '=', '+', '/', whitespace or an empty string
     * fail the pattern before decoding.
     */
    static byte[] un64(String value) {
        if (!value.matches("[A-Za-z0-9_-]+")) throw new IllegalArgumentException();
        return Base64.decode(value, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    static String b64(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    static String hash(byte[] bytes) throws Exception {
        return WindowsMirror.hash(bytes);
    }

    /**
     * Reads a bundled asset of at most 64,000 bytes as UTF-8, with surrounding whitespace trimmed.
     */
    static String asset(Context context, String name) throws Exception {
        try (InputStream input = context.getAssets().open(name)) {
            return new String(read(input, 64_000), StandardCharsets.UTF_8).trim();
        }
    }

    /**
     * Throws once the running total would pass limit, so exactly limit bytes is accepted; with
     * limit 64,000, a chunk that would bring the total to 64,001 fails before it is written.
     */
    static byte[] read(InputStream input, int limit) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int count; (count = input.read(chunk)) != -1; ) {
            if (output.size() + count > limit) throw new IOException("Ответ слишком большой");
            output.write(chunk, 0, count);
        }
        return output.toByteArray();
    }

    /**
     * Parses exactly one JSON object: text over 64,000 chars, content after the value, or a
     * top-level array or scalar is rejected.
     */
    static JSONObject json(String text) throws Exception {
        if (text.length() > 64_000) throw new IOException("JSON слишком большой");
        JsonReader reader = new JsonReader(new StringReader(text));
        reader.setLenient(false);
        Object value = value(reader, 0);
        if (reader.peek() != JsonToken.END_DOCUMENT || !(value instanceof JSONObject)) {
            throw new IOException("Неверный JSON");
        }
        return (JSONObject) value;
    }

    /**
     * Builds org.json values recursively; nesting deeper than 24 levels, a repeated key in one
     * object, or a non-integer number throws, so no field is silently overwritten or rounded.
     */
    private static Object value(JsonReader reader, int depth) throws Exception {
        if (depth > 24) throw new IOException("Слишком глубокий JSON");
        switch (reader.peek()) {
            case BEGIN_OBJECT:
                JSONObject object = new JSONObject();
                Set<String> keys = new HashSet<>();
                reader.beginObject();
                while (reader.hasNext()) {
                    String key = reader.nextName();
                    if (!keys.add(key)) throw new IOException("Повтор поля JSON");
                    object.put(key, value(reader, depth + 1));
                }
                reader.endObject();
                return object;
            case BEGIN_ARRAY:
                JSONArray array = new JSONArray();
                reader.beginArray();
                while (reader.hasNext()) array.put(value(reader, depth + 1));
                reader.endArray();
                return array;
            case STRING:
                return reader.nextString();
            case NUMBER:
                String number = reader.nextString();
                // Only plain integers pass; 1.5 or 1e3 is rejected, and a value outside the long
                // range makes parseLong throw.
                if (!number.matches("-?[0-9]+")) throw new IOException("Ожидалось целое число");
                return Long.parseLong(number);
            case BOOLEAN:
                return reader.nextBoolean();
            case NULL:
                reader.nextNull();
                return JSONObject.NULL;
            default:
                throw new IOException("Неверный JSON");
        }
    }

    /**
     * Turns a 64-byte r||s signature into the DER SEQUENCE of two INTEGERs that SHA256withECDSA
     * verification expects.
     */
    static byte[] rawToDer(byte[] raw) throws Exception {
        if (raw.length != 64) throw new GeneralSecurityException();
        byte[][] parts = new byte[2][];
        int length = 0;
        for (int part = 0; part < 2; part++) {
            int start = part * 32;
            int offset = start;
            while (offset < start + 31 && raw[offset] == 0) offset++;
            int size = start + 32 - offset;
            // A set high bit would read as negative in DER, so 0x00 is prepended; r starting 00 00
            // 85 keeps 30 bytes and becomes 31 with the pad.
            boolean pad = (raw[offset] & 0x80) != 0;
            byte[] value = new byte[size + (pad ? 1 : 0)];
            System.arraycopy(raw, offset, value, pad ? 1 : 0, size);
            parts[part] = value;
            length += 2 + value.length;
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        output.write(0x30);
        // Content is at most 2*(2+33)=70 bytes, so short-form single-byte lengths suffice.
        output.write(length);
        for (byte[] value : parts) {
            output.write(0x02);
            output.write(value.length);
            output.write(value);
        }
        return output.toByteArray();
    }

    /**
     * Inverse of rawToDer: needs a short-form SEQUENCE whose length byte matches the rest of the
     * array, then two non-negative INTEGERs, each right-aligned into its 32-byte half.
     */
    static byte[] derToRaw(byte[] der) throws Exception {
        if (der.length < 8 || der.length > 72 || der[0] != 0x30 || (der[1] & 0xff) != der.length - 2) {
            throw new GeneralSecurityException();
        }
        byte[] raw = new byte[64];
        int offset = 2;
        for (int part = 0; part < 2; part++) {
            if (offset + 2 > der.length || der[offset++] != 0x02) throw new GeneralSecurityException();
            int length = der[offset++] & 0xff;
            // Each INTEGER must be 1 to 33 bytes and must not start with a set high bit.
            if (length < 1 || length > 33 || offset + length > der.length || (der[offset] & 0x80) != 0) {
                throw new GeneralSecurityException();
            }
            // 33 bytes is allowed only as a 0x00 pad before a 32-byte number.
            if (length == 33) {
                if (der[offset] != 0) throw new GeneralSecurityException();
                offset++;
                length--;
            }
            System.arraycopy(der, offset, raw, part * 32 + 32 - length, length);
            offset += length;
        }
        if (offset != der.length) throw new GeneralSecurityException();
        return raw;
    }

    /**
     * The envelope must have exactly three fields, and its purpose must equal the expected one.
     * The signature covers purpose + "." + the payload's Base64 text, and only after it verifies
     * is the payload decoded and parsed as an object.
     */
    static JSONObject verify(String envelope, String purpose, String publicKey) throws Exception {
        JSONObject wrapper = json(envelope);
        if (wrapper.length() != 3 || !wrapper.getString("purpose").equals(purpose)) {
            throw new GeneralSecurityException("Неверное назначение подписи");
        }
        String payload = wrapper.getString("payload");
        PublicKey key = KeyFactory.getInstance("EC")
                .generatePublic(new X509EncodedKeySpec(un64(publicKey)));
        // Rejects EC keys whose curve order is not 256 bits, matching the fixed 64-byte raw
        // signature length.
        if (((ECPublicKey) key).getParams().getOrder().bitLength() != 256) {
            throw new GeneralSecurityException();
        }
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initVerify(key);
        signature.update((purpose + "." + payload).getBytes(StandardCharsets.UTF_8));
        if (!signature.verify(rawToDer(un64(wrapper.getString("signature"))))) {
            throw new GeneralSecurityException("Подпись не подтверждена");
        }
        return json(new String(un64(payload), StandardCharsets.UTF_8));
    }

    /**
     * POSTs body when it is non-null, otherwise sends a plain GET, to a fixed HTTPS host under
     * /api/v1/. The extra headers are set only on the POST path. Any status other than 200 throws,
     * and the response is capped at 64,000 bytes.
     */
    static JSONObject http(String path, JSONObject body, Map<String, String> headers) throws Exception {
        if (!path.startsWith("/api/v1/")) throw new IOException();
        HttpURLConnection connection =
                (HttpURLConnection) new URL("https://api.example" + path).openConnection();
        // Redirects are not followed, so a 3xx reply ends as a non-200 IOException.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(15_000);
        try {
            if (body != null) {
                byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(payload.length);
                connection.setRequestProperty("Content-Type", "application/json");
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(payload);
                }
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + connection.getResponseCode());
            try (InputStream input = connection.getInputStream()) {
                return json(new String(read(input, 64_000), StandardCharsets.UTF_8));
            }
        } finally {
            // Releases the connection on success and on every exception.
            connection.disconnect();
        }
    }
}
