import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the online score server, which can't be had. It listens on this machine and the
 * game reaches it as its HTTP proxy (http.proxyHost / http.proxyPort), so every path is served.
 * It takes the form-encoded POST of ScoreSubmitter: req=submit keeps name, score and text;
 * req=list answers "scoreText;name;" pairs ranked by score from place first, count of them.
 * A reply is a three-digit status, a space and the message; a malformed request gets 400.
 * Start: java -cp target/classes ScoreServer [port], port 8080 unless given.
 */
public final class ScoreServer implements HttpHandler {

    private final List<String[]> scores = new ArrayList<String[]>();
    private HttpServer server;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        new ScoreServer().start(port);
        System.out.println("score server on 127.0.0.1:" + port);
    }

    public ScoreServer start(int port) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
        return this;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public void handle(HttpExchange exchange) {
        String reply;
        try {
            reply = answer(readForm(exchange.getRequestBody()));
        } catch (Exception e) {
            reply = "400 BAD REQUEST";
        }
        try {
            byte[] body = reply.getBytes("ISO-8859-1");
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        } catch (Exception e) {
            exchange.close();
        }
    }

    private synchronized String answer(Map<String, String> form) {
        String req = form.get("req");
        if ("submit".equals(req)) {
            String name = form.get("name");
            String text = form.get("text");
            int score = Integer.parseInt(form.get("score"));
            if (name == null || name.length() == 0 || text == null) return "400 BAD REQUEST";
            int place = 0;
            while (place < scores.size() && Integer.parseInt(scores.get(place)[0]) >= score) place++;
            scores.add(place, new String[] {String.valueOf(score), name, text});
            return "000 SCORE SAVED";
        }
        if ("list".equals(req)) {
            int first = Integer.parseInt(form.get("first"));
            int count = Integer.parseInt(form.get("count"));
            if (first < 0 || count < 0) return "400 BAD REQUEST";
            StringBuilder list = new StringBuilder();
            for (int i = first; i < scores.size() && i < first + count; i++) {
                list.append(scores.get(i)[2]).append(';').append(scores.get(i)[1]).append(';');
            }
            return "000 " + list;
        }
        return "400 BAD REQUEST";
    }

    private static Map<String, String> readForm(InputStream in) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : body.toString("ISO-8859-1").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "ISO-8859-1"));
        }
        return form;
    }
}
