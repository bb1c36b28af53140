// Host side, not product code: a stand-in for the device service at https://api.example
// (/api/v1/challenge, /api/v1/activate, /api/v1/heartbeat), served by UpdateStandIn's server. It
// always refuses with HTTP 403, which SignedProtocol.http turns into "HTTP 403"; no licence is ever
// issued (license-public.txt's private half was thrown away).
package ru.zalnerio.android;

import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;

final class DeviceServiceStandIn {
    private DeviceServiceStandIn() { }

    static void install(HttpServer server) {
        for (String path : new String[] {"/api/v1/challenge", "/api/v1/activate", "/api/v1/heartbeat"})
            server.createContext(path, exchange -> {
                exchange.getRequestBody().readAllBytes();
                byte[] body = "{\"error\":\"Устройство не допущено\"}".getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(403, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
    }
}
