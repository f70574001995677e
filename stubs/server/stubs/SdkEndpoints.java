/*
 * Stands in for the streaming SDK's servers on StubServer: the switcher and bitrate configs
 * (getswitchparams?type=android / type=android_br_config, from stubs/data), the preset params
 * (getmobilepresetparams, from stubs/data), cover uploads (updatecover) and telemetry (game_sdk,
 * the stats query). StubServer records every request. The fixed dev addresses reach the same
 * routes on 127.0.0.1 when -Dmlive.fixedip.host=127.0.0.1 is set.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public final class SdkEndpoints {

    private SdkEndpoints() {
    }

    public static void register(StubServer server) {
        HttpHandler config = new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                String query = String.valueOf(ex.getRequestURI().getQuery());
                if (query.contains("type=android_br_config")) {
                    sendFile(ex, "bitrate_config.json");
                } else if (query.contains("type=android")) {
                    sendFile(ex, "switcher_config.json");
                } else {
                    send(ex, 404, "unknown config type");
                }
            }
        };
        HttpHandler preset = new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                sendFile(ex, "preset_params.json");
            }
        };
        HttpHandler cover = new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
                String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
                if (!"POST".equals(ex.getRequestMethod()) || !type.startsWith("multipart/form-data")
                        || !body.contains("name=\"auth\"") || !body.contains("name=\"file\"")) {
                    send(ex, 400, "{\"result\":-1}");
                } else {
                    send(ex, 200, "{\"result\":0,\"size\":" + body.length() + "}");
                }
            }
        };
        HttpHandler telemetry = new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                send(ex, 200, "ok");
            }
        };
        server.route("config.example", "/api/getswitchparams", config);
        server.route("cgi.mlive.example", "/api/getmobilepresetparams", preset);
        server.route("cover-upload.example", "/updatecover", cover);
        server.route("telemetry-a.example", "/game_sdk", telemetry);
        server.route("telemetry-b.example", "/game_sdk", telemetry);
        server.route("stats.example", "/query", telemetry);
        // the fixed addresses (dev mode and the bitrate config) once pointed at this machine
        server.route("127.0.0.1", "/api/getswitchparams", config);
        server.route("127.0.0.1", "/api/getmobilepresetparams", preset);
        server.route("127.0.0.1", "/updatecover", cover);
        server.route("127.0.0.1", "/", telemetry);
    }

    private static void sendFile(HttpExchange ex, String name) throws IOException {
        send(ex, 200, new String(Files.readAllBytes(Paths.get("stubs", "data", name)), StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
