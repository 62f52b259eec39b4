// Stand-in for the notice server, which can't be had here. On its socket.io port it takes the
// event "im" (logins, heartbeats, refreshes) and pushes notices; on its HTTP port it serves the
// notice settings (GET /system/appNotice, from appNotice.json) and takes the notices to push
// (POST /notice/<serverId>). It prints each packet it gets.
// Start: NoticeServer <socket.io port> <http port>
package noticeserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class NoticeServer {
    /** Each line printed, for a test to read. */
    public final List<String> log = new CopyOnWriteArrayList<>();
    private final JSONArray settings;
    private final SocketIOServer socketServer;
    private final HttpServer httpServer;

    public static void main(String[] args) throws IOException {
        new NoticeServer(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
    }

    public NoticeServer(int socketPort, int httpPort) throws IOException {
        try (InputStream in = NoticeServer.class.getResourceAsStream("appNotice.json")) {
            settings = JSON.parseArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        Configuration config = new Configuration();
        config.setHostname("localhost");
        config.setPort(socketPort);
        config.getSocketConfig().setReuseAddress(true);
        socketServer = new SocketIOServer(config);
        socketServer.addEventListener("im", String.class, (client, packet, ack) -> onPacket(client, packet));
        socketServer.addDisconnectListener(client -> print("disconnect " + client.get("serverId") + " " + client.get("tag")));
        socketServer.start();
        httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 0);
        httpServer.createContext("/system/appNotice", this::appNotice);
        httpServer.createContext("/notice/", this::notice);
        httpServer.start();
        print("listening: socket.io " + socketPort + ", http " + httpPort);
    }

    public void stop() {
        socketServer.stop();
        httpServer.stop(0);
    }

    private void onPacket(SocketIOClient client, String packet) {
        JSONObject pack = JSON.parseObject(packet);
        if (pack.getIntValue("type") == 1) {
            // Login: the client is known by the serverId and tag it gives.
            JSONObject data = JSON.parseObject(pack.getString("data"));
            String serverId = data.getString("serverId");
            String tag = data.getString("tag");
            boolean ok = serverId != null && tag != null;
            if (ok) {
                client.set("serverId", serverId);
                client.set("tag", tag);
            }
            send(client, 6, new JSONObject().fluentPut("code", ok ? "001" : "002"));
            if (ok) {
                // Every other client under this serverId is told to go offline.
                String forced = new JSONObject().fluentPut("code", "001").fluentPut("tag", tag).toJSONString();
                for (SocketIOClient other : socketServer.getAllClients()) {
                    if (other != client && serverId.equals(other.get("serverId"))) {
                        send(other, 7, forced);
                    }
                }
            }
        }
        print("im " + packet);
    }

    private void appNotice(HttpExchange exchange) throws IOException {
        String token = exchange.getRequestHeaders().getFirst("Authorization");
        print(exchange.getRequestMethod() + " /system/appNotice Authorization: " + token);
        if (token == null || token.isEmpty()) {
            answer(exchange, 401, "");
        } else {
            answer(exchange, 200, new JSONObject().fluentPut("code", "001").fluentPut("data", settings).toJSONString());
        }
    }

    private void notice(HttpExchange exchange) throws IOException {
        String serverId = exchange.getRequestURI().getPath().substring("/notice/".length());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        print(exchange.getRequestMethod() + " /notice/" + serverId + " " + body);
        int reached = 0;
        for (SocketIOClient client : socketServer.getAllClients()) {
            if (serverId.equals(client.get("serverId"))) {
                send(client, 29, body);
                reached++;
            }
        }
        answer(exchange, 200, String.valueOf(reached));
    }

    private void send(SocketIOClient client, int type, Object data) {
        client.sendEvent("im", new JSONObject().fluentPut("type", type).fluentPut("data", data).toJSONString());
    }

    private void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void print(String line) {
        System.out.println("[notice server] " + line);
        log.add(line);
    }
}
